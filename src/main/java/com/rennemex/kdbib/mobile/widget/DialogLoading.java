/*
 * Shows and closes a modal, non-cancelable loading dialog for an activity. The constructor shows
 * it at once by posting to the UI thread, which builds a fresh Dialog with one of two layouts
 * picked by the num string; closeDialog cancels it from any thread. The dialog reference is
 * static, so all instances share it, and the mClosed flag, checked under the instance lock, stops
 * a show that was posted before closeDialog ran.
 */
package com.rennemex.kdbib.mobile.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class DialogLoading {
    private Activity mContext;
    private String mNum;//"ONE"或"TWO"，决定加载哪种loading布局
    /**
     * Static, so whichever instance showed last owns this reference, and closeDialog on any
     * instance cancels it.
     */
    private volatile static Dialog waitingDialog = null;
    /**
     * Set by closeDialog so a show already queued on the UI thread gives up instead of reopening
     * the dialog.
     */
    private volatile boolean mClosed = false;
    public CircleProgressBar mCircleProgressBar;
    public TextView mWaitcontent;

    public DialogLoading(Activity context, String num) {
        this.mContext = context;
        this.mNum = num;
        showDialog();
    }

    public void showDialog() {
        mClosed = false;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Holding the same lock as closeDialog means a close either happens before this
                // check, so the show is skipped, or after show() has run, so it cancels the dialog
                // just shown.
                synchronized (DialogLoading.this) {
                    if (mClosed) {
                        return;
                    }
                    waitingDialog = getWaitingDialog(mContext);
                    waitingDialog.show();
                }
            }
        });
    }

    /**
     * Builds a new dialog each call; "ONE" and "TWO" choose the layout, and any other value leaves
     * the dialog without content. Only "TWO" fills mCircleProgressBar and mWaitcontent; otherwise
     * they keep earlier values or null.
     */
    private Dialog getWaitingDialog(Activity context) {
        // Dismisses a dialog still on screen before dropping the reference.
        if (waitingDialog != null) {
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            waitingDialog = null;
        }
        waitingDialog = new Dialog(context, R.style.my_waitting_dialog);
        if ("ONE".equals(mNum)) {
            waitingDialog.setContentView(R.layout.layout_loading);
        } else if ("TWO".equals(mNum)) {
            waitingDialog.setContentView(R.layout.layout_sign_loading);
            mCircleProgressBar = (CircleProgressBar) waitingDialog.findViewById(R.id.cicle_loading);
            mWaitcontent = (TextView) waitingDialog.findViewById(R.id.tv_wait_content);
        }
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        Window localWindow = waitingDialog.getWindow();
        localWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        // The whole dialog window is drawn at 60% opacity.
        localLayoutParams.alpha = 0.6f;
        localWindow.setAttributes(localLayoutParams);
        return waitingDialog;
    }
    /**
     * 关闭dialog
     */
    public synchronized void closeDialog() {
        // Cancelling and nulling the shared reference makes later closes no-ops; exceptions from
        // cancelling are only printed.
        mClosed = true;
        try {
            if (waitingDialog != null) {
                if (waitingDialog.isShowing()) {
                    waitingDialog.cancel();
                }
                waitingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fresh dialog on the UI thread without holding the lock or consulting mClosed.
     */
    private void showDialogUnCancelable() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                waitingDialog = getWaitingDialog(mContext);
                waitingDialog.setCancelable(false);
                waitingDialog.show();
            }
        });
    }
}
