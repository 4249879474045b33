/*
 * Callback that receives the integer error code for a plaintext working-key dispersal.
 */
package com.newland.controller.Listener;

public interface DisperseWKeyListener {

    /**
     * 明文分散工作密钥的command回调,处于能使用pos的各种交易的状态
     *
     * @param errCode
     */
    void result(int errCode);
}
