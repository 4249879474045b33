/*
 * Drives one card-payment step on a card terminal: it asks the device to read a card, asks for a
 * PIN, advances the batch and trace numbers stored on the device, and then opens the screen for
 * the chosen business type. Work is sent to the terminal controller from worker threads. The
 * controller's callbacks post message codes to one main-thread Handler, which updates animations
 * and text and picks the next step. Card number, track data, PIN block, amounts and batch numbers
 * are shared with the next screens through static fields on AppContext. The business type comes
 * from the launching Intent, and it selects texts, EMV tags and the next screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The normal order is card read, then PIN entry, then reading and rewriting the batch and trace
 * numbers, then handing off. Each step is started only from the success callback of the one before
 * it, so the steps never overlap. Failures and cancels go through the same Handler and usually end
 * in cancelOperate or finish.
 */
public class STSwipAndPIN extends Activity implements View.OnClickListener {

    private ImageView showImg;
    private TextView pageTitle;
    private TextView cardNumber;

    private ImageView magneticCard;
    private ImageView icCard;
    private ImageView hand;


    /**
     * Length of one pass of each hint animation, and also the delay between switching from the
     * swipe hint to the insert hint and back.
     */
    private static final int DURATION = 2000;// ms

    /**
     * Handler message codes that only drive the animations; they are never sent to the device.
     */
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int STOP_ALL_ANIM = 342;
    private static final int STOP_SWIP_INSERT_ANIM = 54;

    /**
     * Handler message codes for results. SWIP_FAILED and PIN_FAILED also reuse their negative
     * values as arg1 codes (for example -100 marks a cancelled trade).
     */
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int PIN_SUCCESS = 200;
    private static final int PIN_FAILED = -200;
    private static final int DEV_INTERACT_ERR = 2312;

    /**
     * Set in setupView from the "businessType" extra, default 21. The code branches on 21, 31, 41,
     * 51, 61, 71, 81, 91 and 92, and any other value gets the default texts and no next screen.
     */
    private int currentBusinessType;
    /**
     * Only filled for business type 81, from the "bean" extra. It is displayed in setupView and
     * passed on to UIPayerActivity after the PIN.
     */
    private UIMoneyBean extra;
    /**
     * Makes checkCreditCard send its request at most once. No code here sets it back to false, so
     * a second call on the same instance does nothing.
     */
    private boolean isSending = false;
    /**
     * Becomes "IC_CARD" when a chip card is detected and stays empty for a magnetic swipe. Its
     * only use is as the "ICFlag" extra for business type 92.
     */
    private String mCardType = "";

