/*
 * Reads a bank card on a QPOS card reader and gets its PIN, then opens the next screen for the
 * chosen business type. onCreate fills the labels and runs ldRequestCard on a worker thread, which
 * starts a trade on the reader. MyQPOSServiceListener receives the reader's callbacks, stores card
 * number, track 2 data, PIN block, batch and trace in static AppContext fields, and posts message
 * codes to handler. handler does all UI work on the main thread, including the swipe and insert
 * animation loop and the on-screen PIN dialog. Once a PIN block exists, readBatchNoSysNo writes
 * batch and trace to the reader, and a successful onSetParamsResult ends in nextBusiness.
 */
package com.rennemex.kdbib.mobile.qpos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.http.facade.Caller;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 插卡和刷卡操作
 */
public class QPSwipAndPIN extends BasicActivity implements View.OnClickListener {

    private ImageView magneticCard;
    private ImageView icCard;
    private ImageView hand;
    private ImageView pos_icon;
    private Dialog pwdEnterDialog;
    private TextView cardNumber;
    private TextView pageTitle;
    /**
     * Guards checkCreditCard so only its first call starts a request; no shown code sets it back
     * to false, so the check runs at most once per activity instance.
     */
    private boolean isSending = false;
	/**
	 * Read from the intent extra "businessType" in setupView, defaulting to 21. Nearly every
	 * method branches on it: labels, device prompt text, PIN routing and the screen opened
	 * afterwards.
	 */
	private int currentBusinessType;
	private UIMoneyBean extra;
	/**
	 * Written by the checkCreditCard worker thread before it posts CHECK_SUCCESS, and read by
	 * handler when that message arrives. Inside handleMessage the name msg means the Message
	 * parameter, not this field.
	 */
	private String code,resultCode,msg;

	/**
	 * Serializable extra taken in setupView and passed on unchanged to QPCCPBTrading by
	 * nextBusiness when the type is 51; it stays null if the intent has none.
	 */
	private CreditInfoForUpLoad infoForUpload;

    private static String TAG="swing_err_qpos";
    /**
     * Records the last device request issued: GET_QPOSID before getQposId, GET_INIT before
     * doTrade, GET_BATCN_NO before readBatchNoSysNo.
     */
    enum  QPOS_STEP{
        QPOS_STEP_GET_INIT,
        QPOS_STEP_GET_QPOSID,
        QPOS_STEP_GET_BATCN_NO,
        QPOS_STEP_DO_TRADE
    }
    /**
     * Set in ldRequestCard just before the reader is asked for a card; enterPIN subtracts it to
     * report how long reading took.
     */
    private long startTime;
    /**
     * Message codes for handler, which dispatches on msg.what alone, so each value here and in the
     * other constants must differ from the rest.
     */
    private static  final int STOP_SWIP_INSERT_ANIM = 0X36;

    private static  final int STOP_ALL_ANIM = 0X156;
    private String totalTime;
    public QPOS_STEP  qpos_step=QPOS_STEP.QPOS_STEP_GET_INIT;
    private  String prefix="qpos";
    /**
     * Analytics text built once in onCreate. Each error report prepends its own text to it, so a
     * later error on the same screen also carries the earlier one's text.
     */
    private String uMengValue="";
    protected void onCreate(Bundle savedInstanceState) {
        // Layout is set first, then setupView runs before anything reads currentBusinessType,
        // because setupView is where that field is read from the intent.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);

        setupView();
        Tools.figureCount(QPSwipAndPIN.this,"load_trade_swip_card");
        // For type 61 or when the intent flags equal 12345, the START_SWIP message starts the
        // swipe and insert loop in handler, which alternates the two animations every DURATION ms.
        // Otherwise only the swipe animation runs, and -1 is Animation.INFINITE, so it loops until
        // cleared.
        if(currentBusinessType == 61){
        	  UIHelper.sendMsgToHandler(handler, START_SWIP);
        }else{
        if(12345 == getIntent().getFlags()){
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        }else{
            startSwip(-1);
        }}
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
        // Cleared so an expiry date from an earlier read cannot carry over; the MCR and ICC
        // callbacks set it again.
        AppContext.validity = null;
        // Runs the device request off the main thread; any exception there becomes a
        // DEV_INTERACT_ERR message with code E38, which cancels the screen.
        startBusiness();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Routes every reader callback to MyQPOSServiceListener. Registering on each resume puts
        // this screen's listener back on the shared AppContext.qpos after another screen has used
        // it.
        AppContext.qpos.initListener(initlistener);
    }

