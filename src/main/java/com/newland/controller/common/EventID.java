/*
 * Integer outcome codes for controller results, numbered separately from the byte values in
 * ErrorCode (cancel is 2 here but 0x06 there). Values 0 to 8 are general outcomes. Larger values
 * group by thousands: 1000s for Bluetooth, 2000s for keys and MAC, 3000s for card reading, 4000s
 * for PBOC and EMV parameters, and 9000s for user data and firmware.
 */
package com.newland.controller.common;

public class EventID {

    /**
     * Declared out of numeric order (7 and 8 come before 4). Every value in the class is distinct,
     * so a new code must not reuse one.
     */
    public static final int CMD_SUCCESS = 0;
    public static final int CMD_TIMEOUT = 1;
    public static final int CMD_CANCEL = 2;
    public static final int CMD_FAILED = 3;
    public static final int CMD_INIT_FAILED = 7;
    public static final int CMD_POS_FAILED = 8;
    public static final int CMD_UNKNOW_DEVICE = 4;
    public static final int CMD_UNKNOW_TAG = 5;
    public static final int CMD_UNKNOWINDEX = 6;
    /**
     * 蓝牙连接错误
     */
    public static final int CMD_BULETOOTHCONNECTFAILED = 1001;
    /**
     * 蓝牙打开错误
     */
    public static final int CMD_OPENBLUETOOTH_FAILED = 1002;

    /**
     * 主密钥不存在
     */
    public static final int CMD_MAINKEYNOTEXIST = 2001;

    /**
     * 主密钥校验错误
     */
    public static final int CMD_KCVVALUEFAILED = 2002;

    /**
     * mac计算错误
     */
    public static final int CMD_MAC_FAILED = 2003;

    /**
     * 获取磁道数据错误
     */
    public static final int CMD_GET_TRACKTEXT_FAILED = 3001;

    /**
     * 不支持的模块
     */
    public static final int CMD_NOSUPPORT_MODULE = 3002;

    /**
     * 读卡错误
     */
    public static final int CMD_READCARD_FAILED = 3003;

    /**
     * pboc流程错误
     */
    public static final int CMD_PBOC_FAILED = 4002;

    /**
     * 增加AID错误
     */
    public static final int CMD_ADDAID_FAILED = 4003;

    /**
     * 增加公钥错误
     */
    public static final int CMD_ADDPUBLICKEY_FAILED = 4004;

    /**
     * 删除公钥错误
     */
    public static final int CMD_DELETEPUBLICKEY_FAILED = 4005;

    /**
     * 空列表
     */
    public static final int CMD_LISTNULL = 4006;

    /**
     * 未插卡
     */
    public static final int CMD_NOCARD = 4007;

    /**
     * 错误步骤
     */
    public static final int CMD_WRONG_STEP = 4008;


    /**
     * 用户数据错误
     */
    public static final int CMD_USRDATA_FAILED = 9001;
    /**
     * Firmware update failure, which shares the 9000 range with the user-data code.
     */
    public static final int CMD_UPDATEFIRMWARE_FAILED = 9002;
}
