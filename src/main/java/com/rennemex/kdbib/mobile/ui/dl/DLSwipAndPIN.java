/*
 * Drives one card-reading screen for the card terminal reached through AppContext.dlController. It
 * waits for a swiped or inserted card, reads the card number and track 2 data, collects a PIN, and
 * hands the transaction to a follow-up activity chosen by the integer business type passed in the
 * intent. Device calls are asynchronous: each listener stores its results in static AppContext
 * fields and posts a message code to the single Handler, which runs the UI steps and the next
 * device call on the main thread. The usual order is waitingCard, then the card number or EMV
 * read, then the PIN dialog, then the PIN block, then reading and incrementing the batch and trace
 * numbers stored on the device, and finally nextBusiness. Failure callbacks record analytics
 * counters and end in commonErrorProcess, a notice, or cancelOperate, which resets the device and
 * leaves the screen.
 */
package com.rennemex.kdbib.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldalia.p27.lib.lefu.CardType;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.zaldalia.p27.lib.lefu.GetEncPinblockListener;
import com.zaldalia.p27.lib.lefu.GetPANListener;
import com.zaldalia.p27.lib.lefu.GetTrackDataPlainListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.zaldalia.p27.lib.lefu.SetUserDataListener;
import com.zaldalia.p27.lib.lefu.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;
import com.zaldalia.p27.lib.lefu.WaitCardType;
import com.zaldalia.p27.lib.lefu.WaitingCardListener;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnClickListener only for the header back button; the PIN dialog's buttons use their
 * own anonymous listeners in enterPIN.
 */
public class DLSwipAndPIN extends BasicActivity implements View.OnClickListener {
	/**
	 * Tag passed with each failure counter sent through Tools.dataCount.
	 */
	private static String TAG = "swing_err_dl";

	/**
	 * Set when a card is detected and subtracted in the success callbacks to report read time in
	 * seconds; onPause sets it back to 0.
	 */
	private long startTime;
	/**
	 * Read from the businessType extra in setupView, defaulting to 21; screen text, device
	 * parameters, routing and cancel targets all branch on this value.
	 */
	private int currentBusinessType;// 表示当前处于那种交易.
	/**
	 * Message codes handled by handler; the sixteen values are all distinct, which is the only
	 * thing the switch relies on.
	 */
	protected static final int INPUT_PIN = 156;
	protected static final int HANDLE_MAGNETIC_CARD = 157;
	protected static final int HANDLE_MAGNETIC_GETTRACKDATAPLAIN = 158;
	private TextView cardNumber;
	private TextView pageTitle;
	private static final int PIN_SUCCESS = 200;
	private static final int SWIP_FAILED = -100;
	private static final int PIN_FAILED = -200;
	private static final int STOP_ALL_ANIM = 342;
	private static final int SWIP_SUCCESS = 100;

	private static final int START_SWIP = 1234;
	private static final int STOP_SWIP_INSERT_ANIM = 54;
	private static final int START_INSERT = 4321;
	private static final int CREATE_PINBLOK = 234;
	private static final int DEV_INTERACT_CANCLE = 235;
	private static final int DEV_INTERACT_ERR = 2312;
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;

	/**
	 * Length in ms of each animation pass and also the delay between START_SWIP and START_INSERT,
	 * so one animation ends as the next begins.
	 */
	private static final int DURATION = 2000;
	private ImageView magneticCard;
	private ImageView icCard;
	private ImageView hand;
	/**
	 * Created anew in each enterPIN call; the OK and cancel buttons dismiss the dialog through
	 * this field.
	 */
	private Dialog pwdEnterDialog;
	/**
	 * Optional extra read in setupView and forwarded unchanged to DLCCPBTrading for type 51; it
	 * may be null, in which case no extra is added.
	 */
	private CreditInfoForUpLoad infoForUpload;

	/**
	 * Filled from the validation reply on the background thread in checkCreditCard, before
	 * CHECK_SUCCESS is posted, and read by that handler case.
	 */
	private String resultCode;
	private String msg;
	private String code;
	/**
	 * Card type name from waitingCard, forwarded as the ICFlag extra for type 92.
	 */
	private String mCardType = "";// 卡的类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the customer handles the card and enters the PIN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// setupView must run first because it sets currentBusinessType, which the branch below
		// reads.
		setupView();
		Tools.figureCount(this, "load_trade_swip_card");
		// Type 61 without the 12345 flag plays one endless swipe animation (repeat count -1 is
		// Animation.INFINITE); every other case starts the alternating swipe and insert loop in
		// the handler.
		if (currentBusinessType != 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			Intent intent = getIntent();
			if (12345 == intent.getFlags()) {
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			} else {
				startSwip(-1);
			}
		}

		// Device and app description attached to each analytics failure message; error callbacks
		// put their own text in front of it, so the string grows with every error on this screen.
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;

