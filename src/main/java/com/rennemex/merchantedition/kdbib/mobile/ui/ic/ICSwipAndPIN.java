/*
 * Drives a card reader through one card transaction. It waits for a swiped or inserted card and
 * reads the card number and track 2, running the chip flow for IC cards. It then collects a PIN in
 * a dialog and has the device encrypt it. Finally it reads and increments the batch and trace
 * numbers stored on the device and opens the next screen for the business type. Device calls run
 * on worker threads, and their listener callbacks post codes to the handler, which does all dialog
 * and animation work. Steps share results through static AppContext fields, and the intent's
 * businessType picks labels, chip transaction type and the follow-up screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * Registers itself as the click listener of the header back arrow, so onClick is the entry point
 * for the on-screen cancel.
 */
public class ICSwipAndPIN extends Activity implements OnClickListener
{
    /**
     * Handler message codes, matched only against each other in handleMessage, so they only need
     * to differ from one another, which all fourteen do.
     */
    protected static final int INPUT_PIN = 156;
    private static final int SWIP_SUCCESS = 100;
    private static final int PIN_SUCCESS = 200;
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    private static final int SWIP_FAILED = -100;
    private static final int PIN_FAILED = -200;
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int STOP_ALL_ANIM = 342;
    private static final int CREATE_PINBLOK = 234;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int DEV_INTERACT_CANCLE = 235;
    /**
     * Length in milliseconds of every hint animation, and also the delay between switching the
     * swipe and insert hints.
     */
    private static final int DURATION = 2000;

    private ImageView showImg;
    private TextView pageTitle;
    private UIMoneyBean extra;
    private TextView cardNumber;
    private ImageView hand;
    private ImageView magneticCard;// 磁条卡
    private ImageView icCard;// ic卡
    /**
     * Built fresh by each enterPIN call and dismissed by the dialog's own OK or cancel button.
     */
    private Dialog pwdEnterDialog;
    /**
     * Name of the CardType enum reported by the reader; it is forwarded to ICTrading as "ICFlag"
     * for business type 92.
     */
    private String mCardType = "";
    /**
     * code, msg and resultCode are written by the checkCreditCard worker thread before it posts
     * CHECK_SUCCESS or CHECK_FAILED, and CHECK_SUCCESS reads resultCode to choose the next step.
     */
    private String code;
    private String msg;
    private String money;
    private String resultCode;
    /**
     * Set by the first checkCreditCard call and never cleared in this class, so at most one
     * validation request starts per activity instance.
     */
    private boolean isSending = false;
    /**
     * Read from the intent in setupView, with 21 as the default. The values 21, 31, 41, 51, 61,
     * 71, 81, 91 and 92 select titles, amounts, chip transaction type, cancel target and the
     * follow-up activity.
     */
    private int currentBusinessType;

