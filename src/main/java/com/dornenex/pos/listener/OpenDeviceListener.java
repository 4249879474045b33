package com.dornenex.pos.listener;

/**
 * 打开设备监听器
 */
public interface OpenDeviceListener {

    /**
     * 设备打开成功
     */
    public void openSucc();

    /**
     * 设备打开失败
     *
     * @param errorCode 错误代码
     * @param message   错误信息
     */
    public void onError(int errorCode, String message);

}
