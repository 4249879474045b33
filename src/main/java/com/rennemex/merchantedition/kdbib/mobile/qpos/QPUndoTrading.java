/*
 * Voids an earlier purchase through the host and shows the result on screen. On create it checks
 * the network and the reader's Bluetooth link, then starts a 60-second countdown and a worker
 * thread. The thread builds an ISO 8583 void message from values held in AppContext, encodes it
 * and sends it through BusinessTransImpl. It decodes the reply and posts a result code to the
 * main-thread Handler, which stops the countdown, clears the sending flag and shows success or
 * failure; for IC cards it also resets the reader on its own thread. MAC generation goes to the
 * shared reader, AppContext.qpos, and waits until the listener registered in onResume stores the
 * device's answer in a field.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/*******************************************************************************
 * @FileName:
 * QPUndoTrading.java
 * @Package
 * com.rennemex.merchantedition.kdbib.mobile.qpos
 * @Description: This page sends the void of a purchase
 * to the server and shows the result.
 ******************************************************************************/
public class QPUndoTrading extends Activity implements View.OnClickListener,
        InteractWithPos {
    /**
     * 交易失败
     */
    private static final int TRADE_FAILED = -100;

    /**
     * 交易成功
     */
    private static final int TRADE_SUCCESS = 100;

    /**
     * 交易后重置POS失败
     */
    private static final int TRADE_AFTER_FAILED = -101;

    /**
     * 设备调用失败
     */
    private static final int DEVICE_ERROR = -102;

    /**
     * 交易超时
     */
    private static final int TIME_OUT = -200;

    /**
     * 手机端MAC校验失败
     */
    private static final int MAC_ERROR_PHONE = -600;
    /**
     * 8583报文MAC校验失败
     */
    private static final int MAC_ERROR_MSG8583 = -700;

    private TextView tradeTitle;
    private TextView secondLabel;
    private TextView countDownLabel;
    private TextView second;
    private TextView failLabel;
    private TextView failReason;

    private Button backBtn;
    private ImageView transactionResult;
    private RelativeLayout contentRL;

    /**
     * Written by the listener's onRequestCalculateMac on the reader callback thread, and read by
     * the polling loop in generateMacWithPos on the worker thread.
     */
    private String oldMac = null;
    // I had to add mac because when running card quickly it will inform pos a
    // wrong mac.
    private String mac = null;
    /**
     * Created only when both the network check and the reader link check pass, so the Handler and
     * onFinish null-check it.
     */
    private MyCountDown mc;
    /**
     * True from the start of a send until the Handler gets any message. It makes the back key show
     * a toast instead of closing the screen, and it stops the countdown from reporting a timeout.
     */
    private boolean sending = true;
    private String field55ForSign;
    /**
     * Holds the ISO 8583 response code decoded on the worker thread, which the host sets apart
     * from the transport-level code in ResponseTransBean.
     */
    private String responseCode;
    /**
     * Set only in onReturnReversalData, from AppContext.field55 rather than from the TLV the
     * device reports.
     */
    private String TCvalue;
    /**
     * Registered with the shared reader in onResume, so reader callbacks reach this screen while
     * it is in front.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

    /**
     * setupView must run before undoTrading, because the failure branches of undoTrading update
     * the result views at once, on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        undoTrading();
    }

    /**
     * <p>
     * This method calls the send method that communicates with server and
     * check status to get message<br>
     * type, then call the method to return status of trading
     * </p>
     */
    private void undoTrading() {
        // The network is checked before the reader link. With no network the sending flag is
        // cleared, so the back key closes the screen straight away.
        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                // 60 second limit with 1 second ticks. onFinish shows a timeout if no request is
                // in flight then.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                // The host exchange, and any waiting on the reader, runs off the main thread. Any
                // exception that escapes sendUnTradingData is reported as TRADE_FAILED with the
                // reason text ":E54".
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendUnTradingData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                    ":E54");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            sending = false;
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * <p>
     * This method send data to server and get responseData and scrutinize the
     * accuracy if right,<br>
     * it return TRADE_SUCCESS or return failed status code and return the
     * message according to the status
     * code.if the responseData had been decoded successfully, set the status as
     * success, and check<br>
     * the accuracy of response data if it success, set the status as
     * {@link #TRADE_SUCCESS}, or it
     * returns the exception errors
     * </p>
     */
    private void sendUnTradingData() {

        // Every field of the void comes from AppContext values that earlier screens filled in. The
        // amount, trace number, reference number, batch numbers and terminal serial number of the
        // purchase being voided are all read from there.
        ExtendPayBean msgBean = new ExtendPayBean();
        UnionPayBean unionBean = new UnionPayBean();
        msgBean.setTransType(TransType.PURCHASE_VOID);

        // 交易处理码
        unionBean.setProcessCode("200000");

        // 消费撤销的原交易金额
        unionBean.setAmount(AppContext.purchaseVoidAmount);

        // 原交易受卡方系统跟踪号 11域
        unionBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // 刷卡的情况
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 没有输密码
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionBean.setPosEntryModeCode("022");
            }
            // 输入密码
            else {
                unionBean.setPosEntryModeCode("021");
                unionBean.setPin(AppContext.pinBlock);
                // 密码信息
                unionBean.setSecurityControlInfo("2000000000000000");
            }
        }
        // IC卡
        else if ("IC_CARD".equals(AppContext.cardType)) {
            // 没有输密码
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionBean.setPosEntryModeCode("052");
            }
            // 输入密码
            else {
                // With a PIN on an IC card, the PIN capture code is also set, on top of what the
                // magnetic branch sets.
                unionBean.setPosEntryModeCode("051");
                unionBean.setPosPinCaptureCode("12");
                unionBean.setPin(AppContext.pinBlock);

                // 密码信息
                unionBean.setSecurityControlInfo("2000000000000000");
            }
            // 卡号
            unionBean.setPan(AppContext.debitCardNoField2);
            // 卡有效期
            unionBean.setDateExpiration(AppContext.validity);
            // 卡序列号
            unionBean.setCardSequenceNumber(AppContext.panSerial);

            // 网络管理信息码 3位str
            unionBean.setNetMngInfoCode("000");// 3位
            // 终端读取能力
            unionBean.setTerminalAbility("5");// 1位
            // IC卡条件代码
            unionBean.setCardConditionCode("0");
        }

        // 服务点条件码
        unionBean.setPosConditionCode("00");

        // 原交易2磁道信息
        unionBean.setTrack2(AppContext.track2Data);

        // 检索参考号
        unionBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
        // 终端id
        unionBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());

        // 商户id
        unionBean.setCardAcceptorId(AppContext.getStoreCode());

        // 交易货币代码
        unionBean.setCurrencyCode("156");
        // 消息类型码
        unionBean.setMsgTypeCode("23");
        // 批次号
        unionBean.setBatchNo(AppContext.batchNo);
        // 原交易批次号
        unionBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
        // 原交易终端流水号
        unionBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);

        // The UnionPayBean has to be attached before encoding, since the encoder is given only the
        // ExtendPayBean.
        msgBean.setUnionPayBean(unionBean);


        try {
            // The encoder gets this activity as its InteractWithPos, and may throw
            // MacCheckException, which is handled below. The session keys and operator code are
            // copied onto the request bean next to the encoded bytes.
            byte[] sendData = PosMessageEncoder.encoding(msgBean, this);
            RequestTransBean sendTransBean = new RequestTransBean();
            sendTransBean.field5 = (AppContext.getDevUniqueID());
            sendTransBean.loginKey = (AppContext.getLoginKey());
            sendTransBean.macKey = (AppContext.getMacKey());

            MeA.i("A19mackey-----");
            sendTransBean.operatorCode = (AppContext.getOperatorCode());
            sendTransBean.setData(sendData);
            BusinessTransImpl m = new BusinessTransImpl();

            ResponseTransBean transBean = m.send(sendTransBean);
            // Success needs two checks to pass: the transport-level responseCode must be "00", and
            // then the response code decoded from msg8583 must also be "00". Any other 8583 code
            // is turned into display text by looking it up in mEMsgCodeMap as a CodeType.TRANS
            // code.
            if ("00".equals(transBean.responseCode)) {
                responseCode = PosMessageDecoder.decoding(transBean.msg8583, this).getResponseCode();
                if ("00".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                    String msg = AppContext.mEMsgCodeMap.getByCode(
                            responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
                }
            } else if ("01".equals(transBean.responseCode)
                    || "02".equals(transBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                MeA.e("UndoTrading-641");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                        getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            // A timeout posts TRADE_FAILED with no message object, so the Handler shows an empty
            // failure reason.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
        } catch (MacCheckException e) {
            // errorType 1 maps to MAC_ERROR_PHONE. Any other errorType value is reported as an
            // 8583 message MAC failure.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) {
            MeA.e("UndoTrading-23", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                    getString(R.string.error_other_code));
        }
    }



    /**
     * Gets a MAC from the reader for the given hex data. It turns the hex into bytes, runs them
     * through QPOSUtil.ecb, and sends the result back as hex to calcMacSingleAll with 5. It then
     * polls oldMac, which the listener fills in. It returns the new value, or the value returned
     * last time (null on the first call) if none arrives. It blocks, so it must run on a worker
     * thread.
     */
    @Override
    public String generateMacWithPos(String macData) {
        byte[] result=QPOSUtil.ecb(MeTools.hexString2ByteArray(macData));
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(result), 5);
        // waits for the device to report a MAC different from the last one
        int i = 0;
        // The loop runs 101 times at 200 ms each, so it waits at most about 20.2 seconds. An
        // interrupted sleep skips the increment, so that pass does not count toward the limit.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // Comparing oldMac with the last returned mac means the value left over from an
                // earlier request is not taken as the answer to this one.
                if(oldMac!=null&&!oldMac.equals(mac)){
                    mac=oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                continue;
            }
        }
        return mac;
    }



    /**
     * Most callbacks are left empty. Only time requests, server-connected and final-confirm
     * prompts, EMV application choice, PIN requests, MAC results and reversal data get an answer.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onRequestWaitingUser() {

        }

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


        // keeps the first 8 characters of the MAC reported by the device
        @Override
        public void onRequestCalculateMac(String macData) {
            byte[] result=QPOSUtil.HexStringToByteArray(macData);
            String mac= QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(result));

            // Stores the value in the shared field that generateMacWithPos polls. A macData
            // shorter than 8 characters makes substring throw StringIndexOutOfBoundsException.
            oldMac=macData.substring(0,8);
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestTime() {
            // Answers the reader's time request with the phone's current local time, as a 14-digit
            // yyyyMMddHHmmss string.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar c = Calendar.getInstance();
            String time = format.format(c.getTime());

            AppContext.qpos.sendTime(time);

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onRequestIsServerConnected() {
            // Always reports that the server is connected, without checking.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onRequestFinalConfirm() {
            // Always confirms when the reader asks for a final confirmation.
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onRequestOnlineProcess(String arg0) {

        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display msg) {
        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onGetCardNoResult(String cardNo) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Always picks the first application in the list, whatever the list holds.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestSetPin() {
            String pwd="000000";

            AppContext.qpos.sendPin(pwd);

        }

        @Override
        public void onRequestBatchData(String arg0) {


        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onPinKey_TDES_Result(String s) {
        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onRequestTransactionLog(String tlv) {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

            // A null parse result posts TRADE_AFTER_FAILED with code ":E531", which only updates
            // the view. Otherwise TCvalue takes AppContext.field55, not the TLV passed in.
            byte[] result=QPOSUtil.HexStringToByteArray(tlv);
            if(result==null){
                UIHelper.sendMsgToHandler(handler,
                        TRADE_AFTER_FAILED,
                        getString(R.string.error_call_dev, ":E531")
                                + getString(R.string.error_conform_order));
            }else{
                TCvalue=AppContext.field55;
            }
        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onCbcMacResult(String result) {
        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {


        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> decodeData) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean b) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {

        }
    }

    /**
     * 点击返回按钮
     */
    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, in setupView, and it closes the screen.
        switch (v.getId()) {
            case R.id.swipe_continue:
                this.finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Both volume keys are consumed, so they do nothing while this screen is shown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // The back key is always consumed. It closes the screen only after the sending flag has
        // been cleared.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // -------定义倒计时-----------
    class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates. For example, 59,500 ms left shows as 59.
            long sec = millisUntilFinished / 1000;
            second.setText(sec + "");
        }

        @Override
        public void onFinish() {
            // Cancelling here keeps the timer from running again if onFinish is reached some other
            // way.
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    /**
     * Used for TRADE_FAILED from the send thread. For an IC card it resets the reader first, then
     * sets AppContext.updateOrders as the success path does.
     */
    private void tradeFailedProcess(String data) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeFailedStatus(data);
    }

    /**
     * Changes only the views: it hides the countdown, shows the back button, the error icon and
     * the failure reason. It does not touch the sending flag or the reader.
     */
    private void tradeFailedStatus(String data) {
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);

        tradeTitle.setText(getString(R.string.transaction_error));
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);

        transactionResult.setImageResource(R.drawable.wrong);
        failReason.setText(data);
    }

    /**
     * Reached only when both the transport code and the 8583 response code were "00". IC cards get
     * a reader reset before the success view is shown.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            processIcCard();
        }
        sending = false;
        AppContext.updateOrders = true;
        tradeSuccessStatus();
    }

    /**
     * The success title is drawn in orange (RGB 255, 108, 0), and the failure label and reason are
     * hidden.
     */
    private void tradeSuccessStatus() {
        contentRL.setBackgroundResource(R.drawable.traded_success_bg);
        tradeTitle.setText(getString(R.string.repeal_succecss));
        tradeTitle.setTextColor(Color.rgb(255, 108, 0));
        transactionResult.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.success);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        failLabel.setVisibility(View.GONE);
        failReason.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The reader reset runs on its own thread. A failure posts TRADE_AFTER_FAILED with ":E59",
     * which goes to tradeFailedStatus and so does not start another reset.
     */
    private void processIcCard() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.qpos.resetPosStatus();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
                            getString(R.string.error_call_dev, ":E59")
                                    + getString(R.string.error_conform_order));
                }
            }

        }.start();
    }

    /**
     * Created while the activity is built, so it handles messages on the main thread. That lets it
     * touch views posted from the worker and reader threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, success or not, ends the send: the flag is cleared so the back key
            // works, and the countdown is stopped.
            sending = false;
            if (mc != null) {
                mc.cancel();
            }
            switch (msg.what) {
                case TRADE_FAILED:
                    // A message posted without an object, as on a timeout, shows an empty reason
                    // instead of throwing on the cast.
                    tradeFailedProcess(null == msg.obj ? "" : (String) msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
                    break;
                case TRADE_SUCCESS:
                    tradeSuccessProcess();
                    break;
                case DEVICE_ERROR:
                    // The device error text is built with an empty argument, and any detail passed
                    // in the message is added after it.
                    String error = getString(R.string.error_call_dev, "");
                    tradeFailedStatus(error
                            + (null == msg.obj ? "" : (String) msg.obj));
                    break;
                case TIME_OUT:
                    tradeFailedStatus(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                // 手机端Mac校验失败
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                // 8583报文Mac校验失败
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
            }

        }
    };

    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        backBtn = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        // Only the back button gets a click listener; the other views are just filled in by the
        // handlers.
        backBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered again on every resume, so reader callbacks come to this
        // screen whenever it is in front.
        AppContext.qpos.initListener(initlistener);
    }

}
