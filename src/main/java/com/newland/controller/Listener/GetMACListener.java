package com.newland.controller.Listener;

/**
 * localMac holds the MAC computed by the device for the input data.
 */
public interface GetMACListener {

    /**
     * 获取MAC的command回调,处于能使用pos的各种交易的状态
     *
     * @param localMac
     * @param errCode
     */
    void result(String localMac, int errCode);
}
