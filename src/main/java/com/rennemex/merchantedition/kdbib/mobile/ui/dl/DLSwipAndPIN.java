/*
 * Drives one card payment step on a card-reader device: it waits for a card, reads its number and
 * track data, collects a PIN, then hands off to the screen for the chosen business type. Device
 * calls go through AppContext.dlController, and each listener posts a message to the handler,
 * which then updates views and starts the next step. A magnetic card goes through getPan, then
 * handle_m, then enterPIN. An IC card goes through startPBOC, whose two listeners fill field 55
 * and the track data. After the PIN, the batch and tracking numbers are read from the device, the
 * tracking number is increased and written back, and then nextBusiness runs. Results are shared
 * with other screens only through static AppContext fields.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 刷卡、输密码页面
 */
public class DLSwipAndPIN extends Activity implements View.OnClickListener {
	
	/**
	 * Sent by getPan once the PAN of a magnetic card is read, so that handle_m then fetches the
	 * plain track data. HANDLE_MAGNETIC_GETTRACKDATAPLAIN starts the card wait again through
	 * ldRequestCard.
	 */
	protected static final int HANDLE_MAGNETIC_CARD = 157; // 处理刷卡
	protected static final int HANDLE_MAGNETIC_GETTRACKDATAPLAIN = 158; // 处理刷卡
	
	/**
	 * START_SWIP and START_INSERT take turns: each case plays its own animation and schedules the
	 * other after DURATION. The two pictures keep swapping until STOP_SWIP_INSERT_ANIM or
	 * STOP_ALL_ANIM removes both pending messages.
	 */
	private static final int START_SWIP = 1234; // 开始刷卡动画
	private static final int START_INSERT = 4321; // 开始插卡
	private static final int SWIP_SUCCESS = 100; // 刷卡成功
	/**
	 * INPUT_PIN opens the PIN dialog. CREATE_PINBLOK turns the typed text into
	 * AppContext.pinBlock. PIN_SUCCESS moves on to the batch and tracking number step or to the
	 * transfer screen.
	 */
	private static final int INPUT_PIN = 156; // 开始输密码
	private static final int CREATE_PINBLOK = 234; // 计算PINBLOCK
	private static final int PIN_SUCCESS = 200; // 输密码成功
	private static final int PIN_FAILED = -200; // 输密码不成功
	/**
	 * A DEV_INTERACT_ERR message with arg1 555 comes from commonErrorProcess for the abort and
	 * timeout codes. It cancels the operation instead of only showing the text.
	 */
	private static final int DEV_INTERACT_ERR = 2312; // 设备报错
	private static final int DEV_INTERACT_CANCLE = 235; // 设备取消
	private static final int SWIP_FAILED = -100; // 刷卡失败
	private static final int STOP_SWIP_INSERT_ANIM = 54; // 停止刷卡插卡动画
	private static final int STOP_ALL_ANIM = 342; // 停止所有动画

