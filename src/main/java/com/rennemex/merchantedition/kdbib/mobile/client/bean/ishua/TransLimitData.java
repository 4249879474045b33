/*
 * Holds a response code, message, user name, current limit and credit card auth status, all as
 * Strings; it is Serializable with no declared serialVersionUID, so Java derives one from the
 * class shape.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class TransLimitData implements Serializable {
    public String code;
    public String msg;
    public String userName;
    public String currentLimit;
    public String creditCardAuthStatus;

    @Override
    public String toString() {
        return "TransLimitData{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", userName='" + userName + '\'' +
                ", currentLimit='" + currentLimit + '\'' +
                ", creditCardAuthStatus='" + creditCardAuthStatus + '\'' +
                '}';
    }
}
