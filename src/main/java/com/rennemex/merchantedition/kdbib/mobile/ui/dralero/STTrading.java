/*
 * Runs one card purchase against the host while showing a progress screen, then hands off to a
 * signature screen on success or shows a failure panel. onCreate builds the views and, if the
 * network and card reader link are up, starts a 60-second countdown and a worker thread. The
 * thread builds an ISO 8583 purchase from the card data held in AppContext, sends it and posts a
 * result code to the handler. The handler runs on the main thread, clears the sending flag and
 * picks the next step. For IC cards a second device authorization and EMV end come before the sign
 * step, and the card data for signing is rebuilt from the device's answer.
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
 * 正在交易... 
 */
public class STTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Result codes posted to the handler; each must be distinct for the switch to work: -100,
	 * -101, -200, -600, -700 and 300.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = TRADE_SUCCESS - 200;
	private static final int TRADE_AFTER_FAILED = TRADE_SUCCESS - 201;
	private static final int TIME_OUT = TRADE_SUCCESS - 300;
	private static final int MAC_ERROR_PHONE = TRADE_SUCCESS - 700;
	private static final int MAC_ERROR_MSG8583 = MAC_ERROR_PHONE - 100;
	private static final int START_SIGN = 300;

	private ImageView transactionResult;

	private String dateSettlement;

	private Button swipeContinue;

	private TextView tradeTitle, failLabel, failReason;

	private RelativeLayout contentRL;

	private TextView countDownLabel, secondLabel;

	private MyCountDown countDownTimer;

	/**
	 * Holds the host's inner response code once decoded; it is passed to the device in the second
	 * authorization.
	 */
	private String responseCode = "99";

	private String ICSystemRelated;

	/**
	 * Hex of the device's second-authorization result, parsed as TLV by makeSignIC55.
	 */
	private String TCvalue;

	private String ICFlag = "";

	/**
	 * Card data rebuilt for the signature screen; stays null when the device returns no result,
	 * and beginSignProcess then falls back to AppContext.field55.
	 */
	private String field55ForSign;

	private String retrievalReferenceNumber;

	/**
	 * True while a request is in flight; it blocks the back key and keeps the countdown from
	 * showing a failure.
	 */
	private boolean sending = true;

	private TextView second;

	private int currentBusinessType;

	private ImageView contact;

	/**
	 * The last MAC handed out; generateMacWithPos waits for the device to produce a value
	 * different from this one.
	 */
	private String mac = null;

	/**
	 * Written by the device callback and read by the polling loop on another thread.
	 */
	private String oldMac = null;

	class MyCountDown extends CountDownTimer {
		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {{@link #start()} until the countdown is done and
		 *            {{@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive
		 *            {{@link #onTick(long)} callbacks.
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, rounding down: 59,800 ms shows 59.
			final long second = millisUntilFinished / 1000;
			STTrading.this.second.setText("" + second);
		}

		@Override
		public void onFinish() {
			STTrading.this.second.setText("" + 0);
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness();
	}

	/**
	 * Checks run in order and the first failure shows the failure panel without sending; only when
	 * both pass does the countdown start, ticking every second for 60 seconds.
	 */
	private void startBusiness() {
		if (!MeTools.isNetAvail(this)) {
			tradeFailedStatus(getString(R.string.network_not_connected));
		} else if (!MeTools.checkBtLink(MeDevizeType.C821)) {
			// 检查底层服务状态
			tradeFailedStatus(getString(R.string.device_out));
		} else {
			countDownTimer = new MyCountDown(60 * 1000, 1 * 1000);
			countDownTimer.start();
			sending = true;
			new Thread() {// 开启发送交易数据线程

				@Override
				public void run() {
					try {
						sendTradeData();
					} catch (Exception e) {
						// Any exception escaping sendTradeData is reported as a failure with the
						// ":E45" tag.
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
					}
				}

			}.start();

		}

	}

	/**
	 * Runs on the worker thread; every outcome, including each exception type, ends in exactly one
	 * handler message, so the UI always leaves the progress state.
	 */
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// Magnetic and IC cards get different entry mode codes, and within each the all-F PIN
		// block selects the no-PIN code ("022" or "052") with no PIN fields set. Any other card
		// type gets neither branch.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			/** 银行卡类型为磁条卡 */
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				/** 不输密码 */
				unionPayBean.setPosEntryModeCode("022");
			} else {
				/** 输密码 */
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			/** 银行卡类型为IC卡 */
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			/** IC卡将域2中的卡号带到域35中 */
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
		MeA.i("VIP标识----" + AppContext.getVipFlag());
		// A VIP flag of "S" or "Y" is sent as a single TLV with tag DF42 whose value is the flag
		// byte, encoded as hex; any other flag sends no such field.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			BerTlvObject[] berTlvObjects = new BerTlvObject[1];
			berTlvObjects[0] = new BerTlvObject("DF42", "S".getBytes());
			unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(new BerTlvEncoder()
					.encode(berTlvObjects)));
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			BerTlvObject[] berTlvObjects = new BerTlvObject[1];
			berTlvObjects[0] = new BerTlvObject("DF42", "Y".getBytes());
			unionPayBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(new BerTlvEncoder()
					.encode(berTlvObjects)));
		}
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// This activity is passed as the InteractWithPos implementation the encoder receives.
			byte[] requestData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(requestData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// timeTrace first holds the start time and then the round trip in milliseconds.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// Two response codes are checked: the transport's outer code, then the host's code
			// inside the decoded 8583 message; only "00" on both counts as success.
			if ("00".equals(responseTransBean.responseCode)) {
				byte[] msg8583 = responseTransBean.msg8583;
				UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(msg8583, this);
				responseCode = unionPayBean2.responseCode;
				ICSystemRelated = unionPayBean2.ICSystemRelated;
				if ("00".equals(responseCode)) {
					this.dateSettlement = unionPayBean2.getDateSettlement();
					// Missing settlement date or reference number is replaced with a fixed value
					// so the sign screen's uniqueSrc never contains "null".
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
					this.retrievalReferenceNumber = unionPayBean2.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// The host's code is turned into a message through the app's code table.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode,
							CodeType.TRANS);
					MeA.i("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}

			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 is reported as a phone MAC error; every other type as a message MAC
			// error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Every message, whatever its code, ends sending and stops the countdown before the switch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			sending = false;
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			switch (msg.what) {
			case START_SIGN:
				beginSignProcess();
				break;
			// Shows only the failure panel; unlike TRADE_FAILED it does not call
			// tradeFailedProcess again, so an EMV end error cannot start another EMV end.
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				tradeFailedProcess();
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Magnetic card successes go straight to signing; IC cards first finish the chip
	 * authorization.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			startSecondPBOC();
		} else {
			beginSignProcess();
		}
	}

	private void startSecondPBOC() {
		// Sends the host response code and the host's chip data to the reader; each path through
		// the callbacks ends with a START_SIGN message, so signing follows whether the device
		// succeeds or fails.
		AppContext.controller.secondPBOC(MeTools.getBytes(responseCode),
				MeTools.toByteArray(ICSystemRelated), new MPOSControllerCallback() {

					@Override
					public void onSecondPbocSuc(byte[] result) {
						if (result == null) {
							// No result: EMV is not ended and field55ForSign stays unset.
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							TCvalue = ISO8583Utile.bytesToHexString(result);
							MeA.i("PBOC二次授权结果：" + TCvalue);
							field55ForSign = makeSignIC55();
							AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

								@Override
								public void onError(int errorCode, String errorMsg) {
									MeA.i("二次授权结束err：" + errorCode + errorMsg);
									MeTools.c821Show(
											getString(R.string.pos_show_warning_04),
											getString(R.string.pos_show_warning_05), 3);
									UIHelper.sendMsgToHandler(handler, START_SIGN);
								}

								@Override
								public void onEndPBOCSuc() {
									MeA.i("emv end..");
									MeTools.c821Show(
											getString(R.string.pos_show_warning_03),
											getString(R.string.pos_show_warning_05), 3);
									UIHelper.sendMsgToHandler(handler, START_SIGN);
								}
							});
						}

					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						// On device error TCvalue is unchanged, so makeSignIC55 returns "" when no
						// result was ever received.
						field55ForSign = makeSignIC55();
						MeA.i("c821-----ic卡55域签名信息！-----error----" + field55ForSign);
						AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

							@Override
							public void onError(int errorCode, String errorMsg) {
								MeA.i("二次授权结束err：" + errorCode + errorMsg);
								MeTools.c821Show(
										getString(R.string.pos_show_warning_03),
										getString(R.string.pos_show_warning_05), 3);
								UIHelper.sendMsgToHandler(handler, START_SIGN);
							}

							@Override
							public void onEndPBOCSuc() {
								MeA.i("emv end..");
								MeTools.c821Show(
										getString(R.string.pos_show_warning_03),
										getString(R.string.pos_show_warning_05), 3);
								UIHelper.sendMsgToHandler(handler, START_SIGN);
							}
						});
					}
				});

	}
	private void beginSignProcess() {
		// Marks orders as needing refresh before leaving the screen.
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, STSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// Prefers the card data rebuilt from the second authorization and falls back to the
			// data read at card entry.
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}

		}
		// Key built from settlement date plus reference number, e.g. "0315" and "123456789012"
		// give "0315123456789012".
		intent.putExtra("uniqueSrc", dateSettlement
				+ retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		intent.putExtra("ICFlag", ICFlag);
		intent.putExtra("currentBusinessType", currentBusinessType);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Ends the EMV session on its own thread for IC cards only; a device error posts
	 * TRADE_AFTER_FAILED with ":F521" and the error code, and an exception posts ":F51".
	 */
	private void tradeFailedProcess() {
		// 不成功运行 EndEMV()
		new Thread() {
			@Override
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
							@Override
							public void onError(int errorCode, String errorMsg) {
								UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(
										R.string.error_call_dev, ":F521")
										+ errorCode);
							}

							@Override
							public void onEndPBOCSuc() {
								MeTools.c821Show(
										getString(R.string.pos_show_warning_04),
										getString(R.string.pos_show_warning_05), 3);
							}
						});
					}
				} catch (Exception e) {
					MeA.e("onlineDataProcess error:", e);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(
							R.string.error_call_dev, ":F51"));
				}
			}
		}.start();
	}

	/**
	 * TC 签名 域
	 */
	private String makeSignIC55() {
		// Builds a tag-length-value hex string from the device result in a fixed tag order. Absent
		// tags are written with a zero length, e.g. "9500". Most lengths are fixed; 4F and 50 are
		// computed. A null TCvalue or any exception yields "".
		String IC_App_TlvData = "";
		try {
			StringBuilder sb = new StringBuilder();
			if (TCvalue == null) {
				return "";
			}
			Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlv_9f26 = tlvMap.get("9F26");
			if (tlv_9f26 != null) {
				sb.append("9F2608");
				sb.append(tlv_9f26.getValue());
			} else {
				sb.append("9F2600");
			}
			TlvModel tlv_95 = tlvMap.get("95");
			if (tlv_95 != null) {
				sb.append("9505");
				sb.append(tlv_95.getValue());
			} else {
				sb.append("9500");
			}
			TlvModel tlv_4f = tlvMap.get("4F");
			if (tlv_4f != null) {
				// The 4F value is hex-encoded again and its length written as the hex digit count:
				// a 7-character value gives 14 digits, written as "0E".
				String aid = ISO8583Utile.bytesToHexString(tlv_4f.getValue().getBytes());
				String len = Integer.toHexString(aid.length()).toUpperCase();
				String len2 = ISO8583Utile.StringFillLeftZero(len, 2);
				sb.append("4F");
				sb.append(len2);
				sb.append(aid);
			} else {
				sb.append("4F00");
			}
			TlvModel tlv5f34 = tlvMap.get("5F34");
			String tlv_5f34 = tlv5f34 == null ? null : tlv5f34.getValue();
			if (tlv_5f34 != null) {
				sb.append("5F3402");
				// Value padded to four digits, e.g. "1" becomes "0001".
				sb.append(ISO8583Utile.StringFillLeftZero(tlv_5f34, 4));
			} else {
				sb.append("5F3400");
			}
			TlvModel tlv9b = tlvMap.get("9B");
			String tlv_9b = tlv9b == null ? null : tlv9b.getValue();
			if (tlv_9b != null) {
				sb.append("9B02");
				sb.append(tlv_9b);
			} else {
				sb.append("9B00");
			}
			TlvModel tlv_9f36 = tlvMap.get("9F36");
			if (tlv_9f36 != null) {
				sb.append("9F3602");
				sb.append(tlv_9f36.getValue());
			} else {
				sb.append("9F3600");
			}

			TlvModel tlv_82 = tlvMap.get("82");
			if (tlv_82 != null) {
				sb.append("8202");
				sb.append(tlv_82.getValue());
			} else {
				sb.append("8200");
			}
			TlvModel tlv_9f37 = tlvMap.get("9F37");
			if (tlv_9f37 != null) {
				sb.append("9F3704");
				sb.append(tlv_9f37.getValue());
			} else {
				sb.append("9F3700");
			}
			TlvModel tlv_50 = tlvMap.get("50");
			if (tlv_50 != null) {
				String ApplicationLabel = tlv_50.getValue();
				// Length is half the character count rounded up, in hex: 15 characters give 8,
				// written as "08".
				int ApplicationLabellen = ApplicationLabel.length();
				if (ApplicationLabellen % 2 != 0) {
					ApplicationLabellen = (ApplicationLabellen / 2) + 1;
				} else {
					ApplicationLabellen = ApplicationLabellen / 2;
				}
				String len3 = Integer.toHexString(ApplicationLabellen).toUpperCase();
				String len4 = ISO8583Utile.StringFillLeftZero(len3, 2);
				sb.append("50");
				sb.append(len4);
				sb.append(ApplicationLabel);
			} else {
				sb.append("5000");
			}
			IC_App_TlvData = sb.toString();
		} catch (Exception e) {
			IC_App_TlvData = "";
			MeA.e("TC value error data:" + TCvalue);
		}
		MeA.i("field55 for sign:" + IC_App_TlvData);
		return IC_App_TlvData;
	}

	/**
	 * Switches the screen to the failure layout: countdown hidden, error image, contact icon and
	 * continue button shown. Clearing sending lets the back key leave.
	 */
	private void tradeFailedStatus(String errorMsg) {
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
		failReason.setText(errorMsg);
	}

	/**
	 * Decides whether location data is due and records the current time when it returns true. The
	 * saved time is expected as a date, a space and an HH:mm:ss time. No saved time or a different
	 * day means send. Otherwise the day splits at 06:00, 12:00 and 18:00: a time saved after 12:00
	 * and up to 18:00 sends once now is past 18:00, e.g. saved 13:30:00 and now 18:30:00 gives
	 * true. Saved after 18:00 or at or before 06:00 gives false.
	 */
	private boolean needSendBaseStationInfo() {

		String sendTime = AppContext.getLastLocateTime();
		MeA.i("field63 sendTime:" + sendTime);
		if (("").equals(sendTime)) {
			AppContext.setLastLocateTime(this);
			MeA.i("no send time saved! sending..");
			return true;// 没有上次发送信息时间
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		String currentDate = sdf.format(new Date());
		if (!currentDate.equals(sendTime.split(" ")[0])) {
			AppContext.setLastLocateTime(this);
			MeA.i("no current day! sending..");
			return true;// 没有当天发送信息
		}
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss",Locale.US);
		String saveSendTime = sendTime.split(" ")[1];
		Date sendTimeDate = null, nowDate = null, maxLimit = null, middleLimit = null, minLimit = null;
		try {
			sendTimeDate = sdf2.parse(saveSendTime);
			nowDate = sdf2.parse(sdf2.format(new Date()));
			maxLimit = sdf2.parse("18:00:00");
			middleLimit = sdf2.parse("12:00:00");
			minLimit = sdf2.parse("06:00:00");

		} catch (ParseException e) {
			MeA.e("Trading-6", e);
		}
		// Date.compareTo returns -1 when the limit is earlier, so this means saved time is later
		// than 18:00:00.
		if (maxLimit.compareTo(sendTimeDate) == -1) {
			MeA.i("send time > 18:00!");
			return false;// 保存时间大于
		}
		if (middleLimit.compareTo(sendTimeDate) == -1) {
			if (maxLimit.compareTo(nowDate) == -1) {
				AppContext.setLastLocateTime(this);
				MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
				return true;// 发送和当前时间属于不同时间段
			} else {
				MeA.i("send time 12:00 - 18:00 and now time < 18:00");
				return false;
			}
		}
		if (minLimit.compareTo(sendTimeDate) == -1) {
			if (middleLimit.compareTo(nowDate) == -1) {
				AppContext.setLastLocateTime(this);
				MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
				return true;// 发送和当前时间属于不同时间段
			} else {
				MeA.i("send time 06:00 - 12:00 and now time < 12:00");
				return false;
			}
		}
		return false;
	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		contact = (ImageView) findViewById(R.id.contact);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		contact.setOnClickListener(this);
		swipeContinue.setOnClickListener(this);
		// ICFlag is replaced by the intent extra and becomes null when none was passed; the
		// business type defaults to 21.
		ICFlag = getIntent().getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact:
			ContactDialog contactDialog = new ContactDialog(this, R.style.check_device_dialog);
			contactDialog.show();
			break;
		case R.id.swipe_continue:
			// Business type 92 goes back to the card screen with posType "SMALL"; otherwise the
			// plain or VIP purchase screen is chosen by the VIP flag, as in sendTradeData. This
			// screen always finishes.
			if (currentBusinessType == 92) {
				// 风控认证
				Intent intent = new Intent(STTrading.this, UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");
				startActivity(intent);
			} else if (!TextUtils.equals("S", AppContext.getVipFlag())
					&& !TextUtils.equals("Y", AppContext.getVipFlag())) {
				startActivity(new Intent(this, ConsumeScreen.class));
			} else {
				Intent intent = new Intent(this, ConsumeScreenVip.class);
				intent.putExtra("content", AppContext.getVipContent());
				startActivity(intent);
			}
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing here.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While sending, back only shows a toast and keeps the screen open; afterwards it
			// routes like the continue button, except that type 92 is started without the posType
			// extra.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				if (currentBusinessType == 92) {
					// 风控认证
					Intent intent = new Intent(STTrading.this, UIRzSwipCardOne.class);
					startActivity(intent);
				} else if (!TextUtils.equals("S", AppContext.getVipFlag())
						&& !TextUtils.equals("Y", AppContext.getVipFlag())) {
					startActivity(new Intent(this, ConsumeScreen.class));
				} else {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Dropping the handler here means later results from the worker thread or device callbacks
		// are not delivered to this activity.
		handler = null;
		super.onDestroy();
	}

	/**
	 * 尝试按轮询次数获取到mac值
	 */
	@Override
	public String generateMacWithPos(String data) {
		// The device computes the MAC asynchronously, so after the call a loop polls every 200 ms,
		// at most 101 times (about 20 seconds), until the callback has stored a value differing
		// from the last one returned. If none arrives, the previous mac is returned, null on the
		// first call.
		byte[] b1 = StringUtil.hexStr2Bytes(data);
		AppContext.controller.calMac(0, b1, new MPOSControllerCallback() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
			}

			@Override
			public void onCalMACSuc(byte[] mac) {
				try {
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}

		});
		for (int i = 0; i <= 100; i++) {

			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null) {
					if (!oldMac.equals(mac)) {
						mac = oldMac;
						break;
					}

				}

			} catch (InterruptedException e) {
				// 被中断的等待不计入轮询次数
				i--;
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}
}
