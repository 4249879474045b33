/*
 * Dialog with a title, message, optional hint and up to three actions (positive, negative, close),
 * built through a nested Builder. Setters store texts and listeners; create inflates the layout,
 * fills it, wires clicks and returns an unshown dialog. The positive button view is kept in a
 * static field shared with setPositiveText.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class BindMachinesDialog  extends Dialog {
	/**
	 * Static, so it always points at the positive button of the most recently created dialog.
	 */
	private static TextView mBtnPositive;

	public BindMachinesDialog(Context context) {
		super(context);
		// Back cannot dismiss it; the themed constructor below also blocks outside touches.
		setCancelable(false);
	}

	public BindMachinesDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public static class Builder {
		private Activity context;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private String title;
		private String hint;
		private View contentView;

		public Builder(Activity context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			// getText returns a CharSequence that is cast to String, so the resource must be plain
			// unstyled text.
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setHint(int hint) {
			this.hint = (String) context.getText(hint);
			return this;
		}

		public Builder setHint(String hint) {
			this.hint = hint;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Changes the positive button of the last dialog created by any builder; does nothing
		 * before the first create.
		 */
		public void setPositiveText(String str){
			if(mBtnPositive!=null){
				mBtnPositive.setText(str);
			}
		}


		public Builder setPositiveButton(int positiveButtonText,
										 DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
										 DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		private DialogInterface.OnClickListener positiveButtonClickListener;
		private TextView mHint;

		private DialogInterface.OnClickListener mCloseClickListener;
		public Builder setCloseButton(DialogInterface.OnClickListener listener) {
			this.mCloseClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
										 DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
										 DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		private DialogInterface.OnClickListener negativeButtonClickListener;

		/**
		 * The returned dialog is not shown and none of the buttons dismiss it, so listeners must
		 * close it themselves.
		 */
		public BindMachinesDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final BindMachinesDialog dialog = new BindMachinesDialog(
					context, R.style.Dialog);
			View layout = inflater
                    .inflate(R.layout.dialog_machines_hint, null);
			dialog.addContentView(layout,  new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			((TextView) layout.findViewById(com.jf.ocr.sdk.R.id.title)).setText(title);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			ImageView close = (ImageView) layout.findViewById(R.id.iv_dialog_close);
			mHint = (TextView) layout.findViewById(R.id.hint);
			mHint.setText(hint);
			String str = "继续使用该设备请点击确认键";
			// A hint equal to this fixed text is drawn in the major_text colour; any other hint
			// keeps the layout colour.
			if(str.equals(hint)){
				mHint.setTextColor(context.getResources().getColor(R.color.major_text));
			}
			TextView mBtnNegative = (TextView) layout
					.findViewById(R.id.negativeButton);
			mBtnPositive = (TextView) layout
					.findViewById(R.id.positiveButton);
			// With no hint the row is removed from the layout instead of showing empty.
			if(hint == null){
				mHint.setVisibility(View.GONE);
			}
			// A button with no text is hidden; with text but no listener it shows but does nothing
			// on click.
			if (positiveButtonText != null) {
				mBtnPositive.setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					mBtnPositive
							.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
				}

			} else {
				mBtnPositive.setVisibility(View.GONE);
			}
			if (negativeButtonText != null) {
				mBtnNegative.setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					mBtnNegative
							.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
				}

			} else {
				mBtnNegative.setVisibility(View.GONE);
			}

			if(mCloseClickListener!=null){
				close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The close icon reports BUTTON_POSITIVE, so a listener shared with the
						// positive button cannot tell the two apart by code.
						mCloseClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}

			// A message wins over a custom view; the content view only replaces the content area's
			// children when no message was set.
			if (message != null) {
				((TextView) layout.findViewById(R.id.message))
						.setText(message);
			} else if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView, new TableRow.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