    private void setupView() {

        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        pos_icon=(ImageView)findViewById(R.id.pos_icon);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand= (ImageView) findViewById(R.id.hand);
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        TextView amTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        cardNumber.setVisibility(View.INVISIBLE);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        
        
    	// Optional; logged here and read only by nextBusiness for type 51.
    	infoForUpload= (CreditInfoForUpLoad) getIntent().getSerializableExtra("infoForUpload");
    	
    	 A.i("infoForUpload------" + infoForUpload);
        
        
		Intent intent = this.getIntent();
		// The type decides which labels show. Types 31, 21, 92 and 71 show an amount; 41 hides it;
		// 51 and 61 add card or phone rows; 81 takes a UIMoneyBean from the "bean" extra and shows
		// its amount and receiving card.
		currentBusinessType = intent.getIntExtra("businessType",
				21);

		if (currentBusinessType == 31) {
			smallTitle.setText(getString(R.string.repeal_));
			amTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21
				|| currentBusinessType == 92) {
			smallTitle.setText(getString(R.string.consume_));
			amTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) {
			smallTitle.setText(getString(R.string.balance_));
			amTitle.setVisibility(View.INVISIBLE);
			amTitle.setVisibility(View.GONE);
			
			findViewById(R.id.amount_value).setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// With flags 12345 the type 51 screen hides the amount block and shows a different
			// title; otherwise it shows the stored credit card number and both amounts.
			if(12345 == getIntent().getFlags()){
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
		}else{
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setVisibility(View.VISIBLE);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.ccpb_amount_value);
				tv.setVisibility(View.VISIBLE);
				tv.setText(AppContext.ccpbAmountForShow);
			}
		} else if (currentBusinessType == 61) {
			smallTitle.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			amTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
			
			TextView t = (TextView) findViewById(R.id.card_title);
			t.setVisibility(View.VISIBLE);
			t.setText(R.string.acturl_amount_title);
			TextView n = (TextView) findViewById(R.id.card_number);
			n.setVisibility(View.VISIBLE);
			n.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 71) {
			smallTitle.setText(getString(R.string.kc_account));
			amTitle.setText(getString(R.string.kc_kc_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 81) {
			// extra must be present for type 81, since its getAmount is called right after and
			// PIN_SUCCESS hands it to UIPayerActivity.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amTitle.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
			TextView account = (TextView) findViewById(R.id.card_kk_num);
			TextView bankNum = (TextView) findViewById(R.id.card_kk_num1);
			account.setVisibility(View.VISIBLE);
			bankNum.setVisibility(View.VISIBLE);
			bankNum.setText(extra.getReceiverBankCard());
		}

    }

    @SuppressLint("NewApi")
    private void startSwip(int i) {
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        pos_icon.setVisibility(View.VISIBLE);
        if("A19".equals(AppContext.getQposType())) {
            pos_icon.setBackgroundResource(R.drawable.qpos_a14);
        }else{
            pos_icon.setBackgroundResource(R.drawable.qpos_a14);
        }
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        ta.setDuration(DURATION);
        ta.setRepeatCount(i);
        ta.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(ta);
        hand.setVisibility(View.GONE);
    }

    private void startINPUT() {
        // Shows the insert prompt: the chip card image moves left by half the display width in
        // pixels, once, over DURATION ms, after the swipe image is cleared and hidden.
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        pos_icon.setVisibility(View.VISIBLE);
        if("A19".equals(AppContext.getQposType())) {
            pos_icon.setImageResource(R.drawable.qpos_a14);
        }
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        ta.setDuration(DURATION);
        ta.setRepeatCount(0);
        ta.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(ta);
    }

    private void changeToPWDAnim() {
        // Hides both card images and moves the hand image right by half and down by 0.4 of its own
        // size, looping until STOP_ALL_ANIM clears it.
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        pos_icon.setVisibility(View.VISIBLE);
        if("A19".equals(AppContext.getQposType())) {
            pos_icon.setImageResource(R.drawable.qpos_a14);
        }
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f);
        ta.setDuration(DURATION);
        ta.setRepeatCount(Animation.INFINITE);
        ta.setRepeatMode(Animation.RESTART);
        hand.startAnimation(ta);
    }

