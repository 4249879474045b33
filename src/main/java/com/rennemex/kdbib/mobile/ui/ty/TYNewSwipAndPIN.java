/*
 * Runs one card payment screen against the card reader reached through AppContext.lfMposApi. It
 * waits for a card, reads the card number and track data or runs the chip (PBOC) flow, and
 * collects a PIN on the phone or on the reader. It then reads and advances the batch and trace
 * numbers stored in the reader before starting the step chosen by the business type. Reader
 * callbacks and worker threads usually hand control back by posting a message code to the single
 * handler, whose switch acts as the screen's state machine. Card type, PAN, track 2, PIN block and
 * field 55 live in static AppContext fields shared with the sign, failure and follow-up screens.
 * For consumption the trade is sent from a pool thread under a 60 second countdown, and the
 * InteractWithPos callbacks post the outcome back to the handler.
 */
package com.rennemex.kdbib.mobile.ui.ty;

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
import com.dornenex.pos.CardType;
import com.dornenex.pos.WaitCardType;
import com.dornenex.pos.listener.CalcMacListener;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.cylalix.lfmposlib.listener.GetTrackDataCipherListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Launched with the extras businessType (21 when absent), bean, infoForUpload and an optional
 * "flag" string. businessType selects the label shown on the reader, the chip transaction type,
 * the follow-up screen and where cancel returns to. The class also implements InteractWithPos, so
 * trade code can ask the reader for a MAC and report results back here.
 */
