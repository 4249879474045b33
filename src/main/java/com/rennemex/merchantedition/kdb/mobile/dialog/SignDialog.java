/*
 * Sign-prompt dialog built through a nested Builder: callers set title, message and up to three
 * labelled buttons with listeners, then create inflates the sign layout, shows only the buttons
 * that were given text, and routes each click to its listener with a DialogInterface button
 * constant. With no certify button given, create uses AppContext.isAuthentication to decide
 * whether to show a built-in button that logs an analytics event and opens the certification
 * screen. The dialog cannot be cancelled, so it stays until code dismisses it.
 */
package com.rennemex.merchantedition.kdb.mobile.dialog;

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
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRziShuaNoLimit;
import com.tendcloud.tenddata.TCAgent;

/**
 * 签名的提示dialog
 */
public class SignDialog extends Dialog {

    /**
     * Event id passed to TCAgent.onEvent when the built-in certify button is tapped; being static,
     * it is shared by every dialog.
     */
    private static String talkingDataHomeEvenTId = "签名界面";

    public SignDialog(Context context) {
        super(context);
        // Not cancelable: the back key and outside taps do not close it, so it stays until a
        // listener or other code dismisses it.
        this.setCancelable(false);
    }

    /**
     * create uses this constructor with R.style.Dialog; setCancelable(false) is repeated so both
     * constructors behave the same.
     */
    public SignDialog(Context context, int theme) {
        super(context, theme);
        this.setCancelable(false);
    }

    /**
     * Only collects text and listeners; nothing is inflated until create, so setters may be called
     * in any order and the last value given for each field wins.
     */
    public static class Builder {

        /**
         * Held as an Activity, not a plain Context, because the built-in certify action calls
         * startActivity and finish on it.
         */
        private Activity context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private String goCertify;

        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;
        private OnClickListener goCertifyClickListener;

        private View contentView;

        public Builder(Activity context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         *
         * @param message
         * @return
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         *
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence; the cast holds only for plain string resources, and
            // styled text would throw ClassCastException.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Set the Dialog title from resource
         *
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog.
         *
         * @param contentView
         * @return
         */
        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         *
         * @param positiveButtonText
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         OnClickListener listener) {
            // Same cast as for the message, so the resource must be plain text.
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

        /**
         * Set the negative button resource and it's listener
         *
         * @param negativeButtonText
         * @return
         */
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
         * Set the goCertify button resource and it's listener
         *
         * @param goCertify
         * @return
         */
        public Builder setGoCertify(int goCertify,
                                    OnClickListener listener) {
            this.goCertify = (String) context.getText(goCertify);
            this.goCertifyClickListener = listener;
            return this;
        }

        public Builder setGoCertify(String goCertifytext,
                                    OnClickListener listener) {
            this.goCertify = goCertifytext;
            this.goCertifyClickListener = listener;
            return this;
        }

        /**
         * Create the custom Dialog
         */
        public SignDialog create() {
            // Each call inflates a fresh layout and dialog; the builder can be reused, but
            // contentView is never applied.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the Dialog style
            final SignDialog dialog = new SignDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.me_dialog_sign, null);
            dialog.addContentView(layout, new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
            // The layout must contain all four ids; a missing id yields null and the next call on
            // that view throws NullPointerException.
            TextView messageTextView = (TextView) layout.findViewById(R.id.message);
            TextView negativeButton = (TextView) layout.findViewById(R.id.negativeButton);
            TextView gocertify = (TextView) layout.findViewById(R.id.gocertify);
            TextView positiveButton = (TextView) layout.findViewById(R.id.positiveButton);
            // Text decides visibility; the listener is optional, and a shown button without one
            // does nothing on tap, which in this non-cancelable dialog leaves it open.
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    positiveButton
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The listener receives the dialog and BUTTON_POSITIVE, so one
                                    // listener can serve several buttons by checking which.
                                    positiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                positiveButton.setVisibility(View.GONE);
            }
            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    negativeButton
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            if (goCertify != null) {
                gocertify.setText(goCertify);
                if (goCertifyClickListener != null) {
                    gocertify
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Certify reports BUTTON_NEUTRAL, so a shared listener can
                                    // tell it apart from the positive and negative buttons.
                                    goCertifyClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEUTRAL);
                                }
                            });
                }
            } else {
                // without a certify button, offer certification only to users not yet authenticated
                if ("NOW_OPEN".equals(AppContext.isAuthentication) || "NO_PASS".equals(AppContext.isAuthentication)) {
                    // In this branch the certify button keeps the layout's own label, since
                    // goCertify is null and setText is never called on it.
                    gocertify
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Logs the tap under the sign-screen event id with the given
                                    // label before navigating.
                                    TCAgent.onEvent(context, talkingDataHomeEvenTId, "马上认证");
                                    // Opens the certification screen and then finishes the host
                                    // Activity; this handler does not dismiss the dialog itself.
                                    Intent intent = new Intent(context, UIRziShuaNoLimit.class);
                                    context.startActivity(intent);
                                    context.finish();
                                }
                            });

                } else {
                    // Reached for any other isAuthentication value, including null, because equals
                    // is called on the constants; for example, null hides the certify button and
                    // shows finish_hint.
                    gocertify.setVisibility(View.GONE);
                    // This overwrites any message from the layout; a message set on the builder
                    // still replaces it below.
                    messageTextView.setText(R.string.finish_hint);
                }

            }
            // A null message leaves whatever text the layout or the finish_hint fallback already
            // put there.
            if (message != null) {
                messageTextView.setText(message);
            }
            // The title goes to the Dialog window title, not to a view inside the sign layout.
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setContentView(layout);
            // The dialog is returned unshown; callers must call show on it.
            return dialog;
        }
    }
}
