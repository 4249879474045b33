/*
 * Serializable limit snapshot with private fields behind accessors: name, current limit,
 * basic-info status and message, card authentication status and a tip text. No setter checks or
 * converts its input, and each getter returns the stored value as is.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class MyLimitNewBean implements Serializable {
    private String userName;                 // 姓名
    private String currentLimit;             // 当前额度
    private String customerInfoCheckStatus;  // 基本信息填写  提交状态
    private String customerInfoCheckMsg;     // 基本信息填写  信息说明
    private String creditCardAuthStatus;     // 添加信用卡 状态

    public String getCreditTipContent() {
        return creditTipContent;
    }

    public void setCreditTipContent(String creditTipContent) {
        this.creditTipContent = creditTipContent;
    }

    /**
     * Declared after its accessors, which Java allows; it starts null like the other fields.
     */
    private String creditTipContent;     // 信用卡提示内容

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCurrentLimit() {
        return currentLimit;
    }

    public void setCurrentLimit(String currentLimit) {
        this.currentLimit = currentLimit;
    }

    public String getCustomerInfoCheckStatus() {
        return customerInfoCheckStatus;
    }

    public void setCustomerInfoCheckStatus(String customerInfoCheckStatus) {
        this.customerInfoCheckStatus = customerInfoCheckStatus;
    }

    public String getCustomerInfoCheckMsg() {
        return customerInfoCheckMsg;
    }

    public void setCustomerInfoCheckMsg(String customerInfoCheckMsg) {
        this.customerInfoCheckMsg = customerInfoCheckMsg;
    }

    public String getCreditCardAuthStatus() {
        return creditCardAuthStatus;
    }

    /**
     * Only this setter returns the bean; the others return void, so setCreditCardAuthStatus can be
     * followed by another call, but a void setter ends any chain.
     */
    public MyLimitNewBean setCreditCardAuthStatus(String creditCardAuthStatus) {
        this.creditCardAuthStatus = creditCardAuthStatus;
        return this;
    }

    @Override
    public String toString() {
        // Prints five fields; creditTipContent does not appear, so a log of this bean will not
        // show the tip text.
        return "MyLimitNewBean{" +
                "userName='" + userName + '\'' +
                ", currentLimit='" + currentLimit + '\'' +
                ", customerInfoCheckStatus='" + customerInfoCheckStatus + '\'' +
                ", customerInfoCheckMsg='" + customerInfoCheckMsg + '\'' +
                ", creditCardAuthStatus='" + creditCardAuthStatus + '\'' +
                '}';
    }
}
