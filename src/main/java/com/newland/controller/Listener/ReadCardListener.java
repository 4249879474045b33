package com.newland.controller.Listener;

/**
 * The three track strings come from a magnetic swipe; status describes the swipe itself.
 */
public interface ReadCardListener {

    /**
     * 刷卡的command回调
     *
     * @param track1
     * @param track2
     * @param track3
     * @param status
     * @param errCode
     */
    void result(String track1, String track2, String track3, int status,int errCode);
}
