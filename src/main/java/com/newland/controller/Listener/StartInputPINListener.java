package com.newland.controller.Listener;

/**
 * pinBlock holds the encrypted PIN block, valid only when errCode indicates success.
 */
public interface StartInputPINListener {

    /**
     * 输入pin的command回调
     *
     * @param pinBlock
     * @param errCode
     */
    void result(String pinBlock, int errCode);
}
