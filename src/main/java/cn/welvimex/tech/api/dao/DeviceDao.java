/*
 * Declares the operations offered by a payment terminal: upgrade-file handling, raw data reads and
 * writes, serial number, card swipe, PIN, key injection, MAC calculation, configuration and device
 * state. Except for isFileSigned and the initializeUpgradeFile and getLocalKernelVersion
 * overloads, every method returns void and delivers its result through a callback interface nested
 * in EventListener. Most of those callbacks also have a timeout method, so a caller should handle
 * both the result and the timeout case.
 */
package cn.welvimex.tech.api.dao;

import java.io.InputStream;

public interface DeviceDao {
    /**
     * These values overlap: FACTORY_KEY and MASTER_KEY are both 1, and MAC_KEY and TD_KEY are both
     * 3. A number alone therefore does not say which of these constants was meant.
     */
    int FACTORY_KEY = 1;
    int MAC_KEY = 3;
    int MASTER_KEY = 1;
    int PIN_KEY = 2;
    int TD_KEY = 3;

    /**
     * Answers through its return value instead of a listener, as do the initializeUpgradeFile and
     * getLocalKernelVersion overloads.
     */
    boolean isFileSigned(InputStream is);

    /**
     * Two overloads cover the same step: one takes the upgrade data by file name, the other as a
     * stream.
     */
    boolean initializeUpgradeFile(String fileName);

    boolean initializeUpgradeFile(InputStream is);

    String getLocalKernelVersion(String fileName);

    void getVersionListener(EventListener.VersionListener versionListener);

    String getLocalKernelVersion();

    /**
     * Progress, the final outcome and failures come back through the UpgradeListener methods.
     * Failures use that interface's negative codes, from UPGRADE_FAILURE (-1) to FILE_NOT_FOUND
     * (-4).
     */
    void requestUpgrade(EventListener.UpgradeListener upgradeListener);

    void readDataFromTerminal(int timeout, int offset,EventListener.ReadDataListener readDataListener);

    void writeDataToTerminal(int offset,String data,EventListener.WriteDataListener writeDataListener);

    void getSnListener(EventListener.SnListener snListener);

    void injectSNListener(String sn,EventListener.InjectSNListener injectSNListener);

    /**
     * The outcome reaches SwiperCardListener.swipeCard as one of that interface's codes: 0 for
     * success, or a value from -1 to -5. A timeout reaches isTimeout instead.
     */
    void reqSwipeCardListener(String amount,String order,String time,int mode,int swipeCardMode,EventListener.SwiperCardListener swiperCardListenerx);

    void getTrackDataListener(EventListener.TrackDataListener trackData);

    void getPINBlock(EventListener.PINListener pinListener);

    void getCardNOListener(EventListener.CardNOListener cardNOListener);

    void resetDeviceListener(EventListener.ResetDeviceListener resetDeviceListener);

    void queryActiveStateListener(EventListener.ActiveStateListener activeStateListener);

    void queryOrderIdListener(EventListener.OrderIdListener act);

    void queryOrderAmountListener(EventListener.OrderAmountListener time);

    /**
     * 获取密码长度
     * @param pinLen
     */
    void getPinLength(EventListener.GetPinLenListener pinLen);

    void resetMagHeadListener(EventListener.MagHeadListener magHeadListener);

    void getHeadSetStateListener(EventListener.HeadSetStateListener headSetStateListener);

    void getLibVersionListener(EventListener.LibVersionListener libVersionListener);

    /**
     * @param factoryKeyIndex factoryKey索引
     * @param masterKeyData  随机主密钥(data)
     * @param masterKeyListener 主密钥注入
     */
    void injectEncryptMasterKey(int factoryKeyIndex, String masterKeyData,EventListener.MasterKeyListener masterKeyListener);

    void injectKeyListener(int keyType, int masterKeyIndex, int keyIndex, int keyLen,  String keyValue,EventListener.KeyListener keyListener);

    /**
     * Unlike injectKeyListener, this takes the key value first and marks with a flag whether it is
     * already encrypted. It reports through the same KeyListener type.
     */
    void injectMasterKey(String keyValue, int keyIndex, boolean encrypted, EventListener.KeyListener keyListener);

    void queryKeyStateListener(int keyType, int keyIndex, EventListener.KeyStateListener keyStateListener);

    void getKeyKVCListener(int keyType,int masterKeyIndex,EventListener.KVCListener kvcListener);

    void getTrack2(EventListener.Track2Listener track2Listener);

    void getMACValue(String data, int keyIndex, EventListener.MacListener macListener);

    void setPinLength(String len,EventListener.SetPinLenListener setPinLenListener);

    void calcWithMacMode1(String data, EventListener.MacMode1CalcListener calcMacMode1Listener);

    void clearTrack2(EventListener.ClearTrack2Listener clearTrack2Listener);

    void resetMacMode1(int keyIndex, EventListener.ResetMacMode1Listener resetMacMode1Listener);

    /**
     * The request and the reply are both raw packets held as short arrays. The reply arrives
     * through InstructionListener.receivePacket.
     */
    void sendInstruction(short[] sh, EventListener.InstructionListener instructionListener);

    void queryDeviceStateListener(EventListener.DeviceStateListener deviceStateListener);

    /**
     * Results come back as a short array through PosReadConfigs.readConfigs, together with an int.
     */
    void readConfigs(int i,int j, EventListener.PosReadConfigs configs);

    /**
     * The listener receives an int return code rather than a boolean.
     */
    void writeConfigs(int i, short[] j, EventListener.PosWriteConfigs configs);

    void setOperationTimeoutListener(int timeout,
                                     EventListener.OperationTimeOutListener operationTimeOutListener);

    void cleanAllKeys(EventListener.ClearAllKeysListener clearAllKeysListener);

    /**
     * RegisterCustomerListener has only isChecked and no timeout callback, so a timeout cannot be
     * reported separately here.
     */
    void registerCustomerCode(String cmd, EventListener.RegisterCustomerListener registerCustomerListener);
}
