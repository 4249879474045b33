/*
 * Bridges the QPOS SDK's listener interface to a few optional, single-purpose callback objects.
 * When the SDK reports a device id table, a no-device detection, a connection, a set-params result
 * or a work-key update result, the matching registered callback is invoked with RESULTOK plus any
 * payload. Every other listener method has an empty body, so those events are dropped. Each
 * forwarded event has one callback slot, filled by its setter: a later set replaces the earlier
 * one, and an empty slot silently ignores the event. A callback must be registered before the SDK
 * raises its event in order to receive it.
 */
package com.rennemex.kdbib.mobile.qpos;

import com.dspread.xpos.QPOSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QposCallBack implements QPOSService.QPOSServiceListener {
    /**
     * Error counterpart of RESULTOK for a callback's resultId.
     */
    public final static int RESLULTERR = 2;
    /**
     * Passed as resultId by every forwarding method in this class, whatever the outcome the event
     * itself reports.
     */
    public final static int RESULTOK = 1;
    /**
     * Receiver for the id table from onQposIdResult; it stays null until setQposDeviceInfoCallBack
     * is called.
     */
    private QposGetDeiceInfoCallback deiceInfoCallback;


    /**
     * Replaces any earlier receiver; passing null stops the forwarding of id results.
     */
    public void setQposDeviceInfoCallBack(QposGetDeiceInfoCallback deiceInfoCallback) {
        this.deiceInfoCallback = deiceInfoCallback;
    }


    @Override
    public void onQposIdResult(Hashtable<String, String> posIdTable) {

        // The Hashtable reference from the SDK is handed over unchanged, together with RESULTOK.
        if (deiceInfoCallback != null)
            deiceInfoCallback.callback(RESULTOK, posIdTable);
    }

    @Override
    public void onCbcMacResult(String result) {

    }

    /**
     * Slot read by onRequestNoQposDetected and filled through setQposDetectedCallback.
     */
    private QposDetectedCallback detectedCallback;

    public void setQposDetectedCallback(QposDetectedCallback detectedCallback) {
        this.detectedCallback = detectedCallback;
    }

    @Override
    public void onRequestNoQposDetected() {
        // The callback gets RESULTOK even though this event reports that no reader was detected,
        // so resultId alone does not tell detection from non-detection here.
        if (detectedCallback != null)
            detectedCallback.callback(RESULTOK);

    }

    /**
     * Slot notified from onRequestQposConnected.
     */
    private QposConnectedCallback qposConnectedCallback;

    public void setQposConnectedCallback(QposConnectedCallback qposConnectedCallback) {
        this.qposConnectedCallback = qposConnectedCallback;
    }

    @Override
    public void onRequestQposConnected() {
        // Only connection is forwarded; onRequestQposDisconnected below has an empty body, so a
        // registrant hears nothing from this class on disconnect.
        if (qposConnectedCallback != null)

            qposConnectedCallback.callback(RESULTOK);
    }

    @Override
    public void onRequestQposDisconnected() {

    }

    @Override
    public void onError(QPOSService.Error errorState) {

    }

    @Override
    public void onRequestSignatureResult(byte[] arg0) {

    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> arg0) {

    }

    @Override
    public void onRequestIsServerConnected() {

    }

    @Override
    public void onRequestFinalConfirm() {

    }

    @Override
    public void onRequestOnlineProcess(String arg0) {

    }

    @Override
    public void onRequestTime() {

    }

    @Override
    public void onRequestTransactionLog(String arg0) {

    }

    @Override
    public void onRequestDisplay(QPOSService.Display arg0) {


    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> arg0) {

    }

    @Override
    public void onGetPosComm(int arg0, String arg1, String arg2) {

    }

    @Override
    public void onPinKey_TDES_Result(String arg0) {

    }

    @Override
    public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

    }

    @Override
    public void onEmvICCExceptionData(String arg0) {

    }

    @Override
    public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
        // resultId is always RESULTOK here; the SDK's success flag arrives as resultBool (arg0)
        // and its detail table as result (arg1).
        if (setParamsResultCallback != null)
            setParamsResultCallback.callback(RESULTOK, arg0, arg1);
    }
    /**
     * Filled through the setter below; while it is null, set-params results are dropped.
     */
    private SetParamsResultCallback setParamsResultCallback;
    public void setSetParamsResultCallback(SetParamsResultCallback setParamsResultCallback) {
        this.setParamsResultCallback = setParamsResultCallback;
    }


    @Override
    public void onGetInputAmountResult(boolean arg0, String arg1) {

    }

    @Override
    public void onReturnReversalData(String arg0) {

    }

    @Override
    public void onRequestCalculateMac(String arg0) {

    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {


    }

    @Override
    public void onRequestBatchData(String arg0) {

    }

    @Override
    public void onReturnCustomConfigResult(boolean arg0, String arg1) {

    }

    @Override
    public void onRequestSetPin() {

    }

    @Override
    public void onGetCardNoResult(String arg0) {

    }

    @Override
    public void onRequestSetAmount() {

    }

    @Override
    public void onReturnSetMasterKeyResult(boolean arg0) {

    }

    @Override
    public void onBluetoothBondTimeout() {
    }

    @Override
    public void onBluetoothBonded() {
    }

    @Override
    public void onBluetoothBonding() {
    }

    @Override
    public void onBluetoothBondFailed() {
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult arg0, Hashtable<String, String> arg1) {

    }

    @Override
    public void onConfirmAmountResult(boolean arg0) {

    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> arg0) {

    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {
        // The work-key update outcome goes to the callback stored by
        // setOnrequestTransactionResult, along with the SDK's UpdateInformationResult.
        if (onrequestTransactionResult != null) {
            onrequestTransactionResult.callback(RESULTOK, arg0);
        }
    }

    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

    }

    /**
     * Receiver used only by onRequestUpdateWorkKeyResult; no other listener method reads it.
     */
    private OnrequestTransactionResult onrequestTransactionResult;

    public void setOnrequestTransactionResult(OnrequestTransactionResult onrequestTransactionResult) {

        this.onrequestTransactionResult = onrequestTransactionResult;
    }

    @Override
    public void onReadBusinessCardResult(boolean arg0, String arg1) {

    }

    @Override
    public void onWriteBusinessCardResult(boolean arg0) {

    }

    @Override
    public void onReturnSetSleepTimeResult(boolean arg0) {

    }

    @Override
    public void onReturnGetPinResult(Hashtable<String, String> arg0) {

    }

    @Override
    public void onReturnPowerOffNFCResult(boolean arg0) {

    }

    @Override
    public void onReturnPowerOnNFCResult(boolean isSuccess, String cardUid,
                                         String cardAtr, int atrLen) {

    }

    @Override
    public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {


    }

    @Override
    public void onLcdShowCustomDisplay(boolean arg0) {
    }

    /**
     * Firmware update results share the UpdateInformationResult type with work-key results but are
     * not forwarded anywhere.
     */
    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
    }

    @Override
    public void onRequestWaitingUser() {
    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> map) {
    }
}
