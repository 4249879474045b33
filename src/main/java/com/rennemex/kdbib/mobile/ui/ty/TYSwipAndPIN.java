/*
 * Runs a card-reader payment screen. It animates swipe and insert prompts, waits for a magnetic,
 * IC or contactless card on the reader in AppContext.lfMposApi, collects the card number, track 2,
 * chip data and a PIN block, and then opens the screen that fits the business type. Reader calls
 * run on pool threads or in reader callbacks, and these post integer codes to the main-thread
 * handler, which moves the flow on. The normal order is: wait for a card, read the card data,
 * enter or obtain a PIN, optionally validate the card with the server, read the batch and tracking
 * numbers, write back the incremented tracking number, then open the next activity and finish.
 * Results are kept in AppContext static fields such as cardType, amount, pinBlock, track2Data,
 * debitCardNoField2, batchNo and systemTrackingNumber, not in Intent extras.
 */
package com.rennemex.kdbib.mobile.ui.ty;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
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
import com.dornenex.pos.CardType;
import com.dornenex.pos.WaitCardType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.cylalix.lfmposlib.listener.GetTrackDataCipherListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.InputPinListener;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.dornenex.pos.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity for the whole reader flow. It is also the click listener for the header back button,
 * which leads to cancelOperate just like the back key.
 */
@SuppressWarnings("unused")
public class TYSwipAndPIN extends BasicActivity implements OnClickListener {

	/**
	 * PIN entry dialog built in enterPIN. Only its two buttons close it, and onDestroy drops the
	 * reference.
	 */
	private Dialog pwdEnterDialog;
	/**
	 * Reader picture in the header, chosen in setupView from AppContext.getTyTag().
	 */
	private ImageView showImg;
	/**
	 * Length in milliseconds of one pass of every animation here. It is also the delay between the
	 * alternating START_SWIP and START_INSERT messages, so the swipe and insert prompts swap every
	 * 2000 ms.
	 */
	private static final int DURATION = 2000;
	/** 标志-- 开始刷卡动画 **/
	private static final int START_SWIP = 1234;
	/** 标志-- 开始插卡动画 **/
	private static final int START_INSERT = 4321;
	/** 标志-- 停止插刷卡动画,开始输密码动画 **/
	private static final int STOP_SWIP_INSERT_ANIM = 54;
	/** 标志-- 停止所有动画 **/
	private static final int STOP_ALL_ANIM = 342;
	/** 标志-- 交互失败*/
	private static final int DEV_INTERACT_ERR = 2312;
	/**
	 * 标志-- 输密码
	 */
	protected static final int INPUT_PIN = 156;
	/**
	 * 标志-- 输密码后生成pinblock
	 */
	private static final int CREATE_PINBLOK = 234;
	/**
	 * 标志-- 用户取消操作
	 */
	private static final int DEV_INTERACT_CANCLE = 235;
	/**
	 * 校验失败
	 */
	private static final int CHECK_FAILED = 2;
	/** 校验成功 **/
	private static final int CHECK_SUCCESS = 3;

	/**
	 * 输密码失败
	 */
	private static final int PIN_FAILED = -200;

	/**
	 * Posted once a PIN block is stored in AppContext.pinBlock. The handler then either opens the
	 * payer screen for business type 81 or starts reading the batch and tracking numbers.
	 */
	private static final int PIN_SUCCESS = 200;
	/**
	 * 刷卡失败
	 */
	private static final int SWIP_FAILED = -100;

	/**
	 * Posted by the chip or contactless read once its checks pass. The handler then switches the
	 * titles and card labels to the PIN stage.
	 */
	private static final int SWIP_SUCCESS = 100;
	/** 界面标题控件 **/
	private TextView pageTitle;
	/**
	 * Main card number label. It shows the masked paying card after a read, or the stored credit
	 * card number for business type 51.
	 */
	private TextView cardNumber;
	/**
	 * Animated images: magneticCard for the swipe prompt, icCard for the insert prompt, and hand
	 * for the PIN prompt.
	 */
	private ImageView hand, magneticCard, icCard;
	/**
	 * Seconds from card detection to data read, formatted by Tools.df and passed to
	 * Tools.dataCount. onPause clears it.
	 */
	private String totalTime;
	/**
	 * Time in milliseconds when the reader reported a card. The success callbacks subtract it to
	 * get the read time, and onPause resets it to 0.
	 */
	private long startTime;
	/**
	 * Name of the CardType enum value reported by the reader. nextBusiness passes it to TYTrading
	 * as ICFlag for business type 92.
	 */
	private String mCardType = "";
	/**
	 * Data from the bean extra. It is read only for business type 81 and handed on to
	 * UIPayerActivity.
	 */
	private UIMoneyBean extra;
	/** 当前业务类型 **/
	private int currentBusinessType;
	/** 防止重复校验信用卡 **/
	private boolean isSending = false;

	/**
	 * Optional data from the infoForUpload extra, forwarded to TYCCPBTrading only when it is not
	 * null.
	 */
	private CreditInfoForUpLoad infoForUpload;
	/**
	 * code, resultCode and msg are filled from the server reply in checkCreditCard on a pool
	 * thread. The handler's CHECK_SUCCESS branch reads them later on the main thread.
	 */
	private String code;
	private String resultCode;
	private String msg;
	/**
	 * Tag passed with every statistics event recorded in this class.
	 */
	private static String TAG = "swing_err_ty";
	/**
	 * Prepended, together with an error description, to uMengValue each time an error is recorded.
	 */
	private String prefix = "ty";
	/**
	 * Statistics text built in onCreate from the customer number, serial, app version and device
	 * model. Each recorded error prepends to it, so the text grows with every error seen in this
	 * activity.
	 */
	private String uMengValue = "";

