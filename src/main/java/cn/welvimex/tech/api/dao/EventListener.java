/*
 * Holds the result codes and callback interfaces that DeviceDao methods use to report back. The
 * outer constants give a general success and failure scale: 0 for success and -1 to -4 for
 * failures. Several nested interfaces define their own codes, and some reuse a number with a
 * different meaning or a different sign. A code must therefore be compared against the constants
 * of the interface that delivered it. Most interfaces pair a result method with a boolean timeout
 * method, so an implementation must handle both.
 */
package cn.welvimex.tech.api.dao;

public class EventListener {
    /**
     * SUCCESS is 0 and each failure kind is negative, so a value below zero means some failure.
     */
    public static final int FAIL = -1;
    public static final int SUCCESS = 0;
    public static final int LOCKED = -2;
    public static final int ERROR = -3;
    public static final int KEY_LOST = -4;

    /**
     * Codes passed to swipeCard. Here -2 means DEVICE_NOT_ACTIVE, while the outer LOCKED is also
     * -2, so a check must use this interface's names.
     */
    public interface SwiperCardListener {
        int REQ_SWIPE_FAIL = -1;
        int REQ_SWIPE_SUCCESS = 0;
        int DEVICE_NOT_ACTIVE = -2;
        int ORDER_OVER_RANGE = -3; // 订单超出范围

        int SHOW_ORDER_FAIL = -4;

        int SWIPE_REQ_EXCEPTION = -5; // 请求刷卡异常
        
        void swipeCard(int i);
        void isTimeout(boolean b);
    }

    /**
     * Timeouts reach getVersionTimeout here, not a method named isTimeout. SnListener follows the
     * same pattern with getSnTimeout.
     */
    public interface VersionListener{
        void getVersionTimeout(boolean b);
        void getVersion(String version);
    }
    /**
     * These codes go to upgradeException. upgradeResult carries only a boolean, and upgradePercent
     * carries the progress value.
     */
    public interface UpgradeListener{
        int UPGRADE_FAILURE=-1;
        int FILE_OVER_RANGE=-2;
        int FILE_ERROR=-3;
        int FILE_NOT_FOUND=-4;

        void upgradeResult(boolean b);
        void upgradePercent(int percent);
        void upgradeException(int error);
        void isTimeout(boolean b);
    }

    public interface TrackDataListener{
        void getTrackData(String data);
        void isTimeout(boolean b);
    }

    public interface SnListener{
        void getSnTimeout(boolean b);
        void getSN(String sn);
    }

    public interface InjectSNListener{
        void isTimeout(boolean b);
        void injectResult(boolean i);
    }

    /**
     * readData returns the byte count together with the data text, so a caller can check the
     * length against the string.
     */
    public interface ReadDataListener{
        void isTimeout(boolean b);
        void readData(int size, String data);
    }
    public interface WriteDataListener{
        void isTimeout(boolean b);
        void writeBytes(int size);
    }
    public interface OrderIdListener{
        void isTimeout(boolean b);
        void getOrderId(String orderId);
    }
    /**
     * The amount arrives as a double, whereas DeviceDao.reqSwipeCardListener takes the amount as a
     * String.
     */
    public interface OrderAmountListener{
        void isTimeout(boolean b);
        void getOrderAmount(double amount);
    }
    public interface ActiveStateListener{
        void isTimeout(boolean b);
        void queryResult(boolean b);
    }
    public interface SetPinLenListener{
        void isTimeout(boolean b);
        void setPinLenResult(boolean b);
    }
    public interface GetPinLenListener{
        void isTimeout(boolean b);
        void getPinLen(String len);
    }

    public interface PINListener{
        void isTimeout(boolean b);
        void getPin(String pin);
    }
    public interface CardNOListener{
        void isTimeout(boolean b);
        void getCardNO(String cardNO);
    }
    public interface ResetDeviceListener{
        void isTimeout(boolean b);
        void resetDevice(boolean b);
    }
    public interface MagHeadListener{
        void isTimeout(boolean b);
        void resetMagHeadResult(boolean b);
    }

