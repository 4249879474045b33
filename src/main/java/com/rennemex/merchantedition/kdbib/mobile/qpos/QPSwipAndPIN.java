/*
 * Runs the card-reading screen for the card reader reached through AppContext.qpos. It animates
 * swipe and insert hints, starts a trade on the reader, and collects the card number, track data
 * and PIN block into AppContext. It then opens the next trading screen, chosen by the businessType
 * intent extra. onCreate lays out the screen for the business type and calls ldRequestCard on a
 * background thread; the reader answers through callbacks on initlistener, which onResume
 * registers. The callbacks post message codes to handler, which runs the animations, the
 * phone-side PIN dialog, the credit-card check and cancellation on the main thread. After a PIN is
 * accepted, the tracking number is bumped and written to the reader, and a successful
 * onSetParamsResult leads to nextBusiness.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Both the back arrow in the header and the hardware back key route to cancelOperate, so every
 * user exit leaves through the same cleanup path.
 */
public class QPSwipAndPIN extends Activity implements View.OnClickListener {
	private ImageView magneticCard;
	private ImageView pos_icon;
	private ImageView hand;
	/**
	 * Business code read from the "businessType" intent extra in setupView, with 21 as the
	 * default. Nearly every branch in this class (labels, PIN dialog, next screen, cancel target)
	 * switches on this value.
	 */
	private int currentBusinessType;
	private TextView pageTitle;
	private Dialog pwdEnterDialog;
	private ImageView icCard;
	private TextView cardNumber;
	/**
	 * Transfer details passed in the "bean" extra. Only set when the business type is 81, and only
	 * read on that path in setupView and PIN_SUCCESS.
	 */
	private UIMoneyBean extra;
	
	// 刷卡、插卡完成后代表验证信用卡的接口验证成功与否  
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;
	
	/**
	 * Filled from the validation response by the checkCreditCard background thread and read later
	 * by handler when CHECK_SUCCESS arrives; code decides success or failure, resultCode picks the
	 * outcome.
	 */
	private String resultCode;
	private String code;
	private String msg;
	/**
	 * Set to true by the first checkCreditCard call and never cleared in this class, so each
	 * activity instance sends at most one validation request.
	 */
	private boolean isSending = false;
	
	
	/**
	 * Message codes for handler.what; onDestroy removes most of them before the handler is
	 * dropped.
	 */
	private static final int SWIP_FAILED = -100;	
    private static final int SWIP_SUCCESS = 100;
    protected static final int SWIP_FAILED_TX = 158;	
	private static final int PIN_SUCCESS=200;
	private static final int PIN_FAILED=-200;
	protected static final int INPUT_PIN=156;
	
	//交互,动画相关
	private static final int DEV_INTERACT_ERR=2312;
	private static final int START_SWIP=1234;
	private static final int START_INSERT=4321;
	private static final int STOP_SWIP_INSERT_ANIM = 54;
	private static final int STOP_ALL_ANIM=342;
	private static final int CREATE_PIN = 234;
	private static final int PWDANIMOTION_OPEN = 291;
	
	/**
	 * Length in milliseconds of each hint animation and also the delay between the alternating
	 * START_SWIP and START_INSERT messages.
	 */
	private static final int DURATION=2000;
	
    /**
     * Card kind of the current read ("IC_CARD" or "MAGNETIC_CARD"), passed to the next screen as
     * "ICFlag" for business type 92.
     */
    private String mCardType = "";

