/*
 * Collects the payer's name and ID number for a card transfer, checks them, and posts the transfer
 * on a background thread. Receiver details come from the serialized bean extra. Card data, PIN
 * block, track data and device values come from static AppContext fields filled earlier in the
 * flow. The thread parses the server reply and hands it to the handler, which closes the progress
 * dialog, clears isSending and opens the success, failure or exception screen by result code.
 * Back, from the header or the key, returns to UIImportCodeActivity.
 */
package com.rennemex.kdbib.mobile.ui;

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

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.PlayerTransferBean;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.RegularUtil;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 付款人信息界面
 *
 */
public class UIPayerActivity extends BasicActivity implements View.OnClickListener {

	private EditText et_impoart_name;
	private EditText papers_code;
	private TextView papers_type;
	private TextView tv_out_code;
	private TextView tv_yh_code;
	private TextView turn_money;
	private LinearLayout ly_impart_next;
	// 付款人信息成功
	protected static final int PAYER_SUCCESS = 0;
	// 付款人信息失败
	protected static final int PAYER_FAIL = 1;
	// 加载
	private boolean isSending = false;
	private TextView main_head_title;
	private ImageView main_head_back;
	private UIMoneyBean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_payer);
		et_impoart_name = (EditText) this.findViewById(R.id.et_impoart_name);//付款人姓名
		papers_code = (EditText) this.findViewById(R.id.papers_code);//付款人证件号码
		papers_type = (TextView) this.findViewById(R.id.papers_type);//付款人证件类型
		tv_out_code = (TextView) this.findViewById(R.id.tv_out_code);//扣款卡号
		tv_yh_code = (TextView) this.findViewById(R.id.tv_yh_code);//收款方卡号
		turn_money = (TextView) this.findViewById(R.id.turn_money);
		ly_impart_next = (LinearLayout) this.findViewById(R.id.ly_impart_next);
		main_head_title = (TextView) this.findViewById(R.id.main_head_title);
		main_head_title.setText("付款人信息");
		main_head_back = (ImageView) this.findViewById(R.id.main_head_back);
		
		// The extra is read without a null check, so this screen must be started with a
		// UIMoneyBean under the key bean.
		bean = (UIMoneyBean) getIntent().getSerializableExtra("bean");
		
		tv_yh_code.setText(bean.getReceiverBankCard());
		tv_out_code.setText(AppContext.debitCardNoForShow);
		turn_money.setText(bean.getAmount()+"元");
		
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		ly_impart_next.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			Intent backintent = new Intent(this,UIImportCodeActivity.class);
			startActivity(backintent);
			finish();
			break;

		case R.id.ly_impart_next://点击下一步
			String payerName = et_impoart_name.getText().toString();
			String credentialNo = papers_code.getText().toString();
			
			// Checks run in this order: name present, ID number present, ID number format. The
			// first failure shows a toast and nothing is sent.
			if (TextUtils.isEmpty(payerName)) {
				Tools.showToast(this, "付款人姓名不能为空");
				A.i("持卡人姓名不能为空");
				return;
			}
			if (TextUtils.isEmpty(credentialNo)) {
				Tools.showToast(this, "证件号码不能为空");
				return;
			}
			if (!RegularUtil.isIDCard(credentialNo)) {
				Tools.showToast(this, "您输入的证件号码有误请重新输入");
				return;
			}
			getDataInfo();
			A.i("N38下一步进来了 ！");
			break;
		}
	}

	/**
	 * Shows the progress dialog and, unless a request is already in flight, starts a single
	 * sending thread. The handler resets isSending on any reply.
	 */
	private void getDataInfo() {

		Tools.showDialog(this);
		
		if (!isSending) {
			isSending = true;
			
			new Thread() {
				public void run() {
					super.run();
					try {
						// Most fields are added only when their source is non-null, so the server
						// receives only the keys known for this card.
						Map<String, Object> msgs = new HashMap<String, Object>();

						bean = (UIMoneyBean) getIntent().getSerializableExtra("bean");
						String str = bean.getCommissionCharge();//手续费
						// The last character of the charge string is dropped before parsing and
						// the value is multiplied by 100. A charge of 3.00 followed by one
						// trailing character becomes 300.0.
						Double di = Tools.parse(str.substring(0, str.length()-1)) * 100;
						
						// BigDecimal of a double carries its binary error, so it is rounded to
						// whole cents, e.g. 0.29*100 gives 29.
						BigDecimal bd = new BigDecimal(di.doubleValue()).setScale(0, BigDecimal.ROUND_HALF_UP);
						
						String temp = Tools.changerY2F(Tools.parse(bean.getAmount()));
						// The text before the first dot is sent as the amount. If temp has no dot,
						// indexOf gives -1 and substring throws, which the catch below reports as
						// PAYER_FAIL.
						int pos = temp.indexOf(".");
						String fen = temp.substring(0, pos);// 转账金额（分），去掉小数部分

						if (AppContext.getCustomerNo() != null) {
							msgs.put("customerNo", AppContext.getCustomerNo());
							A.i("customerNo"
									+ AppContext.getCustomerNo());
						}

						if (temp != null) {// 转账金额
							msgs.put("amount", fen);
							A.i("amount" + fen);
						}
						
						if (bd.toString() != null) {//手续费
							msgs.put("commissionCharge", bd.toString());
							A.i("commissionCharge" + bd.toString());
						}
						
						if (papers_code.getText().toString() != null) {//付款人证件号码
							msgs.put("payerCredentialNo", papers_code.getText().toString());
							A.i("payerCredentialNo******");
						}
						
						if (papers_type.getText().toString() != null) {//付款人证件类型
							msgs.put("payerCredentialType", papers_type.getText().toString());
							A.i("payerCredentialType" + papers_type.getText().toString());
						}
						
						if (et_impoart_name.getText().toString() != null) {//付款人姓名
							msgs.put("payerName", et_impoart_name.getText().toString());
							A.i("payerName******");
						}
						
						if (AppContext.debitCardNoField2 != null) {// 扣款卡号
							msgs.put("payerBankCard", AppContext.debitCardNoField2);
							A.i("payerBankCard******");
						}

						if (AppContext.pinBlock != null) {// 扣款卡密码
							msgs.put("payerPassword", AppContext.pinBlock);
							A.i("payerPassword******");
						}

						if (bean.getReceiverBankCard() != null) {// 收款卡号
							msgs.put("receiverBankCard", bean.getReceiverBankCard());
							A.i("receiverBankCard******");
						}
						
						if (bean.getReceiverBankName() != null) {// 收款银行名称
							msgs.put("receiverBankName", bean.getReceiverBankName());
							A.i("receiverBankName" + bean.getReceiverBankName());
						}
						
						if (bean.getReceiverName() != null) {// 收款人
							msgs.put("receiverName", bean.getReceiverName());
							A.i("receiverName******");
						}
						
						if (AppContext.track2Data != null) {
							msgs.put("track2", AppContext.track2Data);
							A.i("—track2—******");
						}

						if (AppContext.getTerminalCode() != null) {
							msgs.put("terminalNo", AppContext.getTerminalCode());
							A.i("terminalNo" + AppContext.getTerminalCode());
						}

						if (AppContext.validity != null) {
							msgs.put("expireDate", AppContext.validity);
							A.i("expireDate******");
						}

						// IC chip data is sent only for IC_CARD reads that have field 55 data.
						if ("IC_CARD".equals(AppContext.cardType) && AppContext.field55 != null) {
							msgs.put("ICData", AppContext.field55);
							A.i("ICData******");
						}

						if (AppContext.kkpinbloctype != null) {
							msgs.put("posType", AppContext.kkpinbloctype);
							A.i("posType" + AppContext.kkpinbloctype);
						}

						// The card sequence number is left-padded with zeros to three characters,
						// so 5 becomes 005 and 12 becomes 012. Longer values pass unchanged, and a
						// null one is sent as an empty string.
						if (AppContext.panSerial != null) {
							A.i("ICNumber" + AppContext.panSerial);// 卡序列号
							// 补足为3位
							if (AppContext.panSerial.length() == 1) {
								msgs.put("ICNumber", "00" + AppContext.panSerial);
							} else if (AppContext.panSerial.length() == 2) {
								msgs.put("ICNumber", "0" + AppContext.panSerial);
							} else {
								msgs.put("ICNumber", AppContext.panSerial);
							}

						} else {
							msgs.put("ICNumber", "");
						}

						// M188设备上送随机数和uuid
						if (AppContext.getBBPOSuid() != null && AppContext.getCurrDevizeType() == DevizeType.M188) {
							// M188 readers also send the random number as misc, plus a uuid built
							// from the device uid, the random number's last four characters and
							// FFFF. A random number shorter than four characters makes substring
							// throw, which ends in PAYER_FAIL.
							String last4 = AppContext.randomNumber;
							String doId = last4.substring(last4.length() - 4, last4.length());

							msgs.put("misc", last4);
							A.i("--- misc --- : " + last4);
							msgs.put("uuid", AppContext.getBBPOSuid() + doId + "FFFF");
							A.i("uuid++++  19" + AppContext.getBBPOSuid() + doId + "FFFF");
						}
						
						A.i("付款人信息上送--------" + msgs.keySet());

						String URL = A.KKTURN_URL + "transferMoney";

						// 请求服务器返回消息
						String res = Caller.doPost1(msgs, AppContext.getLtLoginKey(), URL);
						
						A.i("===rev===" + res);

						PlayerTransferBean payerTransferBean = LefuTMsgParser
								.parseResponsePlayer(res);

						// The parsed reply is sent as PAYER_SUCCESS even when its result code
						// reports a failure; the handler sorts the reply by code.
						UIHelper.sendMsgToHandler(handler, PAYER_SUCCESS,
								payerTransferBean);
					} catch (WSError errs) {
						// HANDLE_ERR is the message code for server errors carrying a WSError.
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
								errs);
					} catch (Exception e) {
						A.e("--+---getDataInfo---ERR--" + e);
						UIHelper.sendMsgToHandler(handler, PAYER_FAIL);
					}
				}
			}.start();
		}
	}
	@SuppressWarnings("deprecation")
	Handler handler = new Handler() {

		// The handler was created on the activity's main thread, so it runs there, and the dialog
		// and screen changes below happen on that thread.
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case PAYER_SUCCESS:
				
				PlayerTransferBean payerTransferBean = (PlayerTransferBean) msg.obj;
				// Code 0 opens the success screen, 1 the failure screen and 2 the exception
				// screen, the last two with the server's resultMsg. Any other code leaves the user
				// on this screen.
				if (payerTransferBean.resultCode.equals("0")) {// 成功跳转展示界面
					Intent successintent = new Intent(UIPayerActivity.this,
							UIKKsuccess.class);
					startActivity(successintent);
				} else if (payerTransferBean.resultCode.equals("1")) {// 失败
					Intent failintent = new Intent(UIPayerActivity.this,
							UIKKfail.class);
					failintent.putExtra("resultMsg", payerTransferBean.resultMsg);
					A.i("resulf++++" + payerTransferBean.resultMsg);
					startActivity(failintent);
				} else if (payerTransferBean.resultCode.equals("2")) {// 异常
					Intent excptionintent = new Intent(UIPayerActivity.this,
							UIKKExcption.class);
					excptionintent.putExtra("resultMsg", payerTransferBean.resultMsg);
					A.i("resulf++++" + payerTransferBean.resultMsg);
					startActivity(excptionintent);
				}
				break;
			// A local failure only closes the dialog and re-enables sending; no message is shown.
			case PAYER_FAIL:

				break;
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err != null){
					// Error code 1097 goes to the shared handling in UIHelper. Other errors get
					// the common error display, and a plain toast of the message when
					// showCommonErr returns false.
					if (err.getErrCode() == 1097){
						UIHelper.commErrProcess(UIPayerActivity.this, err);
					}
					else if (!Tools.showCommonErr(UIPayerActivity.this, err)) {
						Tools.showToast(UIPayerActivity.this,err.getMessage());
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

		// Back opens the import screen and finishes this one, and the key event is still passed on
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent successintent = new Intent(this, UIImportCodeActivity.class);
			startActivity(successintent);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	protected void onDestroy() {
		
		Tools.closeDialog();
		handler.removeCallbacksAndMessages(PAYER_SUCCESS);
		handler.removeCallbacksAndMessages(PAYER_FAIL);
		handler = null;
		super.onDestroy();
	}
        
}
