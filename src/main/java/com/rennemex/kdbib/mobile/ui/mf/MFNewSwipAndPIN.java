/*
 * Drives one card transaction on the MF card reader held in AppContext.mfapi: wait for a swipe or
 * chip, read the card data, optionally verify the card with a server, collect a PIN and turn it
 * into an encrypted pinblock, bump the stored tracking number, then hand off to the trading step
 * and finally to the signature or failure screen. Device listeners and background threads never
 * touch the UI directly; they post codes to the single handler, which runs each next step on the
 * main thread. Card data, amounts, pinblock and batch numbers are shared with other screens
 * through static AppContext fields. Device failures are recorded through the Tools counting calls
 * before posting a failure code.
 */
package com.rennemex.kdbib.mobile.ui.mf;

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
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSign;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.CardType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataPlainListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;
import com.dornenex.pos.WaitCardType;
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
 * Also serves as the InteractWithPos callback target: it is passed to sendTradeData, and its
 * transSuccess/transFail methods turn trade results into handler messages.
 */
public class MFNewSwipAndPIN extends BaseTrans implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Message codes for the handler below; each posted code selects one step of the flow or one
	 * kind of failure screen.
	 */
	protected static final int INPUT_PIN = 0x9c;
	private static final int CREATE_PINBLOK = 0xea, DEV_INTERACT_CANCLE = 0xeb,
			MAC_ERROR_PHONE = 0x258, MAC_ERROR_MSG8583 = 0x2bc,
			NEED_INITIALIZE_MACHINE = 0x320, STRAT_TRADE_BUSINESS = 0x3e8,
			DEV_INTERACT_ERR = 0x908, SHOW_TIME_OUT_DIALOG = 0x384,
			NO_DEVICE = 0x44C;
	/**
	 * Outcomes of the checkCreditCard server call; on success the handler goes on to read
	 * resultCode.
	 */
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;

	/**
	 * Tag passed to Tools.dataCount with every device-failure record.
	 */
	private static String TAG = "swing_err_mf";
	/**
	 * Time the reader reported a card, used to compute totalTime, the card-read duration in
	 * seconds; onPause resets it to 0.
	 */
	private long startTime;
	/**
	 * Signature field 55 built by makeSignIC55 after online processing; beginSignProcess falls
	 * back to AppContext.field55 when this is empty.
	 */
	private String field55ForSign;
	private static final int TIME_OUT = 500,

	START_SIGN = 0x190,

	PIN_FAILED = -200,
			TRADE_FAILED = -300,
			TRADE_AFTER_FAILED = -301,
			TRADE_SUCCESS = 300, PIN_SUCCESS = 200, SWIP_FAILED = -100;
	private GridPasswordView mPasswordView;
	private MyCountDown countDownTimer;
	/**
	 * Set once the trade request starts; while true the back key is swallowed so the user cannot
	 * leave mid-request.
	 */
	private boolean sending;
	/**
	 * Context string built in onCreate; each failure handler prepends its own description and
	 * keeps the result, so repeated failures make it grow.
	 */
	private String uMengValue = "";
	private AnimationDrawable background;
	/**
	 * Business type from the launching intent (defaults to 21); it decides the screen text, PBOC
	 * transaction type, whether the card is checked, and which screen follows.
	 */
	private int currentBusinessType;
	private String mCardType = "";
	private Timer timer;
	private String prefix = "mf";
	private String transErrCode;
	/**
	 * Guards checkCreditCard so only its first call sends a request; nothing here sets it back to
	 * false.
	 */
	private boolean isSending = false;
	private String totalTime;
	private DialogLoading loadingDialog;
	private CreditInfoForUpLoad infoForUpLoad;
	private String mPassWord;
	private UIMoneyBean extra;
	private Dialog pwdEnterDialog;
	private TextView pageTitle;
	private TextView mAmount;
	/**
	 * code, resultCode and msg are filled from the JSON reply in checkCreditCard on a background
	 * thread and read in the CHECK_SUCCESS case.
	 */
	private String code;
	private String resultCode;
	private String msg;

	/**
	 * Every step of the flow ends up here on the main thread; device callbacks and worker threads
	 * post a code, and this switch shows dialogs, starts screens or starts the next device call.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Inside this method msg is the Message parameter, which hides the msg field set by
		// checkCreditCard.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// resultCode "00" opens the PIN dialog, "01" and "02" show their notice and close the
			// screen; any other value leaves the screen as it is.
			case CHECK_SUCCESS:
				if ("00".equals(resultCode)) {// 允许消费

					enterPIN();
					if (timer == null) {
						timer = new Timer();

					}
					// 延时200ms，弹出键盘
					timer.schedule(new TimerTask() {

						@Override
						public void run() {

							mPasswordView.forceInputViewGetFocus();
						}
					}, 200);
				} else if ("01".equals(resultCode)) {
					Tools.showNotify(MFNewSwipAndPIN.this,
							getString(R.string.t0_credit_not_support));

					finish();

				} else if ("02".equals(resultCode)) {// 不允许消费
					Tools.showNotify(MFNewSwipAndPIN.this,
							getString(R.string.t0_credit_not_credit));
					finish();
				}

				break;
			// Reached when the server reply code is not "00" or the request threw.
			case CHECK_FAILED:
				showFailedDialog(getResources().getString(
						R.string.swip_result_wrong), "校验信用卡失败");
				break;
			// Opens the PIN dialog, then after 200 ms moves focus into the password grid so the
			// keyboard appears once the dialog is laid out.
			case INPUT_PIN:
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
			case PIN_FAILED:
				if (background != null) {
					background.stop();
				}
				showFailedDialog(
						getResources().getString(R.string.swip_error_pinblock),
						"");
				break;

			// A null obj gives an empty reason, which tradeFailedStatus then replaces with its own
			// text built from transErrCode.
			case TRADE_FAILED:
				Tools.figureCount(MFNewSwipAndPIN.this, "load_trade_fail");

				String reason = "";
				if (null == msg.obj) {
					reason = "";
				} else {
					reason = (String) msg.obj;
				}

				tradeFailedStatus(reason);
				break;

			case TRADE_AFTER_FAILED:

				String reason1 = "";
				if (null == msg.obj) {
					reason1 = "";
				} else {
					reason1 = (String) msg.obj;
				}

				tradeFailedStatus(reason1);
				break;
			// Counts successful trades in AppContext.undoCount before starting the success path.
			case TRADE_SUCCESS:
				AppContext.undoCount++;
				tradeSuccessProcess();
				Tools.figureCount(MFNewSwipAndPIN.this, "load_trade_suc");
				break;

			case PIN_SUCCESS:
				getPinSucc();
				break;
			// arg1 carries the device error code from commonErrorProcess; the listed codes are
			// handled as a user cancel that resets the device and leaves, every other code shows
			// the failure dialog with the reason.
			case SWIP_FAILED:

				String reason2 = (null == msg.obj) ? "刷卡失败，请重新交易！"
						: (String) msg.obj;

				if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21
						|| msg.arg1 == 36352) {
					cancelOperate();// 交易取消--关闭设备
				} else {
					showFailedDialog(getResources().getString(
							R.string.swip_result_wrong), reason2);
				}

				break;

			// The two MAC cases use the same error_trade template with a different detail string.
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;

			// Every IC success path, whether online processing succeeds or fails, funnels into
			// this case so the signature screen always opens.
			case START_SIGN:
				beginSignProcess();
				break;

			// obj is the text typed in the PIN dialog. An empty entry, which the dialog allows,
			// skips the device and stores a fixed pinblock before continuing as if a PIN was
			// given.
			case CREATE_PINBLOK:
				String pinBlockPwd = (String) msg.obj;
				if (TextUtils.isEmpty(pinBlockPwd)) {
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					getPinSucc();
				} else {
					getPinblock(pinBlockPwd);
				}
				break;
			case DEV_INTERACT_CANCLE:

				finish();
				break;
			case DEV_INTERACT_ERR:
				if (background != null) {
					background.stop();
				}
				showFailedDialog(getResources().getString(R.string.swip_result_wrong), getResources().getString(R.string.swip_result_wrong));
				break;

			// Reached through transFail96, which forwards its Message unchanged; the obj text is
			// mapped through Dict.get96Error, and tradeFailedProcess also tells an IC card about
			// the refusal.
			case 96:
				String resultMsg;
				if (msg == null || msg.obj == null) {
					resultMsg = getString(R.string.get_51_field_fail);
					tradeFailedProcess(resultMsg);
				} else {
					resultMsg = msg.obj.toString();
					resultMsg = Dict.get96Error(resultMsg);

					tradeFailedProcess(resultMsg);
				}

				break;

			case NEED_INITIALIZE_MACHINE:
				tradeFailedStatus(getString(R.string.trans_error_tips));
				break;

			// Posted once the incremented tracking number has been written back to the reader.
			case STRAT_TRADE_BUSINESS:
				nextBusiness();

				break;
			case SHOW_TIME_OUT_DIALOG:
				if (background != null) {
					background.stop();
				}
				showFailedDialog(getResources()
						.getString(R.string.swip_time_out), "");
				break;
			}
		}

	};
	/**
	 * After a pinblock exists, type 81 hands the amount bean to UIPayerActivity, resets the reader
	 * and closes; every other type goes on to read and bump the batch and tracking numbers.
	 */
	private void getPinSucc() {
		if (currentBusinessType == 81) {
			AppContext.kkpinbloctype = "1";
			Intent st = new Intent(MFNewSwipAndPIN.this,UIPayerActivity.class);
			st.putExtra("bean", extra);
			MFNewSwipAndPIN.this.startActivity(st);
			Tools.resetDevice(DevizeType.MF);
			MFNewSwipAndPIN.this.finish();

		} else {
			A.i("AppContext.pinBlock 2=======================");

			readBatchNoSysNo();// 读取旧流水号开始
		}
	}

	/**
	 * setupView must run before startBusiness because the card request reads currentBusinessType
	 * and the intent extras. AppContext.validity is cleared so an expiry from an earlier card
	 * cannot carry over; only the IC path sets it again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pos_swipcard_layout);

		setupView();
		Tools.figureCount(MFNewSwipAndPIN.this, "load_trade_swip_card");

		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
				+ ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: "
				+ Build.MODEL + ",SDK:"
				+ Build.VERSION.SDK_INT + ",版本号:"
				+ Build.VERSION.RELEASE;
		AppContext.validity = null;
		startSwipAnmi();
		startBusiness();
	}

	/**
	 * Reads the launch extras: infoForUpload (passed on for type 51), businessType and the amount
	 * bean for type 81.
	 */
	@SuppressLint("NewApi")
	private void setupView() {
		pageTitle = (TextView) findViewById(R.id.tv_header_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		mAmount = (TextView) findViewById(R.id.tv_trade_amount);
		mAmount.setText(AppContext.amountForShow);

		findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

		Intent rcvIntent = getIntent();
		infoForUpLoad = (CreditInfoForUpLoad) rcvIntent
				.getSerializableExtra("infoForUpload");
		A.i("infoForUpload------" + infoForUpLoad);
		currentBusinessType = rcvIntent.getIntExtra("businessType", 21);
		extra = (UIMoneyBean) rcvIntent.getSerializableExtra("bean");
	}

	/** 开始刷卡动画 */
	private void startSwipAnmi() {
		ImageView mImgSwipCardAnim = (ImageView) findViewById(R.id.iv_pos_swip_anim);
		mImgSwipCardAnim.setBackgroundResource(R.drawable.mf_animation_swipe);
		background = (AnimationDrawable) mImgSwipCardAnim.getBackground();
		background.start();
	}

	/** 开始交易处理 */
	private void startBusiness() {
		new Thread() {
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					uMengValue = prefix + "获得卡类型异常"
							+ uMengValue;

					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_get_cart_type_exc_id, TAG,
							uMengValue);
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(MFNewSwipAndPIN.this,
							Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
							AppContext.event_get_cart_type_exc_id, uMengValue);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_get_card_type_exc_id,
							AppContext.event_machines_m188_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_m188_id,
							AppContext.event_get_card_type_exc_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(MFNewSwipAndPIN.this),
							AppContext.event_get_card_type_exc_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E38"));
				}
			}
		}.start();
	}

	/**
	 * Asks the reader to wait up to 60 (timeout value as passed to the device) for a magnetic or
	 * chip card, showing an amount and a description chosen from the flag extra and business type.
	 */
	private void ldRequestCard() {
		WaitCardType type = WaitCardType.MAGNETIC_IC_CARD;

		String amount = AppContext.amount;

		String desc = getString(R.string.consume);

		// The "12345" flag and type 41 both force a zero amount into the shared AppContext.amount,
		// so later steps that read it also see zero.
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.amount = "000000000000";
			amount = AppContext.amount;
			desc = getString(R.string.swip_card_for_cardno);
		} else if (currentBusinessType == 51) {
			desc = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			desc = getString(R.string.tool_sjcz_title);
		} else if (currentBusinessType == 31) {

			desc = getString(R.string.repeal_check);
		} else if (currentBusinessType == 41) {
			AppContext.amount = "000000000000";
			amount = AppContext.amount;
			desc = getString(R.string.yecx_title);
		}
		int timeout = 60;

		System.currentTimeMillis();

		// Success records startTime and the card type, then reads card data; a null type is a
		// swipe failure E40. Error code 6 gets the timeout dialog, other codes go to
		// commonErrorProcess.
		AppContext.mfapi.MfwaitingCard(type, amount, desc, timeout, new WaitingCardListener() {

					@Override
					public void onWaitingCardSucc(CardType cardType) {
						startTime = System.currentTimeMillis();
						if (null == cardType || null == cardType.name()) {
							UIHelper.sendMsgToHandler(
									handler,
									SWIP_FAILED,
									getString(R.string.error_call_dev,
											":E40"));
							return;
						}
						// "IC_CARD", "MAGNETIC_CARD"
						AppContext.cardType = cardType.name();
						mCardType = cardType.name();
						A.i("onWaitingCardSucc,cardType:"
								+ cardType.name());
						getPanAndTrack2();
					}

					@Override
					public void onError(int errorCode, String errorMsg) {

						uMengValue = prefix + "获取卡类型失败"
								+ errorCode + "原因:" + errorMsg + " "
								+ uMengValue;

						Tools.dataCount(MFNewSwipAndPIN.this,
								AppContext.event_get_cart_type_err_id, TAG,
								uMengValue);
						Tools.dataCount(MFNewSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(MFNewSwipAndPIN.this,
								Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
								AppContext.event_get_cart_type_err_id,
								uMengValue);
						Tools.figureCount(MFNewSwipAndPIN.this,
								AppContext.event_machines_step_3_id,
								AppContext.event_get_card_type_error_id,
								AppContext.event_machines_m188_id);
						Tools.figureCount(MFNewSwipAndPIN.this,
								AppContext.event_machines_type_id,
								AppContext.event_machines_m188_id,
								AppContext.event_get_card_type_error_id);
						Tools.figureCount(MFNewSwipAndPIN.this,
								AppContext.event_version_id,
								Tools.getUmengAppCode(MFNewSwipAndPIN.this),
								AppContext.event_get_card_type_error_id);
						if (6 == errorCode) {
							UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
						} else {
							commonErrorProcess(
									errorCode,
									getString(R.string.error_call_dev,
											":E39#")
											+ errorCode + "#" + errorMsg);
						}
					}
				});
	}

	/** 读批次与流水号 */
	private void readBatchNoSysNo() {
		// Reads user data slot 0 from the reader: the first six characters become the batch number
		// and the next six the tracking number, e.g. "000001000123" gives batch "000001" and
		// number "000123"; success goes on to updateSysNoToPOS.
		new Thread() {
			public void run() {
				try {
					AppContext.mfapi.MfgetUserData(0,
							new GetUserDataListener() {

								@Override
								public void onGetUserDataSucc(String userData) {
									AppContext.batchNo = userData.substring(0,
											6);
									AppContext.systemTrackingNumber = userData
											.substring(6, 12);
									updateSysNoToPOS();
								}

								@Override
								public void onError(int errorCode,
										String errorMsg) {

									uMengValue = prefix + "读取批次流水错误"
											+ errorCode + "原因:" + errorMsg
											+ " " + uMengValue;
									Tools.dataCount(MFNewSwipAndPIN.this,
											AppContext.event_get_batch_serial_no_err_id,
											TAG, uMengValue);
									Tools.dataCount(MFNewSwipAndPIN.this,
											AppContext.event_swing_err_id, TAG,
											uMengValue);

									Tools.dataCount(
											MFNewSwipAndPIN.this,
											Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
											AppContext.event_get_batch_serial_no_err_id,
											uMengValue);
									Tools.figureCount(
											MFNewSwipAndPIN.this,
											AppContext.event_machines_step_3_id,
											AppContext.event_get_batch_number_error_id,
											AppContext.event_machines_m188_id);
									Tools.figureCount(
											MFNewSwipAndPIN.this,
											AppContext.event_machines_type_id,
											AppContext.event_machines_m188_id,
											AppContext.event_get_batch_number_error_id);
									Tools.figureCount(
											MFNewSwipAndPIN.this,
											AppContext.event_version_id,
											Tools.getUmengAppCode(MFNewSwipAndPIN.this),
											AppContext.event_get_batch_number_error_id);

									UIHelper.sendMsgToHandler(
											handler,
											DEV_INTERACT_ERR,
											(getString(R.string.error_call_dev,
													":E46#")
													+ errorCode + "#" + errorMsg));

								}
							}, 6000);

				} catch (Exception e) {

					uMengValue = prefix + "读取批次流水异常 " + uMengValue;
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_get_batch_serial_no_err_id, TAG,
							uMengValue);
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);

					Tools.dataCount(
							MFNewSwipAndPIN.this,
							Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
							AppContext.event_get_batch_serial_no_err_id,
							uMengValue);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_get_batch_number_error_id,
							AppContext.event_machines_m188_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_m188_id,
							AppContext.event_get_batch_number_error_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(MFNewSwipAndPIN.this),
							AppContext.event_get_batch_number_error_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E64"));
				}
			}

		}.start();
	}

	/** 更新流水号到密码键盘 */
	private void updateSysNoToPOS() {
		// Increments the tracking number read from the reader, e.g. "000123" parses to 123 and
		// becomes 124 formatted by Tools.formatSystemTrackingNo, and writes it to user data slot 1
		// before the trade starts; a write error shows E49, an exception such as a non-numeric
		// number shows E65.
		new Thread() {
			public void run() {
				try {
					int sysNo = Integer
							.parseInt(AppContext.systemTrackingNumber);
					sysNo++;
					AppContext.systemTrackingNumber = Tools
							.formatSystemTrackingNo(sysNo);

					AppContext.mfapi.MfsetUserData(1,
							AppContext.systemTrackingNumber,
							new SetUserDataListener() {

								@Override
								public void onSetUserDataSucc() {
									UIHelper.sendMsgToHandler(handler,
											STRAT_TRADE_BUSINESS);
								}

								@Override
								public void onError(int errorCode,
										String errorMsg) {

									uMengValue = prefix + "注入批次流水错误"
											+ errorCode + "原因:" + errorMsg
											+ " " + uMengValue;
									Tools.dataCount(MFNewSwipAndPIN.this,
											AppContext.event_inject_batch_serial_no_err_id,
											TAG, uMengValue);
									Tools.dataCount(MFNewSwipAndPIN.this,
											AppContext.event_swing_err_id, TAG,
											uMengValue);

									Tools.dataCount(
											MFNewSwipAndPIN.this,
											Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
											AppContext.event_inject_batch_serial_no_err_id,
											uMengValue);
									Tools.figureCount(
											MFNewSwipAndPIN.this,
											AppContext.event_machines_step_3_id,
											AppContext.event_update_batch_number_error_id,
											AppContext.event_machines_m188_id);
									Tools.figureCount(
											MFNewSwipAndPIN.this,
											AppContext.event_machines_type_id,
											AppContext.event_machines_m188_id,
											AppContext.event_update_batch_number_error_id);
									Tools.figureCount(
											MFNewSwipAndPIN.this,
											AppContext.event_version_id,
											Tools.getUmengAppCode(MFNewSwipAndPIN.this),
											AppContext.event_update_batch_number_error_id);
									UIHelper.sendMsgToHandler(
											handler,
											DEV_INTERACT_ERR,
											(getString(R.string.error_call_dev,
													":E49#")
													+ errorCode + "#" + errorMsg));

								}
							}, 6000);

				} catch (Exception e) {

					uMengValue = prefix + "注入批次流水异常"
							+ uMengValue;
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_inject_batch_serial_no_err_id,
							TAG, uMengValue);
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);

					Tools.dataCount(
							MFNewSwipAndPIN.this,
							Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
							AppContext.event_inject_batch_serial_no_err_id,
							uMengValue);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_update_batch_number_error_id,
							AppContext.event_machines_m188_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_m188_id,
							AppContext.event_update_batch_number_error_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(MFNewSwipAndPIN.this),
							AppContext.event_update_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E65"));
				}
			}
		}.start();
	}

	/**
	 * Chooses the step after the tracking number is stored: 21 and 92 trade here, 41, 51 and 71
	 * start their own screens and leave this one open; any other type does nothing.
	 */
	private void nextBusiness() {

		if (currentBusinessType == 21
				|| currentBusinessType == 92) {
			startTradeBusiness();
		} else if (currentBusinessType == 41) {

			Intent trIntent = new Intent(this, MFBalanceQuery.class);
			startActivity(trIntent);
		} else if (currentBusinessType == 51) {
			Intent trIntent = new Intent(this, MFCCPBTrading.class);
			if (infoForUpLoad != null) {
				trIntent.putExtra("infoForUpload", infoForUpLoad);
			}
			startActivity(trIntent);
		} else if (currentBusinessType == 71) {
			Intent trIntent = new Intent(this, MFKcTrading.class);
			startActivity(trIntent);
		}

	}

	/**
	 * Needs both network and a live reader link, else it goes straight to the failure screen. The
	 * 60 s countdown fails the trade if no result arrives; beginSignProcess and tradeFailedStatus
	 * cancel it.
	 */
	private void startTradeBusiness() {
		if (Tools.isNetAvail(MFNewSwipAndPIN.this)) {
			if (Tools.checkBtLink(DevizeType.MF)) {
				countDownTimer = new MyCountDown(60000, 1000);
				countDownTimer.start();
				sending = true;

				// The request runs on the shared pool with this activity passed in; results come
				// back through the InteractWithPos methods, and an exception becomes TRADE_FAILED
				// with ":E45".
				AppContext.mPool.execute(new Runnable() {

					@Override
					public void run() {
						try {
							sendTradeData(MFNewSwipAndPIN.this);
						} catch (Exception e) {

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

	/** 交易成功处理 */
	private void tradeSuccessProcess() {
		// Chip cards must first hand the host reply back to the card, done off the main thread;
		// any exception still goes on to the signature step. Magnetic cards go to signing at once.
		if ("IC_CARD".equals(AppContext.cardType)) {

			Tools.dataCount(MFNewSwipAndPIN.this,
					"success_rate",
					"trade_suc", "芯片卡");

			new Thread() {
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						data.setAuthRespCode(responseCode);
						data.setOnlineData(ICSystemRelated);

						onlineProcessSucc(data);
					} catch (Exception e) {

						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

				}
			}.start();
		} else {

			Tools.dataCount(MFNewSwipAndPIN.this,
					"success_rate",
					"trade_suc", "磁条卡");

			beginSignProcess();
		}
	}

	/** 开始签名流程 */
	private void beginSignProcess() {
		// Hands the signature screen the data it needs: field 55 for chip cards, a unique key of
		// settlement date plus reference number, the reference number, the card type and business
		// type. Stopping the countdown first keeps its timeout from firing after the trade
		// succeeded.
		A.i("BBPOS-TRANS_SUCC-------");
		AppContext.updateOrders = true;

		Intent intent = new Intent(MFNewSwipAndPIN.this, MFSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		intent.putExtra("uniqueSrc", dateSettlement
				+ retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		intent.putExtra("ICFlag", mCardType);
		intent.putExtra("currentBusinessType", currentBusinessType);

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (loadingDialog != null) {
			loadingDialog.closeDialog();
		}

		MFNewSwipAndPIN.this.startActivity(intent);
		MFNewSwipAndPIN.this.finish();
	}

	/** 芯片卡，上行数据处理 */
	private void onlineProcessSucc(PBOCOnlineData data) {
		// Passes the host response code and data to the chip. When the card returns data, it is
		// kept as TCvalue, turned into the signature field 55, and the PBOC session is stopped; a
		// null result or any error skips that and still posts START_SIGN.
		AppContext.mfapi.MfonlineDataProcess(data,
				new PBOCOnlineDataProcessListener() {

					@Override
					public void onError(int errorCode, String errorMsg) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult result) {
						byte[] iccardData = result.getICCardData();

						if (iccardData == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							TCvalue = ISO8583Utile.bytesToHexString(iccardData);

							field55ForSign = makeSignIC55();

							AppContext.mfapi
									.MfPBOCStop(new PBOCStopListener() {

										@Override
										public void onError(int errorCode,
												String errorMsg) {
											UIHelper.sendMsgToHandler(handler, START_SIGN);

										}

										@Override
										public void onPBOCStopSuccess() {
											UIHelper.sendMsgToHandler(handler, START_SIGN);
										}
									});
						}
					}
				});
	}

	/**
	 * 获取签名55域
	 */
	private String makeSignIC55() {
		// Rebuilds a field 55 string from the TLV map of TCvalue in a fixed tag order. Most tags
		// get a fixed length byte followed by the value as returned. A missing tag throws, is
		// logged, and the method returns "", which makes beginSignProcess use AppContext.field55
		// instead.
		String field55 = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);

			TlvModel tlvModel_9f26 = map.get("9F26");
			String f55_9f26 = "9F2608" + tlvModel_9f26.getValue();
			sb.append(f55_9f26);

			TlvModel tlvModel_95 = map.get("95");
			String f55_95 = "9505" + tlvModel_95.getValue();
			sb.append(f55_95);

			TlvModel tlvModel_4f = map.get("4F");
			// Tag 4F is re-encoded: the value's bytes are hex-encoded and the length written is
			// the hex string length in hex, two digits; e.g. "ABCD" gives "41424344", length 8, so
			// "4F0841424344".
			sb.append("4F");
			String value = tlvModel_4f.getValue();
			String bytesToHexString = ISO8583Utile.bytesToHexString(value
					.getBytes());

			String toHexString = Integer.toHexString(bytesToHexString.length())
					.toUpperCase();
			String Str_4f = ISO8583Utile.StringFillLeftZero(toHexString, 2);
			sb.append(Str_4f).append(bytesToHexString);

			TlvModel tlvModel_5f34 = map.get("5F34");

			// The 5F34 value is left-padded with zeros to four characters, e.g. "01" becomes
			// "5F34020001".
			value = tlvModel_5f34.getValue();
			String s_5f34 = "5F3402"
					+ ISO8583Utile.StringFillLeftZero(value, 4);
			sb.append(s_5f34);

			TlvModel tlvModel_9b = map.get("9B");
			value = tlvModel_9b.getValue();
			String s_9b = "9B02" + value;
			sb.append(s_9b);

			TlvModel tlvModel_9f36 = map.get("9F36");
			String f55_9f36 = "9F3602" + tlvModel_9f36.getValue();
			sb.append(f55_9f36);

			TlvModel tlvModel_82 = map.get("82");
			String f55_82 = "8202" + tlvModel_82.getValue();
			sb.append(f55_82);

			TlvModel tlvModel_9f37 = map.get("9F37");
			String f55_9f37 = "9F3704" + tlvModel_9f37.getValue();
			sb.append(f55_9f37);

			TlvModel tlvModel_50 = map.get("50");
			String value50 = tlvModel_50.getValue();

			sb.append("50");

			// The 50 length is the hex value length halved and rounded up, e.g. 6 characters give
			// "03" and 5 characters also give "03".
			int value50Len = value50.length();
			if (value50Len % 2 == 0) {
				value50Len = value50Len / 2;
			} else {
				value50Len = value50Len / 2 + 1;
			}
			toHexString = Integer.toHexString(value50Len).toUpperCase();
			String Str_50 = ISO8583Utile.StringFillLeftZero(toHexString, 2);
			sb.append(Str_50).append(value50);

			field55 = sb.toString();

		} catch (Exception e) {
			A.e("TC value error data:" + TCvalue);
		}

		return field55;
	}

	/**
	 * Filled by transSuccess; responseCode starts as "99", which is what tradeFailedProcess sends
	 * to the chip when no success reply was stored.
	 */
	private String responseCode = "99";
	private String ICSystemRelated;
	private String TCvalue;
	private String dateSettlement;
	private String retrievalReferenceNumber;
	/**
	 * mac holds the last value returned by generateMacWithPos and oldMac the newest value from the
	 * reader; the polling loop compares the two.
	 */
	private String mac = null;
	private String oldMac = null;

	/**
	 * 交易失败处理
	 */
	private void tradeFailedStatus(String reason) {
		// An empty reason is replaced with a generic text, using transErrCode when transErrCode is
		// set. The countdown is cancelled and the loading dialog closed before the failure screen
		// replaces this one.
		if (TextUtils.isEmpty(reason)) {
			if (TextUtils.isEmpty(transErrCode)) {
				reason = "交易失败 ：server err";
			} else {
				reason = "交易失败 ：" + transErrCode;
			}
		}

		AppContext.updateOrders = true;

		Intent intent = new Intent(MFNewSwipAndPIN.this, UITradeFailed.class);
		intent.putExtra("reason", reason);

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (loadingDialog != null) {
			loadingDialog.closeDialog();
		}
		startActivity(intent);
		MFNewSwipAndPIN.this.finish();

		return;
	}

	/** 交易失败处理 */
	private void tradeFailedProcess(final String reason) {

		// For chip cards the response code is also sent to the card on a background thread, but
		// the failure screen opens at once without waiting for the card's answer.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						A.e("-=-=-=-=-=-=error:" + responseCode);
						data.setAuthRespCode(responseCode);

						AppContext.mfapi.MfonlineDataProcess(data,
								new PBOCOnlineDataProcessListener() {

									@Override
									public void onError(int errorCode,
											String errorMsg) {
										A.i("arg1++++++=="
												+ errorMsg);
									}

									@Override
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult result) {

									}
								});

					} catch (Exception e) {
						A.e("onlineDataProcess error:", e);

						UIHelper.sendMsgToHandler(
								handler,
								TRADE_AFTER_FAILED,
								MFNewSwipAndPIN.this
										.getString(R.string.transaction_error));
					}
				}
			}.start();

		}
		tradeFailedStatus(reason);
	}

	/**
	 * 磁条卡获得PAN，获得二磁道用明文
	 */

	private void getPanAndTrack2() {

		// The "12345" flag only needs the card number: the plain PAN is stored with a masked copy
		// for display and the screen closes without a PIN or trade.
		if ("12345".equals(getIntent().getStringExtra("flag"))) {

			AppContext.mfapi.MfgetPANPlain(new GetPANListener() {

				@Override
				public void onError(int errorCode, String errorMsg) {

					uMengValue = prefix + "获得磁条卡卡号错误"
							+ errorCode + errorMsg + " " + uMengValue;

					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_get_magnetic_card_no_err_id, TAG,
							uMengValue);
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(
							MFNewSwipAndPIN.this,
							Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
							AppContext.event_get_magnetic_card_no_err_id,
							uMengValue);

					A.e("getPANPlain:" + errorCode
							+ ",errMsg:" + errorMsg);

					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_get_card_no_error_id,
							AppContext.event_machines_m188_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_m188_id,
							AppContext.event_get_card_no_error_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(MFNewSwipAndPIN.this),
							AppContext.event_get_card_no_error_id);

					commonErrorProcess(errorCode, getString(R.string.error_call_dev,
							":E421#") + errorCode + "#" + errorMsg);
				}

				@Override
				public void onGetPANSucc(final String pan) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);

					Tools.dataCount(MFNewSwipAndPIN.this,
							"time_read_card_count1",
							"MF60_swing_card_magnetic_time",
							totalTime);

					AppContext.creditCardNoField48 = pan;
					AppContext.creditCardNoForShow = Tools
							.hideCardNo(AppContext.creditCardNoField48);
					A.i("卡号===========" + AppContext.creditCardNoForShow);
					MFNewSwipAndPIN.this.finish();
				}
			});
		} else {
			// Magnetic cards read track 2 first and call registCallback once it is read. Other
			// card types call it directly; it branches on the card type itself.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				A.e("getPanAndTrack2=======");

				Tools.dataCount(MFNewSwipAndPIN.this,
						"success_rate",
						"read_suc", "磁条卡");

				getTrackData();
			} else {
				registCallback();
			}
		}
	}

	/**
	 * 读取磁道信息/芯片卡信息，如需PIN，获取PINBLOK
	 */
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {
		// Magnetic cards arrive here after getTrackData; type 92 verifies the card with the server
		// first, all others go straight to the PIN dialog.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

			if (currentBusinessType == 92) {
				checkCreditCard(AppContext.debitCardNoField2);
			} else {
				UIHelper.sendMsgToHandler(handler, INPUT_PIN);
			}

		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// Chip cards start a PBOC session forced online, with contact, contactless and magic
			// cards all allowed and a zero other amount; date and time are split from a
			// yyMMddHHmmss clock string into its first and last six characters.
			StartPBOCParam param = new StartPBOCParam();
			param.setAuthorizedAmount(AppContext.amount);
			param.setForbidContactCard(false);
			param.setForbidContactlessCard(false);
			param.setForbidMagicCard(false);
			param.setForceOnline(true);

			String amount = "000000000000";
			param.setOtherAmount(amount);

			String dataTime = new SimpleDateFormat("yyMMddHHmmss")
					.format(new Date());
			String yymmdd = dataTime.substring(0, 6);
			String hhmmss = dataTime.substring(6, 12);
			param.setDate(yymmdd);
			param.setTime(hhmmss);
			A.e("是ic卡");
			// 0x00：消费
			if (currentBusinessType == 31) {
				param.setTransactionType((byte) 0x20);
			} else if (currentBusinessType == 41) {
				param.setTransactionType((byte) 0x30);
			} else {
				A.e("开启pboc");
				param.setTransactionType((byte) 0x00);
			}

			// Two listeners are given: the EMV one fills the card number and track 2, the start
			// one stores field 55 and is the only place the chip path moves on to checking or the
			// PIN dialog.
			AppContext.mfapi.MfstartPBOC(param, new EMVProcessListener() {

				@Override
				public void onError(int errorCode, String errorMsg) {

					uMengValue = prefix + "开始PBOC错误"
							+ errorCode + errorMsg + " " + uMengValue;

					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_start_pboc_err_id, TAG,
							uMengValue);
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);

					Tools.dataCount(MFNewSwipAndPIN.this,
							Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
							AppContext.event_start_pboc_err_id, uMengValue);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_open_pboc_error_id,
							AppContext.event_machines_m188_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_m188_id,
							AppContext.event_open_pboc_error_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(MFNewSwipAndPIN.this),
							AppContext.event_open_pboc_error_id);
					commonErrorProcess(errorCode, getString(R.string.error_call_dev,
							":E42#") + errorCode + "errorMsg" + errorMsg);
				}

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult result) {

					Tools.dataCount(MFNewSwipAndPIN.this,
							"success_rate",
							"read_suc", "芯片卡");

					// Track 2 is normalised like the magnetic path: the separator becomes "=",
					// text is upper-cased and cut at the first F, e.g. "1234567890123456d2512F"
					// becomes "1234567890123456=2512", giving card number "1234567890123456" and
					// validity "2512".
					String track2 = result.getTrack2().replace("d", "=");
					if (!track2.contains("=")) {
						track2 = result.getTrack2().replace("D", "=");
					}

					track2 = track2.toUpperCase();

					if (track2.indexOf("F") != -1) {
						track2 = track2.substring(0, track2.indexOf("F"));
					}

					AppContext.track2Data = track2;
					A.e("track2=========");
					int index = track2.indexOf("=");

					AppContext.validity = track2.substring(index + 1,
							index + 5);

					AppContext.panSerial = result.getPanSerial();
					AppContext.debitCardNoField2 = track2.substring(0,
									track2.indexOf("="));

					// For type 31 the new card must match the card already on screen by its last
					// four digits, e.g. "...7890" against "****7890"; a mismatch notifies the user
					// and cancels.
					if (currentBusinessType == 31) {
						String rzcardNoForAnti = AppContext.debitCardNoField2;
						int len = rzcardNoForAnti.length();
						int showlen = AppContext.debitCardNoForShow
								.length();
						rzcardNoForAnti = rzcardNoForAnti.substring(len - 4,
								len);
						String existCardNo = AppContext.debitCardNoForShow
								.substring(showlen - 4, showlen);

						if (!rzcardNoForAnti.equals(existCardNo)) {

							Tools.showNotify(MFNewSwipAndPIN.this,
									getString(R.string.plz_swipe_err));

							Tools.closeDialog();
							cancelOperate();
						} else {

							AppContext.debitCardNoForShow = Tools
									.hideCardNo(AppContext.debitCardNoField2);
						}
					} else {
						AppContext.debitCardNoForShow = Tools
								.hideCardNo(AppContext.debitCardNoField2);
					}

				}
			}, new PBOCStartListener() {

				@Override
				public void onError(int errorCode, String errorMsg) {

					uMengValue = prefix + "PBOC错误"
							+ errorCode + errorMsg + " " + uMengValue;

					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_pboc_listener_err_id, TAG,
							uMengValue);
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);

					Tools.dataCount(MFNewSwipAndPIN.this,
							Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
							AppContext.event_pboc_listener_err_id,
							uMengValue);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_pboc_error_id,
							AppContext.event_machines_m188_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_m188_id,
							AppContext.event_pboc_error_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(MFNewSwipAndPIN.this),
							AppContext.event_pboc_error_id);
					commonErrorProcess(errorCode, getString(R.string.error_call_dev,
							":E43#") + errorCode);
				}

				@Override
				public void onPBOCStartSuccess(StartPBOCResult result) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);

					Tools.dataCount(MFNewSwipAndPIN.this,
							"time_read_card_count1",
							"MF60_swing_card_ic_time",
							totalTime);

					// The chip data is stored as hex in AppContext.field55, which beginSignProcess
					// uses when no signature field 55 was built.
					AppContext.field55 = ISO8583Utile.bytesToHexString(result
							.getICCardData());

					if (currentBusinessType == 92) {
						checkCreditCard(AppContext.debitCardNoField2);
					} else {
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}
				}
			});

		}
	}

	/** 获取PINBLOCK */
	private void getPinblock(String pwd) {
		// Has the reader encrypt the typed PIN; the hex of the returned bytes becomes
		// AppContext.pinBlock and PIN_SUCCESS continues through getPinSucc, while an error shows
		// the pinblock failure dialog.
		AppContext.mfapi.MfgetEncPinblock(pwd, new GetEncPinblockListener() {

			@Override
			public void onError(int errorCode, String errorMsg) {

				uMengValue = prefix + "获得pinblock错误"
						+ errorCode + errorMsg + " " + uMengValue;

				Tools.dataCount(MFNewSwipAndPIN.this,
						AppContext.event_get_pinblock_err_id, TAG, uMengValue);
				Tools.dataCount(MFNewSwipAndPIN.this,
						AppContext.event_swing_err_id, TAG, uMengValue);

				Tools.dataCount(MFNewSwipAndPIN.this,
						Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
						AppContext.event_get_pinblock_err_id, uMengValue);
				Tools.figureCount(MFNewSwipAndPIN.this,
						AppContext.event_machines_step_3_id,
						AppContext.event_get_pinblock_error_id,
						AppContext.event_machines_m188_id);
				Tools.figureCount(MFNewSwipAndPIN.this,
						AppContext.event_machines_type_id,
						AppContext.event_machines_m188_id,
						AppContext.event_get_pinblock_error_id);
				Tools.figureCount(MFNewSwipAndPIN.this,
						AppContext.event_version_id,
						Tools.getUmengAppCode(MFNewSwipAndPIN.this),
						AppContext.event_get_pinblock_error_id);
				UIHelper.sendMsgToHandler(handler, PIN_FAILED);
			}

			@Override
			public void GetEncPinblockSucc(byte[] pinbock) {

				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinbock);

				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}

	/**
	 * Reads plain magnetic tracks and parses track 2 the same way as the chip path: "=" separator,
	 * upper case, cut at the first F, then the part before "=" is the card number. Errors are
	 * passed on raw to commonErrorProcess.
	 */
	private void getTrackData() {
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			AppContext.mfapi.MfgetTrackDataPlain(new GetTrackDataPlainListener() {

				@Override
				public void onGetTrackDataPlainSucc(String track1,
						String track2, String track3) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);

					Tools.dataCount(MFNewSwipAndPIN.this,
							"time_read_card_count1",
							"MF60_swing_card_magnetic_time",
							totalTime);

					track2 = track2.replace("d", "=");
					if (!track2.contains("=")) {
						track2 = track2.replace("D", "=");
					}

					track2 = track2.toUpperCase();

					if (track2.indexOf("F") != -1) {
						track2 = track2.substring(0, track2.indexOf("F"));
					}

					AppContext.track2Data = track2;

					AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
					
					AppContext.debitCardNoForShow = Tools
					.hideCardNo(track2.substring(0, track2.indexOf("=")));

					registCallback();

				}

				@Override
				public void onError(int errorCode, String errorMsg) {

					uMengValue = prefix + "磁条卡获得二磁道错误"
							+ errorCode + errorMsg + " " + uMengValue;
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_get_two_track_err_id, TAG,
							uMengValue);
					Tools.dataCount(MFNewSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);

					Tools.dataCount(MFNewSwipAndPIN.this,
							Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
							AppContext.event_get_two_track_err_id, uMengValue);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_step_3_id,
							AppContext.event_second_track_id,
							AppContext.event_machines_m188_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_m188_id,
							AppContext.event_second_track_id);
					Tools.figureCount(MFNewSwipAndPIN.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(MFNewSwipAndPIN.this),
							AppContext.event_second_track_id);
					commonErrorProcess(errorCode, errorMsg);

				}
			});
		}
	}

	/**
	 * Resets the reader on a pool thread and goes back to the screen for the business type: 21 to
	 * ConsumeScreen, 92 to UIRzSwipCardOne, 41 to the main navigation; other types simply close.
	 */
	private void cancelOperate() {
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				Tools.resetDevice(DevizeType.MF);

			}
		});

		// This test reads the Intent flag bits from getFlags, not the "flag" string extra checked
		// elsewhere.
		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 21) {
				Intent intent = new Intent(MFNewSwipAndPIN.this, ConsumeScreen.class);
				startActivity(intent);
			} else if (currentBusinessType == 92) {
				Intent intent = new Intent(MFNewSwipAndPIN.this, UIRzSwipCardOne.class);
				startActivity(intent);
			} else if (currentBusinessType == 41) {

				AppContext.whichPage = NaviPage.MAIN;
				Intent intent = new Intent(this, UINavi.class);
				startActivity(intent);

			} else if (currentBusinessType == 51) {

			} else if (currentBusinessType == 71) {

			}

		} else {

		}

		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:

			cancelOperate();

			break;
		default:
			break;
		}

	}

	/**
	 * Volume keys are swallowed. Back is ignored while the trade request is running and otherwise
	 * cancels like the header back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				return true;
			} else {
				cancelOperate();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Trade timeout of 60 s ticking each second; only onFinish acts, sending the user to the
	 * failure screen with a network timeout message.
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

	/**
	 * Drops the handler reference when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * Sorts device error codes: 12 and 18 post nothing, 3 and 36368 show the device error dialog,
	 * and every other code posts SWIP_FAILED with the code and message, whose arg1 check may turn
	 * it into a cancel.
	 */
	private void commonErrorProcess(int errorCode, String errorMsg) {
		switch (errorCode) {
		case 12:
		case 18:
			break;

		case 3:
		case 36368:
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
			break;

		default:
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errorMsg);
			break;
		}
	}

	private void closeDevice() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int errorCode, String errorMsg) {
						A.i("+++++++++++++++++onError");
					}

					@Override
					public void closeSucc() {
						A.i("+++++++++++++++++closeSucc");

					}

				});

			}
		}).start();
	}

	/**
	 * Builds a non-cancelable PIN dialog. Confirm is enabled only for 0 or 6 digits, so an empty
	 * entry is accepted and later gets the fixed pinblock. Close posts DEV_INTERACT_CANCLE, which
	 * finishes the screen; confirm shows the loading dialog and posts CREATE_PINBLOK with the
	 * typed text.
	 */
	private void enterPIN() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_input_password,null);
		final Button mBtn = (Button) dialogView.findViewById(R.id.btn_enter_complete);

		LinearLayout mImgClose = (LinearLayout) dialogView.findViewById(R.id.ll_dialog_close);
		mPasswordView = (GridPasswordView)dialogView.findViewById(R.id.psw_input);
		//密码改变的回调接口
		
		mPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener(){
			
			@Override
			public void onChanged(String psw) {
				mPassWord = psw;
				if (mPassWord.length() == 0 || mPassWord.length() == 6) {
					mBtn.setEnabled(true);
				} else {
					mBtn.setEnabled(false);
				}
			}
			@Override
			public void onMaxLength(String psw) {
			}			
		});

		
		mImgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 0x22b);
				pwdEnterDialog.dismiss();
			}
		});
		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pwdEnterDialog.isShowing()) {
					pwdEnterDialog.dismiss();
				}

				if (loadingDialog == null) {
					loadingDialog = new DialogLoading(MFNewSwipAndPIN.this,
							"ONE");
				}

				loadingDialog.showDialog();
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, mPassWord);

			}
		});
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(dialogView);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();

		if (background != null) {
			background.stop();
		}
		Tools.figureCount(MFNewSwipAndPIN.this, "load_trade_input_password");

	}

	/**
	 * Posts AppContext.debitCardNoField2 to validCreditAndBank on a worker thread and stores code,
	 * resultCode and msg from the JSON reply; code "00" leads to CHECK_SUCCESS, anything else or
	 * an exception to CHECK_FAILED.
	 */
	private void checkCreditCard(final String cardNo) {
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					Map<String, Object> params;
					try {
						params = new HashMap<String, Object>();
						params.put("cardNo", AppContext.debitCardNoField2);
						A.i("cardNo------------------->");

						String url = A.LEFU_CUSTOMERAPP
								+ "/validCreditAndBank";

						String result = Caller.doPost1(params, "", "Android",
								url);
						JSONObject json = new JSONObject(result);
						code = json.optString("code");
						resultCode = json.optString("resultCode");
						msg = json.optString("msg");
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
	 * Resets the read timer so a duration is not computed across a pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		startTime = 0;
		totalTime = "";
	}

	/**
	 * Appends eight zero bytes (sixteen hex zeros) to the message hex, asks the reader for a MAC,
	 * then polls every 200 ms for up to 101 rounds (about 20 s), blocking the caller. It returns
	 * once the reader's value differs from the last returned one; otherwise it returns the
	 * previous mac, null on the first call.
	 */
	@Override
	public String generateMacWithPos(String MSG8583) {
		String macBlock = "0000000000000000";
		MSG8583 = MSG8583 + macBlock;

		final byte[] dataByte = Tools.hexString2ByteArray(MSG8583);

		AppContext.mfapi.MfcalculateMac(dataByte, new CalcMacListener() {

			@Override
			public void onError(int errorCode, String errorMsg) {

				uMengValue = prefix + "计算mac失败"
						+ errorCode + errorMsg + "  " + uMengValue;
				Tools.dataCount(MFNewSwipAndPIN.this,
						AppContext.event_get_mac_err_id, TAG, uMengValue);
				Tools.dataCount(MFNewSwipAndPIN.this,
						AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(MFNewSwipAndPIN.this,
						Tools.getUmengAppVersion(MFNewSwipAndPIN.this),
						AppContext.event_get_mac_err_id, uMengValue);
				Tools.figureCount(MFNewSwipAndPIN.this, AppContext.event_machines_step_4_id,
						AppContext.event_count_mac_error_id,
						AppContext.event_machines_mf60_id);
				Tools.figureCount(MFNewSwipAndPIN.this,
						AppContext.event_machines_type_id,
						AppContext.event_machines_mf60_id,
						AppContext.event_count_mac_error_id);
				Tools.figureCount(MFNewSwipAndPIN.this,
						AppContext.event_version_id,
						Tools.getUmengAppCode(MFNewSwipAndPIN.this),
						AppContext.event_count_mac_error_id);
			}

			@Override
			public void onCalcMacSucc(byte[] macBytes) {

				try {
					oldMac = new String(macBytes, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});

		// 轮询等待设备返回新的MAC，最多约20秒
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				} else {
					i++;
				}
			} catch (InterruptedException e) {

			}
		}
		return mac;
	}

	/**
	 * Stores the host reply used by the chip online step and the signature screen, then posts
	 * TRADE_SUCCESS so the rest runs on the main thread.
	 */
	@Override
	public void transSuccess(String rspCode, String tc, String date,
			String refNumber) {
		responseCode = rspCode;
		ICSystemRelated = tc;
		dateSettlement = date;
		retrievalReferenceNumber = refNumber;

		UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
	}

	@Override
	public void transFail4NeedInit() {
		UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
	}

	@Override
	public void transFail4Msg(String reason) {
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, reason);
	}

	/**
	 * The Message is forwarded unchanged, so its what code chooses the handler case (96 for the
	 * mapped refusal text).
	 */
	@Override
	public void transFail96(Message msg) {
		handler.sendMessage(msg);
	}

	/**
	 * The error code is kept so tradeFailedStatus can show it when failReason is empty.
	 */
	@Override
	public void transFail4TransErrCode(String transErrCode,
			final String failReason) {
		this.transErrCode = transErrCode;
		UIHelper.sendMsgToHandler(handler, TRADE_FAILED, failReason);

	}

	private void changeToPWDAnim() {

	}

	/**
	 * Non-cancelable failure dialog; its cancel callback resets the reader and returns to the
	 * previous screen through cancelOperate.
	 */
	private void showFailedDialog(String title, String message) {
		RigntsHintDialog dialog = new RigntsHintDialog(this, "EIGHT", title,message, new RigntsHintDialog.CancelCallback() {

			@Override
			public void handleCancel() {
				cancelOperate();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	private void startINPUT() {

	}


}
