/*
 * Callback that receives the integer error code once a PBOC transaction has been ended.
 */
package com.newland.controller.Listener;

public interface EndPBOCListener {

    /**
     * 结束pboc交易的command回调,处于能使用pos的各种交易的状态
     *
     * @param errCode
     */
    void result(int errCode);
}
