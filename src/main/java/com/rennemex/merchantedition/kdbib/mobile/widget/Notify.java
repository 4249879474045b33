/*
 * Builds centered toasts from a custom layout, and reuses one shared Notify instance for every
 * call.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.R;

/**
 * 提示框
 * 
 */
public class Notify extends Toast {

    public Notify(Context context) {
        super(context);
    }

    private static Notify RESULT;

    public static Notify makeText(Context context, CharSequence text, int duration) {

        // The context of the first call creates the shared instance. Later calls keep that
        // instance and only replace its view, gravity and duration.
        if (RESULT == null) {
       
            RESULT = new Notify(context);
        }

        // A fresh view is inflated on each call, so the text goes onto that new view and not onto
        // the previously shown one.
        View v = View.inflate(context, R.layout.me_layout_toast_view, null);
        TextView tv = (TextView) v.findViewById(R.id.tv_toast_label);
        tv.setText(text);

        RESULT.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        RESULT.setDuration(duration);
        RESULT.setView(v);

        return RESULT;
    }

}
