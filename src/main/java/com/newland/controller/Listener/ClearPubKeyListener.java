/*
 * Callback that receives the integer error code when a clear-public-key command finishes.
 */
package com.newland.controller.Listener;

public interface ClearPubKeyListener {

    /**
     * 清除公钥command回调,处于能使用pos的各种交易的状态
     *
     * @param errCode
     */
    void result(int errCode);
}
