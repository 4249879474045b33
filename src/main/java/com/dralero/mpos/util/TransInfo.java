/*
 * Serializable holder pairing two byte arrays: a type tag and its payload. Both are set by the
 * constructor or the setters, and the getters return them.
 */
package com.dralero.mpos.util;

import java.io.Serializable;

public class TransInfo implements Serializable {
    /**
     * Kept fixed so that serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    private byte[] infoType;//字节数据域，返回交易信息的类型，其中无卡密码交易只有N2，脱机卡交易会T9和DF79，从脱机卡接触复位开始至上送CDA前的数据
    private byte[] info;

    public byte[] getInfoType() {
        return infoType;
    }

    public void setInfoType(byte[] infoType) {
        this.infoType = infoType;
    }

    public byte[] getInfo() {
        return info;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }

    /**
     * Neither array is copied or null-checked, so a caller that keeps a reference sees any later
     * changes.
     */
    public TransInfo(byte[] infoType, byte[] info) {
        this.infoType = infoType;
        this.info = info;
    }

}
