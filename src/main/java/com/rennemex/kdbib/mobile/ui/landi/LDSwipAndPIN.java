/*
 * Runs the card-reading and PIN-entry step of a payment screen against the card reader held in
 * AppContext.landiMPOS, then hands off to the next screen. onCreate lays out the screen for the
 * business type from the Intent, starts the card animations, and starts a background thread that
 * waits for a card. Reader callbacks arrive off the main thread, so they post message codes to the
 * handler, which updates views and moves the flow along. The chain is: card detected, card number
 * or track data read, PIN collected, batch and tracking numbers read and advanced on the reader,
 * next activity launched. State passes between steps mostly through static AppContext fields, such
 * as card type, track 2, PIN block, amount and tracking number.
 */
package com.rennemex.kdbib.mobile.ui.landi;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVProcessListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EncryptPinDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataPlainListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetUserDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.InputPinListener;
import com.landicorp.mpos.reader.BasicReaderListeners.SetUserDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens for its own clicks so the title bar back button can cancel through the same path as the
 * hardware back key.
 */
public class LDSwipAndPIN extends BasicActivity implements OnClickListener{
	private ImageView magneticCard;
	private ImageView icCard;
	private ImageView hand;
	private TextView pageTitle;
	private TextView cardNumber ;
	/**
	 * Set in setupView from the "businessType" extra, defaulting to 21. It selects the labels
	 * shown, the reader prompt, the PBOC transaction type, the PIN dialog layout and the activity
	 * opened after success.
	 */
	private int currentBusinessType;
	/**
	 * Name of the reader's CardType enum from onWaitingCardSucc. For type 92 it is forwarded to
	 * LDTrading as "ICFlag".
	 */
	private String mCardType = "";
	/**
	 * Created in enterPIN. The dialog's button listeners dismiss it, and they can only fire after
	 * show() has been called.
	 */
	private Dialog pwdEnterDialog;
	/**
	 * Serializable extra from the starting Intent. For type 51 it is passed on to LDCCPBTrading
	 * when it is not null.
	 */
	private CreditInfoForUpLoad infoForUpload;
	/**
	 * Message codes handled by the handler. START_SWIP and START_INSERT re-post each other to
	 * alternate the two card animations.
	 */
	private static final int START_SWIP = 1234;
	private static final int START_INSERT = 4321;
	private static final int SWIP_SUCCESS = 100;
	private static final int PIN_SUCCESS = 200;
	private static final int PIN_FAILED = -200;
	private static final int SWIP_FAILED = -100;
	private static final int DEV_INTERACT_ERR = 2312;
	private static final int CREATE_PINBLOK = 2313;
	private static final int DEV_INTERACT_CANCLE = 2314;
	private static final int STOP_SWIP_INSERT_ANIM = 54;
	protected static final int INPUT_PIN = 2315;
	private static final int STOP_ALL_ANIM = 342;
	/**
	 * Filled only for business type 81. It supplies the amount and receiver card shown, and is
	 * forwarded to UIPayerActivity.
	 */
	private UIMoneyBean extra;//转账消费的金额、卡号另一个对象
	/**
	 * Written by the checkCreditCard worker thread and read on the main thread when CHECK_SUCCESS
	 * is handled. The values are written before the message is sent.
	 */
	private String msg;
	private String code;
	private String resultCode;
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;//校验成功
	
	/**
	 * Time at which waitingCard was called, used by timeAnalysis to log how long the IC path took
	 * in milliseconds.
	 */
	private long temp;
	
	
	private ImageView showImg;
	/**
	 * Set when a card is detected. Read-time reports compute (now - startTime) / 1000.0, so 2350
	 * ms becomes 2.35 before Tools.df formats it.
	 */
	private long startTime;
	private String totalTime;
	/**
	 * Set to true on the first checkCreditCard call and never cleared here, so the server check
	 * runs at most once per activity instance.
	 */
	private boolean isSending = false;
	
	private static String TAG = "swing_err_ld";
	private String prefix = "ld";
	/**
	 * Built in onCreate from customer number, SN, app version and device model. Each failure
	 * handler prepends its own description and assigns the result back, so repeated failures make
	 * the text longer.
	 */
	private String uMengValue = "";


	/**
	 * Length in milliseconds of one swipe or insert animation pass. It is also the delay before
	 * the other animation is posted, so the two take turns.
	 */
	private static final int DURATION = 2000;//刷卡和插卡动画的时间
	
	/**
	 * setupView must run before the branch below, because it is what reads currentBusinessType
	 * from the Intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while waiting for a card and PIN, which can take up to the reader's
		// wait period.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		setupView();
		Tools.figureCount(this, "load_trade_swip_card");
		
		// Type 61, and a launch with flags equal to 12345, use the alternating swipe/insert loop.
		// Every other case passes -1 as the repeat count, so only the swipe animation repeats,
		// indefinitely.
		if(currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			if(12345 == this.getIntent().getFlags())
			{
				UIHelper.sendMsgToHandler(handler, START_SWIP);

			}else{
				startSwip(-1);//开始刷卡
			}
		}

		// Built before startBusiness so the reader error callbacks always have this device summary
		// to prepend to.
		uMengValue = AppContext.getCustomerNo()+",SN:"+AppContext.getSn()
                +",版本: "+Tools.getUmengAppVersion(LDSwipAndPIN.this)
                +",手机型号: "+ Build.MODEL
                +",SDK:"+Build.VERSION.SDK_INT
                +",版本号:"+Build.VERSION.RELEASE;
				
		// Starts the reader interaction on a worker thread; everything after card detection
		// continues in listener callbacks.
		startBusiness();
		
	}

	/**
	 * Binds views, chooses the reader image from the ld18 tag, and fills the title, label, amount
	 * and card rows for the business type.
	 */
	@SuppressLint("NewApi")
	private void setupView() {
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		hand = (ImageView) findViewById(R.id.hand);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		showImg = (ImageView) findViewById(R.id.pos_icon);
		// An ld18 tag of "0" shows the m18 image; any other value shows the m35 image. The hand is
		// hidden in both cases until changeToPWDAnim decides.
		if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
			showImg.setBackgroundResource(R.drawable.m18_face);
			hand.setVisibility(View.INVISIBLE);
			}else{
			showImg.setBackgroundResource(R.drawable.m35_face);
			hand.setVisibility(View.INVISIBLE);
		}
		
