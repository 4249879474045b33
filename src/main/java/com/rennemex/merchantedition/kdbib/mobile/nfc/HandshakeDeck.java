/*
 * Connects an Android activity to an NfcManager through one shared instance and static entry
 * points. bindActivity stores the activity, creates the instance once, then calls hookIt, which
 * finds the activity's declared method named msgResult and builds a new NfcManager. showService
 * and pauseOrStopService forward to the manager's onResume and onPause. handleIntent resets
 * GlobelData.mComing, then passes the intent to the manager with this instance as the listener.
 * responseFromCMD wraps the response in a SparseArray and calls msgResult reflectively with it and
 * the integer 1; the other callbacks do nothing.
 */
package com.rennemex.merchantedition.kdbib.mobile.nfc;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

public class HandshakeDeck implements HandByDataListerner {
    /**
     * Single shared instance, created on the first bindActivity call; null before that.
     */
    public static HandshakeDeck instace;
    private static Activity activity;
    private Map<String, Object> mMap;
    private static NfcManager nfc;
    private Method method;
    private HandshakeDeck(Activity act) {
        activity=act;
    }
    // Looks up the activity's "msgResult" method for later reflective callbacks
    private void hookIt() {
        try {
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&dataValue:"+"msgResult");
            // getDeclaredMethods lists only methods declared on the activity's own class, not
            // inherited ones; if several are named msgResult, the last one found is kept.
            Method[] methods = activity.getClass().getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                System.out.println(methods[i].getName()+"<>");
                if ("msgResult".equals(methods[i].getName())) {
                    method=methods[i];
                    SparseArray<String> sp = new SparseArray<>();
                    sp.append(0, "12");
                }
            }
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&ac:"+activity.getClass().getSimpleName());
            // A new NfcManager replaces the static one on each call, so it is always built from
            // the most recently bound activity.
            nfc=new NfcManager(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before showService, pauseOrStopService or handleIntent, which use nfc without a null
     * check. The activity is replaced on every call, even when the instance already exists.
     */
    public static void bindActivity(Activity ac) {
        activity=ac;
        if (instace == null) {
            synchronized (HandshakeDeck.class) {
                if (instace == null) {
                    instace = new HandshakeDeck(ac);
                }
            }
        }
        instace.hookIt();
    }

    public static void showService() {
        nfc.onResume();
    }
    public static void pauseOrStopService(){
        try {
            nfc.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void handleIntent(Intent intent) {
        try {
            GlobelData.mComing ="00A404000E325041592E5359532E4444463031";
            nfc.procBankNFCIntent(intent,instace);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过反射调用收到消息方法
     */
    @Override
    public void responseFromCMD(String data) {
        try {
            System.out.println("传递回来值得了");
            SparseArray<String> sp = new SparseArray<String>();
            sp.append(0, data);
            // If hookIt found no msgResult method, method is null and invoke throws, which the
            // catch below only prints.
            method.invoke(activity, sp, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
    }
    @Override
    public void onReciveDataOffline(byte[] data) {
    }
    @Override
    public void onReciveBankDataOffline(BankCard.BankCardInfo info) {
    }
}
