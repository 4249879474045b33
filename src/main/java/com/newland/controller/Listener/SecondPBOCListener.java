package com.newland.controller.Listener;

/**
 * pbocResult holds the raw bytes returned by second authorization.
 */
public interface SecondPBOCListener {

    /**
     * 二次授权的command回调
     *
     * @param pbocResult
     * @param errCode
     */
    void result(byte[] pbocResult, int errCode);
}
