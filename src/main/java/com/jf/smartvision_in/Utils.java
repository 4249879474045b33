/*
 * Holds the request codes for the scan results and one shared progress dialog. showDialog and
 * closeDialog act on that single dialog, so only one wait dialog is tracked at a time.
 */
package com.jf.smartvision_in;

import android.app.Activity;
import android.app.ProgressDialog;

public class Utils {
    public static final int GET_ID_CARD_INFO = 8888;
    public static final int GET_BANKCARD_INFO = 9999;

    /**
     * Shared by showDialog and closeDialog; null whenever no dialog is tracked.
     */
    private volatile static ProgressDialog waitingDialog;

    private static ProgressDialog getWaitingDialog(Activity context) {
        if (waitingDialog != null) {
            waitingDialog = null;
        }
        // Always builds a fresh dialog on the given activity, which then replaces the tracked
        // reference.
        waitingDialog = new ProgressDialog(context);
        waitingDialog.setMessage("请稍等");
        waitingDialog.setIndeterminate(false);
        // Back can cancel the wait dialog, but a touch outside it cannot.
        waitingDialog.setCancelable(true);
        waitingDialog.setCanceledOnTouchOutside(false);
        return waitingDialog;
    }

    public static void showDialog(final Activity act) {
        // Posted to the UI thread, so callers may call this from any thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitingDialog = getWaitingDialog(act);
                waitingDialog.show();
            }
        });
    }

    public synchronized static void closeDialog() {
        if (waitingDialog != null) {
            if (waitingDialog.isShowing()) {
                // Cancelling only when showing avoids acting on a dialog that was already closed.
                waitingDialog.cancel();
            }
            waitingDialog = null;
        }
    }
}
