/*
 * Adapts the QPOS SDK listener interface to a few single-purpose callback objects. The caller
 * registers a callback through a setter and hands this listener to the SDK. When the SDK fires one
 * of the five forwarding events, the matching callback receives RESULTOK plus any payload. Every
 * other listener method has an empty body, so those events are dropped. Each event type holds at
 * most one callback in a plain field, and a later setter call replaces the earlier one.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import com.dspread.xpos.QPOSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QposCallBack implements QPOSService.QPOSServiceListener {
    /**
     * Callbacks in this class are always invoked with RESULTOK, never with this value.
     */
    public static final int RESLULTERR = 2;
    /**
     * Status code passed as the first argument by every forwarding method below.
     */
    public static final int RESULTOK = 1;
    /**
     * Each callback field stays null until its setter runs; the forwarding methods null-check it,
     * so an event arriving before registration is silently dropped.
     */
    private QposGetDeiceInfoCallback deiceInfoCallback;
    private QposDetectedCallback  detectedCallback;
    private QposConnectedCallback qposConnectedCallback;
    private OnrequestTransactionResult onrequestTransactionResult;
    private SetParamsResultCallback setParamsResultCallback;

    //当返回Qpos基本信息时回调此方法。
    @Override public void onQposInfoResult(Hashtable<String, String> hashtable) {
    }

    //当返回Qpos的ID时回调此方法。
    @Override public void onQposIdResult(Hashtable<String, String> hashtable) {
        if(deiceInfoCallback!=null){
            // Passes on the same Hashtable instance the SDK supplied.
            deiceInfoCallback.callback(RESULTOK,hashtable);
        }
    }
    /**
     * Replaces any earlier device-ID callback; passing null stops forwarding.
     */
    public void setQposDeviceInfoCallBack(QposGetDeiceInfoCallback callback) {
        this.deiceInfoCallback = callback;
    }

    @Override public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {
    }

    @Override public void onPinKey_TDES_Result(String s) {
    }

    @Override public void onEmvICCExceptionData(String s) {
    }

    /**
     * Fires the connected callback with RESULTOK only; no device details are passed.
     */
    @Override public void onRequestQposConnected() {
        if (qposConnectedCallback != null) {
            qposConnectedCallback.callback(RESULTOK);
        }
    }
    public void setQposConnectedCallback(QposConnectedCallback callback) {
        this.qposConnectedCallback = callback;
    }

    //当返回未找到设备时回调此方法。
    @Override public void onRequestNoQposDetected() {
        // RESULTOK is passed even though this event means the SDK found no device, so a receiver
        // must treat any call as the not-found case; no device-found path exists here.
        if (detectedCallback != null) {
            detectedCallback.callback(RESULTOK);
        }
    }
    public void setQposDetectedCallback(QposDetectedCallback callback) {
        this.detectedCallback = callback;
    }

    //当连接Qpos设备断开连接时回调此方法。
    @Override public void onRequestQposDisconnected() {

    }

    @Override public void onError(QPOSService.Error errorState) {

    }

    @Override public void onBluetoothBonding() {

    }

    @Override public void onBluetoothBonded() {

    }

    @Override public void onBluetoothBondFailed() {

    }

    @Override public void onBluetoothBondTimeout() {

    }

    //当让硬件进入轮询等待刷卡、刷卡枪触发状态时回调此方法。
    @Override public void onRequestWaitingUser() {

    }

    @Override public void onRequestTime() {

    }

    /**
     * Left empty: transaction results are not forwarded, even though a callback field named for
     * them exists.
     */
    @Override public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

    }

    @Override public void onRequestTransactionLog(String s) {

    }

    @Override public void onRequestCalculateMac(String s) {

    }
    /**
     * The callback set here is driven by onRequestUpdateWorkKeyResult, not by
     * onRequestTransactionResult.
     */
    public void setOnrequestTransactionResult(OnrequestTransactionResult callback){
        this.onrequestTransactionResult = callback;
    }

    @Override public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
        // Forwards the work-key update outcome with RESULTOK and the SDK's
        // UpdateInformationResult; success or failure is carried only in that enum value.
        if (onrequestTransactionResult != null) {
            onrequestTransactionResult.callback(RESULTOK, result);
        }
    }

    @Override public void onRequestDisplay(QPOSService.Display display) {

    }

    @Override public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult, Hashtable<String, String> hashtable) {

    }

    @Override public void onRequestIsServerConnected() {

    }

    @Override public void onRequestFinalConfirm() {

    }

    @Override public void onRequestOnlineProcess(String s) {

    }

    @Override public void onRequestSetAmount() {

    }

    @Override public void onRequestSetPin() {

    }

    @Override public void onRequestBatchData(String s) {

    }

    @Override public void onRequestSelectEmvApp(ArrayList<String> arrayList) {

    }

    @Override public void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable) {
        if (setParamsResultCallback != null) {
            // RESULTOK is passed regardless of the outcome, so the receiver must read b and the
            // parameter table to tell success from failure.
            setParamsResultCallback.callback(RESULTOK, b, hashtable);
        }
    }

    /**
     * Replaces any earlier callback; passing null stops forwarding of parameter results.
     */
    public void setSetParamsResultCallback(SetParamsResultCallback callback) {
        this.setParamsResultCallback = callback;
    }

    @Override public void onRequestSignatureResult(byte[] bytes) {

    }

    @Override public void onLcdShowCustomDisplay(boolean b) {

    }

    @Override public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override public void onCbcMacResult(String s) {

    }

    @Override public void onReadBusinessCardResult(boolean b, String s) {

    }

    @Override public void onWriteBusinessCardResult(boolean b) {

    }

    @Override public void onConfirmAmountResult(boolean b) {

    }

    @Override public void onGetInputAmountResult(boolean b, String s) {

    }

    @Override public void onReturnGetPinResult(Hashtable<String, String> hashtable) {

    }

    @Override public void onReturnApduResult(boolean b, String s, int i) {

    }

    @Override public void onGetCardNoResult(String s) {

    }

    @Override public void onGetPosComm(int i, String s, String s1) {

    }

    @Override public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

    }

    @Override public void onReturnPowerOffIccResult(boolean b) {

    }

    @Override public void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap) {

    }

    @Override public void onReturnSetSleepTimeResult(boolean b) {

    }

    @Override public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {

    }

    @Override public void onReturnPowerOffNFCResult(boolean b) {

    }

    @Override public void onReturnNFCApduResult(boolean b, String s, int i) {

    }

    @Override public void onReturnCustomConfigResult(boolean b, String s) {

    }

    @Override public void onReturnSetMasterKeyResult(boolean b) {

    }

    @Override public void onReturniccCashBack(Hashtable<String, String> hashtable) {

    }

    @Override public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {

    }

    @Override public void onReturnReversalData(String s) {

    }
}
