/*
 * Submits one card transaction to the server and shows its outcome. onCreate reads card data from
 * the launching Intent, builds the JSON request string once, then startBusiness checks the network
 * and the reader connection, starts a 60-second countdown and sends the request. The reply reaches
 * mTransactionObserver: approval opens the signature screen, response "96" is routed through the
 * handler, and other failures, like the countdown's end, call tradeFailedStatus, which turns the
 * screen into its failure layout. The sending flag, true while a request is pending, decides
 * whether Back is blocked.
 */
package com.rennemex.kdbib.mobile.bbpos;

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
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.BBPOSTransResult;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import org.json.JSONObject;

public class BBPOSTrading_bt extends BasicActivity implements View.OnClickListener {
    /**
     * Shared model whose transaction call carries sendData and delivers the reply to
     * mTransactionObserver.
     */
    MobileExtraserverModel mMesModel = MobileExtraserverModel.getInstance();

    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int START_SIGN = 300;
    private static final int TIME_OUT = -200;
    private static final int TRADE_PAUSE = 50;
    private static final int TRADE_CONTINUE = 60;

    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private ImageView transactionResult;
    private TextView failLabel;
    private TextView failReason;
    private Button swipeContinue;
    private MyCountDown countDown;

    /**
     * Starts true, so Back is blocked from creation on; only startBusiness's failure branches and
     * tradeFailedStatus clear it.
     */
    private boolean sending = true;

    /**
     * Filled by creatDATA and sent unchanged by sendTradeData; it stays null if JSON building
     * throws before the assignment.
     */
    private String sendData = null;
    /**
     * "Y" selects the chip layout in creatDATA; the value is also forwarded to the signature
     * screen as card_type.
     */
    private String ICFlag = "";   //判断芯片 还是刷卡标识



    private String retrievalReferenceNumber;    //系统参考号(交易成功时)
    private String dateSettlement;   //清算时间(交易成功时)
    /**
     * Taken from the Intent and passed on to the signature screen unchanged.
     */
    private String field55ForSign;  //为了签名传过去的55域

    //消费模式
    private int currentBusinessType;

