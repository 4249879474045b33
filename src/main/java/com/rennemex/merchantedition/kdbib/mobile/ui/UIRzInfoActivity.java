/*
 * Collects a phone number and SMS verification code to verify the current card for a limit
 * increase, after first loading the cardholder's details. Each network call (cardholder info,
 * phone operator check, code sending, final verification) runs on its own thread. Each thread
 * stores reply fields in activity fields and posts a message code to the shared handler, which
 * updates the views on the main thread. The isSending flag stops the info fetch, operator check
 * and verification from overlapping, and the handler clears it on every message except COUNT_DOWN.
 * Sending a code also starts a countdown driven by delayed COUNT_DOWN messages that re-enables the
 * send button when it ends.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UIRzInfoActivity extends Activity implements View.OnClickListener {
	private ImageView main_head_back;
    private RelativeLayout rl_rz_next, re_veri_code;
    private TextView bank_name, card_type, card_num, user_name, ident_num, cardno, main_head_title;
    private EditText phone_num, yanzheng_num;
	/**
	 * Set before getDataInfo, confirmInfo or checkPhonenum start their thread, so a second call is
	 * ignored while one is pending; sendAuthCode does not check it, but its result messages still
	 * clear it.
	 */
	private boolean isSending = false;
	/**
	 * Distinct message "what" codes that the background threads post to the handler; each value
	 * selects one case in handleMessage.
	 */
	private static final int GETINFO_SUCCESS = 3;
	private static final int REQUEST_FAILED = 2;
	private static final int COUNT_DOWN = 1;
	private static final int SENDVALIDNUM_FAILED = 5;
	private static final int SEND_SUCCESS = 6;
	private static final int SEND_FAILED = 7;
	private static final int SENDVALIDNUM_SUCC = 4;
	private static final int CHECKPHONE_FAILED = 9;
	private static final int CHECKPHONE_SUCCESS = 8;
	/**
	 * Remaining countdown value shown on the resend label; counts down once per second and is
	 * reset to 60 when it reaches 0.
	 */
	private int mCount = 60;
	private String customerName, identityCard, bankCode, return_code, return_msg, phoneno, validno,rstcode;
	/**
	 * "2" for an IC card or "1" for a magnetic-stripe card, chosen when the cardholder info
	 * arrives; it stays null until then and is sent as "tag" in confirmInfo.
	 */
	private String cardTag;
	private String code,resultCode,returnKey,returnMsg;
	/**
	 * Read from the "ICFlag" intent extra; "Y" or "IC_CARD" marks the card as an IC card.
	 */
	private String ICFlag="";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activty_rzinfo);
		AppManager.getInstance().putAct(this);
		setupView();
		// The fetch can start before ICFlag is read because its GETINFO_SUCCESS message is handled
		// on the main thread only after onCreate returns.
		getDataInfo();
		ICFlag = getIntent().getStringExtra("ICFlag");
			AppConfig2.e("ICFlag----------------->"+ICFlag);
	}

	private void setupView() {
		bank_name = (TextView) findViewById(R.id.bank_name);
		card_type = (TextView) findViewById(R.id.card_type);
		user_name = (TextView) findViewById(R.id.user_name);
		ident_num = (TextView) findViewById(R.id.ident_num);
		cardno = (TextView)this.findViewById(R.id.re_veri_codeshow);
		remind_content =(RelativeLayout)this.findViewById(R.id.remind_content);
		rl_rz_next = (RelativeLayout) findViewById(R.id.rl_rz_next);
		re_veri_code = (RelativeLayout) findViewById(R.id.re_veri_code);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		card_num = (TextView) findViewById(R.id.card_num);
		phone_num = (EditText) findViewById(R.id.phone_num);
		phone_num.setInputType(InputType.TYPE_CLASS_PHONE);
		phone_num.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs the operator check whenever an edit leaves exactly 11 characters, so replacing
			// one digit of a full number checks it again.
			if (s.length() == 11) {
					checkPhonenum();
                }
            }

            @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		yanzheng_num = (EditText) findViewById(R.id.yanzheng_num);
		yanzheng_num.setInputType(InputType.TYPE_CLASS_PHONE);
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("信用卡认证提额");
		card_type.setText("");
		card_num.setText("");
		user_name.setText("");
		ident_num.setText("");
		bank_name.setText("");
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		rl_rz_next.setOnClickListener(this);
		re_veri_code.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.rl_rz_next:
			checkInfo();
			break;
		case R.id.re_veri_code:
			sendAuthCode();
			break;
		default:
			break;
		}
	}

	// 校验输入项
	private void checkInfo() {
		// The empty check comes first so that an empty field gets its own message instead of the
		// format error.
		phoneno = phone_num.getText().toString();
		if (TextUtils.isEmpty(phoneno)) {
			MeTools.showToastLong(this, "手机号不能为空");
			return;
		} else if (!MeTools.isMobileNo(phoneno)) {
			MeTools.showToastLong(this, getString(R.string.fu_new_phone_err_tips));
			return;
		}
		validno = yanzheng_num.getText().toString();
		if (TextUtils.isEmpty(validno)) {
			MeTools.showToastLong(this, "验证码不能为空");
			return;
		}
		confirmInfo();
	}

	// 获取持卡人信息
	private void getDataInfo() {
		// The dialog is shown before the busy check; the handler closes it when the result message
		// arrives.
		MeTools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("customerNo", AppContext.getCustomerNo());
					// The same card number is shown masked in the view and sent again in
					// confirmInfo.
					map.put("cardNo", AppContext.debitCardNoField2);
					AppConfig2.i("");
					String json = null;
					try {
						json = Caller.doPost1(map, "",
								"Android",
								AppConfig2.LEFU_CUSTOMERAPP+"/getCustomerInfo");
						JSONObject jsonObject = new JSONObject(json);
						code = jsonObject.optString("code");
						customerName = jsonObject.optString("customerName");
						identityCard = jsonObject.optString("identityCard");
						bankCode = jsonObject.optString("bankCode");
						// Name, ID and bank code are stored whatever the code is, but the views
						// are filled only on "00".
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(handler, GETINFO_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, REQUEST_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
					}
				}
			}.start();
		}
	}

	private RelativeLayout remind_content;

	private void sendAuthCode() {
		phoneno = phone_num.getText().toString();
		if (!MeTools.isMobileNo(phoneno)) {
			MeTools.showToastLong(this, getString(R.string.fu_new_phone_err_tips));
			return;
		}
		// The button stays disabled for the whole countdown, whatever the request returns. Trace:
		// the first tick after 1s shows 59, the tick that reaches 0 shows 0, and the next tick
		// re-enables it, about 61 seconds after the click.
		remind_content.setVisibility(View.VISIBLE);
		re_veri_code.setClickable(false);
		handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("customerNo", AppContext.getCustomerNo());
				map.put("phone", phoneno);
				String json;
				try {
					json = Caller.doPost1(map, "", "Android", AppConfig2.LEFU_CUSTOMERAPP+ "/sendValidNum");
					JSONObject jsonObject = new JSONObject(json);
					returnKey = jsonObject.optString("returnKey");
					returnMsg = jsonObject.optString("returnMsg");
					// Success here is the string "TRUE" in returnKey, not the "00" code used by
					// the other calls.
					if ("TRUE".equals(returnKey)) {
						UIHelper.sendMsgToHandler(handler, SENDVALIDNUM_SUCC);
					} else {
						UIHelper.sendMsgToHandler(handler, SENDVALIDNUM_FAILED);
						MeTools.showToastLong(UIRzInfoActivity.this,
								getString(R.string.fu_veri_code_fail_tip));
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, SENDVALIDNUM_FAILED, e);
				}
			}
		}.start();
	}

	/**
	 * 信用卡信息校验
	 */
	private void confirmInfo() {
		// The fields are read again so the values sent match the current input, including when
		// this is called without checkInfo.
		phoneno = phone_num.getText().toString();
		validno = yanzheng_num.getText().toString();
		if (!isSending) {
			isSending = true;
			MeTools.showDialog(this);
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("customerNo", AppContext.getCustomerNo());
					map.put("code", validno);
					map.put("customerName", customerName);
					map.put("identityCard", identityCard);
					map.put("bankName", bankCode);
					map.put("cardNo", AppContext.debitCardNoField2);
					map.put("phone", phoneno);
					// "SMALL" is also the type passed to T0SkipProcess when verification succeeds.
					map.put("currentPosType", "SMALL");
					map.put("tag", cardTag);
					AppConfig2.i("customerNo---" + AppContext.getCustomerNo() + ";customerName---" + customerName
							+ ";bankName---" + bankCode + ";cardNo---" + AppContext.debitCardNoForShow + ";phone---" + phoneno
							+ ";currentPosType---SMALL;tag---" + cardTag);
					String json;
					try {
						json = Caller.doPost1(map, "", "Android",
								AppConfig2.LEFU_CUSTOMERAPP+"/validCredit");
						JSONObject jsonObject = new JSONObject(json);
						return_code = jsonObject.optString("code");
						return_msg = jsonObject.optString("msg");
						// Kept for the SEND_SUCCESS case, which passes it on to T0SkipProcess.
						rstcode = jsonObject.optString("resultCode");
						if ("00".equals(return_code)) {
							UIHelper.sendMsgToHandler(handler, SEND_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, SEND_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, SEND_FAILED, e);
					}
				}
			}.start();
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message except countdown ticks closes the dialog and clears the busy flag.
			if (msg.what != COUNT_DOWN) {
				MeTools.closeDialog();
				isSending = false;
			}
			switch (msg.what) {
				case COUNT_DOWN:
					// At 0 the label goes back to its "get code" text and the button becomes
					// clickable; otherwise one more tick is scheduled one second later.
					if (mCount == 0) {
						mCount = 60;
						re_veri_code.setClickable(true);
						cardno.setText(getString(R.string.t0_int_qp_get));
					} else {
						mCount--;
						cardno.setText(mCount + getString(R.string.t0_int_qp_rsend));
						// onDestroy sets handler to null, so this check stops the countdown from
						// scheduling further ticks after the screen is gone.
						if (handler != null) {
							handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
						}
					}
					break;
				case SEND_SUCCESS:
					MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_rz_info_succ_tip));
					MeTools.T0SkipProcess(UIRzInfoActivity.this, "SMALL", rstcode);

					break;
				case SEND_FAILED:
					// The server's msg from the verification reply is appended to the failure
					// text.
					MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_rz_info_fail_tip) + "," + return_msg);
					break;
				case GETINFO_SUCCESS:
					if ("Y".equals(ICFlag)||"IC_CARD".equals(ICFlag)) {
						card_type.setText("IC卡");
						cardTag = "2";
					} else {
						card_type.setText("磁条卡");
						cardTag = "1";
					}
					// Card and ID numbers are masked with hideCardNo before display; the full
					// values stay in the fields for confirmInfo.
					card_num.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
					ident_num.setText(MeTools.hideCardNo(identityCard));
					user_name.setText(customerName);
					bank_name.setText(MeTools.getBankNameByCode(bankCode));
					MeTools.closeDialog();
					break;
				case REQUEST_FAILED:
					MeTools.closeDialog();
					MeTools.showToastLong(UIRzInfoActivity.this, "获取持卡人信息失败");
					// The screen closes because verification needs the name, ID and bank code that
					// failed to load.
					UIRzInfoActivity.this.finish();
					break;
				case SENDVALIDNUM_SUCC:
					MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_veri_code_succ_tip));
					break;
				case SENDVALIDNUM_FAILED:
					MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_veri_code_fail_tip));
					break;
				case CHECKPHONE_FAILED:
					MeTools.showToastLong(UIRzInfoActivity.this, "手机运营商验证失败");
					// A failed operator check leaves the send-code button disabled until a later
					// check succeeds.
					re_veri_code.setClickable(false);
					break;
				case CHECKPHONE_SUCCESS:
					// A "00" request code with any resultCode other than "00" counts as a virtual
					// operator, and sending codes stays blocked.
					if(!"00".equals(resultCode)){
						MeTools.showToastLong(UIRzInfoActivity.this, "虚拟运营商");
						re_veri_code.setClickable(false);
					}else {
						re_veri_code.setClickable(true);
					}
					break;
			}

		}
	};

	/**
	 * Checks with the server whether the number belongs to a virtual operator; the result enables
	 * or disables the send-code button in the handler.
	 */
	protected void checkPhonenum() {
		phoneno = phone_num.getText().toString();
		MeTools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("phone", phoneno);
					String json;
					try {
						json = Caller.doPost1(map, "", "Android",
								AppConfig2.LEFU_CUSTOMERAPP+"/validVirtualOperator");
						JSONObject jsonObject = new JSONObject(json);
						code = jsonObject.optString("code");
						resultCode = jsonObject.optString("resultCode");
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(handler, CHECKPHONE_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, CHECKPHONE_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, CHECKPHONE_FAILED, e);
					}
				}
			}.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The activity is finished here, and the key is then still passed to the superclass.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
        MeTools.closeDialog();
        handler.removeCallbacksAndMessages(3);
        // Clearing the reference stops further COUNT_DOWN scheduling, through the null check in
        // the countdown case.
        handler = null;
        super.onDestroy();
    }

}
