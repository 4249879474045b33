/*
 * Declares what a Bluetooth card-reader SDK wrapper must provide (device search, opening,
 * connecting, initialising and closing the reader) plus one shared helper that pads a hex key
 * string before turning it into bytes.
 */
package com.rennemex.kdbib.mobile.base.machine;

import android.support.annotation.MainThread;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;

/**
 *
 * 蓝牙Sdk功能接口
 */
public abstract class BaseBlueTools {

    /**
     * Keeps the first 16 characters, inserts sixteen '0' characters, then appends the rest, so a
     * 32-character key becomes 48 characters; input shorter than 16 throws
     * StringIndexOutOfBoundsException, and null throws at the length log.
     */
    protected final byte[] keyProcess(String init_key) {
        AppConfig2.logInfo("rawKey before, length:" + init_key.length());
        // 在前16位后插入16个0
        String desKey = init_key.substring(0, 16) + "0000000000000000"
                + init_key.substring(16, init_key.length());
        AppConfig2.logInfo("rawKey after, length:" + desKey.length());
        return Tools.hexString2ByteArray(desKey);
    }


    /**
     * 开始搜索蓝牙设备
     */

    @MainThread
    public abstract void startSearchBlueTooth(String currentActivity);

    /**
     * 停止搜索蓝牙设备
     */

    @MainThread
    public abstract void stopSearchBlueTooth(String currentActivity);


    /**
     * 打开刷卡设备
     */

    @MainThread
    public abstract void startOpenDev(DevizeInfo devizeInfo);

    /**
     * 关闭刷卡设备
     */

    @MainThread
    public abstract void closeDev();


    public abstract void connect(boolean isOnline, int timeOut);

    /**
     * 初始化刷卡设备（更新参数、主密钥、签到）
     */
    public abstract void startInit();
}
