/*
 * Final step of a card payment. The payer, amount and card details arrive as intent extras, a
 * summary is shown, and paying takes two server calls. Tapping the code button starts a 60-second
 * countdown and calls getOrder, which places the order with every card field and, on success,
 * keeps outOrderId while the server sends a verification code. The pay button then checks that the
 * code is not empty, and sendMsg sends it with outOrderId. Both calls run on background threads,
 * share the isSending gate and report through one handler, which opens UIKjskSuccess or
 * UIKjskFail.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjfkPayResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjskSetOderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIKjskAddCardPay extends Activity implements View.OnClickListener {

	/**
	 * These values are copied from intent extras in onCreate. bankTpe selects the bank logo, and
	 * only the last four digits of bankCardNo are shown.
	 */
	private String phoneNum;
	private String cerNo;
	private String amount;
	private String payerName;
	private String CVN2;
	private String expireMonth;
	private String expireYear;
	private String bankCardNo;
	private String bankTpe;
	/**
	 * These are the what codes. SEND_* belong to the pay request and SETORDER_* to placing the
	 * order; 99 is the countdown tick.
	 */
	private static final int SEND_SUCCESS = 25105;
	private static final int SEND_FAIL = 25106;
	private static final int SETORDER_SUCCESS = 25107;
	private static final int SETORDER_FAIL = 25108;
	/**
	 * Set by checkMsg and shown by onClick when the check fails.
	 */
	private String erroMsg = "";
	private EditText verifyCode;
	private TextView getShorMsg;
	/**
	 * Maps a bank type code to a drawable name. A type that is not listed leaves the logo
	 * unchanged.
	 */
	private static Map<String, String> banks = new HashMap<String, String>();
	/**
	 * Order id from the last successful placement. It is null until then, and sendMsg posts it as
	 * it stands.
	 */
	private String outOrderId;
	/**
	 * Set when the order or pay request starts and cleared when its success, fail or HANDLE_ERR
	 * result arrives. While it is set, neither request starts a new thread.
	 */
	private boolean isSending = false;
	/**
	 * Time in ms when the countdown last started. Starting at 0 means the first tap always begins
	 * it.
	 */
	private long time = 0;
	static {
		banks.put("CMB", "cmb");
		banks.put("BOC", "boc");
		banks.put("ICBC", "icbc");
		banks.put("CCB", "ccb");
		banks.put("GDC", "gdc");
		banks.put("CNCB", "cncb");
		banks.put("ABC", "abc");
		banks.put("PAB", "pab");
		banks.put("CMBC", "cmbc");
		banks.put("CIB", "cib");
		banks.put("BCM", "bcm");
		banks.put("CEB", "ceb");
		banks.put("PSBC", "psbc");
		banks.put("HXB", "hxb");
		banks.put("SPDB", "spdb");
		banks.put("SHB", "shb");
		banks.put("BOB", "bob");
		banks.put("BSB", "bsb");
	}

	/**
	 * Runs on the main thread. HANDLE_ERR carries a WSError from either request.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				isSending = false;
				MeTools.closeDialog();
				WSError err3 = (WSError) msg.obj;
				if (err3.getErrCode() == MeA.KJSK_PAY_FAILED) {
					UIHelper.commErrProcess(UIKjskAddCardPay.this, err3);
				} else {
					if (!MeTools.showCommonErr(UIKjskAddCardPay.this, err3)) {
						MeTools.showToast(UIKjskAddCardPay.this, err3.getMessage());
					}
				}
				if (err3.getErrCode() == MeA.KJSK_SETORDER_FAILED) {
					UIHelper.commErrProcess(UIKjskAddCardPay.this, err3);
				} else {
					if (!MeTools.showCommonErr(UIKjskAddCardPay.this, err3)) {
						MeTools.showToast(UIKjskAddCardPay.this, err3.getMessage());
					}
				}
				break;
			case SEND_SUCCESS:
				isSending = false;
				MeTools.closeDialog();
				KjfkPayResult result = (KjfkPayResult) msg.obj;
				// SUCCESS finishes this screen. FAILED opens UIKjskFail with the server's codes
				// but keeps this screen, so Back returns here for another try. Any other value
				// only shows a toast.
				if ("SUCCESS".equals(result.handlerResult)) {
					Intent intent1 = new Intent(UIKjskAddCardPay.this,
							UIKjskSuccess.class);
					startActivity(intent1);
					finish();
				} else if ("FAILED".equals(result.handlerResult)) {
					Intent intent = new Intent(UIKjskAddCardPay.this,
							UIKjskFail.class);
					intent.putExtra("errcode", result.responseMsg);
					intent.putExtra("errmsg", result.errorMsg);
					startActivity(intent);
				} else {
					MeTools.showToast(UIKjskAddCardPay.this, "付款失败!");
				}
				break;
			case SEND_FAIL:
				isSending = false;
				MeTools.closeDialog();
				MeTools.showToast(UIKjskAddCardPay.this, "付款失败!!!");
				break;
			case SETORDER_SUCCESS:
				isSending = false;
				MeTools.closeDialog();
				KjskSetOderResult orderResult = (KjskSetOderResult) msg.obj;
				// Only SUCCESS stores a new outOrderId. FAILED shows the server message and keeps
				// the previous id.
				if ("SUCCESS".equals(orderResult.handlerResult)) {
					outOrderId = orderResult.outOrderId;
					MeTools.showToast(UIKjskAddCardPay.this, "发送验证码成功");
				} else if ("FAILED".equals(orderResult.handlerResult)) {
					MeTools.showToast(UIKjskAddCardPay.this,
							orderResult.errorMsg);
				}
				break;
			case SETORDER_FAIL:
				isSending = false;
				MeTools.closeDialog();
				MeTools.showToast(UIKjskAddCardPay.this, "下单失败");
				break;
			// Countdown tick: it shows arg1 seconds, then posts a new tick with arg1 - 1 one
			// second later. Starting from 60 that makes 61 ticks, and the one with 0 restores the
			// button's look and re-enables it, which ends the chain.
			case 99:
				getShorMsg.setText(msg.arg1 + "秒");
				if (msg.arg1 <= 0) {
					getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg);
					getShorMsg.setText("获取");
					getShorMsg.setEnabled(true);
				} else {
					Message msg1 = new Message();
					msg1.arg1 = msg.arg1 - 1;
					msg.arg2=0;
					msg1.what = 99;
					handler.sendMessageDelayed(msg1, 1000);
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_sk_third);
		// bankCardNo is required, because initViews calls length() on it.
		phoneNum = getIntent().getStringExtra("phoneNum");
		cerNo = getIntent().getStringExtra("cerNo");
		amount = getIntent().getStringExtra("amount");
		payerName = getIntent().getStringExtra("payerName");
		bankCardNo = getIntent().getStringExtra("bankCardNo");
		bankTpe = getIntent().getStringExtra("bankTpe");
		CVN2 = getIntent().getStringExtra("CVN2");
		expireYear = getIntent().getStringExtra("expireYear");
		expireMonth = getIntent().getStringExtra("expireMonth");
		
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		((TextView) findViewById(R.id.kjsk_sk_third_name)).setText(payerName);
		((TextView) findViewById(R.id.kjsk_sk_third_amount)).setText(amount);
		if (banks.get(bankTpe) != null) {
			((ImageView) findViewById(R.id.kjsk_sk_third_iam))
					.setImageResource(getResources().getIdentifier(
							banks.get(bankTpe), "drawable",
							"com.rennemex.kdbib.mobile"));
		}
		((TextView) findViewById(R.id.kjsk_sk_third_cardtype)).setText("信用卡");
		String num = "";
		// Only cards longer than four digits show their tail. For example, 16 digits give
		// substring(12, 16), the last four, while four or fewer digits show nothing.
		if (bankCardNo.length() > 4) {
			num = bankCardNo.substring(bankCardNo.length() - 4,
					bankCardNo.length());
		}
		((TextView) findViewById(R.id.kjsk_sk_third_cardnum)).setText(num);

		verifyCode = (EditText) findViewById(R.id.kjsk_sk_third_simcode);
		getShorMsg = (TextView) findViewById(R.id.kjsk_sk_third_get_simcode);
		getShorMsg.setOnClickListener(this);
		findViewById(R.id.kjsk_sk_third_btn).setOnClickListener(this);
	}

	/**
	 * Submits the code typed by the user, with outOrderId, to fastPay. A WSError becomes
	 * HANDLE_ERR and any other failure becomes SEND_FAIL.
	 */
	private void sendMsg() {
		if (!MeTools.isNetAvail(UIKjskAddCardPay.this)) {
			MeTools.showToast(UIKjskAddCardPay.this,
					getString(R.string.network_not_connected));
		} else {
			MeTools.showDialog(UIKjskAddCardPay.this);
			// If a request is already running, no new thread starts, and the running request's
			// reply arrives through the same handler.
			if (!isSending) {
				isSending = true;
				new Thread() {

					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("outOrderId", outOrderId);
							params.put("verifyCode", verifyCode.getText()
									.toString());
							String key = AppContext.getLtLoginKey();
							String json = Caller
									.doPost1(params, key,
											MeA.LEFU_CUSTOMERAPP
													+ "fastPay/fastPay");
							KjfkPayResult result = LefuTMsgParser
									.parseKjfkPayResult(json);
							UIHelper.sendMsgToHandler(handler, SEND_SUCCESS,
									result);

						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, SEND_FAIL);
						}
					}
				}.start();
			}

		}
	}

	private boolean checkMsg() {
		// Only emptiness is checked here; the length and format of the code are left to the
		// server.
		if (TextUtils.isEmpty(verifyCode.getText().toString())) {
			erroMsg = getString(R.string.err_58);
			return false;
		}
		return true;
	}

	/**
	 * Sends every card field. A WSError goes to the handler as HANDLE_ERR and any other failure as
	 * SETORDER_FAIL.
	 */
	private void getOrder() {
		if (!MeTools.isNetAvail(UIKjskAddCardPay.this)) {
			MeTools.showToast(UIKjskAddCardPay.this,
					getString(R.string.network_not_connected));
		} else {
			MeTools.showDialog(UIKjskAddCardPay.this);
			if (!isSending) {
				isSending = true;
				new Thread() {

					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("amount", amount);
							params.put("payerMobNo", phoneNum);
							params.put("certNo", cerNo);
							params.put("payerName", payerName);
							params.put("CVN2", CVN2);
							params.put("bankCardNo", bankCardNo);
							params.put("expireYear", expireYear);
							params.put("expireMonth", expireMonth);
							String key = AppContext.getLtLoginKey();
							String json = Caller
									.doPost1(
											params,
											key,
											MeA.LEFU_CUSTOMERAPP
													+ "fastPay/fastPayPlaceOrder");
							KjskSetOderResult result = LefuTMsgParser
									.parseKjskSetOderResult(json);
							UIHelper.sendMsgToHandler(handler, SETORDER_SUCCESS,
									result);

						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
							MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, SETORDER_FAIL);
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
		case R.id.kjsk_sk_third_btn:
			// Paying needs a non-empty code. Whether getOrder has produced an outOrderId is not
			// checked here.
			if (checkMsg()) {
				sendMsg();
			} else {
				MeTools.showToast(UIKjskAddCardPay.this, erroMsg);
			}
			break;
		case R.id.kjsk_sk_third_get_simcode:
			// Seconds since the countdown last started. It restarts once 60 s have passed,
			// e.g. a tap 30 s in leaves it running.
			long t = (System.currentTimeMillis() - time) / 1000;
			if (60 <= t) {
				Message msg = new Message();
				msg.what = 99;
				msg.arg1 = 60;
				// Clearing pending ticks first keeps only one countdown chain running.
				handler.removeMessages(99);
				handler.sendMessage(msg);
				time = System.currentTimeMillis();
				getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg_select);
			}
			// A disabled view gets no clicks, so the button stays inert until the tick with 0
			// re-enables it. getOrder runs on each tap that gets through.
			getShorMsg.setEnabled(false);
			getOrder();
			break;
		}
	}

}
