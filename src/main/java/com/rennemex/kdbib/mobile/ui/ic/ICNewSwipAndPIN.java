/*
 * Runs one card transaction screen. It waits for a card on the reader behind AppContext.AcApi,
 * then reads the card number and track 2 for a magnetic card, or starts the chip step for an IC or
 * NFC card. It then collects a PIN, steps the reader's trace number and sends the trade, ending on
 * the signing screen or the failure screen. Reader and pool threads report by posting int codes to
 * handler, which does all screen work on the main thread. Most reader steps have an acI21b and an
 * acM7 form, chosen by AppContext.getIcTag(). Card data goes into static AppContext fields that
 * later screens read.
 */
package com.rennemex.kdbib.mobile.ui.ic;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

import com.elvotro.android.lib.Logger;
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
import com.dornenex.pos.MPosEMVProcessResult;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.StartPBOCParam;
import com.dornenex.pos.StartPBOCResult;
import com.dornenex.pos.WaitCardType;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.EMVProcessListener;
import com.dornenex.pos.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.dornenex.pos.listener.GetTrackDataPlainListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStartListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements InteractWithPos so that sendTradeData, which receives this activity, can ask it for a
 * MAC and report the outcome. Each result callback only stores values and posts a code to handler,
 * so the screen changes happen on the main thread.
 */
public class ICNewSwipAndPIN extends BaseTrans implements View.OnClickListener,InteractWithPos {
	/**
	 * Used as the label argument of every Tools.dataCount error report in this class.
	 */
	private static String TAG = "trading_err_ic";

	/**
	 * These are the msg.what values that handleMessage switches on. Their values only need to
	 * differ from each other and from the literal 96 case handled there.
	 */
	private static final int SWIP_FAILED = -100;
	private static final int TRADE_FAILED = -300;
	private static final int NEED_INITIALIZE_MACHINE = -800;
	private static final int TRADE_AFTER_FAILED = -301;
	private static final int TIME_OUT = -500;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int SWIP_SUCCESS = 100;
	private static final int PIN_SUCCESS = 200;
	private static final int START_SIGN = 400;
	private static final int PIN_FAILED = -200;
	private static final int TRADE_SUCCESS = 300;
	private static final int SHOW_TIME_OUT_DIALOG = 900;
	private static final int STRAT_TRADE_BUSINESS = 1000;
	private static final int DEV_INTERACT_CANCLE = 235;
	private static final int DEV_INTERACT_ERR = 2312;
	private static final int CREATE_PINBLOK = 234;
	protected static final int INPUT_PIN = 156;

	/**
	 * Posted by checkCreditCard. CHECK_SUCCESS means the server answered with code "00", and its
	 * resultCode is checked afterwards.
	 */
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;

	/**
	 * A new dialog is built on each enterPIN call. It is dismissed by its own close or confirm
	 * button.
	 */
	private Dialog pwdEnterDialog;
	private TextView pageTitle;
	private AnimationDrawable background;
	/**
	 * Holds "99" until transSuccess stores the server's code. It is handed to the reader in
	 * PBOCOnlineData for chip cards.
	 */
	private String responseCode = "99";
	private TextView mAmount;
	// 标志,块卡状态
	private String mCardType = "";
	/**
	 * Holds the latest text from the PIN grid. It stays null if onChanged never fired, and
	 * CREATE_PINBLOK treats null the same as an empty PIN.
	 */
	private String mPassWord;

	// 等待刷卡时间
	private long startTime;
	/**
	 * Seconds from card detection to a completed read, as formatted by Tools.df, reported through
	 * Tools.dataCount.
	 */
	private String totalTime;

	/**
	 * Hex form of the chip data returned by the online-process step. makeSignIC55 parses it to
	 * build field55ForSign.
	 */
	private String TCvalue;
	// 签名用到的字段
	private String field55ForSign;

	/**
	 * Set by transSuccess. beginSignProcess joins it with retrievalReferenceNumber, with no
	 * separator, to form the uniqueSrc extra.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;
	private CreditInfoForUpLoad infoForUpload;
	/**
	 * Read from the "businessType" intent extra, defaulting to 21. It decides the prompt text, the
	 * chip transaction type, whether a credit-card check runs (92), and where nextBusiness and
	 * cancelOperate go.
	 */
	private int currentBusinessType;
	private GridPasswordView mPasswordView;
	/**
	 * Server-supplied chip data from transSuccess, passed with responseCode into PBOCOnlineData.
	 */
	private String ICSystemRelated;
	/**
	 * Stored by transFail4TransErrCode. It is read only when tradeFailedStatus gets an empty
	 * message, to build the fallback text.
	 */
	private String transErrCode;
	private UIMoneyBean extra;// 转账要传的对象
	private DialogLoading loadingDialog;

	/**
	 * The countdown started per trade send. Both exit paths cancel it so its onFinish cannot open
	 * a failure screen after the activity has moved on.
	 */
	private MyCountDown mc;
	private RigntsHintDialog mRemindDialog;

	/**
	 * Created on first use and reused. Each PIN dialog schedules one task on it that focuses the
	 * grid 200 ms after the dialog is shown.
	 */
	private Timer timer;
	/**
	 * True from startTradeBusiness until a failure path clears it. While it is true, the back key
	 * and the header button do nothing.
	 */
	private boolean sending;
	/**
	 * Set once by checkCreditCard and never cleared in this class, so the credit-card check runs
	 * at most once per activity instance.
	 */
	private boolean isSending = false;
	/**
	 * Filled from the validCreditAndBank response on a pool thread. Inside handleMessage the
	 * parameter named msg hides this field.
	 */
	private String msg;
	private String code;
	/**
	 * Read by the CHECK_SUCCESS case. "00" continues to PIN entry, "01" and "02" show a notice and
	 * close the screen.
	 */
	private String resultCode;
	/**
	 * Cleared when the user presses back or the header button, so a later wait-timeout from the
	 * non-M7 wait path does not pop the timeout dialog.
	 */
	private boolean showTimeOutDia = true;
	/**
	 * mac计算所需要的变量
	 */
	private String mac = null;
	/**
	 * Written by the MAC callback. generateMacWithPos treats it as new only when it differs from
	 * mac, the value returned last time.
	 */
	private String oldMac = null;

	/**
	 * Prepended to uMengValue on every error report so the reports from this screen are marked.
	 */
	private String prefix = "ic";
	/**
	 * Built in onCreate from customer number, SN, app version and device info. Each error path
	 * prepends its own detail and reassigns it, so several errors in one session pile up into one
	 * growing string.
	 */
	private String uMengValue = "";