		// Cleared so an expiry from an earlier card cannot carry over; in this class only the chip
		// path sets it again.
		AppContext.validity = null;
		// Starts the device wait; every later step follows from cardListener.
		ldRequestCard();
	}

	/**
	 * Binds the views, reads the intent extras and fills the amount and card area per business
	 * type; a type with no branch keeps the layout defaults.
	 */
	private void setupView() {
		ImageView pos_icon = (ImageView) findViewById(R.id.pos_icon);
		pos_icon.setImageResource(R.drawable.img_p27);
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		hand = (ImageView) findViewById(R.id.hand);

		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));

		TextView money_title = (TextView) findViewById(R.id.small_label);
		money_title.setVisibility(View.VISIBLE);
		TextView money_number = (TextView) findViewById(R.id.amount_title);

		cardNumber = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		Intent intent = getIntent();
		infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		A.i("infoForUpload------" + infoForUpload);
		// The default of 21 applies when the extra is absent.
		currentBusinessType = intent.getIntExtra("businessType", 21);
		A.i("businessType DLSwipAndPIN----2----" + currentBusinessType + "==92");
		if (currentBusinessType == 31) {
			money_title.setText(getString(R.string.repeal_));
			money_number.setText(getString(R.string.repeal_amount));
			TextView amount_value = (TextView) findViewById(R.id.amount_value);
			amount_value.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21 || currentBusinessType == 92) {
			money_title.setText(getString(R.string.consume_));
			money_number.setText(getString(R.string.consume_amount));
			TextView amount_value = (TextView) findViewById(R.id.amount_value);
			amount_value.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) {
			money_title.setText(getString(R.string.balance_));
			money_number.setVisibility(View.INVISIBLE);
			money_number.setVisibility(View.GONE);
			TextView amount_value = (TextView) findViewById(R.id.amount_value);
			amount_value.setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			money_title.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);

			// With flags 12345 the amount block is hidden, matching the card-number-only mode in
			// ldRequestCard and getPanAndTrack2; otherwise the previously chosen credit card
			// number and two amounts are shown.
			Intent ccpbIntent = getIntent();
			if (12345 == ccpbIntent.getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {

				pageTitle.setText(getString(R.string.tool_function_sub_title3));

				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpb_amount_value = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpb_amount_value.setVisibility(View.VISIBLE);
				ccpb_amount_value.setText(AppContext.ccpbAmountForShow);
			}
		} else if (currentBusinessType == 61) {
			money_title.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);

			// Type 61 reuses the amount row for the phone number and the card rows for the two
			// amounts held in AppContext.
			money_number.setText(getString(R.string.phoneno_title));

			((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);

			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.acturl_amount_title);
			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 71) {
			money_title.setText(getString(R.string.kc_account));
			money_number.setText(getString(R.string.kc_kc_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 81) {
			// Type 81 needs the bean extra: it is kept in extra and passed on to UIPayerActivity
			// after the PIN, and a missing bean would make extra.getAmount() throw here.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			money_number.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
			TextView card_title1 = (TextView) findViewById(R.id.card_kk_num);
			TextView card_number1 = (TextView) findViewById(R.id.card_kk_num1);
			card_title1.setVisibility(View.VISIBLE);
			card_number1.setVisibility(View.VISIBLE);
			card_number1.setText(extra.getReceiverBankCard());
		} else if (currentBusinessType == 93) {
			// Type 93 only returns a card number to its caller, so no amount is shown.
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the swipe card and slides it from 0.9 of its own width left of its place to one width
	 * right over DURATION ms; repeatCount 0 plays once and -1 loops forever.
	 */
	private void startSwip(int repeatCount) {

		// Clears the insert animation first so only one card image moves at a time.
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(DURATION);
		translateAnimation.setRepeatCount(repeatCount);
		translateAnimation.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(translateAnimation);
		hand.setVisibility(View.GONE);

	}

	/**
	 * Shows the chip card and moves it left by half the display width in pixels, for example -540
	 * on a 1080-pixel-wide display, playing once.
	 */
	private void startINPUT() {
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, -(AppContext.getDisplayWidth() / 2), Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(DURATION);
		translateAnimation.setRepeatCount(0);
		translateAnimation.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(translateAnimation);
	}

	/**
	 * Hides both card images and loops the hand moving half its width right and 0.4 of its height
	 * down, shown while the PIN is awaited.
	 */
	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f);
		translateAnimation.setDuration(DURATION);
		translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		translateAnimation.setRepeatMode(Animation.RESTART);
		hand.startAnimation(translateAnimation);
	}

	/**
	 * Asks the device to wait for either a swiped or an inserted card, passing AppContext.amount
	 * and 30, and reports the outcome to cardListener.
	 */
	private void ldRequestCard() {
		WaitCardType type = WaitCardType.MAGNETIC_IC_CARD;
		String hintText = getString(R.string.consume);
		Intent it = getIntent();
		// Modes with no amount (flag 12345, types 41 and 93) set AppContext.amount to twelve zero
		// digits before the wait starts.
		if (12345 == it.getFlags()) {
			AppContext.amount = "000000000000";
			hintText = getString(R.string.swip_card_for_cardno);
		} else {
			if (currentBusinessType == 51) {
				hintText = getString(R.string.tool_xykhk_title);
			} else if (currentBusinessType == 61) {
				hintText = getString(R.string.tool_sjcz_title);
			} else if (currentBusinessType == 31) {
				hintText = getString(R.string.repeal_check);
			} else if (currentBusinessType == 41) {
				AppContext.amount = "000000000000";
				hintText = getString(R.string.yecx_title);
			} else if (currentBusinessType == 93) {
				AppContext.amount = "000000000000";

			}
		}
		AppContext.dlController.waitingCard(type, AppContext.amount, null, 30, cardListener);
	}

	/**
	 * Receives the outcome of waitingCard: success stores the card type and moves on to reading
	 * the number, failure goes through commonErrorProcess.
	 */
	WaitingCardListener cardListener = new WaitingCardListener() {
		final long temp;
		{
			temp = System.currentTimeMillis();
		}

		public void onWaitingCardSucc(CardType cardType) {
			// Read time is measured from here to the card-number or EMV success callback.
			startTime = System.currentTimeMillis();
			// The progress dialog stays up until chgeEnterPIN, a failure path or onDestroy closes
			// it.
			Tools.showDialog(DLSwipAndPIN.this);
			// A null type or name cannot select a read path, so the swipe fails with code E40.
			if (cardType == null || cardType.name() == null) {
				uMengValue = prefix + "获得卡类型异常" + uMengValue;
				Tools.dataCount(DLSwipAndPIN.this, AppContext.event_get_cart_type_exc_id, TAG, uMengValue);
				Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_get_cart_type_exc_id, uMengValue);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_card_type_error_id);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_get_card_type_error_id);
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40#获得卡类型异常"));
				return;
			}
			// Stored as the enum name; getPanAndTrack2, registCallback and enterPIN compare it
			// against "MAGNETIC_CARD" and "IC_CARD".
			AppContext.cardType = cardType.name();
			mCardType = cardType.name();
			getPanAndTrack2();

		}

		// Passes the device code and message to commonErrorProcess, which chooses between no
		// action, a timeout cancel and a shown error.
		public void onError(int errorCode, String message) {
			uMengValue = prefix + "获取卡类型失败" + errorCode + "原因:" + message + " " + uMengValue;

			Tools.dataCount(DLSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
			Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
			Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);
			Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id, AppContext.event_machines_p27_id);
			Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_card_type_error_id);
			Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_get_card_type_error_id);

			commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E39#") + errorCode + "#" + message);

		};

	};

	/**
	 * Read time in seconds as formatted by Tools.df, sent with the read-time counter.
	 */
	private String totalTime;

	/**
	 * 要从pos获取的信息
	 */
	private void readBatchNoSysNo() {
		// Reads user data from offset 0 with a 6000 timeout; the first twelve characters are two
		// six-character fields, e.g. "000123000456" gives batch "000123" and trace "000456".
		long temp = System.currentTimeMillis();
		try {
			int offset = 0;
			int timeout = 6000;
			AppContext.dlController.getUserData(offset, new GetUserDataListener() {
				public void onGetUserDataSucc(String userData) {
					// Data shorter than twelve characters would make substring throw inside this
					// callback.
					AppContext.batchNo = userData.substring(0, 6);
					AppContext.systemTrackingNumber = userData.substring(6, 12);
					A.i(" DLSwipAndPIN  getUserData systemTrackingNumber ==========================  :  " + AppContext.systemTrackingNumber + "  batchNo : " + AppContext.batchNo);
					// Chains straight into the device update, so the trace number is incremented
					// before nextBusiness leaves the screen.
					updateSysNoToPOS();
				}

				public void onError(int errCode, String errMsg) {
					uMengValue = prefix + "读取批次流水错误" + errCode + "原因:" + errMsg + " " + uMengValue;

					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_get_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_batch_number_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_batch_number_error_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + errCode + "#" + errMsg);
				}

			}, timeout);
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
			return;
		}
	}

	/**
	 * 通知pos更新批次流水号
	 */
	private void updateSysNoToPOS() {
		long temp = System.currentTimeMillis();
		try {
			int offset = 1;
			int timeout = 6000;
			// Increments the trace number and formats it with Tools.formatSystemTrackingNo, e.g.
			// "000456" parses to 456 and becomes 457 before formatting; the new value is kept in
			// AppContext and written at offset 1. A non-numeric value throws
			// NumberFormatException, which the catch below reports as E65.
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
			AppContext.dlController.setUserData(offset, AppContext.systemTrackingNumber, new SetUserDataListener() {
				public void onError(int errCode, String errMsg) {
					uMengValue = prefix + "注入批次流水错误" + errCode + "原因:" + errMsg + " " + uMengValue;
					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_inject_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_update_batch_number_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_update_batch_number_error_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_update_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + errCode + "#" + errMsg);

				}

				// Only after the device accepts the new number does the flow move on to the next
				// screen.
				public void onSetUserDataSucc() {
					nextBusiness();
				}
			}, timeout);

		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
			return;
		}
	}

	/**
	 * Opens the follow-up activity for types 21, 92, 41, 51 and 71, with 92 also getting ICFlag
	 * and its type; any other type only stops the animations and finishes.
	 */
	private void nextBusiness() {
		A.i("businessType DLSwipAndPIN nextBusiness()----3----" + currentBusinessType + "==" + currentBusinessType + "==92");
		if (currentBusinessType == 21) {
			startActivity(new Intent(DLSwipAndPIN.this, DLTrading.class));
		} else if (currentBusinessType == 92) {
			Intent intent2DLTrading = new Intent(DLSwipAndPIN.this, DLTrading.class);
			intent2DLTrading.putExtra("ICFlag", mCardType);
			intent2DLTrading.putExtra("currentBusinessType", 92);
			startActivity(intent2DLTrading);
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(DLSwipAndPIN.this, DLBalanceQuery.class));
		} else if (currentBusinessType == 51) {
			Intent intent2DLCCPBTrading = new Intent(DLSwipAndPIN.this, DLCCPBTrading.class);
			if (null != infoForUpload) {
				intent2DLCCPBTrading.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(intent2DLCCPBTrading);
		} else if (currentBusinessType == 71) {
			A.e("调到快充-----------");
			startActivity(new Intent(DLSwipAndPIN.this, DLKcTrading.class));
		}
		// Clears pending START_SWIP and START_INSERT messages so the animation loop does not post
		// to a finished screen.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	/**
	 * Chooses the read path: card-number-only mode, magnetic stripe through getPan, or chip
	 * through registCallback.
	 */
	private void getPanAndTrack2() {
		Intent it = getIntent();
		if (12345 == it.getFlags()) {
			// Card-number-only mode stores the number in creditCardNoField48 and its masked form,
			// then finishes with no PIN step.
			AppContext.dlController.getPANPlain(new GetPANListener() {

				public void onError(int errCode, String errMsg) {
					uMengValue = prefix + "获得磁条卡卡号错误" + errCode + errMsg + " " + uMengValue;
					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
					A.e("getPANPlain:" + errCode + ",errMsg:" + errMsg);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_card_no_error_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_get_card_no_error_id);
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + errCode + "#" + errMsg);

				}

				@Override
				public void onGetPANSucc(String pan) {
					// Elapsed ms since the card was detected, divided by 1000.0, e.g. 1850 ms
					// gives 1.85 before Tools.df formats it.
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
					Tools.dataCount(DLSwipAndPIN.this, "time_read_card_count2", "P27_swing_card_magnetic_time", totalTime);
					AppContext.creditCardNoField48 = pan;
					AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
					A.i("卡号===========" + AppContext.creditCardNoForShow);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					finish();
				}
			});
		} else {
			// Magnetic cards read the plain number first, then track 2 in handle_m.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				getPan();
			} else {
				registCallback();
			}
		}
	}

	/**
	 * Runs the chip flow only when the card type is IC_CARD: it starts the EMV process with the
	 * amount and the current date and time, and the two listeners then store track 2, the card
	 * number, expiry, PAN sequence and field 55 data.
	 */
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			long temp = System.currentTimeMillis();
			StartPBOCParam param = new StartPBOCParam();
			param.authorizedAmount = AppContext.amount;
			param.forbidContactlessCard = false;
			param.forbidContactlessCard = false;
			param.forbidMagicCard = false;
			param.forceOnline = true;
			param.otherAmount = "000000000000";
			// The yyMMddHHmmss string is 12 characters long: the first six are the date and the
			// last six the time.
			String date = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
			param.date = date.substring(0, 6);
			param.time = date.substring(6, 12);
			A.e("currentBusinessType====" + currentBusinessType);
			// Type 41 uses transaction type 0x04; all other types, including 31, use 0x02.
			if (currentBusinessType == 31) {
				param.transactionType = 0x02;
			} else if (currentBusinessType == 41) {
				param.transactionType = 0x04;
			} else {
				param.transactionType = 0x02;
			}
			AppContext.dlController.startPBOC(param, new EMVProcessListener() {
				public void onError(int errCode, String errMsg) {

					uMengValue = prefix + "开始PBOC错误" + errCode + errMsg + " " + uMengValue;

					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_start_pboc_err_id, uMengValue);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_open_pboc_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_open_pboc_error_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_open_pboc_error_id);
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E42#") + errCode + "#" + errMsg);
				}

				public void onEMVProcessSucc(MPosEMVProcessResult result) {
					Tools.dataCount(DLSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");
					// Track 2 arrives as hex text: the D separator becomes "=" and everything from
					// the first F padding onward is dropped, e.g. "1234567890123456D2512101F"
					// becomes "1234567890123456=2512101".
					String trackData = result.getTrack2().toUpperCase().replace("D", "=");
					if (trackData.indexOf("F") != -1) {
						trackData = trackData.substring(0, trackData.indexOf("F"));
					}
					AppContext.track2Data = trackData;
					int index = trackData.indexOf("=");
					// The expiry is the four characters after "=", which is "2512" in that
					// example, and the card number is everything before it.
					AppContext.validity = trackData.substring(index + 1, index + 5);
					AppContext.panSerial = result.getPanSerial();
					// 卡号取磁道第一个等号之前的数值
					AppContext.debitCardNoField2 = trackData.substring(0, trackData.indexOf("="));
					A.e("currentBusinessType======" + currentBusinessType);
					boolean flag = true;
					// For type 31 the inserted card must end in the same four digits as the number
					// already in AppContext.debitCardNoForShow; a mismatch shows an error,
					// cancels, and uses flag to hold back SWIP_SUCCESS.
					if (currentBusinessType == 31) {
						// 撤销
						int length = AppContext.debitCardNoField2.length();
						String debitCardNoTail = AppContext.debitCardNoField2.substring(length - 4, length);
						int length_debitCardNoForShow = AppContext.debitCardNoForShow.length();
						String shownCardNoTail = AppContext.debitCardNoForShow.substring(length_debitCardNoForShow - 4, length_debitCardNoForShow);
						if (!debitCardNoTail.equals(shownCardNoTail)) {
							flag = false;
							Tools.showNotify(DLSwipAndPIN.this, getString(R.string.plz_swipe_err));
							Tools.closeDialog();
							cancelOperate();
						} else {
							// On a match, the shown number is replaced by the masked form of the
							// card just read.
							AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
						}
					} else if (currentBusinessType == 93) {
						// Type 93 returns the card number to the caller under "pan" with result
						// code 0x1002, resets the device and finishes.
						Intent intent = new Intent();
						intent.putExtra("pan", AppContext.debitCardNoField2);
						setResult(0x1002, intent);
						Tools.resetDevice(DevizeType.DL);
						finish();
					} else {
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					}
					if (flag) {
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
					}
				}
			}, new PBOCStartListener() {
				public void onError(final int errCode, String errMsg) {
					uMengValue = prefix + "PBOC错误" + errCode + errMsg + " " + uMengValue;

					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_pboc_listener_err_id, uMengValue);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_pboc_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_pboc_error_id);
					Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_pboc_error_id);
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E43#") + errCode + errMsg);

				}

				// Stores the chip data as hex in AppContext.field55; type 92 checks the card with
				// the server first, and other types go straight to the PIN dialog.
				@Override
				public void onPBOCStartSuccess(StartPBOCResult result) {
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
					Tools.dataCount(DLSwipAndPIN.this, "time_read_card_count2", "P27_swing_card_ic_time", totalTime);
					byte[] iCCardData = result.getICCardData();
					AppContext.field55 = ISO8583Utile.bytesToHexString(iCCardData);
					if (currentBusinessType == 92) {
						checkCreditCard(AppContext.debitCardNoField2);
					} else {
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}
				}
			});
		}

	}

	/**
	 * Sends the typed PIN to the device for encryption; success stores the block as hex and posts
	 * PIN_SUCCESS, while failure shows a toast and cancels the whole operation.
	 */
	private void getPinblock(String password) {
		long temp = System.currentTimeMillis();
		AppContext.dlController.getEncPinblock(password, new GetEncPinblockListener() {
			public void onError(int errCode, String errMsg) {
				uMengValue = prefix + "获得pinblock错误" + errCode + errMsg + " " + uMengValue;

				Tools.dataCount(DLSwipAndPIN.this, AppContext.event_get_pinblock_err_id, TAG, uMengValue);
				Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_get_pinblock_err_id, uMengValue);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_pinblock_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_pinblock_error_id);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_get_pinblock_error_id);
				Toast.makeText(getApplicationContext(), "获得密码密文出错", Toast.LENGTH_LONG).show();
				Tools.closeDialog();
				cancelOperate();
			}

			public void GetEncPinbockSucc(byte[] pinBlockBytes) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinBlockBytes);
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}

	/**
	 * Reads plain track data from the device for a swiped card; only the second field is used.
	 */
	private void handle_m() {

		AppContext.dlController.getTrackDataPlain(new GetTrackDataPlainListener() {
			final long temp;
			{
				temp = System.currentTimeMillis();
			}

			public void onError(int errCode, String errMsg) {
				uMengValue = prefix + "磁条卡获得二磁道错误" + errCode + errMsg + " " + uMengValue;

				Tools.dataCount(DLSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
				Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_get_two_track_err_id, uMengValue);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_second_track_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_second_track_id);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_second_track_id);
				commonErrorProcess(errCode, errMsg);
			}

			public void onGetTrackDataPlainListener(String field1, String field2, String field3) {
				totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
				Tools.dataCount(DLSwipAndPIN.this, "time_read_card_count2", "P27_swing_card_magnetic_time", totalTime);
				Tools.dataCount(DLSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
				// Same normalisation as the chip path: D becomes "=" and trailing F padding is
				// cut, so the card number is the part before "="; a track with no "=" makes the
				// substring below throw.
				field2 = field2.toUpperCase().replace("D", "=");
				if (field2.indexOf("F") != -1) {
					field2 = field2.substring(0, field2.indexOf("F"));
				}
				// Overwrites the number getPan stored, taking it from the track instead.
				AppContext.debitCardNoField2 = field2.substring(0, field2.indexOf("="));
				AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
				// Type 93 hands the number back to its caller exactly as the chip path does and
				// skips the PIN.
				if (currentBusinessType == 93) {
					Intent intent = new Intent();
					intent.putExtra("pan", AppContext.debitCardNoField2);
					setResult(0x1002, intent);
					Tools.resetDevice(DevizeType.DL);
					finish();
				} else {
					if (currentBusinessType == 92) {
						// track2Data keeps the whole normalised track, with both the number and
						// the expiry.
						AppContext.track2Data = field2.substring(0, field2.length());
						checkCreditCard(AppContext.debitCardNoField2);
					} else {
						AppContext.track2Data = field2.substring(0, field2.length());
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}
				}

			}

		});
	}

	/**
	 * Reads the plain number of a swiped card; HANDLE_MAGNETIC_CARD then moves on to the track
	 * read in handle_m.
	 */
	private void getPan() {
		AppContext.dlController.getPANPlain(new GetPANListener() {

			public void onError(int errCode, String errMsg) {
				uMengValue = prefix + "磁条卡获得卡号错误" + errCode + errMsg + " " + uMengValue;
				Tools.dataCount(DLSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
				Tools.dataCount(DLSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLSwipAndPIN.this, Tools.getUmengAppVersion(DLSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_p27_id, AppContext.event_get_card_no_error_id);
				Tools.figureCount(DLSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(DLSwipAndPIN.this), AppContext.event_get_card_no_error_id);
				commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E42#") + errCode + "#" + errMsg);

			}

			@Override
			public void onGetPANSucc(String pan) {
				// Type 31 requires the last four digits to match the shown number, e.g. a card
				// ending 3456 against a shown number ending 3456; otherwise it cancels before
				// anything is stored.
				if (currentBusinessType == 31) {
					int length_debitCardNoForShow = AppContext.debitCardNoForShow.length();
					String shownCardNoTail = AppContext.debitCardNoForShow.substring(length_debitCardNoForShow - 4, length_debitCardNoForShow);
					if (!pan.substring(pan.length() - 4).equals(shownCardNoTail)) {
						Tools.showNotify(DLSwipAndPIN.this, getString(R.string.plz_swipe_err));
						Tools.closeDialog();
						cancelOperate();
						return;
					}
				}
				AppContext.debitCardNoField2 = pan;
				AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
				UIHelper.sendMsgToHandler(handler, HANDLE_MAGNETIC_CARD);
			}
		});
	}

	/**
	 * Runs on SWIP_SUCCESS, which only the chip path posts: it closes the progress dialog,
	 * switches to the hand animation and shows the masked card number in the row each type uses.
	 */
	private void chgeEnterPIN() {
		Tools.closeDialog();
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));
		if (currentBusinessType == 51) {
			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.content_sub_title2);
			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.debitCardNoForShow);
		} else if (currentBusinessType == 61) {
			TextView czTitle = (TextView) findViewById(R.id.ext_data_title);
			czTitle.setVisibility(View.VISIBLE);
			czTitle.setText(R.string.sjcz_bankcardno_title);
			TextView cz_bank_card_num = (TextView) findViewById(R.id.ext_data);
			cz_bank_card_num.setVisibility(View.VISIBLE);
			cz_bank_card_num.setText(AppContext.debitCardNoForShow);
		} else {
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}

	/**
	 * Resets the device on the AppContext.mPool pool, off the main thread; outside the 12345 mode
	 * it opens a screen for types 21, 92 and 41, and every path stops the animations and finishes.
	 */
	private void cancelOperate() {
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				Tools.resetDevice(DevizeType.DL);
			}
		});

		Intent it = getIntent();
		if (12345 != it.getFlags()) {
			if (currentBusinessType == 21) {
				startActivity(new Intent(this, ConsumeScreen.class));
			} else if (currentBusinessType == 92) {
				startActivity(new Intent(this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {
				// Type 41 returns to UINavi with its page set to MAIN.
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(new Intent(this, UINavi.class));
			} else if (currentBusinessType == 51) {

			} else {

			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.main_head_back:
			cancelOperate();
			break;
		default:
			break;
		}
	}

	/**
	 * Volume keys are consumed so they do nothing on this screen; back runs cancelOperate, so the
	 * device is reset as well.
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
			cancelOperate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Main-thread state machine: device callbacks and the PIN dialog post codes here, and each
	 * case runs the next step, so the order of steps follows the order in which messages arrive.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// resultCode "00" continues to the PIN; "01" and "02" show a not-supported notice and
			// finish; any other value leaves the screen as it is.
			case CHECK_SUCCESS:
				if ("00".equals(resultCode)) {
					enterPIN();
				} else if ("01".equals(resultCode)) {
					Tools.showNotify(DLSwipAndPIN.this, getString(R.string.t0_credit_not_support));
					finish();
				} else if ("02".equals(resultCode)) {
					Tools.showNotify(DLSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;

			case CHECK_FAILED:
				Tools.showNotify(DLSwipAndPIN.this, "校验信用卡失败");
				finish();
				break;
			case INPUT_PIN:
				enterPIN();
				break;
			case HANDLE_MAGNETIC_CARD:
				handle_m();
				break;
			case HANDLE_MAGNETIC_GETTRACKDATAPLAIN:
				ldRequestCard();
				break;
			// Type 81 skips the batch update, passes the bean to UIPayerActivity and resets the
			// device as IC; every other type first reads and increments the batch and trace
			// numbers.
			case PIN_SUCCESS:
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(DLSwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					Tools.resetDevice(DevizeType.IC);
					finish();
				} else {
					A.i("AppContext.pinBlock 2=======================: ready");
					// 读取批次
					readBatchNoSysNo();
				}
				break;
			case PIN_FAILED:
				// Code 36369 cancels the operation; any other code is only shown with its message.
				int errCode = msg.arg1;
				String errMsg = (String) (null != msg.obj ? msg.obj : "");
				if (errCode == 36369) {
					cancelOperate();
				} else {
					Tools.showNotify(DLSwipAndPIN.this, "input pin error:" + errCode + errMsg);
				}
				break;
			case SWIP_SUCCESS:
				chgeEnterPIN();
				break;
			case SWIP_FAILED:
				errCode = msg.arg1;
				errMsg = (String) (null != msg.obj ? msg.obj : "");
				// These four codes cancel and leave the screen; any other code only shows errMsg,
				// and the screen stays.
				if (errCode == 36369 || errCode == 36370 || errCode == 21 || errCode == 36352) {
					cancelOperate();
				} else {
					Tools.showNotify(DLSwipAndPIN.this, errMsg);
				}
				break;
			case STOP_ALL_ANIM:
				// Removing the pending START_SWIP and START_INSERT messages breaks the
				// self-posting loop; clearing the animations alone would let the next message
				// restart it.
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
			// Same as STOP_ALL_ANIM for the card images, but then switches to the hand animation.
			case STOP_SWIP_INSERT_ANIM:
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim();
				break;
			case START_SWIP:
				// START_SWIP and START_INSERT each play one pass and post the other after
				// DURATION, e.g. swipe at 0 ms, insert at 2000, swipe at 4000; removing any
				// pending copy first keeps a single loop running.
				startSwip(0);
				handler.removeMessages(START_INSERT);
				handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				break;
			case START_INSERT:
				startINPUT();
				handler.removeMessages(START_SWIP);
				handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				break;
			case CREATE_PINBLOK:
				Tools.showDialog(DLSwipAndPIN.this);
				// Text typed in the PIN dialog, as posted by its OK button.
				String pwd = (String) msg.obj;
				if (TextUtils.isEmpty(pwd)) {
					// An empty PIN skips the device and uses an all-F PIN block. It then continues
					// through the PIN_SUCCESS step like an entered PIN.
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				} else {
					getPinblock(pwd);
				}
				break;
			// Cancel in the PIN dialog only finishes this activity.
			case DEV_INTERACT_CANCLE:
				finish();
				break;
			case DEV_INTERACT_ERR:
				// 555 comes from commonErrorProcess for codes 3 and 36368 and leads to a cancel
				// and the timeout notice; other codes only show the message.
				int code = msg.arg1;
				if (code == 555) {
					cancelOperate();
					Tools.showNotify(DLSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
				} else {
					Tools.showNotify(DLSwipAndPIN.this, null != msg.obj ? (String) msg.obj : "");
				}
				break;

			default:
				break;
			}

		};
	};
	/**
	 * Bean from the intent for type 81; stays null for other types.
	 */
	private UIMoneyBean extra;
	/**
	 * Starts empty and is rebuilt in onCreate.
	 */
	private String uMengValue = "";
	/**
	 * Put in front of each failure text in the analytics messages.
	 */
	private String prefix = "dl";

	@Override
	protected void onDestroy() {
		// Drops pending messages so delayed animation steps do not run after destruction; the
		// handler field is then set to null.
		handler.removeCallbacksAndMessages(null);
		Tools.closeDialog();
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}

	/**
	 * Maps a device error code to a reaction: 12 and 18 do nothing, 3 and 36368 cancel with a
	 * timeout notice, and any other code goes to SWIP_FAILED with errCode and errMsg.
	 */
	private void commonErrorProcess(int errCode, String errMsg) {
		if (errCode == 12) {

		} else if (errCode == 18) {

		} else if (errCode == 3 || errCode == 3 || errCode == 36368) {
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
		} else {
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, errMsg);
		}
	}

	/**
	 * Builds and shows the PIN dialog for the card just read; OK posts CREATE_PINBLOK with the
	 * typed text and cancel posts DEV_INTERACT_CANCLE, and each button dismisses the dialog.
	 */
	@SuppressLint("InflateParams")
	private void enterPIN() {
		long temp = System.currentTimeMillis();
		// Stops the card animations while the dialog is up.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.input_pwd_layout, null);
		TextView amount_title = (TextView) view.findViewById(R.id.amount_title32);
		TextView amount_value = (TextView) view.findViewById(R.id.amount_value32);
		amount_value.setText(AppContext.amountForShow);
		TextView card_number1 = (TextView) view.findViewById(R.id.card_number132);
		TextView card_title1 = (TextView) view.findViewById(R.id.card_title132);
		card_number1.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
		final EditText pwd = (EditText) view.findViewById(R.id.input_pwd_32);
		// 是信用卡的信用版
		if (currentBusinessType == 51) {
			// Type 51 shows the credit card from the earlier screen as the main card and the card
			// just read below it; for magnetic cards that lower row is masked again from
			// debitCardNoField2.
			card_title1.setText(R.string.ccpb_card_title);
			card_number1.setText(AppContext.creditCardNoForShow);
			TextView card_title = (TextView) view.findViewById(R.id.card_title32);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.card_no_title);
			TextView card_number = (TextView) view.findViewById(R.id.card_number32);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.debitCardNoForShow);
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				card_number.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
			}
		} else if (currentBusinessType == 61) {
			TextView czTitle = (TextView) view.findViewById(R.id.ext_data_title32);
			czTitle.setVisibility(View.GONE);
			czTitle.setText(R.string.sjcz_bankcardno_title);
			TextView cz_bank_card_num = (TextView) view.findViewById(R.id.ext_data32);
			cz_bank_card_num.setVisibility(View.GONE);
			cz_bank_card_num.setText(AppContext.debitCardNoForShow);
		}
		// 余额查询特殊处理
		String titleHint = getString(R.string.consume);
		// Type 41 has no amount: the shown amount becomes "0.00" and both amount views are hidden.
		if (currentBusinessType == 41) {
			AppContext.amountForShow = "0.00";
			amount_value.setVisibility(View.GONE);
			amount_title.setVisibility(View.GONE);
			titleHint = getString(R.string.yecx_title);
		} else if (currentBusinessType == 31) {
			titleHint = getString(R.string.repeal_check);
		} else if (currentBusinessType == 51) {
			titleHint = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			titleHint = getString(R.string.tool_sjcz_title);
		}
		((TextView) view.findViewById(R.id.main_head_title)).setText(titleHint);
		ImageView imageView = (ImageView) view.findViewById(R.id.main_head_back);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.app_icon_small);
		TextView right_text = (TextView) view.findViewById(R.id.main_head_right_text);
		right_text.setVisibility(View.VISIBLE);
		right_text.setText(getString(R.string.btn_cancel));
		right_text.setTextColor(Color.BLACK);
		right_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
			}
		});
		Button btn = (Button) view.findViewById(R.id.pwd_ok_btn_14);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
				pwdEnterDialog.dismiss();
			}
		});
		// Back and outside touches cannot close it, so it closes only through its two buttons.
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(view);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
		Tools.figureCount(this, "load_trade_input_password");
	}

	/**
	 * Set on the first checkCreditCard call and never cleared in this class, so one screen sends
	 * the validation at most once.
	 */
	private boolean isSending = false;

	/**
	 * 校验信用卡信息
	 * 
	 * @param cardNo
	 */
	private void checkCreditCard(final String cardNo) {
		if (isSending) {
			return;
		}
		isSending = true;
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// Posts the card number held in AppContext.debitCardNoField2, which at both call
				// sites is the same value passed as cardNo.
				params.put("cardNo", AppContext.debitCardNoField2);
				A.i("cardNo-------------------" + "磁条卡认证>" + Tools.hideCardNo(AppContext.debitCardNoField2));
				try {
					String str = null;
					// doPost1 returns the reply body directly, which is why this runs on its own
					// thread rather than the main thread.
					str = Caller.doPost1(params, "", "Android", A.LEFU_CUSTOMERAPP + "validCreditAndBank");
					JSONObject object = new JSONObject(str);
					code = object.optString("code");
					resultCode = object.optString("resultCode");
					msg = object.optString("msg");
					// Only code "00" leads to CHECK_SUCCESS, where resultCode picks the outcome;
					// any exception, including a reply that is not valid JSON, ends as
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
		}.start();
	}

	/**
	 * Resets the read-time state whenever the screen is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		startTime = 0;
		totalTime = "";
	}

}
