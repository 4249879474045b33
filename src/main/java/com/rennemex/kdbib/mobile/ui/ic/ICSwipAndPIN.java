/*
 * Drives one card-reading payment step. It waits on the card reader for a magnetic, chip or
 * contactless card, reads the card number and track data, obtains an encrypted PIN block, and then
 * opens the next trading screen, chosen by the business type taken from the intent. Reader calls
 * run on AppContext.mPool and answer through listener callbacks, which post message codes to the
 * handler; the handler runs the animations, PIN entry, errors and navigation on the main thread.
 * State moves mostly through static AppContext fields (cardType, track2Data, debitCardNoField2,
 * field55, pinBlock, batchNo, systemTrackingNumber), which the following screens read. The order
 * is card wait, card data, a credit-card check for type 92 only, PIN, and then the batch and trace
 * number read and increment before navigating; type 81 skips the batch step.
 */
package com.rennemex.kdbib.mobile.ui.ic;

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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotro.android.lib.Logger;
import com.rennemex.kdbib.AppConfig2;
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
import com.dornenex.pos.MPosEMVProcessResult;
import com.dornenex.pos.StartPBOCParam;
import com.dornenex.pos.StartPBOCResult;
import com.dornenex.pos.WaitCardType;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.EMVProcessListener;
import com.dornenex.pos.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.dornenex.pos.listener.GetTrackDataPlainListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.PBOCStartListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新磁条及芯片交易，用 于刷卡、输入密码。 根据业务类型、卡类型显示相应金额信息。
 * 
 */
public class ICSwipAndPIN extends BasicActivity implements View.OnClickListener {

	/**
	 * Used as the tag argument of every Tools.dataCount error report in this class.
	 */
	private static String TAG = "swing_err_ic";
	/**
	 * Opens the app's own PIN dialog through enterPIN; it is posted only on I21b reader paths.
	 */
	protected static final int INPUT_PIN = 156;
	/**
	 * 动画时长
	 */
	private static final int DURATION = 2000;

	/**
	 * Message codes for the handler's switch. The values are only identifiers, so they must stay
	 * distinct from each other.
	 */
	private static final int SWIP_FAILED = -100;
	private static final int PIN_FAILED = -200;
	private static final int PIN_SUCCESS = 200;
	private static final int SWIP_SUCCESS = 100;
	// 卡类型check失败
	private static final int CHECK_FAILED = 2;

	/**
	 * Posted by checkCreditCard when the server reply code is "00"; resultCode then decides the
	 * next step.
	 */
	private static final int CHECK_SUCCESS = 3;
	/**
	 * Ends the swipe and insert loop and switches to the PIN hand animation.
	 */
	private static final int STOP_SWIP_INSERT_ANIM = 54;

	/**
	 * Carries the text typed in the PIN dialog in msg.obj.
	 */
	private static final int CREATE_PINBLOK = 234;

	/**
	 * 交易中，用户取消交易事件
	 */

	private static final int DEV_INTERACT_CANCLE = 235;

	/**
	 * 因为设备交互原因出现错误
	 */

	private static final int DEV_INTERACT_ERR = 2312;

	/**
	 * 循环播放刷卡动画
	 */
	private static final int START_SWIP = 1234;

	/**
	 * 循环播放插卡动画
	 */
	private static final int START_INSERT = 4321;

	/**
	 * 停止所有动画
	 */

	private static final int STOP_ALL_ANIM = 342;


	/**
	 * 读卡起始时间
	 */
	private long startTime;

	/**
	 * 读卡耗时
	 */
	private String totalTime ;
	/**
	 * 进入此页面时选择的业务类型 消费--21
	 */
	private int currentBusinessType;
	/**
	 * 脱机密码输入对话框
	 */
	private Dialog pwdEnterDialog;
	/**
	 * 卡类型
	 */
	private String mCardType = "";
	/**
	 * 设备图片
	 */
	private ImageView showImg;
	/**
	 * Header title; it changes from the swipe prompt to the PIN prompt in chgeEnterPIN.
	 */
	private TextView pageTitle;
	/**
	 * Main card-number row. Type 51 shows the credit card here first, and chgeEnterPIN may later
	 * replace it with the masked debit card.
	 */
	private TextView cardNumber;
	/**
	 * 图标
	 */
	private ImageView magneticCard;
	/**
	 * Chip-card image; startINPUT slides it, and it is hidden once PIN entry begins.
	 */
	private ImageView icCard;
	/**
	 * Hand image; it is shown only in the PIN phase by changeToPWDAnim.
	 */
	private ImageView hand;
	/**
	 * 查询t0信用卡厂商信息回传是00，01，02状态码
	 */
	private String resultCode;
	/**
	 * msg and code are filled from the validCreditAndBank reply in checkCreditCard. Only code is
	 * read afterwards, to choose CHECK_SUCCESS or CHECK_FAILED.
	 */
	private String msg;
	private String code;

	/**
	 * 判断是否正在发送处理网络请求
	 */
	private boolean isSending = false;
	/**
	 * Prepended to every report string built in the error paths.
	 */
	private String prefix = "ic";
	/**
	 * Report text built in onCreate. Each error path prepends prefix and its own message, so the
	 * text grows with every error reported on this screen.
	 */
	private String uMengValue = "";
	/**
	 * 信用卡非接所需info，当非接选择银行后再进入判断卡属于什么卡
	 */
	private CreditInfoForUpLoad infoForUpload;
	/**
	 * 转账信息
	 */
	private UIMoneyBean extra;

