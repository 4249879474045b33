/*
 * An Activity that walks a user through recovering a username in up to four screens: identity
 * details, an optional device serial number, phone plus SMS code, then a new password. Each "next"
 * click validates its fields into the matching String fields, checks the network, sets isSending,
 * shows a progress dialog and calls mCaModel.findUserNameStep with an operation name, a parameter
 * map and one of the observers. Each observer clears isSending, closes the dialog and, on a "TRUE"
 * result, switches which step layout is visible. The checkKey from the first lookup is sent with
 * every later request, and the handler drives a 60-second countdown on the send-code button.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.FindUsrNameResult;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.RegularUtil;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UIFindUserName extends BasicActivity  implements View.OnClickListener{
	
	private View step1;
	private View step2;
	private View step3;
	private View stepFinish;
	
	private LinearLayout step1Layout;
	private LinearLayout step2Layout;
	private LinearLayout step3Layout;
	private LinearLayout stepFinishLayout;
	
	private Button sendVeriCode;
	/**
	 * Token from returnMsg of a successful step-1 or step-2 lookup; the SMS, code-check and
	 * password requests all send it.
	 */
	private String checkKey;
	
	private EditText legalName;
	private String legalNameTxt;
	private EditText certiNo;
	private String certiNoTxt;
	private EditText cardNo;
	private String cardNoTxt;
	private EditText goso;
	private String gosoTxt;
	private EditText devSN;
	private String devSNTxt;
	private EditText phoneNo;
	private String phoneNoTxt;
	private EditText veriCode;
	private String veriCodeTxt;
	private EditText newPwd;
	private EditText newPwdAgain;
	/**
	 * Holds the plain password only during checkParam4; after validation it is replaced by its MD5
	 * hash, which is what step 4 sends.
	 */
	private String newPwdTxt;
	private String newPwdAgainTxt;
	
	/**
	 * Set before each request and cleared in every observer callback; onClick ignores the step
	 * buttons while it is true, blocking duplicate submissions.
	 */
	private boolean isSending = false;
	/**
	 * Time of the last allowed send-code request, or 0 when none is pending; isAllowSendVeriCode
	 * compares against it.
	 */
	private long veriSendTime = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_usrname);
		setViews();
		
	}
	
	// 265: countdown tick (arg1 = seconds left), 272: countdown reset
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
		    	case 272:
		    		// Zeroing this makes the next isAllowSendVeriCode check pass at once, since
		    		// current time minus 0 is far above 60 seconds.
		    		veriSendTime = 0;
		    		sendVeriCode.setText(getString(R.string.regist_sms_code_s));
		    		handler.removeMessages(265);
		    	    break;
		    	case 265:
		    		// Removing any queued tick first keeps a single countdown chain alive, even if
		    		// a new countdown starts while one is pending.
		    		handler.removeMessages(265);
		    		int time = msg.arg1;
		    		if(time <= 0){
		    			UIHelper.sendMsgToHandler(handler, 272);
		    		}else{
		    			AppConfig2.logInfo("ticker..."+time);
		    			sendVeriCode.setText("    "+
		    					getString(R.string.fu_veri_minute, time)+"    " );
		    			// Re-queues the tick with one second fewer, so a start of 60 shows 60 down
		    			// to 1 before reaching 0 and the reset.
		    			UIHelper.sendMsgToHandler(handler, 265, time -1, 1000);
		    		}
		    		break;
	    	}
		}
	};
	
	/**
	 * Handles the identity lookup: "TRUE" skips to the phone step, "MULT" asks for a device serial
	 * number, and "FALSE" shows the server message. Any other key only closes the dialog.
	 */
	private SimpleObserver<FindUsrNameResult> mFind1Observer=new SimpleObserver<FindUsrNameResult>() {
		@Override
		public void onParse(FindUsrNameResult result) {
			isSending = false;
			Tools.closeDialog();
			if("TRUE".equals(result.returnKey)){
				checkKey = result.returnMsg;
				step1Layout.setVisibility(View.GONE);
				step2Layout.setVisibility(View.GONE);
				step3Layout.setVisibility(View.VISIBLE);
				stepFinishLayout.setVisibility(View.GONE);
			}else if("MULT".equals(result.returnKey)) {
				step1Layout.setVisibility(View.GONE);
				step2Layout.setVisibility(View.VISIBLE);
				step3Layout.setVisibility(View.GONE);
				stepFinishLayout.setVisibility(View.GONE);
			}else if("FALSE".equals(result.returnKey)){
				Tools.showNotify(UIFindUserName.this, result.returnMsg);
			}
		}
		
		@Override
		public void onError(Throwable e) {
			isSending = false;
			Tools.closeDialog();
			Tools.showNotify(UIFindUserName.this.getApplicationContext(),e.getMessage());
			
		}
	};
	
	/**
	 * Handles the serial-number lookup; only "TRUE" moves on to the phone step, and every other
	 * key shows returnMsg.
	 */
	private SimpleObserver<FindUsrNameResult> mFind2Observer=new SimpleObserver<FindUsrNameResult>() {
		@Override
		public void onParse(FindUsrNameResult result) {
			isSending = false;
			Tools.closeDialog();
			if("TRUE".equals(result.returnKey)){
				checkKey = result.returnMsg;
				step1Layout.setVisibility(View.GONE);
				step2Layout.setVisibility(View.GONE);
				step3Layout.setVisibility(View.VISIBLE);
				stepFinishLayout.setVisibility(View.GONE);
			}else{
				Tools.showNotify(UIFindUserName.this, result.returnMsg);
			}
		}
		
		@Override
		public void onError(Throwable e) {
			isSending = false;
			Tools.closeDialog();
			Tools.showNotify(UIFindUserName.this.getApplicationContext(),e.getMessage());
		}
	};
	
	/**
	 * On failure the reset message is sent so the button text returns and the user may request a
	 * new code immediately.
	 */
	private SimpleObserver<FindUsrNameResult> mVerifyObserver=new SimpleObserver<FindUsrNameResult>() {
		@Override
		public void onParse(FindUsrNameResult result) {
			isSending = false;
			Tools.closeDialog();
			if("TRUE".equals(result.returnKey)){
				Tools.showNotify(UIFindUserName.this, getString(R.string.fu_veri_code_succ_tip));
			}else{
				Tools.showNotify(UIFindUserName.this, result.returnMsg);
				UIHelper.sendMsgToHandler(handler, 272);
			}
		}
		
		@Override
		public void onError(Throwable e) {
			isSending = false;
			Tools.closeDialog();
			Tools.showNotify(UIFindUserName.this.getApplicationContext(),e.getMessage());
		}
	};
	
	/**
	 * A verified code reveals the new-password layout; a failure also resets the send-code
	 * countdown.
	 */
	private SimpleObserver<FindUsrNameResult> mFind3Observer=new SimpleObserver<FindUsrNameResult>() {
		@Override
		public void onParse(FindUsrNameResult result) {
			isSending = false;
			Tools.closeDialog();
			if("TRUE".equals(result.returnKey)){
				step1Layout.setVisibility(View.GONE);
				step2Layout.setVisibility(View.GONE);
				step3Layout.setVisibility(View.GONE);
				stepFinishLayout.setVisibility(View.VISIBLE);
			}else{
				Tools.showNotify(UIFindUserName.this, result.returnMsg);
				UIHelper.sendMsgToHandler(handler, 272);
			}
		}
		
		@Override
		public void onError(Throwable e) {
			isSending = false;
			Tools.closeDialog();
			Tools.showNotify(UIFindUserName.this.getApplicationContext(),e.getMessage());
		}
	};
	
	/**
	 * After a successful password change the notice shows and the Activity closes one second later
	 * through the shared handler.
	 */
	private SimpleObserver<FindUsrNameResult> mFind4Observer=new SimpleObserver<FindUsrNameResult>() {
		@Override
		public void onParse(FindUsrNameResult result) {
			isSending = false;
			Tools.closeDialog();
			if("TRUE".equals(result.returnKey)){
				Tools.showNotify(UIFindUserName.this, getString(R.string.fu_finish_tip));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1000);
				
			}else{
				Tools.showNotify(UIFindUserName.this, result.returnMsg);
			}
		}
		
		@Override
		public void onError(Throwable e) {
			isSending = false;
			Tools.closeDialog();
			Tools.showNotify(UIFindUserName.this.getApplicationContext(),e.getMessage());
		}
	};
	
	private CustomerAppModel mCaModel = CustomerAppModel.getInstance();
	
	
	/**
	 * Binds the fields of every step layout and routes the back button, the four next buttons and
	 * the send-code button to onClick.
	 */
	private void setViews() {
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(R.string.login_find_username);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		step1Layout = (LinearLayout)findViewById(R.id.step_01_layout);
		legalName = (EditText) findViewById(R.id.fu_name_et_001);
		certiNo = (EditText) findViewById(R.id.fu_certi_et_001);
		cardNo = (EditText) findViewById(R.id.fu_card_et_001);
		goso = (EditText) findViewById(R.id.fu_goso_et_001);
		step1 = findViewById(R.id.next_btn_001);
		step1.setOnClickListener(this);
		
		step2Layout = (LinearLayout)findViewById(R.id.step_02_layout);
		devSN = (EditText) findViewById(R.id.fu_sn_et_001);
		step2 = findViewById(R.id.next_btn_002);
		step2.setOnClickListener(this);
		
		step3Layout = (LinearLayout)findViewById(R.id.step_03_layout);
		phoneNo = (EditText) findViewById(R.id.fu_phoneno_et_001);
		veriCode = (EditText) findViewById(R.id.fu_veri_code_et_001);
		sendVeriCode = (Button) findViewById(R.id.fu_veri_code_btn_001);
		sendVeriCode.setOnClickListener(this);
		step3 = findViewById(R.id.next_btn_003);
		step3.setOnClickListener(this);
		
		stepFinishLayout = (LinearLayout)findViewById(R.id.step_04_layout);
		newPwd = (EditText) findViewById(R.id.fu_pwd_et_001);
		newPwdAgain = (EditText) findViewById(R.id.fu_pwd_again_et_001);
		stepFinish = findViewById(R.id.next_btn_004);
		stepFinish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.next_btn_001:
			if(isSending)return;
			doSendStep1();
			break;
		case R.id.next_btn_002:
			if(isSending)return;
			doSendStep2();
			break;	
		case R.id.fu_veri_code_btn_001:
			if(isAllowSendVeriCode()){
				// The countdown begins at 60 seconds before the request goes out; mVerifyObserver
				// resets it if the server rejects the request.
				UIHelper.sendMsgToHandler(handler, 265, 60);
				doSendVeriCode();
			}
			break;
		case R.id.next_btn_003:
			if(isSending)return;
			doSendStep3();
			break;
		case R.id.next_btn_004:
			if(isSending)return;
			doSendStep4();
			break;	
		default:
			break;
		}
		
	}
	
	/**
	 * Sends the identity fields under "findusernamestep1"; the observer decides whether a device
	 * serial number is also needed.
	 */
	private void doSendStep1(){
		if(!checkParam1()){
		   return;	
		}
		if(!Tools.isNetAvail(this)){
		   Tools.showNotify(this, getString(R.string.no_net_conn));
		   return;	
		}
		
		isSending = true;
		Tools.showDialog(this);
		Map<String, String> mParams = new HashMap<String, String>();
		mParams.put("legalPerson", legalNameTxt);
		mParams.put("customerIdentityNo", certiNoTxt);
		mParams.put("bankAccountNo", cardNoTxt);
		mParams.put("customerNo", gosoTxt);
		mCaModel.findUserNameStep("findusernamestep1", 
				                   mParams, 
				                   mFind1Observer);
	}
	
	/**
	 * Reuses the name, ID and card values stored by checkParam1, so step 1 must have run first. It
	 * sends the same operation name as step 1 but with posSn in place of customerNo.
	 */
	private void doSendStep2(){
		if(!checkParam2()){
		    return;	
		}
		if(!Tools.isNetAvail(this)){
		    Tools.showNotify(this, getString(R.string.no_net_conn));
		    return;	
		}
		
		isSending = true;
		Tools.showDialog(this);
		Map<String, String> mParams = new HashMap<String, String>();
		mParams.put("legalPerson", legalNameTxt);
		mParams.put("customerIdentityNo", certiNoTxt);
		mParams.put("bankAccountNo", cardNoTxt);
		mParams.put("posSn", devSNTxt);
		mCaModel.findUserNameStep("findusernamestep1", 
				                   mParams, 
				                   mFind2Observer);
	}
	
	/**
	 * Uses the phone number stored by isAllowSendVeriCode and the checkKey from step 1 or 2.
	 */
	private void doSendVeriCode(){
		if(!Tools.isNetAvail(this)){
		   Tools.showNotify(this, getString(R.string.no_net_conn));
		   return;	
		}
		
		isSending = true;
		Tools.showDialog(this);
		Map<String, String> mParams = new HashMap<String, String>();
		mParams.put("tel", phoneNoTxt);
		mParams.put("checkKey", checkKey);
		mCaModel.findUserNameStep("findusernamestep2", 
				                   mParams, 
				                   mVerifyObserver);
	}
	
	/**
	 * Sends phone, code and checkKey; success in mFind3Observer reveals the password layout.
	 */
	private void doSendStep3(){
		if(!checkParam3()){
		    return;	
		}
		if(!Tools.isNetAvail(this)){
		    Tools.showNotify(this, getString(R.string.no_net_conn));
		    return;	
		}
		
		isSending = true;
		Tools.showDialog(this);
		Map<String, String> mParams = new HashMap<String, String>();
		mParams.put("tel", phoneNoTxt);
		mParams.put("code", veriCodeTxt);
		mParams.put("checkKey", checkKey);
		mCaModel.findUserNameStep("findusernamestep3", 
				                   mParams, 
				                   mFind3Observer);
	}
	
	/**
	 * The password sent here is already MD5-hashed by checkParam4.
	 */
	private void doSendStep4(){
		if(!checkParam4()){
		   return;	
		}
		if(!Tools.isNetAvail(this)){
		   Tools.showNotify(this, getString(R.string.no_net_conn));
		   return;	
		}
		
		isSending = true;
		Tools.showDialog(this);
		Map<String, String> mParams = new HashMap<String, String>();
		mParams.put("password", newPwdTxt);
		mParams.put("checkKey", checkKey);
		mCaModel.findUserNameStep("findusernamestep4", 
				                   mParams, 
				                   mFind4Observer);
	}
	
	/**
	 * Stops at the first invalid field and shows its hint. Values are stored untrimmed; trimming
	 * is used only for the emptiness test and the ID-card check.
	 */
	private boolean checkParam1(){
		legalNameTxt = legalName.getText().toString();
		if(TextUtils.isEmpty(legalNameTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_name_hint));
			return false;
		}
		certiNoTxt = certiNo.getText().toString();
		if(TextUtils.isEmpty(certiNoTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_certi_hint));
			return false;
		}
		if(!RegularUtil.isIDCard(certiNoTxt.trim())){
			Tools.showNotify(this, "您输入的证件号码有误请重新输入");
			return false;
		}
		cardNoTxt = cardNo.getText().toString();
		if(TextUtils.isEmpty(cardNoTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_card_hint));
			return false;
		}
		gosoTxt = goso.getText().toString();
		if(TextUtils.isEmpty(gosoTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_sogo_hint));
			return false;
		}
		return true;
	}
	
	private boolean checkParam2(){
		devSNTxt = devSN.getText().toString();
		if(TextUtils.isEmpty(devSNTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_sn_hint));
			return false;
		}
		return true;
	}
	
	/**
	 * Checks the phone number, then enforces a 60-second gap. Example: the first request with
	 * veriSendTime 0 passes and records the time; a click 30 s later gives 30000, not above 60000,
	 * so it returns false with no message.
	 */
	private boolean isAllowSendVeriCode(){
		boolean isAllow = false;
		phoneNoTxt = phoneNo.getText().toString();
		if(TextUtils.isEmpty(phoneNoTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_new_phone_err_tips1));
			return false;
		}
		if (!Tools.isMobileNo(phoneNoTxt)) {
			Tools.showNotify(this, getString(R.string.fu_new_phone_err_tips));
			return false;
		}
		// The time is stored only when sending is allowed, so blocked clicks do not extend the
		// wait.
		Long currTime = new Date().getTime();
		if((currTime - veriSendTime) > 60*1000){
			isAllow = true;
		}
		if(isAllow){
			veriSendTime = currTime;
		}
		return isAllow;
	}
	
	private boolean checkParam3(){
		phoneNoTxt = phoneNo.getText().toString();
		if(TextUtils.isEmpty(phoneNoTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_new_phone_hint));
			return false;
		}
		if (!Tools.isMobileNo(phoneNoTxt)) {
			Tools.showNotify(this, getString(R.string.fu_new_phone_err_tips));
			return false;
		}
		veriCodeTxt = veriCode.getText().toString();
		if(TextUtils.isEmpty(veriCodeTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_veri_code_hint));
			return false;
		}
		return true;
	}
	
	/**
	 * Both fields must be non-blank and pass processCheckPwd before the first is replaced by its
	 * hash.
	 */
	private boolean checkParam4(){
		newPwdTxt = newPwd.getText().toString();
		if(TextUtils.isEmpty(newPwdTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_pwd_hint));
			return false;
		}
		newPwdAgainTxt = newPwdAgain.getText().toString();
		if(TextUtils.isEmpty(newPwdAgainTxt.trim())){
			Tools.showNotify(this, getString(R.string.fu_pwd_again_hint));
			return false;
		}
		if(!processCheckPwd(newPwdTxt, newPwdAgainTxt)){
			return false;
		}
		newPwdTxt = Tools.md5(newPwdTxt);
		return true;
	}
	
	/**
	 * Runs every check without stopping early, so several notices can appear for one input.
	 * Strength is tested on the first argument, which equals the second whenever the match check
	 * passes.
	 */
	private boolean processCheckPwd(String oldPwdTxt,String newPwdTxt) {
		boolean isValid = true;
		if (!oldPwdTxt.equals(newPwdTxt)) {
			Tools.showNotify(this, getString(R.string.chg_not_equal_pwd_hint));
			isValid = false;
		}
		if (checkPwd(oldPwdTxt) == 0) {
			Tools.showNotify(this, getString(R.string.chg_input_8_16));
			isValid = false;
		}
		if (checkPwd(oldPwdTxt) == -100) {
			Tools.showNotify(this, getString(R.string.chg_input_num_letter));
			isValid = false;
		}
		return isValid;
	}
	
	// 0: length not 8-16, -100: lacks a digit or a letter, 100: valid
	private int checkPwd(String pwd) {
		// Example: "abcdefgh" passes the length check but has no digit, so it returns -100;
		// "abcd1234" returns 100.
		if (pwd.length() < 8 || pwd.length() > 16)return 0;
		boolean b1 = false;
		boolean b2 = false;
		for (int i = 0; i < pwd.length(); i++) {
			char a = pwd.charAt(i);
			// These ranges are the ASCII digits, upper-case letters and lower-case letters; any
			// other character is allowed but counts toward neither flag.
			if (a >= 48 && a <= 57)b1 = true;
			if (a >= 65 && a <= 90)b2 = true;
			if (a >= 97 && a <= 122)b2 = true;
		}
		if (b1 && b2)return 100;
		return -100;
	}

}
