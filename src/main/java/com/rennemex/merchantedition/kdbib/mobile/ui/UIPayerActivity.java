/*
 * Collects a payer's name and credential number, checks them, and then builds a transfer request
 * on a background thread. The request combines the receiver details from the "bean" intent extra
 * with card data held in AppContext, is posted to the transferMoney endpoint, and the parsed reply
 * goes through the handler. The handler closes the progress dialog, clears isSending, and opens a
 * success, failure or exception screen by resultCode, or shows the error for a WSError. isSending
 * stops a second tap from starting another request while one is running. Back, from the header
 * button or the key, opens UIImportCodeActivity and finishes this screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.PlayerTransferBean;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.RegularUtil;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class UIPayerActivity extends Activity implements View.OnClickListener {
	private EditText et_impoart_name, papers_code;
	private TextView papers_type, tv_out_code, tv_yh_code, turn_money;
	private LinearLayout ly_impart_next;
	private UIMoneyBean bean;
	/**
	 * Set when a request starts and cleared by the handler when its reply arrives; while it is
	 * set, getDataInfo starts no new thread.
	 */
	private boolean isSending = false;
	private TextView main_head_title;
	private ImageView main_head_back;
	/**
	 * PAYER_SUCCESS carries the parsed PlayerTransferBean; PAYER_FAIL is sent with no object when
	 * building, posting or parsing throws anything other than WSError.
	 */
	protected static final int PAYER_SUCCESS = 0;
	protected static final int PAYER_FAIL = 1;
	/**
	 * Created on the main thread with the no-arg constructor, so replies from the worker thread
	 * are handled on the UI thread; every message first closes the dialog and clears isSending so
	 * the user can try again.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				final WSError err = (WSError) msg.obj;
				if (err != null) {
                    // Error code 1097 goes to UIHelper.commErrProcess; any other error is shown by
                    // showCommonErr when it handles it, or else as a toast of its message.
                    if (err.getErrCode() == 1097){
                        UIHelper.commErrProcess(UIPayerActivity.this, err);
                    } else if (!MeTools.showCommonErr(UIPayerActivity.this, err)) {
                        MeTools.showToast(UIPayerActivity.this,
                                err.getMessage());
                    }
				}
				break;
			case PAYER_SUCCESS:
				PlayerTransferBean playData = (PlayerTransferBean) msg.obj;
				// resultCode "0" opens UIKKsuccess, "1" opens UIKKfail and "2" opens UIKKExcption,
				// the last two with resultMsg as an extra; any other code leaves the user on this
				// screen. resultCode must be non-null, since equals is called on it.
				if (playData.resultCode.equals("0")) {
					Intent intent = new Intent(UIPayerActivity.this,
							UIKKsuccess.class);
					startActivity(intent);
				} else if (playData.resultCode.equals("1")) {

					Intent intent = new Intent(UIPayerActivity.this,
							UIKKfail.class);
					intent.putExtra("resultMsg", playData.resultMsg);
					MeA.i("resulf++++" + playData.resultMsg);
					startActivity(intent);
				} else if (playData.resultCode.equals("2")) {
					Intent intent = new Intent(UIPayerActivity.this,
							UIKKExcption.class);
					intent.putExtra("resultMsg", playData.resultMsg);
					MeA.i("resulf++++" + playData.resultMsg);
					startActivity(intent);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activty_payer);
		init();
	}

	private void init() {
		et_impoart_name = (EditText) findViewById(R.id.et_impoart_name);
		papers_code = (EditText) findViewById(R.id.papers_code);
		papers_type = (TextView) findViewById(R.id.papers_type);
		tv_out_code = (TextView) findViewById(R.id.tv_out_code);
		tv_yh_code = (TextView) findViewById(R.id.tv_yh_code);
		turn_money = (TextView) findViewById(R.id.turn_money);
		ly_impart_next = (LinearLayout) findViewById(R.id.ly_impart_next);

		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("付款人信息");

		main_head_back = (ImageView) findViewById(R.id.main_head_back);

		// The caller must pass a UIMoneyBean under "bean"; it supplies the receiver card shown
		// here and the amount, shown with a yuan suffix.
		bean = (UIMoneyBean) getIntent().getSerializableExtra("bean");
		tv_yh_code.setText(bean.getReceiverBankCard());
		// The payer card shown is the display form kept in AppContext, not a value from the
		// intent.
		tv_out_code.setText(AppContext.debitCardNoForShow);
		turn_money.setText(bean.getAmount() + "元");

		// ---------------------点击效果--------------------

		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		ly_impart_next.setOnClickListener(this);

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.ly_impart_next:
            String name = et_impoart_name.getText().toString();
            String idCard = papers_code.getText().toString();

			// Checks run in order: empty name, empty credential number, then RegularUtil.isIDCard;
			// the first failure shows a toast and breaks out, so no request is sent.
			if (TextUtils.isEmpty(name)) {
                MeTools.showToast(UIPayerActivity.this, "付款人姓名不能为空");
                MeA.i("持卡人姓名不能为空");
                break;
            }

            if (TextUtils.isEmpty(idCard)) {
                MeTools.showToast(UIPayerActivity.this, "证件号码不能为空");
                break;
            }

            if (!RegularUtil.isIDCard(idCard)) {
                MeTools.showToast(UIPayerActivity.this, "您输入的证件号码有误请重新输入");
                break;
            }

			getDataInfo();
			MeA.i("N38下一步进来了 ！");

			break;

		case R.id.main_head_back:
			// The header back button opens UIImportCodeActivity explicitly instead of only
			// finishing.
			startActivity(new Intent(this, UIImportCodeActivity.class));
			this.finish();
			break;

		}

	}

    private void getDataInfo() {
		MeTools.showDialog(UIPayerActivity.this);
		if (!isSending) {
			isSending = true;

			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						Map<String, String> params = new HashMap<String, String>();
						// The bean is read again from the intent on the worker thread, so the
						// request uses the extra as it was passed in.
						bean = (UIMoneyBean) getIntent().getSerializableExtra(
								"bean");
						/** 手续费 **/
						String COMM = bean.getCommissionCharge();
						// The last character of the fee text is dropped, and the rest is scaled by
						// 100. For example, "2.5" plus a trailing unit character gives 250.0,
						// which is sent as "250". The binary error of the double is rounded
						// away to whole cents, so 0.29 gives 29.
						double cmfee = Double.parseDouble(COMM.substring(0,
								COMM.length() - 1))
								* 100;
						BigDecimal a1c = new BigDecimal(cmfee).setScale(0, BigDecimal.ROUND_HALF_UP);

						/** 转账金额 **/
						String amount = MeTools.changerY2F(Double
								.parseDouble(bean.getAmount()));
						String amount_kk = amount.substring(0,
								amount.indexOf("."));
						/** customerNo **/
						if (AppContext.getCustomerNo() != null) {
							params.put(
									"customerNo",
									AppContext.getCustomerNo());
							MeA.i("customerNo"
									+ AppContext.getCustomerNo());
						}
						/** amount **/
						if (amount != null) {
							// The amount key is sent as amount_kk, the whole-number part, not the
							// full converted string.
							params.put("amount", amount_kk);
							MeA
									.i("amount" + amount_kk);
						}
						/** commissionCharge **/
						if (a1c.toString() != null) {
							params.put("commissionCharge", a1c.toString());
							MeA.i("commissionCharge"
									+ a1c.toString());
						}
						/** payerCredentialNo **/
						if (papers_code.getText().toString() != null) {
							params.put("payerCredentialNo",
									papers_code.getText().toString());
							MeA.i("payerCredentialNo");
						}
						/** payerCredentialType **/
						if (papers_type.getText().toString() != null) {
							params.put("payerCredentialType",
									papers_type.getText().toString());
							MeA.i("payerCredentialType"
									+ papers_type.getText().toString());
						}
						/** payerName **/
						if (et_impoart_name.getText().toString() != null) {
							params.put("payerName",
									et_impoart_name.getText().toString());
							MeA.i("payerName");
						}
						/** payerBankCard **/
						if (AppContext.debitCardNoField2 != null) {
							params.put("payerBankCard",
									AppContext.debitCardNoField2);
							MeA.i("payerBankCard");
						}
						/** payerPassword **/
						if (AppContext.pinBlock != null) {
							params.put("payerPassword",
									AppContext.pinBlock);
							MeA.i("payerPassword");
						}
						/** receiverBankCard **/
						if (bean.getReceiverBankCard() != null) {
							params.put("receiverBankCard",
									bean.getReceiverBankCard());
							MeA.i("receiverBankCard");
						}
						/** receiverBankName **/
						if (bean.getReceiverBankName() != null) {
							params.put("receiverBankName",
									bean.getReceiverBankName());
							MeA.i("receiverBankName"
									+ bean.getReceiverBankName());
						}
						/** receiverName **/
						if (bean.getReceiverName() != null) {
							params.put("receiverName",
									bean.getReceiverName());
							MeA.i("receiverName"
									+ bean.getReceiverName());
						}

						if (AppContext.track2Data!=null) {
							params.put("track2", AppContext.track2Data);
							MeA.i("—track2—");
						}
						/** terminalNo **/
						if (AppContext.getTerminalCode() != null) {
							params.put("terminalNo", AppContext.getTerminalCode());
							MeA.i("terminalNo" + AppContext.getTerminalCode());
						}
						/** 有效期 **/
						if (AppContext.validity != null) {
							params.put("expireDate", AppContext.validity);
							MeA.i("expireDate");
						}
						/**IC卡信息获取**/
                        if ("IC_CARD".equals(AppContext.cardType) && AppContext.field55 != null) {
							params.put("ICData", AppContext.field55);
							MeA.i("ICData");
						}
						/**判断是否有pos类型**/
						if (AppContext.kkpinbloctype != null) {
							params.put("posType", AppContext.kkpinbloctype);
							MeA.i("posType"+ AppContext.kkpinbloctype);
						}
						/**向接口传递ICNumber**/
						if (AppContext.panSerial!=null) {
							MeA.i("ICNumber"+ AppContext.panSerial);
							// ICNumber is left-padded with zeros to three characters: "1" becomes
							// "001" and "12" becomes "012"; longer values pass unchanged, and a
							// null serial sends an empty string.
							if (AppContext.panSerial.length()==1) {
								params.put("ICNumber", "00"+ AppContext.panSerial);
							}else if (AppContext.panSerial.length()==2) {
								params.put("ICNumber", "0"+ AppContext.panSerial);
							}else {
								params.put("ICNumber",  AppContext.panSerial);
							}
						}else {
							params.put("ICNumber", "");
						}
						/** 设备为M188时 **/
						if (AppContext.getBBPOSuid() != null && AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
							String cardno = AppContext.randomNumber;

							String misc= cardno.substring(cardno.length() - 4, cardno.length());
							String uuid = (AppContext.getBBPOSuid())+misc+"FFFF";
							params.put("misc", cardno);
							MeA.i("--- misc ---");
							params.put("uuid", uuid);
							MeA.i("uuid++++  19");}

						// Only the key names are logged, not the values.
						MeA.i("付款人信息上送--------" + params.keySet().toString());

                        // Posted with the login key to KKTURN_URL + "transferMoney"; a WSError
                        // from the call or the parser goes to HANDLE_ERR, and any other exception
                        // goes to PAYER_FAIL.
                        String rev = Caller.doPost1(params,
                                AppContext.getLtLoginKey(),
                                MeA.KKTURN_URL + "transferMoney");
						MeA.i("===rev===" + rev);
						PlayerTransferBean result = LefuTMsgParser
								.parseResponsePlayer(rev);

                        UIHelper.sendMsgToHandler(handler, PAYER_SUCCESS,
                                result);

					} catch (WSError err) {
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR, err);
					} catch (final Exception err) {
						MeA.e("--+---" + "getDataInfo"
								+ "---ERR--" + err);
						UIHelper.sendMsgToHandler(handler,
								PAYER_FAIL);
					}

				}

			}.start();

		}

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key does the same as the header button, and super.onKeyDown still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this,UIImportCodeActivity.class));
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onDestroy() {
		// The dialog is closed here too, in case the screen goes away while a request is still
		// running.
		MeTools.closeDialog();
		handler.removeCallbacksAndMessages(0);
		handler.removeCallbacksAndMessages(PAYER_FAIL);
		handler = null;
		super.onDestroy();
	}

}
