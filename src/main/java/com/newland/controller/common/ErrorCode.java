/*
 * Maps one-byte status codes from the card device to named constants and to Chinese text. Each
 * constant stores its byte value. A static initializer fills the public errorCodes map, from value
 * to constant, once all constants exist. getEnumCode turns a raw signed byte back into a constant
 * and falls back to UNKNOWN. translateError picks a message helper by the code's high nibble
 * (value / 16), and that helper switches on the exact value.
 */
package com.newland.controller.common;

import java.util.HashMap;
import java.util.Map;

public enum  ErrorCode{

    /**
     * 操作成功
     */
    CMD_SUCCESS(0x00),//操作成功


    /**
     * 刷卡成功
     */
    CMD_SWIPSUCCESS(0x01),//刷卡操作成功

    /**
     * 操作失败
     */
    CMD_FAILED(0x02),//操作失败

    /**
     * 用户取消
     */
    CMD_CANCEL(0x06),//用户取消

    /**
     * AUDIO初始化错误
     */
    CMD_AUDIO_ERR(0x16),//audio新初始化错误

    /**
     * audio超时错误
     */
    CMD_TIMEOUT_ERR(0x17),//超时错误

    /**
     * 发送数据错误
     */
    CMD_SEND_DATA_ERR(0x18),//发送数据错误

    /**
     * 接收数据错误
     */
    CMD_RECV_DATA_ERR(0x19),//接收数据超时,不用关心
    CMD_SEND_SUCCESS(0x1a), // 设置磁道工作密钥的send成功

    /**
     * 密码加密失败
     */
    CMD_PIN_ENTRY_ERR(0x20),//密钥加密失败

    /**
     * 密码超时
     */
    CMD_PIN_TIMEOUT(0x22),//密钥超时

    /**
     * 读取设备信息失败
     */
    CMD_READDEVICE_FAILED(0x40),//读取设备信息失败

    /**
     * MAC计算错误
     */
    CMD_CHECK_VALUE_ERR(0x41),//Mac计算错误

    /**
     * check value check错误
     */
    CMD_BAD_CODE_ERR(0x42),///check value check错误

    /**
     * 密钥索引erroe
     */
    CMD_BAD_KEYINDEX_ERR(0x43),//密钥索引error

    /**
     * 设备信息认证失败
     */
    CMD_AUTH_ERR(0x44),//设备信息验证失败

    /**
     * 外部认证失败
     */
    CMD_EXTRA_AUTH_ERR(0x45),//外部认证失败

    /**
     * 公钥校验失败
     */
    CMD_INVALID_KEYBLOCK_ERR(0x46),//公钥校验失败

    /**
     * 密钥灌装失败
     */
    CMD_KEY_LOAD_ERR(0x47),//密钥灌装失败

    /**
     * 生成密钥对错误
     */
    CMD_KEY_PRODUCT_ERR(0x48),//生成密钥对错误

    /**
     * 密钥重复相同
     */
    CMD_KEY_OVERLOAD_ERR(0x49),//密钥重复相同

    /**
     * 密钥不存在
     */
    CMD_KEY_NOLOAD(0x4A),//密钥不存在

    /**
     * 不支持的方法
     */
    CMD_NOT_AVAILABLE(0x60),//不支持的方法

    /**
     * track加密错误
     */
    TRACK_ENTRY_ERR(0x90),//track加密错误

    /**
     * 刷卡超时
     */
    TRACK_TIMEOUT(0x92),//刷卡超时

    /**
     * 读取track数据异常
     */
    SWIPER_ERR(0x93),//读取track数据异常

    /**
     * 输入数据非法
     */
    INPUT_INVALID(0xE1),//输入非法

    /**
     * 设备未连接
     */
    DEVICE_UNCONNECTED(0xF1),//设备未连接

    /**
     * 未知错误
     */
    UNKNOWN(0xFF),//其他错误
    /**
     * These PBOC codes sit in the 0xA0 range, so translateError sends them to getPBOCDescription
     * (0xA3 = 163, and 163 / 16 = 10).
     */
    CMD_FALLBACK_FORBIDDEN(0xA1), //IC卡不允许降级操作
    CMD_PBOC_FAILED(0xA2), //交易失败
    CMD_AID_FAILED(0xA3), //增加AID失败
    CMD_PUBLICKEY_FAILED(0xA4), //增加公钥失败
    CMD_SETTRMNLPARAMS_FAILED(0xA5), //设置终端属性失败
    CMD_SENCONDISSUANCE_FAILED(0xA6); //二次授权失败





    /**
     * Unsigned byte value, 0x00 to 0xFF, used as the key in errorCodes and as the input to
     * translateError.
     */
    private int type;

    ErrorCode(int type)
    {
        this.type=type;
    }

    /**
     * Filled in the static block below rather than from the constructor, because enum constants
     * are built before this field is initialised. The map is public and mutable, so puts made
     * elsewhere change what getEnumCode returns.
     */
    public static Map<Integer,ErrorCode> errorCodes=new HashMap<>();

