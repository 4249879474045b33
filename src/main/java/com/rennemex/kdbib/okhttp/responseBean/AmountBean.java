/*
 * Adds a limit amount to the shared response status fields.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class AmountBean extends BaseResponseBean implements Serializable {
    //额度
    public Double limitAmount;

    /**
     * Boxed, so it is null when unset, and unboxing that null to double throws
     * NullPointerException.
     */
    public Double getLimitAmount() {
        return limitAmount;
    }

    public void setLimitAmount(Double limitAmount) {
        this.limitAmount = limitAmount;
    }

}
