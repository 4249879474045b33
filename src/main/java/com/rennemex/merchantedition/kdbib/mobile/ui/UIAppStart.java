/*
 * Splash screen that prepares app state and then opens the next screen. On creation it registers
 * with the activity manager, clears push notifications and the launcher badge, and caches a device
 * ID and the screen size. It also creates the app's folders when external storage is mounted.
 * After a 1.5 second delay it opens the introduction on first start, the main navigation when
 * logged in, or the login screen otherwise, and then finishes itself.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.merchantedition.kdb.mobile.shortcutbadger.ShortcutBadger;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.utils.GenerateDeviceUniqueID;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.io.File;

public class UIAppStart extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_start);
		AppManager.getInstance().putActivity(this);
		JPushInterface.clearAllNotifications(this);
		ShortcutBadger.removeCount(UIAppStart.this);
		initDevUniqueID();
		// The 1500 ms delay keeps the splash visible, and redirectTo runs on the main thread after
		// onCreate has returned.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				redirectTo();
			}
		}, 1000 + 500);

		// When external storage is not mounted, no folders are created and only a toast is shown.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			MeTools.showToast(UIAppStart.this, getString(R.string.sdcard_tips));
		} else {
			String[] str = { AppConfig.SDCARD_FOLDER, AppConfig.RAISE_LIMIT_PIC_FOLDER, AppConfig.CCPB_CACHE_FOLDER, AppConfig.CACHE_FOLDER, AppConfig.SAVEPATH,
					AppConfig.PIC_FOLDER };
			for (int i = 0; i < str.length; i++) {
				createDirs(str[i]);
			}
		}
	}

	private void redirectTo() {
		MeA.e("UIAppStart====isLoginStatus+" + AppContext.isLoginStatus());
		// First start is checked before login status and takes priority over it.
		if (AppContext.isFirstStart()) {
			Intent intent1 = new Intent(this, UIIntroduction.class);
			startActivity(intent1);
		} else if (AppContext.isLoginStatus()) {
			Intent intent2 = new Intent(this, MeUINavi.class);
			startActivity(intent2);
		} else {
			Intent intent = new Intent(this, UILogin.class);
			startActivity(intent);
		}
		// Finishing removes the splash from the back stack, so back does not return to it.
		finish();
	}

	private void initDevUniqueID() {
		// The ID is generated only while the stored value is empty, and a failure is only logged.
		if ("".equals(AppContext.getDevUniqueID())) {
			try {
				GenerateDeviceUniqueID uniqueID = new GenerateDeviceUniqueID();
				String strUniqueID = uniqueID.uniqueId(this);
				AppContext.setDevUniqueID(this, strUniqueID);

			} catch (Exception e) {
				MeA.e("appStart--initDevUniqueID--err===" + e);
			}
		}

		// The screen size is measured and stored only when either stored dimension is still zero.
		if (AppContext.getDisplayWidth() == 0 || AppContext.getDisplayHeight() == 0) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			AppContext.setDisplayWidth(this, displayMetrics.widthPixels);
			AppContext.setDisplayHeight(this, displayMetrics.heightPixels);

		}

	}

	private void createDirs(String strFolder) {
		File file = new File(strFolder);
		if (!file.exists())
			file.mkdirs();

	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

}
