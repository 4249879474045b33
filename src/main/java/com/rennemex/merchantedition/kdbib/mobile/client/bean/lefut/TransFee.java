/*
 * Serializable fee-rate option that pairs an MCC code and a display name with selected and open
 * flags; the no-argument constructor leaves both strings null and both flags false.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.io.Serializable;

/**
 * 交易都输入费率
 *
 */
public class TransFee implements Serializable {

    private static final long serialVersionUID = 1L;

    public TransFee(String name, String mcc, boolean isSlect) {
        super();
        this.name = name;
        this.mcc = mcc;
        this.isSlect = isSlect;
    }

    public TransFee() {
    }

    public String mcc;//mcc商户行业代码
    public String name;//费率名称
    public boolean isSlect;//是否选中
    public boolean isOpen = false;//费率是否打开
}
