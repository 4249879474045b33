package com.rennemex.merchantedition.kdbib.mobile.client.bean.plug;

import java.io.Serializable;

/**
 * The token that opens the plug-in product pages (parsed by LefuTMsgParser.parseToken; passed to
 * UIPlugProduct as an intent extra).
 */
public class TokenBean implements Serializable {
    /**
     * The fields must stay Serializable types, as String is, for the bean to pass as an intent
     * extra.
     */
    private String token;
    private String code;
    private String customerCode;

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getCustomerCode() { return customerCode; }
    public void setCustomerCode(String customerCode) { this.customerCode = customerCode; }
}