	/**
	 * setupView must run before the business-type check below, because it is what assigns
	 * currentBusinessType. Type 61, or the intent flag value 12345, starts the alternating
	 * swipe/insert hint loop; any other case runs a single endlessly repeating swipe hint.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 刷卡页面屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me_ldswipcard_layout);
		setupView();
		if(currentBusinessType==61){
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else{
			if(12345==getIntent().getFlags()){
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			}else{
				// A repeat count of -1 equals Animation.INFINITE, so the swipe hint keeps running
				// until cleared.
				startSwip(-1);
			}
		}
		// Clears the expiry date left over from an earlier read; this screen fills it again from
		// the card.
		AppContext.validity = null;
		startBusiness();
	}
	
	/**
	 * Registers initlistener every time the screen comes back to the front, so reader callbacks
	 * land in this activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppContext.qpos.initListener(initlistener);
	}

	/**
	 * Looks up the hint images and labels, reads the business type, and fills the amount and card
	 * rows for that type. Types without a branch keep the layout defaults apart from the title.
	 */
	private void setupView() {
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		pos_icon = (ImageView) findViewById(R.id.pos_icon);

		icCard = (ImageView) findViewById(R.id.ic_card_img);// 插卡
		hand = (ImageView) findViewById(R.id.hand);

		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView small_label = (TextView) findViewById(R.id.small_label);
		small_label.setVisibility(View.VISIBLE);
		
		TextView amount_title = (TextView) findViewById(R.id.amount_title);
		
		cardNumber = (TextView) findViewById(R.id.card_number1);
		cardNumber.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		currentBusinessType = getIntent().getIntExtra("businessType", 21);
		if (currentBusinessType == 31) {
			small_label.setText(getString(R.string.repeal_));
			amount_title.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21 || currentBusinessType == 92) {
			small_label.setText(getString(R.string.consume_));
			amount_title.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if (currentBusinessType == 41) {
			small_label.setText(getString(R.string.balance_));
			amount_title.setVisibility(View.INVISIBLE);
			amount_title.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			small_label.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			// Intent flag 12345 means this screen only reads a card number, so the amount block is
			// hidden; otherwise the repayment card and both amounts already stored in AppContext
			// are shown.
			if(12345==getIntent().getFlags()){
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			}else{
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
		}else if(currentBusinessType==61){
			small_label.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			amount_title.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
			
			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.acturl_amount_title);
			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.amountForShow);
		}else if(currentBusinessType==71){
			small_label.setText(getString(R.string.kc_account));
			amount_title.setText(getString(R.string.kc_kc_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if(currentBusinessType==81){//转账-请刷卡-amount
			// The bean must be present for type 81; its amount and receiver card fill the header
			// rows.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amount_title.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
			
			TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
			TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());
		}else if(currentBusinessType==91){//乐收银-请刷卡-amount
			((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
			amount_title.setText("刷卡金额:");
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow+"元");
		}
	}
	
	/**
	 * Reader callback object. Most callbacks are empty; the ones with bodies parse card data into
	 * AppContext and post handler messages instead of touching views directly.
	 */
	private QPOSService.QPOSServiceListener initlistener=new QPOSService.QPOSServiceListener(){

		// The first answer when the keyboard type is not yet known. It stores the keyboard flag
		// and batch/tracking numbers, then runs ldRequestCard again, which now takes the trading
		// branch.
		@Override
		public void onQposIdResult(Hashtable<String, String> hashtable) {
			AppContext.qposisKeyboard = hashtable.get("isKeyboard");
			String merchantId=hashtable.get("merchantId");
			// A non-empty merchantId must have at least 12 characters: the first six become the
			// batch number and the next six the system tracking number. For example,
			// "123456000041" gives batch "123456" and tracking "000041". A missing value falls
			// back to six zeros for both.
			if (merchantId == null || "".equals(merchantId)) {
				AppContext.batchNo = "000000";
				AppContext.systemTrackingNumber = "000000";
			} else {
				AppContext.batchNo = merchantId.substring(0,6);
				AppContext.systemTrackingNumber = merchantId.substring(6,12);
			}
			// The second ldRequestCard call runs on a fresh thread, and any exception is reported
			// as the E38 device error.
			new Thread() {
				public void run() {
					try {
						ldRequestCard();
					} catch (Exception e) {
						e.printStackTrace();
						UIHelper.sendMsgToHandler(handler,
								DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":E38"));
					}
				};
			}.start();
		}
		
		@Override
		public void onError(QPOSService.Error error) {
			MeA.i("onError: "+ error);
			// Only the two timeout kinds are handled: a command timeout cancels through
			// DEV_INTERACT_ERR, and a link timeout cancels through SWIP_FAILED_TX. Other errors
			// are only logged.
			if(error == QPOSService.Error.CMD_TIMEOUT){
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,"刷卡超时,请重新刷卡！");
			}else if(error == QPOSService.Error.TIMEOUT){
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED_TX,"当前通讯失败,请检查设备是否连接成功！");
			}
		}
		// Dispatches the reader's card-detection result. A swiped magnetic card is parsed right
		// here; a chip card starts the EMV flow, which finishes in onRequestOnlineProcess.
		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
			// The progress dialog opened here is closed by handler, which calls closeDialog at the
			// start of every message.
			MeTools.showDialog(QPSwipAndPIN.this);
			MeA.i("onDoTradeResult: result: " + result);
			String maskedPAN = "";
			if (result == QPOSService.DoTradeResult.NONE) {
				MeTools.showToast(QPSwipAndPIN.this, "请尝试重新刷卡");
				// No card seen: this runs the whole request again, including resetPosStatus and
				// doTrade.
				ldRequestCard();
			} else if (result == QPOSService.DoTradeResult.ICC) {
				AppContext.cardType = "IC_CARD";
				mCardType = "IC_CARD";
				// Chip data is not available yet; the EMV flow continues through
				// onRequestSelectEmvApp and delivers the data to onRequestOnlineProcess.
				AppContext.qpos.doEmvApp(QPOSService.EmvOption.START);
			} else if (result == QPOSService.DoTradeResult.NOT_ICC) {
				MeTools.showToast(QPSwipAndPIN.this, "当前芯片卡失效或已损坏！");
			} else if (result == QPOSService.DoTradeResult.MCR) {
				AppContext.cardType = "MAGNETIC_CARD";
				mCardType = "MAGNETIC_CARD";
				// encTrack2 must contain both a 'D' and an 'F'. The card number is the text before
				// the first 'D', and the track data is the text before the first 'F' with 'D'
				// turned into '='. For example, "1234567890123456D2512101FFFF" gives
				// "1234567890123456" and "1234567890123456=2512101".
				maskedPAN = decodeData.get("encTrack2");
				AppContext.pinBlock = decodeData.get("pinBlock");
				if (AppContext.pinBlock == null || "".equals(AppContext.pinBlock)) {
					// With no pin block from the reader, 16 'F' characters are stored and later
					// sent on as the PIN block.
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
				}
				AppContext.debitCardNoField2 = maskedPAN.substring(0,maskedPAN.indexOf("D"));// 提取2域必要数据
				AppContext.track2Data = maskedPAN.toUpperCase().substring(0, maskedPAN.indexOf("F")).replaceAll("D", "=");// 提取磁道信息数据
				AppContext.validity = decodeData.get("expiryDate");// 提取卡有效期
				// Type 31 only continues when the last four digits of the card just read equal the
				// last four of debitCardNoForShow set earlier; otherwise it shows a wrong-card
				// toast and cancels.
				if (currentBusinessType == 31) {
					int len = AppContext.debitCardNoField2.length();
					String last4no = AppContext.debitCardNoField2.substring(len - 4, len);
					len = AppContext.debitCardNoForShow.length();
					String show4cardno = AppContext.debitCardNoForShow.substring(len - 4, len);
					if(!last4no.equals(show4cardno)){
						MeTools.showToast(QPSwipAndPIN.this, getString(R.string.plz_swipe_err));
						MeTools.closeDialog();
						cancelOperate();
						return;
					} else {
						AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
					}
				}
				else{
					AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
				}
				// "true" means the reader collected the PIN itself, so no phone dialog is needed.
				// Type 92 always runs the credit-card validation first, and that check opens the
				// dialog later if needed.
				if("true".equals(AppContext.qposisKeyboard)){
					if(currentBusinessType == 92){
						QPSwipAndPIN.this.checkCreditCard(AppContext.debitCardNoField2);
					}else {
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}
				}else {
					if (currentBusinessType == 92) {
						QPSwipAndPIN.this.checkCreditCard(AppContext.debitCardNoField2);
					}else {
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}
				}
			} else if (result == QPOSService.DoTradeResult.NFC_OFFLINE
					|| result == QPOSService.DoTradeResult.NFC_ONLINE
					|| result == QPOSService.DoTradeResult.NFC_DECLINED
					|| result == QPOSService.DoTradeResult.NO_RESPONSE) {
				// 非接及无响应结果不处理
			} else if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, "刷卡失败，请尝试重新刷卡");
			}
			
		}

		@Override
		public void onRequestFinalConfirm() {
			// Confirms every final-confirm request from the reader without asking the user.
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult result) {
			MeA.i("transactionResult----"+result);
			if(result==QPOSService.TransactionResult.CANCEL){
				UIHelper.sendMsgToHandler(handler, PIN_FAILED,36369);//用户在设备上取消
			}
		}

		@Override
		public void onReturnApduResult(boolean b, String s, int i) {
			
		}
    
		@Override
		public void onReturnCustomConfigResult(boolean b, String s) {
			
		}

		@Override
		public void onRequestWaitingUser() {
			MeA.i("onRequestWaitingUser");
		}


		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// Always picks the first application the card offers.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestSetAmount() {

			// An empty amount is sent as an inquiry, which type 41 uses because ldRequestCard
			// clears the amount. Otherwise leading zeros are removed, so "000000001000" is sent as
			// "1000" for a goods trade.
			String strAmount = AppContext.amount;
			if (strAmount == null || "".equals(strAmount)) {
				AppContext.qpos.setAmount("", "", "156", QPOSService.TransactionType.INQUIRY);
			} else{
				strAmount = strAmount.replaceAll("^(0+)", "");
				AppContext.qpos.setAmount(strAmount, "", "156", QPOSService.TransactionType.GOODS);
			}
		}

		@Override
		public void onRequestIsServerConnected() {
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
			
			// Same parsing as the magnetic branch of onDoTradeResult, but taken from the chip's
			// TLV data, which also supplies field 55, the card sequence number and an application
			// expiry date.
			Hashtable<String, String> decodeData = AppContext.qpos.anlysEmvIccData(tlv);
			AppContext.cardType = "IC_CARD";
			mCardType = "IC_CARD";
			String maskedPAN="";
			maskedPAN=decodeData.get("encTrack2");
			
			AppContext.pinBlock = decodeData.get("pinBlock");
			AppContext.field55 = decodeData.get("iccdata");
			AppContext.debitCardNoField2 = maskedPAN.substring(0,maskedPAN.indexOf("D"));// 提取2域必要数据
			AppContext.track2Data = maskedPAN.toUpperCase().substring(0, maskedPAN.indexOf("F")).replaceAll("D", "=");// 提取磁道信息数据
				
			// The expiry value must exist and have at least four characters; for example "251231"
			// is cut to "2512".
			AppContext.validity = decodeData.get("iccCardAppexpiryDate");

			// 有效期只取前4位
			AppContext.validity = AppContext.validity.substring(0, 4);
			AppContext.panSerial = decodeData.get("cardSquNo");
			
			// Logs the time in milliseconds since ldRequestCard stored temp.
			timeAnalysis("onWaitingCardSucc --> succ", temp);
			if (currentBusinessType == 31) {
				int len = AppContext.debitCardNoField2.length();
				String last4no = AppContext.debitCardNoField2.substring(len - 4, len);
				len = AppContext.debitCardNoForShow.length();
				String show4cardno = AppContext.debitCardNoForShow.substring(len - 4, len);
				if(!last4no.equals(show4cardno)){
					MeTools.showToast(QPSwipAndPIN.this, getString(R.string.plz_swipe_err));
					MeTools.closeDialog();
					cancelOperate();
					return;
				} else {
					AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
				}
			}
			else {
				AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
			}
			if("true".equals(AppContext.qposisKeyboard)){
				if(currentBusinessType == 92){
					QPSwipAndPIN.this.checkCreditCard(AppContext.debitCardNoField2);
				}else {
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}
			}else {
				if (currentBusinessType == 92) {
					QPSwipAndPIN.this.checkCreditCard(AppContext.debitCardNoField2);
				}else {
					UIHelper.sendMsgToHandler(handler, INPUT_PIN);
				}
			}
		}

		@Override
		public void onRequestTime() {
			// The reader receives local time as 14 digits, for example "20240101093000".
			String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(dateTime);
		}

		@Override
		public void onRequestTransactionLog(String s) {
			
		}

		@Override
		public void onRequestDisplay(QPOSService.Display display) {
			// The reader reports that its own keypad is waiting for a PIN, so the screen switches
			// to the hand-on-keypad animation.
			if(display==QPOSService.Display.INPUT_PIN_ING){
				UIHelper.sendMsgToHandler(handler, PWDANIMOTION_OPEN);
			}else if(display==QPOSService.Display.MAG_TO_ICC_TRADE){
				MeTools.showToast(QPSwipAndPIN.this,"请插入新片卡！");
			}
			
		}

		@Override
		public void onGetPosComm(int i, String s, String s1) {
			
		}

		@Override
		public void onPinKey_TDES_Result(String pinBlock) {
			// Result of the pinKey_TDES_ALL call made in createPIN; storing it and posting
			// PIN_SUCCESS resumes the same path as a reader-side PIN.
			AppContext.pinBlock=pinBlock;
			UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
		}

		@Override
		public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable) {
			
		}

		@Override
		public void onEmvICCExceptionData(String s) {
			
		}

		@Override
		public void onSetParamsResult(boolean success, Hashtable<String, Object> hashtable) {
			// Success leads to nextBusiness on a new thread, and nextBusiness finishes this
			// activity. A failure shows the E65 device error and cancels.
			if(success){
				new Thread() {
					public void run() {
						nextBusiness();
					};
				}.start();
			}else{
				UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
			}
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> hashtable) {

		}

		@Override
		public void onRequestBatchData(String s) {
			
		}

		@Override
		public void onGetInputAmountResult(boolean b, String s) {
			
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> hashtable) {
			
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean b) {
			
		}

		@Override
		public void onBluetoothBonding() {
			
		}

		@Override
		public void onBluetoothBonded() {
			
		}

		@Override
		public void onBluetoothBondFailed() {
			
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
			
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> hashtable) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean b) {
			
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
			// Answer for the card-number-only mode (intent flag 12345). The number is stored for
			// use elsewhere, and the screen closes with no trade.
			AppContext.creditCardNoField48=cardNo;
			AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);

			UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
			finish();
		}

		@Override
		public void onRequestQposConnected() {
			
		}

		@Override
		public void onRequestQposDisconnected() {
			
		}

		@Override
		public void onRequestNoQposDetected() {
			
		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
			
		}
		@Override
		public void onRequestCalculateMac(String s) {
			
		}
		@Override
		public void onReturnReversalData(String s) {
			
		}
		@Override
		public void onRequestSetPin() {
			// Answers a PIN request from the reader with the fixed value "000000".
			String pwd = "000000";//PIN
			AppContext.qpos.sendPin(pwd);
		}
		@Override
		public void onRequestSignatureResult(byte[] bytes) {
			
		}
		@Override
		public void onConfirmAmountResult(boolean b) {
			
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {}

		@Override
		public void onLcdShowCustomDisplay(boolean b) {
		}

		@Override
		public void onCbcMacResult(String s) {
			
		}

		@Override
		public void onReadBusinessCardResult(boolean b, String s) {
			
		}

		@Override
		public void onWriteBusinessCardResult(boolean b) {
			
		}

		@Override
		public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {
			
		}

		@Override
		public void onReturnPowerOffIccResult(boolean b) {
			
		}

		@Override
		public void onReturnNFCApduResult(boolean b, String s, int i) {
			
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {
			
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean b) {
			
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {
			
		}
	};
	
	/**
	 * The mode is the animation repeat count: 0 plays once for the alternating loop, and -1 loops
	 * forever. It hides the chip-card image and slides the magnetic card from 0.9 of its width
	 * left to one width right.
	 */
	@SuppressLint("NewApi")
	private void startSwip(int mode) {
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		pos_icon.setVisibility(View.VISIBLE);
		if("A19".equals(AppContext.getQposType())){
            pos_icon.setBackgroundResource(R.drawable.qpos_a14);
		}else {
            pos_icon.setBackgroundResource(R.drawable.qpos_a14);
		}
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(DURATION);
		animation.setRepeatCount(mode);
		animation.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(animation);

		hand.setVisibility(View.GONE);
	}
	
	/**
	 * Insert-card hint: hides the magnetic card and slides the chip card left by half the display
	 * width once, using an absolute X end value.
	 */
	private void startINPUT() {
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		pos_icon.setVisibility(View.VISIBLE);
		 if("A19".equals(AppContext.getQposType())){
                pos_icon.setImageResource(R.drawable.qpos_a14);
		 }
		 Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE,
					-AppContext.getDisplayWidth()/2, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
			animation.setDuration(DURATION);
			animation.setRepeatCount(0);
			animation.setRepeatMode(Animation.RESTART);
			icCard.startAnimation(animation);
	}

	
	/**
	 * Only the header back arrow is registered with this listener.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			cancelOperate();
			break;
		}
	}

	/**
	 * Hides both card images and moves the hand image 0.5 of its width right and 0.4 of its height
	 * down in an endless loop, to show PIN entry on the reader.
	 */
	private void changeToPWDAnim(){
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);
		pos_icon.setVisibility(View.VISIBLE);
		if("A19".equals(AppContext.getQposType())){
            pos_icon.setImageResource(R.drawable.qpos_a14);
		}
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f);
		animation.setDuration(DURATION);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		
		hand.startAnimation(animation);
	}
	
	/**
	 * Runs ldRequestCard off the main thread; any exception is turned into the E38 device error,
	 * which cancels the screen.
	 */
	private void startBusiness() {
		new Thread() {
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":E38"));
				}
			};
		}.start();
	}


	
	/**
	 * When the keyboard type is unknown it first asks the reader for its ID, and onQposIdResult
	 * calls back in here. Once the type is known, flag 12345 only reads the card number, and every
	 * other case resets the reader, sets the key from AppContext.getTck and starts doTrade with a
	 * 30 value.
	 */
	private void ldRequestCard() {
		String msgTitle = getString(R.string.consume);
		if(12345==getIntent().getFlags()){
			// Card-number and balance modes store a twelve-zero amount. For balance, the trading
			// branch below then empties it so onRequestSetAmount sends an inquiry.
			AppContext.amount = "000000000000";
			 msgTitle =getString(R.string.swip_card_for_cardno);
		}else if(currentBusinessType==51){
			msgTitle =getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType==61){
			msgTitle =getString(R.string.tool_sjcz_title);
		}else if(currentBusinessType==31){
			msgTitle =getString(R.string.repeal_check);
		}else if(currentBusinessType==41){
			AppContext.amount = "000000000000";
			msgTitle =getString(R.string.yecx_title);
		}else if(currentBusinessType==91){
			msgTitle =getString(R.string.lsy_title);
		}

		temp = System.currentTimeMillis();
		MeA.i("开始时间----" + temp);
		// Null or empty both mean the ID has not been read yet.
		if(AppContext.qposisKeyboard == null || "".equals(AppContext.qposisKeyboard)){
			// 键盘类型未知时先获取设备ID
			qpos_step = QPOS_STEP.QPOS_STEP_GET_QPOSID;
			AppContext.qpos.getQposId();
		}else{
				if (12345 == getIntent().getFlags()) {
					getPanAndTrack2();
				}else if(currentBusinessType == 41){
					AppContext.amount = "";
					AppContext.qpos.resetPosStatus();
					AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
					String key = AppContext.getTck();
					qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
					AppContext.qpos.setDesKey(key);
					AppContext.qpos.doTrade(30);
				} else {
					AppContext.qpos.resetPosStatus();
					AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
					String key = AppContext.getTck();
					qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
					AppContext.qpos.setDesKey(key);
					AppContext.qpos.doTrade(30);
				}
		}
	}

	/**
	 * Posts the card number read from the card (AppContext.debitCardNoField2, not the argument) to
	 * the "validCreditAndBank" service. The reply is stored in code, resultCode and msg before
	 * handler is told.
	 */
	private void checkCreditCard(final String cardNo) {
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cardNo", AppContext.debitCardNoField2);
					MeA.i("cardNo------------------->" + MeTools.hideCardNo(AppContext.debitCardNoField2));
					try {
						String result = Caller.doPost1(params, "", "Android", MeA.LEFU_CUSTOMERAPP
								+ "validCreditAndBank");
						JSONObject j = new JSONObject(result);
						code = j.optString("code");
						resultCode = j.optString("resultCode");
						msg = j.optString("msg");
						// code "00" only means the call worked; handler then looks at resultCode
						// to choose the outcome. Any exception, such as a bad JSON reply, is
						// treated as CHECK_FAILED.
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(handler, QPSwipAndPIN.CHECK_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, QPSwipAndPIN.CHECK_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, QPSwipAndPIN.CHECK_FAILED, e);
					}
				};
			}.start();
		}

	}
	
	/**
	 * Runs off the main thread. It bumps the tracking number and writes batch, tracking and "000"
	 * to the reader as hex of the string bytes.
	 */
	private void readBatchNoSysNo() {
		new Thread() {
			public void run() {
				// The tracking number must parse as a decimal integer; for example "000041"
				// becomes 41, then 42 before formatting.
				AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
						.parseInt(AppContext.systemTrackingNumber) + 1);
				// With batch "123456" and tracking "000042" the string is "123456000042000", 15
				// characters.
				String str = AppContext.batchNo+AppContext.systemTrackingNumber+"000";
				AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(str.getBytes()),5);
			}
		}.start();
	}
	
	/**
	 * Opens the trading screen for the current business type; types with no branch here, such as
	 * 81, open nothing. In every case the animations stop and this activity finishes.
	 */
	private void nextBusiness() {
		if (currentBusinessType == 21) {
			Intent intent = new Intent(QPSwipAndPIN.this,QPTrading.class);
			startActivity(intent);
		} else if (currentBusinessType == 92) {
			Intent intent = new Intent(QPSwipAndPIN.this,QPTrading.class);
			intent.putExtra("ICFlag", mCardType);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);
		} else if (currentBusinessType == 31) {
			Intent intent = new Intent(QPSwipAndPIN.this,QPUndoTrading.class);
			startActivity(intent);
		} else if (currentBusinessType == 41) {
			Intent intent = new Intent(QPSwipAndPIN.this,QPBalanceQuery.class);
			startActivity(intent);
		} else if (currentBusinessType == 51) {
			Intent intent = new Intent(QPSwipAndPIN.this,QPCCPBTrading.class);
			startActivity(intent);
		}else if (currentBusinessType == 61) {
			Intent intent = new Intent(QPSwipAndPIN.this,QPMRTrading.class);
			startActivity(intent);
		}else if (currentBusinessType == 71) {
			Intent intent = new Intent(QPSwipAndPIN.this,QPkcTrading.class);
			startActivity(intent);
		}else if (currentBusinessType == 91) {
			Intent intent = new Intent(QPSwipAndPIN.this,LsyQPTrading.class);
			startActivity(intent);
		}
		// nextBusiness runs on a worker thread, so the animation stop is posted to handler rather
		// than done here.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}
	
	/**
	 * Starts the card-number read with the current time as 14 digits; the answer comes to
	 * onGetCardNoResult.
	 */
	private void getPanAndTrack2() {
		String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
		AppContext.qpos.getIccCardNo(dateTime);
	}

	/**
	 * Stops the swipe/insert loop and switches the title to PIN entry. It shows the masked card
	 * number in the row for the business type: a second card row for 51, the extra data row for
	 * 61, and the main card row otherwise.
	 */
	private void chgeEnterPIN() {
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));
		if(currentBusinessType==51){
			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.content_sub_title2);
			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.debitCardNoForShow);
		}else if(currentBusinessType==61){
			TextView ext_data_title = (TextView) findViewById(R.id.ext_data_title);
			ext_data_title.setVisibility(View.VISIBLE);
			ext_data_title.setText(R.string.sjcz_bankcardno_title);
			TextView ext_data = (TextView) findViewById(R.id.ext_data);
			ext_data.setVisibility(View.VISIBLE);
			ext_data.setText(AppContext.debitCardNoForShow);
		}else{
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}
	
	/**
	 * Main-thread dispatcher for all message codes. Callbacks and worker threads post here so that
	 * view changes and activity starts happen on the UI thread.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Every message first closes any progress dialog, including one opened in
			// onDoTradeResult or createPIN.
			MeTools.closeDialog();
			
			String tip;
			switch(msg.what){
				case SWIP_FAILED:
					tip = msg.obj == null ? "" : (String) msg.obj;
					// These arg1 codes end the screen through cancelOperate; any other failure
					// only shows the text, and the screen stays open.
					if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 0X15 ||msg.arg1 == 36352) {
						cancelOperate();
					} else {
						MeTools.showToast(QPSwipAndPIN.this, tip);
					}
					break;
				case SWIP_SUCCESS:
					chgeEnterPIN();
					break;
				case DEV_INTERACT_ERR:
					if (msg.arg1 == 555) {
						MeTools.showToast(QPSwipAndPIN.this, getString(R.string.error_operator_timeout,
								getString(R.string.error_cancel_trade_tips)));
					}else {
						tip = msg.obj == null ? "" : (String) msg.obj;
						MeTools.showToast(QPSwipAndPIN.this, tip);
					}
					cancelOperate();
					break;
				// Only resultCode "00" continues: straight to PIN_SUCCESS when the reader has a
				// keypad, else to the phone PIN dialog. "01" and "02" show their reasons and
				// close, and any other value leaves the screen as it is.
				case CHECK_SUCCESS:
					if ("00".equals(resultCode)) {
						if("true".equals(AppContext.qposisKeyboard)){
							UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
						}else {
							enterPIN();
						}
					} else if ("01".equals(resultCode)) {
						tip = QPSwipAndPIN.this.getString(R.string.t0_credit_not_support);
						MeTools.showToast(QPSwipAndPIN.this, tip);
						finish();
					} else if ("02".equals(resultCode)) {
						tip = QPSwipAndPIN.this.getString(R.string.t0_credit_not_credit);
						MeTools.showToast(QPSwipAndPIN.this, tip);
						finish();
					}
					break;
				case CHECK_FAILED:
					tip = "校验信用卡失败";
					MeTools.showToast(QPSwipAndPIN.this, tip);
					finish();
					break;
				
				// START_SWIP and START_INSERT reschedule each other every DURATION ms, so the two
				// hints alternate. Removing the other pending message first keeps only one loop
				// alive.
				case START_SWIP:
					startSwip(0);
					if (handler != null) {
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
				// Used when the card is read and PIN entry begins: it stops the alternating loop
				// and both card animations, then starts the keypad hint.
				case STOP_SWIP_INSERT_ANIM:
					if (handler != null) {
						handler.removeMessages(START_SWIP);
						handler.removeMessages(START_INSERT);
					}
					icCard.clearAnimation();
					magneticCard.clearAnimation();
					changeToPWDAnim();
					
					break;
				case STOP_ALL_ANIM:
					if (handler != null) {
						handler.removeMessages(START_SWIP);
						handler.removeMessages(START_INSERT);
					}
					icCard.clearAnimation();
					magneticCard.clearAnimation();
					hand.clearAnimation();
					break;
				case INPUT_PIN:
					enterPIN();
					break;

				case CREATE_PIN:
					String pwd = msg.obj == null ? "" : (String) msg.obj;
					createPIN(pwd);
					break;
				case PWDANIMOTION_OPEN:
					pageTitle.setText("请输入密码");
					changeToPWDAnim();
					break;
				// Type 81 skips the reader writes and goes to the payer screen with the transfer
				// bean, after marking kkpinbloctype and resetting the reader. Every other type
				// continues through readBatchNoSysNo and onSetParamsResult.
				case PIN_SUCCESS:
					if(currentBusinessType == 81){
						AppContext.kkpinbloctype = "1";
						Intent intent = new Intent(QPSwipAndPIN.this,UIPayerActivity.class);
						intent.putExtra("bean", extra);
						startActivity(intent);
						MeTools.resetDevice(MeDevizeType.Qpos);
						finish();
						break;
					}else{
						MeA.i("AppContext.pinBlock 2=======================");
						qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
						readBatchNoSysNo();
					}
					break;
				case PIN_FAILED:
					tip = msg.obj == null ? "" : (String) msg.obj;
					// 36369 is the value onRequestTransactionResult sends with PIN_FAILED on
					// CANCEL, and it leads to the normal cancel path. Other codes show the code
					// and text, then close.
					if (msg.arg1 == 36369 ) {
						cancelOperate();
					} else {
						MeTools.showToast(QPSwipAndPIN.this, "input pin error:" + msg.arg1+tip);
						finish();
					}
					break;
				case SWIP_FAILED_TX:
					tip = msg.obj == null ? "" : (String) msg.obj;
					cancelOperate();
					MeTools.showToast(QPSwipAndPIN.this, tip);
					break;
				default:
					break;
			}
		}
		
	};
	
	/**
	 * Shows the cancel toast and, unless in card-number-only mode, opens a return screen for the
	 * business type; types 51 and 61 open nothing, and 91 disconnects Bluetooth instead. It then
	 * stops all animations and finishes.
	 */
	private void cancelOperate() {
		MeTools.showToast(QPSwipAndPIN.this, QPSwipAndPIN.this.getString(R.string.user_cancle));
		if(12345!=getIntent().getFlags()){
			if(currentBusinessType == 31){
				startActivity(new Intent(QPSwipAndPIN.this,MeOrderScreen.class));
			}else if(currentBusinessType == 21){
				startActivity(new Intent(QPSwipAndPIN.this,MeOrderScreen.class));
			}else if(currentBusinessType == 92){
				startActivity(new Intent(QPSwipAndPIN.this,UIRzSwipCardOne.class));
			}else if(currentBusinessType == 41){
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(new Intent(QPSwipAndPIN.this,MeUINavi.class));
			}else if(currentBusinessType == 51){
			}else if(currentBusinessType == 61){
			}else if(currentBusinessType == 91){
				// The disconnect runs on its own thread, so this method does not block the UI
				// thread.
				closeDevice();
			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		QPSwipAndPIN.this.finish();
	}
	
	private void closeDevice(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				AppContext.qpos.disconnectBT();
			}
		}).start();
	}
	
	/**
	 * Volume keys are consumed so they do nothing on this screen, and back cancels the transaction
	 * instead of simply closing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 	    // 屏蔽音量键，返回键取消交易
	    if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
	        return true;
	    } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
	    	return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Pending messages are removed and the field set to null so that queued animation or
	 * navigation messages do not run against a destroyed activity; the null checks in
	 * handleMessage depend on this.
	 */
	@Override
	protected void onDestroy() {
		if(handler!=null){
			handler.removeMessages(SWIP_FAILED);
			handler.removeMessages(100);
			handler.removeMessages(SWIP_FAILED_TX);
			handler.removeMessages(DEV_INTERACT_ERR);
			handler.removeMessages(INPUT_PIN);
			handler.removeMessages(PIN_SUCCESS);
			handler.removeMessages(PIN_FAILED);
			
			handler.removeMessages(START_SWIP);
			handler.removeMessages(START_INSERT);
			handler.removeMessages(STOP_SWIP_INSERT_ANIM);
			handler.removeMessages(STOP_ALL_ANIM);
			handler.removeMessages(CREATE_PIN);
			handler.removeMessages(PWDANIMOTION_OPEN);
		}
		// After this, handler is null for any callback or worker thread that still posts to it.
		handler=null;
		super.onDestroy();
	}
	
	/**
	 * Maps reader error codes to messages: 0x0C and 0x12 are ignored, 0x03 and 0x8E10 cancel with
	 * the 555 timeout toast, and any other code goes to SWIP_FAILED with its code and text.
	 */
	private void commonErrorProcess(int errCode, String errMsg) {
		switch (errCode) {
		case 0X0C:
			return;
		case 0X12:
			return;
		case 0X03:
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
			break;
		case 0X8E10:
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
			break;
		default:
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, errMsg);
		}
	}

	/**
	 * Builds the phone PIN dialog with the amount and masked card number. OK posts the typed text
	 * as CREATE_PIN, and the cancel text posts DEV_INTERACT_ERR with 555, which shows the timeout
	 * toast and cancels.
	 */
	private void enterPIN(){
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View viewOne = inflater.inflate(R.layout.me_input_pwd_layout, null);
		
		TextView amount_title = (TextView) viewOne.findViewById(R.id.amount_title32);
		TextView amount_value = (TextView) viewOne.findViewById(R.id.amount_value32);
		amount_value.setText(AppContext.amountForShow);
		
		((TextView) viewOne.findViewById(R.id.card_number132)).setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
		final EditText edtPWD = (EditText) viewOne.findViewById(R.id.input_pwd_32);
		if(currentBusinessType==51){
			TextView card_title = (TextView) viewOne.findViewById(R.id.card_title32);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.content_sub_title2);
			TextView card_number = (TextView) viewOne.findViewById(R.id.card_number32);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.debitCardNoForShow);
		}else if(currentBusinessType==61){
			TextView ext_data_title = (TextView)viewOne.findViewById(R.id.ext_data_title32);
			ext_data_title.setVisibility(View.VISIBLE);
			ext_data_title.setText(R.string.sjcz_bankcardno_title);
			TextView ext_data = (TextView) viewOne.findViewById(R.id.ext_data32);
			ext_data.setVisibility(View.VISIBLE);
			ext_data.setText(AppContext.debitCardNoForShow);
		}
		
		String msgTitle = getString(R.string.consume);
		if(currentBusinessType == 41){
			AppContext.amountForShow = "0.00";
			amount_value.setVisibility(View.GONE);
			amount_title.setVisibility(View.GONE);
			msgTitle =getString(R.string.yecx_title);
		}else if(currentBusinessType== 31){
			msgTitle =getString(R.string.repeal_check);
		}else if(currentBusinessType==51){
			msgTitle =getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType==61){
			msgTitle =getString(R.string.tool_sjcz_title);
		}
		TextView main_head_title = (TextView) viewOne.findViewById(R.id.main_head_title);
		main_head_title.setText(msgTitle);
		ImageView btnReturn = (ImageView) viewOne.findViewById(R.id.main_head_back);
		btnReturn.setVisibility(View.VISIBLE);
		btnReturn.setImageResource(R.drawable.app_icon_small);
		
		TextView main_head_right_text = (TextView) viewOne.findViewById(R.id.main_head_right_text);
		main_head_right_text.setVisibility(View.VISIBLE);
		main_head_right_text.setText(getString(R.string.btn_cancel));
		main_head_right_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,555);
				pwdEnterDialog.dismiss();
			}
		});
		
		Button pwdOk = (Button) viewOne.findViewById(R.id.pwd_ok_btn_14);
		pwdOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String pwd = edtPWD.getText().toString();
				UIHelper.sendMsgToHandler(handler, CREATE_PIN,pwd);
				pwdEnterDialog.dismiss();
			}
		});

		// The dialog cannot be dismissed by back or by touching outside, so it only closes through
		// its OK or cancel control.
		pwdEnterDialog = new Dialog(QPSwipAndPIN.this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(viewOne);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}

	/**
	 * An empty PIN skips the reader and stores 16 'F' characters as the PIN block. Otherwise the
	 * PIN block XOR card-number block is handed to the reader, and the answer comes back in
	 * onPinKey_TDES_Result.
	 */
	private void createPIN(String pwd){
		MeTools.showDialog(QPSwipAndPIN.this);
		if(TextUtils.isEmpty(pwd)){
			AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
			UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
		}else {
			String panKey = pinXorPan(QPOSUtil.byteArray2Hex(pin2PinBlock(pwd)), AppContext.debitCardNoField2);
			AppContext.qpos.pinKey_TDES_ALL(0, panKey, 5);
		}
	}

	/**
	 * XORs an 8-byte PIN block with a card-number block of "0000" plus the 12 digits before the
	 * last one. After any trailing 'F' is dropped and 11- or 12-digit numbers are left-padded, the
	 * number must have at least 13 digits. For example, "1234567890123456" gives
	 * "0000456789012345", and with PIN block 06123456FFFFFFFF the result is "06127131 76FEDCBA"
	 * without the space.
	 */
	private static String pinXorPan(String pwd, String panStr) {
		byte[] pwdBytes = QPOSUtil.HexStringToByteArray(pwd);
		byte[] resByte = new byte[8];
		if(panStr.endsWith("F")){
			panStr = panStr.substring(0, panStr.length() - 1);
		}
		if (panStr.length() == 11) {
			panStr = "00" + panStr;
		} else if (panStr.length() == 12) {
			panStr = "0" + panStr;
		}
		String p = panStr.substring(panStr.length() - 13, panStr.length() - 1);
		String panData = "0000" + p;
		byte[] panBytes = QPOSUtil.HexStringToByteArray(panData);
		// The loop runs over the 8 card-number bytes, so the PIN block must also have at least 8
		// bytes, which pin2PinBlock always returns.
		for (int i = 0; i < panBytes.length; i++) {
			resByte[i] = (byte) (pwdBytes[i] ^ panBytes[i]);
		}
		return QPOSUtil.byteArray2Hex(resByte);
	}
	
	/**
	 * Builds 8 bytes: the PIN length, then the digits packed two per byte, then 0xFF padding. For
	 * example, "123456" gives 06 12 34 56 FF FF FF FF and "12345" gives 05 12 34 5F FF FF FF FF.
	 * Any parse exception is swallowed and the partly filled array is returned; a one-digit PIN
	 * skips the loop and leaves bytes 1 to 7 at zero.
	 */
	private static byte[] pin2PinBlock(String pin) {
		int length = pin.length();
		byte[] realPinBlock = new byte[8];
		try {
			realPinBlock[0] = (byte) Integer.parseInt(new Integer(length)
					.toString(), 10);
			int modle = length % 2;
			int k = 0, j = 1;
			// Odd length: pairs are packed until three digits remain; the pair before the last
			// digit is stored, and the last digit plus 'F' fills the next byte before padding.
			if (modle != 0) {// 奇数
				for (int i = 0; i < length - 1; i++, j++) {
					realPinBlock[j] = (byte) Integer.parseInt(
							pin.substring(i, i + 2), 16);
					if (i == length - 3) {
						k = i + 2;
						pin = pin.substring(k) + "F";
						realPinBlock[j + 1] = (byte) Integer.parseInt(pin, 16);
						if (j + 1 < 7) {
							for (int a = j + 2; a < 8; a++) {
								realPinBlock[a] = (byte) 0xFF;
							}
						}
						break;
					}
					i++;
				}
			} else {// 偶数
				// Even length: each pass stores one pair; the extra i++ inside the loop moves i
				// two characters per pass, and padding starts after the last pair.
				for (int i = 0; i < length; i++, j++) {
					realPinBlock[j] = (byte) Integer.parseInt(
							pin.substring(i, i + 2), 16);
					if (i == length - 2 && j < 7) {
						for (int a = j + 1; a < 8; a++) {
							realPinBlock[a] = (byte) 0xFF;
						}
					}
					i++;
				}
			}
		} catch (Exception e) {

		}
		return realPinBlock;
	}
	
	/**
	 * Logs the milliseconds elapsed since the given start time.
	 */
	private void timeAnalysis(String msg, long l) {
		MeA.i("ICSwipAndPIN ============ "+msg + "-------------"+(System.currentTimeMillis() - l));
	}
	/**
	 * Start time in milliseconds, stored by ldRequestCard and read by timeAnalysis.
	 */
	private long temp;

	/**
	 * Stages of the reader conversation, assigned as the flow moves forward: ID request, trade
	 * start and batch-number write.
	 */
	enum QPOS_STEP {
		QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO,QPOS_STEP_DO_TRADE
	}
	/**
	 * Starts at QPOS_STEP_GET_INIT and is changed in ldRequestCard and on PIN_SUCCESS.
	 */
	public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
}