    /**
     * Has no isTimeout method: a check timeout arrives through getHeadSetState as
     * DEVICE_CHECKED_TIMEOUT (-1), alongside the states 0 to 2.
     */
    public interface HeadSetStateListener{
        int DEVICE_IN=0; // 插入
        int DEVICE_OUT=1; // 拔出
        int DEVICE_CHECKED=2; // 校验
        int DEVICE_CHECKED_TIMEOUT=-1; // 校验超时

        void getHeadSetState(int state);
    }
    public interface LibVersionListener{
        void isTimeout(boolean b);
        void getLibVersion(String ver);
    }
    /**
     * SUCCESS is 1 here but 0 in the outer class. In an implementation of this interface, a bare
     * SUCCESS resolves to the inherited 1, because an inherited member takes precedence over the
     * enclosing class's field.
     */
    public interface MasterKeyListener{
        int FAILED = -1;
        int SUCCESS = 1;
        int ERROR = -2;
        int NO_SN = -3;

        /**
         * The int carries one of the codes above. It is delivered together with a boolean.
         */
        void injectMkResult(int i,boolean b);
        void isTimeout(boolean b);
    }
    public interface KeyListener{
        void isTimeout(boolean b);
        /**
         * The result is a bare int; this interface defines no constants to interpret it.
         */
        void injectKeyResult(int mk);
    }

    public interface KeyStateListener{
        void isTimeout(boolean b);
        /**
         * Reports two indexes and whether the key exists, so one callback type can answer for any
         * key slot queried.
         */
        void isKeyExist(int keyIndex,int index,boolean b);
    }
    public interface KVCListener{
        void isTimeout(boolean b);
        void getKVC(String value);
    }
    public interface Track2Listener{
        void isTimeout(boolean b);
        void getTrack2(String track2);
    }
    public interface MacListener{
        void isTimeout(boolean b);
        void getMacValue(String value);
    }
    public interface MacMode1CalcListener{
        void isTimeout(boolean b);
        void calcMacMode1Result(String value);
    }
    public interface ClearTrack2Listener{
        void isTimeout(boolean b);
        void isCleared(boolean b);
    }
    /**
     * Status codes passed to resetMacMode1Status: 1 for success, or a negative value that
     * separates a bad MAC key index (-2) from a general failure (-1).
     */
    public interface ResetMacMode1Listener{
        int FAILED = -1;
        int SUCCESS = 1;
        int MAC_KEY_INDEX_ERROR = -2;

        void isTimeout(boolean b);
        void resetMacMode1Status(int value);
    }

    public interface InstructionListener{
        void isTimeout(boolean b);
        void receivePacket(short[] b);
    }

    /**
     * The states run from 0 to 9, with no gaps and no repeats, and reach getDeviceState as plain
     * ints.
     */
    public interface DeviceStateListener {
        int TRACK_DATA_STATE = 0; // 磁道数据 状态
        int WAIT_SWIPE_STATE = 1; // 等待刷卡 状态
        int SWIPE_SUCCESS_STATE = 2; // 可以继续刷卡
        int SWIPE_FAIL_STATE = 3; // 刷卡失败
        int USER_CANCEL_STATE = 4; // 用户取消
        int LOW_POWER_STATE = 5; // 低电量状态
        int DEVICE_IDLE_STATE = 6; // 空闲状态
        int FK_MISS = 7; // FK密钥丢失状态
        // 订单展示成功 8
        // 订单展示失败 9
        int ORDER_SHOW_SUCCESS = 8;
        int ORDER_SHOW_FAIL = 9;
        void isTimeout(boolean b);
        void getDeviceState(int value);
    }

    public interface PosReadConfigs{
        void isTimeout(boolean b);
        void readConfigs(int i,short[] value);

    }

    /**
     * Unlike most interfaces here, the write outcome is an int code, not a boolean.
     */
    public interface PosWriteConfigs {
        void writeConfigs(int rtnCode);
        void isTimeout(boolean b);
    }

    public interface OperationTimeOutListener{
        void isTimeout(boolean b);
        void setOperationTimeout(boolean b);
    }

    public interface ClearAllKeysListener{
        void isTimeout(boolean b);
        void isCleared(boolean b);
    }

    /**
     * The only callback here with no timeout method.
     */
    public interface RegisterCustomerListener {
        void isChecked(boolean b);
    }
}
