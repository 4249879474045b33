/*
 * Runs one card payment on a reader of type DL and shows how it ends. startBusiness checks the
 * network and the reader link, starts a 60-second countdown and runs sendTradeData on
 * AppContext.mPool, with this activity as the InteractWithPos callback. The trans callbacks store
 * the host reply in fields and post a code to handler, which acts on the main thread. For IC cards
 * the host result is passed back to the reader through AppContext.dlController before DLSign opens
 * or the failure view shows. The sending flag is shared by the handler, the countdown and the back
 * key, and marks whether a request is still open.
 */
package com.rennemex.kdbib.mobile.ui.dl;

import android.annotation.SuppressLint;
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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStopListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreenRz;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.util.Map;

public class DLTrading extends BaseTrans implements View.OnClickListener, InteractWithPos{
	private static String TAG = "trading_err_dl";
	/**
	 * Message codes posted to handler. Code 96 has no named constant: transFail96 posts the given
	 * Message as it is, so its what field picks the case.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;// 当交易已经成功时，再出现的通信异常
	private static final int START_SIGN = 300;
	private static final int CHECK_START_SIGN = 400;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int NEED_INITIALIZE_MACHINE = -800;

	private String ICSystemRelated;
	private String dateSettlement;
	private String retrievalReferenceNumber;
	private MyCountDown mc;
	private TextView second, secondLabel, failLabel, countDownLabel, failReason;
	private Button swipeContinue;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private RelativeLayout contentRL;
	/**
	 * Stays "99" unless transSuccess replaces it, and tradeFailedProcess sends this value to the
	 * reader as the authorization response code for IC cards.
	 */
	private String responseCode = "99";
	private String transErrCode;
	private String field55ForSign;
	private int currentBusinessType;//businessType
	private String ICFlag = "";
	/**
	 * True while a request is open. It blocks the back key and stops onFinish from showing a
	 * timeout; every handler message clears it.
	 */
	private  boolean sending = true;
	/**
	 * mac holds the last MAC returned by generateMacWithPos, and oldMac is written by the reader
	 * callback; a new MAC is seen only when the two differ.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Card data returned by the reader after online processing, parsed as TLV by makeSignIC55.
	 */
	private String TCvalue;
	private String prefix = "dl";
	/**
	 * Device description built in onCreate and sent with statistics on MAC failures; each failure
	 * puts more text in front of it.
	 */
	private String uMengValue = "";
	private DataContainer dataContainer = new DataContainer();


	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			sending =false;
			switch (msg.what) {
				case TRADE_SUCCESS:
					Tools.figureCount(DLTrading.this,"load_trade_suc");
					// undoCount is raised only on a successful trade.
					AppContext.undoCount++;
					tradeSuccessProcess();
					break;
				case TRADE_FAILED:
					Tools.figureCount(DLTrading.this,"load_trade_fail");
					tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TRADE_AFTER_FAILED:// 读卡器也已经成功，但是服务器端异常
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case START_SIGN:
					beginSignProcess();
					break;
				case CHECK_START_SIGN:
					checkStartSign();
					break;
				case 96:
					Tools.figureCount(DLTrading.this,"load_trade_fail");
					// The obj of a 96 message is turned into display text by Dict.get96Error;
					// without an obj a fixed message is shown.
					if(msg!=null&&msg.obj!=null){
						String error96 = msg.obj.toString();
						String resultStr = Dict.get96Error(error96);
						tradeFailedProcess(resultStr);
					}else{
						tradeFailedProcess(getString(R.string.get_51_field_fail));
					}
					break;
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case MAC_ERROR_PHONE:// 终端mac校验失败
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case NEED_INITIALIZE_MACHINE://需要先初始化终端
					// Ends the screen instead of showing the failure view.
					Tools.showNotify(DLTrading.this, getString(R.string.trans_error_tips));
					finish();
					break;
				default:
					break;
			}
		}
	};


	@Override
	public void transSuccess(String responseCode, String ICSystemRelated, String dateSettlement, String retrievalReferenceNumber) {
		// The host reply is stored before posting, so tradeSuccessProcess and beginSignProcess
		// read these fields later on the main thread.
		this.responseCode = responseCode;
		this.ICSystemRelated = ICSystemRelated;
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
	public void transFail96(Message message) {
		// onDestroy sets handler to null; the local copy and the check stop a late reply from
		// posting after that.
		Handler h = handler;
		if (h != null) {
			h.sendMessage(message);
		}
	}

	@Override
	public void transFail4TransErrCode(String errCode, String msg) {
		// Kept so tradeFailedStatus can show the code when the message is empty.
		transErrCode = errCode;
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		ICFlag = getIntent().getStringExtra("ICFlag");
		// 21 is the default business type; only 92 changes which screen the continue button opens.
		currentBusinessType = getIntent().getIntExtra("currentBusinessType",21);
		// 增加设备信息
		uMengValue = AppContext.getCustomerNo()+",SN:"+AppContext.getSn()+",版本: "+Tools.getUmengAppVersion(DLTrading.this)+ ",手机型号: " + android.os.Build.MODEL +",SDK:"+ Build.VERSION.SDK_INT +",版本号:"+ Build.VERSION.RELEASE;
		setupView();
		startBusiness();
		dataContainer = new DataContainer();


	}

	/**
	 * 开始交易
	 */
	private void startBusiness(){
		// When a check fails, the failure view shows at once and no timer is started;
		// tradeFailedStatus also clears sending.
		boolean netAvail = Tools.isNetAvail(this);
		if (netAvail) {// 网络已连接
			boolean connectedStatus = Tools.checkBtLink(DevizeType.DL);
			if (connectedStatus) {// 已连接
				// 60-second timeout with a 1-second tick. onFinish shows the timeout failure
				// unless a result cancels the timer first or the request is still in flight.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending =true;
				AppContext.mPool.execute(new Runnable(){
					@Override
					public void run() {
						try {
							// Runs on a pool thread. Any exception becomes TRADE_FAILED with code
							// E45, and the handler shows it on the main thread.
							sendTradeData(DLTrading.this);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler,TRADE_FAILED,":E45");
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


	private void printExtendPayBean(ExtendPayBean extendPayBean){
		StringBuffer  stringBuffer = new  StringBuffer();
		stringBuffer.append("AppContext.amount : "+ AppContext.amount)
				.append("  AppContext.systemTrackingNumber :  "+ AppContext.systemTrackingNumber)
				.append(" systemTrackingNumber :  "+ AppContext.systemTrackingNumber)
				.append(" pinBlock :  "+AppContext.pinBlock)
				.append(" debitCardNoField2 :  "+AppContext.debitCardNoField2)
				.append(" validity :  "+AppContext.validity)
				.append(" panSerial :  "+AppContext.panSerial)
				.append(" field55 :  "+AppContext.field55)
				.append(" track2Data :  "+AppContext.track2Data)
				.append(" AppContext.getTerminalCode() :  "+AppContext.getTerminalCode())
				.append(" AppContext.getStoreCode() :  "+AppContext.getStoreCode())
				.append(" field51 :  ")
				.append("AppContext.getLocateData():"+ AppContext.getLocateData())
				.append("batchNo:" + AppContext.batchNo);
	}

	/**
	 * 将byte[]型转换为String型：
	 */
	@SuppressLint("DefaultLocale")
	public String bytesToHexString(byte[] src) {
		// Masks each byte to 0..255 and pads it to two digits. For example, bytes {0x0A, -1} give
		// "0a" and "ff", and the method returns "0AFF"; an empty array gives an empty string.
		String strHex = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < src.length; n++) {
			strHex = Integer.toHexString(src[n] & 0xFF);
			sb.append((strHex.length() == 1) ? "0" + strHex : strHex);
		}
		return sb.toString().toUpperCase();
	}


	private void beginSignProcess() {
		// Marks orders for refresh, then hands the reply data to DLSign and closes this screen.
		AppContext.updateOrders = true;
		Intent tradeIntent = new Intent(DLTrading.this, DLSign.class);
		if("IC_CARD".equals(AppContext.cardType)){
			tradeIntent.putExtra("field55ForSign", field55ForSign);
		}
		// uniqueSrc joins the settlement date and the reference number into one key for the sign
		// screen.
		tradeIntent.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
		tradeIntent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		tradeIntent.putExtra("ICFlag", ICFlag);
		tradeIntent.putExtra("currentBusinessType", currentBusinessType);
		// Cancels the countdown so onFinish cannot show a timeout on a screen that is closing.
		if (mc != null) {
			mc.cancel();
		}
		startActivity(tradeIntent);
		finish();
	}

	private void tradeSuccessProcess() {// 成功
		// IC cards must first return the host reply to the reader, while magnetic-stripe cards go
		// straight to signing.
		if("IC_CARD".equals(AppContext.cardType)){
			Tools.dataCount(this,"success_rate","trade_suc","芯片卡");
			try {
				PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
				pbocOnlineData.authRespCode = responseCode;
				pbocOnlineData.onlineData = ICSystemRelated;
				onlineProcessSucc(pbocOnlineData);
			} catch (Exception e) {
				// Signing still starts if building or sending the reader request throws.
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}else{
			Tools.dataCount(this,"success_rate","trade_suc","磁条卡");
			beginSignProcess();
		}
	}

	private void tradeFailedProcess(String msg) {// 失败
		if("IC_CARD".equals(AppContext.cardType)){
			// Tells the reader the host's response code so the card can finish its flow. The
			// listener ignores the outcome, and only a thrown exception posts TRADE_AFTER_FAILED.
			try {
				PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
				pbocOnlineData.authRespCode = responseCode;
				AppContext.dlController.onlineDataProcess(pbocOnlineData,
						new PBOCOnlineDataProcessListener() {

							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
							}

							@Override
							public void onError(int errorCode, String message) {

							}
						});
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.transaction_error));
			}
		}
		sending =false;
		tradeFailedStatus(msg);
		if (mc != null) {
			mc.cancel();
		}
	}

	private void onlineProcessSucc(final PBOCOnlineData pbocOnlineData) {
		// The reader answers through the listener. A result without IC data posts a failure with
		// code E531, while a reader error still moves on to signing, with no field 55.
		AppContext.dlController.onlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				String strIcCardData = result.getICCardData();
				if (strIcCardData == null) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E531") + getString(R.string.error_conform_order));
					return;
				}
				TCvalue = strIcCardData;
				// Built only on this path, so beginSignProcess may pass a null or empty field 55
				// for IC cards.
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

			@Override
			public void onError(int errorCode, String strMsgID) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		});

	}

	private void checkStartSign() {
		// Stops the reader's PBOC flow before signing; a stop error posts TRADE_AFTER_FAILED with
		// the reader's error code in the text.
		AppContext.dlController.PBOCStop(new PBOCStopListener() {

			@Override
			public void onPBOCStopSuccess() {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

			@Override
			public void onError(int errorCode, String strMessage) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E53#") + errorCode + getString(R.string.error_conform_order));
			}
		});
	}

	/**
	 * 根据IC卡返回的TC数据生成签购单使用的55域
	 * 
	 * @return String 签购单使用的55域，出错时返回空串
	 */
	private String makeSignIC55() {
		// Each tag is written as the tag, a one-byte length in hex and the value. Most lengths are
		// fixed and the values are copied as read, so a missing tag throws and the method returns
		// an empty string.
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> dateMap = TlvTools.builderTlvMap(TCvalue);
			sb.append("9F2608").append(dateMap.get("9F26").getValue());
			sb.append("9505").append(dateMap.get("95").getValue());
			sb.append("4F");
			// The 4F value is hex-encoded from its string bytes, and its length byte is the
			// character count of that hex text, written in hex.
			String temp4F = ISO8583Utile.bytesToHexString(dateMap.get("4F").getValue().getBytes());
			sb.append(ISO8583Utile.StringFillLeftZero(Integer.toHexString(temp4F.length()).toUpperCase(), 2))
					.append(temp4F);
			// The 5F34 value is left-padded with zeros to four characters.
			sb.append("5F3402").append(ISO8583Utile.StringFillLeftZero(dateMap.get("5F34").getValue(), 4));
			sb.append("9B02").append(dateMap.get("9B").getValue());
			sb.append("9F3602").append(dateMap.get("9F36").getValue());
			sb.append("8202").append(dateMap.get("82").getValue());
			sb.append("9F3704").append(dateMap.get("9F37").getValue());
			sb.append("50");
			String temp50 = dateMap.get("50").getValue();
			int len50 = temp50.length();
			// The length for tag 50 counts hex pairs and rounds up: a 15-character value gives 8,
			// written as "08".
			int lenHex = len50 % 2 == 0 ? len50 / 2 : len50 / 2 + 1;
			sb.append(ISO8583Utile.StringFillLeftZero(Integer.toHexString(lenHex).toUpperCase(), 2)).append(temp50);

			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}


	@Override
	public String generateMacWithPos(String str) {
		// Appends eight zero bytes, as 16 hex characters, to the message before the reader
		// computes the MAC.
		byte[] messageByte = Tools.hexString2ByteArray(str + "0000000000000000");
		// The result comes back through the listener. On error oldMac stays as it was, so the loop
		// below finds no new value.
		AppContext.dlController.calculateMac(messageByte, new CalcMacListener() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				uMengValue = prefix + "计算mac失败" + errorCode + errorMsg + "  " + uMengValue;

				Tools.dataCount(DLTrading.this,AppContext.event_get_mac_err_id,TAG, uMengValue);
				Tools.dataCount(DLTrading.this,AppContext.event_swing_err_id,TAG, uMengValue);// 统计mac错误
				Tools.dataCount(DLTrading.this,Tools.getUmengAppVersion(DLTrading.this), AppContext.event_get_mac_err_id,uMengValue);// 按版本统计mac错误
				Tools.figureCount(DLTrading.this,AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLTrading.this,AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_count_mac_error_id);
				Tools.figureCount(DLTrading.this,AppContext.event_version_id, Tools.getUmengAppCode(DLTrading.this),  AppContext.event_count_mac_error_id);
			}

			@Override
			public void onCalcMacSucc(byte[] macBytes) {
				oldMac = DCCharUtils.showResult16Str(macBytes);
			}
		});

		// 轮询等待设备返回新的mac，被中断时不计入次数
		int i = 0;
		// Polls up to 101 counted ticks of 200 ms, about 20 seconds, and blocks the calling thread
		// while it waits. If no new MAC arrives, it returns the previous mac, or null on the first
		// call.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if(oldMac!=null&&!oldMac.equals(mac)){
					mac=oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				continue ;
			}
		}
		return mac;
	}

	/**
	 * 交易失败界面
	 * 
	 * @param msg
	 *            失败原因
	 */
	private void tradeFailedStatus(String msg) {
		// An empty message is replaced by a default text, which shows transErrCode when the host
		// supplied one.
		if(TextUtils.isEmpty(msg)){
			if(TextUtils.isEmpty(transErrCode)){
				msg = "交易失败 ：server err";
			}else{
				msg = "交易失败 ："+transErrCode;
			}
		}
		AppContext.updateOrders = true;
		// Clearing sending and cancelling the timer make this view final: the back key then leaves
		// the screen, and no later timeout replaces the message.
		sending =false;
		if (mc != null) {
			mc.cancel();
		}
		// Hides the countdown and shows the result icon, the reason and the continue button.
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
		failReason.setText(msg);
	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);

		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		// onCreate calls this before startBusiness because a failed check writes to these views at
		// once.
		swipeContinue.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Type 92 opens ConsumeScreenRz; any other type, including the default 21, opens
			// ConsumeScreen.
			if (currentBusinessType == 92) {
				startActivity(new Intent(DLTrading.this, ConsumeScreenRz.class));
			} else {
				startActivity(new Intent(DLTrading.this, ConsumeScreen.class));
			}
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		// Back is blocked while sending is true, and otherwise returns to ConsumeScreen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showNotify(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(DLTrading.this, ConsumeScreen.class);
				startActivity(intent);
				finish();
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}


	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds left; 59,400 ms shows 59.
			long second = millisUntilFinished / 1000;
			DLTrading.this.second.setText(second + "");

		}

		@Override
		public void onFinish() {// 给出超时错误提示
			DLTrading.this.second.setText("0");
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

	@Override
	protected void onDestroy() {
		// Removes pending messages and then sets handler to null, so transFail96 stops posting to
		// a destroyed screen.
		handler.removeCallbacksAndMessages(null);
		Tools.closeDialog();
		handler = null;
		super.onDestroy();
	}
}
