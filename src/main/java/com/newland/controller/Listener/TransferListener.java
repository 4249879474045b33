package com.newland.controller.Listener;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.swiper.SwipResult;

/**
 * Adds magnetic-swipe and cancel events to the EMV controller callbacks, so one listener serves
 * both card types.
 */
public interface TransferListener extends EmvControllerListener {

    /**
     * Swipe magnetic card callback
     *
     * @param swipResult
     * @param RC2
     * @param RC3
     * @param errorCode
     * @param msg
     */
    void onSwipMagneticCard(SwipResult swipResult, int RC2, int RC3, int errorCode, String msg);

    /**
     * Cancel swiping
     */
    void onOpenCardreaderCanceled();
}
