/*
 * Shows one of many fixed hint dialogs chosen by a type string. Each constructor stores its
 * optional texts and callbacks, then calls init(type), which inflates the matching layout, fills
 * it and registers this dialog as click listener for its buttons. onClick then routes each button
 * id to the CancelCallback, the CommonCallback, an activity launch, or a plain dismiss. Because
 * init reads the stored fields, every constructor assigns them before calling it. A type that
 * needs a text or callback only works with a constructor that supplies it.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.information.UIAddSettlementCard;
import com.rennemex.kdbib.mobile.ui.information.UIImproveInformationMain;
import com.rennemex.kdbib.mobile.ui.setting.UIMyRightsNew;
import com.rennemex.kdbib.mobile.wxapi.WXPayEntryActivity;

/**
 * 判断类型弹出dialog
 */
public class RigntsHintDialog extends Dialog implements View.OnClickListener {

    /**
     * Used both to inflate layouts and to start activities from onClick; type FIVE also casts it
     * to a click listener.
     */
    private Context mContext;
    /**
     * Notified by every onClick branch that calls handleCancel; when null, that call is simply
     * skipped.
     */
    private CancelCallback mCallback;
    /**
     * Only the buttons of types 11 and 13 report to this callback.
     */
    private CommonCallback mCommonCallback;
    /**
     * Body text for types SIX, EIGHT, NINE, 11, 12, 15, 16 and 17; SIX and 12 parse it as HTML.
     */
    private String mContent;
    /**
     * Has two uses: an optional error line for type EIGHT, and the button label for type 12.
     */
    private String errorContent;
    /**
     * Only read by type 16, where a non-empty value replaces the default heading.
     */
    private String title;
    /**
     * btnContent and showClose are only read by type NINE: the first labels its button, the second
     * controls whether the close row appears.
     */
    private String btnContent;
    private String showClose;

