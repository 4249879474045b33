/*
 * Runs a multi-step form that recovers a merchant login by checking identity details against a
 * remote service and then setting a new password. Each step button validates its inputs, and a
 * background thread posts the form to a service endpoint. The parsed reply comes back through the
 * shared handler, which shows the next step's layout or a toast. A step 1 reply marked "MULT"
 * inserts an extra device-serial step before the phone step. The checkKey returned by step 1 or 2
 * is sent with every later request, so the phone and password steps only work after one of those
 * succeeds.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.FindUsrNameResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.RegularUtil;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Four LinearLayouts act as pages: step1, step2 (device serial), step3 (phone and verification
 * code) and the finish page (new password); the handler shows exactly one of them after each
 * successful reply.
 */
public class UIFindUserName extends Activity implements View.OnClickListener {

	private LinearLayout step1Layout;
	private EditText legalName;
	private EditText certiNo;
	private EditText cardNo;
	private EditText goso;
	/**
	 * Text snapshots taken by the checkParam methods; the worker threads read these fields rather
	 * than the EditTexts, so each request sends what was validated just before it.
	 */
	private String legalNameTxt;
	private String certiNoTxt;
	private String cardNoTxt;
	private String gosoTxt;
	private Button step1;
	/**
	 * Receives every request reply, keyed by message code, plus the verification-code countdown
	 * ticks; all view changes happen here, never on the worker threads.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The countdown ticks (265, 272) are no request reply, so they leave both alone.
			if (msg.what != 265 && msg.what != 272) {
				isSending = false;
				MeTools.closeDialog();
			}
			switch (msg.what) {
			case MeA.HANDLE_ERR:// 请求出错
				WSError err = (WSError) msg.obj;
				// Code 823 carries a message code that is looked up in the app's code table under
				// CodeType.LT; any other error first goes to the shared handler and is toasted raw
				// only if that declines it.
				if (err.getErrCode() == 823) {
					MeTools.showToast(
							UIFindUserName.this,
							AppContext.mEMsgCodeMap.getByCode(err.getMessage(),
									CodeType.LT));
				} else {
					if (!MeTools.showCommonErr(UIFindUserName.this, err)) {
						// 不做特别处理
						MeTools.showToast(UIFindUserName.this, err.getMessage());
					}
				}
				break;

			case 818:// 第一步结果
				FindUsrNameResult rlt = (FindUsrNameResult) msg.obj;
				// "TRUE" skips straight to the phone step, "MULT" asks for a device serial to
				// narrow several matches, and "FALSE" stays on step 1 with the server's text; any
				// other code changes nothing on screen.
				if ("TRUE".equals(rlt.resultCode)) {
					// Later requests send this key, so it must be set before step 3 or 4 is
					// reached.
					checkKey = rlt.resultMsg;
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.VISIBLE);
					stepFinishLayout.setVisibility(View.GONE);
				} else if ("MULT".equals(rlt.resultCode)) {
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.VISIBLE);
					step3Layout.setVisibility(View.GONE);
					stepFinishLayout.setVisibility(View.GONE);
				} else if ("FALSE".equals(rlt.resultCode)) {
					MeTools.showToast(UIFindUserName.this, rlt.resultMsg);
				}
				break;

			case 819:// 第二步结果
				// Reply to the device-serial submission; success behaves like a "TRUE" step 1
				// reply and stores the key too.
				FindUsrNameResult rlt1 = (FindUsrNameResult) msg.obj;
				if ("TRUE".equals(rlt1.resultCode)) {
					checkKey = rlt1.resultMsg;
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.VISIBLE);
					stepFinishLayout.setVisibility(View.GONE);
				} else {
					MeTools.showToast(UIFindUserName.this, rlt1.resultMsg);
				}
				break;

			case 820:// 第三步结果
				FindUsrNameResult rlt2 = (FindUsrNameResult) msg.obj;
				if ("TRUE".equals(rlt2.resultCode)) {
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.GONE);
					stepFinishLayout.setVisibility(View.VISIBLE);
				} else {
					MeTools.showToast(UIFindUserName.this, rlt2.resultMsg);
					// Stops the countdown and clears veriSendTime so a new code can be requested
					// at once after a failed check.
					UIHelper.sendMsgToHandler(handler, 272);// 计时处理
				}
				break;

			case 822:// 第四步结果
				FindUsrNameResult rlt3 = (FindUsrNameResult) msg.obj;
				// Closes the screen one second after the success toast so the user has time to see
				// it.
				if ("TRUE".equals(rlt3.resultCode)) {
					MeTools.showToast(UIFindUserName.this,
							getString(R.string.fu_finish_tip));
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							finish();
						}
					}, 1000);
				} else {
					MeTools.showToast(UIFindUserName.this, rlt3.resultMsg);
				}
				break;
			case 821:// 验证码发送结果
				FindUsrNameResult rlt4 = (FindUsrNameResult) msg.obj;
				if ("TRUE".equals(rlt4.resultCode)) {
					MeTools.showToast(UIFindUserName.this,
							getString(R.string.fu_veri_code_succ_tip));
				} else {
					MeTools.showToast(UIFindUserName.this, rlt4.resultMsg);
					// A failed send also ends the countdown, so the button does not keep counting
					// for a code that was never sent.
					UIHelper.sendMsgToHandler(handler, 272);// 计时处理
				}
				break;
			case 265:// 计时
				// Removes any queued tick so only one countdown chain runs even if a new one was
				// started.
				handler.removeMessages(265);
				int lastTime = msg.arg1;// 剩余时间
				if (lastTime <= 0) {
					UIHelper.sendMsgToHandler(handler, 272);
				} else {
					MeA.i("ticker..." + lastTime);
					sendVeriCode.setText("    "
							+ getString(R.string.fu_veri_minute, lastTime)
							+ "    ");
					// Re-queues itself with the count lowered by one, one second later; starting
					// from 60 the button shows 60, 59 … 1, and the tick carrying 0 sends 272.
					UIHelper.sendMsgToHandler(handler, 265,
							--lastTime, 1000);
				}
				break;
			case 272:// 停止计时
				// Resetting the send time lifts the 60-second block in isAllowSendVeriCode.
				veriSendTime = 0;
				sendVeriCode.setText(getString(R.string.fu_veri_code_btn_hint));
				handler.removeMessages(265);// 清除计时
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Set before a request starts and cleared by the handler on any non-timer message; the step
	 * buttons ignore clicks while it is true.
	 */
	private boolean isSending = false;
	private LinearLayout step2Layout;
	private EditText devSN;
	private String devSNTxt;
	private Button step2;
	private LinearLayout step3Layout;
	private EditText phoneNo;
	private EditText veriCode;
	private Button sendVeriCode;
	private String phoneNoTxt;
	private String veriCodeTxt;
	private Button step3;
	private LinearLayout stepFinishLayout;
	private EditText newPwd;
	private EditText newPwdAgain;
	private Button stepFinish;
	private String checkKey;
	private String newPwdTxt;
	private String newPwdAgainTxt;
	/**
	 * Epoch milliseconds of the last allowed code request; 0 means a request may go out now.
	 */
	private long veriSendTime = 0;// 验证码发送时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_find_usrname);
		setViews();
	}

	/**
	 * Binds every view once; the handler and click code assume these fields are non-null from here
	 * on.
	 */
	private void setViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.login_find_username);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		step1Layout = (LinearLayout) findViewById(R.id.step_01_layout);
		legalName = (EditText) findViewById(R.id.fu_name_et_001);
		certiNo = (EditText) findViewById(R.id.fu_certi_et_001);
		cardNo = (EditText) findViewById(R.id.fu_card_et_001);
		goso = (EditText) findViewById(R.id.fu_goso_et_001);
		step1 = (Button) findViewById(R.id.next_btn_001);
		step1.setOnClickListener(this);

		step2Layout = (LinearLayout) findViewById(R.id.step_02_layout);
		devSN = (EditText) findViewById(R.id.fu_sn_et_001);
		step2 = (Button) findViewById(R.id.next_btn_002);
		step2.setOnClickListener(this);

		step3Layout = (LinearLayout) findViewById(R.id.step_03_layout);
		phoneNo = (EditText) findViewById(R.id.fu_phoneno_et_001);
		veriCode = (EditText) findViewById(R.id.fu_veri_code_et_001);
		sendVeriCode = (Button) findViewById(R.id.fu_veri_code_btn_001);
		sendVeriCode.setOnClickListener(this);
		step3 = (Button) findViewById(R.id.next_btn_003);
		step3.setOnClickListener(this);

		stepFinishLayout = (LinearLayout) findViewById(R.id.step_04_layout);
		newPwd = (EditText) findViewById(R.id.fu_pwd_et_001);
		newPwdAgain = (EditText) findViewById(R.id.fu_pwd_again_et_001);
		stepFinish = (Button) findViewById(R.id.next_btn_004);
		stepFinish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.next_btn_001:// 第一步
			// Guards against a second submission while a reply is pending; without it two threads
			// could race to change the same layouts.
			if (!isSending) {
				doSendStep1();
			}
			break;
		case R.id.next_btn_002:// 第二步
			if (!isSending) {
				doSendStep2();
			}
			break;
		case R.id.next_btn_003:// 第三步
			if (!isSending) {
				doSendStep3();
			}
			break;
		case R.id.next_btn_004:// 第四步
			if (!isSending) {
				doSendStep4();
			}
			break;
		case R.id.fu_veri_code_btn_001:// 验证码
			// The countdown starts before the request is sent, so the button shows the wait at
			// once; a failed reply stops it through 272.
			if (isAllowSendVeriCode()) {
				UIHelper.sendMsgToHandler(handler, 265, 60);// 60秒
				doSendVeriCode();
			}
			break;
		}
	}

	/**
	 * Validates, then posts the identity details on a new thread; with no network it only shows a
	 * toast, leaving isSending false so the user can retry.
	 */
	private void doSendStep1() {
		if (!checkParam1()) {
			return;
		}
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			isSending = true;
			MeTools.showDialog(this);
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("legalPerson", legalNameTxt);
						params.put("customerIdentityNo", certiNoTxt);
						params.put("bankAccountNo", cardNoTxt);
						params.put("customerNo", gosoTxt);

						String url = MeA.LEFU_CUSTOMERAPP_NEW
								+ "findusernamestep1";
						// Blocking network call, which is why it runs off the UI thread; the reply
						// is parsed here and the result object is handed to the handler.
						String rlt = Caller.doPost1(params, null, url);

						FindUsrNameResult result = LefuTMsgParser
								.parseFindUsrName(rlt);
						UIHelper.sendMsgToHandler(handler,
								818, result);
					} catch (WSError err) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
		}
	}

	/**
	 * Resends the step 1 identity fields to the same step-1 endpoint, with the device serial in
	 * place of the customer number; the reply goes back as 819.
	 */
	private void doSendStep2() {
		if (!checkParam2()) {
			return;
		}
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			isSending = true;
			MeTools.showDialog(this);
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("legalPerson", legalNameTxt);
						params.put("customerIdentityNo", certiNoTxt);
						params.put("bankAccountNo", cardNoTxt);
						params.put("posSn", devSNTxt);

						String url = MeA.LEFU_CUSTOMERAPP_NEW
								+ "findusernamestep1";
						String rlt = Caller.doPost1(params, null, url);

						FindUsrNameResult result = LefuTMsgParser
								.parseFindUsrName(rlt);
						UIHelper.sendMsgToHandler(handler,
								819, result);
					} catch (WSError err) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
		}
	}

	/** 获取验证码 */
	private void doSendVeriCode() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			isSending = true;
			MeTools.showDialog(this);
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("tel", phoneNoTxt);
						params.put("checkKey", checkKey);

						String url = MeA.LEFU_CUSTOMERAPP_NEW
								+ "findusernamestep2";
						String rlt = Caller.doPost1(params, null, url);

						FindUsrNameResult result = LefuTMsgParser
								.parseFindUsrName(rlt);
						UIHelper.sendMsgToHandler(handler,
								821, result);
					} catch (WSError err) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
		}
	}

	/**
	 * Submits phone, code and checkKey; success opens the new-password page.
	 */
	private void doSendStep3() {
		if (!checkParam3()) {
			return;
		}
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			isSending = true;
			MeTools.showDialog(this);
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("tel", phoneNoTxt);
						params.put("code", veriCodeTxt);
						params.put("checkKey", checkKey);

						String url = MeA.LEFU_CUSTOMERAPP_NEW
								+ "findusernamestep3";
						String rlt = Caller.doPost1(params, null, url);

						FindUsrNameResult result = LefuTMsgParser
								.parseFindUsrName(rlt);
						UIHelper.sendMsgToHandler(handler,
								820, result);
					} catch (WSError err) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
		}
	}

	/**
	 * Sends the password already hashed by checkParam4 together with checkKey; success closes the
	 * screen.
	 */
	private void doSendStep4() {
		if (!checkParam4()) {
			return;
		}
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			isSending = true;
			MeTools.showDialog(this);
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("password", newPwdTxt);
						params.put("checkKey", checkKey);

						String url = MeA.LEFU_CUSTOMERAPP_NEW
								+ "findusernamestep4";
						String rlt = Caller.doPost1(params, null, url);

						FindUsrNameResult result = LefuTMsgParser
								.parseFindUsrName(rlt);
						UIHelper.sendMsgToHandler(handler,
								822, result);
					} catch (WSError err) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
		}
	}

	/**
	 * Fields are checked in on-screen order and the first failure stops with its own toast;
	 * emptiness is judged on trimmed text, but the untrimmed text is what the request sends.
	 */
	private boolean checkParam1() {
		legalNameTxt = legalName.getText().toString();
		if (TextUtils.isEmpty(legalNameTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_name_hint));
			return false;
		}
		certiNoTxt = certiNo.getText().toString();
		if (TextUtils.isEmpty(certiNoTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_certi_hint));
			return false;
		}
		// Rejects an ID number that RegularUtil.isIDCard refuses, before the bank card and
		// customer number are even read.
		if(!RegularUtil.isIDCard(certiNoTxt.trim())){
			MeTools.showToast(this, "您输入的证件号码有误请重新输入");
			return false;
		}
		cardNoTxt = cardNo.getText().toString();
		if (TextUtils.isEmpty(cardNoTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_card_hint));
			return false;
		}
		gosoTxt = goso.getText().toString();
		if (TextUtils.isEmpty(gosoTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_sogo_hint));
			return false;
		}
		return true;
	}

	private boolean checkParam2() {
		devSNTxt = devSN.getText().toString();
		if (TextUtils.isEmpty(devSNTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_sn_hint));
			return false;
		}
		return true;
	}

	/**
	 * Allows at most one request per 60 seconds; for example, after a request at time T, a click
	 * at T+30 s gives 30000 > 60000 = false and nothing is sent. The send time is only updated
	 * when the request is allowed.
	 */
	private boolean isAllowSendVeriCode() {
		phoneNoTxt = phoneNo.getText().toString();
		if (TextUtils.isEmpty(phoneNoTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_new_phone_hint));
			return false;
		}
		// The same phone checks run again in checkParam3, because the number may be edited after
		// the code is sent.
		if (!MeTools.isMobileNo(phoneNoTxt)) {
			MeTools.showToast(this, getString(R.string.fu_new_phone_err_tips));
			return false;
		}
		Long curLong = new Date().getTime();
		boolean flag = curLong - veriSendTime > 60 * 1000;
		if (flag) {
			veriSendTime = curLong;
		}
		return flag;
	}

	private boolean checkParam3() {
		phoneNoTxt = phoneNo.getText().toString();
		if (TextUtils.isEmpty(phoneNoTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_new_phone_hint));
			return false;
		}
		if (!MeTools.isMobileNo(phoneNoTxt)) {
			MeTools.showToast(this, getString(R.string.fu_new_phone_err_tips));
			return false;
		}
		veriCodeTxt = veriCode.getText().toString();
		if (TextUtils.isEmpty(veriCodeTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_veri_code_hint));
			return false;
		}
		return true;
	}

	/**
	 * On success newPwdTxt holds the MD5 digest, not the plain text; the next attempt re-reads the
	 * EditText, so the value is never hashed twice.
	 */
	private boolean checkParam4() {
		newPwdTxt = newPwd.getText().toString();
		if (TextUtils.isEmpty(newPwdTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_pwd_hint));
			return false;
		}
		newPwdAgainTxt = newPwdAgain.getText().toString();
		if (TextUtils.isEmpty(newPwdAgainTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_pwd_again_hint));
			return false;
		}
		if (!processCheckPwd(newPwdTxt, newPwdAgainTxt)) {
			return false;
		}
		newPwdTxt = MeTools.md5(newPwdTxt);
		return true;
	}

	/**
	 * All three checks run even after one fails, so a mismatched, too-short entry shows two
	 * toasts; the length and character rules are tested on the first entry only.
	 */
	private boolean processCheckPwd(String pwd, String pwdAgain) {
		boolean flag = true;
		if (!pwd.equals(pwdAgain)) {
			MeTools.showToast(this, getString(R.string.chg_not_equal_pwd_hint));
			flag = false;
		}

		if (checkPwd(pwd) == 0) {
			MeTools.showToast(this, getString(R.string.chg_input_8_16));
			flag = false;
		}

		if (checkPwd(pwd) == -100) {
			MeTools.showToast(this, getString(R.string.chg_input_num_letter));
			flag = false;
		}

		return flag;
	}

	// 判断输入的密码是否符合要求 100：合法 -100：必须数字+字母 0 ：长度不在8-16位
	private int checkPwd(String pwd) {
		if (pwd.length() >= 8 && pwd.length() <= 16) {
			boolean bNum = false;
			boolean bChar = false;
			char temp;
			for (int i = 0; i < pwd.length(); i++) {
				temp = pwd.charAt(i);
				if (temp >= '0' && temp <= '9') {
					bNum = true;
				}

				if (temp >= 'A' && temp <= 'Z') {
					bChar = true;
				}

				if (temp >= 'a' && temp <= 'z') {
					bChar = true;
				}

			}

			if (bNum && bChar) {
				return 100;
			} else {
				return -100;
			}

		} else {
			return 0;
		}
	}

}
