/*
 * Runs a card-present screen that reads a bank card on the POS device held in
 * AppContext.newLandPos, collects the PIN and then opens the next transaction screen, chosen by
 * the integer businessType intent extra. onCreate lays out the labels and starts a card animation,
 * then runs nlRequestCard on a worker thread. Its swipe or IC callbacks store track 2, the card
 * number, field 55 data and the expiry in static AppContext fields, then call checkCreditCard
 * (type 92) or enterPIN. Most device results go to the handler as messages; it switches
 * animations, shows errors or cancels. On PIN_SUCCESS it reads the batch and tracking numbers from
 * the device, writes them back incremented and calls nextBusiness. Intent flags equal to 12345 put
 * the screen in a card-number-only mode, which stores the number and finishes.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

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

import com.dralero.mpos.util.HexUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.http.facade.Caller;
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
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Device calls are started on new Threads and their outcomes reach the views mostly through
 * handler messages. The header back button, the back key and the home key all go through
 * cancelOperate, which resets the device before leaving.
 */
public class NLSwipAndPIN extends Activity implements View.OnClickListener {
	// 刷卡image对象
    private ImageView magneticCard;
    // 插卡图片对象
    private ImageView icCard;

    //手图片对象
    private ImageView hand;

    // 标题TextView对象
    private TextView pageTitle;
    // 金额/原始凭证号/充值金额TextView对象
    private TextView amountsTitle;
    // 卡号TextView对象
    private TextView cardNumber;

    /**
     * Read from the businessType extra in setupView, with 21 as the default. It then drives the
     * labels, reader prompts, PIN prompt, next activity and cancel destination. It is 0 until
     * setupView runs, so onCreate must call setupView before testing it.
     */
    private int currentBusinessType;
    /**
     * Filled only for type 81, from the bean extra. It feeds the amount and receiver card labels
     * and is passed to UIPayerActivity once the PIN block arrives.
     */
    private UIMoneyBean extra;
    // POS图片对象
    private ImageView showImg;
    //操作消息定义
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int STOP_ALL_ANIM = 342;
    private static final int SWIP_SUCCESS = 100;
    private static final int PIN_SUCCESS = 200;
    /**
     * In the SWIP_FAILED and PIN_FAILED branches, arg1 -100 closes the screen as a user cancel. On
     * SWIP_FAILED only, -200 shows the read failure and cancels. Messages sent with an error
     * string fall through to the plain toast branch.
     */
    private static final int SWIP_FAILED = -100;
    private static final int PIN_FAILED = -200;
    private static final int DEV_INTERACT_ERR = 2312;
    // 刷卡、插卡动画持续时间
    private static final int DURATION = 2000;
    // 卡类型
    private String mCardType = "";
    /**
     * Outcomes of the checkCreditCard server request. CHECK_SUCCESS only means the reply had code
     * "00"; the handler then decides on resultCode.
     */
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    // 是否正在校验信用卡
    private boolean isSending = false;
    /**
     * Written by the checkCreditCard worker thread from the JSON reply and read by the
     * CHECK_SUCCESS branch after that message arrives. Only the latest reply is kept.
     */
    private String code;
    private String msg;
    private String resultCode;

