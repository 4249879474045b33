/*
 * Drives a password-recovery screen. Once the phone field holds 11 characters, a background thread
 * looks up the merchants bound to that username and fills a name-to-number map. The handler then
 * either fills in the single merchant or opens a chooser. The verification-code button starts a
 * 60-tick countdown and posts the phone and chosen merchant number. The next button validates the
 * identity number, phone, merchant, code and bank card number, posts them with the login key, and
 * on a SUCCESS reply opens UIFindSetPws with the returned checkKey, merchant number and phone.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回登录密码
 */
public class UIFindPwd extends Activity implements View.OnClickListener{

	/**
	 * what codes for this screen's handler messages; other numeric codes (265, 272, 771, 821)
	 * are used directly in the code.
	 */
	protected static final int SOGO_FAIL = 1;
	protected static final int SOGO_FAIL_NULL = 2;
	protected static final int LOAD_SUCCESS = 3;
	protected static final int LOAD_FAIL = 4;
	protected static final int SOGO_SUCCESS = 0;
	
	private TextView fd_sogo_et_001;
	/**
	 * Read and cleared only in onKeyDown; when true, the back key also interrupts and stops
	 * threadd.
	 */
	private volatile boolean isRuning;
	/**
	 * Merchant-lookup thread; getSogoPwd starts a new one only while this is null, and the phone
	 * watcher nulls it before each lookup so every 11-character entry can start a fresh one.
	 */
	private Thread threadd;
	private EditText phoneNo;
	private EditText certiNo, fd_code_et_001;
	private EditText fu_veri_code_et_001;
	private Button okBtn;
	private String certiNoParam;
	private String sogo_et ;
	private String veri_code;
	private String code;

	/**
	 * Raw lookup reply, kept so SOGO_SUCCESS can treat an empty string or "[]" as no bound
	 * merchant.
	 */
	private String sogo;

	private String choose;

	/**
	 * Value of the chekKey intent extra; distinct from checkey, which comes from the
	 * findnewpassword reply and is the one handed on.
	 */
	private String chekkey;
	private String customer_num;
	private String checkey;

