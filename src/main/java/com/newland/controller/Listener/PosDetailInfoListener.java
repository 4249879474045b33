/*
 * Callback that delivers a POSDetailInfo object together with an integer error code for a
 * device-info request.
 */
package com.newland.controller.Listener;

import com.newland.controller.common.POSDetailInfo;

public interface PosDetailInfoListener {

    /**
     * 获取pos信息的command回调,处于能使用pos的各种交易的状态
     *
     * @param detailInfo
     * @param errCode
     */
    void result(POSDetailInfo detailInfo, int errCode);
}
