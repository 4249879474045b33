package com.dralero.constant;

/**
 * 
 * 
 * 终端具体 交易操作码的封装
 */
public class TradeCode {

    /**
     * 消费
     */
    public static final byte[] CODE_PURCHASE = new byte[]{(byte) 0x00,
            (byte) 0x01};
    /**
     * 消费撤销
     */
    public static final byte[] CODE_PURCHASE_CANCELLATION = new byte[]{(byte) 0x00,
            (byte) 0x02};
    /**
     * 结算
     */
    public static final byte[] CODE_SELLTER = new byte[]{(byte) 0x00,
            (byte) 0x27};

    /**
     * 退货
     */
    public static final byte[] CODE_REFUND = new byte[]{(byte) 0x00,
            (byte) 0x03};

    /**
     * 余额查询
     */
    public static final byte[] CODE_BALANCE = new byte[]{(byte) 0x00,
            (byte) 0x00};

    /**
     * 签到
     */
    public static final byte[] CODE_SIGN_IN = new byte[]{(byte) 0x00,
            (byte) 0x25};

    /**
     * 签退
     */
    public static final byte[] CODE_SIGN_OUT = new byte[]{(byte) 0x00,
            (byte) 0x26};

    /**
     * 冲正
     */
    public static final byte[] CODE_REVERSE = new byte[]{(byte) 0x00,
            (byte) 0x29};

}
