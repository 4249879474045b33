/*
 * Builds a non-cancelable single-button dialog. The Builder stores a title, a CharSequence message
 * and one button's text and listener. create() inflates a fixed layout, fills those views and
 * returns a new CommonSucDialog with the Dialog theme. Setters return the Builder for chaining,
 * and create() can be called again to get another dialog from the same state.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class CommonSucDialog extends Dialog {

	public CommonSucDialog(Context context) {
		super(context);
	}

	public CommonSucDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private Context context;
		private String title;
		/**
		 * Kept as CharSequence so styled text such as spans reaches the TextView intact.
		 */
		private CharSequence message;
		private String sure;
		private OnClickListener sureButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setSureButton(
				String positiveButtonText, OnClickListener listener) {
			this.sure = positiveButtonText;
			this.sureButtonClickListener = listener;
			return this;
		}


		/**
		 * Title and button text are set unconditionally, while the message view is only written
		 * when a message was given. The button listener is wrapped so it receives the dialog and
		 * BUTTON_POSITIVE, and dismissing is left to that listener.
		 */
		public CommonSucDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CommonSucDialog dialog = new CommonSucDialog(context,R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_bind_suc_activity, null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			// set the dialog title
			((TextView) layout.findViewById(R.id.tv_title)).setText(title);
			((Button)layout.findViewById(R.id.botton_ok)).setText(sure);

			if (sureButtonClickListener != null) {
				((Button)layout.findViewById(R.id.botton_ok)).setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sureButtonClickListener.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
					}
				});
			}

			// set the content message
			if (message != null) {
				((TextView) layout.findViewById(R.id.tv_bind_suc_content)).setText(message);
			} 
			dialog.setContentView(layout);
			return dialog;
		}
	}

}
