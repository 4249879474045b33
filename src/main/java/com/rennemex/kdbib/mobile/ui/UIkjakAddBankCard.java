/*
 * Collects the card details needed to bind a bank card for quick collection, then passes them to
 * UIKjskAddCardPay. The "flog" extra picks the mode: "AddNewCard" shows the payer name and ID
 * number from the extras as read-only text, while "NoCard" lets the user type them. When the
 * card-number field loses focus, chekBankCard posts the number from a worker thread, and handler,
 * on the UI thread, either stores the returned bank code in bankTpe or clears it. Submitting
 * checks every field, including a non-empty bankTpe, so a card must pass that lookup before the
 * next screen opens.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.KJCardVO;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 快捷收款 - 绑定银行卡
 * */
@Deprecated
public class UIkjakAddBankCard extends BasicActivity implements View.OnClickListener {
	/**
	 * username and uid are assigned only in "NoCard" mode and stay null otherwise; every read of
	 * them sits inside a "NoCard" branch.
	 */
	private EditText username;// 户主
	private EditText uid;// 身份证
	private EditText bankcode;// 卡号
	private EditText cardMonth;// 卡有效期月份
	private EditText cardYear;// 卡有效期年份
	private EditText CVN2;// 卡验证码
	/**
	 * Values of Message.what that handler switches on; the worker in chekBankCard posts
	 * CHEKBANK_SUCCESS or CHEKBANK_FAIL, or A.HANDLE_ERR for service errors.
	 */
	static final private int GETBANK_TYPE_SUCCESS = 25096;
	static final private int GETBANK_TYPE_FAIL = 25097;
	static final private int ADDCARD_SUCCESS = 25104;
	static final private int ADDCARD_FAIL = 25105;
	static final private int CHEKBANK_SUCCESS = 25106;
	static final private int CHEKBANK_FAIL = 25107;

