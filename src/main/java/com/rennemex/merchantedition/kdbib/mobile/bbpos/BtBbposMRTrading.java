/*
 * Sends a phone recharge paid by a Bluetooth card read to the server and shows the outcome.
 * onCreate reads the PIN block, TLV data and ICFlag from the intent, then creatDATA builds the
 * JSON body into sendData. After that, startBusiness checks the network and the shared reader
 * connection flag, starts a 60-second countdown and launches the network work off the main thread.
 * The reply is parsed and posted to handler, which picks the success or failure screen on the main
 * thread. The sending flag, shared by these steps, blocks the back key while a trade is in flight.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙刷卡手机充值交易结果页面
 */
public class BtBbposMRTrading extends Activity implements View.OnClickListener {

    /**
     * Two layouts swap places: the sending layout shows while a trade is in flight, and each
     * result path hides it and shows the result layout.
     */
    private RelativeLayout sjczSendingLayout;
    private RelativeLayout sjczResultLayout;
    private TextView countDown;// 倒计时显示
    private TextView sjczResult;//手机充值成功或者失败文本内容显示区域
    private TextView tv_state;//描述文本
    private ImageView imv_sjcz;// 结果图片

    /**
     * Created only when a trade is actually sent; it stays null when startBusiness fails early,
     * which is why every use checks for null.
     */
    private MyCountDown mc;
    /**
     * Starts true, so the back key is blocked from creation until a result or early failure clears
     * it.
     */
    private boolean sending = true;
    /**
     * JSON request body built once by creatDATA. If JSON building throws, it stays null, and that
     * null is still sent as the da field.
     */
    private String sendData = null;
    /**
     * Written by the network thread before it posts TRADE_SUCCESS, and read by the countdown's
     * onFinish on the main thread. It is non-null only after a reply was parsed.
     */
    private BBPOSTransResult bean;
    /**
     * TRADE_SUCCESS means a reply arrived and was parsed, not that the recharge was approved; the
     * handler still checks its codes.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;

    /**
     * Y selects the chip payload carrying TLV; any other value selects the magnetic payload
     * carrying track2. onCreate substitutes N when the extra is missing.
     */
    private String ICFlag = "";
    private String field55ForSign;//签名字段

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sjcz_sending_layout);
        setupView();
        // The TLV comes from the extra named pinData and the PIN block from pinblock; either may
        // be null.
        String tlv = getIntent().getStringExtra("pinData");
        String pinBlock = getIntent().getStringExtra("pinblock");
        ICFlag = getIntent().getStringExtra("ICFlag");
        if (ICFlag == null)
            ICFlag = "N";
        field55ForSign = getIntent().getStringExtra("field55ForSign");
        MeA.i("FLOSG---" + ICFlag);
        // Order matters: creatDATA must fill sendData before startBusiness starts the thread that
        // reads it.
        creatDATA(ICFlag, pinBlock, tlv);
        startBusiness();
    }

    /**
     * 创建发送服务器交易数据
     */
    private void creatDATA(String ICFlag, String pinBlockData, String TLV) {
        JSONObject json = new JSONObject();
        // The chip branch sends TLV and omits amount, track2 and random. The magnetic branch sends
        // those three, with TLV as an empty string.
        if ("Y".equals(ICFlag)) {
            try {
                String pin;
                // A null or empty PIN block becomes an empty pin, so a card read without PIN sends
                // "pin":"".
                if (TextUtils.isEmpty(pinBlockData)) {
                    pin = "";
                } else pin = pinBlockData;
                json.put("posCati", AppContext.getTerminalCode());
                json.put("shopNo", AppContext.getStoreCode());
                json.put("pin", pin);
                json.put("ICFlag", ICFlag);
                // A null TLV removes the key, because JSONObject.put with a null value drops the
                // mapping.
                json.put("TLV", TLV);
                json.put("phoneNumber", AppContext.phonenumber);
                // loc is sent as an empty string rather than omitted when no location is known.
                if (TextUtils.isEmpty(AppContext.getLocateData())) {
                    json.put("loc", "");
                } else {
                    json.put("loc", AppContext.getLocateData());
                }
                json.put("uuid", AppContext.getBBPOSuid());
                json.put("mcc", AppContext.transFeeType);
                sendData = json.toString();
                MeA.i("");
            } catch (JSONException e) {
                // After this, sendData keeps its previous value (null on the first call) and
                // startBusiness still proceeds.
                MeA.e("creatDATA--IC-" + e);
            }
        } else {
            try {
                String pin;
                if (TextUtils.isEmpty(pinBlockData)) {
                    pin = "";
                } else pin = pinBlockData;
                json.put("posCati", AppContext.getTerminalCode());
                json.put("shopNo", AppContext.getStoreCode());
                json.put("pin", pin);
                json.put("ICFlag", ICFlag);
                json.put("amount", AppContext.amount);
                json.put("track2", AppContext.track2Data);
                json.put("uuid", AppContext.getBBPOSuid());
                json.put("TLV", "");
                json.put("phoneNumber", AppContext.phonenumber);
                if (TextUtils.isEmpty(AppContext.getLocateData())) {
                    json.put("loc", "");
                } else {
                    json.put("loc", AppContext.getLocateData());
                }
                json.put("mcc", AppContext.transFeeType);
                json.put("random", AppContext.randomNumber);
                sendData = json.toString();
            } catch (Exception e) {
                MeA.e("creatDATA-MR--" + e);
            }
        }
    }

    /**
     * 启动交易：检查网络和设备连接后发送交易数据
     */
    private void startBusiness() {
        // Network is checked first, then the Bluetooth flag that BTbbposCallback maintains. Either
        // failure shows the failure screen at once, with no countdown and no request.
        if (MeTools.isNetAvail(this)) {
            if (AppContext.btBbposConnectState) {
                // 60000 ms in total with 1000 ms ticks; onTick shows the whole seconds left,
                // starting near 60.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                // This thread only starts a second thread in sendTradeData, so its catch handles
                // only thread creation failures.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();// 发送交易数据到服务器
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":T46");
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

    private void setupView() {
        sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
        countDown = (TextView) findViewById(R.id.second_change);
        sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
        tv_state = (TextView) findViewById(R.id.tv_state);
        imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /**
     * 向服务器发送交易数据方法，返回结果交给handler显示
     */
    private void sendTradeData() {
        // The request runs off the main thread, and its results reach the views only through
        // handler messages, since views must be updated on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Form fields: operator code as oc, device unique ID as pm, login key as lk,
                    // and the JSON body from creatDATA as da.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("oc", AppContext.getOperatorCode());
                    map.put("pm", AppContext.getDevUniqueID());
                    map.put("lk", AppContext.getLoginKey());
                    map.put("da", sendData);

                    MeA.i("M188手机充值发送交易数据--------》");
                    String url = MeA.LEFU_CUSTOMERAPP + "mobile/recharge";
                    // The login key is sent both as a form field and as a separate argument to
                    // doPost1.
                    String result = Caller.doPost1(map, AppContext.getLoginKey(), url);
                    MeA.i("M188手机充值发送交易数据返回--------》" + result);

                    // Any non-WSError exception from here on, including one from parsing, falls to
                    // the generic catch and shows a failure with no reason.
                    bean = LefuTMsgParser.parseBBPOSTransResult(result);
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, bean);
                } catch (WSError e) {
                    // A WSError is reported as TRADE_FAILED with its message as the reason.
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                            e.getMessage());
                } catch (Exception e) {
                    MeA.e("final err,", e);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
                }
            }
        }.start();
    }

    /**
     * 手机充值处理失败状态
     */
    private void tradeFailedStatus(String str) {
        // Clearing sending re-enables the back key; cancelling the timer keeps onFinish from later
        // switching to the in-progress view.
        sending = false;
        if (mc != null)
            mc.cancel();
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        // The reason is formatted into cz_result_failed, with null or empty passed as an empty
        // argument.
        str = getString(R.string.cz_result_failed, TextUtils.isEmpty(str) ? "" : str);
        sjczResult.setText(str);
        imv_sjcz.setBackgroundResource(R.drawable.wrong);
        sjczResult.setTextColor(getResources().getColor(R.color.black));
        sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * 手机充值过程中信息
     */
    private void tradeFailedStatusCZZ(String str) {
        // Shows an in-progress result rather than a failure: success-style text and colours, no
        // image, and the given note below. It also pushes a recharging text through
        // AppContext.DisplayDev. Unlike the other result methods, it leaves sending unchanged.
        AppContext.DisplayDev("充值中...");
        if (mc != null)
            mc.cancel();
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        str = TextUtils.isEmpty(str) ? "" : str;
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        tv_state.setText(str);
        imv_sjcz.setVisibility(View.GONE);
        sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
        sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public void onClick(View v) {
        // Both buttons act the same way: they open MobileRechargeScreen, reset the M188 device and
        // finish this screen.
        switch (v.getId()) {
            case R.id.swipe_continue:
                startActivity(new Intent(this, MobileRechargeScreen.class));
                MeTools.resetDevice(MeDevizeType.M188);
                finish();
                break;
            case R.id.result_back:
                startActivity(new Intent(this, MobileRechargeScreen.class));
                MeTools.resetDevice(MeDevizeType.M188);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a trade is in flight, back only shows a toast; afterwards it returns to
            // MeUINavi with the TOOL page selected.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {

                Intent intent = new Intent(this, MeUINavi.class);
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * update views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRADE_SUCCESS:
                    BBPOSTransResult result = (BBPOSTransResult) msg.obj;

                    // Two-level check: resultcode 00 means the server handled the call, then
                    // responseCode 00 means approval. For example, resultcode 00 with responseCode
                    // 05 and an empty exCode shows the mEMsgCodeMap text for 05.
                    if ("00".equals(result.resultcode)) {
                        if ("00".equals(result.responseCode)) {
                            tradeSuccessStatus();
                        } else {
                            String codeMsg = "";
                            // exCode 08 shows no result screen: it opens InitializationBBPOS_BT
                            // and finishes this activity.
                            if ("08".equals(result.exCode)) {
                                Intent intent = new Intent(BtBbposMRTrading.this, InitializationBBPOS_BT.class);
                                startActivity(intent);
                                finish();
                                return;
                            } else {
                                if (!TextUtils.isEmpty(result.exCode)) {
                                    MeA.i("result.exCode---" + result.exCode);
                                    // Lookup order: transErrMsgMap by exCode first, then
                                    // mEMsgCodeMap by responseCode if the first lookup gives
                                    // nothing.
                                    codeMsg = AppContext.transErrMsgMap
                                            .get(result.exCode);
                                    if (TextUtils.isEmpty(codeMsg)) {
                                        codeMsg = AppContext.mEMsgCodeMap.getByCode(
                                                result.responseCode, CodeType.TRANS);
                                    }
                                } else {
                                    codeMsg = AppContext.mEMsgCodeMap.getByCode(
                                            result.responseCode, CodeType.TRANS);
                                }
                                tradeFailedStatus(msg.obj == null ? "" : codeMsg);
                            }
                        }
                    } else {
                        // A server-level failure shows resultcode and resultMsg joined by a colon;
                        // for example, 01 and "busy" give "01:busy".
                        tradeFailedStatus(result.resultcode + ":" + result.resultMsg);
                    }
                    break;
                case TRADE_FAILED:
                    // TRADE_FAILED may be sent without an object by sendTradeData, in which case
                    // an empty reason is shown.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private void tradeSuccessStatus() {
        // Clearing sending lets the back key leave the screen, and cancelling mc keeps onFinish
        // from overriding this success view.
        sending = false;
        if (mc != null)
            mc.cancel();
        sjczSendingLayout.setVisibility(View.INVISIBLE);
        sjczResultLayout.setVisibility(View.VISIBLE);
        tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
        imv_sjcz.setBackgroundResource(R.drawable.suc);
        sjczResult.setText(R.string.sjcz_pay_result_ok);
        sjczResult
                .setTextColor(getResources().getColor(R.color.login_orange));
        sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
    }

    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59500 ms left shows 59.
            long currentTime = millisUntilFinished / 1000;
            countDown.setText("" + currentTime);
        }

        @Override
        public void onFinish() {
            // When time runs out, 0 is shown. The in-progress view appears only if a parsed reply
            // with a responseCode exists; otherwise the sending layout stays on screen.
            countDown.setText("0");

            if (mc != null)
                mc.cancel();
            if (bean != null && !TextUtils.isEmpty(bean.responseCode)) {
                tradeFailedStatusCZZ("请致电客服查询最终状态");
            }
        }
    }

}
