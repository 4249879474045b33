/*
 * Runs one card sale from this screen. A worker thread builds an ISO 8583 purchase from the card,
 * PIN and amount held in AppContext, sends it to the host and posts the outcome as a message code
 * to mytradingHandler, which drives the screen on the main thread. On approval the flow moves to
 * LsyTYSign; for IC cards the reader first processes the host's chip reply. A failure shows the
 * error panel and, for IC cards, passes the response code to the reader, while a C1 or C2 reply
 * pauses the sale and opens TransCardHolderVerify, whose result restarts a verification exchange
 * through continueTrade and sendVerifyData. A 60-second countdown and the sending flag decide the
 * timeout text and whether back may leave, and generateMacWithPos, part of the InteractWithPos
 * role passed to the encoder and decoder, gets a MAC from the reader by polling a field its
 * callback fills.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.annotation.SuppressLint;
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

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.TransCardHolderVerify;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Passes itself as the InteractWithPos argument to PosMessageEncoder and PosMessageDecoder, so
 * both work with this activity's reader access.
 */
public class LsyTYTrading extends Activity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Message codes posted by the worker threads, the reader callbacks and onActivityResult;
	 * handleMessage turns each into one UI step on the main thread.
	 */
	private static final int TIME_OUT = -200;
	private static final int TRADE_PAUSE = 50;
	private static final int START_SIGN = 300;
	private static final int TRADE_CONTINUE = 60;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private RelativeLayout contentRL;
	private TextView second, tradeTitle, countDownLabel, failLabel, failReason,
			secondLabel;
	private ImageView transactionResult;
	private Button swipeContinue;
	private String dateSettlement;
	private String retrievalReferenceNumber;
	
	private String ICSystemRelated;
	/**
	 * Starts at "99" and is replaced only when a host reply is decoded, so an IC failure before
	 * that hands "99" to the reader in tradeFailedProcess.
	 */
	private String responseCode = "99";
	private String TCvalue;
	private String field55ForSign;
	/**
	 * True while a host exchange may still answer; it blocks the back key and stops
	 * MyCountDown.onFinish from showing the timeout panel. Every handled message sets it false.
	 */
	private boolean sending = true;

	private MyCountDown myCountDown;
	/**
	 * oldMac is written by the reader's MAC callback and mac keeps the value last returned, so
	 * generateMacWithPos can tell a new result from the previous one.
	 */
	private String mac = null;
	private String oldMac = null;

	/**
	 * Holds the amount, trace data and cardholder answers carried between a paused sale, the
	 * verification page and sendVerifyData.
	 */
	private DataContainer dataContainer = new DataContainer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness();
		// The container is replaced after the worker thread has started, yet before any pause can
		// use it: the handler runs on this main thread, so no posted message is handled until
		// onCreate returns.
		dataContainer = new DataContainer();
	}

	/**
	 * Checks the network and the reader link, then starts the countdown and the host exchange on a
	 * background thread; if either check fails the error panel is shown at once and nothing is
	 * sent.
	 */
	private void startBusiness() {
		// 检测网络情况
		if (MeTools.isNetAvail(this)) {
			// 检测通信状态
			if (MeTools.checkBtLink(MeDevizeType.TY)) {
				// 60 s limit with a 1 s tick for the on-screen countdown. When it ends while the
				// worker thread still waits for the host, the screen waits with it.
				myCountDown = new MyCountDown(60 * 1000, 1000);
				myCountDown.start();
				// Set before the thread starts so that the back key is already blocked when the
				// request goes out.
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// sendTradeData catches its own exceptions inside its try, so this
							// catch mainly covers failures while the request bean is being filled.
							UIHelper.sendMsgToHandler(mytradingHandler,
									TRADE_FAILED,
											":E45");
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

	private String transErrCode;

	/**
	 * Builds the purchase request, sends it synchronously on the calling worker thread, and turns
	 * the two levels of response codes into exactly one handler message per call.
	 */
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		// 数据域填充
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// Entry mode depends on card type and on whether the PIN block equals the all-F value:
		// swiped cards get 022 without PIN or 021 with it, inserted cards 052 or 051, and only the
		// PIN cases set the PIN and security control info.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 刷卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {// 插卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only inserted cards send the PAN, expiry, card sequence number and the chip data
			// collected in AppContext.field55.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// 报文封包
			byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
			// 网络请求发送
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			BusinessInterface<ResponseTransBean, RequestTransBean> businessTrans = new LsyBusinessIshuaAPITransImpl();

			// Unlike sendVerifyData, the purchase also carries AppContext.extOrderNo and a fixed
			// tag, and is sent through LsyBusinessIshuaAPITransImpl.
			requestTransBean.setData(msg8583,AppContext.extOrderNo,"B02|LSY");
			
			// timeTrace holds the start time here and, after send returns, the elapsed
			// milliseconds of the exchange.
			AppContext.timeTrace = System.currentTimeMillis();
			printLog(requestTransBean);
			ResponseTransBean responseTransBean = businessTrans
					.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;
			MeA.i("返回码-responseTransBean.responseCode----"
					+ responseTransBean.responseCode);
			// The outer code is the transport result; only "00" carries a message to decode, and
			// the inner ISO response code then chooses approval, pause or failure.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				MeA.i("返回码-resBean.responseCode----" + responseCode);
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					AppContext.TXisNeedrf = true;
					// The shared amount is cleared only on approval, so a declined or paused sale
					// leaves it in AppContext.
					AppContext.amount = "";
					AppContext.amountForShow = "";
					dateSettlement = resBean.getDateSettlement();
					// A missing settlement date becomes "1111" and a missing reference number a
					// fixed default, so the uniqueSrc built in beginSignProcess is never null.
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					AppContext.externalId = resBean.getRetrievalReferenceNumber();
					AppContext.externalId = (AppContext.externalId == null ?
							 "203671381757" : AppContext.externalId );
					retrievalReferenceNumber = AppContext.externalId;
					UIHelper.sendMsgToHandler(mytradingHandler, TRADE_SUCCESS);
				} else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {
					UIHelper.sendMsgToHandler(mytradingHandler, TRADE_PAUSE,
							resBean);

				} else if (TextUtils.isEmpty(resBean.errMsg)) {
					transErrCode = responseCode;
					String errRetMsg = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
							errRetMsg);

				} else {
					transErrCode = MeTools
							.convertHexToString(resBean.errMsg);
					String errMsg = AppContext.transErrMsgMap
							.get(transErrCode);
					if (TextUtils.isEmpty(errMsg)) {
						String errRetMsg = AppContext.mEMsgCodeMap.getByCode(
								responseCode, CodeType.TRANS);
						errMsg = errRetMsg;
					}
					MeA.e("transErrCode---" + transErrCode);
					UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
							errMsg);
				}

			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(mytradingHandler, TIME_OUT);

		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			// errorType 1 is reported as a phone-side MAC failure, any other value as a message
			// MAC failure.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(mytradingHandler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(mytradingHandler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Logs the batch, store, terminal, trace number and amount from AppContext for the request
	 * being sent.
	 */
	private void printLog(RequestTransBean requestTransBean) {
		StringBuffer transLog = new StringBuffer();
		transLog.append(" .batchNo " + AppContext.batchNo);
		transLog.append(" .getStoreCode " + AppContext.getStoreCode());
		transLog.append(" .getTerminalCode " + AppContext.getTerminalCode());
		transLog.append(" .systemTrackingNumber "
				+ AppContext.systemTrackingNumber);
		transLog.append(" .amount " + AppContext.amount);
		MeA.i(transLog.toString());
	}

	/**
	 * Marks orders for refresh and opens LsyTYSign with the reference data; for IC cards it sends
	 * the signing chip data, falling back to AppContext.field55 when makeSignIC55 gave nothing or
	 * was never run.
	 */
	private void beginSignProcess() {
		AppContext.updateOrders = true;
		Intent signIntent = new Intent(this, LsyTYSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			if(TextUtils.isEmpty(field55ForSign)){
				signIntent.putExtra("field55ForSign",AppContext.field55);
			} else {
				signIntent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc joins settlement date and reference number; with no settlement date in the
		// reply it begins with "1111".
		signIntent.putExtra("uniqueSrc", dateSettlement
				+ retrievalReferenceNumber);
		signIntent.putExtra("retrievalReferenceNumber",
				retrievalReferenceNumber);
		// The countdown is cancelled before this screen finishes so its ticks do not touch views
		// of a closed activity.
		if(myCountDown != null){
			myCountDown.cancel();
		}
		startActivity(signIntent);
		finish();
	}

	/**
	 * IC cards must let the reader finish the chip transaction with the host reply before signing,
	 * so that work runs on a new thread; swiped cards go straight to signing.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData PBOCOnlineData = new PBOCOnlineData();
						PBOCOnlineData.setAuthRespCode(responseCode);
						PBOCOnlineData.setOnlineData(ICSystemRelated);
						onlineProcessSucc(PBOCOnlineData);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(
								mytradingHandler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48")
										+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else {
			beginSignProcess();
		}
	}

	/**
	 * Shows the failure at once on the calling thread; for IC cards the reader is also told the
	 * response code on a separate thread, and only a reader error changes the panel again through
	 * TRADE_AFTER_FAILED.
	 */
	private void tradeFailedProcess(final String errMsg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData PBOCOnlineData = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:" + responseCode);
						PBOCOnlineData.setAuthRespCode(responseCode);
						AppContext.lfMposApi.TYMposOnlineDataProcess(
								PBOCOnlineData,
								new PBOCOnlineDataProcessListener() {

									@Override
									public void onError(int errCode, String errmsg) {
										MeA.i("arg1++++++==" + errmsg);
										UIHelper.sendMsgToHandler(
												mytradingHandler,
												TRADE_AFTER_FAILED,
												getString(
														R.string.error_call_dev,
														":E50#")
														+ errCode
														+ getString(R.string.error_conform_order));
									}

									// A successful reader report needs no further step because the
									// error panel is already shown.
									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult result) {
									}
								});
					} catch (Exception e) {
						MeA.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(
								mytradingHandler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E51")
										+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		sending = false;
		tradeFailedStatus(errMsg);
		if(myCountDown != null){
			myCountDown.cancel();
		}
	}

	/**
	 * Every outcome posts START_SIGN, so signing starts even when the reader reports an error;
	 * only when the reader returns chip data is the signing field 55 built from it and the chip
	 * session stopped before signing.
	 */
	private void onlineProcessSucc(PBOCOnlineData PBOCOnlineData) {
		AppContext.lfMposApi.TYMposOnlineDataProcess(PBOCOnlineData,
				new PBOCOnlineDataProcessListener() {

					@Override
					public void onError(int errCode, String errMsg) {
						UIHelper.sendMsgToHandler(mytradingHandler, START_SIGN);
					}

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult result) {
						byte[] dataTC = result.getICCardData();
						if (dataTC == null) {
							UIHelper.sendMsgToHandler(mytradingHandler,
									START_SIGN);
						} else {
							// TCvalue keeps the reader's chip data as hex so makeSignIC55 can
							// parse it as TLV.
							TCvalue = ISO8583Utile.bytesToHexString(dataTC);
							field55ForSign = makeSignIC55();
							AppContext.lfMposApi
									.TYMposPBOCStop(new PBOCStopListener() {
										@Override
										public void onError(int errCode,
												String errMsg) {
											UIHelper.sendMsgToHandler(
													mytradingHandler,
													START_SIGN);
										}

										@Override
										public void onPBOCStopSuccess() {
											UIHelper.sendMsgToHandler(
													mytradingHandler,
													START_SIGN);
										}
									});
						}
					}
				});
	}

	/**
	 * Rebuilds a TLV hex string from the tags in TCvalue in a fixed order: 9F26, 95, 4F, 5F34, 9B,
	 * 9F36, 82, 9F37, 50. Each tag is written with a fixed or computed length, and a missing tag
	 * is written with length "00".
	 */
	private String makeSignIC55() {
		String muckString = "";
		try {
			StringBuilder muckSB = new StringBuilder();
			Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);
			
			// Fixed length bytes follow the tag, for example "9F2608" then the stored value; the
			// value is appended as stored and its length is not checked.
			TlvModel model9F26 = map.get("9F26");//应用密文
			if(model9F26 !=null){
				muckSB.append("9F2608");
				muckSB.append(model9F26.getValue());
			}else{
				muckSB.append("9F2600");
			}
			TlvModel model95 = map.get("95");//终端验证结果
			if(model95 !=null){
				muckSB.append("9505");
				muckSB.append(model95.getValue());
			}else{
				muckSB.append("9500");
			}
			
			// The 4F value is hex-encoded from its string bytes and its length is the character
			// count of that hex in hex; a value "A0" becomes "4130", length 4, written as "04"
			// after StringFillLeftZero with width 2.
			TlvModel model4F = map.get("4F");//应用ID
			if(model4F !=null){
				String value = ISO8583Utile.bytesToHexString(model4F.getValue().getBytes());
				String length_4f = ISO8583Utile.StringFillLeftZero(Integer.toHexString(value.length()).toUpperCase(), 2);
				muckSB.append("4F");
				muckSB.append(length_4f);
				muckSB.append(value);
			}else{
				muckSB.append("4F00");
			}
			
			// The 5F34 value goes through StringFillLeftZero with width 4 after the fixed "5F3402"
			// header.
			String model5F34 = map.get("5F34") == null ? null : map.get("5F34").getValue();//应用主账号序列号
			if(model5F34 !=null){
				muckSB.append("5F3402");
				muckSB.append(ISO8583Utile.StringFillLeftZero(model5F34,4));
			}else{
				muckSB.append("5F3400");
			}
			
			String model9B = map.get("9B") == null ? null : map.get("9B").getValue();//交易状态信息(TSI)
			if(model9B !=null){
				muckSB.append("9B02");
				muckSB.append(model9B);
			}else{
				muckSB.append("9B00");
			}
			
			TlvModel model9F36 = map.get("9F36");//交易计数器
			if(model9F36 !=null){
				muckSB.append("9F3602");
				muckSB.append(model9F36.getValue());
			}else{
				muckSB.append("9F3600");
			}
			
			TlvModel model82 = map.get("82");//应用交互特征
			if(model82 !=null){
				muckSB.append("8202");
				muckSB.append(model82.getValue());
			}else{
				muckSB.append("8200");
			}
			
			TlvModel model9F37 = map.get("9F37");//不可预知数
			if(model9F37 !=null){
				muckSB.append("9F3704");
				muckSB.append(model9F37.getValue());
			}else{
				muckSB.append("9F3700");
			}
			
			TlvModel model50 = map.get("50");//应用标签
			if(model50 !=null){
				String value = model50.getValue();
				int length_50 = value.length();
				// The 50 length is half the hex character count rounded up: 15 characters give
				// 15/2+1 = 8, Integer.toHexString gives "8", and StringFillLeftZero with width 2
				// applies.
				String length_50Hex = ISO8583Utile.StringFillLeftZero(Integer.toHexString((length_50%2==0)?(length_50/2):(length_50/2+1)).toUpperCase(), 2);
				muckSB.append("50");
				muckSB.append(length_50Hex);
				muckSB.append(value);
			}else{
				muckSB.append("5000");
			}
			muckString = muckSB.toString();
		} catch (Exception e) {
			// Any parse failure yields an empty string, which makes beginSignProcess send
			// AppContext.field55 instead.
			muckString = "";
			MeA.e("TC value error data", e);
		}
		MeA.i("field55 for sign length:" + muckString.length());
		return muckString;
	}

	/**
	 * Decides whether location data is due and records the current time through setLastLocateTime
	 * whenever it answers true. It answers true when no time is stored or the stored day differs
	 * from today; on the same day the 06:00, 12:00 and 18:00 boundaries decide.
	 */
	private boolean needSendBaseStationInfo() {
		boolean need = false;
		String lastLocateTime = AppContext.getLastLocateTime();
		if ("".equals(lastLocateTime)) {
			need = true;
			AppContext.setLastLocateTime(this);
			return need;
		} else {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US);
			String currentDate = df.format(new Date());
			// The stored value is read as a date, one space, then a time, matching the yyyy-MM-dd
			// and HH:mm:ss patterns used here.
			String lastLocateDate = lastLocateTime.split(" ")[0];
			if (!currentDate.equals(lastLocateDate)) {
				need = true;
				AppContext.setLastLocateTime(this);
				return need;
			} else {
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",
						Locale.US);
				String lastLocateTimeStr = lastLocateTime.split(" ")[1];
				String currentTimeStr = timeFormat.format(new Date());

				Date lastLocateTimeDt = null;
				Date currentTimeDt = null;
				Date sixHHtime = null;
				Date twelveHHtime = null;
				Date eighteenHHtime = null;
				try {
					lastLocateTimeDt = timeFormat.parse(lastLocateTimeStr);
					currentTimeDt = timeFormat.parse(currentTimeStr);
					eighteenHHtime = timeFormat.parse("18:00:00");
					twelveHHtime = timeFormat.parse("12:00:00");
					sixHHtime = timeFormat.parse("06:00:00");
				} catch (ParseException e) {
					MeA.e("Trading-6", e);
				}

				// Date.compareTo returns -1 when the boundary is earlier, so this branch means the
				// last fix was after 18:00 and nothing more is needed that day.
				if (eighteenHHtime.compareTo(lastLocateTimeDt) == -1) {
					need = false;
					return need;
				} else if (twelveHHtime.compareTo(lastLocateTimeDt) == -1) {
					if (eighteenHHtime.compareTo(currentTimeDt) == -1) {
						need = true;
						AppContext.setLastLocateTime(this);
						return need;
					} else {
						need = false;
						return need;
					}
				} else if (sixHHtime.compareTo(lastLocateTimeDt) == -1) {
					if (twelveHHtime.compareTo(currentTimeDt) == -1) {
						need = true;
						AppContext.setLastLocateTime(this);
						return need;
					} else {
						need = false;
						return need;
					}
				} else {
					need = false;
					return need;
				}
			}
		}
	}

	// 蓝牙Mac
	@Override
	public String generateMacWithPos(String data) {
		// The hex data gets sixteen '0' characters appended, which is eight zero bytes after
		// conversion, and the reader computes the MAC asynchronously; this method blocks its
		// thread until the callback fills oldMac.
		AppContext.lfMposApi.TYMposCalculateMac(
				MeTools.hexString2ByteArray(data + "0000000000000000"),
				new CalcMacListener() {

					@Override
					public void onError(int errCode, String errMsg) {
					}

					@Override
					public void onCalcMacSucc(byte[] macBytes) {
						try {
							// The MAC bytes are read as ASCII text, so the result is the string
							// the reader produced, not a hex dump of raw bytes.
							oldMac = new String(macBytes, "US-ASCII");
						} catch (UnsupportedEncodingException e1) {
						}
					}
				});

		// 轮询等待设备回调；被中断时不计入次数
		for (int i = 0; i <= 100;) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	@SuppressLint("HandlerLeak")
	private Handler mytradingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message ends the sending state, so after a result, pause or error the back key
			// works again and the countdown's end shows the timeout panel.
			sending = false;
			switch (msg.what) {
			// A paused sale stops the countdown, copies the reply's trace data into dataContainer,
			// then opens the verification page.
			case TRADE_PAUSE:
					tradePause();
					UnionPayBean unionPayBean = (UnionPayBean) msg.obj;
					remeberData(unionPayBean);
					startInputData(unionPayBean);
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;

			case TRADE_FAILED:
				String errorMsg1 = "";
				// A null message object becomes an empty string, which tradeFailedStatus replaces
				// with text built from transErrCode.
				if (msg.obj == null) {
					errorMsg1 = "";
				} else {
					errorMsg1 = (String) msg.obj;
				}
				tradeFailedProcess(errorMsg1);
				break;
			// Failures reported after the reader step only update the panel, with no second call
			// to the reader.
			case TRADE_AFTER_FAILED:
				String errorMsg2 = "";
				if (msg.obj == null) {
					errorMsg2 = "";
				} else {
					errorMsg2 = (String) msg.obj;
				}
				tradeFailedStatus(errorMsg2);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_CONTINUE:
				// Only when msg.arg1 is 1024 does the flow request a new verification code;
				// otherwise it resends the verification data.
				if (msg.arg1 == 1024) {
					reReqVerifyCode();
				} else {
					continueTrade();
				}
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Switches the screen to the error panel; an empty message becomes "交易失败 ：" plus transErrCode,
	 * or the server error text when no code is known, so a code "51" shows "交易失败 ：51".
	 */
	private void tradeFailedStatus(String errorMsg1) {
		if (TextUtils.isEmpty(errorMsg1)) {
			if (TextUtils.isEmpty(transErrCode)) {
				errorMsg1 = "交易失败 ：server err";
			} else {
				errorMsg1 = "交易失败 ：" + transErrCode;
			}
		}
		AppContext.updateOrders = true;
		sending = false;
		if (myCountDown != null) {
			myCountDown.cancel();
		}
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
		failReason.setText(errorMsg1);
	}

	/**
	 * Stops the countdown and zeroes the seconds display while the cardholder fills the
	 * verification page.
	 */
	private void tradePause() {
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if(myCountDown != null){
			myCountDown.cancel();
		}
	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		swipeContinue.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, UILeShouYin.class));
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
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, ConsumeScreen.class);
					startActivity(intent);
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (144 == requestCode) {
			if (256 == resultCode) {
				// On page 2 only the check code is taken; any other page supplies CVV2, expiry, ID
				// card number and phone number.
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_CONTINUE);
			} else if (1280 == resultCode) {
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
						getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_CONTINUE,
						1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies amount, batch, reference and trace number from the paused reply, and sets processCode
	 * to "000909" on every pause, so a value set before is replaced here.
	 */
	private void remeberData(UnionPayBean unionPayBean) {
		dataContainer.amount = unionPayBean.amount;
		dataContainer.batchNo = unionPayBean.batchNo;
		dataContainer.retrievalReferenceNumber = unionPayBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = unionPayBean.systemsTraceAuditNumber;
		// Keeps the card expiry only when AppContext has one, leaving any value already in the
		// container otherwise.
		dataContainer.processCode = "000909";
		if(!TextUtils.isEmpty(AppContext.validity)){
			dataContainer.setValidDate(AppContext.validity);
		}
	}

	/**
	 * Adjusts dataContainer by the response code that caused the pause, then opens the
	 * verification page; a rejected key fails the sale and the page is not opened.
	 */
	private void startInputData(UnionPayBean unionPayBean) {
		// 根据返回状态码中使数据重置
		if ("C1".equals(responseCode)) {
			// C1 clears the collected field-51 data so the cardholder enters it afresh.
			dataContainer.reset51Data();
		}
		if ("C2".equals(responseCode)) {
			String cardholderIDCheck = unionPayBean.getCardholderIDCheck();
			// C2 needs pushInResetKey to accept the reply's cardholder check data; on success the
			// next send uses "000809" with an empty check code.
			if (dataContainer.pushInResetKey(cardholderIDCheck)) {
				dataContainer.processCode = "000809";
				dataContainer.setCheckCode("");
			} else {
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
						":E67");
				return;
			}
		} else if ("C3".equals(responseCode)) {
			String cardholderIDCheck = unionPayBean.getCardholderIDCheck();
			if (!dataContainer.pushInResetKey(cardholderIDCheck)) {
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
						":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			dataContainer.setCheckCode("");
		}
		// Opens the verification input page for result, and the reply arrives through
		// onActivityResult with request code 144.
		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);
	}

	/**
	 * 重新请求验证（上送170809交易）
	 */
	private void reReqVerifyCode() {
		dataContainer.processCode = "170809";
		continueTrade();
	}

	/**
	 * 设置CV2继续交易
	 */
	private void continueTrade() {
		// 检测网络情况
		if (MeTools.isNetAvail(this)) {
			// 检测通信状态
			if (MeTools.checkBtLink(MeDevizeType.TY)) {
				myCountDown = new MyCountDown(60 * 1000, 1000);
				myCountDown.start();

				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendVerifyData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(mytradingHandler,
									TRADE_FAILED, ":E68");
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
	 * Shows the remaining seconds in the view and, at the end, the timeout panel unless a host
	 * exchange is still running.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds are truncated: 59,500 ms left shows "59".
			long count = millisUntilFinished / 1000;
			second.setText(count + "");
		}

		@Override
		public void onFinish() {
			second.setText("0");
			// Cancelling the timer that has already finished has no further effect; the sending
			// check below decides whether to show the timeout.
			if(myCountDown != null){
				myCountDown.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if(sending){
				return;
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}

	}

	/**
	 * Sends the cardholder verification built from dataContainer, with processCode set by the
	 * pause handling, and maps the reply to the same handler messages as sendTradeData.
	 */
	private void sendVerifyData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.ID_RECOGNIZE);
		unionPayBean.setPan(AppContext.debitCardNoField2);
		unionPayBean.setProcessCode(dataContainer.processCode);
		unionPayBean.setAmount(dataContainer.amount);
		unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
		unionPayBean.setDateExpiration(AppContext.validity);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		// Field 51 data comes from the container's TLV array, which the verification page filled.
		unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(dataContainer.batchNo);
		unionPayBean.setTerminalAbility("6");
		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// 报文封包
			byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
			// 网络请求发送
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			// This request carries no order number and goes through BusinessTransImpl instead of
			// the purchase client.
			requestTransBean.setData(msg8583);
			BusinessTransImpl businessTrans = new BusinessTransImpl();
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTrans
					.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					// An approved "170809" request only delivers a new code, so the sale pauses
					// again for input rather than succeeding.
					if ("170809".equals(dataContainer.processCode)) {
						UIHelper.sendMsgToHandler(mytradingHandler,
								TRADE_PAUSE, resBean);
					} else {
						dateSettlement = resBean.getDateSettlement();
						dateSettlement = dateSettlement == null ? "1111"
								: dateSettlement;
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						// Same defaults as the purchase path, so signing always gets a date and a
						// reference number; here AppContext.externalId is left unchanged.
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
								: retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(mytradingHandler,
								TRADE_SUCCESS);
					}
				} else if ("C2".equals(responseCode)
						|| "C3".equals(responseCode)) {
					UIHelper.sendMsgToHandler(mytradingHandler, TRADE_PAUSE,
							resBean);
				} else {
					String errRetMsg = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
							errRetMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(mytradingHandler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(mytradingHandler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(mytradingHandler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(mytradingHandler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	@Override
	protected void onDestroy() {
		// Nulls the handler so messages sent after the screen closes no longer go to its
		// handleMessage.
		mytradingHandler = null;
		super.onDestroy();
	}

}
