/*
 * Shows the fast-pay opening agreement from a bundled HTML asset and, once its checkbox is ticked,
 * asks the server to open fast pay for the current customer. onClick checks the checkbox, openKjsk
 * checks the network and starts one background request at a time, and the handler turns the reply
 * into either UIkjfkMain or a toast. isSending is set and cleared only on the main thread, so the
 * gate needs no locking.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
 * 快捷刷卡开通协议
 */
public class UIKjfkXY extends Activity implements View.OnClickListener {

	private WebView webView;
	private CheckBox box;
	/**
	 * These are the what codes for the handler. OPEN_FAIL covers any exception other than WSError.
	 */
	private static final int OPEN_SUCCESS = 25120;
	private static final int OPEN_FAIL = 25121;
	/**
	 * Stops a second tap from starting another request while the first one is still running.
	 */
	private boolean isSending = false;

	/**
	 * Runs on the main thread. Every reply first closes the progress dialog and clears isSending.
	 * OPEN_SUCCESS carries the server "result" field, and only "00" counts as opened. HANDLE_ERR
	 * carries a WSError: code KJSK_XY_FAILED goes to commErrProcess, anything else to the common
	 * error display, falling back to its message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case OPEN_SUCCESS:
				String status = (String) msg.obj;
				if ("00".equals(status)) {
					// Only status 00 moves on. finish drops the agreement screen from the back
					// stack.
					Intent intent = new Intent(UIKjfkXY.this, UIkjfkMain.class);
					startActivity(intent);
					finish();
				} else {
					MeTools.showToast(UIKjfkXY.this, "开通失败");
				}
				break;
			case OPEN_FAIL:
				MeTools.showToast(UIKjfkXY.this,
						getString(R.string.hqb_at_open_fail));
				break;
			case MeA.HANDLE_ERR:
				WSError err3 = (WSError) msg.obj;
				if (err3.getErrCode() == MeA.KJSK_XY_FAILED) {
					UIHelper.commErrProcess(UIKjfkXY.this, err3);
				} else {
					if (!MeTools.showCommonErr(UIKjfkXY.this, err3)) {
						MeTools.showToast(UIKjfkXY.this, err3.getMessage());
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_xy);
		initViews();
		loadData();
	}

	private void loadData() {
		// If the asset cannot be read, the error is logged and data stays empty, so the WebView
		// shows a blank page instead of failing.
		String data = "";
		try {
			data = MeTools.readData(getAssets().open("kjsk_xy.html"), "UTF-8");
		} catch (IOException e) {
			MeA.e("", e);
		}
		// The asset base URL lets relative links and images in the HTML load from the app's assets
		// folder.
		webView.loadDataWithBaseURL("file:///android_asset/", data,
				"text/html", "utf-8", null);
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_kt_kjsk));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.kjsk_product_introduce_webview);
		box = (CheckBox) findViewById(R.id.kjsk_open_checkbox);
		findViewById(R.id.kjsk_open_ok).setOnClickListener(this);
	}

	private void openKjsk() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(UIKjfkXY.this,
					getString(R.string.network_not_connected));
		} else {
			MeTools.showDialog(this);
			if (!isSending) {
				isSending = true;
				// The request runs off the main thread. The parsed status, a WSError (as HANDLE_ERR)
				// or any other exception (as OPEN_FAIL) is posted back to the handler.
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							// The login key is passed to Caller.doPost1 along with the parameters.
							// Only the result field of the reply is read.
							String key = AppContext.getLtLoginKey();
							String json = Caller.doPost1(
									params,
									key,
									MeA.LEFU_CUSTOMERAPP
											+ "fastPay/openFastPay");
							String status = LefuTMsgParser.paraseObjectKey(
									json, "result");
							UIHelper.sendMsgToHandler(handler, OPEN_SUCCESS, status);

						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, OPEN_FAIL);
						}
					}
				}.start();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_open_ok:
			// The server call is made only when the box is ticked; otherwise a prompt asks the
			// user to tick it.
			if (box.isChecked()) {
				openKjsk();
			} else {
				MeTools.showToast(UIKjfkXY.this,
						getString(R.string.kjsk_select_box));
			}
			break;
		}
	}

}
