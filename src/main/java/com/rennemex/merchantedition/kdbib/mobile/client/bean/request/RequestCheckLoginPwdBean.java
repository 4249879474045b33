/*
 * Sends the password as the entire field 4 payload, so setData must be called before
 * generateField4Data, or getBytes throws NullPointerException.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 验证登录密码的Bean
 *
 */
public class RequestCheckLoginPwdBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String pwd;

    @Override
    public byte[] generateField4Data() {
        return pwd.toString().getBytes();
    }

    public void setData(String pwd) {
        this.pwd = pwd;
    }

    @Override
    public String toString() {
        // Puts the raw password and the inherited session keys into the returned text.
        return "RequestCheckLoginPwdBean [pwd=" + pwd + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}
