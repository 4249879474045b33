/*
 * Collects the card details for a quick-pay collection and forwards them to UIKjskAddCardPay. When
 * the card-number field loses focus, the number is checked locally and then posted to the
 * fastPay/checkBankMessage service on a worker thread. The handler receives the reply on the main
 * thread, shows the bank name and keeps the returned bank code in bankTpe. On submit, the required
 * fields depend on flog: "AddNewCard" shows the payer name and ID passed in, while "NoCard" makes
 * the user type them. The card is accepted only after a successful server check has left bankTpe
 * non-empty. The isSending flag and the loading dialog are shared between chekBankCard and the
 * handler.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KJCardVO;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIkjakAddBankCard extends Activity implements
		android.view.View.OnClickListener {
	/**
	 * Message codes for the handler switch; chekBankCard posts only CHEKBANK_SUCCESS,
	 * CHEKBANK_FAIL or MeA.HANDLE_ERR.
	 */
	private static final int ADDCARD_SUCCESS = 25104;
	private static final int ADDCARD_FAIL = 25105;
	private static final int CHEKBANK_SUCCESS = 25106;
	private static final int CHEKBANK_FAIL = 25107;

	private static final int GETBANK_TYPE_SUCCESS = 25096;
	private static final int GETBANK_TYPE_FAIL = 25097;
	private EditText username;
	private EditText uid;
	private EditText bankcode;
	private EditText cardYear;
	private EditText cardMonth;
	private EditText CVN2;
	/**
	 * Set by checkSendMsgHaveCard just before it returns false, and read by onClick for the toast.
	 */
	private String checkErroMsg = "";
	/**
	 * Extras read from the launching intent in onCreate and forwarded unchanged to the pay screen.
	 */
	private String flog, phoneNum, usernametextview, uidTtextview,
			bankSpecies, amount;

	/**
	 * Bank code from the last successful server check. It is cleared on every focus loss and on
	 * KJSK_ISBANK_FAILED, and submission is refused while it is empty.
	 */
	private String bankTpe;
	/**
	 * Set before the worker thread starts and cleared by the handler on any message, so only one
	 * check runs at a time.
	 */
	private boolean isSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_add_card);
		// The layout branch in initViews and both the validation and submit code compare this
		// against "AddNewCard" and "NoCard".
		flog = this.getIntent().getStringExtra("flog");
		phoneNum = this.getIntent().getStringExtra("phoneNum");
		usernametextview = this.getIntent().getStringExtra("payerName");
		uidTtextview = this.getIntent().getStringExtra("cerNo");
		amount = getIntent().getStringExtra("amount");
		initViews();

	}

	private void initViews() {
		((TextView) (findViewById(R.id.main_head_title)))
				.setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) (findViewById(R.id.kjsk_add_card_phonenum)))
				.setText(phoneNum);
		findViewById(R.id.kjsk_addcard_btn).setOnClickListener(this);
		bankcode = (EditText) findViewById(R.id.kjsk_sk_bank_num);
		// 获取焦点验证
		bankcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs only when focus leaves the field. bankTpe is reset first so a code from an
				// earlier number cannot be sent with a new one. Numbers of 12 characters or fewer
				// always get the toast, even if checkCreditCard passes.
				if (!v.hasFocus()) {
					bankTpe = null;
					if ((MeTools.checkCreditCard(bankcode.getText().toString()))
							&& bankcode.getText().toString().length() > 12) {
						chekBankCard();
					} else {
						MeTools.showToast(UIkjakAddBankCard.this,
								getString(R.string.kjsk_chek_xyk));
					}
				}
			}
		});
		// 如果是添加新卡，则不需要用户自己填写自己的信息
		if ("AddNewCard".equals(flog)) {
			findViewById(R.id.kjsk_sk_name).setVisibility(View.GONE);
			findViewById(R.id.kjsk_add_card_username).setVisibility(
					View.VISIBLE);
			((TextView) findViewById(R.id.kjsk_add_card_username))
					.setText(usernametextview);
			findViewById(R.id.kjsk_addnewcard_uid).setVisibility(View.GONE);
			findViewById(R.id.kjsk_addnewcard_uid_t).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.kjsk_addnewcard_uid_t))
					.setText(uidTtextview);
		} else if ("NoCard".equals(flog)) {
			username = (EditText) findViewById(R.id.kjsk_sk_name);
			uid = (EditText) findViewById(R.id.kjsk_addnewcard_uid);
		}

		cardYear = (EditText) findViewById(R.id.kjsk_sk_card_year);
		cardMonth = (EditText) findViewById(R.id.kjsk_sk_card_mounth);
		CVN2 = (EditText) findViewById(R.id.kjsk_sk_card_uid_num);
		findViewById(R.id.kjsk_addcard_btn).setOnClickListener(this);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, recording its message; bankTpe is
	 * checked last. For a flog other than the two known values, nothing is checked and the method
	 * returns true.
	 */
	private boolean checkSendMsgHaveCard() {

		if ("AddNewCard".equals(flog)) {
			if (TextUtils.isEmpty(bankcode.getText().toString())) {
				checkErroMsg = "银行卡号不能为空";
				return false;
			}
			if (TextUtils.isEmpty(cardMonth.getText().toString())) {
				checkErroMsg = "卡有效期月份不能为空";
				return false;
			}
			if (TextUtils.isEmpty(cardYear.getText().toString())) {
				checkErroMsg = "卡有效期年份不能为空";
				return false;
			}
			if (TextUtils.isEmpty(CVN2.getText().toString())) {
				checkErroMsg = "卡验证码不能为空";
				return false;
			}
			if (TextUtils.isEmpty(bankTpe)) {
				checkErroMsg = "银行卡卡号有误";
				return false;
			}
		} else if ("NoCard".equals(flog)) {
			if (TextUtils.isEmpty(username.getText().toString())) {
				checkErroMsg = "用户名不能为空";
				return false;
			}
			if (TextUtils.isEmpty(uid.getText().toString())) {
				checkErroMsg = "身份证号不能为空";
				return false;
			}
			if (TextUtils.isEmpty(bankcode.getText().toString())) {
				checkErroMsg = "银行卡号不能为空";
				return false;
			}
			if (TextUtils.isEmpty(cardMonth.getText().toString())) {
				checkErroMsg = "卡有效期月份不能为空";
				return false;
			}
			if (TextUtils.isEmpty(cardYear.getText().toString())) {
				checkErroMsg = "卡有效期年份不能为空";
				return false;
			}
			if (TextUtils.isEmpty(CVN2.getText().toString())) {
				checkErroMsg = "卡验证码不能为空";
				return false;
			}
			if (TextUtils.isEmpty(bankTpe)) {
				checkErroMsg = "银行卡卡号有误";
				return false;
			}

		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_addcard_btn:
			// On success a new UIKjskAddCardPay screen is started while this one stays open, so
			// returning comes back to the filled form.
			if (this.checkSendMsgHaveCard()) {
				if ("AddNewCard".equals(flog)) {
					Intent intent = new Intent(this, UIKjskAddCardPay.class);
					intent.putExtra("amount", amount);
					intent.putExtra("payerName", usernametextview);
					intent.putExtra("cerNo", uidTtextview);
					intent.putExtra("phoneNum", phoneNum);
					intent.putExtra("bankCardNo", bankcode.getText().toString());
					// A two-digit year is expected; "20" is prefixed, so a typed "27" becomes
					// "2027".
					intent.putExtra("expireYear", "20" + cardYear.getText().toString());
					intent.putExtra("expireMonth", cardMonth.getText()
							.toString());
					intent.putExtra("bankTpe", bankTpe);
					intent.putExtra("CVN2", CVN2.getText().toString());
					startActivity(intent);
				} else if ("NoCard".equals(flog)) {
					Intent intent = new Intent(this, UIKjskAddCardPay.class);
					intent.putExtra("amount", amount);
					intent.putExtra("phoneNum", phoneNum);
					intent.putExtra("payerName", username.getText().toString());
					intent.putExtra("cerNo", uid.getText().toString());
					intent.putExtra("bankCardNo", bankcode.getText().toString());
					// As in the "AddNewCard" branch, "20" is added in front of the year, so a typed
					// "25" is sent as "2025".
					intent.putExtra("expireYear",
							"20" + cardYear.getText().toString());
					intent.putExtra("expireMonth", cardMonth.getText()
							.toString());
					intent.putExtra("CVN2", CVN2.getText().toString());
					intent.putExtra("bankTpe", bankTpe);
					startActivity(intent);
				}
			} else {
				MeTools.showToast(this, checkErroMsg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 根据Msg发送相应操作
	 * */
	private Handler handler = new Handler() {
		// Every message first clears isSending and closes the dialog opened by chekBankCard,
		// whatever its code.
		public void handleMessage(Message msg) {
			isSending = false;
			MeTools.closeDialog();
			switch (msg.what) {
			case GETBANK_TYPE_SUCCESS:
			case GETBANK_TYPE_FAIL: {
				break;
			}
			case CHEKBANK_SUCCESS:

				// msg.obj is the KJCardVO built by LefuTMsgParser. Its bankName is shown and its
				// bankCode is kept for submission.
				KJCardVO cardVO = (KJCardVO) msg.obj;
				((TextView) findViewById(R.id.kjsk_add_card_cardzl))
						.setText(cardVO.bankName);

				bankTpe = cardVO.bankCode;
				break;
			case CHEKBANK_FAIL:
				break;
			// HANDLE_ERR carries a WSError thrown by the network call.
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error KJSK_ISBANK_FAILED means the card is rejected for quick pay. The bank name is
				// masked and the stored code is cleared.
				if (err.getErrCode() == MeA.KJSK_ISBANK_FAILED) {
					MeA.e(err + "");
					bankTpe = null;
					((TextView) findViewById(R.id.kjsk_add_card_cardzl))
							.setText("***");
					MeTools.showToast(UIkjakAddBankCard.this, "此卡不支持快捷支付服务");
				} else if (!MeTools.showCommonErr(UIkjakAddBankCard.this, err)) {
					MeTools.showToast(UIkjakAddBankCard.this, err.getMessage());
				}
				break;
			// Uses the extra keys "bankcode" and "bankSpecies", unlike onClick, and finishes this
			// screen after starting the next.
			case ADDCARD_SUCCESS: {
				Intent intent = new Intent(UIkjakAddBankCard.this, UIKjskAddCardPay.class);
				intent.putExtra("phoneNum", phoneNum);
				intent.putExtra("amount", amount);
				intent.putExtra("bankTpe", bankTpe);
				intent.putExtra("bankSpecies", bankSpecies);
				intent.putExtra("bankcode", bankcode.getText().toString());
				UIkjakAddBankCard.this.startActivity(intent);
				finish();
				break;
			}
			case ADDCARD_FAIL:
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Shows a toast and returns if there is no network. The dialog is requested before the
	 * isSending test, so a call made while a check is running starts no second thread.
	 */
	private void chekBankCard() {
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
				// Results go back through the handler: the parsed VO on success, the WSError under
				// HANDLE_ERR, and any other exception as CHEKBANK_FAIL, which the handler ends
				// with no message.
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("customerNo", AppContext.getCustomerNo());
					map.put("bankCardNo", bankcode.getText().toString());
					String returnString = Caller.doPost1(map,
							AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP
									+ "fastPay/checkBankMessage");
					KJCardVO vo = LefuTMsgParser.parseKJCardVO(returnString);
					UIHelper.sendMsgToHandler(handler, CHEKBANK_SUCCESS, vo);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, CHEKBANK_FAIL);
				}
			}
		}.start();
	}

	/**
	 * 回退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and still passes the event on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
