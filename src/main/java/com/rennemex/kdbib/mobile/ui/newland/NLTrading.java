/*
 * Runs one card payment through an ME30 card reader and shows its progress and result on a
 * countdown screen. On create it checks the network and the Bluetooth link, starts a 60-second
 * countdown and hands the trade to sendTradeData on a pool thread, passing itself as the
 * InteractWithPos callback. The transSuccess and transFail callbacks post codes to the handler,
 * which stops the countdown and either continues or shows the failure view. On success, IC cards
 * go through second PBOC authorization and end PBOC, while magnetic cards skip it, and both then
 * open the NLSign screen. The sending flag is shared by the back key and the countdown, and the
 * host reply fields stored by transSuccess feed second PBOC and the sign intent.
 */
package com.rennemex.kdbib.mobile.ui.newland;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;

import java.util.Map;

public class NLTrading extends BaseTrans implements View.OnClickListener, InteractWithPos {

    /**
     * Handler code that opens the signing screen; posted from the second PBOC callbacks so the
     * activity switch runs through the handler.
     */
    private static final int START_SIGN = 300;
    /**
     * Stays "99" until transSuccess stores the host's response code, which startSecondPBOC passes
     * to the reader.
     */
    private String responseCode = "99";
    private String ICSystemRelated;
    private String dateSettlement;
    private String retrievalReferenceNumber;
    /**
     * Negative codes end in the failure view, while TRADE_SUCCESS and START_SIGN continue the
     * flow; the handler also accepts the literal code 96.
     */
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int NEED_INITIALIZE_MACHINE = -800;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;// 交易后出错了，交易是成功的
    private static final int TRADE_SUCCESS = 100;
    private static String TAG = "trading_err_nl";
    /**
     * Written only by the device MAC callback; generateMacWithPos treats it as fresh while it
     * differs from mac, the value it returned last.
     */
    private String oldMac = null;
    private String mac = null;
    /**
     * Built from the second PBOC result; when empty, beginSignProcess falls back to
     * AppContext.field55.
     */
    private String field55ForSign;
    private boolean sending = true;//默认交易中
    private String ICFlag = "";// 是否是ic
    /**
     * Read from the intent with 21 as default; the value 92 sends retries and back presses to
     * UIRzSwipCardOne instead of ConsumeScreen.
     */
    private int currentBusinessType;
    /**
     * Hex string of the bytes from the second PBOC result, parsed again by makeSignIC55.
     */
    private String TCvalue;
    private String prefix = "nl";
    /**
     * Set by transFail4TransErrCode so tradeFailedStatus can show the code when the message is
     * empty.
     */
    private String transErrCode;

    private MyCountDown countDownTimer;
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private ImageView contact;
    private TextView countDownLabel, second, secondLabel;
    private Button swipeContinue;
    private TextView failLabel, failReason;
    /**
     * Device and app description built in onCreate; each MAC failure prepends the prefix to it
     * again before reporting.
     */
    private String uMengValue = "";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * worker threads and device callbacks post here to reach the views.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Any message ends the in-flight state and stops the countdown, so a later onFinish
            // cannot replace the result shown here.
            sending = false;
            if (countDownTimer != null)
                countDownTimer.cancel();

