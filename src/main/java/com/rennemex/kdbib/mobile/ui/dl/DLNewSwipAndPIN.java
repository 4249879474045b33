/*
 * Runs one card transaction on a card reader, from waiting for a swipe or chip through PIN entry
 * to opening the signing or failure screen. Device callbacks and worker threads do not drive the
 * UI themselves: they post codes to the single handler, which runs each step on the main thread,
 * so the order of posted messages is the order of steps. A card is read either as a magnetic track
 * or through a chip session, and a PIN block is built. The batch and trace numbers are then read
 * from the reader, and the incremented trace number is written back before nextBusiness picks the
 * operation from the businessType extra. Trade results come back through the InteractWithPos
 * methods, which store the server fields and post TRADE_SUCCESS or TRADE_FAILED; for chip cards
 * the outcome is also handed back to the card. Much of the state lives in static AppContext
 * fields, so later screens read what this one writes.
 */
package com.rennemex.kdbib.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.CardType;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.zaldalia.p27.lib.lefu.GetEncPinblockListener;
import com.zaldalia.p27.lib.lefu.GetPANListener;
import com.zaldalia.p27.lib.lefu.GetTrackDataPlainListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.zaldalia.p27.lib.lefu.PBOCStopListener;
import com.zaldalia.p27.lib.lefu.SetUserDataListener;
import com.zaldalia.p27.lib.lefu.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;
import com.zaldalia.p27.lib.lefu.WaitCardType;
import com.zaldalia.p27.lib.lefu.WaitingCardListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.UITradeFailed;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.mobile.widget.GridPasswordView;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// DL（P27）刷卡、输入密码并发起交易
public class DLNewSwipAndPIN extends BaseTrans implements View.OnClickListener, InteractWithPos {

	// handler 消息标识
	protected static final int HANDLE_MAGNETIC_GETTRACKDATAPLAIN = 158;//二磁道 信息
	/**
	 * These constants, and the error and result codes below, are all msg.what values for the one
	 * switch in handler, so each must stay distinct from the others and from the literal 96 that
	 * the switch also handles.
	 */
	protected static final int HANDLE_MAGNETIC_CARD = 157;
	protected static final int INPUT_PIN = 156;
	// 业务相关交易错误提示吗
	private final static int TIME_OUT = -500; // 操作超时
	private final static int TRADE_FAILED = -300; // 交易失败
	private final static int SWIP_FAILED = -100; // 刷卡失败
	private final static int PIN_FAILED = -200; // 输入密码失败
	private final static int PIN_SUCCESS = 200; // 输入密码成功
	private final static int MAC_ERROR_PHONE = -600; // 计算 mac 失败
	private final static int MAC_ERROR_MSG8583 = -700;
	private final static int NEED_INITIALIZE_MACHINE = -800; // 需要初始化
	private final static int TRADE_SUCCESS = 300;
	private final static int STRAT_TRADE_BUSINESS = 1000;
	private final static int START_SIGN = 400;
	private final static int CHECK_START_SIGN = 500;

	/**
	 * Posted by the worker thread of checkCreditCard once the server check finishes or throws.
	 */
	private final static int CHECK_SUCCESS = 3;
	private final static int CHECK_FAILED = 2;
	private final static int TRADE_AFTER_FAILED = -301;

	/**
	 * CREATE_PINBLOK carries the typed password as msg.obj; SHOW_TIME_OUT_DIALOG is posted by
	 * commonErrorProcess for device codes 3 and 1007.
	 */
	private final static int CREATE_PINBLOK = 234;
	private final static int DEV_INTERACT_CANCLE = 235;
	private final static int DEV_INTERACT_ERR = 2312;
	private final static int SHOW_TIME_OUT_DIALOG = 900;

	/**
	 * Tag passed with each error event to Tools.dataCount.
	 */
	private static String TAG = "swing_err_dl";
	private static String TAG2 = "trading_err_dl";

	private AnimationDrawable background;
	/**
	 * Card type name reported by the reader, also copied to AppContext.cardType; it goes to the
	 * signing screen as the ICFlag extra.
	 */
	private String mCardType = "";

	/**
	 * These server reply fields are set by transSuccess; beginSignProcess joins the settlement
	 * date and the reference number into the uniqueSrc extra.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;
	private String ICSystemRelated;
	private TextView pageTitle, mAmount;// 页面标题、 消费金额

	/**
	 * Chip data the card returns after the online result is processed; makeSignIC55 parses it as
	 * TLV.
	 */
	private String TCvalue;
	private String field55ForSign; // ic 卡后 55 域处理成 8583 格式

	private CreditInfoForUpLoad infoForUpload;
	/**
	 * Read from the businessType extra, 21 when absent. It selects the prompt, the chip
	 * transaction type, what follows the card read, what follows the PIN and where cancel returns
	 * to.
	 */
	private int currentBusinessType; // 业务类型
	private UIMoneyBean extra;
	private Dialog pwdEnterDialog;

	private String mPassWord;
	private GridPasswordView mPasswordView;

	/**
	 * One timer, reused for each delayed focus request after the PIN dialog opens.
	 */
	private Timer timer;

	private DialogLoading loadingDialog;

	/**
	 * Sixty-second limit on the server trade. It starts in startTradeBusiness and is cancelled
	 * when either the signing screen or the failure screen is opened.
	 */
	private MyCountDown mc;