	/**
	 * Used as the length of all three animations and as the delay between the swipe and insert
	 * pictures.
	 */
	private static final int DURATION = 2000; // 动画播放时间
	private ImageView magneticCard;
	private ImageView icCard;
	private ImageView hand;
	private TextView cardNumber;
	private TextView pageTitle;
	/**
	 * Read once in setupView from the "businessType" extra, default 21. Nearly every method
	 * branches on it; this class tests the values 21, 31, 41, 51, 61, 71, 81 and 93.
	 */
	private int currentBusinessType; // 当前业务类型
	/**
	 * Built fresh on each enterPIN call. Its OK and cancel buttons dismiss it after posting their
	 * message.
	 */
	private Dialog pwdEnterDialog;
	/**
	 * Set only when the business type is 81. PIN_SUCCESS passes it on to UIPayerActivity.
	 */
	private UIMoneyBean extra;
	/**
	 * Device listeners post here instead of touching views. The Handler is created with the
	 * activity, so this code runs on the main thread, and a step that posts a message runs its
	 * follow-up later in a separate dispatch.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Stays empty when a message carries no text, so a toast is never given null.
			String obj = "";
			switch (msg.what) {
			case START_SWIP:
				// Repeat count 0, so the swipe picture moves once per turn before START_INSERT
				// takes over.
				startSwip(0);
				handler.removeMessages(START_INSERT);
				handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				break;
			case START_INSERT:
				startINPUT();
				handler.removeMessages(START_SWIP);
				handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				break;
			case DEV_INTERACT_ERR:
				// 555 is only set by commonErrorProcess, for error codes 0x0003 and 0x8E10.
				if (msg.arg1 == 555) { // 操作超时
					cancelOperate();
					obj = getString(
							R.string.error_operator_timeout,
							getString(R.string.error_cancel_trade_tips));
					MeTools.showToast(DLSwipAndPIN.this, obj);
				} else {
					// Device errors from readBatchNoSysNo and updateSysNoToPOS arrive here with
					// the device error code already appended to the text.
					obj = msg.obj == null ? "" : (String) msg.obj;
					MeTools.showToast(DLSwipAndPIN.this, obj);
				}
				break;
			case SWIP_SUCCESS:
				chgeEnterPIN(); // 切换到输入密码动画
				break;
			case STOP_SWIP_INSERT_ANIM:
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim(); // 手指动画
				break;
			case STOP_ALL_ANIM: // 停止所有动画
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
			case SWIP_FAILED:
				if (msg.obj == null) {
					obj = "";
				} else {
					obj = (String) msg.obj;
				}
				// For arg1 equal to 36369, 36370, 21 or 36352, the operation is cancelled and the
				// user is sent back. Any other code only shows the message, and the screen stays
				// open.
				if (msg.arg1 != 36369 && msg.arg1 != 36370 && msg.arg1 != 21
						&& msg.arg1 != 36352) {
					MeTools.showToast(DLSwipAndPIN.this, obj );
				} else {
					cancelOperate();
				}
				break;
			case INPUT_PIN: // 开始输密码
				enterPIN();
				break;
			case HANDLE_MAGNETIC_CARD: // 刷卡成功后输密码
				handle_m();
				break;
			case HANDLE_MAGNETIC_GETTRACKDATAPLAIN: // 重新等待刷卡
				ldRequestCard();
				break;
			case PIN_SUCCESS:
				// 转账时不读写pos机中的流水号
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(DLSwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					MeTools.resetDevice(MeDevizeType.IC);
					finish();
				} else {
					MeA.i("AppContext.pinBlock 2=======================:"
							+ (AppContext.pinBlock == null ? "null" : "***"));
					readBatchNoSysNo(); // 读取批次号、流水号
				}
				break;
			case CREATE_PINBLOK:
				// The password arrives as msg.obj from the OK button in enterPIN and may be an
				// empty string.
				MeTools.showDialog(DLSwipAndPIN.this);
				String strPassword = (String) msg.obj;
				// An empty password is sent as a pinblock of 16 'F' characters and skips the device
				// encryption; the flow continues through PIN_SUCCESS like an entered password.
				if (TextUtils.isEmpty(strPassword)) {
					// 没输入密码时
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				} else {
					getPinblock(strPassword);
				}
				break;
			case PIN_FAILED:
				if (msg.obj == null) {
					obj = "";
				} else {
					obj = (String) msg.obj;
				}
				// Only arg1 36369 cancels. Every other value shows the code and the text in one
				// toast.
				if (msg.arg1 == 36369) {
					cancelOperate();
				} else {
					MeTools.showToast(DLSwipAndPIN.this, "input pin error:"+ msg.arg1 + obj);
				}
				break;
			// Posted by the cancel text in the PIN dialog; it closes the screen without
			// cancelOperate's navigation.
			case DEV_INTERACT_CANCLE:
				finish();
				break;
			default:
				break;
			}
		}
	};
	private long temp1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the device waits for a card or a PIN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me_ldswipcard_layout);
		// setupView must run before the branch below, because it sets currentBusinessType.
		setupView();
		// For type 61 without flag 12345, startSwip(-1) loops the swipe picture forever and never
		// starts switching to the insert picture.
		if (currentBusinessType != 61) { 
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			if (12345 == getIntent().getFlags()) {
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			} else {
				startSwip(-1);
			}
		}
		// Cleared before each new card. Only the IC path sets it again, from the track 2 data.
		AppContext.validity = null;
		// 等待刷卡
		ldRequestCard();
	}

	private void setupView() {
		ImageView posIcon = (ImageView) findViewById(R.id.pos_icon); // 设备图标
		posIcon.setImageResource(R.drawable.p27_face);
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		hand = (ImageView) findViewById(R.id.hand);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView smallTitle = (TextView) findViewById(R.id.small_label);
		smallTitle.setVisibility(View.VISIBLE);
		TextView cardAmount = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);
		View headBack = findViewById(R.id.main_head_back);
		headBack.setVisibility(View.VISIBLE);
		headBack.setOnClickListener(this);
		// When the intent has no "businessType", the screen acts as type 21.
		currentBusinessType = getIntent().getIntExtra("businessType", 21);
		if (currentBusinessType == 31) { // 撤消
			smallTitle.setText(getString(R.string.repeal_));
			cardAmount.setText(getString(R.string.repeal_amount));
			TextView tv = (TextView) findViewById(R.id.amount_value);
			tv.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21) { // 消费
			smallTitle.setText(getString(R.string.consume_));
			cardAmount.setText(getString(R.string.consume_amount));
			TextView tv = (TextView) findViewById(R.id.amount_value);
			tv.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) { // 查询
			smallTitle.setText(getString(R.string.balance_));
			cardAmount.setVisibility(View.INVISIBLE);
			cardAmount.setVisibility(TextView.GONE);
			TextView tv = (TextView) findViewById(R.id.amount_value);
			tv.setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			TextView tip = (TextView) findViewById(R.id.tip); // 去掉底部的提示语
			tip.setVisibility(View.GONE);
			LinearLayout ll = (LinearLayout) findViewById(R.id.help_layout_11);
			ll.setVisibility(View.GONE);
			// Intent flags equal to 12345 mark the mode that only reads the card number (see
			// getPanAndTrack2). In that mode the amount block is hidden.
			if (12345 == getIntent().getFlags()) {
				RelativeLayout amout_layout = (RelativeLayout) findViewById(R.id.amount_layout);
				amout_layout.setVisibility(View.GONE); // 去掉金额模块
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				TextView card_title1 = (TextView) findViewById(R.id.card_title1);
				card_title1.setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				cardAmount = (TextView) findViewById(R.id.amount_title);
				cardAmount.setText(getString(R.string.ccpb_edit_text_tips_1));
				TextView tv = (TextView) findViewById(R.id.amount_value);
				tv.setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(
						View.VISIBLE);
				TextView ccpbAmount = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmount.setVisibility(View.VISIBLE);
				ccpbAmount.setText(AppContext.ccpbAmountForShow);
			}
		} else if (currentBusinessType == 61) { // 手机话费充值
			smallTitle.setText(getString(R.string.tool_cz_title));
			TextView tip = (TextView) findViewById(R.id.tip); // 去掉底部的提示语
			tip.setVisibility(View.GONE);
			LinearLayout ll = (LinearLayout) findViewById(R.id.help_layout_11);
			ll.setVisibility(View.GONE);
			cardAmount.setText(getString(R.string.phoneno_title));
			TextView tv = (TextView) findViewById(R.id.amount_value);
			tv.setText(AppContext.phonenumber);
			TextView amountTitle = (TextView) findViewById(R.id.card_title1);
			amountTitle.setText(R.string.cz_amount_title);
			cardNumber.setText(AppContext.rcgAmountForShow);
			TextView acturalTitle = (TextView) findViewById(R.id.card_title);
			acturalTitle.setVisibility(View.VISIBLE);
			acturalTitle.setText(R.string.acturl_amount_title);
			TextView acturalAmount = (TextView) findViewById(R.id.card_number);
			acturalAmount.setVisibility(View.VISIBLE);
			acturalAmount.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 71) {
			// 快充转账
			smallTitle.setText(getString(R.string.kc_account)); // 账户
			cardAmount.setText(getString(R.string.kc_kc_amount)); // 调用快充点数
			TextView tv = (TextView) findViewById(R.id.amount_value);
			tv.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 81) {
			// Must be set before PIN_SUCCESS, which sends this bean to UIPayerActivity.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			cardAmount.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra
					.getAmount() + "元");
			TextView kkNum1 = (TextView) findViewById(R.id.card_kk_num);
			kkNum1.setVisibility(View.VISIBLE);
			TextView kkNum2 = (TextView) findViewById(R.id.card_kk_num1);
			kkNum2.setVisibility(View.VISIBLE);
			kkNum2.setText(extra.getReceiverBankCard());
		} else if (currentBusinessType == 93) {
			// 没有金额
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		} 
	}

	/**
	 * need is the repeat count: 0 plays once and -1 (Animation.INFINITE) loops. The card slides
	 * from -0.9 to 1.0 of its own width with no vertical move, and the IC picture is hidden first
	 * so only one card shows.
	 */
	private void startSwip(int need) {
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation translation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translation.setDuration(DURATION);
		translation.setRepeatCount(need);
		translation.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(translation);
		hand.setVisibility(View.GONE);
	}