    /**
     * Every step runs on the main thread through this Handler. Device callbacks and worker threads
     * only post codes to it, and it does all view changes, toasts and navigation. Cases 2 and 3
     * are posted by checkCreditCard. onDestroy sets the field to null, which is why the
     * self-rescheduling branches check it first.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String errDesc;
            switch (msg.what) {

                // START_SWIP and START_INSERT reschedule each other after DURATION, so the swipe
                // and insert hints alternate until STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM removes
                // both pending messages. Removing the other code before sending it keeps only one
                // pending copy.
                case START_SWIP:
                    startSwip(0);
                    if (null != handler) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                case START_INSERT:
                    startINPUT();
                    if (null != handler) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;
                // An arg1 of 555 is posted when the device reports event 3 during card detection
                // or PIN entry, and the operation is cancelled. Any other payload is treated as an
                // error text and only shown.
                case DEV_INTERACT_ERR:
                    if (msg.arg1 == 555) {
                        cancelOperate();
                    } else {
                        errDesc = null == msg.obj ? "" : (String) msg.obj;
                        MeTools.showToast(STSwipAndPIN.this, errDesc);
                    }

                    break;
                // Sent by chgeEnterPIN after a successful card read. It stops the card loop and
                // starts the looping hand animation that points to the PIN pad.
                case STOP_SWIP_INSERT_ANIM:
                    if (null != handler) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();

                    break;
                // Stops every animation but changes no visibility. It is sent just before the
                // screen finishes.
                case STOP_ALL_ANIM:
                    if (null != handler) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }

                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();

                    break;
                case SWIP_SUCCESS:// 刷卡成功
                    chgeEnterPIN();
                    break;
                // arg1 selects the reaction. -100 cancels with a toast and finishes without
                // resetting the device. -200 (PBOC failure or wrong card type) and 9758 reset
                // through cancelOperate. Device cancel codes 1 and 2 are also routed to 9758, so
                // they show the error_msg_8583_mac text. Any other value is shown with the text
                // and the screen stays open.
                case SWIP_FAILED:
                    errDesc = msg.obj == null ? "" : (String) msg.obj;
                    if (msg.arg1 == -100) {// 取消交易

                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        MeTools.showToast(STSwipAndPIN.this, getString(R.string
                                .error_cancel_trade_tips));
                        finish();
                    } else if (msg.arg1 == -200) {// pboc失败
                        MeTools.showToast(STSwipAndPIN.this, getString(R.string
                                .read_card_failed01));
                        cancelOperate();
                    } else if (msg.arg1 == 9758) {// 验证MAC错误。
                        MeTools.showToast(STSwipAndPIN.this, getString(R.string
                                .error_msg_8583_mac));
                        cancelOperate();
                    } else {
                        MeTools.showToast(STSwipAndPIN.this, msg.arg1 + errDesc);
                    }

                    break;

                // Business type 81 skips the batch and trace update. It sets kkpinbloctype to "1",
                // passes the bean to UIPayerActivity and resets the device. Every other type goes
                // on to readBatchNoSysNo.
                case PIN_SUCCESS:
                    if (currentBusinessType == 81) {
                        MeA.i("currentBusinessType" + currentBusinessType);
                        AppContext.kkpinbloctype = "1";

                        Intent intent = new Intent(STSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);

                        MeTools.resetDevice(MeDevizeType.C821);
                        finish();

                    } else {

                        MeA.i("AppContext.pinBlock 2=======================: received");
                        readBatchNoSysNo();
                    }
                    break;
                // Posted with -100 when the user cancels on the PIN pad, and the screen just
                // closes. Other values are shown as a toast.
                case PIN_FAILED:
                    errDesc = msg.obj == null ? "" : (String) msg.obj;
                    if (msg.arg1 == -100) {// 取消交易。
                        finish();
                    } else {
                        MeTools.showToast(STSwipAndPIN.this, msg.arg1 + errDesc);
                    }
                    break;
                // Posted by checkCreditCard when the server code is not "00" or the request
                // throws.
                case 2:
                    MeTools.showToast(STSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                // The server accepted the request, and resultCode decides the outcome. "00"
                // continues to PIN entry, while "01" and "02" show a message and close. Any other
                // value falls through with no action.
                case 3:
                    if ("00".equals(resultCode)) {
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        MeTools.showToast(STSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        MeTools.showToast(STSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }

                    break;

                default:
                    break;

            }


        }
    };

    /**
     * Written by the checkCreditCard worker thread before it posts code 2 or 3; resultCode is then
     * read on the main thread in case 3.
     */
    private String resultCode;
    private String code;
    private String msg;

    /**
     * setupView must run first, because it is what reads currentBusinessType from the Intent. Type
     * 61 and the read-card-number-only flag 12345 get the alternating swipe/insert hints. Every
     * other case gets an endless swipe hint (repeat count -1). Finally startBusiness asks the
     * device to read a card.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 当前屏幕常亮.
        setContentView(R.layout.me_ldswipcard_layout);
        setupView();
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else if (12345 == getIntent().getFlags()) {// 只读取卡号标
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            startSwip(-1);
        }

        startBusiness();
    }

    /**
     * Binds the views and fills the titles and amount rows for the current business type from
     * AppContext display strings. It also wires the back button to onClick, which cancels. For
     * type 51, flag 12345 hides the amount block and shows the read-only title. Without the flag
     * the card being repaid and both amounts are shown.
     */
    @SuppressLint("NewApi")
    private void setupView() {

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
        TextView label = (TextView) findViewById(R.id.small_label);
        label.setVisibility(View.VISIBLE);

        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        // 返回
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // 当前业务类型, 默认值为 21
        currentBusinessType = getIntent()
                .getIntExtra("businessType", 21);

        // Each branch fills the same shared views with different texts. Types 41, 51 and 61 also
        // hide or show extra rows, and type 81 shows the receiver card from the bean.
        if (currentBusinessType == 31) {
            label.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            label.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            label.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            label.setText(getString(R.string.tool_function_sub_title1));

            TextView tip = (TextView) findViewById(R.id.tip);
            tip.setVisibility(View.GONE);

            LinearLayout layoutTip = (LinearLayout) findViewById(R.id.help_layout_11);
            layoutTip.setVisibility(View.GONE);

            if (12345 == getIntent().getFlags()) {// 只读取卡号标
                RelativeLayout amtLayout = (RelativeLayout) findViewById(R.id.amount_layout);
                amtLayout.setVisibility(View.GONE);

                pageTitle.setText(getString(R.string.tool_function_sub_title2));

            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));

                TextView title1 = (TextView) findViewById(R.id.card_title1);
                title1.setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);

                amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
                ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
            /* 增加信用卡还款金额显示 */
                TextView claa = (TextView) findViewById(R.id.ccpb_amount_title);
                claa.setVisibility(View.VISIBLE);

