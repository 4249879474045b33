/*
 * Runs the card step of a transaction against the reader object in AppContext.controller. It
 * prompts for a swipe or chip insert, takes the card number from track 2, optionally checks the
 * card with a server call, has the reader collect an encrypted PIN, then reads, increments and
 * writes back the batch and serial numbers stored on the reader before opening the next screen
 * chosen by business type. Reader callbacks and worker threads report progress by posting message
 * codes to the handler, which runs the animations, shows notices and moves the flow on or cancels
 * it. Results reach other screens through static AppContext fields such as amount, card number,
 * track 2, field 55, PIN block, batch and serial number. The normal order is startBusiness,
 * stRequestCard, the magnetic or PBOC callback, SWIP_SUCCESS, then checkCreditCard for type 92 or
 * enterPIN, then PIN_SUCCESS, readBatchNoSysNo, updateSysNoToPOS and nextBusiness.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;
import com.rennemex.kdbib.A;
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
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 刷卡输入密码
 * 
 */
public class STSwipAndPIN extends BasicActivity implements OnClickListener {
    /**
     * Message codes posted to the handler as what. SWIP_FAILED and PIN_FAILED are also reused as
     * argument values inside a SWIP_FAILED message. An argument of SWIP_FAILED finishes the screen
     * with a cancel notice. PIN_FAILED shows a read-failure notice and cancels, and 9758 shows a
     * different notice and cancels. Any other value is shown as a number followed by the message
     * text.
     */
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int PIN_SUCCESS = 200;
    private static final int PIN_FAILED = -200;
    /**
     * Posted only by checkCreditCard. CHECK_SUCCESS means the server reply's code was "00", and
     * the handler then decides by resultCode. CHECK_FAILED covers any other code and any exception
     * during the request.
     */
    private static final int CHECK_SUCCESS = 3;// 信用卡校验成功标识
    private static final int CHECK_FAILED = 2;// 信用卡校验失标识
    /**
     * Drive an alternating loop in the handler: each case plays one 2000 ms animation and
     * schedules the other code 2000 ms later. The magnetic and chip prompts therefore take turns
     * until a stop code removes both pending messages.
     */
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    /**
     * STOP_SWIP_INSERT_ANIM ends the loop and switches to the hand animation. STOP_ALL_ANIM ends
     * the loop and also clears the hand animation without starting another one.
     */
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int STOP_ALL_ANIM = 342;

    /**
     * With argument 555 the handler cancels the whole operation. Otherwise it only shows msg.obj
     * as text (empty when null) and leaves the screen as it is.
     */
    private static final int DEV_INTERACT_ERR = 2312;// 与设备交互异常
    private TextView pageTitle;
    private TextView cardNumber;
    private ImageView showImg;
    private ImageView magneticCard;
    private ImageView icCard;
    private ImageView hand;
    /**
     * Read from the intent extra "businessType" in setupView, defaulting to 21. Labels, reader
     * prompt text, TLV values and the next activity all branch on it.
     */
    private int currentBusinessType;// 业务类型
    /**
     * Length in ms of one pass of each card and hand animation; it matches the 2000 ms delay
     * between START_SWIP and START_INSERT.
     */
    private static final int DURATION = 2000;
    /**
     * resultCode, code and msg are written on the checkCreditCard worker thread and read later by
     * the handler's CHECK_SUCCESS case. The local msg in stRequestCard and enterPIN and the msg
     * parameter of handleMessage shadow this field, so those methods never touch it.
     */
    private String resultCode;// 用于信用卡校验结果返回码的判断
    private String code;// 用于信用卡校验结果返回码的判断
    private String msg;// 信用卡校验结果信息
    /**
     * Taken from the intent extra "infoForUpload". Only type 51 uses it, forwarding it to
     * STCCPBTrading when it is non-null.
     */
    private CreditInfoForUpLoad infoForUpload;// 储蓄卡清算资料
    /**
     * Set to AppContext.cardType only when the reader reports a chip card, and stays "" after a
     * magnetic swipe. Type 92 forwards it as the "ICFlag" extra.
     */
    private String mCardType = "";
    /**
     * Filled only for type 81, from the "bean" extra. setupView shows its amount and receiver
     * card, and PIN_SUCCESS passes it on to UIPayerActivity.
     */
    private UIMoneyBean extra;
    /**
     * Used as the key argument of every Tools.dataCount error record in this class.
     */
    private static String TAG = "swing_err_st";// 友盟存储KEY前缀

    /**
     * Set just before startSwipe; enterPIN subtracts it to record how long the card read took.
     */
    private long startTime;// 刷卡开始时间
    private String totalTime;// 读卡成功耗时
    private String prefix = "st";// 数据统计前缀
    /**
     * Built once in onCreate from customer number, serial, app version and device info. Each error
     * handler prepends prefix and an error description and stores the result back, so a second
     * error on the same screen also carries the first error's text.
     */
    private String uMengValue = "";

    /**
     * Guards checkCreditCard so only one validation request starts. No shown code sets it back to
     * false, so later calls on the same instance do nothing.
     */
    private boolean isSending = false;

