/*
 * Holds a delivery-detail answer: a success value and a message as strings, plus a nested DataBean
 * with the order's status, contact, address and courier details. Both classes have only getters
 * and are Serializable, so they are filled from outside rather than by code here.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * Answer of the express (delivery) detail request of a POS order.
 */
public class ExpressDetailBean implements Serializable {
    /**
     * success is text, not a boolean, so callers compare its string value.
     */
    private String success;
    private String msg;
    /**
     * Fields that are never filled stay null, so this nested object can be absent and should be
     * checked before its getters are used.
     */
    private DataBean customerPosSale;

    public String getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getCustomerPosSale() {
        return customerPosSale;
    }

    /**
     * The order's delivery: status DISPATCHING (sent, not received) or DELIVERED.
     */
    public static class DataBean implements Serializable {
        private String status;
        private String linkMan;
        private String phoneNo;
        private String address;
        private String expressType;
        private String expressNo;

        public String getStatus() {
            return status;
        }

        public String getLinkMan() {
            return linkMan;
        }

        public String getPhoneNo() {
            return phoneNo;
        }

        public String getAddress() {
            return address;
        }

        public String getExpressType() {
            return expressType;
        }

        public String getExpressNo() {
            return expressNo;
        }
    }
}
