/*
 * Shows the agreement page for opening the product. Once the user ticks the checkbox and taps
 * confirm, it posts an open request for the current customer. open runs the network call on a
 * background thread, stores the parsed HqbProtocolResult in the result field and signals the
 * handler. The handler reads that field, opening UIHQBProfit on SUCCESS or showing the reason on
 * ERROR. isSending and a progress dialog ignore repeated taps until the handler runs.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbProtocolResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIHqbProtocol extends Activity implements View.OnClickListener {

	/**
	 * Written by the worker thread before it posts code 1044; the handler reads this field, not
	 * msg.obj.
	 */
	private HqbProtocolResult result = null;
	
	/**
	 * Set in open before the thread starts and cleared in the handler, so taps during a request do
	 * nothing.
	 */
	private boolean isSending = false;
	
	private CheckBox box;
	
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_protocol);
		initViews();
	}

	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.main_head_title);
		tv.setText(R.string.hqb_open);

		ImageView iv = (ImageView) findViewById(R.id.main_head_back);
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(this);

		findViewById(R.id.hqb_open_ok).setVisibility(View.VISIBLE);
		findViewById(R.id.hqb_open_ok).setOnClickListener(this);
		
		box = (CheckBox) findViewById(R.id.hqb_open_checkbox);
		
		webView = (WebView) findViewById(R.id.product_introduce_00);
		webView.loadUrl("http://app.example/customerapp/assets/lixibao_open_state.html");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_open_ok:
			try {
				// Request errors reach the handler as HANDLE_ERR rather than through this catch.
				checkAndJump();
			} catch (WSError e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	private void checkAndJump() throws WSError {
		// The open request is sent only when the agreement box is ticked; otherwise a hint toast
		// is shown.
		if (box.isChecked()) {
			// 网络开通四包
			open();
		} else {
			MeTools.showToast(UIHqbProtocol.this, getString(R.string.hqb_open_checks));
		}
	}

	private void open() {
		// The network check comes before isSending is set, so a missing network never leaves the
		// flag set.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showNetUnavailable(this);
			return;
		}

		if (isSending) {
			return;
		}

		isSending = true;
		MeTools.showDialog(this);
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("customerNo", AppContext.getCustomerNo());
				try {
					String requestUrl = MeA.LEFU_CUSTOMERAPP + "fund/open";
					String rtnResult = Caller.doPost1(params,
							AppContext.getLtLoginKey(), requestUrl);
					result = LefuTMsgParser.praseHqbProtocolResult(rtnResult);
					UIHelper.sendMsgToHandler(handler, 1044, result);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
				} catch (Exception e) {
					MeA.e("final err,", e);
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
				}
			}
		}.start();

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog and the flag are reset for every message, before the branch on its code.
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case 1044:
				// A result other than SUCCESS or ERROR leaves the screen open with no message.
				if ("SUCCESS".equals(result.result)) {
					Intent intent = new Intent(UIHqbProtocol.this,
							UIHQBProfit.class);
					// 表示"开通四包"跳转
					intent.putExtra("from",true);
					startActivity(intent);
					finish();
				} else if ("ERROR".equals(result.result)) {
					// A null or empty reason falls back to the generic failure string.
					if (result.reason != null&& !"".equals(result.reason)) {
						MeTools.showToast(UIHqbProtocol.this, result.reason);
					} else {
						MeTools.showToast(UIHqbProtocol.this, getString(R.string.hqb_open_failure));
					}
				}
				break;
			case MeA.HANDLE_ERR: {
				WSError wse = (WSError) msg.obj;
				// Error code 1043 gets the shared handling in commErrProcess; any other error goes
				// to showCommonErr or, if that returns false, to a toast of its message.
				if(wse.getErrCode()==1043){
					UIHelper.commErrProcess(UIHqbProtocol.this, wse);
				} else if (!MeTools.showCommonErr(UIHqbProtocol.this, wse)) {
					MeTools.showToast(UIHqbProtocol.this, wse.getMessage());
				}
			}
                break;
			default:
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen explicitly before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
