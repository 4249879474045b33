/*
 * Wraps a single WisePadController and its BTbbposCallback listener behind a lazily created
 * singleton. It exposes the Bluetooth reader operations: scan, connect, device info, card check,
 * EMV transaction, replies to the reader's requests, card number and reset. Each asynchronous
 * operation first stores the caller's callbacks in the shared listener, then calls the SDK, and
 * results arrive later through the listener. If the SDK call throws, the method instead calls its
 * callback at once with RESULT_ERROR and null data. Reply and reset methods catch their exceptions
 * and either log them or drop them silently.
 */
package com.rennemex.kdbib.mobile.bbpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.wisepad.WisePadController;
import com.rennemex.kdbib.A;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class BTbbposCaller {
    /**
     * All three fields are static, so every getInstance call shares one controller and one
     * listener.
     */
    private static BTbbposCaller caller;
    private static WisePadController wisePadController;
    private static BTbbposCallback bTbbposCallback ;
    protected static final String[] DEVICE_NAMES = {"M188"};
    private BTbbposCaller(){}
    /**
     * The listener is created before the controller because the controller is built with it. The
     * context is used only when the controller is first created; later calls return the existing
     * objects whatever context they pass.
     */
    public static BTbbposCaller getInstance(Context context){
        if(bTbbposCallback==null){
            bTbbposCallback=new BTbbposCallback();
        }
        if(wisePadController==null){
            wisePadController=WisePadController.getInstance(context,bTbbposCallback);
        }
        if(caller==null){
            caller= new BTbbposCaller();
        }
        return caller;
    }

    /*-------------------搜索设备并回调---等待结果---------------*/
    public void searchDevice(onBTv2DeviceListRefreshCallback bTv2DeviceListRefreshCallback,onErrorCallback onErrorCallback,onBTv2ScanTimeoutCallback scanTimeoutCallback){
        // Registers the list, error and timeout callbacks before starting the scan with
        // DEVICE_NAMES and 120 as arguments. If starting throws, only the list callback is told,
        // with RESULT_ERROR and a null list.
        bTbbposCallback.setBTv2DeviceLis(bTv2DeviceListRefreshCallback);
        bTbbposCallback.setonErrorCallback(onErrorCallback);
        bTbbposCallback.setonBTv2ScanTimeoutCallback(scanTimeoutCallback);
        try{
            A.i("searchDevice--START");
           wisePadController.scanBTv2(DEVICE_NAMES,120);
        }catch (Exception e){
            A.i("searchDevice--ERRR");
            bTv2DeviceListRefreshCallback.callback(BTbbposCallback.RESULT_ERROR,null);
        }

    }

    public void connectBTv2(onBTv2ConnectedCallback bTv2ConnectedCallback, BluetoothDevice bluetoothDevice,onErrorCallback onErrorCallback){
        // Success is reported later by onBTv2Connected, which also sets
        // AppContext.btBbposConnectState; a throw reports RESULT_ERROR at once.
        bTbbposCallback.setonBTv2ConnectedCallback(bTv2ConnectedCallback);
        try{
            wisePadController.startBTv2(bluetoothDevice);
        }catch (Exception e){
            bTv2ConnectedCallback.callback(BTbbposCallback.RESULT_ERROR);
        }
    }

    public void getDeviceInfo(onReturnDeviceInfoCallback deviceInfoCallback,onErrorCallback onErrorCallback){
        bTbbposCallback.setonReturnDeviceInfoCallback(deviceInfoCallback);
        try{
            wisePadController.getDeviceInfo();
        }catch (Exception e){
            deviceInfoCallback.callback(BTbbposCallback.RESULT_ERROR, null);
        }
    }

    public void checkCard( onReturnCheckCardResultCallback callback){
        // Asks the reader to wait for a swiped or inserted card; the outcome comes back through
        // onReturnCheckCardResult.
        bTbbposCallback.setCardResultCallback(callback);
        try{
            Hashtable<String, Object> optionsHashtable = new Hashtable<String, Object>();
            optionsHashtable.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
            wisePadController.checkCard(optionsHashtable);
        }catch (Exception e){
            callback.callback(BTbbposCallback.RESULT_ERROR,null,null);
        }
    }

    public void startEMV(promptForAmountCallback promptForAmountCallback, onRequestPinEntryCallback onRequestPinEntryCallback, onRequestFinalConfirmBTcallback confirmBTcallback, onRequestOnlineProcessCallback onlineProcessCallback, onReturnBatchDataCallback batchDataCallback){
        // All five transaction callbacks are registered before startEmv is called, so requests the
        // reader raises during the transaction find them.
        bTbbposCallback.setpromptForAmountCallback(promptForAmountCallback);
        bTbbposCallback.setonRequestPinEntryCallback(onRequestPinEntryCallback);
        bTbbposCallback.setonRequestFinalConfirm(confirmBTcallback);
        bTbbposCallback.setonRequestOnlineProcessCallback(onlineProcessCallback);
        bTbbposCallback.setonReturnBatchData(batchDataCallback);
        Hashtable<String, Object> optionsHashtable = new Hashtable<String, Object>();
        optionsHashtable.put("emvOption", WisePadController.EmvOption.START);
        optionsHashtable.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
        try{
            wisePadController.startEmv(optionsHashtable);
        }catch (Exception e){
            A.e("startemv-BBPOS-BT--ERR");
            batchDataCallback.callback(BTbbposCallback.RESULT_ERROR,null);
        }
    }
    /*------------------设置金额 验证金额----------------------------------*/
    public boolean btBBPOScheckAmount(String amount){
        // Sends the amount with an empty second argument and the GOODS type, and returns
        // setAmount's result, or false if it throws. The currency code follows the default
        // locale's country: a country of CN gives 156, and any other country, for example US,
        // gives 840.
        boolean isSuccess;
        WisePadController.TransactionType transactionType=WisePadController.TransactionType.GOODS;
        WisePadController.CurrencyCharacter[] character=new WisePadController.CurrencyCharacter[]{WisePadController.CurrencyCharacter.YUAN};
        String currencyCode="156";
        String country = Locale.getDefault().getCountry();
        if(country.equalsIgnoreCase("CN")){
            character=new WisePadController.CurrencyCharacter[]{WisePadController.CurrencyCharacter.YUAN};
            currencyCode="156";
        }else {
            currencyCode="840";
        }
        try {
            isSuccess=wisePadController.setAmount(amount, "", currencyCode, transactionType, character);
        }catch (Exception e){
            A.e("wisePadControllerBT.setAmount---ERR");
            isSuccess=false;
        }
        return  isSuccess;
    }
    /*-----------------PIN输入回调----------------------------------*/
    public void enterPin(){
        // Replies to onRequestPinEntry; a failure is only logged, so the caller gets no sign of
        // it.
        try {
            wisePadController.sendPinEntryResult("000000");
        }catch (Exception e){
            A.i("BT-BBPOS--enterPin--ERR");
        }
    }
    /*------------------交易金额确认回调和请求在线回调--------------------------------*/
    public void confimamount(){
        try {
            // Replies to onRequestFinalConfirm and always accepts.
            wisePadController.sendFinalConfirmResult(true);
        }catch (Exception e){
            A.e("confimamount--bt--err");
        }
    }

    public void sendOnlineProcessResultBT(){
        // Answers onRequestOnlineProcess with a fixed response string; errors are only logged.
        try {
            wisePadController.sendOnlineProcessResult("8A023030");
        }catch (Exception e){
            A.e("sendOnlineProcessResultBT--ERR");
        }
    }
    /*-----------------停止搜索---断开链接-----------------------*/
    public void stopScanBTv2(){
        try {
            wisePadController.stopScanBTv2();
        }catch (Exception e){
            A.e("stopScanBTv2-- ERR");
        }
    }
    public void disconnectBTv2(){
        try {
            // The reset runs only if stopBTv2 returns normally. The connection flag is cleared
            // later, by onBTv2Disconnected.
            wisePadController.stopBTv2();
            resetDevices();
        }catch (Exception e){
            A.e("disconnectBTv2-- err");
        }
    }
    /*---------------获取card number ----------------------- */
    public void getCardNum(onReturnEmvCardNumberBTcallback cardNumberBTcallback){
        bTbbposCallback.setonReturnEmvCardNumberBTcallback(cardNumberBTcallback);
        // The number arrives through onReturnEmvCardNumber; if the request throws, the callback
        // gets RESULT_ERROR and null at once.
        try {
            wisePadController.getEmvCardNumber();
        }catch (Exception e){
            A.i("getCardNum-bbpos-bt---err");
            cardNumberBTcallback.callback(BTbbposCallback.RESULT_ERROR,null);
        }
    }
    /*--------------------- 获取随机数 bbpos-----------------------*/
    public String getBTICRandom(String tags){
        String Random="";
        // Decodes the TLV string and reads its encTrack2EqRandomNumber entry. If decoding or the
        // String cast throws, the empty initial value is returned.
        try {
            Random=(String) WisePadController.decodeTlv(tags).get("encTrack2EqRandomNumber");
        }catch (Exception e){
            A.e("getICRandom--"+e);
        }
        return Random;
    }

    /*-------------------断开连接的时候还原设备-----------------------*/
    public void resetDevices() {
        try{
            // Exceptions are dropped silently, so a caller cannot tell whether the reset happened.
            wisePadController.resetWisePadController();
        }catch ( Exception e){

        }
    }
    /**
     * Send the terminal time to the SDK.
     */
    public void sendTerminalTime(){
        try{
            // Formats the phone's current local time as twelve digits, two each for year, month,
            // day, 24-hour hour, minute and second. The listener's onRequestTerminalTime calls
            // this method when the reader asks for the time.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            String terminalTimeString = df.format(c.getTime());
            wisePadController
                    .sendTerminalTime(terminalTimeString);
        }catch ( Exception e){

        }
    }
    public void stopAu(){
        try{
            // Performs the same reset as resetDevices, with exceptions dropped.
            wisePadController.resetWisePadController();
        }catch ( Exception e){

        }
    }



}