	/**
	 * Hides the magnetic card and slides the IC card left from its place by half the display width
	 * in absolute pixels, once per turn.
	 */
	private void startINPUT() {
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation translation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
				-AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		translation.setDuration(DURATION);
		translation.setRepeatCount(0);
		translation.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(translation);
	}

	/**
	 * Swaps both card pictures for the hand, which moves by half its width right and 0.4 of its
	 * height down and loops until STOP_ALL_ANIM clears it.
	 */
	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);
		TranslateAnimation translation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.4f);
		translation.setDuration(DURATION);
		translation.setRepeatCount(-1);
		translation.setRepeatMode(Animation.RESTART);
		hand.startAnimation(translation);
	}

	/**
	 * Starts the device wait for either a magnetic or an IC card. The result arrives in
	 * cardListener.
	 */
	private void ldRequestCard() {
		WaitCardType cardType = WaitCardType.MAGNETIC_IC_CARD;
		String desp = getString(R.string.consume); // 提示的文字
		if (12345 == getIntent().getFlags()) { // 只获取卡号
			// In card-number-only mode, and for types 41 and 93, the amount becomes twelve zeros,
			// since no amount is charged.
			AppContext.amount = "000000000000";
			desp = getString(R.string.swip_card_for_cardno);
		} else if (currentBusinessType == 51) { // 插拔
			desp = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) { // 手机充值
			desp = getString(R.string.tool_sjcz_title);
		} else if (currentBusinessType == 31) { // 撤消
			desp = getString(R.string.repeal_check);
		} else if (currentBusinessType == 41) { // 查询
			AppContext.amount = "000000000000";
			desp = getString(R.string.yecx_title);
		} else if (currentBusinessType == 93) {
			AppContext.amount = "000000000000";
		}
		// 30 is passed as the wait limit. When the wait runs out, the error goes through
		// commonErrorProcess like any other device error.
		AppContext.dlController.waitingCard(cardType, AppContext.amount,
				null, 30, cardListener);
	}

	/**
	 * Reads index 0 of the device user data. The string needs at least 12 characters: the first
	 * six are the batch number and the next six the tracking number. For example, "000001000123"
	 * gives batch "000001" and tracking "000123".
	 */
	private void readBatchNoSysNo() {
		final long s = System.currentTimeMillis();
		try {
			AppContext.dlController.getUserData(0,
					new GetUserDataListener() {

						@Override
						public void onGetUserDataSucc(String str) {
							// The substrings run inside the callback, so the try below only guards
							// starting the call, not parsing the reply.
							AppContext.batchNo = str.substring(0, 6);
							AppContext.systemTrackingNumber = str.substring(6,
									12);
							MeA
									.i(" DLSwipAndPIN  getUserData systemTrackingNumber ==========================  :  "
											+ AppContext.systemTrackingNumber
											+ "  batchNo : "
											+ AppContext.batchNo);
							timeAnalysis("readBatchNoSysNo", s);
							updateSysNoToPOS();
						}

						@Override
						public void onError(int error, String msg) {
							UIHelper.sendMsgToHandler(
									DLSwipAndPIN.this.handler,
									DEV_INTERACT_ERR,
									getString(R.string.error_call_dev,":E46#") + error);
						}
					}, 6000);
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler,
					DEV_INTERACT_ERR, getString(R.string.error_call_dev,":E64"));
		}
	}

	private void updateSysNoToPOS() {
		final long s = System.currentTimeMillis();
		try {
			// Increases the tracking number read earlier. For example, "000123" parses to 123 and
			// becomes 124, which MeTools.formatSystemTrackingNo turns back into a string and
			// stores in AppContext.
			int temSysNoInt = Integer.parseInt(AppContext.systemTrackingNumber);
			AppContext.systemTrackingNumber = MeTools
					.formatSystemTrackingNo(++temSysNoInt);
			// Writes the new tracking number to index 1 with a 6000 wait value. nextBusiness runs
			// only after this write succeeds, so a failed write leaves the user on this screen
			// with an error toast.
			AppContext.dlController.setUserData(1,
					AppContext.systemTrackingNumber,
					new SetUserDataListener() {
						@Override
						public void onError(int error, String msg) {
							UIHelper.sendMsgToHandler(
									DLSwipAndPIN.this.handler,
									DEV_INTERACT_ERR,
									getString(R.string.error_call_dev,":E49#") + error);
						}

						@Override
						public void onSetUserDataSucc() {
							timeAnalysis("updateSysNoToPOS ", s);
							nextBusiness();
						}
					}, 6000);
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler,
					DEV_INTERACT_ERR, getString(R.string.error_call_dev,":E65"));
		}
	}

	/**
	 * Logs the milliseconds since s under the given label. It only measures and does not affect
	 * the flow.
	 */
	private void timeAnalysis(String type, long s) {
		long e = System.currentTimeMillis();
		Log.i(" DLSwipAndPIN ============ ", "============  " + type + "  "
				+ (e - s));
	}

	
	/**
	 * Opens the follow-up screen for types 21 through 71. Types 81 and 93 have already left
	 * earlier, and any other type only stops the animations and closes the screen.
	 */
	private void nextBusiness() {
		if (currentBusinessType == 21) { // 消费
			startActivity(new Intent(this, DLTrading.class));
		} else if (currentBusinessType == 31) { // 撤消
			startActivity(new Intent(this, DLUndoTrading.class));
		} else if (currentBusinessType == 41) { // 余额查询
			startActivity(new Intent(this, DLBalanceQuery.class));
		} else if (currentBusinessType == 51) { // 插拔
			startActivity(new Intent(this, DLCCPBTrading.class));
		} else if (currentBusinessType == 61) {
			startActivity(new Intent(this, DLMRTrading.class));
		} else if (currentBusinessType == 71) {
			MeA.e("调到快充-----------");
			startActivity(new Intent(this, DLKcTrading.class));
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish(); 
	}
	/**
	 * 获取卡号
	 */
	private void getPanAndTrack2() {
		// Card-number-only mode reads just the PAN and returns, with no PIN and no track data.
		if (12345 == getIntent().getFlags()) { // 直接只获取卡号
			AppContext.dlController.getPANPlain(new GetPANListener() {

				@Override
				public void onError(int error, String msg) {
					MeA.e("getPANPlain:" + error
							+ ",errMsg:" + msg);
					commonErrorProcess(error,
							getString(R.string.error_call_dev, ":E421#") + error);
				}

				@Override
				public void onGetPANSucc(String str) {
					// The full PAN goes into creditCardNoField48 and a masked copy into
					// creditCardNoForShow, where the caller can read them after this screen
					// finishes.
					AppContext.creditCardNoField48 = str;
					AppContext.creditCardNoForShow = MeTools
							.hideCardNo(AppContext.creditCardNoField48);
					MeA
						.i("卡号==========="+
							AppContext.creditCardNoForShow);
					UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
							STOP_ALL_ANIM);
					finish();
				}
			});
		} else {
			registCallback();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void registCallback() {
		// AppContext.cardType holds the CardType name stored by cardListener. A name other than
		// these two starts no further step.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			getPan();

		} else if ("IC_CARD".equals(AppContext.cardType)) {
			final long s = System.currentTimeMillis();
			// The amount comes from AppContext.amount, which ldRequestCard has already set to
			// zeros for balance queries. The other amount is always twelve zeros.
			StartPBOCParam param = new StartPBOCParam();
			param.authorizedAmount = AppContext.amount;
			param.forbidContactlessCard = false;
			param.forbidContactlessCard = false;
			param.forbidMagicCard = false;
			// Set to true here, so the device is asked to take the IC transaction online.
			param.forceOnline = true;
			param.otherAmount = "000000000000";
			// The time is formatted as yyMMddHHmmss, twelve digits: the first six (yyMMdd) are the
			// date and the last six (HHmmss) the time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			String time = sdf.format(new Date());
			param.date = time.substring(0, 6);
			param.time = time.substring(6, 12);
			// Chooses the transaction type byte: 0x20 for type 31, 0x04 for type 41, and 0x02 for
			// every other type.
			if (currentBusinessType == 31) {
				param.transactionType = (byte) 0x20;
			} else if (currentBusinessType == 41) { // 查询
				param.transactionType = (byte) 0x04;
			}else{
				param.transactionType=(byte) 0x02;
			}
			AppContext.dlController.startPBOC(param, new EMVProcessListener() {
				@Override
				public void onError(int error, String msg) {
					commonErrorProcess(error, getString(R.string.error_call_dev, ":E42#")
									+ error);
				}

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult emvResult) {
					// Normalises track 2: it is upper-cased, 'D' becomes '=', and everything from
					// the first 'F' on is cut off. For example, "1234567890123456d25121010f"
					// becomes "1234567890123456=25121010".
					String track2 = emvResult.getTrack2().toUpperCase()
							.replace("D", "=");
					if (track2.indexOf("F") != -1) {
						track2 = track2.substring(0, track2.indexOf("F"));
					}
					AppContext.track2Data = track2;
					int eqidx = track2.indexOf("=");
					// The four characters after '=' are kept as the validity; in the example above
					// this is "2512". The part before '=' is the PAN.
					AppContext.validity = track2.substring(eqidx + 1, eqidx + 5);
					AppContext.panSerial = emvResult.getPanSerial();
					AppContext.debitCardNoField2 = track2.substring(0,
							track2.indexOf("="));
					boolean isUpDate = true;
					// For type 31, the last four digits of the card just read must match the last
					// four of debitCardNoForShow, set earlier. For example, "****1234" against a
					// card ending in 5678 cancels and skips SWIP_SUCCESS.
					if (currentBusinessType == 31) {
						int len = AppContext.debitCardNoField2.length();
						String cardNo1 = AppContext.debitCardNoField2
								.substring(len - 4, len);
						int len2 = AppContext.debitCardNoForShow.length();
						String cardno2 = AppContext.debitCardNoForShow
								.substring(len2 - 4, len2);
						if (!cardNo1.equals(cardno2)) {
							MeTools.showToast(DLSwipAndPIN.this,
									getString(R.string.plz_swipe_err));
							MeTools.closeDialog();
							cancelOperate();
							isUpDate = false;
						} else {
							AppContext.debitCardNoForShow = MeTools
									.hideCardNo(AppContext.debitCardNoField2);
						}
					} else if (currentBusinessType == 93) {
						// Type 93 returns the PAN to the caller with result code 4098 and closes,
						// with no PIN step.
						Intent intent = new Intent();
						intent.putExtra("pan",AppContext.debitCardNoField2);
						setResult(4098, intent);
						MeTools.resetDevice(MeDevizeType.DL);
						finish();
					} else {
						AppContext.debitCardNoForShow = MeTools
								.hideCardNo(AppContext.debitCardNoField2);
					}
					
					// isUpDate is false only when the type 31 card check fails. For type 93,
					// SWIP_SUCCESS is still posted after finish.
					if (isUpDate) {
						UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
								SWIP_SUCCESS);
					}
				}
			}, new PBOCStartListener() {
				
				@Override
				public void onPBOCStartSuccess(StartPBOCResult startPBOCResult) {
					// The IC card data is stored as a hex string in AppContext.field55 for the
					// later trade request.
					byte[] data = startPBOCResult.getICCardData();
					AppContext.field55 = ISO8583Utile.bytesToHexString(data);
					timeAnalysis("startPBOC", s);
					// Type 93 needs no PIN, so only the other types go on to the PIN dialog from
					// here.
					if (currentBusinessType != 93) {
						UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
								INPUT_PIN);
					}
				}
				
				@Override
				public void onError(int error, String msg) {
					commonErrorProcess(error,
							getString(R.string.error_call_dev, ":E43#") + error);
				}
			});
		}

	}

	/**
	 * Asks the device to encrypt the typed password. On success the hex of the returned bytes
	 * becomes AppContext.pinBlock, and PIN_SUCCESS continues the flow.
	 */
	private void getPinblock(String strPassword) {
		final long s = System.currentTimeMillis();
		// begin运行新设备获取密文
		AppContext.dlController.getEncPinblock(strPassword,
				new GetEncPinblockListener() {

					@Override
					public void onError(int error, String msg) {
						// An error only shows a toast. PIN_SUCCESS is never posted, so the flow
						// stops at this step.
						Toast.makeText(getApplicationContext(), "获得密码密文出错",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void GetEncPinbockSucc(byte[] temp) {
						String pinBlock = ISO8583Utile.bytesToHexString(temp);
						AppContext.pinBlock = pinBlock;
						timeAnalysis("getPinblock", s);
						UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
								PIN_SUCCESS);
					}
				});
		// end运行新设备获取密文

	}

	/**
	 * Magnetic card step after getPan: reads the plain track data and overwrites debitCardNoField2
	 * with the PAN taken from track 2.
	 */
	private void handle_m() {
		AppContext.dlController
				.getTrackDataPlain(new GetTrackDataPlainListener() {
					// The field is set when the listener is created, so the log measures from the
					// getTrackDataPlain request.
					final long s = System.currentTimeMillis();
					@Override
					public void onError(int error, String msg) {
						commonErrorProcess(error, msg);
					}

					@Override
					public void onGetTrackDataPlainListener(String pan,
							String track2, String track3) {
						// Same rule as the IC path: upper-case, 'D' becomes '=', and the string is
						// cut at the first 'F'. track2 must contain '=' after this, or the PAN
						// substring fails.
						String track2Null = track2.toUpperCase().replace("D",
								"=");
						if (track2Null.indexOf("F") != -1) {
							track2Null = track2Null.substring(0,
									track2Null.indexOf("F"));
						}
						AppContext.debitCardNoField2 = track2Null.substring(0,
								track2Null.indexOf("="));
						AppContext.debitCardNoForShow = MeTools
								.hideCardNo(AppContext.debitCardNoField2);
						timeAnalysis("getTrackDataPlain", s);

						// Type 93 returns only the PAN with result 4098, the same as in the IC
						// path.
						if(currentBusinessType == 93) {
							Intent intent=new Intent();
							intent.putExtra("pan", AppContext.debitCardNoField2);
							setResult(4098, intent);
							MeTools.resetDevice(MeDevizeType.DL);
							finish();
						}else{
							// Stores the whole truncated string as track2Data, then asks for the
							// PIN.
							AppContext.track2Data = track2Null.substring(0,
									track2Null.length());
							UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
									INPUT_PIN);
						}
					}
				});
	}

	/**
	 * First magnetic card step: reads the plain PAN, masks it for display, then posts
	 * HANDLE_MAGNETIC_CARD so that handle_m reads the track data.
	 */
	private void getPan() {
		
		AppContext.dlController.getPANPlain(new GetPANListener() {
			final long s = System.currentTimeMillis();
			@Override
			public void onGetPANSucc(String str) {
				AppContext.debitCardNoField2 = str;
				AppContext.debitCardNoForShow = MeTools
						.hideCardNo(AppContext.debitCardNoField2);
				timeAnalysis("onGetPANSucc", s);
				UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
						HANDLE_MAGNETIC_CARD);

			}
			@Override
			public void onError(int error, String msg) {
				String err = "errCode --> " + error + "  errDesc --> " + msg;
				commonErrorProcess(error, getString(R.string.error_call_dev, ":E42#") + error);
			}
		});
	}

	/**
	 * The listener is a field, so s is taken when the activity object is built, and its logs
	 * measure from there.
	 */
	WaitingCardListener cardListener = new WaitingCardListener() {
		final long s = System.currentTimeMillis();
		@Override
		public void onWaitingCardSucc(CardType cardType) {
			MeTools.showDialog(DLSwipAndPIN.this);

			// A null card type counts as a failed swipe with its own error text, and the flow
			// stops here.
			if (cardType == null || cardType.name() == null) {
				UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
						SWIP_FAILED, getString(R.string.error_call_dev,":E40"));
				return;
			}
			AppContext.cardType = cardType.name();
			timeAnalysis("onWaitingCardSucc  onWaitingCardSucc : ", s);
			getPanAndTrack2();
		}

		@Override
		public void onError(int error, String msg) {
			timeAnalysis("onWaitingCardSucc  onError : ", s);
			commonErrorProcess(error,
					getString(R.string.error_call_dev, ":E39#") + error);
		}
	};

	/**
	 * Runs on SWIP_SUCCESS, which only the IC path posts. It closes the progress dialog, stops the
	 * card pictures, starts the hand, and shows the masked card number.
	 */
	private void chgeEnterPIN() {
		MeTools.closeDialog();

		UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler, STOP_SWIP_INSERT_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));
		if (currentBusinessType == 51) {
			TextView cardTitle = (TextView) findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.content_sub_title2);
			// This local refers to R.id.card_number. The field of the same name refers to
			// R.id.card_number1 and is used in the else branch.
			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.debitCardNoForShow);
		} else if (currentBusinessType == 61) {
			TextView cardTitle = (TextView) findViewById(R.id.ext_data_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView cardNumber = (TextView) findViewById(R.id.ext_data);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.debitCardNoForShow);
		} else {
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}

	/**
	 * 输入密码时取消后返回
	 */
	private void cancelOperate() {
		// Cancelling from card-number-only mode (flags 12345) just closes. Otherwise types 31, 21
		// and 41 open their start screens again, and the other types only close.
		MeTools.showToast(this, getString(R.string.user_cancle));
		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 31) { // 撤消
				startActivity(new Intent(this, MeOrderScreen.class));
			} else if (currentBusinessType == 21) { // 消费
				// A VIP flag of "S" or "Y" sends type 21 back to the VIP consume screen with the
				// VIP content. Any other flag goes back to the plain one.
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			} else if (currentBusinessType == 41) { // 余额查询
		  		AppContext.mEWhichPage = MeNaviPage.TOOL;
		  		startActivity(new Intent(this, MeUINavi.class));
			}
		}
		// Stops every pending animation message before finishing, so no animation step runs on the
		// closing screen.
		UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler, STOP_ALL_ANIM);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only the header back view is registered with this listener in setupView.
		int id = v.getId();
		if (id == R.id.main_head_back) {
			cancelOperate();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing. Back works like the header back view.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Drops all pending messages so no queued step runs after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		MeTools.closeDialog();
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}
	/**
	 * 公共提示
	 */
	private void commonErrorProcess(int error, String errorTip) {
		// Codes 0x000C and 0x0012 are ignored with no message. Codes 0x0003 and 0x8E10 post the
		// timeout case. Every other code posts SWIP_FAILED with the code in arg1 and the given
		// text.
		if (error == 0x000C || error == 0x0012) {
			// 忽略这些错误码
		} else if (error == 0x0003 || error == 0x0003 || error == 0x8E10) {
			// 操作终止或超时
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
		} else {
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, error, errorTip);
		}
	}

	@SuppressLint("InflateParams")
	private void enterPIN() {
		// Stops all animations and shows a dialog with the amount and the masked card number, and
		// the user types the password there. The OK button posts CREATE_PINBLOK with the text.
		final long s = System.currentTimeMillis();
		UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler, STOP_ALL_ANIM);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pwdInputView = inflater.inflate(R.layout.me_input_pwd_layout, null);
		TextView tvTitle = (TextView) pwdInputView.findViewById(R.id.amount_title32); // 金额标题
		TextView tvValue = (TextView) pwdInputView.findViewById(R.id.amount_value32); // 需要支付的金额
		tvValue.setText(AppContext.amountForShow); // 显示订单的金额

		TextView tvValue2 = (TextView) pwdInputView.findViewById(R.id.card_number132); // 显示卡号
		TextView tvTitle2 = (TextView) pwdInputView.findViewById(R.id.card_title132); // 卡号标题
		// The masked debitCardNoField2 is the default. Type 51 shows the credit card number here
		// instead and the debit number in extra views.
		tvValue2.setText(MeTools.hideCardNo(AppContext.debitCardNoField2)); // 显示卡号
		final EditText pwd = (EditText) pwdInputView.findViewById(R.id.input_pwd_32); // 显示输入密码框
		if (currentBusinessType == 51) {
			tvTitle2.setText(R.string.ccpb_card_title); // 卡号标题
			tvValue2.setText(AppContext.creditCardNoForShow); // 显示卡号 信用卡
			tvTitle = (TextView) pwdInputView.findViewById(R.id.card_title32);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(R.string.card_no_title);
			tvValue = (TextView) pwdInputView.findViewById(R.id.card_number32);
			tvValue.setVisibility(View.VISIBLE);
			tvValue.setText(AppContext.debitCardNoForShow); // 显示卡号
			// For a magnetic card, type 51 masks debitCardNoField2 again, which handle_m took from
			// track 2.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				tvValue.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
			}
		} else if (currentBusinessType == 61) { // 手机充值动态修改界面
			tvTitle = (TextView) pwdInputView
					.findViewById(R.id.ext_data_title32);
			tvTitle.setVisibility(View.GONE);
			tvTitle.setText(R.string.sjcz_bankcardno_title);
			tvValue = (TextView) pwdInputView.findViewById(R.id.ext_data32);
			tvValue.setVisibility(View.GONE);
			tvValue.setText(AppContext.debitCardNoForShow);
		}
		String title = getString(R.string.consume); // 标题
		// For type 41, tvValue and tvTitle still point to the amount views, so the amount is
		// hidden and reset to "0.00".
		if (currentBusinessType == 41) { // 余额查询
			AppContext.amountForShow = "0.00";
			tvValue.setVisibility(View.GONE);
			tvTitle.setVisibility(View.GONE);
			title = getString(R.string.yecx_title);
		} else if (currentBusinessType == 31) { // 撤消
			title = getString(R.string.repeal_check);
		} else if (currentBusinessType == 51) {
			title = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			title = getString(R.string.tool_sjcz_title);
		}
		TextView tvViewTitle = (TextView) pwdInputView.findViewById(R.id.main_head_title);
		tvViewTitle.setText(title);
		ImageView left = (ImageView) pwdInputView.findViewById(R.id.main_head_back);
		left.setVisibility(View.VISIBLE);
		left.setImageResource(R.drawable.app_icon_small);
		TextView right = (TextView) pwdInputView.findViewById(R.id.main_head_right_text);
		right.setVisibility(View.VISIBLE);
		right.setText(getString(R.string.btn_cancel));
		// Cancel posts DEV_INTERACT_CANCLE, which only closes the screen, without cancelOperate's
		// navigation.
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
						DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();

			}
		});

		Button btnOk = (Button) pwdInputView.findViewById(R.id.pwd_ok_btn_14);
		btnOk.setOnClickListener(new View.OnClickListener() { // 输密码后

			@Override
			public void onClick(View v) {
				String password = pwd.getText().toString(); // 获取用户输入的密码
				UIHelper.sendMsgToHandler(DLSwipAndPIN.this.handler,
						CREATE_PINBLOK, password);
				pwdEnterDialog.dismiss();
			}
		});

		// setCancelable(false) and no cancel on outside touch mean only the cancel text and the OK
		// button close the dialog.
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(pwdInputView);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
		timeAnalysis("enterPIN", s);
	}
}