	/**
	 * Main-thread dispatcher for every step of the flow. Each message first calls
	 * Tools.closeDialog, which pairs with the Tools.showDialog call in onWaitingCardSucc.
	 * onDestroy sets this field to null, which is why the rescheduling branches test it before
	 * use.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			// The swipe and insert prompts take turns: START_SWIP plays the swipe once and queues
			// START_INSERT 2000 ms later, which queues START_SWIP in turn. The loop runs until
			// STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM removes the queued messages.
			case START_SWIP:
				startSwip(0);
				if (handler != null) {
					// Removing any queued copy first keeps a single loop running, even if
					// START_SWIP is posted while an earlier cycle is still pending.
					handler.removeMessages(START_INSERT);
					handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				}
				break;
			case START_INSERT:
				startINPUT();
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				}
				break;
			// Card data is in: both loop messages are removed and both card animations cleared,
			// then the looping hand animation for PIN entry starts.
			case STOP_SWIP_INSERT_ANIM:
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim();
				break;
			// Stops the prompt loop and every animation, the hand included. It is posted before
			// the screen closes or the PIN dialog opens.
			case STOP_ALL_ANIM:
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
			case DEV_INTERACT_ERR:
				// The 555 passed by commonErrorProcess for reader codes 3 and 36368 arrives here
				// and is handled as an operation timeout: the screen is cancelled and the timeout
				// notice is shown.
				if (msg.arg1 == 555) {
					cancelOperate();
					Tools.showNotify(TYSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
					return;
				}
				// Other interaction errors only show the text in obj, or an empty notice when obj
				// is null. The screen stays open.
				Tools.showNotify(TYSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				break;
			case SWIP_FAILED:
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				// These four reader codes are handled as a user cancel instead of being shown. For
				// example, code 21 runs cancelOperate, while code 40 would only show errMsg.
				if (msg.arg1 == 0x8e11 || msg.arg1 == 0x8e12 || msg.arg1 == 21
						|| msg.arg1 == 36352) {
					cancelOperate();
				} else {
					Tools.showNotify(TYSwipAndPIN.this, errMsg);
				}
				break;
			case SWIP_SUCCESS:
				// A successful chip read only updates the title and card labels here. PIN entry
				// itself starts from a separate INPUT_PIN or PIN_SUCCESS message posted by
				// onPBOCStartSuccess.
				chgeEnterPIN();
				break;
			case PIN_FAILED:
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				// Code 0x8e11 is handled like a user cancel. Any other PIN failure shows the code
				// and the message and then closes the screen.
				if (msg.arg1 == 0x8e11) {
					cancelOperate();
				} else {
					Tools.showNotify(TYSwipAndPIN.this, "input pin error:" + msg.arg1 + errorMsg);
					finish();
				}
				break;
			case PIN_SUCCESS:
				// Business type 81 skips the batch and tracking steps. It sets
				// AppContext.kkpinbloctype, passes the transfer bean to UIPayerActivity, and
				// resets the reader through Tools.resetDevice before finishing.
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(TYSwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					Tools.resetDevice(DevizeType.TY);
					finish();
				} else {
					A.i("AppContext.pinBlock 2=======================");
					// All other types go on to read the batch and tracking numbers from the
					// reader, a chain that ends in nextBusiness.
					readBatchNoSysNo();
				}
				break;
			case CHECK_FAILED:
				// Shown both when the server code is not 00 and when calling the server or parsing
				// its reply throws.
				Tools.showNotify(TYSwipAndPIN.this, "校验信用卡失败");
				finish();
				break;
			case CHECK_SUCCESS:
				// Reached only when the server code was 00; resultCode then decides the path. 00
				// continues to PIN entry (the dialog on TY633 devices, PIN_SUCCESS directly on
				// others); 01 and 02 show their notices and close; any other value posts nothing
				// and leaves the screen as it is.
				if ("00".equals(resultCode)) {
					if (TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
						enterPIN();
					} else {
						UIHelper.sendMsgToHandler(handler, TYSwipAndPIN.PIN_SUCCESS);
					}
				} else {
					if ("01".equals(resultCode)) {
						Tools.showNotify(TYSwipAndPIN.this, getString(R.string.t0_credit_not_support));
						finish();
					} else if ("02".equals(resultCode)) {
						Tools.showNotify(TYSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
						finish();
					}
				}
				break;
			case CREATE_PINBLOK:
				String pwd = (String) msg.obj;
				// An empty entry stores the all-F literal in AppContext.pinBlock. The reader is
				// still asked to encrypt the empty string, and a successful reply overwrites the
				// literal.
				if (TextUtils.isEmpty(pwd))
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
				getPinblock(pwd);
				break;
			case DEV_INTERACT_CANCLE:
				// Posted by the dialog's cancel text. This path closes the screen without the
				// navigation done in cancelOperate.
				finish();
				break;
			case INPUT_PIN:
				// Opens the in-app PIN dialog. It is posted for TY633 devices after a card read,
				// by registCallback and onPBOCStartSuccess.
				enterPIN();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for the whole reader interaction.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// setupView must run before the code below, because it sets currentBusinessType from the
		// Intent and binds the animated views that startSwip uses.
		setupView();

		TextView tips1 = (TextView) findViewById(R.id.tips1);
		TextView tips2 = (TextView) findViewById(R.id.tips2);
		TextView tips3 = (TextView) findViewById(R.id.tips3);
		View tips4 = findViewById(R.id.tips4);
		ImageView iv_swipe_anim = (ImageView) findViewById(R.id.iv_swipe_anim);
		View rlNormalPay = findViewById(R.id.rl_normal_pay);
		View rlQuickPay = findViewById(R.id.rl_quick_pay);
		// Quick pay swaps in its own layout with a frame animation and tips. The swipe and insert
		// views are animated below in both modes.
		if (AppContext.isQuickPay) {
			rlQuickPay.setVisibility(View.VISIBLE);
			rlNormalPay.setVisibility(View.GONE);
			iv_swipe_anim.setBackgroundResource(R.drawable.animation_swipe);
			AnimationDrawable animationDrawable = (AnimationDrawable) iv_swipe_anim.getBackground();
			animationDrawable.start();
			tips4.setVisibility(View.GONE);
			tips1.setText(R.string.tips1);
			tips2.setText(R.string.tips2);
			tips3.setText(R.string.tips3);
		} else {
			rlQuickPay.setVisibility(View.GONE);
			rlNormalPay.setVisibility(View.VISIBLE);
		}
		Tools.figureCount(this, "load_trade_swip_card");
		// Business type 61 and the flag value 12345 use the alternating swipe and insert loop.
		// Every other case plays the swipe with repeat count -1, which is Animation.INFINITE, so
		// it runs until cleared.
		if (currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			if ("12345".equals(getIntent().getStringExtra("flag"))) {
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			} else {
				startSwip(-1);
			}
		}
		// Built once here as the tail of every statistics text recorded by this screen.
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this)
				+ ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
				+ Build.VERSION.RELEASE;
		// Clears the card expiry left by an earlier transaction. Only the chip path in
		// onEMVProcessSucc sets it again.
		AppContext.validity = null;
		// Starts waiting for a card on a pool thread. The rest of the flow runs in reader
		// callbacks and handler messages.
		startBusiness();
	}

	@SuppressLint("NewApi")
	private void setupView() {
		// Devices tagged TYhestia711 or TY711 get their own reader picture; every other tag gets
		// the default one.
		showImg = (ImageView) findViewById(R.id.pos_icon);
		A.e("current---" + AppContext.getCurrDevizeType());
		if ("TYhestia711".equals(AppContext.getTyTag())
				|| "TY711".equals(AppContext.getTyTag())) {
			showImg.setBackgroundResource(R.drawable.ty711_face);
		} else {
			showImg.setBackgroundResource(R.drawable.ty_face);
		}
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		hand = (ImageView) findViewById(R.id.hand);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView smallLabel = (TextView) findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		Intent intent = getIntent();
		infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		A.i("infoForUpload------" + infoForUpload);

		// A missing businessType extra is treated as 21, the consume flow that nextBusiness sends
		// to TYTrading.
		currentBusinessType = intent.getIntExtra("businessType", 21);
		// Each business type sets its own labels, and types without a branch keep the layout's
		// defaults. Most branches show AppContext.amountForShow as the amount.
		if (currentBusinessType == 31) {
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21 || currentBusinessType == 92) {
			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) {
			smallLabel.setText(getString(R.string.balance_));
			// Balance queries show no amount, so the amount title and its value are removed from
			// the layout.
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			findViewById(R.id.amount_value).setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// With flag 12345 only a card number is read, so the amount block is hidden. Otherwise
			// the repayment details are shown: the credit card number, amountForShow and
			// ccpbAmountForShow from AppContext.
			if ("12345".equals(getIntent().getStringExtra("flag"))) {
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				TextView card_title = (TextView) findViewById(R.id.card_title1);
				card_title.setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpb_amount = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpb_amount.setVisibility(View.VISIBLE);
				ccpb_amount.setText(AppContext.ccpbAmountForShow);
			}
		} else if (currentBusinessType == 61) {
			// Type 61 shows AppContext.phonenumber in the amount row, AppContext.rcgAmountForShow
			// in the first card row, and AppContext.amountForShow in the second card row, which is
			// made visible here.
			smallLabel.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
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
			smallLabel.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 81) {
			// Type 81 needs the bean extra, because getAmount and getReceiverBankCard are read
			// from it straight away.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");

			TextView kk_card_No = (TextView) findViewById(R.id.card_kk_num);
			TextView kk_card_No1 = (TextView) findViewById(R.id.card_kk_num1);
			kk_card_No.setVisibility(View.VISIBLE);
			kk_card_No1.setVisibility(View.VISIBLE);
			kk_card_No1.setText(extra.getReceiverBankCard());
		}

	}

	/**
	 * 开始刷卡动画
	 */
	private void startSwip(int n) {
		// n is the repeat count: 0 plays one 2000 ms pass for the alternating loop, and -1 repeats
		// forever. The card slides horizontally from -0.9 to +1.0 of its own width while the
		// insert image is hidden.
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation swipAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.90f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.00f);
		swipAnim.setDuration(DURATION);
		swipAnim.setRepeatCount(n);
		swipAnim.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(swipAnim);
		// Hides the hand so that only the card moves during the card prompt.
		hand.setVisibility(View.GONE);
	}

	/**
	 * 开始插卡动画
	 */
	private void startINPUT() {
		// Hides the swipe card and slides the IC card left by half the display width in one 2000
		// ms pass. The handler's next START_SWIP switches back to the swipe.
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation insertAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.00f, Animation.ABSOLUTE,
				-AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		insertAnim.setDuration(DURATION);
		insertAnim.setRepeatCount(0);
		insertAnim.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(insertAnim);
	}

	/**
	 * 插刷卡动画结束，变成输密码动画
	 */
	private void changeToPWDAnim() {
		// Both card images are removed from the layout. The hand then moves by half its width and
		// 0.4 of its height, repeating until STOP_ALL_ANIM clears it.
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);

		hand.setVisibility(View.VISIBLE);
		TranslateAnimation swipAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.4f);
		swipAnim.setDuration(DURATION);
		swipAnim.setRepeatCount(-1);
		swipAnim.setRepeatMode(Animation.RESTART);
		hand.startAnimation(swipAnim);

	}

	private void startBusiness() {
		// Runs the wait-for-card request off the main thread. A thrown exception is recorded as
		// statistics and surfaces as DEV_INTERACT_ERR with code E38, which only shows a notice.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					uMengValue = prefix + "获得卡类型异常" + uMengValue;
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_get_cart_type_exc_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this),
							AppContext.event_get_cart_type_exc_id, uMengValue);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_exc_id,
							AppContext.event_machines_ty633_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
							AppContext.event_get_card_type_exc_id);
					// 版本
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
							AppContext.event_get_card_type_exc_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
				}
			}
		});
	}

	/**
	 * 请求刷卡
	 */
	private void ldRequestCard() {

		// Any magnetic or IC card is accepted. The tip shown on the reader depends on the flag and
		// the business type. The flag 12345 and balance queries (41) also set AppContext.amount to
		// twelve zeros before it is sent.
		WaitCardType wait = WaitCardType.MAGNETIC_IC_CARD;
		String tip = getString(R.string.consume);
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.amount = "000000000000";
			tip = getString(R.string.swip_card_for_cardno);
		} else if (currentBusinessType == 51) {
			tip = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			tip = getString(R.string.tool_sjcz_title);
		} else if (currentBusinessType == 31) {
			tip = getString(R.string.repeal_check);
		} else if (currentBusinessType == 41) {
			AppContext.amount = "000000000000";
			tip = getString(R.string.yecx_title);
		}
		// The reader answers through this listener. Error code 8005 closes the screen without
		// recording anything; other errors are recorded and routed through commonErrorProcess with
		// code E39; success continues with getPanAndTrack2.
		AppContext.lfMposApi.TYMposWaitingCard(wait, AppContext.amount, tip, 60, new WaitingCardListener() {

			@Override
			public void onError(int errorCode, String errMsg) {
				if (8005 == errorCode) {
					TYSwipAndPIN.this.finish();
				} else {
					uMengValue = prefix + "获取卡类型失败" + errorCode + "原因:" + errMsg + " " + uMengValue;
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this), AppContext.event_get_cart_type_err_id,
							uMengValue);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id,
							AppContext.event_machines_ty633_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
							AppContext.event_get_card_type_error_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
							AppContext.event_get_card_type_error_id);

					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E39#") + errorCode + "#" + errMsg);
				}
			}

			@Override
			public void onWaitingCardSucc(CardType arg0) {
				// This progress dialog stays up until the handler's next message calls
				// Tools.closeDialog.
				Tools.showDialog(TYSwipAndPIN.this);
				// Start point for the read time measured in the PAN, track and PBOC success
				// callbacks.
				startTime = System.currentTimeMillis();
				// A missing card type fails the swipe with code E40, so the flow does not continue
				// with an unknown type.
				if (arg0 == null || arg0.name() == null) {
					UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
					return;
				}
				// Stored globally because getPanAndTrack2, registCallback, getTrackData and
				// enterPIN all branch on AppContext.cardType.
				AppContext.cardType = arg0.name();

				mCardType = arg0.name();
				getPanAndTrack2();
			}
		});
	}

	/**
	 * 读签到批次号与流水号
	 */
	private void readBatchNoSysNo() {
		// Reads user data slot 0 from the reader, passing 6000. The reply must hold at least 12
		// characters: the first 6 are the batch number and the next 6 the tracking number. For
		// example, "000001000123" gives batch "000001" and tracking number "000123".
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {
						@Override
						public void onError(int errorCode, String errMsg) {

							uMengValue = prefix + "读取批次流水错误" + errorCode + "原因:" + errMsg + " " + uMengValue;
							Tools.dataCount(TYSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
							Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this),
									AppContext.event_get_batch_serial_no_err_id, uMengValue);
							Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id,
									AppContext.event_get_batch_number_error_id, AppContext.event_machines_ty633_id);
							Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
									AppContext.event_get_batch_number_error_id);
							Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
									AppContext.event_get_batch_number_error_id);

							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + errorCode
									+ "#" + errMsg);
						}

						@Override
						public void onGetUserDataSucc(String data) {
							AppContext.batchNo = data.substring(0, 6);
							AppContext.systemTrackingNumber = data.substring(6, 12);
							// The flow continues only on success. A reader error posts
							// DEV_INTERACT_ERR with E46, which shows a notice and advances
							// nothing.
							updateSysNoToPOS();
						}
					}, 6000);
				} catch (Exception e) {
					// A thrown exception is recorded the same way and reported as E64.
					uMengValue = prefix + "读取批次流水错误 " + uMengValue;
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this),
							AppContext.event_get_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_get_batch_number_error_id, AppContext.event_machines_ty633_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
							AppContext.event_get_batch_number_error_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
							AppContext.event_get_batch_number_error_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
				}
			}
		});

	}

	/** 将POS上面的流水号+1后写回POS. **/
	private void updateSysNoToPOS() {
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Increments the tracking number read from the reader. For example, "000123"
					// parses to 123, becomes 124, and is formatted back by
					// Tools.formatSystemTrackingNo. A non-numeric value throws and is reported as
					// E65.
					int tmp = Integer.parseInt(AppContext.systemTrackingNumber);
					tmp = tmp + 1;
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(tmp);
					// Writes the incremented number to user data slot 1 and keeps it in
					// AppContext. Only a successful write reaches nextBusiness.
					AppContext.lfMposApi.TYMposSetUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener() {
						@Override
						public void onError(int errorCode, String errMsg) {
							uMengValue = prefix + "注入批次流水错误" + errorCode + "原因:" + errMsg + " " + uMengValue;
							Tools.dataCount(TYSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
							Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this),
									AppContext.event_inject_batch_serial_no_err_id, uMengValue);
							Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id,
									AppContext.event_update_batch_number_error_id, AppContext.event_machines_ty633_id);
							Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
									AppContext.event_update_batch_number_error_id);
							Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
									AppContext.event_update_batch_number_error_id);
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + errorCode
									+ "#" + errMsg);
						}

						@Override
						public void onSetUserDataSucc() {
							nextBusiness();
						}
					}, 6000);
				} catch (Exception e) {
					uMengValue = prefix + "注入批次流水异常" + uMengValue;
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this),
							AppContext.event_inject_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_update_batch_number_error_id, AppContext.event_machines_ty633_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
							AppContext.event_update_batch_number_error_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
							AppContext.event_update_batch_number_error_id);

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
				}
			}
		});
	}

	/**
	 * 下一个业务
	 */
	private void nextBusiness() {
		// Opens the follow-on screen for the business type. 21 and 92 go to TYTrading, with 92
		// also passing the card type name and its type; 41 goes to TYBalanceQuery, 51 to
		// TYCCPBTrading with the upload info, and 71 to TYKcTrading. Other types open nothing and
		// only close this screen.
		if (currentBusinessType == 21) {
			startActivity(new Intent(TYSwipAndPIN.this, TYTrading.class));// 消费
		} else if (currentBusinessType == 92) {
			Intent intent = new Intent(this, TYTrading.class);// 消费
			intent.putExtra("ICFlag", mCardType);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(TYSwipAndPIN.this, TYBalanceQuery.class));// 余额查询
		} else if (currentBusinessType == 51) {
			Intent intent = new Intent(this, TYCCPBTrading.class);// 贷记卡还款
			if (infoForUpload != null) {
				intent.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(intent);
		} else if (currentBusinessType == 71) {
			Intent intent = new Intent(this, TYKcTrading.class);
			startActivity(intent);
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		// Devices other than TY633 are told to confirm the trade on the reader here; TY633 devices
		// skip this call.
		if (!TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
			AppContext.lfMposApi.TYMposConfirmTrade();
		}
		// Finishing leads to onDestroy, which sends TYMposCancelTrade to the reader.
		finish();
	}

	private void getPanAndTrack2() {
		// With flag 12345 only the plain card number is wanted. It is stored as
		// AppContext.creditCardNoField48 with a masked copy for display, and the screen closes
		// with no PIN or trade steps.
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {
				@Override
				public void onError(int errorCode, String errMsg) {
					uMengValue = prefix + "获得磁条卡卡号错误" + errorCode + errMsg + " " + uMengValue;
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this),
							AppContext.event_get_magnetic_card_no_err_id, uMengValue);
					A.e("getPANPlain:" + errorCode + ",errMsg:" + errMsg);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id,
							AppContext.event_machines_ty633_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
							AppContext.event_get_card_no_error_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
							AppContext.event_get_card_no_error_id);
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E421#") + errorCode + "#" + errMsg);
				}

				@Override
				public void onGetPANSucc(String arg0) {
					// Read time in seconds; for example, 2350 ms elapsed gives 2.35 before
					// Tools.df formats it.
					totalTime = Tools.df.format(((System.currentTimeMillis() - startTime) / 1000.0));
					Tools.dataCount(TYSwipAndPIN.this, "time_read_card_count1", "TY633_swing_card_magnetic_time", totalTime);

					AppContext.creditCardNoField48 = arg0;
					// 用于界面显示
					AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
					A.i("卡号===========" + AppContext.creditCardNoForShow);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					finish();
				}
			});
		} else {
			// Magnetic cards are refused in quick pay mode with a notice. runOnUiThread posts the
			// notice, the animation stop and the finish to the main thread.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// 快捷支付时刷磁条卡处理
				if (AppContext.isQuickPay) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Tools.showNotify(getBaseContext(), getString(R.string.cloud_error1));
							UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
							finish();
						}
					});
					return;
				}
				// Outside quick pay, the card number and track data are requested before
				// registCallback decides how the PIN is obtained.
				getTrackData();
				Tools.dataCount(this, "success_rate", "read_suc", "磁条卡");
			}
			registCallback();
		}

	}

	/**
	 * 注册各种交互事件回调
	 */
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {

		// For magnetic cards, business type 92 first validates the card with the server. Other
		// types open the PIN dialog on TY633 devices. On other devices nothing is posted here, and
		// only onGetMposTrackDataCipherSucc in getTrackData moves the flow on with PIN_SUCCESS.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if (currentBusinessType == 92) {
				checkCreditCard(AppContext.debitCardNoField2);
			} else {
				if (TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
					UIHelper.sendMsgToHandler(handler, INPUT_PIN);
				}
			}
		} else if ("IC_CARD".equals(AppContext.cardType) || "NON_CONTACT_CARD".equals(AppContext.cardType)) {
			// IC and contactless cards run a PBOC session with forced online processing. It uses
			// the authorised amount from AppContext.amount and a zero other amount, and no card
			// kind is forbidden.
			StartPBOCParam param = new StartPBOCParam();
			param.setAuthorizedAmount(AppContext.amount); // 交易金额
			param.setForbidContactCard(false);
			param.setForbidContactlessCard(false);
			param.setForbidMagicCard(false);
			param.setForceOnline(true);// 强制联机
			param.setOtherAmount("000000000000");
			// Date and time come from one yyMMddHHmmss stamp, so they always belong to the same
			// moment. The first 6 characters become the date and the last 6 the time.
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
			String strDatetime = format.format(new Date());// Date()为获取当前系统时间
			param.setDate(strDatetime.substring(0, 6));
			param.setTime(strDatetime.substring(6, 12));
			// Sets the transaction type byte: 0x20 for revocation (31), 0x30 for balance query
			// (41), and 0x00 for every other type.
			if (currentBusinessType == 31) {// 撤销
				param.setTransactionType((byte) 0x20);
			} else if (currentBusinessType == 41) {// 余额查询交易
				param.setTransactionType((byte) 0x30);
			} else {
				param.setTransactionType((byte) 0x00);
			}
			AppContext.lfMposApi.TYMposStartPBOC(param, new EMVProcessListener() {
				@Override
				public void onError(int errorCode, String errMsg) {
					uMengValue = prefix + "开始PBOC错误" + errorCode + errMsg + " " + uMengValue;
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this), AppContext.event_start_pboc_err_id,
							uMengValue);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_open_pboc_error_id,
							AppContext.event_machines_ty633_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
							AppContext.event_open_pboc_error_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
							AppContext.event_open_pboc_error_id);
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E42#") + errorCode + "#" + errMsg);
				}

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult arg0) {
					Tools.dataCount(TYSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");
					// 读二磁道带D，需要转换成=
					String track2 = arg0.getTrack2().toUpperCase().replace("D", "=");
					int i = track2.indexOf("F");
					if (i != -1) {
						track2 = track2.substring(0, i);
					}
					AppContext.track2Data = track2;
					// The 4 characters after = are kept as the expiry and the characters before =
					// as the card number. For the example above, validity is "2512" and the number
					// is "1234567890123456".
					int index = track2.indexOf("=");
					AppContext.validity = track2.substring(index + 1, index + 5);
					AppContext.panSerial = arg0.getPanSerial();
					AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
					boolean con = true;

					// 撤销时，如果卡号后四位和之前交易卡号后四位不同，则提示重新刷卡。
					if (currentBusinessType == 31) {
						// Compares the last four characters of the new card number with those of
						// the stored display number, so that string must end in the real last four
						// digits. On a mismatch, con stays false and SWIP_SUCCESS is never posted.
						String py = AppContext.debitCardNoField2;
						int py_length = py.length();
						py = py.substring(py_length - 4, py_length);

						String py2 = AppContext.debitCardNoForShow;
						int py2_length = py2.length();
						py2 = py2.substring(py2_length - 4, py2_length);
						if (!py.equals(py2)) {
							Tools.showNotify(TYSwipAndPIN.this, getString(R.string.plz_swipe_err));
							Tools.closeDialog();
							con = false;
							cancelOperate();
						} else {
							// The display number is replaced by the masked new card only on a
							// match.
							AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
						}
					} else {
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					}
					if (con) {

						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
					}
				}
			}, new PBOCStartListener() {
				@Override
				public void onError(int errorCode, String errMsg) {
					// Codes 8005 and 12803 close the screen with no notice and nothing recorded.
					// All other codes are recorded and go through commonErrorProcess with E43.
					if (errorCode == 8005 || errorCode == 12803) {
						TYSwipAndPIN.this.finish();
					} else {
						uMengValue = prefix + "PBOC错误" + errorCode + errMsg + " " + uMengValue;
						Tools.dataCount(TYSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
						Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this),
								AppContext.event_pboc_listener_err_id, uMengValue);
						Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_pboc_error_id,
								AppContext.event_machines_ty633_id);
						Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
								AppContext.event_pboc_error_id);
						Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
								AppContext.event_pboc_error_id);
						commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E43#") + errorCode);
					}
				}

				@Override
				public void onPBOCStartSuccess(StartPBOCResult arg0) {
					totalTime = Tools.df.format(((System.currentTimeMillis() - startTime) / 1000.0));
					Tools.dataCount(TYSwipAndPIN.this, "time_read_card_count1", "TY633_swing_card_ic_time", totalTime);

					// Chip data is kept as hex in AppContext.field55. The TLV map built from it
					// supplies tag 9F10 for the check below.
					AppContext.field55 = ISO8583Utile.bytesToHexString(arg0.getICCardData());
					String tempValue = TlvTools.builderTlvMap(AppContext.field55).get("9F10").getValue();
					// When the 9F10 value is longer than 20 characters, the two characters at
					// positions 18 and 19 are compared with "07". Quick pay requires "07" and
					// normal pay rejects it, each with its own notice and a finish. Shorter values
					// skip the check.
					if (tempValue.length() > 20) {
						String iccData = tempValue.substring(18, 20);
						if (AppContext.isQuickPay && !"07".equals(iccData)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Tools.showNotify(getBaseContext(), getString(R.string.cloud_error1));
									UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
									finish();
								}
							});
							return;
						} else if (!AppContext.isQuickPay && "07".equals(iccData)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Tools.showNotify(getBaseContext(), getString(R.string.cloud_error2));
									UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
									finish();
								}
							});
							return;
						}
					}
					// Business type 92 checks the card with the server first. Devices other than
					// TY633 take the PIN block straight from the PBOC result, while TY633 devices
					// ask for the PIN later in the dialog.
					if (currentBusinessType == 92) {
						if (!TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
							AppContext.pinBlock = ISO8583Utile.bytesToHexString(arg0.getPwdData());
						}
						checkCreditCard(AppContext.debitCardNoField2);
					} else {
						if (TextUtils.equals("TY633", AppContext.getUserDevizeType())) {
							UIHelper.sendMsgToHandler(handler, INPUT_PIN);
						} else {
							AppContext.pinBlock = ISO8583Utile.bytesToHexString(arg0.getPwdData());
							UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
						}
					}
				}
			});
		}

	}

	private void getPinblock(String pwd) {
		// Asks the reader to encrypt the typed PIN. On success, the hex block is stored,
		// getTrackData refreshes the card number (and the track data for magnetic cards), and
		// PIN_SUCCESS is posted. A null block is reported as swipe failure E972. A reader error
		// posts PIN_FAILED with the reader's code and message.
		AppContext.lfMposApi.TYMposGetEncPinblock(pwd, new GetEncPinblockListener() {
			@Override
			public void onError(int errorCode, String errMsg) {
				uMengValue = prefix + "获得pinblock错误" + errorCode + errMsg + " " + uMengValue;
				Tools.dataCount(TYSwipAndPIN.this, AppContext.event_get_pinblock_err_id, TAG, uMengValue);
				Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_pinblock_err_id,
						AppContext.event_machines_ty633_id);
				Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
						AppContext.event_get_pinblock_err_id);
				Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
						AppContext.event_get_pinblock_err_id);
				Tools.figureCount(TYSwipAndPIN.this, Tools.getUmengAppCode(TYSwipAndPIN.this), AppContext.event_machines_ty633_id,
						AppContext.event_get_pinblock_error_id);
				UIHelper.sendMsgToHandler(handler, PIN_FAILED, errorCode, errMsg);
			}

			@Override
			public void GetEncPinblockSucc(byte[] arg0) {
				if (arg0 != null) {
					AppContext.pinBlock = ISO8583Utile.bytesToHexString(arg0);
					getTrackData();
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				} else {
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_statistic_other_id, AppContext.event_pinblock_null_id,
							"PIN Block is null#E972");
					UIHelper.sendMsgToHandler(handler, SWIP_FAILED, "PIN Block is null#E972");
				}
			}
		});
	}

	/**
	 * 获取二磁道密文
	 */
	private void getTrackData() {

		// getPan runs for every card type, but only magnetic cards also request encrypted track
		// data. Errors in both calls are only recorded; no handler message is posted.
		getPan();
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			AppContext.lfMposApi.TYMposGetTrackDataCipher(new GetTrackDataCipherListener() {
				@Override
				public void onError(int errorCode, String errMsg) {
					uMengValue = prefix + "磁条卡获得二磁道错误" + errorCode + errMsg + " " + uMengValue;
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this), AppContext.event_get_two_track_err_id,
							uMengValue);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_4_id, AppContext.event_second_track_id,
							AppContext.event_machines_ty633_id);
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
							AppContext.event_second_track_id);
					// 版本
					Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
							AppContext.event_second_track_id);
				}

				@Override
				public void onGetTrackDataCipherSucc(String arg0, String tmp2, String arg2, String arg3) {
					totalTime = Tools.df.format(((System.currentTimeMillis() - startTime) / 1000.0));
					Tools.dataCount(TYSwipAndPIN.this, "time_read_card_count1", "TY633_swing_card_magnetic_time", totalTime);
					String track2 = tmp2.toUpperCase().replace("D", "=");
					int i = track2.indexOf("F");
					if (i != -1) {
						track2 = track2.substring(0, i);
					}
					AppContext.track2Data = track2;
				}

				@Override
				public void onGetMposTrackDataCipherSucc(String arg0, String tmp2, String arg2, String arg3, String pinblock) {
					totalTime = Tools.df.format(((System.currentTimeMillis() - startTime) / 1000.0));
					Tools.dataCount(TYSwipAndPIN.this, "time_read_card_count1", "TY633_swing_card_magnetic_time", totalTime);
					String track2 = tmp2.toUpperCase().replace("D", "=");
					int i = track2.indexOf("F");
					if (i != -1) {
						track2 = track2.substring(0, i);
					}
					AppContext.track2Data = track2;
					AppContext.pinBlock = pinblock;
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}
			});
		}

	}

	/**
	 * 获取卡号
	 */
	private void getPan() {
		// Stores the plain card number and its masked copy. On error only statistics are recorded,
		// so the previous AppContext values stay in place.
		AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {
			@Override
			public void onError(int errorCode, String errMsg) {
				uMengValue = prefix + "磁条卡获得卡号错误" + errorCode + errMsg + " " + uMengValue;
				Tools.dataCount(TYSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
				Tools.dataCount(TYSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(TYSwipAndPIN.this, Tools.getUmengAppVersion(TYSwipAndPIN.this),
						AppContext.event_get_magnetic_card_no_err_id, uMengValue);
				Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_step_4_id, AppContext.event_get_card_no_error_id,
						AppContext.event_machines_ty633_id);
				Tools.figureCount(TYSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_ty633_id,
						AppContext.event_get_card_no_error_id);
				Tools.figureCount(TYSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(TYSwipAndPIN.this),
						AppContext.event_get_card_no_error_id);
			}

			@Override
			public void onGetPANSucc(String arg0) {
				AppContext.debitCardNoField2 = arg0;
				AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
			}
		});
	}

	private void chgeEnterPIN() {
		// Runs on the main thread from SWIP_SUCCESS. It switches the animations to the PIN prompt
		// and shows the masked card number in a slot that depends on the business type: 51 and 61
		// use extra rows, and the others use the main card number label.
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
			TextView ext_data_title = (TextView) findViewById(R.id.ext_data_title);
			ext_data_title.setVisibility(View.VISIBLE);
			ext_data_title.setText(R.string.sjcz_bankcardno_title);
			TextView ext_data = (TextView) findViewById(R.id.ext_data);
			ext_data.setVisibility(View.VISIBLE);
			ext_data.setText(AppContext.debitCardNoForShow);
		} else {
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}

	/** 磁条卡输入密码 */
	private void enterPINforMagneticCard() {
		// Asks the reader itself to collect the PIN for AppContext.debitCardNoField2 and
		// AppContext.amount, with 96 as the timeout. Any error closes the screen; success stores
		// the hex block and posts PIN_SUCCESS.
		InputPinParameter param = new InputPinParameter();

		param.setCardNO(AppContext.debitCardNoField2);
		param.setTimeout(96);
		param.setAmount(AppContext.amount);
		AppContext.lfMposApi.TYMposInputPin(param, new InputPinListener() {
			@Override
			public void onError(int arg0, String arg1) {
				TYSwipAndPIN.this.finish();
			}

			@Override
			public void onInputPinSucc(byte[] arg0) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(arg0);
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}

	/**
	 * 用户主动取消
	 */
	private void cancelOperate() {
		// Shared by the back key, the header back button, and the handler's cancel and timeout
		// cases.
		Tools.showNotify(this, getString(R.string.user_cancle));
		// Unless the Intent flags equal 12345, types 21, 92 and 41 return to their starting
		// screens: ConsumeScreen, UIRzSwipCardOne, and UINavi on its main page. The other types
		// only close this screen.
		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 21)
				startActivity(new Intent(TYSwipAndPIN.this, ConsumeScreen.class));
			else if (currentBusinessType == 92) {
				startActivity(new Intent(TYSwipAndPIN.this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(new Intent(TYSwipAndPIN.this, UINavi.class));
			} else if (currentBusinessType == 51) {
			} else if (currentBusinessType == 61) {
			} else if (currentBusinessType == 71) {
			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only the header back button is handled; it cancels the same way as the back key.
		switch (v.getId()) {
		case R.id.main_head_back:
			cancelOperate();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		switch (keyCode) {
		// Back cancels through cancelOperate and is consumed, so the default back handling never
		// runs.
		case KeyEvent.KEYCODE_BACK:
			cancelOperate();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Nulling the handler makes its own rescheduling checks skip. TYMposCancelTrade is sent to
		// the reader on every destroy, including after a completed flow.
		handler = null;
		pwdEnterDialog = null;
		AppContext.lfMposApi.TYMposCancelTrade();
		super.onDestroy();
	}

	/**
	 * 通用的错误处理
	 */
	private void commonErrorProcess(int errorCode, String errMsg) {
		// Maps reader error codes to handler messages. Codes 12 and 18 post nothing; 3 and 36368
		// post DEV_INTERACT_ERR with 555 for timeout handling; any other code posts SWIP_FAILED
		// carrying the code and message. For example, code 36352 becomes SWIP_FAILED, which the
		// handler then treats as a cancel.
		if (errorCode != 12 && errorCode != 18) {
			if (errorCode != 3 && errorCode != 36368) {
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errMsg);
			} else {
				// 按操作超时处理
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
			}
		}
	}

	private void closeDevice() {
		// Closes the reader connection from a pool thread. Both outcomes are only logged.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int errorCode, String errMsg) {
						A.i("+++++++++++++++++onError");
					}

					@Override
					public void closeSucc() {
						A.i("+++++++++++++++++closeSucc");
					}
				});
			}
		});
	}

	private void enterPIN() {
		// Stops all animations, then builds the in-app PIN dialog. The dialog shows the amount and
		// the masked card number, with labels that depend on the business type.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		final LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.input_pwd_layout, null);
		TextView amount_title32 = (TextView) view.findViewById(R.id.amount_title32);
		TextView amount_value32 = (TextView) view.findViewById(R.id.amount_value32);
		amount_value32.setText(AppContext.amountForShow);
		TextView card_number132 = (TextView) view.findViewById(R.id.card_number132);
		TextView card_title132 = (TextView) view.findViewById(R.id.card_title132);
		card_number132.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
		final EditText pwd = (EditText) view.findViewById(R.id.input_pwd_32);
		// For business type 51, the top row shows the credit card and a second row the paying
		// card. Magnetic cards show a freshly masked debitCardNoField2 rather than the stored
		// display value.
		if (currentBusinessType == 51) {

			card_title132.setText(R.string.ccpb_card_title);
			card_number132.setText(AppContext.creditCardNoForShow);
			TextView card_title32 = (TextView) view.findViewById(R.id.card_title32);
			card_title32.setVisibility(View.VISIBLE);
			card_title32.setText(R.string.card_no_title);
			TextView card_number32 = (TextView) view.findViewById(R.id.card_number32);
			card_number32.setVisibility(View.VISIBLE);
			card_number32.setText(AppContext.debitCardNoForShow);
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				card_number32.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
			}
		} else if (currentBusinessType == 61) {
			// The type 61 rows are filled in but kept hidden.
			TextView ext_data_title32 = (TextView) view.findViewById(R.id.ext_data_title32);
			ext_data_title32.setVisibility(View.GONE);
			ext_data_title32.setText(R.string.sjcz_bankcardno_title);
			TextView ext_data32 = (TextView) view.findViewById(R.id.ext_data32);
			ext_data32.setVisibility(View.GONE);
			ext_data32.setText(AppContext.debitCardNoForShow);
		}

		String headText = getString(R.string.consume);
		if (currentBusinessType == 41) {
			// Balance queries set the shared display amount to 0.00 and hide the amount rows.
			AppContext.amountForShow = "0.00";
			amount_value32.setVisibility(View.GONE);
			amount_title32.setVisibility(View.GONE);
			headText = getString(R.string.yecx_title);
		} else if (currentBusinessType == 31) {
			headText = getString(R.string.repeal_check);
		} else if (currentBusinessType == 51) {
			headText = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			headText = getString(R.string.tool_sjcz_title);
		}

		((TextView) view.findViewById(R.id.main_head_title)).setText(headText);
		ImageView ivBack = (ImageView) view.findViewById(R.id.main_head_back);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setImageResource(R.drawable.app_icon_small);
		TextView tvCancel = (TextView) view.findViewById(R.id.main_head_right_text);
		tvCancel.setVisibility(View.VISIBLE);
		tvCancel.setText(getString(R.string.btn_cancel));
		tvCancel.setTextColor(Color.BLACK);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel posts DEV_INTERACT_CANCLE, which only finishes the screen, and then
				// dismisses the dialog.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
			}
		});

		((Button) view.findViewById(R.id.pwd_ok_btn_14)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK sends the typed text, which may be empty, to CREATE_PINBLOK. The dialog field
				// is assigned below before either button can be pressed.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
				if (pwdEnterDialog.isShowing())
					pwdEnterDialog.dismiss();
			}
		});
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(view);

		// Back and touches outside cannot dismiss the dialog, so only its two buttons close it.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
		Tools.figureCount(this, "load_trade_input_password");
	}

	private void checkCreditCard(final String creditCard) {
		// isSending is set before the request and is not cleared anywhere in this class. Only the
		// first call in an activity instance sends a request; later calls do nothing.
		if (!isSending) {
			isSending = true;
			AppContext.mPool.execute(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cardNo", AppContext.debitCardNoField2);
					A.i("cardNo" + "------------------->");
					try {
						// Posts to the validCreditAndBank endpoint on a pool thread and parses the
						// JSON reply. Code 00 leads to CHECK_SUCCESS, which then reads resultCode;
						// any other code, or any exception, leads to CHECK_FAILED.
						String result = Caller.doPost1(map, "", "Android",
								A.LEFU_CUSTOMERAPP + "validCreditAndBank");
						JSONObject object = new JSONObject(result);
						code = object.optString("code");
						resultCode = object.optString("resultCode");
						msg = object.optString("msg");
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
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the read-time measurement when the screen loses focus.
		startTime = 0;
		totalTime = "";
	}

}
