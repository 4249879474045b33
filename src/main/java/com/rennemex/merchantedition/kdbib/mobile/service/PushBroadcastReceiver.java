/*
 * Opens UIPushMsg with the MSG text of an incoming push-body broadcast, but only while AppContext
 * reports a logged-in user.
 */
package com.rennemex.merchantedition.kdbib.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rennemex.kdbib.AppContext;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.ui.UIPushMsg;

public class PushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MeA.i("PushBroadCastReceiver---action==" + action);
        // MSG is read from the BDMSG bundle before the action is checked. Any broadcast arriving
        // here without that bundle throws from onReceive.
        String msg = intent.getBundleExtra("BDMSG").getString("MSG");
        if ("com.rennemex.pushmsg.body".equals(action)) {
            MeA.i("PushBroadCastReceiver-------" + intent.getBundleExtra("BDMSG").getString("MSG"));
            if (!TextUtils.isEmpty(action) && AppContext.loginStatus) {
                Intent pushIntent = new Intent(context, UIPushMsg.class);
                // NEW_TASK is needed to start an activity from a receiver context.
                pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pushIntent.putExtra("push", msg);
                context.startActivity(pushIntent);
            }
        }
    }
}
