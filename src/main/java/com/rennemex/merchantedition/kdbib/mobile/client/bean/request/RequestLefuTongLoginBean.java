/*
 * Builds a login request: setData stores a user name, a password and a merchant number.
 * generateField4Data sends only userName|password, and the merchant number stays on the bean for
 * callers to read through its getter.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import com.rennemex.kdbib.AppConfig2;

/**
 * 登陆请求
 *
 */
public class RequestLefuTongLoginBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    /**
     * 登陆后台的用户名
     */
    private String userName;
    /**
     * 登陆后台的密码
     */
    private String password;
    /**
     * 商户号
     */
    private String customer_num;

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        bf.append(userName).append("|").append(password);

        // Logs the user name each time the payload is built.
        AppConfig2.logInfo("SBBBBBBBB--" + userName);

        return bf.toString().getBytes();
    }

    public void setData(String userName, String password, String customer_num) {
        this.userName = userName;
        this.password = password;
        this.customer_num = customer_num;
    }

    @Override
    public String toString() {
        // Masks the password, loginKey and macKey as ***, unlike the toString of the other request
        // beans.
        return "RequestLefuTongLoginBean [userName=" + userName + ", password=***, customer_num=" + customer_num + " field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=***, macKey=***]";
    }

    public String getCustomer_num() {
        return customer_num;
    }

    public void setCustomer_num(String customer_num) {
        this.customer_num = customer_num;
    }
}