    /**
     * Created during construction on the main thread, so every case below runs on the UI thread
     * even when posted from device callbacks on other threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        // The parameter msg shadows the msg field, so inside this method msg always means the
        // Message, never the server text.
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case CHECK_FAILED:
                    MeTools.showToast(ICSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                case CHECK_SUCCESS:
                    // Only "00" moves on to PIN entry; "01" and "02" toast and close. Any other
                    // resultCode matches no branch, leaving the screen open with no further
                    // action.
                    if ("00".equals(resultCode))
                    {
                        enterPIN();
                    } else if ("01".equals(resultCode))
                    {

                        MeTools.showToast(ICSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();

                    } else if ("02".equals(resultCode))
                    {
                        MeTools.showToast(ICSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;

                case SWIP_FAILED:
                    // The text built by commonErrorProcess, shown when the code is not one of the
                    // cancel codes.
                    String swipMsg1 = msg.obj == null ? "" : (String) msg.obj;
                    // These four device codes are routed to cancelOperate, which navigates back,
                    // instead of showing the error text and staying on screen.
                    if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352)
                    {
                        cancelOperate();
                    } else
                    {
                        MeTools.showToast(ICSwipAndPIN.this, swipMsg1);
                    }
                    break;
                case PIN_FAILED:
                    String pinMsg1 = msg.obj == null ? "" : (String) msg.obj;
                    // 取消刷卡或者输入PIN
                    if (msg.arg1 == 36369)
                    {
                        cancelOperate();
                    } else
                    {
                        MeTools.showToast(ICSwipAndPIN.this, "input pin error:" + msg.arg1 + pinMsg1);
                    }
                    break;
                case SWIP_SUCCESS:
                    // Posted by the chip flow once the card number is known, to switch the page
                    // from the card hints to the PIN prompt.
                    chgeEnterPIN();
                    break;
                case PIN_SUCCESS:
                    // Transfer (type 81) skips the batch and trace update: it marks the PIN block
                    // type, hands the bean on to UIPayerActivity and resets the reader.
                    if (currentBusinessType == 81)
                    {
                        AppContext.kkpinbloctype = "1";
                        Intent lsIntent = new Intent(ICSwipAndPIN.this, UIPayerActivity.class);
                        lsIntent.putExtra("bean", extra);
                        startActivity(lsIntent);
                        MeTools.resetDevice(MeDevizeType.IC);
                        finish();
                    } else
                    {
                        MeA.i("AppContext.pinBlock 2=======================");
                        readBatchNoSysNo();
                    }
                    break;
                case CREATE_PINBLOK:
                    // The progress dialog stays up until finish, which closes it, or until the
                    // next enterPIN.
                    MeTools.showDialog(ICSwipAndPIN.this);
                    String truePwd = (String) msg.obj;

                    // An empty entry never reaches the device: the all-F string is stored as the
                    // PIN block and PIN_SUCCESS follows straight away.
                    if (TextUtils.isEmpty(truePwd))
                    {
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    } else
                    {
                        getPinblock(truePwd);
                    }
                    break;
                case DEV_INTERACT_ERR:
                    // 555 is the value commonErrorProcess uses for timeouts. cancelOperate shows
                    // its own cancel toast first, and the timeout toast follows.
                    if (msg.arg1 == 555)
                    {
                        cancelOperate();
                        MeTools.showToast(ICSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
                    } else
                    {
                        MeTools.showToast(ICSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
                    }
                    break;
                // Sent by the PIN dialog's cancel button. Unlike cancelOperate it does not
                // navigate anywhere; only type 91 also closes the device.
                case DEV_INTERACT_CANCLE:
                    if (currentBusinessType == 91)
                    {
                        closeDevice();
                    }
                    finish();
                    break;
                // START_SWIP and START_INSERT form a loop. Each plays its hint once and schedules
                // the other after DURATION, so swipe and insert hints alternate every 2000 ms
                // until a STOP message clears both. removeMessages first keeps only one pending
                // step in the chain.
                case START_SWIP:
                    startSwip(0);
                    // The field is nulled in onDestroy, so the chain must not reschedule through a
                    // null reference.
                    if (handler != null)
                    {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;

                case START_INSERT:
                    startINPUT();
                    if (handler != null)
                    {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }

                    break;
                // Ends the swipe and insert loop but keeps the hand; changeToPWDAnim starts the
                // looping hand hint for PIN entry.
                case STOP_SWIP_INSERT_ANIM:
                    if (handler != null)
                    {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                // Clears every hint, including the hand; used before the PIN dialog opens and when
                // leaving the page.
                case STOP_ALL_ANIM:
                    if (handler != null)
                    {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                // Device callbacks post this rather than calling enterPIN themselves, so the
                // dialog is built on the UI thread.
                case INPUT_PIN:
                    enterPIN();
                    break;
            }
        }

        ;
    };

    /**
     * setupView must run before the checks below because it is what reads currentBusinessType from
     * the intent.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.me_ldswipcard_layout);

        setupView();

        MeA.i("ICSwipAndPIN------------onCreate");
        // Phone recharge (61) and card-number lookup (flag "12345") get the alternating swipe and
        // insert hints. Every other type plays only the swipe hint, repeated without end (repeat
        // count -1).
        if (currentBusinessType == 61)
        {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else
        {
            if ("12345".equals(getIntent().getStringExtra("flag")))
            {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else
            {
                startSwip(-1);
            }
        }
        // Clears the expiry left from an earlier card, because only the chip flow sets it again.
        AppContext.validity = null;
        // Card detection starts at the same time as the hint animation, on a worker thread.
        startBusiness();// 等待刷卡
    }

    @SuppressLint("NewApi")
    private void setupView()
    {
        showImg = (ImageView) findViewById(R.id.pos_icon);
        showImg.setBackgroundResource(R.drawable.i21b_face);

        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);

        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));

        TextView title = (TextView) findViewById(R.id.small_label);
        title.setVisibility(View.VISIBLE);

        TextView titleAmount = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // A missing "businessType" extra is treated as 21, the consume branch.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);

        if (currentBusinessType == 31)
        {
            title.setText(getString(R.string.repeal_));
            titleAmount.setText(getString(R.string.repeal_amount));
            TextView amount = (TextView) findViewById(R.id.amount_value);
            amount.setText(AppContext.amountForShow);

        } else if (currentBusinessType == 21 || currentBusinessType == 92)
        {
            title.setText(getString(R.string.consume_));
            titleAmount.setText(getString(R.string.consume_amount));
            TextView amount = (TextView) findViewById(R.id.amount_value);
            amount.setText(AppContext.amountForShow);

        } else if (currentBusinessType == 41)
        {
            title.setText(getString(R.string.balance_));

            // The GONE call overrides the INVISIBLE one, so the title takes no space.
            titleAmount.setVisibility(View.INVISIBLE);
            titleAmount.setVisibility(View.GONE);
            TextView amount = (TextView) findViewById(R.id.amount_value);
            amount.setVisibility(View.GONE);

        } else if (currentBusinessType == 51)
        {


            title.setText(getString(R.string.tool_function_sub_title1));

            TextView amount_tip = (TextView) findViewById(R.id.tip);
            amount_tip.setVisibility(View.GONE);

            LinearLayout amount_tip2 = (LinearLayout) findViewById(R.id.help_layout_11);
            amount_tip2.setVisibility(View.GONE);

            // With flag "12345" the page only reads a card number, so the amount block is hidden.
            // Otherwise it shows repayment details from AppContext: the credit card, the amount
            // and the repayment amount.
            if ("12345".equals(getIntent().getStringExtra("flag")))
            {
                RelativeLayout amount_layout = (RelativeLayout) findViewById(R.id.amount_layout);
                amount_layout.setVisibility(View.GONE);

                pageTitle.setText(getString(R.string.tool_function_sub_title2));

            } else
            {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));

                TextView card_title1 = (TextView) findViewById(R.id.card_title1);
                card_title1.setText(R.string.content_sub_title1);

                TextView card_value = (TextView) findViewById(R.id.card_number1);
                card_value.setText(AppContext.creditCardNoForShow);

                TextView amount_title = (TextView) findViewById(R.id.amount_title);
                amount_title.setText(getString(R.string.ccpb_edit_text_tips_1));

                TextView amount_value = (TextView) findViewById(R.id.amount_value);
                amount_value.setText(AppContext.amountForShow);

                View ccpb_amount_title = findViewById(R.id.ccpb_amount_title);
                ccpb_amount_title.setVisibility(View.VISIBLE);

                TextView ccpb_amount_value = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpb_amount_value.setVisibility(View.VISIBLE);
                ccpb_amount_value.setText(AppContext.ccpbAmountForShow);

            }


        } else if (currentBusinessType == 61)
        {
            title.setText(getString(R.string.tool_cz_title));

            TextView amount_tip = (TextView) findViewById(R.id.tip);
            amount_tip.setVisibility(View.GONE);

            LinearLayout amount_tip2 = (LinearLayout) findViewById(R.id.help_layout_11);
            amount_tip2.setVisibility(View.GONE);
            titleAmount.setText(getString(R.string.phoneno_title));
            TextView amount_value = (TextView) findViewById(R.id.amount_value);
            amount_value.setText(AppContext.phonenumber);

            TextView card_title1 = (TextView) findViewById(R.id.card_title1);
            card_title1.setText(R.string.cz_amount_title);
            TextView card_value = (TextView) findViewById(R.id.card_number1);
            card_value.setText(AppContext.rcgAmountForShow);

            TextView card_title = (TextView) findViewById(R.id.card_title);
            card_title.setVisibility(View.VISIBLE);
            card_title.setText(R.string.acturl_amount_title);
            TextView card_value2 = (TextView) findViewById(R.id.card_number);
            card_value2.setVisibility(View.VISIBLE);
            card_value2.setText(AppContext.amountForShow);

        } else if (currentBusinessType == 71)
        {
            title.setText(getString(R.string.kc_account));
            titleAmount.setText(getString(R.string.kc_kc_amount));
            TextView amount = (TextView) findViewById(R.id.amount_value);
            amount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81)
        {//刷卡转账
            // Precondition for type 81: the intent must carry a UIMoneyBean under "bean", because
            // it is used right away for the amount and the receiver card.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            titleAmount.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);

            card_kk_num1.setText(extra.getReceiverBankCard());

        } else if (currentBusinessType == 91)
        {
            TextView title_l = (TextView) findViewById(R.id.main_head_title);
            title_l.setText("乐收银-请刷卡");
            titleAmount.setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow + "元");

        }

    }

    /**
     * cout is the animation repeat count. The alternating loop passes 0 so the swipe plays once.
     * onCreate passes -1, which Animation treats as infinite. The card slides from 0.9 of its own
     * width left to one width right.
     */
    private void startSwip(int cout)
    {
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);

