/*
 * Runs one card-reading screen for the device reached through AppContext.mfapi. It waits for a
 * magnetic or IC card, reads track 2 or runs the PBOC flow, and collects a PIN through a dialog.
 * It then reads the batch and serial numbers stored on the device, raises the serial number,
 * writes it back, and opens the screen for the current business type. In "12345" flag mode it only
 * reads the card number and closes. Device callbacks and worker threads pass control mostly by
 * posting message codes to the handler field, whose switch calls the next step. Most results are
 * handed on through static AppContext fields such as card type, track 2, card numbers, field 55
 * and PIN block.
 */
package com.rennemex.kdbib.mobile.ui.mf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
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
import com.dornenex.pos.CardType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataPlainListener;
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

public class MFSwipAndPIN extends BasicActivity implements OnClickListener {
    /**
     * Business bean read from the "infoForUpload" extra; nextBusiness forwards it to MFCCPBTrading
     * for type 51 only when it is not null.
     */
    private CreditInfoForUpLoad infoForUpload;
    /**
     * These constants are Message.what codes for the handler below; callbacks and threads post
     * them through UIHelper.sendMsgToHandler, and each is matched by one case in the handler's
     * switch.
     */
    private static final int STOP_SWIP_INSERT_ANIM = 0x0036;
    private static final int SWIP_SUCCESS = 0x0064;
    private static final int SWIP_FAILED = -0x0064;
    private static final int PIN_SUCCESS = 0x00c8;
    private static final int PIN_FAILED = -0x00c8;
    private static final int CHECK_FAILED = 0x0002;
    private static final int CHECK_SUCCESS = 0x0003;
    private static final int START_SWIP = 0x4d2;
    private static final int START_INSERT = 0x10e1;
    private static final int STOP_ALL_ANIM = 0x0156;
    private static final int CREATE_PINBLOK = 0x00ea;
    private static final int DEV_INTERACT_CANCLE = 0x00eb;
    private static final int MAGIC_GET_PAN_SUCC = 0x0065;
    private static final int DEV_INTERACT_ERR = 0x908;
    protected static final int INPUT_PIN = 0x9c;
    /**
     * Delay in milliseconds between the START_SWIP and START_INSERT switches; it matches the 2000
     * ms length of each picture's animation, so each pass ends before the other picture starts.
     */
    private static final int DURATION = 2000;
    /**
     * Taken from the "businessType" extra in setupView; it picks the labels, the device title, the
     * PBOC transaction type, the credit-card check and the next screen.
     */
    private int currentBusinessType;
    private ImageView magneticCard;
    private ImageView icCard;
    private ImageView showImg;
    private ImageView hand;
    private TextView pageTitle;
    private TextView cardNumber;
    /**
     * Set when the device reports a card; the read callbacks subtract it to measure read time.
     */
    private long startTime;
    private String totalTime;
    /**
     * Filled only for type 81, from the "bean" extra, and passed on to UIPayerActivity in
     * getPinSucc.
     */
    private UIMoneyBean extra;
    /**
     * Created in enterPIN and dismissed by its own buttons.
     */
    private Dialog pwdEnterDialog;
    /**
     * code, msg and resultCode are written by the checkCreditCard thread and read by the
     * CHECK_SUCCESS case after the message arrives.
     */
    private String code;
    private String msg;
    private String resultCode;
    /**
     * Tag passed with every failure report below.
     */
    private static String TAG = "swing_err_mf";// 刷卡失败
    /**
     * Name of the detected card type; type 92 passes it to MFTrading as the "ICFlag" extra.
     */
    private String mCardType = "";
    /**
     * Put in front of each failure text so the reports name this device path.
     */
    private String prefix = "mf";
    /**
     * Built in onCreate from the customer number, SN, app version, phone model and SDK; each error
     * handler reassigns it with its own text in front, so later reports also carry earlier error
     * texts.
     */
    private String uMengValue = "";
    private String money;
    /**
     * Guard that lets checkCreditCard send only one request per screen.
     */
    private boolean isSending = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen stays on while the user swipes, inserts and types the PIN.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.ldswipcard_layout);

        // setupView reads the intent and sets currentBusinessType, so it must run before the type
        // check below.
        setupView();

        Tools.figureCount(MFSwipAndPIN.this, "load_trade_swip_card");

        A.e("currentBusinessType" + currentBusinessType);
        // Type 61 and the "12345" flag mode alternate the swipe and insert pictures through
        // START_SWIP and START_INSERT. Every other type loops only the swipe picture, since -1 is
        // Animation.INFINITE.
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else if ("12345".equals(getIntent().getStringExtra("flag"))) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
            A.e("开始插卡");
        } else {
            startSwip(-1);
            A.e("开始刷卡");
        }
        // Device and app context added to every failure report on this screen.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(MFSwipAndPIN.this) + ",手机型号: " + Build.MODEL
                + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
                + Build.VERSION.RELEASE;
        // Cleared so an expiry from an earlier card is not reused. Only the IC path's
        // onEMVProcessSucc sets it again, so after a magnetic swipe it stays null.
        AppContext.validity = null;
        // Card waiting starts right after the pictures are set up; the device call itself runs on
        // its own thread.
        startBusiness();
    }

    @SuppressLint("NewApi")
    private void setupView() {
        showImg = (ImageView) findViewById(R.id.pos_icon);
        showImg.setBackgroundResource(R.drawable.mf60_face);
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);

        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));

        TextView smalllabel = (TextView) findViewById(R.id.small_label);
        smalllabel.setVisibility(View.VISIBLE);
        TextView amouontLable = (TextView) findViewById(R.id.amount_title);

        cardNumber = (TextView) findViewById(R.id.card_number1);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        Intent intent = getIntent();
        // May be null when the caller sends no bean; nextBusiness checks for that before
        // forwarding it.
        infoForUpload = (CreditInfoForUpLoad) intent
                .getSerializableExtra("infoForUpload");// 取出业务bean
        A.i("infoForUpload------" + infoForUpload);
        // Defaults to 21 when the extra is absent; the existing comment names that default as
        // consume.
        currentBusinessType = intent.getIntExtra("businessType", 21); // 消费
        // Each type rewrites the labels of the shared layout. Types 31, 21 and 92 show
        // AppContext.amountForShow as the amount, and types not listed here keep the layout's own
        // texts.
        if (currentBusinessType == 31) {
            smalllabel.setText(getString(R.string.repeal_));
            amouontLable.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.amountForShow);

        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smalllabel.setText(getString(R.string.consume_));
            amouontLable.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            // Type 41 has no amount, so the amount label and value are removed from the layout.
            smalllabel.setText(getString(R.string.balance_));
            amouontLable.setVisibility(View.INVISIBLE);
            amouontLable.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.amount_value))
                    .setVisibility(View.GONE);

        } else if (currentBusinessType == 51) {
            // Type 51 hides the tip and help areas. With the "12345" flag it only asks for a card;
            // otherwise it shows the credit card number and two amounts taken from AppContext.
            smalllabel.setText(getString(R.string.tool_function_sub_title1));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);

            if ("12345".equals(getIntent().getStringExtra("flag"))) {
                findViewById(R.id.amount_layout).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle
                        .setText(getString(R.string.tool_function_sub_title3));
                ((TextView) findViewById(R.id.card_title1))
                        .setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);

                ((TextView) findViewById(R.id.amount_title))
                        .setText(getString(R.string.ccpb_edit_text_tips_1));
                ((TextView) findViewById(R.id.amount_value))
                        .setText(AppContext.amountForShow);

                TextView ccpb_amount_title = (TextView) findViewById(R.id.ccpb_amount_title);
                ccpb_amount_title.setVisibility(View.VISIBLE);
                TextView ccpb_amount_value = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpb_amount_value.setVisibility(View.VISIBLE);
                ccpb_amount_value.setText(AppContext.ccpbAmountForShow);
            }

        } else if (currentBusinessType == 61) {
            // Type 61 shows the phone number where the amount usually sits,
            // AppContext.rcgAmountForShow in the card-number row, and AppContext.amountForShow in
            // a second, now visible row.
            smalllabel.setText(getString(R.string.tool_cz_title));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            amouontLable.setText(getString(R.string.phoneno_title));
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.phonenumber);
            ((TextView) findViewById(R.id.card_title1))
                    .setText(R.string.cz_amount_title);
            ((TextView) findViewById(R.id.card_number1))
                    .setText(AppContext.rcgAmountForShow); // 充值金额

            TextView ccpb_amount_title = (TextView) findViewById(R.id.card_title);
            ccpb_amount_title.setVisibility(View.VISIBLE);
            ccpb_amount_title.setText(R.string.acturl_amount_title);
            TextView ccpb_amount_value = (TextView) findViewById(R.id.card_number);
            ccpb_amount_value.setVisibility(View.VISIBLE);
            ccpb_amount_value.setText(AppContext.amountForShow); // 实际支付金额

        } else if (currentBusinessType == 71) {
            smalllabel.setText(getString(R.string.kc_account));
            amouontLable.setText(getString(R.string.kc_kc_amount));
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {
            // Type 81 takes its amount and receiver card from the UIMoneyBean extra "bean" and
            // shows them with fixed transfer texts.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amouontLable.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra
                    .getAmount() + "元");
            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);
            card_kk_num1.setText(extra.getReceiverBankCard());
        }
    }

    /**
     * Shows only the magnetic-card picture. i is the repeat count, so -1 (Animation.INFINITE)
     * loops it and 0 plays one pass. The IC picture's animation is cleared first so the two never
     * run together, and the hand picture is hidden.
     */
    private void startSwip(int i) {
        A.i("startSwip.....");
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        // Horizontal slide from 0.9 of the picture's own width to the left to one width to the
        // right, with no vertical movement; each pass lasts 2000 ms.
        TranslateAnimation ta = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, -0.9f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
        ta.setDuration(2000);
        ta.setRepeatCount(i);
        ta.setRepeatMode(TranslateAnimation.RESTART);
        magneticCard.startAnimation(ta);
        hand.setVisibility(View.GONE);
    }

    /**
     * Shows only the IC-card picture and slides it left once over 2000 ms. The handler
     * re-schedules it to alternate with startSwip.
     */
    private void startINPUT() {
        A.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        // The end offset is absolute, so it is in pixels: if getDisplayWidth returns 1080, the
        // card ends 540 pixels to the left of its start.
        TranslateAnimation ta = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.ABSOLUTE, -AppContext
                        .getDisplayWidth() / 2,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
        ta.setDuration(2000);
        ta.setRepeatCount(0);
        ta.setRepeatMode(TranslateAnimation.RESTART);
        icCard.startAnimation(ta);
    }

    /**
     * PIN-stage picture: both card pictures are removed, and the hand moves half its width right
     * and 0.4 of its height down. The movement restarts every 2000 ms without end until
     * STOP_ALL_ANIM clears it.
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);

        TranslateAnimation ta = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.4f);
        ta.setDuration(2000);
        ta.setRepeatCount(Animation.INFINITE);
        ta.setRepeatMode(TranslateAnimation.RESTART);
        hand.startAnimation(ta);
    }

    /**
     * 开始刷卡插卡
     */
    private void startBusiness() {
        // ldRequestCard runs on a new thread so the device call does not block the main thread.
        // Only exceptions thrown while starting the wait land in this catch; they are reported
        // under several event ids and shown as E38 through DEV_INTERACT_ERR.
        new Thread() {

            public void run() {
                try {
                    ldRequestCard();

                } catch (Exception e) {
                    e.printStackTrace();

                    uMengValue = prefix + "获得卡类型异常" + uMengValue;

                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_get_cart_type_exc_id, TAG,
                            uMengValue);

                    // 刷卡失败
                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);

                    Tools.dataCount(MFSwipAndPIN.this,
                            Tools.getUmengAppVersion(MFSwipAndPIN.this),
                            AppContext.event_get_cart_type_exc_id, uMengValue);

                    Tools.figureCount(
                            MFSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_get_card_type_exc_id,
                            AppContext.event_machines_m188_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id,
                            AppContext.event_get_card_type_exc_id);
                    Tools.figureCount(
                            MFSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(MFSwipAndPIN.this),
                            AppContext.event_get_card_type_exc_id);
                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E38"));

                }
            }

        }.start();
    }

    /**
     * 请求卡
     */
    private void ldRequestCard() {

        // Both magnetic and IC cards are accepted by the wait.
        WaitCardType waitCardType = WaitCardType.MAGNETIC_IC_CARD;

        // The title sent to the device defaults to the consume string. The "12345" flag is tested
        // first, so it wins over any business type.
        String title = getString(R.string.consume);
        if ("12345".equals(getIntent().getStringExtra("flag"))) {
            // The amount goes to the device as twelve zero digits when no amount applies, which is
            // the card-number-only mode and type 41.
            AppContext.amount = "000000000000";
            title = getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 51) {
            title = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            title = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 31) {
            title = getString(R.string.repeal_check);
        } else if (currentBusinessType == 41) {
            AppContext.amount = "000000000000";
            title = getString(R.string.yecx_title);
        }
        long time = System.currentTimeMillis();
        // The wait uses the shared AppContext.amount, the chosen title and 60 as its limit
        // argument; the flow continues in the listener callbacks.
        AppContext.mfapi.MfwaitingCard(waitCardType, AppContext.amount, title, 60, new WaitingCardListener() {

                    @Override
                    public void onWaitingCardSucc(CardType e) {
                        // Read time is measured from the moment a card is detected; the PAN, track
                        // and PBOC callbacks subtract this value.
                        startTime = System.currentTimeMillis();
                        // A null type or name counts as a swipe failure with code E40 and ends the
                        // flow here.
                        if(e != null && e.name() != null){
                        	AppContext.cardType = e.name();
                            mCardType = e.name();
                            A.i("onWaitingCardSucc,cardType:" + e.name());
                        	// The stored name decides the next step; later code tests it for
                        	// MAGNETIC_CARD and IC_CARD.
                        	getPanAndTrack2();
                        }else{
                        	 UIHelper.sendMsgToHandler(handler, SWIP_FAILED,getString(R.string.error_call_dev, ":E40"));
                        }
                        
                    }

                    @Override
                    public void onError(int e, String msg) {

                        // The failure is recorded under several event ids. commonErrorProcess then
                        // decides whether to ignore it, cancel, or show E39 with the device code
                        // and text.
                        uMengValue = prefix + "获取卡类型失败" + e + "原因:" + msg + " "
                                + uMengValue;

                        Tools.dataCount(MFSwipAndPIN.this,
                                AppContext.event_get_cart_type_err_id, TAG,
                                uMengValue);

                        // 刷卡失败
                        Tools.dataCount(MFSwipAndPIN.this,
                                AppContext.event_swing_err_id, TAG, uMengValue);

                        Tools.dataCount(MFSwipAndPIN.this,
                                Tools.getUmengAppVersion(MFSwipAndPIN.this),
                                AppContext.event_get_cart_type_err_id,
                                uMengValue);

                        Tools.figureCount(
                                MFSwipAndPIN.this,
                                AppContext.event_machines_step_3_id,
                                AppContext.event_get_card_type_error_id,
                                AppContext.event_machines_m188_id);
                        Tools.figureCount(MFSwipAndPIN.this,
                                AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id,
                                AppContext.event_get_card_type_error_id);
                        Tools.figureCount(
                                MFSwipAndPIN.this,
                                AppContext.event_version_id,
                                Tools.getUmengAppCode(MFSwipAndPIN.this),
                                AppContext.event_get_card_type_error_id);
                        commonErrorProcess(
                                e,getString(R.string.error_call_dev, ":E39#") + e + "#" + msg);
                        		
                    }

                });

    }

    /**
     * Runs once AppContext.pinBlock holds either the device PIN block or the empty-PIN value. Type
     * 81 leaves at once for UIPayerActivity with the transfer bean. Every other type first goes
     * through the batch and serial number steps, which end in nextBusiness.
     */
    private void getPinSucc() {
    	if (currentBusinessType == 81) {
			AppContext.kkpinbloctype = "1";
			Intent intent = new Intent(MFSwipAndPIN.this,UIPayerActivity.class);
			intent.putExtra("bean", extra);
            startActivity(intent);
            // The device is reset before this screen finishes, so type 81 skips the batch and
            // serial number steps entirely.
            Tools.resetDevice(DevizeType.MF);
            MFSwipAndPIN.this.finish();
		} else {
			 A.i("AppContext.pinBlock 2=======================:");
			readBatchNoSysNo();
		}
    }

    /**
     * 读取批次号和流水号
     */
    private void readBatchNoSysNo() {

        // Device reads run on a new thread. An exception thrown by the call is reported as E64,
        // and an error from the listener is reported as E46.
        new Thread() {

            public void run() {

                try {

                    // The read uses index 0 and a 6000 argument. The success string must hold at
                    // least 12 characters: batch number first, serial number second.
                    AppContext.mfapi.MfgetUserData(0,new GetUserDataListener() {

                                public void onError(int ec, String em) {

                                    uMengValue = prefix + "读取批次流水错误"
                                            + ec + "原因:" + em + " "
                                            + uMengValue;

                                    Tools.dataCount(MFSwipAndPIN.this,
                                            AppContext.event_get_batch_serial_no_err_id,
                                            TAG, uMengValue);

                                    // 刷卡失败
                                    Tools.dataCount(MFSwipAndPIN.this,
                                            AppContext.event_swing_err_id, TAG,
                                            uMengValue);

                                    Tools.dataCount(
                                            MFSwipAndPIN.this,
                                            Tools.getUmengAppVersion(MFSwipAndPIN.this),
                                            AppContext.event_get_batch_serial_no_err_id,
                                            uMengValue);
                                    Tools.figureCount(
                                            MFSwipAndPIN.this,
                                            AppContext.event_machines_step_3_id,
                                            AppContext.event_get_batch_number_error_id,
                                            AppContext.event_machines_m188_id);
                                    Tools.figureCount(
                                            MFSwipAndPIN.this,
                                            AppContext.event_machines_type_id,
                                            AppContext.event_machines_m188_id,
                                            AppContext.event_get_batch_number_error_id);
                                    Tools.figureCount(
                                            MFSwipAndPIN.this,
                                            AppContext.event_version_id,
                                            Tools.getUmengAppCode(MFSwipAndPIN.this),
                                            AppContext.event_get_batch_number_error_id);
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev, ":E46#")
                                                    + ec + "#" + em);
                                }

                                public void onGetUserDataSucc(String str) {

                                    // Characters 0 to 5 form the batch number and characters 6 to
                                    // 11 the serial number. For example, "000123000045" gives
                                    // batch "000123" and serial "000045". A shorter string makes
                                    // substring throw.
                                    AppContext.batchNo = str.substring(0, 6);
                                    AppContext.systemTrackingNumber = str.substring(6,12);
                                    updateSysNoToPOS();// 批次流水同步到终端
                                }
                            },6000);
                } catch (Exception e) {

                    uMengValue = prefix + "读取批次流水异常 " + uMengValue;

                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_get_batch_serial_no_err_id, TAG,
                            uMengValue);

                    // 刷卡失败
                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);

                    Tools.dataCount(MFSwipAndPIN.this,
                            Tools.getUmengAppVersion(MFSwipAndPIN.this),
                            AppContext.event_get_batch_serial_no_err_id,
                            uMengValue);
                    Tools.figureCount(
                            MFSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_get_batch_number_error_id,
                            AppContext.event_machines_m188_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id,
                            AppContext.event_get_batch_number_error_id);
                    Tools.figureCount(
                            MFSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(MFSwipAndPIN.this),
                            AppContext.event_get_batch_number_error_id);
                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E64"));
                }

            }

        }.start();

    }

    /**
     * 更新流水号到pos
     */
    private void updateSysNoToPOS() {
        new Thread() {

            public void run() {

                try {

                    // The serial number is parsed, raised by one and formatted by
                    // Tools.formatSystemTrackingNo, so "000045" becomes 46 before formatting. A
                    // non-numeric value throws NumberFormatException, which the catch reports as
                    // E65.
                    int i = Integer.parseInt(AppContext.systemTrackingNumber);
                    i = i + 1;
                    String str = Tools.formatSystemTrackingNo(i);// 流水号加一
                    // AppContext is updated before the device write, so it holds the raised number
                    // even if that write fails.
                    AppContext.systemTrackingNumber = str;
                    // The new number is written back with index 1. nextBusiness runs only after
                    // the device confirms the write, so a failed write (E49) never opens the
                    // business screen.
                    AppContext.mfapi.MfsetUserData(1, str,new SetUserDataListener() {

                                public void onSetUserDataSucc() {
                                    nextBusiness();
                                }

                                public void onError(int ec, String em) {

                                    uMengValue = prefix + "注入批次流水错误"
                                            + ec + "原因:" + em + " "
                                            + uMengValue;

                                    Tools.dataCount(MFSwipAndPIN.this,
                                            AppContext.event_inject_batch_serial_no_err_id,
                                            TAG, uMengValue);

                                    // 刷卡失败
                                    Tools.dataCount(MFSwipAndPIN.this,
                                            AppContext.event_swing_err_id, TAG,
                                            uMengValue);

                                    Tools.dataCount(
                                            MFSwipAndPIN.this,
                                            Tools.getUmengAppVersion(MFSwipAndPIN.this),
                                            AppContext.event_inject_batch_serial_no_err_id,
                                            uMengValue);
                                    Tools.figureCount(
                                            MFSwipAndPIN.this,
                                            AppContext.event_machines_step_3_id,
                                            AppContext.event_update_batch_number_error_id,
                                            AppContext.event_machines_m188_id);
                                    Tools.figureCount(
                                            MFSwipAndPIN.this,
                                            AppContext.event_machines_type_id,
                                            AppContext.event_machines_m188_id,
                                            AppContext.event_update_batch_number_error_id);
                                    Tools.figureCount(
                                            MFSwipAndPIN.this,
                                            AppContext.event_version_id,
                                            Tools.getUmengAppCode(MFSwipAndPIN.this),
                                            AppContext.event_update_batch_number_error_id);

                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev, ":E49#")
                                                    + ec + "#" + em);

                                }

                            },6000);
                } catch (Exception e) {

                    uMengValue = prefix + "注入批次流水异常" + uMengValue;

                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_inject_batch_serial_no_err_id,
                            TAG, uMengValue);

                    // 刷卡失败
                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);

                    Tools.dataCount(MFSwipAndPIN.this,
                            Tools.getUmengAppVersion(MFSwipAndPIN.this),
                            AppContext.event_inject_batch_serial_no_err_id,
                            uMengValue);
                    Tools.figureCount(
                            MFSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_update_batch_number_error_id,
                            AppContext.event_machines_m188_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id,
                            AppContext.event_update_batch_number_error_id);
                    Tools.figureCount(
                            MFSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(MFSwipAndPIN.this),
                            AppContext.event_update_batch_number_error_id);
                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E65"));

                }

            }

        }.start();

    }

    /**
     * 根据currentBusinessType进入对应的业务界面
     */
    private void nextBusiness() {
        // Types 21 and 92 open MFTrading, with 92 also sending the card type name as ICFlag. Type
        // 41 opens MFBalanceQuery, 51 opens MFCCPBTrading and 71 opens MFKcTrading. Other types
        // open nothing here but still finish below.
        if (currentBusinessType == 21) {
            Intent intent = new Intent(MFSwipAndPIN.this, MFTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(MFSwipAndPIN.this, MFTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 41) {
            Intent intent = new Intent(MFSwipAndPIN.this, MFBalanceQuery.class);
            startActivity(intent);
        } else if (currentBusinessType == 51) {
            Intent intent = new Intent(MFSwipAndPIN.this, MFCCPBTrading.class);
            if(null != infoForUpload){
                intent.putExtra("infoForUpload", infoForUpload);
            }
            startActivity(intent);
        } else if (currentBusinessType == 71) {
            Intent intent = new Intent(MFSwipAndPIN.this, MFKcTrading.class);
            startActivity(intent);
        }
        // Animation cleanup is posted to the handler so it runs on the handler's thread, whatever
        // thread the write callback arrives on.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * 获取pan 和二磁道信息
     */
    private void getPanAndTrack2() {

        // In "12345" flag mode only the plain PAN is wanted. It is stored as creditCardNoField48
        // together with its display form, and the screen closes without any PIN, batch or network
        // step.
        if ("12345".equals(getIntent().getStringExtra("flag"))) {
            AppContext.mfapi.MfgetPANPlain(new GetPANListener() {

                        public void onGetPANSucc(String pan) {
                            // Elapsed seconds since the card was detected: a 2350 ms difference
                            // gives 2.35, which Tools.df then formats.
                            totalTime = Tools.df
                                    .format((double) (System.currentTimeMillis() - startTime) / 1000.0);
                            Tools.dataCount(MFSwipAndPIN.this,
                                    "time_read_card_count1",
                                    "MF60_swing_card_magnetic_time", totalTime);
                            AppContext.creditCardNoField48 = pan;
                            AppContext.creditCardNoForShow = Tools
                                    .hideCardNo(AppContext.creditCardNoField48);
                            A.i("卡号===========" + AppContext.creditCardNoForShow);
                            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                            MFSwipAndPIN.this.finish();

                        }

                        public void onError(int ec, String em) {

                            uMengValue = prefix + "获得磁条卡卡号错误" + ec + em
                                    + " " + uMengValue;

                            Tools.dataCount(MFSwipAndPIN.this,
                                    AppContext.event_get_magnetic_card_no_err_id,
                                    TAG, uMengValue);

                            // 刷卡失败
                            Tools.dataCount(MFSwipAndPIN.this,
                                    AppContext.event_swing_err_id, TAG,
                                    uMengValue);

                            Tools.dataCount(
                                    MFSwipAndPIN.this,
                                    Tools.getUmengAppVersion(MFSwipAndPIN.this),
                                    AppContext.event_get_magnetic_card_no_err_id,
                                    uMengValue);
                            A.e("getPANPlain:" + ec + ",errMsg:"
                                    + em);
                            Tools.figureCount(
                                    MFSwipAndPIN.this,
                                    AppContext.event_machines_step_3_id,
                                    AppContext.event_get_card_no_error_id,
                                    AppContext.event_machines_m188_id);
                            Tools.figureCount(MFSwipAndPIN.this,
                                    AppContext.event_machines_type_id,
                                    AppContext.event_machines_m188_id,
                                    AppContext.event_get_card_no_error_id);
                            Tools.figureCount(MFSwipAndPIN.this,
                                    AppContext.event_version_id,
                                    Tools.getUmengAppCode(MFSwipAndPIN.this),
                                    AppContext.event_get_card_no_error_id);
                            commonErrorProcess(
                                    ec,
                                    getString(R.string.error_call_dev, ":E421#")
                                            + ec + "#" + em);


                        }

                    });
        } else {
            // Only the exact name MAGNETIC_CARD takes the track-data path. IC_CARD and any other
            // name go straight to registCallback, which does nothing for names it does not test.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            	A.e("getPanAndTrack2=======");
                 Tools.dataCount(MFSwipAndPIN.this,"success_rate","read_suc", "磁条卡");
                getTrackData();
            } else {
                // A magnetic card continues from the track data callback; any other card goes on here.
                registCallback();
            }
            
        }
       
    }

    @SuppressLint("SimpleDateFormat")
    private void registCallback() {

        // Reached after the magnetic track is parsed, or directly for a chip card. A magnetic card
        // already has its card number here, so type 92 goes to the credit check and every other
        // type goes straight to the PIN dialog.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
        	if(currentBusinessType == 92){
        		checkCreditCard(AppContext.debitCardNoField2);
        	}else{
        	 UIHelper.sendMsgToHandler(handler, INPUT_PIN);
			}
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // IC path: builds the PBOC start parameters and lets the device run the EMV flow. Two
            // listeners receive the card data and the start result separately.
            StartPBOCParam param = new StartPBOCParam();
            // The twelve-digit AppContext.amount is the authorised amount; it was zeroed earlier
            // for the flag mode and type 41. The other amount is always zero.
            param.setAuthorizedAmount(AppContext.amount);// 金额
            param.setForbidContactCard(false);
            param.setForbidContactlessCard(false);
            param.setForbidMagicCard(false);
            param.setForceOnline(true); // 强制联机
            param.setOtherAmount("000000000000");
            // The date and the time are both cut from one formatted instant, so they cannot fall
            // on different sides of midnight.
            String realTime = new SimpleDateFormat("yyMMddHHmmss")
                    .format(new Date());
            param.setDate(realTime.substring(0, 6)); // yyMMdd 格式
            param.setTime(realTime.substring(6, 12)); // HHmmss 格式

            A.e("是ic卡");
            // The transaction type byte is parsed from hex: "20" gives 32 for type 31, "30" gives
            // 48 for type 41, and "0" gives 0 for every other type.
            if (currentBusinessType == 31) {
                param.setTransactionType(Byte.parseByte("20", 16));
            } else if (currentBusinessType == 41) {
                param.setTransactionType(Byte.parseByte("30", 16));
            } else {
                A.e("开启pboc");
                param.setTransactionType(Byte.parseByte("0", 16));
            }
            EMVProcessListener mListener = new EMVProcessListener() {
                public void onError(int ec, String errMsg) {
                    uMengValue = prefix + "开始PBOC错误" + ec + errMsg
                            + " " + uMengValue;

                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_start_pboc_err_id, TAG,
                            uMengValue);

                    // 刷卡失败
                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);

                    Tools.dataCount(MFSwipAndPIN.this,
                            Tools.getUmengAppVersion(MFSwipAndPIN.this),
                            AppContext.event_start_pboc_err_id, uMengValue);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_open_pboc_error_id,
                            AppContext.event_machines_m188_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id,
                            AppContext.event_open_pboc_error_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(MFSwipAndPIN.this),
                            AppContext.event_open_pboc_error_id);
                    commonErrorProcess(
                            ec,
                            getString(R.string.error_call_dev, ":E42#")
                                    + ec + "errorMsg" + errMsg);

                }

                public void onEMVProcessSucc(MPosEMVProcessResult result) {
                    Tools.dataCount(MFSwipAndPIN.this,"success_rate","read_suc", "芯片卡");
                    // Track 2 is normalised in three steps. First, a lowercase d separator becomes
                    // "=", or, if there is none, an uppercase D from the original text does. Then
                    // the result is upper-cased and cut at the first F. For example,
                    // "1111222233334444D3344556F" becomes "1111222233334444=3344556".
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
                    // The four characters after "=" are stored as validity ("3344" in the example
                    // above), and the characters before "=" become the card number in
                    // debitCardNoField2.
                    int equalSignIndex = track2.indexOf("=");
                    AppContext.validity = track2.substring(equalSignIndex + 1,
                            equalSignIndex + 5);
                    AppContext.panSerial = result.getPanSerial();

                    AppContext.debitCardNoField2 = track2.substring(0,
                            track2.indexOf("="));
                    boolean bingo = true;
                    // Type 31 requires the same card that is already shown on screen. The last
                    // four digits of the number just read must equal the last four of
                    // AppContext.debitCardNoForShow. On a match, the display form is replaced; on
                    // a mismatch, the user is told, the dialog is closed and the operation is
                    // cancelled.
                    if (currentBusinessType == 31) {
                        int len = AppContext.debitCardNoField2.length();
                        String front4Num = AppContext.debitCardNoField2
                                .substring(len - 4, len);

                        int totalLen = AppContext.debitCardNoForShow.length();
                        String back4Num = AppContext.debitCardNoForShow
                                .substring(totalLen - 4, totalLen);
                        if (!front4Num.equals(back4Num)) {
                            Tools.showNotify(MFSwipAndPIN.this,
                                    getString(R.string.plz_swipe_err));
                            bingo = false;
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

                    // SWIP_SUCCESS only switches the screen to its PIN layout through
                    // chgeEnterPIN. The PIN dialog itself opens from INPUT_PIN, which the start
                    // listener posts.
                    if (bingo) {
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                    }
                }
            };

            PBOCStartListener pbocListener = new PBOCStartListener() {
                // Start-result errors report E43 with the device code only, without the text.
                public void onError(int ec, String errMsg) {
                    uMengValue = prefix + "PBOC错误" + ec + errMsg
                            + " " + uMengValue;

                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_pboc_listener_err_id, TAG,
                            uMengValue);

                    // 刷卡失败
                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);

                    Tools.dataCount(MFSwipAndPIN.this,
                            Tools.getUmengAppVersion(MFSwipAndPIN.this),
                            AppContext.event_pboc_listener_err_id, uMengValue);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_pboc_error_id,
                            AppContext.event_machines_m188_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id,
                            AppContext.event_pboc_error_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(MFSwipAndPIN.this),
                            AppContext.event_pboc_error_id);
                    commonErrorProcess(ec,
                            getString(R.string.error_call_dev, ":E43#") + ec);
                }

                public void onPBOCStartSuccess(StartPBOCResult result) {

                    totalTime = Tools.df
                            .format((double) (System.currentTimeMillis() - startTime) / 1000.0);
                    Tools.dataCount(MFSwipAndPIN.this,
                            "time_read_card_count1",
                            "MF60_swing_card_ic_time", totalTime);
                    // The card's IC data bytes are kept as a hex string in AppContext.field55.
                    AppContext.field55 = ISO8583Utile.bytesToHexString(result
                            .getICCardData());
                    // Type 92 must pass checkCreditCard before the PIN dialog; every other type is
                    // asked for the PIN at once.
                    if(currentBusinessType == 92){
                    	checkCreditCard(AppContext.debitCardNoField2);
                    }else{
                        UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                    }

                }
            };
            AppContext.mfapi.MfstartPBOC(param, mListener, pbocListener);
        }
    }

    private void getPinblock(String pwd) {
        // The typed PIN goes to the device's MfgetEncPinblock. On success the returned bytes are
        // stored as hex in AppContext.pinBlock and PIN_SUCCESS is posted, which leads to
        // getPinSucc.
        AppContext.mfapi.MfgetEncPinblock(pwd, new GetEncPinblockListener() {

                    public void GetEncPinblockSucc(byte[] pinBlock) {
                        AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinBlock);
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    }

                    public void onError(int ec, String em) {

                        uMengValue = prefix + "获得pinblock错误" + ec + em
                                + " " + uMengValue;

                        Tools.dataCount(MFSwipAndPIN.this,
                                AppContext.event_get_pinblock_err_id, TAG,
                                uMengValue);

                        // 刷卡失败
                        Tools.dataCount(MFSwipAndPIN.this,
                                AppContext.event_swing_err_id, TAG, uMengValue);

                        Tools.dataCount(MFSwipAndPIN.this,
                                Tools.getUmengAppVersion(MFSwipAndPIN.this),
                                AppContext.event_get_pinblock_err_id, uMengValue);
                        Tools.figureCount(MFSwipAndPIN.this,
                                AppContext.event_machines_step_3_id,
                                AppContext.event_get_pinblock_error_id,
                                AppContext.event_machines_m188_id);
                        Tools.figureCount(MFSwipAndPIN.this,
                                AppContext.event_machines_type_id,
                                AppContext.event_machines_m188_id,
                                AppContext.event_get_pinblock_error_id);
                        Tools.figureCount(MFSwipAndPIN.this,
                                AppContext.event_version_id,
                                Tools.getUmengAppCode(MFSwipAndPIN.this),
                                AppContext.event_get_pinblock_error_id);
                        // Failures go to PIN_FAILED with the device code and text. The handler
                        // cancels only for one code and otherwise just shows the error.
                        UIHelper.sendMsgToHandler(handler, PIN_FAILED, ec, em);
                    }
                });
    }

    private void getTrackData() {
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // Reads plain magnetic tracks; only track 2, the middle argument, is used.
            AppContext.mfapi.MfgetTrackDataPlain(new GetTrackDataPlainListener() {

                public void onGetTrackDataPlainSucc(String track1, String str, String track3) {
                    totalTime = Tools.df.format((double) (System.currentTimeMillis() - startTime) / 1000.0);
                    Tools.dataCount(MFSwipAndPIN.this,
                            "time_read_card_count1",
                            "MF60_swing_card_magnetic_time", totalTime);
                    // Same track 2 normalisation as the chip path, but no validity or PAN serial
                    // is taken here.
                    String track2 = str.replace("d", "=");
                    if (!track2.contains("=")) {
                        track2 = str.replace("D", "=");
                    }

                    track2 = track2.toUpperCase();
                    if (track2.indexOf("F") != -1) {
                        track2 = track2.substring(0, track2.indexOf("F"));
                    }
                    AppContext.track2Data = track2;
                    // The card number is everything before "=". Both the raw number and its
                    // display form are set before registCallback runs, and the credit check and
                    // PIN dialog read them there.
                    AppContext.debitCardNoField2 = track2.substring(0,
                            track2.indexOf("="));
                    AppContext.debitCardNoForShow = Tools.hideCardNo(track2
                            .substring(0, track2.indexOf("=")));
                    registCallback();

                }

                public void onError(int ec, String em) {

                    uMengValue = prefix + "磁条卡获得二磁道错误" + ec + em
                            + " " + uMengValue;

                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_get_two_track_err_id, TAG,
                            uMengValue);

                    // 刷卡失败
                    Tools.dataCount(MFSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);

                    Tools.dataCount(MFSwipAndPIN.this,
                            Tools.getUmengAppVersion(MFSwipAndPIN.this),
                            AppContext.event_get_two_track_err_id, uMengValue);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_second_track_id,
                            AppContext.event_machines_m188_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.event_machines_m188_id,
                            AppContext.event_second_track_id);
                    Tools.figureCount(MFSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(MFSwipAndPIN.this),
                            AppContext.event_second_track_id);
                    // Unlike the other errors, code and text are passed as the format argument of
                    // error_call_dev instead of being appended after it.
                    commonErrorProcess(ec,
                            getString(R.string.error_call_dev, ":" + ec + "#" + em));
                }

            });
        }

    }

    /**
     * Runs on SWIP_SUCCESS. It swaps the card pictures for the hand picture and shows the read
     * card's display number where the business type keeps it: a second row for 51, the extra-data
     * row for 61, and the main card-number row otherwise.
     */
    private void chgeEnterPIN() {
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);

        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
            TextView card_title = (TextView) findViewById(R.id.card_title);
            card_title.setVisibility(View.VISIBLE);
            card_title.setText(R.string.content_sub_title2);
            TextView ccpb_amount_value = (TextView) findViewById(R.id.card_number);
            ccpb_amount_value.setVisibility(View.VISIBLE);
            ccpb_amount_value.setText(AppContext.debitCardNoForShow);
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

    private void enterPINforMagneticCard() {
        InputPinParameter param = new InputPinParameter();
        param.setCardNO(AppContext.debitCardNoField2);
        param.setTimeout(96L);
        param.setAmount(AppContext.amount);
        InputPinListener listener = new InputPinListener() {

            public void onError(int ec, String em) {

                uMengValue = prefix + "磁条卡获得卡号错误" + ec + em + " "
                        + uMengValue;

                Tools.dataCount(MFSwipAndPIN.this,
                        AppContext.event_get_magnetic_card_no_err_id, TAG,
                        uMengValue);

                // 刷卡失败
                Tools.dataCount(MFSwipAndPIN.this,
                        AppContext.event_swing_err_id, TAG, uMengValue);

                Tools.dataCount(MFSwipAndPIN.this,
                        Tools.getUmengAppVersion(MFSwipAndPIN.this),
                        AppContext.event_get_magnetic_card_no_err_id,
                        uMengValue);
                Tools.figureCount(MFSwipAndPIN.this,
                        AppContext.event_machines_step_3_id,
                        AppContext.event_get_card_no_error_id,
                        AppContext.event_machines_m188_id);
                Tools.figureCount(MFSwipAndPIN.this,
                        AppContext.event_machines_type_id,
                        AppContext.event_machines_m188_id,
                        AppContext.event_get_card_no_error_id);
                Tools.figureCount(MFSwipAndPIN.this,
                        AppContext.event_version_id,
                        Tools.getUmengAppCode(MFSwipAndPIN.this),
                        AppContext.event_get_card_no_error_id);
                commonErrorProcess(ec,
                        getString(R.string.error_call_dev, ":E44#") + ec + "#" + em);
            }

            public void onInputPinSucc(byte[] pwd) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(pwd);
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }
        };
        AppContext.mfapi.MfinputPin(param, listener);
    }

    /**
     * Shared exit path for the back key, the title back button, a type 31 card mismatch and
     * several device error codes. It tells the user, resets the device, reopens a start screen for
     * some types, stops the animations and finishes.
     */
    private void cancelOperate() {
        Tools.showNotify(MFSwipAndPIN.this, getString(R.string.user_cancle));
        Tools.resetDevice(DevizeType.MF);

        // Compares the intent's flags integer with 12345. When they differ, types 21, 92 and 41
        // get a start screen back, while other types simply close.
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 21) {
                MFSwipAndPIN.this.startActivity(new Intent(
                        MFSwipAndPIN.this,
                        ConsumeScreen.class));
            } else if (currentBusinessType == 92) {
                MFSwipAndPIN.this.startActivity(new Intent(
                        MFSwipAndPIN.this,
                        UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41) {
                // Type 41 returns to the navigation screen with its main page selected.
                AppContext.whichPage = NaviPage.MAIN;
                Intent intent = new Intent(MFSwipAndPIN.this, UINavi.class);
                startActivity(intent);
            }
        }

        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();

    }

    public void onClick(View v) {

        // Only the title back button is handled; it cancels the operation the same way the back
        // key does.
        switch (v.getId()) {

        case R.id.main_head_back:
            cancelOperate();
            break;

        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed with no action, so they neither change the volume nor reach the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            return true;

        }

        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            return true;

        }

        else if (KeyEvent.KEYCODE_BACK == keyCode) {

            // Back cancels the whole operation, with a device reset, instead of only closing the
            // screen.
            cancelOperate();
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Pending animation switches and flow messages are dropped, so none of them runs after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        pwdEnterDialog = null;

        super.onDestroy();

    }

    private void commonErrorProcess(int errCode, String errMsg) {
        // Maps device error codes to screen reactions; the codes are used exactly as the device
        // gives them.
        switch (errCode) {
        // Codes 12 and 18 are ignored: no message is posted and the screen stays as it is.
        case 12:
        case 18:
            break;

        // Codes 3 and 36368 post DEV_INTERACT_ERR with 555. The handler tests for that value to
        // cancel and show the timeout notice.
        case 3:
        case 36368:
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);  
            break;

        // Every other code posts SWIP_FAILED with the code and text. The handler then cancels for
        // four codes or shows the text.
        default:
            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, errMsg);
            break;
        }
    }

    private void closeDevice() {
        Thread t = new Thread(new Runnable() {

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
        });

        t.start();
    }

    private void enterPIN() {
    	
    	// Swipe, insert and hand animations stop before the dialog covers the screen.
    	UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View view_pwd = inflater.inflate(R.layout.input_pwd_layout, null);
        
        TextView amount_label = (TextView)view_pwd.findViewById(R.id.amount_title32);
        TextView amount = (TextView)view_pwd.findViewById(R.id.amount_value32);
        amount.setText(AppContext.amountForShow);
        TextView card_number = (TextView)view_pwd.findViewById(R.id.card_number132);
        TextView card_title = (TextView)view_pwd.findViewById(R.id.card_title132);
        // By default the card row shows the display form of debitCardNoField2.
        card_number.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
        
        final EditText pwd = (EditText)view_pwd.findViewById(R.id.input_pwd_32);
        
        // Type 51 puts the credit card number in the first row and the paying card in a second
        // row. For a magnetic card, that second row is rebuilt from debitCardNoField2.
        if(currentBusinessType == 51){
        	card_title.setText(R.string.ccpb_card_title);
        	card_number.setText(AppContext.creditCardNoForShow);
        	TextView tv_card_title_32 = (TextView)view_pwd.findViewById(R.id.card_title32);
        	tv_card_title_32.setVisibility(View.VISIBLE);
        	tv_card_title_32.setText(R.string.card_no_title);
        	TextView tv_card_number_32 = (TextView)view_pwd.findViewById(R.id.card_number32);
        	tv_card_number_32.setVisibility(View.VISIBLE);
        	tv_card_number_32.setText(AppContext.debitCardNoForShow);
        	if("MAGNETIC_CARD".equals(AppContext.cardType)){
        		tv_card_number_32.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
        	}
        }else if(currentBusinessType == 61){
        	// For type 61 the extra-data rows are filled but set to GONE, so the card number does
        	// not appear in the dialog.
        	TextView ext_data_title_32 = (TextView)view_pwd.findViewById(R.id.ext_data_title32);
        	ext_data_title_32.setVisibility(View.GONE);
        	ext_data_title_32.setText(R.string.sjcz_bankcardno_title);
        	TextView ext_data_32 = (TextView)view_pwd.findViewById(R.id.ext_data32);
        	ext_data_32.setVisibility(View.GONE);
        	ext_data_32.setText(AppContext.debitCardNoForShow);
        }
		
        // The dialog title follows the same type choice as ldRequestCard, without the "12345" flag
        // case.
        String title = getString(R.string.consume);
        if(currentBusinessType  == 41){
        	// Type 41 sets the shared AppContext.amountForShow to "0.00" and hides the amount row.
        	AppContext.amountForShow = "0.00";
        	amount.setVisibility(View.GONE);
        	amount_label.setVisibility(View.GONE);
        	title = getString(R.string.yecx_title);
        }else if(currentBusinessType == 31){
			title = getString(R.string.repeal_check);
		}else if(currentBusinessType == 51){
			title = getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType == 61){
			title = getString(R.string.tool_sjcz_title);
		}
        
        TextView tvTitle = (TextView)view_pwd.findViewById(R.id.main_head_title);
        tvTitle.setText(title);
        
        ImageView imgBack = (ImageView)view_pwd.findViewById(R.id.main_head_back);
        imgBack.setVisibility(View.VISIBLE);
        // The back slot shows the small app icon; no click listener is attached to it here.
        imgBack.setImageResource(R.drawable.app_icon_small);
        
        TextView tvcancel = (TextView)view_pwd.findViewById(R.id.main_head_right_text);
        tvcancel.setVisibility(View.VISIBLE);
        tvcancel.setText(getString(R.string.btn_cancel));
        tvcancel.setTextColor(Color.BLACK);
        // Cancel posts DEV_INTERACT_CANCLE, which only finishes the activity; unlike
        // cancelOperate, it does not reset the device or reopen a start screen.
        tvcancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE,555);
				pwdEnterDialog.dismiss();
			}
        	
        });
	       
        Button okBtn = (Button)view_pwd.findViewById(R.id.pwd_ok_btn_14);
        // OK posts CREATE_PINBLOK with the typed text; an empty text is allowed, and the handler
        // treats it as no PIN.
        okBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK,
						pwd.getText().toString());
				if (pwdEnterDialog.isShowing()) {
					pwdEnterDialog.dismiss();
				}
			}
        	
        });

        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(view_pwd);
        // The dialog ignores back presses and outside taps; it closes only through its buttons.
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
        Tools.figureCount(MFSwipAndPIN.this, "load_trade_input_password");
		
    }

    /**
     * 校验信用卡
     * 
     * @param result
     *            卡号
     */
    private void checkCreditCard(final String result) {
    	// isSending is set before the thread starts and never cleared here, so only the first call
    	// on this screen sends a request.
    	if(!isSending){
    		isSending = true;
            new Thread() {

                public void run() {
                    
                    Map<String, String> params = new HashMap<String, String>();
                    // The request sends AppContext.debitCardNoField2, which is also the value
                    // every caller passes as result.
                    params.put("cardNo", AppContext.debitCardNoField2);
                    A.i("cardNo------------------->");

                    try {

                        // Blocking POST from this worker thread to the validCreditAndBank path;
                        // the response is parsed as JSON.
                        String response = Caller.doPost1(params, "", "Android",
                                A.LEFU_CUSTOMERAPP
                                        + "validCreditAndBank");

                        JSONObject json = new JSONObject(response);
                        // The fields are written before the message is posted, so the handler
                        // reads values that are already set.
                        MFSwipAndPIN.this.code = json.optString("code");
                        MFSwipAndPIN.this.resultCode = json
                                .optString("resultCode");
                        MFSwipAndPIN.this.msg = json.optString("msg");

                        // Only code "00" counts as an answer; resultCode then chooses between PIN
                        // entry and the two refusal notices.
                        if ("00".equals(MFSwipAndPIN.this.code)) {
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        // A network or JSON failure ends the same way as a refused code: a notice,
                        // then finish.
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }

            }.start();
    	}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Timing values are reset whenever the screen pauses.
        this.startTime = 0;
        this.totalTime = "";
    }

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
		        
				// Stops the swipe and insert alternation and its pending messages, then starts the
				// hand animation.
				case MFSwipAndPIN.STOP_SWIP_INSERT_ANIM:
		            handler.removeMessages(START_SWIP);
		            handler.removeMessages(START_INSERT);
		            icCard.clearAnimation();
		            magneticCard.clearAnimation();
		            changeToPWDAnim();
		
		            break;
		
		        case SWIP_SUCCESS:
		            chgeEnterPIN();
		
		            break;
		
		        // arg1 carries the device code. Four codes cancel the whole operation; any other
		        // code only shows the text and leaves the screen as it is.
		        case SWIP_FAILED:
		            String strSwipFail = "";
		            if (null != msg.obj)
		                strSwipFail = (String) msg.obj;
		
		            if (msg.arg1 == 36369
		                    || msg.arg1 == 36370
		                    || msg.arg1 == 21
		                    || msg.arg1 == 36352) {
		                cancelOperate();
		            } else {
		                Tools.showNotify(MFSwipAndPIN.this, strSwipFail);
		            }
		            break;
		
		        // START_SWIP and START_INSERT re-post each other after DURATION, alternating the
		        // two pictures every 2000 ms. Removing the other code first keeps at most one
		        // switch pending.
		        case START_SWIP:
		            startSwip(0);
		            handler.removeMessages(START_INSERT);
		            handler.sendEmptyMessageDelayed(START_INSERT,DURATION);
		            break;
		
		        case START_INSERT:
		            startINPUT();
		
		            handler.removeMessages(START_SWIP);
		            handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
		            break;
		        // Clears the animations of all three pictures and both pending switch messages.
		        case STOP_ALL_ANIM:
		            handler.removeMessages(START_SWIP);
		            handler.removeMessages(START_INSERT);
		            icCard.clearAnimation();
		            magneticCard.clearAnimation();
		            hand.clearAnimation();
		            break;
		        case INPUT_PIN:
		            enterPIN();
		
		            break;
		
		        case CREATE_PINBLOK:
		            String pwd = (String) msg.obj;
		
		            // An empty PIN stores the fixed sixteen-F block and goes straight to
		            // getPinSucc without a device call; any typed PIN goes to getPinblock.
		            if (TextUtils.isEmpty(pwd)) {
		                AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
		                getPinSucc();
		            } else {
		                getPinblock(pwd);
		            }
		            break;
		
		        case DEV_INTERACT_CANCLE:
		            finish();
		            break;
		
		        case PIN_FAILED:
		            String strPinFail = "";
		            if (null != msg.obj)
		                strPinFail = (String) msg.obj;
		            // Code 36369 cancels the operation; any other code is shown together with its
		            // text.
		            if (msg.arg1 == 36369) {
		                cancelOperate();
		            } else {
		                Tools.showNotify(MFSwipAndPIN.this, "input pin error:"
		                        + msg.arg1 + strPinFail);
		            }
		
		            break;
		        case PIN_SUCCESS:
		         getPinSucc();
		            break;
		
		        // A refused code or a failed request closes the screen after the notice.
		        case CHECK_FAILED:
		            Tools.showNotify(MFSwipAndPIN.this, "校验信用卡失败");
		            finish();
		            break;
		
		        case CHECK_SUCCESS:
		            // resultCode "00" opens the PIN dialog, while "01" and "02" show their notices
		            // and close. Any other value leaves the screen as it is.
		            if ("00".equals(resultCode)) {
		                enterPIN();
		            } else if ("01".equals(resultCode)) {
		                Tools.showNotify(MFSwipAndPIN.this,
		                        getString(R.string.t0_credit_not_support));
		                finish();
		            } else if ("02".equals(resultCode)) {
		                Tools.showNotify(MFSwipAndPIN.this,
		                        getString(R.string.t0_credit_not_credit));
		                finish();
		            }
		            break;
		
		        case DEV_INTERACT_ERR:
		            // 555, sent by commonErrorProcess, cancels and shows the timeout notice. Any
		            // other value shows the message text with its E code and keeps the screen
		            // open.
		            if (msg.arg1 == 555) {
		                cancelOperate();
		                Tools.showNotify(MFSwipAndPIN.this, getString(
		                        R.string.error_operator_timeout,
		                        getString(R.string.error_cancel_trade_tips)));
		            } else {
		                String errMsg = "";
		                if (null != msg.obj)
		                    errMsg = (String) msg.obj;
		                Tools.showNotify(MFSwipAndPIN.this, errMsg);
		            }
		            break;
		
		        default:
		            break;
		        }
		}
	};
}
