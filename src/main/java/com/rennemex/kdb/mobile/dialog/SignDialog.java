/*
 * Builds a non-cancelable confirmation dialog from the dialog_sign layout. Builder setters store
 * texts, listeners and a success flag, and create() reads them once to wire up the dialog.
 * create() always records a display count through Tools.dataCount. When AppContext reports
 * customer type TRANS_CUS, a go-certify button can appear that opens UIAddSettlementCard and
 * finishes the host Activity. All setters must be called before create(); later changes to the
 * Builder do not reach an already created dialog.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.information.UIAddSettlementCard;
import com.rennemex.kdbib.mobile.utils.Tools;

/**
 * Both constructors call setCancelable(false), so the back key does not cancel the dialog; closing
 * it is left to the button listeners or the caller.
 */
public class SignDialog extends Dialog {

    public SignDialog(Context context) {
        super(context);
        this.setCancelable(false);
    }

    public SignDialog(Context context, int theme) {
        super(context, theme);
        this.setCancelable(false);
    }

    /**
     * Holds an Activity rather than a plain Context because the go-certify click handler in
     * create() calls finish() on it.
     */
    public static class Builder {
        private Activity context;
        private String title;
        private String message;
        /**
         * Read only inside the TRANS_CUS branch of create(); for other customer types it has no
         * effect.
         */
        private boolean isSucc;//是否开户成功
        private String positiveButtonText;
        private String negativeButtonText;
        private String goCertify;
        private View contentView;
        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;
        private OnClickListener goCertifyClickListener;
        /**
         * Passed as the event id to Tools.dataCount each time create() runs.
         */
        private String event_id = "sign";

        public Builder(Activity c) {
            this.context = c;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Context.getText returns a CharSequence, so the cast assumes the resource is a plain,
         * unstyled string; the same holds for every int-taking setter here.
         */
        public Builder setMessage(int message) {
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

        public Builder setSucc(boolean isSucc) {
            this.isSucc = isSucc;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * The listener later receives the built dialog and DialogInterface.BUTTON_POSITIVE; the
         * Builder never dismisses the dialog itself, so the listener must do it if needed.
         */
        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String BtnText, OnClickListener listener) {
            this.positiveButtonText = BtnText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String BtnText, OnClickListener listener) {
            this.negativeButtonText = BtnText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setGoCertify(int goCertify, OnClickListener listener) {
            this.goCertify = (String) context.getText(goCertify);
            this.goCertifyClickListener = listener;
            return this;
        }

        public Builder setGoCertify(String BtnText, OnClickListener listener) {
            this.goCertify = BtnText;
            this.goCertifyClickListener = listener;
            return this;
        }

        /**
         * Each call inflates a fresh layout and creates a new dialog, so calling create() twice
         * produces two independent dialogs and two analytics counts.
         */
        public SignDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final SignDialog dialog = new SignDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_sign, null);
            // The title view id comes from the com.jf.ocr.sdk R class, so the dialog_sign layout
            // must contain a view with that id or the cast below fails with a null reference.
            dialog.addContentView(layout, new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT));
            ((TextView) layout.findViewById(com.jf.ocr.sdk.R.id.title))
                    .setText(title);
            TextView tv_message = (TextView) layout.findViewById(R.id.message);
            TextView tv_negativeButton = (TextView) layout.findViewById(R.id.negativeButton);
            TextView tv_gocertify = (TextView) layout.findViewById(R.id.gocertify);
            // The count is recorded when the dialog is built, not when it is shown.
            Tools.dataCount(context, event_id, "sign", "签名弹窗展示次数");
            // 设置确定按钮
            TextView tv_positiveButton = (TextView) layout.findViewById(R.id.positiveButton);
            // A null text hides the button; a text with a null listener shows a button that does
            // nothing when tapped.
            if (positiveButtonText != null) {
                tv_positiveButton.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    tv_positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                tv_positiveButton.setVisibility(View.GONE);
            }
            // Mirrors the positive button: a null text hides it, and a set listener is called with
            // BUTTON_NEGATIVE.
            if (negativeButtonText != null) {
                tv_negativeButton.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    tv_negativeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                tv_negativeButton.setVisibility(View.GONE);
            }
            // Calling equals on the literal means a null customer type safely falls to the else
            // branch.
            if ("TRANS_CUS".equals(AppContext.getCustomerType())) {//转让件
                // The handler is attached even when the button is hidden below. It starts
                // UIAddSettlementCard and finishes the Activity without dismissing the dialog
                // itself.
                tv_gocertify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tools.dataCount(context, "event_settlement_card", "settlement_enter", "签名界面跳转到结算卡");
                        context.startActivity(new Intent(context, UIAddSettlementCard.class));
                        context.finish();
                    }
                });
                // With isSucc false, create() leaves tv_message untouched, so the layout's own
                // text stays; with true it is replaced by add_credit_tip.
                if (isSucc) {//账户开户成功时需展示“去认证”按钮
                    tv_gocertify.setVisibility(View.VISIBLE);
                    tv_message.setText(context.getString(R.string.add_credit_tip));
                } else {
                    tv_gocertify.setVisibility(View.GONE);
                }
            } else {
                tv_gocertify.setVisibility(View.GONE);
                // For every customer type other than TRANS_CUS, the message is always finish_hint,
                // and the go-certify button is hidden.
                tv_message.setText(R.string.finish_hint);
            }
            // The same inflated layout is set as the content again after addContentView, so it
            // becomes the dialog's sole content.
            dialog.setContentView(layout);
            return dialog;
        }
    }


}