            switch (msg.what) {
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;

                case TIME_OUT: {
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                }
                case NEED_INITIALIZE_MACHINE:
                    Tools.showNotify(NLTrading.this, getString(R.string.trans_error_tips));
                    finish();
                    break;
                case TRADE_SUCCESS:
                    // The shared undo counter is raised before the post-trade device steps, so it
                    // counts host approvals even when those steps fail later.
                    AppContext.undoCount++;
                    tradeSuccessProcess();
                    Tools.figureCount(NLTrading.this, "load_trade_suc");
                    break;

                case START_SIGN:
                    beginSignProcess();
                    break;

                // A plain failure also ends the PBOC flow for IC cards, whereas TRADE_AFTER_FAILED
                // only shows the text because the host already approved.
                case TRADE_FAILED:
                    Tools.figureCount(NLTrading.this, "load_trade_fail");
                    tradeFailedProcess();
                    // A null text becomes "", which tradeFailedStatus replaces with a default that
                    // may include transErrCode.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;

                // Posted as a whole Message by transFail96; its obj is looked up through
                // Dict.get96Error, and without one a fixed field 51 failure text is shown.
                case 96:
                    if (msg != null && msg.obj != null) {
                        String msg96 = msg.obj.toString();
                        tradeFailedProcess();
                        tradeFailedStatus(Dict.get96Error(msg96));

                    } else {
                        tradeFailedProcess();
                        tradeFailedStatus(getString(R.string.get_51_field_fail));
                    }
                    break;

            }
        }
    };

    @Override
    public void transSuccess(String responseCode, String ICSystemRelated, String dateSettlement,
                             String retrievalReferenceNumber) {
        // The reply fields are stored before posting, so the handler and the second PBOC step read
        // them after the post arrives.
        this.responseCode = responseCode;
        this.ICSystemRelated = ICSystemRelated;
        this.dateSettlement = dateSettlement;
        this.retrievalReferenceNumber = retrievalReferenceNumber;
        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
    }

    @Override
    public void transFail4NeedInit() {
        UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
    }

    @Override
    public void transFail4Msg(String msg) {
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
    }

    @Override
    public void transFail96(Message msg96) {
        // The caller's Message is sent unchanged, so only a what of 96 reaches the dedicated
        // branch.
        handler.sendMessage(msg96);
    }

    @Override
    public void transFail4TransErrCode(String transErrCode, String msg) {
        // Kept so an empty failure text can still show which code the trade failed with.
        this.transErrCode = transErrCode;
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();

        // Reused as the event value when MAC failures are reported.
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(this)
                + ",手机型号: " + Build.MODEL
                + ",SDK:" + Build.VERSION.SDK_INT
                + ",版本号:" + Build.VERSION.RELEASE;

        startBusiness();
    }


    private void startBusiness() {
        // Without network or a linked ME30 reader, the failure view appears at once without a
        // countdown, and sending is cleared so the back key can leave.
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.ME30)) {
                // A 60-second countdown that ticks each second; when it runs out while no request
                // is in flight, the screen switches to the timeout failure.
                countDownTimer = new MyCountDown(60000L, 1000L);
                countDownTimer.start();
                sending = true;
                // The trade runs on a pool thread; any exception is posted as a failure tagged
                // ":D46".
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NLTrading.this.sendTradeData(NLTrading.this);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D46");
                        }
                    }
                });
            } else {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    private void tradeSuccessProcess() {
        // The branch follows AppContext.cardType: only "IC_CARD" goes through second PBOC, and any
        // other value opens signing straight from this pool thread.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        Tools.dataCount(NLTrading.this, "success_rate", "trade_suc", "芯片卡");
                        startSecondPBOC();
                    } else {
                        Tools.dataCount(NLTrading.this, "success_rate", "trade_suc", "磁条卡");
                        beginSignProcess();
                    }
                } catch (Exception e) {
                    // Reported as an after-trade error, tagged ":D49", because the host already
                    // approved the trade.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D49"));
                }
            }
        });


    }

    // 二次授权处理
    private void startSecondPBOC() {
        // Result code 0 means the reader authorized: no bytes lead straight to signing, and bytes
        // become TCvalue and field 55 before ending PBOC.
        AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated, new SecondPBOCListener() {
            @Override
            public void result(byte[] bytes, int i) {
                if (0 == i) {
                    if (bytes == null) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    } else {
                        TCvalue = ISO8583Utile.bytesToHexString(bytes);
                        AppConfig2.logInfo("PBOC二次授权结果：" + TCvalue);
                        field55ForSign = makeSignIC55();
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int i) {
                                // Both outcomes of ending PBOC proceed to signing; a failure here
                                // is only logged with its looked-up description.
                                if (0 == i) {
                                    AppConfig2.logInfo("emv end..");
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                } else {
                                    AppConfig2.logInfo("二次授权结束err：" + (AppContext.msgCodeMap.getByCode(i, CodeType.NL)));
                                    UIHelper.sendMsgToHandler(handler, START_SIGN);
                                }
                            }
                        });
                    }
                } else if (4007 == i) {
                    // Code 4007 is shown as the card being forced out; other codes show ":D51"
                    // with the device message and a request to check the order.
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_forced_out_card));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D51") + AppContext.msgCodeMap.getByCode(i, CodeType.NL)
                            + getString(R.string.error_conform_order));
                }
            }
        });
    }

    /**
     * 签名
     */
    private void beginSignProcess() {
        // The shared updateOrders flag is set here and again by tradeFailedStatus, so both final
        // outcomes set it.
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, NLSign.class);
        // Field 55 goes to the sign screen only for IC cards, preferring the value built from the
        // TC result over AppContext.field55.
        if ("IC_CARD".equals(AppContext.cardType)) {
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);//设置55
            } else {
                intent.putExtra("field55ForSign", field55ForSign);//设置55
            }
        }

        // for the purpose of setting up the unique-id of this transaction
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        // These extras are read from fields set by transSuccess and setupView, so they hold
        // whatever the host reply and the intent gave.
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        intent.putExtra("ICFlag", ICFlag);
        intent.putExtra("currentBusinessType", currentBusinessType);
        // The countdown is stopped before leaving so its onFinish does not touch the views of a
        // finished screen.
        if (countDownTimer != null)
            countDownTimer.cancel();
        startActivity(intent);
        finish();
    }

    /**
     * 交易失败<br/>
     * 如果是ic卡，需要结束PBOC流程，如果磁条卡，则不需要
     */
    private void tradeFailedProcess() {
        // The result code of ending PBOC is ignored; only an exception thrown while calling the
        // reader is shown, tagged ":D54".
        AppContext.mPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if ("IC_CARD".equals(AppContext.cardType)) {
                        AppContext.newLandPos.endPBOC(new EndPBOCListener() {
                            @Override
                            public void result(int i) {

                            }
                        });
                    }
                } catch (Exception e) {
                    AppConfig2.logError("onlineDataProcess error:", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":D54") + getString(R.string.error_conform_order));
                }
            }
        });
    }

    /**
     * Parses TCvalue into a tag map and writes nine tags in fixed order (9F26, 95, 4F, 5F34, 9B,
     * 9F36, 82, 9F37, 50) as tag, length and value hex. A missing tag is written with length 00,
     * so 9F36 with value "0012" gives "9F36020012" and without it gives "9F3600". Any exception
     * returns "", which makes beginSignProcess use AppContext.field55.
     */
    private String makeSignIC55() {
        String field55 = "";
        try {
            StringBuilder sb = new StringBuilder();

            Map<String, TlvModel> modelMap = TlvTools.builderTlvMap(TCvalue);

            TlvModel tlvModel = modelMap.get("9F26");
            if (tlvModel != null) {
                // Most tags carry a fixed length byte (here 08) and append the parsed value as it
                // is, without checking its size.
                sb.append("9F2608").append(tlvModel.getValue());
            } else {
                sb.append("9F2600");
            }

            tlvModel = modelMap.get("95");
            if (tlvModel != null) {
                sb.append("9505").append(tlvModel.getValue());
            } else {
                sb.append("9500");
            }
            tlvModel = modelMap.get("4F");
            if (tlvModel != null) {
                // The 4F value is hex-encoded again from its character bytes, and its length byte
                // counts hex characters: value "A0" becomes "4130", length 4, written as "04".
                String value = ISO8583Utile.bytesToHexString(tlvModel.getValue().getBytes());
                String lenhex = ISO8583Utile.StringFillLeftZero(Integer.toHexString(value.length()).toUpperCase(), 2);
                sb.append("4F").append(lenhex).append(value);
            } else {
                sb.append("4F00");
            }

            tlvModel = modelMap.get("5F34");
            String value = tlvModel == null ? null : tlvModel.getValue();
            if (value != null) {
                // 5F34 always gets length 02 and its value goes through StringFillLeftZero with a
                // width of 4 before being appended.
                sb.append("5F3402").append(ISO8583Utile.StringFillLeftZero(value, 4));
            } else {
                sb.append("5F3400");
            }

            tlvModel = modelMap.get("9B");
            value = tlvModel == null ? null : tlvModel.getValue();
            if (value != null) {
                sb.append("9B02").append(value);
            } else {
                sb.append("9B00");
            }

            tlvModel = modelMap.get("9F36");
            if (tlvModel != null) {
                sb.append("9F3602").append(tlvModel.getValue());
            } else {
                sb.append("9F3600");
            }

            tlvModel = modelMap.get("82");
            if (tlvModel != null) {
                sb.append("8202").append(tlvModel.getValue());
            } else {
                sb.append("8200");
            }

            tlvModel = modelMap.get("9F37");
            if (tlvModel != null) {
                sb.append("9F3704").append(tlvModel.getValue());
            } else {
                sb.append("9F3700");
            }

            tlvModel = modelMap.get("50");
            if (tlvModel != null) {
                value = tlvModel.getValue();
                int length = value.length();
                // The 50 length is the value's character count halved and rounded up: 10
                // characters give 5, and 9 characters also give 5.
                String lenhex = ISO8583Utile.StringFillLeftZero(Integer.toHexString(length % 2 == 0 ? length / 2 : length / 2 + 1).toUpperCase(), 2);
                sb.append("50").append(lenhex).append(value);
            } else {
                sb.append("5000");
            }
            field55 = sb.toString();
        } catch (Exception e) {
            field55 = "";
            AppConfig2.logError("TC value error data:" + TCvalue);
        }
        AppConfig2.logInfo("field55 for sign:" + field55);
        return field55;
    }

    @Override
    public String generateMacWithPos(String input) {
        // The reader answers asynchronously; its callback only stores the MAC in oldMac, and the
        // loop below waits for it.
        AppContext.newLandPos.getMAC(input, new GetMACListener() {
            @Override
            public void result(String mac, int i) {
                if (i == 0) {
                    oldMac = mac;
                    AppConfig2.logInfo("get mac:" + oldMac);
                } else {
                    // On failure oldMac keeps its old value, so the polling below runs all its
                    // rounds and the method returns the previous MAC, or null if none was ever
                    // made.
                    uMengValue = prefix + "计算mac失败" + uMengValue;
                    Tools.dataCount(NLTrading.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
                    Tools.dataCount(NLTrading.this, AppContext.event_swing_err_id, TAG, uMengValue);
                    Tools.dataCount(NLTrading.this, Tools.getUmengAppVersion(NLTrading.this), AppContext.event_get_mac_err_id, uMengValue);
                    Tools.figureCount(NLTrading.this,
                            AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_me30_id);
                    Tools.figureCount(NLTrading.this,
                            AppContext.event_machines_type_id, AppContext.event_machines_me30_id, AppContext.event_count_mac_error_id);
                    Tools.figureCount(NLTrading.this,
                            AppContext.event_version_id, Tools.getUmengAppCode(NLTrading.this), AppContext.event_count_mac_error_id);

                    AppConfig2.logInfo("计算mac失败:" + AppContext.msgCodeMap.getByCode(i, CodeType.NL));
                }
            }
        });
        // 轮询等待设备回调给出新的mac，被中断时不计次数
        for (int i = 0; i <= 100; ) {
            try {
                // Up to 101 counted rounds of 200 ms each block the calling thread for about 20
                // seconds at most.
                Thread.sleep(200L);
                AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
                // A MAC equal to the previous one is not seen as new; the wait then runs out and
                // returns that same value.
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        AppConfig2.logInfo("generate mac: " + mac);
        return mac;
    }

    private void tradeFailedStatus(String msg) {
        // An empty text is replaced by "交易失败 ：" followed by transErrCode, or by "server err" when
        // no code was stored.
        if (TextUtils.isEmpty(msg)) {
            if (TextUtils.isEmpty(transErrCode)) {
                msg = "交易失败 ：server err";
            } else {
                msg = "交易失败 ：" + transErrCode;
            }
        }
        AppContext.updateOrders = true;
        sending = false;
        // The countdown widgets are hidden and the result image, failure text, contact icon and
        // continue button are shown, so the call must run where the views can be changed.
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        failReason.setText(msg);
    }


    private void setupView() {
        contentRL = (RelativeLayout)findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        contact = (ImageView) findViewById(R.id.contact);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        contact.setOnClickListener(this);
        swipeContinue.setOnClickListener(this);
        // ICFlag may be null if the extra is missing; it is passed on to the sign screen as it is.
        ICFlag = getIntent().getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.contact:
                new ContactDialog(this, R.style.check_device_dialog).show();
                break;
            case R.id.swipe_continue:
                // Continuing returns to card entry: type 92 opens UIRzSwipCardOne with posType
                // "SMALL", and any other type opens ConsumeScreen.
                if (currentBusinessType == 92) {
                    Intent newIntent = new Intent(this, UIRzSwipCardOne.class);
                    newIntent.putExtra("posType", "SMALL");
                    startActivity(newIntent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is in flight the back key only shows a notice; afterwards it follows
            // the continue routes, but without the posType extra.
            if (sending) {
                Tools.showNotify(this, getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(NLTrading.this, UIRzSwipCardOne.class));
                } else {
                    startActivity(new Intent(NLTrading.this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the remaining whole seconds and, when time runs out, shows the timeout failure unless
     * a request is still in flight.
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 45 500 ms left shows 45.
            long second = millisUntilFinished / 1000;
            NLTrading.this.second.setText("" + second);
        }

        @Override
        public void onFinish() {
            NLTrading.this.second.setText("0");
            // Cancelling the field's timer after it finished keeps the handler and
            // beginSignProcess free to cancel it again without effect.
            if (countDownTimer != null)
                countDownTimer.cancel();
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
        // Worker threads and device callbacks read this field when they post, so after destroy
        // they see null instead of a live handler.
        handler = null;
        super.onDestroy();
    }
}
