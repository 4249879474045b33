/*
 * Shows the payer's saved bank cards and runs a two-step quick collection for a given amount. The
 * amount, phone number and card JSON arrive as intent extras. Tapping a card copies its fields
 * into the activity. "Get code" places an order and starts a 60-second countdown on the button. A
 * successful order reply stores outOrderId, and "pay" then sends that id with the typed SMS code.
 * Background threads only post messages, and the single handler updates the UI, clears isSending
 * and opens the result screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.KjfkCardAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjfkPayResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskBankCardVO;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskSetOderResult;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快捷收款-已有银行卡
 */
@Deprecated
public class UIKjskHaveCard extends BasicActivity implements View.OnClickListener{
	/**
	 * Message codes for the one handler switch; they must stay distinct from each other, from the
	 * countdown code 99 and from A.HANDLE_ERR.
	 */
	private static final int PARSE_SUCCESS = 25091;
	private static final int SETORDER_SUCCESS = 25092;
	private static final int SETORDER_FAIL = 25093;
	private static final int PAYRDER_SUCCESS = 25094;
	private static final int PAYRDER_FAIL = 401511;
	private static final int PARSE_FAIL = 25096;
	/**
	 * Filled once by parseJSO; list positions match ListView positions because only a footer is
	 * added.
	 */
	private ArrayList<KjskBankCardVO> list= new ArrayList<KjskBankCardVO>();
	private ListView listview;
	private KjfkCardAdapter adapter;
	private View layout;
	private String bankcardjso;
	private EditText simcode;
	/**
	 * Shared by getOrder and payOrder so that only one request runs at a time; every reply case in
	 * the handler clears it.
	 */
	private boolean isSending=false;
	private String amount="";
	//银行卡参数
	private String cerNo;
	/**
	 * Together with cerNo these hold the card last tapped; getOrder sends them all, but checkMsg
	 * tests only cerNo and payerName.
	 */
	private String payerName;
	private String CVN2;
	private String expireYear;
	private String expireMonth;
	private String bankCardNo;
	private String errMsg="";
	private String phoneNum;
	/**
	 * Set only when the order reply says SUCCESS; the pay button refuses to send until it is
	 * present.
	 */
	private String outOrderId;
	private TextView getShorMsg;
	/**
	 * Start time in milliseconds of the current countdown; 0 means none has run, so the first
	 * request always starts one.
	 */
	private long time=0;
	private ScrollView scrollView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_sk_select_bank);
		bankcardjso=getIntent().getStringExtra("bankcardjso");
		scrollView=(ScrollView) findViewById(R.id.kjsk_have_card_scrol);
		amount=getIntent().getStringExtra("amount");
		phoneNum=getIntent().getStringExtra("phoneNum");
		// parseJSO only queues PARSE_SUCCESS, whose handling uses listview and layout from
		// initViews, so it depends on that message being handled after onCreate returns.
		if(!TextUtils.isEmpty(bankcardjso)){
			parseJSO(bankcardjso);
		}
		initViews();

	}
	/**
	 * 初始化数据
	 */
	private void initViews() {
		listview=(ListView) findViewById(R.id.kjsk_bankcard_listview);
		//添加银行卡的底部布局
		layout=getLayoutInflater().inflate(R.layout.kjsk_footer, listview,false);
		// Opens the add-card screen with the payer name and certificate number of the first parsed
		// card, so the new card belongs to the same payer.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转添加银行卡
				Intent i=new Intent(UIKjskHaveCard.this,UIkjakAddBankCard.class);
				i.putExtra("phoneNum", phoneNum);
				i.putExtra("payerName", list.get(0).payerName);
				i.putExtra("cerNo", list.get(0).certNo);
				i.putExtra("flog", "AddNewCard");
				i.putExtra("amount", amount);
				UIKjskHaveCard.this.startActivity(i);
			}
		});
		//listview的触摸监听
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down on the list, the outer ScrollView is told not to take the
				// gesture, so the inner list can scroll; ACTION_UP hands control back. Returning
				// false leaves clicks and scrolling to the list.
				if (event.getAction() == MotionEvent.ACTION_UP) {    
					scrollView.requestDisallowInterceptTouchEvent(false);    
				} else {    
					scrollView.requestDisallowInterceptTouchEvent(true);    
				}    
				return false;
			}
		});
		//初始化
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.kjsk_sk_selectbank_amount)).setText(amount);
		getShorMsg=(TextView) findViewById(R.id.kjsk_sk_selec_bank_add_getsimcode);
		//获取短信验证码
		getShorMsg.setOnClickListener(this);
		//输入短信验证码
		simcode=(EditText) findViewById(R.id.kjsk_sk_seletbank_simcode);
		findViewById(R.id.kjsk_sk_select_fk).setOnClickListener(this);
		//点击银行卡组件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int indext,
					long arg3) {
				// Records the chosen row on the adapter and copies that card into the fields used
				// by getOrder; notifyDataSetChanged then redraws the rows.
				adapter.indext=indext;
				//点击的时候证件号码
				cerNo=list.get(indext).certNo;
				payerName=list.get(indext).payerName;
				CVN2=list.get(indext).CVN2;
				expireYear=list.get(indext).expireYear;
				expireMonth=list.get(indext).expireMonth;
				// parseJSO stores the JSON "bankCardNo" in ebankCardNo, and it is sent back under
				// "bankCardNo".
				bankCardNo=list.get(indext).ebankCardNo;
				adapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		//获取短信验证码
		case R.id.kjsk_sk_selec_bank_add_getsimcode:
			//验证银行卡
			if(checkMsg()){
				//发送短信验证码
				//如果大于60秒就重新发送
				if(60<=(System.currentTimeMillis()-time)/1000){
					// Restarts the countdown only if 60 seconds have passed since the last start.
					// A second click 30 s later gives 30 < 60, so the countdown keeps running, but
					// a new order is still placed.
					Message msg= new Message();
					msg.what=99;
					msg.arg1=60;
					// Drops any pending tick so that two countdowns never run at once.
					handler.removeMessages(99);
					handler.sendMessage(msg);
					time=System.currentTimeMillis();
					getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg_select);
				}
				getShorMsg.setEnabled(false);
				//发送短线验证码
				getOrder();
			}else{
				Tools.showToast(UIKjskHaveCard.this, "请选择银行卡");
			}
			break;
		//付款
		case R.id.kjsk_sk_select_fk:
			//做相关的验证
			if(TextUtils.isEmpty(simcode.getText().toString()))
			{
				Tools.showToast(UIKjskHaveCard.this, "验证码不能为空");
			}else{
				// The pay request needs the order id from an earlier successful code request, not
				// only a typed code.
				if (!TextUtils.isEmpty(outOrderId)) {
					payOrder();
				}else{
					Tools.showToast(UIKjskHaveCard.this, "请获取验证码");
				}
				
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 对获取到的银行卡信息进行解析
	 * @param bankcardjso
	 */
	private void parseJSO(String bankcardjso){
	try {
		// Any malformed JSON, including a non-object element that makes the cast fail, ends in
		// PARSE_FAIL; missing keys become empty strings through optString.
		JSONArray jsonArray=new JSONArray(bankcardjso);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj=(JSONObject) jsonArray.opt(i);
			KjskBankCardVO bankCard=new KjskBankCardVO();
			bankCard.certNo=obj.optString("certNo");
			bankCard.CVN2=obj.optString("CVN2");
			bankCard.ebankCardNo=obj.optString("bankCardNo");
			bankCard.expireMonth=obj.optString("expireMonth");
			bankCard.expireYear=obj.optString("expireYear");
			bankCard.payerName=obj.optString("payerName");
			bankCard.bankCode=obj.optString("bankCode");
			list.add(bankCard);
		}
		// Sent only after the whole array is parsed, so the handler sees the complete list.
		UIHelper.sendMsgToHandler(handler, PARSE_SUCCESS);
	} catch (Exception e) {
		UIHelper.sendMsgToHandler(handler, PARSE_FAIL);
	}
	}

	/**
	 * 验证是否已选择银行卡
	 */
	private boolean checkMsg() {
		// Returns true only when a card has been tapped, judged by the fields that onItemClick
		// fills; errMsg is set but onClick shows its own toast.
		if (TextUtils.isEmpty(cerNo)) {
			errMsg = "请选择银行卡";
			return false;
		}
		if (TextUtils.isEmpty(payerName)) {
			errMsg = "请选择银行卡";
			return false;
		}
		if (TextUtils.isEmpty(payerName)) {
			errMsg = "请选择银行卡";
			return false;
		}

		return true;
	}
	/**
	 * 下单接口
	 */
