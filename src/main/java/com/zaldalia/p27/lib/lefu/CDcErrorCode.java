/*
 * Collects integer status codes as public static final constants with no logic. Apart from success
 * at 0 and a generic failure at 1, the codes fall into blocks by thousands: general device and
 * data problems, setup and key loading, trade results, and card reading.
 */
package com.zaldalia.p27.lib.lefu;

/**
 * The hex values read as decimal block numbers: 0x3E9 is 1001, 0x7D1 is 2001, 0xBB9 is 3001 and
 * 0xFA1 is 4001. ERROR_TRADE_SERVICE_REFUSE at 0x754F is 30031, outside the 3000 block. Constants
 * like these are inlined into compiled callers, so changing a number only reaches code that is
 * recompiled against it.
 */
public class CDcErrorCode {
    // 正确的错误码
    public final static int ERROR_SUCCESS = 0x00;

    // 错误
    public final static int ERROR_FAILED = 0x01;

    // 参数错误
    public final static int ERROR_PARAM = 0x3E9;

    // 设备未连接
    public final static int ERROR_DEVICE_NOTE_CONNECT = 0x3EA;

    // 连接失败
    public final static int ERROR_DEVICE_CONNECT_FAILED = 0x3EB;

    // 写入数据失败
    public final static int ERROR_DEVICE_WRITE_USERDATA = 0x3EC;

    // 正在传输固件文件
    public final static int ERROR_TRANSMITING = 0x3ED;

    // 数据为空
    public final static int ERROR_NULL_DATA = 0x3EE;

    // 等待会超时
    public final static int ERROR_TIMEOUT=0x3EF;



    // 未设置交易类型
    public final static int ERROR_NOT_SET_TRADE_TYPE = 0x7D1;

    // 未获取ksn
    public final static int ERROR_NOT_DO_FUNC_GETKSN = 0x7D2;

    // 未初始化设备
    public final static int ERROR_NOT_INIT_DEVICE = 0x7D3;

    // 数据发送失败
    public final static int ERROR_SEND_DATA_FAILED = 0x7D4;

    // 请插IC卡
    public final static int ERROR_NEED_SWIPE_ICCARD = 0x7D5;

    // 请刷卡
    public final static int ERROR_NEED_SWIPE_CARD = 0x7D6;

    // 密钥加载失败
    public final static int ERROR_LOAD_KEY_FAILED = 0x7D8;

    // 读取上一次有效期失败
    public final static int ERROR_READ_UP_EXPIRED_FAILED = 0x7D7;

    // 3000-交易结果
    // 交易成功
    public final static int ERROR_TRADE_SUCCESS = 0xBB9;

    // 交易拒绝
    public final static int ERROR_TRADE_REFUSE = 0xBBA;

    // 交易异常
    public final static int ERROR_TRADE_ABNORMAL = 0xBBC;

    // 交易终止
    public final static int ERROR_TRADE_STOP = 0xBBD;

    // 交易受限
    public final static int ERROR_TRADE_SERVICE_FROBID = 0xBBE;

    // 交易失败
    public final static int ERROR_TRADE_FAILED = 0xBBF;

    // 交易取消
    public final static int ERROR_TRADE_CANCLE = 0xBC0;

    // 交易受限
    public final static int ERROR_TRADE_SERVICE_REFUSE = 0x754F;

    // 4000-读卡
    // 磁条卡错误
    public final static int ERROR_OPERATE_CARD = 0xFA1;

    // 读取2磁道错误
    public final static int ERROR_READ_TRACK2 = 0xFA2;

    // 读取卡号失败
    public final static int ERROR_READ_CARDNUMBER = 0xFA3;

}
