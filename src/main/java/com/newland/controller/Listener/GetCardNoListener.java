package com.newland.controller.Listener;

/**
 * cardNo is meaningful only when errCode indicates success.
 */
public interface GetCardNoListener {

    /**
     * 用户卡号输入/读取的command回调
     *
     * @param cardNo
     * @param errCode
     */
    void result(String cardNo, int errCode);
}
