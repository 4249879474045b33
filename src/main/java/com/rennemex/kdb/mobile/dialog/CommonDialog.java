/*
 * Collects dialog texts and two optional button listeners in a chained Builder; create() then
 * inflates one fixed layout, fills its title, message, extra content and two text-view buttons,
 * and returns the result. Every setter stores a value and returns the same Builder, so calls can
 * be chained in any order before create(). The integer overloads resolve string resources through
 * the stored Activity at the moment they are called. The outer class only forwards its two
 * constructors to Dialog, and the Builder produces a SignDialog rather than a CommonDialog.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class CommonDialog extends Dialog {

    public CommonDialog(Context context) {
        super(context);
    }

    public CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * All builder fields start as null. In create(), a null button text hides that button, and a
     * null message or content leaves that view as the layout defines it.
     */
    public static class Builder {

        private Activity context;
        private String title;
        private String message;
        private String content;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;
        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;

        public Builder(Activity context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The resource text is looked up right away through the Activity, so a later setMessage
         * call of either overload replaces it.
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setContent(int content) {
            this.content = (String) context.getText(content);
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

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Text and listener are stored together. A null listener keeps the button visible with
         * this text, but the builder attaches no click handler to it.
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         OnClickListener listener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Builds a fresh dialog from the current builder state on every call. Nothing here
         * dismisses it, and it is neither cancelable nor closed by outside touches, so the
         * caller's listeners must close it.
         */
        public SignDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final SignDialog dialog = new SignDialog(context,R.style.Dialog);
            View layout = inflater.inflate(R.layout.unperfectinfo_hint, null);
            // The layout is attached filling the parent in both directions.
            dialog.addContentView(layout, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.FILL_PARENT));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            ((TextView) layout.findViewById(R.id.tv_diolog_title)).setText(title);
            TextView negativeButton = ((TextView) layout
                    .findViewById(R.id.btn_cancle));
            TextView positiveButon = ((TextView) layout
                    .findViewById(R.id.btn_go_on));
            // set the positive button
            if (positiveButtonText != null) {
                positiveButon.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                	// The wrapper forwards the tap with the dialog and BUTTON_POSITIVE, so one
                	// DialogInterface.OnClickListener can serve both buttons by checking its
                	// second argument.
                	positiveButon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        	}
                    });
                }
            } else {
                // if no confirm button just set the visibility to GONE
            	positiveButon.setVisibility(View.GONE);
            }
            // set the negative button
            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                	// Same wrapping as the positive button, but it reports BUTTON_NEGATIVE.
                	negativeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to gone
            	negativeButton.setVisibility(View.GONE);
            }

            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.tv_remind_content)).setText(message);
            }
            // The extra content view is only touched when content was given; it is then filled and
            // forced visible, independently of the message view above.
            if (content != null) {
            	TextView content_big = ((TextView) layout.findViewById(R.id.tv_remind_content_big));
            	content_big.setText(content);
            	content_big.setVisibility(View.VISIBLE);
            }
            dialog.setContentView(layout);
            return dialog;
        }

    }

}
