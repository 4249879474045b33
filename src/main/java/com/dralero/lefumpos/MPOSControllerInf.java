/*
 * The operations that a card reader controller offers to the app. Most take an
 * MPOSControllerCallback and return nothing, with the answer arriving later through that callback.
 * A few return their value directly instead: getPsam, getMchntCD, getTermID, getState,
 * getCMPOSState and query_e_cash. Discovery and connection go through BluetoothController's search
 * and state listeners rather than through the callback.
 */
package com.dralero.lefumpos;

import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.xysmpos.MPOSControllerCallback;

import java.io.InputStream;

/**
 * The reader operations of MPOSController; results come back through MPOSControllerCallback on
 * the thread that loaded MPOSController.
 */
public interface MPOSControllerInf {
    /**
     * This enum is a separate type from the CMPOSControllerState in
     * com.dralero.yundampos.MPOSControllerInf, even though both have the same three constants, so
     * a value of one cannot be assigned to the other.
     */
    public static enum CMPOSControllerState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING
    };

    /**
     * Returns the controller's state as this enum, whereas getState below gives the state as an
     * int.
     */
    public CMPOSControllerState getCMPOSState();
    public void getMPOSVerion(MPOSControllerCallback callback);
    public void disperseTMK(int mkeyIdx, byte[] mkey, MPOSControllerCallback callback);
    public void startSwipe(int rmode, int hinflag, int tmo, int promflag, String tradeType, String amt, MPOSControllerCallback listener);
    public void startInputPIN(int maxLen, int minLen, int tmkId, int tmo, String fmtPan, String transTp, String amt, String showPan, MPOSControllerCallback callback);
    public void getTime(MPOSControllerCallback callback);
    public void setTime(byte[] time, MPOSControllerCallback callback);
    public void reset(MPOSControllerCallback callback);
    public void updateCA(int flag, byte[] ca, MPOSControllerCallback callback);
    public void updateAID(int flag, byte[] aid, MPOSControllerCallback callback);
    public void startPBOC(byte[] tlvData, MPOSControllerCallback callback);
    public void secondPBOC(byte[] authRespond, byte[] tlvData, MPOSControllerCallback callback);
    public void endPBOC(int flag, MPOSControllerCallback callback);
    /**
     * Answers synchronously and may throw MPOSException as well as a general Exception, so callers
     * must catch both, or catch Exception, which covers both.
     */
    public String getPsam() throws Exception, MPOSException;
    public String getMchntCD() throws Exception;
    public String getTermID() throws Exception;
    public void setUserDefinedDataOne(String Data, MPOSControllerCallback callback);
    public void getUserDefinedDataOne(MPOSControllerCallback callback);
    public void setUserDefinedDataTwo(String Data, MPOSControllerCallback callback);
    public void getUserDefinedDataTwo(MPOSControllerCallback callback);
    public void disperseWKey(int tmkId, byte[] tdk, byte[] mak, byte[] pik, MPOSControllerCallback callback);
    public void calMac(int keyIdx, byte[] data, MPOSControllerCallback callback);
    public void terminalShow(int secondOffset, String secondData, int thirdOffset, String thirdData, int fourOffset, String fourData, int tmo, MPOSControllerCallback callback);
    public void updateApp(InputStream in, MPOSControllerCallback callback);
    public void checkKey(int index, MPOSControllerCallback callback);
    /**
     * Results come through BluetoothSearchListener; stopDiscovery ends the search.
     */
    public void discovery(int mode, BluetoothController.BluetoothSearchListener listener);
    /**
     * Takes the address of the reader to link to; link changes are reported to
     * BluetoothStateListener.
     */
    public void connect(String macAddress, BluetoothController.BluetoothStateListener listener);
    public void stop();
    public int getState();
    public void stopDiscovery();
    public void closeBluetooth();
    /**
     * Returns the reader's answer as raw bytes with no callback, so the caller waits until it
     * comes back.
     */
    public byte[] query_e_cash(byte circleFlag);
}
