/*
 * Runs one card purchase from start to result screen. On create, it checks the network and the
 * card-reader link, starts a 60-second countdown, and sends an ISO 8583 purchase, built from the
 * card data held in AppContext, on a background thread. The thread only posts result codes to the
 * handler, which runs on the main thread and picks the next step. On approval, an IC card first
 * finishes second authorization with the device, and then the signature screen opens; on failure,
 * the error views are shown. The encoder and decoder are given this activity as their
 * InteractWithPos. The sending flag is shared by the worker thread, the handler, the countdown and
 * the back key.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 刷卡消费交易
 */
public class LsySTTrading extends Activity implements View.OnClickListener, InteractWithPos{

	private TextView second;
	private TextView secondLabel;
	private TextView tradeTitle;
	private TextView failLabel;
	private TextView failReason;
	private TextView countDownLabel;
	private RelativeLayout contentRL;
	private Button swipeContinue;
	private ImageView transactionResult;
	private ImageView contact;
	
	/**
	 * These are the message codes that background threads and device callbacks post to the
	 * handler. TRADE_FAILED also starts device cleanup, while TRADE_AFTER_FAILED only shows the
	 * failure text carried in msg.obj.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600; 
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int START_SIGN = 300;
	
	/**
	 * Holds "99" until a host reply is decoded. After that it holds the host's answer code, which
	 * startSecondPBOC passes on to the device.
	 */
	private String responseCode = "99";
	/**
	 * True while the request is in flight. The back key and the countdown's onFinish read it; the
	 * handler and tradeFailedStatus clear it.
	 */
	private boolean sending = true;
	private String ICSystemRelated;
	private String dateSettlement;
	private String retrievalReferenceNumber;
	private String field55ForSign;
	private String TCvalue;
	private MyCountDown mc;
	/**
	 * mac is the value generateMacWithPos last returned. oldMac is what the device callback last
	 * wrote. The polling loop compares the two to spot a fresh MAC.
	 */
	private String mac = null;
	private String oldMac = null;

	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Every message stops the countdown first, so a later tick or finish cannot overwrite
			// the result screen.
			sending = false;	
				if (mc!=null) {
					mc.cancel();
				}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TRADE_FAILED:
				// There is no break here. After starting IC cleanup, control falls into
				// TRADE_AFTER_FAILED to show the text in msg.obj, and a null obj shows an empty
				// reason.
				tradeFailedProcess();
			case TRADE_AFTER_FAILED:
				String msgStr1 = msg.obj==null?"":(String)msg.obj;
				tradeFailedStatus(msgStr1);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(
						R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness();
	}



	private void startBusiness() {
		// Without a network, the error is shown at once, and neither the countdown nor the worker
		// thread is started.
		if (!MeTools.isNetAvail(this)) {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}else{
			if(MeTools.checkBtLink(MeDevizeType.C821)){
				// 60000 ms with 1000 ms ticks, so the seconds label counts down from about 59 to
				// 0.
				mc = new MyCountDown(60000,1000);
				mc.start();
				sending = true;
				// The network call runs off the UI thread. Any exception that escapes
				// sendTradeData is reported as TRADE_FAILED with ":E45".
				new Thread(){
					public void run() {
						try{
							sendTradeData();
						}catch(Exception e){
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
						}				
					};
				}.start();
			}else{
				tradeFailedStatus(getString(R.string.device_out));
			}
		}
	}

	private void sendTradeData(){

		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean tpdu = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);