                TextView ccpb_amount_value = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpb_amount_value.setVisibility(View.VISIBLE);
                ccpb_amount_value.setText(AppContext.ccpbAmountForShow);
            }

        } else if (currentBusinessType == 61) {

            label.setText(getString(R.string.tool_cz_title));

            TextView tip = (TextView) findViewById(R.id.tip);
            tip.setVisibility(View.GONE);

            LinearLayout layoutTip = (LinearLayout) findViewById(R.id.help_layout_11);
            layoutTip.setVisibility(View.GONE);

            amountTitle.setText(getString(R.string.phoneno_title));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);

            TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
            cardTitle1.setText(R.string.cz_amount_title);
            // For type 61 the card_number1 view shows the top-up amount, not a card number.
            // chgeEnterPIN therefore writes the read card number into ext_data for this type.
            cardNumber = (TextView) findViewById(R.id.card_number1);
            cardNumber.setText(AppContext.rcgAmountForShow);

            TextView cardTitle01 = (TextView) findViewById(R.id.card_title);
            cardTitle01.setVisibility(View.VISIBLE);
            cardTitle01.setText(R.string.acturl_amount_title);
            TextView cardNumber01 = (TextView) findViewById(R.id.card_number);
            cardNumber01.setVisibility(View.VISIBLE);
            cardNumber01.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 71) {
            label.setText(getString(R.string.kc_account));
            amountTitle.setText(getString(R.string.kc_kc_amount));
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {
            // The bean is required for type 81, since getAmount and getReceiverBankCard are called
            // on it straight away.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
            TextView cardKkTitle01 = (TextView) findViewById(R.id.card_kk_num);
            TextView cardKkNumber01 = (TextView) findViewById(R.id.card_kk_num1);
            cardKkTitle01.setVisibility(View.VISIBLE);
            cardKkNumber01.setVisibility(View.VISIBLE);
            cardKkNumber01.setText(extra.getReceiverBankCard());

        } else if (currentBusinessType == 91) {
            ((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
            amountTitle.setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow + "元");
        }

    }

    // 显示滑动刷卡提示信息
    private void startSwip(int repeatCount) {
        // Shows the magnetic-card hint and hides the chip-card image. The card slides from 0.9 of
        // its own width left to one full width right over DURATION. With repeatCount 0 it plays
        // once, and with -1 (Animation.INFINITE) it repeats.
        MeA.i("startSwip.....");
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);

        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, -0.9f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        mAnimation.setDuration(DURATION);
        mAnimation.setRepeatCount(repeatCount);
        mAnimation.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(mAnimation);

        hand.setVisibility(View.GONE);
    }

    // 显示插卡提示信息
    private void startINPUT() {
        // Shows the chip-card hint, which moves left by half the display width in absolute pixels
        // and plays once. For a 1080-pixel-wide display the integer division gives a shift of -540
        // pixels.
        MeA.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);

        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, -AppContext.getDisplayWidth() / 2,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        mAnimation.setDuration(DURATION);
        mAnimation.setRepeatCount(0);
        mAnimation.setRepeatMode(Animation.RESTART);

        icCard.startAnimation(mAnimation);
    }

    // 将刷卡\插卡动画切换到输入密码动画
    private void changeToPWDAnim() {
        // Replaces both card images with the hand, which moves half its width right and 0.4 of its
        // height down and restarts forever. Only STOP_ALL_ANIM clears it.
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);

        hand.setVisibility(View.VISIBLE);

        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0.4f);
        mAnimation.setDuration(DURATION);
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(Animation.RESTART);
        hand.startAnimation(mAnimation);

    }

    /**
     * Runs stRequestCard off the main thread. Any exception from the controller call is turned
     * into a DEV_INTERACT_ERR toast tagged ":F38", and the screen stays open.
     */
    private void startBusiness() {
        new Thread() {
            @Override
            public void run() {
                try {
                    stRequestCard();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev,
                                    ":F38"));
                }
            }
        }.start();
    }

    /**
     * Chooses the prompt text shown on the terminal and the amount sent with it, then starts the
     * card read. The read-card-only flag is tested before the business type, so it wins over type
     * 41. Both of these send the all-F amount in AppContext.amount. That value stays in
     * AppContext, so enterPIN also uses it. Every other type sends AppContext.amount as the caller
     * left it.
     */
    private void stRequestCard() {
        String start = "   " + getString(R.string.consume);

        if (12345 == getIntent().getFlags()) {// 只读取卡
            AppContext.amount = "FFFFFFFFFFFF";
            start = " " + getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 41) {
            AppContext.amount = "FFFFFFFFFFFF";// 余额查询不需要输入金额。
            start = " " + getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            start = "   " + getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            start = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            start = " " + getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 91) {
            start = getString(R.string.lsy_title);

        }
        MeA.i("startSwipe,AppContext.amount:" + AppContext.amount);
        // The callback can report three things. A magnetic swipe arrives through onCardSwipeSuc. A
        // detected chip card comes through onCardSwipeDetected with code 1 and continues in
        // beginPBOC. Errors arrive through onError.
        AppContext.controller.startSwipe(3, 0, 60, 1, start,
                AppContext.amount, new MPOSControllerCallback() {
                    @Override
                    public void onError(int arg0, String arg1) {
                        // Device codes 1 and 2 are treated as a cancel and posted as 9758. Other
                        // codes are posted with the ":F39" text plus the mapped message for that
                        // code.
                        if (arg0 == 1
                                || arg0 == 2) {// cancel操作
                            UIHelper.sendMsgToHandler(handler,
                                    SWIP_FAILED, 9758);

                        } else {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    getString(
                                            R.string.error_call_dev,
                                            ":F39")
                                            + AppContext.mEMsgCodeMap
                                            .getByCode(
                                                    arg0,
                                                    CodeType.ST));
                        }
                    }

                    @Override
                    public void onCardSwipeDetected(int retcode) {
                        MeA.i("swip card ,eventId:" + retcode);
                        if (retcode == 1) {
                            AppContext.cardType = "IC_CARD";
                            mCardType = "IC_CARD";

                            MeA.i("startSwipe,cardType:IC_CARD");

                            beginPBOC();
                        }
                        // Code 2 posts SWIP_FAILED with its own value -100, which the handler
                        // treats as a cancelled trade. Code 3 posts 555, which makes the handler
                        // run cancelOperate.
                        if (retcode == 2) {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    SWIP_FAILED);
                        }
                        if (retcode == 3) {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    DEV_INTERACT_ERR,
                                    555);
                        }
                    }

                    // 在此方法中对磁条卡数据特殊处理
                    @Override
                    public void onCardSwipeSuc(String track1, String track2,
                                               String track3, String otherinfor, String cardModel) {

                        // Removes every 'F' from the data the device reports, such as padding,
                        // before it is used as track 2. For example, "1234567890123456=2512F"
                        // becomes "1234567890123456=2512". Only otherinfor is used; the track
                        // arguments are ignored.
                        String trackData = otherinfor.replace("F", "");
                        AppContext.cardType = "MAGNETIC_CARD";
                        MeA.i("startSwipe,cardType:MAGNETIC_CARD");
                        MeA.i("track2: received");
                        magneticCardSwipeProcess(trackData);
                    }

                });

    }

    /**
     * The device holds the batch and trace numbers as one string of at least 12 characters. The
     * first six characters are the batch number and the next six are the trace number. For
     * example, "000001000123" gives batch "000001" and trace "000123". The write-back in
     * updateSysNoToPOS starts only from the success callback.
     */
    private void readBatchNoSysNo() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.controller
                            .getUserDefinedDataOne(new MPOSControllerCallback() {

                                @Override
                                public void onError(int errCode, String errDesc) {
                                    MeA.i("读取批次号失败errCode:"
                                            + errCode + ",errDesc:" + errDesc);
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev,
                                                    ":F59")
                                                    + AppContext.mEMsgCodeMap
                                                    .getByCode(
                                                            errCode,
                                                            CodeType.ST));
                                }

                                @Override
                                public void onGetDataOneSuc(String batchNo_SysNo) {

                                    MeA.i("读取批次号流水号成功"
                                            + batchNo_SysNo);
                                    AppContext.batchNo = batchNo_SysNo.substring(0, 6);
                                    AppContext.systemTrackingNumber = batchNo_SysNo.substring(6, 12);

                                    updateSysNoToPOS();
                                }
                            });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F61"));
                }
            }
        }.start();
    }

    // 把最终的流水号写到POS
    private void updateSysNoToPOS() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Adds one to the trace number before writing it back, so each PIN-confirmed
                    // transaction uses a new number. For example, "000123" parses to 123 and
                    // becomes 124, which formatSystemTrackingNo formats and which is then appended
                    // to the unchanged batch number. A trace that is not a number makes parseInt
                    // throw, which is reported with ":F63".
                    AppContext.systemTrackingNumber = MeTools
                            .formatSystemTrackingNo(Integer
                                    .parseInt(AppContext.systemTrackingNumber) + 1);
                    String batchNo_SysNo = AppContext.batchNo
                            + AppContext.systemTrackingNumber;
                    // The next screen is opened only after the device confirms the write. A failed
                    // write is reported with ":F62" and the screen stays open.
                    AppContext.controller.setUserDefinedDataOne(batchNo_SysNo,
                            new MPOSControllerCallback() {

                                @Override
                                public void onError(int errCode, String errDesc) {
                                    MeA
                                            .i("18保存流水号失败errCode:"
                                                    + errCode
                                                    + ",errDesc:"
                                                    + errDesc);
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev,
                                                    ":F62")
                                                    + AppContext
                                                    .mEMsgCodeMap
                                                    .getByCode(
                                                            errCode,
                                                            CodeType.ST));
                                }

                                @Override
                                public void onSetDataOneSuc() {
                                    MeA
                                            .i("更新批次号+流水号,成功");

                                    nextBusiness();
                                }
                            });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(
                            handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F63"));
                }
            }
        }.start();
    }

    // 进入到下一个交易
    private void nextBusiness() {
        // Opens the transaction screen for the business type; those screens read the card, PIN and
        // numbers from AppContext. Type 92 also passes the card kind and its type. Type 81 never
        // gets here because it leaves from PIN_SUCCESS.
        if (currentBusinessType == 21) {// 消费
            startActivity(new Intent(STSwipAndPIN.this, STTrading.class));

        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(STSwipAndPIN.this, STTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 31) {// 撤销
            startActivity(new Intent(STSwipAndPIN.this, STUndoTrading.class));
        } else if (currentBusinessType == 41) {// 余额查询
            startActivity(new Intent(STSwipAndPIN.this,
                    STBalanceQuery.class));
        } else if (currentBusinessType == 51) {// 信用卡还款
            startActivity(new Intent(STSwipAndPIN.this,
                    STCCPBTrading.class));
        } else if (currentBusinessType == 61) {// 手机充值
            startActivity(new Intent(STSwipAndPIN.this,
                    STMRTrading.class));
        } else if (currentBusinessType == 71) {//快充
            MeA.i("进入快充上送数据界面*******************************");
            startActivity(new Intent(STSwipAndPIN.this,
                    STKcTrading.class));
        } else if (currentBusinessType == 91) {//乐收银
            startActivity(new Intent(STSwipAndPIN.this,
                    LsySTTrading.class));
        }

        // The stop message is posted before finish, so the handler can still clear the animations
        // while the activity is closing.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

        // Only after a chip-card read, the terminal display shows the two warning strings with the
        // value 60.
        if ("IC_CARD".equals(AppContext.cardType)) {
            MeTools.c821Show(getString(R.string.pos_show_warning_01), getString(R.string.pos_show_warning_02), 60);
        }
        finish();

    }

    /**
     * 磁条卡刷卡成功的处理
     *
     * @param track2 二磁道数据
     */
    private void magneticCardSwipeProcess(String track2) {

        // 信息读取.
        if (12345 == getIntent().getFlags()) {// 只读取卡号是
            // In read-card-number-only mode, the card number is the part of track 2 before '='. It
            // is kept for repayment, the device is reset and the screen closes, with no PIN. For
            // example, "1234567890123456=2512" gives "1234567890123456".
            AppContext.creditCardNoField48 = track2.substring(0,
                    track2.indexOf("="));
            AppContext.creditCardNoForShow = MeTools
                    .hideCardNo(AppContext.creditCardNoField48);

            MeTools.resetDevice(MeDevizeType.C821);

            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
            finish();

        } else {
            // 交易
            AppContext.track2Data = track2;
            // Keeps the full track 2 and the card number before '=' for the later transaction
            // screens.
            AppContext.debitCardNoField2 = track2.substring(0,
                    track2.indexOf("="));

            boolean actionFlag = true;
            // 专做撤销的处理。
            if (currentBusinessType == 31) {
                // For a revoke (type 31), the swiped card must match the card of the original
                // order. Its last four digits are compared with the last four of the stored
                // display number. For example, a stored "6222********1234" and a read number
                // ending in "1234" match. A mismatch shows plz_swipe_err and cancels. A match
                // replaces the display number with the masked new one.
                int len = AppContext.debitCardNoField2.length();
                if (!AppContext.debitCardNoField2.substring(len - 4, len)
                        .equals(AppContext.debitCardNoForShow.substring(
                                AppContext.debitCardNoForShow.length() - 4,
                                AppContext.debitCardNoForShow.length()))) {
                    MeTools.showToast(STSwipAndPIN.this,
                            getString(R.string.plz_swipe_err));
                    cancelOperate();
                    actionFlag = false;
                } else {
                    AppContext.debitCardNoForShow = MeTools
                            .hideCardNo(AppContext.debitCardNoField2);

                }
            } else {
                AppContext.debitCardNoForShow = MeTools
                        .hideCardNo(AppContext.debitCardNoField2);
            }

            // The SWIP_SUCCESS post only updates the screen. The device step runs right away on
            // this callback thread: type 92 first checks the card with the server, and the other
            // types go straight to PIN entry.
            if (actionFlag) {
                // 更新成功显示
                UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);

                if (currentBusinessType == 92) {
                    checkCreditCard(AppContext.debitCardNoField2);
                } else {
                    enterPIN();
                }
            }
        }
    }

    // IC卡一些数据读取
    private void beginPBOC() {
        // Builds the TLV input for the chip-card process. EMV tag 9C carries the transaction-type
        // code, which is "20" for type 31, "30" for type 41 and "00" otherwise. 9F02 carries the
        // amount, and 9F03 carries twelve zeros. For a balance query the 9F02 amount is also
        // twelve zeros, replacing AppContext.amount.
        String businessType = "00";
        String amount = "000000000000";
        String authAmount = AppContext.amount;
        Map<String, String> tags9c = new HashMap<String, String>();
        if (currentBusinessType == 31) {
            businessType = "20";
        } else if (currentBusinessType == 41) {
            businessType = "30";

            authAmount = amount;// 余额查询, 金额送默认值
        }

        tags9c.put("9C", businessType);
        tags9c.put("9F02", authAmount);
        tags9c.put("9F03", amount);
        MeA.i("9C:" + tags9c.get("9C"));
        // These four tag values are sent the same way for every business type.
        tags9c.put("DF7C", "01");
        tags9c.put("DF71", "06");
        tags9c.put("DF72", "01");
        tags9c.put("DF73", "01");

        byte[] data;
        try {
            // If the TLV encoding throws, data becomes null and startPBOC is still called with
            // null.
            data = TlvUtil.mapToTlv(tags9c);
        } catch (Exception e) {
            data = null;// 防止一些数据不对而导致程序崩溃。
            MeA.e("tlv error ", e);
        }

        AppContext.controller.startPBOC(data,
                new MPOSControllerCallback() {
                    @Override
                    public void onError(int errCode, String s1) {

                        // Codes 1 and 2 are a cancel and post 9758. Code 4 posts -200, which the
                        // handler shows as read_card_failed01 before cancelling. Other codes get
                        // ":F43" with the mapped message.
                        if (errCode == 1
                                || errCode == 2) {// cancel操作
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    9758);
                        } else if (errCode == 4) {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    -200);

                        } else {

                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    getString(
                                            R.string.error_call_dev,
                                            ":F43")
                                            + AppContext.mEMsgCodeMap
                                            .getByCode(
                                                    errCode,
                                                    CodeType.ST));
                        }
                    }

                    @Override
                    public void onStartPbocSuc(byte[] tlvsData,
                                               String pSerialNo, String trackData2,
                                               String validity, String cardType) {

                        // Accepts the result only when the reported card type is "03" and track 2
                        // is present. Anything else posts -200, the same reaction as a code 4
                        // error.
                        if ("03".equals(cardType) && trackData2 != null) {
                            // Strips 'F' padding as in the magnetic path. It then keeps the card
                            // serial number, track 2, the card number before '=', the expiry and
                            // the full TLV response as a hex string for field 55.
                            trackData2 = trackData2.replace("F", "");
                            MeA.i("PBOC track2: received");
                            AppContext.panSerial = pSerialNo;
                            MeA.i("PBOC panSerial:" + AppContext.panSerial);
                            AppContext.track2Data = trackData2;
                            AppContext.debitCardNoField2 = trackData2.substring(0,
                                    trackData2.indexOf("="));
                            AppContext.field55 = HexUtil.toString(tlvsData);
                            MeA.i("PBOC field55:" + AppContext.field55);
                            AppContext.validity = validity;
                            MeA.i("PBOC expireDT:" + validity);

                            boolean actionFlag = true;
                            // 专做撤销的处理。
                            if (currentBusinessType == 31) {
                                // Same last-four-digit revoke check as in
                                // magneticCardSwipeProcess, applied to the card number read from
                                // the chip.
                                int len = AppContext.debitCardNoField2.length();
                                if (!AppContext.debitCardNoField2.substring(len - 4, len)
                                        .equals(AppContext.debitCardNoForShow.substring(
                                                AppContext.debitCardNoForShow.length() - 4,
                                                AppContext.debitCardNoForShow.length()))) {
                                    MeTools.showToast(STSwipAndPIN.this,
                                            getString(R.string.plz_swipe_err));
                                    cancelOperate();
                                    actionFlag = false;
                                } else {
                                    AppContext.debitCardNoForShow = MeTools
                                            .hideCardNo(AppContext.debitCardNoField2);

                                }

                            } else if (12345 == getIntent().getFlags()) {// 只读取卡号
                                // In read-card-number-only mode the number is stored as the
                                // repayment card number. The chip process is ended, and both end
                                // callbacks except a cancel reset the device and close the screen.
                                // actionFlag is cleared so no PIN entry starts.
                                AppContext.creditCardNoField48 = trackData2.substring(
                                        0, trackData2.indexOf("="));
                                AppContext.creditCardNoForShow = MeTools
                                        .hideCardNo(AppContext.creditCardNoField48);
                                actionFlag = false;
                                AppContext.controller.endPBOC(0,
                                        new MPOSControllerCallback() {
                                            @Override
                                            public void onError(int errCode, String s1) {
                                                if (errCode == 1
                                                        || errCode == 2) {// cancel操作
                                                    UIHelper.sendMsgToHandler(
                                                            handler,
                                                            SWIP_FAILED,
                                                            9758);
                                                } else {

                                                    MeTools.resetDevice(MeDevizeType.C821);

                                                    UIHelper.sendMsgToHandler(
                                                            handler,
                                                            STOP_ALL_ANIM);
                                                    finish();
                                                }
                                            }

                                            @Override
                                            public void onEndPBOCSuc() {
                                                MeA.i("onEndPBOCSucxxxx");
                                                MeTools.resetDevice(MeDevizeType.C821);
                                                UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                                                finish();
                                            }
                                        });
                            } else {
                                AppContext.debitCardNoForShow = MeTools
                                        .hideCardNo(AppContext.debitCardNoField2);
                            }

                            // Same continuation as the magnetic path: show success, then run the
                            // server card check for type 92 or PIN entry for the other types.
                            if (actionFlag) {
                                // 更新成功显示
                                UIHelper.sendMsgToHandler(handler,
                                        SWIP_SUCCESS);

                                if (currentBusinessType == 92) {
                                    checkCreditCard(AppContext.debitCardNoField2);
                                } else {
                                    enterPIN();
                                }
                            }

                        } else {
                            UIHelper.sendMsgToHandler(handler,
                                    SWIP_FAILED,
                                    -200);
                        }

                    }
                });
    }

    // 修改提示
    private void chgeEnterPIN() {
        // 将滑动动画切换到输PIN动画
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);

        // Runs on the main thread from SWIP_SUCCESS. After the animation switch it changes the
        // title and shows the masked card number. For type 51 the number goes in card_number, for
        // type 61 in ext_data, and otherwise in card_number1.
        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
            TextView cardTitle01 = (TextView) findViewById(R.id.card_title);
            cardTitle01.setVisibility(View.VISIBLE);
            cardTitle01.setText(R.string.content_sub_title2);
            TextView cardNumber01 = (TextView) findViewById(R.id.card_number);
            cardNumber01.setVisibility(View.VISIBLE);
            cardNumber01.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {
            TextView cardTitle01 = (TextView) findViewById(R.id.ext_data_title);
            cardTitle01.setVisibility(View.VISIBLE);
            cardTitle01.setText(R.string.sjcz_bankcardno_title);
            TextView cardNumber01 = (TextView) findViewById(R.id.ext_data);
            cardNumber01.setVisibility(View.VISIBLE);
            cardNumber01.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    // 输入密码
    private void enterPIN() {
        // Balance query (type 41) sets AppContext.amount to the all-F value again and changes the
        // prompt. Revoke, repayment and top-up change only the prompt text. The card number and
        // its masked form from the card read are passed to the device with the amount.
        String start = getString(R.string.consume);

        if (currentBusinessType == 41) {
            AppContext.amount = "FFFFFFFFFFFF";// 余额查询不需要输入金额。
            start = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            start = getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            start = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            start = getString(R.string.tool_sjcz_title);
        }
        AppContext.controller.startInputPIN(6,
                6, 0, 60,
                AppContext.debitCardNoField2, start, AppContext.amount,
                AppContext.debitCardNoForShow, new MPOSControllerCallback() {
                    @Override
                    public void onError(int arg0, String arg1) {
                        // Device codes 1 and 2 post 9758, and other codes post ":F44" with the
                        // mapped message, both as SWIP_FAILED.
                        if (arg0 == 1
                                || arg0 == 2) {// cancel操作
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    9758);
                        } else {

                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    getString(R.string.error_call_dev,
                                            ":F44")
                                            + AppContext.mEMsgCodeMap
                                            .getByCode(arg0,
                                                    CodeType.ST));
                        }
                    }

                    @Override
                    public void onPinInputSuc(int arg0, byte[] arg1) {
                        // The device returns the PIN block as bytes, and it is stored as a hex
                        // string in AppContext.pinBlock. The handler then chooses the next step.
                        String s = ISO8583Utile.bytesToHexString(arg1);
                        AppContext.pinBlock = s;
                        MeA.i("pin block: received");
                        UIHelper.sendMsgToHandler(handler,
                                PIN_SUCCESS);
                    }

                    @Override
                    public void onPinEnterDetected(int eventId) {
                        // Event 2 is a cancel on the PIN pad. It shows user_cancle here, and
                        // PIN_FAILED with -100 then closes the screen. Event 3 posts 555, which
                        // makes the handler run cancelOperate. Because this runs on the device
                        // callback rather than the Handler, the toast call is made from the
                        // callback's thread.
                        if (eventId == 2) {
                            MeTools.showToast(STSwipAndPIN.this,
                                    getResources().getString(R.string.user_cancle));

                            UIHelper.sendMsgToHandler(
                                    handler,
                                    PIN_FAILED,
                                    -100);
                        }
                        if (eventId == 3) {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    DEV_INTERACT_ERR,
                                    555);
                        }
                    }
                });
    }

    /**
     * 操作取消<br/>
     * 1.弹Toast<br/>
     * 2.重置设备<br/>
     * 3.界面切换<br/>
     * 4.操作动画停止<br/>
     * 5.关闭当前界面<br/>
     */
    private void cancelOperate() {
        // The device is reset on every cancel, and the reset result is only logged. In
        // read-card-number-only mode no screen is opened and the activity just closes.
        MeTools.showToast(STSwipAndPIN.this,
                getString(R.string.user_cancle));

        MeA.i("STSwipAndPIN device reset:" + MeTools.resetDevice(MeDevizeType.C821));

        // Goes back to the screen that fits the business type. Type 31 goes to the order list.
        // Type 21 goes to the VIP or the normal consume screen, chosen by the VIP flag "S" or "Y".
        // Type 92 goes to UIRzSwipCardOne, and type 91 only closes the Bluetooth link. Other types
        // open nothing.
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 31) {
                startActivity(new Intent(STSwipAndPIN.this,
                        MeOrderScreen.class));
            } else if (currentBusinessType == 21) {
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(STSwipAndPIN.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(STSwipAndPIN.this, ConsumeScreen.class));
                }
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(STSwipAndPIN.this, UIRzSwipCardOne.class));
            } else if (currentBusinessType == 91) {
                closeCenter();
            }
        }
        UIHelper.sendMsgToHandler(handler,
                STOP_ALL_ANIM);
        finish();

    }

    /**
     * Only the back button in the header is registered with this listener, and it cancels.
     */
    @Override
    public void onClick(View v) {
        if (R.id.main_head_back == v.getId()) {
            cancelOperate();
        }

    }

    /**
     * Clearing the handler makes the handler's own null checks skip rescheduling after the screen
     * is gone.
     */
    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * Returning true marks the key as handled, so the system does no further handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MeA.i("keyCode:" + keyCode);
        // The volume keys are consumed so they do nothing here; home and back cancel the operation.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_HOME == keyCode) {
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
     * Runs closeBluetooth on its own thread so the device call does not block the main thread. It
     * is only called from cancelOperate for type 91.
     */
    public void closeCenter() {
        new Thread() {
            @Override
            public void run() {
                AppContext.controller.closeBluetooth();
            }
        }.start();
    }

    /**
     * Runs only for type 92, after a card read and before PIN entry. The server's answer is parsed
     * on a worker thread into the code, resultCode and msg fields. Code "00" posts 3, where
     * resultCode decides between PIN entry and closing. Any other code or any exception posts 2,
     * which closes the screen.
     */
    private void checkCreditCard(final String debitCardNo) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The request sends the full card number from AppContext and not the
                    // debitCardNo parameter. The two are the same value at both call sites.
                    params.put("cardNo", AppContext.debitCardNoField2);
                    MeA.i("cardNo" + "------------------->" + AppContext.debitCardNoForShow);
                    try {
                        // Posts the parameters to the validCreditAndBank endpoint under
                        // MeA.LEFU_CUSTOMERAPP. A reply that is not valid JSON throws and is
                        // handled like a rejection.
                        String jsonSend = Caller.doPost1(params, "", "Android",
                                MeA.LEFU_CUSTOMERAPP + "validCreditAndBank");
                        JSONObject obj = new JSONObject(jsonSend);
                        code = obj.optString("code");
                        resultCode = obj.optString("resultCode");
                        msg = obj.optString("msg");
                        if ("00".equals(code)) {
                            UIHelper.sendMsgToHandler(handler, 3);
                        } else {
                            UIHelper.sendMsgToHandler(handler, 2);
                        }
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, 2, e);
                    }
                }
            }.start();
        }
    }
}
