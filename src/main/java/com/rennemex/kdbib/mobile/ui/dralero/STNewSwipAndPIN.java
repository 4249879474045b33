/*
 * Runs one card payment screen: it asks the shared card reader controller for a card, reads either
 * the magnetic track 2 or the chip data, collects a PIN on the reader, advances the batch and
 * trace numbers stored on the reader, then moves on to a trade, query or repayment screen chosen
 * by business type. Reader callbacks and worker threads never touch views; they post a what-code
 * to the single handler field, whose handleMessage makes every screen change, so fields written in
 * callbacks are read there afterwards. For business types 21 and 92 the trade is sent from here
 * through sendTradeData with this screen as the InteractWithPos callback, which computes each MAC
 * through generateMacWithPos and reports the outcome through the transSuccess and transFail
 * methods. Much of the state lives in AppContext statics shared with other screens, such as the
 * card number, track 2, field 55, PIN block and batch and trace numbers.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.UITradeFailed;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts both as the screen and as the InteractWithPos callback the trade sender uses, so MAC
 * requests and trade results arrive on this instance from a worker thread.
 */
public class STNewSwipAndPIN extends BaseTrans implements View.OnClickListener,
		InteractWithPos {
	private TextView mAmount;
	private TextView pageTitle;
	private MyCountDown countDownTimer;
	private DialogLoading loadingDialog;
	/**
	 * Guards checkCreditCard; it is set once and not cleared in the code here, so the card
	 * validation request starts at most once per screen instance.
	 */
	private boolean isSending = false;
	private AnimationDrawable background;
	/**
	 * Stays empty for magnetic cards and becomes "IC_CARD" only when the reader reports a chip
	 * card; it is passed to the signature screen as ICFlag.
	 */
	private String mCardType = "";
	private UIMoneyBean extra;
	/**
	 * Read from the "businessType" intent extra with 21 as default; 21 and 92 send a trade here,
	 * 31 checks the card against an existing card number, 41 opens a balance query, 51 and 71 open
	 * their own screens and 81 leaves after the PIN.
	 */
	private int currentBusinessType;
	private static final int DURATION = 2000;
	/**
	 * What codes for handler; SWIP_FAILED and PIN_FAILED cases further branch on the int value
	 * posted with them, where -100 means the customer cancelled and -200 is reused for a failed
	 * chip read.
	 */
	private static final int SWIP_SUCCESS = 100;
	private static final int SWIP_FAILED = -100;
	private static final int CHECK_SUCCESS = 3;
	private static final int CHECK_FAILED = 2;
	private static final int PIN_FAILED = -200;
	private static final int PIN_SUCCESS = 200;
	private static final int TRADE_FAILED = -300;
	private static final int START_SIGN = 400;
	private static final int TRADE_SUCCESS = 300;
	private static final int TRADE_AFTER_FAILED = -301;

	/**
	 * Posted for reader interaction failures; when 555 accompanies it the handler shows the swipe
	 * timeout dialog, otherwise the text carried in obj.
	 */
	private static final int DEV_INTERACT_ERR = 2312;

	/**
	 * Each of these three leads straight to the failure screen with its own message.
	 */
	private static final int NEED_INITIALIZE_MACHINE = -800;// 初始化pos
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;

	private static final int TIME_OUT = -500;

	private static final int SHOW_TIME_OUT_DIALOG = 900;
	/**
	 * Posted only after the incremented batch and trace numbers are stored on the reader, so
	 * nextBusiness never runs with an unsaved trace number.
	 */
	private static final int STRAT_TRADE_BUSINESS = 1000;
	/**
	 * True from the moment trade data is being sent; the header back button and the back key are
	 * ignored while it is set, and tradeFailedStatus clears it.
	 */
	private boolean sending;
	/**
	 * oldMac is written by the reader's MAC callback and mac keeps the value last returned, so
	 * generateMacWithPos can tell a fresh result from the previous one by comparing them.
	 */
	private String mac = null;
	private String oldMac = null;
	private String dateSettlement;
	private CreditInfoForUpLoad infoForUpload;
	/**
	 * Defaults to "99" and is replaced by transSuccess; its bytes go to the second chip
	 * authorization.
	 */
	private String responseCode = "99";
	/**
	 * Hex string from transSuccess, converted to bytes for the second chip authorization.
	 */
	private String ICSystemRelated;
	private String retrievalReferenceNumber;
	/**
	 * Hex of the field 55 bytes returned by the second chip authorization; makeSignIC55 parses it
	 * as TLV, and while it is null no signature data is built from it.
	 */
	private String TCvalue;

	/**
	 * Built by makeSignIC55; when it stays empty, beginSignProcess falls back to the field 55 read
	 * when the chip session started.
	 */
	private String field55ForSign;
	private static String TAG = "trading_err_st";
	private String transErrCode;

	/**
	 * Set when the swipe starts; enterPIN turns the elapsed time into the card read duration it
	 * reports.
	 */
	private long startTime;
	private String totalTime;
	/**
	 * uMengValue starts as the device and version summary built in onCreate; each error handler
	 * prepends this prefix and a description to it, so repeated errors on one screen keep
	 * extending the same string.
	 */
	private String prefix = "st";// 友盟统计标记前缀
	private String uMengValue = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen can wait up to a reader timeout for a swipe and again for a PIN, so the
		// display is kept on while it is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pos_swipcard_layout);
		// setupView must run before startBusiness, because the swipe prompt and every later branch
		// read currentBusinessType from the intent.
		setupView();
		Tools.figureCount(this, "load_trade_swip_card");
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
				+ ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: "
				+ Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT
				+ ",版本号:" + Build.VERSION.RELEASE;
		startSwipAnmi();
		startBusiness();
	}

	@SuppressLint("NewApi")
	private void setupView() {
		pageTitle = (TextView) findViewById(R.id.tv_header_title);
		pageTitle.setText(getString(R.string.plz_swipe));

		mAmount = (TextView) findViewById(R.id.tv_trade_amount);
		mAmount.setText(AppContext.amountForShow);

		findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

		Intent intent = this.getIntent();
		infoForUpload = (CreditInfoForUpLoad) intent
				.getSerializableExtra("infoForUpload");
		AppConfig2.logInfo("infoForUpload------" + infoForUpload);
		currentBusinessType = intent.getIntExtra("businessType", 21);
		extra = (UIMoneyBean) intent.getSerializableExtra("bean");

	}

	private RigntsHintDialog mRemindDialog;

	/**
	 * Picks one of two swipe animations by comparing the stored device type string with the
	 * literal here; the chosen drawable must be an AnimationDrawable or the cast fails, and it is
	 * kept in background so the handler can stop it once a card is read.
	 */
	private void startSwipAnmi() {
		ImageView imageView = (ImageView) findViewById(R.id.iv_pos_swip_anim);
		if("C821E"
				.equals(AppContext.getUserDevizeType())) {
			imageView.setBackgroundResource(R.drawable.white_animation_swipe);
		} else {
			imageView.setBackgroundResource(R.drawable.c821_animation_swipe);
		}
		 
		background = (AnimationDrawable) imageView.getBackground();
		background.start();
	}

	/**
	 * Starts the swipe on a worker thread; only an exception thrown while the request is being
	 * made lands in the catch, which records analytics events and shows the F38 device error,
	 * while later reader errors arrive through the callback's onError.
	 */
	private void startBusiness() {
		new Thread() {
			@Override
			public void run() {
				try {
					stRequestCard();
				} catch (Exception e) {
					uMengValue = prefix + "获得卡类型异常" + uMengValue;
					Tools.dataCount(STNewSwipAndPIN.this,
							AppContext.event_get_cart_type_exc_id, TAG,
							uMengValue);
					Tools.dataCount(STNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(STNewSwipAndPIN.this,
							Tools.getUmengAppVersion(STNewSwipAndPIN.this),
							AppContext.event_get_cart_type_exc_id,
							uMengValue);

					Tools.figureCount(
							STNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_get_card_type_exc_id,
							AppContext.getUserDevizeType());
					Tools.figureCount(STNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.getUserDevizeType(),
							AppContext.event_get_card_type_exc_id);
					Tools.figureCount(STNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(STNewSwipAndPIN.this),
							AppContext.event_get_card_type_exc_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":F38"));
				}
			}
		}.start();
	}

	/**
	 * Chooses the text shown on the reader from the business type and starts waiting for a card;
	 * chip cards continue into beginPBOC and magnetic cards into magneticCardSwipeProcess, both
	 * from inside the reader callbacks.
	 */
	private void stRequestCard() {
		String transactionType = "   " + getString(R.string.consume);
		// With intent flags equal to 12345 the screen only reads a card number and finishes, so
		// the amount is replaced with the twelve-F literal, as it also is for the balance query
		// below.
		if (12345 == getIntent().getFlags()) {
			AppContext.amount = "FFFFFFFFFFFF";
			transactionType = " " + getString(R.string.swip_card_for_cardno);
		} else if (currentBusinessType == 41) {
			// 余额查询不用输金额
			AppContext.amount = "FFFFFFFFFFFF";
			transactionType = " " + getString(R.string.yecx_title);
		} else if (currentBusinessType == 31) {
			transactionType = "   " + getString(R.string.repeal_check);
		} else if (currentBusinessType == 51) {
			transactionType = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			transactionType = " " + getString(R.string.tool_sjcz_title);
		}
		AppConfig2.logInfo("startSwipe,AppContext.amount:" + AppContext.amount);
		// startTime marks the start of the card read that enterPIN later measures.
		startTime = System.currentTimeMillis();
		AppContext.controller.startSwipe(3, 0, 60, 1, transactionType,
				AppContext.amount, new MPOSControllerCallback() {
					@Override
					public void onCardSwipeDetected(int cardType) {
						AppConfig2.logInfo("swip card ,eventId:" + cardType);
						if (cardType == 1) { // CARD_TYPE_IC
							AppContext.cardType = "IC_CARD";
							mCardType = "IC_CARD";
							AppConfig2.logInfo("startSwipe,cardType:IC_CARD");
							beginPBOC();
						}
						if (cardType == 2) {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -100);
						}
						if (cardType == 3) { // CARD_TYPE_TIME_OUT
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
						}
					}


					@Override
					public void onCardSwipeSuc(String track3Raw,String track1Raw,String accountRule,String track2Raw,String serialNo) {
						// Every F character is removed from the raw track; the card number is then
						// taken as everything before the first '=', so the track must contain one.
						String track2Data = track2Raw.replace("F", "");
						AppContext.cardType = "MAGNETIC_CARD";
						AppConfig2.logInfo("startSwipe,cardType:MAGNETIC_CARD");
						AppConfig2.logInfo("track2 read");
						magneticCardSwipeProcess(track2Data);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						uMengValue = prefix + "获取卡类型失败" + errCode + "原因:"
								+ errDesc + " " + uMengValue;
						Tools.dataCount(STNewSwipAndPIN.this,
								AppContext.event_get_cart_type_err_id, TAG,
								uMengValue);
						Tools.dataCount(STNewSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(STNewSwipAndPIN.this,
										Tools.getUmengAppVersion(STNewSwipAndPIN.this),
										AppContext.event_get_cart_type_err_id,
										uMengValue);
						Tools.figureCount(
								STNewSwipAndPIN.this,
								AppContext.event_machines_step_3_id,
								AppContext.event_get_card_type_error_id,
								AppContext.getUserDevizeType());
						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_machines_type_id,
								AppContext.getUserDevizeType(),
								AppContext.event_get_card_type_error_id);
						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_version_id,
								Tools.getUmengAppCode(STNewSwipAndPIN.this),
								AppContext.event_get_card_type_error_id);
						// Error codes 1 and 2 post 9758, which the handler shows with the fixed
						// error_msg_8583_mac text; any other code shows F39 together with the
						// reader's description and the text looked up for that code.
						if (errCode == 1 || errCode == 2) {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 9758);
						} else {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
									getString(R.string.error_call_dev, ":F39")
											+ ":" + errDesc + ":"
											+ AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
						}
					}

				});
	}

	/**
	 * 读取批次号和流水号
	 */
	private void readBatchNoSysNo(){
		new Thread(){
			@Override
			public void run() {
				try {
					AppContext.controller
							.getUserDefinedDataOne(new MPOSControllerCallback() {
								@Override
								public void onGetDataOneSuc(String dataOne) {
									AppConfig2.logInfo("读取批次号流水号成功" + dataOne);
									// dataOne must hold at least 12 characters: the first six are
									// the batch number and the next six the trace number, e.g.
									// "000001000123" gives batch "000001" and trace "000123".
									AppContext.batchNo = dataOne.substring(0, 6);
									AppContext.systemTrackingNumber = dataOne.substring(6, 12);
									updateSysNoToPOS();
								}

								@Override
								public void onError(int errCode,
													String errDesc) {
									uMengValue = prefix + "读取批次流水错误"
											+ errCode + "原因:" + errDesc + " "
											+ uMengValue;
									Tools.dataCount(
											STNewSwipAndPIN.this,
											AppContext.event_get_batch_serial_no_err_id,
											TAG, uMengValue);
									Tools.dataCount(STNewSwipAndPIN.this,
											AppContext.event_swing_err_id, TAG,
											uMengValue);
									Tools.dataCount(
											STNewSwipAndPIN.this,
											Tools.getUmengAppVersion(STNewSwipAndPIN.this),
											AppContext.event_get_batch_serial_no_err_id,
											uMengValue);

									AppConfig2.logInfo("读取批次号失败"
											+ "errCode:" + errCode + ",errDesc:"
											+ errDesc);
									Tools.figureCount(
											STNewSwipAndPIN.this,
											AppContext.event_machines_step_3_id,
											AppContext.event_get_batch_number_error_id,
											AppContext.getUserDevizeType());
									Tools.figureCount(STNewSwipAndPIN.this,
											AppContext.event_machines_type_id,
											AppContext.getUserDevizeType(),
											AppContext.event_get_batch_number_error_id);
									Tools.figureCount(
											STNewSwipAndPIN.this,
											AppContext.event_version_id,
											Tools.getUmengAppCode(STNewSwipAndPIN.this),
											AppContext.event_get_batch_number_error_id);
									UIHelper.sendMsgToHandler(handler,
											DEV_INTERACT_ERR,
											getString(
													R.string.error_call_dev,
													":F59")
													+ ":"
													+ errDesc
													+ ":"
													+ AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
								}
							});
				} catch (Exception e) {
					uMengValue = prefix + "读取批次流水异常 " + uMengValue;
					Tools.dataCount(STNewSwipAndPIN.this,
							AppContext.event_get_batch_serial_no_err_id, TAG,
							uMengValue);
					Tools.dataCount(STNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(STNewSwipAndPIN.this,
									Tools.getUmengAppVersion(STNewSwipAndPIN.this),
									AppContext.event_get_batch_serial_no_err_id,
									uMengValue);
					Tools.figureCount(
							STNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_get_batch_number_error_id,
							AppContext.getUserDevizeType());
					Tools.figureCount(STNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.getUserDevizeType(),
							AppContext.event_get_batch_number_error_id);
					Tools.figureCount(STNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(STNewSwipAndPIN.this),
							AppContext.event_get_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler,
							DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":F61"));
				}
			}
		}.start();
	}

	/**
	 * 将流水加1后，存入pos机
	 */
	private void updateSysNoToPOS(){
		new Thread(){
			@Override
			public void run() {
				try {
					// Parses the six-character trace number, adds one and formats it again, e.g.
					// "000123" becomes 124 before formatting; a non-numeric value throws here and
					// ends in the F63 error.
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
					String dataOne = AppContext.batchNo+AppContext.systemTrackingNumber;
					AppContext.controller.setUserDefinedDataOne(dataOne, new MPOSControllerCallback() {
						@Override
						public void onSetDataOneSuc() {
							AppConfig2.logInfo("更新批次号+流水号,成功");
							UIHelper.sendMsgToHandler(handler, STRAT_TRADE_BUSINESS);
						}
						@Override
						public void onError(int errCode, String errDesc) {
							uMengValue = prefix + "注入批次流水错误"
									+ errCode + "原因:" + errCode + " "
									+ uMengValue;
							Tools.dataCount(
									STNewSwipAndPIN.this,
									AppContext.event_inject_batch_serial_no_err_id,
									TAG, uMengValue);
							Tools.dataCount(STNewSwipAndPIN.this,
									AppContext.event_swing_err_id, TAG,
									uMengValue);
							Tools.dataCount(
									STNewSwipAndPIN.this,
									Tools.getUmengAppVersion(STNewSwipAndPIN.this),
									AppContext.event_inject_batch_serial_no_err_id,
									uMengValue);
							AppConfig2.logInfo("18保存流水号失败"+"errCode:" + errCode
									+ ",errDesc:" + errDesc);
							Tools.figureCount(
									STNewSwipAndPIN.this,
									AppContext.event_machines_step_3_id,
									AppContext.event_update_batch_number_error_id,
									AppContext.getUserDevizeType());
							Tools.figureCount(STNewSwipAndPIN.this,
									AppContext.event_machines_type_id,
									AppContext.getUserDevizeType(),
									AppContext.event_update_batch_number_error_id);
							Tools.figureCount(
									STNewSwipAndPIN.this,
									AppContext.event_version_id,
									Tools.getUmengAppCode(STNewSwipAndPIN.this),
									AppContext.event_update_batch_number_error_id);
							UIHelper.sendMsgToHandler(handler,
									DEV_INTERACT_ERR,
									getString(
											R.string.error_call_dev,
											":F62")
											+ ":"
											+ errDesc
											+ ":"
											+ AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
						}
					});
				} catch (Exception e) {
					uMengValue = prefix + "注入批次流水错误" + uMengValue;
					Tools.dataCount(STNewSwipAndPIN.this,
							AppContext.event_inject_batch_serial_no_err_id,
							TAG, uMengValue);
					Tools.dataCount(STNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(STNewSwipAndPIN.this,
									Tools.getUmengAppVersion(STNewSwipAndPIN.this),
									AppContext.event_inject_batch_serial_no_err_id,
									uMengValue);
					Tools.figureCount(
							STNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_update_batch_number_error_id,
							AppContext.getUserDevizeType());
					Tools.figureCount(STNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.getUserDevizeType(),
							AppContext.event_update_batch_number_error_id);
					Tools.figureCount(STNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(STNewSwipAndPIN.this),
							AppContext.event_update_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler,
							DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":F63"));
				}
			}
		}.start();
	}

	/*********************************************************************************
	 * 开始进行业务请求流程
	 *********************************************************************************/
	private void nextBusiness() {
		if (currentBusinessType == 21
				|| currentBusinessType == 92) {
			if (null == loadingDialog) {
				loadingDialog = new DialogLoading(this,"ONE");
			}
			loadingDialog.showDialog();
			startTradeBusiness();
		} else if (currentBusinessType == 41) {

			startActivity(new Intent(this, STBalanceQuery.class));
			
		} else if (currentBusinessType == 51) {

			Intent intent = new Intent(this, STCCPBTrading.class);
			// infoForUpload is only added when the previous screen supplied it.
			if (infoForUpload != null) {
				intent.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(intent);
		}else if(currentBusinessType == 71){
			// 进入到快充提交数据
			AppConfig2.logInfo("进入快充上送数据界面*******************************");
			startActivity(new Intent(this, STKcTrading.class));
		}
		// For chip cards the reader also shows the two warning lines, whichever branch ran above.
		if ("IC_CARD".equals(AppContext.cardType)) {
			Tools.c821Show(getString(R.string.pos_show_warning_01),
					getString(R.string.pos_show_warning_02), 60);
		}
	}

	private String code, resultCode, msg;

	/**
	 * Needs both network and a reader link, otherwise the failure screen opens at once; the 60
	 * second countdown is started before sending so a reply that never arrives still ends in the
	 * timeout failure.
	 */
	private void startTradeBusiness() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.C821)) {
				sending = true;
				countDownTimer = new MyCountDown(60 * 1000L, 1000L);
				countDownTimer.start();
				new Thread() {
					@Override
					public void run() {
						try {
							// Runs on a worker thread because the send path waits on
							// generateMacWithPos, which sleeps while polling; any exception
							// becomes TRADE_FAILED with ":E45".
							sendTradeData(STNewSwipAndPIN.this);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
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
	 * Only chip cards need this: it ends the open chip session after a failed trade and shows the
	 * warning lines on the reader; errors while doing so post TRADE_AFTER_FAILED with the F521 or
	 * F51 device error.
	 */
	private void tradeFailedProcess() {
		new Thread() {
			@Override
			public void run() {
				try {
					if ("IC_CARD"
							.equals(AppContext.cardType)) {
						AppContext.controller
								.endPBOC(
										0,
										new MPOSControllerCallback() {

											@Override
											public void onError(
													int errCode,
													String errDesc) {
												UIHelper.sendMsgToHandler(
														handler,
														TRADE_AFTER_FAILED,
														getString(
																R.string.error_call_dev,
																":F521")
																+ errCode);

											}

											@Override
											public void onEndPBOCSuc() {
												Tools.c821Show(
														getString(R.string.pos_show_warning_04),
														getString(R.string.pos_show_warning_05),
														3);

											}
										});
					}
				} catch (Exception exception) {
					AppConfig2.logError("onlineDataProcess error:", exception);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":F51"));
				}
			}
		}.start();
	}

	/**
	 * A successful chip trade goes through the second chip authorization before signing, while a
	 * magnetic one opens the signature screen directly.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD"
				.equals(AppContext.cardType)) {
			Tools.dataCount(this, "success_rate", "trade_suc", "芯片卡");
			startSecondPBOC();//获取tc值
		} else {
			beginSignProcess();
			Tools.dataCount(this, "success_rate", "trade_suc", "磁条卡");
		}
	}

	/**
	 * Sends the host response code and the IC data from transSuccess back to the card; each of the
	 * four ending paths posts START_SIGN, so the signature screen opens whether the second
	 * authorization and the closing endPBOC succeed or fail.
	 */
	private void startSecondPBOC() {
		AppContext.controller.secondPBOC(Tools.getBytes(responseCode),Tools.toByteArray(ICSystemRelated),new MPOSControllerCallback() {
			@Override
			public void onSecondPbocSuc(byte[] field55) {
				// A null result posts START_SIGN without building signature data, so
				// field55ForSign stays empty and the earlier field 55 is used.
				if (field55 == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				}else{
					TCvalue = ISO8583Utile.bytesToHexString(field55);
					AppConfig2.logInfo("PBOC二次授权结果：" + TCvalue);
					field55ForSign = makeSignIC55();
					AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
						
						@Override
						public void onError(int errCode, String errDesc) {
							AppConfig2.logInfo("二次授权结束err：" + errCode+errDesc);
							Tools.c821Show(getString(R.string.pos_show_warning_04),
									getString(R.string.pos_show_warning_05),
									3);
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
						
						@Override
						public void onEndPBOCSuc() {
							AppConfig2.logInfo("emv end..");
							Tools.c821Show(getString(R.string.pos_show_warning_03),
									getString(R.string.pos_show_warning_05),
									3);
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				// On error TCvalue is still null, so makeSignIC55 returns an empty string and
				// beginSignProcess falls back to AppContext.field55.
				field55ForSign = makeSignIC55();
				AppConfig2.logInfo("c821-----ic卡55域签名信息！-----error----" + field55ForSign);
				AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
					
					@Override
					public void onError(int errCode, String errDesc) {
						AppConfig2.logInfo("二次授权结束err：" + errCode+errDesc);
						Tools.c821Show(getString(R.string.pos_show_warning_03),
								getString(R.string.pos_show_warning_05),
								3);
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
					
					@Override
					public void onEndPBOCSuc() {
						AppConfig2.logInfo("emv end..");
						Tools.c821Show(getString(R.string.pos_show_warning_03),
								getString(R.string.pos_show_warning_05),
								3);
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				});
			}
		});
	}
	/**
	 * Builds the signature field 55 as a hex TLV string with tags in a fixed order: 9F26, 95, 4F,
	 * 5F34, 9B, 9F36, 82, 9F37 and 50; a tag missing from TCvalue is still written, with length
	 * 00, and only 4F and 50 derive their length from the value.
	 */
	private String makeSignIC55() {
		// This local hides the field of the same name; the method only returns the string, and
		// callers assign it.
		String field55ForSign = "";
		try {
			StringBuilder sb = new StringBuilder();
			if (TCvalue == null)
				return field55ForSign;
			// A parse failure anywhere below lands in the catch, and the empty string set above is
			// returned because the assignment to field55ForSign is the last step.
			Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);// 把TC值转换成map

			TlvModel modelTagNine = map.get("9F26");// 应用密文
			if (modelTagNine != null) {
				sb.append("9F2608");
				sb.append(modelTagNine.getValue());
			} else
				sb.append("9F2600");
			TlvModel modelTagNine5 = map.get("95");// 终端验证结果
			if (modelTagNine5 != null) {
				sb.append("9505");
				sb.append(modelTagNine5.getValue());
			} else
				sb.append("9500");
			TlvModel modelTagFour = map.get("4F");// 应用标识
			if (modelTagFour != null) {
				// The 4F value's characters are converted to hex and the length written is the hex
				// of that hex string's character count, e.g. value "AB" gives "4142", length
				// Integer.toHexString(4) = "04", so the tag becomes "4F044142".
				String appLabelOldStr = ISO8583Utile.bytesToHexString(modelTagFour
						.getValue().getBytes());

				String appLabelNewStr = ISO8583Utile
						.StringFillLeftZero(Integer.toHexString(
								appLabelOldStr.length()).toUpperCase(), 2);// 应用标识长度值

				sb.append("4F");
				sb.append(appLabelNewStr);
				sb.append(appLabelOldStr);
			} else
				sb.append("4F00");
			String modelTagFive = map.get("5F34") == null ? null : map.get("5F34").getValue();// 卡片序列号
			if (modelTagFive != null) {
				sb.append("5F3402");
				// The card sequence number is left-filled to width 4 before being appended after
				// the fixed length 02.
				modelTagFive = ISO8583Utile
						.StringFillLeftZero(modelTagFive, 4);
				sb.append(modelTagFive);
			} else
				sb.append("5F3400");
			String modelTagFiveB = map.get("9B") == null ? null : map.get("9B").getValue();// TSI:交易状态信息
			if (modelTagFiveB != null) {
				sb.append("9B02");
				sb.append(modelTagFiveB);
			} else
				sb.append("9B00");
			TlvModel modelTagNineThirtySix = map.get("9F36");// 应用交易计数器
			if (modelTagNineThirtySix != null) {
				sb.append("9F3602");
				sb.append(modelTagNineThirtySix.getValue());
			} else
				sb.append("9F3600");

			TlvModel modelTagEightTwo = map.get("82");
			if (modelTagEightTwo != null) {
				sb.append("8202");
				sb.append(modelTagEightTwo.getValue());
			} else
				sb.append("8200");

			TlvModel modelTagNineThirtySeven = map.get("9F37");
			if (modelTagNineThirtySeven != null) {
				sb.append("9F3704");
				sb.append(modelTagNineThirtySeven.getValue());
			} else
				sb.append("9F3700");
			TlvModel modelTagFifty = map.get("50");// 应用标签
			if (modelTagFifty != null) {
				String modelTagFiftyValue = modelTagFifty.getValue();// 应用标签
				// The 50 length is half the hex character count rounded up, written as two hex
				// digits, e.g. 16 characters give 8 and "08", and 15 characters also give "08".
				int valueLength = modelTagFiftyValue.length();
				String modelTagFiftyLength = ISO8583Utile
						.StringFillLeftZero((Integer.toHexString(valueLength % 2 == 0?(valueLength/2):(valueLength/2 + 1))).toUpperCase(), 2);// 应用标签长度值

				sb.append("50");
				sb.append(modelTagFiftyLength);
				sb.append(modelTagFiftyValue);
			} else
				sb.append("5000");

			field55ForSign = sb.toString();
		} catch (Exception e) {
			AppConfig2.logError("TC value error data:" + TCvalue);
		}
		AppConfig2.logInfo("field55 for sign:" + field55ForSign);
		return field55ForSign;
	}

	/**
	 * Passes the chip signature data, settlement date and reference number to the signature
	 * screen; the countdown and loading dialog are closed first so the timer cannot open the
	 * failure screen after this screen finishes.
	 */
	private void beginSignProcess() {
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, STSign.class);
		if ("IC_CARD"
				.equals(AppContext.cardType)) {
			// The field 55 from makeSignIC55 is preferred; the one read when the chip session
			// started is used when it is empty.
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc is the settlement date followed directly by the retrieval reference number,
		// both stored by transSuccess.
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		intent.putExtra("ICFlag", mCardType);
		intent.putExtra("currentBusinessType", currentBusinessType);
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}
		if (null != loadingDialog) {
			loadingDialog.closeDialog();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Common exit for every failure: clears sending, stops the countdown and loading dialog, opens
	 * the failure screen with the given reason and finishes this one.
	 */
	private void tradeFailedStatus(String message) {
		AppContext.updateOrders = true;
		sending = false;
		Intent intent = new Intent(this, UITradeFailed.class);
		intent.putExtra("reason", message);
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}
		if (null != loadingDialog) {
			loadingDialog.closeDialog();
		}
		startActivity(intent);
		finish();
	}

	// 磁条卡
	private void magneticCardSwipeProcess(String track2Data) {
		boolean isInstrucEquality = true;
		if (12345 == getIntent().getFlags()) {
			AppContext.creditCardNoField48 = track2Data.substring(0,
					track2Data.indexOf("="));
			AppContext.creditCardNoForShow = Tools
					.hideCardNo(AppContext.creditCardNoField48);
			Tools.resetDevice(DevizeType.C821);
			finish();
		} else {
			Tools.dataCount(this, "success_rate", "read_suc", "磁条卡");
			AppContext.track2Data = track2Data;
			AppContext.debitCardNoField2 = track2Data.substring(0,
					track2Data.indexOf("="));
			
			// For type 31 the last four digits of the swiped card must match the last four of the
			// number already held in AppContext.debitCardNoForShow, e.g. a held "6222****1234"
			// accepts only a card ending in 1234; a mismatch notifies and cancels.
			if (currentBusinessType == 31) {
				int length = AppContext.debitCardNoField2.length();
				String temp = AppContext.debitCardNoField2.substring(
						length - 4, length);
				length = AppContext.debitCardNoForShow.length();
				if (!temp.equals(AppContext.debitCardNoForShow.substring(
						length - 4, length))) {// 如果检测到刷卡卡号与需要撤销的卡号后4位不一致
					isInstrucEquality = false;
					Tools.showNotify(this, getString(R.string.plz_swipe_err));
					cancelOperate();
				} else {
					AppContext.debitCardNoForShow = Tools
							.hideCardNo(AppContext.debitCardNoField2);
				}
			} else {
				AppContext.debitCardNoForShow = Tools
						.hideCardNo(AppContext.debitCardNoField2);
			}
			// SWIP_SUCCESS only shows the PIN hint dialog; type 92 validates the card with the
			// server first and the others go straight to PIN entry.
			if (isInstrucEquality) {
				UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
				if(currentBusinessType == 92){
					checkCreditCard(AppContext.debitCardNoField2);		
				}else{
					enterPIN();
				}
			}
		}
	}

	/**
	 * Builds the TLV parameters for the chip session: 9C is "20" for type 31, "30" for the balance
	 * query and "00" otherwise, with the amount in 9F02 except for the query, which sends zeros.
	 */
	private void beginPBOC() {
		Map<String, String> tlvMap = new HashMap<String, String>();
		if (currentBusinessType == 31) {
			tlvMap.put("9C", "20");
			tlvMap.put("9F02", AppContext.amount);
			tlvMap.put("9F03", "000000000000");
		} else if (currentBusinessType == 41) {
			tlvMap.put("9C", "30"); // 交易类型：查询
			tlvMap.put("9F02", "000000000000");
			tlvMap.put("9F03", "000000000000");
		} else {
			tlvMap.put("9C", "00"); // 交易类型：消费
			tlvMap.put("9F02", AppContext.amount);
			tlvMap.put("9F03", "000000000000");
		}
		AppConfig2.logInfo("9C:" + tlvMap.get("9C"));
		tlvMap.put("DF7C", "01");
		tlvMap.put("DF71", "06");
		tlvMap.put("DF72", "01");
		tlvMap.put("DF73", "01");
		byte[] dataByte = null;
		try {
			// If encoding fails the error is only logged and dataByte is passed to startPBOC as it
			// stands.
			dataByte = TlvUtil.mapToTlv(tlvMap);
		} catch (Exception e) {
			AppConfig2.logError("tlv error ", e);
		}

		AppContext.controller.startPBOC(dataByte,
				new MPOSControllerCallback() {
					@Override
					public void onStartPbocSuc(byte[] field55Bytes,
											   String panSerial, String track2Raw, String expireDT,
											   String pbocResult) {
						// Any pbocResult other than "03", or a missing track 2, is treated as a
						// failed chip read and shows the read_card_failed01 dialog.
						if (!"03".equals(pbocResult) || track2Raw == null) {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
									PIN_FAILED);
							return;
						}
						String track2Data = track2Raw.replace("F", "");
						AppConfig2.logInfo("PBOC track2 read");
						AppContext.panSerial = panSerial;
						AppConfig2.logInfo("PBOC panSerial:" + panSerial);
						Tools.dataCount(STNewSwipAndPIN.this, "success_rate",
								"read_suc", "芯片卡");
						boolean isInstrucEquality = true;
						AppContext.track2Data = track2Data;
						AppContext.debitCardNoField2 = track2Data.substring(0,
								track2Data.indexOf("="));
						// Field 55 is kept as hex in AppContext so the signature screen can fall
						// back to it when the second authorization yields nothing.
						AppContext.field55 = HexUtil.toString(field55Bytes);
						AppConfig2.logInfo("PBOC field55:" + AppContext.field55);
						AppContext.validity = expireDT;
						AppConfig2.logInfo("PBOC expireDT:" + expireDT);

						if (currentBusinessType == 31) {
							int length = AppContext.debitCardNoField2.length();
							String temp = AppContext.debitCardNoField2
									.substring(length - 4, length);
							length = AppContext.debitCardNoForShow.length();
							if (!temp
									.equals(AppContext.debitCardNoForShow
											.substring(length - 4, length))) {// 如果检测到刷卡卡号与需要撤销的卡号后4位不一致
								isInstrucEquality = false;
								Tools.showNotify(STNewSwipAndPIN.this,
										getString(R.string.plz_swipe_err));
								cancelOperate();
							} else {
								AppContext.debitCardNoForShow = Tools
										.hideCardNo(AppContext.debitCardNoField2);
							}
						} else if (12345 == getIntent().getFlags()) {
							isInstrucEquality = false;
							AppContext.creditCardNoField48 = track2Data
									.substring(0, track2Data.indexOf("="));
							AppContext.creditCardNoForShow = Tools
									.hideCardNo(AppContext.creditCardNoField48);
							AppContext.controller.endPBOC(0,new MPOSControllerCallback() {
								       @Override
								       public void onEndPBOCSuc() {
								    	  AppConfig2.logInfo("onEndPBOCSucxxxx");
											Tools.resetDevice(DevizeType.C821);
											finish();
								       }
									@Override
									public void onError(int errCode,String errDesc) {
										if (errCode==1||errCode==2){
											UIHelper.sendMsgToHandler(handler, SWIP_FAILED,9758);
										}else{
											Tools.resetDevice(DevizeType.C821);
											finish();
										}
									}
								});
						} else {
							AppContext.debitCardNoForShow = Tools
									.hideCardNo(AppContext.debitCardNoField2);
						}
						if (isInstrucEquality) {
							UIHelper.sendMsgToHandler(handler,SWIP_SUCCESS);
							if(currentBusinessType == 92){
								checkCreditCard(AppContext.debitCardNoField2);		
							}else{
								enterPIN();
							}
						}
					}

					@Override
					public void onError(final int errCode, String errDesc) {
						uMengValue = prefix + "开始PBOC错误"
								+ errCode + errDesc + " "
								+ uMengValue;
						Tools.dataCount(STNewSwipAndPIN.this,
								AppContext.event_start_pboc_err_id,
								TAG, uMengValue);
						Tools.dataCount(STNewSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG,
								uMengValue);
						Tools.dataCount(STNewSwipAndPIN.this,
										Tools.getUmengAppVersion(STNewSwipAndPIN.this),
										AppContext.event_start_pboc_err_id,
										uMengValue);
						Tools.figureCount(
								STNewSwipAndPIN.this,
								AppContext.event_machines_step_3_id,
								AppContext.event_open_pboc_error_id,
								AppContext.getUserDevizeType());
						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_machines_type_id,
								AppContext.getUserDevizeType(),
								AppContext.event_open_pboc_error_id);
						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_version_id,
								Tools.getUmengAppCode(STNewSwipAndPIN.this),
								AppContext.event_open_pboc_error_id);
						// Errors 1 and 2 show the fixed error_msg_8583_mac dialog, 4 shows the
						// failed chip read dialog, and any other code shows F43 with the reader's
						// description.
						if (errCode == 1 || errCode == 2) {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,9758);
						} else if (errCode == 4) {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,PIN_FAILED);
						} else {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,getString(R.string.error_call_dev, ":F43")
													  + ":"+ errDesc+ ":"
													  + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
						}
					}
				});
	}


	// 进入输入密码界面
	private void enterPIN() {
		String transactionType = getString(R.string.consume);
		if (currentBusinessType == 41) {
			AppContext.amount = "FFFFFFFFFFFF";
			transactionType = getString(R.string.yecx_title);
		} else if (currentBusinessType == 31) {
			transactionType = getString(R.string.repeal_check);
		} else if (currentBusinessType == 51) {
			transactionType = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			transactionType = getString(R.string.tool_sjcz_title);
		}

		long stoptime = System.currentTimeMillis();
		// Read time in seconds, e.g. a swipe started at 1000 ms and a PIN request at 5500 ms gives
		// 4.5, formatted by Tools.df before being reported.
		double periodtime = (stoptime - startTime) / 1000.0;
		totalTime = Tools.df.format(periodtime);
		Tools.dataCount(this, "time_read_card_count3", "C821_swing_card_time",
				totalTime);
		AppContext.controller.startInputPIN(6, 6, 0, 60,
				AppContext.debitCardNoField2, transactionType,
				AppContext.amount,  AppContext.debitCardNoForShow,new MPOSControllerCallback() {
			
					@Override
					public void onPinInputSuc(int status, byte[] pinBlockBytes) {
						AppContext.pinBlock = ISO8583Utile
								.bytesToHexString(pinBlockBytes);
						AppConfig2.logInfo("pin block received");
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}
					
					@Override
					public void onPinEnterDetected(int pinEventId) {
						// Event 2 is shown as a user cancel and ends the screen through PIN_FAILED
						// with -100; event 3 shows the 555 timeout dialog.
						if (pinEventId == 2) {
							Tools.showNotify(STNewSwipAndPIN.this,
									getResources().getString(R.string.user_cancle));
							UIHelper.sendMsgToHandler(handler, PIN_FAILED, -100);
						}
						if (pinEventId == 3) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
						}
					}
					
					@Override
					public void onError(int errCode, String errDesc) {
						uMengValue = prefix + "获得pinblock错误"
								+ errCode + errDesc + " "
								+ uMengValue;
						Tools.dataCount(STNewSwipAndPIN.this,
								AppContext.event_get_pinblock_err_id,
								TAG, uMengValue);
						Tools.dataCount(STNewSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG,
								uMengValue);
						Tools.dataCount(STNewSwipAndPIN.this,
										Tools.getUmengAppVersion(STNewSwipAndPIN.this),
										AppContext.event_get_pinblock_err_id,
										uMengValue);
						Tools.figureCount(
								STNewSwipAndPIN.this,
								AppContext.event_machines_step_3_id,
								AppContext.event_get_pinblock_error_id,
								AppContext.getUserDevizeType());
						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_machines_type_id,
								AppContext.getUserDevizeType(),
								AppContext.event_get_pinblock_error_id);
						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_version_id,
								Tools.getUmengAppCode(STNewSwipAndPIN.this),
								AppContext.event_get_pinblock_error_id);
						if (errCode == 1 || errCode == 2) {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,9758);
						} else {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
									getString(R.string.error_call_dev, ":F44")
											+ ":"
											+ errDesc
											+ ":"
											+ AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
						}
					}
				});
	}

	/**
	 * Resets the reader on the shared pool so the UI thread is not held up, then returns to the
	 * purchase screen for type 21 or the card screen for type 92; every case finishes this screen,
	 * and the card-number-only flag skips both returns.
	 */
	private void cancelOperate() {
		AppContext.mPool.execute(new Runnable() {
			
			@Override
			public void run() {
				// 取消时重置pos机
				Tools.resetDevice(DevizeType.C821);
			}
		});
		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 21) {
				startActivity(new Intent(this, ConsumeScreen.class));
			} else if (currentBusinessType == 92) {
				startActivity(new Intent(this,UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {
			} else if (currentBusinessType == 51) {
			} else if (currentBusinessType == 31) {
			}
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			// The header back button does nothing while a trade is being sent.
			if (sending) {
				break;
			}
			cancelOperate();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing handler stops later messages reaching a finished screen; transFail96 checks for
		// null before sending.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppConfig2.logInfo("keyCode:" + keyCode);
		// Volume keys are swallowed; HOME cancels; back is ignored while sending and otherwise
		// cancels, and every one of these is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true; // 截获后操作，返回为true
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true; // 截获后操作，返回为true
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			cancelOperate();
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				return true;
			} else {
				cancelOperate();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes the reader's Bluetooth connection on a worker thread so the call never blocks the UI.
	 */
	public void closeCenter() {
		new Thread() {
			@Override
			public void run() {
				AppContext.controller.closeBluetooth();
			}
		}.start();
	}

	/**
	 * Posts the card number to the validation service on a worker thread; both callers pass
	 * AppContext.debitCardNoField2, which is what the request sends.
	 */
	private void checkCreditCard(final String cardNo) {
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cardNo", AppContext.debitCardNoField2);
					AppConfig2.logInfo("cardNo------------------->"
							+ Tools.hideCardNo(AppContext.debitCardNoField2));

					String url = AppConfig2.LEFU_CUSTOMERAPP + "/validCreditAndBank";
					try {
						String result = Caller.doPost1(map, "", "Android", url);
						JSONObject json = new JSONObject(result);
						// code, resultCode and msg are written on this worker thread and read in
						// the handler's CHECK_SUCCESS case after the message is posted.
						code = json.optString("code");
						resultCode = json.optString("resultCode");
						msg = json.optString("msg");
						// Only code "00" leads to CHECK_SUCCESS, where resultCode then decides
						// between PIN entry and leaving; any other code or any exception shows the
						// validation failure dialog.
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
					}
				}
			}.start();
		}
	}

	/**
	 * Trade reply timeout: ticks do nothing and onFinish opens the timeout failure screen;
	 * beginSignProcess and tradeFailedStatus cancel it when the trade ends another way.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	/******* 获取mac *********/
	@Override
	public String generateMacWithPos(String macBlock) {
		byte[] dataBytes = StringUtil.hexStr2Bytes(macBlock);
		AppContext.controller.calMac(0, dataBytes,
				new MPOSControllerCallback() {

					@Override
					public void onCalMACSuc(byte[] macVal) {
						try {
							// The reader's MAC bytes are read as US-ASCII text and kept in oldMac
							// for the polling loop below.
							oldMac = new String(macVal, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									"GenerateMacWithPosException");
						}
						AppConfig2.logInfo("get mac:" + oldMac);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppConfig2.logInfo("计算mac失败:" + errCode + "," + errDesc);
						uMengValue = prefix + "计算mac失败"
								+ errCode + errDesc + "  "
								+ uMengValue;
						Tools.dataCount(STNewSwipAndPIN.this,
								AppContext.event_get_mac_err_id,
								TAG, uMengValue);
						Tools.dataCount(STNewSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG,
								uMengValue);
						Tools.dataCount(STNewSwipAndPIN.this,
								Tools.getUmengAppVersion(STNewSwipAndPIN.this),
								AppContext.event_get_mac_err_id,
								uMengValue);

						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_machines_step_4_id,
								AppContext.event_count_mac_error_id,
								AppContext.getUserDevizeType());
						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_machines_type_id,
								AppContext.getUserDevizeType(),
								AppContext.event_count_mac_error_id);
						Tools.figureCount(STNewSwipAndPIN.this,
								AppContext.event_version_id,
								Tools.getUmengAppCode(STNewSwipAndPIN.this),
								AppContext.event_count_mac_error_id);
					}

				});
		int retry = 0;
		while (retry <= 100) {
			try {
				Thread.sleep(200);
				AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
				// A new value is copied into mac so the next call can recognise its own fresh
				// result; if none arrives in time, whatever mac held before is returned, which is
				// null on the first call.
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				retry++;
			} catch (InterruptedException e) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						"GenerateMacWithPosError");
			}
		}
		AppConfig2.logInfo("generate mac: " + mac);
		return mac;
	}

	@Override
	public void transSuccess(String responseCode, String icSystemRelated,
			String dateSettlement, String retrievalReferenceNumber2) {
		this.responseCode = responseCode;
		ICSystemRelated = icSystemRelated;
		this.dateSettlement = dateSettlement;
		this.retrievalReferenceNumber = retrievalReferenceNumber2;
		UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
	}

	@Override
	public void transFail4NeedInit() {
		UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
	}

	@Override
	public void transFail4Msg(String failMsg) {
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, failMsg);
	}

	@Override
	public void transFail96(Message msg) {
		Handler h = handler;
		if (h != null) {
			h.sendMessage(msg);
		}
	}

	@Override
	public void transFail4TransErrCode(String transErrCode, String errMsg) {
		this.transErrCode = transErrCode;
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
	}



	private void chgeEnterPIN() {
	}

	/**
	 * The dialog cannot be dismissed by back; its cancel callback runs cancelOperate, so closing
	 * it resets the reader and leaves the screen.
	 */
	private void showFailedDialog(String title, String content) {
		RigntsHintDialog mRemindDialog = new RigntsHintDialog(
				STNewSwipAndPIN.this, "EIGHT", title, content,
				new RigntsHintDialog.CancelCallback() {
					@Override
					public void handleCancel() {
						cancelOperate();
					}
				});
		mRemindDialog.setCancelable(false);
		mRemindDialog.show();
	}

	/**
	 * Created when the activity is constructed, so it handles messages on the main thread; this is
	 * the only place where views, dialogs and screen changes are driven.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case SWIP_SUCCESS:// 刷卡成功
				if (background != null) {
					background.stop();
				}
				// Kept in the mRemindDialog field so STRAT_TRADE_BUSINESS can dismiss it once the
				// batch and trace numbers are saved.
				mRemindDialog = new RigntsHintDialog(STNewSwipAndPIN.this,
						"NINE",
						getResources().getString(R.string.enter_pin_tips),
						getResources().getString(R.string.remind_cancle),"N",
						new RigntsHintDialog.CancelCallback() {
							@Override
							public void handleCancel() {
								cancelOperate();
							}

						});
				mRemindDialog.setCancelable(false);
				mRemindDialog.show();
				break;
			case DEV_INTERACT_ERR:
				if (background != null) {
					background.stop();
				}
				if (msg.arg1 == 555) {
					showFailedDialog(
							getResources().getString(R.string.swip_time_out),
							"");
				}else {
					showFailedDialog(
							getResources().getString(R.string.swip_result_wrong),
							(msg.obj==null)? "接口调用异常" : (String)msg.obj );
				}
				break;
			case CHECK_SUCCESS:
				// code was "00"; resultCode "00" continues to PIN entry, "01" and "02" notify and
				// finish, and any other value leaves the screen waiting.
				if ("00".equals(resultCode)) {
					enterPIN();
				} else if ("01".equals(resultCode)) {
					Tools.showNotify(STNewSwipAndPIN.this,
							getString(R.string.t0_credit_not_support));
					finish();
				} else if ("02".equals(resultCode)) {
					Tools.showNotify(STNewSwipAndPIN.this,
							getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;
			case CHECK_FAILED:
				showFailedDialog(
						getResources().getString(R.string.swip_result_wrong),
						"校验信用卡失败");
				break;
			case SWIP_FAILED: {
				// -100 is a cancel and simply finishes; -200 and 9758 show fixed texts; any other
				// value is shown as the number followed by the posted text.
				String error = msg.obj == null ? "" : (String) msg.obj;
				if (-100 == msg.arg1) {
					Tools.showNotify(STNewSwipAndPIN.this,
							getString(R.string.error_cancel_trade_tips));
					finish();

				} else if (-200 == msg.arg1) {// 芯片卡读取信息失败
					showFailedDialog(
							getResources().getString(R.string.swip_result_wrong), getString(R.string.read_card_failed01));

				}else if (9758 == msg.arg1) {
					showFailedDialog(
							getResources().getString(R.string.swip_result_wrong), getString(R.string.error_msg_8583_mac));
				}else {
					showFailedDialog(
							getResources().getString(R.string.swip_result_wrong),
							msg.arg1 + error);
				}
				break;
			}
			case PIN_SUCCESS:
				Tools.figureCount(STNewSwipAndPIN.this,
						"load_trade_input_password");
				// Type 81 stops after the PIN: it marks kkpinbloctype, hands the bean to the payer
				// screen, resets the reader and finishes without touching the batch and trace
				// numbers.
				if (currentBusinessType == 81) {
					AppConfig2.logInfo("currentBusinessType"
							+ currentBusinessType);
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(STNewSwipAndPIN.this,
							UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					Tools.resetDevice(DevizeType.C821);
					finish();
					return;
				}

				AppConfig2.logInfo("AppContext.pinBlock 2=======================");
				// Every other type reads, increments and stores the batch and trace numbers, which
				// ends in STRAT_TRADE_BUSINESS.
				readBatchNoSysNo();//读取批次号和流水号
				break;
			case PIN_FAILED: {
				String error = msg.obj == null ? "" : (String) msg.obj;
				if (-100 == msg.arg1) {
					Tools.showNotify(STNewSwipAndPIN.this,
							getString(R.string.error_cancel_trade_tips));
					finish();
				} else {
					showFailedDialog(
							getResources().getString(R.string.swip_result_wrong),
							msg.arg1 + error);
				}
				break;
			}
			case TRADE_FAILED:
				Tools.figureCount(STNewSwipAndPIN.this,
						"load_trade_fail");
				// For chip cards the chip session is ended in the background while the failure
				// screen opens at once.
				tradeFailedProcess();
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;

			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_SUCCESS:
				// undoCount is raised for each trade reported successful before moving on to
				// signing.
				AppContext.undoCount++;
				tradeSuccessProcess();
				Tools.figureCount(STNewSwipAndPIN.this,
						"load_trade_sign");
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case NEED_INITIALIZE_MACHINE:
				tradeFailedStatus(getString(R.string.trans_error_tips));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case STRAT_TRADE_BUSINESS:
				if (mRemindDialog != null) {
					mRemindDialog.dismiss();
				}
				nextBusiness();
				break;
			// Messages with what 96 come from transFail96; without obj the field 51 failure text
			// is shown, otherwise the text from Dict.get96Error.
			case 96:
				if (msg == null || msg.obj == null) {
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.get_51_field_fail));
					return;
				}
				tradeFailedProcess();
				String strMsg = msg.obj.toString();
				String errorMessage = Dict.get96Error(strMsg);
				tradeFailedStatus(errorMessage);
				break;
			default:
				break;
			}

		}

	};

}