		tpdu.setProcessCode("000000");
		tpdu.setAmount(AppContext.amount);
		tpdu.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// The entry mode depends on the card type and on whether pinBlock is sixteen F characters.
		// A magnetic card gets "022" or "021", and an IC card gets "052" or "051". Only the
		// "21"/"51" branches carry the PIN and security control info, and any other card type sets
		// no entry mode.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){			
				tpdu.setPosEntryModeCode("022");
			}else{
				tpdu.setPosEntryModeCode("021");
				tpdu.setPin(AppContext.pinBlock);
				tpdu.setSecurityControlInfo("2000000000000000");
			}
		}else if("IC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){			
				tpdu.setPosEntryModeCode("052");
			}else{
				tpdu.setPosEntryModeCode("051");
				tpdu.setPosPinCaptureCode("12");
				tpdu.setPin(AppContext.pinBlock);
				tpdu.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards send the PAN, expiry, card sequence number and the chip's field 55
			// data.
			tpdu.setPan(AppContext.debitCardNoField2);
			tpdu.setDateExpiration(AppContext.validity);
			tpdu.setCardSequenceNumber(AppContext.panSerial);
			tpdu.setICSystemRelated(AppContext.field55);
			tpdu.setNetMngInfoCode("000");
			tpdu.setTerminalAbility("5");
			tpdu.setCardConditionCode("0");
		}
		tpdu.setPosConditionCode("00");
		tpdu.setTrack2(AppContext.track2Data);
		tpdu.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
		tpdu.setCardAcceptorId(AppContext.getLsyStoreCode());
		tpdu.setCurrencyCode("156");

		tpdu.setMsgTypeCode("22");
		tpdu.setBatchNo(AppContext.batchNo);
		tpdu.setOperator("01 ");
		tpdu.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(tpdu);

		try {		
			// Encoding receives this activity as its InteractWithPos. generateMacWithPos blocks
			// for up to about 20 seconds, so this work must stay off the UI thread.
			byte[] transData = PosMessageEncoder.encoding(extendPayBean,this);

			RequestTransBean queryRequest = new RequestTransBean();

			queryRequest.field5 = AppContext.getDevUniqueID();
			queryRequest.loginKey = AppContext.getLoginKey();
			queryRequest.macKey = AppContext.getMacKey();
			queryRequest.operatorCode = AppContext.getOperatorCode();
			BusinessInterface<ResponseTransBean, RequestTransBean> business = new LsyBusinessIshuaAPITransImpl();
			queryRequest.setData(transData, AppContext.extOrderNo, "B02|LSY");
			MeA.i("AppContext.extOrderNo--------->"+AppContext.extOrderNo);
			
			// timeTrace first holds the start time and then the elapsed milliseconds. For example,
			// a start of 1000 and an end of 1350 leave 350.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean response = business.send(queryRequest);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

			// There are two levels of result. response.responseCode is the platform's answer; "01"
			// and "02" map to the phone MAC error and anything else to a generic error. Only on
			// "00" is the 8583 reply decoded and its own host code checked.
			if("00".equals(response.responseCode)){
				UnionPayBean aftertpdu = PosMessageDecoder.decoding(response.msg8583,this);
				responseCode = aftertpdu.responseCode;
				
				ICSystemRelated = aftertpdu.ICSystemRelated;
				if ("00".equals(responseCode)) {	
					// Once the host approves, the purchase amount values in AppContext are
					// cleared.
					AppContext.amount = "";
					AppContext.amountForShow = "";
					dateSettlement = aftertpdu.getDateSettlement();
					// A missing settlement date or reference number is replaced with a fixed
					// default, so uniqueSrc and the intent extras are never built from null.
					dateSettlement=dateSettlement==null?"1111":dateSettlement;
					AppContext.externalId=aftertpdu.getRetrievalReferenceNumber();
					AppContext.externalId=AppContext.externalId==null?"203671381757":AppContext.externalId;
					retrievalReferenceNumber=AppContext.externalId;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				}else {
					// For a declined purchase, the host code is turned into text through the code
					// map and sent as the message object.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,CodeType.TRANS);
					MeA.i("debug-98 errorMsg:"+errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errorMsg);
				}
			}else if("01".equals(response.responseCode)|| 
					"02".equals(response.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			}else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}	
		}catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}

	}

	private void tradeSuccessProcess() {
		// IC cards must finish second authorization on the device before signing, while magnetic
		// cards go straight to the signature screen.
		if("IC_CARD".equals(AppContext.cardType)){
			startSecondPBOC();
		}else{
			beginSignProcess();
		}
	}

	private void startSecondPBOC() {
		// The device gets the host answer code and the IC data from the reply. Each callback
		// reports only by posting to the handler and never touches views directly.
		AppContext.controller.secondPBOC(MeTools.getBytes(responseCode), MeTools.toByteArray(ICSystemRelated), new MPOSControllerCallback(){
			@Override
			public void onSecondPbocSuc(byte[] TCValue) {
				// With no TC value, the purchase ends in failure and no signature screen opens.
				if(TCValue == null){
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F531") +
							getString(R.string.error_conform_order));
				}else{
					LsySTTrading.this.TCvalue = ISO8583Utile.bytesToHexString(TCValue);
					MeA.i("PBOC二次授权结果："+LsySTTrading.this.TCvalue);
					// makeSignIC55 runs twice on the same TCvalue: once for this screen's field
					// and once for AppContext.
					field55ForSign = makeSignIC55();
					AppContext.field55ForSign=makeSignIC55();
					AppContext.controller.endPBOC(0,new MPOSControllerCallback() {
						@Override
						public void onEndPBOCSuc() {
							MeA.i("emv end..");
							MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
							UIHelper.sendMsgToHandler(handler, START_SIGN);	
						}
						@Override
						public void onError(int arg0, String arg1) {
							MeA.i("二次授权结束err："+arg0+arg1);
							MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, 
									getString(R.string.error_call_dev, ":F53") + AppContext.mEMsgCodeMap.getByCode(Integer.valueOf(arg0),CodeType.ST));
						}
					});		
				}
			}
			@Override
			public void onError(int arg0, String arg1) {
				// On a second-authorization error, TCvalue is not set on this path. So
				// makeSignIC55 returns "" unless an earlier success set it, and beginSignProcess
				// then falls back to AppContext.field55.
				field55ForSign = makeSignIC55();
				MeA.i("c821-----ic卡55域签名信息！-----error----"+field55ForSign);
				AppContext.controller.endPBOC(0,new MPOSControllerCallback() {
					@Override
					public void onEndPBOCSuc() {
						MeA.i("emv end..");
						MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
						UIHelper.sendMsgToHandler(handler, START_SIGN);	
					}
					@Override
					public void onError(int arg0, String arg1) {
						MeA.i("二次授权结束err："+arg0+arg1);
						MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
						// On this path, an endPBOC error still leads to the signature screen; on
						// the success path, the same error ends in failure.
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				});	
			}
		});
	}

	private void beginSignProcess() {	
		AppContext.updateOrders = true;
		Intent ints=new Intent(LsySTTrading.this,LsySTSign.class);
		if("IC_CARD".equals(AppContext.cardType)){
			// An empty sign string falls back to the field 55 data that was sent in the request.
			if(TextUtils.isEmpty(field55ForSign)){
				ints.putExtra("field55ForSign", AppContext.field55);
			}else{
				ints.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc joins the settlement date with retrievalReferenceNumber, which is set from
		// the approved reply.
		ints.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
		ints.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if(mc!=null){
			mc.cancel();
		}
		startActivity(ints);
		// Finishing here means leaving the signature screen does not return to this screen.
		finish();
	}

	private void tradeFailedProcess() {

		// For IC cards, ending the chip session runs on its own thread. Success only updates the
		// device display, while failure replaces the shown reason through TRADE_AFTER_FAILED. For
		// magnetic cards this method does nothing.
		new Thread(){

			@Override
			public void run() {
				try {
					if("IC_CARD".equals(AppContext.cardType)){
						AppContext.controller.endPBOC(0,new MPOSControllerCallback() {
							@Override
							public void onEndPBOCSuc() {
								MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
							}
							@Override
							public void onError(int arg0, String arg1) {
								UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, 
										getString(R.string.error_call_dev, ":F521")+arg0);
							}
						});
					}
				} catch (final Exception e) {
					MeA.e("onlineDataProcess error:",e);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, 
							getString(R.string.error_call_dev, ":F51"));
				}
			}

		}.start();

	}

	/**
	 * Builds a hex TLV string from the TC value with a fixed tag order: 9F26, 95, 4F, 5F34, 9B,
	 * 9F36, 82, 9F37, 50. A missing tag is still written, with length 00. Most tags use a fixed
	 * length byte whatever their value length. A null TCvalue or any exception yields "".
	 */
	private String makeSignIC55() {
		String field55ValueForSign = "";
		StringBuilder field55ValueForSignSb = new StringBuilder();
		try {
			if(TCvalue == null){
				return "";
			}
			Map<String , TlvModel> nodeMap = TlvTools.builderTlvMap(TCvalue);
			TlvModel node = nodeMap.get("9F26");
			if(node != null){
				field55ValueForSignSb.append("9F2608");  
				field55ValueForSignSb.append( node.getValue());
			}else{
				field55ValueForSignSb.append("9F2600");
			}
			node = nodeMap.get("95");
			if(node != null){
				field55ValueForSignSb.append("9505");
				field55ValueForSignSb.append(node.getValue());
			}else{
				field55ValueForSignSb.append("9500");
			}
			node = nodeMap.get("4F");
			if(node != null){
				String AID = node.getValue();
				// The AID string's bytes are hex-encoded, and the hex text length becomes the
				// length byte. For example, a value "A000" gives 4 bytes, 8 hex characters, and
				// length "08".
				String hexAID = ISO8583Utile.bytesToHexString(AID.getBytes());
				String length = Integer.toHexString(hexAID.length()).toUpperCase();
				String aidLength = ISO8583Utile.StringFillLeftZero(length, 2);
				field55ValueForSignSb.append("4F");
				field55ValueForSignSb.append(aidLength);
				field55ValueForSignSb.append(hexAID);
			}else{
				field55ValueForSignSb.append("4F00");
			}
			node = nodeMap.get("5F34");
			String value = node == null ? null : node.getValue();  
			if(value != null){							
				field55ValueForSignSb.append("5F3402");
				// The card sequence number is left-padded to four characters, so "1" becomes
				// "0001".
				value = ISO8583Utile.StringFillLeftZero(value,4);
				field55ValueForSignSb.append(value);			
			}else{
				field55ValueForSignSb.append("5F3400");
			}
			node = nodeMap.get("9B");
			value = node == null ? null : node.getValue();//交易状态信息
			if(value != null){							
				field55ValueForSignSb.append("9B02");
				field55ValueForSignSb.append(value);
			}else{
				field55ValueForSignSb.append("9B00");
			}
			node = nodeMap.get("9F36");
			if(node != null){							
				field55ValueForSignSb.append("9F3602");
				field55ValueForSignSb.append(node.getValue());
			}else{
				field55ValueForSignSb.append("9F3600");
			}
			node = nodeMap.get("82");
			if(node != null){							
				field55ValueForSignSb.append("8202");
				field55ValueForSignSb.append(node.getValue());
			}else{
				field55ValueForSignSb.append("8200");
			}
			node = nodeMap.get("9F37");
			if(node != null){							
				field55ValueForSignSb.append("9F3704");
				field55ValueForSignSb.append(node.getValue());
			}else{
				field55ValueForSignSb.append("9F3700");
			}
			node = nodeMap.get("50");
			if(node != null){	
				String value1 = node.getValue();
				// The length is half the hex character count, rounded up. For example, 7
				// characters give 4 ("04") and 16 give 8 ("08").
				int length = value1.length() % 2 == 0 ? value1.length() / 2 : value1.length() / 2 + 1;
				String labelLength =ISO8583Utile.StringFillLeftZero(Integer.toHexString(length).toUpperCase(), 2);
				field55ValueForSignSb.append("50");
				field55ValueForSignSb.append(labelLength);
				field55ValueForSignSb.append(value1);
			}else{
				field55ValueForSignSb.append("5000");
			}
			field55ValueForSign = field55ValueForSignSb.toString();
		} catch (Exception e) {
			field55ValueForSign = "";
			MeA.e("TC value error data:" + TCvalue);
		}
		MeA.i("field55 for sign:"+field55ValueForSign);
		return field55ValueForSign;
	}

	/**
	 * Decides whether base-station data is due and stores the current time as the last send time
	 * whenever it answers true. The saved time is split on a space into a day part and an HH:mm:ss
	 * part. An empty value or a different day sends at once. On the same day, a previous send
	 * after 18:00 never resends. A previous send after 12:00 resends only after 18:00, and one
	 * after 06:00 resends only after 12:00. For example, a previous send at 13:00:00 with the time
	 * now 19:00:00 returns true, but at 17:00:00 it returns false.
	 */
	private boolean needSendBaseStationInfo() {
		String sendTime = AppContext.getLastLocateTime();

		MeA.i("field63 sendTime:"+sendTime);
		if("".equals(sendTime)){
			AppContext.setLastLocateTime(LsySTTrading.this);
			MeA.i("no send time saved! sending..");
			return true;
		}
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.US);		
		String nowday = formatter.format(new Date());	
		String preday = sendTime.split(" ")[0];
		if(!nowday.equals(preday)){
			AppContext.setLastLocateTime(LsySTTrading.this);
			MeA.i("no current day! sending..");
			return true;
		}
		formatter = new SimpleDateFormat ("HH:mm:ss", Locale.US);	

		Date preTime = null;
		Date nowTime = null;
		Date sixPmTime = null;
		Date noonTime = null;
		Date sixAmTime = null;

		try {
			preTime = formatter.parse(sendTime.split(" ")[1]);
			nowTime = formatter.parse(formatter.format(new Date()));
			sixPmTime = formatter.parse("18:00:00");
			noonTime = formatter.parse("12:00:00");
			sixAmTime = formatter.parse("06:00:00");
		} catch (ParseException e) {
			MeA.e("Trading-6", e);
		}

		// Date.compareTo returns -1 when the receiver is earlier, so this reads as "preTime is
		// after 18:00".
		if(sixPmTime.compareTo(preTime) == -1){
			MeA.i("send time > 18:00!");
			return false;
		}
		if(noonTime.compareTo(preTime) == -1){
			if(sixPmTime.compareTo(nowTime) == -1){
				AppContext.setLastLocateTime(LsySTTrading.this);
				MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
				return true;
			}else{
				MeA.i("send time 12:00 - 18:00 and now time < 18:00");
				return false;
			}
		}else if(sixAmTime.compareTo(preTime) == -1){
			if(noonTime.compareTo(nowTime) == -1){
				AppContext.setLastLocateTime(LsySTTrading.this);
				MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
				return true;
			}else{
				MeA.i("send time 06:00 - 12:00 and now time < 12:00");
				return false;
			}
		}
		return false;
	}

	@Override
	public String generateMacWithPos(String preMac) {
		byte[] data = StringUtil.hexStr2Bytes(preMac);
		AppContext.controller.calMac(0, data, new MPOSControllerCallback(){

			@Override
			public void onCalMACSuc(byte[] mac) {
				try {
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {

				}
				MeA.i("get mac:"+oldMac);
			}

			@Override
			public void onError(int arg0, String arg1) {
				MeA.i("计算mac失败:"+arg0+","+arg1);
			}

		});

		// wait up to about 20 seconds for the device to return a new MAC
		int time = 0;
		while(time <= 100){
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac"+oldMac+",mac:"+mac); 
				// oldMac keeps the value from the previous call, so only a value that differs from
				// mac ends the wait.
				if(oldMac != null && !oldMac.equals(mac)){
					mac = oldMac;
					break;
				}
				time++;
			} catch (InterruptedException e) {
			}
		}
		MeA.i("generate mac: "+mac);
		return mac;
	}

	/**
	 * Touches views, so it must run on the main thread. Clearing sending here also lets the back
	 * key leave the screen.
	 */
	private void tradeFailedStatus(String msg) {
		AppContext.updateOrders = true;
		sending = false;
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		contact.setVisibility(View.VISIBLE);
		failReason.setText(msg);
	}

	private void setupView() {
		contentRL=(RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		contact = (ImageView)findViewById(R.id.contact);
		countDownLabel = (TextView)findViewById(R.id.count_down);
		second = (TextView)findViewById(R.id.second);
		secondLabel = (TextView)findViewById(R.id.secondLabel);
		swipeContinue = (Button)findViewById(R.id.swipe_continue);
		failLabel = (TextView)findViewById(R.id.fail_label);
		failReason = (TextView)findViewById(R.id.fail_reason);

		contact.setOnClickListener(this);
		swipeContinue.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact:
			new ContactDialog(LsySTTrading.this,R.style.check_device_dialog).show();
			break;
		case R.id.swipe_continue:
			// Continuing returns to the UILeShouYin screen and closes this one.
			startActivity(new Intent(LsySTTrading.this,UILeShouYin.class));
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are consumed here, so they have no effect on this screen.
		if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode){
			return true;
		}
		if(KeyEvent.KEYCODE_VOLUME_UP == keyCode){
			return true;
		}

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While the request is in flight, back only shows a toast and the screen stays open.
			if (sending) {
				MeTools.showToast(LsySTTrading.this, getString(R.string.trading));
			} else {
				startActivity(new Intent(LsySTTrading.this,UILeShouYin.class));
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 59400 ms remaining shows as 59.
			long secondLong = millisUntilFinished/1000;
			second.setText(""+secondLong);
		}

		@Override
		public void onFinish() {
			// Runs when the 60 seconds end without any handler message having cancelled the timer
			// first.
			second.setText("0");
			if(mc!=null){
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if(sending){
				return;
			}
			tradeFailedStatus(getString(
					R.string.error_operator_timeout, getString(R.string.error_net)));
		}

	}
	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}


}
