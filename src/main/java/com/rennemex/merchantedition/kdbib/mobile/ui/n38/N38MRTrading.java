/*
 * Runs one mobile recharge transaction for the N38 card device and shows its outcome. onCreate
 * starts it at once: after network and device checks, a 60-second countdown starts and a worker
 * thread builds an ISO 8583 request from AppContext values, encodes it, sends it through
 * BusinessMRImpl and decodes the reply. The activity is handed to the encoder and decoder as their
 * InteractWithPos, whose generateMacWithPos gets a MAC from the device by polling. Every result,
 * from the worker, the timer or the pre-checks, reaches the UI through the handler. The handler
 * clears isSending, stops the timer and swaps the sending layout for the result layout.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessMRImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

///手机充值交易界面（N38设备）
public class N38MRTrading extends Activity implements View.OnClickListener, InteractWithPos {
	/**
	 * These are the msg.what values the handler switches on. Any other value only clears isSending
	 * and stops the timer.
	 */
	private static final int TRADE_SUCCESS = 0;	
	private static final int TRADE_FAILED  = -1;	
	private ResponseTransBean responseTransBean;//200的数据
	/**
	 * Set before the worker starts and cleared only in the handler. It blocks a second start and
	 * makes the back key show a toast instead of closing the screen.
	 */
	private boolean isSending;//是否正在发送数据
	private RelativeLayout sjczSendingLayout;//充值中
	private RelativeLayout sjczResultLayout;//充值结果
	
	private RelativeLayout rl_sjcz;
	private TextView countDown;
	private ImageView imv_sjcz;
	private TextView sendingResult;
	private TextView tv_state;
	//倒计时
	private MyCountDown countDownTimer;
	/**
	 * mac keeps the value last returned by generateMacWithPos, and oldMac is written by the device
	 * callback. They persist across calls, so a callback value equal to the previous MAC is
	 * treated as not yet arrived.
	 */
	private String mac = null;
	private String oldMac = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_sending_layout);
		setupView();
		// The transaction starts as soon as the screen is created, with no user action.
		MRTrading();
	}
	private void setupView() {
		/**手机充值中**/
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		/**手机充值结果**/
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		
		/**充值结果**/
		rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
		countDown = (TextView) findViewById(R.id.second_change);
		sendingResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);  
	}
	private void MRTrading() {
		// Failures found before any thread starts still go through the handler, so the failed
		// screen and the isSending reset behave the same as for a failed send.
		if(MeTools.isNetAvail(this)){
			if(AppContext.posExist){//检测设备是否被拔出
				startMRTrading();
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
			}
		}else{
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
		}
	}
	private void startMRTrading() {
		if (!isSending) {
			// The countdown runs 60 seconds with one tick per second. Each tick updates the digit
			// and checks whether the device is still present.
			countDownTimer = new MyCountDown(60*1000, 1000);
			countDownTimer.start();
			// The flag is set before the thread starts, so a second call while a send is pending
			// is ignored.
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					try {
						trading();
					} catch (Exception e) {
						// trading catches Exception itself, so this is reached only when one of
						// its catch blocks throws.
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N17");
					}
				}
			}.start();
		}	
	}

	/**
	 * 交易进行处理
	 */
	private void trading() {
		// Runs on the worker thread. Each path through the try block and its catch blocks ends by
		// posting a failure or success message to the handler.
		try{
			UnionPayBean billRequestBean = new UnionPayBean();
			// When the stored PIN block equals this fixed value, entry mode 022 is used and no PIN
			// is set. Otherwise the request uses mode 021 and carries the PIN block and the
			// security control info.
			if("2020202020202020".equals(AppContext.pinBlock)){
				billRequestBean.setPosEntryModeCode("022");
			}else{
				billRequestBean.setPosEntryModeCode("021");
				billRequestBean.setPin(AppContext.pinBlock);
				billRequestBean.setSecurityControlInfo("2600000000000000");
			}
			// Amount, trace number, track 2, recharge id, phone number and batch come straight
			// from AppContext. This method does not check them.
			billRequestBean.setAmount(AppContext.amount);// 交易金额
			billRequestBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);//系统跟踪号
			billRequestBean.setPosConditionCode("00");
			String track2 = AppContext.track2Data;
			billRequestBean.setTrack2(track2);
			billRequestBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			billRequestBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			billRequestBean.setCardAcceptorId(AppContext.getStoreCode());
			billRequestBean.setAdditionalData48(AppContext.phonenumber);
			billRequestBean.setCurrencyCode("156");
			billRequestBean.setProcessCode("003000");
			billRequestBean.setMsgTypeCode("22");
			billRequestBean.setBatchNo(AppContext.batchNo);//批次号
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(billRequestBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);
			// The encoder receives this activity as its InteractWithPos. The bytes it returns
			// become the payload of the RequestTransBean.
			byte sendData[] = PosMessageEncoder.encoding(extendPayBean,this);
			MeA.i("sendData length:" + sendData.length);

			RequestTransBean request = new RequestTransBean();
			// The transport request carries the device id, login key, MAC key and operator code
			// beside the encoded message.
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(sendData);
			MeA.i("ccpb trading send..");
			BusinessMRImpl businessImpl = new BusinessMRImpl();
			// Blocks the worker thread until a reply arrives. A TimeOutException from here is
			// reported with the network error text.
			ResponseTransBean response = businessImpl.send(request);
			MeA.i("mobile recharge trading receive,responseTransBean.responseCode:"+response.responseCode);
			// The outer responseCode is the transport-level result; the inner ISO 8583 response
			// code is checked only when it is "00". A transport code other than 00, 01, 02 or 10
			// is reported with the other-code failure message.
			if ("00".equals(response.responseCode)) {
				UnionPayBean billResponseBean = PosMessageDecoder.decoding(response.msg8583,this);
				if ("00".equals(billResponseBean.responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				}else{
					// The inner code is turned into display text through mEMsgCodeMap, using the
					// recharge code type.
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.mEMsgCodeMap.getByCode(billResponseBean.getResponseCode(),CodeType.RCG));
				}
			}else if("01".equals(response.responseCode) || "02".equals(response.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}else if("10".equals(response.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		}catch(TimeOutException e){
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
		}catch(MacCheckException e){
			// errorType 1 shares its message with transport codes 01 and 02. Any other errorType
			// gets the 8583 MAC message.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			// The exception is logged with its stack trace, while the user sees only ":N18" inside
			// the failure text.
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N18");
		}
	}
	/**
	 * The handler is created during field setup on the main thread, so handleMessage runs on the
	 * UI thread. The worker and the timer change views only through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			// Clearing the flag first lets the back key close the screen again once any result is
			// in.
			isSending = false;
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			String sucMsg = "";
			switch (msg.what) {
			case TRADE_FAILED:
				// A null obj becomes an empty string, so the failure text does not show "null".
				sucMsg = (String) (msg.obj == null ? "" : msg.obj);
				tradeFailedStatus(sucMsg);
				break;
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 成功交易
	 */
	private void tradeSuccessStatus(){
		// Hides the progress layout and shows the result layout, using the success icon, text
		// colour and background.
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sendingResult.setText(R.string.sjcz_pay_result_ok);
		sendingResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}
	/**
	 * 交易失败
	 * @param message
	 */
	private void tradeFailedStatus(String message){
	    //充值失败
	    sjczSendingLayout.setVisibility(View.INVISIBLE);
	    sjczResultLayout.setVisibility(View.VISIBLE);
	    // The message is inserted into the cz_result_failed string. For example, ":N17" appears
	    // inside that template.
	    String content = getString(R.string.cz_result_failed,message);
	    imv_sjcz.setBackgroundResource(R.drawable.wrong);
	    sendingResult.setText(content);
	    tv_state.setVisibility(View.INVISIBLE);
	    sendingResult.setTextColor(getResources().getColor(R.color.black));
	    rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
	}
	
	/**
	 * 结果未确定，按充值中显示
	 */
	private void tradeFailedStatusCZZ(String message){
	    // Treats an unknown outcome as in progress. It keeps the success styling and colour, hides
	    // the icon and puts the caller's message in tv_state.
	    AppContext.DisplayDev("充值中...");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		if(TextUtils.isEmpty(message)){
			message = "";
		}
		sendingResult.setText(R.string.sjcz_pay_result_ok);
		imv_sjcz.setVisibility(View.GONE);
		tv_state.setText(message);
		sendingResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}
	
	
	
	/**
	 * 倒计时器
	 * @ClassName:MyCountDown
	 */
	class MyCountDown extends CountDownTimer{

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59400 ms left shows 59.
			long count = millisUntilFinished/1000;
			countDown.setText(""+count);
			// Only N38 devices are checked. The first device-out message cancels the timer through
			// the handler, so later ticks send no more.
			if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){//检测设备是否被拔出
				if(!AppContext.posExist){
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
				}
			}
		}
		
		@Override
		public void onFinish() {
			countDown.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// At the end of the countdown the screen changes only if responseTransBean holds a
			// non-empty code. Otherwise just "0" is shown.
			if(responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)){
				tradeFailedStatusCZZ("请致电客服查询最终状态");
			}
		}
	}
	
	
	/**
	 * 按钮点击处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Continue opens the recharge entry screen, resets the N38 device and closes this
			// screen.
			startActivity(new Intent(N38MRTrading.this, MobileRechargeScreen.class));
			cancelOperate();
			finish();
			break;
		case R.id.result_back:
			finish();
			break;
		}
	}
	private void cancelOperate(){
		// The reset result is only logged, and a failed reset does not stop the navigation.
		boolean isReseted = MeTools.resetDevice(MeDevizeType.N38);
		MeA.i("CCPBTrading device reset:"+isReseted);
	}
	/**控制物理键盘事件**/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen.
		if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
			return true;
		}
		if(KeyEvent.KEYCODE_BACK == keyCode){
			// While a send is pending, back shows a toast and the screen stays open. In both cases
			// the key is consumed.
			if(isSending){
				MeTools.showToast(N38MRTrading.this, getString(R.string.trading));
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	//通过刷卡设备计算MAC，轮询等待回调结果
	@Override
	public String generateMacWithPos(String data) {
		// Asks the device for a MAC over data, with 3 as the second argument. The answer arrives
		// through the listener on a callback, not as a return value.
		AppContext.deviceDao.getMACValue(data, 3, new EventListener.MacListener() {
                    @Override
                    public void isTimeout(boolean iscom) {
                        // Only a true timeout flag reports the device-out failure. The polling
                        // loop below still runs its course.
                        if(iscom){
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
                        }
                    }

					@Override
					public void getMacValue(String mac) {
						oldMac = mac;
						MeA.i("call back oldMac"+oldMac);
					}
				});
				// The loop polls up to 101 times, sleeping 200 ms each time, for about 20.2 s at
				// most. It stops early once oldMac is non-null and differs from the previous mac.
				// If no new value arrives, the previous mac is returned, which is null on the
				// first call.
				int i = 0;
				while(i<=100){
					try {
						Thread.sleep(200);
						MeA.i("sleep oldMac"+oldMac+",mac:"+mac);
						if(oldMac!=null && !oldMac.equals(mac)){
							mac = oldMac;
							break;
						}
						i++;
					} catch (InterruptedException e) {
						//被中断时不计次，继续等待
					}
				}
				MeA.i("generate mac: "+mac);
		return mac;
	}
	
	
	@Override
	protected void onDestroy() {
	    handler = null;
	    super.onDestroy();
	}
}
