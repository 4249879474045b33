/*
 * Callback that receives the integer error code when an add-public-key command finishes.
 */
package com.newland.controller.Listener;

public interface AddPubKeyListener {

    /**
     * 增加公钥的command回调,处于能使用pos的各种交易的状态
     *
     * @param errCode
     */
    void result(int errCode);
}
