/*
 * Receives every event the WisePad reader SDK raises and forwards some of them to callback objects
 * that the caller has registered. Each forwarded event goes out with RESULT_OK. BTbbposCaller
 * stores the callbacks through the setters just before it starts the matching SDK operation, and
 * the SDK later calls the listener methods here. Each event has one slot, so a later registration
 * replaces an earlier one, and a callback stays registered until it is replaced. Connection events
 * also update the shared flag AppContext.btBbposConnectState, and a terminal-time request is
 * answered through AppContext.bTbbposCaller. Events with empty bodies are ignored.
 */
package com.rennemex.kdbib.mobile.bbpos;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * BTbbposCaller.getInstance creates one instance and hands it to WisePadController.getInstance, so
 * every SDK event for the app arrives at this one object.
 */
public class BTbbposCallback implements WisePadController.WisePadControllerListener {
    /**
     * BTbbposCaller passes this code to a callback when the SDK call it wraps throws; the listener
     * methods in this class never pass it.
     */
    public static final int RESULT_ERROR = 39321;
    /**
     * Every event this listener forwards carries this code, errors and scan timeouts included, so
     * the kind of outcome is told by which callback fires, not by the code.
     */
    public static final int RESULT_OK = 0;

    /**
     * There is one slot per forwarded event. A setter overwrites its slot and nothing in this
     * class clears it, so a callback keeps receiving its event until another registration replaces
     * it. While a slot is null, its event is dropped.
     */
    private onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback;
    private onBTv2ConnectedCallback bTv2ConnectedCallback;
    private onReturnDeviceInfoCallback deviceInfoCallback;
    private onReturnCheckCardResultCallback cardResultCallback;
    private promptForAmountCallback amountCallback;
    private onRequestPinEntryCallback onRequestPinEntryCallback;
    private onRequestOnlineProcessCallback onlineProcessCallback;
    private onReturnBatchDataCallback batchDataCallback;
    private onErrorCallback errorCallback ;
    private onBTv2ScanTimeoutCallback  bTv2ScanTimeoutCallback ;
    private onRequestFinalConfirmBTcallback confirmBTcallback;
    private onReturnEmvCardNumberBTcallback cardNumberBTcallback;

    /**
     * BTbbposCaller.searchDevice fills this slot, and it receives every device list the SDK
     * reports during the scan.
     */
    public void setBTv2DeviceLis(onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback){
        this.bTv2DeviceListRefreshCallback=bTv2DeviceListRefreshCallback;
    }
    /**
     * Events with empty bodies like this one are received but neither forwarded nor acted on.
     * Forwarding one needs a new slot and setter in the same pattern as the others.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> arrayList) {

    }

    @Override
    public void onRequestDisplayText(WisePadController.DisplayText displayText) {

    }

    @Override
    public void onBTv4ScanStopped() {

    }

    @Override
    public void onBTv4ScanTimeout() {

    }

    @Override
    public void onBTv4Connected() {

    }

    @Override
    public void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {

    }

    @Override
    public void onBTv4Disconnected() {

    }

    @Override
    public void onBTv2DeviceListRefresh(List<BluetoothDevice> list) {
        if(bTv2DeviceListRefreshCallback!=null){
            // The SDK's list is passed on unchanged.
            bTv2DeviceListRefreshCallback.callback(RESULT_OK,list);
        }
    }

    public void setonBTv2ConnectedCallback(onBTv2ConnectedCallback bTv2ConnectedCallback){
        this.bTv2ConnectedCallback=bTv2ConnectedCallback;
    }
    @Override
    public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
        // The shared flag is set before the callback runs, so code inside the callback already
        // sees the reader as connected; onBTv2Disconnected clears it again.
        AppContext.btBbposConnectState = true;
        if(bTv2ConnectedCallback!=null){
            bTv2ConnectedCallback.callback(RESULT_OK);
        }
    }

    public void setonReturnDeviceInfoCallback(onReturnDeviceInfoCallback deviceInfoCallback){
        this.deviceInfoCallback=deviceInfoCallback;
    }
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> hashtable) {
        if(deviceInfoCallback!=null){
            // The info table is passed through unchanged; BTbbposCaller.getDeviceInfo passes null
            // instead when its SDK call throws.
            deviceInfoCallback.callback(RESULT_OK,hashtable);
        }
    }

    public void setCardResultCallback(onReturnCheckCardResultCallback cardResultCallback){
        this.cardResultCallback=cardResultCallback;
    }
    @Override
    public void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> hashtable) {
        if(cardResultCallback!=null){
            // Both the result kind and its data table are forwarded. On failure
            // BTbbposCaller.checkCard sends RESULT_ERROR with both set to null, so the callback
            // has to check the code before using them.
            cardResultCallback.callback(RESULT_OK,checkCardResult,hashtable);
        }
    }

    public void setpromptForAmountCallback(promptForAmountCallback amountCallback){
        this.amountCallback=amountCallback;
    }
    @Override
    public void onRequestSetAmount() {
        // The reply to this request in BTbbposCaller is btBBPOScheckAmount, which hands the amount
        // to setAmount.
        if(amountCallback!=null){
            amountCallback.callback(RESULT_OK);
        }
    }

    public void setonRequestPinEntryCallback(onRequestPinEntryCallback onRequestPinEntryCallback){
        this.onRequestPinEntryCallback=onRequestPinEntryCallback;
    }
    @Override
    public void onRequestPinEntry(WisePadController.PinEntrySource pinEntrySource) {
        if(onRequestPinEntryCallback!=null){
            // The PIN entry source is passed on; BTbbposCaller.enterPin sends the reply.
            onRequestPinEntryCallback.callback(RESULT_OK,pinEntrySource);
        }
    }

    public void setonRequestOnlineProcessCallback(onRequestOnlineProcessCallback onlineProcessCallback){
        this.onlineProcessCallback=onlineProcessCallback;
    }
    @Override
    public void onRequestOnlineProcess(String s) {
        if(onlineProcessCallback!=null){
            // The string reaches the callback as its tlv argument, and
            // BTbbposCaller.sendOnlineProcessResultBT answers the request.
            onlineProcessCallback.callback(RESULT_OK,s);
        }
    }

    public void setonReturnBatchData(onReturnBatchDataCallback onReturnBatchDataCallback){
        this.batchDataCallback=onReturnBatchDataCallback;
    }
    @Override
    public void onReturnBatchData(String s) {
        if(batchDataCallback!=null){
            // This slot is the last one startEMV registers. It is also the only callback told with
            // RESULT_ERROR and null when startEmv throws.
            batchDataCallback.callback(RESULT_OK,s);
        }
    }

    public void setonErrorCallback(onErrorCallback onErrorCallback){
        this.errorCallback=onErrorCallback;
    }
    @Override
    public void onError(WisePadController.Error error, String s) {
        // BTbbposCaller.searchDevice is the only method that fills this slot, so errors from later
        // operations also reach the callback given to the scan.
        if(errorCallback!=null){
            errorCallback.callback(RESULT_OK,error,s);
        }
    }

    @Override
    public void onBTv2DeviceNotFound() {

    }

    @Override
    public void onBTv2Detected() {

    }

    /**
     * Set by BTbbposCaller.searchDevice, so onBTv2ScanTimeout tells the searching caller.
     */
    public void setonBTv2ScanTimeoutCallback(onBTv2ScanTimeoutCallback bTv2ScanTimeoutCallback){
        this.bTv2ScanTimeoutCallback=bTv2ScanTimeoutCallback;
    }
    @Override
    public void onBTv2ScanTimeout() {
        if(bTv2ScanTimeoutCallback!=null){
            bTv2ScanTimeoutCallback.callback(RESULT_OK);
        }
    }

