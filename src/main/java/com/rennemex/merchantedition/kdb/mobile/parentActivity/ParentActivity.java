/*
 * Base activity whose parseStade logs the user out, opens the login screen and closes itself, but
 * only when given a ParentActivity; other arguments are ignored.
 */
package com.rennemex.merchantedition.kdb.mobile.parentActivity;

import android.app.Activity;
import android.content.Intent;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.ui.login.UILogin;

public class ParentActivity<T> extends Activity {

	/**
	 * 跳转页面重新登录
	 */
	private void showLate() {
		try {
			AppContext.logout(this);
			startActivity(new Intent(this,UILogin.class));
			finish();
		}catch (Exception e){
			// The page still closes if logout or the login launch fails.
			finish();
			e.printStackTrace();
		}
	}

	/**
	 * 页面跳转
	 */
	protected void parseStade(T kclass) {
		if (kclass instanceof ParentActivity) {
			showLate();
		}
	}


}