public class TYNewSwipAndPIN extends BaseTrans implements View.OnClickListener,
		InteractWithPos {
	// 消息型handler
	private static final int SWIP_SUCCESS = 100;
	private static final int SWIP_FAILED = -100;
	private static final int PIN_SUCCESS = 200;
	/**
	 * These codes share one switch with the handler's literal case 96, so a new code must differ
	 * from every value declared here and from 96.
	 */
	private static final int CHECK_SUCCESS = 3;
	private static final int CHECK_FAILED = 2;
	protected static final int INPUT_PIN = 156;
	private static final int PIN_FAILED = -200;
	private static final int TRADE_SUCCESS = 300;
	private static final int TIME_OUT = -400;
	private static final int TRADE_FAILED = -300;
	private static final int TRADE_AFTER_FAILED = -301;
	private static final int START_SIGN = 400;
	private static final int SHOW_TIME_OUT_DIALOG = 900;
	private static final int STRAT_TRADE_BUSINESS = 1000;// 开始交易
	private static final int DEV_INTERACT_ERR = 2312;// 交易过程中通信异常
	private static final int CREATE_PINBLOK = 234;// 获取BLK
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int NEED_INITIALIZE_MACHINE = -800;
	private static final int DEV_INTERACT_CANCLE = 235;// 取消输入密码

	/**
	 * Passed as the tag argument of the Tools.dataCount error events.
	 */
	private static String TAG = "swing_err_ty";

	private Dialog pwdEnterDialog;// 联机密码输入框
	private String ICSystemRelated;// ic卡交易返回的 field55
	/**
	 * Hex of the chip data returned by the reader's online-data step; makeSignIC55 parses it as
	 * TLV.
	 */
	private String TCvalue;
	/**
	 * Built by makeSignIC55; when empty, beginSignProcess falls back to AppContext.field55.
	 */
	private String field55ForSign;// 签名中使用 field55

	private AnimationDrawable background; // 刷卡器界面动画
	private CreditInfoForUpLoad infoForUpload;

	private GridPasswordView mPasswordView;// 输mm密码框

	private TextView pageTitle;
	private TextView mAmount;

	/**
	 * Values tested in this class are 21 and 92 (consumption from this screen), 31, 41, 51, 61, 71
	 * and 81; each branch is marked where it is tested.
	 */
	private int currentBusinessType;

	/**
	 * Set when the reader reports a card and used to time the read; onPause resets it to 0.
	 */
	private long startTime;// 刷卡开始时间
	private String totalTime;// 读取卡信息所用时间
	private UIMoneyBean extra;// 返回支付信息的extra，用于金额签名

	private String prefix = "ty";
	/**
	 * Each error handler prepends its description to the current value, so after several errors
	 * the string holds all of them, newest first.
	 */
	private String uMengValue = ""; // 传递给友盟的参数

	/**
	 * Default response code until transSuccess stores the host's code; tradeSuccessProcess and
	 * tradeFailedProcess pass it to the chip card as the authorisation response.
	 */
	private String responseCode = "99";
	/**
	 * Written by the checkCreditCard worker thread and read later by the CHECK_SUCCESS branch on
	 * the handler thread.
	 */
	private String resultCode, code, msg;
	private DialogLoading loadingDialog;
	private MyCountDown mc;
	/**
	 * True while a consumption trade is in flight; the back key is ignored until a failure path
	 * clears it.
	 */
	private boolean sending; // 交易是否发送中了

	/**
	 * generateMacWithPos compares the reader's latest result (oldMac) with the last MAC it
	 * returned (mac) to tell whether a fresh value has arrived.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Set by transFail4TransErrCode and used only when a failure arrives without message text.
	 */
	private String transErrCode;
	private RigntsHintDialog mRemindDialog;
	private String retrievalReferenceNumber;
	private String dateSettlement;

	/**
	 * Created once and reused by both PIN dialog branches to schedule the focus task.
	 */
	private Timer timer;// 延迟弹出软键盘

	/**
	 * Last value reported by the PIN view; it stays null until the user types.
	 */
	private String mPassWord;// 联机密码

	/**
	 * Every device and network outcome arrives here as a code. The no-argument Handler binds to
	 * the looper of the thread that builds the activity, so these branches run on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("InlinedApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Failure screen with a fixed hint text.
				case NEED_INITIALIZE_MACHINE :
					tradeFailedStatus(getString(R.string.trans_error_tips));
					break;
				// Both MAC error codes end on the failure screen and differ only in the detail
				// text.
				case MAC_ERROR_MSG8583 :
					tradeFailedStatus(getString(R.string.error_trade,
							getString(R.string.error_msg_8583_mac)));
					break;
				case MAC_ERROR_PHONE :
					tradeFailedStatus(getString(R.string.error_trade,
							getString(R.string.error_phone_mac)));
					break;
				// Posted only by the chip flow after track 2 is parsed. For the TYhestia711 and
				// TY711 tags a hint asks for the PIN on the reader; other tags do nothing here.
				case SWIP_SUCCESS : // 刷卡成功，711机具提示在机具上输入密码
					if ("TYhestia711".equals(AppContext.getTyTag())
							|| "TY711".equals(AppContext.getTyTag())) {
						mRemindDialog = new RigntsHintDialog(
								TYNewSwipAndPIN.this,
								"NINE",
								getResources()
										.getString(R.string.enter_pin_tips),
								getResources().getString(R.string.remind_cancle),
								"N", new RigntsHintDialog.CancelCallback() {

									@Override
									public void handleCancel() {
										cancelOperate();
									}
								});

						// Back cannot dismiss it; it closes through its cancel callback, which
						// aborts, or through PIN_SUCCESS.
						mRemindDialog.setCancelable(false);
						mRemindDialog.show();
					}
					break;

				// Posted by the phone PIN dialog with the typed digits. For an empty entry the
				// fixed default PIN block is set first, and the reader is still asked to encrypt;
				// a non-null result from the reader then overwrites it.
				case CREATE_PINBLOK :
					String pinData = (String) msg.obj;
					if (TextUtils.isEmpty(pinData)) {// 密码为空时使用默认pinblock
						AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					}
					getPinblock(pinData);
					break;
				// For the 711 tags the reminder is closed, and a loading dialog is created and
				// shown only when none exists yet, so repeated PIN_SUCCESS messages do not stack
				// dialogs.
				case PIN_SUCCESS : // 密码输入成功
					if ("TYhestia711".equals(AppContext.getTyTag())
							|| "TY711".equals(AppContext.getTyTag())) {
						if (null != mRemindDialog) {
							mRemindDialog.dismiss();
						}
						if (loadingDialog == null) {
							loadingDialog = new DialogLoading(TYNewSwipAndPIN.this,
									"ONE");
							loadingDialog.showDialog();
						}
					}
					// Type 81 ends here: card and PIN data stay in AppContext for UIPayerActivity,
					// and the reader is reset on the main thread before this screen closes.
					if (currentBusinessType == 81) { // 手机支付选择交易，不需要继续下去
						AppContext.kkpinbloctype = "1";
						Intent intent = new Intent(TYNewSwipAndPIN.this,
								UIPayerActivity.class);
						intent.putExtra("bean", extra);
						startActivity(intent);
						Tools.resetDevice(DevizeType.TY);
						TYNewSwipAndPIN.this.finish();

					} else {
						// Only the presence of a PIN block is logged, masked as ****. Every other
						// type goes on to the batch and trace sync, whose success posts
						// STRAT_TRADE_BUSINESS.
						AppConfig2.logInfo("AppContext.pinBlock 2=======================:"
								+ (TextUtils.isEmpty(AppContext.pinBlock) ? "" : "****"));
						readBatchNoSysNo();
					}
					break;
				// A missing message object falls back to the generic read-error text.
				case SWIP_FAILED : // 刷卡失败
					String errorMsg;
					if (msg.obj == null) {
						errorMsg = getResources()
								.getString(R.string.swip_result_wrong);
					} else {
						errorMsg = (String) msg.obj;
					}
					// arg1 carries the reader error code passed through commonErrorProcess. The
					// listed codes cancel and navigate back without a dialog; any other code stops
					// the animation and shows a failure dialog whose dismissal also cancels.
					if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21
							|| msg.arg1 == 36352) {
						cancelOperate();
					} else {
						if (background != null) {
							background.stop();
						}
						showFailedDialog(getResources()
								.getString(R.string.swip_result_wrong), errorMsg);
					}

					break;
				// undoCount is incremented before the chip post-processing and sign flow start.
				case TRADE_SUCCESS : // 交易成功
					AppContext.undoCount++;
					tradeSuccessProcess();
					Tools.figureCount(TYNewSwipAndPIN.this,
							"load_trade_suc");
					break;
				// Empty text is passed on, and tradeFailedStatus then builds the message from
				// transErrCode.
				case TRADE_FAILED : // 交易失败
					Tools.figureCount(TYNewSwipAndPIN.this,
							"load_trade_fail");
					if (msg.obj == null) {
						tradeFailedStatus("");
					} else {
						tradeFailedStatus((String) msg.obj);
					}
					break;
				// Same handling as TRADE_FAILED but without the failure counter;
				// tradeFailedProcess's background thread posts it when its chip call throws.
				case TRADE_AFTER_FAILED : // 交易失败
					if (msg.obj == null) {
						tradeFailedStatus("");
					} else {
						tradeFailedStatus((String) msg.obj);
					}
					break;
				// Same network-timeout text that MyCountDown.onFinish produces.
				case TIME_OUT : // 交易失败
					tradeFailedStatus(getString(R.string.error_operator_timeout,
							getString(R.string.error_net)));
					break;
				// Posted only when the validation call returned code 00. resultCode then decides:
				// 00 continues to PIN entry (phone dialog on TY633, otherwise straight to
				// PIN_SUCCESS), 01 and 02 show their notice and close, and any other value leaves
				// the screen waiting.
				case CHECK_SUCCESS :// 校验信用卡
					if ("00".equals(resultCode)) {
						if (TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
							enterPIN();
							if (timer == null) {
								timer = new Timer();
							}
							// Focus is forced 200 ms later on the Timer's own thread, after
							// enterPIN has shown the dialog that created mPasswordView.
							timer.schedule(new TimerTask() {
								public void run() {
									// 强制输入框获取焦点
									mPasswordView.forceInputViewGetFocus();
								}
							}, 200);
						} else {
							UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
						}

					} else if ("01".equals(resultCode)) {
						Tools.showNotify(TYNewSwipAndPIN.this,
								getString(R.string.t0_credit_not_support));
						finish();
					} else if ("02".equals(resultCode)) {
						Tools.showNotify(TYNewSwipAndPIN.this,
								getString(R.string.t0_credit_not_credit));
						finish();
					}
					break;
				// Phone PIN entry without the credit-card check, posted for TY633 readers.
				case INPUT_PIN :
					//提示密码
					enterPIN();
					if (timer == null) {
						timer = new Timer();
					}
					timer.schedule(new TimerTask() {
						public void run() {
							// 强制输入框获取焦点
							mPasswordView.forceInputViewGetFocus();
						}
					}, 200);
					break;
				// Posted both for a non-00 code and for a failed request; the exception placed in
				// obj is not read here.
				case CHECK_FAILED :
					showFailedDialog(getResources()
							.getString(R.string.swip_result_wrong),"校验信用卡失败");
					break;
				// Reached only after the incremented trace number was written back to the reader.
				case STRAT_TRADE_BUSINESS :// 开始交易
					nextBusiness();
					break;
				// Always passes false, so the chip field 55 for signing is attached.
				case START_SIGN :
					// 进入签名
					beginSignProcess(false);
					break;
				// Posted when the card wait ends with reader code 8004.
				case SHOW_TIME_OUT_DIALOG :
					if (background != null) {
						background.stop();
					}
					showFailedDialog(getResources()
							.getString(R.string.swip_time_out),
							""); // 刷卡超时
					break;
				// arg1 555 marks a user cancel from commonErrorProcess: the screen cancels and
				// shows a toast. Any other device error shows the failure dialog, with a default
				// text when no detail came.
				case DEV_INTERACT_ERR :
					if (msg.arg1 == 555) {
						cancelOperate();
						Tools.showNotify(
								TYNewSwipAndPIN.this,
								getString(
										R.string.error_operator_timeout,
										getString(R.string.error_cancel_trade_tips)));// 交易取消
					} else {
						String errorMessage;
						if (msg.obj == null) {
							errorMessage = "刷卡器响应超时";
						} else {
							errorMessage = (String) msg.obj;
						}
						showFailedDialog(getResources()
								.getString(R.string.swip_result_wrong),
								errorMessage);
					}
					break;
				// Posted by the PIN dialog's close area; the screen only finishes here, and
				// onDestroy then cancels the reader trade.
				case DEV_INTERACT_CANCLE :// 关闭密码输入框
					finish();
					break;
				// Literal code reached through transFail96. The obj text is mapped by
				// Dict.get96Error, and tradeFailedProcess also reports the failure to a chip card.
				case 96 : // 服务器返回96错误
					if (msg != null && msg.obj != null) {
						String string = msg.obj.toString();
						tradeFailedProcess(Dict.get96Error(string));
					} else {
						tradeFailedProcess(getString(R.string.get_51_field_fail));
					}
					break;
				default :
					break;
			}
		};
	};
	/**
	 * Card type name captured when the card is detected; it is passed to the sign screen as
	 * ICFlag.
	 */
	private String mCardType = "";// IC卡标志
	/**
	 * Stops checkCreditCard from sending more than one validation request.
	 */
	private boolean isSending = false; // 判断是否正在校验

	/**
	 * Keeps the screen on for the whole read. AppContext.validity is cleared because only the chip
	 * path sets it again, so an expiry date from an earlier card cannot carry into this trade.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pos_swipcard_layout);
		setupView();
		Tools.figureCount(this, "load_trade_swip_card");

		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
				+ ",版本: " + Tools.getUmengAppVersion(TYNewSwipAndPIN.this)
				+ ",手机型号: " + Build.MODEL + ",SDK:" + android.os.Build.VERSION.SDK_INT
				+ ",版本号:" + android.os.Build.VERSION.RELEASE;
		AppContext.validity = null; // 重置
		startSwipAnmi();

		// Started after setupView, so currentBusinessType and the extras are known when the reader
		// label is chosen.
		startBusiness();
	}

	@SuppressLint({"NewApi", "NewApi"})
	private void setupView() {
		AppConfig2.logError("current---" + AppContext.getCurrDevizeType());
		pageTitle = (TextView) findViewById(R.id.tv_header_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		mAmount = (TextView) findViewById(R.id.tv_trade_amount);

		mAmount.setText(AppContext.amountForShow);
		findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		Intent intent = getIntent();
		infoForUpload = (CreditInfoForUpLoad) intent
				.getSerializableExtra("infoForUpload");
		AppConfig2.logInfo("infoForUpload------" + infoForUpload);
		currentBusinessType = intent.getIntExtra("businessType", 21);
		extra = (UIMoneyBean) intent.getSerializableExtra("bean");

	}

	/**
	 * The 711 tags get the black reader animation and every other tag gets the TY633 animation;
	 * the cast below needs both resources to be animation drawables.
	 */
	private void startSwipAnmi() {
		ImageView pos_swip_anim = (ImageView) findViewById(R.id.iv_pos_swip_anim);
		if ("TYhestia711".equals(AppContext.getTyTag())
				|| "TY711".equals(AppContext.getTyTag())) {
			pos_swip_anim
					.setBackgroundResource(R.drawable.black_animation_swipe); // 黑色刷卡器动画
		} else {
			pos_swip_anim.setBackgroundResource(R.drawable.ty633_animation_swipe);
		}
		background = (AnimationDrawable) pos_swip_anim.getBackground();
		background.start();// 刷卡器界面开始播放动画
	}

	// 开始交易请求密钥和域信息
	private void startBusiness() {
		// Runs ldRequestCard on the shared pool so the reader call stays off the main thread. A
		// thrown exception is counted and reported as E38 through DEV_INTERACT_ERR, which shows
		// the failure dialog.
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 请求刷卡
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					uMengValue = prefix + "获得卡类型异常" + uMengValue;
					Tools.dataCount(TYNewSwipAndPIN.this,
							AppContext.event_get_cart_type_exc_id, TAG, uMengValue);
					Tools.dataCount(TYNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYNewSwipAndPIN.this,
							Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
							AppContext.event_get_cart_type_exc_id, uMengValue);

					// 机具类型分析
					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_get_card_type_exc_id,
							AppContext.event_machines_ty633_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_ty633_id,
							AppContext.event_get_card_type_exc_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(TYNewSwipAndPIN.this),
							AppContext.event_get_card_type_exc_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E38"));
				}
			}
		});
	}

	/**
	 * Picks the label shown on the reader. flag "12345" is the card-number-only mode; that mode
	 * and balance query (41) also force the shared amount to twelve zeros. The call waits with the
	 * MAGNETIC_IC_CARD type and passes 60 as the wait argument.
	 */
	private void ldRequestCard() {
		WaitCardType waitCardType = WaitCardType.MAGNETIC_IC_CARD;
		String txType = getString(R.string.consume);
		if (("12345").equals(getIntent().getStringExtra("flag"))) {
			AppContext.amount = "000000000000";
			txType = getString(R.string.swip_card_for_cardno);
		} else if (currentBusinessType == 51) {// 信用卡还款
			txType = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {// 话费充值
			txType = getString(R.string.tool_sjcz_title);
		}else if(currentBusinessType == 31){//撤销
			txType = getString(R.string.repeal_check);
		}else if(currentBusinessType == 41){//余额查询
			AppContext.amount = "000000000000";
			txType = getString(R.string.yecx_title); 
		}
		AppContext.lfMposApi.TYMposWaitingCard(waitCardType, AppContext.amount,
				txType, 60, new WaitingCardListener() {

					@Override
					public void onWaitingCardSucc(CardType cardType) {
						// The read timer starts here, so the times logged later cover only reading
						// after the card is detected.
						startTime = System.currentTimeMillis();
						if (cardType != null && cardType.name() != null) {
							AppContext.cardType = cardType.name();
							mCardType = cardType.name();
							getPanAndTrack2();
						} else {
							UIHelper.sendMsgToHandler(
									handler,
									SWIP_FAILED,
									getString(R.string.error_call_dev,
											":E40"));
						}
					}

					@Override
					public void onError(int errorCode, String errMsg) {
						if (8005 == errorCode) {
							// 取消的时候不管，直接结束
							finish();
						} else if (8004 == errorCode) { // 刷卡超时
							UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
						} else {

							uMengValue = prefix + "获取卡类型失败" + errorCode + "原因:"
									+ errMsg + " " + uMengValue;
							Tools.dataCount(TYNewSwipAndPIN.this,
									AppContext.event_get_cart_type_err_id, TAG,
									uMengValue);
							Tools.dataCount(TYNewSwipAndPIN.this,
									AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(TYNewSwipAndPIN.this,
									Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
									AppContext.event_get_cart_type_err_id,
									uMengValue);
							// 机具类型分析
							Tools.figureCount(TYNewSwipAndPIN.this,
									AppContext.event_machines_step_3_id,
									AppContext.event_get_card_type_error_id,
									AppContext.event_machines_ty633_id);

							Tools.figureCount(TYNewSwipAndPIN.this,
									AppContext.event_machines_type_id,
									AppContext.event_machines_ty633_id,
									AppContext.event_get_card_type_error_id);

							Tools.figureCount(TYNewSwipAndPIN.this,
									AppContext.event_version_id,
									Tools.getUmengAppCode(TYNewSwipAndPIN.this),
									AppContext.event_get_card_type_error_id);

							commonErrorProcess(errorCode, getString(
									R.string.error_call_dev, ":E39#") + errorCode
									+ "#" + errMsg);
						}
					}
				});
	}

	/**
	 * 将批次号和流水号下载到机具中去 的 读取方法
	 */
	private void readBatchNoSysNo() {
		// Runs on the pool. The reader's user-data slot 0 is read, and 6000 is passed as the wait
		// argument.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {

					AppContext.lfMposApi.TYMposGetUserData(0,
							new GetUserDataListener() {
								@Override
								public void onGetUserDataSucc(String userData) {
									// userData是批次号+流水号组成的字符串
									AppContext.batchNo = userData.substring(0, 6);
									AppContext.systemTrackingNumber = userData
											.substring(6, 12);
									// The sync is chained here so that the batch and trace numbers
									// are known before the increment.
									updateSysNoToPOS(); // 从POS获得的批次号和流水号，要及时更新到POS中去
								}

								@Override
								public void onError(int arg0, String arg1) {
									// Counted and shown as E46 with the reader's code and text.
									uMengValue = prefix + "读取批次流水错误" + arg0 + "原因:"
											+ arg1 + " " + uMengValue;
									Tools.dataCount(TYNewSwipAndPIN.this,
											AppContext.event_get_batch_serial_no_err_id,
											TAG, uMengValue);
									Tools.dataCount(TYNewSwipAndPIN.this,
											AppContext.event_swing_err_id, TAG,
											uMengValue);
									Tools.dataCount(TYNewSwipAndPIN.this,
											Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
											AppContext.event_get_batch_serial_no_err_id,
											uMengValue);
									// 机具类型分析
									Tools.figureCount(TYNewSwipAndPIN.this,
											AppContext.event_machines_step_3_id,
											AppContext.event_get_batch_number_error_id,
											AppContext.event_machines_ty633_id);

									Tools.figureCount(TYNewSwipAndPIN.this,
											AppContext.event_machines_type_id,
											AppContext.event_machines_ty633_id,
											AppContext.event_get_batch_number_error_id);

									Tools.figureCount(TYNewSwipAndPIN.this,
											AppContext.event_version_id,
											Tools.getUmengAppCode(TYNewSwipAndPIN.this),
											AppContext.event_get_batch_number_error_id);
									UIHelper.sendMsgToHandler(handler,
											DEV_INTERACT_ERR, getString(
													R.string.error_call_dev,
													":E46#")
													+ arg0 + "#" + arg1);// 读取批次流水错误
								}
							}, 6000);

				} catch (Exception e) {
					// An exception from the read call itself is reported as E64.
					uMengValue = prefix + "读取批次流水错误 " + uMengValue;
					Tools.dataCount(TYNewSwipAndPIN.this,
							AppContext.event_get_batch_serial_no_err_id, TAG,
							uMengValue);
					Tools.dataCount(TYNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYNewSwipAndPIN.this,
							Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
							AppContext.event_get_batch_serial_no_err_id,
							uMengValue);
					// 机具类型分析
					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_get_batch_number_error_id,
							AppContext.event_machines_ty633_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_ty633_id,
							AppContext.event_get_batch_number_error_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(TYNewSwipAndPIN.this),
							AppContext.event_get_batch_number_error_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E64"));
				}
			}
		});
	}

	/**
	 * 更新pos批次，流水到机具中去
	 */
	private void updateSysNoToPOS() {
		// Runs on the pool; the only success outcome posts STRAT_TRADE_BUSINESS.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// The trace number is advanced before it is written: "000123" parses to 123,
					// becomes 124 and is formatted by Tools.formatSystemTrackingNo. The new value
					// serves this trade and is also stored in reader slot 1. A non-numeric value
					// throws and ends in the catch below as E65.
					AppContext.systemTrackingNumber = Tools
							.formatSystemTrackingNo(Integer
									.parseInt(AppContext.systemTrackingNumber) + 1);
					AppContext.lfMposApi.TYMposSetUserData(1,
							AppContext.systemTrackingNumber,
							new SetUserDataListener() {
								@Override
								public void onError(int arg0, String arg1) {
									uMengValue = prefix + "注入批次流水错误" + arg0 + "原因:"
											+ arg1 + " " + uMengValue;
									Tools.dataCount(TYNewSwipAndPIN.this,
											AppContext.event_inject_batch_serial_no_err_id,
											TAG, uMengValue);
									Tools.dataCount(TYNewSwipAndPIN.this,
											AppContext.event_swing_err_id, TAG,
											uMengValue);

									Tools.dataCount(TYNewSwipAndPIN.this,
											Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
											AppContext.event_inject_batch_serial_no_err_id,
											uMengValue);
									// 机具类型分析
									Tools.figureCount(TYNewSwipAndPIN.this,
											AppContext.event_machines_step_3_id,
											AppContext.event_update_batch_number_error_id,
											AppContext.event_machines_ty633_id);

									Tools.figureCount(TYNewSwipAndPIN.this,
											AppContext.event_machines_type_id,
											AppContext.event_machines_ty633_id,
											AppContext.event_update_batch_number_error_id);

									Tools.figureCount(TYNewSwipAndPIN.this,
											AppContext.event_version_id,
											Tools.getUmengAppCode(TYNewSwipAndPIN.this),
											AppContext.event_update_batch_number_error_id);

									UIHelper.sendMsgToHandler(handler,
											DEV_INTERACT_ERR, getString(
													R.string.error_call_dev,
													":E49#")
													+ arg0 + "#" + arg1);// 更新批次流水到机具
								}

								@Override
								public void onSetUserDataSucc() {
									UIHelper.sendMsgToHandler(handler,
											STRAT_TRADE_BUSINESS);
								}
							}, 6000);
				} catch (Exception e) {
					uMengValue = prefix + "注入批次流水异常" + uMengValue;
					Tools.dataCount(TYNewSwipAndPIN.this,
							AppContext.event_inject_batch_serial_no_err_id, TAG,
							uMengValue);
					Tools.dataCount(TYNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYNewSwipAndPIN.this,
							Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
							AppContext.event_inject_batch_serial_no_err_id,
							uMengValue);
					// 机具类型分析
					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_update_batch_number_error_id,
							AppContext.event_machines_ty633_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_ty633_id,
							AppContext.event_update_batch_number_error_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(TYNewSwipAndPIN.this),
							AppContext.event_update_batch_number_error_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E65"));
				}
			}
		});
	};

	/**
	 * 根据业务类型判断那种交易
	 */
	private void nextBusiness() {
		// Types 21 and 92 send a consumption trade from this screen. Types 41, 51 and 71 open
		// their own trading screens without finishing this one, and any other type opens nothing.
		if (currentBusinessType == 21
				|| currentBusinessType == 92) {
			// 消费交易
			startTradeBusiness();
		} else if (currentBusinessType == 41) {// 余额查询
			Intent intent = new Intent(this, TYBalanceQuery.class);
			startActivity(intent);
		} else if (currentBusinessType == 51) {// 信用卡还款
			Intent intent = new Intent(this, TYCCPBTrading.class);
			if (null != infoForUpload) {
				intent.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(intent);
		} else if (currentBusinessType == 71) {
			Intent intent = new Intent(this, TYKcTrading.class);
			startActivity(intent);
		}

		// Readers other than TY633 get TYMposConfirmTrade after every branch, including types that
		// opened nothing.
		if (!TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
			AppContext.lfMposApi.TYMposConfirmTrade(); // 输密码后确认密钥输入
		}
	}

	/**
	 * 消费撤销交易处理
	 */
	private void startTradeBusiness() {
		// The trade needs both a network connection and a reader link; either one missing goes
		// straight to the failure screen.
		if (Tools.isNetAvail(TYNewSwipAndPIN.this)) {
			if (Tools.checkBtLink(DevizeType.TY)) {
				// 发送网络请求
				mc = new MyCountDown(1000 * 60, 1000);
				// 60 000 ms countdown ticking each second; onFinish reports a network timeout
				// unless beginSignProcess or tradeFailedStatus cancels it first.
				mc.start();// 开始计时
				// Blocks the back key until a failure path clears it.
				sending = true;
				AppContext.mPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Waits 2 seconds on the pool thread before sendTradeData; any
							// exception turns into TRADE_FAILED with ":E45".
							Thread.sleep(2000);
							sendTradeData(TYNewSwipAndPIN.this);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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

	// 根据不同的卡类型做处理
	private void tradeSuccessProcess() {
		// Chip and contactless cards get the host's response code and ICSystemRelated on a new
		// thread, and this normally ends in START_SIGN. If building or sending that data throws,
		// contactless cards call beginSignProcess(true) from that thread and skip field 55 for
		// signing, while contact cards post START_SIGN and keep it.
		if ("IC_CARD".equals(AppContext.cardType)
				|| "NON_CONTACT_CARD".equals(AppContext.cardType)) {
			Tools.dataCount(TYNewSwipAndPIN .this, "success_rate", "trade_suc",
					"芯片卡");
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						onlineData.setAuthRespCode(responseCode);
						onlineData.setOnlineData(ICSystemRelated);

						onlineProcessSucc(onlineData);
					} catch (Exception e) {
						if ("NON_CONTACT_CARD".equals(AppContext.cardType)) {
							beginSignProcess(true);
						} else {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					}
				}
			}.start();
		} else { // 磁条卡交易成功
			// Magnetic cards have no chip step and go straight to signing.
			Tools.dataCount(TYNewSwipAndPIN.this, "success_rate", "trade_suc",
					"磁条卡");
			beginSignProcess(false);
		}
	}

	// 开始签名
	private void beginSignProcess(boolean tag) {
		// tag true skips attaching field 55. For chip cards with tag false, the TLV from
		// makeSignIC55 is used when present, otherwise the field 55 read at card start. uniqueSrc
		// joins dateSettlement and retrievalReferenceNumber: "1234" and "567890123456" give
		// "1234567890123456". If transSuccess never ran, both are null and the result is
		// "nullnull".
		AppConfig2.logInfo("BBPOS-TRANS_SUCC-------");
		// 更新订单状况
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, TYSign.class);
		// IC签名对field55 处理
		if (("IC_CARD".equals(AppContext.cardType) || "NON_CONTACT_CARD"
				.equals(AppContext.cardType)) && tag == false) {
			if (TextUtils.isEmpty(field55ForSign)) {
				// 获取签名用field55异常，使用读到的field55
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// 由dateSettlement+retrievalReferenceNumber组成
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		intent.putExtra("ICFlag", mCardType);
		intent.putExtra("currentBusinessType", currentBusinessType);
		// The loading dialog and the countdown are stopped before leaving, so onFinish cannot open
		// the failure screen after the sign screen starts.
		if (loadingDialog != null) {
			loadingDialog.closeDialog();
		}
		if (mc != null) {
			mc.cancel();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * IC卡联机数据处理，获得TC值后生成签名时使用的field55
	 */
	private void onlineProcessSucc(final PBOCOnlineData onlineData) {
		// Second pass over the chip with the host's answer. Reader error, missing data and both
		// results of TYMposPBOCStop all post START_SIGN, so this step never holds back signing.
		AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
				new PBOCOnlineDataProcessListener() {

					@Override
					public void onError(int arg0, String arg1) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult onlineDataProcess) {
						byte[] iCCardData = onlineDataProcess.getICCardData();
						if (iCCardData == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							// Hex-encodes the returned chip data and turns it into field55ForSign
							// before the PBOC session is stopped.
							TCvalue = ISO8583Utile.bytesToHexString(iCCardData);
							field55ForSign = makeSignIC55();
							AppContext.lfMposApi
									.TYMposPBOCStop(new PBOCStopListener() {

										@Override
										public void onError(int arg0, String arg1) {
											UIHelper.sendMsgToHandler(handler,
													START_SIGN);
										}

										@Override
										public void onPBOCStopSuccess() {
											UIHelper.sendMsgToHandler(handler,
													START_SIGN);
										}
									});
						}
					}

				});
	}

	// 签名时IC卡域数据
	private String makeSignIC55() {
		// Builds a hex TLV string from TCvalue with tags in the fixed order 9F26, 95, 4F, 5F34,
		// 9B, 9F36, 82, 9F37, 50. Each tag is emitted: a missing tag appears as the tag plus
		// length 00. Seven tags use a fixed length byte with the parsed value copied as is; 4F and
		// 50 compute their length. Any exception, including unparseable TCvalue, yields an empty
		// string.
		String str = "";
		try {
			StringBuilder data = new StringBuilder();
			Map<String, TlvModel> builderTlvMap = TlvTools
					.builderTlvMap(TCvalue);
			TlvModel tlvModel = null;
			// 9F26 AC
			tlvModel = builderTlvMap.get("9F26");
			if (tlvModel != null) {
				data.append("9F26");
				data.append("08");// 长度
				data.append(tlvModel.getValue());
			} else {
				data.append("9F26");
				data.append("00");// 长度
			}
			// 95 TVR
			tlvModel = builderTlvMap.get("95");
			if (tlvModel != null) {
				data.append("9505");
				data.append(tlvModel.getValue());
			} else {
				data.append("9500");
			}
			// 4F AID
			tlvModel = builderTlvMap.get("4F");
			// The AID's characters are re-encoded as the hex of their bytes, and the length is the
			// hex of that hex string's character count. For example, a 16-character value becomes
			// 32 hex characters with length 20, left-padded to two characters.
			if (tlvModel != null) {
				String hexString = ISO8583Utile.bytesToHexString(tlvModel
						.getValue().getBytes());
				String aidLegth = ISO8583Utile.StringFillLeftZero(
						Integer.toHexString(hexString.length()).toUpperCase(),
						2);
				data.append("4F");
				data.append(aidLegth);// AID 长度
				data.append(hexString); // AID
			} else {
				data.append("4F");
				data.append("00"); // 长度为零
			}
			// 5F34 Panse
			tlvModel = builderTlvMap.get("5F34");
			// The value is left-padded to 4 characters by ISO8583Utile.StringFillLeftZero, under a
			// fixed length of 02.
			String valueP34 = tlvModel == null ? null : tlvModel.getValue();
			if (valueP34 != null) {
				data.append("5F34");
				data.append("02");// 长度
				data.append(ISO8583Utile.StringFillLeftZero(valueP34, 4));
			} else {
				data.append("5F34");
				data.append("00");
			}

			// 9B TSI
			tlvModel = builderTlvMap.get("9B");
			String valueTSI = tlvModel == null ? null : tlvModel.getValue();
			if (valueTSI != null) {
				data.append("9B");
				data.append("02");
				data.append(valueTSI);
			} else {
				data.append("9B");
				data.append("00");
			}
			// 9F36 ATC
			tlvModel = builderTlvMap.get("9F36");
			if (tlvModel != null) {
				data.append("9F36");
				data.append("02");
				data.append(tlvModel.getValue());
			} else {
				data.append("9F36");
				data.append("00");
			}
			// 82 AIP
			tlvModel = builderTlvMap.get("82");
			if (tlvModel != null) {
				data.append("82");
				data.append("02");// 长度
				data.append(tlvModel.getValue());
			} else {
				data.append("82");
				data.append("00");
			}

			// 9F37 UN
			tlvModel = builderTlvMap.get("9F37");
			if (tlvModel != null) {
				data.append("9F37");
				data.append("04");
				data.append(tlvModel.getValue());
			} else {
				data.append("9F37");
				data.append("00");
			}

			// 50 Appliction Label，无该域也需要上送长度为0
			tlvModel = builderTlvMap.get("50");
			if (tlvModel != null) {
				String strBuilder = tlvModel.getValue();

				// The length is the value's character count halved and rounded up, in hex and
				// padded to two characters: 10 characters give 05 and 11 give 06.
				int num = strBuilder.length();
				String len = Integer.toHexString((num % 2 == 0) ? num / 2
						: num / 2 + 1).toUpperCase();
				len = ISO8583Utile.StringFillLeftZero(len, 2);
				data.append("50");
				data.append(len);
				data.append(strBuilder);
			} else {
				data.append("50");
				data.append("00");
			}
			str = data.toString();
		} catch (Exception e) {
			// The bad input is logged, and the empty result leaves beginSignProcess to use
			// AppContext.field55.
			str = "";
			AppConfig2.logError("TC value error data:" + TCvalue);
		}
		AppConfig2.logInfo("field55 for sign:" + str);
		return str;
	}

	// 根据不同的卡类型做处理并且返回错误码
	private void tradeFailedProcess(String errorMsg) {
		// For chip cards a new thread passes the host's responseCode to the card without online
		// data. Its listener ignores both outcomes, and only a thrown exception posts
		// TRADE_AFTER_FAILED.
		if ("IC_CARD".equals(AppContext.cardType)
				|| "NON_CONTACT_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData onlineData = new PBOCOnlineData();
						AppConfig2.logError("-=-=-=-=-=-=error:" + responseCode);
						onlineData.setAuthRespCode(responseCode);

						AppContext.lfMposApi.TYMposOnlineDataProcess(
								onlineData,
								new PBOCOnlineDataProcessListener() {

									@Override
									public void onError(int arg0, String arg1) {
										AppConfig2.logInfo("arg1++++++==" + arg1);
									}

									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult onlineDataProcess) {
									}

								});
					} catch (Exception e) {
						AppConfig2.logError("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.transaction_error));
					}
				}
			}.start();

		}
		// The failure screen opens right away without waiting for that thread.
		sending = false;
		tradeFailedStatus(errorMsg);
	}

	// 将错误信息传至UI界面显示
	private void tradeFailedStatus(String getErrorMsg) {
		// Empty text becomes a generic failure message carrying transErrCode when
		// transFail4TransErrCode set one, or "server err" when it did not.
		if (TextUtils.isEmpty(getErrorMsg)) {
			if (TextUtils.isEmpty(transErrCode)) {
				getErrorMsg = "交易失败 ：server err";
			} else {
				getErrorMsg = "交易失败 ：" + transErrCode;
			}
		}
		// Clears sending, flags orders for refresh, stops the countdown and the loading dialog,
		// then opens UITradeFailed with the reason and closes this screen.
		sending = false;
		AppContext.updateOrders = true; // 更新订单
		Intent intent = new Intent(this, UITradeFailed.class);
		intent.putExtra("reason", getErrorMsg);
		if (mc != null) {
			mc.cancel();
		}
		if (loadingDialog != null) {
			loadingDialog.closeDialog();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 刷卡获取pan和track2
	 */
	private void getPanAndTrack2() {
		// Card-number-only mode: the plain PAN goes to AppContext.creditCardNoField48 with its
		// masked form, the read time is counted, and the screen closes with no PIN or trade.
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {

				@Override
				public void onError(int arg0, String arg1) {
					uMengValue = prefix + "获得磁条卡卡号错误" + arg0 + arg1 + " "
							+ uMengValue;
					Tools.dataCount(
							TYNewSwipAndPIN.this,
							AppContext.event_get_magnetic_card_no_err_id,
							TAG,
							uMengValue);
					Tools.dataCount(
							TYNewSwipAndPIN.this,
							AppContext.event_swing_err_id,
							TAG,
							uMengValue);
					Tools.dataCount(
							TYNewSwipAndPIN.this,
							Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
							AppContext.event_get_magnetic_card_no_err_id,
							uMengValue);
					AppConfig2.logError("getPANPlain:" + arg0 + ",errMsg:" + arg1);
					// 机具类型分析
					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_get_card_no_error_id,
							AppContext.event_machines_ty633_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_ty633_id,
							AppContext.event_get_card_no_error_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(TYNewSwipAndPIN.this),
							AppContext.event_get_card_no_error_id);
					commonErrorProcess(arg0, getString(R.string.error_call_dev,
							":E421#") + arg0 + "#" + arg1);
				}

				@Override
				public void onGetPANSucc(String panStr) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
					Tools.dataCount(TYNewSwipAndPIN.this, "time_read_card_count1",
							"TY633_swing_card_magnetic_time", totalTime);
					// The card number is kept in creditCardNoField48, separate from the debit card
					// fields used by the trade flow.
					AppContext.creditCardNoField48 = panStr;
					AppContext.creditCardNoForShow = Tools
							.hideCardNo(AppContext.creditCardNoField48);
					AppConfig2.logInfo("卡号===========" + AppContext.creditCardNoForShow);
					finish();
				}
			});
		} else {
			// 获取二磁道
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// Magnetic cards are refused in quick-pay mode. The notice and finish run on the
				// UI thread, and the return skips registCallback.
				if (AppContext.isQuickPay) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Tools.showNotify(getBaseContext(),
									getString(R.string.cloud_error1));
							finish();
						}
					});
					return;
				} else {
					getTrackData();
					Tools.dataCount(TYNewSwipAndPIN.this, "success_rate", "read_suc",
							"磁条卡");
				}
			}
			// Reached for every card type outside the card-number-only mode; magnetic cards get
			// here after their track data was requested.
			registCallback();
		}
	}

	/**
	 *  获取二磁道时调用的回调
	 */
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {
		// Magnetic cards: type 92 validates the card first; otherwise TY633 asks for the PIN on
		// the phone and other readers go straight to PIN_SUCCESS. Chip and contactless cards start
		// the PBOC flow, and any other type name does nothing.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {//磁条卡
			if (currentBusinessType == 92) {
				checkCreditCard(AppContext.debitCardNoField2);
			} else { // 磁条卡验证密码
				if (TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
					UIHelper.sendMsgToHandler(handler, INPUT_PIN);
				} else {
					if (background != null) {
						background.stop();
					}
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}
			}
		} else if ("IC_CARD".equals(AppContext.cardType)
				|| "NON_CONTACT_CARD".equals(AppContext.cardType)) {// 芯片卡
			StartPBOCParam param = new StartPBOCParam();
			param.setAuthorizedAmount(AppContext.amount);
			param.setForbidContactCard(false);
			param.setForbidContactlessCard(false);
			param.setForbidMagicCard(false);
			// Forces online processing, with the other amount fixed at twelve zeros.
			param.setForceOnline(true);
			param.setOtherAmount("000000000000");
			// One timestamp yyMMddHHmmss is split into yyMMdd (first six characters) and HHmmss
			// (last six), so date and time come from the same instant.
			SimpleDateFormat sf = new SimpleDateFormat("yyMMddHHmmss");
			String str = sf.format(new Date());
			param.setDate(str.substring(0, 6));
			param.setTime(str.substring(6, 12));
			// Transaction type byte: 0x20 for type 31, 0x30 for balance query 41, 0x00 for every
			// other type.
			if (currentBusinessType == 31) {// 撤销操作
				param.setTransactionType((byte) 0x20);
			}else if(currentBusinessType == 41){//查询余额
				param.setTransactionType((byte) 0x30);
			}else {
				param.setTransactionType((byte) 0x00);
			}

			AppContext.lfMposApi.TYMposStartPBOC(param, new EMVProcessListener() {

				@Override
				public void onError(int arg0, String arg1) {
					uMengValue = prefix + "开始PBOC错误" + arg0 + arg1 + " "
							+ uMengValue;
					Tools.dataCount(TYNewSwipAndPIN.this,
							AppContext.event_start_pboc_err_id, TAG,
							uMengValue);
					Tools.dataCount(TYNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYNewSwipAndPIN.this,
							Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
							AppContext.event_start_pboc_err_id, uMengValue);
					// 机具类型分析
					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_open_pboc_error_id,
							AppContext.event_machines_ty633_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_ty633_id,
							AppContext.event_open_pboc_error_id);

					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(TYNewSwipAndPIN.this),
							AppContext.event_open_pboc_error_id);
					commonErrorProcess(arg0, getString(R.string.error_call_dev,
							":E42#") + arg0 + "#" + arg1);
				}

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcRet) {
					Tools.dataCount(TYNewSwipAndPIN.this, "success_rate",
							"read_suc", "芯片卡");
					if (background != null) {
						background.stop();
					}
					// The reader's track 2 uses D as separator and F padding.
					// "1111222233334444D2512201F" becomes "1111222233334444=2512201", because
					// everything from the first F is dropped.
					String track2 = mPosEMVProcRet.getTrack2().toUpperCase().replace("D", "=");
					if (track2.indexOf("F") != -1) {
						track2 = track2.substring(0, track2.indexOf("F"));
					}
					AppContext.track2Data = track2;
					// Validity is the 4 characters after "=" ("2512" in the example), and the PAN
					// is everything before it.
					AppContext.validity = track2.substring(track2.indexOf("=") + 1,
							track2.indexOf("=") + 5);
					AppContext.panSerial = mPosEMVProcRet.getPanSerial();
					AppContext.debitCardNoField2 = track2.substring(0,
							track2.indexOf("="));
					boolean isContinue = true;
					// For type 31 the last four digits must match AppContext.debitCardNoForShow
					// from the original trade. A mismatch shows a notice, cancels and suppresses
					// SWIP_SUCCESS; a match replaces the shown number with the new masked PAN.
					if (currentBusinessType == 31) {// 在撤销的时候判断 后四位是否一致 ，不一致，终止交易
						int length = AppContext.debitCardNoField2.length();
						String cardNo = AppContext.debitCardNoField2.substring(
								length - 4, length);
						int forShowLength = AppContext.debitCardNoForShow.length();
						String debitCardNoForShow = AppContext.debitCardNoForShow
								.substring(forShowLength - 4, forShowLength);
						if (!cardNo.equals(debitCardNoForShow)) {
							Tools.showNotify(TYNewSwipAndPIN.this,
									getString(R.string.plz_swipe_err));
							cancelOperate();
							isContinue = false;
						} else {
							AppContext.debitCardNoForShow = Tools
									.hideCardNo(AppContext.debitCardNoField2);
						}
					} else {
						AppContext.debitCardNoForShow = Tools
								.hideCardNo(AppContext.debitCardNoField2);
					}
					if (isContinue) {
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
					}

				}

			}, new PBOCStartListener() {

				@Override
				public void onError(int arg0, String arg1) {

					// 8005 and 12803 close the screen without a report; other codes are counted
					// and sent to commonErrorProcess as E43.
					if (arg0 == 8005 || arg0 == 12803) {
						finish();
					} else {
						uMengValue = prefix + "PBOC错误" + arg0 + arg1 + " "
								+ uMengValue;
						Tools.dataCount(TYNewSwipAndPIN.this,
								AppContext.event_pboc_listener_err_id, TAG,
								uMengValue);
						Tools.dataCount(TYNewSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(TYNewSwipAndPIN.this,
								Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
								AppContext.event_pboc_listener_err_id, uMengValue);
						// 机具类型分析
						Tools.figureCount(TYNewSwipAndPIN.this,
								AppContext.event_machines_step_3_id,
								AppContext.event_pboc_error_id,
								AppContext.event_machines_ty633_id);

						Tools.figureCount(TYNewSwipAndPIN.this,
								AppContext.event_machines_type_id,
								AppContext.event_machines_ty633_id,
								AppContext.event_pboc_error_id);

						Tools.figureCount(TYNewSwipAndPIN.this,
								AppContext.event_version_id,
								Tools.getUmengAppCode(TYNewSwipAndPIN.this),
								AppContext.event_pboc_error_id);

						commonErrorProcess(arg0, getString(R.string.error_call_dev,
								":E43#") + arg0);
					}
				}

				@Override
				public void onPBOCStartSuccess(StartPBOCResult startPBOCRet) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
					Tools.dataCount(TYNewSwipAndPIN.this, "time_read_card_count1",
							"TY633_swing_card_ic_time", totalTime);
					// The raw chip data is kept as field 55 for the trade and as the signing
					// fallback.
					AppContext.field55 = ISO8583Utile.bytesToHexString(startPBOCRet
							.getICCardData());
					Map<String, TlvModel> builderTlvMap = null;
					String field9F10 = null;
					TlvModel tlvModel = null;
					// 验证快捷接口和金融接口传进去的参数和刷卡的卡是否是一致的
					builderTlvMap = TlvTools.builderTlvMap(AppContext.field55);
					// Tag 9F10 must be present in field 55 before getValue is called.
					tlvModel = builderTlvMap.get("9F10");
					field9F10 = tlvModel.getValue();
					// When 9F10 is longer than 20 characters, the characters at positions 18 and
					// 19 are compared with "07". Quick-pay mode requires "07" and normal mode
					// refuses it, and each mismatch shows its notice and closes the screen.
					if (field9F10.length() > 20) {
						field9F10 = field9F10.substring(18, 20);
						if (AppContext.isQuickPay && !"07".equals(field9F10)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Tools.showNotify(getBaseContext(),
											getString(R.string.cloud_error1));// 请插入云闪付卡
									finish();
								}
							});
							return;

						} else if (!AppContext.isQuickPay
								&& "07".equals(field9F10)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Tools.showNotify(getBaseContext(),
											getString(R.string.cloud_error2));// 此卡为云闪付卡
									finish();
								}
							});
							return;
						}
					}
					// Readers other than TY633 return the PIN block with the chip result, so it is
					// stored before continuing; TY633 asks for the PIN on the phone through
					// INPUT_PIN. Type 92 validates the card before either path.
					if (currentBusinessType == 92) {
						if (!TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
							AppContext.pinBlock = ISO8583Utile
									.bytesToHexString(startPBOCRet.getPwdData());
						}
						checkCreditCard(AppContext.debitCardNoField2);
					} else {//插卡银行卡验证密码
						if (!TextUtils.equals("TY633",
								AppContext.getUserDevizeType())) {
							AppContext.pinBlock = ISO8583Utile
									.bytesToHexString(startPBOCRet.getPwdData());
							UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
						} else {// TY633在手机上输入密码
							UIHelper.sendMsgToHandler(handler, INPUT_PIN);
						}
					}

				}
			});
		}
	}

	/**
	 * Asks the reader to encrypt the PIN typed on the phone. An error is counted and posts
	 * SWIP_FAILED with the PIN block error text.
	 */
	private void getPinblock(final String pinData) {
		AppContext.lfMposApi.TYMposGetEncPinblock(pinData, new GetEncPinblockListener() {

			public void onError(int arg0, String arg1) {
				uMengValue = prefix + "获得pinblock错误" + arg0 + arg1 + " "
						+ uMengValue;
				Tools.dataCount(TYNewSwipAndPIN.this,
						AppContext.event_get_pinblock_err_id, TAG, uMengValue);
				Tools.dataCount(TYNewSwipAndPIN.this,
						AppContext.event_swing_err_id, TAG, uMengValue);
				// 机具类型分析
				Tools.figureCount(TYNewSwipAndPIN.this,
						AppContext.event_machines_step_3_id,
						AppContext.event_get_pinblock_err_id,
						AppContext.event_machines_ty633_id);

				Tools.figureCount(TYNewSwipAndPIN.this,
						AppContext.event_machines_type_id,
						AppContext.event_machines_ty633_id,
						AppContext.event_get_pinblock_err_id);

				Tools.figureCount(TYNewSwipAndPIN.this,
						AppContext.event_version_id,
						Tools.getUmengAppCode(TYNewSwipAndPIN.this),
						AppContext.event_get_pinblock_err_id);
				// 获取pinblock版本
				Tools.figureCount(TYNewSwipAndPIN.this,
						Tools.getUmengAppCode(TYNewSwipAndPIN.this),
						AppContext.event_machines_ty633_id,
						AppContext.event_get_pinblock_error_id);

				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getResources()
						.getString(R.string.swip_error_pinblock));

			}

			@Override
			public void GetEncPinblockSucc(byte[] encryPinpad) {
				// A non-null block is stored as hex, then track data is fetched (for chip cards
				// this only refreshes the PAN) and PIN_SUCCESS is posted. A null block posts
				// SWIP_FAILED with code E972.
				if (encryPinpad != null) {
					AppContext.pinBlock = ISO8583Utile.bytesToHexString(encryPinpad);
					getTrackData();
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				} else {
					Tools.figureCount(TYNewSwipAndPIN.this,
							AppContext.event_statistic_other_id,
							AppContext.event_pinblock_null_id, "PIN Block is null#E972");
					UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
							"PIN Block is null#E972");
				}
			}
		});
	}

	/**
	 * Always refreshes the PAN through getPan. Magnetic cards also fetch the encrypted track data,
	 * whose callbacks store track 2 without waiting for the next step.
	 */
	private void getTrackData() {
		getPan();
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			AppContext.lfMposApi
					.TYMposGetTrackDataCipher(new GetTrackDataCipherListener() {

						@Override
						public void onGetMposTrackDataCipherSucc(String arg0,
								String arg1, String arg2, String arg3, String pin) {
							totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
							Tools.dataCount(TYNewSwipAndPIN.this,
									"time_read_card_count1",
									"TY633_swing_card_magnetic_time", totalTime);
							// Same track 2 handling as the chip path: D becomes "=" and the text
							// is cut at the first F.
							String tackData = arg1.toUpperCase().replace("D", "=");
							if (tackData.indexOf("F") != -1) {
								tackData = tackData.substring(0,
										tackData.indexOf("F"));
							}
							AppContext.track2Data = tackData;
							// This variant of the callback also carries a PIN block, which
							// replaces any block already in AppContext.pinBlock.
							AppContext.pinBlock = pin;

						}

						@Override
						public void onGetTrackDataCipherSucc(String arg0,
								String arg1, String arg2, String arg3) {
							totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
							Tools.dataCount(TYNewSwipAndPIN.this,
									"time_read_card_count1",
									"TY633_swing_card_magnetic_time", totalTime);
							String tackData = arg1.toUpperCase().replace("D", "=");
							if (tackData.indexOf("F") != -1) {
								tackData = tackData.substring(0,
										tackData.indexOf("F"));
							}
							AppContext.track2Data = tackData;
						}

						@Override
						public void onError(int arg0, String arg1) {
							// The error is only counted; nothing is posted, so the flow continues
							// without track data.
							uMengValue = prefix + "磁条卡获得二磁道错误" + arg0 + arg1 + " "
									+ uMengValue;
							Tools.dataCount(TYNewSwipAndPIN.this,
									AppContext.event_get_two_track_err_id, TAG,
									uMengValue);
							Tools.dataCount(TYNewSwipAndPIN.this,
									AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(TYNewSwipAndPIN.this,
									Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
									AppContext.event_get_two_track_err_id,
									uMengValue);
							// 机具类型分析
							Tools.figureCount(TYNewSwipAndPIN.this,
									AppContext.event_machines_step_4_id,
									AppContext.event_second_track_id,
									AppContext.event_machines_ty633_id);

							Tools.figureCount(TYNewSwipAndPIN.this,
									AppContext.event_machines_type_id,
									AppContext.event_machines_ty633_id,
									AppContext.event_second_track_id);
							Tools.figureCount(TYNewSwipAndPIN.this,
									AppContext.event_version_id,
									Tools.getUmengAppCode(TYNewSwipAndPIN.this),
									AppContext.event_second_track_id);

						}

					});
		}
	}

	/**
	 * Stores the plain PAN and its masked form in the shared debit card fields. Errors are only
	 * counted and do not stop the flow.
	 */
	private void getPan() {
		AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {

			@Override
			public void onGetPANSucc(String cardNo) {
				if (background != null) {
					background.stop();
				}
				AppContext.debitCardNoField2 = cardNo;
				AppContext.debitCardNoForShow = Tools
						.hideCardNo(AppContext.debitCardNoField2);
			}

			@Override
			public void onError(int arg0, String arg1) {
				uMengValue = prefix + "磁条卡获得卡号错误" + arg0 + arg1 + " " + uMengValue;
				Tools.dataCount(TYNewSwipAndPIN.this,
						AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
				Tools.dataCount(TYNewSwipAndPIN.this,
						AppContext.event_swing_err_id, TAG, uMengValue);

				Tools.dataCount(TYNewSwipAndPIN.this,
						Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
						AppContext.event_get_magnetic_card_no_err_id, uMengValue);

				// 机具类型分析
				Tools.figureCount(TYNewSwipAndPIN.this,
						AppContext.event_machines_step_4_id,
						AppContext.event_get_card_no_error_id,
						AppContext.event_machines_ty633_id);

				Tools.figureCount(TYNewSwipAndPIN.this,
						AppContext.event_machines_type_id,
						AppContext.event_machines_ty633_id,
						AppContext.event_get_card_no_error_id);

				Tools.figureCount(TYNewSwipAndPIN.this,
						AppContext.event_version_id,
						Tools.getUmengAppCode(TYNewSwipAndPIN.this),
						AppContext.event_get_card_no_error_id);
			}

		});
	}

	/**
	 *  取消操作并返回来源页面
	 */
	private void cancelOperate() {
		// The reader is reset on the pool so the main thread can navigate at once.
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				Tools.resetDevice(DevizeType.TY);
			}
		});

		// Reads the launch intent's flags integer, not the "flag" string extra tested elsewhere.
		// When it is not 12345: 21 returns to consume selection, 92 to the credit-card check, and
		// 41 to the home page; 51 and other types only close.
		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 21) { // 返回消费选择界面
				Intent intent = new Intent(this, ConsumeScreen.class);
				startActivity(intent);
			} else if (currentBusinessType == 92) { // 返回信用卡校验界面
				Intent intent = new Intent(this, UIRzSwipCardOne.class);
				startActivity(intent);
			} else if (currentBusinessType == 41) {// 余额查询
				AppContext.whichPage = NaviPage.MAIN;
				Intent intent = new Intent(this, UINavi.class); // 首页
				startActivity(intent);
			} else if (currentBusinessType == 51) {
				// 信用卡还款不跳转
			}
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_header_left_btn) { // 取消操作
			cancelOperate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed. Back is swallowed while a trade is being sent and otherwise
		// acts as cancel.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {// 交易发送中屏蔽返回键
			if (sending) {
				return true;
			} else {
				cancelOperate();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	};

	protected void onDestroy() {
		handler = null;
		pwdEnterDialog = null;
		// The reader trade is cancelled on every exit, including plain finish() calls that never
		// went through cancelOperate.
		AppContext.lfMposApi.TYMposCancelTrade();
		super.onDestroy();
	}

	/**
	 * Maps reader error codes. 12 and 18 are ignored and the screen stays as it is; 3 and 36368
	 * count as a user cancel and go to DEV_INTERACT_ERR with 555. Every other code goes to
	 * SWIP_FAILED with the code in arg1, where a second list of cancel codes is checked.
	 */
	private void commonErrorProcess(int error, String errMes) {
		if (error == 12 || error == 18) {
			return;
		} else if (error == 3 || error == 3 || error == 36368) {// 用户取消刷卡
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
		} else {
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, error, errMes);
		}
	}

	/**
	 * Closes the reader connection on the pool; both outcomes are only logged.
	 */
	private void closeDevice() {
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int arg0, String arg1) {
						AppConfig2.logInfo("+++++++++++++++++onError");

					}

					@Override
					public void closeSucc() {
						AppConfig2.logInfo("+++++++++++++++++closeSucc");
					}
				});
			}
		});

	}

	/**
	 * Builds a non-cancelable PIN dialog and stops the reader animation. mPasswordView is replaced
	 * on each call, so the delayed focus task targets the newest dialog.
	 */
	private void enterPIN() { // 输联机密码
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_input_password, null);
		final Button mBtn = (Button) view.findViewById(R.id.btn_enter_complete);
		LinearLayout llColose = (LinearLayout) view
				.findViewById(R.id.ll_dialog_close);
		mPasswordView = (GridPasswordView) view.findViewById(R.id.psw_input);

		// 设置文字变动监听
		mPasswordView
				.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
					public void onChanged(String password) {
						mPassWord = password;
						// Confirm is enabled at exactly 0 or 6 digits; an empty entry later maps
						// to the default PIN block.
						if (mPassWord.length() == 0 || mPassWord.length() == 6) {
							mBtn.setEnabled(true);
						} else {
							mBtn.setEnabled(false);
						}
					}

					public void onMaxLength(String password) {

					}
				});

		llColose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 555 travels as arg1, but the DEV_INTERACT_CANCLE branch ignores it and only
				// finishes.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();// 取消退出
			}
		});

		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If nothing was ever typed, mPassWord is null, and TextUtils.isEmpty treats null
				// as empty in CREATE_PINBLOK. The loading dialog is reused across attempts.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, mPassWord);
				if (pwdEnterDialog.isShowing()) {
					pwdEnterDialog.dismiss();
				}
				if (loadingDialog == null) {
					loadingDialog = new DialogLoading(TYNewSwipAndPIN.this,
							"ONE");
				}
				loadingDialog.showDialog();
			}
		});
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(view);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();

		if (background != null) {
			background.stop();
		}
		Tools.figureCount(TYNewSwipAndPIN.this, "load_trade_input_password");
	}

	/**
	 * Posts the card number to the validCreditAndBank endpoint from the pool.
	 */
	private void checkCreditCard(final String cardNo) {
		// isSending is set before the request and is never cleared in this class, so only the
		// first call per screen is sent.
		if (isSending) {
			return;
		} else {
			isSending = true;
		}
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// The request reads AppContext.debitCardNoField2 directly rather than the cardNo
				// parameter.
				params.put("cardNo", AppContext.debitCardNoField2);
				AppConfig2.logInfo("cardNo------------------->"
						+ AppContext.debitCardNoField2);
				String json;
				try {
					json = Caller.doPost1(params, "", "Android", AppConfig2.LEFU_CUSTOMERAPP
							+ "/validCreditAndBank");
					JSONObject jsonObject = new JSONObject(json);
					code = jsonObject.optString("code");
					resultCode = jsonObject.optString("resultCode");
					msg = jsonObject.optString("msg");
					// Only the top-level code selects success; resultCode is judged later in
					// CHECK_SUCCESS. Any exception from the call or the JSON parse posts
					// CHECK_FAILED.
					if ("00".equals(code)) {
						UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
				}
			}
		});
	}

	/**
	 * Clears the read timing so a later read cannot use a stale start time.
	 */
	protected void onPause() {
		super.onPause();
		startTime = 0;
		totalTime = "";
	}

	@Override
	public String generateMacWithPos(String str) {
		// Appends 16 hex zeros (8 zero bytes) to the hex input before asking the reader for a MAC.
		final String dataSrc = str + "0000000000000000";
		AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(dataSrc),
				new CalcMacListener() {

					@Override
					public void onError(int errorCode, String errMsg) {
						uMengValue = prefix + "计算mac失败" + errorCode + errMsg + "  "
								+ uMengValue;
						Tools.dataCount(TYNewSwipAndPIN.this,
								AppContext.event_get_mac_err_id, TAG, uMengValue);
						Tools.dataCount(TYNewSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG, uMengValue);

						Tools.dataCount(TYNewSwipAndPIN.this,
								Tools.getUmengAppVersion(TYNewSwipAndPIN.this),
								AppContext.event_get_mac_err_id, uMengValue);

						Tools.figureCount(TYNewSwipAndPIN.this,
								AppContext.event_machines_step_4_id,
								AppContext.event_count_mac_error_id,
								AppContext.event_machines_ty633_id);

						Tools.figureCount(TYNewSwipAndPIN.this,
								AppContext.event_machines_type_id,
								AppContext.event_machines_ty633_id,
								AppContext.event_count_mac_error_id);

						Tools.figureCount(TYNewSwipAndPIN.this,
								AppContext.event_version_id,
								Tools.getUmengAppCode(TYNewSwipAndPIN.this),
								AppContext.event_count_mac_error_id);
					}

					@Override
					public void onCalcMacSucc(byte[] arg0) {
						try {
							// The reader's bytes are decoded as US-ASCII into oldMac; the polling
							// loop below picks them up.
							oldMac = new String(arg0, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}
				});
		// 轮询等待机具返回新的mac
		int i = 0;
		// Blocks the calling thread, so it must not run on the main thread. It polls every 200 ms
		// for up to 101 rounds, about 20 seconds. A result equal to the previously returned MAC is
		// not seen as new, so the loop waits out the limit and then returns it. On reader error or
		// timeout the previous value, possibly null, is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (null != oldMac && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	/**
	 * The host reply fields are stored before TRADE_SUCCESS is posted, so tradeSuccessProcess and
	 * beginSignProcess can read them.
	 */
	public void transSuccess(String responseCode, String ICSystemRelated,
			String dateSettlement, String retrievalReferenceNumber) {
		this.responseCode = responseCode;
		this.ICSystemRelated = ICSystemRelated;
		this.dateSettlement = dateSettlement;
		this.retrievalReferenceNumber = retrievalReferenceNumber;
		UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
	}

	/**
	 * Ends on the failure screen with the fixed hint text.
	 */
	public void transFail4NeedInit() {
		UIHelper.sendMsgToHandler(handler,NEED_INITIALIZE_MACHINE);
	}

	public void transFail4Msg(String errorMsg) {
		UIHelper.sendMsgToHandler(handler,TRADE_FAILED,errorMsg);
	}
	
	/**
	 * The caller's Message is sent unchanged, so its what field selects the branch; 96 leads to
	 * the host error lookup.
	 */
	public void transFail96(Message msg){
		handler.sendMessage(msg);
	}
	/**
	 * Keeps the code for tradeFailedStatus in case the message text is empty.
	 */
	public void transFail4TransErrCode(String transErrCode, String errMsg) {
		this.transErrCode = transErrCode;
		UIHelper.sendMsgToHandler(handler,TRADE_FAILED,errMsg);
	}

	/**
	 * Non-cancelable dialog whose only exit calls cancelOperate, which resets the reader and
	 * navigates back.
	 */
	private void showFailedDialog(String showTitle, String showMsg) {
		final RigntsHintDialog mDialog = new RigntsHintDialog(this, "EIGHT",
				showTitle, showMsg, new RigntsHintDialog.CancelCallback() {

					@Override
					public void handleCancel() {
						cancelOperate();
					}
				});
		mDialog.setCancelable(false);
		mDialog.show();
	}

	/**
	 * Counts down from 60 s and ignores ticks; beginSignProcess and tradeFailedStatus cancel it.
	 */
	class MyCountDown extends CountDownTimer {
		// 60000 ,1000
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// If the trade has not ended by then, the failure screen opens with the
			// network-timeout text.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long arg0) {

		}

	}

}
