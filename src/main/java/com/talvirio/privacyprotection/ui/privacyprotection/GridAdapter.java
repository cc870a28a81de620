/*
 * Abstract grid adapter over parallel arrays of item names and bitmaps. The item count comes from
 * the names array alone. Both getItem and getItemId return the position itself, and the index
 * vector and ViewHolder are left for subclasses to use.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.privacyprotection.ui.widget.CheckBoxView;

import java.util.Vector;

public abstract class GridAdapter extends BaseAdapter {
    Context context;
    Vector<Integer> index;
    String[] names;
    Bitmap[] bitmaps;
    LayoutInflater inflater;
    
    GridAdapter(Context c, String[] name, Bitmap[] bitmaps, Vector<Integer> index) {
        context = c;
        names = name;
        this.bitmaps = bitmaps;
        inflater = LayoutInflater.from(context);
        this.index = index;
    }

    @Override
    public int getCount() {
        // A null names array yields an empty grid instead of an exception.
        return names == null ? 0 : names.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Holds one cell's checkbox, image, label and container so subclasses can cache them per view.
     */
    class ViewHolder {
        CheckBoxView cv;
        ImageView iv;
        TextView tv;
        RelativeLayout layout;
    }
}
