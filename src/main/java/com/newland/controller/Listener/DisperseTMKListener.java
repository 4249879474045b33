/*
 * Callback that receives the integer error code for a plaintext master-key load.
 */
package com.newland.controller.Listener;

public interface DisperseTMKListener {

    /**
     * 明文下载主密钥的command回调,处于能使用pos的各种交易的状态
     *
     * @param errCode
     */
    void result(int errCode);
}