        final TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, // fromXDelta
                Animation.RELATIVE_TO_SELF, 1.0f, // toXDelta
                Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
                Animation.RELATIVE_TO_SELF, 0.0f);// toYDelta
        anim.setDuration(DURATION);
        anim.setRepeatCount(cout);
        // 动画执行完后是否自动反转播放(与repeatCount一起使用)
        anim.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(anim);
        hand.setVisibility(View.GONE);
    }

    /**
     * Plays once and relies on the handler loop to switch back. The target is an absolute pixel
     * offset of half the display width to the left; a width of 1080 gives -540.
     */
    private void startINPUT()
    {
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);

        icCard.setVisibility(View.VISIBLE);
        final TranslateAnimation anim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, // fromXDelta
                Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2, // toXDelta
                Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
                Animation.RELATIVE_TO_SELF, 0.0f);// toYDelta
        anim2.setDuration(DURATION);

        anim2.setRepeatCount(0);
        // 动画执行完后是否自动反转播放(与repeatCount一起使用)
        anim2.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(anim2);
    }

    /**
     * The hand moves half its width right and 0.4 of its height down, repeating without end until
     * STOP_ALL_ANIM clears it.
     */
    private void changeToPWDAnim()
    {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        final TranslateAnimation anim3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, // fromXDelta
                Animation.RELATIVE_TO_SELF, 0.5f, // toXDelta
                Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
                Animation.RELATIVE_TO_SELF, 0.4f);// toYDelta
        anim3.setDuration(DURATION);
        anim3.setRepeatCount(-1);
        // 动画执行完后是否自动反转播放(与repeatCount一起使用)
        anim3.setRepeatMode(Animation.RESTART);
        hand.startAnimation(anim3);
    }

    /**
     * 刷卡
     */
    private void startBusiness()
    {
        // ldRequestCard only registers a listener, so this thread ends once the request is made.
        // An exception thrown while making the request is reported as device error E38.
        new Thread()
        {

            @Override
            public void run()
            {
                try
                {
                    ldRequestCard();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));//38
                }

            }
        }.start();

    }

    /**
     * Logs the label and the milliseconds since temp; every device call records its start time so
     * both outcomes can be timed.
     */
    private void timeAnalysis(String network, long temp)
    {
        MeA.i("ICSwipAndPIN ============ " + network + "-------------" + (System.currentTimeMillis() - temp));
    }

    /**
     * 设备交互，等待刷磁条卡或插入IC卡
     *
     */
    private void ldRequestCard()
    {

        // The reader is always asked to accept both magnetic and IC cards; the business type only
        // changes the name passed to the device.
        WaitCardType tempSupportCardType = WaitCardType.MAGNETIC_IC_CARD;
        String businessName = getString(R.string.consume);// 业务名称
        // This branch reads the "flag" string extra, while getPanAndTrack2 and cancelOperate test
        // the intent's integer flags against 12345.
        if ("12345".equals(getIntent().getStringExtra("flag")))
        {// 查卡号

            // 检测的时候默认金额
            AppContext.amount = "000000000000";
            businessName = getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 51)
        {// 信用卡还款
            businessName = getString(R.string.tool_xykhk_title);

        } else if (currentBusinessType == 61)
        {// 手机充值
            businessName = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 31)
        {// 撤销
            businessName = getString(R.string.repeal_check);
        } else if (currentBusinessType == 41)
        {// 余额查询

            AppContext.amount = "000000000000";
            businessName = getString(R.string.yecx_title);
        } else if (currentBusinessType == 91)
        {// 乐收银

            businessName = getString(R.string.lsy_title);
        }

        final long temp = System.currentTimeMillis();

        AppContext.AcApi.acI21bWaitingCard(tempSupportCardType, AppContext.amount, businessName, 60,
                new WaitingCardListener()
                {
                    @Override
                    public void onError(int errCode, String errDesc)
                    {
                        timeAnalysis("onWaitingCardSucc --> error", temp);
                        commonErrorProcess(errCode, "错误码：" + errCode + "  原因  :  " + errDesc);
                    }

                    @Override
                    public void onWaitingCardSucc(CardType cardType)
                    {
                        // The progress dialog appears as soon as a card is detected and covers the
                        // reads that follow.
                        MeTools.showDialog(ICSwipAndPIN.this);
                        timeAnalysis("onWaitingCardSucc --> succ", temp);
                        // A missing card type is reported as E40 through SWIP_FAILED. Because that
                        // code matches none of the cancel codes there, it only shows a toast.
                        if (cardType == null || cardType.name() == null)
                        {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
                        } else
                        {
                            mCardType = cardType.name();
                            // getPanAndTrack2, registCallback and enterPIN compare this string
                            // with "MAGNETIC_CARD" and "IC_CARD" to choose their path.
                            AppContext.cardType = cardType.name();
                            MeA.i("onWaitingCardSucc,cardType:" + cardType.name());
                            getPanAndTrack2();

                        }
                    }
                });
    }

    /**
     * 在刷卡成功后，先去获取批次号和系统流水号
     */
    private void readBatchNoSysNo()
    {

        // Runs after PIN_SUCCESS for all types except 81. It reads user-data slot 0, splits it
        // into batch and trace numbers, then hands off to updateSysNoToPOS.
        new Thread()
        {
            public void run()
            {
                try
                {
                    final long temp = System.currentTimeMillis();
                    AppContext.AcApi.acI21bGetUserData(0, new GetUserDataListener()
                    {
                        @Override
                        public void onError(int errCode, String errDesc)
                        {
                            timeAnalysis("acI21bGetUserData --> e", temp);
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + "  错误码："
                                    + errCode + "  原因  :  " + errDesc);
                        }

                        @Override
                        public void onGetUserDataSucc(String userData)
                        {
                            timeAnalysis("acI21bGetUserData --- > s", temp);
                            // 批次号：前6位
                            AppContext.batchNo = userData.substring(0, 6);
                            // 系统跟踪号:第6~12位
                            AppContext.systemTrackingNumber = userData.substring(6, 12);
                            // 重置到POS
                            updateSysNoToPOS();
                        }
                    }, 6000);

                } catch (Exception e)
                {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));//64
                }

            }
        }.start();
    }

    /**
     * 设置流水号
     */
    private void updateSysNoToPOS()
    {
        // Bumps the trace number by one and writes it back to user-data slot 1, so the next
        // transaction on the device gets a new number. nextBusiness runs only after the write
        // succeeds.
        new Thread()
        {
            public void run()
            {
                try
                {
                    // A trace of "000456" parses to 456 and 457 goes to the formatter. The new
                    // value is stored in AppContext before the device confirms the write. A
                    // non-numeric trace throws here and is reported as E65.
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    final long temp = System.currentTimeMillis();
                    AppContext.AcApi.acI21bSetUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener()
                    {
                        @Override
                        public void onError(int errCode, String errDesc)
                        {
                            MeA.i("流水号自增1个单位,失败errCode:" + errCode + ",errDesc:" + errDesc);
                            timeAnalysis("acI21bGetUserData --- > e", temp);
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + "  错误码："
                                    + errCode + "  原因  :  " + errDesc);
                        }

                        @Override
                        public void onSetUserDataSucc()
                        {
                            MeA.i("流水号自增1个单位");
                            timeAnalysis("acI21bGetUserData --- > s", temp);
                            nextBusiness();
                        }
                    }, 6000);

                } catch (Exception e)
                {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));//65
                }

            }
        }.start();
    }

    /**
     * 下一步业务操作
     */
    private void nextBusiness()
    {
        // Each business type opens its own trading screen, which reads its inputs from AppContext.
        // Type 92 also passes the card type name. Types 81 and 91 open nothing here, so for 91 the
        // page just closes.
        if (currentBusinessType == 21)
        {
            Intent i = new Intent(ICSwipAndPIN.this, ICTrading.class);
            startActivity(i);

        } else if (currentBusinessType == 92)
        {
            Intent i = new Intent(ICSwipAndPIN.this, ICTrading.class);
            i.putExtra("ICFlag", mCardType);
            i.putExtra("currentBusinessType", 92);
            startActivity(i);
        } else if (currentBusinessType == 31)
        { // 用于查询撤销
            Intent intent = new Intent(ICSwipAndPIN.this, ICUndoTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 41)
        { // 余额查询
            Intent intent = new Intent(ICSwipAndPIN.this, ICBalanceQuery.class);
            startActivity(intent);
        } else if (currentBusinessType == 51)
        {// 信用卡还款
            Intent intent = new Intent(ICSwipAndPIN.this, ICCCPBTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 61)
        {// 手机充值
            Intent intent = new Intent(ICSwipAndPIN.this, ICMRTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 71)
        {
            Intent intent = new Intent(ICSwipAndPIN.this, ICKcTrading.class);
            startActivity(intent);
        }
        // 关闭动画
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

        finish();
    }

    /**
     * 获取卡号和二磁道数据
     */
    private void getPanAndTrack2()
    {
        // Integer flags of 12345 mean card-number lookup. Only the plain PAN is read, stored as
        // the field 48 credit card number with a masked copy, and the page closes with no PIN or
        // chip flow.
        if (12345 == getIntent().getFlags())
        {
            // 查询卡号
            final long temp = System.currentTimeMillis();
            AppContext.AcApi.acI21bGetPANPlain(new GetPANListener()
            {
                @Override
                public void onError(int errCode, String errDesc)
                {
                    timeAnalysis("acI21bGetPANPlain --- > e", temp);
                    commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + "  错误码：" + errCode + "  原因  :  " + errDesc);
                }

                @Override
                public void onGetPANSucc(String pan)
                {
                    timeAnalysis("acI21bGetPANPlain --- > s", temp);
                    // 域48中的信用卡号
                    AppContext.creditCardNoField48 = pan;
                    AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();
                }
            });
        } else
        {


            // Magnetic cards need their PAN read here; IC cards get theirs from the chip flow
            // inside registCallback.
            if ("MAGNETIC_CARD".equals(AppContext.cardType))
            {

                getPan();

                // This reads debitCardNoField2 as soon as getPan returns. getPan's error callback
                // sets it to empty, so an error reported by then stops here instead of going on to
                // PIN entry.
                if (TextUtils.isEmpty(AppContext.debitCardNoField2))
                {
                    return;
                }

            }

            registCallback();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void registCallback()
    {
        // 如果是磁条卡，校验信用卡或输入PIN
        if ("MAGNETIC_CARD".equals(AppContext.cardType))
        {

            // Type 92 must validate the card with the server first, and PIN entry only follows a
            // "00" result; all other types go straight to the PIN dialog.
            if (currentBusinessType == 92)
            {
                checkCreditCard(AppContext.debitCardNoField2);
            } else
            {// 其它业务，输入PIN
                UIHelper.sendMsgToHandler(handler, INPUT_PIN);
            }

        }
        // 如果是IC卡，开始PBOC流程
        else if ("IC_CARD".equals(AppContext.cardType))
        {
            // All contact, contactless and magnetic options stay allowed and the transaction is
            // forced online. The authorized amount comes from AppContext.amount and the other
            // amount is zero.
            StartPBOCParam pbocParam = new StartPBOCParam();
            pbocParam.setAuthorizedAmount(AppContext.amount);
            pbocParam.setForbidContactCard(false);
            pbocParam.setForbidContactlessCard(false);
            pbocParam.setForbidMagicCard(false);
            pbocParam.setForceOnline(true);
            pbocParam.setOtherAmount("000000000000");

            String date = null;
            String time = null;
            Date currDate = new Date();
            // One timestamp is formatted once and split, so date and time come from the same
            // instant: the first six characters are yyMMdd and the next six are HHmmss.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            String timeStr = sdf.format(currDate);
            date = timeStr.substring(0, 6);
            time = timeStr.substring(6, 12);

            pbocParam.setDate(date);
            pbocParam.setTime(time); // format is hhmmss

            // 交易类型：撤销 0x20，余额查询 0x30，其它 0x00

            if (currentBusinessType == 31)
            {
                // Repeal (31) maps to 0x20 and balance query (41) to 0x30; every other type,
                // including transfer and recharge, uses 0x00.
                pbocParam.setTransactionType((byte) 0x20);
            } else if (currentBusinessType == 41)
            {
                pbocParam.setTransactionType((byte) 0x30);
            } else
            {
                pbocParam.setTransactionType((byte) 0x00);
            }

            final long temp = System.currentTimeMillis();
            // Two listeners take part. The PBOC start listener delivers the chip data and triggers
            // PIN entry or card validation. The EMV listener delivers track 2, from which the card
            // number and expiry are taken.
            AppContext.AcApi.acI21bStartPBOC(pbocParam, new EMVProcessListener()
            {
                @Override
                public void onError(int arg0, String arg1)
                {
                    timeAnalysis("acI21bStartPBOC --- > e", temp);
                    commonErrorProcess(arg0, getString(R.string.error_call_dev, ":E422#") + "  错误码：" + arg0 + "  原因  :  " + arg1);
                }

                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult data)
                {
                    timeAnalysis("acI21bStartPBOC --- > s", temp);
                    // 二磁道数据
                    String track2 = data.gettTrack2().toUpperCase();
                    // Track 2 is cut at its first F and its D separator turned into "=";
                    // "1234567890123456D2512101F" becomes "1234567890123456=2512101".
                    if (track2.indexOf("F") != -1)
                    {
                        track2 = track2.substring(0, track2.indexOf("F"));
                    }
                    track2 = track2.replace("D", "=");

                    // 二磁道数据用于交易上送
                    AppContext.track2Data = track2;

                    int temp = track2.indexOf("=");
                    // The four characters after "=" are kept as the expiry, "2512" in the example
                    // above.
                    AppContext.validity = track2.substring(temp + 1, temp + 5);
                    MeA.i("validity:" + AppContext.validity);
                    // 卡片序列号
                    AppContext.panSerial = data.getPanSerial();
                    MeA.i("panSerial:" + AppContext.panSerial);

                    // 用ISO8583第2域
                    AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
                    boolean createOpt = true;
                    // For a repeal, the last four digits of the card number just read are compared
                    // with the last four of the original trade's card number, still held in
                    // debitCardNoForShow. Only a mismatch cancels the operation and stops
                    // SWIP_SUCCESS from being sent.
                    if (currentBusinessType == 31)
                    {
                        // 不允许刷不同的卡作为撤销
                        int len = AppContext.debitCardNoField2.length();
                        // Both numbers must have at least four characters, or substring throws
                        // inside the callback.
                        String x = AppContext.debitCardNoField2.substring(len - 4, len);
                        String y = AppContext.debitCardNoForShow.substring(AppContext.debitCardNoForShow.length() - 4, AppContext.debitCardNoForShow.length());
                        if (!x.equals(y))
                        {
                            MeTools.showToast(ICSwipAndPIN.this, getString(R.string.plz_swipe_err));
                            MeTools.closeDialog();
                            cancelOperate();
                            createOpt = false;
                        } else
                        {
                            // On a match the masked display switches to the card just read, and
                            // SWIP_SUCCESS follows.
                            AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                        }

                    } else
                    {
                        AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                    }

                    if (createOpt)
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                }
            }, new PBOCStartListener()
            {
                @Override
                public void onError(int arg0, String arg1)
                {
                    timeAnalysis("acI21bStartPBOC --- > PBOCStartListener --->  e", temp);
                    commonErrorProcess(arg0, getString(R.string.error_call_dev, ":E43#") + arg0);
                }

                @Override
                public void onPBOCStartSuccess(StartPBOCResult arg0)
                {
                    timeAnalysis("acI21bStartPBOC --- > PBOCStartListener --->  s", temp);
                    // The chip data bytes become the hex string for field 55; the trading screens
                    // read it from AppContext.
                    AppContext.field55 = ISO8583Utile.bytesToHexString(arg0.getiCCardData());// 将字节数组转换为十六进制字符串
                    if (currentBusinessType == 92)
                    {

                        checkCreditCard(AppContext.debitCardNoField2);
                    } else
                    {// 其它业务，输入PIN
                        UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                    }
                }

            });// 开始PBOC流程
        }
    }

    /**
     * PIN输入完成后，设备交互生成PINBLOCK
     *
     * @param pwd
     */
    private void getPinblock(final String pwd)
    {
        // The device encrypts the typed PIN on a worker thread. The hex result goes to
        // AppContext.pinBlock and PIN_SUCCESS continues the flow; errors go through
        // commonErrorProcess.
        new Thread(new Runnable()
        {
            public void run()
            {
                final long temp = System.currentTimeMillis();
                AppContext.AcApi.acI21bGetEncPinblock(pwd, new GetEncPinblockListener()
                {
                    @Override
                    public void onError(int arg0, String arg1)
                    {
                        timeAnalysis("acI21bGetEncPinblock --- > e", temp);
                        commonErrorProcess(arg0, getString(R.string.error_call_dev, ":E423#") + "  错误码：" + arg0 + "  原因  :  " + arg1);
                    }

                    @Override
                    public void GetEncPinbockSucc(byte[] EncPinBlock)
                    {
                        timeAnalysis("acI21bGetEncPinblock --- > s", temp);
                        AppContext.pinBlock = ISO8583Utile.bytesToHexString(EncPinBlock);
                        timeAnalysis("acI21bGetEncPinblock --- > s ", temp);
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    }
                });
            }

        }).start();
    }

    /**
     * The second of the three strings is taken as track 2. Only a lowercase d is turned into "=",
     * unlike the chip path, which uppercases first.
     */
    private void getTrack2Data()
    {
        final long temp = System.currentTimeMillis();
        AppContext.AcApi.acI21bGetTrackDataPlain(new GetTrackDataPlainListener()
        {
            @Override
            public void onError(int arg0, String arg1)
            {
                timeAnalysis("acI21bGetTrackDataPlain --- > e", temp);
                commonErrorProcess(arg0, getString(R.string.error_call_dev, ":E424#") + "  错误码：" + arg0 + "  原因  :  " + arg1);
            }

            @Override
            public void GetTrackDataPlainListener(String arg0, String arg1, String arg2)
            {
                timeAnalysis("acI21bGetTrackDataPlain --- > s", temp);
                String track2 = arg1;
                track2 = track2.replace("d", "=");
                AppContext.track2Data = track2;
            }
        });

    }

    /**
     * On success it stores the PAN and its masked form, then asks for the plain track data. On
     * error the number is emptied, which getPanAndTrack2 checks before continuing.
     */
    private void getPan()
    {
        final long temp = System.currentTimeMillis();
        AppContext.AcApi.acI21bGetPANPlain(new GetPANListener()
        {
            @Override
            public void onGetPANSucc(String pan)
            {
                timeAnalysis("acI21bGetPANPlain --- > s", temp);
                AppContext.debitCardNoField2 = pan;
                AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                getTrack2Data();

            }

            @Override
            public void onError(int arg0, String arg1)
            {
                timeAnalysis("acI21bGetPANPlain --- > e", temp);
                AppContext.debitCardNoField2 = "";
                commonErrorProcess(arg0, getString(R.string.error_call_dev, ":E425#") + "  错误码：" + arg0 + "  原因  :  " + arg1);
            }
        });

    }

    /**
     * Runs on the UI thread from SWIP_SUCCESS. It stops the card hints, retitles the page for PIN
     * entry and shows the masked card in the slot each type uses.
     */
    private void chgeEnterPIN()
    {
        // 停止刷卡/插卡动画，切换到输密码动画
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);

        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51)
        {
            TextView card_title1 = (TextView) findViewById(R.id.card_title);
            card_title1.setVisibility(View.VISIBLE);
            card_title1.setText(R.string.content_sub_title2);

            TextView card_value = (TextView) findViewById(R.id.card_number);
            card_value.setVisibility(View.VISIBLE);
            card_value.setText(AppContext.debitCardNoForShow);

        } else if (currentBusinessType == 61)
        {
            TextView card_title1 = (TextView) findViewById(R.id.ext_data_title);
            card_title1.setVisibility(View.VISIBLE);
            card_title1.setText(R.string.sjcz_bankcardno_title);
            TextView card_value = (TextView) findViewById(R.id.ext_data);
            card_value.setVisibility(View.VISIBLE);
            card_value.setText(AppContext.debitCardNoForShow);
        } else
        {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    /**
     * 取消操作
     */
    private void cancelOperate()
    {
        MeTools.showToast(ICSwipAndPIN.this, getString(R.string.user_cancle));
        MeTools.resetDevice(MeDevizeType.IC);

        if (12345 != getIntent().getFlags())
        {// 不是用于查询卡号
            if (currentBusinessType == 31)
            {
                startActivity(new Intent(ICSwipAndPIN.this, MeOrderScreen.class));
            } else if (currentBusinessType == 21)
            {
                // For consume the VIP flag picks the screen: "S" or "Y" opens the VIP consume
                // screen with its content, anything else the plain one.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag()))
                {
                    Intent intent = new Intent(ICSwipAndPIN.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else
                {
                    startActivity(new Intent(ICSwipAndPIN.this, ConsumeScreen.class));
                }
            } else if (currentBusinessType == 92)
            {
                startActivity(new Intent(ICSwipAndPIN.this, UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41)
            {
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(new Intent(ICSwipAndPIN.this, MeUINavi.class));
            } else if (currentBusinessType == 51)
            {
            } else if (currentBusinessType == 61)
            {
            } else if (currentBusinessType == 91)
            {
                closeDevice();

            }
        }
        // 停止所有动画
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.main_head_back)
        {
            cancelOperate();
        }
    }

    // 监控拦截的按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Both volume keys are consumed so they do nothing on this page; back runs the same cancel
        // path as the header arrow.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        { // 音量上键按下
            // 不执行任何操作
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // 取消操作
            cancelOperate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // Drops pending messages, including the alternating hint chain, and then nulls the field.
        // The null checks inside handleMessage depend on this, and device callbacks that arrive
        // later pass a null handler to UIHelper.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        pwdEnterDialog = null;
        super.onDestroy();
    }

    /**
     * 错误码 12、18 不处理；3、36368 按超时处理并取消；其它按刷卡失败处理
     */
    private void commonErrorProcess(int errCode, String errInfo)
    {
        // Nothing is posted for 12 and 18, so the page stays as it is. The 555 passed for the
        // timeout codes matches the test in the DEV_INTERACT_ERR case, which cancels. Any other
        // code goes to SWIP_FAILED with the code attached, so 36369 still cancels there while
        // others show errInfo.
        if ((errCode == 12) || errCode == 18)
        {
        }else if (errCode == 3 || errCode == 3 || errCode == 36368)
        {
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
        }else{
            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, errInfo);
        }

    }

    private void enterPIN()
    {
        // Closes the progress dialog shown after card detection and stops every hint before the
        // modal PIN dialog covers the page.
        MeTools.closeDialog();
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.me_input_pwd_layout, null);

        TextView tvAmountTitle = (TextView) view.findViewById(R.id.amount_title32);
        final TextView tvAmountValue = (TextView) view.findViewById(R.id.amount_value32);

        tvAmountValue.setText(AppContext.amountForShow);
        final TextView tvCardNumber = (TextView) view.findViewById(R.id.card_number132);
        TextView tvCardTitle = (TextView) view.findViewById(R.id.card_title132);
        // The masked card comes from the raw field 2 number here, not from debitCardNoForShow;
        // repayment overrides it below.
        tvCardNumber.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
        final EditText pwd = (EditText) view.findViewById(R.id.input_pwd_32);
        // For repayment the main card line shows the credit card and a second line the debit card.
        // Magnetic cards take that second line from the raw field 2 number.
        if (currentBusinessType == 51)
        {
            tvCardTitle.setText(R.string.ccpb_card_title);
            tvCardNumber.setText(AppContext.creditCardNoForShow);

            TextView card_title1 = (TextView) view.findViewById(R.id.card_title32);
            card_title1.setVisibility(View.VISIBLE);
            card_title1.setText(R.string.card_no_title);

            TextView card_value = (TextView) view.findViewById(R.id.card_number32);
            card_value.setVisibility(View.VISIBLE);
            card_value.setText(AppContext.debitCardNoForShow);
            if ("MAGNETIC_CARD".equals(AppContext.cardType))
            {
                card_value.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
            }
        } else if (currentBusinessType == 61)
        {

            TextView card_title1 = (TextView) view.findViewById(R.id.ext_data_title32);
            card_title1.setVisibility(View.GONE);
            card_title1.setText(R.string.sjcz_bankcardno_title);
            TextView card_value = (TextView) view.findViewById(R.id.ext_data32);
            card_value.setVisibility(View.GONE);
            card_value.setText(AppContext.debitCardNoForShow);
        }
        String title = getString(R.string.consume);
        if (currentBusinessType == 41)
        {
            // Balance query writes "0.00" into the shared display amount as well as hiding the
            // amount rows.
            AppContext.amountForShow = "0.00";
            tvAmountValue.setVisibility(View.GONE);
            tvAmountTitle.setVisibility(View.GONE);
            title = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31)
        {
            title = getString(R.string.repeal_check);
        } else if (currentBusinessType == 51)
        {// 信用卡还款
            title = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61)
        {// 手机充值
            title = getString(R.string.tool_sjcz_title);
        }else if (currentBusinessType == 91){

            title = getString(R.string.tool_lsy_title);
            tvAmountValue.setText(AppContext.lsyAmountForShow);
        }

        TextView tv = (TextView) view.findViewById(R.id.main_head_title);
        tv.setText(title);

        ImageView back = (ImageView) view.findViewById(R.id.main_head_back);
        back.setVisibility(View.VISIBLE);
        back.setImageResource(R.drawable.app_icon_small);

        TextView cancel = (TextView) view.findViewById(R.id.main_head_right_text);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(getString(R.string.btn_cancel));

        cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancelling hands control to DEV_INTERACT_CANCLE, which closes the page without
                // reopening a previous screen.
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
                pwdEnterDialog.dismiss();
            }
        });

        Button pwdOk = (Button) view.findViewById(R.id.pwd_ok_btn_14);
        pwdOk.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Whatever was typed, even nothing, goes to CREATE_PINBLOK; an empty string leads
                // to the all-F PIN block there.
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
                pwdEnterDialog.dismiss();
            }
        });

        pwdEnterDialog = new Dialog(ICSwipAndPIN.this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(view);

        // The dialog cannot be dismissed by back or an outside touch, so only its OK and cancel
        // buttons move the flow on.
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
    }

    /**
     * 校验卡是否为信用卡，结果码存入 code、resultCode、msg
     *
     * @param cardno
     */
    private void checkCreditCard(final String cardno)
    {
        if (!isSending)
        {
            isSending = true;
            new Thread()
            {
                @Override
                public void run()
                {
                    String url = "validCreditAndBank";
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("cardNo", AppContext.debitCardNoField2);
                    MeA.i("cardNo------------------->" + AppContext.debitCardNoForShow);
                    String json = "";
                    try
                    {
                        // The endpoint is the MeA.LEFU_CUSTOMERAPP base followed by
                        // "validCreditAndBank"; an empty response fails to parse and ends in
                        // CHECK_FAILED.
                        json = Caller.doPost1(params, "", "Android", MeA.LEFU_CUSTOMERAPP + url);
                        JSONObject jsonObject = new JSONObject(json);
                        code = jsonObject.optString("code");
                        resultCode = jsonObject.optString("resultCode");
                        msg = jsonObject.optString("msg");
                        if ("00".equals(code))
                        {
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else
                        {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e)
                    {
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }

                }
            }.start();
        }
    }

    public void closeDevice(){
        // Only the success callback is implemented and it just logs; callers do not wait for the
        // close.
        AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {
            @Override
            public void closeSucc() {
                MeA.i("断开成功");
            }
        });
    }
    @Override
    public void finish()
    {
        // Every exit path ends here, so the progress dialog opened after card detection or PIN
        // entry is always closed when the page closes.
        super.finish();
        MeTools.closeDialog();
    }
}
