/*
 * Receives controller events: errors by code, timeouts, waiting and scanning states, refreshed
 * lists of DcBleDevice entries, card detection and insert prompts, connection changes, and card,
 * device, battery and user data, each delivered as a string-keyed map.
 */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

public interface DCSwiperControllerListener {

    void onError(int errorCode);

    void onTimeout();

    void onWaitingForDevice();

    void onDeviceScanning();

    void onDeviceScanStopped();

    void onDeviceListRefresh(List<DcBleDevice> mDevices);

    void onWaitingForCardSwipe();

    void onDetectedCard();

    void onNeedInsertICCard();

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onDeviceConnectedFailed();


    void onReturnCardInfo(Map<String, String> cardInfo);

    void onReturnDeviceInfo(Map<String, String> deviceInfo);

    void onReturnElectricity(Map<String, String> electricityInfo);

    void onReturnUserData(Map<String, String> userDataInfo);

}
