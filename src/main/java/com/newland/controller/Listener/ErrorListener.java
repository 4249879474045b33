/*
 * Callback that takes one ErrorCode constant instead of a raw int code; ErrorCode.getEnumCode
 * produces such constants from device bytes.
 */
package com.newland.controller.Listener;

import com.newland.controller.common.ErrorCode;

public interface ErrorListener {

    /**
     * 调用不成功时,会给出细化错误码
     *
     * @param errorCode
     */
    void onError(ErrorCode errorCode);
}