	/**
	 * 更新刷卡界面
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// This Handler is created with no Looper argument while the activity is being built, so it
		// binds to the main thread and handleMessage runs there. Reader listeners and pool threads
		// post to it rather than touching views themselves.
		@Override
		public void handleMessage(Message msg) {
			// Progress moves through these codes in order: CHECK_SUCCESS or INPUT_PIN, then
			// CREATE_PINBLOK, PIN_SUCCESS, STRAT_TRADE_BUSINESS, then TRADE_SUCCESS, START_SIGN or
			// a failure code. For M7, SWIP_SUCCESS stands in for the on-screen PIN dialog.
			switch (msg.what) {
				// Posted by acM7EnterPIN while the reader itself asks for the PIN. The dialog
				// can't be dismissed by back, and its cancel button returns to the start screen
				// through cancelOperate.
				case SWIP_SUCCESS:
					mRemindDialog = new RigntsHintDialog(ICNewSwipAndPIN.this, "NINE", getResources().getString(R.string.enter_pin_tips), getResources().getString(R.string.remind_cancle), "N",
							new RigntsHintDialog.CancelCallback() {
								@Override
								public void handleCancel() {
									// 返回刷卡界面
									cancelOperate();
								}
							});

					mRemindDialog.setCancelable(false);
					mRemindDialog.show();
					break;
				case PIN_SUCCESS:
					// The PIN is in AppContext.pinBlock by now. The reminder is dropped and a
					// loading dialog is shown, except for the M7 tag.
					if (null != mRemindDialog) mRemindDialog.dismiss();

					if (loadingDialog == null) {
						loadingDialog = new DialogLoading(ICNewSwipAndPIN.this, "ONE");
					}
					if (!("M7".equals(AppContext.getIcTag()))) {
						loadingDialog.showDialog();
					}

					// Business type 81 does not send a trade here. It marks kkpinbloctype, hands
					// the transfer bean to UIPayerActivity, resets the reader and finishes, and
					// the return skips readBatchNoSysNo.
					if (currentBusinessType == 81) {
						AppContext.kkpinbloctype = "1";
						Intent intent = new Intent(ICNewSwipAndPIN.this, UIPayerActivity.class);
						intent.putExtra("bean", extra);
						startActivity(intent);
						// 重置刷卡器
						Tools.resetDevice(DevizeType.IC);
						finish();
						return;
					}

					// 发送交易数据
					AppConfig2.logInfo("AppContext.pinBlock 2=======================");
					// Starts the chain readBatchNoSysNo, then updateSysNoToPOS, then
					// STRAT_TRADE_BUSINESS, so the trace number is stepped on the reader before
					// any trade is sent.
					readBatchNoSysNo();
					break;

				case TRADE_SUCCESS:// 需要签名
					// undoCount goes up before tradeSuccessProcess runs the chip completion step
					// or opens signing.
					AppContext.undoCount++;
					tradeSuccessProcess();
					Tools.figureCount(ICNewSwipAndPIN.this, "load_trade_suc");
					break;
				case TRADE_FAILED:
					Tools.figureCount(ICNewSwipAndPIN.this, "load_trade_fail");
					// A null obj becomes "", which makes tradeFailedStatus build its text from
					// transErrCode instead.
					tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TIME_OUT:
					// 网络超时
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case TRADE_AFTER_FAILED:
					// 签名之后交易失败
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case MAC_ERROR_PHONE:
					// 手机MAC校验失败
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					// 上送8583报文MAC校验失败
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case START_SIGN:
					// 开始签名
					beginSignProcess();
					break;
				// Posted by transFail4NeedInit. It ends on the failure screen with the
				// trans_error_tips text.
				case NEED_INITIALIZE_MACHINE:
					tradeFailedStatus(getString(R.string.trans_error_tips));
					break;
				// commonErrorProcess attaches the reader's errCode, read here as msg.arg1, and the
				// text to show.
				case SWIP_FAILED:
					if (background != null) background.stop();
					String error = msg.obj == null ? getResources().getString(R.string.swip_result_wrong) : (String) msg.obj;
					// 取消操作直接跳转刷卡页面
					if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {
						cancelOperate();
						return;
					}
					// Any other code shows a non-cancelable dialog whose only action also leads to
					// cancelOperate.
					showFailedDialog(getResources().getString(R.string.swip_result_wrong), error);
					break;

				case SHOW_TIME_OUT_DIALOG:
					if (background != null) background.stop();
					showFailedDialog(getResources().getString(R.string.swip_time_out), "");
					break;
				// Posted only after the reader has confirmed the new trace number.
				case STRAT_TRADE_BUSINESS:
					nextBusiness();
					break;
				// Unlike cancelOperate, this finishes without resetting the reader and without
				// opening another screen.
				case DEV_INTERACT_CANCLE:
					finish();
					break;
				// Used for reader failures during setup, such as the batch/trace read or write. A
				// null obj falls back to the fixed reader-timeout text.
				case DEV_INTERACT_ERR:
					showFailedDialog(getResources().getString(R.string.swip_result_wrong), msg.obj == null ? "刷卡器响应超时" : (String) msg.obj);
					break;
				// The confirm button posts the typed PIN here. An empty or null PIN stores a fixed
				// all-F block and goes straight to PIN_SUCCESS, while a typed PIN is encrypted by
				// the reader in getPinblock.
				case CREATE_PINBLOK:
					String pinblockData = (String) (msg.obj);
					if (TextUtils.isEmpty(pinblockData)) {
						AppContext.pinBlock = "FFFFFFFFFFFFFFFF";// 免密
						// 发送交易数据
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					} else {
						// 获取pinblock
						getPinblock(pinblockData);
					}
					break;
				// Reached only when the server code was "00". resultCode then chooses the next
				// step, and any resultCode other than "00", "01" or "02" leaves the screen as it
				// is with no further action.
				case CHECK_SUCCESS:
					if ("00".equals(resultCode)) {
						if (!("M7".equals(AppContext.getIcTag()))) {
							enterPIN();
							// The focus call runs on the Timer's thread 200 ms after the dialog is
							// shown. mPasswordView was set by the enterPIN call just before.
							if (timer == null) timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									mPasswordView.forceInputViewGetFocus();
								}
							}, 200);
						} else {
							if (background != null) background.stop();
							// For M7 the reader takes the PIN itself, so no on-screen dialog is
							// built.
							acM7EnterPIN();
						}
					} else if ("01".equals(resultCode)) {
						Tools.showNotify(ICNewSwipAndPIN.this, getString(R.string.t0_credit_not_support));
						finish();
					} else if ("02".equals(resultCode)) {
						Tools.showNotify(ICNewSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
						finish();
					}
					break;
				// Also reached when the request throws. The exception object posted with it is not
				// shown, only the fixed text.
				case CHECK_FAILED:

					showFailedDialog(getResources().getString(R.string.swip_result_wrong), "校验信用卡失败");
					break;
				// These messages arrive whole through transFail96. obj holds the error code, which
				// Dict.get96Error turns into the text for the failure screen.
				case 96:// 获取51域失败
					if (msg == null || msg.obj == null) {
						tradeFailedProcess(getString(R.string.get_51_field_fail));
						return;
					}
					String errCode = msg.obj.toString();
					String errInfo = Dict.get96Error(errCode);
					tradeFailedProcess(errInfo);
					break;
				// Posted for non-M7 readers after card data is read, when no credit-card check is
				// needed. It opens the same PIN dialog as the CHECK_SUCCESS "00" branch.
				case INPUT_PIN:
					enterPIN();
					AppConfig2.logInfo("弹出了密码框");
					if (timer == null) timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							mPasswordView.forceInputViewGetFocus();
						}
					}, 200);
					break;
				default:
					break;
			}
		}

	};

	/**
	 * Order matters: the layout must be set before setupView looks up views and reads the intent,
	 * and the card wait starts last, once the screen and animation are ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pos_swipcard_layout);
		Tools.figureCount(this, "load_trade_swip_card");
		setupView();

		// 友盟
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + "," + "版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + "," + "版本号:" + Build.VERSION.RELEASE;

		// Cleared so that an expiry left from an earlier card cannot carry over. In this class
		// only the chip paths set it again.
		AppContext.validity = null;
		startSwipAnmi();
		// 初始化请求
		startBusiness();
	}

	/**
	 * initialization view component
	 */
	@SuppressLint("NewApi")
	private void setupView() {
		// Reads the screen's inputs from the intent. infoForUpload and bean may be null, and
		// businessType defaults to 21 when absent.
		Logger.getInstance(ICNewSwipAndPIN.class).setDebug(true);
		pageTitle = (TextView) findViewById(R.id.tv_header_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		mAmount = (TextView) findViewById(R.id.tv_trade_amount);
		mAmount.setText(AppContext.amountForShow);
		findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		Intent intent = getIntent();
		// Only forwarded to ICCCPBTrading for business type 51, and only when it is not null.
		this.infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		AppConfig2.logInfo("infoForUpload------" + infoForUpload);
		this.currentBusinessType = intent.getIntExtra("businessType", 21);
		this.extra = (UIMoneyBean) intent.getSerializableExtra("bean");

	}

	private void startSwipAnmi() {
		// The chosen drawable must be an AnimationDrawable, or the cast below throws
		// ClassCastException. The background field is kept so that later steps can stop the
		// animation.
		ImageView iv_anmi = (ImageView) findViewById(R.id.iv_pos_swip_anim);
		if (!("M7".equals(AppContext.getIcTag()))) {
			iv_anmi.setBackgroundResource(R.drawable.i21b_animation_swipe);
		} else {
			iv_anmi.setBackgroundResource(R.drawable.white_animation_swipe);
		}
		// 获得动画对象
		background = (AnimationDrawable) iv_anmi.getBackground();
		background.start();

	}

	/**
	 * Send request for swiping card
	 */
	private void startBusiness() {

		// 等待插卡
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				// ldRequestCard runs on a pool thread. Only exceptions thrown while starting the
				// wait land in this catch; reader errors come later through the listener's
				// onError.
				try {
					ldRequestCard();
				} catch (Exception e1) {
					e1.printStackTrace();
					uMengValue = prefix + "获得卡类型异常" + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_cart_type_exc_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_cart_type_exc_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_exc_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_card_type_exc_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_card_type_exc_id);
					// Reports the failure and posts DEV_INTERACT_ERR with code E38, which shows
					// the error dialog.
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
					return;
				}
			}
		});
	}

	/**
	 * Picks the text the reader shows and the amount it is given, then starts the wait with the
	 * reader matching the tag. A "flag" extra of "12345", or business type 41, sets
	 * AppContext.amount to twelve zeros before the wait.
	 */
	private void ldRequestCard() {
		// The wait type named MAGNETIC_IC_CARD is used for every business type.
		WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD;
		String showText = getString(R.string.consume);
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.amount = "000000000000";
			showText = getString(R.string.swip_card_for_cardno);
		} else {
			if (this.currentBusinessType == 51) {
				showText = getString(R.string.tool_xykhk_title);
			} else if (this.currentBusinessType == 61) {
				showText = getString(R.string.tool_sjcz_title);
			} else if (this.currentBusinessType == 31) {
				showText = getString(R.string.repeal_check);
			} else if (this.currentBusinessType == 41) {
				AppContext.amount = "000000000000";
				showText = getString(R.string.yecx_title);
			}
		}
		System.currentTimeMillis();
		AppConfig2.logError("正在使用的刷卡器--" + AppContext.getIcTag());
		if (!("M7".equals(AppContext.getIcTag()))) {
			AppConfig2.logError("calling method acI21bWaitingCard & wct = " + wct.name() + ", amount = " + AppContext.amount + ",showText = " + showText);
			// Non-M7 wait. The amount and prompt text chosen above go to the reader with the wait
			// request.
			AppContext.AcApi.acI21bWaitingCard(wct, AppContext.amount, showText, 60, new WaitingCardListener() {
				@Override
				public void onWaitingCardSucc(CardType cardType) {
					// startTime marks card detection. The read-time figures later measure from
					// here, so it must be set before getPanAndTrack2.
					startTime = System.currentTimeMillis();
					if (cardType != null && cardType.name() != null) {
						AppContext.cardType = cardType.name();
						// The card type is kept in two places: AppContext.cardType drives the
						// branches in getPanAndTrack2, registCallback and tradeSuccessProcess, and
						// mCardType goes to ICSign as ICFlag.
						mCardType = cardType.name();
						AppConfig2.logInfo("onWaitingCardSucc,cardType:" + cardType.name());
						getPanAndTrack2();
					} else {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
					}
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "获取卡类型失败" + errCode + "原因:" + errDesc + " " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_card_type_error_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_card_type_error_id);
					// In this path errCode 1 shows the timeout dialog, unless the user already
					// pressed back or the header button. Any other code goes through
					// commonErrorProcess.
					if (1 == errCode) {
						if (showTimeOutDia) {
							UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
						}
					} else {
						commonErrorProcess(errCode, "错误码：" + errCode + "  原因  :  " + errDesc);
					}
				}
			});
		} else {
			// The M7 form differs from the one above in two ways. It stops the animation once a
			// card is read, and errCode 14 closes the screen through DEV_INTERACT_CANCLE. Here
			// errCode 1 reaches commonErrorProcess, which shows the timeout dialog whatever
			// showTimeOutDia holds.
			AppContext.AcApi.acM7WaitingCard(wct, AppContext.amount, showText, 60, new WaitingCardListener() {
				@Override
				public void onWaitingCardSucc(CardType cardType) {
					startTime = System.currentTimeMillis();
					if (cardType != null && cardType.name() != null) {
						AppContext.cardType = cardType.name();
						mCardType = cardType.name();
						AppConfig2.logInfo("onWaitingCardSucc,cardType:" + cardType.name());
						getPanAndTrack2();
						if (background != null) {
							background.stop();
						}
					} else {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
					}
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "获取卡类型失败" + errCode + "原因:" + errDesc + " " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_card_type_error_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_card_type_error_id);
					if (14 == errCode) {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
					} else {
						commonErrorProcess(errCode, "错误码：" + errCode + "  原因  :  " + errDesc);
					}
				}
			});
		}

	}

	/**
	 * Get batch No. and system track number
	 */
	private void readBatchNoSysNo() {
		// Reads reader user data at index 0 on a pool thread. The acI21b call is used whatever the
		// tag is.
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					long startTime = System.currentTimeMillis();
					AppContext.AcApi.acI21bGetUserData(0, new GetUserDataListener() {
						@Override
						public void onGetUserDataSucc(String userData) {
							// The first 12 characters hold two 6-character numbers. For example,
							// "000001000123" gives batch "000001" and trace "000123". Data shorter
							// than 12 characters throws StringIndexOutOfBoundsException inside
							// this callback.
							AppContext.batchNo = userData.substring(0, 6);
							AppContext.systemTrackingNumber = userData.substring(6, 12);
							updateSysNoToPOS();
						}

						@Override
						public void onError(int errCode, String errDesc) {
							uMengValue = prefix + "读取批次流水错误" + errCode + "原因:" + errDesc + " " + uMengValue;
							Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
							Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_batch_serial_no_err_id, uMengValue);
							Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_batch_number_error_id, AppContext.event_machines_i21b_id);
							Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_batch_number_error_id);
							Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
							// Reports with code E46 and the reader's code and text, then posts
							// DEV_INTERACT_ERR to show the error dialog.
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + "  错误码：" + errCode + "  原因  :  " + errDesc);

						}
					}, 6000);
				} catch (Exception e) {
					uMengValue = prefix + "读取批次流水异常 " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_batch_number_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_batch_number_error_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
					return;
				}
			}
		});
	}

	/**
	 * Steps the trace number and writes it back to the reader at index 1 before any trade is sent,
	 * so each attempt that gets this far uses up one number even if the trade then fails.
	 */
	private void updateSysNoToPOS() {
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Worked example: "000123" parses to 123 and becomes 124, and
					// Tools.formatSystemTrackingNo turns that into the string stored back. Text
					// that is not a number throws NumberFormatException, which the catch below
					// reports as E65.
					int temp = Integer.parseInt(AppContext.systemTrackingNumber);
					temp++;
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(temp);

					long startTime = System.currentTimeMillis();
					AppContext.AcApi.acI21bSetUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener() {
						@Override
						public void onSetUserDataSucc() {
							AppConfig2.logInfo("流水号自增1个单位");
							// The trade starts only from this success callback, so a failed write
							// never sends a trade with a trace number the reader does not hold.
							UIHelper.sendMsgToHandler(handler, STRAT_TRADE_BUSINESS);
						}

						@Override
						public void onError(int errCode, String errDesc) {
							AppConfig2.logInfo("流水号自增1个单位,失败errCode:" + errCode + ",errDesc:" + errDesc);
							uMengValue = prefix + "注入批次流水错误" + errCode + "原因:" + errDesc + " " + uMengValue;
							Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
							Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_inject_batch_serial_no_err_id, uMengValue);
							Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_update_batch_number_error_id, AppContext.event_machines_i21b_id);
							Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_update_batch_number_error_id);
							Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_update_batch_number_error_id);
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
						}
					}, 6000);
				} catch (Exception e) {
					uMengValue = prefix + "注入批次流水错误" + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_inject_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_update_batch_number_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_update_batch_number_error_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_update_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
					return;
				}
			}
		});
	}

	/**
	 * Types 21 and 92 send the trade from this screen. Types 41, 51 and 71 open another activity
	 * without finishing this one, and any other type does nothing here.
	 */
	private void nextBusiness() {
		if (currentBusinessType == 21 || currentBusinessType == 92) {

			startTradeBusiness();
		} else if (currentBusinessType == 41) {

			startActivity(new Intent(this, ICBalanceQuery.class));
		} else if (currentBusinessType == 51) { // 还款传过来的信息

			Intent intent = new Intent(this, ICCCPBTrading.class);
			if (infoForUpload != null) {
				intent.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(intent);
		} else if (currentBusinessType == 71) {
			startActivity(new Intent(this, ICKcTrading.class));
		}
	}

	/**
	 * Trade with Server
	 */
	private void startTradeBusiness() {
		// Checks the network first and then the reader link, and each check that fails goes to the
		// failure screen. The trade is sent only when both pass.
		AppConfig2.logError("startBusiness------------");
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.IC)) {
				// Sets a 60-second limit on the whole send, with onTick doing nothing; if it runs
				// out, the failure screen opens. sending is set before the send so back and header
				// presses are ignored from now on.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				AppContext.mPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// The activity is handed over as the InteractWithPos that answers MAC
							// requests and receives the result callbacks. An exception thrown here
							// becomes a TRADE_FAILED with code E45.
							sendTradeData(ICNewSwipAndPIN.this);
						} catch (Exception e) {
							AppConfig2.logError("startBusiness异常" + e);
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
							return;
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
	 * 开始签名处理
	 */
	private void beginSignProcess() {
		// The sign screen gets field55ForSign only when the card type is "IC_CARD". For chip cards
		// that value may still be null if the online step failed.
		AppContext.updateOrders = true;
		Intent intS = new Intent(this, ICSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			intS.putExtra("field55ForSign", field55ForSign);
		}
		intS.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intS.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		intS.putExtra("ICFlag", mCardType);
		intS.putExtra("currentBusinessType", currentBusinessType);
		if (mc != null) {
			// The countdown is cancelled before leaving so that its onFinish cannot open a failure
			// screen over a completed trade.
			mc.cancel();
		}
		if (loadingDialog != null) {
			loadingDialog.closeDialog();
		}
		startActivity(intS);
		finish();
	}

	/**
	 * 交易成功处理
	 */
	private void tradeSuccessProcess() {
		// Only "IC_CARD" goes through the reader's online-data step, on a pool thread. Every card
		// type, including "NFC", ends at signing, and any exception while building the data still
		// posts START_SIGN.
		if ("IC_CARD".equals(AppContext.cardType)) {
			Tools.dataCount(this, "success_rate", "trade_suc", "芯片卡");
			AppContext.mPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						PBOCOnlineData pOnlineData = new PBOCOnlineData(responseCode, ICSystemRelated);
						onlineProcessSucc(pOnlineData);
					} catch (Exception e1) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
						return;
					}
				}
			});

		} else {
			Tools.dataCount(this, "success_rate", "trade_suc", "磁条卡");
			beginSignProcess();
		}
	}

	/**
	 * 交易失败
	 */
	private void tradeFailedProcess(String msg) {
		// Clears sending and then shows the failure screen with the given text, or with a fallback
		// text when it is empty.
		sending = false;
		tradeFailedStatus(msg);
	}

	/**
	 * Hands the server's response code and chip data back to the reader. Every outcome ends by
	 * posting START_SIGN, so signing happens even when this step fails. Only a non-null chip
	 * result fills TCvalue and field55ForSign and then stops the chip session.
	 */
	private void onlineProcessSucc(PBOCOnlineData pOnlineData) {
		AppContext.AcApi.acI21bOnlineDataProcess(pOnlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
				byte[] iccData = arg0.getiCCardData();
				if (iccData == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
					return;
				}
				// TCvalue has to be set before makeSignIC55 runs, because that method parses this
				// field and not a parameter.
				TCvalue = ISO8583Utile.bytesToHexString(iccData);
				AppConfig2.logInfo("onPBOCOnlineDataProcess");
				field55ForSign = makeSignIC55();

				// The chip session is stopped after field55ForSign is built. Both the success and
				// the error callback lead to signing.
				AppContext.AcApi.acI21bPBOCStop(new PBOCStopListener() {
					@Override
					public void onPBOCStopSuccess() {
						AppConfig2.logInfo("emv end..");
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						// 交易失败，接着签名
						AppConfig2.logInfo("交易失败2：" + errCode + errDesc);
						UIHelper.sendMsgToHandler(handler, START_SIGN);

					}
				});

			}

			@Override
			public void onError(int errCode, String errDesc) {
				// 交易失败，接着签名
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		});
	}

	/**
	 * 生成签名用的55域数据
	 */
	private String makeSignIC55() {
		// Rebuilds a short TLV string from selected tags of TCvalue, always in the same order. A
		// tag that is present is written as the tag, a fixed or computed length and its value. A
		// missing tag is written as the tag followed by "00". Any exception returns "".
		String out = "";
		try {
			StringBuilder sb = new StringBuilder();

			Map<String, TlvModel> tlvs = TlvTools.builderTlvMap(TCvalue);

			TlvModel tlvModel1 = tlvs.get("9F26");
			if (tlvModel1 != null) {
				// The length fields "08", "05", "02" and "04" used for these tags are fixed text.
				// They are written whatever length the value has.
				sb.append("9F2608");
				sb.append(tlvModel1.getValue());
			} else {
				sb.append("9F2600");
			}

			TlvModel tlvModel2 = tlvs.get("95");
			if (tlvModel2 != null) {
				sb.append("9505");
				sb.append(tlvModel2.getValue());
			} else {
				sb.append("9500");
			}

			TlvModel tlvModel3 = tlvs.get("4F");
			if (tlvModel3 != null) {
				// The value's characters are turned into bytes and then into hex, and the length
				// written is the count of hex characters, in hex. For example, a 4-character value
				// gives 8 hex characters, so the length is "08".
				String tmp = ISO8583Utile.bytesToHexString(tlvModel3.getValue().getBytes());
				String len = ISO8583Utile.StringFillLeftZero(Integer.toHexString(tmp.length()).toUpperCase(), 2);
				sb.append("4F");
				sb.append(len);
				sb.append(tmp);
			} else {
				sb.append("4F00");
			}

			TlvModel tlvModel4 = tlvs.get("5F34");
			String tmp = tlvModel4 == null ? null : tlvModel4.getValue();
			if (tmp != null) {
				sb.append("5F3402");
				// The value goes through StringFillLeftZero with width 4 and follows the tag and
				// the fixed "02".
				sb.append(ISO8583Utile.StringFillLeftZero(tmp, 4));
			} else {
				sb.append("5F3400");
			}

			TlvModel tlvModel5 = tlvs.get("9B");
			tmp = tlvModel5 == null ? null : tlvModel5.getValue();
			if (tmp != null) {
				sb.append("9B02");
				sb.append(tmp);
			} else {
				sb.append("9B00");
			}

			TlvModel tlvModel6 = tlvs.get("9F36");
			if (tlvModel6 != null) {
				sb.append("9F3602");
				sb.append(tlvModel6.getValue());
			} else {
				sb.append("9F3600");
			}

			TlvModel tlvModel7 = tlvs.get("82");
			if (tlvModel7 != null) {
				sb.append("8202");
				sb.append(tlvModel7.getValue());
			} else {
				sb.append("8200");
			}

			TlvModel tlvModel8 = tlvs.get("9F37");
			if (tlvModel8 != null) {
				sb.append("9F3704");
				sb.append(tlvModel8.getValue());
			} else {
				sb.append("9F3700");
			}

			TlvModel tlvModel9 = tlvs.get("50");
			if (tlvModel9 != null) {
				String tmp5 = tlvModel9.getValue();
				int byteLen = tmp5.length();
				// The length is the number of bytes in the hex value, rounded up. For example, 16
				// characters give 8, written as "08", and 15 characters also give 8 (7 plus 1).
				// The value itself is appended unchanged.
				byteLen = byteLen % 2 == 0 ? byteLen / 2 : byteLen / 2 + 1;
				String len = ISO8583Utile.StringFillLeftZero(Integer.toHexString(byteLen).toUpperCase(), 2);
				sb.append("50");
				sb.append(len);
				sb.append(tmp5);
			} else {
				sb.append("5000");
			}

			out = sb.toString();
		} catch (Exception e) {
			out = "";
			AppConfig2.logError("TC value error");
		}
		// Only the length of the result is logged, not its content.
		AppConfig2.logInfo("field55 for sign length:" + out.length());
		return out;
	}

	/**
	 * The one exit to the failure screen. An empty message becomes the server-error text, or the
	 * transErrCode text when that is set. It clears sending, cancels the countdown and closes
	 * loading before leaving, so no timer or dialog outlives the activity.
	 */
	private void tradeFailedStatus(String msg) {
		if (TextUtils.isEmpty(msg)) {
			if (TextUtils.isEmpty(transErrCode)) msg = "交易失败 ：server err";
			else msg = "交易失败 ：" + transErrCode;
		}
		AppContext.updateOrders = true;
		sending = false;
		Intent intent = new Intent(this, UITradeFailed.class);
		intent.putExtra("reason", msg);
		if (mc != null) mc.cancel();
		if (loadingDialog != null) loadingDialog.closeDialog();
		startActivity(intent);

		finish();
	}

	private void getPanAndTrack2() {
		// A launch intent whose getFlags() equals 12345 only looks up the card number. The plain
		// PAN is stored with its masked form in the field-48 slots, and the screen finishes with
		// no PIN and no trade.
		if (12345 == getIntent().getFlags()) {
			System.currentTimeMillis();
			// 查询账号
			if (!("M7".equals(AppContext.getIcTag()))) {
				AppContext.AcApi.acI21bGetPANPlain(new GetPANListener() {
					@Override
					public void onGetPANSucc(String pan) {
						// The time from detection to read, in seconds. For example, 2500 ms gives
						// 2.5, formatted by Tools.df.
						totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000D);
						Tools.dataCount(ICNewSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_magnetic_time", totalTime);

						AppContext.creditCardNoField48 = pan;
						AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
						finish();
					}

					@Override
					public void onError(int errCode, String errDesc) {
						uMengValue = prefix + "获得磁条卡卡号错误" + errCode + errDesc + " " + uMengValue;
						Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
						Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_i21b_id);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_card_no_error_id);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_card_no_error_id);

						commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
					}
				});
			} else {
				AppContext.AcApi.acM7GetPANPlain(new GetPANListener() {
					@Override
					public void onGetPANSucc(String pan) {
						totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000D);
						Tools.dataCount(ICNewSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_magnetic_time", totalTime);

						AppContext.creditCardNoField48 = pan;
						AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
						finish();
					}

					@Override
					public void onError(int errCode, String errDesc) {
						uMengValue = prefix + "获得磁条卡卡号错误" + errCode + errDesc + " " + uMengValue;
						Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
						Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_i21b_id);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_card_no_error_id);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_card_no_error_id);
						commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
					}
				});
			}

		} else {
			// Other card types skip the PAN and track reads. Chip and NFC data come from the chip
			// start step inside registCallback.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				getPan();
				// The PAN and track 2 are read asynchronously. registCallback runs once the
				// track 2 read succeeds, and a failed read stops the flow in its error path.
				return;
			}
			registCallback();
		}
	}

	/**
	 * The next step after the card data, chosen by card type. Magnetic cards go to PIN entry or,
	 * for type 92, to the credit-card check. "IC_CARD" and "NFC" start the chip step, whose
	 * callbacks then choose PIN entry or the check. Any other card type stops the flow here.
	 */
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// For type 92 the magnetic PAN that getPan stored is checked with the server before
			// any PIN is asked.
			if (currentBusinessType == 92) {
				// T0 校验
				checkCreditCard(AppContext.debitCardNoField2);
			} else {
				if (!("M7".equals(AppContext.getIcTag()))) {
					UIHelper.sendMsgToHandler(handler, INPUT_PIN);
				} else {
					// On M7, a magnetic card with isQuickPay set shows a notice and closes the
					// screen. finish runs through runOnUiThread because this method is called on a
					// reader callback thread.
					if (AppContext.isQuickPay) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Tools.showNotify(getBaseContext(), "云闪付只支持使用手机交易");
								finish();
							}
						});
					} else {
						acM7EnterPIN();
					}
				}
			}

		}

		else if ("IC_CARD".equals(AppContext.cardType) || "NFC".equals(AppContext.cardType)) {
			StartPBOCParam param = new StartPBOCParam();
			// The amount set for the wait is used as the authorised amount with a zero
			// other-amount. Contact, contactless and magnetic cards are all allowed, and the
			// transaction is forced online.
			param.setAuthorizedAmount(AppContext.amount);
			param.setForbidContactCard(false);
			param.setForbidContactlessCard(false);
			param.setForbidMagicCard(false);
			param.setForceOnline(true);
			param.setOtherAmount("000000000000");

			Date date = new Date();
			// yyMMddHHmmss yields 12 characters. The first six (yyMMdd) become the date and the
			// last six (HHmmss) the time sent to the reader.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
			String sysDateTime = dateFormat.format(date);
			String date_send = sysDateTime.substring(0, 6);
			String time_send = sysDateTime.substring(6, 12);
			param.setDate(date_send);
			param.setTime(time_send);

			// Type 31 sends 0x20, type 41 sends 0x30, and every other business type sends 0x00.
			if (currentBusinessType == 31) {
				param.setTransactionType((byte) 0x20);
			} else if (currentBusinessType == 41) {
				param.setTransactionType((byte) 0x30);
			} else {
				param.setTransactionType((byte) 0x00);
			}
			long now = System.currentTimeMillis();
			if (!("M7".equals(AppContext.getIcTag()))) { // I21B
				// Two listeners come back from the same call. The EMV listener provides track 2
				// and the PAN serial. The start listener provides the chip data, and for type 92
				// it checks AppContext.debitCardNoField2, which the EMV listener fills.
				AppContext.AcApi.acI21bStartPBOC(param,

						new EMVProcessListener() {
							@Override
							public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
								Tools.dataCount(ICNewSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");
								// Worked example: "1234567890123456D25121010000F" is cut at the
								// first F, then D becomes "=", giving PAN "1234567890123456" and
								// expiry "2512", the four characters after "=".
								String track2Value = mPosEMVProcessResult.gettTrack2().toUpperCase();
								if (track2Value.indexOf("F") != -1) {
									track2Value = track2Value.substring(0, track2Value.indexOf("F"));
								}
								track2Value = track2Value.replace("D", "=");
								AppContext.track2Data = track2Value;
								int equalAt = track2Value.indexOf("=");
								AppContext.validity = track2Value.substring(equalAt + 1, equalAt + 5);

								AppContext.panSerial = mPosEMVProcessResult.getPanSerial();
								AppConfig2.logInfo("panSerial:" + AppContext.panSerial);

								AppContext.debitCardNoField2 = track2Value.substring(0, track2Value.indexOf("="));

								// For business type 31, the last 4 digits of the new card are
								// compared with the last 4 of debitCardNoForShow. At this point
								// debitCardNoForShow still holds the masked number of the
								// original card.
								if (currentBusinessType == 31) {
									// 验证卡号是否一致
									int length = AppContext.debitCardNoField2.length();
									// Both numbers must have at least 4 characters, or substring
									// throws. On a mismatch the user is told, the dialog closes
									// and the flow returns to the start screen.
									String newStr = AppContext.debitCardNoField2.substring(length - 4, length);
									int length2 = AppContext.debitCardNoForShow.length();
									String debitCardNo = AppContext.debitCardNoForShow.substring(length2 - 4, length2);
									if (newStr.equals(debitCardNo)) {
										AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
									} else {
										Tools.showNotify(ICNewSwipAndPIN.this, getString(R.string.plz_swipe_err));
										Tools.closeDialog();
										cancelOperate();
									}
								} else {
									AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
								}
							}

							@Override
							public void onError(int errCode, String errDesc) {
								uMengValue = prefix + "开始PBOC错误" + errCode + errDesc + " " + uMengValue;
								Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
								Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
								Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_start_pboc_err_id, uMengValue);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_open_pboc_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_open_pboc_error_id);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_open_pboc_error_id);
								commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E422#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
							}

						},

						new PBOCStartListener() {
							@Override
							public void onPBOCStartSuccess(StartPBOCResult pBOCResult) {
								totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000D);
								Tools.dataCount(ICNewSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_ic_time", totalTime);

								// The chip data is stored as hex in AppContext.field55. Only its
								// length is logged.
								AppContext.field55 = ISO8583Utile.bytesToHexString(pBOCResult.getiCCardData());
								AppConfig2.logError("field55 length: " + (AppContext.field55 == null ? 0 : AppContext.field55.length()));
								// Type 92 checks the card with the server before PIN entry. Every
								// other type opens the on-screen PIN dialog.
								if (currentBusinessType == 92) {

									// T0 校验
									checkCreditCard(AppContext.debitCardNoField2);
								} else {
									UIHelper.sendMsgToHandler(handler, INPUT_PIN);
								}
							}

							@Override
							public void onError(int errCode, String errDesc) {
								uMengValue = prefix + "PBOC错误" + errCode + errDesc + " " + uMengValue;
								Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
								Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
								Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_pboc_listener_err_id, uMengValue);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_pboc_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_pboc_error_id);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_pboc_error_id);
								// The error text here carries only the code, not the reader's
								// description.
								commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E43#") + errCode);
							}
						});
			} else {
				// The M7 form adds a check on the 9F10 value in its start listener. Its PIN step
				// goes straight to acM7EnterPIN.
				AppContext.AcApi.acM7StartPBOC(param,

						new EMVProcessListener() {
							@Override
							public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
									Tools.dataCount(ICNewSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");

									// Same track-2 cleanup as the non-M7 branch: cut at the first
									// F, turn D into "=", then take the expiry and the PAN from
									// either side of "=".
									String track2Value = mPosEMVProcessResult.gettTrack2().toUpperCase();
									if (track2Value.indexOf("F") != -1) {
										track2Value = track2Value.substring(0, track2Value.indexOf("F"));
									}
									track2Value = track2Value.replace("D", "=");
									AppContext.track2Data = track2Value;
									int equalAt = track2Value.indexOf("=");
									AppContext.validity = track2Value.substring(equalAt + 1, equalAt + 5);

									AppContext.panSerial = mPosEMVProcessResult.getPanSerial();
									AppConfig2.logInfo("panSerial:" + AppContext.panSerial);

									AppContext.debitCardNoField2 = track2Value.substring(0, track2Value.indexOf("="));

									if (currentBusinessType == 31) {
										// 验证卡号是否一致
										int length = AppContext.debitCardNoField2.length();
										String newStr = AppContext.debitCardNoField2.substring(length - 4, length);
										int length2 = AppContext.debitCardNoForShow.length();
										String debitCardNo = AppContext.debitCardNoForShow.substring(length2 - 4, length2);
										if (newStr.equals(debitCardNo)) {
											AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
										} else {
											Tools.showNotify(ICNewSwipAndPIN.this, getString(R.string.plz_swipe_err));
											Tools.closeDialog();
											cancelOperate();
										}
									} else {
										AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
									}
							}

							@Override
							public void onError(int errCode, String errDesc) {
								uMengValue = prefix + "开始PBOC错误" + errCode + errDesc + " " + uMengValue;
								Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
								Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
								Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_start_pboc_err_id, uMengValue);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_open_pboc_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_open_pboc_error_id);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_open_pboc_error_id);
								commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E422#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
							}

						},

						new PBOCStartListener() {
							@Override
							public void onPBOCStartSuccess(StartPBOCResult pBOCResult) {
								totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000D);
								Tools.dataCount(ICNewSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_ic_time", totalTime);

								AppContext.field55 = ISO8583Utile.bytesToHexString(pBOCResult.getiCCardData());
								// The 9F10 value is read from the parsed chip data. When it is
								// longer than 20 characters, the two characters at positions 18
								// and 19 (counting from zero) are compared with "07".
								Map<String, TlvModel> maps = TlvTools.builderTlvMap(AppContext.field55);
								String serviceCode = maps.get("9F10").getValue();
								if (serviceCode.length() > 20) {
									serviceCode = serviceCode.substring(18, 20);
									// A mismatch in either direction ends the screen with a
									// notice: isQuickPay set without "07", or "07" without
									// isQuickPay. finish is posted to the UI thread.
									if (AppContext.isQuickPay && !"07".equals(serviceCode)) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Tools.showNotify(getBaseContext(), getString(R.string.cloud_error1));
												finish();
											}
										});
										return;
									}
									if (!AppContext.isQuickPay && "07".equals(serviceCode)) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Tools.showNotify(getBaseContext(), getString(R.string.cloud_error2));
												finish();
											}
										});
										return;
									}
								}
								if (currentBusinessType == 92) {
									// T0 校验
									checkCreditCard(AppContext.debitCardNoField2);
								} else {
									// On M7 the reader collects the PIN itself, so no on-screen
									// dialog is opened.
									acM7EnterPIN();
								}
							}

							@Override
							public void onError(int errCode, String errDesc) {
								uMengValue = prefix + "PBOC错误" + errCode + errDesc + " " + uMengValue;
								Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
								Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
								Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_pboc_listener_err_id, uMengValue);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_pboc_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_pboc_error_id);
								Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_pboc_error_id);
								commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E43#") + errCode);
							}
						});
			}

		}

	}

	/**
	 * Shows the reminder dialog first, then asks the reader on a pool thread for an encrypted PIN
	 * block, giving it an empty input. The result is stored as hex in AppContext.pinBlock and
	 * leads on to PIN_SUCCESS.
	 */
	private void acM7EnterPIN() {
		UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);// 获得PIN

		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				AppContext.AcApi.acM7GetEncPinblock("", new GetEncPinblockListener() {
					@Override
					public void GetEncPinbockSucc(byte[] data) {
						AppContext.pinBlock = ISO8583Utile.bytesToHexString(data);
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						uMengValue = prefix + "获得pinblock错误" + errCode + errDesc + " " + uMengValue;
						Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_pinblock_err_id, TAG, uMengValue);
						Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_pinblock_err_id, uMengValue);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_pinblock_error_id, AppContext.event_machines_i21b_id);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_pinblock_error_id);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_pinblock_error_id);
						// errCode 14 closes the screen quietly, and any other code goes through
						// commonErrorProcess.
						if (14 == errCode) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
						} else {
							commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E423#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
						}
					}
				});
			}
		});

	}

	/**
	 * 获取pinblock
	 *
	 * @param pinblockPlainData 明文PIN
	 */
	private void getPinblock(String pinblockPlainData) {
		// The typed PIN is passed as-is to the reader, which returns the encrypted block. Only the
		// hex form is kept, in AppContext.pinBlock.
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {

				long startTime = System.currentTimeMillis();
				AppContext.AcApi.acI21bGetEncPinblock(pinblockPlainData, new GetEncPinblockListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						uMengValue = prefix + "获得pinblock错误" + errCode + errDesc + " " + uMengValue;
						Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_pinblock_err_id, TAG, uMengValue);
						Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_pinblock_err_id, uMengValue);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_pinblock_error_id, AppContext.event_machines_i21b_id);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_pinblock_error_id);
						Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_pinblock_error_id);
						commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E423#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
					}

					@Override
					public void GetEncPinbockSucc(byte[] encpinBytes) {
						// 获取pinblock的值
						String encpin = ISO8583Utile.bytesToHexString(encpinBytes);
						AppContext.pinBlock = encpin;
						// PIN_SUCCESS then starts the batch and trace step and the trade send.
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}
				});
			}
		});
	}

	/**
	 * 获取2磁道信息
	 */
	private void getTrack2Data() {
		// Reads track 2 for a magnetic card after getPan has stored the PAN, cleans it the same
		// way as the chip path, then calls registCallback. This path does not set
		// AppContext.validity.
		System.currentTimeMillis();
		if (!("M7".equals(AppContext.getIcTag()))) {
			AppContext.AcApi.acI21bGetTrackDataPlain(new GetTrackDataPlainListener() {
				@Override
				public void GetTrackDataPlainListener(String track1, String track2, String track3) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000D);
					Tools.dataCount(ICNewSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_magnetic_time", totalTime);

					Tools.dataCount(ICNewSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
					// Example: "1234567890123456D2512101F" becomes "1234567890123456=2512101", and
					// that string is stored as AppContext.track2Data.
					String musTrack2 = track2.toUpperCase();
					if (musTrack2.indexOf("F") != -1) {
						musTrack2 = musTrack2.substring(0, musTrack2.indexOf("F"));
					}
					musTrack2 = musTrack2.replace("D", "=");

					AppContext.track2Data = musTrack2;
					registCallback();
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "磁条卡获得二磁道错误" + errCode + errDesc + " " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_two_track_err_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_second_track_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_second_track_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_second_track_id);
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E424#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
				}
			});
		} else {
			AppContext.AcApi.acM7GetTrackDataPlain(new GetTrackDataPlainListener() {
				@Override
				public void GetTrackDataPlainListener(String track1, String track2, String track3) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000D);
					Tools.dataCount(ICNewSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_magnetic_time", totalTime);

					Tools.dataCount(ICNewSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
					String musTrack2 = track2.toUpperCase();
					if (musTrack2.indexOf("F") != -1) {
						musTrack2 = musTrack2.substring(0, musTrack2.indexOf("F"));
					}
					musTrack2 = musTrack2.replace("D", "=");

					AppContext.track2Data = musTrack2;
					registCallback();
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "磁条卡获得二磁道错误" + errCode + errDesc + " " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_two_track_err_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_second_track_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_second_track_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_second_track_id);
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E424#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
				}
			});
		}

	}

	/**
	 * 获取借记卡卡号
	 */
	private void getPan() {
		// Runs on the waiting-card callback thread, using the reader that matches the tag. A
		// success starts the track-2 read, so registCallback only runs once both reads have
		// succeeded.
		long startTime = System.currentTimeMillis();
		if (!("M7".equals(AppContext.getIcTag()))) {
			AppContext.AcApi.acI21bGetPANPlain(new GetPANListener() {
				@Override
				public void onGetPANSucc(String pan) {
					AppContext.debitCardNoField2 = pan;
					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					getTrack2Data();
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "磁条卡获得卡号错误" + errCode + errDesc + " " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_card_no_error_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_card_no_error_id);
					// The stored PAN is cleared so that no earlier card number stays behind after
					// a failed read.
					AppContext.debitCardNoField2 = "";
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E425#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
				}
			});
		} else {
			AppContext.AcApi.acM7GetPANPlain(new GetPANListener() {
				@Override
				public void onGetPANSucc(String pan) {
					AppContext.debitCardNoField2 = pan;
					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					getTrack2Data();
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "磁条卡获得卡号错误" + errCode + errDesc + " " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_get_card_no_error_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_get_card_no_error_id);
					AppContext.debitCardNoField2 = "";
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E425#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
				}
			});
		}

	}

	/**
	 * 返回刷卡界面
	 */
	private void cancelOperate() {
		// Resets the reader on a pool thread, off the main thread. For normal launches it then
		// reopens the screen for the business type: 21, 92 or 41. Other types, and the card-number
		// lookup launch, only finish.
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				Tools.resetDevice(DevizeType.IC);
			}
		});

		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 21) { // 消费
				Intent intentX = new Intent(this, ConsumeScreen.class);
				startActivity(intentX);
			} else if (currentBusinessType == 92) { // T0设计里面的刷卡

				Intent intentT = new Intent(this, UIRzSwipCardOne.class);
				startActivity(intentT);
			} else if (currentBusinessType == 41) { // IC卡余额查询

				AppContext.whichPage = NaviPage.MAIN;
				Intent intent = new Intent(this, UINavi.class);
				startActivity(intent);
			}
		}
		this.finish();
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// showTimeOutDia is cleared before the sending check, so a press during a send still
		// suppresses a later timeout dialog even though it does not leave the screen.
		if (v.getId() == R.id.tv_header_left_btn) {
			showTimeOutDia = false;
			if (sending) {
				return;
			}
			cancelOperate();
		}

	}

	// 按键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys are consumed so they have no effect here. Back behaves like the header
		// button and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			showTimeOutDia = false;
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
		// Drops queued messages and nulls the handler so that no queued step runs after
		// destruction. transFail96 checks for null before posting.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}

	// 交易超时计时器
	class MyCountDown extends CountDownTimer {

		/**
		 * Used with 60000 ms and a 1000 ms step from startTradeBusiness. Only onFinish acts, by
		 * opening the timeout failure screen.
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long arg0) {

		}
	}

	/**
	 * errCode 12 and 18 are dropped with nothing shown, which ends the visible flow. errCode 1
	 * shows the timeout dialog. Any other code posts SWIP_FAILED carrying the code and the text.
	 */
	private void commonErrorProcess(int errCode, String chooseString) {
		if (errCode == 12 || errCode == 18) {
			return;
		}
		// 显示刷卡超时提示
		if (1 == errCode) {
			UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
		} else {
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, chooseString);
		}

	}

	/**
	 * Builds a non-cancelable PIN dialog on the main thread, stops the swipe animation and shows
	 * the dialog. Its close button finishes the screen, and its confirm button posts the typed PIN
	 * as CREATE_PINBLOK and shows loading.
	 */
	private void enterPIN() {
		LayoutInflater panelInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View sampleView = panelInflater.inflate(R.layout.dialog_input_password, null);
		final Button mBtn = (Button) sampleView.findViewById(R.id.btn_enter_complete);
		LinearLayout close_layout = (LinearLayout) sampleView.findViewById(R.id.ll_dialog_close);
		mPasswordView = (GridPasswordView) sampleView.findViewById(R.id.psw_input);
		mPasswordView.setBackgroundResource(R.drawable.shape_round_link_bg);
		mPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {

			@Override
			public void onMaxLength(String psw) {
			}

			@Override
			public void onChanged(String psw) {
				mPassWord = psw;
				// Confirm is enabled only for an empty PIN or a 6-digit one. For example, "" and
				// "123456" enable it, while "123" disables it.
				if (mPassWord.length() == 0 || mPassWord.length() == 6) {
					mBtn.setEnabled(true);
				} else {
					mBtn.setEnabled(false);
				}
			}
		});

		close_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DEV_INTERACT_CANCLE finishes the activity without resetting the reader.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();

			}
		});

		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed and loading shown right after posting, and the handler
				// processes the PIN afterwards on the main thread.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, mPassWord);

				if (pwdEnterDialog.isShowing()) pwdEnterDialog.dismiss();

				if (loadingDialog == null) {
					loadingDialog = new DialogLoading(ICNewSwipAndPIN.this, "ONE");
				}
				loadingDialog.showDialog();
			}
		});

		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(sampleView);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
		if (background != null) background.stop();
		Tools.figureCount(this, "load_trade_input_password");
		// 友盟上报密码框
		Tools.figureCount(this, "load_trade_input_password");
	}

	/**
	 * Sends AppContext.debitCardNoField2 as "cardNo" to validCreditAndBank on a pool thread and
	 * stores code, resultCode and msg. Code "00" posts CHECK_SUCCESS. Any other code, or any
	 * exception from the call or the JSON parsing, posts CHECK_FAILED.
	 */
	private void checkCreditCard(final String cardNo) {
		if (isSending) return;
		isSending = true;
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<>();
				map.put("cardNo", AppContext.debitCardNoField2);
				AppConfig2.logInfo("cardNo------------------->" + Tools.hideCardNo(AppContext.debitCardNoField2));
				try {
					String result = Caller.doPost1(map, "", "Android", AppConfig2.LEFU_CUSTOMERAPP + "/validCreditAndBank");
					JSONObject json = new JSONObject(result);
					code = json.optString("code");
					resultCode = json.optString("resultCode");
					msg = json.optString("msg");
					if ("00".equals(code)) UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
					else UIHelper.sendMsgToHandler(handler, CHECK_FAILED);

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);

				}
			}
		});
	}

	/**
	 * Asks the non-M7 reader to close its connection. Success is only logged, and the listener has
	 * no error callback.
	 */
	public void closeDevice() {
		AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {
			@Override
			public void closeSucc() {
				AppConfig2.logInfo("断开成功");
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the read-time values when the screen pauses. Any read-time figure computed after
		// that is measured from zero, not from card detection.
		startTime = 0;
		totalTime = "";
	}

	@Override
	public void finish() {
		// Every exit from this screen that goes through finish also closes the dialog held by
		// Tools.
		super.finish();
		Tools.closeDialog();
	}

	@Override
	public String generateMacWithPos(String data) {
		// Appends 16 hex zeros (8 zero bytes) to the data, asks the reader for a MAC, then blocks
		// the calling thread while it waits for the callback. It returns mac, which keeps its
		// previous value, null on the first call, if no new result arrives.
		if (!("M7".equals(AppContext.getIcTag()))) {
			AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(data + "0000000000000000"), new CalcMacListener() {
				@Override
				public void onCalcMacSucc(byte[] macBytes) {
					try {
						// The MAC bytes are read as ASCII text. If the encoding is unsupported,
						// oldMac keeps its earlier value.
						oldMac = new String(macBytes, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
					}
					AppConfig2.logInfo("get mac:" + oldMac);
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "计算mac失败" + errCode + errDesc + "  " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_mac_err_id, uMengValue);
					AppConfig2.logInfo("计算mac失败:" + errCode + "," + errDesc);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_count_mac_error_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_count_mac_error_id);
				}
			});
		} else {
			AppContext.AcApi.acM7CalculateMac(Tools.hexString2ByteArray(data + "0000000000000000"), new CalcMacListener() {
				@Override
				public void onCalcMacSucc(byte[] macBytes) {
					try {
						oldMac = new String(macBytes, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
					}
					AppConfig2.logInfo("get mac:" + oldMac);
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "计算mac失败" + errCode + errDesc + "  " + uMengValue;
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICNewSwipAndPIN.this, Tools.getUmengAppVersion(ICNewSwipAndPIN.this), AppContext.event_get_mac_err_id, uMengValue);
					AppConfig2.logInfo("计算mac失败:" + errCode + "," + errDesc);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_i21b_id, AppContext.event_count_mac_error_id);
					Tools.figureCount(ICNewSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(ICNewSwipAndPIN.this), AppContext.event_count_mac_error_id);
				}
			});
		}
		// 等待MAC回调，最多约100次；被中断时不计次
		int i = 0;
		// Each pass sleeps 200 ms, and up to 101 counted passes give a wait of about 20 seconds.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
				// A result equal to the previous mac is not counted as new, so in that case the
				// loop keeps waiting until it runs out.
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				continue;
			}
		}
		AppConfig2.logInfo("generate mac: " + mac);
		return mac;
	}

	/**
	 * call back while success
	 */
	@Override
	public void transSuccess(String responseCode, String icSystemRelated, String dateSettlement, String retrievalReferenceNumber) {
		// The four values are kept for the chip completion step and the signing screen, and then
		// TRADE_SUCCESS is posted.
		this.responseCode = responseCode;
		this.ICSystemRelated = icSystemRelated;
		this.dateSettlement = dateSettlement;
		this.retrievalReferenceNumber = retrievalReferenceNumber;
		UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
	}

	/**
	 * need initialization POS
	 */
	@Override
	public void transFail4NeedInit() {
		UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
	}

	/**
	 * failed with msg
	 */
	@Override
	public void transFail4Msg(String msg) {
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);

	}

	@Override
	public void transFail96(Message msg) {
		// The caller's own Message is posted unchanged. The local copy keeps a null check valid
		// even if onDestroy clears the field at the same time.
		Handler h = handler;
		if (h != null) {
			h.sendMessage(msg);
		}
	}

	/**
	 * failed with error code
	 */
	@Override
	public void transFail4TransErrCode(String transErrCode, String errMsg) {
		// errMsg becomes the failure text. transErrCode is used only when errMsg is empty.
		this.transErrCode = transErrCode;
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
	}

	private void showFailedDialog(String msg, String msg1) {
		// The dialog cannot be dismissed by back. Its only action leads to cancelOperate, which
		// resets the reader and returns to the start screen for the business type.
		RigntsHintDialog showDialog = new RigntsHintDialog(this, "EIGHT", msg, msg1, new RigntsHintDialog.CancelCallback() {
			@Override
			public void handleCancel() {
				// 取消操作直接跳转刷卡页面
				cancelOperate();
			}
		});
		showDialog.setCancelable(false);
		showDialog.show();
	}
}
