package com.dralero.constant;

/**
 * 
 * <p/>
 * 具体错误码参照终端指令 应答码
 */
public class CMDErrorCode {

    /**
     * 错误码:主密钥不存在
     */
    public static final byte CMD_ERROR_CODE_MASTER_KEY_NO_EXIST = 0X01;

    /**
     * 错误码:工作密钥不存在
     */
    public static final byte CMD_ERROR_CODE_WK_NO_EXIST = 0x02;

    /**
     * 错误码:CK不正确
     */
    public static final byte CMD_ERROR_CODE_CK_WRONG = 0X03;

    /**
     * 错误码:非法的参数字段类型
     */
    public static final byte CMD_ERROR_CODE_ILLEGAL_PARAMETER_TYPE = 0X04;

    /**
     * 错误码:非法的数据
     */
    public static final byte CMD_ERROR_CODE_ILLEGAL_DATA = 0X05;

    /**
     * 错误码:终端异常
     */
    public static final byte CMD_ERROR_CODE_TERMINAL_ANOMALY = 0X06;

    /**
     * 错误码:表不存在
     */
    public static final byte CMD_ERROR_CODE_TABLE_NO_EXIST = 0X07;

    /**
     * 错误码:终端未安装打印部件
     */
    public static final byte CMD_ERROR_CODE_WITHOUT_PRINT = 0x08;

    /**
     * 错误码:收到非法指令
     */
    public static final byte CMD_ERROR_CODE_INVALID_CMD = 9;
}
