/*
 * Runs one card purchase against the host and sends the user either to signing or to a failure
 * screen. onCreate starts a 60 s countdown and a worker thread. That thread builds an ISO 8583
 * purchase from card data held in AppContext, encodes it, sends it and decodes the reply. The
 * worker only posts codes to the handler, so every screen change happens on the main thread. On
 * success, IC cards first hand the host's IC data back to the reader and build a short TLV string
 * from the card's reply; magnetic cards go straight to LDSign. Every failure ends in
 * tradeFailedStatus, and the sending flag, shared by the worker results, the countdown and the
 * back key, marks a request as still open.
 */
package com.rennemex.kdbib.mobile.ui.landi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class LDKcTrading extends BasicActivity implements View.OnClickListener,
		InteractWithPos {

	/**
	 * Message codes posted by worker threads and reader callbacks; handleMessage maps each to a
	 * success, signing or failure path.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int START_SIGN = 300;
	private static final int TRADE_SUCCESS = 100;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int MAC_ERROR_PHONE = -600;

	/**
	 * Holds "99" until a host reply is decoded, so an IC decline reported before any reply passes
	 * "99" to the reader as the authorisation response code.
	 */
	private String responseCode = "99";
	private String ICSystemRelated;

	/**
	 * Starts true and is cleared by handleMessage on any message and by the failure paths;
	 * onFinish and the back key read it to decide whether to leave the screen.
	 */
	private boolean sending = true;
	/**
	 * mac is the value last returned by generateMacWithPos; oldMac is written by the reader
	 * callback, and a new MAC is only accepted once the two differ.
	 */
	private String mac = null;
	private String oldMac = null;
	private String TCvalue;
	private String field55ForSign;
	private TextView countDown;
	private MyCountDown countDownTimer;
	private TextView second;

	/**
	 * Both are taken from a successful reply, given fixed fallbacks when absent, and passed to
	 * LDSign.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
	}


	/**
	 * The 60 s countdown starts before the request goes out. If it reaches zero while the request
	 * is still running, the request's own result decides the outcome. Any exception on the worker
	 * thread is reported as ":E45".
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.M35)) {
				countDownTimer = new MyCountDown(60 * 1000, 1000);
				countDownTimer.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E45");
						}
					};
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 发送交易数据
	 */
	private void sendTradeData() {
		// Magnetic cards get only an entry mode and, when a PIN was entered, the PIN and security
		// info. PAN, expiry, sequence number and IC data are set only for IC cards. Track 2 and
		// the remaining fields are set for both.
		ExtendPayBean extendPayBean = new ExtendPayBean();

		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// 免密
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
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean
				.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// The encoder and decoder receive this activity as their InteractWithPos. Its
			// generateMacWithPos blocks while it polls, and here it is reached on the worker
			// thread started in startBusiness.
			byte[] send8583msg = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean tradeData = new RequestTransBean();
			tradeData.field5 = AppContext.getDevUniqueID();
			tradeData.loginKey = AppContext.getLoginKey();
			tradeData.macKey = AppContext.getMacKey();
			tradeData.operatorCode = AppContext.getOperatorCode();
			tradeData.setData(send8583msg);
			BusinessKcAccountImol otherInfo = new BusinessKcAccountImol();
			// AppContext.timeTrace first holds the start time and, after send returns, the
			// round-trip time in milliseconds.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean resp = otherInfo.send(tradeData);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// The outer code is the platform's transport result, and only "00" means an 8583 reply
			// is present. The inner responseCode is the host's answer to the purchase; any value
			// other than "00" is turned into text through msgCodeMap.
			if ("00".equals(resp.responseCode)) {
				byte[] msg8583 = resp.msg8583;
				UnionPayBean unionPayBeanRes = PosMessageDecoder.decoding(
						msg8583, this);
				responseCode = unionPayBeanRes.responseCode;
				ICSystemRelated = unionPayBeanRes.ICSystemRelated;
				if ("00".equals(responseCode)) {
					dateSettlement = unionPayBeanRes.getDateSettlement();
					if(dateSettlement==null)
						dateSettlement="1111";
					retrievalReferenceNumber = unionPayBeanRes.getRetrievalReferenceNumber();
					if(retrievalReferenceNumber==null)
						retrievalReferenceNumber="203671381757";
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					AppConfig2.logInfo("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(resp.responseCode)
					|| "02".equals(resp.responseCode)) {
				AppConfig2.logError("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				AppConfig2.logError("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			AppConfig2.logError("Trading-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppConfig2.logError("Trading-3", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppConfig2.logError("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 开始签名流程
	 */
	private void beginSignProcess() {
		// Cancels the countdown before leaving, so onFinish cannot fire later and open a failure
		// screen over LDSign.
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, LDSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// field55ForSign stays empty when the reader gave no card data or makeSignIC55 failed.
			// In that case the IC data sent in the request is passed on instead.
			if(TextUtils.isEmpty(field55ForSign)){
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc is the settlement date followed by the reference number; for example "0315"
		// and a 12-digit reference give a 16-character key.
		intent.putExtra("uniqueSrc", dateSettlement
				+ retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		intent.putExtra("activity_flag", "kc");
		startActivity(intent);
		finish();
	}

	/**
	 * Runs on the main thread and clears sending before any case. As a result, a late onFinish
	 * after a result has arrived shows the timeout failure instead of waiting.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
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
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRADE_FAILED:
				// A null obj becomes an empty message rather than being cast.
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 交易失败
	 * 
	 * @param msg
	 */
	private void tradeFailedProcess(final String msg) {
		// For IC cards the decline is passed to the reader on its own thread with empty callbacks.
		// The failure screen opens right away without waiting for the reader. Only an exception
		// from the call itself posts TRADE_AFTER_FAILED.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData pboc = new PBOCOnlineData();
						AppConfig2.logError("-=-=-=-=-=-=error:" + responseCode);
						pboc.setAuthRespCode(Tools.getBytes(responseCode));
						AppContext.landiMPOS.onlineDataProcess(pboc,
								new PBOCOnlineDataProcessListener() {
									@Override
									public void onError(final int arg0,
											String arg1) {

									}

									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult arg0) {
									}
								});
					} catch (Exception e) {
						AppConfig2.logError("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler,
								TRADE_AFTER_FAILED,
								getString(R.string.transaction_error));
					}
				};
			}.start();
		}
		sending = false;
		tradeFailedStatus(msg);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * 交易成功，进入签名流程
	 */
	private void tradeSuccessProcess() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// 写卡流程
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData pboc = new PBOCOnlineData();
						pboc.setAuthRespCode(Tools.getBytes(responseCode));
						// ICSystemRelated is the hex IC data from the host reply, converted to
						// bytes for the reader.
						pboc.setOnlineData(Tools.toByteArray(ICSystemRelated));
						AppConfig2.logInfo("responseCode:" + responseCode
								+ "ICSystemRelated:" + ICSystemRelated);
						onlineProcessSucc(pboc);

					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				};
			}.start();
		} else {
			beginSignProcess();
		}
	}

	/**
	 * 通知pos刷卡成功
	 * @param pboc
	 */
	private void onlineProcessSucc(PBOCOnlineData pboc) {

		// Callbacks run off the main thread, so they only post START_SIGN. On a reader error or
		// missing card data, field55ForSign stays unset and beginSignProcess falls back to
		// AppContext.field55.
		AppContext.landiMPOS.onlineDataProcess(pboc,
				new PBOCOnlineDataProcessListener() {
					@Override
					public void onError(final int arg0, String arg1) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult arg0) {
						// 做TCvalue有效性判断
						byte[] icCardData = arg0.getICCardData();
						if (icCardData == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							TCvalue = ISO8583Utile.bytesToHexString(icCardData);
							AppConfig2.logInfo("onPBOCOnlineDataProcess,TCvalue："
									+ TCvalue);
							// Computed before PBOCStop, so the value is already in place when
							// either stop callback posts START_SIGN.
							field55ForSign = makeSignIC55();
							AppContext.landiMPOS
									.PBOCStop(new PBOCStopListener() {

										@Override
										public void onError(int arg0,
												String arg1) {
											AppConfig2.logInfo("交易失败2："
													+ arg0 + arg1);
											UIHelper.sendMsgToHandler(handler,
													START_SIGN);
										}

										@Override
										public void onPBOCStopSuccess() {
											AppConfig2.logInfo("emv end..");
											UIHelper.sendMsgToHandler(handler,
													START_SIGN);
										}
									});
						}
					}
				});
	}

	/**
	 * Rebuilds a subset of tags from the card's hex TLV data in a fixed order: cryptogram, TVR,
	 * AID, sequence number, TSI, 9F36, AIP, unpredictable number, label. Each tag is written as
	 * tag, length, value. Most tags use a fixed length byte, and a missing tag is written with
	 * length "00" and no value. Any exception leaves the result as an empty string.
	 */
	private String makeSignIC55() {
		String filed55ForSign = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> tlvModelMap = TlvTools
					.builderTlvMap(TCvalue);
			// 应用密文
			TlvModel tlvModel = tlvModelMap.get("9F26");
			if (null != tlvModel) {
				sb.append("9F2608");
				sb.append(tlvModel.getValue());
			} else {
				sb.append("9F2600");
			}
			// TVR
			tlvModel = tlvModelMap.get("95");
			if (null != tlvModel) {
				sb.append("9505");
				sb.append(tlvModel.getValue());
			} else {
				sb.append("9500");
			}

			// AID
			tlvModel = tlvModelMap.get("4F");
			if (null != tlvModel) {
				String hexStr = tlvModel.getValue();
				// The AID value's characters are hex-encoded again, and the length written is the
				// character count of that hex string, formatted in hex and left-padded to two
				// digits.
				hexStr = ISO8583Utile.bytesToHexString(hexStr.getBytes());
				String len = Integer.toHexString(hexStr.length()).toUpperCase();
				len = ISO8583Utile.StringFillLeftZero(len, 2);
				sb.append("4F").append(len);
				sb.append(hexStr);
			} else {
				sb.append("4F00");
			}

			// 卡片序列号
			tlvModel = tlvModelMap.get("5F34");
			String cardSeq = tlvModel == null ? null : tlvModel.getValue();
			if (null != cardSeq) {
				sb.append("5F3402");
				// The sequence number is left-padded to four hex digits, matching the fixed length
				// of 02.
				sb.append(ISO8583Utile.StringFillLeftZero(cardSeq, 4));
			} else {
				sb.append("5F3400");
			}

			// TSI
			tlvModel = tlvModelMap.get("9B");
			String tsi = tlvModel == null ? null : tlvModel.getValue();
			if (null != tsi) {
				sb.append("9B02");
				sb.append(tsi);
			} else {
				sb.append("9B00");
			}

			tlvModel = tlvModelMap.get("9F36");
			if (null != tlvModel) {
				sb.append("9F3602");
				sb.append(tlvModel.getValue());
			} else {
				sb.append("9F3600");
			}

			// AIP应用行为信息
			tlvModel = tlvModelMap.get("82");
			if (null != tlvModel) {
				sb.append("8202");
				sb.append(tlvModel.getValue());
			} else {
				sb.append("8200");
			}
			// 不可预知数
			tlvModel = tlvModelMap.get("9F37");
			if (null != tlvModel) {
				sb.append("9F3704");
				sb.append(tlvModel.getValue());
			} else {
				sb.append("9F3700");
			}

			// 应用标签
			tlvModel = tlvModelMap.get("50");
			if (null != tlvModel) {
				String hexStr = tlvModel.getValue();
				int len = hexStr.length();
				// The label length is the value's character count halved and rounded up; for
				// example, 11 characters give 6, written as "06".
				len = len % 2 == 0 ? len / 2 : len / 2 + 1;
				String strLen = Integer.toHexString(len).toUpperCase();
				sb.append("50").append(
						ISO8583Utile.StringFillLeftZero(strLen, 2));
				sb.append(hexStr);
			} else {
				sb.append("5000");
			}
			filed55ForSign = sb.toString();
		} catch (Exception e) {
			AppConfig2.logError("TC value error data:" + TCvalue);
		}
		AppConfig2.logInfo("field55 for sign:" + filed55ForSign);
		return filed55ForSign;
	}
	
	/*
	 * 判断是否需要发送基站信息
	 */
		private boolean needSendBaseStationInfo() {
			String sendTime = AppContext.getLastLocateTime();
			AppConfig2.logInfo("field63 sendTime:" + sendTime);
			// 如果上一次发送时间不存在，证明当天没有交易，直接发送
			if ("".equals(sendTime)) {
				AppContext.setLastLocateTime(this);
				AppConfig2.logInfo("no send time saved! sending..");
				return true;
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDay = df.format(new Date());
			String sendDay[] = sendTime.split(" ");
			// 如果上一次发送时间不是今天，证明本次为今天第一次交易，直接发送
			if (!nowDay.equals(sendDay[0])) {
				AppContext.setLastLocateTime(this);
				AppConfig2.logInfo("no current day! sending..");
				return true;
			}
			
			SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss", Locale.US);
			Date sendTimeHour = null;
			Date nowTime = null;
			Date eighteen = null;
			Date twelve = null;
			Date six = null;
			try {
				sendTimeHour = df2.parse(sendDay[1]);
				nowTime = df2.parse(df2.format(new Date()));

				eighteen = df2.parse("18:00:00");
				twelve = df2.parse("12:00:00");
				six = df2.parse("06:00:00");
			} catch (ParseException e) {
				AppConfig2.logError("Trading-6", e);
			}
			// 18:00 - 24:00
			if (eighteen.compareTo(sendTimeHour) == -1) {
				AppConfig2.logInfo("send time > 18:00!");
				return false;
			}
			// 12:00 - 18:00
			if (twelve.compareTo(sendTimeHour) == -1) {
				// 当前时间大于18:00:00 ， 上传
				if (eighteen.compareTo(nowTime) == -1) {
					AppContext.setLastLocateTime(this);
					AppConfig2.logInfo("send time 12:00 - 18:00 and now time > 18:00 sending..");
					return true;
				} else {
					// 小于18:00
					AppConfig2.logInfo("send time 12:00 - 18:00 and now time < 18:00");
					return false;
				}
			}
			// 06:00 - 12:00
			if (six.compareTo(sendTimeHour) == -1) {
				// 当前时间大于12:00:00 ， 上传
				if (twelve.compareTo(nowTime) == -1) {
					AppContext.setLastLocateTime(this);
					AppConfig2.logInfo("send time 06:00 - 12:00 and now time > 12:00  sending..");
					return true;
				} else {
					// 小于12:00
					AppConfig2.logInfo("send time 06:00 - 12:00 and now time < 12:00");
					return false;
				}
			}
			// A last send at or before 06:00 today never triggers a second send.
			return false;
		}

	@Override
	public String generateMacWithPos(String data) {
		// Appends eight zero bytes to the data before the reader computes the MAC. The result
		// arrives asynchronously in onCalcMacSucc.
		AppContext.landiMPOS.calculateMac(
				Tools.hexString2ByteArray(data + "0000000000000000"),
				new BasicReaderListeners.CalcMacListener() {
					@Override
					public void onError(int arg0, String arg1) {
						AppConfig2.logInfo("计算mac失败:" + arg0 + "," + arg1);
					}

					@Override
					public void onCalcMacSucc(byte[] arg0) {
						try {
							oldMac = new String(arg0, "US-ASCII");
						} catch (UnsupportedEncodingException e1) {
						}
						AppConfig2.logInfo("get mac:" + oldMac);
					}
				});
		int count = 0;
		// Polls every 200 ms for 101 rounds, about 20 s, until oldMac differs from the MAC
		// returned last time. If no new value appears, the previous mac is returned, so two calls
		// in a row cannot return the same fresh value.
		while (count <= 100) {
			try {
				Thread.sleep(200);
				AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:"
						+ mac);
				if (null != oldMac && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				count++;
			} catch (InterruptedException e) {
			}
		}
		AppConfig2.logInfo("generate mac: " + mac);
		return mac;
	}

	/**
	 * 交易结束
	 * 
	 * @param errMsg
	 *            错误信息
	 */
	private void tradeFailedStatus(String errMsg) {
		// Shared end point of every failure path. It stops the countdown and clears sending before
		// opening UIKcSuccessOrFail with state "fail".
		AppContext.updateOrders = true;
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		Intent intent = new Intent(this, UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", errMsg);
		startActivity(intent);
		finish();
	}

	private void setupView() {
		second = (TextView) findViewById(R.id.second);
	}

	/*
	 * 界面按钮点击事件
	 */
	public void onClick(View v) {
		// Both "continue" paths return to ConsumeScreen, adding the VIP content only when the VIP
		// flag is "S" or "Y".
		switch (v.getId()) {
		case R.id.swipe_continue:
			if (TextUtils.equals("S", AppContext.getVipFlag())
					|| TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent intentVip = new Intent(LDKcTrading.this,
						ConsumeScreen.class);
				intentVip.putExtra("content", AppContext.getVipContent());
				startActivity(intentVip);
			} else {
				startActivity(new Intent(LDKcTrading.this, ConsumeScreen.class));
				 
			}
			finish();
			break;
		case R.id.contact:
			new ContactDialog(LDKcTrading.this, R.style.check_device_dialog)
					.show();
			break;
		}
	}

	/*
	 * 计时器
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			// This timer is the one stored in countDownTimer, so the cancel here has no effect on
			// the finished countdown.
			second.setText("0");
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

		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 12,800 ms left shows as 12.
			long millis = millisUntilFinished / 1000;
			second.setText("" + millis);
		}
	}

	// 监听音量键和返回键的事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {// 音量减
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// 音量加
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {// 返回
			// While a request is open, back only shows a toast. After it ends, back follows the
			// same VIP check as the continue button.
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {

				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intentVip = new Intent(LDKcTrading.this,
							ConsumeScreen.class);
					intentVip.putExtra("content", AppContext.getVipContent());
					startActivity(intentVip);
				} else {
					
					startActivity(new Intent(LDKcTrading.this,
							ConsumeScreen.class));
				}
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Clears the handler reference when the activity is destroyed, while worker threads may
		// still post results to it.
		handler = null;
		super.onDestroy();
	}
}