	/**
	 * Set true just before the trade is sent, and false again in tradeFailedProcess and
	 * tradeFailedStatus.
	 */
	private boolean sending; // 交易进行过程中 按返回键 忽略点
	private boolean isSending = false; // 信用卡校验请求是否已发出
	// 贷记卡认证响应信息
	private String code;
	private String msg;
	private String resultCode;
	/**
	 * startTime is stamped when the reader reports a card. Read times are reported as seconds
	 * since then; for example 2350 ms becomes 2.35 before Tools.df formats it.
	 */
	private String totalTime;
	private long startTime;

	/**
	 * Stays 99 until transSuccess stores the server code, so a chip failure reported before any
	 * reply gives 99 to the card.
	 */
	private String responseCode = "99"; // 交易返回的响应码，默认 99
	/**
	 * oldMac is written by the device MAC callback. mac keeps the value last returned by
	 * generateMacWithPos, and a result counts as new only when it differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;

	/**
	 * Text sent with error events. Each error handler prepends the prefix and its own message, so
	 * the text grows with every error on one screen.
	 */
	private String prefix = "dl";
	private String uMengValue = "";

	/**
	 * Built during field setup on the main thread, so handleMessage runs there; onDestroy removes
	 * its messages and nulls the field.
	 */
	@SuppressLint("HandlerLeak")
	private  Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case HANDLE_MAGNETIC_GETTRACKDATAPLAIN:
					ldRequestCard();
					break;
				case HANDLE_MAGNETIC_CARD:
					handle_m();
					break;
				case TRADE_AFTER_FAILED:
					// msg.obj carries the reason; null becomes an empty string, which
					// tradeFailedStatus then replaces with a default.
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case CHECK_SUCCESS:
					// resultCode comes from the server check. 00 goes on to PIN entry, while 01
					// and 02 show a notice and close the screen.
					if ("00".equals(resultCode)) {
						enterPIN();
						if (timer == null) {
							timer = new Timer();
						}
						// The 200 ms delay lets the dialog that enterPIN shows appear before the
						// password view takes focus.
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								mPasswordView.forceInputViewGetFocus();
							}
						}, 200);

					} else if ("01".equals(resultCode)) {
						Tools.showNotify(DLNewSwipAndPIN.this, getString(R.string.t0_credit_not_support));
						finish();
					} else if ("02".equals(resultCode)) {
						Tools.showNotify(DLNewSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
						finish();
					}
					break;
				case CHECK_FAILED:
					// Reached both for a reply whose code is not 00 and for an exception during
					// the request.
					Tools.showNotify(DLNewSwipAndPIN.this, "校验信用卡失败");
					finish();
					break;
				case INPUT_PIN:
					// Reached straight after a card read when no credit check is needed, or from
					// types other than 92.
					enterPIN();
					if (timer == null) {
						timer = new Timer();
					}
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							mPasswordView.forceInputViewGetFocus();
						}
					}, 200);

					break;
				// Posted when the close area of the PIN dialog is tapped; the screen closes
				// without resetting the reader.
				case DEV_INTERACT_CANCLE:
					finish();
					break;
				case CREATE_PINBLOK: {
					String password = (String) msg.obj;
					// enterPIN enables confirm at zero digits, so an empty entry arrives here. It
					// skips the reader and stores sixteen F characters as the PIN block.
					if (TextUtils.isEmpty(password)) {
						// 未输入密码
						AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					} else {
						getPinblock(password);
					}
					break;
				}

				case SWIP_FAILED: {
					if (background != null) {
						background.stop();
					}
					String errMsg = msg.obj == null ? "刷卡出错，请重试" : (String) msg.obj;
					// For these four error codes the screen closes through cancelOperate with no
					// dialog; any other code shows the failure dialog with errMsg, which defaults
					// to a retry hint.
					if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {
						cancelOperate();
					} else {
						showFailedDialog(getResources().getString(R.string.swip_result_wrong), errMsg);
					}
					break;
				}
				case DEV_INTERACT_ERR: // 刷卡器出错
					// Posted for reader call errors and for a lost link when the PIN is confirmed;
					// obj holds the message text.
					showFailedDialog(getResources().getString(R.string.swip_result_wrong), msg.obj == null ? "刷卡器响应超时" : (String) msg.obj);
					break;
				case PIN_FAILED: // 密码计算失败
					if (background != null) {
						background.stop();
					}
					showFailedDialog(getResources().getString(R.string.swip_error_pinblock), "");
					break;

				case TRADE_FAILED: // 交易失败 集中处理  交易失败 步骤
					// Counts the failure, then tradeFailedProcess tells a chip card about it
					// before the failure screen opens.
					Tools.figureCount(DLNewSwipAndPIN.this, "load_trade_fail");
					tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
					break;
				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case NEED_INITIALIZE_MACHINE: // 需要重新初始化
					tradeFailedStatus(getString(R.string.trans_error_tips));
					break;
				case TIME_OUT:// 操作超时
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case TRADE_SUCCESS:
					Tools.figureCount(DLNewSwipAndPIN.this, "load_trade_suc");
					// undoCount goes up by one for each successful trade, before the chip or
					// signing step.
					AppContext.undoCount++;
					tradeSuccessProcess();
					break;
				case START_SIGN:
					beginSignProcess();
					break;
				case CHECK_START_SIGN:
					// Stops the chip session first; signing follows only from the stop callback.
					checkStartSign();
					break;
				// Reached through transFail96, which forwards the message unchanged. Its obj text
				// is mapped by Dict.get96Error, and a missing obj uses a fixed reason.
				case 96:
					Tools.figureCount(DLNewSwipAndPIN.this, "load_trade_fail");
					if (msg != null && msg.obj != null) {
						final String str = msg.obj.toString();
						tradeFailedProcess(Dict.get96Error(str));
					}
					else {
						tradeFailedProcess(getString(R.string.get_51_field_fail));
					}
					break;
				case STRAT_TRADE_BUSINESS:
					// Posted only after the new trace number has been written back to the reader.
					nextBusiness();
					break;
				case SHOW_TIME_OUT_DIALOG:
					if (background != null) {
						background.stop();
					}
					showFailedDialog(getResources().getString(R.string.swip_time_out), "");
					break;
				case PIN_SUCCESS:
					// Type 81 stops here: it marks the PIN block type, hands the bean to
					// UIPayerActivity, resets the reader and closes, without reading batch numbers
					// or sending a trade.
					if (currentBusinessType == 81) {
						AppContext.kkpinbloctype = "1";
						Intent intent = new Intent(DLNewSwipAndPIN.this, UIPayerActivity.class);
						intent.putExtra("bean", extra);
						DLNewSwipAndPIN.this.startActivity(intent);
						Tools.resetDevice(DevizeType.DL);
						finish();
						return;
					}
					A.i("AppContext.pinBlock 2=======================");
					// Other types read the batch and trace numbers next; nextBusiness runs only
					// after the incremented trace number is stored.
					readBatchNoSysNo();
					break;
				default:
					break;
			}
		}

	};
	/**
	 * Set by transFail4TransErrCode and used by tradeFailedStatus when no reason text is given.
	 */
	private String transErrCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen stays on while waiting for the card and during the server exchange.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pos_swipcard_layout);
		setupView();

		Tools.figureCount(this, "load_trade_swip_card");
		// Customer number, device serial, app version and phone details, appended to every error
		// event text.
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL
			+ ",SDK:" + Build.VERSION.SDK_INT
			+ ",版本号:" + Build.VERSION.RELEASE;
		// Cleared so that only a chip read on this screen sets the expiry.
		AppContext.validity = null;
		startSwipAnmi();
		// The animation starts first; the card wait then runs until cardListener is called.
		ldRequestCard();
	}
	/**
	 * Besides the views, reads the extras: infoForUpload for type 51, businessType and the bean
	 * for type 81. It must run before ldRequestCard, which reads currentBusinessType.
	 */
	private  void setupView() {
		pageTitle = (TextView) findViewById(R.id.tv_header_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		mAmount = (TextView) findViewById(R.id.tv_trade_amount);
		mAmount.setText(AppContext.amountForShow);
		findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		Intent intent = getIntent();
		infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		A.i("infoForUpload------" + infoForUpload);
		currentBusinessType = intent.getIntExtra("businessType", 21);
		extra = (UIMoneyBean) intent.getSerializableExtra("bean");
	}

	private void startSwipAnmi() {
		ImageView swipImage = (ImageView) this.findViewById(R.id.iv_pos_swip_anim);
		swipImage.setBackgroundResource(R.drawable.p27_animation_swipe);
		// The background must be an animation drawable for this cast. The reference is kept so
		// that error paths and the PIN dialog can stop it.
		background = (AnimationDrawable) swipImage.getBackground();
		background.start();
	}

	/**
	 * Sets the amount sent to the reader for types that carry none, then asks the reader to wait
	 * for a magnetic or chip card, with cardListener as the callback.
	 */
	private void ldRequestCard() {
		WaitCardType waitCardType = WaitCardType.MAGNETIC_IC_CARD;
		String message = getString(R.string.consume);
		// Intent flags equal to 12345 mean the amount is twelve zeros, and getPanAndTrack2 later
		// only stores the card number and closes.
		if (12345 == getIntent().getFlags()) { // 磁条卡读卡标识
			AppContext.amount = "000000000000";
			message = getString(R.string.swip_card_for_cardno);
		} else if(currentBusinessType == 51) {
			message = getString(R.string.tool_xykhk_title);
		} else if(currentBusinessType == 61) {
			message = getString(R.string.tool_sjcz_title);
		}
		else if(currentBusinessType == 31) {  //撤销
			message = getString(R.string.repeal_check);
		}
		else if(currentBusinessType == 41) {  //余额查询
			AppContext.amount = "000000000000";
			message = getString(R.string.yecx_title);
		}
		else if(currentBusinessType == 93){
			AppContext.amount = "000000000000";
		}
		// The result of the wait arrives in cardListener, either as a card type or as an error
		// code.
		AppContext.dlController.waitingCard(waitCardType, AppContext.amount, null, 30, cardListener);
	}

	/**
	 * Reads slot 0 of the reader user data with 6000 passed as the wait. Success continues in
	 * updateSysNoToPOS; an error or a thrown call posts DEV_INTERACT_ERR with an E-code.
	 */
	private void readBatchNoSysNo() {
		try {
			AppContext.dlController.getUserData(0, new GetUserDataListener() {

				@Override
				public void onGetUserDataSucc(String userData) {
					// userData 前 6 位为批次号，6-12 位为流水号
					AppContext.batchNo = userData.substring(0, 6);
					// For example, 000123000456 gives batch 000123 and trace 000456.
					AppContext.systemTrackingNumber = userData.substring(6, 12);
					A.i(" DLSwipAndPIN  getUserData systemTrackingNumber ==========================  :  " + AppContext.systemTrackingNumber
						+ "  batchNo : " + AppContext.batchNo);

					updateSysNoToPOS();
				}

				@Override
				public void onError(int errCode, String msg) {
					// The failure is logged under several event ids before the message reaches the
					// handler; the other device error handlers below follow the same pattern.
					uMengValue = prefix + "读取批次流水错误" + errCode + "原因:" + msg + " " + uMengValue;
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_get_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_batch_number_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_batch_number_error_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + errCode + "#" + msg);
				}
			}, 6000);
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
		}
	}

	private void updateSysNoToPOS() {
		try {
			// The trace number goes up by one: 000456 parses to 456 and becomes 457, formatted by
			// Tools.formatSystemTrackingNo. It is then written to slot 1.
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
			AppContext.dlController.setUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener() {

				@Override
				public void onSetUserDataSucc() {
					// The trade starts only after the reader accepts the number, so a failed write
					// ends the flow with DEV_INTERACT_ERR instead.
					UIHelper.sendMsgToHandler(handler, STRAT_TRADE_BUSINESS);
				}

				@Override
				public void onError(int errCode, String msg) {
					uMengValue = prefix + "注入批次流水错误" + errCode + "原因:" + msg + " " + uMengValue;
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_inject_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_update_batch_number_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_update_batch_number_error_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_update_batch_number_error_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + errCode + "#" + msg);
				}
			}, 6000);
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
		}

	}

	/**
	 * Types 21 and 92 send the trade from this screen. Types 41, 51 and 71 open another trade
	 * screen and leave this one open, and any other type does nothing here.
	 */
	private void nextBusiness() {
		if (currentBusinessType == 21 || currentBusinessType == 92) { // 消费
			startTradeBusiness();
		} else if (currentBusinessType == 41) { // 余额查询
			Intent intent = new Intent(this, DLBalanceQuery.class);
			this.startActivity(intent);
		} else if(currentBusinessType == 51){
			Intent intent = new Intent(this, DLCCPBTrading.class);
			if(infoForUpload!=null){
				intent.putExtra("infoForUpload", infoForUpload);
			}
			this.startActivity(intent);
		}
		else if (currentBusinessType == 71) { // 快充
			A.e("调到快充-----------");
			Intent intent = new Intent(this, DLKcTrading.class);
			this.startActivity(intent);
		}
	}

	/** 开始交易 */
	private void startTradeBusiness() {
		// Network and reader link are checked first, so no countdown or send starts when either is
		// down.
		if (!Tools.isNetAvail(this)) {
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}
		if (!Tools.checkBtLink(DevizeType.DL)) {
			tradeFailedStatus(getString(R.string.device_out));
			return;
		}
		// Sixty seconds with one-second ticks; onFinish opens the timeout failure screen.
		mc = new MyCountDown(60000, 1000);
		mc.start();
		// Set before the send, so the back and header buttons are ignored from here on.
		sending = true;
		// sendTradeData runs on the shared pool, off the main thread, and reports back through the
		// InteractWithPos methods of this activity. An exception becomes TRADE_FAILED with E45.
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					sendTradeData(DLNewSwipAndPIN.this);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
				}
			}
		});
	}

	/**
	 * Sets updateOrders, closes the countdown and the loading dialog, then opens the signing
	 * screen with the card type, business type, reference number and a key made of the settlement
	 * date plus the reference number.
	 */
	private void beginSignProcess() {
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, DLSign.class);
		// Only chip cards pass a 55 field; for magnetic cards the extra is left out.
		if ("IC_CARD".equals(AppContext.cardType)) {
			intent.putExtra("field55ForSign", field55ForSign);
		}
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		intent.putExtra("ICFlag", mCardType);
		intent.putExtra("currentBusinessType", currentBusinessType);
		if (mc != null) {
			mc.cancel();
		}
		if (loadingDialog != null) {
			loadingDialog.closeDialog();
		}
		startActivity(intent);
		finish();
	}

	// 成功集中处理
	private  void tradeSuccessProcess() {
		// For chip cards the server response code and IC data go back to the card first; signing
		// follows from that callback, or at once if the call throws.
		if ("IC_CARD".equals(AppContext.cardType)) {
			Tools.dataCount(DLNewSwipAndPIN.this, "success_rate", "trade_suc", "芯片卡");
			try {
				PBOCOnlineData onlineData = new PBOCOnlineData();
				onlineData.authRespCode = responseCode;
				onlineData.onlineData = ICSystemRelated;
				onlineProcessSucc(onlineData);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		} else {
			Tools.dataCount(DLNewSwipAndPIN.this, "success_rate", "trade_suc", "磁条卡");
			// Magnetic cards go straight to signing.
			beginSignProcess();
		}
	}

	// 处理失败
	private  void tradeFailedProcess(String msg) {
		if ("IC_CARD".equals(AppContext.cardType)) { // 如果是 IC 将交易结果返回给芯片卡【失败】
			try {
				PBOCOnlineData onlineDataFailed = new PBOCOnlineData();
				onlineDataFailed.authRespCode = responseCode;
				// Both callbacks are empty, so the failure screen opens at once without waiting
				// for the card.
				AppContext.dlController.onlineDataProcess(onlineDataFailed, new PBOCOnlineDataProcessListener() {

					@Override
					public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
						// 不做处理
					}

					@Override
					public void onError(int errcode, String msg) {
						// 不做处理
					}
				});
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.transaction_error));
			}
		}
		// Cleared before the failure screen, so back works again if this screen is still shown.
		sending = false;
		tradeFailedStatus(msg);
	}

	// 将联机结果交给芯片卡处理
	private  void onlineProcessSucc(PBOCOnlineData onlineDataTry) {
		// A null reply from the card posts TRADE_AFTER_FAILED with E531. A device error still
		// posts START_SIGN, so signing goes ahead.
		AppContext.dlController.onlineDataProcess(onlineDataTry, new PBOCOnlineDataProcessListener() {

			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				String value = result.getICCardData();
				if (value == null) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));
				} else { // 成功后走签名
					TCvalue = value;
					// May be empty when any expected tag is missing from the card reply.
					field55ForSign = makeSignIC55();
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				}
			}

			@Override
			public void onError(int error, String msg) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		});
	}

	// 停止芯片卡交易执行，准备生成签名联
	private  void checkStartSign() {
		// Success leads to signing; a stop error opens the failure screen with E53 and the device
		// code.
		AppContext.dlController.PBOCStop(new PBOCStopListener() {

			@Override
			public void onPBOCStopSuccess() {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E53#") + errCode + getString(R.string.error_conform_order));
			}
		});
	}

	// 由芯片卡返回的 TLV 数据拼装签名用的 55 域，缺少任一标签时返回空串
	private String makeSignIC55() {
		String _55Filed = "";
		try {
			StringBuilder p = new StringBuilder();
			// TCvalue is split into a tag-to-value map. Each tag is then written back in this
			// fixed order, each with a fixed or computed length byte.
			Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
			TlvModel tlvModel = tlvMap.get("9F26");
			// 9F26 is written with length 08, that is 8 bytes or 16 hex digits, and 95 with length
			// 05.
			p.append("9F2608").append(tlvModel.getValue());
			tlvModel = tlvMap.get("95");
			p.append("9505").append(tlvModel.getValue());
			p.append("4F");
			String value = tlvMap.get("4F").getValue();
			String hexValue = ISO8583Utile.bytesToHexString(value.getBytes());
			p.append(ISO8583Utile.StringFillLeftZero(Integer.toHexString(hexValue.length()).toUpperCase(), 2)).append(hexValue);

			value = tlvMap.get("5F34").getValue();
			// 5F34 is padded on the left to four hex digits and marked as 2 bytes; for example 01
			// becomes 0001.
			p.append("5F3402").append(ISO8583Utile.StringFillLeftZero(value, 4));
			value = tlvMap.get("9B").getValue();
			p.append("9B02").append(value);
			tlvModel = tlvMap.get("9F36");
			// 9F36 and 82 are marked as 2 bytes each, and 9F37 as 4 bytes.
			p.append("9F3602").append(tlvModel.getValue());
			tlvModel = tlvMap.get("82");
			p.append("8202").append(tlvModel.getValue());
			tlvModel = tlvMap.get("9F37");
			p.append("9F3704").append(tlvModel.getValue());
			p.append("50");
			value = tlvMap.get("50").getValue();

			int length = value.length();
			// The length of tag 50 is its hex digit count halved and rounded up: 14 digits and 13
			// digits both give 7, written as 07 in upper-case hex.
			int valueLength = length % 2 == 0 ? length / 2 : (length / 2 + 1);
			p.append(ISO8583Utile.StringFillLeftZero(Integer.toHexString(valueLength).toUpperCase(), 2)).append(value);
			_55Filed = p.toString();
		} catch (Exception e) {

		}
		return _55Filed;
	}

	/**
	 * Final failure path. It fills an empty reason from transErrCode, stops the countdown and the
	 * loading dialog, opens UITradeFailed with the reason and closes this screen.
	 */
	private void tradeFailedStatus(String errMsg) {
		if (TextUtils.isEmpty(errMsg)) {
			if (TextUtils.isEmpty(transErrCode)) {
				errMsg = "交易失败 ：server err";
			} else {
				errMsg = "交易失败 ：" + transErrCode;
			}
		}
		AppContext.updateOrders = true;
		sending = false;
		Intent i = new Intent(this, UITradeFailed.class);
		i.putExtra("reason", errMsg);
		if (mc != null) {
			mc.cancel();
		}
		if (loadingDialog != null) {
			loadingDialog.closeDialog();
		}
		startActivity(i);
		finish();
	}

	/**
	 * Callback for waitingCard. Success records the card type and starts reading the card data,
	 * and errors go through commonErrorProcess.
	 */
	WaitingCardListener cardListener = new WaitingCardListener() {

		@Override
		public void onWaitingCardSucc(CardType cardType) {
			startTime = System.currentTimeMillis();
			// A null type is reported as a swipe failure with E40, and no read is started.
			if (cardType == null || cardType.name() == null) {
				uMengValue = prefix + "获得卡类型异常" + uMengValue;
				Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_get_cart_type_exc_id, TAG, uMengValue);
				Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_get_cart_type_exc_id, uMengValue);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_card_type_error_id);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_get_card_type_error_id);

				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40#获得卡类型异常"));
				return;
			}
			// Stored in both places; later branches compare AppContext.cardType with MAGNETIC_CARD
			// and IC_CARD.
			AppContext.cardType = cardType.name();
			mCardType = cardType.name();
			// 读取磁道
			getPanAndTrack2();
		}

		@Override
		public void onError(int errCode, String msg) {
			uMengValue = prefix + "获取卡类型失败" + errCode + "原因:" + msg + " " + uMengValue;
			Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
			Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
			Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);
			Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id, AppContext.event_machines_p27_id);
			Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_card_type_error_id);
			Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_get_card_type_error_id);

			commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E39#") + errCode + "#" + msg);
		}
	};

	/**
	 * Picks how to read the card. The 12345 flag reads only the plain number, a magnetic card
	 * reads the number and then track 2, and any other type goes to registCallback.
	 */
	private void getPanAndTrack2() {
		if (12345 == this.getIntent().getFlags()) {
			AppContext.dlController.getPANPlain(new GetPANListener() {

				@Override
				public void onGetPANSucc(String creditCardNoField48) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
					Tools.dataCount(DLNewSwipAndPIN.this, "time_read_card_count2", "P27_swing_card_magnetic_time", totalTime);
					// The number is left in AppContext for the calling screen, and this screen
					// closes with no PIN and no trade.
					AppContext.creditCardNoField48 = creditCardNoField48;
					AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
					A.i("卡号===========" + AppContext.creditCardNoForShow);

					finish();
				}

				@Override
				public void onError(int errCode, String msg) {
					uMengValue = prefix + "获得磁条卡卡号错误" + errCode + msg + " " + uMengValue;
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);

					A.e("getPANPlain:" + errCode + ",errMsg:" + msg);

					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_card_no_error_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_get_card_no_error_id);

					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + errCode + "#" + msg);
				}
			});
		} else {
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				getPan();
			} else {
				registCallback();
			}
		}
	}

	/**
	 * Starts the chip session only for IC_CARD. onEMVProcessSucc delivers track 2, and
	 * onPBOCStartSuccess delivers the IC data and moves the flow on.
	 */
	@SuppressLint("SimpleDateFormat")
	private  void registCallback() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			StartPBOCParam param = new StartPBOCParam();
			param.authorizedAmount = AppContext.amount;
			param.forbidContactlessCard = false;
			param.forbidContactlessCard = false; // 是否禁止非接
			param.forbidMagicCard = false;
			param.forceOnline = true; // 是否强制联机
			param.otherAmount = "000000000000";// 费用
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
			String dateTime = simpleDateFormat.format(new Date());
			// The yyMMddHHmmss text is split into a six-digit date and a six-digit time.
			param.date = dateTime.substring(0, 6);
			param.time = dateTime.substring(6, 12);
			A.e("currentBusinessType====" + currentBusinessType);
			// Type 41 sends 0x04; all other types, 31 included, send 0x02.
			if (currentBusinessType == 31) {
				param.transactionType = 0x02;
			} else if (currentBusinessType == 41) {
				param.transactionType = 0x04;
			} else {
				param.transactionType = 0x02;
			}
			AppContext.dlController.startPBOC(param, new EMVProcessListener() {

				@Override
				public void onError(int errCode, String msg) {
					uMengValue = prefix + "开始PBOC错误" + errCode + msg + " " + uMengValue;
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_start_pboc_err_id, uMengValue);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_open_pboc_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_open_pboc_error_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_open_pboc_error_id);

					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E42#") + errCode + "#" + msg);
				}

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult result) {
					Tools.dataCount(DLNewSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");
					// Track 2 is upper-cased, D becomes the separator '=', and everything from the
					// first F is dropped.
					String track2 = result.getTrack2().toUpperCase().replace("D", "=");
					if (track2.indexOf("F") != -1) {
						track2 = track2.substring(0, track2.indexOf("F"));
					}
					AppContext.track2Data = track2;
					int spStat = track2.indexOf("=");
					// Expiry is the four digits after '='. From 1234567890123456=25121010 it is
					// 2512, and the PAN is 1234567890123456.
					AppContext.validity = track2.substring(spStat + 1, spStat + 5);
					AppContext.panSerial = result.getPanSerial();
					AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
					A.e("currentBusinessType======" + currentBusinessType);
					if (currentBusinessType == 31) {
						// 撤销时核对卡号后四位
						int len = AppContext.debitCardNoField2.length();
						String debitCardNoTail = AppContext.debitCardNoField2.substring(len - 4, len);
						int strLen = AppContext.debitCardNoForShow.length();
						String shownCardNoTail = AppContext.debitCardNoForShow.substring(strLen - 4, strLen);
						// A mismatch cancels the operation; a match replaces the shown number with
						// the masked number of this card.
						if (!debitCardNoTail.equals(shownCardNoTail)) {
							Tools.showNotify(DLNewSwipAndPIN.this, getString(R.string.plz_swipe_err));
							cancelOperate();
						} else {
							AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
						}
					} else if (currentBusinessType == 93) {
						// This type returns the PAN to the caller with result code 4098, resets
						// the reader and closes, so no PIN follows.
						Intent data = new Intent();
						data.putExtra("pan", AppContext.debitCardNoField2);
						setResult(4098, data);
						Tools.resetDevice(DevizeType.DL);
						finish();
					} else {
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					}
				}
			}, new PBOCStartListener() {

				@Override
				public void onPBOCStartSuccess(StartPBOCResult result) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
					Tools.dataCount(DLNewSwipAndPIN.this, "time_read_card_count2", "P27_swing_card_ic_time", totalTime);
					// Kept as hex for the trade message.
					AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());
					if (currentBusinessType == 92) {
						// 验证卡号是否为信用卡
						checkCreditCard(AppContext.debitCardNoField2);
					} else {
						// Other types go straight to the PIN dialog.
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}
				}

				@Override
				public void onError(int errCode, String msg) {
					uMengValue = prefix + "PBOC错误" + errCode + msg + " " + uMengValue;
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_pboc_listener_err_id, uMengValue);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_pboc_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_pboc_error_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_pboc_error_id);

					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E43#") + errCode + msg);
				}
			});
		}
	}

	// 请求 pinblock
	private  void getPinblock(String password) {
		try {
			// The reader encrypts the typed password. Success stores the block as hex and posts
			// PIN_SUCCESS; an error posts PIN_FAILED, and a thrown call posts DEV_INTERACT_ERR.
			AppContext.dlController.getEncPinblock(password, new GetEncPinblockListener() {

				@Override
				public void onError(int errCode, String msg) {
					uMengValue = prefix + "获得pinblock错误" + errCode + msg + " " + uMengValue;
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_get_pinblock_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_get_pinblock_err_id, uMengValue);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_pinblock_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_pinblock_error_id);
					Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_get_pinblock_error_id);

					UIHelper.sendMsgToHandler(handler, PIN_FAILED);
				}

				@Override
				public void GetEncPinbockSucc(byte[] pinblockData) {
					AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblockData);
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}
			});
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR);
		}
	}

	// 磁条卡 二磁道明文
	private void handle_m() {
		// Reads plain track 2 after getPan; the PAN is taken again from track 2, replacing the
		// value getPan stored.
		AppContext.dlController.getTrackDataPlain(new GetTrackDataPlainListener() {

			final long temp = System.currentTimeMillis();

			@Override
			public void onGetTrackDataPlainListener(String errCode, String track2Data, String track3Data) {
				totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
				Tools.dataCount(DLNewSwipAndPIN.this, "time_read_card_count2", "P27_swing_card_magnetic_time", totalTime);
				Tools.dataCount(DLNewSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
				// Same clean-up as the chip path: D becomes '=' and the text is cut at the first
				// F.
				String track2 = track2Data.toUpperCase().replace("D", "=");
				if (track2.indexOf("F") != -1) {
					track2 = track2.substring(0, track2.indexOf("F"));
				}
				AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
				AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
				// Type 93 returns the PAN and closes, type 92 runs the credit check first, and all
				// other types open the PIN dialog.
				if (currentBusinessType == 93) {
					Intent data = new Intent();
					data.putExtra("pan", AppContext.debitCardNoField2);
					setResult(4098, data);
					Tools.resetDevice(DevizeType.DL);
					finish();
				} else if (currentBusinessType == 92) {
					// 验证卡号是否为信用卡
					AppContext.track2Data = track2.substring(0, track2.length());
					checkCreditCard(AppContext.debitCardNoField2);
				} else {
					AppContext.track2Data = track2.substring(0, track2.length());
					UIHelper.sendMsgToHandler(handler, INPUT_PIN);
				}
			}

			@Override
			public void onError(int errCode, String msg) {
				uMengValue = prefix + "磁条卡获得二磁道错误" + errCode + msg + " " + uMengValue;
				Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
				Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_get_two_track_err_id, uMengValue);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_second_track_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_second_track_id);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_second_track_id);

				// Passes the reader message on as it is, with no E-code added.
				commonErrorProcess(errCode, msg);
			}
		});
	}

	// 磁条卡 明文
	private void getPan() {
		AppContext.dlController.getPANPlain(new GetPANListener() {

			@Override
			public void onError(int errCode, String msg) {
				uMengValue = prefix + "磁条卡获得卡号错误" + errCode + msg + " " + uMengValue;
				Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
				Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_card_no_error_id);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_get_card_no_error_id);

				commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E42#") + errCode + "#" + msg);
			}

			@Override
			public void onGetPANSucc(String creditCardNoField48) {
				// The number is stored and masked, and HANDLE_MAGNETIC_CARD then reads track 2
				// from the handler.
				AppContext.debitCardNoField2 = creditCardNoField48;
				AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);

				UIHelper.sendMsgToHandler(handler, HANDLE_MAGNETIC_CARD);
			}
		});
	}

	/**
	 * Resets the reader on the pool thread and, unless the 12345 flag is set, opens a screen
	 * chosen by business type before closing. Types other than 21, 92 and 41 just close.
	 */
	private void cancelOperate() {
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				Tools.resetDevice(DevizeType.DL);
			}
		});

		if (12345 != this.getIntent().getFlags()) {
			if (currentBusinessType == 21) {
				startActivity(new Intent(this, ConsumeScreen.class));
			}else if (currentBusinessType == 92) {
				Intent intent= new Intent(this, UIRzSwipCardOne.class);
				startActivity(intent);
			} else if (currentBusinessType == 41) {
				AppContext.whichPage = NaviPage.MAIN;
				Intent intent = new Intent(this, UINavi.class);
				startActivity(intent);
			}
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_header_left_btn) {
			if (sending) {
				return;
			}
			cancelOperate();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, and back follows the same rule as the header button.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				return true;
			}
			cancelOperate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pending messages are dropped and the handler is nulled, so late device callbacks stop
		// driving a closed screen; transFail96 checks for null for this reason.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}

	private void commonErrorProcess(int errCode, String msg) {
		// Codes 12 and 18 are dropped with no message. 3 and 1007 show the timeout dialog, and any
		// other code goes to SWIP_FAILED with errCode, the value tested there.
		if (errCode == 12 || errCode == 18) {
			// 不提示
		} else if (errCode == 3 || errCode == 1007) {
			UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
		} else {
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, msg);
		}
	}

	private void enterPIN() {
		// Builds a new PIN dialog on every call and stops the swipe animation. Confirm posts the
		// password as CREATE_PINBLOK and shows the loading dialog if the reader link is up.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_input_password, null);
		final Button mBtn = (Button) view.findViewById(R.id.btn_enter_complete);
		LinearLayout mLayout = (LinearLayout) view.findViewById(R.id.ll_dialog_close);
		mPasswordView = (GridPasswordView) view.findViewById(R.id.psw_input);

		mPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {

			@Override
			public void onMaxLength(String password) {

			}

			@Override
			public void onChanged(String password) {
				mPassWord = password;
				// Confirm is enabled only at 0 or 6 digits; an empty entry leads to the all-F PIN
				// block.
				if (mPassWord.length() == 0 || mPassWord.length() == 6) {
					mBtn.setEnabled(true);
				} else {
					mBtn.setEnabled(false);
				}
			}
		});

		mLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only msg.what matters here: the handler just closes the screen.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
			}
		});

		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a link, DEV_INTERACT_ERR shows a disconnect message instead of building
				// a PIN block.
				if (Tools.checkBtLink(AppContext.getCurrDevizeType())) {
					UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, mPassWord);
					if (loadingDialog == null) {
						loadingDialog = new DialogLoading(DLNewSwipAndPIN.this, "ONE");
					}
					loadingDialog.showDialog();
				} else {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, "机具断开");
				}

				// The dialog closes on both paths.
				if (pwdEnterDialog.isShowing()) {
					pwdEnterDialog.dismiss();
				}
			}
		});

		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(view);
		// It cannot be cancelled, so only the close area or confirm leaves it.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
		if (background != null) {
			background.stop();

		}
		Tools.figureCount(this, "load_trade_input_password");

	}

	/**
	 * Only onFinish acts: when the sixty seconds pass, it opens the timeout failure screen.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}

	@Override
	public void transSuccess(final String responseCode, final String ICSystemRelated, final String settlementDate, final String retrievalReferenceNumber) {
		// The server fields are stored before the message is posted, so the handler reads them
		// when it runs TRADE_SUCCESS.
		this.responseCode = responseCode;
		this.ICSystemRelated = ICSystemRelated;
		this.dateSettlement = settlementDate;
		this.retrievalReferenceNumber = retrievalReferenceNumber;

		UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
	}

	@Override
	public void transFail4NeedInit() {
		UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE); // 初始化
	}

	@Override
	public void transFail4Msg(final String errMsg) {
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg); // 交易失败  错误原文
	}

	@Override
	public void transFail96(final Message msg) {
		// The message from the trade code is sent as it is, so its what decides the case; a local
		// copy guards against onDestroy nulling the field.
		Handler h = handler;
		if (h != null) {
			h.sendMessage(msg);
		}
	}

	@Override
	public void transFail4TransErrCode(final String transErrCode, final String errMsg) {
		// Stored before the post, so tradeFailedStatus can fall back to it when errMsg is empty.
		this.transErrCode = transErrCode;
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
	}

	// 交易过程中与 pos 交互来 返回mac
	@Override
	public String generateMacWithPos(String calculateMsg) {
		// Sixteen zero hex digits, eight zero bytes, are appended before conversion; for example
		// ABCD becomes a 10-byte array.
		String tempModify = calculateMsg + "0000000000000000";
		byte[] returnData = Tools.hexString2ByteArray(tempModify);

		// The reader answers asynchronously, so this method blocks the calling thread in the loop
		// below until oldMac changes.
		AppContext.dlController.calculateMac(returnData, new CalcMacListener() {

			@Override
			public void onCalcMacSucc(byte[] macData) {
				oldMac = DCCharUtils.showResult16Str(macData);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				uMengValue = prefix + "计算mac失败" + errCode + errMsg + "  " + uMengValue;
				Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
				Tools.dataCount(DLNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLNewSwipAndPIN.this, Tools.getUmengAppVersion(DLNewSwipAndPIN.this), AppContext.event_get_mac_err_id, uMengValue);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_count_mac_error_id);
				Tools.figureCount(DLNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLNewSwipAndPIN.this), AppContext.event_count_mac_error_id);

			}

		});

		// 轮询等待设备返回新的 mac，中断时不计次数
		int i = 0;
		// At most 101 waits of 200 ms, about 20 seconds. If no new value arrives, the previous mac
		// is returned, which is null before the first success.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, "GenerateMacWithPosException");
			}
		}
		return mac;
	}

	/**
	 * Not cancellable; its cancel callback closes the screen through cancelOperate.
	 */
	private  void showFailedDialog(String title, String message) {

		RigntsHintDialog dialog = new RigntsHintDialog(DLNewSwipAndPIN.this, "EIGHT", title, message, new RigntsHintDialog.CancelCallback() {
			@Override
			public void handleCancel() {
				cancelOperate();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}


	/**
	 * Posts the card number to validCreditAndBank on a new thread. isSending is never cleared in
	 * this class, so only the first call on a screen sends a request. A code of 00 posts
	 * CHECK_SUCCESS, where resultCode picks the next step.
	 */
	private  void checkCreditCard(final String cardNo){
		if(!isSending){
			isSending = true;
			new Thread() {

				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cardNo", AppContext.debitCardNoField2);
					A.i("cardNo-------------------磁条卡认证>");
					try {
						String str = Caller.doPost1(params, "", "Android", A.LEFU_CUSTOMERAPP + "validCreditAndBank");
						JSONObject json = new JSONObject(str);
						code = json.optString("code");
						resultCode = json.optString("resultCode");
						msg = json.optString("msg");
						if("00".equals(code)){
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
						}else{
							UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
					}
				}

			}.start();
		}
	}

	@Override
	protected void onPause() {
		// Clears the read timing fields whenever the screen pauses.
		super.onPause();
		startTime = 0;
		totalTime = "";
	}

	private void chgeEnterPIN() {

	}

}
