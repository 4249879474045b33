/*
 * Runs a card-reading and PIN-entry screen for a Bluetooth card reader reached through
 * AppContext.bTbbposCaller. A background thread asks the reader for a card, and the result follows
 * one of two paths. A magnetic-stripe card is read straight from the check-card callback. A chip
 * card goes through an EMV session, whose TLV output is parsed and whose card number is fetched in
 * a separate call. Both paths end in a PIN dialog; for business type 92, a server check of the
 * card comes first. The PIN is turned into a PIN block and 3DES-encrypted with a key built from a
 * per-screen random ID and the reader's random number. Reader callbacks and network threads post
 * message codes to the main-thread handler, which moves the screen on, and card data leaves
 * through AppContext static fields and Intent extras.
 */
package com.rennemex.kdbib.mobile.bbpos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.rennemex.kdbib.AppConfig2;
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
import com.rennemex.kdbib.mobile.utils.Tlv;
import com.rennemex.kdbib.mobile.utils.TlvUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * 刷卡及输入密码
 */
public class BTbbposSwipAndPIN extends BasicActivity implements OnClickListener {
	/**
	 * Message codes for the main-thread handler; background threads and reader callbacks report
	 * progress by posting one of these instead of touching the screen themselves.
	 */
	private static final int READ_MIC_SUCC = 5500;
	private static final int START_INSERT = 4321;
	private static final int START_SWIP = 1234;
	private static final int RE_SWIP = 0x81;
	private static final int SWIP_SUCCESS = 100;
	private static final int SWIP_FAILED = -100;
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;
	private static final int STOP_ALL_ANIM = 342;
	private static final int CREATE_PINBLOK = 234;
	private ImageView magneticCard;
	private ImageView icCard;
	private Dialog pwdEnterDialog;
	private static final int POS_ERR = 2313;
	private static final int TRANS_FAIL = 2314;
	private static final int GET_CARDNUM_SUCCESS = 2315;
	private static final int GET_CARDNUM_FAIL = 2316;
	private static final int DEV_INTERACT_ERR = 2312;
	private static final int GET_TLV_SUCCESS = 5507;
	private static final int GET_TLV_FAIL = 5508;
	private TextView pageTitle;
	private TextView cardNumber;
	private int currentBusinessType;
	private String code;
	private String resultCode;
	private String msg;
	private String money;
	int transMode = 0;
	/**
	 * TLV string from the EMV online-process callback. It stays null on the magnetic-stripe path
	 * and is forwarded to the next screen as the "pinData" extra.
	 */
	public String Tlv = null;
	/**
	 * Set when card detection starts; enterPIN subtracts it from the current time to report how
	 * long it took to reach the PIN dialog.
	 */
	private long startTime;
	private String totalTime;
	/**
	 * Delay in milliseconds between START_SWIP and START_INSERT, so each hint animation shows for
	 * 2 seconds before the other replaces it.
	 */
	private static final int DURATION = 2000;
	/**
	 * "Y" after a chip card is detected and "N" after a stripe card; it stays empty until
	 * detection succeeds and is passed on as the "ICFlag" extra.
	 */
	private String cardType = "";
	/**
	 * Once set, further checkCreditCard calls return at once; nothing in this class clears it, so
	 * at most one card check goes out per screen instance.
	 */
	private boolean isSending = false;
	/**
	 * Batch-data TLV from the end of the EMV session, passed to the trading screen as
	 * "field55ForSign"; it stays null for stripe cards.
	 */
	private String field55ForSign;
	/**
	 * Transfer details, read from the "bean" extra for business type 81 only and handed on to
	 * UIPayerActivity after the PIN is confirmed.
	 */
	private UIMoneyBean extra;
	private String prefix = "bbpos";
	/**
	 * Device and version description sent with analytics events. Each failure prepends prefix plus
	 * a label, so after a bad swipe it reads "bbpos刷卡不良 " followed by the earlier text.
	 */
	private String uMengValue="";

	private ImageView showImg;
	private static String TAG = "swing_err_bbpos";

