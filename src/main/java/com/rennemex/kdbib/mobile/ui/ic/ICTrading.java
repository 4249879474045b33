/*
 * Runs one card payment on its own screen. After checking the network and the card reader link, it
 * starts a 60-second countdown and hands itself to sendTradeData on a pool thread, which answers
 * through the InteractWithPos callbacks and may ask generateMacWithPos for a MAC from the reader.
 * Each callback only posts a message code to handler, so screen changes happen on the main thread.
 * On success a chip card goes through the reader's online data processing to get a TC and build a
 * trimmed field 55, while a magnetic card goes straight to the signature screen. The sending flag,
 * shared by the handler, countdown, back key and failure view, records whether a request is still
 * outstanding.
 */
package com.rennemex.kdbib.mobile.ui.ic;

import android.content.Intent;
import android.os.Build;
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

import com.elvotro.android.lib.Logger;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ICTrading extends BaseTrans implements View.OnClickListener,InteractWithPos {

	/**
	 * Message codes for handler; each callback maps its outcome to one of them, alongside the
	 * literal case 96 in the switch.
	 */
	private static final int TRADE_SUCCESS = 100;

	private static final int TRADE_FAILED = -100;// 交易失败；

	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * Label passed with the MAC failure statistics in generateMacWithPos.
	 */
	private static String TAG = "trading_err_ic";

	private TextView tradeTitle, countDownLabel, failReason, second, secondLabel;

	/**
	 * oldMac receives the latest MAC from the reader callback, while mac keeps the value last
	 * returned by generateMacWithPos; the polling loop compares the two to detect a new result.
	 */
	private String mac = null;
	private String oldMac = null;

	/* 返回的成功失败标志 */

	private String responseCode = "99";

	private RelativeLayout contentRL;
	/**
	 * ICFlag and currentBusinessType come from the launching intent and are forwarded to the
	 * signature screen; currentBusinessType also picks the screen the continue button opens.
	 */
	private String ICFlag = "";
	private Button swipeContinue;

	/**
	 * Passed with responseCode into the PBOCOnlineData built after a successful chip transaction.
	 */
	private String ICSystemRelated;

	private static final int TIME_OUT = -200; // 超时

	/**
	 * Starts true and is cleared by every handler message and by the failure view; while set it
	 * blocks the back key and the countdown's timeout view.
	 */
	private boolean sending = true;

	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	/**
	 * Hex string of the card data from online processing; makeSignIC55 parses it as TLV.
	 */
	private String TCvalue;
	private static final int NEED_INITIALIZE_MACHINE = -800;
	private int currentBusinessType;
	private static final int START_SIGN = 300;
	/**
	 * Built by makeSignIC55 and sent to the signature screen only for chip cards; stays null if
	 * processing produced no TC.
	 */
	private String field55ForSign;
	private TextView failLabel;
	private ImageView transactionResult;
    private String retrievalReferenceNumber;

	// 结算日期，与检索参考号一起传给签名界面
	private String dateSettlement;

	private DataContainer dataContainer = new DataContainer();

	/**
	 * Stores the host's responseCode (which otherwise keeps its initial "99"), the system-related
	 * data and the two values that make up uniqueSrc, then posts TRADE_SUCCESS so the rest runs on
	 * the main thread.
	 */
	@Override
	public void transSuccess(String responseCode, String systemRelated,
			String settlementDate,String retrievalReferenceNumber) {
		this.responseCode = responseCode;
		this.ICSystemRelated = systemRelated;
		this.dateSettlement = settlementDate;
		this.retrievalReferenceNumber = retrievalReferenceNumber;
		UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
	}

	@Override
	public void transFail4NeedInit() {
		// 需要机器初始化，提示非法刷卡信息

		UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);

	}

	/**
	 * The host's message becomes the TRADE_FAILED payload; an empty or null one later falls back
	 * to a generic text in tradeFailedStatus.
	 */
	@Override
	public void transFail4Msg(String errMess) {
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMess);

	}

	/**
	 * 柜台返回的96错误
	 *
	 * @param message
	 */
	@Override
	public void transFail96(Message message) {
		// Sends the caller's own Message unchanged, so its what and obj decide the handler case;
		// the local copy guards against onDestroy clearing the field between the check and the
		// send.
		Handler h = handler;
		if (h != null) {
			h.sendMessage(message);
		}
	}

	/**
	 * Stores the code before posting so that, when errMess is empty, tradeFailedStatus can show
	 * the code instead of the generic server error text.
	 */
	@Override
	public void transFail4TransErrCode(String transErrCode, String errMess) {
		this.transErrCode = transErrCode;
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMess);
	}

	private String transErrCode;

	/**
	 * Created when the activity is constructed, so it is bound to the main thread's looper and the
	 * UI changes below run there, whatever thread the callbacks arrive on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message ends the outstanding state, including START_SIGN posted after a success.
			sending = false;
			switch (msg.what) {
			case NEED_INITIALIZE_MACHINE:
				Tools.showNotify(ICTrading.this,
						getString(R.string.trans_error_tips));
				finish();
				break;
			case MAC_ERROR_MSG8583:// MAC验证错误
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			// obj is looked up with Dict.get96Error; without it a fixed message about failing to
			// read the field is shown.
			case 96:
				if (msg != null && msg.obj != null) {
					String field3 = msg.obj.toString();
					tradeFailedProcess(Dict.get96Error(field3));
				} else {
					tradeFailedProcess(getString(R.string.get_51_field_fail));
				}
				break;
			case MAC_ERROR_PHONE:// mac计算失败
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case TIME_OUT:// 超时
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRADE_SUCCESS: // 交易成功
			   	// Counts the success in the shared AppContext.undoCount before the card-specific
			   	// success steps.
			   	AppContext.undoCount++;
			   	tradeSuccessProcess();
				Tools.figureCount(ICTrading.this, "load_trade_suc");
				break;
			case TRADE_FAILED: // 交易失败
				Tools.figureCount(ICTrading.this, "load_trade_fail");
				// A missing payload becomes an empty string, which tradeFailedStatus replaces with
				// transErrCode or the server error text.
				String errMess = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedProcess(errMess);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		Logger.getInstance(ICTrading.class).setDebug(true);
		// Missing extras leave ICFlag null and currentBusinessType at 21.
		ICFlag = getIntent().getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);
		setupView();
		// Device and app description; each MAC failure in generateMacWithPos puts an error entry
		// in front of it, so it grows by one entry per failure.
		uMengValue = AppContext.getCustomerNo() + ",SN:"
				+ AppContext.getSn() + ",版本: "
				+ Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL
				+ ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
				+ Build.VERSION.RELEASE;
		startBusiness();
		dataContainer = new DataContainer();
	}

	/**
	 * 开始进入交易
	 */
	private void startBusiness() {
		AppConfig2.logError("startBusiness------------");
		// Without network or without a live reader link, the failure view is shown at once and no
		// countdown or request is started.
		boolean isNetAvail = Tools.isNetAvail(ICTrading.this);
		if (isNetAvail) {
			boolean checkBt = Tools.checkBtLink(DevizeType.IC);
			if (checkBt) {
				// The timeout is 60 seconds with a tick every second. When it finishes with no
				// request in flight, the failure screen is shown.
				mc = new MyCountDown(60000, 1000);// 总时间，间隔时间
				mc.start();
				sending = true;
				// The request runs on the shared pool, off the main thread; any exception it
				// throws becomes a TRADE_FAILED message with a fixed short code.
				AppContext.mPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							sendTradeData(ICTrading.this);
						} catch (Exception e) { // 全局异常捕获！
							AppConfig2.logError("startBusiness异常"+e);
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E45");
						}
					}
				});

			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 从IC联机交易得到的数据，封装字段一并开始签名
	 */
	private void beginSignProcess() {
		// Marks orders for refresh, then passes the reference data to ICSign, plus the trimmed
		// field 55 for chip cards only.
		AppContext.updateOrders = true;
		Intent signIntent = new Intent(ICTrading.this, ICSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			signIntent.putExtra("field55ForSign", field55ForSign);
		}
		// uniqueSrc is the settlement date string followed directly by the retrieval reference
		// number.
		signIntent.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
        signIntent.putExtra("retrievalReferenceNumber",retrievalReferenceNumber);
		signIntent.putExtra("ICFlag", ICFlag);
		signIntent.putExtra("currentBusinessType", currentBusinessType);
		// The countdown is stopped before leaving so its callbacks no longer touch this screen's
		// views.
		if (mc != null) {
			mc.cancel();
		}
		startActivity(signIntent);
		ICTrading.this.finish();
	}

	/**
	 * 交易成功：IC卡先做联机数据处理再进入签名，磁条卡直接进入签名
	 */
	private void tradeSuccessProcess() {
		// A chip card needs the host response fed back to the reader before signing. Processing
		// runs on the pool, and each shown outcome, including an exception, ends in START_SIGN, so
		// signing still follows when processing fails.
		if ("IC_CARD".equals(AppContext.cardType)) {
			Tools.dataCount(ICTrading.this, "success_rate",
					"trade_suc", "芯片卡");
			AppContext.mPool.execute(new Runnable() {
				@Override
				public void run() {
					try {

						PBOCOnlineData onlineData = new PBOCOnlineData(
								responseCode, ICSystemRelated);
						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				}
			});
		} else {
			Tools.dataCount(ICTrading.this, "success_rate",
					"trade_suc", "磁条卡");
			beginSignProcess();
		}
	}

	private MyCountDown mc;

	/**
	 * 交易失败的提示
	 *
	 * @param errorMessage
	 */
	private void tradeFailedProcess(String errorMessage) {
		// Shows the failure view with the given message and stops the countdown, so no timeout
		// view can follow.
		sending = false;
		tradeFailedStatus(errorMessage);
		if (mc != null) {
			mc.cancel();
		}
	}

	/**
	 * EMV初始化成功后，进行联机数据处理
	 *
	 * @param onlineDataReq
	 */
	private void onlineProcessSucc(PBOCOnlineData onlineDataReq) {
		// 联机数据处理
		AppContext.AcApi.acI21bOnlineDataProcess(onlineDataReq,
				new PBOCOnlineDataProcessListener() {

					// A processing error still leads to signing, just without a TC or field 55.
					@Override
					public void onError(int errorCode, String errorMessage) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);

					}

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult result) {
						// 保存TC，签名时一并上送
						byte[] tc = result.getiCCardData();
						// With no card data there is nothing to parse, so field55ForSign stays
						// unset and signing starts directly.
						if (tc == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							// The TC bytes are kept as hex because makeSignIC55 parses TLV from a
							// hex string.
							TCvalue = ISO8583Utile.bytesToHexString(tc);
							AppConfig2.logInfo("onPBOCOnlineDataProcess,TCvalue："
									+ TCvalue);
							field55ForSign = makeSignIC55();
							// The reader's EMV session is closed before signing; both success and
							// error of the stop go on to START_SIGN.
							AppContext.AcApi
									.acI21bPBOCStop(new PBOCStopListener() {

										@Override
										public void onPBOCStopSuccess() {
											AppConfig2.logInfo("emv end..");
											UIHelper.sendMsgToHandler(handler,
													START_SIGN);
										}

										@Override
										public void onError(int errorCode,
												String errorMessage) {
											AppConfig2.logInfo("交易失败2："
													+ errorCode + errorMessage);
											UIHelper.sendMsgToHandler(handler,
													START_SIGN);
										}
									});
						}
					}

				}
		);
	}

	/**
	 * 组织posp代签名所需要的55域
	 *
	 * @return
	 */
	private String makeSignIC55() {
		// Writes nine TLV items in the fixed order 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50 from
		// the parsed TC. A missing tag is still written, with length 00 and no value, so the tag
		// order stays the same. Most tags get a constant length byte, such as 08 for 9F26 or 05
		// for 95; only 4F and 50 compute theirs from the value. Any exception, such as an
		// unparsable TCvalue, yields an empty string.
		String field55 = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> parseTLV = TlvTools.builderTlvMap(TCvalue);
			//tag9F26,应用密文，有则加上
			TlvModel tm = parseTLV.get("9F26");
			if (tm != null) {
				sb.append("9F2608");
				sb.append(tm.getValue());
			} else {
				sb.append("9F2600");
			}
			//tag95,终端验证结果，有则加上
			tm = parseTLV.get("95");
			if (tm != null) {
				sb.append("9505").append(tm.getValue());
			} else {
				sb.append("9500");
			}
			//tag4F,app标志/app id/aid/dedicated file name,有则加上
			tm = parseTLV.get("4F");
			if (tm != null) {
				String afi = tm.getValue();
				String dataIso = ISO8583Utile.bytesToHexString(afi.getBytes());
				// The value's characters are turned into bytes and then hex, and the length is
				// that hex text's character count written in hex with two digits; a four-character
				// value becomes eight hex characters, written with length 08.
				String len = ISO8583Utile.StringFillLeftZero(Integer.toHexString(dataIso.length()).toUpperCase(), 2);
				sb.append("4F").append(len).append(dataIso);
			} else {
				sb.append("4F00");
			}
			//tag5F34,卡序列号（psn）,有则加上
			tm = parseTLV.get("5F34");
			String field5f34 = tm == null ? null : tm.getValue();
			if (field5f34 != null) {
				// The card sequence number is left-padded with zeros to four characters, so "1" is
				// written as 5F34020001.
				field5f34 = ISO8583Utile.StringFillLeftZero(field5f34, 4);
				sb.append("5F3402").append(field5f34);
			} else {
				sb.append("5F3400");
			}
			//tag9B,交易状态信息/指示器,无论有没有都要加上
			tm = parseTLV.get("9B");
			String field9f33 = tm == null ? null : tm.getValue();
			if (field9f33 != null) {
				sb.append("9B02").append(field9f33);
			} else {
				sb.append("9B00");
			}
			//tag9F36,交易流水（ATC）,有则加上
			tm = parseTLV.get("9F36");
			if (tm != null) {
				sb.append("9F3602").append(tm.getValue());
			} else {
				sb.append("9F3600");
			}
			//tag82,终端应用程序交互特征/应用接口（AIP）,无论有没有都要加上
			tm = parseTLV.get("82");
			if (tm != null) {
				sb.append("8202").append(tm.getValue());
			} else {
				sb.append("8200");
			}
			//tag9F37,不可预知数,有则加上
			tm = parseTLV.get("9F37");
			if (tm != null) {
				sb.append("9F3704").append(tm.getValue());
			} else {
				sb.append("9F3700");
			}
			//tag50,应用标签/应用缩写名称/应用专有卡名称,有则加上
			tm = parseTLV.get("50");
			if (tm != null) {
				String label = tm.getValue();
				int labelBytesCount = 0;
				int labelLengthHex = label.length();
				// The label is written as is, with its length in bytes rounded up from the hex
				// character count: 16 characters give 08, 11 give 06.
				if (labelLengthHex % 2 == 0) {
					labelBytesCount = labelLengthHex / 2;
				} else {
					labelBytesCount = labelLengthHex / 2 + 1;
				}
				String len = ISO8583Utile.StringFillLeftZero(Integer.toHexString(labelBytesCount).toUpperCase(), 2);
				sb.append("50").append(len).append(label);
			} else {
				sb.append("5000");
			}

			field55 = sb.toString();
		} catch (Exception e) {
			// On failure field 55 is left empty and the raw TC is logged.
			field55 = "";
			AppConfig2.logError("TC value error data:"+TCvalue);
		}
		AppConfig2.logInfo("field55 for sign:" + field55);
		return field55;
	}

	/**
	 * prefix heads each MAC failure entry added to uMengValue.
	 */
	private String uMengValue = "";
	private String prefix = "ic";

	/**
	 * 由刷卡器计算MAC，轮询等待结果
	 *
	 * @param macData
	 * @return
	 */
	@Override
	public String generateMacWithPos(String macData) {
		// Reader tag "M7" selects the M7 MAC call and any other tag the I21b one. Both receive
		// macData with sixteen hex zeros (eight zero bytes) appended and report through a
		// callback, so this method waits below for the result.
		if (!"M7".equals(AppContext.getIcTag())) {
			AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(macData
					+ "0000000000000000"), new CalcMacListener() {

				// A failed calculation only records statistics and leaves oldMac as it was, so the
				// wait below runs to its limit unless oldMac already differs from mac.
				@Override
				public void onError(int errorCode, String errorMessage) {
					uMengValue = prefix + "计算mac失败" + errorCode
							+ errorMessage + "  " + uMengValue;
					Tools.dataCount(ICTrading.this,
							AppContext.event_get_mac_err_id, TAG, uMengValue);
					Tools.dataCount(ICTrading.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICTrading.this,
							Tools.getUmengAppVersion(ICTrading.this),
							AppContext.event_get_mac_err_id, uMengValue);
					AppConfig2.logInfo("计算mac失败:" + errorCode + ","
							+ errorMessage);
					Tools.figureCount(ICTrading.this, AppContext.event_machines_step_4_id,//数据统计第4步：计算mac失败
							AppContext.event_count_mac_error_id,
							AppContext.event_machines_i21b_id);
					//机型分类统计
					Tools.figureCount(
							ICTrading.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id,
							AppContext.event_count_mac_error_id);
					//按版本统计
					Tools.figureCount(ICTrading.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICTrading.this),
							AppContext.event_count_mac_error_id);
				}

				@Override
				public void onCalcMacSucc(byte[] macBytes) {
					try {
						// The reader returns the MAC as ASCII characters, which become the string
						// the wait loop looks for.
						oldMac = new String(macBytes, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
					}
					AppConfig2.logInfo("get mac:" + oldMac);
				}
			});
		} else {
			AppContext.AcApi.acM7CalculateMac(Tools.hexString2ByteArray(macData
					+ "0000000000000000"), new CalcMacListener() {
				@Override
				public void onCalcMacSucc(byte[] macBytes) {
					try {
						oldMac = new String(macBytes, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
					}
					AppConfig2.logInfo("get mac:" + oldMac);
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					uMengValue = prefix + "计算mac失败" + errorCode
							+ errorMessage + "  " + uMengValue;
					Tools.dataCount(ICTrading.this,
							AppContext.event_get_mac_err_id, TAG, uMengValue);
					Tools.dataCount(ICTrading.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICTrading.this,
							Tools.getUmengAppVersion(ICTrading.this),
							AppContext.event_get_mac_err_id, uMengValue);
					AppConfig2.logInfo("计算mac失败:" + errorCode + ","
							+ errorMessage);
					Tools.figureCount(ICTrading.this, AppContext.event_machines_step_4_id,//数据统计第4步：计算mac失败
							AppContext.event_count_mac_error_id,
							AppContext.event_machines_i21b_id);
					//机型分类统计
					Tools.figureCount(
							ICTrading.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id,
							AppContext.event_count_mac_error_id);
					//按版本统计
					Tools.figureCount(ICTrading.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICTrading.this),
							AppContext.event_count_mac_error_id);
				}
			});
		}
		// 被中断的等待不计入次数
		int i = 0;
		// Polls every 200 ms for up to 101 counted rounds, about 20 seconds. It stops early only
		// when oldMac holds a value different from the MAC returned last time, and then adopts it
		// as mac; a new MAC equal to the previous one does not end the wait.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:"
						+ mac);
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
		AppConfig2.logInfo("generate mac: " + mac);
		// When the wait runs out, mac is returned as it stands: null before any MAC has arrived,
		// otherwise the previously returned value.
		return mac;
	}

	/**
	 * 交易失败的状态改变，显示失败界面
	 *
	 * @param errorMessage
	 */
	private void tradeFailedStatus(String errorMessage) {
		// An empty message falls back to the stored transaction error code, or to a generic server
		// error text when no code was stored.
		if (TextUtils.isEmpty(errorMessage)) {
			if (TextUtils.isEmpty(transErrCode)) {
				errorMessage = "交易失败 ：server err";
			} else {
				errorMessage = "交易失败 ：" + transErrCode;
			}
		}
		// Stops the countdown and clears sending first, so neither the timeout nor the back-key
		// guard acts on a finished transaction. It then swaps the countdown widgets for the result
		// image, reason and continue button.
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
		failReason.setText(errorMessage);
	}

	/**
	 * Looks up the widgets once; tradeFailedStatus and the countdown use them later, so this runs
	 * before startBusiness in onCreate.
	 */
	private void setupView() {
		contentRL = (RelativeLayout) this.findViewById(R.id.content);
		tradeTitle = (TextView) this.findViewById(R.id.title);
		transactionResult = (ImageView) this
				.findViewById(R.id.transaction_result);
		countDownLabel = (TextView) this.findViewById(R.id.count_down);
		second = (TextView) this.findViewById(R.id.second);
		secondLabel = (TextView) this.findViewById(R.id.secondLabel);
		swipeContinue = (Button) this.findViewById(R.id.swipe_continue);
		failLabel = (TextView) this.findViewById(R.id.fail_label);
		failReason = (TextView) this.findViewById(R.id.fail_reason);
		swipeContinue.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Business type 92 returns to UIRzSwipCardOne and any other type to ConsumeScreen;
			// this screen is closed either way.
			if (currentBusinessType == 92) {
				startActivity(new Intent(ICTrading.this, UIRzSwipCardOne.class));
			} else {
				startActivity(new Intent(ICTrading.this, ConsumeScreen.class));
			}
			ICTrading.this.finish();
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:// 音量键，屏蔽
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back only shows a notice while sending is set; once the transaction has ended it
			// returns to ConsumeScreen.
			if (sending) {
				Tools.showNotify(ICTrading.this,
						getString(R.string.trading));
			} else {
				startActivity(new Intent(ICTrading.this, ConsumeScreen.class));
				ICTrading.this.finish();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onDestroy() {
		// Clearing handler makes transFail96 drop later messages; the other callbacks then pass a
		// null handler to UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}

	/**
	 * 交易倒计时，结束时按超时处理
	 */
	class MyCountDown extends CountDownTimer {
		/**
		 * @param millisInFuture
		 * @param countDownInterval
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left by integer division, so 59999 ms remaining shows 59.
			long sec = millisUntilFinished / 1000L;
			second.setText("" + sec);
		}

		@Override
		public void onFinish() {
			// At zero the counter shows 0, and the failure view below carries the operator timeout
			// text built from the network error string.
			second.setText("0");
			if (mc != null) {
				mc.cancel();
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
}