	/**
	 * Every reader callback ends up here, so UI changes and navigation run on the thread that
	 * created the activity. onDestroy sets this field to null, which is why branches that post
	 * further messages check it first.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Plays the swipe animation once and queues the insert animation after DURATION.
			// Together with START_INSERT this forms a ping-pong loop of 2000 ms per step, which
			// runs until STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM removes the pending messages.
			case START_SWIP:// 刷卡动画
				startSwip(0);
				if (handler != null) {
					handler.removeMessages(START_INSERT);
					handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				}

				break;

			// Mirror of START_SWIP. Removing the pending swipe message before queuing a new one
			// keeps one swipe message queued from this loop instead of piling them up.
			case START_INSERT:// 插卡动画
				startINPUT();

				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				}

				break;
			// Reached from chgeEnterPIN after a good chip read. It ends the card loop and starts
			// the looping hand animation that prompts for the PIN.
			case STOP_SWIP_INSERT_ANIM:// 停止插卡和刷卡动画

				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();

				changeToPWDAnim();
				break;

			// Unlike STOP_SWIP_INSERT_ANIM, this also clears the hand animation and starts nothing
			// new. It is posted before screen exits and when the PIN dialog opens.
			case STOP_ALL_ANIM:// 停止所有动画。

				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}

				icCard.clearAnimation();
				magneticCard.clearAnimation();

				hand.clearAnimation();

				break;

			// Posted by the EMV success callbacks once track 2 and the card number are stored and,
			// for type 31, the last-four match has passed.
			case SWIP_SUCCESS:
				//进入输密码入口
				chgeEnterPIN();
				break;

			case SWIP_FAILED:

				// arg1 holds the device error code and obj the text, as posted by
				// commonErrorProcess. The four listed codes cancel the whole trade and navigate
				// back; any other code only shows the text and leaves the screen open.
				String error_msg = msg.obj == null ? "" : (String) msg.obj;

				if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {

					cancelOperate();

				} else {
					Tools.showNotify(ICSwipAndPIN.this, error_msg);
				}
				break;

			case PIN_SUCCESS:

				// 转账
				if (currentBusinessType == 81) {
					// Transfer does not touch the batch and trace numbers. It marks
					// AppContext.kkpinbloctype, hands the bean read in setupView to
					// UIPayerActivity, resets the reader and closes this screen.
					AppContext.kkpinbloctype="1";
					// 直接跳转UIPayerActivity
					Intent transferIntent = new Intent(ICSwipAndPIN.this,
							UIPayerActivity.class);
					transferIntent.putExtra("bean", extra);

					startActivity(transferIntent);


					Tools.resetDevice(DevizeType.IC);

					finish();

				} else {

					// Every other type continues with readBatchNoSysNo, which leads through
					// updateSysNoToPOS to nextBusiness.
					AppConfig2.logInfo("AppContext.pinBlock 2=======================");

					// 读取批次号和流水号
					readBatchNoSysNo();

				}

				break;

			case PIN_FAILED:

				// Only code 36369 cancels the trade here. Other codes are shown with the numeric
				// code in front of the text, and the screen stays open.
				String pin_msg = msg.obj == null ? "" : (String) msg.obj;

				if (msg.arg1 == 36369) {

					cancelOperate();

				} else {

					Tools.showNotify(ICSwipAndPIN.this, "input pin error:"
							+ msg.arg1 + pin_msg);
				}

			
				break;
			case CREATE_PINBLOK:
				// Shows the waiting dialog before the background PIN-block call. The finish
				// override closes it when the screen leaves.
				Tools.showDialog(ICSwipAndPIN.this);
				//获取输入的密码
				String str = (String) msg.obj;

				// An empty PIN skips the device call entirely. The pinblock is set to sixteen F
				// characters and the flow continues through PIN_SUCCESS like an entered PIN.
				if (TextUtils.isEmpty(str)) {
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);

				} else {
					//根据输入的密码去创建。
					getPinblock(str);
				}

				break;

			// Posted by the PIN dialog's cancel button and by M7 error code 14. It finishes
			// without resetting the reader and without navigating, unlike cancelOperate.
			case DEV_INTERACT_CANCLE:// 用户取消
				finish();

				Tools.showNotify("用户取消");

				break;

			// Only I21b paths post this, because there the PIN is typed into the app dialog; M7
			// paths call acM7EnterPIN instead.
			case INPUT_PIN:
				enterPIN();
				break;

			// resultCode comes from the validCreditAndBank reply. "00" continues to PIN entry on
			// the path matching the reader tag, while "01" and "02" show their message and close
			// the screen. Any other value leaves the screen as it is.
			case CHECK_SUCCESS:
				if ("00".equals(resultCode)) {
					if ("M7".equals(AppContext.getIcTag())) {
						acM7EnterPIN();
					} else {
						enterPIN();
					}

				} else if ("01".equals(resultCode)) {
					Tools.showNotify(ICSwipAndPIN.this,getString(R.string.t0_credit_not_support));
					finish();
					return;
				} else if ("02".equals(resultCode)) {
					Tools.showNotify(ICSwipAndPIN.this,getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;

			// Reached when the reply code is not "00", or when the request or the JSON parsing
			// threw.
			case CHECK_FAILED:

				Tools.showNotify(ICSwipAndPIN.this, "校验信用卡失败");

				finish();

				break;
			// arg1 555 is the marker commonErrorProcess uses for codes 3 and 36368: the trade is
			// cancelled and a timeout notice is shown. Other posts carry only a text in obj, which
			// is shown while the screen stays open.
			case DEV_INTERACT_ERR:

				if (msg.arg1 == 555) {
					cancelOperate();
					Tools.showNotify(ICSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
				} else {
					String err_msg = msg.obj == null ? "" : (String) msg.obj;
					Tools.showNotify(ICSwipAndPIN.this, err_msg);
				}


				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// setContentView must come before setupView and the findViewById calls below, because all
		// the views come from this layout.
		setContentView(R.layout.ldswipcard_layout);
		Tools.figureCount(this, "load_trade_swip_card");// 交易测试
		// setupView must run before the business-type test further down, because it reads
		// currentBusinessType from the intent; before that call the field is still 0.
		setupView();


		TextView tip1 = (TextView) this.findViewById(R.id.tips1);
		TextView tip2 = (TextView) this.findViewById(R.id.tips2);
		TextView tip3 = (TextView) this.findViewById(R.id.tips3);
		View tip4 = this.findViewById(R.id.tips4);
		ImageView iv_swipe_anim = (ImageView)this.findViewById(R.id.iv_swipe_anim);
		View rl_normal_pay = this.findViewById(R.id.rl_normal_pay);
		View rl_quick_pay = this.findViewById(R.id.rl_quick_pay);
		// Quick-pay mode shows the contactless layout, starts the frame animation from
		// R.drawable.animation_swipe and replaces the tips. Otherwise the normal layout with the
		// card images is used.
		if (AppContext.isQuickPay){ //云闪付
			rl_quick_pay.setVisibility(View.VISIBLE);
			rl_normal_pay.setVisibility(View.GONE);
			//开始动画
			iv_swipe_anim.setBackgroundResource(R.drawable.animation_swipe);
			AnimationDrawable animationDrawable = (AnimationDrawable) iv_swipe_anim
					.getBackground();
			animationDrawable.start();
			tip4.setVisibility(View.GONE);
			tip1.setText(R.string.tips1);
			tip2.setText(R.string.tips2);
			tip3.setText(R.string.tips3);
		} else {
			rl_quick_pay.setVisibility(View.GONE);
			rl_normal_pay.setVisibility(View.VISIBLE);
		}

		AppConfig2.logInfo("ICSwipAndPIN------------onCreate");

		// 手机充值，刷卡和插卡动画交替播放
		if (currentBusinessType == 61) {

			// Type 61, and the "flag" extra "12345", alternate the swipe and insert animations
			// through the handler. All other types loop only the swipe animation, because -1
			// equals Animation.INFINITE.
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			if ("12345".equals(getIntent().getStringExtra("flag"))) {
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			} else {
				// 循环播放刷卡动画
				startSwip(-1);
			}
		}

		// Base report text made of customer number, device SN, app version, phone model and OS
		// level.
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
				+ ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: "
				+ android.os.Build.MODEL + ",SDK:" + android.os.Build.VERSION.SDK_INT
				+ ",版本号:" + android.os.Build.VERSION.RELEASE + "";
		// Clears the expiry left by an earlier trade; only the chip EMV callbacks set it again.
		AppContext.validity=null;
		// Starts the reader flow last, after all views it updates have been bound.
		startBusiness();
	}

	/**
	 * 初始化页面控件
	 */
	@SuppressLint("NewApi")
	private void setupView() {
		// Binds the views and fills the amount area according to the business type. It also stores
		// currentBusinessType, infoForUpload and, for type 81, the transfer bean, all of which
		// later steps read.
		Logger.getInstance(ICSwipAndPIN.class).setDebug(true);
		showImg = (ImageView) findViewById(R.id.pos_icon);
		// The device picture depends on the reader tag: M7 gets its own image and every other tag
		// gets the i21b image.
		if(!"M7".equals(AppContext.getIcTag())) {
			showImg.setBackgroundResource(R.drawable.i21b_face);
		}else{
			showImg.setBackgroundResource(R.drawable.m7_face);
		}
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);

		icCard = (ImageView) findViewById(R.id.ic_card_img);

		hand = (ImageView) findViewById(R.id.hand);

		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		// 第一个标题
		TextView field1Title = (TextView) findViewById(R.id.small_label);
		field1Title.setVisibility(View.VISIBLE);

		// 特殊处理标题
		TextView titleAmount = (TextView) findViewById(R.id.amount_title);

		cardNumber = (TextView) findViewById(R.id.card_number1);


		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		Intent intent = getIntent();

		// May be null. nextBusiness forwards it to the type 51 screen only when it is present.
		infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		// The business type defaults to 21 when the intent has no "businessType" extra, so that
		// screen gets the consume labels and the ICTrading hand-off.
		AppConfig2.logInfo("infoForUpload------"+infoForUpload);
		//从上个页面获取数据
		currentBusinessType = intent.getIntExtra("businessType",
				21);

		// 如果退货，显示退货金额
		if (currentBusinessType == 31) {

			// Return, consume (21 and 92) and type 71 all show AppContext.amountForShow, each
			// under its own label.
			field1Title.setText(getString(R.string.repeal_));

			titleAmount.setText(getString(R.string.repeal_amount));

			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);

