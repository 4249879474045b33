/*
 * Lets the merchant type a payment amount, checks it, stores it in shared AppContext fields and
 * then opens UINfcPay. On creation it fetches merchant info on a background thread and posts the
 * parsed result or an error back to mHandler on the main thread, which then shows the merchant
 * name. On each resume it may refresh the device location, at most once every 30 minutes, and
 * saves coordinates and a region code into AppContext. AmountTextWatcher limits the field to
 * digits with up to two decimals by restoring the last accepted text held in amount.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.MainScreenResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.ui.UINfcPay;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NfcConsumeScreen extends Activity implements View.OnClickListener{
	private EditText inputAmount;
	/**
	 * Last text accepted by AmountTextWatcher, restored when an edit produces a value the pattern
	 * rejects; it starts empty, so a rejected first keystroke clears the field.
	 */
	private String amount = "";
	/**
	 * Set just before the request thread starts so a second loadData call returns without starting
	 * another request.
	 */
	private boolean isSending = false;
	private Spinner transFeeChoice;
	private Integer selectPisition;
	/**
	 * The listener this screen registered on the shared AppContext.locClient, kept so it can be
	 * unregistered before a new one is added and again in onDestroy.
	 */
	private BDLocationListener locListener;
	/**
	 * Built during activity construction on the main thread, so messages sent from the worker
	 * thread in loadData are handled here, where views may be changed.
	 */
	private Handler mHandler = new Handler()  {
		@Override 
		public void handleMessage(Message msg) {
			// The progress dialog opened in loadData is closed for both the result message and the
			// error message.
			MeTools.closeDialog();
			
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				WSError errRet = (WSError)msg.obj;
				
            	 MeA.i(errRet.getErrCode()+"----errcode");
   				// Error code 786 goes to UIHelper.commErrProcess; any other code first tries
   				// MeTools.showCommonErr and falls back to a toast of the error message when that
   				// returns false.
   				if(errRet.getErrCode()==786){
   					UIHelper.commErrProcess(NfcConsumeScreen.this , errRet);
   				}else{
   					if (!MeTools.showCommonErr(NfcConsumeScreen.this, errRet))
   						MeTools.showToast(NfcConsumeScreen.this, errRet.getMessage());
   				}
				break;
				
			// 773 is the what-code loadData uses to deliver a parsed MainScreenResult.
			case 773:
				MainScreenResult msr = (MainScreenResult)msg.obj;
				renderScreen(msr);
				break;
			}
		} 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_nfc_consume_layout);
		// setContentView must come first so findViewById here and later in renderScreen can
		// resolve the views.
		this.setupViews();
		this.loadData();
	}
	
	private void setupViews() {
		((TextView)findViewById(R.id.main_head_title)).setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		inputAmount=	(EditText) findViewById(R.id.consume_input_edit);
		inputAmount.addTextChangedListener(new AmountTextWatcher(inputAmount));
	}
	
	
	private void loadData() {
		// Without a network it returns before the dialog is shown or isSending is set.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			return;}
		if (isSending)
			return;
		MeTools.showDialog(this);
		isSending = true;
		// The HTTP call and the parsing run off the main thread; results come back only as
		// mHandler messages.
		new Thread() {
			@Override 
			public void run() {
				try {
					Map<String, Object> map = new HashMap <String, Object>();
					MeA.i(AppContext.getCustomerNo()+"=customerNo_search");
					MeA.e("AppContext.getJpushRegistionId()---------->"+AppContext.getJpushRegistionId());
					map.put("customerNo", AppContext.getCustomerNo());
					map.put("osType", "ANDROID");
					// pushId is sent only when a registration id is stored.
					if(!TextUtils.isEmpty(AppContext.getJpushRegistionId()))
						map.put("pushId", AppContext.getJpushRegistionId());
					MeA.i("subsearch");
					String url = MeA.LEFU_CUSTOMERAPP + "user/getindexinfo";
					String jsonStr = Caller.doPost1(map, AppContext.getLtLoginKey(), url);
					MeA.i("查询加载=="+jsonStr);
					MainScreenResult subData = LefuTMsgParser.parseMainScreenData(jsonStr);
					UIHelper.sendMsgToHandler(mHandler, 773, subData);
				}
				catch (WSError err) {
					UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, err);
				}
				 catch(Exception e) {
					MeA.e("final err,", e);
					WSError err = new WSError(MeA.FINAL_ERR);
					UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, err);
				}
			}
		}.start();	
		
	}
	
	/**
	 * A non-empty short name from the server is saved to AppContext and shown; otherwise the saved
	 * name is written back into msr and shown, so the label keeps the last known name.
	 */
	protected void renderScreen(MainScreenResult msr) {
		if (!TextUtils.isEmpty(msr.customerShortName)) {
			AppContext.setMerchantName(this, msr.customerShortName);
			((TextView)findViewById(R.id.consume_to_merchant)).setText(msr.customerShortName);
		}
		else {
			msr.customerShortName = AppContext.getMerchantName();
			((TextView)findViewById(R.id.consume_to_merchant)).setText(msr.customerShortName);
		}
	}


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// Payment starts only when GPS is on; otherwise the GPS dialog is shown and the amount
			// is not checked.
			if (MeTools.gpsIsOpen(this)) {
				startConsume();
			}
			else MeTools.showOpenGPSDialog(this);
			break;
			
		case R.id.main_head_back:
			finish();
			break;
		}
	}
	
	private void startConsume() {
		if (!checkMoney()) {
			return;
		}
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}
		// The raw text is kept for display and a formatted copy goes in AppContext.amount; the
		// amount travels through these shared fields, not through the Intent.
		AppContext.amountForShow = inputAmount.getText().toString();
		AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
		startActivity(new Intent(this, UINfcPay.class));
		// Finishing removes this screen from the back stack once the payment screen is open.
		finish();
		
	}
	
	/**
	 * Shakes the field and returns false for empty text, text ending in ".", a value equal to
	 * zero, or a leading zero not followed by "."; for example "05" and "0.00" are rejected and
	 * "0.5" is accepted.
	 */
	private boolean checkMoney(){
		if(TextUtils.isEmpty(inputAmount.getText().toString())){
			Animation shakeAnim =  AnimationUtils.loadAnimation(this,
					R.anim.shake);
			inputAmount.startAnimation(shakeAnim);
			return false;
			
		}else if(inputAmount.getText().toString().endsWith(".")){
			Animation shakeAnim =  AnimationUtils.loadAnimation(this,
					R.anim.shake);
			inputAmount.startAnimation(shakeAnim);
			return false;
		}else if(0==Double.parseDouble(inputAmount.getText().toString())){
			Animation shakeAnim =  AnimationUtils.loadAnimation(this,
					R.anim.shake);
			inputAmount.startAnimation(shakeAnim);
			return false;
		}else {
			
			if(inputAmount.getText().toString().startsWith("0")&&!inputAmount.getText().toString().startsWith("0.")){
				Animation shakeAnim =  AnimationUtils.loadAnimation(this,
						R.anim.shake);
				inputAmount.startAnimation(shakeAnim);
				return false;
			}
		}
		
		return true;
		
	}

	///金额设置
	private class AmountTextWatcher implements TextWatcher {
		private EditText et;
		public AmountTextWatcher(EditText et) {
			this.et = et;
		}
		/**
		 * Matches one or more digits, optionally followed by a dot or by a dot and one or two
		 * digits: "12", "12.", "12.3" and "12.34" match, while "12.345", ".5" and "1.2.3" do not.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		private Pattern p = Pattern.compile(regEx);
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Empty text is allowed and leaves amount unchanged, so a later rejected edit restores
			// the last non-empty value.
			if(TextUtils.isEmpty(s))
				return;
			Matcher m = p.matcher(s.toString());
			if (m.find()){}
			else {
				if ("0.00".equals(s.toString())) {
					et.setText("0.0");
					et.setSelection(3);
					return;
				}
				else {
					// Rejected text is replaced by the last accepted value with the cursor at its
					// end; this setText calls onTextChanged again with text that passes.
					et.setText(amount);
					et.setSelection(amount.length());
				}
				return;
			}
			// Only reached when the text matches the pattern.
			amount = s.toString();
		}
	}
	
	
	@Override
	protected void onPause() {
		// Closes the dialog so it doesn't stay open over a paused activity.
		MeTools.closeDialog();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate; needLocate decides whether
		// a fix is taken.
		beginLoc();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Detaches this screen's listener from the shared client so its results no longer reach a
		// destroyed activity.
		if (AppContext.locClient != null && locListener != null)
			AppContext.locClient.unRegisterLocationListener(locListener);
		super.onDestroy();
	}
	
	private void beginLoc() {
		if (needLocate()) {
			locate();
		}
	}
	
	private void locate() {
    	try {
    		// The client is created once and kept in AppContext, so it outlives this activity and
    		// is reused on later calls.
    		if (AppContext.locClient == null)
    			AppContext.locClient = new LocationClient(AppContext.appContext);
    		if (AppContext.locClient != null) {
                // Any listener this screen registered earlier is removed first, so repeated
                // resumes leave only one listener from it.
                if (locListener != null)
                	AppContext.locClient.unRegisterLocationListener(locListener);
                locListener = new BDLocationListener(){  
                	//实现BDLocationListener接口,BDLocationListener为结果监听接口， 异步获取定位结果  
                		@Override  
                		public void onReceiveLocation(BDLocation location){  
                			// Result format is "T" + latitude + "|" + longitude to five decimals;
                			// for example 39.9 and 116.4 give "T39.90000|116.40000".
                			String latlon = "";	//采用T作为标识
                			//保留小数点后五位
                			if (location.getLatitude() != 0 && location.getLongitude() !=0) {
                				latlon = "T" + String.format("%.5f", location.getLatitude()) + "|" +
    		                		String.format("%.5f", location.getLongitude());
                				MeA.i("## latitude,lontitude: " + latlon);
                				AppContext.setLocateData(NfcConsumeScreen.this, latlon);
                				// This stored time is what needLocate compares against to throttle
                				// later fixes.
                				AppContext.setLastLocateTime(NfcConsumeScreen.this);
                    			//根据location.getCity()查找城市编码
                				if (location.getCity() != null && !TextUtils.isEmpty(location.getCity().trim().toString()))
                					seekCityCode(location.getCity().trim().toString());
                			}
                			else {
                				AppContext.clearLastLocateTime(NfcConsumeScreen.this);
                				AppContext.setLocateData(NfcConsumeScreen.this, "");
                			}
                			// The client is stopped after the first result, so each locate call
                			// serves a single update.
                			if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
                				MeA.i("## locClient.stop..");
                				AppContext.locClient.stop();
                			}
                		}
                };
                AppContext.locClient.registerLocationListener(locListener);
                
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式  
                option.setCoorType("gcj02"); //返回的定位结果坐标类型为gcj02  
                option.setScanSpan(1); //设置发起定位请求的间隔时间  
                option.setIsNeedAddress(true); //返回的定位结果包含地址信息  
                option.setAddrType("all"); // 返回的定位结果包含地址信息  
                
                AppContext.locClient.setLocOption(option);  
    			AppContext.locClient.start();
			}
	    	} catch (Exception e) {
	    		MeA.e("## locate SDK err", e);
	    	}
    }
	 
	/**
	 * Names starting with one of four fixed prefixes get hard-coded codes, one code when the
	 * trimmed name equals the prefix plus "市" and another for any other name with that prefix; all
	 * other names are looked up as keys in the GB2312-encoded asset city_json3.txt.
	 */
	private void seekCityCode(String cityName) {
		if (TextUtils.isEmpty(cityName))
			return;
		System.out.println("==============++++++++++++++++++++++++==============="+cityName);
		if (cityName.startsWith("北京")) {
			if(cityName.trim().equals("北京市")){
				AppContext.setLocateCity(this, "1101");
			}else {
				AppContext.setLocateCity(this, "1102");
			}
			return ;
		} else
			if (cityName.startsWith("天津")) {
				if(cityName.trim().equals("天津市")){
					AppContext.setLocateCity(this, "1201");
				}else{
					AppContext.setLocateCity(this, "1202");
				}  
			return ;
		} else
			if (cityName.startsWith("重庆")) {
				if(cityName.trim().equals("重庆市")){
					AppContext.setLocateCity(this, "5001");
				}else{
					AppContext.setLocateCity(this, "5002");
				}
			return ;
		} else
			if (cityName.startsWith("上海")) {
				if(cityName.trim().equals("上海市")){
					AppContext.setLocateCity(this, "3101");
				}else{
					AppContext.setLocateCity(this, "3102");
				}
			return ;
		}else{
			try{
				// The asset is read into a buffer sized by available(); JSONObject.getString
				// throws when the name is not a key, and the empty catch then leaves the saved
				// city unchanged.
				InputStream is= getAssets().open("city_json3.txt");
				int lenght=is.available();
				byte [] buffer=new byte[lenght];
			    is.read(buffer);
				is.close();
				String result=new String(buffer,"GB2312");
				JSONObject jsonObjectFirst = new JSONObject(result);
				String  cityCode	=  jsonObjectFirst.getString(cityName.trim());
				AppContext.setLocateCity(this, TextUtils.isEmpty(cityCode) ? "" : cityCode);
			}catch (Exception e) {
				
			}
		}
		
	}
	
	/**
	 * True when no time is saved or when at least 30 whole minutes have passed since the saved
	 * "yyyy-MM-dd HH:mm:ss" time; saved 10:00:00 and now 10:29:59 gives 29 after integer division
	 * and no locate, while 10:30:00 gives 30 and a locate. A time that fails to parse returns
	 * false.
	 */
	private boolean needLocate() {
		String lastTime = AppContext.getLastLocateTime();
		MeA.i("## loc lastTime:" + lastTime);
		if ("".equals(lastTime)) {
			MeA.i("## no send time saved! locating..");
			return true;
		}
		try {
			SimpleDateFormat originFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date orignalDate = originFmt.parse(lastTime);
			Date now = new Date();
			
			long minutes = (now.getTime() - orignalDate.getTime()) / (1000 * 60);	
			if (minutes >= 30) {
				MeA.i("## minutes >= 30! locating..");
				return true;
			}
			else {
				MeA.i("## minutes < 30! ignore..");
				return false;
			}
		} catch (ParseException e) {
			MeA.e("calcute locate time err", e);
			return false;
		}
	}
}
