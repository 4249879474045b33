/*
 * One request to change the settlement card: submit date, status, and the old and new account
 * name, account number and bank name. Fields are private strings behind plain getters and setters
 * that keep values as given.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class ChangeSettleCardRecordBean {
    private String createDate;//提交日期
    private String status;//状态
    private String bankAccountNameOld;//原银行账户名
    private String bankAccountNoOld;//原银行账号
    private String bankNameOld;//原银行名称
    private String bankAccountNameNew;//新银行账户名
    private String bankAccountNoNew;//新银行账号
    private String bankNameNew;//新银行名称

    /**
     * createDate is kept as text; no parsing into a date happens here.
     */
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * status is a raw string; this class defines no allowed values.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Old and new values sit in parallel fields with matching names, so comparing one attribute
     * means reading its Old and New getters.
     */
    public String getBankAccountNameOld() {
        return bankAccountNameOld;
    }

    public void setBankAccountNameOld(String bankAccountNameOld) {
        this.bankAccountNameOld = bankAccountNameOld;
    }

    public String getBankAccountNoOld() {
        return bankAccountNoOld;
    }

    public void setBankAccountNoOld(String bankAccountNoOld) {
        this.bankAccountNoOld = bankAccountNoOld;
    }

    public String getBankNameOld() {
        return bankNameOld;
    }

    public void setBankNameOld(String bankNameOld) {
        this.bankNameOld = bankNameOld;
    }

    public String getBankAccountNameNew() {
        return bankAccountNameNew;
    }

    public void setBankAccountNameNew(String bankAccountNameNew) {
        this.bankAccountNameNew = bankAccountNameNew;
    }

    public String getBankAccountNoNew() {
        return bankAccountNoNew;
    }

    public void setBankAccountNoNew(String bankAccountNoNew) {
        this.bankAccountNoNew = bankAccountNoNew;
    }

    public String getBankNameNew() {
        return bankNameNew;
    }

    public void setBankNameNew(String bankNameNew) {
        this.bankNameNew = bankNameNew;
    }
}
