// Stand-in for the DormeNix live-body SDK's TimeoutDialogFragment: tells that the check timed out;
// its button hands on to the timeout listener.
package com.dormenix.livebodylibrary.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class TimeoutDialogFragment extends DialogFragment {
    public interface TimeoutListener {
        void onTimeout();
    }

    private TimeoutListener listener;

    public void setTimeoutListener(TimeoutListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage("检测超时")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onTimeout();
                        }
                    }
                })
                .create();
    }
}
