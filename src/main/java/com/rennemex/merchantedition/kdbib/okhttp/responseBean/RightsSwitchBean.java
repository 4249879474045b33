package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

/**
 * Answer of posCustAutenticateSwitch: its code ("0000" when it holds) and the switch ("ON" or "OFF") as object.
 */
public class RightsSwitchBean {
    /**
     * Filled by Gson from the fields named code and object.
     */
    public String code;
    private String object;

    public String getObject() {
        return object;
    }
}
