/*
 * Callback that receives the integer error code when an add-AID command completes.
 */
package com.newland.controller.Listener;

public interface AddAIDListener {

    /**
     * 增加AID的command回调,处于能使用pos的各种交易的状态
     *
     * @param errCode
     */
    void result(int errCode);
}
