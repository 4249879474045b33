/*
 * Callback that receives the integer error code after user data is stored on the POS.
 */
package com.newland.controller.Listener;

public interface SaveUserDataListener {

    /**
     * 保存用户数据的command回调,处于能使用pos的各种交易的状态
     *
     * @param errCode
     */
    void result(int errCode);
}