    static{
        ErrorCode[] values = values();
        // All values are distinct, so each constant gets its own entry. A repeated value would
        // leave only the later constant reachable through the map.
        for (ErrorCode value : values) {
            errorCodes.put(value.getErrorCode(),value);
        }
    }
    public int getErrorCode()
    {
        return type;
    }
    /**
     * Reverses getErrorCode for a byte read from the device. Values with no match return UNKNOWN,
     * never null.
     */
    public static  ErrorCode getEnumCode(byte type) {
        int _type=type;
        // Java bytes are signed, so codes 0x80 and up arrive negative, and masking restores the
        // unsigned value. For example, (byte)0xF1 is -15, and -15 & 0xff = 241 = 0xF1, which gives
        // DEVICE_UNCONNECTED. Zero masks to itself.
        if (type<=0)
        {
            _type=type&0xff;
        }
        ErrorCode errorCode = errorCodes.get(_type);
        if (errorCode==null)
        {
            // Covers bytes that have no constant, such as 0x03.
            errorCode=UNKNOWN;
        }
        return errorCode;
    }

    /**
     * Messages for group 0 (0x00 to 0x0F). Only 0x00 and 0x06 have their own text; other values
     * get the unknown-error text with the decimal number appended.
     */
    private static  String oprationerr(int type) {
        switch (type)
        {
            case 0x00:
                return "成功";
            case 0x06:
                return "用户取消";
            default:
                return "未知错误("+type+")";
        }
    }

    private static  String AudioErr(int type) {
        switch (type)
        {
            case 0x16:
                return "Audio初始化错误";
            case 0x17:
                return "超时错误";
            case 0x18:
                return "发送数据错误（ack无返回）";
            case 0x19:
                return "接受数据超时";
            default:
                return "未知错误("+type+")";
        }
    }

    private static  String pinerr(int type) {
        switch (type)
        {
            case 0x20:
                return "密码加密失败";
            case 0x22:
                return "输密码超时";
            default:
                return "未知错误("+type+")";
        }
    }

    /**
     * Group 4 (0x40 to 0x4F) covers key, MAC and device-authentication codes. For example, 0x49 =
     * 73 returns the message in its case, and 0x4F falls to the default.
     */
    private static  String keyerr(int type) {
        switch (type)
        {
            case 0x40:
                return "读取设备信息失败";
            case 0x41:
                return "MAC计算错误";
            case 0x42:
                return "check value check错误";
            case 0x43:
                return "密钥索引错误 ";
            case 0x44:
                return "设备认证失败";
            case 0x45:
                return "外部认证失败";
            case 0x46:
                return "TR31块错误";
            case 0x47:
                return "公钥灌装失败";
            case 0x48:
                return "生成密钥对失败";
            case 0x49:
                return "密钥重复相同";
            case 0x4a:
                return "密钥不存在";
            default:
                return "未知错误("+type+")";
        }
    }

    private static  String trackerr(int type) {
        switch (type)
        {
            case 0x90:
                return "track加密失败";
            case 0x92:
                return "刷卡超时";
            case 0x93:
                return "读取track数据异常";
            default:
                return "未知错误("+type+")";
        }
    }

    /**
     * Group 6 (0x60 to 0x6F) covers command-level codes 0x60, 0x62 and 0x65.
     */
    private static  String baowenerr(int type) {
        switch (type)
        {
            case 0x60:
                return "指令不存在";
            case 0x62:
                return "指令数据长度不对";
            case 0x65:
                return "循环校验失败";
            default:
                return "未知错误("+type+")";
        }
    }

    /**
     * Group 15 (0xF0 to 0xFF). Its default returns the unknown text without the number, so UNKNOWN
     * (0xFF) shows no code.
     */
    private static  String DeviceErr(int type) {
        switch (type)
        {

            case 0xf1:
                return "设备未连接";
            default:
                return "未知错误";
        }
    }

    /**
     * pboc错误码
     * @param errcode
     * @return
     */
    private static String getPBOCDescription(int errcode) {
        switch (errcode) {

            case 0xA1: //IC卡不允许降级操作
                return "IC卡不允许降级操作！";

            case 0xA2: //交易失败
                return "pboc交易失败!";

            case 0xA3: //增加AID失败
                return "增加AID失败";

            case 0xA4: //增加公钥失败
                return "增加公钥失败";

            case 0xA5: //设置终端属性失败
                return "设置终端属性失败";
            case 0xA6: //二次授权失败
                return "二次授权失败";

            default:
                return "未知错误(" + errcode + ")";
        }
    }


    /**
     * 将返回值转换为对应的错误信息
     * @param errorCode
     * @return
     */
    public static String translateError(ErrorCode errorCode)
    {
        int errcode=errorCode.getErrorCode();
        // errcode / 16 is the high hex digit. For example, 0x43 = 67 and 67 / 16 = 4, which
        // selects keyerr. Case order does not matter, since each group appears once.
        switch (errcode/16)
        {
            case 0:
                return oprationerr(errcode);
            case 1:
                return AudioErr(errcode);
            case 2:
                return pinerr(errcode);
            case 4:
                return keyerr(errcode);
            case 9:
                return trackerr(errcode);
            case 6:
                return baowenerr(errcode);
            case 10:
                return getPBOCDescription(errcode);
            case 15:
                return DeviceErr(errcode);

            // Groups without a helper land here. For example, INPUT_INVALID is 0xE1 = 225, which
            // is group 14, so it returns the unknown text with 225.
            default:
                return "未知错误("+errcode+")";
        }
    }

}
