/*
 * Runs one card purchase on a TY card reader. It builds an ISO 8583 purchase request from the card
 * session held in AppContext and sends it on a worker thread. A Handler then turns each outcome
 * code into a screen change on the thread that created the activity. When a purchase is approved,
 * an IC card session is finished on the reader with the host's answer before the signature screen
 * opens, while a magnetic card goes straight to signing; every failure opens the shared result
 * screen in its fail state. A 60-second countdown runs alongside, and the sending flag, cleared by
 * each handled message, decides whether the back key and the countdown's end may leave the screen.
 * The activity is also handed to the message encoder and decoder as their InteractWithPos, whose
 * generateMacWithPos asks the reader for a MAC and blocks while it polls for the answer.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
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

public class TYKcTrading extends Activity implements View.OnClickListener,
		InteractWithPos {
	/** 8583 message mac error **/
	private final static int MAC_ERROR_MSG8583 = -700;
	/** phone mac error **/
	private final static int MAC_ERROR_PHONE = -600;
	/** terminal sign start **/
	private final static int START_SIGN = 300;
	/** time out **/
	private final static int TIME_OUT = -200;
	/** trade failed after handling **/
	private final static int TRADE_AFTER_FAILED = -101;
	/** trade failed **/
	private final static int TRADE_FAILED = -100;
	/** trade sucess **/
	private static final int TRADE_SUCCESS = 100;

	/**
	 * Shows the whole seconds left on the countdown and is updated once per tick.
	 */
	private TextView second;
	private MyCountDown mc;
	/*** 8583field 39 ***/
	private String responseCode = "99";
	/**
	 * Field 55 from the host's answer; when an IC purchase is approved it goes to the reader as
	 * online data.
	 */
	private String ICSystemRelated;

	/**
	 * Settlement date from the approved answer; joined with the reference number to form uniqueSrc
	 * for the sign screen.
	 */
	private String dateSettlement;

	private String retrievalReferenceNumber;

	/**
	 * Field 55 rebuilt from the reader's TC data by makeSignIC55; while it is empty, the sign
	 * screen gets the request's field 55 instead.
	 */
	private String field55ForSign;
	/** to send data **/
	private boolean sending = true;

	/**
	 * Last MAC returned by generateMacWithPos; a new device MAC is recognised only when it differs
	 * from this value.
	 */
	private String mac = null;
	/** mac last returned by the device **/
	private String oldMac = null;

	private TextView countDown;
	/**
	 * Hex string of the IC card data the reader returns after online processing; it is the input
	 * to makeSignIC55.
	 */
	private String TCvalue;

	/**
	 * Turns each result code posted by the worker threads into a screen change; failure messages
	 * carry their text in obj where one is needed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every handled outcome ends the in-flight phase, so afterwards the back key and the
			// countdown's end are allowed to leave the screen.
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// A null message text becomes an empty string, so the fail screen always receives
				// a String.
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(
						R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			default:

				break;
			}
		};
	};

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59 999 ms left shows 59.
			long l = millisUntilFinished / 1000;
			second.setText("" + l);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			tradeFailedStatus(getString(
					R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	/**
	 * The view is bound before startBusiness because the countdown writes to the second view as
	 * soon as it starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness();
	}

	private void startBusiness() {
		// With no network or no reader link the fail screen opens at once, and the countdown is
		// never started.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.TY)) {
				// 60 000 ms in total with a 1 000 ms tick, so the display counts down once per
				// second.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				// Set before the worker starts, so the back key is blocked for the whole request.
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Any exception that escapes sendTradeData is reported as a generic
							// failure tagged E45.
							UIHelper.sendMsgToHandler(handler,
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

	/**
	 * Builds and sends the purchase request.
	 */
	private void sendTradeData() {
		// Request fields come from the card session stored in AppContext; the extend bean carries
		// the transaction type and the union bean holds the 8583 fields.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// The entry mode depends on the card type and on the pin block. With the all-F pin block
		// only the entry mode code is set; otherwise the PIN block and the security control info
		// are added as well.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		// The fields from here on are set for every card type.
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
		byte[] msg8583 = null;
		try {
			// The activity is passed to the encoder as the InteractWithPos it works with.
			msg8583 = PosMessageEncoder.encoding(extendPayBean,
					TYKcTrading.this);
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(msg8583);
			BusinessKcAccountImol yzimol = new BusinessKcAccountImol();
			// timeTrace first holds the start time and is then overwritten with the elapsed time,
			// e.g. a start of 1000 and an end of 1450 leave 450 ms.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean reponse = yzimol.send(request);
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;
			// The result has two levels: the platform's response code, where 00 means an 8583
			// answer was delivered, and field 39 inside that answer, which decides approval.
			if ("00".equals(reponse.responseCode)) {
				UnionPayBean unionPayBeanResponce = PosMessageDecoder
						.decoding(reponse.msg8583, TYKcTrading.this);
				// Kept in fields so that tradeSuccessProcess and tradeFailedProcess can later hand
				// them to the reader.
				responseCode = unionPayBeanResponce.responseCode;
				ICSystemRelated = unionPayBeanResponce.ICSystemRelated;

				/**
				 * 00 means the purchase succeeded
				 */
				if ("00".equals(responseCode)) {
					dateSettlement = unionPayBeanResponce.getDateSettlement();
					// A missing settlement date or reference number is replaced by a fixed value,
					// so uniqueSrc and the sign screen never receive null.
					if (dateSettlement == null) {
						dateSettlement = "1111";
					}
					retrievalReferenceNumber = unionPayBeanResponce
							.getRetrievalReferenceNumber();
					if (retrievalReferenceNumber == null) {
						retrievalReferenceNumber = "203671381757";
					}
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// Declined: the field 39 code is mapped to a message text for the fail screen.
					String retString = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					MeA.i("debug-98 errorMsg:" + retString);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							retString);
				}

			} else if ("01".equals(reponse.responseCode)
					|| "02".equals(reponse.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			MeA.e("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			// errorType 1 marks a phone-side MAC failure; any other value is reported as an 8583
			// message MAC failure.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// Encoding, decoding or any other error ends as a generic failure; responseCode keeps
			// "99" unless an answer was decoded.
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * enter next step
	 */
	private void beginSignProcess() {
		/** set order flag alltime true **/
		AppContext.updateOrders = true;
		Intent intent = new Intent(TYKcTrading.this, TYSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// The field 55 rebuilt from TC data is preferred; if none was built, the request's
			// chip data is passed instead.
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}

		// uniqueSrc joins the settlement date and the reference number, e.g. "1111" and a
		// 12-character reference give a 16-character key.
		intent.putExtra("uniqueSrc", dateSettlement
				+ retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber",
				retrievalReferenceNumber);
		// The countdown is stopped before leaving, so its onFinish cannot open the fail screen
		// after signing has begun.
		if (mc != null) {
			mc.cancel();
		}
		intent.putExtra("activity_flag", "kc");
		startActivity(intent);
		this.finish();
	}

	private void tradeSuccessProcess() {
		// An IC card must finish its chip session with the host's answer before signing, so that
		// work runs on a new thread; a magnetic card signs at once.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						// The host's field 39 and field 55 are handed to the reader so that the
						// card can complete its chip transaction.
						PBOCOnlineData data = new PBOCOnlineData();
						data.setAuthRespCode(responseCode);
						data.setOnlineData(ICSystemRelated);
						MeA.i("responseCode:" + responseCode
								+ "ICSystemRelated:" + ICSystemRelated);
						onlineProcessSucc(data);
					} catch (Exception e) {
						// A reader failure after approval goes through TRADE_AFTER_FAILED, which
						// shows the text directly and skips the card-type branch of
						// tradeFailedProcess.
						UIHelper.sendMsgToHandler(handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev,
										":E48")
										+ getString(R.string.error_conform_order));
					}

				}
			}.start();
		} else {
			beginSignProcess();
		}
	}

	private void tradeFailedProcess(String retString) {
		// For IC cards the reader is told the host's response code, or "99" when no answer was
		// decoded, on a separate thread.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:" + responseCode);
						data.setAuthRespCode(responseCode);
						AppContext.lfMposApi.TYMposOnlineDataProcess(data,
								new PBOCOnlineDataProcessListener() {
									@Override
									public void onError(int code, String message) {
										MeA.i("arg1++++++==" + message);
										UIHelper.sendMsgToHandler(handler,
												TRADE_AFTER_FAILED,
												getString(R.string.error_call_dev,
														":E50#")
														+ code
														+ getString(R.string.error_conform_order));
									}

									// A successful reader result needs no action here, because the
									// fail screen has already been opened.
									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult result) {

									}
								});
					} catch (Exception e) {
						MeA.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev,
										":E51")
										+ getString(R.string.error_conform_order));
					}

				}
			}.start();
		}
		// The fail screen opens at once on the UI thread, without waiting for the reader thread to
		// finish.
		sending = false;
		tradeFailedStatus(retString);
		if (mc != null) {
			mc.cancel();
		}
	}

	private void onlineProcessSucc(PBOCOnlineData data) {
		AppContext.lfMposApi.TYMposOnlineDataProcess(data,
				new PBOCOnlineDataProcessListener() {
					@Override
					public void onError(int code, String message) {
						// Every callback path ends in START_SIGN, so a reader error does not stop
						// signing; it only leaves field55ForSign unset, and the request's field 55
						// is used instead.
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult result) {
						byte[] tcTemp = result.getICCardData();
						// Without card data there is no TC from which to rebuild field 55.
						if (tcTemp == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							TCvalue = ISO8583Utile.bytesToHexString(tcTemp);
							field55ForSign = makeSignIC55();
							// The PBOC session is stopped before signing, and both outcomes of the
							// stop go on to the sign screen.
							AppContext.lfMposApi
									.TYMposPBOCStop(new PBOCStopListener() {
										@Override
										public void onPBOCStopSuccess() {
											UIHelper.sendMsgToHandler(
													handler, START_SIGN);
										}

										@Override
										public void onError(int code,
												String message) {
											UIHelper.sendMsgToHandler(
													handler, START_SIGN);
										}
									});
						}

					}
				});
	}

	private String makeSignIC55() {
		Map<String, TlvModel> tlvModelMap = null;
		String rData = "";
		try {
			StringBuilder sb = new StringBuilder();
			// Each tag is written as the tag, a hex length byte and then the value. A missing tag
			// is still written, with length 00, so the order 9F26, 95, 4F, 5F34, 9B, 9F36, 82,
			// 9F37, 50 is always kept.
			tlvModelMap = TlvTools.builderTlvMap(TCvalue);
			TlvModel model9F26 = tlvModelMap.get("9F26");
			if (model9F26 != null) {
				// Fixed lengths are written without checking the value, e.g. 9F26 always declares
				// 08.
				sb.append("9F2608");
				sb.append(model9F26.getValue());
			} else {
				sb.append("9F2600");
			}

			TlvModel model95 = tlvModelMap.get("95");
			if (model95 != null) {
				sb.append("9505");
				sb.append(model95.getValue());
			} else {
				sb.append("9500");
			}

			TlvModel model4F = tlvModelMap.get("4F");
			if (model4F != null) {
				// The 4F value is re-encoded so that each character becomes two hex digits, and
				// the length written is the count of those digits, e.g. a 7-character value gives
				// 14 digits, written as 0E.
				String afData4F = ISO8583Utile.bytesToHexString(model4F
						.getValue().getBytes());
				String fData4F = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(afData4F.length()).toUpperCase(), 2);
				sb.append("4F");
				sb.append(fData4F);
				sb.append(afData4F);
			} else {
				sb.append("4F00");
			}
			String modelvalue5F34 = tlvModelMap.get("5F34") == null ? null : tlvModelMap.get("5F34").getValue();
			if (modelvalue5F34 != null) {
				sb.append("5F3402");
				// Padded through StringFillLeftZero to a width of 4 to match the declared length
				// 02.
				sb.append(ISO8583Utile.StringFillLeftZero(modelvalue5F34, 4));
			} else {
				sb.append("5F3400");
			}
			String modelvalue9F9B = tlvModelMap.get("9B") == null ? null : tlvModelMap.get("9B").getValue();
			if (modelvalue9F9B != null) {
				sb.append("9B02");
				sb.append(modelvalue9F9B);
			} else {
				sb.append("9B00");
			}

			TlvModel model9F36 = tlvModelMap.get("9F36");
			if (model9F36 != null) {
				sb.append("9F3602");
				sb.append(model9F36.getValue());
			} else {
				sb.append("9F3600");
			}

			TlvModel model82 = tlvModelMap.get("82");
			if (model82 != null) {
				sb.append("8202");
				sb.append(model82.getValue());
			} else {
				sb.append("8200");
			}

			TlvModel model9F37 = tlvModelMap.get("9F37");
			if (model9F37 != null) {
				sb.append("9F3704");
				sb.append(model9F37.getValue());
			} else {
				sb.append("9F3700");
			}

			TlvModel model50 = tlvModelMap.get("50");
			if (model50 != null) {
				String afData50 = model50.getValue();
				// The length is the byte count of the hex value, with an odd digit count rounded
				// up, e.g. 11 digits give 6 bytes, written as 06.
				int intvalue = afData50.length();
				String fData50 = "";
				if (intvalue % 2 == 0) {
					fData50 = ISO8583Utile.StringFillLeftZero(
							Integer.toHexString(intvalue / 2).toUpperCase(), 2);
				} else {
					fData50 = ISO8583Utile.StringFillLeftZero(
							Integer.toHexString((intvalue / 2) + 1)
									.toUpperCase(), 2);
				}
				sb.append("50");
				sb.append(fData50);
				sb.append(afData50);
			} else {
				sb.append("5000");
			}

			rData = sb.toString();
		} catch (Exception e) {
			// On any failure rData stays empty, which beginSignProcess treats as no rebuilt field
			// 55.
			MeA.e("TC value error data:" + TCvalue);
		}

		MeA.i("field55 for sign:" + rData);
		return rData;
	}

	/**
	 * field 63
	 */
	private boolean needSendBaseStationInfo() {
		String lastSendTime = AppContext.getLastLocateTime();
		MeA.i("field63 sendTime:" + lastSendTime);
		// no time record and no record time day.
		if ("".equals(lastSendTime)) {
			AppContext.setLastLocateTime(this);
			MeA.i("no send time saved! sending..");
			return true;
		}

		else {

			String nowDay = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US).format(new Date());
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
			String day = lastSendTime.split(" ")[0];
			if (!nowDay.equals(day)) {
				AppContext.setLastLocateTime(this);
				MeA.i("no current day! sending..");
				return true;
			}
			Date startTime = null;
			Date nowtime = null;
			Date date18 = null;
			Date date12 = null;
			Date date6 = null;
			try {
				startTime = sdf.parse(lastSendTime.split(" ")[1]);
				nowtime = sdf.parse(sdf.format(new Date()));
				date18 = sdf.parse("18:00:00");
				date12 = sdf.parse("12:00:00");
				date6 = sdf.parse("06:00:00");
			} catch (ParseException e) {
				MeA.e("Trading-6", e);
			}

			if (date18.compareTo(startTime) == -1) {
				MeA.i("send time > 18:00!");
				return false;
			} else if (date12.compareTo(startTime) == -1) {
				if (date18.compareTo(nowtime) == -1) {
					AppContext.setLastLocateTime(this);
					MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
					return true;
				} else {
					MeA.i("send time 12:00 - 18:00 and now time < 18:00");
					return false;
				}
			} else if (date6.compareTo(startTime) == -1) {
				if (date12.compareTo(nowtime) == -1) {
					AppContext.setLastLocateTime(this);
					MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
					return true;
				} else {
					MeA.i("send time 06:00 - 12:00 and now time < 12:00");
					return false;
				}
			}
			return false;
		}
	}


	/***
	 * 校验返回数据的正确性
	 */
	@Override
	public String generateMacWithPos(String orData) {
		// The data is extended with 16 zero hex digits (8 zero bytes) before conversion, and the
		// reader delivers the MAC asynchronously into oldMac.
		AppContext.lfMposApi.TYMposCalculateMac(
				MeTools.hexString2ByteArray(orData + "0000000000000000"),
				new CalcMacListener() {

					@Override
					public void onError(int code, String message) {
					}

					@Override
					public void onCalcMacSucc(byte[] macBytes) {
						try {
							oldMac = new String(macBytes, "US-ASCII");
						} catch (UnsupportedEncodingException e) {

						}
					}
				});
		// wait for the device to deliver a new mac
		int i = 0;
		// Polls every 200 ms for up to 101 rounds, about 20 seconds, and accepts oldMac only when
		// it differs from the previous MAC; if none arrives, the previous mac is returned. The
		// sleep blocks the caller, so this must not run on the UI thread.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				} else {
					i++;
					continue;
				}
			} catch (InterruptedException e) {
				// An interrupt skips the counter increment, so that round is retried.
				continue;
			}
		}
		return mac;
	}

	private void tradeFailedStatus(String errMsg) {
		/** set order flag alltime true */
		AppContext.updateOrders = true;
		// Clearing the flag and cancelling the timer stop the countdown's onFinish from opening a
		// second fail screen.
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		// The shared result screen receives the fail state and the message to show.
		Intent intent = new Intent(this, UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", errMsg);
		startActivity(intent);
		finish();
	}

	private void setupView() {
		second = (TextView) findViewById(R.id.second);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.swipe_continue:
			// VIP flag S or Y selects the VIP consume screen, which also receives the VIP content
			// text.
			if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent intent = new Intent(
						TYKcTrading.this,
				ConsumeScreenVip.class);
				intent.putExtra("content", AppContext.getVipContent());
				startActivity(intent);
			} else {
				Intent intent = new Intent(
						TYKcTrading.this, ConsumeScreen.class);
				startActivity(intent);
			}
			finish();
			break;

		case R.id.contact:
			new ContactDialog(this, R.style.check_device_dialog).show();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// flag yes:not allow exit.
			if (sending) {
				MeTools.showToast(this,
						getString(R.string.trading));
			} else {
				// Once the screen is idle, back returns to the same consume screen that the
				// continue button opens.
				if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(
							TYKcTrading.this,
					ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					Intent intent = new Intent(
							TYKcTrading.this, ConsumeScreen.class);
					startActivity(intent);
				}
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
