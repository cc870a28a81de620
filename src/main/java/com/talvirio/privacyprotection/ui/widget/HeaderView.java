/*
 * A title bar inflated from layout_header, with a title between an optional left image button and
 * an optional right image button. XML attributes supply the title and a type for each side.
 * setLeftView and setRightView pick the icon and record which option a click reports. onClick
 * passes the recorded option for the tapped button to the OnHeaderClickListener, so the listener
 * gets the meaning of the tap rather than the view that was hit.
 */
package com.talvirio.privacyprotection.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;

public class HeaderView extends LinearLayout implements View.OnClickListener {
	public static final int HEADER_NONE = 0;
	public static final int HEADER_BACK = 1;
	public static final int HEADER_HOME = 2;
	public static final int HEADER_SETTING = 3;
	public static final int HEADER_ADD = 4;
	public static final int HEADER_TEXT = 5;

	private TextView mHeaderTitle;
	/**
	 * Each side pairs a container, whose visibility is toggled, with the image inside it, which
	 * receives the clicks.
	 */
	RelativeLayout lbtnView;
	ImageView lbtnImg;
	RelativeLayout rbtnView;
	ImageView rbtnImg;
	private int mROption = HEADER_NONE;
	private int mLOption = HEADER_NONE;

	private OnHeaderClickListener mHeaderClickListener;

	public interface OnHeaderClickListener {
		public void OnHeaderClick(View v, int type);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	void initView(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeaderView, 0, 0);
		String headerText = ta.getString(R.styleable.HeaderView_headerText);
		// A missing type means none.
		int headerLeftBtn = ta.getInteger(R.styleable.HeaderView_headerTypeLeft, HEADER_NONE);
		int headerRightBtn = ta.getInteger(R.styleable.HeaderView_headerTypeRight, HEADER_NONE);
		ta.recycle();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the header views directly, so the findViewById
		// calls below find them.
		inflater.inflate(R.layout.layout_header, this);

		lbtnView = (RelativeLayout) findViewById(R.id.header_lbtn);
		lbtnImg = (ImageView) findViewById(R.id.slidingbutton);
		lbtnImg.setOnClickListener(this);
		setLeftView(headerLeftBtn);

		mHeaderTitle = (TextView) findViewById(R.id.header_text);
		mHeaderTitle.setText(headerText);
		rbtnView = (RelativeLayout) findViewById(R.id.header_rbtn);
		rbtnImg = (ImageView) findViewById(R.id.header_rbtn_img);
		rbtnImg.setOnClickListener(this);
		setRightView(headerRightBtn);
	}

	private void setLeftView(int type) {
		switch (type) {
		case HEADER_NONE:
			// Hiding leaves mLOption at its previous value; an unknown type changes nothing.
			lbtnView.setVisibility(View.INVISIBLE);
			break;
		case HEADER_BACK:
			lbtnImg.setImageResource(R.drawable.header_icon_back);
			lbtnView.setVisibility(View.VISIBLE);
			mLOption = HEADER_BACK;
			break;
		case HEADER_HOME:
			lbtnImg.setImageResource(R.drawable.header_icon_home);
			// Home sets the icon but keeps the container hidden until setLeftAction(true) shows
			// it.
			lbtnView.setVisibility(View.INVISIBLE);
			mLOption = HEADER_HOME;
			break;
		}
	}

	// The right button attribute value (1-3) maps to the setting, add and text options.
	private void setRightView(int type) {
		switch (type) {
		case HEADER_NONE:
			// Only the none case changes visibility; the other cases set the icon and leave
			// visibility to the layout or setRightShown.
			rbtnView.setVisibility(INVISIBLE);
			break;
		// The XML number and the reported type differ: headerTypeRight=2 reports HEADER_ADD, which
		// is 4.
		case 1:
			rbtnImg.setImageResource(R.drawable.header_icon_setting);
			mROption = HEADER_SETTING;
			break;
		case 2:
			rbtnImg.setImageResource(R.drawable.privacy_add);
			mROption = HEADER_ADD;
			break;
		case 3:
			rbtnImg.setImageResource(R.drawable.update_noti_open);
			mROption = HEADER_TEXT;
			break;
		}
	}

	public void setText(String text) {
		mHeaderTitle.setText(text);
	}

	public void setLeftType(int type) {
		setLeftView(type);
	}

	public void setRightShown(boolean isShow) {
		if (isShow) {
			rbtnView.setVisibility(View.VISIBLE);
		} else {
			rbtnView.setVisibility(View.INVISIBLE);
		}
	}

	public void setRightImg(int drawableId) {
		// Changes only the icon; mROption keeps the type set from XML.
		rbtnImg.setImageResource(drawableId);
	}

	public void setLeftAction(boolean isClickable) {
		// Toggles visibility only; the option reported on click is unchanged.
		if (isClickable) {
			lbtnView.setVisibility(View.VISIBLE);
		} else {
			lbtnView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Routed by view id; the listener receives this HeaderView, not the tapped image.
		switch (v.getId()) {
		case R.id.slidingbutton:
			if (mHeaderClickListener != null) {
				mHeaderClickListener.OnHeaderClick(this, mLOption);
			}
			break;
		case R.id.header_rbtn_img:
			if (mHeaderClickListener != null) {
				mHeaderClickListener.OnHeaderClick(this, mROption);
			}
			break;
		}
	}

	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		mHeaderClickListener = listener;
	}

	/**
	 * Same effect as setText.
	 */
	public void setHeaderTitle(String title) {
		mHeaderTitle.setText(title);
	}
}