    /**
     * ldRequestCard talks to the reader, so it runs on a new thread. An exception is logged,
     * counted in analytics, and then reported through handler as device error E38.
     */
    private void startBusiness(){
        new Thread(){
            @Override
            public void run() {
                try{
                    ldRequestCard();
                }catch(Exception e){
                    e.printStackTrace();
                    uMengValue=prefix+"获得卡类型异常"+uMengValue;
                    Tools.dataCount(QPSwipAndPIN.this,AppContext.event_get_cart_type_exc_id,TAG,uMengValue);
                    Tools.dataCount(QPSwipAndPIN.this,AppContext.event_swing_err_id,TAG,uMengValue);
                    Tools.dataCount(QPSwipAndPIN.this, Tools.getUmengAppVersion(QPSwipAndPIN.this),AppContext.event_get_cart_type_exc_id,uMengValue);

                    Tools.figureCount(QPSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id,AppContext.event_machines_a19_id);
                    Tools.figureCount(QPSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_a19_id,AppContext.event_get_card_type_exc_id);
                    Tools.figureCount(QPSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(QPSwipAndPIN.this),AppContext.event_get_card_type_exc_id);
                    UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,QPSwipAndPIN.this.getString(R.string.error_call_dev,":E38"));
                }
            }
        }.start();
    }

    /**
     * Picks the request by state. Without a stored keypad flag it first asks for the device ID,
     * and onQposIdResult calls back in here. With flags 12345 it only asks for the card number.
     * Otherwise it resets the reader, sets the trade mode and DES key from AppContext.getTck, then
     * starts a trade with 30 as its argument.
     */
    private void ldRequestCard() {
        A.e("开始刷卡操作");
        String deviceMsg=getString(R.string.consume);
        if(12345 == getIntent().getFlags()){
            // Twelve zeros is the amount shape onRequestSetAmount expects; it strips the leading
            // zeros before sending.
            AppContext.amount = "000000000000";
            deviceMsg=getString(R.string.swip_card_for_cardno);
        }else{
            if(currentBusinessType == 51){
                deviceMsg=getString(R.string.tool_xykhk_title);
            }else if(currentBusinessType == 61){
                deviceMsg=getString(R.string.tool_sjcz_title);
            }else if(currentBusinessType == 31){
                deviceMsg=getString(R.string.repeal_check);
            }else if(currentBusinessType == 41){
                AppContext.amount = "000000000000";
                deviceMsg=getString(R.string.yecx_title);
            }
        }
        startTime = System.currentTimeMillis();
        // A null or empty flag means the device ID has not been read yet. onQposIdResult fills the
        // flag and calls this method again, or ends with an error if the flag is still empty.
        if(AppContext.qposisKeyboard == null||"".equals(AppContext.qposisKeyboard)){
            qpos_step=QPOS_STEP.QPOS_STEP_GET_QPOSID;
            AppContext.qpos.getQposId();
        }else{
            if(12345 == getIntent().getFlags()){
                getPanAndTrack2();
            }else{
                if(currentBusinessType ==41){
                    // Type 41 clears the amount, so onRequestSetAmount sends an INQUIRY with no
                    // amount instead of GOODS.
                    AppContext.amount="";
                    AppContext.qpos.resetPosStatus();
                    AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
                    String ksn = AppContext.getTck();
                    qpos_step=QPOS_STEP.QPOS_STEP_GET_INIT;
                    AppContext.qpos.setDesKey(ksn);
                    AppContext.qpos.doTrade(30);
                }else{
                    AppContext.qpos.resetPosStatus();
                    AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
                    String ksn = AppContext.getTck();
                    qpos_step=QPOS_STEP.QPOS_STEP_GET_INIT;
                    AppContext.qpos.setDesKey(ksn);
                    AppContext.qpos.doTrade(30);
                }
            }

        }


    }



        /**
         * Posts the card number to the validCreditAndBank endpoint on a worker thread. A "00" code
         * posts CHECK_SUCCESS and the handler then routes on resultCode; any other code, or an
         * exception from the call or the JSON parsing, posts CHECK_FAILED, which shows a notice
         * and finishes.
         */
        private void checkCreditCard(final String cardNo){

        if(!isSending){
            isSending = true;
            new Thread(){
                @Override
                public void run() {
                    String content = "";
                    Map<String, String> map = new HashMap<String, String>();
                    // The request sends AppContext.debitCardNoField2, which the MCR or ICC
                    // callback has set just before calling this method.
                    map.put("cardNo", AppContext.debitCardNoField2);
                    A.i("cardNo------------------->" + Tools.hideCardNo(AppContext.debitCardNoField2));
                    try {
                        content = Caller.doPost1(map, "",
                                "Android", A.LEFU_CUSTOMERAPP + "validCreditAndBank");
                        JSONObject jsonObj = new JSONObject(content);
                        code = jsonObj.optString("code");
                        resultCode = jsonObj.optString("resultCode");
                        msg = jsonObj.optString("msg");

                        if("00".equals(code)){
                            UIHelper.sendMsgToHandler(handler,
                                    CHECK_SUCCESS);
                        }else{
                            UIHelper.sendMsgToHandler(handler,
                                    CHECK_FAILED);
                        }

                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler,
                                CHECK_FAILED,e);

                    }
                }
            }.start();
        }


    }

    /**
     * A single listener instance, registered again on every onResume.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

        /**
         * Runs after a PIN block is ready. It adds one to the stored trace number, writes batch
         * and trace back into AppContext, and sends batch + trace + "000" to the reader as
         * merchant ID data. Example: batch "000001" with trace "000041" gives trace 42 after
         * formatting, then the data string "000001" + trace + "000".
         */
        private void readBatchNoSysNo(){

            new Thread(){
                @Override
                public void run() {
                    // parseInt needs a decimal string. onQposIdResult sets it to six digits,
                    // either from the merchant ID or "000000".
                    AppContext.systemTrackingNumber=Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
                    String batch=AppContext.batchNo;
                    String trace = AppContext.systemTrackingNumber;
                    String data=batch+trace+"000";
                    String data2=QPOSUtil.byteArray2Hex(data.getBytes());
                    AppContext.qpos.setMerchantID(data2,5);
                }
            }.start();
        }



    /**
     * Opens the follow-up screen for types 21, 92, 41 and 51; type 92 also passes the card type
     * ("IC_CARD" or "MAGNETIC_CARD") as ICFlag. Every other type only stops the animations and
     * finishes. It is called on a worker thread from onSetParamsResult.
     */
    private  void nextBusiness(){
        if(currentBusinessType==21){
            startActivity(new Intent(this,QPTrading.class));
        }else if(currentBusinessType==92){
            Intent intent=new Intent(this,QPTrading.class);
            intent.putExtra("ICFlag",mCardType);
            intent.putExtra("currentBusinessType",92);
            startActivity(intent);
        }else if(currentBusinessType==41){
            startActivity(new Intent(this,QPBalanceQuery.class));
        }else if(currentBusinessType==51){
            Intent intent = new Intent(this, QPCCPBTrading.class);
			if (infoForUpload != null) {
				intent.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(intent);
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();

    }

    /**
     * 请求设备读取卡号
     */
    private void getPanAndTrack2(){

        // The reader receives the current local time as 14 digits, year through seconds;
        // onGetCardNoResult then receives the card number.
        String qstime=new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());

        AppContext.qpos.getIccCardNo(qstime);


    }
    /**
     * Stops the swipe and insert loop, switches to the PIN title and shows the card number in a
     * place that depends on the type: the card rows for 51, the extra data row for 61, and
     * cardNumber for the rest.
     */
    private void chgeEnterPIN() {
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));

        if(currentBusinessType == 51){
        	TextView txt4 = (TextView) findViewById(R.id.card_title);
        	txt4.setVisibility(View.VISIBLE);
        	txt4.setText(R.string.content_sub_title2);      	
			TextView txt5 = (TextView) findViewById(R.id.card_number);
			txt5.setVisibility(View.VISIBLE);
			
        	txt5.setText(AppContext.debitCardNoForShow);
        }else if(currentBusinessType == 61){
        	TextView txt4 = (TextView) findViewById(R.id.ext_data_title);
        	txt4.setVisibility(View.VISIBLE);
        	txt4.setText(R.string.sjcz_bankcardno_title);      	
			TextView txt5 = (TextView) findViewById(R.id.ext_data);
			txt5.setVisibility(View.VISIBLE);
			txt5.setText(AppContext.debitCardNoForShow);
        }else{
        	cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    /**
     * Shows the user-cancelled notice. Unless the flags equal 12345, it then opens the entry
     * screen for type 21, 92 or 41; other types just close. Animations are stopped before finish
     * so no queued START_SWIP or START_INSERT runs afterwards.
     */
    private void cancelOperate(){
        Tools.showNotify(this, getString(R.string.user_cancle));
        if(12345 != this.getIntent().getFlags()){
            if(currentBusinessType==21){
                startActivity(new Intent(this,ConsumeScreen.class));
            }else if(currentBusinessType==92){
                startActivity(new Intent(this,UIRzSwipCardOne.class));
            }else if(currentBusinessType==41){
            	AppContext.whichPage = NaviPage.MAIN;
                startActivity(new Intent(this,UINavi.class));
            }
        }

        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * Message codes: the reader callbacks post them from their own threads, and handler acts on
     * them on the main thread.
     */
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int PIN_SUCCESS = 0xC8;
    private static final int PIN_FAILED = -0xC8;
    private static final int DEV_INTERACT_ERR=0X908;
    private static final int START_SWIP = 0x4D2;
    private static final int START_INSERT = 0X10E1;
    private static  final int CHECK_FAILED = 0X2;
    private static  final int CHECK_SUCCESS = 0X3;

    private static  final int CREATE_PIN = 0XEA;
    private static  final int PWDANIMOTION_OPEN = 0X123;

    /**
     * Length of one animation pass in ms, and also the delay between the alternating swipe and
     * insert prompts.
     */
    private static final int DURATION = 2000;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
            default:
                break;
        }
    }

    private void closeDevice(){
        // disconnectBT runs on its own thread so the Bluetooth call stays off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppContext.qpos.disconnectBT();
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing; Back goes through cancelOperate, so leaving the
        // screen always returns to the type's entry screen.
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
        // Drops queued messages before handler is nulled, so the self-rescheduling START_SWIP and
        // START_INSERT loop stops and no queued UI work reaches a destroyed activity. The null
        // checks inside handleMessage rely on this field being null after destroy.
        if(handler != null){
            handler.removeMessages(SWIP_SUCCESS);
            handler.removeMessages(SWIP_FAILED);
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
        handler = null;
        super.onDestroy();
    }

    /**
     * Maps reader error codes: 0x0C and 0x12 are ignored; 0x03 and 36368 send DEV_INTERACT_ERR
     * with 555, which handler shows as an operator timeout and then cancels; any other code goes
     * to SWIP_FAILED with the code and text.
     */
    private void commonErrorProcess(int errCode,String errMessage){
        switch(errCode){
            case 0x0C:
            case 0X12:
                break;
            case 0X03:
            case 36368:
                UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,555);

                break;
            default://处理未知错误
                UIHelper.sendMsgToHandler(handler,SWIP_FAILED,errCode,errMessage);
                break;
        }
    }


    /**
     * Builds a modal PIN dialog that Back and outside taps cannot close, so it only closes through
     * its two buttons. OK posts CREATE_PIN with the typed text, which can be empty, and createPIN
     * then builds the block. Cancel returns to the entry screen and resets the reader.
     */
    private void enterPIN() {

        UIHelper.sendMsgToHandler(handler,STOP_ALL_ANIM);
        View layout = ((LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.input_pwd_layout, null);
        TextView amount_title = (TextView) layout.findViewById(R.id.amount_title32);
        TextView amount_value = (TextView) layout.findViewById(R.id.amount_value32);
        // The amount is set before the type 41 branch below hides it and overwrites amountForShow
        // with "0.00".
        amount_value.setText(AppContext.amountForShow);

        ((TextView) layout.findViewById(R.id.card_number132)).setText(Tools.hideCardNo(AppContext.debitCardNoField2));
        final EditText pwd = (EditText) layout.findViewById(R.id.input_pwd_32);

        
        if(currentBusinessType == 51){
            TextView txt4 = (TextView) layout.findViewById(R.id.card_title32);
            txt4.setVisibility(View.VISIBLE);
            txt4.setText(R.string.content_sub_title1);
            TextView txt5 = (TextView) layout.findViewById(R.id.card_number32);
            txt5.setVisibility(View.VISIBLE);
            txt5.setText(AppContext.creditCardNoForShow);
        }else if(currentBusinessType == 61){
        	TextView txt4 = (TextView) layout.findViewById(R.id.ext_data_title32);
        	txt4.setVisibility(View.VISIBLE);
        	txt4.setText(R.string.sjcz_bankcardno_title);      	
			TextView txt5 = (TextView) layout.findViewById(R.id.ext_data32);
			txt5.setVisibility(View.VISIBLE);
			txt5.setText(AppContext.debitCardNoForShow);
        }
        
        String headTitle = getString(R.string.consume);
        if(currentBusinessType ==  41){
            headTitle = getString(R.string.yecx_title);
            amount_value.setVisibility(View.GONE);
            amount_title.setVisibility(View.GONE);
            AppContext.amountForShow = "0.00";
        }else if(currentBusinessType ==  31){
            headTitle = getString(R.string.repeal_check);
        }else if(currentBusinessType ==  51){
            headTitle = getString(R.string.tool_xykhk_title);
        }else if(currentBusinessType ==  61){
            headTitle = getString(R.string.tool_sjcz_title);
        }
        ((TextView) layout.findViewById(R.id.main_head_title)).setText(headTitle);

        ImageView mainBack = ((ImageView) layout.findViewById(R.id.main_head_back));
        mainBack.setVisibility(View.VISIBLE);
        mainBack.setImageResource(R.drawable.app_icon_small);

        TextView cancelBtn = ((TextView) layout.findViewById(R.id.main_head_right_text));
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setText(getString(R.string.btn_cancel));
        cancelBtn.setTextColor(Color.BLACK);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelOperate();
                // cancelOperate has already called finish, but the reader reset and dismiss still
                // run because finish only schedules the close.
                AppContext.qpos.resetPosStatus();
                pwdEnterDialog.dismiss();
            }
        });

        Button ok = ((Button) layout.findViewById(R.id.pwd_ok_btn_14));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 UIHelper.sendMsgToHandler(handler,CREATE_PIN,pwd.getText().toString());
                pwdEnterDialog.dismiss();
            }
        });
        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(layout);
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
        Tools.figureCount(QPSwipAndPIN.this,"load_trade_input_password");
        // Seconds from the start of the card request to this dialog; for example 4500 ms gives 4.5
        // before Tools.df formats it, and the value is sent to analytics.
        totalTime = Tools.df.format((System.currentTimeMillis()-startTime)/1000.0);
        Tools.dataCount(QPSwipAndPIN.this,"time_read_card_count3","A19_swing_card_time",totalTime);
    }
    protected static final int SWIP_FAILED_TX = 0x9E;
    protected static final int INPUT_PIN = 0x9C;
    private String mCardType ="";
    /**
     * Callbacks from the reader. Most of them only store results in AppContext and post a message
     * code, leaving UI work to handler; empty methods are callbacks this screen ignores.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

        @Override
        public void onError(QPOSService.Error errorState) {
            A.i("失败的处理onError: "+errorState);

            // A command timeout is counted in analytics and sent as DEV_INTERACT_ERR, which
            // cancels the screen. A link TIMEOUT goes to SWIP_FAILED_TX, which also cancels but
            // shows its text after the cancel notice. Every other error state is only logged.
            if(errorState == QPOSService.Error.CMD_TIMEOUT){
                uMengValue=prefix+"刷卡超时,请重新刷卡 "+uMengValue;
                Tools.dataCount(QPSwipAndPIN.this,AppContext.event_get_cart_type_err_id,TAG,uMengValue);
                Tools.dataCount(QPSwipAndPIN.this,AppContext.event_swing_err_id,TAG,uMengValue);
                Tools.dataCount(QPSwipAndPIN.this, Tools.getUmengAppVersion(QPSwipAndPIN.this),AppContext.event_get_cart_type_err_id,uMengValue);

                Tools.figureCount(QPSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_swip_card_error_id,AppContext.event_machines_a19_id);
                Tools.figureCount(QPSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_a19_id,AppContext.event_swip_card_error_id);
                Tools.figureCount(QPSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(QPSwipAndPIN.this),AppContext.event_swip_card_error_id);

                UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,"刷卡超时,请重新刷卡！");

            }else if(errorState == QPOSService.Error.TIMEOUT){
                UIHelper.sendMsgToHandler(handler,SWIP_FAILED_TX,"当前通讯失败,请检查设备是否连接成功！");
            }

        }

        @Override
        public void onRequestFinalConfirm() {//EMV相关
            //开始处理FinalConfirm
            AppContext.qpos.finalConfirm(true);

        }

        @Override
        public void onRequestNoQposDetected() {
            //没有检测到qpos

        }

        @Override
        public void onRequestQposConnected() {
        }

        @Override
        public void onRequestQposDisconnected() {

        }


        @Override
        public void onSetParamsResult(boolean result, Hashtable<String, Object> paramters) {
            // On success the follow-up screen opens on a new thread through nextBusiness. On
            // failure it records analytics and reports device error E65, which cancels the screen.
            if(result){
                new Thread(){
                    @Override
                    public void run() {
                        nextBusiness();
                    }
                }.start();
            }else {
                Tools.figureCount(QPSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id,AppContext.event_machines_a19_id);
                Tools.figureCount(QPSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_a19_id,AppContext.event_get_card_type_exc_id);
                Tools.figureCount(QPSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(QPSwipAndPIN.this),AppContext.event_get_card_type_exc_id);
                UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,QPSwipAndPIN.this.getString(R.string.error_call_dev,":E65"));
            }

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            // Stores the keypad flag, which later decides whether the PIN comes from the reader or
            // from the dialog. A non-empty merchantId must hold at least 12 characters: for
            // "123456000789", batch becomes "123456" and trace "000789". An empty one resets both
            // to "000000".
            AppContext.qposisKeyboard=posIdTable.get("isKeyboard");
            String merchantId=posIdTable.get("merchantId");
            if(merchantId ==null||"".equals(merchantId)){
                AppContext.batchNo = "000000";
                AppContext.systemTrackingNumber = "000000";
            }else{
                AppContext.batchNo = merchantId.substring(0, 6);
                AppContext.systemTrackingNumber = merchantId.substring(6, 12);
            }
            // An empty keypad flag ends the read with a device error, since ldRequestCard would
            // only query the device ID again.
            if(AppContext.qposisKeyboard == null||"".equals(AppContext.qposisKeyboard)){
                UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,getString(R.string.swip_result_wrong));
                return;
            }
            // The ID is now known, so the card request is restarted on a worker thread, with the
            // same E38 handling as startBusiness.
            new Thread(){
                @Override
                public void run() {
                    try{
                        ldRequestCard();
                    }catch(Exception e){
                        e.printStackTrace();
                        Tools.figureCount(QPSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id,AppContext.event_machines_a19_id);
                        Tools.figureCount(QPSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_a19_id,AppContext.event_get_card_type_exc_id);
                        Tools.figureCount(QPSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(QPSwipAndPIN.this),AppContext.event_get_card_type_exc_id);

                        UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,QPSwipAndPIN.this.getString(R.string.error_call_dev,":E38"));
                    }
                }
            }.start();

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
            A.e("开始插卡操作");
            // Shows a progress dialog; handleMessage closes it at the start of every message, and
            // the NOT_ICC branch closes it directly.
            Tools.showDialog(QPSwipAndPIN.this);
            A.i("onDoTradeResult: result: "+result);
            // NONE retries the whole card request. ICC hands off to the EMV flow, whose data
            // arrives in onRequestOnlineProcess. MCR reads the track data from this callback.
            // BAD_SWIPE reports a failed swipe.
            if(result == QPOSService.DoTradeResult.NONE){
                Tools.showNotify(QPSwipAndPIN.this, "请尝试重新刷卡");
                ldRequestCard();
            }else if(result == QPOSService.DoTradeResult.ICC){
                AppContext.cardType = "IC_CARD";
                mCardType="IC_CARD";
                AppContext.qpos.doEmvApp(QPOSService.EmvOption.START);
                Tools.dataCount(QPSwipAndPIN.this,"success_rate", "read_suc", "芯片卡");


            }else if(result == QPOSService.DoTradeResult.NOT_ICC){
                Tools.showNotify(QPSwipAndPIN.this, "当前芯片卡失效或已损坏！");
                Tools.closeDialog();
            }else if(result == QPOSService.DoTradeResult.MCR){
                Tools.dataCount(QPSwipAndPIN.this,"success_rate", "read_suc", "磁条卡");
                AppContext.cardType = "MAGNETIC_CARD";
                mCardType="MAGNETIC_CARD";
                String tracktwo=decodeData.get("encTrack2");
                // A missing PIN block becomes 16 Fs, the same value createPIN uses when the dialog
                // is left empty.
                AppContext.pinBlock = decodeData.get("pinBlock");
                if(AppContext.pinBlock == null || "".equals(AppContext.pinBlock)){
                    AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                }
                // The PAN is everything before the first "D" separator of track 2; a track with no
                // "D" makes indexOf return -1 and substring throw.
                AppContext.debitCardNoField2 = tracktwo.substring(0, tracktwo.indexOf("D"));
                // The cut index comes from the original string, which is safe because toUpperCase
                // keeps the length here. Everything from the first F pad onward is dropped (with no
                // pad the whole track is kept), and the D separator becomes "=". Example:
                // "6222...1234D2512...F" becomes "6222...1234=2512...".
                int padIndex = tracktwo.indexOf("F");
                AppContext.track2Data = tracktwo.toUpperCase().substring(0,padIndex < 0 ? tracktwo.length() : padIndex).replaceAll("D","=");
                AppContext.validity =decodeData.get("expiryDate");
                // For type 31 the swiped card must end in the same four digits as the card shown
                // earlier. For example, a swiped PAN ending "1234" against a masked "6222****1234"
                // passes; any mismatch shows a notice and cancels.
                if(currentBusinessType == 31){
                    int len = AppContext.debitCardNoField2.length();
                    //验证后4位卡号是否一致
                    String last4 = AppContext.debitCardNoField2.substring(len - 4,len);
                    String last4for = AppContext.debitCardNoForShow.substring(AppContext.debitCardNoForShow.length() - 4,AppContext.debitCardNoForShow.length());
                    if(!last4.equals(last4for)){
                        Tools.showNotify(QPSwipAndPIN.this, getString(R.string.plz_swipe_err));
                        Tools.closeDialog();
                        cancelOperate();
                        return;
                    }
                    AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                }else{
                    AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                }


                // With a keypad reader the PIN block already came from the device, so PIN_SUCCESS
                // follows directly; otherwise INPUT_PIN opens the dialog. Type 92 first runs
                // checkCreditCard, whose handler cases make the same keypad choice.
                if("true".equals(AppContext.qposisKeyboard))
                {
                    if(currentBusinessType == 92){
                        checkCreditCard(AppContext.debitCardNoField2);
                    }else {
                        UIHelper.sendMsgToHandler(handler,PIN_SUCCESS);
                    }
                }else {
                    if(currentBusinessType == 92){
                        checkCreditCard(AppContext.debitCardNoField2);
                    }else {
                        UIHelper.sendMsgToHandler(handler,INPUT_PIN);
                    }

                }

            }else  if(result == QPOSService.DoTradeResult.BAD_SWIPE){
                UIHelper.sendMsgToHandler(handler,SWIP_FAILED,"刷卡失败，请尝试重新刷卡");

            }
        }


        @Override
        public void onEmvICCExceptionData(String tlv) {

        }

        @Override
        public void onGetInputAmountResult(boolean result, String amount) {
        }

        @Override
        public void onGetPosComm(int mod, String amount, String posid) {
        }

        @Override
        public void onCbcMacResult(String result) {


        }

        @Override
        public void onGetCardNoResult(String cardNo) {//获取卡号
            // Result of the card-number-only request made under flags 12345. The full and masked
            // numbers are left in AppContext for the next screen, and the activity closes without
            // a PIN.
            AppContext.creditCardNoField48 = cardNo;
            A.e("信用卡号---"+Tools.hideCardNo(cardNo));
            AppContext.creditCardNoForShow= Tools.hideCardNo(AppContext.creditCardNoField48);
            UIHelper.sendMsgToHandler(handler,STOP_ALL_ANIM);
            finish();
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult resp) {

            A.i("transactionResult----"+resp);
            // Only a cancel is acted on: PIN_FAILED with 36369 makes handler call cancelOperate.
            // Other results are only logged.
            if (resp== QPOSService.TransactionResult.CANCEL) {//用户取消交易
                UIHelper.sendMsgToHandler(handler,PIN_FAILED,36369);
            }
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            // Decodes the EMV TLV into fields; the PAN and track 2 are taken from encTrack2 the
            // same way as in the MCR branch, and the ICC data goes to field55 for the next screen.
            Hashtable<String, String> decodeData = AppContext.qpos.anlysEmvIccData(tlv);
            AppContext.cardType = "IC_CARD";
            mCardType="IC_CARD";
            String tracktwo=decodeData.get("encTrack2");
            AppContext.pinBlock = decodeData.get("pinBlock");
            AppContext.field55 = decodeData.get("iccdata");
            AppContext.debitCardNoField2 = tracktwo.substring(0, tracktwo.indexOf("D"));
            int padIndex = tracktwo.indexOf("F");
            AppContext.track2Data = tracktwo.toUpperCase().substring(0,padIndex < 0 ? tracktwo.length() : padIndex).replaceAll("D","=");
            // Keeps the first four characters of the application expiry date, e.g. "251231"
            // becomes "2512". The key must be present or substring throws.
            AppContext.validity =decodeData.get("iccCardAppexpiryDate").substring(0,4);
            AppContext.panSerial = decodeData.get("cardSquNo");
            // The same last-four-digit check and keypad or dialog routing as the magnetic stripe
            // branch, applied to chip data.
            if(currentBusinessType == 31){
                    int len = AppContext.debitCardNoField2.length();
                    //验证后4位卡号是否一致
                    String last4 = AppContext.debitCardNoField2.substring(len - 4,len);
                    String last4for = AppContext.debitCardNoForShow.substring(AppContext.debitCardNoForShow.length() - 4,AppContext.debitCardNoForShow.length());
                    if(!last4.equals(last4for)){
                        Tools.showNotify(QPSwipAndPIN.this, getString(R.string.plz_swipe_err));
                        Tools.closeDialog();
                        cancelOperate();
                        return;
                    }else{
                        AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                    }
            }else{
                AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
            }
            if("true".equals(AppContext.qposisKeyboard))
            {
                if(currentBusinessType == 92){
                    checkCreditCard(AppContext.debitCardNoField2);
                }else {
                    UIHelper.sendMsgToHandler(handler,PIN_SUCCESS);
                }
            }else {
                if(currentBusinessType == 92){
                    checkCreditCard(AppContext.debitCardNoField2);
                }else {
                    UIHelper.sendMsgToHandler(handler,INPUT_PIN);
                }
            }
        }

        @Override
        public void onRequestSetAmount() {
            // An empty amount is sent as an INQUIRY. Otherwise leading zeros are stripped and it
            // goes as GOODS, e.g. "000000001000" becomes "1000". The empty check runs before
            // stripping, so twelve zeros become "" but still go as GOODS. The currency code string
            // is "156" in both calls.
            String amount=AppContext.amount;
            if(amount ==null||"".equals(amount)){
                AppContext.qpos.setAmount("", "", "156", QPOSService.TransactionType.INQUIRY);
            }else{
                String replacePre0String="^(0+)";
                amount=amount.replaceAll(replacePre0String,"");
                AppContext.qpos.setAmount(amount, "", "156", QPOSService.TransactionType.GOODS);
            }

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Always picks the first application in the list.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestSetPin() {
            // Answers the reader's PIN request with a fixed string.
            AppContext.qpos.sendPin("000000");

        }

        @Override
        public void onRequestWaitingUser() {
            A.i("onRequestWaitingUser");
        }

        @Override
        public void onRequestTime() {
            // Same 14-digit local time format as getPanAndTrack2.
            String time=new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(time);

        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {

            // When the reader reports PIN entry, the title changes and the hand animation starts;
            // a magnetic-to-chip prompt only shows a notice.
            if(displayMsg == QPOSService.Display.INPUT_PIN_ING){

                UIHelper.sendMsgToHandler(handler,PWDANIMOTION_OPEN);

            }else if(displayMsg== QPOSService.Display.MAG_TO_ICC_TRADE){
                Tools.showNotify(QPSwipAndPIN.this,"请插入芯片卡！");
            }

        }


        @Override
        public void onPinKey_TDES_Result(String  pinBlock) {
            // Receives the block that createPIN sent to pinKey_TDES_ALL, stores it in AppContext,
            // and continues as if the PIN came from the keypad.
            AppContext.pinBlock = pinBlock;
            UIHelper.sendMsgToHandler(handler,PIN_SUCCESS);
        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean result, Hashtable<String, String> dataTable) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {

        }

        @Override
        public void onRequestSignatureResult(byte[] signature) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean isSuccess, String atr, String cardNo, int atrLen) {

        }

        @Override
        public void onReadBusinessCardResult(boolean canceled, String data) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean canceled) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onConfirmAmountResult(boolean result) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean resutl) {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean isSuccess) {

        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> batchAPDUResult) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String atr,
                                             String cardNo, int atrLen) {

        }

        @Override
        public void onRequestBatchData(String tlv) {

        }

        @Override
        public void onRequestIsServerConnected() {
            // Always reports the server as connected.
            AppContext.qpos.isServerConnected(true);

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> result) {
            
        }

		@Override
		public void onRequestTransactionLog(String tlv) {
			
		}
		
    }

    @SuppressWarnings("deprecation")
    private Handler handler = new android.os.Handler() {
        public void handleMessage(android.os.Message msg) {
            Tools.closeDialog();
            switch (msg.what) {
                // The swipe and insert cases end in cancelOperate, a notice, or both. SWIP_FAILED
                // cancels only for arg1 36369, 36370, 0x15 or 36352, and otherwise stays on screen
                // with the text.
                case SWIP_SUCCESS://刷卡成功
                    chgeEnterPIN();
                    break;
                case SWIP_FAILED_TX:
                    String arg = msg.obj == null ? "" : (String)msg.obj;
                    cancelOperate();
                    Tools.showNotify(QPSwipAndPIN.this,arg);
                    break;
                case DEV_INTERACT_ERR:
                    // arg1 555 comes from commonErrorProcess and shows the operator-timeout text.
                    // Any other sender passes its own text in obj. Both end in cancelOperate.
                    if(msg.arg1 == 555){
                        Tools.showNotify(QPSwipAndPIN.this, getString(R.string.error_operator_timeout,getString(R.string.error_cancel_trade_tips)));
                    }else{
                        String textmsg = msg.obj == null ? "" : (String)msg.obj;
                        Tools.showNotify(QPSwipAndPIN.this, textmsg);
                    }
                    cancelOperate();
                    break;
                case SWIP_FAILED://刷卡失败
                    String errorMsg = msg.obj == null ? "" : (String)msg.obj;
                    if(msg.arg1 == 36369||msg.arg1 == 36370||msg.arg1 == 0x15||msg.arg1 == 36352){
                        cancelOperate();
                    }else{
                        Tools.showNotify(QPSwipAndPIN.this, errorMsg);
                    }
                    break;
                // arg1 36369 cancels. Anything else shows the code and closes without opening
                // another screen.
                case PIN_FAILED://密码输入失败

                    String errMsg = msg.obj == null ? "" : (String)msg.obj;
                    if(msg.arg1 == 36369){
                        cancelOperate();
                    }else{
                        Tools.showNotify(QPSwipAndPIN.this, "input pin error:" + msg.arg1 + errMsg);
                        finish();
                    }
                    break;
                // Only reached when the server code was "00". resultCode "00" continues to PIN
                // entry, while "01" and "02" show their notices and close. Any other value leaves
                // the screen as it is.
                case CHECK_SUCCESS:
                    if("00".equals(resultCode)){
                        if("true".equals(AppContext.qposisKeyboard))
                        {
                            UIHelper.sendMsgToHandler(handler,PIN_SUCCESS);
                        }else {
                            enterPIN();
                        }
                    }else if("01".equals(resultCode)){
                        Tools.showNotify(QPSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    }else if("02".equals(resultCode)){
                        Tools.showNotify(QPSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
                case CHECK_FAILED://校验失败
                    Tools.showNotify(QPSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                case CREATE_PIN:
                    // A null obj becomes "", which createPIN treats as no PIN.
                    String pwdStr1 = msg.obj == null ? "" : (String)msg.obj;
                    createPIN(pwdStr1);
                    break;
                case PIN_SUCCESS:
                    // Type 81 skips the batch and trace write: it marks the PIN block type, opens
                    // UIPayerActivity with the UIMoneyBean, resets the reader and closes. Every
                    // other type goes through readBatchNoSysNo and then onSetParamsResult.
                    if(currentBusinessType == 81){
                        AppContext.kkpinbloctype = "1";
						Intent intent = new Intent(QPSwipAndPIN.this,UIPayerActivity.class);
						intent.putExtra("bean", extra);
						startActivity(intent);
						Tools.resetDevice(DevizeType.Qpos);
						finish();
					}else {
                        A.i("AppContext.pinBlock 2=======================:"+(AppContext.pinBlock == null ? "null" : "******"));
                        qpos_step=QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
                        readBatchNoSysNo();
                    }

                    break;
                case PWDANIMOTION_OPEN:
                    pageTitle.setText("请输入密码");
                    changeToPWDAnim();
                    break;

                case INPUT_PIN:
                    enterPIN();
                    break;
                case STOP_SWIP_INSERT_ANIM:
                    // The handler null checks here and below cover messages handled after
                    // onDestroy nulls the field.
                    if(handler != null){
                        handler.removeMessages(START_INSERT);
                        handler.removeMessages(START_SWIP);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                case STOP_ALL_ANIM:
                    if(handler != null){
                        handler.removeMessages(START_INSERT);
                        handler.removeMessages(START_SWIP);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                // Swipe and insert alternate forever. Each case plays its animation once and
                // schedules the other after DURATION ms, first removing the pending one, so only a
                // single loop message is ever queued. STOP_SWIP_INSERT_ANIM and STOP_ALL_ANIM
                // break the loop by removing both.
                case START_SWIP:
                    startSwip(0);
                    if(handler != null){
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                case START_INSERT:
                    startINPUT();
                    if(handler != null){
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;

                default:
                    break;
            }
        };
    };


    /**
     * Packs digits into 8 bytes: a length byte, then two digits per byte, padded with 0xF nibbles.
     * "123456" gives 06 12 34 56 FF FF FF FF; "12345" gives 05 12 34 5F FF FF FF FF, the odd last
     * digit paired with F. The length byte is the count itself, so 12 digits give 0x0C. A parse
     * exception is caught, and the array is returned as filled so far.
     */
    private static byte[] pin2PinBlock(String pin) {
        int pwdLen = pin.length();
        byte[] pwdArray = new byte[8];

        try {
            String strLen = new Integer(pwdLen).toString();
            byte alen = (byte) Integer.parseInt(strLen, 10);
            pwdArray[0] = alen;

            if (pwdLen % 2 != 0) {
                for (int i = 0, j = 1; i < pwdLen - 1; i += 2, j++) {
                    String tmp = pin.substring(i, i + 2);
                    pwdArray[j] = (byte) Integer.parseInt(tmp, 16);

                    if(i == pwdLen - 3) {
                        String lastStr = pin.substring(pwdLen - 1);
                        lastStr += "F";
                        pwdArray[j + 1] = (byte) Integer.parseInt(lastStr, 16);

                        if(j + 1 < 7) {
                            for (int k = 2+j; k < 8; k++) {
                                pwdArray[k] = (byte) 0XFF;
                            }
                        }
                    }
                }
            } else {
                for (int i = 0, j = 1; i < pwdLen; i += 2, j++) {
                    String tmp = pin.substring(i, i + 2);
                    pwdArray[j] = (byte) Integer.parseInt(tmp, 16);

                    if(i == pwdLen - 2) {
                        if(j < 7){
                            for (int k = 1+j; k < 8; k++) {
                                pwdArray[k] = (byte) 0XFF;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {

        }
        return pwdArray;
    }

    /**
     * XORs the PIN block with 0000 plus 12 PAN digits that leave out the last one. A trailing F is
     * dropped, and 11- or 12-digit PANs are left-padded with zeros to 13, so at least 11 digits
     * are needed. For PAN "1234567890123456" the field is "0000456789012345", and with block
     * 06123456FFFFFFFF the result is 06 12 71 31 76 FE DC BA.
     */
    private String pinXorPan(String pin, String pan){
        byte[] pinS = QPOSUtil.HexStringToByteArray(pin);
        String vstring = "0000";
        byte[] panS = new byte[8];
        byte[] xorS = new byte[8];
        int panL = 12;
        boolean b = pan.endsWith("F");
        String tmp = "";
        if(b){
            tmp = pan.substring(0,pan.length() - 1);
        }else{
            tmp = pan;
        }

        if (tmp.length() == 11){
            tmp = "00" + tmp;
        } else if (tmp.length() == 12) {
            tmp = "0" + tmp;
        }

        vstring += tmp.substring(tmp.length() - 13, tmp.length() - 13 + panL);
        panS = QPOSUtil.HexStringToByteArray(vstring);
        int len = panS.length;
        for(int i = 0; i < len; i++) {
            xorS[i] = (byte)(pinS[i] ^ panS[i]);
        }
        return QPOSUtil.byteArray2Hex(xorS);
    }


    /**
     * An empty PIN sets the block to 16 Fs and continues at once. Otherwise the block built from
     * the PIN and the PAN goes to the reader through pinKey_TDES_ALL, and onPinKey_TDES_Result
     * receives the encrypted block and posts PIN_SUCCESS.
     */
    private void createPIN(String appPin) {
        Tools.showDialog(this);
        if(TextUtils.isEmpty(appPin)){
            AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
            UIHelper.sendMsgToHandler(handler,PIN_SUCCESS);
        }else{
            String newPinBlock = pinXorPan(QPOSUtil.byteArray2Hex(pin2PinBlock(appPin)), AppContext.debitCardNoField2);
            AppContext.qpos.pinKey_TDES_ALL(0, newPinBlock, 5);

        }

    }
}