	private Button btn_seccode;
	/**
	 * Busy flag set before each request; it blocks a second merchant lookup and makes the next
	 * button do nothing until a handler message other than 265 or 272 clears it.
	 */
	private boolean isSending = false;
	/**
	 * Time in ms of the last allowed code request; 0 means no wait, so the first press always
	 * passes the 60 s check, and message 272 resets it to 0.
	 */
	private long veriSendTime = 0;
	private String phoneNoParam;
	private String phoneNoText;
	/**
	 * Merchant full name to merchant number, filled by the lookup thread and emptied once a
	 * merchant is picked; a repeated fullName keeps only the last number.
	 */
	private Map<String,String> map = new HashMap<String,String>();
	private String phoneNoUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.me_find_pwd);
		setViews();
		// Read after the views are wired; a missing extra leaves chekkey null.
		chekkey = getIntent().getStringExtra("chekKey");
	}

	private void setViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.login_find_pwd);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		btn_seccode = (Button) findViewById(R.id.btn_seccode);
		certiNo = (EditText) findViewById(R.id.fd_certi_et_001);
		phoneNo = (EditText) findViewById(R.id.fd_phone_et_001);
		fd_code_et_001 = (EditText) findViewById(R.id.fd_code_et_001);
		
		fd_sogo_et_001 = (TextView) findViewById(R.id.fd_sogo_et_001);
		
		fu_veri_code_et_001 =  (EditText) findViewById(R.id.fu_veri_code_et_001);
		
		
		
		okBtn = (Button) findViewById(R.id.next_btn_001);
		okBtn.setOnClickListener(this);
		
		btn_seccode.setOnClickListener(this);
		
		phoneNo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// Exactly 11 characters triggers a lookup; longer input matches neither
					// branch, so the merchant field keeps its last state.
					if (s.length() == 11) {
						MeA.i("输入满11位" + s);
						// 手机号输满11位后查询绑定的商户
						threadd = null;
						isSending = false;
						getSogoPwd();
						MeA.i("请求进来了 。......" + s.length() + "---1---" + start + "--2--" + before + "---3--" + count);
					} else if (s.length() < 11) {
						// A single space still fails checkParam, which trims before testing, so a
						// merchant must be found again before submitting.
						fd_sogo_et_001.setText(" ");
						fd_sogo_et_001.setVisibility(View.GONE);
						isSending = false;

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

	}
	
	private void getSogoPwd(){
		phoneNoUser = phoneNo.getText().toString().trim();
		
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else if (!isSending) {
			isSending = true;
			MeTools.showDialog(this);
			MeA.i("thread----" + (threadd == null ? "null" : "bu null"));
			if (threadd == null) {
				// Clearing here drops names from a previous phone number before the new reply is
				// parsed.
				map.clear();
				threadd = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Blocking GET with the trimmed phone as username; any failure other
							// than WSError or a JSON parse error is reported as SOGO_FAIL.
							String sogo_num = Caller.doGet1("1", MeA.LEFU_CUSTOMERAPP_NEW+ "findCustomerByUsername?username="+ phoneNoUser);
							MeA.i("sogo_num=====" + sogo_num);
							sogo = sogo_num;
							// 解析出json里的customerNo
							try {
								// A reply that is not a JSON array throws JSONException and
								// becomes SOGO_FAIL_NULL; "[]" parses and reaches SOGO_SUCCESS
								// with an empty map.
								JSONArray jsonArray = new JSONArray(sogo_num);

								for(int i =0; i< jsonArray.length(); i++){
								
									// An element that is not an object makes this cast throw,
									// which lands in the outer catch as SOGO_FAIL; missing fields
									// read as empty strings.
									JSONObject  json = (JSONObject) jsonArray.opt(i);
								
									String key = json.optString("fullName");
									MeA.i(key + "---商户名");
									String value = json.optString("customerNo");
									MeA.i(value + "----商户号");
									map.put(key, value);
									MeA.i(map.size()+ "size");
									MeA.i("--key1 ----" + map.get(key));
								}
								UIHelper.sendMsgToHandler(handler, SOGO_SUCCESS, map);// 解析成功的消息		
								MeTools.closeDialog();
							} catch (JSONException e) {
								UIHelper.sendMsgToHandler(handler, SOGO_FAIL_NULL);
								e.printStackTrace();
							}
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("--+---getDataInfo---ERR--" + e);
							UIHelper.sendMsgToHandler(handler, SOGO_FAIL);
						}
					}
				});
				threadd.start();

			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.main_head_back:
			finish();
			break;
			
		case R.id.btn_seccode:
			if(isAllowSendVeriCode()){
				// Starts the countdown at 60 before the request; message 272 ends it and restores
				// the button label, either on reaching 0 or after a failed reply.
				UIHelper.sendMsgToHandler(handler, 265, 60);
				doSendVeriCode();
			}
			break;
			
		case R.id.next_btn_001:
			// A pending lookup or request swallows the press.
			if(isSending){
				return;
			}
			doSend();
			break;
		}
	}

	private void doSend() {
		if(checkParam()){
			if(!MeTools.isNetAvail(this)){
				MeTools.showToast(this, getString(R.string.no_net_conn));
			}else{
				isSending = true;
				MeTools.showDialog(this);
				new Thread(){

					@Override
					public void run() {
						try {
							// This local map shadows the merchant map field, so building the
							// request leaves merchant choices untouched.
							Map<String,String>  map = new HashMap<String,String>();
							map.put("customerIdentityNo", certiNoParam);
							map.put("customerTel", phoneNoParam);
							map.put("customerNo", customer_num);
							map.put("bankCardNo", code);
							map.put("code", veri_code);
							MeA.i("customer_num==-pws-----" + customer_num);
							MeA.i("customer==-找回密码-----" + map);
							// Posted with the stored login key; the reply's msg field must equal
							// SUCCESS exactly, otherwise errMsg is shown.
							String msg = Caller.doPost1(map, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP+"findnewpassword");
								MeA.i("--- 密码找回：---"+msg.toString());
								JSONObject jsonObject = new JSONObject(msg);
								String customerNo = jsonObject.optString("msg");
								// Stored before the check so handler case 771 can pass it to
								// UIFindSetPws.
								checkey = jsonObject.optString("checkKey");
								String errMsg = jsonObject.optString("errMsg");
								MeA.i("checkey11111:---"+checkey);
								String errCode = jsonObject.optString("errCode");
								if(customerNo.equals("SUCCESS") ){
										UIHelper.sendMsgToHandler(handler, 771);
								}else{
									// Here the toast is shown from the worker thread; LOAD_FAIL
									// then clears isSending and closes the dialog.
									MeTools.showToast(UIFindPwd.this, errMsg);
									UIHelper.sendMsgToHandler(handler, LOAD_FAIL);
								}
							} catch (WSError e) {
								UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
							} catch (Exception e) {
								MeA.e("final err,", e);
								// Unexpected failures are reported as a WSError with code FINAL_ERR
								// so that case HANDLE_ERR handles them like service errors.
								UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
							}
					}
					
				}.start();
			}
		}
	}

	/**
	 * Validates fields in screen order and stops at the first failure with its own toast; a blank
	 * identity number, for example, never reaches the ID-card check. Values are kept in fields for
	 * doSend, and only the bank card number is stored trimmed.
	 */
	private boolean checkParam() {
		
		
		certiNoParam = certiNo.getText().toString();
		if(TextUtils.isEmpty(certiNoParam.trim())){
			MeTools.showToast(this, getString(R.string.fu_certi_hint));
			return false;
		}
		
		if(!RegularUtil.isIDCard(certiNoParam.trim())){
			MeTools.showToast(this, "您输入的证件号码有误请重新输入");
			return false;
		}
		phoneNoParam = phoneNo.getText().toString();
		if(TextUtils.isEmpty(phoneNoParam.trim())){
			MeTools.showToast(this, getString(R.string.login_phone_hint));
			return false;
		}
		
		// The merchant is checked only by its displayed name; customer_num itself is not tested
		// here.
		sogo_et = fd_sogo_et_001.getText().toString();
		if(TextUtils.isEmpty(sogo_et.trim())){
			MeTools.showToast(this, getString(R.string.login_sogo_hint));
			return false;
		}
		
		veri_code = fu_veri_code_et_001.getText().toString();
		if(TextUtils.isEmpty(veri_code.trim())){
			MeTools.showToast(this, getString(R.string.login_veri_code));
			return false;
		}
		
		code = fd_code_et_001.getText().toString().trim();
		if(TextUtils.isEmpty(code.trim())){
			MeTools.showToast(this, getString(R.string.login_bank_code));
			return false;
		}
		
		return true;
	}

	@SuppressWarnings("rawtypes")
	private void dailog_sogo(){
		// Names come out in HashMap order, and index arg1 of this same array maps back to the name
		// tapped in the list.
		final String[] pList = map.keySet().toArray(new String[map.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择您的商户");
		builder.setItems(pList, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				MeA.i("arg1------ :" + arg1);
				choose = pList[arg1];
				fd_sogo_et_001.setText(choose);
				customer_num = map.get(choose);
				MeA.i(choose + "--key--dialog--" + customer_num + "-value");
				// Clearing after the pick means choosing again needs a fresh lookup; customer_num
				// keeps the chosen number.
				map.clear();
			}
		});
		builder.show();
		// builder.show returns at once, so this logs customer_num before any choice is made.
		MeA.i(customer_num + "---cust---loadata---customer_num");
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event acts: it closes the dialog and finishes, and returning true
		// skips the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			MeTools.closeDialog();
			try {
				if (isRuning) {
					isRuning = false;
					threadd.interrupt();
					threadd.stop();
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// Every message except countdown messages clears the busy flag and closes the
			// progress dialog.
			if (msg.what != 265 && msg.what != 272) {
				isSending = false;
				MeTools.closeDialog();
			}
			
			switch (msg.what) {
			
			case 265:
				// Removing pending 265 messages keeps a single countdown chain, so a second start
				// cannot double the tick rate.
				handler.removeMessages(265);
				int ticks = msg.arg1;
				// Example: starting at 60, the label shows 60 down to 1, then the tick carrying 0
				// sends 272.
				if(ticks <= 0){
					UIHelper.sendMsgToHandler(handler, 272);
				}else{
					MeA.i("ticker..." + ticks);
					btn_seccode.setText("    " + getString(R.string.fu_veri_minute,ticks) + " ");
					UIHelper.sendMsgToHandler(handler, 265, ticks - 1, 1000L);
				}
				break;
			case 272:
				veriSendTime = 0;
				btn_seccode.setText(getString(R.string.fu_veri_code_btn_hint));
				handler.removeMessages(265);
				break;
			case SOGO_SUCCESS:
				
				MeA.i("----sogo----" + sogo);
				
				// An empty reply or empty array means no bound merchant; the map is then empty
				// too.
				if("".equals(sogo) || "[]".equals(sogo)){
					MeTools.showToast(UIFindPwd.this,"该用户未绑定商户");
					break;
				}
				
				MeA.i(map.size() + "---map.size()");
				// A single merchant is filled in without a dialog; two or more make the field
				// visible and open the chooser.
				if (map.size() == 1) {
					for (Map.Entry<String, String> c : map.entrySet()) {
						String key1 = c.getKey();
						fd_sogo_et_001.setText(key1);
						customer_num = map.get(key1);
						MeA.i(key1 + "--map.key1--map.size--1map.value--" + customer_num);
						map.clear();
					}
				} else {
					fd_sogo_et_001.setVisibility(View.VISIBLE);
					dailog_sogo();
				}
				break;
			case SOGO_FAIL:
				MeTools.showToast(UIFindPwd.this, "网络异常请检查后重试！");
				break;
			case SOGO_FAIL_NULL:
				MeTools.showToast(UIFindPwd.this, "该用户未绑定商户");
				break;
			case LOAD_SUCCESS:
				MeA.i("checkkey拿到了~~~");
				break;
			case 771:
				// Passes the checkKey from the findnewpassword reply, not chekkey from this
				// screen's intent, then finishes so back does not return here.
				Intent intent = new Intent(UIFindPwd.this,UIFindSetPws.class);
				intent.putExtra("checkey", checkey);
				intent.putExtra("customer_num", customer_num);
				intent.putExtra("phoneNoParam", phoneNoParam);
				MeA.i("checkey-----"+checkey);
				startActivity(intent);
				finish();
				break;

			case MeA.HANDLE_ERR:
				WSError error = (WSError) msg.obj;
				// Code 772 has its message looked up in mEMsgCodeMap under CodeType.LT; other
				// errors go to showCommonErr first, and the raw message is shown only when that
				// returns false.
				if (error.getErrCode() == 772) {
					MeTools.showToast(UIFindPwd.this,AppContext.mEMsgCodeMap.getByCode(error.getMessage(),CodeType.LT));
				} else if (!MeTools.showCommonErr(UIFindPwd.this, error)){
					MeTools.showToast(UIFindPwd.this, error.getMessage());
				}
				break;
				
			case 821:
				FindUsrNameResult findUsrNameResult = (FindUsrNameResult) msg.obj;
				// Only the exact string TRUE counts as sent; any other result shows resultMsg and
				// sends 272 so the button can be pressed again at once.
				if("TRUE".equals(findUsrNameResult.resultCode)){
					MeTools.showToast(UIFindPwd.this, getString(R.string.fu_veri_code_succ_tip));
				}else{
					MeTools.showToast(UIFindPwd.this, findUsrNameResult.resultMsg);
					UIHelper.sendMsgToHandler(handler, 272);
				}
				break;	
			}
		}
	};
	
	/**
	 * Checks phone presence and format, then the 60000 ms window; a press 30000 ms after the last
	 * allowed one returns false without a toast, and only an allowed press moves veriSendTime
	 * forward.
	 */
	private boolean isAllowSendVeriCode(){
		phoneNoText = this.phoneNo.getText().toString();
		if(TextUtils.isEmpty(phoneNoText.trim())){
			MeTools.showToast(this, getString(R.string.fu_new_phone_hint));
			return false;
		}
		
		if(!MeTools.isMobileNo(phoneNoText)){
			MeTools.showToast(this, getString(R.string.fu_new_phone_err_tips));
			return false;
		}
		
		Long now = new Date().getTime();
		boolean isAllow = false;
		// 等待60s后才能再次发送
		if(now - veriSendTime > 60000L){
			isAllow = true;
		}
		if(isAllow){
			veriSendTime = now;
		}
		return isAllow;
	}
	
	
	/**
	 * Posts tel and customerNo with null where doSend passes the login key; customer_num stays
	 * null until a merchant is set, and the reply goes through LefuTMsgParser to handler case 821.
	 */
	private void doSendVeriCode(){
		if(!MeTools.isNetAvail(this)){
			MeTools.showToast(this, getString(R.string.no_net_conn));
		}else{
			isSending = true;
			MeTools.showDialog(this);
			new Thread() {

				@Override
				public void run() {
					try {
						Map<String,String> params = new HashMap<String,String>();
						params.put("tel", phoneNoText);
						params.put("customerNo", customer_num);
						MeA.i("params====验证码===="+ params);
						String rev = Caller.doPost1(params,null,MeA.LEFU_CUSTOMERAPP_NEW + "getvalidno");
						MeA.i("rev====验证码====" + rev);
						FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
						UIHelper.sendMsgToHandler(handler, 821, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
		}
	}

}
