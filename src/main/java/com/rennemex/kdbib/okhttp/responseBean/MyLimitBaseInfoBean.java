/*
 * Holds four limits as doubles, single and accumulated, before and after authentication. Its
 * setters return the bean so calls can be chained.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class MyLimitBaseInfoBean {
    /**
     * Unset limits read as 0.0, since double fields default to zero.
     */
    private double singleLimitInit;         // 单笔限额   认证前
    private double accumulatedLimitInit;    // 累积限额   认证前
    private double singleLimitAfterAuth;         // 单笔限额   认证后
    private double accumulatedLimitAfterAuth;    // 累积限额   认证后

    public double getSingleLimitInit() {
        return singleLimitInit;
    }

    /**
     * Returns this, e.g. new
     * MyLimitBaseInfoBean().setSingleLimitInit(500).setAccumulatedLimitInit(2000) leaves
     * singleLimitInit 500.0, accumulatedLimitInit 2000.0 and both after-auth limits at 0.0.
     */
    public MyLimitBaseInfoBean setSingleLimitInit(double singleLimitInit) {
        this.singleLimitInit = singleLimitInit;
        return this;
    }

    public double getAccumulatedLimitInit() {
        return accumulatedLimitInit;
    }

    public MyLimitBaseInfoBean setAccumulatedLimitInit(double accumulatedLimitInit) {
        this.accumulatedLimitInit = accumulatedLimitInit;
        return this;
    }

    public double getSingleLimitAfterAuth() {
        return singleLimitAfterAuth;
    }

    public MyLimitBaseInfoBean setSingleLimitAfterAuth(double singleLimitAfterAuth) {
        this.singleLimitAfterAuth = singleLimitAfterAuth;
        return this;
    }

    public double getAccumulatedLimitAfterAuth() {
        return accumulatedLimitAfterAuth;
    }

    public MyLimitBaseInfoBean setAccumulatedLimitAfterAuth(double accumulatedLimitAfterAuth) {
        this.accumulatedLimitAfterAuth = accumulatedLimitAfterAuth;
        return this;
    }
}
