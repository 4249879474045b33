package com.rennemex.merchantedition.kdb.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.rennemex.kdbib.R;

/**
 * The waiting dialog that U.showMyDialog opens while a request runs and U.closeMyDialog cancels.
 */
public class DialogSP extends Dialog {

    public DialogSP(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loading);
        // Neither the back key nor a tap outside closes it; it stays until code cancels it.
        setCancelable(false);
    }
}
