/*
 * Drives a Bluetooth card reader through one shared WisePadController and one shared
 * BTbbposCallback, both held in static fields. Each request method first stores the caller's
 * listener in BTbbposCallback, then issues the controller call, so the reader's later answer
 * reaches that listener. If the controller call throws, most request methods invoke the
 * just-stored listener with code 39321 and null data. The reply methods (amount, PIN,
 * confirmation, online result) send fixed values and only log failures. getInstance must run
 * before any instance method, because every other method dereferences the static fields it fills.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.wisepad.WisePadController;
import com.rennemex.kdbib.AppConfig2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class MeBTbbposCaller {
    /**
     * Receives every response from the controller and forwards it to whichever listener was last
     * set for that event, so a new request replaces the previous listener.
     */
    private static BTbbposCallback bTbbposCallback;
    /**
     * Bound to the Context and callback given on first creation; later getInstance calls with a
     * different Context reuse it unchanged.
     */
    private static WisePadController wisePadController;
    private static MeBTbbposCaller caller;

    /**
     * Name filter passed to scanBTv2.
     */
    protected static final String[] DEVICE_NAMES = new String[] {"M188"};

    private MeBTbbposCaller(){}

    /**
     * Each static is created only while null, so the first call's Context wins and repeated calls
     * return the same caller.
     */
    public static MeBTbbposCaller getInstance(Context mContext){
        if (bTbbposCallback == null){
            bTbbposCallback = new BTbbposCallback();
        }

        if (wisePadController == null){
            wisePadController = WisePadController.getInstance(mContext, bTbbposCallback);
        }

        if (caller == null){
            caller = new MeBTbbposCaller();
        }

        return caller;
    }


    /**
     * @param listBTv2DeviceCallback 附近设备返回设备列表
     * @param onErrorCallback  扫描失败
     * @param sonBTv2ScanTimeoutCallback 扫描超时返回
     */
    public void searchDevice(onBTv2DeviceListRefreshCallback listBTv2DeviceCallback,onErrorCallback onErrorCallback,onBTv2ScanTimeoutCallback sonBTv2ScanTimeoutCallback){
        // Listeners are stored before scanning so that device lists and timeouts raised during the
        // scan have somewhere to go.
        bTbbposCallback.setBTv2DeviceLis(listBTv2DeviceCallback);
        bTbbposCallback.setonErrorCallback(onErrorCallback);
        bTbbposCallback.setonBTv2ScanTimeoutCallback(sonBTv2ScanTimeoutCallback);
        try {
            AppConfig2.logInfo("searchDevice--START");
            wisePadController.scanBTv2(DEVICE_NAMES, 120);
        }catch (Exception e){
            AppConfig2.logInfo("searchDevice--ERRR");
            // A scan that fails to start reports 39321 with a null list rather than calling
            // onErrorCallback.
            listBTv2DeviceCallback.callback(39321,null);
        }
    }
    /**
     *
     * @param onBTv2ConnectedCallback 连接成功回调
     * @param bluetoothDevice 连接的目标设备
     * @param onErrorCallback 连接失败回调
     */
    public void  connectBTv2(onBTv2ConnectedCallback onBTv2ConnectedCallback,BluetoothDevice bluetoothDevice,onErrorCallback onErrorCallback){
        // Only the connected listener is stored; a failing startBTv2 is reported to it with 39321.
        bTbbposCallback.setonBTv2ConnectedCallback(onBTv2ConnectedCallback);
        try {
            wisePadController.startBTv2(bluetoothDevice);
        }catch (Exception e){
            onBTv2ConnectedCallback.callback(39321);
        }
    }

    /**
     * 获取设备信息
     */
    public void getDeviceInfo(onReturnDeviceInfoCallback onReturnDeviceInfoCallback, onErrorCallback onErrorCallback){
        bTbbposCallback.setonReturnDeviceInfoCallback(onReturnDeviceInfoCallback);
        try {
            // Device details arrive later through the stored listener, not as a return value.
            wisePadController.getDeviceInfo();
        }catch (Exception e){
            onReturnDeviceInfoCallback.callback(39321,null);
        }
    }

    /**
     * 检测刷卡或插卡
     */
    public void checkCard(onReturnCheckCardResultCallback onReturnCheckCardResultCallback){
        bTbbposCallback.setCardResultCallback(onReturnCheckCardResultCallback);
        try {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            // SWIPE_OR_INSERT lets the reader accept either a swiped or an inserted card.
            data.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
            wisePadController.checkCard(data);
        }catch (Exception e){
            onReturnCheckCardResultCallback.callback(39321,null,null);
        }
    }


    public void startEMV(promptForAmountCallback promptForAmountCallback,onRequestPinEntryCallback onRequestPinEntryCallback,onRequestFinalConfirmBTcallback onRequestFinalConfirmBTcallback,onRequestOnlineProcessCallback onRequestOnlineProcessCallback,onReturnBatchDataCallback onReturnBatchDataCallback){
        bTbbposCallback.setpromptForAmountCallback(promptForAmountCallback);
        bTbbposCallback.setonRequestPinEntryCallback(onRequestPinEntryCallback);
        bTbbposCallback.setonRequestFinalConfirm(onRequestFinalConfirmBTcallback);
        bTbbposCallback.setonRequestOnlineProcessCallback(onRequestOnlineProcessCallback);
        bTbbposCallback.setonReturnBatchData(onReturnBatchDataCallback);
        // Five listeners are registered above because startEmv drives several rounds of prompts;
        // each is answered by the matching reply method below.
        Hashtable<String, Object> configMap = new Hashtable<String, Object>();
        configMap.put("emvOption", WisePadController.EmvOption.START);
        configMap.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
        try {
            wisePadController.startEmv(configMap);
        }catch (Exception e){
            AppConfig2.logError("startemv-BBPOS-BT--ERR");
            // Start failures are reported only to the batch data listener, with a null payload.
            onReturnBatchDataCallback.callback(39321,null);
        }
    }


    public boolean btBBPOScheckAmount(String amount){
        boolean bresult = false;
        WisePadController.TransactionType transactionType = WisePadController.TransactionType.GOODS;
        WisePadController.CurrencyCharacter[] currencyCharacterArray = {WisePadController.CurrencyCharacter.YUAN};
        String country = "CN";
        String transactionCurrencyCode = "156";
        // Example: a device locale of "CN" keeps "156" with YUAN; a locale of "US" switches the
        // code to "840" while the currency array stays YUAN as initialised above.
        if(Locale.getDefault().getCountry().equalsIgnoreCase(country)) {
            transactionCurrencyCode = "156";
            currencyCharacterArray = new WisePadController.CurrencyCharacter[]{WisePadController.CurrencyCharacter.YUAN};
        } else {
            transactionCurrencyCode = "840";
        }
        try {
            bresult = wisePadController.setAmount(amount, "", transactionCurrencyCode, transactionType, currencyCharacterArray);
        }catch (Exception e){
            AppConfig2.logError("wisePadControllerBT.setAmount---ERR");
            // An exception yields false, the same result as the controller rejecting the amount.
            return false;
        }
        return bresult;
    }


    public void enterPin(){
        try {
            // Sends the same fixed string on every call; a failure is only logged, so the
            // controller gets no answer.
            wisePadController.sendPinEntryResult("000000");
        }catch (Exception e){
            AppConfig2.logInfo("BT-BBPOS--enterPin--ERR");
        }
    }


    public void confimamount(){
        try {
            // Always answers true, so the final confirmation is accepted without user input.
            wisePadController.sendFinalConfirmResult(true);
        }catch (Exception e){
            AppConfig2.logError("confimamount--bt--err");
        }
    }

    public void sendOnlineProcessResultBT(){
        try {
            // Sends one constant result string regardless of any online reply.
            wisePadController.sendOnlineProcessResult("8A023030");
        }catch (Exception e){
            AppConfig2.logError("sendOnlineProcessResultBT--ERR");
        }
    }

    public void stopScanBTv2(){
        try {
            wisePadController.stopScanBTv2();
        }catch (Exception e){
            AppConfig2.logError("stopScanBTv2-- ERR");
        }
    }


    public void disconnectBTv2(){
        try{
            wisePadController.stopBTv2();
            // Resetting follows the stop; if stopBTv2 throws, the reset is skipped.
            resetDevices();
        }catch (Exception e){
            AppConfig2.logError("disconnectBTv2-- err");
        }
    }

    public void getCardNum(onReturnEmvCardNumberBTcallback onReturnEmvCardNumberBTcallback){
        // The card number is delivered asynchronously to this listener, or 39321 with null on
        // failure.
        bTbbposCallback.setonReturnEmvCardNumberBTcallback(onReturnEmvCardNumberBTcallback);
        try {
            wisePadController.getEmvCardNumber();
        }catch (Exception e){
            AppConfig2.logInfo("getCardNum-bbpos-bt---err");
            onReturnEmvCardNumberBTcallback.callback(39321,null);
        }
    }

    /**
     * Decodes the TLV into a key/value table and reads one key. Returns "" when decoding throws,
     * but null when the key is absent, because Hashtable.get returns null.
     */
    public String getBTICRandom(String tlvstr){
        String icRandom = "";
        try {
            Hashtable<String, String> getIccData;
            getIccData = WisePadController.decodeTlv(tlvstr);
            icRandom = getIccData.get("encTrack2EqRandomNumber");
        }catch (Exception e){
            AppConfig2.logError("getICRandom--"+e);
            icRandom = "";
        }
        return icRandom;
    }

    public void resetDevices(){
        try {
            wisePadController.resetWisePadController();
        }catch (Exception e){

        }
    }

    public void sendTerminalTime(){
        try {
            // Yields twelve digits, two each for year, month, day, hour, minute and second, in the
            // device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            Calendar calendar = Calendar.getInstance();
            String time = dateFormat.format(calendar.getTime());
            wisePadController.sendTerminalTime(time);
        }catch (Exception e){

        }
    }

    /**
     * Performs the same reset as resetDevices, with exceptions likewise ignored.
     */
    public void stopAu(){
        try {
            wisePadController.resetWisePadController();
        }catch (Exception e){

        }
    }
}
