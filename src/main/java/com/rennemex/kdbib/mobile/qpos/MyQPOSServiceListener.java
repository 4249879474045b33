/*
 * Implements the QPOSServiceListener callbacks with handlers that ignore their arguments, and most
 * of them pass a fixed marker string to AppConfig2.logError. Each marker differs from the others,
 * so the log shows which callback the reader service invoked and in what order. No handler returns
 * data, stores a value or calls into a QPOSService instance. The class therefore keeps no state
 * and needs no call order. Everything handed over, such as trade results, TLV strings, key results
 * and device info, is dropped once the marker is logged.
 */
package com.rennemex.kdbib.mobile.qpos;

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.AppConfig2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * With no fields, every instance behaves the same, and one listener can be registered wherever a
 * QPOSServiceListener is needed without setup.
 */
public class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

    @Override
    public void onRequestWaitingUser() {
        AppConfig2.logError("xxxxxxxxxxxxxxxxxxxxx");
    }
    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        AppConfig2.logError("vvvvvvvvvvvvvvvvvv");
    }
    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz94");
    }


    @Override
    public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        AppConfig2.logError("eeeeeeeeeeeeeeeeeeeeeee");

    }

    @Override
    public void onQposIdResult(Hashtable<String, String> hashtable) {
        AppConfig2.logError("ddddddddddddddddddddddddddddddddddd");
    }

    @Override
    public void onRequestDisplay(QPOSService.Display displaymsg) {
        AppConfig2.logError("iiiiiiiiiiiiiiiiiiii");
    }

    /**
     * Only a marker is logged; no amount is supplied from here because the handler holds no
     * reference to the service.
     */
    @Override
    public void onRequestSetAmount() {
        AppConfig2.logError("qqqqqqqqqqqqqqqqqqqqq");
    }

    /**
     * The error code, message and address are discarded, so a communication failure and a success
     * log the identical marker.
     */
    @Override
    public void onGetPosComm(int error, String message, String address) {
        AppConfig2.logError("aaaaaaaaaaaaaaaaaaaaaaaa");
    }

    @Override
    public void onReturnSetMasterKeyResult(boolean isSuccess) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz98");
    }

    @Override
    public void onGetInputAmountResult(boolean success, String inputValue) {
        AppConfig2.logError("9999999999999999999999");
    }

    @Override
    public void onBluetoothBondTimeout() {
        AppConfig2.logError("222222222222222222222222");
    }

    @Override
    public void onBluetoothBonded() {
        AppConfig2.logError("3333333333343333333333");
    }

    @Override
    public void onBluetoothBonding() {
        AppConfig2.logError("555555555555555555555");
    }

    @Override
    public void onBluetoothBondFailed() {
        AppConfig2.logError("1111111111111111111111111");
    }

    @Override
    public void onError(QPOSService.Error errorState) {

    }

    @Override
    public void onRequestFinalConfirm() {
        AppConfig2.logError("jjjjjjjjjjjjjjjjjjjjj");

    }

    /**
     * The tlv string is not forwarded anywhere, so no online authorisation step is driven from
     * this listener.
     */
    @Override
    public void onRequestOnlineProcess(String tlv) {
        AppConfig2.logError("mmmmmmmmmmmmmmmmmmmmmmm");
    }

    @Override
    public void onRequestTime() {
        AppConfig2.logError("tttttttttttttttttttttt");
    }

    @Override
    public void onRequestTransactionLog(String tlv) {
        AppConfig2.logError("uuuuuuuuuuuuuuuuu");
    }

    @Override
    public void onRequestBatchData(String tlv) {
        AppConfig2.logError("gggggggggggggggggggggg");
    }

    @Override
    public void onRequestQposConnected() {
        AppConfig2.logError("nnnnnnnnnnnnnnnnnnnnnnn");
    }

    @Override
    public void onRequestQposDisconnected() {
        AppConfig2.logError("oooooooooooooooooooooo");

    }

    @Override
    public void onRequestNoQposDetected() {
        AppConfig2.logError("llllllllllllllllllllll");
    }

    /**
     * Both the result kind and the decodeData table are ignored, so card data decoded by the
     * reader is never read here.
     */
    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        AppConfig2.logError("7777777777777777777777777");
    }

    @Override
    public void onConfirmAmountResult(boolean confirmed) {
        AppConfig2.logError("66666666666666666666666");
    }

    /**
     * The appList is not examined and no application index is chosen, since the listener makes no
     * call back to the service.
     */
    @Override
    public void onRequestSelectEmvApp(ArrayList<String> appList) {
        AppConfig2.logError("pppppppppppppppppppppp");
    }

    @Override
    public void onRequestIsServerConnected() {
        AppConfig2.logError("kkkkkkkkkkkkkkkkkkkkk");
    }

    /**
     * The signature bytes in arg0 are neither copied nor saved.
     */
    @Override
    public void onRequestSignatureResult(byte[] arg0) {
        AppConfig2.logError("sssssssssssssssssssssss");
    }

    @Override
    public void onCbcMacResult(String result) {
        AppConfig2.logError("44444444444444444444");

    }

    @Override
    public void onGetCardNoResult(String cardNo) {

    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
        AppConfig2.logError("wwwwwwwwwwwwwwwwwwww");
    }

    @Override
    public void onRequestCalculateMac(String calMac) {
        AppConfig2.logError("hhhhhhhhhhhhhhhhhhhh");

    }

    /**
     * No PIN is provided from this handler; it only records that the request arrived.
     */
    @Override
    public void onRequestSetPin() {
        AppConfig2.logError("rrrrrrrrrrrrrrrr");
    }

    @Override
    public void onEmvICCExceptionData(String emvIccExceptionData) {
        AppConfig2.logError("888888888888888888888");
    }

    @Override
    public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> data) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz");

    }

    @Override
    public void onReadBusinessCardResult(boolean isSuccess, String tlv) {
        AppConfig2.logError("fffffffffffffffffffffffff");
    }

    @Override
    public void onWriteBusinessCardResult(boolean i) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz93");
    }


    @Override
    public void onReturnReversalData(String s) {
    }

    @Override
    public void onReturnGetPinResult(Hashtable<String, String> hashtable) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz5");

    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz7");

    }

    @Override
    public void onPinKey_TDES_Result(String s) {
        AppConfig2.logError("cccccccccccccccccccc");

    }

    @Override
    public void onReturnSetSleepTimeResult(boolean b) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz97");

    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String result, String result2, int postion) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz9");

    }

    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        AppConfig2.logError("yyyyyyyyyyyyyyyyyyy");

    }

    @Override
    public void onReturnPowerOffNFCResult(boolean b) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz8");

    }

    @Override
    public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz99");

    }

    @Override
    public void onReturnCustomConfigResult(boolean isSuccess, String result) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz3");

    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz2");
    }

    @Override
    public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz6");
    }


    @Override
    public void onLcdShowCustomDisplay(boolean arg0) {
        AppConfig2.logError("bbbbbbbbbbbbbbbbbbbbbbbbb");
    }

    @Override
    public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz95");
    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> arg0) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz96");

    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
        AppConfig2.logError("zzzzzzzzzzzzzzzzzz4");

    }
}
