/*
 * Declares the commands an app sends to a card terminal: card swipe, PIN entry, key loading and
 * checks, chip-card (PBOC) steps, CA/AID and firmware updates, screen text, clock and user data
 * fields, plus Bluetooth scanning and connection. Most methods return void and take an
 * MPOSControllerCallback, the object that offers an onXxxSuc hook for each kind of result and an
 * abstract onError for failures. The exceptions are query_e_cash, getPsam, getMchntCD and
 * getTermID, which return their value directly and may throw. getState and getCMPOSState also
 * return status directly.
 */
package com.dralero.ctmpos;

import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;

import java.io.InputStream;

/**
 * 功能： MPOS功能接口
 */
public interface MPOSControllerInf {

    /**
     * Coarse controller state returned by getCMPOSState; it is a separate value from the int that
     * getState returns.
     */
    public static enum CMPOSControllerState {
        STATE_IDLE, // idle,初始状态
        STATE_WAITING_FOR_DEVICE, // 等待设备状态
        STATE_RECORDING // 录音状态
    }

    //定时刷卡接口
    public void startSwipe(int cardtype, int timeout, int money, int minLen,
                           String serialNo, String opeCD, int cardBackState, MPOSControllerCallback callBack);

    //定时刷卡接口
    public void startSwipe(int cardtype, int timeOut, int money, int cardBackState, String cardQuery,
                           String timestamp, int timeNow, int timeNowLen, MPOSControllerCallback callBack);

    //启动输入密码
    public void startInputPIN(int cardtype, int time, int pinlen, int forceInput,
                              String senialNo, String opeCD, String cardNo, String keyTP, MPOSControllerCallback callBack);

    //停止启动刷卡  停止启动输入密码
    public void stop();

    //发密钥
    public void disperseTMK(int indexNo, byte[] keyType,
                            MPOSControllerCallback callBack);

    /**
     * Unlike disperseTMK, this also passes a check value and a key version with the key bytes; the
     * callback offers onDisperseWKSuc for the success case.
     */
    public void disperseWKey(int indexNo, byte[] keyType, byte[] checkValue,
                             byte[] keyVersion, MPOSControllerCallback callBack);

    /**
     * check key
     *
     * @param mode
     * @param callBack
     */
    public void checkKey(int mode, MPOSControllerCallback callBack);

    /**
     * The int type is the only input besides the callback; the callback's onEndPBOCSuc hook
     * carries no data.
     */
    public void endPBOC(int type, MPOSControllerCallback callBack);

    /**
     * The callback's onStartPbocSuc hook receives the raw reply bytes together with order number,
     * card query, card info and extra strings.
     */
    public void startPBOC(byte[] orderNo, MPOSControllerCallback callBack);

    /**
     * Sends authBefore along with the order number for the second authorization step; the
     * callback's onSecondPbocSuc hook takes the reply as bytes.
     */
    public void secondPBOC(byte[] orderNo, byte[] authBefore, MPOSControllerCallback callback);

    /**
     * 修改用户数据域信息
     */
    public void setUserDefinedDataOne(String _data, MPOSControllerCallback _data_init);

    /**
     * 获取用户数据域信息
     */
    public void getUserDefinedDataOne(MPOSControllerCallback _data);

    /**
     * 修改用户数据域信息
     */
    public void setUserDefinedDataTwo(String _data, MPOSControllerCallback _data_init);

    /**
     * 获取用户数据域信息
     */
    public void getUserDefinedDataTwo(MPOSControllerCallback _data);

    /**
     * 更新AID
     *
     * @param indexNo  公钥索引
     * @param keyType  密钥种类
     * @param callBack
     */
    public void updateAID(int indexNo, byte[] keyType,
                          MPOSControllerCallback callBack);

    /**
     * 更新公钥
     *
     * @param indexNo  公钥索引
     * @param keyType  密钥种类
     * @param callBack
     */
    public void updateCA(int indexNo, byte[] keyType,
                         MPOSControllerCallback callBack);

    // 计算MAC
    // 参数： macmode 计算MAC模式
    // _Data 待加密的数据
    public void calMac(int macmode, byte[] _Data, MPOSControllerCallback cd);

    /**
     * 直接升级;
     *
     * @param inputStream 待下载的固件数据
     */
    public void updateApp(InputStream inputStream,
                          MPOSControllerCallback cd);

    /**
     * 终端设备重置
     *
     * @param cd
     */
    public void reset(MPOSControllerCallback cd);

    /**
     * 获取mpos 版本
     */
    public void getMPOSVerion(MPOSControllerCallback cd);

    //电子现金查询
    public byte[] query_e_cash(byte isget) throws Exception;

    /**
     * 获取mpos- PSAM信息
     */
    public String getPsam() throws Exception, MPOSException;

    /**
     * 终端显示信息.
     *
     * @param info_title
     * @param info_top
     * @param info_bottom
     */
    public void terminalShow(int style, String info_title, int info_title_len,
                             String info_top, int info_top_len, String info_bottom,
                             int info_bottom_len, MPOSControllerCallback cd);

    /**
     * 设置mpos 机器时间
     *
     * @param time        当前日期
     * @param utf8callBack 回调
     */
    public void setTime(byte[] time,
                        MPOSControllerCallback utf8callBack);

    /**
     * 获取mpos 商户号
     */
    public String getMchntCD() throws Exception, MPOSException;

    /**
     * 获取mpos 终端号
     */
    public String getTermID() throws Exception, MPOSException;

    /**
     * Counterpart of setTime, but the callback's onGetTimeSuc hook takes the terminal time as a
     * String rather than bytes.
     */
    public void getTime(MPOSControllerCallback utf8callBack);

    //建立连接
    public void connect(String macAddress, BluetoothController.BluetoothStateListener listener);

    //关闭连接
    public void closeBluetooth();

    //获取状态
    public int getState();

    //获取控制器状态
    public CMPOSControllerState getCMPOSState();

    //开启蓝牙扫描
    public void discovery(int timeOut, BluetoothController.BluetoothSearchListener listener);

    /**
     * Ends a scan begun by discovery; the listener is given to discovery, not here.
     */
    public void stopDiscovery();

}
