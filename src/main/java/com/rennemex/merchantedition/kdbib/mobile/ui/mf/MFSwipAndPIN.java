/*
 * Runs the card-reading and PIN step of a payment on an MF card reader. It first plays a swipe or
 * insert prompt animation and waits for a card on a worker thread. A magnetic card is read for its
 * PAN and track 2, and an IC card goes through a PBOC/EMV run. A dialog then collects a PIN, which
 * the reader turns into a PIN block. Last, the batch and trace numbers are read from the reader,
 * the trace number is raised by one and written back, and the activity for the business type is
 * started. Reader callbacks post codes to one Handler that owns all UI changes, and card data
 * moves to later screens through static AppContext fields.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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

import com.dralero.mpos.util.Log;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.dornenex.pos.CardType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.dornenex.pos.listener.GetTrackDataCipherListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.InputPinListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;
import com.dornenex.pos.WaitCardType;
import com.dornenex.pos.listener.WaitingCardListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MFSwipAndPIN extends Activity implements View.OnClickListener {
	/**
	 * Message codes for the handler below. Reader callbacks and worker threads post them, and each
	 * is handled on the handler's own looper.
	 */
	private static final int SWIP_SUCCESS = 100;
	private static final int SWIP_FAILED = -100;
	private static final int PIN_SUCCESS = 200;
	private static final int PIN_FAILED = -200;
	private static final int CHECK_SUCCESS = 3;
	private static final int CHECK_FAILED = 2;
	private static final int START_SWIP = 1234;
	private static final int START_INSERT = 4321;
	private static final int STOP_ALL_ANIM = 342;
	private static final int STOP_SWIP_INSERT_ANIM = 54;
	private static final int CREATE_PINBLOK = 234;
	/**
	 * Length in milliseconds of one animation pass. It is also the delay before the swipe and
	 * insert animations swap.
	 */
	private static final int DURATION = 2000;
	protected static final int INPUT_PIN = 156;

	private static final int DEV_INTERACT_ERR = 2312;

	private static final int DEV_INTERACT_CANCLE = 235;
	/**
	 * Set in setupView from the "businessType" extra, defaulting to 21. It chooses the labels, the
	 * reader title, the PBOC transaction type, the screen to go back to on cancel, and the next
	 * activity.
	 */
	private int currentBusinessType;//记录当前页面的业务类型
	private TextView cardNumber;
	private TextView pageTitle;
	private ImageView magneticCard;//磁条卡
	private ImageView icCard;//IC卡
	private ImageView hand;//手
	private ImageView showImg;//pos机
	/**
	 * Filled from the credit-check JSON reply on a worker thread before CHECK_SUCCESS or
	 * CHECK_FAILED is posted. Only resultCode is read afterwards. Inside handleMessage, the name
	 * msg refers to the Message parameter, not this field.
	 */
	private String resultCode,msg,code;
	/**
	 * Name of the CardType enum value the reader reported. It is passed on as "ICFlag" only for
	 * type 92.
	 */
	private String mCardType = "";//检测是哪种类型卡
	/**
	 * Set to true on the first credit check and never cleared, so each activity instance sends
	 * that request at most once.
	 */
	private boolean isSending = false;//是否调验证信用卡结果接口！

	/**
	 * Read from the "bean" extra only for type 81, and passed on to UIPayerActivity once the PIN
	 * is done.
	 */
	private UIMoneyBean extra;
	
	/**
	 * 处理消息
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// The handler is built with the looper of the thread that creates the activity, so every
		// case below runs on that thread. This is what lets reader callbacks and worker threads
		// safely change views by posting here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// START_SWIP and START_INSERT each play one pass and then schedule the other after
			// DURATION, which swaps the two prompts in a loop. Removing the pending opposite
			// message first keeps two loops from running at once. Only STOP_ALL_ANIM or
			// STOP_SWIP_INSERT_ANIM ends the loop.
			case START_SWIP://开始刷卡
				startSwip(0);
				handler.removeMessages(START_INSERT);
				handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				break;
				
			case START_INSERT:
				startINPUT();
				handler.removeMessages(START_SWIP);
				handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				break;
				
			case SWIP_SUCCESS:
				chgeEnterPIN();//切换到输入密码页面
				break;
				
			// If arg1 is one of these four codes, the whole flow is cancelled instead of just
			// showing the text carried in obj.
			case SWIP_FAILED:
				String errMsg = (msg.obj == null?"":(String)msg.obj);
				if(msg.arg1 == 36369||
						msg.arg1 == 36370||
						msg.arg1 == 21||
						msg.arg1 == 36352
						){
					cancelOperate();//取消刷卡
				}else{
					MeTools.showToast(MFSwipAndPIN.this, errMsg);
				}
				break;
				
			// Type 81 skips the batch and trace steps. It sets kkpinbloctype to "1", hands the
			// bean to UIPayerActivity, resets the reader and closes. Every other type goes on to
			// readBatchNoSysNo, which ends in nextBusiness.
			case PIN_SUCCESS://密码输入成功
				if(currentBusinessType==81){
					AppContext.kkpinbloctype="1";
					Intent intent=new Intent(MFSwipAndPIN.this,UIPayerActivity.class);
					intent.putExtra("bean",extra);
					startActivity(intent);
					MeTools.resetDevice(MeDevizeType.MF);
					finish();
				}else{
					MeA.i("AppContext.pinBlock 2=======================:"+(AppContext.pinBlock == null ? "null" : "******"));
					readBatchNoSysNo();
				}
				break;
				
			// Only code 36369 counts as the user cancelling PIN entry. Any other code shows its
			// number and text and stays on this screen.
			case PIN_FAILED:
				errMsg = msg.obj == null?"":(String)msg.obj;
				if(msg.arg1 == 36369){
					cancelOperate();//取消密码
				}else{
					MeTools.showToast(MFSwipAndPIN.this, "input pin error:"+msg.arg1+errMsg);
				}
				break;
				
			// commonErrorProcess posts 555 for its timeout group of codes, and that cancels the
			// trade with a timeout message. Other posts carry their message text in obj.
			case DEV_INTERACT_ERR:
				if(msg.arg1 == 555){
					cancelOperate();//取消刷卡
					MeTools.showToast(MFSwipAndPIN.this,getString(R.string.error_operator_timeout,getString(R.string.error_cancel_trade_tips)));
				}else{
					String errorMsg = msg.obj == null?"":(String)msg.obj;
					MeTools.showToast(MFSwipAndPIN.this,errorMsg);
				}
				break;
			
				
			// The pending swap messages are removed before the animations are cleared. Otherwise a
			// queued START_SWIP or START_INSERT would start an animation again.
			case STOP_ALL_ANIM:
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
				
			// obj holds the text typed into the PIN dialog. Non-empty text is sent to the reader
			// to be encrypted.
			case CREATE_PINBLOK://构造pinblok
				String num = (String)msg.obj;
				if(TextUtils.isEmpty(num)){
					// An empty entry skips the device call and stores sixteen 'F' hex characters
					// (8 bytes) as the PIN block, then goes on as after an entered PIN.
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					break;
				}
				getPinblock(num);
				break;
				
			// Ends the card prompts but, unlike STOP_ALL_ANIM, leaves the hand visible and starts
			// its PIN-entry loop.
			case STOP_SWIP_INSERT_ANIM: 
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim();
				break;
				
			// Posted by the Cancel button of the PIN dialog. Type 91 also closes the reader before
			// finishing.
			case DEV_INTERACT_CANCLE: 
				if(currentBusinessType == 91){
					closeDevice();
				}
				finish();
				break;
				
			case INPUT_PIN:
				enterPIN();
				break;
				
			// Posted only when the check reply's code was "00". resultCode "00" moves on to PIN
			// entry, and "01" and "02" each show a message and finish. No other resultCode value
			// has a branch here.
			case CHECK_SUCCESS:
				if("00".equals(resultCode)){
					enterPIN();
				}else if("01".equals(resultCode)){
					//暂不支持提示
					MeTools.showToast(MFSwipAndPIN.this, getString(R.string.t0_credit_not_support));						
					finish();
				}else if("02".equals(resultCode)){
					//非信用卡提示
					MeTools.showToast(MFSwipAndPIN.this, getString(R.string.t0_credit_not_credit));						
					finish();
				}
				break;
				
			case CHECK_FAILED:
				MeTools.showToast(MFSwipAndPIN.this, "校验信用卡失败");						
				finish();
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setupView must run before the branch below, because it is what sets currentBusinessType.
		super.onCreate(savedInstanceState);
		
		//保持亮屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me_ldswipcard_layout);
		setupView();
		
		// Type 61, or the "12345" flag, uses the swapping swipe and insert loop. Every other type
		// loops only the swipe animation without end (INFINITE).
		if(currentBusinessType == 61){
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else{
			if("12345".equals(getIntent().getStringExtra("flag"))){
				UIHelper.sendMsgToHandler(handler, START_SWIP);	
			}else{
				startSwip(Animation.INFINITE);
			}
		}
		
		//清除以前的有效期
		AppContext.validity = null;
		
		// Validity is cleared first so an expiry date from an earlier card cannot carry over. In
		// this file it is set again only on the IC path, in onEMVProcessSucc.
		startBusiness();
	}

	/**
	 * 设置页面内容
	 */
	@SuppressLint("NewApi")
	private void setupView(){
		// Binds the views and fills the amount, title and card rows for each business type. Types
		// with no branch, such as 71's neighbours, keep the layout's default texts.
		showImg = (ImageView) findViewById(R.id.pos_icon);
		showImg.setBackgroundResource(R.drawable.mf60_face);
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		hand = (ImageView) findViewById(R.id.hand);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(this.getString(R.string.plz_swipe));
		TextView smallLabel = (TextView)findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		TextView amountValue = (TextView) findViewById(R.id.amount_value);
		
		// The default of 21 applies when the caller passes no businessType. That value gets the
		// consume labels.
		currentBusinessType = getIntent().getIntExtra("businessType", 21);
		
		if(currentBusinessType == 31){
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			amountValue.setText(AppContext.amountForShow);
		}else if(currentBusinessType == 21 ||
				currentBusinessType == 92) {
			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			amountValue.setText(AppContext.amountForShow);
		}else if(currentBusinessType == 41){
			smallLabel.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			
			amountTitle.setVisibility(View.GONE);
			amountValue.setVisibility(View.GONE);
		}else if(currentBusinessType == 51){
			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			LinearLayout layout11 = (LinearLayout) findViewById(R.id.help_layout_11);
			TextView tip = (TextView) findViewById(R.id.tip);
			tip.setVisibility(View.GONE);
			layout11.setVisibility(View.GONE);
			
			// With the "12345" flag, only a card number is being read, so the amount area is
			// hidden and a different title is shown.
			if("12345".equals(getIntent().getStringExtra("flag"))){
				//flag为12345时隐藏金额区域
				RelativeLayout amountLayout = (RelativeLayout) findViewById(R.id.amount_layout);
				amountLayout.setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			}else{
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
				cardTitle1.setText(R.string.content_sub_title1);
				
				cardNumber.setText(AppContext.creditCardNoForShow);
				
				amountTitle = (TextView) findViewById(R.id.amount_title);
				amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
				amountValue = (TextView) findViewById(R.id.amount_value);
				amountValue.setText(AppContext.amountForShow);
				
				View ccpbTitle = findViewById(R.id.ccpb_amount_title);
				ccpbTitle.setVisibility(View.VISIBLE);
				TextView ccpbValue = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbValue.setVisibility(View.VISIBLE);
				ccpbValue.setText(AppContext.ccpbAmountForShow);
			}
		}else if(currentBusinessType == 61){
			smallLabel.setText(getString(R.string.tool_cz_title));
			LinearLayout layout11 = (LinearLayout) findViewById(R.id.help_layout_11);
			TextView tip = (TextView) findViewById(R.id.tip);
			tip.setVisibility(View.GONE);
			layout11.setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			amountValue.setText(AppContext.phonenumber);
			
			TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
			cardTitle1.setText(R.string.cz_amount_title);
			
			TextView givenAmount = (TextView)findViewById(R.id.card_number1);
			givenAmount.setText(AppContext.rcgAmountForShow);
			
			TextView cardTitle = (TextView) findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.acturl_amount_title);
			
			TextView amountValue2 = (TextView) findViewById(R.id.card_number);
			amountValue2.setVisibility(View.VISIBLE);
			amountValue2.setText(AppContext.amountForShow);
		}else if(currentBusinessType == 71){
			smallLabel.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			amountValue.setText(AppContext.amountForShow);
		}else if(currentBusinessType == 81){//转账

			// Type 81 needs a "bean" extra, because its amount and receiver card are read from it
			// straight away.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView)findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			amountValue.setText(extra.getAmount()+"元");
			TextView text=(TextView)findViewById(R.id.card_kk_num);
			TextView text2=(TextView)findViewById(R.id.card_kk_num1);
			text.setVisibility(View.VISIBLE);
			text2.setVisibility(View.VISIBLE);
			text2.setText(extra.getReceiverBankCard());

		}

		else if(currentBusinessType == 91){

		((TextView)findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
		amountTitle.setText("刷卡金额:");
		amountValue.setText(AppContext.lsyAmountForShow+"元");

	}


	}
	
	/**
	 * 开始刷卡动画
	 * @param duration 动画重复次数
	 */
	private void startSwip(int duration) {
		// The argument is a repeat count, not a duration. 0 plays one pass (the swap loop), and
		// Animation.INFINITE repeats until cleared. The magnetic card slides from 0.9 of its own
		// width to the left over to one width to the right, while the IC card and hand are hidden.
		icCard.clearAnimation();
        
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
        
		TranslateAnimation ta = new TranslateAnimation(
        		Animation.RELATIVE_TO_SELF, -0.9f,
                Animation.RELATIVE_TO_SELF, 1f, 
                Animation.RELATIVE_TO_SELF, 0.0f, 
                Animation.RELATIVE_TO_SELF, 0.0f); 
        
            ta.setDuration(DURATION);
            ta.setRepeatCount(duration);
            ta.setRepeatMode(TranslateAnimation.RESTART); 
        magneticCard.startAnimation(ta);
		hand.setVisibility(View.GONE);
	}
	
	/**
	 * 开始插卡动画
	 */
	private void startINPUT() {
		// Slides the IC card once, left by half the display width. For example, on a display 1080
		// pixels wide it ends 540 pixels left of where it started.
		magneticCard.clearAnimation();
        
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
        
		TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, 
                Animation.ABSOLUTE, -AppContext.getDisplayWidth()/2,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
            
        ta.setDuration(DURATION);
            ta.setRepeatCount(0);
            ta.setRepeatMode(TranslateAnimation.RESTART); 
        icCard.startAnimation(ta);
	}
	
	/**
	 * 改变成输入密码的动画
	 */
	private void changeToPWDAnim() {
			// Hides both cards and loops the hand from its place to half its width right and 0.4
			// of its height down. It runs until STOP_ALL_ANIM clears it.
			magneticCard.setVisibility(View.GONE);
			icCard.setVisibility(View.GONE);
			hand.setVisibility(View.VISIBLE);
		TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.4f);
            
        ta.setDuration(DURATION);
            ta.setRepeatCount(TranslateAnimation.INFINITE);
            ta.setRepeatMode(TranslateAnimation.RESTART); 
        hand.startAnimation(ta);
	}
	
	/**
	 * 开始刷卡业务
	 */
	private void startBusiness() {
		// The reader is driven off the UI thread. An exception thrown while starting the wait is
		// reported as E38 through the handler.
		new Thread(){
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
				}
			};
		}.start();
	}
	
	/**
	 * 开启动画后开始处理刷卡
	 */
	private void ldRequestCard() {
		// The reader is asked to accept either a magnetic or an IC card. The "12345" flag is
		// checked before the business type, so it wins when both apply. Flag mode and type 41 send
		// a twelve-zero amount to the reader instead of AppContext.amount.
		WaitCardType type = WaitCardType.MAGNETIC_IC_CARD;
		String title = getString(R.string.consume);
		
		if("12345".equals(getIntent().getStringExtra("flag"))){
			//如果flag的值为12345，则不控制金额大小
			AppContext.amount = "000000000000";
			title = getString(R.string.swip_card_for_cardno);
		}else if(currentBusinessType == 51) {
			title = getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType == 61) {
			title = getString(R.string.tool_sjcz_title);
		}else if(currentBusinessType == 31){
			title = getString(R.string.repeal_check);
		}else if(currentBusinessType == 41){
			AppContext.amount = "000000000000";
			title = getString(R.string.yecx_title);
		}else if(currentBusinessType==91){
			title = getString(R.string.lsy_title);
		}
		
		AppContext.mfapi.MfwaitingCard(type, AppContext.amount, title,  60 , new WaitingCardListener() {
			
			@Override //返回的是卡牌类型
			public void onWaitingCardSucc(CardType cardType) {
				// The enum name is kept in AppContext.cardType, and later steps compare it with
				// "MAGNETIC_CARD" and "IC_CARD". A null type is reported as E40.
				if(cardType!=null && cardType.name()!=null){
					AppContext.cardType = cardType.name();
					mCardType = cardType.name();
					getPanAndTrack2();
				}else{
					UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
							getString(R.string.error_call_dev, ":E40"));
				}
			}

			@Override
			public void onError(int errCode, String errMsg) {
				commonErrorProcess(errCode,
						getString(R.string.error_call_dev, ":E39#") + errCode);
			}

		});
	}
	
	/**
	 * 读出系统流水号和批次号
	 */
	private void readBatchNoSysNo(){
		// Reads user-data slot 0 from the reader. The first six characters become the batch number
		// and the next six the trace number, so the data must be at least twelve long. For
		// example, "000123000456" gives batch "000123" and trace "000456". On success the trace
		// number is written back by updateSysNoToPOS.
		new Thread(){
			public void run() {
				try {
					AppContext.mfapi.MfgetUserData(0, new GetUserDataListener(){

						@Override
						public void onError(int errCode, String errMsg) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + errCode);
						}

						@Override
						public void onGetUserDataSucc(String userData) {
							AppContext.batchNo = userData.substring(0, 6);
							AppContext.systemTrackingNumber = userData.substring(6, 12);
							updateSysNoToPOS();
						}
						
					}, 6000);
					
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
				}
			}
		}.start();
	}
	
	/**
	 * 将新的系统流水号写入设备
	 */
	private void updateSysNoToPOS(){
		new Thread(){
			public void run() {
				try {
					// The trace number is parsed, raised by one and reformatted, so "000456"
					// becomes 457 before MeTools formats it. It is written to slot 1. Only a
					// successful write leads to nextBusiness. A parse or call exception is
					// reported as E65.
					AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
					AppContext.mfapi.MfsetUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener(){

						@Override
						public void onError(int errCode, String errMsg) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + errCode);
						}

						@Override
						public void onSetUserDataSucc() {
							nextBusiness();
						}
						
					}, 6000);
					
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
				}
			}
		}.start();
	}
	
	/**
	 * 跳到业务处理流程
	 */
	private void nextBusiness(){
		// Picks the next activity from the business type. Type 92 also passes the card type and
		// its own type. Type 81 never gets here, and a type with no branch starts nothing. In
		// every case the animations are stopped and this screen finishes.
		if (currentBusinessType == 21) {
			startActivity(new Intent(this, MFTrading.class));
		}else if (currentBusinessType == 92) {
			Intent intent=new Intent(this, MFTrading.class);
			intent.putExtra("ICFlag", mCardType);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);
		}else if (currentBusinessType == 31) {
			startActivity(new Intent(this, MFUndoTrading.class));
		}else if(currentBusinessType == 41) {
			startActivity(new Intent(this, MFBalanceQuery.class));
		}else if (currentBusinessType == 51) {
			startActivity(new Intent(this, MFCCPBTrading.class));
		}else if (currentBusinessType == 61) {
			startActivity(new Intent(this, MFMRTrading.class));
		}else if(currentBusinessType == 71) {
			startActivity(new Intent(this, MFKcTrading.class));
		}else if(currentBusinessType == 91) {
			startActivity(new Intent(this, LsyMFTrading.class));
		}
		
		//停止所有动画
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}
	
	/**
	 * 获取卡号明文，DE2
	 */
	private void getPanAndTrack2(){
		// In flag mode the plain PAN is stored as creditCardNoField48, together with its masked
		// form, and the screen closes with no PIN step. Otherwise, a magnetic card starts its PAN
		// and track reads, and registCallback is then called without waiting for those callbacks.
		if("12345".equals(getIntent().getStringExtra("flag"))){
			//如果flag的值为12345，则调用getPanPlain接口获取卡号
			AppContext.mfapi.MfgetPANPlain(new GetPANListener() {
				
				@Override
				public void onGetPANSucc(String pan) {
					AppContext.creditCardNoField48 = pan;
					AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
					MeA.i("卡号==========="+AppContext.creditCardNoForShow);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					finish();
				}
				
				@Override
				public void onError(int errCode, String errMsg) {
					MeA.e("getPANPlain:"+errCode+",errMsg:"+errMsg);
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#")+errCode);
				}
			});
		}else{
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				getTrackData();
			}
			registCallback();
		}
	}

	/**
	 * 注册回调函数准备接收刷卡数据
	 */
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {
		// For a magnetic card, type 92 first sends the credit-card check, and other types go
		// straight to PIN entry. An IC card instead runs PBOC with every card interface allowed
		// and online processing forced.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if (currentBusinessType == 92) {
				checkCreditCard(AppContext.debitCardNoField2);
			} else {
				UIHelper.sendMsgToHandler(handler, INPUT_PIN);
			}
		} else if ("IC_CARD".equals(AppContext.cardType)){
			StartPBOCParam param = new StartPBOCParam();
			param.setAuthorizedAmount(AppContext.amount);
			param.setForbidContactCard(false);
			param.setForbidContactlessCard(false);
			param.setForbidMagicCard(false);
			param.setForceOnline(true);
			param.setOtherAmount("000000000000");
			 
			// Date and time come from one formatted timestamp: the first six characters become the
			// date (yyMMdd) and the last six the time (HHmmss), so the two always match.
			String sysDate=new SimpleDateFormat ("yyMMddHHmmss").format(new Date());
			param.setDate(sysDate.substring(0, 6));
			param.setTime(sysDate.substring(6, 12));
			
			// Type 31 uses transaction type byte 0x20, type 41 uses 0x30, and all other types use
			// 0x00.
			if(currentBusinessType == 31){
				param.setTransactionType((byte)0x20);
			}else if (currentBusinessType == 41){
				param.setTransactionType((byte)0x30);
			}else{
				param.setTransactionType((byte)0x00);
			}
			AppContext.mfapi.MfstartPBOC(param, new EMVProcessListener() {
				@Override
				public void onError(int errCode, String errMsg) {
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E42#")+errCode);
				}

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult result) {
					// Each 'd' in track 2 becomes '=', and the last character is dropped. The
					// expiry is the four characters after '=', and the PAN is everything before
					// it. For example, "123456d2512101F" gives "123456=2512101", with validity
					// "2512" and PAN "123456".
					String track2 = result.getTrack2().replace("d", "=");
					int track2Len = track2.length();
					track2 = track2.substring(0, track2Len-1);
					AppContext.track2Data = track2;
					int index=track2.indexOf("=");
					AppContext.validity=track2.substring(index+1, index+5);
					AppContext.panSerial = result.getPanSerial();
					AppContext.debitCardNoField2 = track2.substring(0,
							track2.indexOf("="));
					
					boolean canContinue = true;
					// For type 31, the last four digits of the new PAN must match those of the
					// card stored earlier in debitCardNoForShow. A mismatch shows an error and
					// cancels the flow. Both values need at least four characters.
					if(currentBusinessType == 31){
						//如果是撤销，则比较卡号后四位与之前刷的是否一致
						int temLen0 = AppContext.debitCardNoField2.length();
						String card1 = AppContext.debitCardNoField2.substring(temLen0-4, temLen0);
						int temLen1 = AppContext.debitCardNoForShow.length();
						String card2 = AppContext.debitCardNoForShow.substring(temLen1-4, temLen1);
						if(!card1.equals(card2)){
							MeTools.showToast(MFSwipAndPIN.this, getString(R.string.plz_swipe_err));
							MeTools.closeDialog();
							cancelOperate();//取消整个交易流程
							canContinue = false;
						}else{
							AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
						}
					}else{
						AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
					}
					
					if(canContinue){
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
					}
				}
			}, new PBOCStartListener() {
				
				@Override
				public void onError(int errCode, String errMsg) {
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E43#")+errCode);
				}

				@Override
				public void onPBOCStartSuccess(StartPBOCResult result) {
					// The IC card data is stored as hex in field55. Success of this start listener
					// is what moves on to the credit check or to PIN entry, while the EMV listener
					// above fills in the card and track data.
					AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());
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
	 * 获取pinblok
	 * @param pwd 密码
	 */
	private void getPinblock(String pwd){
		// The reader encrypts the typed PIN. On success the hex PIN block is stored, the PAN and
		// track reads run again, and PIN_SUCCESS is posted. On error the failure is only logged,
		// and no message is posted.
		AppContext.mfapi.MfgetEncPinblock(pwd, new GetEncPinblockListener() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				MeA.i("arg0 --> "+errCode+"  arg1 ---> "+errMsg);
			}

			@Override
			public void GetEncPinblockSucc(byte[] pinBlock) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinBlock);
				getTrackData();
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}
	
	/**
	 * 获取卡号和track2
	 */
	private void getTrackData() {
		// Always refreshes the plain PAN. Only a magnetic card also reads the encrypted tracks,
		// where each 'd' in track 2 becomes '='. A track read error clears track2Data and is
		// reported as E41.
		getPan();
		if("MAGNETIC_CARD".equals(AppContext.cardType)) {
			AppContext.mfapi.MfgetTrackDataCipher(new GetTrackDataCipherListener() {
				
				@Override
				public void onError(int errCode, String errMsg) {
					Log.i(errCode+ " --> "+errMsg);
					AppContext.track2Data = null;
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E41#")+errCode);
				}

				@Override
				public void onGetTrackDataCipherSucc(String track1, String track2,
													 String track3) {
					track2 = track2.replace("d", "=");
					AppContext.track2Data = track2;
				}
			});
		}
	}
	
	/**
	 * 获取银行卡号，DE2
	 */
	private void getPan() {
		// The callback overwrites debitCardNoField2 with the plain PAN. A failure clears it and
		// reports the error only for a magnetic card.
		AppContext.mfapi.MfgetPANPlain(new GetPANListener() {
			
			@Override
			public void onGetPANSucc(String pan) {
				AppContext.debitCardNoField2 = pan;
				MeA.i("getPANPlain succ");
			}
			
			@Override
			public void onError(int errCode, String errMsg) {
				MeA.i("errCode --> "+errCode+"  errDesc --> "+errMsg);
				if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// IC卡的卡号已由PBOC取得
					AppContext.debitCardNoField2 = null;
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#")+errCode);
				}
			}
		});
	}
	
	/**
	 * 切换到输入密码页面
	 */
	private void chgeEnterPIN() {
		// Runs on SWIP_SUCCESS. It swaps the prompt animation for the hand and shows the masked
		// card in the row each type uses: the second card row for 51, the extra-data row for 61,
		// and the main card row otherwise.
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(this.getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
        	TextView cardTitle1 = (TextView) findViewById(R.id.card_title);
        	cardTitle1.setVisibility(View.VISIBLE);
        	cardTitle1.setText(R.string.content_sub_title2);
        	TextView cardNumber1 = (TextView) findViewById(R.id.card_number);
        	cardNumber1.setVisibility(View.VISIBLE);
        	cardNumber1.setText(AppContext.debitCardNoForShow);
        }else if (currentBusinessType == 61) {
			TextView extDataTitle = (TextView) findViewById(R.id.ext_data_title);
			extDataTitle.setVisibility(View.VISIBLE);
			extDataTitle.setText(R.string.sjcz_bankcardno_title);
        	TextView extData = (TextView)findViewById(R.id.ext_data);
        	extData.setVisibility(View.VISIBLE);
        	extData.setText(AppContext.debitCardNoForShow);
		}else{
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}
	
	/**
	 * 在设备上输入密码
	 */
	private void enterPINforMagneticCard() {
		
		InputPinParameter para = new InputPinParameter();
		para.setCardNO(AppContext.debitCardNoField2);
		para.setTimeout(96L);
		para.setAmount(AppContext.amount);
		
		AppContext.mfapi.MfinputPin(para, new InputPinListener() {
			
			@Override
			public void onInputPinSucc(byte[] pinBlock) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinBlock);
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E44#")+errorCode);
			}
		});
	}
	
	/**
	 * 取消刷卡，跳到主页面
	 */
	private void cancelOperate() {
		// Resets the reader and, unless the intent's flags equal 12345, goes back to the screen
		// for the business type. This check uses Intent.getFlags(), not the "flag" string extra
		// used elsewhere. Type 61 opens nothing and type 91 closes the reader. Every path stops
		// the animations and finishes.
		MeTools.showToast(this, getString(R.string.user_cancle));
		MeTools.resetDevice(MeDevizeType.MF);
		//intent的flags为12345时不跳转页面
		if(12345 != getIntent().getFlags()){
			if (currentBusinessType == 31) {
				startActivity(new Intent(this,MeOrderScreen.class));
			} else if (currentBusinessType == 21) {
				// A VIP flag of "S" or "Y" returns to the VIP consume screen with its content. Any
				// other value returns to the plain consume screen.
				if(TextUtils.equals("S", AppContext.getVipFlag()) || 
						TextUtils.equals("Y", AppContext.getVipFlag())){
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				}else{
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			} else if (currentBusinessType == 92) {
				startActivity(new Intent(this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {
				AppContext.mEWhichPage=MeNaviPage.TOOL;
				startActivity(new Intent(this, MeUINavi.class));
			}else if(currentBusinessType == 61){
			}else if(currentBusinessType == 91){
				closeDevice();
			}
		}
		
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}
	
	@Override
	public void onClick(View view) {
		// The header back arrow cancels the whole flow, the same as the hardware back key.
		switch (view.getId()) {
		case R.id.main_head_back:
			cancelOperate();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		/******屏蔽音量键******/
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		
		// 对于返回键，取消当前操作
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Drops the handler and dialog references when the activity is destroyed.
		handler = null;
		pwdEnterDialog = null;

		super.onDestroy();
	}
	private void commonErrorProcess(int errorCode,String errorMsg){
		// Error codes fall into three groups. Codes 12 and 18 post nothing. Codes 3 and 36368 post
		// DEV_INTERACT_ERR with 555, which cancels with a timeout message. Every other code goes
		// to SWIP_FAILED with its text, where four codes cancel and the rest show a toast.
		if (errorCode == 12
				|| errorCode == 18) {
			//这两个错误码不做处理
			
		} else if (errorCode == 3 ||
				errorCode == 3
				|| errorCode == 36368) {
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
			
		} else {
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errorMsg);
		}
	}
	
	/**
	 * 关闭设备
	 */
	private void closeDevice(){
		// Closes the reader on a new thread. Both results are only logged, and nothing waits for
		// them.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {
					
					@Override
					public void onError(int errCode, String errMsg) {
						MeA.i("+++++++++++++++++onError");
					}
					
					@Override
					public void closeSucc() {
						MeA.i("+++++++++++++++++closeSucc");
					}
				});
			}
		}).start();
	}
	
	/**
	 * The PIN dialog currently on screen. Its button listeners read this field when clicked, so it
	 * must be assigned before show() runs.
	 */
	private Dialog pwdEnterDialog;
	private void enterPIN() {
		// Stops the animations and builds a non-cancelable dialog showing the amount, the masked
		// card and a PIN field. Its OK button posts the typed text as CREATE_PINBLOK, and its
		// Cancel button posts DEV_INTERACT_CANCLE.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View pwdEntereDialogView = inflater.inflate(
				R.layout.me_input_pwd_layout, null);
		
		TextView amountTitle = (TextView) pwdEntereDialogView
				.findViewById(R.id.amount_title32);
		
		TextView amountValue = (TextView) pwdEntereDialogView
				.findViewById(R.id.amount_value32);
		
		amountValue.setText(AppContext.amountForShow);
		
		TextView cardNumber1 = (TextView) pwdEntereDialogView
				.findViewById(R.id.card_number132);
		TextView cardTitle1 = (TextView) pwdEntereDialogView
				.findViewById(R.id.card_title132);
		cardNumber1.setText(MeTools
				.hideCardNo(AppContext.debitCardNoField2));
		
		final EditText pwd = (EditText) pwdEntereDialogView
				.findViewById(R.id.input_pwd_32);
		
		// Type 51 shows the credit card together with the paying card. In this file
		// debitCardNoForShow is set only on the IC path, so a magnetic card shows its masked
		// field-2 PAN instead.
		if (currentBusinessType == 51) {
        	cardTitle1.setText(R.string.ccpb_card_title);
        	cardNumber1.setText(AppContext.creditCardNoForShow);
        	
        	TextView cardTitle = (TextView) pwdEntereDialogView
    				.findViewById(R.id.card_title32);
    		cardTitle.setVisibility(View.VISIBLE);
    		cardTitle.setText(R.string.card_no_title);
    		TextView cardNumber = (TextView) pwdEntereDialogView
    				.findViewById(R.id.card_number32);
    		cardNumber.setVisibility(View.VISIBLE);
    		cardNumber.setText(AppContext.debitCardNoForShow);
			
    		if("MAGNETIC_CARD".equals(AppContext.cardType)){
    			cardNumber.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
    		}
		}else if (currentBusinessType == 61) {
        	TextView cardTitle = (TextView) pwdEntereDialogView
    				.findViewById(R.id.ext_data_title32);
        	cardTitle.setVisibility(View.GONE);
        	cardTitle.setText(R.string.sjcz_bankcardno_title);
        	TextView cardNumber = (TextView) pwdEntereDialogView
    				.findViewById(R.id.ext_data32);
        	cardNumber.setVisibility(View.GONE);
        	cardNumber.setText(AppContext.debitCardNoForShow);
		}
		
		String title = getString(R.string.consume);
		
		// Balance type 41 sets the shown amount to "0.00" and hides the amount rows. Type 91 shows
		// its own amount instead.
		if(currentBusinessType == 41) {
			title = getString(R.string.yecx_title);
			AppContext.amountForShow = "0.00";
			amountValue.setVisibility(View.GONE);
			amountTitle.setVisibility(View.GONE);
		}else if(currentBusinessType == 31){
			title = getString(R.string.repeal_check);
		}else if(currentBusinessType == 51){
			title = getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType == 61) {
			title = getString(R.string.tool_sjcz_title);
		}else if(currentBusinessType == 91) {
			title = getString(R.string.tool_lsy_title);
			amountValue.setText(AppContext.lsyAmountForShow);
		}
		
		TextView fastpayHead = (TextView) pwdEntereDialogView
				.findViewById(R.id.main_head_title);
		fastpayHead.setText(title);
		
		ImageView fastpayBackView = (ImageView) pwdEntereDialogView
				.findViewById(R.id.main_head_back);
		fastpayBackView.setVisibility(View.VISIBLE);
		fastpayBackView.setImageResource(R.drawable.app_icon_small);
		
		TextView updateAction = (TextView) pwdEntereDialogView
				.findViewById(R.id.main_head_right_text);
		updateAction.setVisibility(View.VISIBLE);
		
		updateAction.setText(this.getString(R.string.btn_cancel));
		updateAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
			}
		});

		Button btn = (Button) pwdEntereDialogView
				.findViewById(R.id.pwd_ok_btn_14);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty entry is allowed here. CREATE_PINBLOK turns it into an all-'F' block
				// without calling the reader.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
				if(pwdEnterDialog.isShowing()){
					pwdEnterDialog.dismiss();
				}
			}
		});
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(pwdEntereDialogView);
		// Back and outside taps are turned off, so only the OK and Cancel buttons close the
		// dialog.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}
	
	/**复合卡校验信用卡*/
	private void checkCreditCard(final String cardNo){
		
		// Posts the card number taken from AppContext.debitCardNoField2, with an empty date
		// string, to validCreditAndBank on a worker thread. A reply code of "00" posts
		// CHECK_SUCCESS, and any other code or any exception posts CHECK_FAILED. The three reply
		// fields are written before the message is posted, so the handler sees them.
		if(!isSending){
			isSending = true;
			new Thread(){
				
				@Override
				public void run() {
					String txDatestr = "";
					Map<String,String > field = new HashMap<String,String>();
					field.put("cardNo", AppContext.debitCardNoField2);
					MeA.i("cardNo------------------->checking");
					try {
						String response = Caller.doPost1(field, txDatestr, "Android", MeA.LEFU_CUSTOMERAPP + "validCreditAndBank");
						JSONObject jsonObj = new JSONObject(response);
						code = jsonObj.optString("code");
						resultCode = jsonObj.optString("resultCode");
						msg = jsonObj.optString("msg");
						
						if("00".equals(code)){
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);	
						}else{
							UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
						}
					}catch(Exception e){
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED,e);
					}
				}
			}.start();
		}
	}

}