    public RigntsHintDialog(Context context, String type) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init(type);
    }

    /**
     * The only constructor that uses the action-sheet style instead of round_dialogs. It sets no
     * content, so it suits types that need none, such as 13, whose share buttons report to the
     * CommonCallback.
     */
    public RigntsHintDialog(Context context, String type, CommonCallback callback) {
        super(context, R.style.action_sheet_dialog_style);
        this.mContext = context;
        this.mCommonCallback = callback;
        init(type);
    }

    /**
     * With an Activity argument, Java picks this more specific overload over the Context one; the
     * body is the same.
     */
    public RigntsHintDialog(Activity context, String type) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init(type);
    }

    public RigntsHintDialog(Activity context, String type, String content) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        this.mContent = content;
        init(type);
    }


    /**
     * The only constructor that sets title, so only it can change the type 16 heading.
     */
    public RigntsHintDialog(Context context, String type, String content, CancelCallback callback, String title) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        this.title = title;
        this.mContent = content;
        this.mCallback = callback;
        init(type);
    }

    public RigntsHintDialog(Context context, String type, String content, CommonCallback callback) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        this.mContent = content;
        this.mCommonCallback = callback;
        init(type);
    }

    public RigntsHintDialog(Context context, String type, String content) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        this.mContent = content;
        init(type);
    }


    /**
     * Supplies errorContent, which type EIGHT shows as an error line and type 12 uses as its
     * button text.
     */
    public RigntsHintDialog(Context context, String type, String content, String errorContent, CancelCallback callback) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        this.mContent = content;
        this.errorContent = errorContent;
        this.mCallback = callback;
        init(type);
    }

    public RigntsHintDialog(Context context, String type, CancelCallback callback) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        this.mCallback = callback;
        init(type);
    }

    /**
     * Covers type NINE, which reads btnContent and showClose in addition to the content and
     * callback.
     */
    public RigntsHintDialog(Context context, String type, String content, String btnContent, String showClose, CancelCallback callback) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        this.mContent = content;
        this.btnContent = btnContent;
        this.showClose = showClose;
        this.mCallback = callback;
        init(type);
    }

    /**
     * Must run after the fields are set. Type strings are matched exactly and case-sensitively,
     * including the mixed-case "Three" and the numeric types from "11" on. A type with no case
     * sets no content view, and a null type throws NullPointerException from the String switch.
     */
    private void init(String type) {
        Window dialogWindow = getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Offsets the window by -100 pixels on the y axis, relative to its gravity position,
        // before any layout is set.
        lp.y = -100;
        dialogWindow.setAttributes(lp);

        View view;
        switch (type) {
            // ONE, TWO and SIX share one layout whose only button id has no case in onClick, so
            // its click falls to the default branch and just dismisses.
            case "ONE":
                view = View.inflate(mContext, R.layout.dialog_rights_hint, null);
                view.findViewById(R.id.dialog_handler_cancel_ok).setOnClickListener(this);
                ((TextView) view.findViewById(R.id.tv_alert_content)).setText(mContext.getString(R.string.rights_hint));
                setContentView(view);
                break;
            case "TWO":
                view = View.inflate(mContext, R.layout.dialog_rights_hint, null);
                view.findViewById(R.id.dialog_handler_cancel_ok).setOnClickListener(this);
                ((TextView) view.findViewById(R.id.tv_alert_content)).setText(Html.fromHtml(mContext.getString(R.string.creditcard_idno_alert)));
                setContentView(view);
                break;
            // Two-choice rights prompt: cancel notifies the CancelCallback, and open starts the
            // rights screen.
            case "Three":
                view = View.inflate(mContext, R.layout.dialog_rights_chose_hint, null);
                view.findViewById(R.id.cancel).setOnClickListener(this);
                view.findViewById(R.id.open).setOnClickListener(this);
                setContentView(view);
                break;
            // FOUR's button starts the information-completion screen and dismisses.
            case "FOUR":
                view = View.inflate(mContext, R.layout.dialog_complete_remind, null);
                view.findViewById(R.id.btn_goto_complete).setOnClickListener(this);
                ((TextView) view.findViewById(R.id.tv_remind_content)).setText(Html.fromHtml(mContext.getString(R.string.unperfecttioninfo_hint)));
                setContentView(view);
                break;

            case "FIVE":
                view = View.inflate(mContext, R.layout.dialog_acc_freeze_hint, null);
                Button cancel = (Button) view.findViewById(R.id.cancel);
                Button ensure = (Button) view.findViewById(R.id.bt_apply_free);
                cancel.setOnClickListener(this);
                // This button bypasses onClick: mContext itself must implement
                // View.OnClickListener, or this cast throws ClassCastException. This dialog does
                // not dismiss itself on that button.
                ensure.setOnClickListener((View.OnClickListener) mContext);
                setContentView(view);
                break;
            case "SIX":
                view = View.inflate(mContext, R.layout.dialog_rights_hint, null);
                view.findViewById(R.id.dialog_handler_cancel_ok).setOnClickListener(this);
                ((TextView) view.findViewById(R.id.tv_alert_content)).setText(Html.fromHtml(mContent));
                setContentView(view);
                break;
            case "SEVEN":
                view = View.inflate(mContext, R.layout.dialog_seven_hint, null);
                view.findViewById(R.id.not_now).setOnClickListener(this);
                view.findViewById(R.id.to_get).setOnClickListener(this);
                setContentView(view);
                break;
            case "EIGHT":
                view = View.inflate(mContext, R.layout.dialog_eight_hint, null);
                view.findViewById(R.id.btn_positive).setOnClickListener(this);
                // The error line is shown only for a non-null, non-empty errorContent; otherwise
                // it keeps the visibility the layout gives it.
                if (!TextUtils.isEmpty(errorContent)) {
                    TextView tvError = view.findViewById(R.id.tv_diolog_error);
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText(errorContent);
                }
                TextView tvContent = view.findViewById(R.id.tv_diolog_content);
                tvContent.setText(mContent);
                setContentView(view);
                break;
            case "NINE":
                view = View.inflate(mContext, R.layout.dialog_kindly_remind, null);
                Button btn = (Button) view.findViewById(R.id.btn_complete);
                // The close row is made visible and clickable only when showClose is exactly "Y";
                // its click dismisses without notifying any callback.
                if ("Y".equals(showClose)) {
                    final LinearLayout llDialogClose = (LinearLayout) view.findViewById(R.id.ll_dialog_close);
                    llDialogClose.setVisibility(View.VISIBLE);
                    llDialogClose.setOnClickListener(this);
                }
                btn.setOnClickListener(this);
                btn.setText(btnContent);
                ((TextView) view.findViewById(R.id.tv_remind_content)).setText(mContent);
                setContentView(view);
                break;
            // Both buttons of TEN notify the CancelCallback and dismiss, so the callback cannot
            // tell which one was pressed.
            case "TEN":
                view = View.inflate(mContext, R.layout.dialog_kindly_two_btns, null);
                view.findViewById(R.id.btn_cancle).setOnClickListener(this);
                view.findViewById(R.id.btn_go_on).setOnClickListener(this);
                setContentView(view);
                break;
            // Scan prompt: ok and cancel map to the CommonCallback's handleConfirm and
            // handleCancel, then dismiss.
            case "11":
                view = View.inflate(mContext, R.layout.dialog_scan_code, null);
                Button cancelScan = view.findViewById(R.id.btn_cancel_scan);
                Button okScan = view.findViewById(R.id.btn_ok_scan);
                cancelScan.setOnClickListener(this);
                okScan.setOnClickListener(this);
                ((TextView) view.findViewById(R.id.tv_remind_content)).setText(mContent);
                setContentView(view);
                break;
            case "12":
                view = View.inflate(mContext, R.layout.dialog_single_btn_common, null);
                TextView singleContentTv = view.findViewById(R.id.single_content_tv);
                Button singleBtnOk = view.findViewById(R.id.single_btn_ok);
                singleBtnOk.setOnClickListener(this);
                // The button label comes from errorContent, so type 12 needs the constructor that
                // supplies it.
                singleBtnOk.setText(errorContent);
                singleContentTv.setText(Html.fromHtml(mContent));
                setContentView(view);
                break;

            // The two share buttons notify the CommonCallback without dismissing, so the dialog
            // stays open; only cancel_dialog closes it.
            case "13":
                view = View.inflate(mContext, R.layout.dialog_hezi, null);
                view.findViewById(R.id.wx_share).setOnClickListener(this);
                view.findViewById(R.id.wx_circle_share).setOnClickListener(this);
                view.findViewById(R.id.cancel_dialog).setOnClickListener(this);
                setContentView(view);
                break;
            // The button starts the settlement-card screen and dismisses.
            case "14":
                view = View.inflate(mContext, R.layout.dialog_bind_card_hint, null);
                ((TextView) view.findViewById(R.id.tv_alert_content)).setText(Html.fromHtml(mContext.getString(R.string.unbindCard_hint)));
                view.findViewById(R.id.dialog_go_bind_card).setOnClickListener(this);
                setContentView(view);
                break;
            case "15":
                // Types 15, 16 and 17 reuse one layout and differ only in the heading; 15 leaves
                // the heading as the layout defines it.
                view = View.inflate(mContext, R.layout.dialog_balance_remind, null);
                view.findViewById(R.id.btn_roger_that).setOnClickListener(this);
                ((TextView) view.findViewById(R.id.tv_remind_content)).setText(mContent);
                setContentView(view);
                break;
            case "16":
                view = View.inflate(mContext, R.layout.dialog_balance_remind, null);
                view.findViewById(R.id.btn_roger_that).setOnClickListener(this);
                TextView tv = view.findViewById(R.id.tv_diolog_content);
                tv.setText("认证成功!");
                // A non-empty title overrides the fixed success heading. For example, new
                // RigntsHintDialog(ctx, "16", msg, cb, null) keeps the default, while passing a
                // title replaces it.
                if (!TextUtils.isEmpty(title)) {
                    tv.setText(title);
                }
                ((TextView) view.findViewById(R.id.tv_remind_content)).setText(mContent);
                setContentView(view);
                break;
            case "17":
                view = View.inflate(mContext, R.layout.dialog_balance_remind, null);
                view.findViewById(R.id.btn_roger_that).setOnClickListener(this);
                ((TextView) view.findViewById(R.id.tv_diolog_content)).setText("认证失败");
                ((TextView) view.findViewById(R.id.tv_remind_content)).setText(mContent);
                setContentView(view);
                break;

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id. In each branch that has a callback, the callback runs
        // before dismiss, so it runs while the dialog is still showing.
        switch (v.getId()) {

            case R.id.btn_cancle:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }
                dismiss();
                break;

            case R.id.btn_complete:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }
                dismiss();
                break;

            case R.id.btn_go_on:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }
                dismiss();
                break;

            case R.id.wx_share:
                if (mCommonCallback != null) {
                    mCommonCallback.handleConfirm();
                }
                break;

            case R.id.wx_circle_share:
                if (mCommonCallback != null) {
                    mCommonCallback.handleCancel();
                }
                break;

            case R.id.btn_ok_scan:
                if (mCommonCallback != null) {
                    mCommonCallback.handleConfirm();
                }
                dismiss();
                break;

            case R.id.btn_cancel_scan:
                if (mCommonCallback != null) {
                    mCommonCallback.handleCancel();
                }
                dismiss();
                break;

            case R.id.ll_dialog_close:
                dismiss();
                break;

            case R.id.btn_roger_that:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }
                dismiss();
                break;
            case R.id.cancel:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }
                dismiss();
                break;

            case R.id.not_now:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }
                dismiss();
                break;
            // The callback runs first, then the payment entry activity is started from mContext,
            // then the dialog closes.
            case R.id.to_get:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }

                mContext.startActivity(new Intent(mContext, WXPayEntryActivity.class));
                dismiss();
                break;
            case R.id.btn_positive:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }
                dismiss();
                break;
            case R.id.open:
                mContext.startActivity(new Intent(mContext, UIMyRightsNew.class));
                dismiss();
                break;
            case R.id.btn_goto_complete:
                mContext.startActivity(new Intent(mContext, UIImproveInformationMain.class));
                dismiss();
                break;
            case R.id.cancel_dialog:
                dismiss();
                break;
            case R.id.dialog_go_bind_card:
                mContext.startActivity(new Intent(mContext, UIAddSettlementCard.class));
                dismiss();
                break;
            case R.id.single_btn_ok:
                if (mCallback != null) {
                    mCallback.handleCancel();
                }
                dismiss();
                break;
            // Catches every id not listed, including the shared button of ONE, TWO and SIX, and
            // only dismisses.
            default:
                dismiss();
                break;
        }

    }

    /**
     * Single-method hook: every CancelCallback branch in onClick calls handleCancel, whichever
     * button was pressed.
     */
    public interface CancelCallback {
        void handleCancel();
    }

    /**
     * Used by types 11 and 13: handleConfirm for ok and the first share button, handleCancel for
     * cancel and the second share button.
     */
    public interface CommonCallback {
        void handleConfirm();

        void handleCancel();
    }

}
