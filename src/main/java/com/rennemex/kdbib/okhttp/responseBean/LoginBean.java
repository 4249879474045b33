/*
 * Holds the result of a login call: a result code and message, a set of short-named values, user
 * and customer names, a registration marker and a local checked flag, all printed by toString.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class LoginBean implements Serializable {
    public String resultCode;       //  返回码
    public String resultMsg;        //  返回信息
    public String oc;
    public String ot;
    public String cn;
    public String mk;
    public String pk;
    public String ct;
    public String isPerson;
    public String shno;
    public String mcc;
    public String userName;
    public String customerName;     //  客户名称
    public String isRegister;       // 是否注册
    public String lk;

    /**
     * The only non-string field; it defaults to false and toString prints it unquoted, e.g.
     * checked=false, while every other value is quoted.
     */
    public boolean checked = false;
    public String ca;

    @Override
    public String toString() {
        // Prints every field including the short-named ones, so any log of this string carries all
        // of them verbatim.
        return "LoginBean{" +
                "resultCode='" + resultCode + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", oc='" + oc + '\'' +
                ", ot='" + ot + '\'' +
                ", cn='" + cn + '\'' +
                ", mk='" + mk + '\'' +
                ", pk='" + pk + '\'' +
                ", ct='" + ct + '\'' +
                ", isPerson='" + isPerson + '\'' +
                ", shno='" + shno + '\'' +
                ", mcc='" + mcc + '\'' +
                ", userName='" + userName + '\'' +
                ", customerName='" + customerName + '\'' +
                ", isRegister='" + isRegister + '\'' +
                ", lk='" + lk + '\'' +
                ", checked=" + checked +
                ", ca='" + ca + '\'' +
                '}';
    }
}
