package com.dralero.ctmpos;

import com.dralero.command.MPOSVersion;

import java.util.Map;

/**
 * 功能： mpos回调类
 */
public abstract class MPOSControllerCallback {

    /**
     * 成功设置终端机器时间<br >
     * 此方法不一定要实现
     */
    public void onSetTimeSuc() {

    }

    /**
     * 成功获取终端机器时间<br >
     * 此方法不一定要实现
     *
     * @param time 终端当前时间
     */
    public void onGetTimeSuc(String time) {

    }

    /**
     * 启动刷卡成功,返回卡号、二磁、三磁数据.<br >
     * 此方法不一定要实现
     *
     * @param cardNo                卡号
     * @param expDt                 卡有效期
     * @param trackCipherWithCardNo 二磁数据
     * @param trackCipher           二磁数据
     * @param track3Cipher          三磁数据
     */
    public void onCardSwipeSuc(String cardNo, String expDt,
                               String trackCipherWithCardNo, String trackCipher,
                               String track3Cipher) {

    }

    /**
     * 启动输入密码成功后回调.<br >
     * 此方法不一定要实现
     *
     * @param pinLen   密码长度
     * @param pinBlock 加密的PIN BLOCK
     */
    public void onPinInputSuc(int pinLen, byte[] pinBlock) {


    }

    //---------------------------------------------------芯片卡------------------------------------------------------

    /**
     * 芯片加密--成功启动PBOC<br >
     * 此方法不一定要实现
     *
     * @param result 启动PBOC返回内容
     */
    public void onStartPbocSuc(byte[] result, String orderNo, String cardquery, String cardInfo, String extra) {

    }


    /**
     * 芯片加密--结束PBOC返回<br >
     * 此方法不一定要实现
     */
    public void onEndPBOCSuc() {

    }

    //---------------------------------------------------硬件------------------------------------------------------

    /**
     * 成功完成工作密钥传输<br >
     * 此方法不一定要实现
     */
    public void onDisperseWKSuc() {

    }


    /**
     * 成功完成密钥检测<br >
     * 此方法不一定要实现
     */
    public  void onCheckKeySuc(Map<String,Object> key){

    }

    /**
     * 成功重置机器<br >
     * 此方法不一定要实现
     */
    public void onResetSuc() {

    }


    /**
     * Called after user data field one is written; like the other success hooks here it does
     * nothing unless overridden.
     */
    public void onSetDataOneSuc() {

    }//用户数据一域名

    /**
     * Called after user data field two is written; the default body does nothing.
     */
    public void onSetDataTwoSuc() {

    }//用户数据二域名

    /**
     * Receives the value read back from user data field one; ignored unless overridden.
     */
    public void onGetDataOneSuc(String _data) {

    }//获取用户数据一域名

    /**
     * Receives the value read back from user data field two; ignored unless overridden.
     */
    public void onGetDataTwoSuc(String _data) {

    }//获取用户数据二域名

    /**
     * 成功完成主密钥传输<br >
     * 此方法不一定要实现
     */
    public void onDisperseTMKSuc() {

    }

    /**
     * 成功更新CA<br >
     * 此方法不一定要实现
     */
    public void onUpCASuc() {

    }

    /**
     * 成功更新AID<br >
     * 此方法不一定要实现
     */
    public void onUpAIDSuc() {

    }

    /**
     * 计算MAC成功<br >
     * 此方法不一定要实现
     *
     * @param rspMac 返回MAC数据
     */
    public void onCalMACSuc(byte[] rspMac) {

    }

    /**
     * 更新CA, AID 返回<br >
     * 此方法不一定要实现.
     *
     * @param upType    更新类型
     * @param sourceKey 升级结果标志 true-成功，false-失败
     */
    public void onUpdateResult(int upType, boolean sourceKey) {

    }


    /**
     * 取MPOS厂商信息-成功回复<br >
     * 此方法不一定要实现
     *
     * @param _poss 厂商信息
     */
    public void onGetMPOSVersionSuc(MPOSVersion _poss) {


    }


    /**
     * 发生错误
     *
     * @param errorCode 错误编号
     * @param msg       反馈消息
     */
    public abstract void onError(int errorCode, String msg);


    /**
     * Optional notification during a swipe; the default ignores the value passed in.
     */
    public void onCardSwipeDetected(int i) {
    }

    /**
     * 密码键盘的状态
     *
     * @param state
     */
    public void onPinEnterDetected(int state) {
    }

    /**
     * Called after a terminalShow request succeeds; the default does nothing.
     */
    public void onTerminalShowSuc() {
    }

    /**
     * Receives the raw result of secondPBOC; every hook except onError is optional, so subclasses
     * override only what they use.
     */
    public void onSecondPbocSuc(byte[] result){
    }
}
