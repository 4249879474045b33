/*
 * Callback that delivers a PBOCResult, holding card serial number, track-2 equivalent data, expiry
 * date and IC data, plus an error code.
 */
package com.newland.controller.Listener;

import com.newland.controller.common.PBOCResult;

public interface StartPBOCListener {

    /**
     * 开启pboc的command回调
     *
     * @param pbocResult
     * @param errCode
     */
    void result(PBOCResult pbocResult, int errCode);
}
