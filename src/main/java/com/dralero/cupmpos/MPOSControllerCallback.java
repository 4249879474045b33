package com.dralero.cupmpos;

import com.dralero.command.MPOSVersion;

import java.util.Map;

/**
 * 功能： mpos回调类
 */
public abstract  class MPOSControllerCallback {

    /**
     * MAC校验成功后回调
     */
    public void onCheckMacSuc() {

    }

    /**
     * MAC校验失败后回调
     */
    public void onCheckMacFail() {

    }

    /**
     * 启动刷卡成功<br >
     * 此方法不一定要实现
     *
     * @param cardStyle 卡类型
     * @param orderSn
     * @param pan
     * @param bank
     * @param credit_b
     * @param cardNo    卡号
     * @param STEP_FLAG IC 数据
     */
    public void onCardSwipeSuc(String cardStyle, String orderSn, String pan, String bank,
                               String credit_b, String cardNo, String STEP_FLAG) {

    }

    /**
     * 调用刷卡接口后回调,当终端机侦测到刷卡时回调给终端，在启动刷卡时才会进入。
     * <p>
     * 此方法不一定要实现
     */
    public void onDetectIC_Card() {


    }

    /**
     * 启动输入密码成功后回调
     *
     * @param psData    密码已经根据加密方式加密，详见协议
     * @param pass_flag 密码标识
     * @param keyid
     */
    public void onPinInputSuc(String psData, int pass_flag, String keyid) {


    }


    /**
     * 执行二次授权批准请求<br >
     * 此方法不一定要实现
     */
    public void onSecondPbocSuc(byte[] bs) {

    }

    //---------------------------------------------------芯片卡------------------------------------------------------

    /**
     * 芯片加密--成功启动——平台接收状态返回<br >
     * 此方法不一定要实现
     *
     * @param pbocType 请求交易输入内容
     * @param result   启动PBOC返回内容
     * @param field_54 个别返回有54域
     */
    public void onStartPbocSuc(String pbocType, String result, String field_54) {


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
     * 成功完成总密钥检测<br >
     * 此方法不一定要实现
     */
    public void onCheckKeySuc(Map<String, Object> key) {

    }



    /**
     * 成功重置机器<br >
     * 此方法不一定要实现
     */
    public void onResetSuc() {

    }

    /**
     * 成功设置终端机器时间<br >
     * 此方法不一定要实现
     */
    public void onSetTimeSuc() {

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
     * 更新CA, AID 返回<br >
     * 此方法不一定要实现.
     *
     * @param upType  更新类型
     * @param sitFlag 升级结果标志 true-成功，false-失败
     */
    public void onUpdateResult(int upType, boolean sitFlag) {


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

}
