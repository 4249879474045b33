/*
 * Relays events from the WisePad card reader SDK to whichever screen has registered for them. It
 * holds at most one receiver per forwarded event, each set through its setter. Each forwarded
 * event calls its receiver with RESULT_OK and the SDK's data, and does nothing if no receiver is
 * set. Connect and disconnect also write the shared AppContext.btBbposConnectState flag.
 * Disconnect and the terminal-time request are handled through the shared
 * AppContext.mEBTbbposCaller instead of a receiver. Most other listener methods are empty, so
 * those reader events are dropped.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;
import com.rennemex.kdbib.AppContext;
import com.rennemex.merchantedition.kdbib.mobile.MeA;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BTbbposCallback implements WisePadControllerListener {

    /**
     * Status value passed as the first argument of every callback this class makes; each
     * forwarding method here passes it, onError included.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 0x9999;

    /**
     * Each field holds at most one receiver. A later setter call replaces the earlier receiver,
     * and null means the matching SDK event is ignored.
     */
    private promptForAmountCallback amountCallback;
    private onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback;
    private onBTv2ConnectedCallback bTv2ConnectedCallback;
    private onBTv2ScanTimeoutCallback bTv2ScanTimeoutCallback;
    private onReturnDeviceInfoCallback deviceInfoCallback;
    private onReturnCheckCardResultCallback cardResultCallback;
    private onRequestPinEntryCallback onRequestPinEntryCallback;
    private onRequestOnlineProcessCallback onlineProcessCallback;
    private onReturnBatchDataCallback batchDataCallback;
    private onErrorCallback errorCallback;
    private onRequestFinalConfirmBTcallback confirmBTcallback;
    private onReturnEmvCardNumberBTcallback cardNumberBTcallback;

    /**
     * Registers the receiver for onBTv2DeviceListRefresh; the device list reaches it as the SDK
     * passed it.
     */
    public void setBTv2DeviceLis(onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback) {
        this.bTv2DeviceListRefreshCallback = bTv2DeviceListRefreshCallback;
    }

    /**
     * BT v4 scan results are dropped; only the v2 list is forwarded.
     */
    @Override
    public void onBTv4DeviceListRefresh(List<BluetoothDevice> list) {
    }

    @Override
    public void onBTv2DeviceListRefresh(List<BluetoothDevice> list) {
        // The null check lets the SDK raise this event before any screen has registered, without a
        // NullPointerException.
        if (bTv2DeviceListRefreshCallback != null) {
            bTv2DeviceListRefreshCallback.callback(RESULT_OK, list);
        }
    }

    /**
     * No action: insert-card prompts from the reader are not forwarded.
     */
    @Override
    public void onRequestInsertCard() {

    }

    // 上层可以通过此回调接口设置系统当前的交易金额。
    public void setpromptForAmountCallback(promptForAmountCallback amountCallback) {
        this.amountCallback = amountCallback;
    }

    @Override
    public void onRequestSetAmount() {
        // The SDK gives no data with this request, so the receiver gets only the status.
        if (amountCallback != null) {
            amountCallback.callback(RESULT_OK);
        }
    }

    public void setonBTv2ConnectedCallback(onBTv2ConnectedCallback bTv2ConnectedCallback) {
        this.bTv2ConnectedCallback = bTv2ConnectedCallback;
    }

    @Override
    public void onBTv2Connected(BluetoothDevice b) {
        // The shared flag is set before the receiver runs, so a receiver that reads
        // AppContext.btBbposConnectState already sees true. BtBbposMRTrading.startBusiness checks
        // this flag before sending a trade.
        AppContext.btBbposConnectState = true;
        if (bTv2ConnectedCallback != null) {
            bTv2ConnectedCallback.callback(RESULT_OK);
        }
    }

    /*设备信息返回回调。*/
    public void setonReturnDeviceInfoCallback(onReturnDeviceInfoCallback deviceInfoCallback) {
        this.deviceInfoCallback = deviceInfoCallback;
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        // The Hashtable is handed on as received, so the receiver sees whatever keys the reader
        // reported.
        if (deviceInfoCallback != null) {
            deviceInfoCallback.callback(RESULT_OK, deviceInfoData);
        }
    }

    /**
     * 插刷卡返回信息。使用两个参数一个为检卡结果，另一个为卡片数据
     */
    public void setCardResultCallback(onReturnCheckCardResultCallback cardResultCallback) {
        this.cardResultCallback = cardResultCallback;
    }


    @Override
    public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        // Both the card-check outcome and its decoded fields are passed through untouched;
        // interpreting them is left to the receiver.
        if (cardResultCallback != null) {
            cardResultCallback.callback(RESULT_OK, checkCardResult, decodeData);
        }
    }

    /*请求输入密码时的回调。*/
    public void setonRequestPinEntryCallback(onRequestPinEntryCallback onRequestPinEntryCallback) {
        this.onRequestPinEntryCallback = onRequestPinEntryCallback;
    }

    @Override
    public void onRequestPinEntry(PinEntrySource pinEntrySource) {
        if (onRequestPinEntryCallback != null) {
            onRequestPinEntryCallback.callback(RESULT_OK, pinEntrySource);
        }
    }

    public void setonRequestOnlineProcessCallback(onRequestOnlineProcessCallback onlineProcessCallback) {
        this.onlineProcessCallback = onlineProcessCallback;
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        // The TLV string is passed on unparsed; any parsing belongs to the receiver.
        if (onlineProcessCallback != null) {
            onlineProcessCallback.callback(RESULT_OK, tlv);
        }
    }

    public void setonReturnBatchData(onReturnBatchDataCallback batchDataCallback) {
        this.batchDataCallback = batchDataCallback;
    }

    @Override
    public void onReturnBatchData(String str) {
        if (batchDataCallback != null) {
            batchDataCallback.callback(RESULT_OK, str);
        }
    }

    public void setonErrorCallback(onErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void onError(Error errorState, String message) {
        // Even for errors the status argument is RESULT_OK, so a receiver must inspect errorState
        // and message to learn what failed.
        if (errorCallback != null) {
            errorCallback.callback(RESULT_OK, errorState, message);
        }
    }

    /**
     * Set by MeBTbbposCaller.searchDevice, so onBTv2ScanTimeout tells the searching caller.
     */
    public void setonBTv2ScanTimeoutCallback(onBTv2ScanTimeoutCallback bTv2ScanTimeoutCallback) {
        this.bTv2ScanTimeoutCallback = bTv2ScanTimeoutCallback;
    }

    @Override
    public void onBTv2ScanTimeout() {
        if (bTv2ScanTimeoutCallback != null) {
            bTv2ScanTimeoutCallback.callback(RESULT_OK);
        }
    }

    /*最终确认回调。*/
    public void setonRequestFinalConfirm(onRequestFinalConfirmBTcallback confirmBTFace) {
        this.confirmBTcallback = confirmBTFace;
    }

    @Override
    public void onRequestFinalConfirm() {
        // Without braces, only the single following call is guarded by the null check.
        if (confirmBTcallback != null)
            confirmBTcallback.callback(RESULT_OK);
    }

    public void setonReturnEmvCardNumberBTcallback(onReturnEmvCardNumberBTcallback cardNumberBTcallback) {
        this.cardNumberBTcallback = cardNumberBTcallback;
    }

    @Override
    public void onReturnEmvCardNumber(String cardnuber) {
        // The card number string is forwarded exactly as the reader returned it.
        if (cardNumberBTcallback != null) {
            cardNumberBTcallback.callback(RESULT_OK, cardnuber);
        }
    }

    @Override
    public void onBTv2Disconnected() {
        // Unlike connect, disconnect has no registered receiver. It only logs, clears the shared
        // flag and resets the shared caller's devices.
        MeA.i("BBPOS -BT--onBTv2Disconnected");
        // Once this is false, BtBbposMRTrading.startBusiness shows the device-out failure instead
        // of sending a trade.
        AppContext.btBbposConnectState = false;
        // mEBTbbposCaller is a shared static that may be null, in which case only the flag is
        // cleared.
        if (AppContext.mEBTbbposCaller != null)
            AppContext.mEBTbbposCaller.resetDevices();
    }

    /**
     * This and the following empty handlers drop their events: the reader gets no answer and no
     * screen is told.
     */
    @Override
    public void onRequestCheckServerConnectivity() {

    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onReturnReversalData(String arg0) {

    }

    @Override
    public void onBatteryLow(BatteryStatus arg0) {

    }

    @Override
    public void onBTv2DeviceNotFound() {
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean arg0) {

    }

    @Override
    public void onRequestReferProcess(String arg0) {

    }

    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg0) {

    }

    @Override
    public void onReturnStartEmvResult(StartEmvResult arg0, String arg1) {

    }

    @Override
    public void onReturnReadTerminalSettingResult(TerminalSettingStatus arg0, String arg1) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {

    }

    @Override
    public void onReturnPinEntryResult(PinEntryResult arg0, Hashtable<String, String> arg1) {

    }

    @Override
    public void onReturnPhoneNumber(PhoneEntryResult arg0, String arg1) {

    }

    @Override
    public void onReturnPrintResult(PrintResult arg0) {

    }

    @Override
    public void onRequestPrintData(int arg0, boolean arg1) {

    }

    @Override
    public void onReturnMagStripeCardNumber(CheckCardResult arg0, String arg1) {

    }

    @Override
    public void onReturnEmvTransactionLog(String[] records) {

    }

    @Override
    public void onReturnEmvLoadLog(String[] records) {

    }

    @Override
    public void onReturnViposExchangeApduResult(String response) {

    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer,
            String> result) {

    }

    @Override
    public void onReturnEmvCardBalance(boolean arg0, String arg1) {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

    }

    @Override
    public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {

    }

    @Override
    public void onReturnApduResult(boolean arg0, String data, int sw1sw2) {

    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean arg0, String data) {

    }

    @Override
    public void onRequestDisplayText(DisplayText arg0) {

    }

    @Override
    public void onReturnAmount(Hashtable<String, String> arg0) {

    }

    @Override
    public void onReturnDisableInputAmountResult(boolean arg0) {

    }

    @Override
    public void onReturnEnableInputAmountResult(boolean arg0) {

    }

    @Override
    public void onBTv2Detected() {

    }

    @Override
    public void onReturnAmountConfirmResult(boolean arg0) {

    }

    @Override
    public void onDeviceUnplugged() {

    }

    @Override
    public void onAudioDeviceNotFound() {

    }

    @Override
    public void onRequestVerifyID(String reason) {

    }

    @Override
    public void onBTv4Connected() {

    }

    @Override
    public void onBTv4ScanTimeout() {

    }

    @Override
    public void onDevicePlugged() {

    }

    @Override
    public void onRequestAdviceProcess(String tlv) {

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {

    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {

    }

    @Override
    public void onPrintDataEnd() {

    }

    @Override
    public void onRequestTerminalTime() {
        // When the reader asks for the time, the shared caller answers through sendTerminalTime.
        // If no caller exists, the request goes unanswered.
        if (AppContext.mEBTbbposCaller != null)
            AppContext.mEBTbbposCaller.sendTerminalTime();
    }

    @Override
    public void onReturnTransactionLog(String tradeLogData) {

    }

    @Override
    public void onWaitingReprintOrPrintNext() {

    }

    @Override
    public void onBTv4Disconnected() {

    }

    /**
     * Both onReturnTransactionResult overloads are empty, so the reader's final transaction
     * outcome is not forwarded anywhere.
     */
    @Override
    public void onReturnTransactionResult(TransactionResult arg0) {
    }

    @Override
    public void onWaitingForCard(CheckCardMode arg0) {

    }

    @Override
    public void onReturnTransactionResult(TransactionResult res, Hashtable<String, String> arg1) {

    }

    @Override
    public void onBTv4ScanStopped() {

    }

    @Override
    public void onBTv2ScanStopped() {

    }
}
