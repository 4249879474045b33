/*
 * Starts a quick collection from an amount and a payer phone number. The amount field is filtered
 * as it is typed by AmountTextWatcher. On confirm, the network, empty fields and phone pattern are
 * checked in that order. sendMsg then posts the phone to fastPay/queryCardByPhone on a worker
 * thread. The handler opens UIKjskHaveCard with the returned card-list string when it is
 * non-empty; otherwise it opens UIkjakAddBankCard in "NoCard" mode. isSending and the loading
 * dialog are shared between sendMsg and the handler.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIKjskHaveCard;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 快捷收款
 * */
public class UIkjskSK extends Activity implements View.OnClickListener {
	/**
	 * These ids are local to this handler. HANDLE_ERR is used separately for WSError replies.
	 */
	private static final int SEND_SUCCESS = 25089;
	private static final int SEND_FAIL = 25090;
	private EditText amount;
	private EditText cellPhone;
	private boolean isSending = false;
	/**
	 * Last amount text accepted by AmountTextWatcher; restored into the field when an edit fails
	 * the pattern.
	 */
	private String newamount = "";
	/**
	 * Filled by checkSendMsg before it returns false, and shown by onClick.
	 */
	private String sendErroMsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_sk);
		initViews();

	}

	private void initViews() {

		((TextView) (findViewById(R.id.main_head_title)))
				.setText(getString(R.string.tool_title_consume));

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		amount = (EditText) findViewById(R.id.kjsk_sk_amount);
		amount.addTextChangedListener(new AmountTextWatcher(amount));
		cellPhone = (EditText) findViewById(R.id.kjsk_sk_cellphones);
		findViewById(R.id.kjsk_sk_ok).setOnClickListener(this);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_sk_ok:
			if (!MeTools.isNetAvail(this)) {
				MeTools.showToast(this, getString(R.string.network_not_connected));
				return;
			} else if (checkSendMsg()) {
				if (isMobileNO(cellPhone.getText().toString())) {
					sendMsg();
				} else {
					MeTools.showToast(this, getString(R.string.kjsk_check_cellphone_type));
				}
			} else {
				MeTools.showToast(this, sendErroMsg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 判断手机格式是否正确
	 */
	public static boolean isMobileNO(String mobileUserName) {
		// Needs exactly 11 characters starting with 1: "13812345678" matches, "12812345678" and
		// "1381234567" do not.
		Pattern p = Pattern.compile("^[1][3,4,5,8][0-9]{9}$"); // 验证手机号
		Matcher m = p.matcher(mobileUserName);
		return m.matches();
	}

	/**
	 * Only tests for empty fields; amount format comes from the watcher and phone format from
	 * isMobileNO.
	 */
	private boolean checkSendMsg() {

		if (TextUtils.isEmpty(amount.getText().toString())) {
			sendErroMsg = getString(R.string.kjsk_check_amount);
			return false;
		}
		if (TextUtils.isEmpty(cellPhone.getText().toString())) {
			sendErroMsg = getString(R.string.kjsk_check_cellphone);
			return false;
		}

		return true;
	}

	/**
	 * 发送信息
	 */
	private void sendMsg() {
		// Network is checked again here even though onClick already did. The dialog is requested
		// before the isSending test, so a repeated tap during a query starts no second thread.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		MeTools.showDialog(this);
		if (isSending) {
			return;
		}
		isSending = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("customerNo", AppContext.getCustomerNo());
					map.put("phone", cellPhone.getText().toString());
					String returnString = Caller.doPost1(map, AppContext
							.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP
							+ "fastPay/queryCardByPhone");
					String str = LefuTMsgParser
							.parseKjfkBankCardListResult(returnString);
					// The parser result is passed as a string; the handler reads an empty or null
					// result as "no card bound to this phone".
					UIHelper.sendMsgToHandler(handler, SEND_SUCCESS, str);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, SEND_FAIL);
				}
			}
		}.start();

	}

	/**
	 * 根据Msg发送相应操作
	 * */
	private Handler handler = new Handler() {
		// Every reply, success or failure, closes the dialog and clears isSending first.
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case SEND_FAIL:
				MeTools.showToast(UIkjskSK.this, getString(R.string.kjsk_check_bank_err));
				break;
			case SEND_SUCCESS:
				String str = (String) msg.obj;
				if (!TextUtils.isEmpty(str)) {
					Intent newintent = new Intent(UIkjskSK.this,
							UIKjskHaveCard.class);
					newintent.putExtra("bankcardjso", str);
					newintent.putExtra("phoneNum", cellPhone.getText()
							.toString());
					newintent.putExtra("amount", amount.getText()
							.toString());
					startActivity(newintent);
				} else {
					Intent intent = new Intent(UIkjskSK.this, UIkjakAddBankCard.class);
					intent.putExtra("phoneNum", cellPhone.getText().toString());
					intent.putExtra("amount", amount.getText().toString());
					intent.putExtra("flog", "NoCard");
					startActivity(intent);
				}
				break;
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error KJSK_GETBANKCARD_FAILED goes to the shared handler. Other errors first try
				// the common error display and fall back to the message text.
				if (err.getErrCode() == MeA.KJSK_GETBANKCARD_FAILED) {
					UIHelper.commErrProcess(UIkjskSK.this, err);
				} else if (!MeTools.showCommonErr(UIkjskSK.this, err)) {
					MeTools.showToast(UIkjskSK.this, err.getMessage());
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 检测用户输入金额
	 */
	private class AmountTextWatcher implements TextWatcher {
		/**
		 * Allows digits, optionally followed by a dot and at most two digits. "12", "12.",
		 * "12.5", "12.05" and "12.50" pass, while "12.055" is rejected.
		 */
		private static final String regEx = "^[0-9]+([.]{1}[0-9]{0,2})?$";
		private Pattern pat = Pattern.compile(regEx);
		private EditText et;
		String amouts = "";

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Empty text is allowed so the field can be cleared, but newamount is kept. For
			// example, with newamount "12.5", clearing the field and then typing "." fails the
			// pattern and the field returns to "12.5".
			if (TextUtils.isEmpty(s)) {

			} else {
				if (pat.matcher(s.toString()).find()) {
					newamount = s.toString();
				} else {
					// setText calls this method again with newamount, which already matches or is
					// empty, so the rewrite ends after one pass. The cursor is moved to the end of
					// the restored text.
					et.setText(newamount);
					et.setSelection(newamount.length());
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	protected void onDestroy() {
		// Drops this activity's handler reference when it is destroyed.
		handler = null;
		super.onDestroy();
	}
}