	/**
	 * Set from intent extras in onCreate and forwarded unchanged to UIKjskAddCardPay.
	 */
	private String phoneNum;
	private String amount;
	/**
	 * Bank code from the last successful card check. It is null until a check succeeds, and it is
	 * reset whenever the card field loses focus or the service rejects the card, so submit fails
	 * with "银行卡卡号有误" until the current number has been checked.
	 */
	private String bankTpe;
	private String bankSpecies;
	private String usernametextview;
	private String uidTtextview;
	/**
	 * Mode from the "flog" extra; with any value other than "AddNewCard" or "NoCard",
	 * checkSendMsgHaveCard returns true and the submit button starts nothing.
	 */
	private String flog;
	/**
	 * Message for the first failing field, written by checkSendMsgHaveCard and shown by onClick.
	 */
	private String checkErroMsg = "";
	/**
	 * True while a card check is in flight; set on the UI thread before the worker starts and
	 * cleared by handler for every message.
	 */
	private boolean isSending = false;
	/**
	 * Every message first clears isSending and closes the progress dialog, so both happen for any
	 * outcome of the request.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			isSending = false;
			Tools.closeDialog();
			switch (msg.what) {
			case ADDCARD_SUCCESS: {
				// 银行卡添加成功 跳到成功界面
				Intent intent = new Intent(UIkjakAddBankCard.this, UIKjskAddCardPay.class);
				intent.putExtra("phoneNum", phoneNum);
				intent.putExtra("amount", amount);
				intent.putExtra("bankTpe", bankTpe);
				intent.putExtra("bankSpecies", bankSpecies);
				intent.putExtra("bankcode", bankcode.getText().toString());
				startActivity(intent);
				finish();
			}
				break;
			case ADDCARD_FAIL: {

			}
				break;
			case A.HANDLE_ERR: {
				// 请求返回的错误
				WSError err = (WSError) msg.obj;
				// Error KJSK_ISBANK_FAILED means the card is not eligible for quick pay. The card
				// type label is masked and bankTpe is cleared.
				if (err.getErrCode() == A.KJSK_ISBANK_FAILED) {
					AppConfig2.logError("" + msg.obj);
					bankTpe = null;
					((TextView) findViewById(R.id.kjsk_add_card_cardzl)).setText("***");
					Tools.showToast(UIkjakAddBankCard.this, "此卡不支持快捷支付服务");
				} else {
					// showCommonErr returns false when it did not handle the error; in that case
					// the error's own message is shown as a toast.
					if (!Tools.showCommonErr(UIkjakAddBankCard.this, err))
						Tools.showToast(UIkjakAddBankCard.this, err.getMessage());
				}
			}
				break;
			// A successful lookup shows the bank name and stores the bank code, which makes submit
			// pass the bankTpe check.
			case CHEKBANK_SUCCESS: {
				KJCardVO msgs = (KJCardVO) msg.obj;
				((TextView) findViewById(R.id.kjsk_add_card_cardzl)).setText(msgs.bankName);
				bankTpe = msgs.bankCode;
			}
				break;
			case CHEKBANK_FAIL: {
			}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.kjsk_add_card);
		flog = getIntent().getStringExtra("flog");
		phoneNum = getIntent().getStringExtra("phoneNum");
		// payerName and cerNo are displayed only in "AddNewCard" mode; in "NoCard" the user enters
		// them instead.
		usernametextview = getIntent().getStringExtra("payerName");
		uidTtextview = getIntent().getStringExtra("cerNo");
		amount = getIntent().getStringExtra("amount");
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.kjsk_add_card_phonenum)).setText(phoneNum);
		findViewById(R.id.kjsk_addcard_btn).setOnClickListener(this);
		bankcode = (EditText) findViewById(R.id.kjsk_sk_bank_num);
		// The check runs when the card field loses focus. A 13-character number such as
		// "6222021234567" is looked up if Tools.checkCreditCard accepts it, while a 12-character
		// one only gets a toast.
		bankcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!v.hasFocus()) {
					// Cleared before re-checking so an edited number can never be submitted with
					// the previous card's bank code.
					bankTpe = null;
					if (Tools.checkCreditCard(bankcode.getText().toString()) && bankcode.getText().toString().length() > 12) {
						chekBankCard();
					} else {
						Tools.showToast(UIkjakAddBankCard.this, getString(R.string.kjsk_chek_xyk));
					}
				}
			}
		});
		// In "AddNewCard" mode, the editable name and ID inputs are hidden and read-only TextViews
		// show the values passed in.
		if ("AddNewCard".equals(flog)) {
			findViewById(R.id.kjsk_sk_name).setVisibility(View.GONE);
			findViewById(R.id.kjsk_add_card_username).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.kjsk_add_card_username)).setText(usernametextview);
			findViewById(R.id.kjsk_addnewcard_uid).setVisibility(View.GONE);
			findViewById(R.id.kjsk_addnewcard_uid_t).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.kjsk_addnewcard_uid_t)).setText(uidTtextview);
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
	 * Fields are tested in screen order, and the first empty one sets checkErroMsg, so a missing
	 * field is reported before a card-type problem (bankTpe is tested last).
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
		case R.id.kjsk_addcard_btn:
			// Both branches start UIKjskAddCardPay with the same card extras and stay on the back
			// stack; only the source of payerName and cerNo differs.
			if (checkSendMsgHaveCard()) {
				if ("AddNewCard".equals(flog)) {
					Intent intent = new Intent(this, UIKjskAddCardPay.class);
					intent.putExtra("amount", amount);
					intent.putExtra("payerName", usernametextview);
					intent.putExtra("cerNo", uidTtextview);
					intent.putExtra("phoneNum", phoneNum);
					intent.putExtra("bankCardNo", bankcode.getText().toString());
					// As in the "NoCard" branch, the year gets a "20" prefix, so "25" becomes
					// "2025".
					intent.putExtra("expireYear", "20" + cardYear.getText().toString());
					intent.putExtra("expireMonth", cardMonth.getText().toString());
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
					intent.putExtra("expireYear", "20" + cardYear.getText().toString());
					intent.putExtra("expireMonth", cardMonth.getText().toString());
					intent.putExtra("CVN2", CVN2.getText().toString());
					intent.putExtra("bankTpe", bankTpe);
					startActivity(intent);
				}
			} else {
				Tools.showToast(this, checkErroMsg);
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
	 * Reads the card field on the worker thread and hands the parsed KJCardVO or the error to
	 * handler through UIHelper.sendMsgToHandler.
	 */
	private void chekBankCard() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		// The dialog is shown before the isSending test, so a second focus loss during a pending
		// request starts no new request; the pending request's message closes the dialog.
		Tools.showDialog(this);
		if (!isSending) {
			isSending = true;

			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCustomerNo());
						params.put("bankCardNo", bankcode.getText().toString());
						KJCardVO msg = LefuTMsgParser.parseKJCardVO(Caller.doPost1(params, AppContext.getLtLoginKey(),
								AppConfig2.LEFU_CUSTOMERAPP + "fastPay/checkBankMessage"));
						UIHelper.sendMsgToHandler(handler, CHEKBANK_SUCCESS, msg);
					} catch (WSError wb) {
						// Any WSError goes to message HANDLE_ERR. Other failures go to CHEKBANK_FAIL,
						// which currently shows nothing.
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, wb);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, CHEKBANK_FAIL);
					}
				}
			}.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