		//根据currentBusinessType获取当前是进入的哪个页面用到了SwipAndPINActivity
		TextView smallLabel = (TextView)findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView)findViewById(R.id.amount_title);
		cardNumber = (TextView)findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		Intent intent = getIntent();
		infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		AppConfig2.logInfo("infoForUpload------"+infoForUpload);
		// Type 21 is assumed when the extra is missing, which gives the consume layout.
		currentBusinessType = intent.getIntExtra("businessType", 21);//根据不同的节点设置配置界面
		if(currentBusinessType == 31){
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if(currentBusinessType == 21
				|| currentBusinessType == 92 ){
			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if(currentBusinessType == 41){
			smallLabel.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			// The second call overrides the first, so the balance-query amount title ends up GONE
			// rather than INVISIBLE.
			amountTitle.setVisibility(View.GONE);
			findViewById(R.id.amount_value).setVisibility(View.GONE);
		}else if(currentBusinessType == 51){
			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// For type 51 with flags 12345 only a card number is wanted: the amount row is hidden
			// and ldRequestCard later forces a zero amount.
			if(12345 == this.getIntent().getFlags())
			{
				this.findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			}else{
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				//设置标题、金额、卡号
				((TextView)findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView)findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountValue.setVisibility(View.VISIBLE);
				ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
			}
		}else if(currentBusinessType == 61){
			smallLabel.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			((TextView)findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView)findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
			TextView cView = (TextView)findViewById(R.id.card_title);
			cView.setVisibility(View.VISIBLE);
			cView.setText(R.string.acturl_amount_title);
			TextView aView = (TextView)findViewById(R.id.card_number);
			aView.setVisibility(View.VISIBLE);
			aView.setText(AppContext.amountForShow);
		}else if(currentBusinessType == 71) {
			smallLabel.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}
		else if(currentBusinessType == 81){
			// The transfer bean is read only here. Its amount and receiver card fill the rows that
			// other types leave hidden.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView)findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			((TextView)findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
			TextView cardKK = (TextView)findViewById(R.id.card_kk_num);
			TextView cardKKNum = (TextView)findViewById(R.id.card_kk_num1);
			cardKK.setVisibility(View.VISIBLE);
			cardKKNum.setVisibility(View.VISIBLE);
			cardKKNum.setText(extra.getReceiverBankCard());
		}
	}

	/**
	 * The argument is the animation repeat count, not a time: -1 repeats without end and 0 plays
	 * once. The card slides from 0.9 of its own width to the left of its position to one width to
	 * the right.
	 */
	private void startSwip(int duration){
		AppConfig2.logInfo("startSwip.....");
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		//卡从左边出来，动画右移
		TranslateAnimation mAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 1f,// from
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f						
			);
		mAction.setDuration(DURATION);					
		// With 0, one pass lasts DURATION ms, which matches the delay the START_SWIP handler uses
		// before posting START_INSERT.
		mAction.setRepeatCount(duration);
		mAction.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(mAction);
		hand.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the magnetic card and slides the IC card image left by half the display width, once
	 * per call. The handler loop calls it again after each swipe pass.
	 */
	private void startINPUT(){
		AppConfig2.logInfo("startINPUT.....");
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation mAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0-AppContext.getDisplayWidth()/2,//from
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f						
			);
		mAction.setDuration(DURATION);					
		mAction.setRepeatCount(0);
		mAction.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(mAction);
	}

	/**
	 * Switches from card animations to the PIN stage. The hand animation plays only when the ld18
	 * tag is not "0"; for "0" the app shows its own PIN dialog instead.
	 */
	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
			hand.setVisibility(View.INVISIBLE);	
		}else{
			hand.setVisibility(View.VISIBLE);
			TranslateAnimation mAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,// from
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f						
				);
			mAction.setDuration(DURATION);					
			// Repeats until STOP_ALL_ANIM clears it.
			mAction.setRepeatCount(-1);
			mAction.setRepeatMode(Animation.RESTART);
			hand.startAnimation(mAction);
		}
	}
	
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so its messages run
	 * on the main thread. Reader callbacks post here instead of touching views directly. Inside
	 * handleMessage, msg is the Message parameter, not the msg field.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Plays one swipe pass, then posts START_INSERT after DURATION. START_INSERT posts
			// START_SWIP back, which makes the loop. Removing pending messages first stops
			// duplicate loops stacking up when the message is sent twice.
			case START_SWIP:
				startSwip(0);//让画面从右边来回刷
				// The handler field is nulled in onDestroy. These checks stop rescheduling once
				// the activity is destroyed.
				if(handler != null)
				{
					handler.removeMessages(START_INSERT);
					handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				}
				break;
			case START_INSERT:
				startINPUT();
				if(handler != null)
				{
					handler.removeMessages(START_SWIP);
					handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				}
				break;
			case SWIP_SUCCESS:
				chgeEnterPIN();
				break;
			// Runs once a PIN block is in AppContext.pinBlock. A transfer (81) skips the reader
			// bookkeeping: it sets kkpinbloctype, opens UIPayerActivity with the bean, resets the
			// device and finishes. Every other type goes on to read and advance the batch and
			// tracking numbers.
			case PIN_SUCCESS:
				Tools.figureCount(LDSwipAndPIN.this, "load_trade_input_password");//输完密码后正式交易
				if(currentBusinessType == 81){//转账的正式交易
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(LDSwipAndPIN.this,
							UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					Tools.resetDevice(DevizeType.M35);//复位
					finish();
				}else{
					AppConfig2.logInfo("AppContext.pinBlock 2=======================");
					readBatchNoSysNo();
				}
				break;
				
			case INPUT_PIN:
				enterPIN();
				break;
				
			case PIN_FAILED:
				{
					String errMsg1 = msg.obj == null? "" : (String)msg.obj;
					// Error code 36369 is treated as a user cancel. Any other code is shown with
					// its text.
					if(msg.arg1 == 36369)
					{
						cancelOperate();	
					}else{
						Tools.showNotify(LDSwipAndPIN.this, "input pin error:"+msg.arg1+errMsg1);
					}
				}
				break;

			case SWIP_FAILED:
				{
					String errMsg = msg.obj == null? "" : (String)msg.obj;
					// These four reader codes go through cancelOperate, which returns to the
					// previous screen. Any other code only shows the message and leaves this
					// screen open.
					if(msg.arg1 == 36369
					|| msg.arg1 == 36370
					|| msg.arg1 == 21
					|| msg.arg1 == 36352)
					{
						cancelOperate();
					}else{
						Tools.showNotify(LDSwipAndPIN.this, errMsg);						
					}
				}
				break;
			// Sent by the PIN dialog's cancel button. It only finishes; it does not reset the
			// device the way cancelOperate does.
			case DEV_INTERACT_CANCLE:
				finish();
				break;
			case DEV_INTERACT_ERR:
				// commonErrorProcess passes 555 for reader codes 3 and 36368. This branch cancels
				// and shows the timeout text; any other value shows the message object.
				if(msg.arg1 == 555)
				{
					cancelOperate();
					Tools.showNotify(LDSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
				}else{
					Tools.showNotify(LDSwipAndPIN.this, (msg.obj == null ? "" : (String)msg.obj));
				}
				break;
			// The text typed in the app's PIN dialog. When it is empty, encryption is skipped and
			// a fixed 16-character all-F block is stored before continuing as if a PIN had been
			// entered.
			case CREATE_PINBLOK:
				String resultStr = (String)msg.obj;
				if(TextUtils.isEmpty(resultStr)){
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}else{
					getPinblock(resultStr);
				}
				break;
			// Stops the swipe/insert loop before changeToPWDAnim. Without removing the pending
			// messages, a queued START_SWIP would restart the card animation over the PIN stage.
			case STOP_SWIP_INSERT_ANIM:
				if(handler != null)
				{
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim();
				break;
			case STOP_ALL_ANIM:
				if(handler != null)
				{
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
			// Only reached when the server code was "00"; resultCode then decides. "00" goes on to
			// read track data and PIN. "01" and "02" reset the device, stop the animations, show
			// the matching rejection text and close the screen.
			case CHECK_SUCCESS:
				if("00".equals(resultCode)){//验卡校验成功
					registCallback();
				}else if ("01".equals(resultCode)) {
					Tools.resetDevice(DevizeType.M35);// 复位
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					Tools.showNotify(LDSwipAndPIN.this, getString(R.string.t0_credit_not_support));
					finish();
				} else if ("02".equals(resultCode)) {
					Tools.resetDevice(DevizeType.M35);// 复位
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					Tools.showNotify(LDSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;
			// Covers both a non-"00" server code and any exception during the request or JSON
			// parsing.
			case CHECK_FAILED:
				Tools.showNotify(LDSwipAndPIN.this, "校验信用卡失败");
				finish();
				break;
		
			default:
				break;
			}			
		}
	};
	
	//开始执行业务流程
	private void startBusiness(){
		// Calls the reader from a worker thread. Only exceptions thrown directly by waitingCard
		// land in this catch, reported as E38. Failures reported later through the listener go
		// through onError instead.
		new Thread(){
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					
					uMengValue = prefix + "获得卡类型异常" + uMengValue;
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_get_cart_type_exc_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_get_cart_type_exc_id, uMengValue);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_exc_id, AppContext.event_machines_m188_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_card_type_exc_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_get_card_type_exc_id);				
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E38"));
				}
				
			};
		}.start();
	}
	/**
	 * Chooses the amount and prompt for the wait, then asks the reader to accept either a magnetic
	 * or an IC card. The flow continues in onWaitingCardSucc.
	 */
	private void ldRequestCard() {
		WaitCardType waitCardType = WaitCardType.MAGNETIC_IC_CARD;
		String consumeString = this.getString(R.string.consume);
		String cardContent = consumeString;
		
		// A card-number-only read (flags 12345) and a balance query (41) send a 12-digit zero
		// amount, because no money moves. Other types use the amount already in AppContext.
		if(12345 == this.getIntent().getFlags())
		{
			AppContext.amount = "000000000000";
			cardContent = this.getString(R.string.swip_card_for_cardno);
		}else if(currentBusinessType == 51){
			cardContent = this.getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType == 61){
			cardContent = this.getString(R.string.tool_sjcz_title);
		}else if(currentBusinessType == 31){
			cardContent = this.getString(R.string.repeal_check);
		}else if(currentBusinessType == 41){
			AppContext.amount = "000000000000";
			cardContent = this.getString(R.string.yecx_title);
		}
		
		temp = System.currentTimeMillis();
		
		// Accepts both magnetic and IC cards with the current amount; 60 is passed as the wait
		// argument.
		AppContext.landiMPOS.waitingCard(waitCardType, AppContext.amount, 60, new WaitingCardListener() {

			@Override
			public void onProgressMsg(String progressMsg) {

			}

			@Override
			public void onError(int errCode, String errMsg) {
				
				uMengValue = prefix + "获取卡类型失败" + errCode + "原因:" + errMsg + " " + uMengValue;
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);
				
				
				AppConfig2.logInfo("waitingCard,err:" + errCode + ","
						+ errMsg);
				
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_type_error_id, AppContext.event_machines_m188_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_card_type_error_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_get_card_type_error_id);				
				// Each failure is reported through Tools.dataCount and Tools.figureCount, then
				// commonErrorProcess decides between timeout handling, ignoring the error, or the
				// SWIP_FAILED path.
				commonErrorProcess(errCode, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E39#")+errCode+"#"+errMsg);
			}

			@Override
			public void onWaitingCardSucc(CardType cardType) {
				// Start point for every read-time figure computed later.
				startTime = System.currentTimeMillis();
				if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
					// For the ld18 tag "0" a progress dialog is shown here. enterPIN, or the
					// mismatch branches in registCallback, close it.
					Tools.showDialog(LDSwipAndPIN.this);
				}
				// A null card type is reported as E40 through SWIP_FAILED without a reader error
				// code.
				if(cardType == null || cardType.name() == null)
				{
					UIHelper.sendMsgToHandler(handler, SWIP_FAILED, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E40"));
				}else{
					mCardType = cardType.name();
					// registCallback compares this exact string with "MAGNETIC_CARD" and "IC_CARD"
					// to choose the read path.
					AppContext.cardType = cardType.name();
					
					AppConfig2.logInfo("onWaitingCardSucc,cardType:" + cardType.name());
					getPanAndTrack2();
				}
			}

			
		});
	}
	

	/**
	 * Reads reader user data at index 0 with 6000 as the timeout argument. The first six
	 * characters become the batch number and the next six the tracking number. For example
	 * "000012000345" gives batch "000012" and tracking "000345".
	 */
	private void readBatchNoSysNo() {
		new Thread() {
			public void run() {
				try{
					AppContext.landiMPOS.getUserData(0, new GetUserDataListener() {
						@Override
						public void onError(int errCode, String errMsg) {
							
							uMengValue = prefix + "读取批次流水错误" + errCode + "原因:" + errMsg + " " + uMengValue;
							Tools.dataCount(LDSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
							Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_get_batch_serial_no_err_id, uMengValue);
							Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_batch_number_error_id, AppContext.event_machines_m188_id);
							Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_batch_number_error_id);
							Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E46#")+errCode+"#"+errMsg);
						}

						@Override
						public void onGetUserDataSucc(String userData) {
							// Assumes at least 12 characters; a shorter string throws inside the
							// callback instead of reaching onError.
							AppContext.batchNo = userData.substring(0, 6);
							AppContext.systemTrackingNumber = userData.substring(6, 12);
							// Runs the increment on another new thread rather than inside this
							// callback.
							updateSysNoToPOS();
						}
					}, 6000);
				}catch(Exception e){
					uMengValue = prefix + "读取批次流水错误 " + uMengValue;
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_get_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_get_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_batch_number_error_id, AppContext.event_machines_m188_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_batch_number_error_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_get_batch_number_error_id);				
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E64"));
				}
			};
		}.start();
	}
	/**
	 * Adds one to the tracking number and writes it to reader user data index 1. For example
	 * "000345" parses to 345 and becomes 346 before Tools.formatSystemTrackingNo formats it.
	 * AppContext keeps the new value even if the write then fails.
	 */
	private void updateSysNoToPOS() {
		new Thread() {
			public void run() {
				try{
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo((Integer
							.parseInt(AppContext.systemTrackingNumber) + 1));
					AppContext.landiMPOS.setUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener() {

						@Override
						public void onError(int errCode, String errMsg) {
							
							uMengValue = prefix + "注入批次流水错误" + errCode + "原因:" + errMsg + " " + uMengValue;
							Tools.dataCount(LDSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
							Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
							Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_inject_batch_serial_no_err_id, uMengValue);
							AppConfig2.logInfo("流水号自增1个单位,失败errCode:" + errCode + ",errDesc:"
									+ errMsg);
							Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_update_batch_number_error_id, AppContext.event_machines_m188_id);
							Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_update_batch_number_error_id);
							Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_update_batch_number_error_id);				
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E49#")+errCode+"#"+errMsg);
						}

						@Override
						public void onSetUserDataSucc() {
							AppConfig2.logInfo("流水号自增1个单位");
							// The next screen opens only after the reader confirms the write, so
							// the trading screen reads the advanced tracking number from
							// AppContext.
							nextBusiness();
						}
					}, 6000);
				}catch(Exception e){
					uMengValue = prefix + "注入批次流水错误" + uMengValue;
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_inject_batch_serial_no_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_inject_batch_serial_no_err_id, uMengValue);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_update_batch_number_error_id, AppContext.event_machines_m188_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_update_batch_number_error_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_update_batch_number_error_id);				
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E65"));
				}
			};
		}.start();
	}
	
	/**
	 * Opens the trading or query screen for the business type. Types without a branch start
	 * nothing here and just stop the animations and finish.
	 */
	private void nextBusiness() {
		if (currentBusinessType == 21) {
			startActivity(new Intent(LDSwipAndPIN.this,
					LDTrading.class));
		}else if(currentBusinessType == 92){
						Intent intent = new Intent(LDSwipAndPIN.this,
					LDTrading.class);
			// Type 92 tells LDTrading whether the card was magnetic or IC, through the card type
			// name.
			intent.putExtra("ICFlag", mCardType);
			intent.putExtra("currentBusinessType",92);
			startActivity(intent);
		}else if(currentBusinessType == 41){
			Intent intent = new Intent(LDSwipAndPIN.this,
					LDBalanceQuery.class);
			startActivity(intent);
		}else if(currentBusinessType == 51){
			Intent intent = new Intent(LDSwipAndPIN.this,LDCCPBTrading.class);
			if(infoForUpload != null){
				intent.putExtra("infoForUpload", infoForUpload);
			}		
			startActivity(intent);
		}else if(currentBusinessType == 71) {
			startActivity(new Intent(LDSwipAndPIN.this, LDKcTrading.class));
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}
	
	/**
	 * Chooses what to read once a card is present. A card-number-only launch (flags 12345) reads
	 * the plain PAN, stores it and finishes, with no PIN. Type 92 sends the PAN to the server
	 * check first. Every other type goes straight to registCallback.
	 */
	private void getPanAndTrack2() {
		if(12345 == this.getIntent().getFlags())
		{
			AppContext.landiMPOS.getPANPlain(new GetPANListener() {
				@Override
				public void onError(int errCode, String errMsg) {
					
					uMengValue = prefix + "获得磁条卡卡号错误" + errCode + errMsg + " " + uMengValue;
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_get_magnetic_card_no_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_get_magnetic_card_no_err_id, uMengValue);
					
					
					
					AppConfig2.logError("getPANPlain:" + errCode + ",errMsg:"
							+ errMsg);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_card_no_error_id, AppContext.event_machines_m188_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_card_no_error_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_get_card_no_error_id);				
					commonErrorProcess(errCode, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E421#")+errCode+"#"+errMsg);
				}
				
				@Override
				public void onGetPANSucc(String pan) {
					// Seconds between card detection and the PAN arriving, for example 1800 ms
					// gives 1.8.
					totalTime = Tools.df.format((System.currentTimeMillis()-startTime)/1000.0);
					Tools.dataCount(LDSwipAndPIN.this, "time_read_card_count1", "ld_swing_card_magnetic_time", totalTime);
					AppConfig2.logInfo("flags=12345 pan received");
						// Stores the full PAN for later use and a masked form for display. Both
						// are static, so the screen that opened this one can read them after
						// finish.
						AppContext.creditCardNoField48 =  pan;
						AppContext.creditCardNoForShow = Tools
								.hideCardNo(AppContext.creditCardNoField48);
					
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					finish();
				}
			});
			
		}else if(currentBusinessType == 92){
			AppContext.landiMPOS.getPANPlain(new GetPANListener() {
				@Override
				public void onError(int errCode, String errMsg) {
					
					AppConfig2.logError("getPANPlain:" + errCode + ",errMsg:"
							+ errMsg);
					
					commonErrorProcess(errCode, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E421#")+errCode+"#"+errMsg);
				}
				
				@Override
				public void onGetPANSucc(String pan) {
					totalTime = Tools.df.format((System.currentTimeMillis()-startTime)/1000.0);
					Tools.dataCount(LDSwipAndPIN.this, "time_read_card_count1", "ld_swing_card_magnetic_time", totalTime);
					AppConfig2.logInfo("type 92 pan received");
					// The card is read and the PIN collected only if the server accepts the PAN;
					// CHECK_SUCCESS calls registCallback.
					checkCreditCard(pan);
				}
			});
		}else{
			registCallback();

		}
	}

	//读卡：磁条卡取二磁道数据，芯片卡走PBOC流程
		private void registCallback() {
			if("MAGNETIC_CARD".equals(AppContext.cardType)){
				AppContext.landiMPOS.getTrackDataPlain(new GetTrackDataPlainListener() {

					@Override
			public void onError(int errCode, String errMsg) {
				
				uMengValue = prefix + "获取磁条卡数据失败" + errCode + "原因:" + errMsg + " " + uMengValue;
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_get_two_track_err_id, uMengValue);
				
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_second_track_id, AppContext.event_machines_m188_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_second_track_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_second_track_id);				
				commonErrorProcess(errCode, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E41#")+errCode+"#"+errMsg);
			}
		
			@Override
			public void onGetTrackDataPlainSucc(String track1Data,
					String track2Data, String track3Data) {
				totalTime = Tools.df.format((System.currentTimeMillis()-startTime)/1000.0);
				Tools.dataCount(LDSwipAndPIN.this, "time_read_card_count1", "ld_swing_card_magnetic_time", totalTime);
				Tools.dataCount(LDSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
				AppConfig2.logInfo("track2 received");
			    AppContext.track2Data = track2Data;
			    // The PAN is the part of track 2 before '='. For example
			    // "1234567890123456=2512101" gives "1234567890123456". Track data with no '='
			    // makes indexOf return -1 and substring throw.
			    AppContext.debitCardNoField2 = track2Data.substring(0, track2Data.indexOf("="));
				boolean success = true;
				// For type 31 the swiped card's last four digits must match the last four of
				// debitCardNoForShow as it was before this swipe. A mismatch shows an error,
				// closes the progress dialog and cancels the operation.
				if(currentBusinessType == 31){
					int length = AppContext.debitCardNoField2.length();
					String field2Tail4 = AppContext.debitCardNoField2.substring(length-4,length);
					String cardTail4 = AppContext.debitCardNoForShow.substring(AppContext.debitCardNoForShow.length()-4,AppContext.debitCardNoForShow.length());
					if(!field2Tail4.equals(cardTail4)){
						Tools.showNotify(LDSwipAndPIN.this, getString(R.string.plz_swipe_err));
						Tools.closeDialog();
						success = false;
						cancelOperate();
					}else{
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					}
				}else {
					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
				}
				if(success){
					// SWIP_SUCCESS is queued before INPUT_PIN, so the title and card row change
					// before the app's PIN dialog opens.
					UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
					if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);//我们自己输入密码
					}else{
						// Any other ld18 tag lets the reader take the PIN itself, with the card
						// number and amount.
						enterPINforMagneticCard();//输密码
					}				
				}
			}
		});
			}
			else if("IC_CARD".equals(AppContext.cardType)){
				StartPBOCParam startPBOCParam = new StartPBOCParam();
				startPBOCParam.setAuthorizedAmount(AppContext.amount);
				startPBOCParam.setForbidContactCard(false);
				startPBOCParam.setForbidContactlessCard(false);
				startPBOCParam.setForbidMagicCard(false);
				// Forced online with a zero other-amount. Contact, contactless and the magic-card
				// option are all left allowed.
				startPBOCParam.setForceOnline(true);
				startPBOCParam.setOtherAmount("000000000000");
				// One timestamp is formatted as yyMMddHHmmss, then split: the first six characters
				// become the date (yyMMdd) and the last six the time (HHmmss).
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
				String datetime = sdf.format(new Date());
				startPBOCParam.setDate(datetime.substring(0, 6));
				startPBOCParam.setTime(datetime.substring(6, 12));
				
				
				// Type 31 passes 0x20 and type 41 passes 0x30. Every other type passes 0x00 as the
				// PBOC transaction type.
				if(currentBusinessType == 31){
					startPBOCParam.setTransactionType((byte)0x20);
				}else if(currentBusinessType == 41) {
					startPBOCParam.setTransactionType((byte)0x30);
				}else{
					startPBOCParam.setTransactionType((byte)0x00);
				}
				// Two listeners are registered. The EMV process listener delivers track 2 and the
				// card sequence number; the start listener delivers the chip data and, for non-"0"
				// ld18 tags, the PIN data.
				AppContext.landiMPOS.startPBOC(startPBOCParam, new EMVProcessListener() {
				
				@Override
				public void onError(int errCode, String errMsg) {
					
					uMengValue = prefix + "开始PBOC错误" + errCode + errMsg + " " + uMengValue; 
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_start_pboc_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_start_pboc_err_id, uMengValue);
					
					
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_open_pboc_error_id, AppContext.event_machines_m188_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_open_pboc_error_id);
					Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_open_pboc_error_id);					
					commonErrorProcess(errCode, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E42#")+errCode+"#"+errMsg);
				}
				
				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult result) {
					Tools.dataCount(LDSwipAndPIN.this, "success_rate", "read_suc", "芯片卡");
					AppConfig2.logInfo("emv,track2 received");
					String track2String = result.getTrack2();
					// Chip track 2 uses 'D' as the separator. It is turned into '=' so the same
					// parsing as the magnetic path works. Validity is the four characters after
					// the separator, for example "1234567890123456D2512..." gives "2512".
					track2String = track2String.replace("D", "=");
					AppContext.track2Data = track2String;
					int index = track2String.indexOf("=");
					AppContext.validity = track2String.substring(index+1, index+5);
					AppConfig2.logInfo("validity:"+AppContext.validity);
					AppContext.panSerial = result.getPanSerial();
					AppConfig2.logInfo("panSerial联迪的卡序列号:"+"   --"+AppContext.panSerial);
					AppContext.debitCardNoField2 = track2String.substring(0, track2String.indexOf("="));
			
						boolean isSwipSucc = true;
						// The same last-four-digit check as the magnetic path for type 31. The
						// masked display number is replaced only when the check passes.
						if(currentBusinessType == 31){
							int length = AppContext.debitCardNoField2.length();
							String field2Tail4 = AppContext.debitCardNoField2.substring(length-4,length);
							String cardTail4 = AppContext.debitCardNoForShow.substring(AppContext.debitCardNoForShow.length()-4,AppContext.debitCardNoForShow.length());
							if(!field2Tail4.equals(cardTail4)){
								Tools.showNotify(LDSwipAndPIN.this, getString(R.string.plz_swipe_err));
								Tools.closeDialog();
								isSwipSucc = false;
								cancelOperate();
							}else{
								AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
							}
						}else {
							AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);	
						}
						timeAnalysis("onWaitingCardSucc --> succ", temp);
						if(isSwipSucc){
							// Only updates the screen for PIN entry. PIN collection on the IC path
							// starts from onPBOCStartSuccess, not from here.
							UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
						}
						
			}
		},new PBOCStartListener() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				uMengValue = prefix + "PBOC错误" + errCode + errMsg + " " + uMengValue; 
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_pboc_listener_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_pboc_listener_err_id, uMengValue);
				
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_pboc_error_id, AppContext.event_machines_m188_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_pboc_error_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_pboc_error_id);					
				commonErrorProcess(errCode, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E43#")+errCode);
			}
			
			@Override
			public void onPBOCStartSuccess(StartPBOCResult result) {
				totalTime = Tools.df.format((System.currentTimeMillis()-startTime)/1000.0);
				Tools.dataCount(LDSwipAndPIN.this, "time_read_card_count1", "ld_swing_ic_card_time", totalTime);
				// Chip data is hex-encoded into field55 here so later screens can send it.
				AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());//芯片卡，先提前把相关的 信息赋值了
				AppConfig2.logInfo("55域联迪："+AppContext.field55);
				// With the ld18 tag "0" the app asks for the PIN through its own dialog. Otherwise
				// the reader already collected it, and its PIN data is hex-encoded into pinBlock
				// before continuing.
				if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
					UIHelper.sendMsgToHandler(handler, INPUT_PIN);//我们自己输入密码
				}else{					
					AppContext.pinBlock = ISO8583Utile.bytesToHexString(result.getPwdData());//已经输入过密码了
					AppConfig2.logInfo("联迪pin received");
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}
			}
		});
			}
		}
	/**
	 * Switches the screen to the PIN stage: stops the card animations, changes the title, and
	 * shows the masked card in the row that the business type uses.
	 */
	private void chgeEnterPIN() {
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));
		// Type 51 already shows the credit card in cardNumber, so the swiped debit card goes in a
		// second row. Type 61 uses the extra-data row because its card rows hold the recharge
		// amounts.
		if(currentBusinessType == 51){
			TextView cView = (TextView)findViewById(R.id.card_title);
			cView.setVisibility(View.VISIBLE);
			cView.setText(R.string.content_sub_title2);
			TextView aView = (TextView)findViewById(R.id.card_number);
			aView.setVisibility(View.VISIBLE);
			aView.setText(AppContext.debitCardNoForShow);
		}else if(currentBusinessType == 61){
			TextView cView = (TextView)findViewById(R.id.ext_data_title);
			cView.setVisibility(View.VISIBLE);
			cView.setText(R.string.sjcz_bankcardno_title);
			TextView aView = (TextView)findViewById(R.id.ext_data);
			aView.setVisibility(View.VISIBLE);
			aView.setText(AppContext.debitCardNoForShow);
		}else{
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}
	
	
		/**
		 * Builds and shows the app's own PIN dialog, used when the ld18 tag is "0". Confirm sends
		 * the typed text as CREATE_PINBLOK; cancel sends DEV_INTERACT_CANCLE. The dialog cannot be
		 * dismissed any other way.
		 */
		private void enterPIN() {
		// Closes the progress dialog opened in onWaitingCardSucc for the same ld18 tag.
		Tools.closeDialog();
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View loginDialog = inflater.inflate(R.layout.input_pwd_layout, null);
		TextView titleNameView = (TextView) loginDialog
				.findViewById(R.id.amount_title32);
		TextView titleNameView2 = (TextView) loginDialog
				.findViewById(R.id.amount_value32);
		titleNameView2.setText(AppContext.amountForShow);
		
		TextView cardView = (TextView) loginDialog.findViewById(R.id.card_number132);
		TextView cardView1 = (TextView) loginDialog.findViewById(R.id.card_title132);
		cardView.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
		final EditText pwd = (EditText) loginDialog.findViewById(R.id.input_pwd_32);
		if(currentBusinessType == 51){
			cardView1.setText(R.string.ccpb_card_title);
			// For type 51 the main row shows the credit card, and the swiped card moves to a
			// second row. For a magnetic card that row is re-masked from debitCardNoField2.
			cardView.setText(AppContext.creditCardNoForShow);
			TextView cardView2 = (TextView) loginDialog.findViewById(R.id.card_title32);
			cardView2.setVisibility(View.VISIBLE);
			cardView2.setText(R.string.card_no_title);
			TextView cardView3 = (TextView) loginDialog.findViewById(R.id.card_number32);
			cardView3.setVisibility(View.VISIBLE);
			cardView3.setText(AppContext.debitCardNoForShow);
			if("MAGNETIC_CARD".equals(AppContext.cardType)){
				cardView3.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
			}
		}else if(currentBusinessType == 61){
			TextView cView = (TextView)loginDialog.findViewById(R.id.ext_data_title32);
			// For type 61 the card rows are filled but kept GONE, so the dialog does not show the
			// bank card.
			cView.setVisibility(View.GONE);
			cView.setText(R.string.sjcz_bankcardno_title);
			TextView aView = (TextView)loginDialog.findViewById(R.id.ext_data32);
			aView.setVisibility(View.GONE);
			aView.setText(AppContext.debitCardNoForShow);
		}
		
		String titleName = this.getString(R.string.consume);
		if(currentBusinessType == 41){
			// A balance query resets the display amount to "0.00" and hides the amount row, so the
			// zero amount is not shown.
			AppContext.amountForShow = "0.00";
			titleNameView2.setVisibility(View.GONE);
			titleNameView.setVisibility(View.GONE);
			titleName = this.getString(R.string.yecx_title);
		}else if(currentBusinessType == 31){
			titleName = this.getString(R.string.repeal_check);
		}else if(currentBusinessType == 51){
			titleName = this.getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType == 61){
			titleName = this.getString(R.string.tool_sjcz_title);
		}
		((TextView) loginDialog.findViewById(R.id.main_head_title)).setText(titleName);
		ImageView imageView = (ImageView) loginDialog
				.findViewById(R.id.main_head_back);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.app_icon_small);
		TextView cancelTextView = (TextView) loginDialog
				.findViewById(R.id.main_head_right_text);
		cancelTextView.setVisibility(View.VISIBLE);
		cancelTextView.setText(this.getString(R.string.btn_cancel));
		cancelTextView.setTextColor(Color.BLACK);
		cancelTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only finishes the screen: it does not reset the device or return to a previous
				// screen, unlike cancelOperate.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
			}
		});
		Button btn = (Button) loginDialog.findViewById(R.id.pwd_ok_btn_14);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The plain text is handed to the handler, which either stores the all-F block for
				// empty input or asks the reader to encrypt it.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
				if(pwdEnterDialog.isShowing())
				{
					pwdEnterDialog.dismiss();
				}
			}
		});

		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(loginDialog);
		// Not cancelable and not closed by outside touches, so the flow can only go on through the
		// two buttons.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}
	
	/**
	 * 创建18的pinblock
	 */
	private void getPinblock(String resultStr) {
		// Asks the reader to encrypt the PIN typed in the app dialog. With the ld18 tag "0" it
		// also supplies the card number and key index 0.
		EncryptPinData encryptPinData = new EncryptPinData();
		encryptPinData.setPinData(resultStr);
		if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
			encryptPinData.setCardNO(AppContext.debitCardNoField2);
			encryptPinData.setPinKeyIndex((byte)0);
		}
		
		AppContext.landiMPOS.encryptPin(encryptPinData, new EncryptPinDataListener() {

			@Override
			public void onError(int errCode, String errMsg) {
				
				uMengValue = prefix + "获得pinblock错误" + errCode + errMsg + " " + uMengValue;
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_get_pinblock_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_get_pinblock_err_id, uMengValue);
				
				
				AppConfig2.logInfo("input pin err:"+errCode);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_get_pinblock_error_id, AppContext.event_machines_m188_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_get_pinblock_error_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_get_pinblock_error_id);				
				commonErrorProcess(errCode, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E44#")+errCode+"#"+errMsg);
			}

			@Override
			public void onEncryptPinSucc(String pinBlock) {
				// With the ld18 tag "0" the returned string is kept as the PIN block. For any
				// other tag its bytes are hex-encoded first.
				if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
				AppContext.pinBlock = pinBlock;
				}else{
					AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinBlock.getBytes());
				}
				AppConfig2.logInfo("AppContext.pinBlock 1========================");
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}
	
	/**
	 * Has the reader prompt for the PIN itself, passing the card number, amount and a timeout
	 * argument of 96. The returned bytes are hex-encoded into pinBlock.
	 */
	private void enterPINforMagneticCard() {

		InputPinParameter inputPinParameter = new InputPinParameter();
		inputPinParameter.setCardNO(AppContext.debitCardNoField2);
		inputPinParameter.setTimeout(96);
		inputPinParameter.setAmount(AppContext.amount);
		
		AppContext.landiMPOS.inputPin(inputPinParameter, new InputPinListener() {

			@Override
			public void onError(int errCode, String errMsg) {
				
				uMengValue = prefix + "磁条卡获得二磁道错误" + errCode + errMsg + " " + uMengValue; 
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_get_two_track_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(LDSwipAndPIN.this, Tools.getUmengAppVersion(LDSwipAndPIN.this), AppContext.event_get_two_track_err_id, uMengValue);
				
				
				AppConfig2.logInfo("input pin err:"+errCode);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_step_3_id, AppContext.event_second_track_id, AppContext.event_machines_m188_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_machines_type_id, AppContext.event_machines_m188_id, AppContext.event_second_track_id);
				Tools.figureCount(LDSwipAndPIN.this, AppContext.event_version_id, Tools.getUmengAppCode(LDSwipAndPIN.this), AppContext.event_second_track_id);				
				// Reader PIN errors go through the same commonErrorProcess rules as card errors.
				commonErrorProcess(errCode, LDSwipAndPIN.this.getString(R.string.error_call_dev,":E44#")+errCode+"#"+errMsg);
			}

			@Override
			public void onInputPinSucc(byte[] pinBlock) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinBlock);
				AppConfig2.logInfo("AppContext.pinBlock 1========================");
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
		
	}
	
	/**
	 * Shared exit for user cancels and for errors treated as cancels. It shows a notice, resets
	 * the device, and, unless this was a card-number-only launch (flags 12345), returns to the
	 * screen for the business type. Type 21 opens ConsumeScreen and type 92 opens UIRzSwipCardOne.
	 * Types 51 and 61 close the reader connection, and type 41 only finishes.
	 */
	private void cancelOperate() {
		Tools.showNotify(this, getString(R.string.user_cancle));
		// for reset 35
		Boolean resetDeviceState = Tools.resetDevice(DevizeType.M35);
		AppConfig2.logInfo("LDSwipAndPIN device reset:" + resetDeviceState);

		if(12345 != this.getIntent().getFlags())
		{
			if (currentBusinessType == 21) {
				Intent intent = new Intent(LDSwipAndPIN.this,
						ConsumeScreen.class);
				startActivity(intent);
			} else if(currentBusinessType == 92){
				startActivity(new Intent(LDSwipAndPIN.this,
						UIRzSwipCardOne.class));
			}else if(currentBusinessType == 41){
			}else if(currentBusinessType == 51){
				closeDevice();
			}else if(currentBusinessType == 61){
				closeDevice();
			}
			
		}
		// Clears every animation and pending loop message before the activity finishes.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			cancelOperate();
		}		
	}
	//禁用音量键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen, and the back key cancels
		// through cancelOperate instead of simply closing the activity.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Later handler != null checks inside handleMessage then stop the animation loop from
		// re-posting after destruction.
		handler = null;
		super.onDestroy();
	}

	//根据不同的错误码做不同的处理
	private void commonErrorProcess(int reason, String errMsg) {
		// Reader codes 3 and 36368 become DEV_INTERACT_ERR with 555, which cancels and shows the
		// timeout text. Codes 12 and 18 are dropped with no message. Any other code goes to
		// SWIP_FAILED with the code and text, where the handler decides between cancel and notify.
		switch (reason) {
		case 3:
		case 36368: 
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
			break;
		case 12:
		case 18:
			break;
		default:
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, reason, errMsg);
			break;
		}
	}
	
	/**
	 * Closes the reader connection on a worker thread. The success callback is empty, so nothing
	 * on the screen waits for it.
	 */
	private void closeDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppContext.landiMPOS.closeDevice(new CloseDeviceListener() {
					@Override
					public void closeSucc() {
						
					}
				});
			}
		}).start();
	}
	
	/**
	 * 验卡的时候首先验卡如果验证成功就去读取密码
	 */
	private void checkCreditCard(final String cardNum) {
		// Posts the card number as "cardNo" to the validCreditAndBank endpoint on a worker thread.
		// The JSON fields code, resultCode and msg are stored for the handler; optString gives ""
		// for a missing key, so a missing code leads to CHECK_FAILED. The isSending guard ignores
		// any second call.
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					Map<String, String> param = new HashMap<String, String>();
					param.put("cardNo", cardNum);
					AppConfig2.logInfo("cardNo------------------->" + AppContext.debitCardNoField2);
					try {
						String ret = Caller.doPost1(param, "", "Android",AppConfig2.LEFU_CUSTOMERAPP+ "validCreditAndBank");
						JSONObject jobj = new JSONObject(ret);
						code = jobj.optString("code");
						resultCode = jobj.optString("resultCode");//类型值为01:不支持, 02:非信用卡
						msg = jobj.optString("msg");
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
	 * Logs the milliseconds since the given start, for example a start 1200 ms ago logs 1200.
	 */
	private void timeAnalysis(String desc, long temp){
		AppConfig2.logInfo("ICSwipAndPIN ============ "+desc + "-------------" + (System.currentTimeMillis()-temp));
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the timing values when the screen loses focus, so a later reading measures from a
		// new card detection.
		startTime = 0;
		totalTime = "";
	}
	
}
