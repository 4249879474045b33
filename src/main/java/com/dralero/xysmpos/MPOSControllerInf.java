package com.dralero.xysmpos;

import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;

import java.io.InputStream;

/**
 * @Info: 由于在传送消息的过程中，需要消耗一定的时间（大于50毫秒），故将此类中所有的操作都设定为异步操作。
 * 异步操作方法可参考<code>BluetoothController</code>中的设计，获取到操作结果后，调用方法指定的<code>MPOSControllerCallback 的回调方法。
 */
public interface MPOSControllerInf {

    /**
     * Reader states reported by getCMPOSState; this enum is separate from the yeepaympos one of
     * the same name, so values are not interchangeable between the two packages.
     */
    public static enum CMPOSControllerState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING
    };

    /**
     * 主动停止设置
     */
    public void stop();

    /**
     * 断开连接
     * 
     */
    public void closeBluetooth();

    /**
     * 搜索设备(15s)
     * @param scanTime
     *            扫描的时间(最多15s)
     * @param listener
     *            搜索结果回调
     */
    public void discovery(int scanTime,
                          BluetoothController.BluetoothSearchListener listener);


    /**
     * 停止搜索设备
     */
    public void stopDiscovery();


    /**
     * 连接特定设备
     *
     * @param address
     *            设备地址
     * @param bsl
     *            连接结果回调
     */
    public void connect(String address,
                        BluetoothController.BluetoothStateListener bsl);

    /**
     * 获取读写器状态
     * @return
     */
    public int getState();


    /**
     * 获取BT-IC 终端机编号
     * 
     * @return str 终端机编号
     */
    public String getTermID() throws Exception, MPOSException;

    /**
     * 获取BT-IC 商户号
     * 
     * @return str 商户号
     */
    public String getMchntCD() throws Exception, MPOSException;

    /**
     * 获取ASM序列信息
     *
     * @return str ASM信息
     */
    public String getPsam() throws Exception, MPOSException;

    /**
     * 终端当前状态
     */
    public CMPOSControllerState getCMPOSState();

    /**
     * check key
     * 
     * @param keyID
     *            检测相关key
     * @param cb
     *            执行结果回调
     */
    public void checkKey(int keyID, MPOSControllerCallback cb);

    /**
     * 启动刷卡操作
     * 
     * @param type
     *            读卡类型
     *            ISCardReader：表示只接受IC卡
     *	          CFCardReader：表示只接受符合中国银联卡的磁卡
     *            ALLCardReader：表示接受IC卡或者符合中国银联卡的磁卡
     * @param forceIC
     *            是否强制使用IC
     *            0：表示强制使用IC卡物理接口读写,只限cType=ISCardReader 时使用。
     *            1：表示不强制使用IC卡物理接口读写。
     * @param waitTime
     *            最大等待时间(单位0.1秒)
     * @param timesLimit
     *            磁条卡刷卡次数
     * @param bs
     *           BCD码 14 字节，格式：YYYYMMDDhhmmss
     * @param amount
     *            金额域
     * @param cb
     *            操作结果回调
     */
    public void startSwipe(int type, int forceIC, int waitTime,
                           int timesLimit, String bs, String amount,
                           MPOSControllerCallback cb);

    /**
     * 输入PIN
     * @param time
     *            时间
     * @param pinType
     *            PIN 加密方式
     * @param maxLen
     *            最大输入长度
     * @param mode
     *            0 2键
     *            1 6键
     * @param type
     *            0 对应ANSIX9.8算法
     *            1	对应ECB算法
     * @param pan
     *            卡号
     * @param amount
     *            金额
     * @param keySN
     *            密钥序列号
     * @param cb
     *            回调方法
     */
    public void startInputPIN(int time, int pinType, int maxLen, int mode,
                              String pan, String amount, String keySN, String type,
                              MPOSControllerCallback cb);

    /**
     * 启动 pboc2.0 标准
     * @param icc55
     * @param cb
     */
    public void startPBOC(byte [] icc55, MPOSControllerCallback cb);


    /**
     * IC 发给 POS的 tag_91
     * @param optType
     *            01 表示 走银联联机交易通道
     *            02   表示   走银联联机冲正通道
     *            03   表示   走银联联机退货通道
     * @param icc55
     *            IC 卡给POS的 tag_91 域
     * @param cb
     *            MPOSControllerCallback回调
     */
    public void secondPBOC(byte[] optType, byte[] icc55, MPOSControllerCallback cb);

    /**
     * 结束POBC
     *
     * @param isReversal
     *            交易是否冲正 true 冲正 否则 不冲正
     * @param cb
     *            操作结果回调
     */
    public void endPBOC(int isReversal, MPOSControllerCallback cb);

    /**
     * 查询e_cash
     * @param i
     *            默认填0 即可
     * @return
     * byte数组
     * 参考PBOC标准文档

     */
    public byte [] query_e_cash(byte i);

    /**
     * 分散TMK
     * @param tk
     *            TMK
     * @param TMKLength
     *            TMK 长度
     * @param cb
     *            回调方法
     */
    public void disperseTMK(byte[] tk, int TMKLength, MPOSControllerCallback cb);

    /**
     * 密钥下载
     * @param keyType
     *            密钥类型
     *            0 密钥加密密钥
     *            1 PIN 加密密钥
     *            2 MAC密钥
     * @param keyData
     *            密钥数据
     *            密钥数据: 3DES 算法密钥使用
     * @param keyLength
     *            密钥数据校验码:按照密钥下载的时候，加密算法密钥校验码为8字节，不足用0XFF填充
     * @param cb
     *            回调方法
     */
    public void disperseWKey(int keyType, byte[] keyData, byte[] keyLength,
                             byte[] bSN, MPOSControllerCallback cb);

    /**
     * 升级程序
     *
     * @param inputStream
     *            升级包的输入流
     * @param cb
     *            操作进度回调，第一个参数为进度（1-100，-1表示失败），第二个参数表示文件是否被接受
     */
    public void updateApp(InputStream inputStream, MPOSControllerCallback cb);

    /**
     * 参数下载和公钥的下载
     * @param line
     *            哪一行
     * @param inputStream
     *             参数下载和公钥的下载
     * @param cb
     *            回调方法
     */
    public void updateAID(int line, byte [] inputStream, MPOSControllerCallback cb);

    /**
     * 参数下载和公钥的下载
     * @param line
     *            参数下载和公钥的下载
     * @param inputStream
     *            参数下载和公钥的下载
     * @param cb
     *            回调方法
     */
    public void updateCA(int line, byte [] inputStream, MPOSControllerCallback cb);

    /**
     * 设置时间
     * @param cb
     *            回调方法
     */
    public void setTime(byte[] cmd, MPOSControllerCallback cb);

    /**
     * 获取时间
     * @param cb
     *            回调方法
     */
    public void getTime(MPOSControllerCallback cb);

    /**
     * 终端自检，并获取版本
     * @param cb
     *            回调方法
     */
    public void getMPOSVerion(MPOSControllerCallback cb);

    /**
     * 获取自定义参数1
     * @param cb
     *            回调方法
     */
    public void getUserDefinedDataOne(MPOSControllerCallback cb);

    /**
     * 获取自定义参数2
     * @param cb
     *            回调方法
     */
    public void getUserDefinedDataTwo(MPOSControllerCallback cb);

    /**
     * 设置自定义参数1
     * @param data
     *            14*40 字节字符串
     * @param cb
     *            回调方法
     */
    public void setUserDefinedDataOne(String data, MPOSControllerCallback cb);

    /**
     * 设置自定义参数2
     * @param data
     *            14*40 字节字符串
     * @param cb
     *            回调方法
     */
    public void setUserDefinedDataTwo(String data, MPOSControllerCallback cb);

    /**
     * 终端复位
     * @param cb
     *            回调方法
     */
    public void reset(MPOSControllerCallback cb);

    /**
     * 终端显示
     * @param maxfirst
     * @param first
     * @param maxsecond
     * @param second
     * @param maxthree
     * @param three
     * @param timeout
     * @param cb
     */
    public void terminalShow(int maxfirst, String first, int maxsecond,
                             String second, int maxthree, String three, int timeout, MPOSControllerCallback cb);

    /**
     * pos计算mac
     * @param wk_type
     *            密钥类型	00 计算报文 MAC
     *            01 密钥分散或集群
     * @param kek
     *            密钥
     * @param cb
     *            回调方法
     */
    public void calMac(int wk_type, byte[] kek, MPOSControllerCallback cb);

}
