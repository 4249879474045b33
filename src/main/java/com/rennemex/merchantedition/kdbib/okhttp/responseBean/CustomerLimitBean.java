/*
 * Serializable holder for a user name, a current limit and three authorization statuses, read and
 * written through getters and setters. Unlike most beans here it does not extend BaseResponseBean,
 * so it carries no success or error fields.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class CustomerLimitBean implements Serializable {
    private String userName;
    /**
     * The limit is a string, so callers must parse it before doing arithmetic.
     */
    private String currentLimit;
    /**
     * Each status is a free-form string; no set of allowed values is enforced here.
     */
    private String creditCardCTAuthStatus;
    private String creditCardICAuthStatus;
    private String faceRecAuthStatus;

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

    public String getCreditCardCTAuthStatus() {
        return creditCardCTAuthStatus;
    }

    public void setCreditCardCTAuthStatus(String creditCardCTAuthStatus) {
        this.creditCardCTAuthStatus = creditCardCTAuthStatus;
    }

    public String getCreditCardICAuthStatus() {
        return creditCardICAuthStatus;
    }

    public void setCreditCardICAuthStatus(String creditCardICAuthStatus) {
        this.creditCardICAuthStatus = creditCardICAuthStatus;
    }

    public String getFaceRecAuthStatus() {
        return faceRecAuthStatus;
    }

    public void setFaceRecAuthStatus(String faceRecAuthStatus) {
        this.faceRecAuthStatus = faceRecAuthStatus;
    }


}
