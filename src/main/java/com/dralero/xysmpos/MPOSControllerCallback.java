package com.dralero.xysmpos;

import com.dralero.command.MPOSNoConcatVersion;
import com.dralero.command.MPOSVersion;

import java.util.Map;

/**
 * Base class for device results: only onError is abstract, so a subclass overrides just the
 * success hooks it needs and every other event is silently ignored by the empty defaults.
 */
public abstract class MPOSControllerCallback {


    /**
     * 如果与设备相关的操作中发生异常，则调用此方法，传递与异常相关的信息
     * 
     * @param errNO
     *            错误编号
     * @param description
     *            错误描述
     */
    public abstract void onError(int errNO, String description);

    /**
     * check key 成功
     * 
     * @param info
     *            包含sn号和检测数值
     */
    public void onCheckKeySuc(Map<String, Object> info) {

    }

    /**
     * 检测到刷卡,刷卡前的提示
     * @param mode
     */
    public void onCardSwipeDetected(int mode) {

    }

    /**
     * 读卡成功
     * 
     * @param secondTrackData
     *           二磁道数据或芯片卡数据
     * @param threeTrackData
     *            三磁道数据
     * @param fourTrackData
     *            四磁道数据
     * @param posData
     *            POS数据
     */
    public void onCardSwipeSuc(String secondTrackData,
                               String threeTrackData, String fourTrackData,
                               String posData, String iccData) {

    }

    /**
     * 刷卡测试成功
     * 
     * @param data
     *            读取的数据
     */
    public void onCardSwipeTestSuc(String data) {

    }

    /**
     * PIN 的输入成功
     * 
     * @param ksnLen
     *            keysn 的长度
     * @param ksn
     *            keysn
     */
    public void onPinInputSuc(int ksnLen, byte[] ksn) {

    }

    /**
     * 打开PIN键盘提示
     * @param mode
     */
    public void onPinEnterDetected(int mode) {

    }

    /**
     * 开始 POBC
     *
     * @param icc55
     *            给IC的55域域
     */
    public void onStartPbocSuc(byte[] icc55, String cardid,String timestamp,String password,boolean isOnline) {

    }

    /**
     * 开始 POBC
     *
     * @param icc55
     *            给IC的55域域
     */
    public void onStartPbocSuc(byte[] icc55, String cardid,String timestamp,String password, String ic) {

    }

    /**
     * 二次 POBC 成功
     * 
     * @param icc
     *            IC 卡返回的55 域
     */
    public void onSecondPbocSuc(byte[] icc) {

    }

    /**
     * 结束POBC
     *
     */
    public void onEndPBOCSuc() {

    }

    /**
     * 分散TMK密钥结束
     */
    public void onDisperseTMKSuc() {

    }

    /**
     * 检测到分散TMK密钥
     * @param state
     */
    public void onDisperseTMKDetected(int state) {

    }

    /**
     * 下载工作密钥成功
     */
    public void onDisperseWKSuc() {

    }

    /**
     * 设置时间成功
     */
    public void onSetTimeSuc() {

    }

    /**
     * 获取设备时间成功
     * 
     * @param strTime
     *            --长度14字节的设置时间:如：20131010100100
     */
    public void onGetTimeSuc(String strTime) {

    }

    /**
     * 复位操作成功
     */
    public void onResetSuc() {

    }

    /**
     * 查看POS终端sn/型号/固件版本成功
     */
    public void onGetMPOSVersionSuc(MPOSVersion data) {

    }

    /**
     * 脱机消费获取设备版本成功
     */
    public void onGetNoConcatMPOSVersionSuc(MPOSNoConcatVersion data) {

    }

    /**
     * 获取用户自定义设置一成功
     * 
     * @param data
     *            用户自定义设置项
     */
    public void onGetDataOneSuc(String data) {

    }

    /**
     * 获取用户自定义设置二成功
     * 
     * @param data
     *            用户自定义设置项
     */
    public void onGetDataTwoSuc(String data) {

    }

    /**
     * 设置用户自定义设置一成功
     */
    public void onSetDataOneSuc() {

    }

    /**
     * 设置用户自定义设置二成功
     */
    public void onSetDataTwoSuc() {

    }

    /**
     * 终端显示设置
     */
    public void onTerminalShowSuc() {

    }

    /**
     * 计算MAC 成功
     */
    public void onCalMACSuc(byte[] mac) {

    }

    /**
     * 升级更新
     * @param state
     * @param isSuccess
     */

    public void onUpdateResult(int state, boolean isSuccess) {

    }

    /**
     * 公钥下载
     */
    public void onUpCASuc() {

    }

    /**
     * IC参数下载
     */
    public void onUpAIDSuc() {

    }

    /**
     * 非接PBOC结果（交易结果、索引、密码位数、密码块）
     */
    public void onnNoConcatStartPbocSuc(byte[] result, String index, int pdwCount, String pinBlock) {

    }
}
