/*
 * Launches card-scanning screens by intent action and returns their results to the calling
 * activity. Each method starts the screen with startActivityForResult, so the caller's
 * onActivityResult receives the scan under a request code taken from Utils.
 */
package com.jf.smartvision_in;

import android.app.Activity;
import android.content.Intent;

import com.jf.bankcard.camera.Devcode;

public class ScanInfo extends Activity {

/* 获取银行卡信息
 * ----------------------*/
    public static void scaningBankCard(final Activity activity) {
		// The device code goes under the key "devCode"; the ID-card scan below uses "devcode", so
		// each key must match what its target screen reads.
		Intent intent = new Intent("com.jf.bankCard_sdk.ScaningBankCard");
		intent.putExtra("devCode", Devcode.devCode);
		activity.startActivityForResult(intent, Utils.GET_BANKCARD_INFO);
	}

	public static void scaningIdCard(final Activity activity, int scanModel) {
        // A scanModel of 0 opens the scanning screen with fixed extras; any other value opens a
        // chooser screen that gets no extras.
        if (scanModel == 0){
			final Intent intent = new Intent("com.jf.bankCard_sdk.ScaningIdCard");
			intent.putExtra("nMainId", 2);
			intent.putExtra("devcode", Devcode.devCode);
			intent.putExtra("flag", 0);
			activity.startActivityForResult(intent, Utils.GET_ID_CARD_INFO);
		} else {
			final Intent intent = new Intent("com.jf.bankCard_sdk.ChooseIdCard");
			activity.startActivityForResult(intent, Utils.GET_ID_CARD_INFO);
		}

	}

}
