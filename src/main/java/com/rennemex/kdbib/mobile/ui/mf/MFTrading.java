/*
 * Runs one card payment on a transaction screen. onCreate builds the view, checks the network and
 * the reader link, starts a 60-second countdown and runs sendTradeData on AppContext.mPool. The
 * InteractWithPos callbacks store the host's answer in fields and post a code to the handler,
 * which reacts on the main thread by showing a failure, counting statistics or moving on to
 * signing. For IC_CARD the host's response code and IC data go back to the reader through
 * AppContext.mfapi, and the card's returned data are rebuilt into a field 55 string before MFSign
 * starts. The shared `sending` flag decides whether the countdown or the back key may end the
 * screen.
 */
package com.rennemex.kdbib.mobile.ui.mf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSign;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MFTrading extends BaseTrans implements OnClickListener, InteractWithPos {

	/**
	 * Message codes for the handler. Failures are negative, and every one ends in
	 * tradeFailedStatus except NEED_INITIALIZE_MACHINE, which closes the screen. The positive
	 * codes continue the trade.
	 */
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int NEED_INITIALIZE_MACHINE = -800;
	private static final int START_SIGN = 300;
	private static final int TIME_OUT = -200;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_SUCCESS = 100;

	/**
	 * 交易显示部分
	 */
	private RelativeLayout contentRL;
	private TextView tradeTitle;// 交易进度
	private TextView countDownLabel;// 倒计时标记
	private TextView second;// 倒计时秒数
	private TextView secondLabel;// 秒标记
	private TextView failLabel;// 失败标记
	private TextView failReason;// 失败原因
	private ImageView transactionResult;// 交易结果图标
	private Button swipeContinue;// 返回按钮
	private MyCountDown mc;// 交易倒计时
	private int currentBusinessType;

	/**
	 * Replaced in setupView by the launching intent's "ICFlag" extra, which may be null, and
	 * passed unchanged to MFSign.
	 */
	private String ICFlag = "";// IC卡芯片卡标志

	/**
	 * Stays "99" until transSuccess overwrites it, so tradeFailedProcess sends "99" to the reader
	 * when no host answer was stored.
	 */
	private String responseCode = "99";// 应答码
	private String ICSystemRelated;// IC卡联机数据
	// 结算
	private String dateSettlement;
	private String retrievalReferenceNumber;// 检索参考号
	/**
	 * Hex form of the card data returned by the reader after online processing. makeSignIC55
	 * parses it as TLV.
	 */
	private String TCvalue;
	/**
	 * Stays null when the reader returns no card data, and is "" when makeSignIC55 fails.
	 * beginSignProcess then falls back to AppContext.field55.
	 */
	private String field55ForSign;
	/**
	 * Read by tradeFailedStatus only when the failure message is empty.
	 */
	private String transErrCode;

	/**
	 * Starts true and is cleared by every handler message, tradeFailedProcess and
	 * tradeFailedStatus. While it is true the back key is refused and the countdown's end shows
	 * nothing.
	 */
	private boolean sending = true;
	/**
	 * generateMacWithPos waits until oldMac, written by the reader callback, differs from this
	 * value, then copies it here and returns it.
	 */
	private String mac = null;// 设备计算的mac
	private String oldMac = null;

	private static String TAG = "trading_err_mf";

	private DataContainer dataContainer = new DataContainer();
	private String prefix = "mf";

	private String uMengValue = "";

	/**
	 * 完成处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Clears sending before dispatching, so any posted result counts as the end of the request
		// for the back key and the countdown.
		public void handleMessage(Message what) {
			sending = false;
			switch (what.what) {
			case TIME_OUT:// 操作超时
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case TRADE_SUCCESS:// 交易成功
				// Counted before success processing starts, whatever the later IC card steps do.
				AppContext.undoCount++;
				tradeSuccessProcess();
				Tools.figureCount(MFTrading.this, "load_trade_suc"); // 友盟统计
				break;
			case TRADE_FAILED:// 交易失败
				Tools.figureCount(MFTrading.this, "load_trade_fail"); // 友盟统计
				// A null obj becomes "", and tradeFailedStatus then substitutes its default text
				// or transErrCode.
				tradeFailedStatus(what.obj == null ? "" : (String) what.obj);
				break;
			// Shows the same failure view as TRADE_FAILED but skips the failure statistic. It is
			// posted by tradeFailedProcess when the reader call throws.
			case TRADE_AFTER_FAILED:// 交易失败
				tradeFailedStatus(what.obj == null ? "" : (String) what.obj);
				break;
			case MAC_ERROR_MSG8583:// 验证8583报文mac错误
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:// 手机计算mac出错，返回
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case NEED_INITIALIZE_MACHINE:
				Tools.showNotify(MFTrading.this, getString(R.string.trans_error_tips));
				finish();
				break;
			// Messages from transFail96 arrive with the caller's own what. The obj text is mapped
			// through Dict.get96Error. Unlike the other failures this uses tradeFailedProcess,
			// which also hands the response code back to an IC card.
			case 96:
				if (what != null && what.obj != null) {
					String tipsStr = what.obj.toString();
					tradeFailedProcess(Dict.get96Error(tipsStr));
				} else {
					tradeFailedProcess(getString(R.string.get_51_field_fail));
				}
				break;
			}
		};
	};

	@Override
	public void transSuccess(String mF_90, String mF_ICSystemRelated, String dateSettlement, String retrievalReferenceNumber) {
		this.responseCode = mF_90;
		this.ICSystemRelated = mF_ICSystemRelated;
		this.dateSettlement = dateSettlement;
		this.retrievalReferenceNumber = retrievalReferenceNumber;
		UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
	}

	@Override
	public void transFail4NeedInit() {
		UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
	}

	@Override
	public void transFail4Msg(String msg) {
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
	}

	@Override
	public void transFail96(Message msg) {
		// The message is forwarded as built by the caller. Only a what of 96, or one of this
		// class's codes, has any effect.
		handler.sendMessage(msg);
	}

	@Override
	public void transFail4TransErrCode(String des, String msg) {
		// Kept so that an empty msg still shows "交易失败 ：" followed by this code.
		transErrCode = des;
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
	}

	/*************************************交易流程方法**************************************/
	/** 初始化 **/
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transaction_layout);
		setupView();

		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
				+ ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + android.os.Build.MODEL + ",SDK:" + android.os.Build.VERSION.SDK_INT + ",版本号:"
				+ android.os.Build.VERSION.RELEASE;

		// The countdown and the worker start before dataContainer is replaced on the next line.
		startBusiness();
		dataContainer = new DataContainer();
	}

	/** 开启交易 **/
	private void startBusiness() {
		// Both checks fail before mc is created. mc stays null, which is why every cancel is
		// guarded by a null check.
		if (!Tools.isNetAvail(this)) {
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}
		if (!Tools.checkBtLink(DevizeType.MF)) {
			tradeFailedStatus(getString(R.string.device_out));
			return;
		}

		// 60 000 ms in total with a tick every 1 000 ms. A tick at 42 500 ms remaining shows 42.
		mc = new MyCountDown(60000, 1000);
		mc.start();
		sending = true;
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					sendTradeData(MFTrading.this);
				} catch (Exception e) {
					// Any exception from sendTradeData becomes a failure whose text is ":E45". It
					// is shown as it stands, because it is not empty.
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
				}
			}
		});
	}

	/** 成功,进入签名 **/
	private void beginSignProcess() {
		AppConfig2.i("BBPOS-TRANS_SUCC-------");
		AppContext.updateOrders = true;
		Intent intent = new Intent(MFTrading.this, MFSign.class);
		// Prefers the field 55 rebuilt from the card's returned data and falls back to
		// AppContext.field55 when that string is null or empty. Magnetic cards send no field 55.
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		intent.putExtra("uniqueSrc", this.dateSettlement + this.retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		intent.putExtra("ICFlag", ICFlag);
		intent.putExtra("currentBusinessType", currentBusinessType);

		// Cancels the timer before leaving so that onFinish cannot update this screen after the
		// next activity starts.
		if (mc != null) {
			mc.cancel();
		}
		startActivity(intent);
		MFTrading.this.finish();
	}

	/** 成功 **/
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			Tools.dataCount(MFTrading.this, "success_rate", "trade_suc", "芯片卡");
			// 其他国内卡，接受发卡行联机确认，进行89包签名
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData bytedata = new PBOCOnlineData();
						bytedata.setAuthRespCode(responseCode);
						bytedata.setOnlineData(ICSystemRelated);
						onlineProcessSucc(bytedata);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				}
			}.start();
		} else {
			Tools.dataCount(MFTrading.this, "success_rate", "trade_suc", "磁条卡");
			beginSignProcess();
		}
	}

	/** 失败 **/
	private void tradeFailedProcess(final String errorstr) {
		// For IC cards the host's response code goes back to the reader on a background thread and
		// its results are only logged. The failure view is shown at once on the calling thread
		// without waiting for that.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData bytedata = new PBOCOnlineData();
						AppConfig2.e("-=-=-=-=-=-=error:" + responseCode);
						bytedata.setAuthRespCode(responseCode);
						AppContext.mfapi.MfonlineDataProcess(bytedata, new PBOCOnlineDataProcessListener() {
							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg1) {
							}

							@Override
							public void onError(int arg0, String arg1) {
								AppConfig2.i("arg1++++++==" + arg1);
							}
						});
					} catch (Exception e) {
						AppConfig2.e("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.transaction_error));
					}
				}
			}.start();
		}
		sending = false;
		tradeFailedStatus(errorstr);
		if (mc != null) {
			mc.cancel();
		}
	}

	/** 联机成功调用 **/
	private void onlineProcessSucc(PBOCOnlineData bytedata) {
		// Every outcome ends in START_SIGN. Only when the reader returns card data is
		// field55ForSign rebuilt and PBOC stopped before signing.
		AppContext.mfapi.MfonlineDataProcess(bytedata, new PBOCOnlineDataProcessListener() {
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
				byte[] iccardBytedata = arg0.getICCardData();
				if (iccardBytedata == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else {// 自行组装签名用55域
					TCvalue = ISO8583Utile.bytesToHexString(iccardBytedata);
					field55ForSign = makeSignIC55();
					// PBOCStop
					AppContext.mfapi.MfPBOCStop(new PBOCStopListener() {
						@Override
						public void onError(int arg0, String arg1) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

						@Override
						public void onPBOCStopSuccess() {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		});
	}

	/** 构建签名55域 **/
	private String makeSignIC55() {
		// Writes the tags in a fixed order, each as tag, length and value, with fixed lengths for
		// 9F26 (8), 95 (5), 5F34 (2), 9B (2), 9F36 (2), 82 (2) and 9F37 (4). Any missing tag
		// throws inside the try, and the method then returns "".
		String temp = "";
		try {
			StringBuilder whole55 = new StringBuilder();
			Map<String, TlvModel> mapAll = TlvTools.builderTlvMap(TCvalue);

			// ---本次组装的数据---//
			TlvModel tmpTlv9f26 = mapAll.get("9F26");
			whole55.append("9F2608").append(tmpTlv9f26.getValue());
			TlvModel tmpTlv95 = mapAll.get("95");
			whole55.append("9505").append(tmpTlv95.getValue());
			whole55.append("4F");
			// The characters of the 4F value are re-encoded as hex of their bytes, and the length
			// written is that hex string's character count. With the platform default charset,
			// "A0" gives "4130", whose length 4 is written as "04".
			String value4f = ISO8583Utile.bytesToHexString(mapAll.get("4F").getValue().getBytes());
			// StringFillLeftZero left-pads the hex length to 2 characters here, and to 4
			// characters for 5F34 below.
			whole55.append(ISO8583Utile.StringFillLeftZero(Integer.toHexString(value4f.length()).toUpperCase(), 2));
			whole55.append(value4f);

			String value5f34 = mapAll.get("5F34").getValue();
			whole55.append("5F3402").append(ISO8583Utile.StringFillLeftZero(value5f34, 4));

			String value9b = mapAll.get("9B").getValue();
			whole55.append("9B02").append(value9b);

			TlvModel value9f36 = mapAll.get("9F36");
			whole55.append("9F3602").append(value9f36.getValue());

			TlvModel vaule82 = mapAll.get("82");
			whole55.append("8202").append(vaule82.getValue());

			TlvModel value9f37 = mapAll.get("9F37");
			whole55.append("9F3704").append(value9f37.getValue());

			whole55.append("50");
			String value50 = mapAll.get("50").getValue();
			int value50Length = value50.length();
			// Byte count of the tag 50 value, rounding an odd number of characters up: 15
			// characters give 8, written "08", and 20 characters give 10, written "0A".
			int value50Tmp = value50Length % 2 == 0 ? value50Length / 2 : (value50Length / 2 + 1);
			whole55.append(ISO8583Utile.StringFillLeftZero(Integer.toHexString(value50Tmp).toUpperCase(), 2));
			whole55.append(value50);

			temp = whole55.toString();
		} catch (Exception e) {
			AppConfig2.e("TC value error data:" + TCvalue);
		}
		return temp;
	}

	/** 每天发一次基站信息 **/
	@SuppressWarnings("unused")
	private boolean needSendBaseStationInfo() {
		// Returns true, and records a new time, when no time is stored, when the stored date
		// differs from today, or when the last record was after 06:00 and the current time has
		// passed the next 12:00 or 18:00 boundary. For example, a last time of 13:00 and a current
		// time of 18:30 gives true. A last time after 18:00, or at or before 06:00, gives false
		// for the rest of that day.
		String lastTimeDate = AppContext.getLastLocateTime();
		if ("".equals(lastTimeDate)) {
			AppContext.setLastLocateTime(this);
			return true;
		}
		SimpleDateFormat formatterYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String nowDate = formatterYMD.format(new Date());
		// The stored value is split on its space, so it must hold a date, a space and an HH:mm:ss
		// time.
		String lastDateYMD = lastTimeDate.split(" ")[0];
		if (!nowDate.equals(lastDateYMD)) {// 跨天
			AppContext.setLastLocateTime(this);
			return true;
		} else {
			Date lastDate = null, nowDate2 = null;
			Date basic18 = null, basic12 = null, basic6 = null;
			SimpleDateFormat formatterHMS = new SimpleDateFormat("HH:mm:ss", Locale.US);
			try {
				lastDate = formatterHMS.parse(lastTimeDate.split(" ")[1]);
				nowDate2 = formatterHMS.parse(formatterHMS.format(new Date()));
				basic18 = formatterHMS.parse("18:00:00");
				basic12 = formatterHMS.parse("12:00:00");
				basic6 = formatterHMS.parse("06:00:00");
			} catch (ParseException e) {
				AppConfig2.e("Trading-6", e);
			}
			// compareTo returns -1 when the boundary time lies before the last recorded time.
			if (basic18.compareTo(lastDate) == -1) {
				return false;
			} else {
				if (basic12.compareTo(lastDate) == -1) {// 前一次发送时间大于12点
					if (basic18.compareTo(nowDate2) == -1) {// 当前时间大于18点
						AppContext.setLastLocateTime(this);
						return true;
					} else {// 不满足条件
						return false;
					}
				} else if (basic6.compareTo(lastDate) == -1) {// 前一次发送时间大于6点
					if (basic12.compareTo(nowDate2) == -1) {// 当前时间大于12点
						AppContext.setLastLocateTime(this);
						return true;
					} else {// 不满足条件
						return false;
					}
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * 通过MF设备计算mac，轮询等待结果
	 */
	@Override
	public String generateMacWithPos(String paybase49_56) {
		// Appends 16 hex zeros, which is 8 zero bytes, to the hex input before conversion.
		AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(paybase49_56 + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onError(int arg0, String arg1) {
				// Only records statistics. oldMac is not set, so the polling below runs until its
				// limit.
				uMengValue = prefix + "计算mac失败" + arg0 + arg1 + "  " + uMengValue;
				Tools.dataCount(MFTrading.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
				Tools.dataCount(MFTrading.this, AppContext.event_swing_err_id, TAG, uMengValue);// 记录刷卡失败
				Tools.dataCount(MFTrading.this, Tools.getUmengAppVersion(MFTrading.this), AppContext.event_get_mac_err_id, uMengValue);// 记录不同版本刷卡失败信息

				Tools.figureCount(MFTrading.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id,
						AppContext.event_machines_mf60_id);
				Tools.figureCount(MFTrading.this, AppContext.event_machines_type_id, AppContext.event_machines_mf60_id,
						AppContext.event_count_mac_error_id);
				Tools.figureCount(MFTrading.this, AppContext.event_version_id, Tools.getUmengAppCode(MFTrading.this),
						AppContext.event_count_mac_error_id);
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// Stores the reader's MAC bytes as ASCII text, which the polling loop below
					// picks up.
					MFTrading.this.oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});

		// Blocks the calling thread, checking every 200 ms for up to 101 rounds, about 20 s. If no
		// new value arrives, it returns the previous mac, which is null on the first call.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (this.oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	/** 交易失败 **/
	private void tradeFailedStatus(String str) {
		// An empty message becomes "交易失败 ：server err", or "交易失败 ：" plus transErrCode when one was
		// stored. The method touches views, so it must run on the main thread.
		if (TextUtils.isEmpty(str)) {
			if (TextUtils.isEmpty(transErrCode)) {
				str = "交易失败 ：server err";
			} else {
				str = "交易失败 ：" + transErrCode;
			}

		}

		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);// 隐藏倒计时
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(str);
	}

	/** 倒计时 60秒超时 **/
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 59 999 ms shows 59.
			long count = millisUntilFinished / 1000;
			second.setText("" + count);
		}

		@Override
		public void onFinish() {
			// When the request is no longer in flight, this shows the same timeout text as the
			// TIME_OUT message.
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	private void setupView() {
		// 交易显示
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);

		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		swipeContinue.setOnClickListener(this);

		// Both values come from the launching intent. currentBusinessType defaults to 21 and later
		// chooses which swipe screen follows, with 92 going to UIRzSwipCardOne.
		ICFlag = getIntent().getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
	}

	@Override
	public void onClick(View v) {
		// Opens a new swipe screen but, unlike the back key, leaves this activity open.
		if (v.getId() == R.id.swipe_continue) { // 刷卡继续
			if (currentBusinessType == 92) {
				Intent intent = new Intent(MFTrading.this, UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");
				startActivity(intent);
			} else {
				startActivity(new Intent(MFTrading.this, ConsumeScreen.class));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is refused while the request is in flight. Afterwards it opens the swipe screen
			// for the business type and closes this one.
			if (sending) {
				Tools.showNotify(this, getString(R.string.trading));
			} else {
				if (currentBusinessType == 92) {
					startActivity(new Intent(MFTrading.this, UIRzSwipCardOne.class));
				} else {
					startActivity(new Intent(MFTrading.this, ConsumeScreen.class));
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Drops the handler reference when the activity is destroyed.
		handler = null;
		super.onDestroy();
	}
}