private void getOrder() {
		// Posts the order to fastPayPlaceOrder on a background thread; the server is expected to
		// send the SMS code. A WSError goes to A.HANDLE_ERR, and any other failure goes to
		// SETORDER_FAIL.
		if(!Tools.isNetAvail(UIKjskHaveCard.this)){
			Tools.showToast(UIKjskHaveCard.this, getString(R.string.network_not_connected));
		}else{
			Tools.showDialog(UIKjskHaveCard.this);
			// When a request is already running, no second thread is started.
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String,String> pp=new HashMap<String,String>();
							pp.put("customerNo",AppContext.getCustomerNo());
	                        pp.put("payerMobNo", phoneNum);
	                        pp.put("certNo", cerNo);
	                        pp.put("payerName", payerName);
	                        pp.put("CVN2", CVN2);
	                        pp.put("expireYear", expireYear);
	                        pp.put("expireMonth", expireMonth);
	                        pp.put("bankCardNo", bankCardNo);
	                        pp.put("amount", amount);
	                        String bankjso=Caller.doPost1(pp, AppContext.getLtLoginKey(),AppConfig2.LEFU_CUSTOMERAPP+ "fastPay/fastPayPlaceOrder");
	                        //解析接口
	                        KjskSetOderResult setOderResult= 	LefuTMsgParser.parseKjskSetOderResult(bankjso);
	                        UIHelper.sendMsgToHandler(handler, SETORDER_SUCCESS, setOderResult);
						}catch (WSError e) {
							// 512: 网络错误
							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, SETORDER_FAIL);
						}
					}
				}.start();
			}
		}
	
}
	/**
	 *付款接口
	 */
	private void payOrder() {
		// Posts outOrderId and the typed code to fastPay. Every failure, WSError included, becomes
		// PAYRDER_FAIL, so A.HANDLE_ERR only comes from getOrder.
		if(!Tools.isNetAvail(UIKjskHaveCard.this)){
			Tools.showToast(UIKjskHaveCard.this, getString(R.string.network_not_connected));
		}else{
			Tools.showDialog(UIKjskHaveCard.this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String,String> pp=new HashMap<String,String>();
							pp.put("customerNo",AppContext.getCustomerNo());
	                        pp.put("outOrderId", outOrderId);
	                        pp.put("verifyCode", simcode.getText().toString());
	                        String bankjso=Caller.doPost1(pp, AppContext.getLtLoginKey(),AppConfig2.LEFU_CUSTOMERAPP+ "fastPay/fastPay");
	                        //解析接口
	                        KjfkPayResult setOderResult= 	LefuTMsgParser.parseKjfkPayResult(bankjso);
	                        UIHelper.sendMsgToHandler(handler, PAYRDER_SUCCESS, setOderResult);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, PAYRDER_FAIL);
						}
					}
				}.start();
			}
		}
	}
	/**
	 * Runs on the thread that created the activity, so all view updates and isSending resets
	 * happen here and not in the worker threads.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Shows the first card's payer name, then adds the footer before setAdapter so the
			// add-card row appears below the cards.
			case PARSE_SUCCESS:
				((TextView) findViewById(R.id.kjsk_sk_selectbank_name)).setText(list.get(0).payerName);
				adapter=new KjfkCardAdapter(UIKjskHaveCard.this, list, R.layout.kjfk_card_listitem);
				listview.addFooterView(layout);
				listview.setAdapter(adapter);
				break;
				//发送短信验证码成功
			case SETORDER_SUCCESS:
				isSending = false;
				Tools.closeDialog();
				KjskSetOderResult kjskSetOderResult=(KjskSetOderResult) msg.obj;
				// Constant-first equals handles a null handlerResult, which falls to the generic
				// E01 toast.
				if ("SUCCESS".equals(kjskSetOderResult.handlerResult)) {
					outOrderId=kjskSetOderResult.outOrderId;
					Tools.showToast(UIKjskHaveCard.this,"发送验证码成功");
				}else
				if ("FAILED".equals(kjskSetOderResult.handlerResult)) {
					  Tools.showToast(UIKjskHaveCard.this, kjskSetOderResult.errorMsg);
					}else{
						Tools.showToast(UIKjskHaveCard.this,"发送验证码失败E01");					
				     }
				break;
				//发送短信失败
			case SETORDER_FAIL:
				isSending = false;
				Tools.closeDialog();
				Tools.showToast(UIKjskHaveCard.this,"发送验证码失败");	
				break;
				//付款成功
			case PAYRDER_SUCCESS:
				isSending = false;
				Tools.closeDialog();
				KjfkPayResult kjfkPayResult=(KjfkPayResult) msg.obj;
				// Each of the three outcomes closes this screen, so a finished payment cannot be
				// paid again from here.
				if ("SUCCESS".equals(kjfkPayResult.handlerResult)) {
					Intent i = new Intent(UIKjskHaveCard.this, UIKjskSuccess.class);
					startActivity(i);
					finish();
				}else
				if ("FAILED".equals(kjfkPayResult.handlerResult)) {
					Intent i = new Intent(UIKjskHaveCard.this, UIKjskFail.class);
					i.putExtra("errcode", kjfkPayResult.responseMsg);
					i.putExtra("erromsg", kjfkPayResult.errorMsg);
					startActivity(i);
					finish();
				}
				else{
					Tools.showToast(UIKjskHaveCard.this, 	"付款失败E01");
					finish();
				}
				break;
				//付款失败
			case PAYRDER_FAIL:
				isSending = false;
				Tools.closeDialog();
				Tools.showToast(UIKjskHaveCard.this,	"付款失败");
				finish();
				break;
				// No adapter or footer is set, so the list stays empty.
				case PARSE_FAIL:
					break;
			//网络错误
			case A.HANDLE_ERR:
				isSending = false;
				Tools.closeDialog();
				WSError e = (WSError) msg.obj;
				// The error is checked twice, for code KJSK_SETORDER_FAILED and then
				// KJSK_PAY_FAILED. For any other code the common error display or toast can
				// therefore run twice.
				if(e.getErrCode()==A.KJSK_SETORDER_FAILED){
					UIHelper.commErrProcess(UIKjskHaveCard.this, e);
				} else if (!Tools.showCommonErr(UIKjskHaveCard.this, e)) {
					Tools.showToast(UIKjskHaveCard.this, e.getMessage());
				}
				if(e.getErrCode()==A.KJSK_PAY_FAILED){
					UIHelper.commErrProcess(UIKjskHaveCard.this, e);
				} else if (!Tools.showCommonErr(UIKjskHaveCard.this, e)) {
					Tools.showToast(UIKjskHaveCard.this, e.getMessage());
				}
				
				break;
			//验证码的处理
			case 99:
				// arg1 holds the seconds left; from 60, one message per second reaches 0 after 60
				// seconds, then the button is restored and enabled again.
				getShorMsg.setText(msg.arg1+"秒");
				if (msg.arg1<=0) {
					getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg);
					getShorMsg.setText("获取");
					getShorMsg.setEnabled(true);
				}else {
					// A fresh Message is needed because msg is recycled once handleMessage
					// returns.
					Message msg2=new Message();
					msg2.arg1=msg.arg1-1;
					msg.arg2 = 0;
					msg2.what=99;
					handler.sendMessageDelayed(msg2, 1000);
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes the screen on back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