	/**
	 * Order matters: setupView must run first, because it reads currentBusinessType from the
	 * intent, and the branch below depends on that value.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);

		setupView();
		Tools.figureCount(this,"load_trade_swip_card");
		
		// The UID must exist before any PIN is encrypted, because encryptionPinblok uses it as the
		// start of the 3DES key.
		createUUID();
		// Type 61, or launch flags equal to 12345, starts the alternating swipe/insert animation
		// through the handler. Any other launch loops only the swipe animation, since -1 is
		// Animation.INFINITE.
		if (currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else{
			if(12345 == getIntent().getFlags()){
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			}else{
				startSwip(-1);
			}
		}
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this)+ ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT+ ",版本号:" + Build.VERSION.RELEASE;
		// Card detection runs on its own thread, so onCreate returns while the reader waits for a
		// card.
		startBusiness();
		// Clears any expiry date left from an earlier read; only the chip path
		// (CalculationTlvGetCardNO) sets it again, so it stays null for stripe cards.
		AppContext.validity = null;
	}

	/**
	 * 初始化视图
	 */
	@SuppressLint("NewApi")
	private void setupView() {
		// Sets the labels and visible fields for the business type taken from the intent; missing
		// types fall back to 21. Types not listed below keep the layout defaults.
		showImg = (ImageView)findViewById(R.id.pos_icon);
		showImg.setBackgroundResource(R.drawable.dev_m188);
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCard.setImageResource(R.drawable.ic_card_front);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView tv = (TextView) findViewById(R.id.small_label);
		tv.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		currentBusinessType = getIntent().getIntExtra("businessType",21);
		// 撤销
		if (currentBusinessType == 31) {
			tv.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);
		// 消费
		}else if (currentBusinessType == 21 || currentBusinessType == 92) {
			tv.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);
		// 余额查询
		}else if (currentBusinessType == 41) {
			tv.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			findViewById(R.id.amount_value).setVisibility(View.GONE);
		}else if (currentBusinessType == 51) {
			tv.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// With launch flags 12345, the amount block is hidden; otherwise the credit card and
			// both amounts held in AppContext are shown.
			if(12345 == getIntent().getFlags()){
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			}else{
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView amountValue=(TextView) findViewById(R.id.ccpb_amount_value);
				amountValue.setVisibility(View.VISIBLE);
				amountValue.setText(AppContext.ccpbAmountForShow);
			}
		// 充值
		}else if (currentBusinessType == 61) {
			tv.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.phonenumber);
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView)findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
			TextView t1 = (TextView) findViewById(R.id.card_title);
			t1.setVisibility(View.VISIBLE);
			t1.setText(R.string.acturl_amount_title);
			TextView t2 = (TextView) findViewById(R.id.card_number);
			t2.setVisibility(View.VISIBLE);
			t2.setText(AppContext.amountForShow);
		// 转账
		}else if (currentBusinessType == 81) {
			// extra is dereferenced straight away, so type 81 needs the "bean" extra to be present
			// in the intent.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
			TextView t1 = (TextView) findViewById(R.id.card_kk_num);
			TextView t2 = (TextView) findViewById(R.id.card_kk_num1);
			t1.setVisibility(View.VISIBLE);
			t2.setVisibility(View.VISIBLE);
			t2.setText(extra.getReceiverBankCard());
			// Two writes in a row: only the second one, the credit card display number, remains in
			// KKOpenCode.
			AppContext.KKOpenCode = AppContext.debitCardNoForShow;
			AppContext.KKOpenCode = AppContext.creditCardNoForShow;
		}
	}

	/**
	 * Hides the chip-card hint and slides the stripe-card image horizontally from -0.5 to 1.5 of
	 * its own width over 2 seconds. repeatCount 0 plays the slide once, and -1 repeats it until
	 * cleared.
	 */
	private void startSwip(int repeatCount) {

		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);

		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation magneicAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.5f,
				Animation.RELATIVE_TO_SELF, 1.5f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		magneicAnim.setDuration(2000);
		magneicAnim.setRepeatCount(repeatCount);
		magneicAnim.setRepeatMode(TranslateAnimation.RESTART);
		magneticCard.startAnimation(magneicAnim);
	}

	/**
	 * Hides the stripe hint and slides the chip-card image downward by half its height, once, over
	 * 2 seconds.
	 */
	private void startINPUT() {

		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);

		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation icAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
		icAnim.setDuration(2000);
		icAnim.setRepeatCount(0);
		icAnim.setRepeatMode(TranslateAnimation.RESTART);
		icCard.startAnimation(icAnim);
	}

	/**
	 * Disconnects the reader on a worker thread so the Bluetooth call never blocks the main
	 * thread; if no caller exists, nothing happens.
	 */
	private void cancelCheckCard(){
		new Thread(){
			public void run(){
				if (AppContext.bTbbposCaller != null) {
					AppContext.bTbbposCaller.disconnectBTv2();
				}
			}
		}.start();
	}
	/**
	 * Starts card detection on a new thread. It is called again on RE_SWIP and on failure codes
	 * 400 and 500, so one screen may start several detection rounds.
	 */
	private void startBusiness() {
	 
		new Thread() {
			public void run() {
				try {

					bbposRequestCard();
				} catch (Exception e) {
					// An exception here ends the screen: DEV_INTERACT_ERR makes the handler call
					// finish.
					uMengValue=prefix+"获得卡类型异常"+uMengValue;
					Tools.UMengDataCount(BTbbposSwipAndPIN.this,TAG,uMengValue,AppContext.event_get_cart_type_exc_id);
					Tools.UMengFigureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id,AppContext.event_machines_m188_id);
					UIHelper.sendMsgToHandler(
							handler,
							DEV_INTERACT_ERR,
							getString(R.string.error_call_dev,":T42"));
				}
			};
		}.start();

	}


	/**
	 * Asks the reader to wait for a swipe or an inserted card, and turns the callback's
	 * CheckCardResult into a handler message. Failures post SWIP_FAILED with 501, which the
	 * handler treats as final. A stripe with a chip service code, or USE_ICC_CARD, posts RE_SWIP
	 * to try again.
	 */
	private void bbposRequestCard() {

		startTime = System.currentTimeMillis();
		AppContext.bTbbposCaller.checkCard(new onReturnCheckCardResultCallback() {
			@Override
			public void callback(int result, WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
				// A non-zero result ends the callback without posting anything, so the screen
				// stays as it is.
				if (result != 0) {
					return;
				}


				if (checkCardResult == CheckCardResult.NONE) {
					uMengValue=prefix+"获取卡类型失败 "+uMengValue;
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
					Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_get_cart_type_err_id,uMengValue);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_type_error_id,AppContext.event_machines_m188_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_get_card_type_error_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_get_card_type_error_id);
					UIHelper.sendMsgToHandler(handler,SWIP_FAILED,501, "刷卡或插卡已超时");
				} else if (checkCardResult == CheckCardResult.ICC) {
					// 芯片卡
					Tools.dataCount(BTbbposSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");
					AppContext.cardType = "IC_CARD";
					AppConfig2.logInfo("bTbbposCaller.checkCard--ICC");

					// The loading dialog opened here stays up through the EMV session and the
					// card-number fetch. Later handler steps (GET_CARDNUM_SUCCESS, CHECK_SUCCESS,
					// the failure cases) close it.
					Tools.showDialog(BTbbposSwipAndPIN.this);
					cardType = "Y";
					StartEMV();
				} else if (checkCardResult == CheckCardResult.NOT_ICC) {
					uMengValue=prefix+"不是正确的IC卡 "+uMengValue;
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
					Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_get_cart_type_err_id,uMengValue);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_no_card_error_id,AppContext.event_machines_m188_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_no_card_error_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_no_card_error_id);
					UIHelper.sendMsgToHandler(handler,SWIP_FAILED,501, "不是正确的IC卡");
				} else if (checkCardResult == CheckCardResult.BAD_SWIPE) {
					//刷卡不良
					uMengValue=prefix+"刷卡不良 "+uMengValue;
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
					Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_get_cart_type_err_id,uMengValue);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_swip_card_no_good_error_id,AppContext.event_machines_m188_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_swip_card_no_good_error_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_swip_card_no_good_error_id);
					UIHelper.sendMsgToHandler(handler,SWIP_FAILED,501, "刷卡不良");
				} else if (checkCardResult == CheckCardResult.MCR) {
					// 检测到磁条卡
					Tools.dataCount(BTbbposSwipAndPIN.this, "success_rate",
							"read_suc", "磁条卡");

					AppConfig2.logInfo("检测到磁条卡--bbpos-bt");
					cardType = "N";
					// Only the first digit of the service code is checked. A missing or empty code
					// ends this read with POS_ERR "bb01" and starts no new detection.
					String serviceCode = decodeData.get("serviceCode");

					if (TextUtils.isEmpty(serviceCode)) {
						uMengValue=prefix+"刷卡异常 "+uMengValue;
						Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
						Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
						Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_get_cart_type_err_id,uMengValue);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_swip_card_error_id,AppContext.event_machines_m188_id);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_swip_card_error_id);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_swip_card_error_id);
						UIHelper.sendMsgToHandler(handler,POS_ERR,"bb01");
					} else {
						String serviceCode1 = serviceCode.substring(0, 1);
						// In the magnetic-stripe service code, a leading 2 or 6 marks a card that
						// also has a chip, so the user is asked to read it again instead of going
						// on with the stripe data.
						if("2".equals(serviceCode1)||"6".equals(serviceCode1)){
							UIHelper.sendMsgToHandler(handler, RE_SWIP);
						}else{
							// Stripe data is stored in AppContext: the encrypted track 2, the
							// reader's random number (used later in the PIN key) and the PAN. The
							// same PAN fills both the credit and debit card fields, masked with
							// Tools.hideCardNo for display.
							AppContext.track2Data = decodeData.get("encTrack2");
							AppContext.randomNumber = decodeData
									.get("randomNumber");
							AppContext.creditCardNoField48 = decodeData
									.get("PAN");
							AppContext.creditCardNoForShow = Tools
									.hideCardNo(AppContext.creditCardNoField48);
							AppContext.debitCardNoField2 = AppContext.creditCardNoField48;
							AppContext.debitCardNoForShow = Tools
									.hideCardNo(AppContext.creditCardNoField48);
							UIHelper.sendMsgToHandler(handler, READ_MIC_SUCC);
						}
					}
				} else if (checkCardResult == CheckCardResult.NO_RESPONSE) {
					uMengValue=prefix+"刷卡或插卡不正常 "+uMengValue;
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
					Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_get_cart_type_err_id,uMengValue);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_swip_card_error_id,AppContext.event_machines_m188_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_swip_card_error_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_swip_card_error_id);
					UIHelper.sendMsgToHandler(handler, SWIP_FAILED,501,"刷卡或插卡不正常");
				} else if (checkCardResult == CheckCardResult.USE_ICC_CARD) {
					 
					UIHelper.sendMsgToHandler(handler, RE_SWIP);
				}
			}

		});
	}

	/**
	 * Hands the result to the next step. Types 21 and 92 open BBPOSTrading_bt with the EMV TLV,
	 * the encrypted PIN block from AppContext, the card-type flag and the batch TLV. Every type,
	 * including those that open nothing here, then stops the animations and closes this screen.
	 */
	private void nextBusiness() {
		
		Tools.closeDialog();
		AppConfig2.logInfo(currentBusinessType + " ------urrentBusinessType");
		if (currentBusinessType == 21) {
			// 消费
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BBPOSTrading_bt.class);
			intent.putExtra("pinData", Tlv);
			intent.putExtra("pinblock", AppContext.pinBlock);
			intent.putExtra("ICFlag", cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			intent.putExtra("currentBusinessType", 21);
			startActivity(intent);

		}else if (currentBusinessType == 92) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BBPOSTrading_bt.class);
			intent.putExtra("pinData", Tlv);
			intent.putExtra("pinblock", AppContext.pinBlock);
			intent.putExtra("ICFlag", cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);

		}else if (currentBusinessType == 41) {
			// 余额查询
		}else if (currentBusinessType == 51) {
			// 信用卡还款
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		if ("IC_CARD".equals(AppContext.cardType)) {
		}
		finish();
	}

	/**
	 * 弹出密码输入框
	 */
	private void enterPIN() {
		
		// The hint animations are stopped first, so they don't keep cycling behind the dialog.
		UIHelper.sendMsgToHandler(handler,STOP_ALL_ANIM);
		View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.input_pwd_layout, null);
		TextView amountTitle32=(TextView)v.findViewById(R.id.amount_title32);
		TextView amountValue32=(TextView)v.findViewById(R.id.amount_value32);
		amountValue32.setText(AppContext.amountForShow);
		((TextView) v.findViewById(R.id.card_number132)).setText(AppContext.creditCardNoForShow);
		final EditText pwd = ((EditText) v.findViewById(R.id.input_pwd_32));
		if (currentBusinessType == 51) {
			TextView t1 = (TextView) v.findViewById(R.id.card_title32);
			t1.setVisibility(View.VISIBLE);
			t1.setText(R.string.content_sub_title2);
			TextView t2 = (TextView) v.findViewById(R.id.card_number32);
			t2.setVisibility(View.VISIBLE);
			t2.setText(AppContext.debitCardNoForShow);
		}else if (currentBusinessType == 61) {
			TextView t1 = (TextView) v.findViewById(R.id.ext_data_title32);
			t1.setVisibility(View.VISIBLE);
			t1.setText(R.string.sjcz_bankcardno_title);
			TextView t2 = (TextView) v.findViewById(R.id.ext_data32);
			t2.setVisibility(View.VISIBLE);
			t2.setText(AppContext.debitCardNoForShow);
		}
	 
		// The dialog title defaults to the consume text; types 41, 31, 51 and 61 replace it. For
		// type 41, the shared amount is also overwritten with "0.00", and the amount row is
		// hidden.
		String des = getString(R.string.consume);
		if (currentBusinessType == 41) {
			AppContext.amountForShow="0.00";
			amountValue32.setVisibility(View.GONE);
			amountTitle32.setVisibility(View.GONE);
			des = getString(R.string.yecx_title);
		} else if (currentBusinessType == 31) {
			des = getString(R.string.repeal_check);
		} else if (currentBusinessType == 51) {
			des = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			des = getString(R.string.tool_sjcz_title);
		}
		((TextView) v.findViewById(R.id.main_head_title)).setText(des);

		ImageView imgeView = (ImageView) v.findViewById(R.id.main_head_back);
		imgeView.setVisibility(View.VISIBLE);
		imgeView.setImageResource(R.drawable.app_icon_small);
		TextView textView = (TextView) v
				.findViewById(R.id.main_head_right_text);
		textView.setVisibility(View.VISIBLE);
		textView.setText(getString(R.string.btn_cancel));
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cancel posts DEV_INTERACT_ERR, and the handler closes the screen without
				// resetting the reader.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,555);
				pwdEnterDialog.dismiss();
			}
		});

		((Button) v.findViewById(R.id.pwd_ok_btn_14))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// The PIN text goes to the handler as the message object; CREATE_PINBLOK
						// builds and encrypts the block on the main thread.
						UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK,pwd.getText().toString());
						
						pwdEnterDialog.dismiss();

					}
				});
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(v);
		// The dialog can't be dismissed by back or outside touch, so only its two buttons move the
		// flow on.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
		Tools.figureCount(this,"load_trade_input_password");
		// 从开始读卡到弹出密码框的耗时(秒)
		totalTime=Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
		Tools.dataCount(this, "time_read_card_count2", "M188_swing_card_time", totalTime);
	}

	/**
	 * Resets the reader, then returns to an entry screen chosen by business type, unless the
	 * launch flags equal 12345. Types 51, 31, 61 and 81 navigate nowhere here; this screen just
	 * closes.
	 */
	private void cancelOperate() {
	
		Tools.showNotify(this, getString(R.string.user_cancle));
			Tools.resetDevice(DevizeType.M188);
			AppConfig2.logInfo("bt-BBPOSSwipAndPIN device reset");
			if (12345 != getIntent().getFlags()) {
				if (currentBusinessType == 21) {
					startActivity(new Intent(this, ConsumeScreen.class));
				}else if (currentBusinessType == 92) {
					startActivity(new Intent(this, UIRzSwipCardOne.class));
				}else if (currentBusinessType == 41) {
					AppContext.whichPage = NaviPage.MAIN;
					startActivity(new Intent(this, UINavi.class));
				}else if (currentBusinessType == 51) {

				}
			}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	/**
	 * Runs on the main thread and performs the screen's state changes. After onDestroy the field
	 * is null, so queued animation messages can still arrive, but they no longer schedule the next
	 * one.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// START_INSERT and START_SWIP each run one animation and schedule the other after
			// DURATION, making a loop that runs until STOP_ALL_ANIM removes both. removeMessages
			// keeps only one pending message in the loop.
			case START_INSERT:
				startINPUT();
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				}
				break;
			case START_SWIP:
				startSwip(0);
				if (handler != null) {
					handler.removeMessages(START_INSERT);
					handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				}
				break;
			// Stripe card read: type 92 first checks the card with the server, and every other
			// type goes straight to the PIN dialog.
			case READ_MIC_SUCC:
				if (currentBusinessType == 92) {
					Tools.showDialog(BTbbposSwipAndPIN.this);
					checkCreditCard(AppContext.debitCardNoField2);
				} else {
					cardNumber.setText(AppContext.creditCardNoForShow);
					enterPIN();
				}
				break;
			// Asks the user to read the card again and starts a new detection round; the loading
			// dialog isn't touched here.
			case RE_SWIP:
				Tools.showNotify(getApplicationContext(), getString(R.string.trans_mode_1));
				startBusiness();
				break;
			case STOP_ALL_ANIM:
				if (handler != null) {
					handler.removeMessages(START_INSERT);
					handler.removeMessages(START_SWIP);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				break;
			// arg1 picks the outcome: -100 closes the screen, -200 cancels through cancelOperate,
			// and 400 or 500 show the code and text and retry detection. Any other value shows
			// code and text and closes, so 501 with a text X shows "501X" and finishes.
			case SWIP_FAILED:
				Tools.closeDialog();
				String errMsg ;
				if(msg.obj==null){
					errMsg="";
				}else{
					errMsg=(String)msg.obj;
				}
				if(msg.arg1== -100){
					//用户取消
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					Tools.showNotify(getApplicationContext(),
							getString(R.string.user_cancle));
					finish();
				}else if(msg.arg1== -200){
					Tools.showNotify(getApplicationContext(),
							getString(R.string.read_card_failed01));
					cancelOperate();
				}else if(msg.arg1==400){
					Tools.showNotify(getApplicationContext(),
							msg.arg1+errMsg);
					startBusiness();
				}else if(msg.arg1==500){
					Tools.showNotify(getApplicationContext(),
							msg.arg1+errMsg);
					startBusiness();
				}else{
					Tools.showNotify(getApplicationContext(),
							msg.arg1+errMsg);
					finish();
				}
				break;
			case CHECK_FAILED:
				//校验信用卡失败
				Tools.showNotify(getApplicationContext(), "校验信用卡失败");
				finish();
				break;
			// Reached only when the server's code was "00". resultCode "00" opens the PIN dialog,
			// and "01" or "02" show a message and close. Any other value just closes the loading
			// dialog.
			case CHECK_SUCCESS:
				Tools.closeDialog();
				if("00".equals(resultCode)){
					cardNumber.setText(AppContext.creditCardNoForShow);
					enterPIN();
				}else if("01".equals(resultCode)){
					Tools.showNotify(getApplicationContext(), getString(R.string.t0_credit_not_support));
					finish();
				}else if("02".equals(resultCode)){
					Tools.showNotify(getApplicationContext(), getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;
			// Type 81 builds the encrypted PIN block, stores it in AppContext.pinBlock, opens
			// UIPayerActivity with the transfer bean, resets the reader and closes. Other types
			// leave the result in AppContext.pinBlock through encryptionPinblok, and the return
			// value isn't used.
			case CREATE_PINBLOK:
				String truePwd = (String) msg.obj;
				AppConfig2.logInfo("---truePwd---");
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "0";
					Intent intent = new Intent(BTbbposSwipAndPIN.this,UIPayerActivity.class);
					intent.putExtra("bean", extra);
					String pinblok =creatPinBlok(truePwd);
					String newpinbolk = encryptionPinblok(pinblok);
					AppConfig2.logInfo("-----encryptionPinblok==-----");
					AppConfig2.logInfo("-----creatPinBlok==-----");
					AppContext.pinBlock = newpinbolk;
					AppConfig2.logInfo("pin-------");
					startActivity(intent);
					Tools.resetDevice(DevizeType.M188);
					BTbbposSwipAndPIN.this.finish();
				}else {
					// An empty PIN sets AppContext.pinBlock to "" and goes on without a PIN block.
					if (TextUtils.isEmpty(truePwd)) {
						AppContext.pinBlock = "";
						AppConfig2.logInfo("CREATE_PINBLOK--true-pwd---null----");
					} else {
						String pinblok =creatPinBlok(truePwd);
						encryptionPinblok(pinblok);
					}
					nextBusiness();
				}
				break;
			// Chip card number ready: type 92 checks the card with the server first, keeping the
			// loading dialog open; the other types close it and ask for the PIN.
			case GET_CARDNUM_SUCCESS:
			 
				if (currentBusinessType == 92) {
					checkCreditCard(AppContext.debitCardNoField2);
				}else{
					Tools.closeDialog();
					cardNumber.setText(AppContext.creditCardNoForShow);
					enterPIN();
				}
				break;
			case GET_CARDNUM_FAIL:

				Tools.closeDialog();
				Tools.showNotify(getApplicationContext(), "POS异常bb13");
				break;
			// The message is shown in every case; arg1 600 also cancels the operation and leaves
			// the screen.
			case TRANS_FAIL:
				Tools.closeDialog();
				String transFailMsg = (String)msg.obj;
				if(msg.arg1 == 600){
					Tools.showNotify(getApplicationContext(), transFailMsg);
					cancelOperate();
				}
				Tools.showNotify(getApplicationContext(), transFailMsg);
				break;
			case POS_ERR:
				Tools.closeDialog();
				Tools.showNotify(getApplicationContext(), (String)msg.obj);
				break;
			// Closes the screen without a notice; posted by the PIN dialog's cancel button and by
			// a detection exception.
			case DEV_INTERACT_ERR:
				finish();
				break;
			// The EMV session is finished: one call asks the reader for the card number on a
			// worker thread, while the TLV is parsed here on the main thread.
			case GET_TLV_SUCCESS:
				getCardNum(Tlv);
				CalculationTlvGetCardNO(Tlv);
				break;
			case GET_TLV_FAIL:
				Tools.closeDialog();
				Tools.showNotify(getApplicationContext(), "读卡错误bb10");
				break;
			}// switch
		}// handlerMessage
	};

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.main_head_back) {
			cancelOperate();
		}
	}


	@Override
	protected void onDestroy() {
		// Clearing the handler stops the animation loop from rescheduling itself. The dialog
		// reference is dropped as well.
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}

	/**
	 * Same worker-thread disconnect as cancelCheckCard, but with no null check on the caller.
	 */
	public void closeBbpos() {
		new Thread() {
			public void run() {
				AppContext.bTbbposCaller.disconnectBTv2();
			};
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppConfig2.logInfo("keyCode:" + keyCode);
		// 部分按键无效
		if (keyCode == 25) {
			return true;
		} else if (keyCode == 24) {
			return true;
		} else if (keyCode == 3) {
			cancelOperate();
			return true;
		} else if (4 == keyCode) {
			cancelOperate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 生成BBPOS用的UID: 16位随机数 + SN前4位 + SN后4位
	 */
	private void createUUID() {
		// Two 8-digit groups plus 4 + 4 characters of the serial number give a 24-character UID,
		// stored through AppContext.setBBPOSuid.
		StringBuilder buffer = new StringBuilder();
		try {
			// 前面16位随机数
			for (int i = 0; i < 2; i++) {
				buffer.append(random(8));
			}
			// 后面8位取SN首尾各4位
			String serialNumber = AppContext.getSn();
			// A serial number shorter than 4 characters, or null, throws here; the catch then
			// stores "" as the UID.
			String tempStr = serialNumber.substring(0, 4);
			String tempStr2 = serialNumber.substring(serialNumber.length() - 4,
					serialNumber.length());
			buffer.append(tempStr);
			buffer.append(tempStr2);
			AppContext.setBBPOSuid(this, new String(buffer));
		} catch (Exception e) {
			AppConfig2.logInfo("createUUID--ERRR");
			AppContext.setBBPOSuid(this, "");
		}
		AppConfig2.logInfo("--createUUID原生UUID--");
	}

	/**
	 * Returns bit decimal digits with no digit repeated, for bit from 1 to 10; other values throw.
	 * Ten is the limit because only ten distinct digits exist.
	 */
	private static String random(int bit) {
		if (bit < 1 || bit > 10) {
			throw new IllegalArgumentException("cannot random " + bit
					+ " bit number");
		}

		Random ran = new SecureRandom();
		if (bit == 1) {
			return String.valueOf(ran.nextInt(10));
		}
		char[] chs = new char[bit];
		int index = 0;
		for (int i = 0; i < bit; i++) {
			while (true) {
				int num = ran.nextInt(10);
				// index is a bitmask of digits already used: after drawing 3 and 7 it is
				// 0b10001000, so a second 3 finds its bit set and is drawn again.
				if ((index & (1 << num)) == 0) {
					index |= 1 << num;
					chs[i] = (char) (num + '0');
					break;
				}
			}
		}
		return new String(chs);
	}

	/**
	 * EMV开始
	 */
	public void StartEMV() {
		// Runs the reader's EMV session on a worker thread with five callbacks, called by the
		// reader in turn. They handle the amount check, PIN entry on the device, final
		// confirmation, online processing (which stores Tlv) and batch data. The last posts
		// GET_TLV_SUCCESS.
		new Thread() {
			public void run() {
				try {

					AppContext.bTbbposCaller.startEMV(
							new promptForAmountCallback() {
								@Override
								public void callback(int result) {
									// The reader's amount is checked against
									// AppContext.amountForShow. A mismatch posts TRANS_FAIL
									// "交易失败bb03" without arg1 600, so the handler only shows the
									// message.
									if (result == 0) {

										boolean checkAmount = AppContext.bTbbposCaller
												.btBBPOScheckAmount(AppContext.amountForShow);
										if (checkAmount) {
											AppConfig2.logInfo("BT BBPOS -- checkamount succ");

										} else {
											uMengValue=prefix+"开始PBOC错误 "+uMengValue;
											Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
											Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
											Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_start_pboc_err_id,uMengValue);
											Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_open_pboc_error_id,AppContext.event_machines_m188_id);
											Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_open_pboc_error_id);
											Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_open_pboc_error_id);
											UIHelper.sendMsgToHandler(
													handler,
													TRANS_FAIL,"交易失败bb03");
										    AppConfig2.logInfo("chekAmountOrOther-bt--ERR-" + AppContext.amount);
										}
									}
								}
							}, new onRequestPinEntryCallback() {

								@Override
								public void callback(int result, WisePadController.PinEntrySource source) {

									 // The reader's own PIN request is answered by enterPin on the
									 // device. The customer's PIN is taken later in this screen's
									 // dialog.
									 AppConfig2.logInfo("2--输入假密码000000");
									AppContext.bTbbposCaller.enterPin();

								}

							}, new onRequestFinalConfirmBTcallback() {

								@Override
								public void callback(int status) {
									AppContext.bTbbposCaller.confimamount();
									 AppConfig2.logInfo("3--确认金额");
								}
							}, new onRequestOnlineProcessCallback() {

								@Override
								public void callback(int status, String tlv) {

									// Keeps the online-process TLV for the card-number fetch and
									// for the next screen, then tells the reader to continue so it
									// can deliver batch data.
									if (status == 0) {

										Tlv = tlv;
										AppContext.bTbbposCaller.sendOnlineProcessResultBT();
										AppConfig2.logInfo("4-onRequestOnlineProcessCallback-继续处理--tlv");

									} else {
										UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
									}
								}

							}, new onReturnBatchDataCallback() {

								@Override
								public void callback(int status, String b) {

									if (status == 0) {
										AppConfig2.logInfo("onReturnBatchDataCallback---BT--tlv--------");
										// The batch TLV is stored both for the trading screen and
										// in AppContext.field55. Later, CalculationTlvGetCardNO
										// overwrites AppContext.field55 with the online TLV.
										field55ForSign = b;
										AppContext.field55 = b;
										UIHelper.sendMsgToHandler(handler, GET_TLV_SUCCESS);
									} else {
										uMengValue=prefix+"PBOC错误 "+uMengValue;
										Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
										Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
										Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_pboc_listener_err_id,uMengValue);
										Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_pboc_error_id,AppContext.event_machines_m188_id);
										Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_pboc_error_id);
										Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_pboc_error_id);
										UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);

									}

								}
							});

				} catch (Exception e) {
					uMengValue=prefix+"PBOC异常 "+uMengValue;
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
					Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
					Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_pboc_listener_err_id,uMengValue);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_pboc_error_id,AppContext.event_machines_m188_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_pboc_error_id);
					Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_pboc_error_id);
			 
				}
			}
		}.start();
	}

	// 创建真实PINBLOK
	private String creatPinBlok(String pin) {
		// Builds the clear PIN block: the PAN block is "0000" plus the 12 digits before the check
		// digit, the PIN block is a length prefix, the PIN and F padding, and the two are XORed.
		// Card "1234567890123456" gives PAN "0000456789012345", and PIN "123456" gives
		// "06123456FFFFFFFF". Any exception, such as a card number shorter than 13 digits, returns
		// "".
		String PAN = "";
		String PIN = "";
		String dstData = "";
		try {
			String cardno =AppContext.debitCardNoField2;

			AppConfig2.logInfo("卡号：。。。。。。。");
			// 除去主账号最后一个校验位
			String newcardno = cardno.substring(0, cardno.length() - 1);
			// 截取后12位
			String newcardno1 = newcardno.substring(
					newcardno.length() - 12, newcardno.length());
			AppConfig2.logInfo("------newcardno1");
			PAN = "0000" + newcardno1;
			// 按PIN长度拼接PIN格式
			if (!TextUtils.isEmpty(pin)) {
				// A 6-digit PIN gets prefix "06" and eight F's, making 16 hex characters. Every
				// other length gets "12" and two F's.
				if (pin.length() == 6) {
					PIN = "06" + pin + "FFFFFFFF";
				} else {
					PIN = "12" + pin + "FF";
				}
			}
			if (!TextUtils.isEmpty(PIN)
					&& !TextUtils.isEmpty(PAN)) {
				byte[] p1 = ISO8583Utile.hexStringToByte(PAN);
				byte[] p2 = ISO8583Utile.hexStringToByte(PIN);
				byte p[] = ISO8583Utile.getXorbyte(p1, p2);
				dstData = ISO8583Utile.bytesToHexString(p);
			}

		} catch (Exception e) {
			AppConfig2.logError("bbpos_get_pinblok-err--" + e);
		}
		return dstData;
	}

	// 加密真实PINBLOK
	private String encryptionPinblok(String pinblok) {
		// Encrypts the clear block with 3DES. The key string is the BBPOS UID, the last 4
		// characters of AppContext.randomNumber and "FFFF". The result goes into
		// AppContext.pinBlock and is also returned.
		String encrypPinBlock = "";
		String random4 = "";
		AppConfig2.logInfo("encryptionPinblok--加密pinblok-");
		// Until encryption succeeds, AppContext.pinBlock holds the clear block, or "" when
		// creatPinBlok failed.
		AppContext.pinBlock = pinblok;
		// 取随机数后4位
		String random = AppContext.randomNumber;
		// With no random number, the key part is empty, and the key is just the UID followed by
		// "FFFF".
		if (!TextUtils.isEmpty(random)) {
			random4 = random.substring(random.length() - 4,
					random.length());
		}
		if (!TextUtils.isEmpty(pinblok)) {
			try {
				// 加密
				AppContext.pinBlock = ISO8583Utile
						.bytesToHexString(ISO8583Utile.compute3DES(
								AppContext.getBBPOSuid() + random4 + "FFFF", pinblok));
				encrypPinBlock = AppContext.pinBlock;
				AppConfig2.logInfo("AppContext.getBBPOSuid():========");
				AppConfig2.logInfo("pdRandom:========");
				AppConfig2.logInfo("pinblok:========");
				AppConfig2.logInfo("AppContext.pinBlock:========");
			} catch (Exception e) {
				AppConfig2.logError("encryptionPinblok---" + e);
				// When encryption fails, the stored PIN block is cleared, and the method returns
				// "".
				AppContext.pinBlock = "";
			}
		}
		return encrypPinBlock;
	}

	/**
	 * 解析Tlv并取出卡信息
	 * 
	 * @param tlv
	 * @return
	 */
	private Map<String, Tlv> CalculationTlvGetCardNO(String tlv) {
		// Parses the online TLV into a tag map and copies the chip data into AppContext. Tag C8
		// becomes the track-2 data, 5F34 (PAN sequence number) becomes panSerial, and 5F24
		// (expiry, YYMMDD) gives validity. The whole TLV becomes field55.
		Map<String, Tlv> map = TlvUtils.builderTlvMap(tlv);
		try {
			// All five lookups come before any write, so a missing tag throws before AppContext is
			// changed. The exception is only logged.
			String seq = map.get("C4").getValue();
			String ICcode = map.get("5F34").getValue();

			String exp = map.get("5F24").getValue();
			String PAN = map.get("C2").getValue();
			String CoreBank_track = map.get("C8").getValue();
			// The first four characters of the expiry are kept, so "251231" becomes validity
			// "2512".
			String validity = exp.substring(0, 4);
			AppConfig2.logInfo("exp----");
			AppConfig2.logInfo("ICcode----");
			AppContext.track2Data = CoreBank_track;
			AppContext.panSerial = ICcode;
			AppContext.validity =validity;
			AppContext.field55 = tlv;
			String result = seq;
			if("F".equals(result.substring(result.length()-1, result.length()))){
				result = result.substring(0, result.length()-1);
			}
		} catch (Exception e) {
			AppConfig2.logInfo("GET CRAR_NO from TLV err--" + e);
		}
		return map;
	}

	
	 /**
	  * Fetches the card number from the reader on a worker thread. On success it fills the same
	  * AppContext card fields as the stripe path and takes the random number from the TLV with
	  * getBTICRandom. It then posts GET_CARDNUM_SUCCESS.
	  */
	 private void getCardNum(final String tlv) {
		new Thread() {

			public void run() {
				try {

					AppContext.bTbbposCaller.getCardNum(
							new onReturnEmvCardNumberBTcallback() {

								@Override
								public void callback(int status, String data) {
									if (status == 0) {
										AppContext.creditCardNoField48 = data;
										AppContext.debitCardNoField2 = data;
										AppContext.creditCardNoForShow = Tools
												.hideCardNo(AppContext.creditCardNoField48);
										AppContext.debitCardNoForShow = Tools
												.hideCardNo(AppContext.creditCardNoField48);
										// This random number later gives the last 4 key characters
										// in encryptionPinblok, so it must be stored before the
										// PIN is entered.
										String random = AppContext.bTbbposCaller.getBTICRandom(tlv);
										AppContext.randomNumber = random;
										AppConfig2.logInfo("creditCardNoField48--");
										AppConfig2.logInfo("randomNumber---");
										UIHelper.sendMsgToHandler(
												handler,
												GET_CARDNUM_SUCCESS);
									} else {
										uMengValue=prefix+"磁条卡获得卡号错误 "+uMengValue;
										Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
										Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
										Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id,uMengValue);
										Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_no_error_id,AppContext.event_machines_m188_id);
										Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_get_card_no_error_id);
										Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_get_card_no_error_id);
										UIHelper.sendMsgToHandler(
												handler,
												GET_CARDNUM_FAIL);
									}
								}
							});
				} catch (Exception e) {
					// Exceptions from the reader call are logged to analytics and reported as
					// GET_CARDNUM_FAIL. The inner catch repeats this in case the reporting itself
					// throws.
					try {
						uMengValue=prefix+"磁条卡获得卡号异常 "+uMengValue;
						Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
						Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
						Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id,uMengValue);
						AppConfig2.logError("getCardNum--AppContext.bbPosCaller.getCardNO--"
								+ e);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_no_error_id,AppContext.event_machines_m188_id);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_get_card_no_error_id);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_get_card_no_error_id);
						UIHelper.sendMsgToHandler(
								handler,
								GET_CARDNUM_FAIL);
					} catch (Exception e1) {
						uMengValue=prefix+"磁条卡获得卡号异常 "+uMengValue;
						Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
						Tools.dataCount(BTbbposSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue );
						Tools.dataCount(BTbbposSwipAndPIN.this, Tools.getUmengAppVersion(BTbbposSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id,uMengValue);
						AppConfig2.logError("getCardNum-RUN-" + e1);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_no_error_id,AppContext.event_machines_m188_id);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_m188_id,AppContext.event_get_card_no_error_id);
						Tools.figureCount(BTbbposSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(BTbbposSwipAndPIN.this),AppContext.event_get_card_no_error_id);
						UIHelper.sendMsgToHandler(
								handler,
								GET_CARDNUM_FAIL);
					}
				}
			}

		}.start();
	} 

	 /**
	  * Posts AppContext.debitCardNoField2 as "cardNo" to the "validCreditAndBank" endpoint on a
	  * worker thread. code, resultCode and msg are kept in fields that the handler reads on
	  * CHECK_SUCCESS.
	  */
	 private void checkCreditCard(final String cardNo) {
	 	if (!isSending) {
			 isSending = true;
		    	new Thread() {
		    		public void run() {
		    			Map<String, String> requestHead = new HashMap<String, String>();
		    			requestHead.put("cardNo", AppContext.debitCardNoField2);
		    			AppConfig2.logInfo("cardNo------------------->");
		    			try {
		    				String urlPath = AppConfig2.LEFU_CUSTOMERAPP;
		    				String result = Caller.doPost1(requestHead, "", "Android",
		    						urlPath + "validCreditAndBank");
		    				JSONObject jo = new JSONObject(result);

		    				code = jo.optString("code");
		    				resultCode = jo.optString("resultCode");
		    				msg = jo.optString("msg");
		    				// Only code "00" counts as a successful call. The more detailed
		    				// decision on resultCode is left to the CHECK_SUCCESS handler.
		    				if ("00".equals(code)) {
		    					UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
		    				} else {
		    					UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
		    				}
		    				return;
		    			} catch (Exception e) {
		    				// Network or JSON errors post CHECK_FAILED with the exception, and the
		    				// handler shows a notice and closes the screen.
		    				UIHelper.sendMsgToHandler(handler, CHECK_FAILED,e);
		    			}
		    		};
		    	}.start();
	 	}
	}
}
