package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * A bank branch: its name, CNAPS number and clearing number.
 */
public class BankName implements Serializable {
    private String bankName;
    private String cnapsNo;
    private String clearNo;

    public String getBankName() {
        return bankName;
    }

    public String getCnapsNo() {
        return cnapsNo;
    }

    public String getClearNo() {
        return clearNo;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setCnapsNo(String cnapsNo) {
        this.cnapsNo = cnapsNo;
    }

    public void setClearNo(String clearNo) {
        this.clearNo = clearNo;
    }
}