    /**
     * Comma-joined customer, device and app details, used as the statistics label when no location
     * data is present.
     */
    private String uMengValue = "";  //umeng统计错误信息


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);


        //----------------- umeng 统计参数信息------------------

        uMengValue = AppContext.getCustomerNo() + "," + "SN:" + AppContext.getSn() + "," + "版本: " + Tools.getUmengAppVersion(this) + "," +
                "手机型号: " + Build.MODEL + "," + "SDK:" + Build.VERSION.SDK_INT + "," +
                "版本号:" + Build.VERSION.RELEASE;

        //--------------umeng 统计交易设置参数添加完成----------------------------

        setupView();
        Intent intent = getIntent();
        String mPinData = intent.getStringExtra("pinData");
        String chipCardBlock = intent.getStringExtra("pinblock");
        ICFlag = intent.getStringExtra("ICFlag");
        field55ForSign = intent.getStringExtra("field55ForSign");


        // Defaults to 21 when the extra is missing; a value of 92 routes Back and the continue
        // button to UIRzSwipCardOne instead of ConsumeScreen.
        currentBusinessType = intent.getIntExtra("currentBusinessType", 21);


        // TLV, PIN block and field 55 are masked; only the flag and business type are logged in
        // clear.
        AppConfig2.logInfo("FLOSG---" + ICFlag + "-----TLV----***" + "----PINBLOK---***" + "field55ForSign---***" + "currentBusinessType" + currentBusinessType);



        // Note the crossing: the "pinblock" extra becomes the pin field, and the "pinData" extra
        // becomes the TLV field, which is sent only in chip mode.
        creatDATA(ICFlag, chipCardBlock, mPinData);  //参数设置 二磁道，pin block; tvl; amount

        // Must follow creatDATA, since sending uses the sendData it builds.
        startBusiness();


    }

    /**
     * 存入 参数值
     */
    private void creatDATA(String mICFlag, String chipCardBlock, String mPinData) {
        // Both layouts carry posCati, shopNo, pin, ICFlag, TLV, loc, phoneImei, appInfo, cityCode,
        // uuid and an optional industryCode. Only the non-chip layout, chosen for any flag other
        // than "Y" including null, adds amount, track2 and random and sends an empty TLV.
        // Exceptions are logged and not rethrown.
        JSONObject jsonobj = new JSONObject();


        try {
            // contype is added only when consumeType differs from "0000".
            if (!"0000".equals(AppContext.consumeType)) {
                jsonobj.put("contype", AppContext.consumeType);
            }



            // A missing location is only reported to statistics; the request is still built, with
            // loc set to "".
            if (TextUtils.isEmpty(AppContext.getLocateData())) {
                Tools.figureCount(this, AppContext.event_statistics_id, AppContext.event_statistics_empty_location_id, uMengValue);
            }


            if ("Y".equals(mICFlag)) {
                jsonobj.put("posCati", AppContext.getTerminalCode());
                jsonobj.put("shopNo", AppContext.getStoreCode());

                // 密码密文 有密码 时需要 没密码 传空
                if (TextUtils.isEmpty(chipCardBlock)) {
                    chipCardBlock = "";
                }
                jsonobj.put("pin", chipCardBlock);
                jsonobj.put("ICFlag", mICFlag);
                jsonobj.put("TLV", mPinData);

                if (TextUtils.isEmpty(AppContext.getLocateData())) {
                    jsonobj.put("loc", "");
                } else {
                    jsonobj.put("loc", AppContext.getLocateData());

                }

                //消费模式
                if (!AppContext.isT0Product) {
                    jsonobj.put("industryCode", AppContext.df42);
                } else if (AppContext.isPerfectAuth) {
                    jsonobj.put("industryCode", "2000");
                } else if (!"0000".equals(AppContext.consumeType)) {
                    jsonobj.put("industryCode", AppContext.consumeType);
                } else if (null != AppContext.getActFlag() && !TextUtils.isEmpty(AppContext.getActFlag())) {
                    jsonobj.put("industryCode", AppContext.getActFlag());
                }

                // 获取手机IMEI
                jsonobj.put("phoneImei", AppContext.getDevUniqueID());


                // 操作系统类型|手机型号|app版本
                String model = android.os.Build.MODEL;
                StringBuffer sb = new StringBuffer();
                sb.append("Android|");
                // Produces "Android|<model>|<version>|ISHUA", or "Android|OTHER|<version>|ISHUA"
                // when the model string is empty.
                if (!TextUtils.isEmpty(model)) {
                    sb.append(model + "|" + Tools.getAppVersion(this));
                } else {
                    sb.append("OTHER|" + Tools.getAppVersion(this));
                }

                sb.append("|ISHUA");
                jsonobj.put("appInfo", sb);


                // 最后一笔定位数据
                jsonobj.put("cityCode", AppContext.getLocateCity());
                jsonobj.put("uuid", AppContext.getBBPOSuid());

                sendData = jsonobj.toString();

                AppConfig2.logInfo("---sendData--- length:" + sendData.length());
            } else {
                // 密码密文 有密码 时需要 没密码 传空
                if (TextUtils.isEmpty(chipCardBlock)) {
                    chipCardBlock = "";
                }

                jsonobj.put("posCati", AppContext.getTerminalCode());
                jsonobj.put("shopNo", AppContext.getStoreCode());
                jsonobj.put("pin", chipCardBlock);
                jsonobj.put("ICFlag", mICFlag);   //磁卡

                // 交易金额(单位分)
                jsonobj.put("amount", AppContext.amount);
                //消费模式

                if (AppContext.isPerfectAuth) {
                    jsonobj.put("industryCode", "2000");
                } else if (!"0000".equals(AppContext.consumeType)) {
                    jsonobj.put("industryCode", AppContext.consumeType);
                } else if (null != AppContext.getActFlag() && !TextUtils.isEmpty(AppContext.getActFlag())) {
                    jsonobj.put("industryCode", AppContext.getActFlag());
                }

                // 获取手机IMEI
                jsonobj.put("phoneImei", AppContext.getDevUniqueID());


                // 操作系统类型|手机型号|app版本
                String model = android.os.Build.MODEL;
                StringBuffer sb = new StringBuffer();
                sb.append("Android|");
                if (!TextUtils.isEmpty(model)) {
                    sb.append(model + "|" + Tools.getAppVersion(this));
                } else {
                    sb.append("OTHER|" + Tools.getAppVersion(this));
                }

                sb.append("|ISHUA");
                jsonobj.put("appInfo", sb);


                // 最后一笔定位数据
                jsonobj.put("cityCode", AppContext.getLocateCity());
                jsonobj.put("track2", AppContext.track2Data);
                jsonobj.put("uuid", AppContext.getBBPOSuid());


                // The swipe layout always sends an empty TLV; the card data travels in track2
                // instead.
                jsonobj.put("TLV", "");   //刷卡传 为空
                if (TextUtils.isEmpty(AppContext.getLocateData())) {
                    jsonobj.put("loc", "");
                } else {
                    jsonobj.put("loc", AppContext.getLocateData());
                }
                jsonobj.put("random", AppContext.randomNumber);

                sendData = jsonobj.toString();

                AppConfig2.logInfo("+++sendData+++ length:" + sendData.length());

            }

        } catch (Exception e) {
            e.printStackTrace();
            AppConfig2.logError("error", e);
        }

    }



    /**
     * 刷卡开始交易计时
     */


    private void startBusiness() {
        // Network availability is checked before reader connection; either failure clears sending
        // and shows the failure screen without sending anything.
        if (Tools.isNetAvail(this)) {
            if (AppContext.btBbposConnectState) {
                // 链接上了
                countDown = new MyCountDown(60000, 1000);
                countDown.start();
                sending = true;
                try {
                    sendTradeData();   //发送交易订单
                } catch (Exception e) {
                    // A send exception is only counted in statistics; no failure screen appears
                    // here, so the countdown keeps running until onFinish reports the timeout.
                    Tools.dataCount(this, AppContext.event_login_calc_id, AppContext.req_trans_err_calc,
                            getString(R.string.send_trans_msg_exc) + e.getMessage());
                    Tools.figureCount(this, AppContext.event_login_count_id, AppContext.req_trans_err_calc,
                            "req_trans_err_calc");
                }
            } else {
                // 此处提示用户重新刷卡
                sending = false;
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Volume keys are consumed and do nothing on this screen.
        if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 降低
            return true;
        }
        if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 升高
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keycode) {
            // While a request is pending, Back only shows a notice; after a result it returns to
            // the entry screen chosen by currentBusinessType and finishes this activity.
            if (sending) {
                // 交易中
                Tools.showNotify(getApplicationContext(), getString(R.string.trading));
            } else {
                if (currentBusinessType == 92) {
                    startActivity(new Intent(this, UIRzSwipCardOne.class));
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();

            }
            return true;
        }

        return super.onKeyDown(keycode, event);
    }

    /**
     * Must run before anything calls tradeFailedStatus, which changes these views; onCreate calls
     * it before startBusiness.
     */
    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);

        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        swipeContinue.setOnClickListener(this);
    }

    /**
     * onError records statistics and logs, then shows the failure at once.
     */
    private SimpleObserver<JSONEntity<BBPOSTransResult>> mTransactionObserver = new SimpleObserver<JSONEntity<BBPOSTransResult>>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.dataCount(BBPOSTrading_bt.this, AppContext.event_login_calc_id,
                    AppContext.req_trans_err_calc, getString(R.string.send_trans_msg_exc) + e.getMessage());
            Tools.figureCount(BBPOSTrading_bt.this, AppContext.event_login_count_id,
                    AppContext.req_trans_err_calc, "req_trans_err_calc");
            AppConfig2.logError("final err,", e);
            tradeFailedStatus(e.getMessage());
        }

        @Override
        public void onParse(JSONEntity<BBPOSTransResult> jsonEntity) {
            String err = "";

            BBPOSTransResult transResult = jsonEntity.getResult();


            // The result object is read without a null check when the code is "00"; the failure
            // message falls back to the envelope's code and message when it is absent.
            if ("00".equals(jsonEntity.getResultCode())) {

                if ("00".equals(transResult.responseCode)) {
                    // Approval bumps AppContext.undoCount, then opens the signature screen with
                    // the reference number and settlement data and finishes this activity.
                    AppContext.undoCount++;
                    retrievalReferenceNumber = transResult.externalId;

                    AppConfig2.logInfo("retrievalReferenceNumber---=" + retrievalReferenceNumber);

                    dateSettlement = transResult.dateSettlement;
                    AppConfig2.logInfo("BBPOS-TRANS_SUCC-------");
                    Tools.dataCount(BBPOSTrading_bt.this, "success_rate", "trade_suc", "M188交易成功");
                    Tools.figureCount(BBPOSTrading_bt.this, "load_trade_sign");

                    // 跳转签名页面
                    Intent intent = new Intent(BBPOSTrading_bt.this, BTBBPOSSign.class);
                    intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                    // The unique source is the settlement value followed directly by the reference
                    // number, with no separator.
                    intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
                    intent.putExtra("field55ForSign", field55ForSign);
                    intent.putExtra("currentBusinessType", currentBusinessType);
                    intent.putExtra("card_type", ICFlag);
                    startActivity(intent);
                    finish();
                } else if ("96".equals(transResult.responseCode)) {


                    // Response "96" is handed to the handler as message 96; obj is set only when
                    // exceptionCode is non-empty, so the handler can fall back to its default
                    // text.
                    String errInfo = transResult.exceptionCode;
                    Message msg = Message.obtain();
                    msg.what = 96;
                    if (errInfo != null && !errInfo.isEmpty()) {
                        msg.obj = errInfo;
                    }
                    handler.sendMessage(msg);

                } else {

                    // In both branches the message comes from msgCodeMap for responseCode; exCode
                    // is only logged.
                    if (!TextUtils.isEmpty(transResult.exCode)) {

                        AppConfig2.logInfo("result.exCode---" + transResult.exCode);

                        if (TextUtils.isEmpty(err)) {
                            err = AppContext.msgCodeMap.getByCode(transResult.responseCode, CodeType.TRANS);
                        }
                    } else {
                        err = AppContext.msgCodeMap.getByCode(transResult.responseCode, CodeType.TRANS);
                    }

                    tradeFailedStatus(err);

                    Tools.figureCount(BBPOSTrading_bt.this, "load_trade_fail");
                }

            } else {

                Tools.dataCount(BBPOSTrading_bt.this, AppContext.event_login_calc_id,
                        AppContext.req_trans_err_calc, getString(R.string.send_trans_msg_exc) + jsonEntity.getReturnMsg());

                Tools.figureCount(BBPOSTrading_bt.this, AppContext.event_login_count_id,
                        AppContext.req_trans_err_calc, "req_trans_err_calc");

                // Uses the result's resultcode and resultMsg when a result object exists,
                // otherwise the envelope's code and message, joined as "code:message".
                tradeFailedStatus(transResult != null ? transResult.resultcode + ":"
                        + transResult.resultMsg : jsonEntity.getResultCode() + ":" + jsonEntity.getReturnMsg());
                Tools.figureCount(BBPOSTrading_bt.this, "load_trade_fail");

            }

        }
    };


    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 59999 ms shows "59".
            long time = millisUntilFinished / 1000;
            second.setText(time + "");

        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (countDown != null) {
                countDown.cancel();
            }

            // Timeout shows error_operator_timeout formatted with the network error text, and
            // clears sending so Back works again.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));

        }
    }

    @Override
    public void onClick(View view) {
        // The continue button is shown only by tradeFailedStatus, and it routes exactly as Back
        // does after a result.
        if (view.getId() == R.id.swipe_continue) {
            if (currentBusinessType == 92) {
                startActivity(new Intent(this, UIRzSwipCardOne.class));
            } else {
                startActivity(new Intent(this, ConsumeScreen.class));
            }
            finish();
        }
    }


    /**
     * 交易失败界面效果
     */
    private void tradeFailedStatus(String desc) {
        // A null or empty description is replaced by a fixed default text.
        if (TextUtils.isEmpty(desc)) {
            desc = "交易失败 server err";
        }

        // Marks orders for refresh, clears sending and cancels the countdown.
        if (countDown != null) {
            countDown.cancel();
        }
        AppContext.updateOrders = true;
        sending = false;
        // The countdown views are hidden and the failure icon, reason and continue button are
        // shown in their place.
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
        failReason.setText(desc);

    }


    /**
     * 发送交易报文
     */

    private void sendTradeData() {
        // Records the user's device type in statistics on each send; the server reply is delivered
        // to mTransactionObserver.
        Tools.figureCount(this, AppContext.event_statistics_trading_equipment_id,
                AppContext.event_statistics_trading_equipment_branch_id, AppContext.getUserDevizeType());

        mMesModel.transaction(sendData, mTransactionObserver);

    }


    /**
     * Built with the no-argument Handler constructor while the activity is being created, so it is
     * bound to that thread's Looper; only what 96 is acted on, other codes are ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 96:


                    Tools.figureCount(BBPOSTrading_bt.this, "load_trade_fail");


                    // With an exception code the text comes from Dict.get96Error; without one, the
                    // get_51_field_fail string is shown.
                    if (msg != null && msg.obj != null) {
                        tradeFailedStatus(Dict.get96Error(msg.obj.toString()));

                    } else {
                        tradeFailedStatus(getString(R.string.get_51_field_fail));

                    }


                    break;
            }

        }
    };
}
