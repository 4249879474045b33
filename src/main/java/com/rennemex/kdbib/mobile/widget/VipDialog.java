/*
 * Builds a dialog that cannot be cancelled by back press or outside touch, showing a message and
 * at most one positive button. Builder setters store the button text and listener, and
 * create(message) reads them to inflate and wire the vip_dialog layout, so the setters must be
 * called before create. The negative-button setters keep nothing.
 */
package com.rennemex.kdbib.mobile.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class VipDialog extends Dialog {
    public VipDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public VipDialog(Context context, int theme) {
         super(context, theme);
        setCancelable(false);
    }


    public static class Builder {
        private Context context;
        private String positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;


        public Builder(Context context) {
            this.context = context;
        }


        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            // Resolves the string resource at once from the builder's context, rather than when
            // create runs.
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Each call builds a new VipDialog with the Dialog style; the returned dialog is not
         * shown, so the caller must call show.
         */
        @SuppressLint("InflateParams")
        public VipDialog create(String message) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the vipdialog with the custom Theme
            final VipDialog dialog = new VipDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.vip_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the positive button
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveButtonText);
                // With text but no listener the button is visible, yet clicking it does nothing
                // and the dialog stays open.
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Passes the dialog built here and BUTTON_POSITIVE, so the listener
                            // can dismiss it itself.
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // if no positive button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            ((TextView) layout.findViewById(R.id.message)).setText(message);
            dialog.setContentView(layout);

            return dialog;
        }

        /**
         * Keeps neither the text nor the listener, so create never wires a negative button from
         * these calls.
         */
        public VipDialog.Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener)  {
            return this;
        }

        public VipDialog.Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            return this;
        }
    }
}
