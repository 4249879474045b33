/*
 * Holds the two byte-array results of starting an EMV transaction, IC card data and password data,
 * storing and returning the same arrays the caller passes.
 */
package com.dornenex.pos;

/**
 * 启动PBOC的结果
 * */
public class StartPBOCResult {

    /**
     * IC卡数据
     */
    private byte[] iCCardData;

    /**
     * 密码数据
     */
    private byte[] pwdData;

    public byte[] getPwdData() {
        return pwdData;
    }

    public byte[] getiCCardData() {
        return iCCardData;
    }

    public void setPwdData(byte[] pwdData) {
        this.pwdData = pwdData;
    }

    public void setiCCardData(byte[] iCCardData) {
        this.iCCardData = iCCardData;
    }

}
