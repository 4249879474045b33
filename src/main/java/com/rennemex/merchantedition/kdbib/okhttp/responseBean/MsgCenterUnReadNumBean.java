/*
 * Response carrying a single content string.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

public class MsgCenterUnReadNumBean extends MsgCenterBaseResponseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String content;

    @Override
    public String toString() {
        // Returns only content, or an empty string when content is null or empty; code and msg are
        // never printed.
        if (!TextUtils.isEmpty(content)) {
            return content;
        }
        return "";
    }
}