    /**
     * 操作界面切换，完成业务流程
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the customer swipes and enters the PIN on the reader.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);
        // 初始化控件
        setupView();
        // Records a page-load count before the reader is contacted.
        Tools.figureCount(this, "load_trade_swip_card");
        // currentBusinessType is only set inside setupView, so that call has to come first. Type
        // 61 and intent flags of 12345 get the handler's alternating swipe and insert loop. All
        // other cases get a single endlessly repeating swipe animation, which only the stop codes
        // clear.
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else if (12345 == getIntent().getFlags()) {// 读卡功能
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            startSwip(Animation.INFINITE);
        }
        // Context string attached to every error statistic; the error handlers later prepend to
        // it.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(STSwipAndPIN.this)
                + ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT
                + ",版本号:" + Build.VERSION.RELEASE;
        // Starts the reader request on a background thread after the views and the first animation
        // are in place.
        startBusiness(); // 启动业务
    }

    /**
     * 初始化控件
     */
    @SuppressLint("NewApi")
    private void setupView() {
        // Binds the views and fills the header, labels and amount fields according to business
        // type. As a side effect it stores currentBusinessType and infoForUpload from the intent.
        // Displayed amounts come from static AppContext display fields, except for type 81, which
        // reads its own "bean" extra.
        showImg = (ImageView) findViewById(R.id.pos_icon);
        showImg.setBackgroundResource(R.drawable.c821_face);
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        magneticCard.setImageResource(R.drawable.card);
        TextView tips1 = (TextView) findViewById(R.id.tips1);
        tips1.setText(R.string.swipe_tips0);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallLabel = (TextView) findViewById(R.id.small_label);
        smallLabel.setVisibility(View.VISIBLE);
        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        // 页面的后退
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        Intent intent = getIntent();
        infoForUpload = (CreditInfoForUpLoad) intent
                .getSerializableExtra("infoForUpload");
        A.i("infoForUpload------" + infoForUpload);
        // A missing extra means type 21, which shares the consume labels with type 92 below.
        currentBusinessType = intent.getIntExtra("businessType", 21);
        if (currentBusinessType == 31) {
            smallLabel.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallLabel.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallLabel.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            findViewById(R.id.amount_value).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            smallLabel.setText(getString(R.string.tool_function_sub_title1));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            // Within type 51, intent flags of 12345 hide the whole amount block and only change
            // the title. Otherwise the card number, the amount and a second amount from AppContext
            // are shown.
            if (12345 == getIntent().getFlags()) {
                findViewById(R.id.amount_layout).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
                cardTitle1.setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);
                TextView amountTitle1 = (TextView) findViewById(R.id.amount_title);
                amountTitle1.setText(getString(R.string.ccpb_edit_text_tips_1));
                TextView amountValue = (TextView) findViewById(R.id.amount_value);
                amountValue.setText(AppContext.amountForShow);
                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpbAmountValue.setVisibility(View.VISIBLE);
                ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            // Type 61 reuses the card-number rows for amounts and the amount row for a phone
            // number. The local cardNumber declared below shadows the field, so it writes the
            // card_number view, while the field stays bound to card_number1.
            TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
            TextView amountTitle1 = (TextView) findViewById(R.id.amount_title);
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            smallLabel.setText(getString(R.string.tool_cz_title));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            amountTitle1.setText(getString(R.string.phoneno_title));
            amountValue.setText(AppContext.phonenumber);
            cardTitle1.setText(R.string.cz_amount_title);
            TextView cardNumber1 = (TextView) findViewById(R.id.card_number1);
            cardNumber1.setText(AppContext.rcgAmountForShow);
            TextView cardTitle = (TextView) findViewById(R.id.card_title);
            cardTitle.setVisibility(View.VISIBLE);
            cardTitle.setText(R.string.acturl_amount_title);
            TextView cardNumber = (TextView) findViewById(R.id.card_number);
            cardNumber.setVisibility(View.VISIBLE);
            cardNumber.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 71) {
            smallLabel.setText(getString(R.string.kc_account));
            amountTitle.setText(getString(R.string.kc_kc_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {
            // Type 81 requires the "bean" extra, because extra is dereferenced a few lines down
            // for the amount and the receiver card.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            TextView pageTitle = (TextView) findViewById(R.id.main_head_title);
            pageTitle.setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(extra.getAmount() + "元");
            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);
            card_kk_num1.setText(extra.getReceiverBankCard());
        }

    }

    /**
     * 刷卡动画
     */
    private void startSwip(int repeatCount) {
        // Plays the magnetic-card prompt: the IC image is stopped and hidden, and the card image
        // slides horizontally from 0.9 of its own width to the left of its place to one width to
        // the right. INFINITE (from onCreate) loops the slide. 0 (from the handler loop) plays a
        // single 2000 ms pass so the loop can switch to the insert prompt. The hand image is
        // hidden in both cases.
        A.i("startSwip.....");
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        TranslateAnimation moveToRightAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.9F, Animation.RELATIVE_TO_SELF,
                1.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F);
        moveToRightAnim.setDuration(DURATION);
        moveToRightAnim.setRepeatCount(repeatCount);
        moveToRightAnim.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(moveToRightAnim);
        hand.setVisibility(View.GONE);
    }

    /**
     * 插卡动画
     */
    private void startINPUT() {
        // Plays the chip-card prompt once. The magnetic image is stopped and hidden, and the IC
        // image slides left from its place by half the display width in absolute pixels, over
        // DURATION with no repeat. The handler loop decides when the next prompt starts.
        A.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        TranslateAnimation moveToLeftAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.ABSOLUTE,
                -(AppContext.getDisplayWidth() / 2),
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
                0.0F);
        moveToLeftAnim.setDuration(DURATION);
        moveToLeftAnim.setRepeatCount(0);
        moveToLeftAnim.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(moveToLeftAnim);
    }

