/*
 * Shows the app's stored audio items in a grid where each cell can be selected and long-pressed to
 * open. The header's add action opens a popup menu. Its two items either start a system picker for
 * "audio/amr" or open FileExplorer with the audio format list, and the picker result is handed to
 * entryptionManager in onActivityResult. The select-all and decrypt buttons, and the data behind
 * the grid, come from PrivacyBaseActivity. Each position's selection lives in the adapter's index
 * vector, where 1 means unselected and 2 means selected.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.CheckBoxView;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.privacyprotection.EntryptionManager;

import java.util.Vector;

public class PrivacyAudio extends PrivacyBaseActivity {
    
    /**
     * These values serve both as popup item ids and as the request codes for
     * startActivityForResult, which lets onActivityResult tell the two sources apart.
     */
    private static final int MENU_AUDIO_ADD_AUDIO=0;
    private static final int MENU_AUDIO_ADD_FILE=1;
    public static final String AUDIO_UNSPECIFIED = "audio/*";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_audio);
        entryptionManager=new EntryptionManager(this, 1);
        gridView = (GridView)findViewById(R.id.grid);
        // This format list is passed to FileExplorer as "typestr".
        typeString=getResources().getStringArray(R.array.privacy_audio_fomat);
        HeaderView headerView = (HeaderView)findViewById(R.id.header);
        headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
            
            @Override
            public void OnHeaderClick(View v, int option) {
                switch (option) {
                    case HeaderView.HEADER_BACK:
                        finish();
                        break;
                    case HeaderView.HEADER_ADD:
                        // The menu items come from R.array.privacy_audio_add, and OnPopupMenuClick
                        // maps item ids 0 and 1 to the two sources.
                        showAddMenu(R.array.privacy_audio_add,R.string.privacy_add);
                        break;

                    default:
                        break;
                }  
            }
        });
        //全选
        allSelectButton = (Button)findViewById(R.id.selectall);
        allSelectButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Delegates to the base class, which receives the button it acts on.
                setSelect(allSelectButton);
            }
        });
        //解密
        Button encryptionButton = (Button)findViewById(R.id.encryption);
        encryptionButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Delegates to the base class's save-and-decrypt step.
                saveAndUnentryption();
            }
        });
        refreshView();
    }


    @Override
    public void refreshView() {
        initData();
        adapter = new MyGridAdapter(this, names, checkIndex);
        gridView.setAdapter(adapter);
    }


    @Override
    public void OnPopupMenuClick(View v, int groupId,int itemId) {
        switch (itemId) {
            case MENU_AUDIO_ADD_AUDIO:
                getAudioFromAudio();
                break;
            case MENU_AUDIO_ADD_FILE:
                getAudioFromFile();
                break;
            default:
                break;
        }        
    }

    private void getAudioFromAudio() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/amr");
        // the returned data goes to entryptionFile in onActivityResult
        startActivityForResult(intent, MENU_AUDIO_ADD_AUDIO);    
    }

    private void getAudioFromFile() {
        Bundle bundle=new Bundle();
        // FileExplorer reads these bundle keys, including "tittle", so they must stay spelled
        // exactly as they are here.
        bundle.putInt("type", 1);
        bundle.putStringArray("typestr", typeString);
        bundle.putString("tittle", DataMethod.getString(this, R.string.privacy_audio));
        Intent intent = new Intent(this, FileExplorer.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, MENU_AUDIO_ADD_FILE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // A refresh follows only when FileExplorer returns result code 10.
        if (requestCode==MENU_AUDIO_ADD_FILE&&resultCode==10) {
            refresh();
            
        }
        // Request 0 passes the returned Intent to entryptionFile whatever the result code, and
        // refreshes with a message only when that call returns true. Request 11 is handled only
        // when checkEntity is set.
        if (requestCode==MENU_AUDIO_ADD_AUDIO) {
            if (entryptionManager.entryptionFile(data, PrivacyAudio.this)) {
                refresh(DataMethod.getString(PrivacyAudio.this, R.string.encryption_record));
            }
        }else if(requestCode==11&&checkEntity!=null){
            entryptionManager.entryptionFile(checkEntity);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public class MyGridAdapter extends GridAdapter{
        public MyGridAdapter(Context context, String[] name,
                Vector<Integer> index) {
            // Passes null as the third argument to GridAdapter.
            super(context, name, null, index);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their holder in the view tag. The listeners are set again on
            // every bind, so they always use the current position.
            final GridAdapter.ViewHolder holder;
            if (convertView == null) {
              holder = new GridAdapter.ViewHolder();
              convertView =inflater.inflate(R.layout.privacy_item_layout, null);
              holder.tv = (TextView)convertView.findViewById(R.id.txt);
              holder.iv = (ImageView)convertView.findViewById(R.id.img);
              holder.cv = (CheckBoxView)convertView.findViewById(R.id.check);
              holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout);
              convertView.setTag(holder);
            }else {
              holder = (GridAdapter.ViewHolder) convertView.getTag();
            }
            // Every cell shows the same music icon.
            holder.iv.setBackgroundResource(R.drawable.icon_music);
            holder.tv.setText(names[position]);
            final CheckBoxView checkBoxView=holder.cv;
            holder.layout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // A click toggles between 1 and 2, updating the checkbox and the index
                    // together. Any other index value leaves the cell unchanged.
                    if (index
                            .elementAt(position) == 1) {
                        checkBoxView.setChecked(true);
                        MyGridAdapter.this.index.set(position,
                                            2);
                    } else if (index
                            .elementAt(position) == 2) {
                        checkBoxView.setChecked(false);
                        MyGridAdapter.this.index.set(position,
                                1);
                    }                    
                }
            });
            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    openFile(position);
                    // consumed, so the release does not also toggle the selection
                    return true;
                }
            });
            // Sets the checkbox again from index, because a recycled cell may still show the
            // previous item's state.
            if (index.elementAt(position) == 1) {
                checkBoxView.setChecked(false);
            } else if (index
                    .elementAt(position) == 2) {
                checkBoxView.setChecked(true);
            }
          return convertView;
        }
        
    }

}
