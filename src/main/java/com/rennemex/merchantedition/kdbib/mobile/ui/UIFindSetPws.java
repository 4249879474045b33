/*
 * Final step of password recovery: it reads a new password entered twice, checks that it is 8–16
 * characters with at least one ASCII letter and one digit, hashes it with MD5 and posts it with
 * the customer number on a background thread. The worker thread reports back through the Handler.
 * The Handler clears the sending flag and dialog, and on a "TRUE" result waits one second, opens
 * the login screen with the phone number, customer number and plain re-entered password, then
 * finishes. The checkey extra is only logged.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.FindUsrNameResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

/**
 * 
【第四步，设置新的密码】

 */
public class UIFindSetPws extends Activity implements OnClickListener{
	private EditText fu_pwd_et_001, fu_pwd_again_et_001;

	private Button next_btn_004;

	private String newPwdTxt, newPwdAgainTxt, checkey, customer_num,
			phoneNoParam;
	
	// 设置密码字参数，用于下一个界面的登录参数；登录要根据参数判断返回哪个界面
	private String UIFINDSETPWS = "999";//用户存在,找到了密码
	private String FIND_SET_PWS = "123";//用户存在,找到了密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_find_set_new_psw);
		// The shared AppContext field is set as soon as the screen is created, whether or not the
		// user ever submits.
		AppContext.FIND_SET_PSW = FIND_SET_PWS;// 返回判断标志
		checkey = getIntent().getStringExtra("checkey");
		customer_num = getIntent().getStringExtra("customer_num");
		phoneNoParam = getIntent().getStringExtra("phoneNoParam");
		MeA.i("checkey--set------   : " +checkey);
		MeA.i("customer_num--set------   : " +customer_num);
		MeA.i("phoneNoParam--set------   : " +phoneNoParam);
		initView();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		fu_pwd_et_001 = (EditText) findViewById(R.id.fu_pwd_et_001);
		fu_pwd_again_et_001 = (EditText) findViewById(R.id.fu_pwd_again_et_001);
		// 下一步按钮
		next_btn_004 = (Button) findViewById(R.id.next_btn_004);
		next_btn_004.setOnClickListener(this);

	}

	/**
	 * 校验第四步参数
	 */
	private boolean checkParam4() {
		// 平台中心用户的密码
		newPwdTxt = fu_pwd_et_001.getText().toString();
		// Trimming is used only for the emptiness test; the untrimmed text is compared,
		// length-checked and hashed, so spaces count toward the 8–16 limit.
		if (TextUtils.isEmpty(newPwdTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_pwd_hint));
			return false;
		}
		// 再次输入平台中心用户的密码
		newPwdAgainTxt = fu_pwd_again_et_001.getText().toString();
		if (TextUtils.isEmpty(newPwdAgainTxt.trim())) {
			MeTools.showToast(this, getString(R.string.fu_pwd_again_hint));
			return false;
		}
		if (!processCheckPwd(newPwdTxt, newPwdAgainTxt)) {
			return false;
		}
		// The hash replaces newPwdTxt only after every check passes, while newPwdAgainTxt keeps
		// the plain text that is later sent to the login screen.
		newPwdTxt = MeTools.md5(newPwdTxt);
		return true;
	}

	private boolean processCheckPwd(String pwd1, String pwd2) {
		boolean ret = true;
		// A mismatch sets ret but does not return, so a mismatched pair that is also too short
		// shows two toasts.
		if (!pwd1.equals(pwd2)) {
			MeTools.showToast(this, getString(R.string.chg_not_equal_pwd_hint));
			ret = false;
		}
		// 输入8-16位
		if(checkPwd(pwd1) == 0){
			MeTools.showToast(this,getString(R.string.chg_input_8_16));
			return false;
		}
		// 字母和数字组成
		if(checkPwd(pwd1) ==   -100){
			MeTools.showToast(this,getString(R.string.chg_input_num_letter));
			return false;
		}
		return ret;
	}
	
	/** 
	 * 密码强度验证：长度不在8-16位返回0，缺少数字或字母返回-100，合格返回100
	 */
	private int checkPwd(String pwd){
		int num = 0;
		int letter = 0;
		int ret = -100;
		// Length is tested before scanning, so "abc12" returns 0 at once.
		if(pwd.length() < 8 || pwd.length() > 16){
			return 0;
		}
		// 验证密码
		for (int i = 0; i < pwd.length(); i++) {
			char s = pwd.charAt(i);
			// Digits are 48–57, uppercase 65–90 and lowercase 97–122 in ASCII; other characters
			// are allowed but count toward neither flag. "abcdefgh" returns -100, while "abcd1234"
			// returns 100.
			if(s >= 48 && s <= 57){
				num = 1;
			}
			if(s >= 65 && s <= 90){
				letter = 1;
			}
			if(s >= 97 && s <= 122){
				letter = 1;
			}
		}
		if(num == 1 && letter == 1){
			ret = 100;
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 设置新密码
		case R.id.next_btn_004:
			// This flag blocks repeat taps while a request is in flight; it is set before the
			// thread starts and cleared in handleMessage.
			if(!isSending){
				doSendStep4();
			}
			break;

		}
	}
	/**
	 * 是否正在发送网络请求
	 */
	private boolean isSending = false;

	private void doSendStep4() {
		if (!checkParam4()) {
			return;
		}
		// The network is checked only after validation, so bad input is reported even when
		// offline.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		isSending = true;
		MeTools.showDialog(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("password", newPwdTxt);
					params.put("customerNo", customer_num);// 客户号
					MeA.i("重置密码-------" + customer_num);
					String result = Caller.doPost1(params, null, MeA.LEFU_CUSTOMERAPP_NEW+"setnewpassword");// 发请求
					final FindUsrNameResult rst = LefuTMsgParser.parseFindUsrName(result);
					// The result goes through the Handler so that the UI is updated on the main
					// thread, not this worker thread.
					UIHelper.sendMsgToHandler(handler, FIND_USRNAME_SUCCESS_STEP04, rst);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
				} catch (Exception e) {
					MeA.e("final err,", e);
					// Other exceptions are wrapped in a WSError with FINAL_ERR, so the Handler
					// deals with only one error type.
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));// 网络出错
				}
			}
		}.start();
	}
	// 返回结果
	protected static final int FIND_USRNAME_SUCCESS_STEP04 = 0;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This is reset for every message, success or error, so the button works again.
			isSending = false;
			MeTools.closeDialog();
			switch (msg.what) {
			case FIND_USRNAME_SUCCESS_STEP04:
				final FindUsrNameResult rst = (FindUsrNameResult) msg.obj;
				MeA.i("设置密码———— ："+rst);
				MeA.i("设置密码——msg—— ："+rst.resultMsg);
				// Only the exact string "TRUE" counts as success; any other code shows resultMsg.
				if ("TRUE".equals(rst.resultCode)) {// 重置密码成功
					// 提示 返回登录界面
					MeTools.showToast(UIFindSetPws.this,
							getString(R.string.fu_new_pws));
					// The 1000 ms delay keeps this screen and its toast up for a second before
					// login opens.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// ----跳到登录界面
							MeA.i("newPwdAgainTxt--重置密码---"+UIFINDSETPWS);
							MeA.i("newPwdAgainTxt--重置密码---"+phoneNoParam);
							MeA.i("newPwdAgainTxt--重置密码---"+customer_num);
							Intent i = new Intent(UIFindSetPws.this,
									UILogin.class);
							 i.putExtra("setpws", UIFINDSETPWS);
							 i.putExtra("username", phoneNoParam);
							 // The plain re-entered password is passed here, not the hash held in
							 // newPwdTxt.
							 i.putExtra("userpass", newPwdAgainTxt);
							 i.putExtra("usercustno", customer_num);
							startActivity(i);
							finish();
						}
					}, 1000);
				} else {// 重置密码错误
					MeTools.showToast(UIFindSetPws.this, rst.resultMsg);
				}
				break;
			case MeA.HANDLE_ERR:
				WSError e = (WSError) msg.obj;
				// Code 823 is shown by looking up the error message in AppContext.mEMsgCodeMap
				// with CodeType.LT; other errors go to showCommonErr first and fall back to the
				// raw message when it returns false.
				if (e.getErrCode() == 823) {
					MeTools.showToast(UIFindSetPws.this, AppContext.mEMsgCodeMap.getByCode(e.getMessage(), CodeType.LT));
				} else if (!MeTools.showCommonErr(UIFindSetPws.this, e)) {
					MeTools.showToast(UIFindSetPws.this, e.getMessage());
				}
				break;
			}

		}
	};
}