    /**
     * 切换为输入密码动画
     */
    private void changeToPWDAnim() {
        // Hides both card images and loops the hand image from its place to half its width right
        // and 0.4 of its height down. It repeats until STOP_ALL_ANIM clears it.
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        TranslateAnimation moveToRightDownAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
                0.5F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.4F);
        moveToRightDownAnim.setDuration(DURATION);
        moveToRightDownAnim.setRepeatCount(Animation.INFINITE);
        moveToRightDownAnim.setRepeatMode(Animation.RESTART);
        hand.startAnimation(moveToRightDownAnim);
    }

    /**
     * 开始读卡
     */
    private void startBusiness() {
        // Runs stRequestCard off the main thread. Only exceptions thrown while stRequestCard
        // itself runs reach the catch; failures the reader reports later arrive through the
        // callbacks' onError instead. The catch records the failure in several statistics and
        // posts DEV_INTERACT_ERR with the ":F38" text.
        new Thread() {
            @Override
            public void run() {
                try {
                    stRequestCard();// 请求银行卡
                } catch (Exception exception) {
                    uMengValue = prefix + "获得卡类型异常" + uMengValue;

                    Tools.dataCount(STSwipAndPIN.this,
                            AppContext.event_get_cart_type_exc_id, TAG,
                            uMengValue);
                    Tools.dataCount(STSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(STSwipAndPIN.this,
                            Tools.getUmengAppVersion(STSwipAndPIN.this),
                            AppContext.event_get_cart_type_exc_id, uMengValue);
                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_get_card_type_exc_id,
                            AppContext.getUserDevizeType());
                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.getUserDevizeType(),
                            AppContext.event_get_card_type_exc_id);

                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(STSwipAndPIN.this),
                            AppContext.event_get_card_type_exc_id);

                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F38"));

                }
            }
        }.start();
    }

    /**
     * 请求银行卡
     */
    private void stRequestCard() {
        // Chooses the prompt text for the reader. For intent flags 12345 and for type 41 it also
        // overwrites the shared AppContext.amount with the all-F value before the read; other
        // types send whatever AppContext.amount already holds. The flag check comes first, so a
        // type 41 screen opened with flags 12345 gets the flag prompt. It then asks the reader for
        // a card, and the callbacks split into the magnetic path and the chip (PBOC) path.
        String msg = "   " + getString(R.string.consume);
        if (12345 == getIntent().getFlags()) {
            AppContext.amount = "FFFFFFFFFFFF";
            msg = " " + getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 41) {
            AppContext.amount = "FFFFFFFFFFFF";
            msg = " " + getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            msg = "   " + getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            msg = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            msg = " " + getString(R.string.tool_sjcz_title);
        }
        A.i("startSwipe,AppContext.amount:" + AppContext.amount);
        // The timer starts here, so the time recorded in enterPIN covers waiting for the card,
        // reading it and any server check.
        startTime = System.currentTimeMillis();
        AppContext.controller.startSwipe(3, 0, 60, 1, msg, AppContext.amount,
                new MPOSControllerCallback() {

                    @Override
                    public void onCardSwipeSuc(String track1, String track3,
                            String randomNumber, String track2, String panSeq) {
                        // Every 'F' is removed from track 2, not only trailing ones; for example
                        // "1234=5678F" becomes "1234=5678". The card number is later taken as the
                        // text before '='.
                        String realtrack2 = track2.replace("F", "");
                        AppContext.cardType = "MAGNETIC_CARD";
                        A.i("startSwipe,cardType:"
                                + AppContext.cardType);
                        magneticCardSwipeProcess(realtrack2);
                    }

                    @Override
                    public void onCardSwipeDetected(int eventId) {
                        A.i("swip card ,eventId:" + eventId);
                        // Event 1 is treated as a chip card: it is marked IC_CARD and PBOC starts.
                        // Event 2 posts SWIP_FAILED with SWIP_FAILED, which shows the cancel
                        // notice and finishes. Event 3 posts DEV_INTERACT_ERR with 555, which runs
                        // cancelOperate. Other event ids are ignored.
                        if (eventId == 1) {
                            AppContext.cardType = "IC_CARD";
                            mCardType = AppContext.cardType;
                            A.i("startSwipe,cardType:"
                                    + AppContext.cardType);
                            beginPBOC();
                        }
                        if (eventId == 2)
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                                    SWIP_FAILED);
                        if (eventId == 3)
                            UIHelper.sendMsgToHandler(handler,
                                    DEV_INTERACT_ERR, 555);
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        uMengValue = prefix + "获取卡类型失败" + errCode + "原因:"
                                + errDesc + " " + uMengValue;

                        Tools.dataCount(STSwipAndPIN.this,
                                AppContext.event_get_cart_type_err_id, TAG,
                                uMengValue);
                        Tools.dataCount(STSwipAndPIN.this,
                                AppContext.event_swing_err_id, TAG, uMengValue);
                        Tools.dataCount(STSwipAndPIN.this,
                                Tools.getUmengAppVersion(STSwipAndPIN.this),
                                AppContext.event_get_cart_type_err_id,
                                uMengValue);
                        Tools.figureCount(STSwipAndPIN.this,
                                AppContext.event_machines_step_3_id,
                                AppContext.event_get_card_type_error_id,
                                AppContext.getUserDevizeType());
                        Tools.figureCount(STSwipAndPIN.this,
                                AppContext.event_machines_type_id,
                                AppContext.getUserDevizeType(),
                                AppContext.event_get_card_type_error_id);

                        Tools.figureCount(STSwipAndPIN.this,
                                AppContext.event_version_id,
                                Tools.getUmengAppCode(STSwipAndPIN.this),
                                AppContext.event_get_card_type_error_id);

                        // Error codes 1 and 2 go through the 9758 case, which shows its own notice
                        // and cancels. Any other code shows a notice built from ":F39", the
                        // reader's description and the text looked up for the code, without
                        // cancelling.
                        if (errCode == 1 || errCode == 2) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                                    9758);
                            return;
                        }
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                                getString(R.string.error_call_dev, ":F39")
                                        + ":"
                                        + errDesc
                                        + ":"
                                        + AppContext.msgCodeMap.getByCode(
                                                errCode, CodeType.ST));
                    }

                });
    }

    /**
     * 读取批次号流水号
     */
    private void readBatchNoSysNo() {
        // Called from PIN_SUCCESS for every type except 81. It reads the reader's stored user data
        // on a worker thread, splits it into batch and serial number, and hands off to
        // updateSysNoToPOS. The catch only sees exceptions from starting the read. Reader failures
        // come through onError, which records statistics and posts ":F59".
        new Thread() {
            public void run() {
                try {
                    AppContext.controller
                            .getUserDefinedDataOne(new MPOSControllerCallback() {
                                @Override
                                public void onGetDataOneSuc(String str) {
                                    A.i("读取批次号流水号成功" + str);
                                    // The first 6 characters become the batch number and the next
                                    // 6 the serial. For example, "000123000456" gives batch
                                    // "000123" and serial "000456". A string shorter than 12
                                    // characters throws here inside the callback.
                                    AppContext.batchNo = str.substring(0, 6);
                                    AppContext.systemTrackingNumber = str
                                            .substring(6, 12);
                                    updateSysNoToPOS();
                                }

                                @Override
                                public void onError(int errCode, String errDesc) {
                                    uMengValue = prefix + "读取批次流水错误"
                                            + errCode + "原因:" + errDesc + " "
                                            + uMengValue;

                                    Tools.dataCount(
                                            STSwipAndPIN.this,
                                            AppContext.event_get_batch_serial_no_err_id,
                                            TAG, uMengValue);
                                    Tools.dataCount(STSwipAndPIN.this,
                                            AppContext.event_swing_err_id, TAG,
                                            uMengValue);
                                    Tools.dataCount(STSwipAndPIN.this, Tools
                                            .getUmengAppVersion(STSwipAndPIN.this),
                                            AppContext.event_get_batch_serial_no_err_id,
                                            uMengValue);
                                    A.i("读取批次号失败errCode:" + errCode
                                            + ",errDesc:" + errDesc);
                                    Tools.figureCount(STSwipAndPIN.this,
                                            AppContext.event_machines_step_3_id,
                                            AppContext.event_get_batch_number_error_id,
                                            AppContext.getUserDevizeType());
                                    Tools.figureCount(STSwipAndPIN.this,
                                            AppContext.event_machines_type_id,
                                            AppContext.getUserDevizeType(),
                                            AppContext.event_get_batch_number_error_id);

                                    Tools.figureCount(STSwipAndPIN.this,
                                            AppContext.event_version_id,
                                            Tools.getUmengAppCode(STSwipAndPIN.this),
                                            AppContext.event_get_batch_number_error_id);
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev, ":F59")
                                                    + ":"
                                                    + errDesc
                                                    + ":"
                                                    + AppContext.msgCodeMap
                                                            .getByCode(errCode,
                                                                    CodeType.ST));
                                }
                            });
                } catch (Exception e) {
                    uMengValue = prefix + "读取批次流水异常 " + uMengValue;

                    Tools.dataCount(STSwipAndPIN.this,
                            AppContext.event_get_batch_serial_no_err_id, TAG,
                            uMengValue);
                    Tools.dataCount(STSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(STSwipAndPIN.this,
                            Tools.getUmengAppVersion(STSwipAndPIN.this),
                            AppContext.event_get_batch_serial_no_err_id,
                            uMengValue);
                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_get_batch_number_error_id,
                            AppContext.getUserDevizeType());
                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.getUserDevizeType(),
                            AppContext.event_get_batch_number_error_id);

                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(STSwipAndPIN.this),
                            AppContext.event_get_batch_number_error_id);

                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F61"));
                }
            };
        }.start();
    }

    /**
     * POS机流水号+1
     */
    private void updateSysNoToPOS() {
        // Increments the serial read earlier and writes batch plus new serial back to the reader.
        // nextBusiness runs only from the reader's write-success callback. A failure leaves this
        // screen open with a notice: ":F62" for reader errors, ":F63" for exceptions such as a
        // non-numeric serial.
        new Thread() {
            public void run() {
                try {
                    // The serial is parsed as a decimal int and incremented before formatting; for
                    // example "000456" becomes 457 and is then passed to
                    // Tools.formatSystemTrackingNo. AppContext.systemTrackingNumber holds the new
                    // value even if the write below fails.
                    AppContext.systemTrackingNumber = Tools
                            .formatSystemTrackingNo(Integer
                                    .parseInt(AppContext.systemTrackingNumber) + 1);
                    // 保存18位流水号
                    String readBatchNo = AppContext.batchNo
                            + AppContext.systemTrackingNumber;
                    AppContext.controller.setUserDefinedDataOne(readBatchNo,
                            new MPOSControllerCallback() {
                                @Override
                                public void onSetDataOneSuc() {
                                    A.i("更新批次号+流水号,成功");
                                    nextBusiness();
                                }

                                @Override
                                public void onError(int errCode, String errDesc) {
                                    uMengValue = prefix + "注入批次流水错误"
                                            + errCode + "原因:" + errCode + " "
                                            + uMengValue;

                                    Tools.dataCount(
                                            STSwipAndPIN.this,
                                            AppContext.event_inject_batch_serial_no_err_id,
                                            TAG, uMengValue);
                                    Tools.dataCount(STSwipAndPIN.this,
                                            AppContext.event_swing_err_id, TAG,
                                            uMengValue);
                                    Tools.dataCount(
                                            STSwipAndPIN.this,
                                            Tools.getUmengAppVersion(STSwipAndPIN.this),
                                            AppContext.event_inject_batch_serial_no_err_id,
                                            uMengValue);
                                    A.i("18保存流水号失败errCode:"
                                            + errCode + ",errDesc:" + errDesc);
                                    Tools.figureCount(STSwipAndPIN.this,
                                            AppContext.event_machines_step_3_id,
                                            AppContext.event_update_batch_number_error_id,
                                            AppContext.getUserDevizeType());
                                    Tools.figureCount(STSwipAndPIN.this,
                                            AppContext.event_machines_type_id,
                                            AppContext.getUserDevizeType(),
                                            AppContext.event_update_batch_number_error_id);

                                    Tools.figureCount(STSwipAndPIN.this,
                                            AppContext.event_version_id,
                                            Tools.getUmengAppCode(STSwipAndPIN.this),
                                            AppContext.event_update_batch_number_error_id);
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev, ":F62")
                                                    + ":"
                                                    + errDesc
                                                    + ":"
                                                    + AppContext.msgCodeMap
                                                            .getByCode(errCode,
                                                                    CodeType.ST));
                                }
                            });

                } catch (Exception e) {
                    uMengValue = prefix + "注入批次流水错误" + uMengValue;
                    Tools.dataCount(STSwipAndPIN.this,
                            AppContext.event_inject_batch_serial_no_err_id,
                            TAG, uMengValue);
                    Tools.dataCount(STSwipAndPIN.this,
                            AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(STSwipAndPIN.this,
                            Tools.getUmengAppVersion(STSwipAndPIN.this),
                            AppContext.event_inject_batch_serial_no_err_id,
                            uMengValue);
                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_machines_step_3_id,
                            AppContext.event_update_batch_number_error_id,
                            AppContext.getUserDevizeType());
                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_machines_type_id,
                            AppContext.getUserDevizeType(),
                            AppContext.event_update_batch_number_error_id);

                    Tools.figureCount(STSwipAndPIN.this,
                            AppContext.event_version_id,
                            Tools.getUmengAppCode(STSwipAndPIN.this),
                            AppContext.event_update_batch_number_error_id);

                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F63"));
                }
            }

        }.start();
    }

    /**
     * 下一个业务
     */
    private void nextBusiness() {
        // Opens the next screen for types 21, 92, 41, 51 and 71; other types start no activity
        // here but still stop the animations and finish. Type 92 also passes the chip flag and its
        // own type, and type 51 passes the clearing data when present. This runs from the reader's
        // write-success callback.
        if (currentBusinessType == 21) {
            startActivity(new Intent(STSwipAndPIN.this, STTrading.class));
        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(STSwipAndPIN.this, STTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(STSwipAndPIN.this, STBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            Intent intent = new Intent(STSwipAndPIN.this, STCCPBTrading.class);
            if (infoForUpload != null) {
                intent.putExtra("infoForUpload", infoForUpload);
            }
            startActivity(intent);
        } else if (currentBusinessType == 71) {
            A.i("进入快充上送数据界面*******************************");
            startActivity(new Intent(STSwipAndPIN.this, STKcTrading.class));
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        // For chip cards, Tools.c821Show gets the two warning strings before this screen finishes.
        if ("IC_CARD".equals(AppContext.cardType)) {
            Tools.c821Show(getString(R.string.pos_show_warning_01),
                    getString(R.string.pos_show_warning_02), 60);
        }
        finish();
    }

    /**
     * 磁条卡数据处理 以及调用校验信用卡或者输入密码
     *
     * @param track2Data
     */
    private void magneticCardSwipeProcess(String track2Data) {
        // ---解析2磁道数据
        if (12345 == getIntent().getFlags()) {// 获取卡号业务不输密码
            // With intent flags 12345 only the card number is kept: the text before '=' goes to
            // creditCardNoField48 together with its masked form, the device is reset, and the
            // screen finishes with no PIN step. A track 2 without '=' makes indexOf return -1, and
            // substring(0, -1) throws.
            AppContext.creditCardNoField48 = track2Data.substring(0,
                    track2Data.indexOf("="));
            AppContext.creditCardNoForShow = Tools
                    .hideCardNo(AppContext.creditCardNoField48);
            Tools.resetDevice(DevizeType.C821);
            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
            finish();
        } else {
            // Records a successful magnetic read before the card number is parsed.
            Tools.dataCount(this, "success_rate", "read_suc", "磁条卡");
            boolean canContinue = true;
            AppContext.track2Data = track2Data;
            // ---解析卡号
            int index = track2Data.indexOf("=");
            AppContext.debitCardNoField2 = track2Data.substring(0, index);
            // For type 31, the new card number must end in the same four digits as the masked
            // number already in AppContext.debitCardNoForShow. For example, "6222001234" matches
            // "6222****1234". On a mismatch the screen cancels; on a match the masked number is
            // refreshed. Both strings need at least four characters.
            if (currentBusinessType == 31) {
                int len1 = AppContext.debitCardNoField2.length();
                String last4num1 = AppContext.debitCardNoField2.substring(
                        len1 - 4, len1);
                int len2 = AppContext.debitCardNoForShow.length();
                String last4num2 = AppContext.debitCardNoForShow.substring(
                        len2 - 4, len2);
                if (!last4num1.equals(last4num2)) {
                    Tools.showNotify(STSwipAndPIN.this,
                            getString(R.string.plz_swipe_err));
                    cancelOperate();
                    canContinue = false;
                } else {
                    AppContext.debitCardNoForShow = Tools
                            .hideCardNo(AppContext.debitCardNoField2);
                }
            } else {
                AppContext.debitCardNoForShow = Tools
                        .hideCardNo(AppContext.debitCardNoField2);
            }
            if (canContinue) {
                // 调service接口校验信用卡
                UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                if (currentBusinessType == 92) {
                    checkCreditCard(AppContext.debitCardNoField2);
                } else {
                    enterPIN();// 输密码
                }
            }
        }
    }

    /**
     * 开始PBOC
     */
    private void beginPBOC() {
        // Builds the TLV data the reader needs to start chip processing. Tag 9C is "20" for type
        // 31, "30" for type 41 and "00" otherwise. 9F02 carries AppContext.amount except for type
        // 41, which sends twelve zeros. 9F03 is twelve zeros in every branch, and the four DF7x
        // entries are fixed.
        Map<String, String> mapTlvToPos = new HashMap<String, String>();
        if (currentBusinessType == 31) {
            mapTlvToPos.put("9C", "20");
            mapTlvToPos.put("9F02", AppContext.amount);
            mapTlvToPos.put("9F03", "000000000000");
        } else if (currentBusinessType == 41) {
            mapTlvToPos.put("9C", "30");
            mapTlvToPos.put("9F02", "000000000000");
            mapTlvToPos.put("9F03", "000000000000");
        } else {
            mapTlvToPos.put("9C", "00");
            mapTlvToPos.put("9F02", AppContext.amount);
            mapTlvToPos.put("9F03", "000000000000");
        }
        A.i("9C:" + mapTlvToPos.get("9C"));
        mapTlvToPos.put("DF7C", "01");
        mapTlvToPos.put("DF71", "06");
        mapTlvToPos.put("DF72", "01");
        mapTlvToPos.put("DF73", "01");
        // If TlvUtil.mapToTlv throws, the error is only logged and sendData stays null, which is
        // still passed to startPBOC.
        byte[] sendData = null;
        try {
            sendData = TlvUtil.mapToTlv(mapTlvToPos);
        } catch (Exception e) {
            A.e("tlv error ", e);
        }

        AppContext.controller.startPBOC(sendData, new MPOSControllerCallback() {
            @Override
            public void onStartPbocSuc(byte[] field55, String panSerial,
                    String track2Data, String expireDT, String acceptResult) {
                // The chip result is used only when acceptResult is "03" and track 2 is present.
                // Anything else posts SWIP_FAILED with PIN_FAILED, which shows the read-failure
                // notice and cancels.
                if ("03".equals(acceptResult) && null != track2Data) {
                    String realtrack2 = track2Data.replace("F", "");
                    A.i("PBOC track2 read");
                    AppContext.panSerial = panSerial;
                    A.i("PBOC panSerial:" + panSerial);
                    Tools.dataCount(STSwipAndPIN.this, "success_rate",
                            "read_suc", "芯片卡");
                    // Same 'F' stripping and '=' split as the magnetic path. Field 55 is stored as
                    // a hex string and the expiry date as given.
                    AppContext.track2Data = realtrack2;
                    // ---解析卡号
                    int index = realtrack2.indexOf("=");
                    AppContext.debitCardNoField2 = realtrack2.substring(0,
                            index);
                    AppContext.field55 = HexUtil.toString(field55);
                    A.i("PBOC field55:" + AppContext.field55);
                    AppContext.validity = expireDT;
                    A.i("PBOC expireDT:" + expireDT);
                    boolean canContinue = true;
                    // Here the type 31 check runs before the 12345 flag check, so a type 31 screen
                    // with those flags takes the last-four comparison and continues to PIN entry.
                    if (currentBusinessType == 31) {
                        int len1 = AppContext.debitCardNoField2.length();
                        String last4num1 = AppContext.debitCardNoField2
                                .substring(len1 - 4, len1);
                        int len2 = AppContext.debitCardNoForShow.length();
                        String last4num2 = AppContext.debitCardNoForShow
                                .substring(len2 - 4, len2);
                        if (!last4num1.equals(last4num2)) {
                            Tools.showNotify(STSwipAndPIN.this,
                                    getString(R.string.plz_swipe_err));
                            canContinue = false;
                            cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = Tools
                                    .hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else {
                        if (12345 == getIntent().getFlags()) {// 获取卡号业务不输密码
                            // In the flag case the card number is kept for display, PBOC is ended,
                            // and the reset and finish happen in the end callback. Error codes 1
                            // and 2 go to the 9758 notice and cancel instead; any other error
                            // still resets and finishes. canContinue is cleared, so no PIN is
                            // asked.
                            AppContext.creditCardNoField48 = realtrack2
                                    .substring(0, realtrack2.indexOf("="));
                            AppContext.creditCardNoForShow = Tools
                                    .hideCardNo(AppContext.creditCardNoField48);
                            AppContext.controller.endPBOC(0,
                                    new MPOSControllerCallback() {
                                        @Override
                                        public void onEndPBOCSuc() {
                                            A.i("onEndPBOCSucxxxx");
                                            Tools.resetDevice(DevizeType.C821);
                                            UIHelper.sendMsgToHandler(handler,
                                                    STOP_ALL_ANIM);
                                            finish();
                                        }

                                        @Override
                                        public void onError(int errCode,
                                                String errDesc) {
                                            if (errCode == 1 || errCode == 2) {
                                                UIHelper.sendMsgToHandler(
                                                        handler, SWIP_FAILED,
                                                        9758);
                                                return;
                                            }
                                            Tools.resetDevice(DevizeType.C821);
                                            UIHelper.sendMsgToHandler(handler,
                                                    STOP_ALL_ANIM);
                                            finish();
                                        }
                                    });
                            canContinue = false;
                        } else {
                            AppContext.debitCardNoForShow = Tools
                                    .hideCardNo(AppContext.debitCardNoField2);
                        }
                    }
                    // Mirrors the magnetic path: switch to the PIN prompt, then run the server
                    // check for type 92 or the reader's PIN entry for the others.
                    if (canContinue) {
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                        // 校验信用卡或者输入密码
                        if (currentBusinessType == 92) {
                            checkCreditCard(AppContext.debitCardNoField2);
                        } else
                            enterPIN();// 输密码
                    }

                } else {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                            PIN_FAILED);
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                uMengValue = prefix + "开始PBOC错误" + errCode + errDesc + " "
                        + uMengValue;
                Tools.dataCount(STSwipAndPIN.this,
                        AppContext.event_start_pboc_err_id, TAG, uMengValue);
                Tools.dataCount(STSwipAndPIN.this,
                        AppContext.event_swing_err_id, TAG, uMengValue);
                Tools.dataCount(STSwipAndPIN.this,
                        Tools.getUmengAppVersion(STSwipAndPIN.this),
                        AppContext.event_start_pboc_err_id, uMengValue);
                Tools.figureCount(STSwipAndPIN.this,
                        AppContext.event_machines_step_3_id,
                        AppContext.event_open_pboc_error_id,
                        AppContext.getUserDevizeType());
                Tools.figureCount(STSwipAndPIN.this,
                        AppContext.event_machines_type_id,
                        AppContext.getUserDevizeType(),
                        AppContext.event_open_pboc_error_id);

                Tools.figureCount(STSwipAndPIN.this,
                        AppContext.event_version_id,
                        Tools.getUmengAppCode(STSwipAndPIN.this),
                        AppContext.event_open_pboc_error_id);
                // Errors 1 and 2 use the 9758 notice and cancel, and 4 uses the read-failure
                // notice and cancel. Anything else shows ":F43" with details and leaves the screen
                // open.
                if (errCode == 1 || errCode == 2) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 9758);
                    return;
                }
                if (errCode == 4) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                            PIN_FAILED);
                } else {
                    UIHelper.sendMsgToHandler(
                            handler,
                            SWIP_FAILED,
                            getString(R.string.error_call_dev, ":F43")
                                    + ":"
                                    + errDesc
                                    + ":"
                                    + AppContext.msgCodeMap.getByCode(errCode,
                                            CodeType.ST));
                }

            }
        });
    }

    /**
     * 停止动画并修改文字显示为提示输密码
     */
    private void chgeEnterPIN() {
        // Runs on the main thread from the SWIP_SUCCESS case. It posts the loop stop, which swaps
        // the card animations for the hand, then shows the masked card number. Type 51 uses the
        // card_number row, type 61 the ext_data row, and every other type the card_number1 view
        // held by the cardNumber field.
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
            TextView cardTitle = (TextView) findViewById(R.id.card_title);
            cardTitle.setVisibility(View.VISIBLE);
            cardTitle.setText(R.string.content_sub_title2);
            TextView cardNumber = (TextView) findViewById(R.id.card_number);
            cardNumber.setVisibility(View.VISIBLE);
            cardNumber.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {
            TextView title = (TextView) findViewById(R.id.ext_data_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.sjcz_bankcardno_title);
            TextView number = (TextView) findViewById(R.id.ext_data);
            number.setVisibility(View.VISIBLE);
            number.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    /**
     * 输密码(由业务校验完信用卡后调用)
     */
    private void enterPIN() {
        // Picks the prompt text by type, records the read time, then has the reader collect a PIN
        // for AppContext.debitCardNoField2, so a card path must have set that field first. It is
        // called from the reader's card callbacks and, for type 92, from the handler's
        // CHECK_SUCCESS case. Type 41 sets the all-F amount again here.
        String msg = getString(R.string.consume);
        if (currentBusinessType == 41) {
            AppContext.amount = "FFFFFFFFFFFF";
            msg = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            msg = getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            msg = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            msg = getString(R.string.tool_sjcz_title);
        }
        // Elapsed milliseconds are divided by 1000.0 before formatting with Tools.df; for example
        // 3450 ms becomes 3.45 and is then formatted by that pattern.
        long dT = System.currentTimeMillis() - startTime;
        totalTime = Tools.df.format(dT / 1000.0);
        Tools.dataCount(this, "time_read_card_count3",
                "C821_swing_card_time", totalTime);
        AppContext.controller.startInputPIN(6, 6, 0, 60,
                AppContext.debitCardNoField2, msg, AppContext.amount,
                AppContext.debitCardNoForShow, new MPOSControllerCallback() {

                    @Override
                    public void onPinInputSuc(int pinFlag, byte[] encryptedPin) {
                        // The encrypted PIN bytes are stored in AppContext as a hex string for
                        // later screens. PIN_SUCCESS then starts the batch and serial step.
                        AppContext.pinBlock = ISO8583Utile
                                .bytesToHexString(encryptedPin);
                        A.i("pin block received");
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    }

                    @Override
                    public void onPinEnterDetected(int pinEvent) {
                        // Event 2 shows the user-cancel notice and posts PIN_FAILED with -100.
                        // Because -100 equals SWIP_FAILED, the handler's PIN_FAILED case simply
                        // finishes. Event 3 posts 555, which cancels.
                        if (pinEvent == 2) {
                            Tools.showNotify(STSwipAndPIN.this,
                                    getResources().getString(R.string.user_cancle));
                            UIHelper.sendMsgToHandler(handler, PIN_FAILED,
                                    -100);
                        }
                        if (pinEvent == 3)
                            UIHelper.sendMsgToHandler(handler,
                                    DEV_INTERACT_ERR, 555);
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        uMengValue = prefix + "获得pinblock错误" + errCode + errDesc
                                + " " + uMengValue;
                        Tools.dataCount(STSwipAndPIN.this,
                                AppContext.event_get_pinblock_err_id, TAG,
                                uMengValue);
                        Tools.dataCount(STSwipAndPIN.this,
                                AppContext.event_swing_err_id, TAG, uMengValue);
                        Tools.dataCount(STSwipAndPIN.this,
                                Tools.getUmengAppVersion(STSwipAndPIN.this),
                                AppContext.event_get_pinblock_err_id,
                                uMengValue);
                        Tools.figureCount(STSwipAndPIN.this,
                                AppContext.event_machines_step_3_id,
                                AppContext.event_get_pinblock_error_id,
                                AppContext.getUserDevizeType());
                        Tools.figureCount(STSwipAndPIN.this,
                                AppContext.event_machines_type_id,
                                AppContext.getUserDevizeType(),
                                AppContext.event_get_pinblock_error_id);

                        Tools.figureCount(STSwipAndPIN.this,
                                AppContext.event_version_id,
                                Tools.getUmengAppCode(STSwipAndPIN.this),
                                AppContext.event_get_pinblock_error_id);
                        // Errors 1 and 2 use the 9758 notice and cancel. Other errors show ":F44"
                        // with details and leave the screen open.
                        if (errCode == 1 || errCode == 2) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                                    9758);
                            return;
                        }
                        UIHelper.sendMsgToHandler(
                                handler,
                                SWIP_FAILED,
                                getString(R.string.error_call_dev, ":F44")
                                        + ":"
                                        + errDesc
                                        + ":"
                                        + AppContext.msgCodeMap.getByCode(
                                                errCode, CodeType.ST));
                    }
                });
    }

    /**
     * Common exit for the back button, the back and home keys, a last-four mismatch, and the 555
     * and 9758 cases. It resets the device and logs the result. Unless the intent flags are 12345,
     * type 21 starts ConsumeScreen and type 92 starts UIRzSwipCardOne; other types just close.
     * Animations stop before finish.
     */
    private void cancelOperate() {
        Tools.showNotify(STSwipAndPIN.this,
                getString(R.string.user_cancle));
        A.i("STSwipAndPIN device reset:"
                + Tools.resetDevice(DevizeType.C821));
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 21) {
                startActivity(new Intent(STSwipAndPIN.this,ConsumeScreen.class));
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(STSwipAndPIN.this, UIRzSwipCardOne.class));
            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * 返回按钮事件
     */
    @Override
    public void onClick(View v) {
        // The header back arrow is the only view registered with this listener in the shown code.
        if (v.getId() == R.id.main_head_back) {
            cancelOperate();
        }
    }

    /**
     * 定义handler
     */
    @SuppressWarnings({"unchecked" })
    private Handler handler = new Handler() {
        // Main-thread dispatcher for the codes above. Reader callbacks and worker threads post
        // here to update views, move to the next step or close the screen. It is created as a
        // field initializer, so it exists before onCreate, and onDestroy sets the field to null.
        @SuppressWarnings("rawtypes")
		public void handleMessage(final Message msg) {
            switch (msg.what) {
                // If the argument is SWIP_FAILED (-100, from the PIN cancel event), the screen
                // finishes at once. Any other value is shown as a notice with the optional text.
                case PIN_FAILED:
                    String strPIN = "";
                    if (msg.obj != null) {
                        strPIN = (String) msg.obj;
                    }
                    if (msg.arg1 == SWIP_FAILED) {
                        finish();
                    } else {
                        Tools.showNotify(STSwipAndPIN.this, msg.arg1 + strPIN);
                    }
                    break;
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;
                // Type 81 takes the PIN block straight to UIPayerActivity with its bean and skips
                // the batch and serial update. Every other type reads and increments the reader's
                // batch and serial, which ends in nextBusiness.
                case PIN_SUCCESS:
                    Tools.figureCount(STSwipAndPIN.this,
                            "load_trade_input_password");
                    if (currentBusinessType == 81) {
                        A.i("currentBusinessType"
                                + currentBusinessType);
                        AppContext.kkpinbloctype = "1";
                        Intent intent = new Intent(STSwipAndPIN.this,
                                UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        Tools.resetDevice(DevizeType.C821);
                        finish();
                    } else {
                        A.i("AppContext.pinBlock 2=======================");
                        // 获取批次号和流水号
                        readBatchNoSysNo();
                    }
                    break;
                // Outcome by argument: SWIP_FAILED stops the animations, shows the cancel notice
                // and finishes. PIN_FAILED and 9758 show their own notices and run cancelOperate.
                // Any other value shows the number and the text but keeps the screen open.
                case SWIP_FAILED:
                    String strSwip = "";
                    if (msg.obj != null) {
                        strSwip = (String) msg.obj;
                    }
                    if (msg.arg1 == SWIP_FAILED) {
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        Tools.showNotify(STSwipAndPIN.this,
                                getString(R.string.error_cancel_trade_tips));
                        finish();
                    } else if (msg.arg1 == PIN_FAILED) {
                        Tools.showNotify(STSwipAndPIN.this,
                                getString(R.string.read_card_failed01));
                        cancelOperate();
                    } else if (msg.arg1 == 9758) {
                        Tools.showNotify(STSwipAndPIN.this,
                                getString(R.string.error_msg_8583_mac));
                        cancelOperate();
                    } else {
                        Tools.showNotify(STSwipAndPIN.this, msg.arg1 + strSwip);
                    }
                    break;
                // Plays one swipe pass, then schedules START_INSERT in 2000 ms. Removing any
                // pending START_INSERT first keeps the loop to a single chain even if START_SWIP
                // is posted twice. The null check covers messages handled after onDestroy cleared
                // the field.
                case START_SWIP:
                    startSwip(0);
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, 2000);
                    }
                    break;
                // Mirror of START_SWIP: one insert pass, then START_SWIP in 2000 ms, after
                // dropping any pending START_SWIP.
                case START_INSERT:
                    startINPUT();
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, 2000);
                    }
                    break;
                // Removing both pending codes stops the loop from restarting a card animation
                // after the hand animation has begun.
                case STOP_SWIP_INSERT_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                // Used before the screen finishes or hands off; it also clears the hand and starts
                // nothing new.
                case STOP_ALL_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                // 555 comes from event 3 of the swipe or PIN callbacks and cancels. Other posts
                // carry a text, such as the ":F38" or ":F59" messages, and only show it.
                case DEV_INTERACT_ERR:
                    if (msg.arg1 == 555) {
                        cancelOperate();
                    } else {
                        Tools.showNotify(STSwipAndPIN.this,
                                msg.obj == null ? "" : (String) msg.obj);
                    }
                    break;
                // Reached only when the server code was "00". resultCode "00" continues to PIN
                // entry, while "01" and "02" show their notices and finish. Any other resultCode,
                // including the "" that optString returns for a missing key, does nothing, and the
                // screen stays on the PIN prompt animation.
                case CHECK_SUCCESS:
                    if ("00".equals(resultCode)) {
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        Tools.showNotify(
                                STSwipAndPIN.this,
                                getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.showNotify(STSwipAndPIN.this,
                                getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
                // Any non-"00" code or request exception ends the screen with a fixed notice.
                case CHECK_FAILED:
                    Tools.showNotify(STSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cleared so the animation loop's null checks stop rescheduling once the activity is gone.
        handler = null;
        super.onDestroy();
    }

    /**
     * Volume keys are consumed and do nothing here. Home and back both cancel the operation, and
     * all other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        A.i("keyCode:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            cancelOperate();
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelOperate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Calls the controller's closeBluetooth on a new thread instead of the caller's thread.
     */
    public void closeCenter() {
        new Thread() {
            @Override
            public void run() {
                AppContext.controller.closeBluetooth();
            }

        }.start();
    }

    // 校验信用卡
    private void checkCreditCard(final String cardNo) {
        // Called only for type 92. On a worker thread it posts AppContext.debitCardNoField2 as
        // "cardNo" to the validCreditAndBank endpoint and stores code, resultCode and msg from the
        // JSON reply. It posts CHECK_SUCCESS when code is "00" and CHECK_FAILED otherwise.
        // isSending stops a second request from the same screen.
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<>();
                    params.put("cardNo", AppContext.debitCardNoField2);
                    // Only the masked card number goes to the log.
                    A.i("cardNo------------------->"
                            + Tools.hideCardNo(AppContext.debitCardNoField2));
                    try {
                        JSONObject jo;
                        String respXml = "";
                        respXml = Caller.doPost1(params, "",
                                    "Android", A.LEFU_CUSTOMERAPP + "validCreditAndBank");

                        // A reply that is not valid JSON throws here and is reported as
                        // CHECK_FAILED. A missing key gives "" from optString, which never matches
                        // "00".
                        jo = new JSONObject(respXml);
                        code = jo.optString("code");
                        resultCode = jo.optString("resultCode");
                        msg = jo.optString("msg");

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

}
