/*
 * Takes a collection amount and a payer phone number, looks up the cards bound to that phone, and
 * routes the user. After validation, sendMsg queries fastPay/queryCardByPhone on a worker thread.
 * handler then opens UIkjakAddBankCard in "NoCard" mode when the result is empty, or
 * UIKjskHaveCard with the raw card-list string. AmountTextWatcher keeps the amount field in money
 * format by restoring the last valid text held in newamount.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 快捷收款 - 收款
 * */
@Deprecated
public class UIkjskSK extends BasicActivity implements View.OnClickListener {
	private EditText cellPhone;// 手机号
	private EditText amount;// 金额

	/**
	 * True while the card query runs; set before the worker starts and cleared by handler for
	 * every message.
	 */
	private boolean isSending = false;
	/**
	 * Last amount text that matched the money pattern. It starts empty, so an invalid first
	 * character clears the field.
	 */
	private String newamount = "";
	private String sendErroMsg = "";
	static final private int SEND_SUCCESS = 25089;
	static final private int SEND_FAIL = 25090;

	/**
	 * Runs on the UI thread; the dialog is closed and isSending cleared before the switch, so
	 * every outcome resets them.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case SEND_SUCCESS: {
				String bankcardjso = (String) msg.obj;
				// Both null and "" mean no bound card and lead to the bind-card screen with flog
				// "NoCard".
				if (TextUtils.isEmpty(bankcardjso)) {
					// 无绑定卡跳到绑定卡页面
					Intent intent = new Intent(UIkjskSK.this, UIkjakAddBankCard.class);
					intent.putExtra("phoneNum", cellPhone.getText().toString());
					intent.putExtra("amount", amount.getText().toString());
					intent.putExtra("flog", "NoCard");
					startActivity(intent);
				} else {
					// 已绑定卡列表
					Intent intent = new Intent(UIkjskSK.this, UIKjskHaveCard.class);
					intent.putExtra("bankcardjso", bankcardjso);
					intent.putExtra("phoneNum", cellPhone.getText().toString());
					intent.putExtra("amount", amount.getText().toString());
					startActivity(intent);
				}
			}
				break;
			case SEND_FAIL: {
				Tools.showToast(UIkjskSK.this, UIkjskSK.this.getString(R.string.kjsk_check_bank_err));
			}
				break;
			case A.HANDLE_ERR: {
				// 请求返回的错误
				WSError err = (WSError) msg.obj;
				// Error KJSK_GETBANKCARD_FAILED goes to UIHelper.commErrProcess instead of the
				// common error toast.
				if (err.getErrCode() == A.KJSK_GETBANKCARD_FAILED) {
					UIHelper.commErrProcess(UIkjskSK.this, err);
				} else {
					if (!Tools.showCommonErr(UIkjskSK.this, err))
						Tools.showToast(UIkjskSK.this, err.getMessage());
				}
			}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_sk);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		amount = (EditText) findViewById(R.id.kjsk_sk_amount);
		// The watcher keeps a reference to the field so it can rewrite the field's text.
		amount.addTextChangedListener(new AmountTextWatcher(amount));
		cellPhone = (EditText) findViewById(R.id.kjsk_sk_cellphones);
		findViewById(R.id.kjsk_sk_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kjsk_sk_ok:
			if (Tools.isNetAvail(this)) {

				if (checkSendMsg()) {
					// 手机号码判断
					if (isMobileNO(cellPhone.getText().toString())) {
						sendMsg();
					} else {
						Tools.showToast(this, getString(R.string.kjsk_check_cellphone_type));
					}

				} else {
					Tools.showToast(this, sendErroMsg);
				}
			} else {
				Tools.showToast(this, getString(R.string.network_not_connected));
			}

			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * 验证金额输入的合法性
	 * */
	private class AmountTextWatcher implements TextWatcher {
		/**
		 * The text may be digits, optionally followed by "." and at most two digits. "12", "12.",
		 * "12.5", "12.05" and "12.50" match. "12.055" and ".5" do not.
		 */
		private static final String regEx = "^[0-9]+([.]{1}[0-9]{0,2})?$";
		private Pattern pat = Pattern.compile(regEx);
		String amouts = "";
		EditText et;

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Emptying the field is allowed and does not update newamount, so the next invalid
			// input restores the value typed before the field was cleared.
			if (TextUtils.isEmpty(s))
				return;
			Matcher mat = pat.matcher(s.toString());
			// With ^ and $ anchors, find() succeeds only if the whole text matches.
			if (mat.find()) {
				newamount = s.toString();
			} else {
				// The restored text either matches or is empty, so the onTextChanged call that
				// setText triggers stops without looping. Example: typing "12.055" after "12.05"
				// puts back "12.05" with the cursor at the end.
				et.setText(newamount);
				et.setSelection(newamount.length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * 验证手机号
	 * */
	public static boolean isMobileNO(String mobiles) {
		// Eleven digits starting with 1; "13812345678" matches, while "12812345678" and a 10-digit
		// number do not.
		Pattern p = Pattern.compile("^[1][3,4,5,8][0-9]{9}$"); // 验证手机号
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * The amount is checked before the phone, so an empty amount is reported first; the phone
	 * format is checked afterwards, in onClick.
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
	 * 发送消息
	 * */
	private void sendMsg() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		// The dialog is shown even when a query is already pending; that query's message closes
		// it.
		Tools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					// The parsed card-list string becomes the message obj, and handler branches on
					// whether it is empty.
					String msg = null;
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCustomerNo());
						params.put("phone", cellPhone.getText().toString());
						msg = LefuTMsgParser
								.parseKjfkBankCardListResult(Caller.doPost1(
										params,
										AppContext.getLtLoginKey(),
										AppConfig2.LEFU_CUSTOMERAPP + "fastPay/queryCardByPhone"));
						UIHelper.sendMsgToHandler(handler, SEND_SUCCESS, msg);
					} catch (WSError wb) {
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, wb);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, SEND_FAIL);
					}
				}
			}.start();
		}

	}

	@Override
	protected void onDestroy() {
		// Clears the field before destruction; a worker that finishes afterwards passes null to
		// UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}

}