    /**
     * The field initializer runs while the activity is constructed on the main thread, so this
     * handler is bound to the main looper and its branches may touch views. onDestroy sets the
     * field to null, which is why the rescheduling branches test it before posting.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // START_SWIP and START_INSERT alternate. Each plays one animation and posts the
                // other after DURATION, so the two card images swap until a stop message removes
                // both pending messages. Removing the other message first keeps only one chain
                // alive if the loop is started twice.
                case START_SWIP:
                    startSwip(0);
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        // 刷卡动画结束后切换到插卡动画
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                case START_INSERT:
                    startINPUT();
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        // 插卡动画结束后切换到刷卡动画
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;
                // Sent by chgeEnterPIN once a card has been read. The card animations stop and the
                // hand animation for PIN entry takes over.
                case STOP_SWIP_INSERT_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;
                // Reached after enterPIN has stored AppContext.pinBlock. Type 81 skips the batch
                // and tracking-number update and goes straight to UIPayerActivity with the bean.
                // Every other type first fetches and bumps the tracking number on the device,
                // which ends in nextBusiness.
                case PIN_SUCCESS:
                    MeA.i("+++++++++++=pin block received++++++++++=");
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";

                        Intent intent1 = new Intent(NLSwipAndPIN.this, UIPayerActivity.class);
                        intent1.putExtra("bean", extra);
                        startActivity(intent1);
                        // Resets the ME30 device before leaving for the payer screen, as
                        // cancelOperate does on a cancel.
                        MeTools.resetDevice(MeDevizeType.ME30);
                         finish();
                    } else {
                        readBatchNoSysNo();
                    }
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
                // Device errors. Arg1 555 is what the reader, card-number and PIN listeners send
                // for result code 1; it goes through cancelOperate (toast, device reset, return
                // screen). Any other value shows the message text. Both paths end in finish.
                case DEV_INTERACT_ERR:
                    if (msg.arg1 == 555) {
                        cancelOperate();
                    } else {
                        MeTools.showToast(NLSwipAndPIN.this, (msg.obj == null) ? "" : (String) msg.obj);
                    }
                    finish();

                    break;
                // Failure strings arrive in obj. A missing obj becomes an empty string, so the
                // toast never shows the word null.
                case SWIP_FAILED:
                    String str = (msg.obj == null) ? "" : (String) msg.obj;
                    // -100 is a user cancel from the reader (result code 2). The animations stop
                    // and the screen closes without resetting the device or opening a return
                    // screen.
                    if (msg.arg1 == -100) {
                        // 刷卡取消
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
                        finish();
                    } else if (msg.arg1 == -200) {
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.read_card_failed01));
                        cancelOperate();
                    } else if (msg.arg1 == 9758) {
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.error_msg_8583_mac));
                        cancelOperate();
                    } else {
                        // Any other arg1 only shows a toast, and the activity stays open.
                        MeTools.showToast(NLSwipAndPIN.this, msg.arg1 + str);
                    }
                    break;
                // A PIN cancel (-100, sent for PIN result code 2) closes the screen directly.
                // Other values only show a toast.
                case PIN_FAILED:
                    String str1 = (msg.obj == null) ? "" : (String) msg.obj;
                    if (msg.arg1 == -100) {
                        // 密码输入取消
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
                        finish();
                    } else {
                        MeTools.showToast(NLSwipAndPIN.this, msg.arg1 + str1);
                    }
                    break;
                case CHECK_FAILED:
                    MeTools.showToast(NLSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                // Reached only after the server answered code "00". resultCode "00" goes on to the
                // PIN pad, while "01" and "02" explain the refusal and close. Any other resultCode
                // leaves the screen open with nothing sent to the device.
                case CHECK_SUCCESS:
                    //信用卡交易
                    if ("00".equals(resultCode)) {
                        enterPIN();
                        //不支持信用卡
                    } else if ("01".equals(resultCode)) {
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                        //支持信用卡，不支持当前卡
                    } else if ("02".equals(resultCode)) {
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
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
        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.me_ldswipcard_layout);
        //初始化控件
        setupView();
        // Needs currentBusinessType, which setupView has just read. Type 61 and card-number-only
        // mode alternate the swipe and insert animations through the handler. Every other case
        // loops the swipe animation forever, since -1 equals Animation.INFINITE.
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if (12345 == getIntent().getFlags()) {
                // 刷卡、插卡动画交替播放
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                // 循环播放刷卡动画
                startSwip(-1);
            }
        }
        // Started after the views and animations exist, because the reader callbacks post messages
        // that touch them.
        startBusiness();
    }

    /**
     * 初始化页面控件，以用来接收动态数据的控件对象
     */
    @SuppressLint("NewApi")
    private void setupView() {

        // Binds the views shared by the animation and PIN steps and fills the amount, card and
        // title labels for the business type. The AppContext display strings prepared earlier are
        // shown as they are.
        showImg = (ImageView) findViewById(R.id.pos_icon);
        showImg.setBackgroundResource(R.drawable.me30_face);
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        magneticCard.setImageResource(R.drawable.ic_card_front);
        ((TextView) findViewById(R.id.tips1)).setText(R.string.swipe_tips0);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);

        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));

        TextView smallLabel = (TextView) findViewById(R.id.small_label);
        smallLabel.setVisibility(View.VISIBLE);

        amountsTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        // 默认设置成可见
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // With no extra the type is 21. That gives the consume labels here and the consume
        // branches in nextBusiness and cancelOperate.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);

        // 根据业务类型，显示或隐藏控件
        if (currentBusinessType == 31) {
            smallLabel.setText(getString(R.string.repeal_));
            amountsTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if ((currentBusinessType == 21) || (currentBusinessType == 92)) {
            smallLabel.setText(getString(R.string.consume_));
            amountsTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallLabel.setText(getString(R.string.balance_));
            amountsTitle.setVisibility(View.INVISIBLE);
            amountsTitle.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            smallLabel.setText(getString(R.string.tool_function_sub_title1));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);

            // Repayment in card-number-only mode hides the amount block. Otherwise card_number1
            // shows the credit card being repaid, which is why chgeEnterPIN later puts the swiped
            // card in card_number for type 51.
            if (12345 == getIntent().getFlags()) {
                ((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                ((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);
                ((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
                ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView tv = (TextView) findViewById(R.id.ccpb_amount_value);
                tv.setVisibility(View.VISIBLE);
                tv.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            smallLabel.setText(getString(R.string.tool_cz_title));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);

            // Recharge uses amount_value for the phone number, card_number1 for the recharge
            // amount and card_number for the actual amount. That leaves ext_data free for the
            // swiped card in chgeEnterPIN.
            amountsTitle.setText(getString(R.string.phoneno_title));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
            ((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
            ((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
            TextView card_title = (TextView) findViewById(R.id.card_title);
            card_title.setVisibility(View.VISIBLE);
            card_title.setText(R.string.acturl_amount_title);
            TextView card_number = (TextView) findViewById(R.id.card_number);
            card_number.setVisibility(View.VISIBLE);
            card_number.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 71) {
            smallLabel.setText(getString(R.string.kc_account));
            amountsTitle.setText(getString(R.string.kc_kc_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {
            // The bean extra must be present for type 81. Its amount and receiver card are read at
            // once, and it is passed on to UIPayerActivity after the PIN step.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");

            // 顶部title
            TextView tv = (TextView) findViewById(R.id.main_head_title);
            tv.setText("转账-请刷卡");
            ((TextView) findViewById(R.id.amount_title)).setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");

            TextView tv1 = (TextView) findViewById(R.id.card_kk_num);
            TextView tv2 = (TextView) findViewById(R.id.card_kk_num1);

            tv1.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(extra.getReceiverBankCard());

            AppContext.KKOpenCode = AppContext.debitCardNoForShow;
            AppContext.KKOpenCode = AppContext.creditCardNoForShow;
        } else if(currentBusinessType == 91) {
            // 顶部title
            TextView tv = (TextView) findViewById(R.id.main_head_title);
            // Type 91 shows lsyAmountForShow here. nlRequestCard copies it into amountForShow, so
            // the reader and the PIN pad get the same amount.
            tv.setText("乐收银-请刷卡");
            ((TextView) findViewById(R.id.amount_title)).setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow + "元");

        }
    }

    /**
     * 刷卡动画
     */
    private void startSwip(int count) {
        // The IC image is hidden and the magnetic card slides from 0.9 of its width left of its
        // place to one width right, over DURATION. count goes straight to setRepeatCount: 0 plays
        // once (the alternating loop) and -1 repeats forever.
        MeA.i("startSwip.....");
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);

        // Animation
        TranslateAnimation moveAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        moveAnim.setDuration(DURATION);
        moveAnim.setRepeatCount(count);
        moveAnim.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(moveAnim);

        // The hand belongs to the PIN step and stays hidden while a card is animated.
        hand.setVisibility(View.GONE);
    }

    /**
     * 插卡动画
     */
    private void startINPUT() {
        // The magnetic image is hidden and the IC card moves left by half the display width, in
        // absolute pixels, over DURATION. It plays once; the handler loop restarts it.
        MeA.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);

        // Animation
        TranslateAnimation moveAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
                -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        moveAnim.setDuration(DURATION);
        moveAnim.setRepeatCount(0);
        moveAnim.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(moveAnim);
    }

    /**
     * 切换到请输入密码Layout
     */
    private void changeToPWDAnim() {

        // Hides both card images and moves the hand half its width right and 0.4 of its height
        // down. It repeats until STOP_ALL_ANIM clears it.
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        // Animation
        TranslateAnimation moveAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f);
        moveAnim.setDuration(DURATION);
        moveAnim.setRepeatCount(Animation.INFINITE);
        moveAnim.setRepeatMode(Animation.RESTART);
        hand.startAnimation(moveAnim);
    }

    /**
     * 读卡请求
     */
    private void startBusiness() {
        // 设备交互不在主线程中执行
        new Thread() {
            @Override
            public void run() {
                // Any exception thrown while nlRequestCard builds its parameters or starts the
                // reader becomes DEV_INTERACT_ERR tagged :D42, which closes the screen. One
                // example is a NumberFormatException from a non-numeric AppContext.amountForShow.
                try {
                    nlRequestCard();
                } catch (Exception e) {
                    MeA.e("nlRequestCard,err", e);
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D42"));
                }
            }
        }.start();
    }

    /**
     * Chooses the reader texts for the business type and starts one reader session that accepts
     * either a swipe (ReadCardListener) or an IC card (StartPBOCListener). Title and biz text are
     * joined by a newline, so clearing operateBiz for a balance query leaves only the title.
     */
    private void nlRequestCard() {
        String operateBiz = getString(R.string.pos_amount);
        String opertateReq = getString(R.string.trans_mode_2);
        String operateTitle = "         " + getString(R.string.consume);
        // 仅读取卡号
        if (12345 == getIntent().getFlags()) {
            // Card-number-only mode needs no amount. It sets the shared amount to "0.00" and uses
            // getCardNum instead of the full read, and the return skips the transaction texts
            // below.
            AppContext.amountForShow = "0.00";
            getCardNum(getString(R.string.swip_card_for_cardno));

            return;
        }

        // 根据操作类型显示不同信息
        if (currentBusinessType == 41) {
            // A balance query has no amount. "0.00" keeps the BigDecimal conversion below and in
            // enterPIN working.
            AppContext.amountForShow = "0.00";
            operateBiz = "";
            operateTitle = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            operateTitle = getString(R.string.repeal_check);
        }else if (currentBusinessType == 51) {
            operateTitle = getString(R.string.pos_xykhk_title);// 信用卡还款
        } else if (currentBusinessType == 61) {
            opertateReq = getString(R.string.trans_mode_0);
            operateTitle = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 71) {
            opertateReq = getString(R.string.trans_mode_0);
            operateTitle = getString(R.string.kc_account);
        }else if(currentBusinessType == 91)  {
            operateTitle = getString(R.string.lsy_title);
            // Gives the reader and the PIN pad the amount prepared for type 91.
            AppContext.amountForShow = AppContext.lsyAmountForShow;
        }
        // The reader waits up to 60 seconds. The amount comes from parseDouble on
        // AppContext.amountForShow, so that must be a plain decimal string such as "12.50".
        MeA.i("startSwipe,AppContext.amount------:" + AppContext.amountForShow);

        // 刷卡参数
        ReadCardParams initParam = new ReadCardParams(60, TimeUnit.SECONDS, operateTitle + "\n" + operateBiz, new BigDecimal(Double.parseDouble(AppContext.amountForShow)),
                "\n" + opertateReq, "\n" + getString(R.string.pos_err_ic_tip), "\n" + getString(R.string.pos_err_swip_tip));

        // 执行请求操作

        AppContext.newLandPos.startReadCard(initParam, new ReadCardListener() {
            @Override
            public void result(String trackPlaintext1, String trackPlaintext2, String trackPlaintext3, int track3Length, int eventId) {
                // All reader callbacks share these result codes: 0 success, 1 sends
                // DEV_INTERACT_ERR 555 (cancel path), 2 user cancel, 4007 read failure. Any other
                // code is looked up in AppContext.mEMsgCodeMap and shown with a tag naming the
                // failed call: D43 swipe, D44 IC, D45 card number.
                MeA.i("eventId------:" + eventId);
                if (eventId == 0) {// 磁条卡
                    AppContext.cardType = "MAGNETIC_CARD";
                    mCardType = AppContext.cardType;
                    MeA.i("startSwipe,cardType:" + AppContext.cardType);
                    MeA.i("track2 received");
                    // 第三方刷卡,参数放在全局模型里; the controller hands track 2 first (then track 3, card number)
                    magneticCardSwipeProcess(trackPlaintext1);
                    return;
                } else if (eventId == 1) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                    return;
                } else if (eventId == 2) {
                    // 刷卡
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -100);
                    return;
                } else if (eventId == 4007) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -200);
                    return;
                }
                UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":D43") + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
            }
        }, new StartPBOCListener() {
            @Override
            public void result(PBOCResult pbocResult, int resultCode) {
                // Stays true unless the repeal check below rejects the card.
                boolean nextToProcess = true;
                if (resultCode == 0) {// IC卡
                    AppContext.cardType = "IC_CARD";
                    mCardType = AppContext.cardType;
                    MeA.i("startSwipe,IC_CARD");

                    AppContext.panSerial = pbocResult.getCardSerialNumber();
                    MeA.i("PBOC panSerial received");

                    AppContext.track2Data = pbocResult.getTrack_2_eqv_data();
                    // Every 'F' is removed before the card number is cut at '='. For "1234=5678F"
                    // this gives "1234=5678" and card number "1234". A value with no '=' makes
                    // substring throw.
                    AppContext.track2Data = AppContext.track2Data.replaceAll("F", "");
                    MeA.i("PBOC track2 received");
                    AppContext.debitCardNoField2 = AppContext.track2Data.substring(0, AppContext.track2Data.indexOf("="));

                    // 55域数据
                    AppContext.field55 = HexUtil.toString(pbocResult.getICData());
                    MeA.i("PBOC field55 received");

                    AppContext.validity = pbocResult.getCardExpirationDate();
                    // A six-character expiry keeps its first four characters, so "123456" becomes
                    // "1234". Other lengths are kept whole.
                    if (AppContext.validity.length() == 6) {
                        AppContext.validity = AppContext.validity.substring(0, 4);
                    }
                    MeA.i("PBOC expireDT:" + AppContext.validity);

                    // 保存卡号
                    if (currentBusinessType == 31) {
                        // A repeal must use the card of the original transaction. The last four
                        // characters of the read number are compared with the last four of
                        // debitCardNoForShow, the masked number left by the previous screen;
                        // "…1234" against "****1234" passes. Both strings need at least four
                        // characters for substring.
                        int trackNoLen = AppContext.debitCardNoField2.length();
                        String trackNoLast = AppContext.debitCardNoField2.substring(trackNoLen - 4, trackNoLen);
                        int orgNoLen = AppContext.debitCardNoForShow.length();
                        String orgNoLast = AppContext.debitCardNoForShow.substring(orgNoLen - 4, orgNoLen);
                        // On a mismatch, cancelOperate resets the device and opens the order
                        // screen, and debitCardNoForShow is left unchanged.
                        if (!trackNoLast.equals(orgNoLast)) {
                            MeTools.showToast(NLSwipAndPIN.this, getString(R.string.plz_swipe_err));
                            MeTools.closeDialog();
                            cancelOperate();
                            nextToProcess = false;
                        } else {
                            AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else {
                        // Other types replace the displayed number with the masked read number
                        // from MeTools.hideCardNo.
                        AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                    }

                    if (nextToProcess) {
                        // SWIP_SUCCESS only updates the screen. The PIN step or the credit check
                        // is started right here in the callback, while the UI switch is still
                        // queued.
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                        // Type 92 first asks the server whether this card may be used. enterPIN is
                        // then started from the CHECK_SUCCESS branch.
                        if (currentBusinessType == 92) {
                            checkCreditCard(AppContext.debitCardNoField2);

                        } else {
                            enterPIN();
                        }
                    }
                    return;
                } else if (resultCode == 2) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -100);
                    return;
                } else if (resultCode == 1) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                    return;
                } else if (resultCode == 4007) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -200);
                    return;
                }
                UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":D44") + AppContext.mEMsgCodeMap.getByCode(resultCode, CodeType.NL));
            }
        }, 2);
    }

    /**
     * 读取卡号
     */
    private void getCardNum(String title) {
        String opertateReq = getString(R.string.trans_mode_2);
        final String mFailureReason = "\n\n" + opertateReq;

        // Reads only the card number, waiting up to 60 seconds. It shares the result-code mapping
        // of the full read.
        AppContext.newLandPos.getCardNo(mFailureReason, "请重试", title, 60, TimeUnit.SECONDS, new GetCardNoListener() {
            @Override
            public void result(String s, int i) {
                if (i == 0) {
                    // The number goes to creditCardNoField48 and its masked form. setupView shows
                    // the masked form for type 51 outside card-number-only mode.
                    AppContext.creditCardNoField48 = s;
                    AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
                    // The device is reset and the activity finishes at once; no PIN is collected
                    // in this mode.
                    MeTools.resetDevice(MeDevizeType.ME30);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();

                    return;
                } else if (i == 2) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -100);
                    return;
                } else if (i == 1) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                    return;
                } else if (i == 4007) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -200);
                    return;
                }

                UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":D45") + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL));

            }
        });
    }

    /**
     * 读取批次号+流水号
     */
    private void readBatchNoSysNo() {
        // Reads user data 1 from the device on a worker thread. The reply holds the batch number
        // in characters 0-5 and the tracking number in 6-11, so "000001000123" gives batch
        // "000001" and tracking "000123". Success continues in updateSysNoToPOS; a failure code
        // becomes DEV_INTERACT_ERR :D47 and closes the screen.
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
                        @Override
                        public void result(String s, int i) {
                            if (i == 0) {
                                MeA.i("读取批次号流水号成功" + s);
                                //批次号
                                AppContext.batchNo = s.substring(0, 6);
                                //流水号
                                AppContext.systemTrackingNumber = s.substring(6, 12);
                                updateSysNoToPOS();
                            } else {
                                MeA.i("读取批次号失败:" + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL));
                                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D47") + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL));
                            }
                        }
                    });
                } catch (Exception e) {
                    // Exceptions raised while starting the read are reported with the :D64 tag.
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D64"));
                }

            }
        }.start();
    }

    /**
     * 将流水号更新到新大陆pos
     */
    private void updateSysNoToPOS() {
        // Increments the tracking number and writes batch plus new number back to user data 1, so
        // the next transaction reads a fresh number. nextBusiness runs only after the save
        // succeeds, which keeps the device and AppContext.systemTrackingNumber in step.
        new Thread() {
            @Override
            public void run() {
                try {
                    // For example, "000123" is parsed to 123, incremented to 124 and formatted by
                    // MeTools.formatSystemTrackingNo. A non-numeric value throws
                    // NumberFormatException and ends in :D65.
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    String batchAndTrackingNo = AppContext.batchNo + AppContext.systemTrackingNumber;
                    AppContext.newLandPos.saveUserData(1, batchAndTrackingNo, new SaveUserDataListener() {
                        @Override
                        public void result(int i) {
                            if (i == 0) {
                                MeA.i("更新批次号+流水号,成功");
                                // The listener callback opens the next screen directly, not
                                // through the handler.
                                nextBusiness();
                            } else {
                                MeA.i("18保存流水号失败:" + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL));
                                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D48") + AppContext.mEMsgCodeMap.getByCode(i, CodeType.NL));
                            }
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D65"));
                }
            }
        }.start();
    }

    /**
     * 下一步该进入的业务逻辑界面
     */
    private void nextBusiness() {
        // Picks the result activity for the business type. Only type 92 passes extras; the card
        // data, PIN block and numbers stay in the AppContext fields filled earlier. Type 81 never
        // reaches here, and a type with no branch starts nothing but the screen still closes.
        if (currentBusinessType == 21) {
            startActivity(new Intent(NLSwipAndPIN.this, NLTrading.class));/* 跳转到消费结果 */
        } else if (currentBusinessType == 92) {
            // Type 92 also passes the card type as ICFlag ("MAGNETIC_CARD" or "IC_CARD") along
            // with its own type.
            Intent intent = new Intent(NLSwipAndPIN.this, NLTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(NLSwipAndPIN.this, NLUndoTrading.class)); /* 跳转到消费撤销 */
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(NLSwipAndPIN.this, NLBalanceQuery.class));/* 跳转到余额查询结果 */
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(NLSwipAndPIN.this, NLCCPBTrading.class));/* 信用卡还款 */
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(NLSwipAndPIN.this, NLMRTrading.class));/* 手机充值 */
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(NLSwipAndPIN.this, NLKcTrading.class));
        } else if (currentBusinessType == 91){
            startActivity(new Intent(NLSwipAndPIN.this, LsyNLTrading.class));
        }

        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        "IC_CARD".equals(AppContext.cardType);
        finish();
    }

    /**
     * 磁条卡刷卡后，校验卡号并进入输密码流程
     */
    private void magneticCardSwipeProcess(String track2Data) {

        // Stores the swiped track 2 and takes the card number as everything before the first '=';
        // "12345678=9999" gives "12345678". Without '=' substring throws. The repeal check and the
        // next step mirror the IC branch in nlRequestCard.
        AppContext.track2Data = track2Data;
        AppContext.debitCardNoField2 = track2Data.substring(0, track2Data.indexOf("="));
        boolean nextToProcess = true;
        if (currentBusinessType == 31) {
            int trackNoLen = AppContext.debitCardNoField2.length();
            String trackNoLast = AppContext.debitCardNoField2.substring(trackNoLen - 4, trackNoLen);
            int orgNoLen = AppContext.debitCardNoForShow.length();
            String orgNoLast = AppContext.debitCardNoForShow.substring(orgNoLen - 4, orgNoLen);
            if (!trackNoLast.equals(orgNoLast)) {
                MeTools.showToast(NLSwipAndPIN.this, getString(R.string.plz_swipe_err));
                MeTools.closeDialog();
                cancelOperate();
                nextToProcess = false;
            } else {
                AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
            }
        } else {
            AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
        }

        if (nextToProcess) {
            UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
            if (currentBusinessType == 92) {
                checkCreditCard(AppContext.debitCardNoField2);
            } else {
                enterPIN();
            }
        }
    }

    /**
     * Runs on the handler after SWIP_SUCCESS. It switches the animation to the hand, retitles the
     * page for PIN entry and shows the masked card number in a slot the business type left free.
     * Types 51 and 61 use extra rows because setupView already filled card_number1 with the repaid
     * card or the recharge amount.
     */
    private void chgeEnterPIN() {
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
            TextView card_title = (TextView) findViewById(R.id.card_title);
            card_title.setVisibility(View.VISIBLE);
            card_title.setText(R.string.content_sub_title2);
            TextView card_number = (TextView) findViewById(R.id.card_number);
            card_number.setVisibility(View.VISIBLE);
            card_number.setText(AppContext.debitCardNoForShow);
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

    /**
     * 输入密码
     */
    private void enterPIN() {
        // Builds the PIN pad text the same way nlRequestCard builds the reader text, with its own
        // leading spaces. It asks the device for a PIN for the card number in debitCardNoField2.
        // The amount is parsed from amountForShow again, so that must still be numeric.
        String operateBiz = getString(R.string.pos_amount);
        String operateTitle = "         " + getString(R.string.consume);
        // 根据操作类型显示不同信息
        if (currentBusinessType == 41) {
            // Forces "0.00" for a balance query so the amount parse below has a number.
            AppContext.amountForShow = "0.00";
            operateBiz = "";
            operateTitle = "       " + getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            operateTitle = "         " + getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            operateTitle = "       " + getString(R.string.tool_xykhk_title);// 信用卡还款
        } else if (currentBusinessType == 61) {
            operateTitle = "       " + getString(R.string.tool_sjcz_title);
        } else if(currentBusinessType == 91) {
            operateTitle = "       " + getString(R.string.tool_lsy_title);
        }

        MeA.i("----------shu----mi---ma --------------");
        InputPINParam param = new InputPINParam(2, AppContext.debitCardNoField2, 6, operateTitle + "\n" + operateBiz,
                new BigDecimal(Double.parseDouble(AppContext.amountForShow)), "\n卡号：" + AppContext.debitCardNoForShow, "\n请输入密码：");

        AppContext.newLandPos.startInputPIN(param, 60, new StartInputPINListener() {
            @Override
            public void result(String encrypedPIN, int resultCode) {
                // Only result 0 stores the encrypted PIN in AppContext.pinBlock and triggers
                // PIN_SUCCESS.
                if (resultCode == 0) {
                    AppContext.pinBlock = encrypedPIN;
                    UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                } else if (resultCode == 1) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                } else if (resultCode == 2) {
                    UIHelper.sendMsgToHandler(handler, PIN_FAILED, -100);
                } else if (resultCode == 4007) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -200);
                } else {
                    // Other codes send no message, so the screen stays on the PIN prompt.
                    MeA.e("startInputPIN,err:" + AppContext.mEMsgCodeMap.getByCode(resultCode, CodeType.NL));
                }
            }
        });
    }

    /**
     * Common exit for the back and home keys, the header button, device result 1 and a repeal card
     * mismatch. It shows the cancel toast and resets the device. Outside card-number-only mode it
     * reopens the screen for the business type, then stops the animations and finishes.
     */
    private void cancelOperate() {
        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
        boolean flag = MeTools.resetDevice(MeDevizeType.ME30);
        MeA.i("NLSwipAndPIN device reset:" + flag);
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 31) {
                startActivity(new Intent(NLSwipAndPIN.this, MeOrderScreen.class));// 四块屏消费撤销
            } else if (currentBusinessType == 21) {
                // VIP flag "S" or "Y" returns to ConsumeScreenVip with the VIP content; any other
                // flag returns to ConsumeScreen.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    // 判断是普卡还是vip卡返回到不同的主页面
                    Intent intent = new Intent(NLSwipAndPIN.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());// 传一个配置内容
                    startActivity(intent);
                } else {
                    startActivity(new Intent(NLSwipAndPIN.this, ConsumeScreen.class));// 消费
                }
            } else if(currentBusinessType == 92) {
                startActivity(new Intent(NLSwipAndPIN.this, UIRzSwipCardOne.class));

            } else if (currentBusinessType == 41) {
                // 无需跳转
            } else if (currentBusinessType == 51) {
                // 无需跳转
            } else if (currentBusinessType == 61) {
                // 无需跳转
            } else if(currentBusinessType == 91){
                // Type 91 closes the device instead of opening a screen.
                closeNewland();
            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_head_back) {
            cancelOperate();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the handler stops its self-rescheduling branches from posting once the activity
        // is gone. Messages already queued still reach handleMessage.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MeA.i("keyCode:" + keyCode);
        // Volume keys are consumed and do nothing. Back and home cancel the operation instead of
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            cancelOperate();
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelOperate();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭新大陆设备
     */
    public void closeNewland() {
        // Closes the device on a worker thread; the result code is ignored.
        new Thread() {
            public void run() {
                AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                    @Override
                    public void result(int i) {
                    }
                });

            }
        }.start();
    }

    /**
     * 校验卡是否支持信用卡交易
     */
    private void checkCreditCard(final String cardNo) {
        // isSending is set here and never cleared in this activity, so at most one credit check
        // request is sent per screen.
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("cardNo", AppContext.debitCardNoField2);
                    MeA.i("cardNo------------------->" + MeTools.hideCardNo(AppContext.debitCardNoField2));
                    try {
                        // Posts the card number to the validCreditAndBank endpoint and parses the
                        // reply as a JSON object. Missing keys become empty strings through
                        // optString, so a reply without code "00" ends in CHECK_FAILED.
                        String result = Caller.doPost1(map, "", "Android", MeA.LEFU_CUSTOMERAPP + "validCreditAndBank");
                        JSONObject object = new JSONObject(result);
                        code = object.optString("code");
                        resultCode = object.optString("resultCode");
                        msg = object.optString("msg");
                        if ("00".equals(code)) {
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        // Network or JSON parse failures also end in CHECK_FAILED, which closes
                        // the screen.
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }
            }.start();
        }
    }


}
