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
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvObject;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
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
 * 与POS机交易界面
 * 
 */
public class TYTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * View references bound once in setupView; tradeFailedStatus switches them from the countdown
	 * layout to the failure layout.
	 */
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;

	private TextView countDownLabel;

	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;

	private TextView failLabel;
	private TextView failReason;

	/**
	 * Values for Message.what: the worker threads and reader callbacks post these, and
	 * handleMessage maps each one to a UI step. TRADE_PAUSE and TRADE_CONTINUE drive the extra
	 * cardholder verification round trip.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_SUCCESS = 100;
	private static final int TIME_OUT = -200;
	private static final int START_SIGN = 300;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TRADE_PAUSE = 50;
	private static final int TRADE_CONTINUE = 60;

	/**
	 * The current 60-second timer. startBusiness and continueTrade replace it on each send, and
	 * every final path cancels it so onFinish does not overwrite a result screen.
	 */
	private MyCountDown mc;

	/**
	 * Host response code from the last decoded reply. If a failure happens before any reply is
	 * decoded, tradeFailedProcess passes the initial "99" to the reader.
	 */
	private String responseCode = "99";

	/**
	 * Set by makeSignIC55 after the reader accepts the host data; beginSignProcess falls back to
	 * AppContext.field55 while it is still empty.
	 */
	private String field55ForSign;
	/**
	 * True while a request is in flight. It blocks the back key and makes the timer's onFinish
	 * return early; every handler message clears it, and so do the failure and pause paths.
	 */
	private boolean sending = true;

	/**
	 * Both are taken from the host reply on success, with fixed fallbacks for null, and joined
	 * into the uniqueSrc extra for the sign screen.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;
	/**
	 * Hex text of the IC card data the reader returns after online processing; makeSignIC55 parses
	 * it as TLV.
	 */
	private String TCvalue;

	/**
	 * Read from the launching intent and passed unchanged to TYSign.
	 */
	private String ICFlag = "";

	/**
	 * The reader's MAC callback writes oldMac, and mac keeps the value last returned by
	 * generateMacWithPos; a new MAC is recognised only when oldMac differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;

	/**
	 * Carries the extra verification inputs and the paused transaction's identifiers between
	 * startInputData, onActivityResult and sendVerifyData.
	 */
	private DataContainer dataContainer = new DataContainer();
	/**
	 * Comes from the launching intent with a default of 21. The value 92 sends retries back to
	 * UIRzSwipCardOne instead of the consume screens.
	 */
	private int currentBusinessType;
	/**
	 * IC-related field of the last decoded reply, forwarded to the reader as online data on
	 * success.
	 */
	private String ICSystemRelated;
	/**
	 * Error code that tradeFailedStatus shows when it is given no message text.
	 */
	private String transErrCode;
	/**
	 * The handler is created while the activity is constructed on the UI thread, so messages
	 * posted from worker threads and reader callbacks are handled where views can be touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any result ends the in-flight state. The back key works again, and if the timer's
			// onFinish still fires it shows a timeout.
			sending = false;
			switch (msg.what) {
			// 成功
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			// 失败
			case TRADE_FAILED:
				// TRADE_FAILED goes through tradeFailedProcess, which for IC cards also reports
				// the decline to the reader. TRADE_AFTER_FAILED and the codes below only update
				// the screen.
				String freeFlag = "";
				if (msg.obj == null) {
					freeFlag = "";
				} else {
					freeFlag = (String) msg.obj;
				}
				tradeFailedProcess(freeFlag);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			// Timeout and the two MAC failure kinds come from the exception handlers in
			// sendTradeData and sendVerifyData.
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TRADE_PAUSE:
				// The host asked for extra cardholder data. The timer is stopped, then the
				// original transaction is copied into dataContainer, then the verification screen
				// opens; the copy must come first because startInputData puts dataContainer into
				// the intent.
				tradePause();
				UnionPayBean unionPayBean = (UnionPayBean) msg.obj;

				remeberData(unionPayBean);
				startInputData(unionPayBean);
				break;
			case TRADE_CONTINUE:
				// onActivityResult posts 1024 when the verification screen asks for a new code,
				// and that path resubmits with a different process code. Any other value resubmits
				// the entered data.
				if (msg.arg1 == 1024) {

					reReqVerifyCode();
				} else {

					continueTrade();
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);

		// setupView must run before startBusiness, because startBusiness may call
		// tradeFailedStatus at once and that method touches the views.
		setupView();
		startBusiness();
		dataContainer = new DataContainer();
	}

	/**
	 * 开始交易
	 */
	private void startBusiness() {
		// Network and reader link are both checked before the timer starts, so either failure
		// shows the error screen with no countdown and no request.
		if (MeTools.isNetAvail(this)) {
			if (!MeTools.checkBtLink(MeDevizeType.TY)) {
				tradeFailedStatus(getString(R.string.device_out));
				return;
			}
			// This is a 60-second limit with a tick every second. If no server result arrives
			// first and no request is in flight, onFinish shows the timeout failure.
			mc = new MyCountDown(60000, 1000);
			mc.start();
			sending = true;
			// The network exchange blocks, so it runs off the UI thread. Any exception that
			// escapes sendTradeData still becomes a failure message with code :E45.
			new Thread() {
				@Override
				public void run() {
					try {
						sendTradeData();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
					}
				}
			}.start();
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	/**
	 * Builds the purchase request from card data left in AppContext by earlier screens, sends it
	 * synchronously and posts exactly one handler message for the outcome. Result fields are
	 * assigned before the post, so the UI thread reads them only after they are set.
	 */
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		MeA.i(extendPayBean + "==" + "天喻交易extendPayBean");
		MeA.i(unionPayBean + "==" + "天喻交易unionPayBean");
		extendPayBean.setTransType(TransType.PURCHASE);

		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		// Entry mode depends on the card type and on whether a PIN was captured. An all-F pin
		// block is treated as no PIN, so the pin and security control fields stay unset. A card
		// type other than these two sets neither entry mode nor PIN.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				MeA.i(AppContext.pinBlock + "==" + "磁条天喻交易");
				unionPayBean.setPosEntryModeCode("022");
			}else{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		}
		else if ("IC_CARD".equals(AppContext.cardType)) {
			if ( "FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				MeA.i(AppContext.pinBlock + "==" + "天喻交易");
				unionPayBean.setPosEntryModeCode("052");
				MeA.i( "==" + "天喻交易" + " 无密码      052");
			}else{
				MeA.i( "==" + "天喻交易"+ "  有密码      051" + "  ");
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards carry PAN, expiry, card sequence number and the chip data here;
			// magnetic cards rely on the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		// 应上送密码时，密码不能为空。不应上送密码时密码域应为全f

		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");

		MeA.i("VIP标识----" + AppContext.getVipFlag());
		// For VIP flag S or Y, the flag letter is wrapped as one BER-TLV object with tag DF42 and
		// sent as hex in the cardholder ID check field. Any other flag leaves that field unset.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			BerTlvObject vipTag = new BerTlvObject("DF42", "S".getBytes());
			BerTlvObject[] tlv = { vipTag };
			BerTlvEncoder encoder = new BerTlvEncoder();
			String vipTlv = ISO8583Utile.bytesToHexString(encoder.encode(tlv));
			unionPayBean.setCardholderIDCheck(vipTlv);
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			BerTlvObject vipTag = new BerTlvObject("DF42", "Y".getBytes());
			BerTlvObject[] tlv = { vipTag };
			BerTlvEncoder encoder = new BerTlvEncoder();
			String vipTlv = ISO8583Utile.bytesToHexString(encoder.encode(tlv));
			unionPayBean.setCardholderIDCheck(vipTlv);
		}

		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		// 设置报文域
		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			// Encoding receives this activity as its InteractWithPos.
			byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(msg8583);

			printLog(requestTransBean);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// timeTrace first holds the start time and is then replaced by the elapsed
			// milliseconds of the send.
			AppContext.timeTrace = System.currentTimeMillis();
			printLog(requestTransBean);
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			MeA.i("返回码-responseTransBean.responseCode----" + responseTransBean.responseCode);
			MeTools.printHexString(responseTransBean.msg8583);
			// There are two levels of codes. The transport responseCode must be "00" before
			// msg8583 is decoded, and the decoded responseCode is the host's answer to the
			// purchase itself.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				MeA.i("返回码-resBean.responseCode----" + responseCode);
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {

					// Null settlement date and reference number are replaced with fixed fallbacks,
					// so the uniqueSrc extra built later never contains the text null.
					AppContext.TXisNeedrf = true;
					dateSettlement = resBean.getDateSettlement();
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {

					// C1 and C2 ask for extra cardholder verification. The decoded bean is passed
					// along so remeberData and startInputData can reuse its identifiers.
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					// With no error message in the reply, the text is looked up by response code.
					// With one, the hex errMsg is decoded and looked up in transErrMsgMap, falling
					// back to the response-code text; that path posts TRADE_AFTER_FAILED, which
					// skips the IC reader step.
					if (TextUtils.isEmpty(resBean.errMsg)) {
						transErrCode = responseCode;
						String freeFlag = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, freeFlag);
					} else {
						transErrCode = MeTools.convertHexToString(resBean.errMsg);
						String freeFlag = AppContext.transErrMsgMap.get(transErrCode);
						if (TextUtils.isEmpty(freeFlag)) {
							freeFlag = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						}
						MeA.e("transErrCode---" + transErrCode);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, freeFlag);
					}
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				// Transport codes 01 and 02 show the phone MAC error text; any other transport
				// code gets the generic message.
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// Each exception maps to its own screen: a timeout, a MAC failure of kind 1 versus any
			// other kind, and a generic error for everything else.
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Logs routing and amount values, while the card fields are written as *** instead of their
	 * values.
	 */
	private void printLog(RequestTransBean requestTransBean) {
		StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode);
		sb.append(" requestTransBean.field5 " + requestTransBean.field5);
		sb.append(" .idNoForCCPB ***");
		sb.append(" .batchNo " + AppContext.batchNo);
		sb.append(" .creditCardNoField48 " + AppContext.creditCardNoField48);
		sb.append(" .getStoreCode " + AppContext.getStoreCode());
		sb.append(" .getTerminalCode " + AppContext.getTerminalCode());
		sb.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber);
		sb.append(" .amount " + AppContext.amount);
		sb.append(" .field55 ***");
		sb.append(" .panSerial ***");
		sb.append(" .validity ***");
		MeA.i(sb.toString());
	}

	/**
	 * Final step of a successful trade: it marks orders for refresh, launches TYSign with the sign
	 * data and closes this screen. Non-IC cards reach it directly; IC cards reach it through
	 * START_SIGN after the reader step.
	 */
	private void beginSignProcess() {
		MeA.i("BBPOS-TRANS_SUCC-------");
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, TYSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// If the reader step produced no signing field 55 (a reader error, no card data, or a
			// parse failure that returns empty), the chip data from the request is used instead.
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// 签购单上的流水
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		intent.putExtra("ICFlag", ICFlag);
		intent.putExtra("currentBusinessType", currentBusinessType);
		// Cancelling here stops the timer from ticking after the screen closes.
		if (null != mc) {
			mc.cancel();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 交易成功后的处理
	 */
	private void tradeSuccessProcess() {
		// IC cards must hand the host reply back to the reader before signing, so that work runs
		// on a new thread. Every listener path ends in START_SIGN; only an exception from the call
		// itself posts TRADE_AFTER_FAILED with :E48. Magnetic cards go straight to signing.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);
						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
					}
				};
			}.start();
		} else {
			beginSignProcess();
		}
	}

	private void tradeFailedProcess(final String freeFlag) {
		// For IC cards the decline code is also sent to the reader on a background thread. The
		// screen switches to the failure layout at once without waiting; a later reader error
		// posts TRADE_AFTER_FAILED, which replaces the text with the :E50# message and the error
		// number.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:" + responseCode);
						// Only the response code is set here; unlike the success path, no online
						// data from the reply is passed to the reader.
						onlineData.setAuthRespCode(responseCode);
						AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

							@Override
							public void onError(int err, String arg1) {

								MeA.i("arg1++++++==" + arg1);
								UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
										getString(R.string.error_call_dev, ":E50#") + err + getString(R.string.error_conform_order));
							}

							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult pbocOnlineData) {
							}
						});
					} catch (Exception e) {
						MeA.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
					}
				};
			}.start();
		}
		sending = false;
		tradeFailedStatus(freeFlag);
		if (null != mc) {
			mc.cancel();
		}

	}

	/**
	 * 联机处理完成
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineData) {

		// Sends the host response code and IC data to the reader. When the reader returns card
		// data, it is stored as TCvalue, field55ForSign is built and the PBOC session is stopped
		// before signing. Errors at any stage still post START_SIGN, so a reader failure after
		// host approval does not block the sign screen.
		AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

			@Override
			public void onError(int err, String arg1) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult pbocOnlineData) {
				byte[] data = pbocOnlineData.getICCardData();
				if (data == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else {
					// TCvalue must be set before makeSignIC55 runs, because that method parses it.
					TCvalue = ISO8583Utile.bytesToHexString(data);
					// 构造签名要的55域
					field55ForSign = makeSignIC55();

					AppContext.lfMposApi.TYMposPBOCStop(new PBOCStopListener() {
						@Override
						public void onError(int err, String arg1) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

						@Override
						public void onPBOCStopSuccess() {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});

				}
			}
		});
	}

	/**
	 * 构造签名用的55域
	 */
	private String makeSignIC55() {
		// Rebuilds a fixed sequence of tags from TCvalue as hex TLV text: 9F26, 95, 4F, 5F34, 9B,
		// 9F36, 82, 9F37, then 50. A missing tag is written with length 00 and no value, so the
		// output lists every tag in this order. All lengths are fixed literals except those for 4F
		// and 50.
		StringBuilder sb = new StringBuilder();
		String result = "";
		try {
			Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
			String values[] = new String[10];
			String temp;

			// The length byte 08 is written as a literal, and the value is appended as given
			// without checking its size.
			TlvModel tlvModel9f26 = tlvMap.get("9F26");
			if (tlvModel9f26 != null) {
				values[0] = tlvModel9f26.getValue();
				sb.append("9F2608");
				sb.append(values[0]);
			} else {
				sb.append("9F2600");
			}

			TlvModel tlvModel95 = tlvMap.get("95");
			if (tlvModel95 != null) {
				values[1] = tlvModel95.getValue();
				sb.append("9505");
				sb.append(values[1]);
			} else {
				sb.append("9500");
			}
			TlvModel tlvModel4f = tlvMap.get("4F");
			if (tlvModel4f != null) {
				values[2] = tlvModel4f.getValue();
				// The 4F value is hex-encoded again from its characters, and its length byte is
				// the character count of that hex string, in hex and padded to two digits.
				// Example: "A0" becomes "4130", four characters, so the length written is "04".
				values[2] = ISO8583Utile.bytesToHexString(values[2].getBytes());
				temp = Integer.toHexString(values[2].length()).toUpperCase();
				temp = ISO8583Utile.StringFillLeftZero(temp, 2);
				sb.append("4F");
				sb.append(temp);
				sb.append(values[2]);
			} else {
				sb.append("4F00");
			}

			TlvModel tlvModel5F34 = tlvMap.get("5F34");
			values[3] = tlvModel5F34 == null ? null : tlvModel5F34.getValue();
			if (values[3] != null) {
				// StringFillLeftZero brings the card sequence number to four characters to match
				// the literal length 02.
				values[3] = ISO8583Utile.StringFillLeftZero(values[3], 4);
				sb.append("5F3402");
				sb.append(values[3]);
			} else {
				sb.append("5F3400");
			}

			TlvModel ts9B = tlvMap.get("9B");
			values[4] = ts9B == null ? null : ts9B.getValue();
			if (values[4] != null) {
				sb.append("9B02");
				sb.append(values[4]);
			} else {
				sb.append("9B00");
			}

			TlvModel tlvModel9F36 = tlvMap.get("9F36");
			if (tlvModel9F36 != null) {
				values[5] = tlvModel9F36.getValue();
				sb.append("9F3602");
				sb.append(values[5]);
			} else {
				sb.append("9F3600");
			}

			TlvModel tlvModel82 = tlvMap.get("82");
			if (tlvModel82 != null) {
				values[6] = tlvModel82.getValue();
				sb.append("8202");
				sb.append(values[6]);
			} else {
				sb.append("8200");
			}

			TlvModel tlvModel9F37 = tlvMap.get("9F37");
			if (tlvModel9F37 != null) {
				values[7] = tlvModel9F37.getValue();
				sb.append("9F3704");
				sb.append(values[7]);
			} else {
				sb.append("9F3700");
			}
			TlvModel tlvModel91 = tlvMap.get("50");
			if (tlvModel91 != null) {
				values[8] = tlvModel91.getValue();
				// The tag 50 length is half the value's hex character count, rounded up. Example:
				// 13 characters give 7, written "07"; 16 characters give 8, written "08".
				int ltemp = values[8].length();
				if (ltemp % 2 == 0) {
					ltemp = ltemp / 2;
				} else {
					ltemp = ltemp / 2 + 1;
				}
				temp = Integer.toHexString(ltemp).toUpperCase();
				temp = ISO8583Utile.StringFillLeftZero(temp, 2);
				sb.append("50");
				sb.append(temp);
				sb.append(values[8]);
			} else {
				sb.append("5000");
			}

			result = sb.toString();

		} catch (Exception e) {
			// Any parse error yields an empty string, which beginSignProcess treats as absent and
			// replaces with AppContext.field55.
			MeA.e("TC value error data:" + TCvalue);
			result = "";
		}
		MeA.i("field55 for sign:" + result);
		return result;
	}

	/**
	 * 判断是否需要发送基站数据定位信息
	 */
	private boolean needSendBaseStationInfo() {
		// The stored value is a date and a time separated by a space. The method returns true on
		// the first call of a day, or when the last time is after 06:00 and the current time has
		// passed the next boundary of 12:00 or 18:00; each true result records the current time.
		// Example: last 09:30, now 13:05 gives true and records 13:05; a later call at 17:00 then
		// returns false.
		String lastLocateTime = AppContext.getLastLocateTime();
		// 每天的第一次交易发送基站数据
		if ("".equals(lastLocateTime)) {
			AppContext.setLastLocateTime(this);
			return true;
		} else {
			String nowDateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
			// Only the date part before the space is compared, so a new calendar day always
			// returns true.
			if (!nowDateString.equals(lastLocateTime.split(" ")[0])) {
				// 每天的第一次交易发送基站数据
				AppContext.setLastLocateTime(this);
				return true;
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

				Date lastTime = null;
				Date nowTime = null;
				Date time18 = null;
				Date time12 = null;
				Date time6 = null;
				try {
					// Times are parsed as hours, minutes and seconds only, so every comparison
					// stays within a single day.
					lastTime = sdf.parse(lastLocateTime.split(" ")[1]);
					nowTime = sdf.parse(sdf.format(new Date()));
					time18 = sdf.parse("18:00:00");
					time12 = sdf.parse("12:00:00");
					time6 = sdf.parse("06:00:00");
				} catch (ParseException e) {
					MeA.e("Trading-6", e);
				}

				// Date.compareTo returns -1 when the left date is earlier, so each test reads as
				// "lastTime is later than the boundary".
				if (time18.compareTo(lastTime) == -1) {// lasttime>18:00:00
					return false;
				} else if (time12.compareTo(lastTime) == -1) {// 12:00:00<lasttime<=18:00:00
					if (time18.compareTo(nowTime) == -1) {// nowtime>18:00:00
						AppContext.setLastLocateTime(this);
						return true;
					} else {// nowtime<=18:00:00
						return false;
					}
				} else if (time6.compareTo(lastTime) == -1) {// 6:00:00<lasttime<=12:00:00
					if (time12.compareTo(nowTime) == -1) {// nowtime>12:00:00
						AppContext.setLastLocateTime(this);
						return true;
					} else {// nowtime<=12:00:00
						return false;
					}
				} else {
					return false;
				}
			}
		}
	}
	@Override
	public String generateMacWithPos(String data) {

		// Appends sixteen zero hex characters to the data and sends it to the reader. The calling
		// thread then sleeps and polls every 200 ms for a MAC from the callback that differs from
		// the previous one, for at most 101 counted polls, about 20 seconds; if none arrives, the
		// previous MAC or null is returned. Called on the UI thread, this would freeze the screen
		// for that long.
		AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(data + "0000000000000000"),

		new CalcMacListener() {

			@Override
			public void onError(int errorCode, String message) {

			}

			@Override
			public void onCalcMacSucc(byte[] mac) {

				try {
					// US-ASCII is a charset every Java platform supports, so the catch is not
					// expected to run.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// 等待刷卡器返回新的MAC，interrupt 不计入次数
		int i = 0;
		while (i <= 100) {

			try {
				Thread.sleep(200);

				// A null or unchanged oldMac counts as no answer yet.
				if (oldMac == null || oldMac.equals(mac)) {
					i++;
					continue;
				}
				mac = oldMac;
				break;
			} catch (InterruptedException e) {
			}
		}

		return mac;
	}

	private void tradeFailedStatus(String freeFlag) {

		// An empty reason becomes fallback text built from transErrCode, or a server error text if
		// that is empty too. The method touches views, so it must run on the UI thread.
		if (TextUtils.isEmpty(freeFlag)) {
			if (TextUtils.isEmpty(transErrCode)) {

				freeFlag = "交易失败 ：server err";
			} else {
				freeFlag = "交易失败 ：" + transErrCode;
			}

		}
		// Stops the timer and clears sending, then hides the countdown and shows the reason and
		// the continue button.
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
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
		failReason.setText(freeFlag);
	}

	private void tradePause() {
		// Stops the countdown without showing a failure, so the verification screen can open while
		// this screen waits underneath.
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (null != mc) {
			mc.cancel();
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
		// Both extras are read here, once, before any trade step uses them.
		ICFlag = getIntent().getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Continue goes back to the start of the matching flow: type 92 opens UIRzSwipCardOne
			// with posType SMALL, VIP flag S or Y opens the VIP consume screen with its content,
			// and anything else opens ConsumeScreen. This screen then finishes.
			if (currentBusinessType == 92) {
				Intent intent = new Intent(this, UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");
				startActivity(intent);
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {

					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}

			}
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is refused with a toast while a request is in flight. Otherwise it navigates
			// like the continue button, except that type 92 starts UIRzSwipCardOne without the
			// posType extra.
			if (sending) {

				MeTools.showToast(this, getString(R.string.trading));
				return true;
			} else {
				if (currentBusinessType == 92) {
					startActivity(new Intent(this, UIRzSwipCardOne.class));
				} else {
					if (TextUtils.equals("S", AppContext.getVipFlag())
							|| TextUtils.equals("Y", AppContext.getVipFlag())) {

						Intent intent = new Intent(this, ConsumeScreenVip.class);
						intent.putExtra("content", AppContext.getVipContent());
						startActivity(intent);
					} else {
						startActivity(new Intent(this, ConsumeScreen.class));
					}

				}

				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 处理验证信息输入页面的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 144, the verification screen opened by startInputData, is handled. Result
		// 256 stores the entered data (page 2 holds only a check code, other pages hold the card
		// and identity fields) and resumes; 1280 fails with the cv_input_t6 text; 1024 asks for a
		// new code. Any other result posts nothing, and the timer stays stopped.
		if (144 == requestCode) {
			if (256 == resultCode) {
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}

				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else {
				if (1280 == resultCode) {

					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));

				} else if (1024 == resultCode) {

					UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);

				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void remeberData(UnionPayBean unionPayBean) {
		// Copies the paused transaction's identifiers from the host reply so sendVerifyData can
		// refer to it, starting with process code 000909; startInputData may change that code for
		// C2.
		dataContainer.amount = unionPayBean.amount;
		dataContainer.batchNo = unionPayBean.batchNo;
		dataContainer.retrievalReferenceNumber = unionPayBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = unionPayBean.systemsTraceAuditNumber;
		dataContainer.processCode = "000909";
		// 重新保存一次刷卡数据
		if (!TextUtils.isEmpty(AppContext.validity)) {
			// Only a non-empty swipe expiry overwrites the stored expiry.
			dataContainer.setValidDate(AppContext.validity);
		}
	}

	/**
	 * 打开验证信息输入页面
	 */
	private void startInputData(UnionPayBean unionPayBean) {

		// Prepares dataContainer by response code before opening the verification screen with
		// request code 144. C1 resets the collected data. C2 and C3 push the key list from the
		// reply's cardholder ID check field and fail with :E67 if it is rejected; C2 also switches
		// to process code 000809 and clears the check code. A 00 reply clears the check code. The
		// intent carries dataContainer, so it must be filled first.
		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}
		if ("C2".equals(responseCode)) {
			String respCode = unionPayBean.getCardholderIDCheck();
			if (!dataContainer.pushInResetKey(respCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}

			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		} else if ("C3".equals(responseCode)) {

			String respCode = unionPayBean.getCardholderIDCheck();
			if (!dataContainer.pushInResetKey(respCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			dataContainer.setCheckCode("");
		}

		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);

	}

	private void reReqVerifyCode() {
		// Resubmits with process code 170809. sendVerifyData treats a 00 reply to this code as
		// another pause rather than success, so the user enters the data again.
		dataContainer.processCode = "170809";
		continueTrade();
	}

	private void continueTrade() {

		// Uses the same checks, timer and worker pattern as startBusiness but sends the
		// verification request; an escaping exception fails with :E68.
		if (MeTools.isNetAvail(this)) {
			if (!MeTools.checkBtLink(MeDevizeType.TY)) {
				tradeFailedStatus(getString(R.string.device_out));
				return;
			}
			mc = new MyCountDown(60000, 1000);
			mc.start();
			sending = true;
			new Thread() {
				@Override
				public void run() {
					try {
						sendVerifyData();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");
					}
				}
			}.start();
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	private void sendVerifyData() {
		// Builds the identity check request from dataContainer: the original amount, trace number,
		// batch and reference number tie it to the paused purchase, and getTLV51Array supplies the
		// entered data. Response handling follows sendTradeData, except that C2 or C3 pause again
		// and host declines always post TRADE_FAILED with the response-code text.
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
		unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(dataContainer.batchNo);
		unionPayBean.setTerminalAbility("6");
		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		// 设置报文域
		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(msg8583);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					if ("170809".equals(dataContainer.processCode)) {

						// 重新获取验证码后再次输入验证信息
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);

					} else {

						dateSettlement = resBean.getDateSettlement();
						dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
								: retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}

				} else if ("C2".equals(responseCode)
						|| "C3".equals(responseCode)) {

					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);

				} else {
					String freeFlag = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, freeFlag);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	@Override
	protected void onDestroy() {
		// After this, later worker or reader callbacks pass null to UIHelper.sendMsgToHandler
		// instead of reaching this finished screen.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Shows the remaining seconds on screen. It is constructed on the UI thread, so CountDownTimer
	 * delivers onTick and onFinish there as well.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (null != mc) {
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Remaining milliseconds are truncated to whole seconds, so 59999 shows 59.
			long second = millisUntilFinished / 1000;
			TYTrading.this.second.setText("" + second);
		}
	}
}