    @Override
    public void onBTv2ScanStopped() {

    }
    public void setonRequestFinalConfirm(onRequestFinalConfirmBTcallback confirmBTcallback){
        this.confirmBTcallback=confirmBTcallback;
    }

    @Override
    public void onRequestFinalConfirm() {
        // The reply is BTbbposCaller.confimamount, which always confirms with true.
        if(confirmBTcallback!=null){
            confirmBTcallback.callback(RESULT_OK);
        }
    }
    public void setonReturnEmvCardNumberBTcallback(onReturnEmvCardNumberBTcallback cardNumberBTcallback){
        this.cardNumberBTcallback=cardNumberBTcallback;
    }
    @Override
    public void onReturnEmvCardNumber(String cardNumber) {
        // The number arrives here after BTbbposCaller.getCardNum has asked for it.
        if(cardNumberBTcallback!=null){
            cardNumberBTcallback.callback(RESULT_OK,cardNumber);
        }
    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {

    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean b) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {

    }

    @Override
    public void onAudioDeviceNotFound() {

    }

    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnPhoneNumber(WisePadController.PhoneEntryResult phoneEntryResult, String s) {

    }

    @Override
    public void onRequestCheckServerConnectivity() {

    }

    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult) {

    }

    @Override
    public void onBTv2Disconnected() {
        // Only logs the event and clears the shared connection flag; no registered callback is
        // told, so code that needs to notice a disconnect has to read
        // AppContext.btBbposConnectState.
        A.i("BBPOS -BT--" + "onBTv2Disconnected");
        AppContext.btBbposConnectState=false;
    }

    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onRequestInsertCard() {

    }

    @Override
    public void onRequestPrintData(int i, boolean b) {

    }

    @Override
    public void onReturnPrintResult(WisePadController.PrintResult printResult) {

    }

    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onPrintDataEnd() {

    }

    @Override
    public void onWaitingReprintOrPrintNext() {

    }

    @Override
    public void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus, String s) {

    }

    @Override
    public void onRequestTerminalTime() {
        // Answered through the caller stored in AppContext; if none is stored, the reader's
        // request gets no reply.
        if (AppContext.bTbbposCaller != null) {
            AppContext.bTbbposCaller.sendTerminalTime();
        }
    }

    @Override
    public void onReturnTransactionLog(String s) {

    }

    @Override
    public void onBTv4DeviceListRefresh(List<BluetoothDevice> list) {

    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onReturnAmount(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onDevicePlugged() {

    }

    @Override
    public void onDeviceUnplugged() {

    }

    @Override
    public void onReturnReversalData(String s) {

    }

    @Override
    public void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnStartEmvResult(WisePadController.StartEmvResult startEmvResult, String s) {

    }

    @Override
    public void onReturnMagStripeCardNumber(WisePadController.CheckCardResult checkCardResult, String s) {

    }

    @Override
    public void onReturnEnableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnEmvTransactionLog(String[] strings) {

    }

    @Override
    public void onRequestVerifyID(String s) {

    }

    @Override
    public void onReturnEmvLoadLog(String[] strings) {

    }

    @Override
    public void onReturnAmountConfirmResult(boolean b) {

    }

    @Override
    public void onRequestReferProcess(String s) {

    }

    @Override
    public void onRequestAdviceProcess(String s) {

    }

    @Override
    public void onReturnDisableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

    }

    @Override
    public void onReturnApduResult(boolean b, String s, int i) {

    }

    @Override
    public void onReturnViposExchangeApduResult(String s) {

    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> hashtable) {

    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean b, String s) {

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b) {

    }

    @Override
    public void onReturnEmvCardBalance(boolean b, String s) {

    }
}
