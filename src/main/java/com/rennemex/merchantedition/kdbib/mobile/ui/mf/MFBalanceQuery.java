/*
 * Runs a bank-card balance inquiry as an Android screen. On create it checks the network and the
 * card reader link, starts a 60-second countdown and sends the request on a worker thread.
 * requestTrxPurchase builds an ISO 8583 message from card data held in AppContext and passes
 * itself to the encoder as InteractWithPos, whose generateMacWithPos asks the reader for a MAC.
 * Every outcome travels back as a code through the handler, which clears the sending flag and
 * shows either the balance page or a failure view. For IC cards the reply code is also handed back
 * to the reader SDK, and the back key stays blocked while sending is true.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessBSImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MFBalanceQuery extends Activity implements InteractWithPos,View.OnClickListener{
	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;
	private MyCountDown mc;
	private TextView countDown;
	private TextView transactionResult;
	private Button resultBack;
	
	/**
	 * Message codes posted to the handler from worker threads; TRADE_AFTER_FAILED is posted only
	 * by the IC-card post-processing in processIcCard.
	 */
	private static final int TRADE_FAILED = -1;
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private String cardBalance;
	private String responseCode;
	private String oldMac=null;
	private String mac=null;
	/**
	 * Stays true from the start of the request until the handler receives any message, and makes
	 * onKeyDown refuse the back key meanwhile.
	 */
	private boolean sending = true;
	private Handler handler=new Handler (){
		@Override
		public void handleMessage(Message msg) {
			// Any result code, including a failure, ends the sending state, so the back key works
			// again.
			sending=false;
			
			switch (msg.what) {
			case TRADE_FAILED:
				// A failure posted without text becomes an empty string, so the toString call
				// below never sees null.
				msg.obj = msg.obj == null ? "" : (String)msg.obj;
				tradeFailedProcess(msg.obj.toString());
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
                break;
            case TIME_OUT:
				tradeFailedProcess(getString(R.string.balance_out));
				break;
            // Goes straight to tradeFailedStatus rather than tradeFailedProcess, so a reader error
            // after the reply does not cancel the timer again or call processIcCard a second time.
            case TRADE_AFTER_FAILED:	
            	msg.obj = msg.obj == null ? "" : (String)msg.obj;
				tradeFailedStatus(msg.obj.toString());
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
                break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
                break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.me_balance_query);
		setupView();
		startBusiness();
	}
	/**
	 * 加载组建的id
	 */
	private void setupView(){
		balancingLayout=(RelativeLayout)findViewById(R.id.balance_ing_layout);
		balanceResultLayout=(RelativeLayout)findViewById(R.id.balance_result_layout);
		countDown=(TextView)findViewById(R.id.second_change);
		transactionResult=(TextView)findViewById(R.id.transaction_result);
		resultBack=(Button)findViewById(R.id.result_back);
		// The return button on the failure layout goes back to the navigation screen with the tool
		// page selected.
		resultBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(MFBalanceQuery.this,MeUINavi.class);
				AppContext.mEWhichPage=MeNaviPage.TOOL;
				startActivity(i);
				finish();
				
			}
		});
	}
	
	private void startBusiness(){
		// The network is checked before the reader link; if either is missing, the failure view is
		// shown at once and no countdown or thread is started.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.TY)) {
				mc=new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				// 发起交易
				new Thread() {
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// Catches anything that escapes requestTrxPurchase's own handlers and
							// reports it as a failure tagged ":E27".
							UIHelper.sendMsgToHandler(handler,
									TRADE_FAILED,
									":E27");
						}
					}
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	/**
	 * 发起交易
	 */
	public void requestTrxPurchase() {
		UnionPayBean bean = new UnionPayBean();
		// 设置交易类型 后6位余额查询310000
		bean.setProcessCode("310000");
		// The entry mode code depends on the card type and on whether the pin block equals the
		// all-F literal; a PIN and security control info are attached only when it differs.
		if("MAGNETIC_CARD".equals(AppContext.cardType))//磁条卡
		{
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				bean.setPosEntryModeCode("022");
			}else{
				bean.setPosEntryModeCode("021");
				bean.setPin(AppContext.pinBlock);
				bean.setSecurityControlInfo("2000000000000000");
			}
		}else if("IC_CARD".equals(AppContext.cardType))
		{	
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				bean.setPosEntryModeCode("052");
			}else{
				bean.setPosEntryModeCode("051");
				bean.setPosPinCaptureCode("12");
				bean.setPin(AppContext.pinBlock);	
				bean.setSecurityControlInfo("2000000000000000");
			}
			// PAN, expiry, card sequence number and field 55 data are set only for IC cards;
			// magnetic cards rely on track 2, which is set for both types below.
			bean.setPan(AppContext.debitCardNoField2);
			bean.setDateExpiration(AppContext.validity);
			bean.setCardSequenceNumber(AppContext.panSerial);
			bean.setICSystemRelated(AppContext.field55);
			bean.setNetMngInfoCode("000");
			bean.setTerminalAbility("5");
			bean.setCardConditionCode("0");
		}
		bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		bean.setPosConditionCode("00");
		// 设置二磁道
		bean.setTrack2(AppContext.track2Data);
		// 设置终端号
		bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		// 设置商户号
		bean.setCardAcceptorId(AppContext.getStoreCode());
		// 货币类型
		bean.setCurrencyCode("156");
		bean.setMsgTypeCode("01");
		// 批次
		bean.setBatchNo(AppContext.batchNo);
		// 设置操作员号
		bean.setOperator("01 ");
		// 设置交易类型
		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(bean);
		extendPayBean.setTransType(TransType.BALANCE);
		try {
			// 报文编码
			byte[] msg = PosMessageEncoder.encoding(extendPayBean,this);
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getDevUniqueID();
			requestBean.loginKey = AppContext.getLoginKey();
			requestBean.macKey = AppContext.getMacKey();
			requestBean.operatorCode = AppContext.getOperatorCode();
			requestBean.setData(msg);
			// Blocking network call, which is why this method runs on the worker thread started in
			// startBusiness.
			ResponseTransBean resBean = new BusinessBSImpl().send(requestBean);
			// An outer code of "00" means the transport succeeded, and only then is the 8583 reply
			// decoded. "10" means timeout, and both "01" and "02" are reported as a phone MAC
			// failure. Any other outer code is reported as a generic failure.
			if ("00".equals(resBean.responseCode)) {
				byte[] resxml = resBean.msg8583;
				// The inner 8583 response code is kept in a field because processIcCard later
				// passes it to the reader.
				UnionPayBean unionBean = PosMessageDecoder.decoding(resxml,this);
				responseCode = unionBean.getResponseCode();
				if ("00".equals(responseCode)) {
					cardBalance = formatBalance(unionBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A non-"00" inner code is turned into a display message through the
					// message-code map for the balance category.
					String resMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,resMsg);
				}
			}else if("10".equals(resBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			}else if("01".equals(resBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));//手机MAC校验失败
			}else if("02".equals(resBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));//手机MAC校验失败
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		}catch(TimeOutException f){
			MeA.e(
					"Trading failed-2", f);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException f) {
			MeA.e(
				"Trading failed-2", f);
			// errorType 1 is reported as a phone MAC failure; every other type is reported as an
			// 8583 MAC failure.
			if(1==f.errorType)
			{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}
			else
			{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch(Exception e) {
			MeA.e(
					"Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}
	
	/**
	 * Stops the countdown so onFinish cannot replace the result page with a timeout message.
	 */
	private void tradeSuccessProcess(){
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeSuccessStatus();
	}
	/**
	 * sdk处理
	 */
	private void processIcCard() {
		// Runs on its own thread so the SDK call does not block the main thread that called
		// tradeSuccessProcess or tradeFailedProcess.
		new Thread() {
			public void run() {
				try {
					PBOCOnlineData data = new PBOCOnlineData();
					data.setAuthRespCode(responseCode);
					data.setOnlineData(AppContext.field55);
					MeA.i("undo trading, responseCode:"+responseCode);
					// The inner response code and the IC data from field 55 are handed back to the
					// reader; an SDK error arrives through onError and is shown as a failure with
					// its error number appended.
					AppContext.mfapi.MfonlineDataProcess(data, new PBOCOnlineDataProcessListener() {

						@Override
						public void onError(int arg0, String arg1) {
							MeA.i("arg1=========:"+arg1);
							UIHelper.sendMsgToHandler(handler,
									TRADE_AFTER_FAILED,
									getString(R.string.error_call_dev,
											":E30#")+arg0);
						}

						@Override
						public void onPBOCOnlineDataProcess(
								OnlineDataProcessResult arg0) {
							// The success callback only logs, so the page already shown stays
							// unchanged.
							MeA.i("cdsccsa");

						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(
							R.string.error_call_dev, ":E31"));
					MeA.e("onlineDataProcess error:",
							e);
				}
			};
		}.start();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void tradeSuccessStatus() {
		// Replaces the whole layout with the result page, then fills in the balance, the current
		// local time and the masked card number.
		setContentView(R.layout.me_balance_query_result);
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(getString(R.string.yecx_result_title));
		TextView balanceText=(TextView) findViewById(R.id.balance);
		balanceText.setText(cardBalance);
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
		TextView balancetime=(TextView)findViewById(R.id.balance_time);
		balancetime.setText(dateFormat.format(new Date()));
		TextView cardNoText=(TextView)findViewById(R.id.balance_cardno);
		cardNoText.setText(AppContext.debitCardNoForShow);
	    findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
	    findViewById(R.id.main_head_back).setOnClickListener(this);
	    findViewById(R.id.balance_return).setOnClickListener(this);
	}
	
	/**
	 * Takes the last 12 characters as an amount in cents; for example "...000000012345" yields
	 * "000000012345", and 12345/100 is shown as "￥123.45". A shorter string makes substring throw,
	 * and the generic catch in requestTrxPurchase then reports the other-code failure.
	 */
	private String formatBalance(String balance){
		String cardBalance= balance.substring(balance.length()-12, balance.length());
		return "￥"+String.format("%.2f", Double.parseDouble(cardBalance)/100);
	}
	
	/**
	 * Same ordering as tradeSuccessProcess: stop the timer, notify the reader for IC cards, then
	 * show the failure view.
	 */
	private void tradeFailedProcess(String msg){
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeFailedStatus(msg);
	}
	
	@Override
	public String generateMacWithPos(String data) {
		// Appends 16 zero hex digits to the data before converting it to bytes; the reader answers
		// asynchronously, and its result is stored as ASCII text in oldMac.
		AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(data+"0000000000000000"), new CalcMacListener() {
						
						@Override
						public void onError(int arg0, String arg1) {
							
						}
						
						@Override
						public void onCalcMacSucc(byte[] arg0) {
							try {
								oldMac=new String(arg0,"US-ASCII");
							} catch (UnsupportedEncodingException e) {
							};
						}
					});
				// 轮询等待设备回调返回新的MAC
				int i = 0;
				// Polls every 200 ms for up to 101 rounds, about 20 seconds, and accepts oldMac
				// only once it is set and differs from the previously returned mac. If nothing new
				// arrives in that time, the previous mac value is returned.
				while (i <= 100) {
					try {
						Thread.sleep(200);
						if (oldMac != null) {
							if (!oldMac.equals(mac)) {
								mac = oldMac;
								break;
							}
						}
						i++;
					} catch (InterruptedException e) {
					}
				}
		return mac;
	}
	
	private void tradeFailedStatus(String failedReason){
		// Re-inflates the query layout and calls setupView again, because the success page may
		// have replaced the views these fields point to.
		setContentView(R.layout.me_balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		String resultText=getResources().getString(R.string.balance_failed,failedReason);
		transactionResult.setText(resultText);
		transactionResult.setTextColor(this.getResources().getColor(R.color.black));
	}
	
	class MyCountDown extends CountDownTimer{
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
        @Override
        public void onTick(long l) {
            // Shows whole seconds remaining; for example 59,999 ms left is displayed as "59".
            countDown.setText(l/1000 + "");
        }

        @Override
        public void onFinish() {
        	// After the full 60 seconds with no result, the failure view shows an operation
        	// timeout with the network-error text.
        	countDown.setText("0");
			if(mc!=null){
				mc.cancel();
			}
			//交易超时
			tradeFailedStatus(MFBalanceQuery.this.getString(R.string.error_operator_timeout,
					MFBalanceQuery.this.getString(R.string.error_net)));
        }
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
		case R.id.balance_return:
			Intent intent = new Intent(this,MeUINavi.class);
			AppContext.mEWhichPage=MeNaviPage.TOOL;
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request is in flight, the back key only shows a toast; otherwise it returns
			// to the tool page, and in both cases the key is consumed.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this,MeUINavi.class);
				AppContext.mEWhichPage=MeNaviPage.TOOL;
				startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		handler=null;
		super.onDestroy();
	}
}
