/*
 * Receives results and events from device operations. onError is the only method a subclass must
 * write. Every success and event hook has an empty default body, so a subclass overrides only the
 * notifications it cares about.
 */
package com.dralero.qdnxmpos;

import com.dralero.command.MPOSVersion;

import java.util.Map;

public abstract class MPOSControllerCallback {

    /**
     * Abstract, so every concrete callback must handle errors, even one that overrides just a
     * single success hook.
     */
    public abstract void onError(int errorId,String msg);
    /**
     * Because the default bodies are empty, an event that a subclass does not override is dropped
     * silently rather than reported.
     */
    public void onStartPbocSuc(byte [] authFlag,String icSeq,String envCode,String executeCode, boolean needAuth){}
    public void onSecondPbocSuc(byte []flag){};
    public void onEndPBOCSuc(){};
    public void onPinInputSuc(int pinType, byte [] pinBlockData){};
    public void onCardSwipeSuc(String cardNo, String ksn, String exprityDate, String track2, String track3){};
    public void onGetMPOSVersionSuc(MPOSVersion version){};
    public void onCalMACSuc(byte [] macData){};
    public void onUpdateResult(int result,boolean isCompleted){};
    public void onGetTimeSuc(String time){};
    public void onSetTimeSuc(){};
    public void onCheckKeySuc(Map<String, Object> checkMap){};
    public void onDisperseTMKSuc(){};
    
    /**<p>MPOS 复位成功</p>
     * */
    public void onResetSuc(){};
    /**<p>刷卡事件回调</p>
     * @param swipeFalg 	<p>刷卡标识</p>
     *  <p>1.01:磁条卡</p>
     *  <p>4.02:IC卡(接触式)</p>*/
    public void onCardSwipeDetected(int swipeFalg){};
    
    /**<p>用户自定义区域1保存成功回调
     * */
    public void onSetDataOneSuc(){};
    /**<p>获取用户自定义区域1信息回调
     * @param data 获取到的用户自定义序号1</p>*/
    public void onGetDataOneSuc(String data){};
    /**<p>用户自定义区域2保存成功回调
     * */
    public void onSetDataTwoSuc(){};
    /**<p>获取用户自定义区域2信息回调
     * @param data 获取到的用户自定义序号2</p>*/
    public void onGetDataTwoSuc(String data){};
   
    /**<p>客户信息终端显示接口返回成功</p>*/
    public void onTerminalShowSuc(){};
    
    public void onPinEnterDetected(int pinType){};
    public void onUpCASuc(){};
    public void onUpAIDSuc(){};
    public void onDisperseWKSuc(){};
}
