package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * A merchant (customer) of the login phone; checked marks the one picked in the list.
 */
public class CustomBean implements Serializable {
    private String customerNo;
    private String fullName;
    private String isPerson;
    /**
     * Starts false; only setChecked changes it.
     */
    private boolean checked;

    public String getCustomerNo() {
        return customerNo;
    }

    public String getFullName() {
        return fullName;
    }

    public String getIsPerson() {
        return isPerson;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
