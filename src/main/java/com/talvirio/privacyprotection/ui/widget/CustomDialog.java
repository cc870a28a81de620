package com.talvirio.privacyprotection.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;

/**
 * Dialog in the app's style: a title, a message or a content view, and up to two buttons. A
 * button calls its listener and closes the dialog; after setDisappear(false) the positive one
 * leaves closing to its listener.
 */
public class CustomDialog extends Dialog {

	private CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context mContext;
		private String mTitle;
		private String mMessage;
		private View mContentView;
		private boolean mDisappear = true;
		private String mPositiveText;
		private String mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			return setTitle(mContext.getString(titleId));
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getString(messageId));
		}

		public Builder setContentView(View view) {
			mContentView = view;
			return this;
		}

		/**
		 * false: the positive button does not close the dialog, its listener does.
		 */
		public Builder setDisappear(boolean disappear) {
			mDisappear = disappear;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(mContext.getString(textId), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(mContext.getString(textId), listener);
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext, R.style.dialog);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);

			TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_title);
			if (mTitle != null) {
				titleView.setText(mTitle);
			} else {
				titleView.setVisibility(View.GONE);
			}

			TextView messageView = (TextView) layout.findViewById(R.id.custom_dialog_message);
			if (mMessage != null) {
				messageView.setText(mMessage);
			} else {
				messageView.setVisibility(View.GONE);
			}

			LinearLayout content = (LinearLayout) layout.findViewById(R.id.custom_dialog_content);
			if (mContentView != null) {
				content.addView(mContentView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				content.setVisibility(View.GONE);
			}

			setButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_positive),
					mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE, mDisappear);
			setButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_negative),
					mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE, true);

			dialog.setContentView(layout);
			return dialog;
		}

		/* shows the button when it has a text, hides it otherwise */
		private void setButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which,
				final boolean dismiss) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					if (dismiss) {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
