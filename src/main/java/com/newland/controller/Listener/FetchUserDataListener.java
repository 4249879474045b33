package com.newland.controller.Listener;

/**
 * userData is meaningful only when errCode indicates success.
 */
public interface FetchUserDataListener {

    /**
     * 获取pos用户数据的command回调,处于能使用pos的各种交易的状态
     *
     * @param userData
     * @param errCode
     */
    void result(String userData, int errCode);
}
