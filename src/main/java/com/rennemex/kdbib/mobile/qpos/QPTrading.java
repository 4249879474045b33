/*
 * Runs one card payment on screen with the QPOS reader. A background thread calls sendTradeData
 * with this activity as the InteractWithPos target. Its result callbacks post codes to a
 * main-thread Handler, which shows a failure screen, exits, or moves on to signing. For IC cards,
 * success first sends the host's data back to the device, and signing starts only when the batch
 * or reversal callback posts START_SIGN. The device listener answers the reader's prompts and
 * stores MAC results, which generateMacWithPos polls for. The sending flag, the countdown and the
 * MAC fields are shared between the UI thread, the worker threads and device callbacks.
 */
package com.rennemex.kdbib.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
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
import com.rennemex.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class QPTrading extends BaseTrans implements View.OnClickListener,InteractWithPos{

    /**
     * Created in onCreate and set to null in onDestroy. Worker threads and device callbacks reach
     * the UI only by posting these codes to it.
     */
    private Handler handler;
    /**
     * Message codes the handler switches on. The literal 96 is also handled, and it arrives
     * through transFail96 with the caller's own Message.
     */
    private static final int TRADE_SUCCESS = 100;
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101;
    private static final int START_SIGN = 300;
    private static final int NEED_INITIALIZE_MACHINE = -800;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_MSG8583 = -700;
    private static final int MAC_ERROR_PHONE = -600;

    /**
     * Read from the starting intent in setupView and passed unchanged to the signing screen.
     */
    private String ICFlag="";
    /**
     * Set by transSuccess and appended to a fixed prefix in sendOnlineProcessResult for IC cards.
     */
    private String ICSystemRelated;
    /**
     * Joined with retrievalReferenceNumber into the uniqueSrc extra for signing.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;
    private String responseCode = "99";
    private String uMengValue = "";
    /**
     * The latest MAC from onRequestCalculateMac, cut to its first 8 characters. generateMacWithPos
     * treats it as new only while it differs from mac, the value it last returned.
     */
    private String oldMac = null;
    private String mac = null;
    /**
     * Source TLV hex for makeSignIC55. It is the batch data or AppContext.field55, depending on
     * which device callback ran.
     */
    private String TCvalue;
    private String field55ForSign;

    private TextView failReason;
    private RelativeLayout contentRL;

    private ImageView transactionResult;
    private Button swipeContinue;
    private TextView second;
    private TextView failLabel;
    private TextView countDownLabel;
    private TextView secondLabel;
    private TextView tradeTitle;
    private MyCountDown mc;

    /**
     * True from start until the handler takes any message or a failure screen is shown. It blocks
     * the back key and stops onFinish from showing a timeout.
     */
    private boolean sending = true;
    /**
     * Taken from the intent, with 21 when absent. The value 92 sends the user back to
     * UIRzSwipCardOne instead of ConsumeScreen.
     */
    private int currentBusinessType; // 当前交易类型

    private DataContainer dataContainer = new DataContainer();

    /**
     * Registered on the shared AppContext.qpos in onResume.
     */
    private QPOSService.QPOSServiceListener initlistener=new MyQPOSServiceListener();

    /**
     * Only the amount, PIN, time, app-selection, server, final-confirm, MAC, batch and reversal
     * callbacks act. Each of them answers the device automatically, with no user prompt.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestQposConnected() {
        }

        @Override
        public void onRequestQposDisconnected() {
        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onError(QPOSService.Error errorState) {
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        }

        @Override
        public void onRequestSetAmount() {
            // The regex removes every leading zero, so "000000001000" becomes "1000", and an
            // all-zero amount becomes "".
            final String price = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(price,  "", "156",  QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onRequestSetPin() {
            // The PIN request is answered with a fixed string, not with user input.
            AppContext.qpos.sendPin("000000");
        }

        @Override
        public void onRequestTime() {
            // Sends the phone's local time as 14 digits, from year down to seconds.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar
                    .getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Always picks the first application in the list and never shows the list.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestIsServerConnected() {
            // Reports the server as connected without checking.
            AppContext.qpos.isServerConnected(true);
        }


        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1,String arg2, int arg3) {
        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {
        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        }
        @Override
        public void onBluetoothBondFailed() {}
        @Override
        public void onBluetoothBondTimeout() {}

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {
        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> batchAPDUResult) {
        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1,String arg2, int arg3) {
        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {
        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        }

        @Override
        public void onRequestTransactionLog(String tlv) {
        }

        @Override
        public void onRequestBatchData(String tlv) {
            // A null result means the hex did not parse. Signing still starts, with field55ForSign
            // left as it was.
            byte[] result = QPOSUtil.HexStringToByteArray(tlv);
            if(result == null){
                UIHelper.sendMsgToHandler(QPTrading.this.handler,START_SIGN);
            }else{
                // The batch callback takes the returned batch data, the reversal callback the
                // current field 55; both end in START_SIGN whether or not the data parses. This
                // is how an IC transaction proceeds to signing after sendOnlineProcessResult.
                TCvalue = tlv;
                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(QPTrading.this.handler,START_SIGN);
            }
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
        }

        @Override
        public void onGetInputAmountResult(boolean isSuccess, String amount) {
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {
        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            AppConfig2.logError("calMac: " + calMac + ", temp3: " + QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(calMac))));
            // Only the first 8 characters are kept. generateMacWithPos sees the change and returns
            // it to the waiting thread.
            oldMac = calMac.substring(0, 8);
        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
        }

        @Override
        public void onBluetoothBonded() {
        }

        @Override
        public void onBluetoothBonding() {
        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0,
                                            Hashtable<String, String> arg1) {
        }

        @Override
        public void onReturnDownloadRsaPublicKey(
                HashMap<String, String> arg0) {
        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {
        }

        @Override
        public void onRequestFinalConfirm() {
            // Confirms the transaction on the device without asking the user.
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onPinKey_TDES_Result(String arg0) {
        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onSetParamsResult(boolean arg0,
                                      Hashtable<String, Object> arg1) {
        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onCbcMacResult(String result) {
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> result) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onReturnReversalData(String arg0) {
            // The returned reversal data only decides which branch runs. The TLV source in both
            // cases ends with AppContext.field55, not this data.
            byte[] result = QPOSUtil.HexStringToByteArray(arg0);
            if(result == null){
                UIHelper.sendMsgToHandler(QPTrading.this.handler,START_SIGN);
            }else{
                TCvalue = AppContext.field55;
                field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(QPTrading.this.handler,START_SIGN);
            }
        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onRequestWaitingUser() {

        }
    }

    /**
     * Shows the remaining whole seconds in the second label and acts as the overall limit for the
     * screen.
     */
    class MyCountDown extends CountDownTimer {

        /**
         *
         * @param millisInFuture
         *            millisInFuture表示以毫秒为单位 倒计时的总数
         *
         *            例如 millisInFuture=1000 表示1秒
         *
         * @param countDownInterval
         *            表示间隔 毫秒 例如 countDownInterval=1000 表示每1000毫秒调用一次onTick()
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) { // 计时过程显示
            // Integer division rounds down, so 59500 ms left shows 59.
            long seconds = millisUntilFinished / 1000;
            second.setText(seconds + "");
        }

        @Override
        public void onFinish() { // 计时完毕时触发
            // Sets the label to zero explicitly, because the last onTick usually fires with time
            // still left.
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // Reached when the handler has already cleared sending but nothing cancelled the
            // timer. For example, an IC success can still be waiting for the device's batch
            // callback.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
                + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: "
                + android.os.Build.MODEL + ",SDK:" + android.os.Build.VERSION.SDK_INT
                + ",版本号:" + android.os.Build.VERSION.RELEASE;

        // Created on the main thread in onCreate, so every branch may touch views and start
        // activities.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared before the switch, so any message, even START_SIGN, lets the back key
                // leave and makes the timer show a timeout.
                sending = false;
                switch (msg.what) {
                    case TRADE_SUCCESS:
                        // Counted on every successful host response, before IC cards finish their
                        // device step.
                        AppContext.undoCount++;
                        tradeSuccessProcess();
                        Tools.figureCount(QPTrading.this, "load_trade_suc");
                        break;

                    case TRADE_FAILED:
                        Tools.figureCount(QPTrading.this, "load_trade_fail");
                        String errInfo = "";
                        // A missing reason becomes "", which tradeFailedStatus replaces with a
                        // message built from transErrCode.
                        errInfo = msg.obj == null ? "" : (String) msg.obj;
                        tradeFailedProcess(errInfo);

                        break;
                    case TRADE_AFTER_FAILED:
                        errInfo = msg.obj == null ? "" : (String) msg.obj;
                        tradeFailedStatus(errInfo);
                        break;
                    case START_SIGN:
                        beginSignProcess();
                        break;
                    case NEED_INITIALIZE_MACHINE:
                        Tools.showNotify(QPTrading.this, getString(R.string.trans_error_tips));
                        finish();
                        break;
                    case TIME_OUT:
                        tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                        break;
                    // Posted by transFail96. The obj text is looked up through Dict.get96Error,
                    // and when obj is missing a fixed resource string is shown.
                    case 96:
                        Tools.figureCount(QPTrading.this, "load_trade_fail");
                        if(msg != null && msg.obj != null){
                            String error96 = msg.obj.toString();
                            String error = Dict.get96Error(error96);
                            tradeFailedProcess(error);
                        }else{
                            tradeFailedProcess(getString(R.string.get_51_field_fail));
                        }
                        break;
                    case MAC_ERROR_MSG8583:
                        tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                        break;
                    case MAC_ERROR_PHONE:
                        tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                        break;
                }
            }
        };

        // Views and intent extras must be ready first, because startBusiness can call
        // tradeFailedStatus at once.
        setupView();

        startBusiness();
        dataContainer = new DataContainer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on each resume, so this screen's listener gets the qpos callbacks while it
        // is shown.
        AppContext.qpos.initListener(initlistener);
    }

    private void startBusiness() {
        // Checks the network, then the Bluetooth link to the Qpos. Either failure shows the error
        // directly, with no timer and no worker thread.
        if (Tools.isNetAvail(QPTrading.this)) {
            boolean blueToothLink = Tools.checkBtLink(DevizeType.Qpos);

            if (blueToothLink) {
                // The 60-second overall timeout ticks once per second. If it finishes before a
                // result arrives, onFinish shows the operator-timeout failure unless the request
                // is still in flight.
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Runs off the UI thread. Its outcome comes back through the
                            // transSuccess and transFail callbacks below.
                            sendTradeData(QPTrading.this);
                        } catch (Exception e) {
                            Tools.dataCount(QPTrading.this, AppContext.event_login_calc_id,
                                    AppContext.req_trans_err_calc,
                                    getString(R.string.send_trans_msg_exc)
                                            + (e == null ? "" : e.toString()));
                            Tools.figureCount(QPTrading.this, AppContext.event_login_count_id,
                                    AppContext.req_trans_err_calc, "req_trans_err_calc");
                            // Any exception is recorded to both statistics counters and reported
                            // as an ordinary failure, with ":E45" as the reason.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    };
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * Ends this screen and opens QPSign with the host references. Field 55 is added only for IC
     * cards.
     */
    private void beginSignProcess() {
        AppConfig2.logInfo("BBPOS-TRANS_SUCC-------");
        AppContext.updateOrders = true;
        Intent intent = new Intent(QPTrading.this, QPSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            // An empty value comes either from makeSignIC55 failing or from a callback never
            // having built it. Either way, the raw AppContext.field55 is sent instead.
            if (TextUtils.isEmpty(field55ForSign)) {
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
        // String concatenation turns a null part into the literal text "null".
        intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        intent.putExtra("ICFlag", ICFlag);
        intent.putExtra("currentBusinessType", currentBusinessType); // 传递交易类型
        // Cancelled before finishing, so onFinish never runs against a closed screen.
        if (mc != null) {
            mc.cancel();
        }
        startActivity(intent);

        finish();
    }

    /**
     * Magstripe cards go straight to signing. IC cards first send the host result to the device on
     * a worker thread. If that call throws, signing is started directly instead of waiting for a
     * device callback.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            Tools.dataCount(QPTrading.this, "success_rate", "trade_suc", "芯片卡");
            new Thread() {
                @Override
                public void run() {
                    try {
                        // A fixed TLV prefix followed by the host's IC data. The device's batch or
                        // reversal callback then posts START_SIGN.
                        AppContext.qpos.sendOnlineProcessResult("8A023030"+ICSystemRelated);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                };
            }.start();
        }else{
            Tools.dataCount(QPTrading.this, "success_rate", "trade_suc", "磁条卡");
            beginSignProcess();
        }
    }

    /**
     * The failure screen is shown at once. For IC cards the device reset runs in parallel, and if
     * it throws, the screen is redrawn with the generic transaction error.
     */
    private void tradeFailedProcess(String msg) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.qpos.resetPosStatus();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.transaction_error));
                    }
                };
            }.start();
        }
        sending = false;
        tradeFailedStatus(msg);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Builds the field 55 for signing from TCvalue as six tags in a fixed order: 9F26, 95, 5F34,
     * 9F36, 82, 9F37. A present tag gets the length byte written in the code and its value. An
     * absent tag gets length 00 and no value. For example, a TCvalue with only 95 = 8000048000
     * gives 9F2600950580000480005F34009F360082009F3700.
     */
    private String makeSignIC55() {
        String tmp = "";
        try {
            StringBuilder tlvTmp = new StringBuilder();
            Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlvTmpModel = tlvMap.get("9F26");
            if (tlvTmpModel != null) {
                tlvTmp.append("9F2608").append(tlvTmpModel.getValue());
            } else {
                tlvTmp.append("9F2600");
            }
            tlvTmpModel = tlvMap.get("95");
            if (tlvTmpModel != null) {
                tlvTmp.append("9505").append(tlvTmpModel.getValue());
            } else {
                tlvTmp.append("9500");
            }
            tlvTmpModel = tlvMap.get("5F34");
            String value = tlvTmpModel == null ? null : tlvTmpModel.getValue();
            if (value != null) {
                tlvTmp.append("5F3402").append(ISO8583Utile.StringFillLeftZero(value, 4));
            } else {
                tlvTmp.append("5F3400");
            }
            tlvTmpModel = tlvMap.get("9F36");
            if (tlvTmpModel != null) {
                tlvTmp.append("9F3602").append(tlvTmpModel.getValue());
            } else {
                tlvTmp.append("9F3600");
            }
            tlvTmpModel = tlvMap.get("82");
            if (tlvTmpModel != null) {
                tlvTmp.append("8202").append(tlvTmpModel.getValue());
            } else {
                tlvTmp.append("8200");
            }
            tlvTmpModel = tlvMap.get("9F37");
            if (tlvTmpModel != null) {
                tlvTmp.append("9F3704").append(tlvTmpModel.getValue());
            } else {
                tlvTmp.append("9F3700");
            }
            tmp = tlvTmp.toString();
        } catch (Exception e) {
        }
        return tmp;
    }
    /**
     * Stores the host's answer before posting TRADE_SUCCESS, so the handler and later steps read
     * these fields.
     */
    @Override
    public void transSuccess(String responseCode,String icSystemRelated,String dateSettlement,String retrievalReferenceNumber){
        this.responseCode=responseCode;
        this.ICSystemRelated=icSystemRelated;
        this.dateSettlement=dateSettlement;
        this.retrievalReferenceNumber=retrievalReferenceNumber;
        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
    }

    @Override
    public void transFail4NeedInit(){
    	UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
    }
    @Override
    public void transFail4Msg(String msg){
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
    }
    /**
     * The caller's Message is posted unchanged, so its own what value picks the handler branch,
     * such as 96.
     */
    @Override
    public void transFail96(Message message){
    	handler.sendMessage(message);
    }
    private String transErrCode;
    /**
     * The code is kept only as the fallback text that tradeFailedStatus uses when msg is empty.
     */
    @Override
    public void transFail4TransErrCode(String transErrCode,String msg){
        this.transErrCode=transErrCode;
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
    }
    /**
     * Blocks its calling thread. It converts the hex input, applies QPOSUtil.ecb, and asks the
     * device to calculate the MAC. It then checks every 200 ms for onRequestCalculateMac to store
     * a new value. After 101 counted tries, about 20 seconds, it gives up and returns the previous
     * mac, which is null on the first call.
     */
    @Override
    public String generateMacWithPos(String mac){
    	byte[] byteDate= QPOSUtil.ecb(Tools.hexString2ByteArray(mac));
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(byteDate), 5);
        int times = 0;
        // poll until the device callback delivers a new MAC; an interrupted sleep does not count as a try
        while (times <= 100) {
            try {
                Thread.sleep(200);
                // A MAC equal to the one returned last time counts as not yet arrived.
                if (oldMac == null || oldMac.equals(this.mac)) {
                    times++;
                } else {
                    this.mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {
            }
        }
        return this.mac;
    }

    /**
     * Switches the screen into failure mode: it hides the countdown, shows the reason and the
     * continue button, and stops the timer.
     */
    private void tradeFailedStatus(String msg) {
        if (TextUtils.isEmpty(msg)) {
            if (TextUtils.isEmpty(transErrCode)) {
                // With transErrCode "A1", the shown text becomes "交易失败 ：A1".
                msg = "交易失败 ：server err";
            } else {
                msg = "交易失败 ："+transErrCode;
            }
        }
        AppContext.updateOrders = true;
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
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
        failReason.setText(msg);
    }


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
        ICFlag=getIntent().getStringExtra("ICFlag");
        // When the extra is missing, 21 is used, which leads to the ConsumeScreen branches.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
    }

    /**
     * The continue button restarts card entry on the screen that matches the business type, then
     * closes this one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:

                if(currentBusinessType==92){
                    Intent it = new Intent(QPTrading.this, UIRzSwipCardOne.class);
                	it.putExtra("posType", "SMALL");
                    startActivity(it);
                }else{
                    startActivity(new Intent(QPTrading.this, ConsumeScreen.class));
                }
                QPTrading.this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed, so they have no effect on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Leaving is refused while a request is in flight. Once sending is cleared, back
            // returns to the card entry screen for the business type.
            if (sending) {
                Tools.showToast(QPTrading.this, getString(R.string.trading));
            } else {
                if(currentBusinessType==92){
                    startActivity(new Intent(QPTrading.this, UIRzSwipCardOne.class));
                }else{
                    startActivity(new Intent(QPTrading.this, ConsumeScreen.class));
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Any later worker-thread or device callback passes this null to
        // UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }
}
