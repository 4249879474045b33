/*
 * Connects an Activity to NFC bank-card reading and routes card responses back into that Activity
 * by reflection. bindActivity must run first: it creates the singleton once, then on every call
 * looks up the activity's msgResult method and builds a fresh NfcManager. The static showService,
 * pauseOrStopService and handleIntent methods forward to that manager, and handleIntent passes the
 * singleton as the listener. Each command response then reaches responseFromCMD, which calls
 * msgResult on the bound activity.
 */
package com.rennemex.kdbib.mobile.nfc;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.rennemex.merchantedition.kdbib.mobile.nfc.BankCard;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NfcManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * NFC寻卡入口类
 *
 */
public class HandshakeDeck implements HandByDataListerner {

	/**
	 * Stays null if no msgResult method was found; invoke then throws, and the catch only prints
	 * the error.
	 */
	private Method     method;
	private static Activity activity;
	public static HandshakeDeck instace;
	private static NfcManager nfcManager;
	private Map<String,Object> mMap;

	private HandshakeDeck(Activity ac) {
		activity = ac;
	}

	private void hookIt() {
		try {
			String dataValue = "msgResult";// 反射查找的回调方法名
			System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&dataValue:"+dataValue);
			Class activityClazz = activity.getClass();
			// Only methods declared on the concrete class are searched, so msgResult must not be
			// inherited.
			Method m[] = activityClazz.getDeclaredMethods();

			for (int i = 0; i < m.length; i++) {
				System.out.println(m[i].getName() + "<>");

				if (dataValue.equals(m[i].getName())) {
					// If several overloads match, the last one returned wins.
					method =m[i];
					SparseArray<String> array = new SparseArray<>();

					array.append(0,"12");


				}

			}
			System.out
					.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&ac:" + activity.getClass().getSimpleName());
			// A new NfcManager is built on every bindActivity call, replacing the one shared by the
			// static methods.
			nfcManager = new NfcManager(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}





	/**
	 * 提供了直接在Activity里面init的方法
	 *
	 * @param activity
	 */
	public static void bindActivity(Activity activity) {
		HandshakeDeck.activity = activity;
		if (instace == null) {
			synchronized (HandshakeDeck.class) {
				if (instace == null) {
					instace = new HandshakeDeck(activity);
				}
			}
		}

		// Runs even when the instance already exists, so a newly bound activity gets a fresh
		// lookup and manager.
		instace.hookIt();
	}

	public static void showService() {
		// Throws if bindActivity has not run first, because nfcManager is still null.
		nfcManager.onResume();
	}

	public static void pauseOrStopService() {
		try {
			nfcManager.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void handleIntent(Intent intent) {
		try {
			// Resets the command before each card intent so a value left by an earlier read does
			// not carry over.
			GlobelData.mComing = "00A404000E325041592E5359532E4444463031";

			nfcManager.procBankNFCIntent(intent, instace);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void responseFromCMD(String str) {

		try {
			System.out.println("传递回来值得了");
			SparseArray<String> array = new SparseArray<>();
			array.append(0, str);
			// msgResult must accept a SparseArray and an int; the response sits at key 0.
			method.invoke(activity, array, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String error) {

	}

	@Override
	public void onReciveDataOffline(byte[] S) {

	}

	@Override
	public void onReciveBankDataOffline(BankCard.BankCardInfo data) {

	}
}
