/*
 * Runs one card-reader payment attempt on a screen: onCreate reads the PIN, TLV and card-type
 * extras, creatDATA builds the JSON payload into sendData, and startBusiness starts a 60-second
 * countdown and a background request. The request reports through handler on the main thread; a
 * result whose resultcode and responseCode are both "00" opens BTBBPOSSign and closes this screen,
 * and anything else goes to tradeFailedStatus. The sending flag is shared by these paths: while it
 * is true the back key is refused and the countdown's end shows nothing. After a failure, the back
 * key and the continue button both return to an entry screen chosen by business type and VIP flag.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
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

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.BBPOSTransResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙BBPOS交易界面
 *
 */
public class BBPOSTrading_bt extends Activity implements View.OnClickListener {

    /**
     * Message codes for the handler; TRADE_SUCCESS, TRADE_FAILED and the HANDLE_ERR used by
     * sendTradeData's errors are handled.
     */
    private static final int TRADE_SUCCESS = 100;
    /**
     * TRADE_FAILED comes from startBusiness's thread with a String as msg.obj, and the handler
     * treats it the same as HANDLE_ERR.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TIME_OUT = -200;
    private static final int START_SIGN = 300;
    private static final int TRADE_PAUSE = 50;
    private static final int TRADE_CONTINUE = 60;
    private static final int TRADE_AFTER_FAILED = -101;

    /**
     * Set from result.externalId on success and passed to the sign screen both alone and as the
     * second half of uniqueSrc.
     */
    private String retrievalReferenceNumber;
    private String field55ForSign;
    /**
     * Read from the intent with 21 when absent; the value 92 routes back to UIRzSwipCardOne
     * instead of the consume screens.
     */
    private int currentBusinessType;
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;
    /**
     * Starts true, so the back key is refused until startBusiness either launches the request or
     * fails; it turns false only together with a shown failure.
     */
    private boolean sending = true;
    private String dateSettlement;
    /**
     * Built by creatDATA before the request thread starts, which sends it as the "da" field; it
     * stays null if building the JSON fails.
     */
    private String sendData = null;
    /**
     * Null until startBusiness reaches the connected branch, hence the null checks before each
     * cancel.
     */
    private MyCountDown mc;
    /**
     * Replaced by the intent value; "Y" selects the chip branch in creatDATA, and the value is
     * forwarded to the sign screen as card_type.
     */
    private String ICFlag = "";

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.me_transaction_layout);
        setupView();

        // The extras cross on the way to creatDATA: pinblock becomes the pin field and pinData
        // becomes the TLV field, which is filled only on the "Y" branch.
        String pinData = getIntent().getStringExtra("pinData");
        String pinBlock = getIntent().getStringExtra("pinblock");
        ICFlag = getIntent().getStringExtra("ICFlag");
        field55ForSign = getIntent().getStringExtra("field55ForSign");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);

        MeA.i("FLOSG---" + ICFlag + "field55ForSign---***" + "currentBusinessType" + currentBusinessType);

        // Must run before startBusiness, because the request thread reads sendData.
        creatDATA(ICFlag, pinBlock, pinData);

        startBusiness();
    }

    /**
     * 组装json数据
     *
     * @param ICFlag
     * @param pin
     * @param tlv
     */
    private void creatDATA(String ICFlag, String pin, String tlv) {
        // Both branches send posCati, shopNo, pin, ICFlag, TLV, loc and uuid; only the else branch
        // adds amount, track2 and random, and it sends TLV as an empty string.
        JSONObject obj = new JSONObject();
        // Only the exact string "Y" picks this branch; null or any other value goes to the else
        // branch.
        if ("Y".equals(ICFlag)) {
            try {
                obj.put("posCati", AppContext.getTerminalCode());
                obj.put("shopNo", AppContext.getStoreCode());
                // A null or empty pin is sent as an empty string, never left out.
                obj.put("pin", TextUtils.isEmpty(pin) ? "" : pin);
                obj.put("ICFlag", ICFlag);
                obj.put("TLV", tlv);
                //地理位置
                if (TextUtils.isEmpty(AppContext.getLocateData())) {
                    obj.put("loc", "");
                } else {
                    obj.put("loc", AppContext.getLocateData());
                }
                //是否是会员接口标识
                MeA.i("VIP标识----" + AppContext.getVipFlag());
                // vip is written only for flag "S" or "Y"; any other flag, null included, leaves
                // the key out of the payload.
                if (TextUtils.equals("S", AppContext.getVipFlag())) {
                    obj.put("vip", "S");
                } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
                    obj.put("vip", "Y");
                }
                obj.put("uuid", AppContext.getBBPOSuid());
                sendData = obj.toString();
                MeA.i("---sendData---");
            } catch (JSONException e) {
                MeA.e("creatDATA--IC-" + e);
            }
        } else {
            try {
                String pinData = TextUtils.isEmpty(pin) ? "" : pin;
                obj.put("posCati", AppContext.getTerminalCode());
                obj.put("shopNo", AppContext.getStoreCode());
                obj.put("pin", pinData);
                obj.put("ICFlag", ICFlag);
                obj.put("amount", AppContext.amount);
                //是否是会员接口标识
                MeA.i("VIP标识----" + AppContext.getVipFlag());
                if (TextUtils.equals("S", AppContext.getVipFlag())) {
                    obj.put("vip", "S");
                } else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
                    obj.put("vip", "Y");
                }
                obj.put("track2", AppContext.track2Data);
                obj.put("uuid", AppContext.getBBPOSuid());//设备唯一标识
                obj.put("TLV", "");
                //地理位置
                if (TextUtils.isEmpty(AppContext.getLocateData())) {
                    obj.put("loc", "");
                } else {
                    obj.put("loc", AppContext.getLocateData());
                }
                obj.put("random", AppContext.randomNumber);
                sendData = obj.toString();
                MeA.i("+++sendData+++");
            } catch (Exception e) {
            }
        }
    }

    /**
     * 开始交易
     */
    private void startBusiness() {
        // Checks run in order, network first and then the reader connection flag; each failure
        // skips the countdown and the request and shows its own reason.
        if (MeTools.isNetAvail(this)) {
            if (AppContext.btBbposConnectState) {
                // 60-second limit with one-second ticks; when it ends while no request is in
                // flight, onFinish shows the timeout failure.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // sendTradeData starts its own thread and returns at once, so this catch only sees
                // exceptions raised before that inner thread starts; request errors arrive as
                // HANDLE_ERR instead.
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // The reason shown is the literal ":T46" string, through the
                            // TRADE_FAILED case.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":T46");
                        }
                    }
                }.start();
            } else {
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }

        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Volume keys are consumed here, so pressing them has no effect on this screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request may still be answered, leaving is refused with a toast; back is
            // consumed either way.
            if (sending) {
                MeTools.showToast(BBPOSTrading_bt.this,
                        getString(R.string.trading));
            } else {
                // Same routing as onClick, except that no posType extra is added here.
                if (currentBusinessType == 92) {
                    startActivity(new Intent(BBPOSTrading_bt.this, UIRzSwipCardOne.class));
                } else {
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent vipIntent = new Intent(BBPOSTrading_bt.this, ConsumeScreenVip.class);
                        vipIntent.putExtra("content", AppContext.getVipContent());
                        startActivity(vipIntent);
                    } else {
                        startActivity(new Intent(BBPOSTrading_bt.this, ConsumeScreen.class));
                    }
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must run before any tradeFailedStatus call, since that method writes to these views and
     * startBusiness can call it directly from onCreate.
     */
    private void setupView() {
        this.contentRL = (RelativeLayout) findViewById(R.id.content);
        this.tradeTitle = (TextView) findViewById(R.id.title);
        this.transactionResult = (ImageView) findViewById(R.id.transaction_result);
        this.countDownLabel = (TextView) findViewById(R.id.count_down);
        this.second = (TextView) findViewById(R.id.second);
        this.secondLabel = (TextView) findViewById(R.id.secondLabel);
        this.swipeContinue = (Button) findViewById(R.id.swipe_continue);
        this.failLabel = (TextView) findViewById(R.id.fail_label);
        this.failReason = (TextView) findViewById(R.id.fail_reason);
        this.swipeContinue.setOnClickListener(this);
    }

    /**
     * 发送交易数据并取交易结果
     */
    private void sendTradeData() {
        // Caller.doPost1 returns the host's answer on this thread, so the request runs off the
        // main thread and hands every outcome to handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    //BBPOS交易请求
                    Map<String, Object> data = new HashMap<>();
                    data.put("oc", AppContext.getOperatorCode());
                    data.put("pm", AppContext.getDevUniqueID());
                    data.put("lk", AppContext.getLoginKey());
                    data.put("da", sendData);

                    // Sends operator code, device ID, login key and the payload to the "bb/tr"
                    // path; parse errors become a FINAL_ERR WSError.
                    BBPOSTransResult result = LefuTMsgParser.parseBBPOSTransResult(
                            Caller.doPost1(data, AppContext.getLoginKey(), MeA.LEFU_MES_NEW + "bb/tr"));
                    // TRADE_SUCCESS only means a reply was parsed; the handler still checks its
                    // codes before treating the payment as done.
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, result);

                } catch (WSError e) {
                    // A WSError reaches the handler as is, and the reason shown is its
                    // getMessage().
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                } catch (Exception e) {
                    MeA.e("final err,", e);
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                }
            }
        }.start();
    }

    /**
     * 交易失败状态
     *
     * @param failReason
     */
    private void tradeFailedStatus(String failReason) {
        // Null or empty reasons fall back to a fixed text; for example a Throwable whose
        // getMessage() is null arrives here as null and shows that text.
        String message = TextUtils.isEmpty(failReason) ? "交易失败 server err"
                : failReason;
        // Marks the order list as needing a refresh after any failed attempt, and stops the
        // countdown so that its timeout does not replace this reason.
        if (mc != null) {
            mc.cancel();
        }
        AppContext.updateOrders = true;
        sending = false;
        // Switches from the countdown layout to the failure layout: the timer views are hidden,
        // and the result icon, reason and continue button are shown.
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        this.countDownLabel.setVisibility(View.GONE);
        this.second.setVisibility(View.GONE);
        this.secondLabel.setVisibility(View.GONE);
        this.swipeContinue.setVisibility(View.VISIBLE);
        this.transactionResult.setVisibility(View.VISIBLE);
        this.tradeTitle.setText(getString(R.string.transaction_error));
        this.swipeContinue.setText(R.string.btn_continue_swipe);
        this.failLabel.setVisibility(View.VISIBLE);
        this.failReason.setVisibility(View.VISIBLE);
        this.transactionResult.setImageResource(R.drawable.wrong);
        this.failReason.setText(message);
    }

    /**
     * 交易状态Handler
     */
    private Handler handler = new Handler() {
        // The handler is created with the activity on the main thread, so handleMessage runs there
        // and may touch views and start activities.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRADE_SUCCESS: {
                    // sendTradeData sends TRADE_SUCCESS only with the value returned by
                    // parseBBPOSTransResult as msg.obj.
                    BBPOSTransResult result = (BBPOSTransResult) msg.obj;
                    String respondCode = "";
                    //判定交易成功失败
                    if ("00".equals(result.resultcode)) {
                        //交易失败则解析错误信息
                        if ("00".equals(result.responseCode)) {
                            retrievalReferenceNumber = result.externalId;
                            MeA.i("retrievalReferenceNumber---=" + retrievalReferenceNumber);
                            dateSettlement = result.dateSettlement;
                            MeA.i("BBPOS-TRANS_SUCC-------");
                            Intent signIntent = new Intent(BBPOSTrading_bt.this, BTBBPOSSign.class);
                            signIntent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                            // uniqueSrc is a plain concatenation, e.g. dateSettlement "1234" and
                            // reference "567890123456" give "1234567890123456".
                            signIntent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
                            signIntent.putExtra("field55ForSign", field55ForSign);
                            signIntent.putExtra("currentBusinessType", currentBusinessType);
                            signIntent.putExtra("card_type", ICFlag);
                            startActivity(signIntent);
                            // Finishing removes this screen, so backing out of the sign screen
                            // cannot return to it.
                            finish();
                        } else {
                            if (!TextUtils.isEmpty(result.exCode)) {
                                MeA.i("result.exCode---" + result.exCode);
                                if (TextUtils.isEmpty("")) {
                                    respondCode = AppContext.mEMsgCodeMap.getByCode(result.responseCode, CodeType.TRANS);
                                }
                            } else {
                                // Looks up a display text for the host's response code in the
                                // shared code table, using the TRANS code type.
                                respondCode = AppContext.mEMsgCodeMap.getByCode(result.responseCode, CodeType.TRANS);
                            }
                            tradeFailedStatus(msg.obj == null ? "" : respondCode);
                        }
                    } else {
                        tradeFailedStatus(result.resultcode + ":" + result.resultMsg);
                    }
                }
                break;
                case TRADE_FAILED:
                case MeA.HANDLE_ERR: {
                    // TRADE_FAILED carries a String and HANDLE_ERR a WSError, so both kinds of obj
                    // are turned into text here.
                    Object err = msg.obj;
                    tradeFailedStatus(err instanceof Throwable ? ((Throwable) err).getMessage() : String.valueOf(err));
                }
                break;
            }
        }
    };

    /**
     * 计时器
     */
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds by integer division, e.g. 59500 ms shows 59.
            long s = millisUntilFinished / 1000;
            second.setText(s + "");
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // Cancelling stops the timer; a failure shown earlier has already cancelled it.
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
    }

    @Override
    public void onClick(View v) {

        // Continue returns to an entry screen: UIRzSwipCardOne with posType "SMALL" for business
        // type 92, otherwise the VIP consume screen with the stored VIP content for flag "S" or
        // "Y", else the plain consume screen.
        if (v.getId() == R.id.swipe_continue) {
            if (currentBusinessType == 92) {
                Intent intent = new Intent(BBPOSTrading_bt.this, UIRzSwipCardOne.class);
                intent.putExtra("posType", "SMALL");
                startActivity(intent);
            } else {
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vipIntent = new Intent(BBPOSTrading_bt.this, ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                } else {
                    startActivity(new Intent(BBPOSTrading_bt.this, ConsumeScreen.class));
                }
            }
            // This screen is closed after the button in every case, so each retry starts from a
            // new screen.
            finish();
        }
    }

}