			// 消费默认显示消费金额
		} else if (currentBusinessType == 21 || currentBusinessType == 92) {

			field1Title.setText(getString(R.string.consume_));

			titleAmount.setText(getString(R.string.consume_amount));

			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);

			// 余额查询显示余额。
		} else if (currentBusinessType == 41) {

			field1Title.setText(getString(R.string.balance_));

			// Balance query has no amount, so the amount title and value are hidden; the second
			// visibility call leaves the title GONE.
			titleAmount.setVisibility(View.INVISIBLE);
			titleAmount.setVisibility(View.GONE);

			findViewById(R.id.amount_value).setVisibility(View.GONE);

		} else if (currentBusinessType == 61) {
			// Phone recharge shows three rows: the phone number, the recharge amount from
			// rcgAmountForShow and the actual amount from amountForShow. The tip and help areas
			// are hidden.
			field1Title.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			titleAmount.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.phonenumber);
			// 第二个标题
			((TextView) findViewById(R.id.card_title1))
					.setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1))
					.setText(AppContext.rcgAmountForShow);
			// 第三个标题
			TextView t3title = (TextView) findViewById(R.id.card_title);
			t3title.setVisibility(View.VISIBLE);
			t3title.setText(R.string.acturl_amount_title);
			// 第三个文本
			TextView t3value = (TextView) findViewById(R.id.card_number);
			t3value.setVisibility(View.VISIBLE);
			t3value.setText(AppContext.amountForShow);

		} else if (currentBusinessType == 51) {
			field1Title.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// For type 51 the "flag" extra "12345" hides the amount block and uses a different
			// title. Otherwise the credit card number, the amount and the ccpb amount rows are
			// filled.
			if ("12345".equals(getIntent().getStringExtra("flag"))){
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1))
						.setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				titleAmount
						.setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value))
						.setText(AppContext.amountForShow);

				findViewById(R.id.ccpb_amount_title).setVisibility(
						View.VISIBLE);

				TextView tv = (TextView) findViewById(R.id.ccpb_amount_value);

				tv.setVisibility(View.VISIBLE);
				tv.setText(AppContext.ccpbAmountForShow);
			}

		} else if (currentBusinessType == 71) {
			field1Title.setText(getString(R.string.kc_account));
			titleAmount.setText(getString(R.string.kc_kc_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);

		} else if (currentBusinessType == 81) {
			// The transfer bean is read here because PIN_SUCCESS later passes this same object to
			// UIPayerActivity.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");

			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");

			titleAmount.setText("转账金额:");

			((TextView) findViewById(R.id.amount_value))
					.setText(extra.getAmount() + "元");

			// 显示卡号一二个字段
			TextView tv = (TextView) findViewById(R.id.card_kk_num);
			TextView tv1 = (TextView) findViewById(R.id.card_kk_num1);

			// 显示并赋值
			tv.setVisibility(View.VISIBLE);
			tv1.setVisibility(View.VISIBLE);

			// Only the second card field gets a value: the receiving card number from the bean.
			tv1.setText(extra.getReceiverBankCard());
		}

	}

	/**
	 *
	 * 启动刷卡：
	 */
	private void startSwip(int repeatCount) {
		// Hides the chip card, shows the magnetic card and slides it horizontally from 0.9 of its
		// own width to the left of its position to one full width to the right, over DURATION.
		// repeatCount 0 plays once, as the handler loop needs, and -1 loops forever.
		icCard.clearAnimation();

		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation magneticCardSwingAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		magneticCardSwingAnim.setDuration(DURATION);
		magneticCardSwingAnim.setRepeatCount(repeatCount);
		magneticCardSwingAnim.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(magneticCardSwingAnim);
		// The hand belongs to the PIN phase, so it is hidden while a card is being asked for.
		hand.setVisibility(View.GONE);

	}

	/**
	 * 插卡动画
	 */
	private void startINPUT() {

		// Shows the chip card and slides it left by half the display width reported by
		// AppContext.getDisplayWidth, once per call; the handler calls it on every other DURATION
		// step.
		magneticCard.clearAnimation();

		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
				-(AppContext.getDisplayWidth() / 2), Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(DURATION);
		anim.setRepeatCount(0);
		anim.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(anim);
	}

	/**
	 * 刷卡变输密码
	 */
	private void changeToPWDAnim() {
		// Replaces both card images with the hand. The hand moves half its width right and 0.4 of
		// its height down in an endless loop, and only STOP_ALL_ANIM clears it.
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.4f);
		anim.setDuration(DURATION);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.RESTART);
		hand.startAnimation(anim);
	}

	/**
	 * 方法描述：开始交易(开始监听设备返回的卡类型，并在取得卡类型后 开始读二磁道等信息)
	 */
	private void startBusiness() {
		// Runs ldRequestCard on the shared pool so that the reader call stays off the main thread.
		// The catch sees only exceptions thrown by the call itself; failures the reader reports
		// through onError are handled inside ldRequestCard.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {

				try {
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					// An exception is reported under three dataCount and three figureCount events
					// and then shown as error E38 through DEV_INTERACT_ERR. No 555 marker is sent,
					// so the screen stays open.
					uMengValue = prefix + "获得卡类型异常" + uMengValue;
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_get_cart_type_exc_id, TAG,
							uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							Tools.getUmengAppVersion(ICSwipAndPIN.this),
							AppContext.event_get_cart_type_exc_id, uMengValue);
		         /*  刷卡步骤     */
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_get_card_type_exc_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id, AppContext.event_get_card_type_exc_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_card_type_exc_id);
			     /*  刷卡步骤     */
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E38"));
				}

			}
		});
	}

	/**
	 * 横向插卡、刷卡等待，需要根据不同的卡类型对 用户提示作相应的修改。
	 *      */
	private void ldRequestCard() {

		// Accepts magnetic or chip cards and picks the text shown on the reader by flag and
		// business type. For the "12345" flag and for balance query it sets AppContext.amount to
		// twelve zeros before the wait; the wait time 60 is passed to the reader unchanged.
		WaitCardType waitCardtype = WaitCardType.MAGNETIC_IC_CARD;
		// 延时，等待刷卡
		int waitTime = 60;
		// 交易类型
		String traCode = getString(R.string.consume);
		// 如果是单独取卡号
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.amount = "000000000000";// 把金额置为0
			traCode = getString(R.string.swip_card_for_cardno);
		} else if (currentBusinessType == 51) {

			traCode = getString(R.string.tool_xykhk_title);
  // 手机充值
		} else if (currentBusinessType == 61) {

			traCode = getString(R.string.tool_sjcz_title);
			// 退货
		} else if (currentBusinessType == 31) {

			traCode = getString(R.string.repeal_check);

		} else if (currentBusinessType == 41) {
			AppContext.amount = "000000000000";// 把金额置为0
			traCode = getString(R.string.yecx_title);
		}
		long start = System.currentTimeMillis();
        	AppConfig2.logError("正在使用的刷卡器--" + AppContext.getIcTag());
		// Both reader paths handle success the same way: record startTime for read timing, show
		// the waiting dialog, store cardType.name() in AppContext.cardType and mCardType, then
		// read the card data in getPanAndTrack2. They differ only in how onError codes are
		// handled.
		if(!"M7".equals(AppContext.getIcTag())) {
			AppContext.AcApi.acI21bWaitingCard(waitCardtype, AppContext.amount, traCode, waitTime, new WaitingCardListener() {
				@Override
				public void onWaitingCardSucc(CardType cardType) {
					startTime = System.currentTimeMillis();
					Tools.showDialog(ICSwipAndPIN.this);
					// A missing card type ends the read with error E40 through SWIP_FAILED instead
					// of continuing to getPanAndTrack2.
					if (cardType == null || cardType.name() == null) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
						return;
					}
					// 取得卡类型
					AppContext.cardType = cardType.name();
					mCardType = cardType.name();
					AppConfig2.logInfo("onWaitingCardSucc,cardType:" + cardType.name());
					// 获取明文卡号、二磁道等信息
					getPanAndTrack2();
				}

				@Override
				public void onError(int errCode, String errDesc) {

					uMengValue = prefix + "获取卡类型失败" + errCode + "原因:" + errDesc + " " + uMengValue;
					Tools.dataCount(ICSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);

		         /*  刷卡步骤     */
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_get_card_type_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id, AppContext.event_get_card_type_error_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_card_type_error_id);
        /*  刷卡步骤     */
					if (1 != errCode) {

						// On the I21b path, error code 1 is dropped without any message; every
						// other code goes through commonErrorProcess.
						commonErrorProcess(
								errCode,
								"错误码：" + errCode
										+ "  原因  :  " + errDesc);

					}
				}
			});
		}else {

			final String amt = AppContext.amount;

			AppContext.AcApi.acM7WaitingCard(waitCardtype, AppContext.amount, traCode, waitTime, new WaitingCardListener() {
				@Override
				public void onWaitingCardSucc(CardType cardType) {
					startTime = System.currentTimeMillis();
					Tools.showDialog(ICSwipAndPIN.this);
					if (cardType == null || cardType.name() == null) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
						return;
					}
					// 取得卡类型
					AppContext.cardType = cardType.name();
					mCardType = cardType.name();
					AppConfig2.logInfo("onWaitingCardSucc,cardType:" + cardType.name());
					// 获取明文卡号、二磁道等信息
					getPanAndTrack2();
				}

				@Override
				public void onError(int errCode, String errDesc) {
					uMengValue = prefix + "获取卡类型失败" + errCode + "原因:" + errDesc + " " + uMengValue;
					Tools.dataCount(ICSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);

		         /*  刷卡步骤     */
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_get_card_type_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id, AppContext.event_get_card_type_error_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_card_type_error_id);
        /*  刷卡步骤     */
					if (14 == errCode) {

						// On the M7 path, code 14 finishes the screen as a user cancel, code 1 is
						// ignored as on the I21b path, and the rest go to commonErrorProcess.
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);

					} else if (1 == errCode) {

					} else {

						commonErrorProcess(errCode, "错误码：" + errCode + "  原因  :  " + errDesc);

					}
				}
			});
		}
	}

	/**
	 * 方法描述：读取批次号和系统流水号
	 *  */
	private void readBatchNoSysNo() {
		// Reads user data slot 0 from the reader with 6000 as the timeout argument. The first six
		// characters become AppContext.batchNo and the next six systemTrackingNumber; for example
		// "000123000456" gives batch "000123" and trace "000456". The reply must hold at least
		// twelve characters, or substring throws.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {

				try {

					long start = System.currentTimeMillis();

					AppContext.AcApi.acI21bGetUserData(0, new GetUserDataListener() {

								@Override
								public void onError(int errCode, String errDesc) {
									uMengValue = prefix + "读取批次流水错误" + errCode + "原因:" + errDesc + " " + uMengValue;
									Tools.dataCount(ICSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
									Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
									Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this),
											AppContext.event_get_batch_serial_no_err_id, uMengValue);
									Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
											AppContext.event_get_batch_number_error_id, AppContext.event_machines_i21b_id);
									Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
											AppContext.event_machines_i21b_id, AppContext.event_get_batch_number_error_id);
									Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
											Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_batch_number_error_id);

									// Errors are shown with code E46#. No 555 marker is sent, so
									// the screen stays open.
									UIHelper.sendMsgToHandler(handler,
											DEV_INTERACT_ERR,
											getString(R.string.error_call_dev, ":E46#")
													+ "  错误码："
													+ errCode
													+ "  原因  :  "
													+ errDesc);

								}

								@Override
								public void onGetUserDataSucc(String userData) {

									AppContext.batchNo = userData.substring(0, 6);

									AppContext.systemTrackingNumber = userData
											.substring(6, 12);

									// The increment and write-back run next, and only their
									// success reaches nextBusiness.
									updateSysNoToPOS();

								}
							}, 6000);

				} catch (Exception e) {
					uMengValue = prefix + "读取批次流水异常 "
							+ uMengValue;
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_get_batch_serial_no_err_id, TAG,
							uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							Tools.getUmengAppVersion(ICSwipAndPIN.this),
							AppContext.event_get_batch_serial_no_err_id, uMengValue);
				   /*  刷卡步骤     */
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_get_batch_number_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id, AppContext.event_get_batch_number_error_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
			   /*  刷卡步骤     */
					UIHelper.sendMsgToHandler(handler,
							DEV_INTERACT_ERR,
							getString(R.string.error_call_dev,
									":E64"));
				}

			}
		});

	}

	/**
	 * 更新系统流水号至POS设备**
	 */
	private void updateSysNoToPOS() {
		// Increments the trace number and writes it to user data slot 1, so the next trade gets a
		// new number. For example "000456" parses to 456, becomes 457 and is formatted by
		// Tools.formatSystemTrackingNo; the new value also stays in
		// AppContext.systemTrackingNumber for the trading screen. A non-numeric value throws
		// NumberFormatException, which the catch below reports as E65.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {

					int temp = Integer
							.parseInt(AppContext.systemTrackingNumber) + 1;
					AppContext.systemTrackingNumber = Tools
							.formatSystemTrackingNo(temp);

					long start = System.currentTimeMillis();

					AppContext.AcApi.acI21bSetUserData(1,AppContext.systemTrackingNumber, new SetUserDataListener() {

						@Override
						public void onError(int errCode, String errDesc) {

							AppConfig2.logInfo("流水号自增1个单位,失败"
									+ "errCode:" + errCode + ","
									+ "errDesc:" + errDesc);

							uMengValue = prefix + "注入批次流水错误" + errCode + "原因:" + errDesc + " " + uMengValue;
							Tools.dataCount(ICSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
							Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this),
									AppContext.event_inject_batch_serial_no_err_id, uMengValue);
				/*  刷卡步骤     */
							Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
									AppContext.event_update_batch_number_error_id, AppContext.event_machines_i21b_id);
							Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
									AppContext.event_machines_i21b_id, AppContext.event_update_batch_number_error_id);
							Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
									Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_update_batch_number_error_id);
				   /*  刷卡步骤     */
							UIHelper.sendMsgToHandler(handler,
									DEV_INTERACT_ERR,
									getString(R.string.error_call_dev, ":E49#")
											+ "  错误码："
											+ errCode
											+ "  原因  :  "
											+ errDesc);

						}

						@Override
						public void onSetUserDataSucc() {

							AppConfig2.logInfo("流水号自增1个单位");


							// The flow leaves this screen only after the reader has accepted the
							// new number.
							nextBusiness();
						}
					}, 6000);

				} catch (Exception e) {

					uMengValue = prefix + "注入批次流水错误" + uMengValue;
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_inject_batch_serial_no_err_id,
							TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							Tools.getUmengAppVersion(ICSwipAndPIN.this),
							AppContext.event_inject_batch_serial_no_err_id, uMengValue);
				   /*  刷卡步骤     */
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_update_batch_number_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id, AppContext.event_update_batch_number_error_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_update_batch_number_error_id);
			   /*  刷卡步骤     */
					UIHelper.sendMsgToHandler(handler,
							DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E65"));

				}

			}
		});

	}

	/**
	 * 方法描述：下一个交易，根据不同的交易类型，调用不同的交易。刷卡和输密码界面进行清理工作
	 */
	private void nextBusiness() {
		// Starts the trading screen for the type. 21 and 92 go to ICTrading, with 92 also passing
		// mCardType and the type; 41 goes to ICBalanceQuery, 51 to ICCCPBTrading with
		// infoForUpload, and 71 to ICKcTrading. Any other type starts nothing here, and the screen
		// still closes.
		if (currentBusinessType == 21) {// 消费交易

			Intent successIntent = new Intent(ICSwipAndPIN.this,
					ICTrading.class);
			startActivity(successIntent);

		} else if (currentBusinessType == 92) {

			Intent successIntent = new Intent(ICSwipAndPIN.this,
					ICTrading.class);
			successIntent.putExtra("ICFlag", mCardType);
			successIntent.putExtra("currentBusinessType", 92);
			startActivity(successIntent);

		} else if (currentBusinessType == 41) {// 余额查询交易

			startActivity(new Intent(ICSwipAndPIN.this, ICBalanceQuery.class));

		} else if (currentBusinessType == 51) {

			Intent successIntent = new Intent(ICSwipAndPIN.this,
					ICCCPBTrading.class);
			if (infoForUpload != null) {
				successIntent.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(successIntent);

		} else if (currentBusinessType == 71) {

			startActivity(new Intent(ICSwipAndPIN.this, ICKcTrading.class));
		}

		// Animations are stopped before finish so that no queued swipe or insert step runs after
		// the screen leaves.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

		ICSwipAndPIN.this.finish();
	}

	/**
	 * 方法描述：根据不同的卡类型获取不同的信息
	 */
	private void getPanAndTrack2() {
		
		//从上个页面获取的flag
		if(12345 == getIntent().getFlags()){
			
			// Intent flags equal to 12345 mark the card-number-only mode. The plain card number is
			// stored in creditCardNoField48 with a masked copy in creditCardNoForShow, and the
			// screen closes without PIN entry or any trade.
			long start = System.currentTimeMillis();
			if(!"M7".equals(AppContext.getIcTag())) {
				AppContext.AcApi.acI21bGetPANPlain(new GetPANListener() {
					@Override
					public void onError(int errCode, String errDesc) {
						uMengValue = prefix + "获得磁条卡卡号错误" + errCode
								+ errDesc + " " + uMengValue;
						Tools.dataCount(ICSwipAndPIN.this,
								AppContext.event_get_magnetic_card_no_err_id,
								TAG, uMengValue);
						Tools.dataCount(ICSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG, uMengValue);

						Tools.dataCount(ICSwipAndPIN.this,
								Tools.getUmengAppVersion(ICSwipAndPIN.this),
								AppContext.event_get_magnetic_card_no_err_id, uMengValue);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
								AppContext.event_get_card_no_error_id, AppContext.event_machines_i21b_id);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
								AppContext.event_machines_i21b_id, AppContext.event_get_card_no_error_id);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
								Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_card_no_error_id);

						commonErrorProcess(errCode,
								getString(R.string.error_call_dev, ":E421#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
					}

					@Override
					public void onGetPANSucc(String panString) {
			/*  交易时长     */
						totalTime = Tools.df.format((double) (System.currentTimeMillis() - startTime) / 1000);
						// totalTime is the read duration in seconds: the milliseconds since card
						// detection divided by 1000. For example 2350 ms gives 2.35 before
						// Tools.df formats it.
						Tools.dataCount(ICSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_magnetic_time", totalTime + "");
						AppContext.creditCardNoField48 = panString;

						AppContext.creditCardNoForShow = Tools
								.hideCardNo(AppContext.creditCardNoField48);

						UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

						ICSwipAndPIN.this.finish();
					}

				});
			}else{
				AppContext.AcApi.acM7GetPANPlain(new GetPANListener() {

					@Override
					public void onGetPANSucc(String panString) {
			/*  交易时长     */
						totalTime = Tools.df.format((double) (System.currentTimeMillis() - startTime) / 1000);
						Tools.dataCount(ICSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_magnetic_time", totalTime + "");
						AppContext.creditCardNoField48 = panString;

						AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);

						UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

						ICSwipAndPIN.this.finish();
					}

					@Override
					public void onError(int errCode, String errDesc) {


						uMengValue = prefix + "获得磁条卡卡号错误" + errCode + errDesc + " " + uMengValue;
						Tools.dataCount(ICSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
						Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);

						Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
								AppContext.event_get_card_no_error_id, AppContext.event_machines_i21b_id);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
								AppContext.event_machines_i21b_id, AppContext.event_get_card_no_error_id);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
								Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_card_no_error_id);

						commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
					}

				});
			}
		}else {
			// 磁条卡
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

				// 需要卡号和交易二磁道等等
				getPan();

				// getPan's error path clears debitCardNoField2. When that field is empty at this
				// point, registCallback is not reached.
				if (TextUtils.isEmpty(AppContext.debitCardNoField2)) {

					return;

				}
			}

			// Chip and contactless cards arrive here directly; magnetic cards arrive after getPan
			// has started the card-number and track 2 reads.
			registCallback();
		}
	}

	/**
	 * 注册回调：
	 */
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {

		// Magnetic cards already have their number here. They go to the credit check for type 92,
		// or straight to PIN entry: the app dialog on I21b, or acM7EnterPIN on M7.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {



			//需要先校验信用卡
			if (currentBusinessType == 92) {
				checkCreditCard(AppContext.debitCardNoField2);
			} else {

				if (!"M7".equals(AppContext.getIcTag())) {

					UIHelper.sendMsgToHandler(handler,
							INPUT_PIN);
				} else {
					if (AppContext.isQuickPay) {
						// In quick-pay mode the M7 path refuses magnetic cards. The notice and the
						// finish run on the main thread, and the trade stops there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Tools.showNotify(getBaseContext(), "云闪付只支持使用手机交易");
								UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
								finish();
							}
						});
					} else {
						acM7EnterPIN();
					}
				}

			}


		// IC卡及非接卡
		} else if ("IC_CARD".equals(AppContext.cardType) || "NFC".equals(AppContext.cardType)) {
			// Chip and contactless cards start a PBOC session that is forced online, with the
			// authorised amount from AppContext.amount, no card interface forbidden, and a zero
			// other amount.
			StartPBOCParam param = new StartPBOCParam();

			param.setAuthorizedAmount(AppContext.amount);

			param.setForbidContactCard(false);
			param.setForbidContactlessCard(false);
			param.setForbidMagicCard(false);
			param.setForceOnline(true);

			param.setOtherAmount("000000000000");

			// One timestamp gives both fields, so date and time come from the same instant: the
			// first six characters (yyMMdd) are the date and the last six (HHmmss) are the time.
			String dateTime = new SimpleDateFormat("yyMMddHHmmss")
					.format(new Date());
			// 交易日期
			param.setDate(dateTime.substring(0, 6));

			// 交易时间
			param.setTime(dateTime.substring(6, 12));

			if (currentBusinessType == 31) {// 退货

				// Transaction type byte by business type: 0x20 for type 31, 0x30 for type 41, 0x00
				// for all others.
				param.setTransactionType((byte) (0x20));

			} else if (currentBusinessType == 41) {// 余额查询

				param.setTransactionType((byte) (0x30));

			} else {
				param.setTransactionType((byte) 0x00);

			}

			long start_pboc = System.currentTimeMillis();
			if (!"M7".equals(AppContext.getIcTag())) {

				// Two listeners answer this call. EMVProcessListener delivers track 2 and the PAN
				// serial and posts SWIP_SUCCESS. PBOCStartListener delivers the chip data for
				// field 55 and moves on to the credit check or to PIN entry.
				AppContext.AcApi.acI21bStartPBOC(param,
						new EMVProcessListener() {

							@Override
							public void onError(int errCode, String errDesc) {


								uMengValue = prefix + "开始PBOC错误" + errCode + errDesc
										+ " " + uMengValue;
								Tools.dataCount(ICSwipAndPIN.this,
										AppContext.event_start_pboc_err_id, TAG,
										uMengValue);
								Tools.dataCount(ICSwipAndPIN.this,
										AppContext.event_swing_err_id, TAG, uMengValue);
								Tools.dataCount(ICSwipAndPIN.this,
										Tools.getUmengAppVersion(ICSwipAndPIN.this),
										AppContext.event_start_pboc_err_id, uMengValue);
				   /*  刷卡步骤     */
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
										AppContext.event_open_pboc_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
										AppContext.event_machines_i21b_id, AppContext.event_open_pboc_error_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
										Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_open_pboc_error_id);
				   /*  刷卡步骤     */
								commonErrorProcess(
										errCode,
										getString(
												R.string.error_call_dev,
												":E422#")
												+ "  错误码："
												+ errCode
												+ "  原因  :  "
												+ errDesc);
							}

							@Override
							public void onEMVProcessSucc(
									MPosEMVProcessResult result) {

								Tools.dataCount(ICSwipAndPIN.this, "success_rate",
										"read_suc", "芯片卡");

								// Track 2 is normalised in three steps: upper case, cut at the
								// first F, then every D replaced by "=". For example
								// "1234567890123456d2512201F" becomes "1234567890123456=2512201".
								String trackTwo = result.gettTrack2()
										.toUpperCase();

								int index = trackTwo.indexOf("F");

								// 去除F
								if (index != -1) {

									trackTwo = trackTwo.substring(0,
											trackTwo.indexOf("F"));
								}

								// 把D换成=
								trackTwo = trackTwo.replace("D", "=");
	 /*      IC有效期               */
								AppContext.track2Data = trackTwo;
								// validity is the four characters after "=", which is "2512" in
								// the example above. debitCardNoField2 is everything before "=",
								// which is "1234567890123456".
								int index1 = AppContext.track2Data.indexOf("=");
								AppContext.validity = AppContext.track2Data.substring(index1 + 1,
										index1 + 5);
								AppConfig2.logInfo("validity:"+ AppContext.validity);
								String panSerial = result.getPanSerial();
								AppContext.panSerial = panSerial;
								AppConfig2.logInfo("panSerial:"+ panSerial);
								AppContext.debitCardNoField2 = AppContext.track2Data
										.substring(0, AppContext.track2Data
												.indexOf("="));

								// b stays true unless the type 31 card check below fails; only
								// then is SWIP_SUCCESS left unsent.
								boolean b = true;
								// For a return (31), the last four digits of the PAN are compared
								// with the last four of the original trade's card number, still
								// held in debitCardNoForShow. If they differ, the swipe is rejected
								// and the transaction is cancelled instead of continuing to PIN
								// entry.
								if (currentBusinessType == 31) {

									int n = AppContext.debitCardNoField2.length();
									String lastfour = AppContext.debitCardNoField2
											.substring(n - 4, n);

									String lastfourShow = AppContext.debitCardNoForShow
											.substring(
													AppContext.debitCardNoForShow
															.length() - 4,
													AppContext.debitCardNoForShow
															.length());

									if (lastfour.equals(lastfourShow)) {

										// After a match, the masked number of the swiped card
										// replaces the stored show value.
										String showStar = Tools.hideCardNo(AppContext.debitCardNoField2);

										AppContext.debitCardNoForShow = showStar;

									} else {

										Tools.showNotify(
												ICSwipAndPIN.this,
												getString(R.string.plz_swipe_err));

										Tools.closeDialog();
										// b is set to false so that SWIP_SUCCESS is not posted,
										// because cancelOperate is already closing the screen.
										b = false;
										//取消操作
										cancelOperate();
									}

								} else {
									String showStar = Tools.hideCardNo(AppContext.debitCardNoField2);

									AppContext.debitCardNoForShow = showStar;

								}

								if (b) {
									// 进行下一步操作。
									UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
								}

							}

						},new PBOCStartListener() {
							
							@Override
							public void onPBOCStartSuccess(StartPBOCResult result) {
				 /*  交易时长               */
								totalTime = Tools.df.format((double) (System.currentTimeMillis() - startTime) / 1000);
								Tools.dataCount(ICSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_ic_time", totalTime + "");
								//获取55域
								AppContext.field55 = ISO8583Utile.bytesToHexString(result.getiCCardData());

								// Field 55 is the hex string of the chip data the PBOC start
								// returned; the following trading screens read it from AppContext.
								AppConfig2.logError("field55: " + AppContext.field55);

								// Type 92 goes to the credit check first; the other types open the
								// app PIN dialog through INPUT_PIN.
								if (currentBusinessType == 92) {
									checkCreditCard(AppContext.debitCardNoField2);
								} else {
									UIHelper.sendMsgToHandler(handler, INPUT_PIN);
								}
							}
							
							@Override
							public void onError(int errCode, String errDesc) {
								uMengValue = prefix + "PBOC错误" + errCode + errDesc + " " + uMengValue;
								Tools.dataCount(ICSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
								Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
								Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this), AppContext.event_pboc_listener_err_id, uMengValue);
				   /*  刷卡步骤     */
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
										AppContext.event_pboc_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
										AppContext.event_machines_i21b_id, AppContext.event_pboc_error_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
										Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_pboc_error_id);
				   /*  刷卡步骤     */
								commonErrorProcess(errCode,getString(R.string.error_call_dev, ":E43#") + errCode);
							}
						});

			} else {

				AppContext.AcApi.acM7StartPBOC(param,
						new EMVProcessListener() {

							@Override
							public void onEMVProcessSucc(
									MPosEMVProcessResult result) {

								Tools.dataCount(ICSwipAndPIN.this, "success_rate",
										"read_suc", "芯片卡");

								// Same track 2 normalisation and parsing as the I21b EMV callback.
								String trackTwo = result.gettTrack2().toUpperCase();

								int index = trackTwo.indexOf("F");

								if (index != -1) {

									trackTwo = trackTwo.substring(0, trackTwo.indexOf("F"));
								}

								// 把D换成=
								trackTwo = trackTwo.replace("D", "=");
	  /*           IC卡有效期             */
								AppContext.track2Data = trackTwo;
								int index1 = AppContext.track2Data.indexOf("=");
								AppContext.validity = AppContext.track2Data.substring(index1 + 1, index1 + 5);
								AppConfig2.logInfo("validity:" + AppContext.validity);
								String panSerial = result.getPanSerial();
								AppContext.panSerial = panSerial;
								AppConfig2.logInfo("panSerial:" + panSerial);
								AppContext.debitCardNoField2 = AppContext.track2Data
										.substring(0, AppContext.track2Data.indexOf("="));
								boolean b = true;
								// The M7 path applies the same last-four match for type 31, with
								// the same cancel on mismatch.
								if (currentBusinessType == 31) {
									int n = AppContext.debitCardNoField2.length();
									String lastfour = AppContext.debitCardNoField2.substring(n - 4, n);
									String lastfourShow = AppContext.debitCardNoForShow.substring(
											AppContext.debitCardNoForShow.length() - 4,
											AppContext.debitCardNoForShow.length());
									if (lastfour.equals(lastfourShow)) {
										String showStar = Tools.hideCardNo(AppContext.debitCardNoField2);
										AppContext.debitCardNoForShow = showStar;
									} else {
										Tools.showNotify(ICSwipAndPIN.this, getString(R.string.plz_swipe_err));
										Tools.closeDialog();
										b = false;
										//取消操作
										cancelOperate();
									}
								} else {
									String showStar = Tools.hideCardNo(AppContext.debitCardNoField2);

									AppContext.debitCardNoForShow = showStar;

								}

								if (b) {
									// 进行下一步操作。
									UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
								}
							}

							@Override
							public void onError(int errCode, String errDesc) {
								uMengValue = prefix + "开始PBOC错误" + errCode + errDesc + " " + uMengValue;
								Tools.dataCount(ICSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
								Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
								Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this), AppContext.event_start_pboc_err_id, uMengValue);
				   /*  刷卡步骤     */
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
										AppContext.event_open_pboc_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
										AppContext.event_machines_i21b_id, AppContext.event_open_pboc_error_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
										Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_open_pboc_error_id);
				   /*  刷卡步骤     */
								commonErrorProcess(errCode,
										getString(R.string.error_call_dev, ":E422#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
							}
						}, new PBOCStartListener() {

							@Override
							public void onPBOCStartSuccess(
									StartPBOCResult result) {

				 /*   交易时长               */
								totalTime = Tools.df.format((double) (System.currentTimeMillis() - startTime) / 1000);
								Tools.dataCount(ICSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_ic_time", totalTime);
								// 获取55域
								AppContext.field55 = ISO8583Utile.bytesToHexString(result.getiCCardData());
								// 根据9F10判断是否是云闪付
								String field9F10 = TlvTools.builderTlvMap(AppContext.field55).get("9F10").getValue();
								// Reads tag 9F10 from the field-55 TLV data. Only values longer
								// than 20 characters are checked, and characters 18 and 19 are
								// used as the service code.
								if (field9F10.length() > 20) {
									String serviceCode = field9F10.substring(18, 20);
									// Quick-pay mode requires service code "07" and normal mode
									// refuses it. Either mismatch shows its message and closes the
									// screen instead of continuing.
									if (AppContext.isQuickPay && !("07".equals(serviceCode))) {
										ICSwipAndPIN.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Tools.showNotify(getBaseContext(), getString(R.string.cloud_error1));
												UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
												finish();
											}
										});
										// The return stops this callback, so neither the credit
										// check nor PIN entry starts after a rejection.
										return;
									} else if (!AppContext.isQuickPay && "07".equals(serviceCode)) {
										ICSwipAndPIN.this.runOnUiThread(new Runnable() {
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
								// M7 chip reads go straight to the reader PIN-block call and never
								// open the app dialog.
								if (currentBusinessType == 92) {
									checkCreditCard(AppContext.debitCardNoField2);
								} else {
									// 直接进入输密码
									acM7EnterPIN();
								}
							}

							@Override
							public void onError(int errCode, String errDesc) {
								uMengValue = prefix + "PBOC错误" + errCode + errDesc + " " + uMengValue;
								Tools.dataCount(ICSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
								Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
								Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this), AppContext.event_pboc_listener_err_id, uMengValue);
				   /*  刷卡步骤     */
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
										AppContext.event_pboc_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
										AppContext.event_machines_i21b_id, AppContext.event_pboc_error_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
										Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_pboc_error_id);
				   /*  刷卡步骤     */
								commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E43#") + errCode);
							}
						});
			}
		}
	}

	/**
	 * M7设备上输入密码并获取pinblock
	 */
	private void acM7EnterPIN() {
		// Requests the encrypted PIN block from the M7 reader on the pool thread, with an empty
		// PIN argument. On success the bytes become a hex string in AppContext.pinBlock and
		// PIN_SUCCESS continues the flow. Code 14 is treated as a user cancel; other codes go to
		// commonErrorProcess as E423#.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {

				AppContext.AcApi.acM7GetEncPinblock("",new GetEncPinblockListener() {

					@Override
					public void GetEncPinbockSucc(byte[] obj) {

						AppContext.pinBlock = ISO8583Utile.bytesToHexString(obj);

						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}

					@Override
					public void onError(int errCode, String errDesc) {

						uMengValue = prefix + "获得pinblock错误" + errCode
								+ errDesc + " " + uMengValue;
						Tools.dataCount(ICSwipAndPIN.this,
								AppContext.event_get_pinblock_err_id, TAG,
								uMengValue);
						Tools.dataCount(ICSwipAndPIN.this,
								AppContext.event_swing_err_id, TAG, uMengValue);
						Tools.dataCount(ICSwipAndPIN.this,
								Tools.getUmengAppVersion(ICSwipAndPIN.this),
								AppContext.event_get_pinblock_err_id, uMengValue);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
								AppContext.event_get_pinblock_error_id, AppContext.event_machines_i21b_id);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
								AppContext.event_machines_i21b_id, AppContext.event_get_pinblock_error_id);
						Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
								Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_pinblock_error_id);

						if (14 == errCode) {

							UIHelper.sendMsgToHandler(
									handler,
									DEV_INTERACT_CANCLE,
									555);

						} else {

							commonErrorProcess(
									errCode,
									getString(R.string.error_call_dev, ":E423#") + "  错误码："
											+ errCode + "  原因  :  " + errDesc);

						}

					}

			
				});

			}
		});
	}

	/**
	 * 输密码获取pinblock 根据获取到的密码去创建pinblock
	 * 
	 * @param pwd 用户输入的密码
	 */
	private void getPinblock(final String pwd) {

		// Sends the PIN typed in enterPIN's dialog to the I21b reader on the pool thread. The
		// returned bytes are stored as a hex string in AppContext.pinBlock and PIN_SUCCESS
		// continues the flow; reader errors go to commonErrorProcess as E423#.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {

				long start = System.currentTimeMillis();

				AppContext.AcApi.acI21bGetEncPinblock(pwd,
						new GetEncPinblockListener() {

							@Override
							public void onError(int errCode, String errDesc) {

								uMengValue = prefix + "获得pinblock错误" + errCode
										+ errDesc + " " + uMengValue;
								Tools.dataCount(ICSwipAndPIN.this,
										AppContext.event_get_pinblock_err_id,
										TAG, uMengValue);
								Tools.dataCount(ICSwipAndPIN.this,
										AppContext.event_swing_err_id, TAG,
										uMengValue);
								Tools.dataCount(ICSwipAndPIN.this,
										Tools.getUmengAppVersion(ICSwipAndPIN.this),
										AppContext.event_get_pinblock_err_id, uMengValue);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
										AppContext.event_get_pinblock_error_id, AppContext.event_machines_i21b_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
										AppContext.event_machines_i21b_id, AppContext.event_get_pinblock_error_id);
								Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
										Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_pinblock_error_id);

								commonErrorProcess(
										errCode,
										getString(R.string.error_call_dev, ":E423#")
												+ "  错误码："
												+ errCode
												+ "  原因  :  "
												+ errDesc);

							}

							@Override
							public void GetEncPinbockSucc(byte[] obj) {

								AppContext.pinBlock = ISO8583Utile.bytesToHexString(obj);

								UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
							}

						});
			}
		});
	}

	/**
	 * 方法描述：获取磁条卡二磁道明文
	 *  */
	private void getTrack2Data() {
		// Reads the plain magnetic tracks and stores the normalised track 2 (cut at the first F, D
		// replaced by "=") in AppContext.track2Data, together with the read duration. It does not
		// trigger the next step; getPanAndTrack2 reaches registCallback by its own path.
		long start = System.currentTimeMillis();
		if(!"M7".equals(AppContext.getIcTag())) {
			AppContext.AcApi.acI21bGetTrackDataPlain(
					new GetTrackDataPlainListener() {
						@Override
						public void onError(int errCode, String errDesc) {


							uMengValue = prefix + "磁条卡获得二磁道错误" + errCode + errDesc + " " + uMengValue;
							Tools.dataCount(ICSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
							Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this), AppContext.event_get_two_track_err_id, uMengValue);
				   /*  刷卡步骤     */
							Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
									AppContext.event_second_track_id, AppContext.event_machines_i21b_id);
							Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
									AppContext.event_machines_i21b_id, AppContext.event_second_track_id);
							Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
									Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_second_track_id);
				   /*  刷卡步骤     */
							commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E424#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
						}

						@Override
						public void GetTrackDataPlainListener(String trackOne, String trackTwo, String trackThree) {
				 /*  交易时长               */
							totalTime = Tools.df.format((double)(System.currentTimeMillis() - startTime) / 1000);
							Tools.dataCount(ICSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_magnetic_time", totalTime);
							Tools.dataCount(ICSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
							// 去F再去D
							String trackTwoResult = trackTwo.toUpperCase();

							int index = trackTwoResult.indexOf("F");

							if (index != -1) {
								trackTwoResult = trackTwoResult.substring(0,
										trackTwoResult.indexOf("F"));
							}

							// 把D换成=
							trackTwoResult = trackTwoResult.replace("D", "=");

							// Unlike the chip path, no validity is taken from track 2 here, so
							// AppContext.validity keeps the null set in onCreate.
							AppContext.track2Data = trackTwoResult;
						}
					});
		}else{
			AppContext.AcApi.acM7GetTrackDataPlain(
					new GetTrackDataPlainListener() {

				@Override
				public void GetTrackDataPlainListener(String trackOne, String trackTwo, String trackThree) {


					 totalTime = Tools.df.format((double)(System.currentTimeMillis() - startTime) / 1000);
					Tools.dataCount(ICSwipAndPIN.this, "time_read_card_count2", "IC_swing_card_magnetic_time", totalTime);
					Tools.dataCount(ICSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
					String trackTwoResult = trackTwo.toUpperCase();
					int index = trackTwoResult.indexOf("F");

					if (index != -1) {
						trackTwoResult = trackTwoResult.substring(0, trackTwoResult.indexOf("F"));
					}

					// 把D换成=
					trackTwoResult = trackTwoResult.replace("D", "=");

					AppContext.track2Data = trackTwoResult;

				}

				@Override
				public void onError(int errCode, String errDesc) {

					uMengValue = prefix + "磁条卡获得二磁道错误" + errCode
							+ errDesc + " " + uMengValue;
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_get_two_track_err_id, TAG,
							uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							Tools.getUmengAppVersion(ICSwipAndPIN.this),
							AppContext.event_get_two_track_err_id, uMengValue);
				  /*  刷卡步骤     */
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_second_track_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id, AppContext.event_second_track_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_second_track_id);
				  /*  刷卡步骤     */
					commonErrorProcess(
							errCode,
							getString(R.string.error_call_dev, ":E424#")
									+ "  错误码："
									+ errCode
									+ "  原因  :  " + errDesc);

				}
			});
		}

	}

	/**
	 * Reads the plain card number of a magnetic card into debitCardNoField2, with a masked copy in
	 * debitCardNoForShow, then chains to getTrack2Data. On error debitCardNoField2 is cleared,
	 * which getPanAndTrack2 treats as the signal to stop, and the error is reported as E425#.
	 */
	private void getPan() {
		long start = System.currentTimeMillis();
		if(!"M7".equals(AppContext.getIcTag())) {
			AppContext.AcApi.acI21bGetPANPlain(new GetPANListener() {
				@Override
				public void onGetPANSucc(String panString) {

					AppContext.debitCardNoField2 = panString;

					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);

					getTrack2Data();
				}

				@Override
				public void onError(int errCode, String errDesc) {

					uMengValue = prefix + "磁条卡获得卡号错误" + errCode + errDesc + " " + uMengValue;

					Tools.dataCount(ICSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this, Tools.getUmengAppVersion(ICSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_get_card_no_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id, AppContext.event_get_card_no_error_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_card_no_error_id);

					AppContext.debitCardNoField2 = "";

					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E425#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
				}

			});
		}else{
			AppContext.AcApi.acM7GetPANPlain(new GetPANListener() {

				@Override
				public void onGetPANSucc(String panString) {

					AppContext.debitCardNoField2 = panString;

					AppContext.debitCardNoForShow = Tools
							.hideCardNo(AppContext.debitCardNoField2);

					getTrack2Data();
				}

				@Override
				public void onError(int errCode, String errDesc) {

					uMengValue = prefix + "磁条卡获得卡号错误" + errCode
							+ errDesc + " " + uMengValue;
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_get_magnetic_card_no_err_id,
							TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(ICSwipAndPIN.this,
							Tools.getUmengAppVersion(ICSwipAndPIN.this),
							AppContext.event_get_magnetic_card_no_err_id, uMengValue);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_step_3_id,
							AppContext.event_get_card_no_error_id, AppContext.event_machines_i21b_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_machines_type_id,
							AppContext.event_machines_i21b_id, AppContext.event_get_card_no_error_id);
					Tools.figureCount(ICSwipAndPIN.this, AppContext.event_version_id,
							Tools.getUmengAppCode(ICSwipAndPIN.this), AppContext.event_get_card_no_error_id);

					AppContext.debitCardNoField2 = "";
					// 异常终止交易。
					commonErrorProcess(
							errCode,
							getString(R.string.error_call_dev, ":E425#")
									+ "  错误码："
									+ errCode
									+ "  原因  :  " + errDesc);
				}

			});
		}
	}

	/**
	 * 改变插卡和刷卡动画 2，修改界面控件 3，开始输密码dialog 4,需要显示卡号输入密码，区分不同的业务类型
	 */
	private void chgeEnterPIN() {
		// 停止插卡刷卡动画
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);

		// Runs from SWIP_SUCCESS after a chip read. It stops the card animation in favour of the
		// hand and switches the title to the PIN prompt. The masked card number goes in the slot
		// that fits the type: the third row for 51, the extra row for 61, the main card row
		// otherwise. The PIN step itself comes from INPUT_PIN or acM7EnterPIN.
		pageTitle.setText(getString(R.string.plz_enter_pin));

		if (currentBusinessType == 51) {// 第三个标题显示脱敏卡号

			TextView t3title = (TextView) findViewById(R.id.card_title);

			t3title.setVisibility(View.VISIBLE);

			t3title.setText(R.string.content_sub_title2);

			TextView t3value = (TextView) findViewById(R.id.card_number);
			t3value.setVisibility(View.VISIBLE);
			t3value.setText(AppContext.debitCardNoForShow);

		} else if (currentBusinessType == 61) { // 手机充值显示脱敏银行卡号
			// Phone recharge uses the separate extra-data row, because the card rows already hold
			// the recharge amounts set in setupView.
			TextView t3title = (TextView) findViewById(R.id.ext_data_title);
			t3title.setVisibility(View.VISIBLE);
			t3title.setText(R.string.sjcz_bankcardno_title);
			TextView t3value = (TextView) findViewById(R.id.ext_data);
			t3value.setVisibility(View.VISIBLE);
			t3value.setText(AppContext.debitCardNoForShow);

		}else {
			//显示脱敏卡号
			cardNumber.setText(AppContext.debitCardNoForShow);
		}

	}

	/**
	 * 方法描述：取消交易，复位设备并返回相应页面
	 */
	private void cancelOperate() {

		// Shows a notice, resets the reader on the pool thread and returns to a type-specific
		// screen: ConsumeScreen for 21, UIRzSwipCardOne for 92, the main UINavi page for 41. It
		// then stops the animations and finishes. Other types, and the 12345 intent-flags mode,
		// only finish.
		Tools.showNotify(this, getString(R.string.user_cancle));

		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {

				// The reset runs on the pool so the reader call does not block the main thread
				// while the screen closes.
				Tools.resetDevice(DevizeType.IC);

			}
		});

		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 21) {
				startActivity(new Intent(ICSwipAndPIN.this, ConsumeScreen.class));
			} else if (currentBusinessType == 92) {
				startActivity(new Intent(ICSwipAndPIN.this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {
				AppContext.whichPage = NaviPage.MAIN;// 返回主界面
				startActivity(new Intent(ICSwipAndPIN.this, UINavi.class));
			}
		}

		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

		ICSwipAndPIN.this.finish();
		
	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void onClick(View view) {
		// Only the header back button is wired to this listener, in setupView; it cancels the
		// trade just as the hardware back key does.
		int id = view.getId();
		if (id == R.id.main_head_back) {

			cancelOperate();
		}

	}

	/**
	 * 捕获back键的点击事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {// 音量减

			return true;

		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			return true;

		}

		// Back cancels the trade through cancelOperate and is consumed, so the default back
		// behaviour does not run; all other keys fall through to the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			cancelOperate();

			return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Drops every pending message first, so no queued animation step runs on a destroyed
		// screen.
		handler.removeCallbacksAndMessages(null);
		// The handler branches that post more messages check this null before posting.
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}

	/**
	 * 交易失败可能并不是因为用户主动取消，也有可能 是因为设备交互异常。
	 * 
	 * @param errCode
	 * @param errDesc
	 */
	private void commonErrorProcess(int errCode, String errDesc) {
		// Sorts reader error codes into three groups. 12 and 18 are dropped silently. 3 and 36368
		// post DEV_INTERACT_ERR with 555, which cancels the trade with a timeout notice. Any other
		// code posts SWIP_FAILED with the code and text, where the handler cancels for its own
		// list of codes or otherwise only shows the text.
		if (12 == errCode
				|| 18 == errCode) {

		} else if (3 == errCode
				|| 3 == errCode
				|| 36368 == errCode) {

			// 可能超时。
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
					555);

		} else {

			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, errDesc);
		}
	}

	/**
	 * 方法描述：显示对话框，等待用户输入密码。 根据不同的业务类型显示不同的页面信息
	 */
	private void enterPIN() {

		// 停止插卡刷卡动画
		Tools.closeDialog();
		// Builds and shows the app's own PIN dialog for I21b reads. It closes the waiting dialog
		// and stops the animations first, fills the amount and card rows by type, and wires Cancel
		// to DEV_INTERACT_CANCLE and OK to CREATE_PINBLOK with the typed text.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialog_pwd_view = inflater.inflate(R.layout.input_pwd_layout, null);

		TextView amountTitle = (TextView) dialog_pwd_view
				.findViewById(R.id.amount_title32);

		TextView amountValue = (TextView) dialog_pwd_view
				.findViewById(R.id.amount_value32);

		amountValue.setText(AppContext.amountForShow);

		TextView cardNumber = (TextView) dialog_pwd_view
				.findViewById(R.id.card_number132);

		TextView cardTitle = (TextView) dialog_pwd_view
				.findViewById(R.id.card_title132);


		// By default the card row shows debitCardNoField2 masked; type 51 overrides it with the
		// credit card number.
		cardNumber.setText(Tools.hideCardNo(AppContext.debitCardNoField2));

		final EditText pwd = (EditText) dialog_pwd_view
				.findViewById(R.id.input_pwd_32);

		if (currentBusinessType == 51) {
			cardTitle.setText(R.string.ccpb_card_title);
			cardNumber.setText(AppContext.creditCardNoForShow);

			TextView t3title = (TextView) dialog_pwd_view
					.findViewById(R.id.card_title32);
			t3title.setVisibility(View.VISIBLE);
			t3title.setText(R.string.card_no_title);
			TextView t3value = (TextView) dialog_pwd_view
					.findViewById(R.id.card_number32);
			t3value.setVisibility(View.VISIBLE);
			t3value.setText(AppContext.debitCardNoForShow);

			// For magnetic cards the third row is masked again from debitCardNoField2 instead of
			// taking debitCardNoForShow.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				t3value.setText(Tools
						.hideCardNo(AppContext.debitCardNoField2));
			}

		} else if (currentBusinessType == 61) {

			TextView t3title = (TextView) dialog_pwd_view
					.findViewById(R.id.ext_data_title32);
			// For type 61 the bank card row is filled but left hidden in the dialog.
			t3title.setVisibility(View.GONE);
			t3title.setText(R.string.sjcz_bankcardno_title);
			TextView t3value = (TextView) dialog_pwd_view
					.findViewById(R.id.ext_data32);
			t3value.setVisibility(View.GONE);
			t3value.setText(AppContext.debitCardNoForShow);
		}

		String title = getString(R.string.consume);

		// Balance query sets AppContext.amountForShow to "0.00" and hides the amount. The dialog
		// title also depends on the type and defaults to the consume text.
		if (currentBusinessType == 41) {
			AppContext.amountForShow = "0.00";
			amountValue.setVisibility(View.GONE);
			amountTitle.setVisibility(View.GONE);
			title = getString(R.string.yecx_title);
		} else if (currentBusinessType == 31) {
			title = getString(R.string.repeal_check);
		} else if (currentBusinessType == 51) {
			title = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			title = getString(R.string.tool_sjcz_title);

		}

		TextView headTitle = (TextView) dialog_pwd_view
				.findViewById(R.id.main_head_title);
		headTitle.setText(title);

		ImageView headBack = (ImageView) dialog_pwd_view
				.findViewById(R.id.main_head_back);
		headBack.setVisibility(View.VISIBLE);
		headBack.setImageResource(R.drawable.app_icon_small);

		TextView headRightView = (TextView) dialog_pwd_view
				.findViewById(R.id.main_head_right_text);
		headRightView.setVisibility(View.VISIBLE);

		headRightView.setText(getString(R.string.btn_cancel));
		headRightView.setTextColor(Color.BLACK);

		headRightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 取消
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE,
						555);

				// pwdEnterDialog is assigned further down, before show(), so it is set by the time
				// either button can be clicked.
				pwdEnterDialog.dismiss();

			}
		});

		Button payBtn = (Button) dialog_pwd_view.findViewById(R.id.pwd_ok_btn_14);

		// 点击确认按钮
		payBtn.setOnClickListener(new View.OnClickListener() {

			// An empty entry is still sent, and the CREATE_PINBLOK branch handles it without a
			// reader call.
			@Override
			public void onClick(View v) {
				/****************************** 输密码 ***********************************/

				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK,
						pwd.getText().toString());

				pwdEnterDialog.dismiss();

			}
		});

		pwdEnterDialog = new Dialog(ICSwipAndPIN.this, R.style.MyDialogs);

		pwdEnterDialog.setContentView(dialog_pwd_view);

		// The dialog is not cancelable and ignores touches outside it, so only its two buttons
		// close it.
		pwdEnterDialog.setCancelable(false);

		pwdEnterDialog.setCanceledOnTouchOutside(false);

		pwdEnterDialog.show();

		Tools.figureCount(ICSwipAndPIN.this, "load_trade_input_password");// 交易测试

	}

	/**
	 * 校验信用卡
	 **/
	private void checkCreditCard(final String cardNo) {

		// Only one check can start per screen instance: isSending is set here and never cleared in
		// this class, so any later call does nothing.
		if (!isSending) {

			isSending = true;

			AppContext.mPool.execute(new Runnable() {

				@Override
				public void run() {

					String resultForSignIn = null;
					Map<String, String> extraMap = new HashMap<String, String>();
					// The request sends AppContext.debitCardNoField2 as cardNo, and only the
					// masked form is written to the log.
					extraMap.put("cardNo", AppContext.debitCardNoField2);
					AppConfig2.logInfo("cardNo------------------->" + Tools.hideCardNo(AppContext.debitCardNoField2));
					JSONObject resultJson;

					try {

						// Posts to the validCreditAndBank path under AppConfig2.LEFU_CUSTOMERAPP
						// on the pool thread. code, resultCode and msg are stored in fields for
						// the handler to read.
						resultForSignIn = Caller.doPost1(extraMap, "",
								"Android",
								AppConfig2.LEFU_CUSTOMERAPP
										+ "validCreditAndBank");

						resultJson = new JSONObject(resultForSignIn);

						code = resultJson.optString("code");
						resultCode = resultJson.optString("resultCode");

						msg = resultJson.optString("msg");

						// 信用卡校验成功
						if ("00".equals(code)) {

							// code "00" means the request itself succeeded; the handler then reads
							// resultCode to decide whether the card is accepted.
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
						} else {

							UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
						}

					} catch (Exception e) {
						// Network and JSON errors alike end in CHECK_FAILED, which closes the
						// screen.
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);

					}

				}
			});

		}

	}
	/**
	 * Asks the I21b reader to close and only logs on success; no error callback is given.
	 */
	public void closeDevice(){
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
		// Clears the read timing whenever the screen pauses.
		startTime = 0;
		totalTime = "";

	}

	@Override
	public void finish() {

		super.finish();

		// Every finish, including those called from reader callbacks and handler branches, also
		// closes the waiting dialog opened with Tools.showDialog.
		Tools.closeDialog();
	}
}
