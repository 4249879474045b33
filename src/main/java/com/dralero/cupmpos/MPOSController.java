/*
 * Drives a card-reader terminal through a single shared `Command` object: version query, card
 * swipe, PIN entry, PBOC steps, working-key dispersal, MAC and key checks, and a firmware update,
 * with Bluetooth calls passed through to `BluetoothController`. Most operations start a new worker
 * thread, call `Command`, cut the device's byte reply into fields, put them into a `Bundle`, and
 * hand it to `sendResult`. `sendResult` maps each message code to one callback method. Exceptions
 * go through `sendError`, which turns them into an error code and message. The firmware update is
 * a three-step loop kept in the instance fields from `loadLen` to `isDownload`. `getInstance` must
 * run before any Bluetooth method, because it sets the static context and controller those methods
 * use.
 */
package com.dralero.cupmpos;

import android.content.Context;
import android.os.Bundle;

import com.dralero.command.Command;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf {

    /**
     * Created eagerly when the class loads; the constructor then creates the shared `Command`.
     * Static initializers run in textual order, and the later `command` declaration has no
     * initializer, so the `Command` made here is kept. Giving that field an explicit `= null`
     * would wipe it after this line runs.
     */
    private static MPOSController mposController = new MPOSController();

    /**
     * Creates the shared `Command` only if none exists yet, so every caller of `getInstance` works
     * through the same device command object.
     */
    private MPOSController() {
        if (command == null) {
            command = new Command();
        }
    }

    /**
     * 获取MPOS控制器实例
     *
     * @return MPOS控制器实例
     */
    public static MPOSController getInstance(Context context) {

        // Overwritten on every call, so the last caller's context is the one `discovery` uses.
        MPOSController.mContext = context;

        if (mposController == null) {
            mposController = new MPOSController();
        }

        // Fetched lazily on the first `getInstance`. `discovery`, `connect`, `stop`,
        // `isConnected`, `stopDiscovery` and `closeBluetooth` all dereference `bController`
        // without a null check.
        if (bController == null) {
            bController = BluetoothController.getInstance();
        }

        return mposController;
    }

    /**
     * 磁卡/IC类型
     */
    public enum CardType {
        /**
         * 磁卡类型
         */
        MAGNETIC,
        /**
         * IC卡类型
         */
        IC,
        /**
         * 磁卡和IC
         */
        MAGNETIC_IC;
    }

    /**
     * 命令执行类
     */
    private static Command command;
    /**
     * 蓝牙控制器类
     */
    private static BluetoothController bController = null;
    /**
     * 上下文
     */
    private static Context mContext = null;
    /**
     * 错误消息
     */
    private static final int MSG_ERROR = 0;
    /**
     * 刷卡成功，并获得相关数据
     */
    private static final int MSG_SWIPE_COMPLETED = 2;
    /**
     * 更新结果
     */
    private static final int MSG_UPDATERESULT = 3;
    /**
     * 弹出PIN按键，并获取输入的PIN值和pinLen
     */
    private static final int MSG_PIN_COMPLETED = 5;
    /**
     * PBOC返回数据
     */
    private static final int MSG_PBOC_RESULT = 6;
    /**
     * PBOC二次授权返回数据
     */
    private static final int MSG_SECOND_PBOC_RESULT = 7;
    /**
     * 获取版本成功消息
     */
    private static final int MSG_GET_MPOSVERSIONSUC = 8;
    /**
     * 分散工作秘钥成功
     */
    private static final int MSG_DISPERSEWKSUC = 10;
    /**
     * 设置时间成功
     */
    private static final int MSG_SETTIMESUC = 13;
    /**
     * 复位成功
     */
    private static final int MSG_RESETSUC = 14;
    /**
     * 公钥更新成功
     */
    private static final int MSG_UPCASUC = 15;
    /**
     * 应用列表更新成功
     */
    private static final int MSG_UPAIDSUC = 16;
    /**
     * 结束终端PBOC流程成功
     */
    private static final int MSG_ENDPBOCSUC = 17;
    /**
     * 检查密钥成功
     */
    private static final int MSG_CHECKKEYSUC = 22;
    /**
     * IC卡已经在卡槽里
     */
    private static final int MSG_DETECT_IC = 24;
    /**
     * check mac成功
     */
    private static final int MSG_CHECKMACSUC = 25;
    /**
     * check mac失败
     */
    private static final int MSG_CHECKMACFAIL = 26;

    /**
     * Size in bytes of each firmware chunk sent during the download step.
     */
    private int loadLen = 1000;
    /**
     * Byte offset into the firmware image; each successful device reply overwrites it with the
     * offset at which the next chunk starts.
     */
    private int expectedOffset;
    /**
     * Update phase: 0 sends the enter command, 1 downloads chunks, 2 sends the apply command. Any
     * value above 2 ends the loop in `updateApp`.
     */
    private int step;
    /**
     * Highest percentage already reported, so progress callbacks fire only when the percentage
     * rises.
     */
    private int lastPro = 0;
    /**
     * Set on a failed or missing reply to stop the update loop early.
     */
    private boolean isExist = false;
    /**
     * Volatile guard that lets only one firmware update run at a time; it is reset when the worker
     * thread finishes or fails.
     */
    private volatile boolean isDownload = false;

    @Override
    public void getMPOSVerion(final MPOSControllerCallback callback) {
        // Runs on a worker thread; the version object travels through the `Bundle` as a
        // `Serializable` and is cast back in `sendResult`.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    MPOSVersion version = command.getMPOSVerion();
                    Bundle dataEx = new Bundle();
                    dataEx.putSerializable("version", version);
                    sendResult(MSG_GET_MPOSVERSIONSUC, dataEx, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void startSwipe(final int rmode, final int tmo, final String tradeType, final String amt,
                           final byte[] customData, final MPOSControllerCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Key index 0 and an empty 8-byte KSN buffer are always passed to the device.
                    byte bkeyIndex = (byte) 0;
                    byte[] ksnBuf = new byte[8];
                    byte[] bTradeType = null;

                    if (tradeType != null) {
                        // The limit counts characters, not bytes. GBK stores some characters in
                        // two bytes, so the encoded array can be longer than 10.
                        if (tradeType.length() > 10) {
                            throw new MPOSException((byte) 4,
                                    "非法参数：交易类型");
                        }
                        try {
                            bTradeType = tradeType.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                            throw new MPOSException((byte) 4,
                                    "非法参数：交易类型");
                        }
                    }

                    if (amt == null) {
                        throw new MPOSException((byte) 4,
                                "非法参数：金额");
                    }

                    // The amount string goes through `StringUtil.hexStringToByte`, while
                    // `startInputPIN` converts its amount with `hexStr2Bytes`.
                    byte[] bAmt = StringUtil.hexStringToByte(amt);
                    byte ucGetChipFlag = (byte) 0x01;
                    // If the device refuses to start the swipe, the method ends without calling
                    // any callback.
                    if (command.startSwipeDUKPT((byte) rmode, ksnBuf, bkeyIndex, tmo, bTradeType,
                            bAmt, customData, 0, null, ucGetChipFlag)) {
                        boolean isSuc = true;
                        // 超时为0时按不限时处理
                        int time = tmo == 0 ? 9999999 : tmo;
                        // 4 and 3 become errors with code 4 and detail bytes 0x34 and 0x33. 5
                        // reports an IC card in the slot and skips the data read. Any other value
                        // goes on to parsing.
                        final int result = command.reportSwipeResult(time);

                        if (result == 4) {
                            throw new MPOSException(4,
                                    (byte) 0x34);
                        } else if (result == 3) {
                            throw new MPOSException(4,
                                    (byte) 0x33);
                        }

                        if (result == 5) {
                            isSuc = false;
                            sendResult(MSG_DETECT_IC, null,
                                    callback);
                        }

                        // Fixed layout: KSN at bytes 0-7, random at 8-15, and an 8A length byte at
                        // 16, followed by the 8A bytes, a 10-byte PAN, a 2-byte expiry, a length
                        // byte with extra data, a length byte with IC data, and an 8-byte MAC. For
                        // example, an 8A length of 2 puts the PAN at 19, the expiry at 29 and the
                        // extra length byte at 31.
                        if (result != 0x33 && isSuc) {
                            // 磁条数据（KSN+RANDOM+LEN_8A+8A+PAN+EXPIRE+
                            // LEN_EXTRA+EXTRA+LEN_IC_DATA+IC_DATA+MAC）
                            int index = 0;
                            byte[] swipeDukptData = command
                                    .getSwipeDUKPTData();

                            byte[] ksn = new byte[8];
                            index = ksn.length;
                            System.arraycopy(swipeDukptData, 0, ksn, 0, index);

                            byte[] random = new byte[8];
                            System.arraycopy(swipeDukptData, index, random, 0,
                                    random.length);
                            index += random.length;

                            // Length bytes are read as Java signed bytes.
                            byte temp = swipeDukptData[index];
                            index++;
                            byte[] _8a = new byte[temp];
                            System.arraycopy(swipeDukptData, index, _8a, 0,
                                    _8a.length);
                            index += _8a.length;

                            byte[] pan = new byte[10];
                            System.arraycopy(swipeDukptData, index, pan, 0,
                                    pan.length);

                            index += pan.length;

                            byte[] expire = new byte[2];
                            System.arraycopy(swipeDukptData, index, expire, 0,
                                    expire.length);

                            index += expire.length;

                            // 额外信息
                            byte[] extra = null;
                            byte lenExtra = swipeDukptData[index];
                            index++;

                            // When the extra length is zero, `extra` stays null and `index` moves
                            // only past the length byte.
                            if (lenExtra > 0) {
                                extra = new byte[lenExtra];
                                System.arraycopy(swipeDukptData, index, extra, 0,
                                        extra.length);
                                index += extra.length;
                            }

                            // IC数据
                            byte[] icData = null;
                            byte lenICData = swipeDukptData[index];
                            index++;
                            // Same rule for IC data: a zero length leaves `icData` null.
                            if (lenICData > 0) {
                                icData = new byte[lenICData];
                                System.arraycopy(swipeDukptData, index, icData, 0,
                                        icData.length);
                                index += icData.length;
                            }

                            byte[] cusMac = new byte[8];
                            System.arraycopy(swipeDukptData, index, cusMac, 0,
                                    cusMac.length);
                            Bundle dataEx = new Bundle();
                            dataEx.putString("ksn", HexUtil.toString(ksn));
                            dataEx.putString("random", HexUtil.toString(random));
                            dataEx.putString("cusMac", HexUtil.toString(cusMac));
                            // The 10-byte PAN gives 20 hex digits. Removing every `F` strips the
                            // padding, so a 16-digit PAN padded with four `F` nibbles comes out as
                            // its 16 digits.
                            dataEx.putString("pan",
                                    HexUtil.toString(pan).replace("F", ""));
                            dataEx.putString("expire", HexUtil.toString(expire));
                            // The bundle keys "one" and "track" must match the keys `sendResult`
                            // reads for `onCardSwipeSuc`.
                            dataEx.putString("one", HexUtil.toString(extra));
                            dataEx.putString("track", HexUtil.toString(icData));
                            sendResult(MSG_SWIPE_COMPLETED, dataEx, callback);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void startInputPIN(final int tmo, final int minLen, final int maxLen,
                              final String transTp, final String amt, final String showPan,
                              final MPOSControllerCallback callback) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    byte[] ksnBuf = new byte[8];
                    byte[] bpin = null;

                    if (showPan == null)
                        throw new MPOSException((byte) 4, "非法参数：显示卡号");

                    // Algorithm identifier 1 is always passed to the device.
                    byte ialgorithm = (byte) 1;

                    // The transaction-type field is always 10 bytes. A null `transTp` leaves it
                    // all zeros; a shorter one is copied in and the rest stays zero.
                    byte[] spin = new byte[10];

                    if (transTp == null) {
                        bpin = new byte[10];
                    } else {
                        bpin = transTp.getBytes("GBK");
                    }

                    int bpinLen = bpin.length;

                    // Unlike `startSwipe`, this limit is checked on the GBK-encoded byte count.
                    if (bpinLen > 10) {
                        throw new MPOSException((byte) 4, "非法数据：交易类型");
                    }

                    System.arraycopy(bpin, 0, spin, 0, bpinLen);

                    byte[] bshowPan = null;
                    bshowPan = showPan.getBytes("GBK");

                    byte[] amount = StringUtil.hexStr2Bytes(amt);

                    if (command.startInputPIN_DUKPT(ksnBuf, tmo, minLen, maxLen, spin,
                            amount, ialgorithm, bshowPan)) {
                        int time = tmo == 0 ? 9999999 : tmo;
                        int result = command.reportInputPinResult(time);// 等待并获取输入结果

                        // 2 and 3 become errors with code 5 and detail bytes 0x42 and 0x41.
                        if (result == 2) {
                            throw new MPOSException(5, (byte) 0x42);
                        } else if (result == 3) {
                            throw new MPOSException(5, (byte) 0x41);
                        }
                        if (result != 0x33) {
                            // Result 1 reports a PIN length of 0 and eight 0xFF bytes as the
                            // block. No "random" key is set, so `sendResult` passes null for it,
                            // as `Bundle.getString` does for a missing key.
                            if (result == 1) {
                                Bundle dataEx = new Bundle();
                                dataEx.putInt("pinLen", 0);
                                dataEx.putString("pinBlock", StringUtil.byte2HexStr(new byte[]{(byte) 0xFF, (byte) 0xFF,
                                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));

                                sendResult(MSG_PIN_COMPLETED, dataEx, callback);
                                return;
                            }

                            // Reply layout: 8 random bytes, one PIN-length byte at index 8, then
                            // an 8-byte PIN block at 9-16, so at least 17 bytes are read.
                            byte[] pinDUKPTData = command.getPinDUKPTData();
                            byte[] random = new byte[8];
                            System.arraycopy(pinDUKPTData, 0, random, 0, 8);
                            byte pinLen = pinDUKPTData[8];
                            byte[] pinBlock = new byte[8];
                            System.arraycopy(pinDUKPTData, 9, pinBlock, 0, 8);

                            Bundle dataEx = new Bundle();
                            dataEx.putString("random", StringUtil.byte2HexStr(random));
                            dataEx.putInt("pinLen", pinLen);
                            dataEx.putString("pinBlock", StringUtil.byte2HexStr(pinBlock));

                            sendResult(MSG_PIN_COMPLETED, dataEx, callback);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * 发送错误代码
     *
     * @param e        异常对象
     * @param callback 回调
     */
    private void sendError(Exception e, MPOSControllerCallback callback) {
        Bundle bundle = new Bundle();
        if (e != null) {
            // Classes are compared exactly, not with `instanceof`, so a subclass of any listed
            // exception, including one of `MPOSException`, falls through to code 36.
            if (e.getClass().equals(NullPointerException.class)) {
                bundle.putInt("errCode", 33);
                bundle.putString("errMsg", "空指针异常");
            } else if (e.getClass().equals(ArrayIndexOutOfBoundsException.class)) {
                bundle.putInt("errCode", 33);
                bundle.putString("errMsg", "数组越界异常");
            } else if (e.getClass().equals(UnsupportedEncodingException.class)) {
                bundle.putInt("errCode", 35);
                bundle.putString("errMsg", "不支持编码格式异常");
            } else if (e.getClass().equals(MPOSException.class)) {
                MPOSException mposException = (MPOSException) e;
                // An `MPOSException` with a null message leaves the bundle empty. `onError` then
                // receives 0 and null, which is also what a null `e` produces.
                if (mposException != null && mposException.getMessage() != null) {
                    bundle.putInt("errCode", mposException.getErrCode());
                    bundle.putString("errMsg", mposException.getMessage());
                }
            } else {
                bundle.putInt("errCode", 36);
                bundle.putString("errMsg", "其他执行异常：" + e.getClass());
            }
        }
        sendResult(MSG_ERROR, bundle, callback);
    }

    @Override
    public void setTime(final byte[] time, final MPOSControllerCallback callback) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (time == null) {
                        throw new MPOSException((byte) 4, "非法参数：时间");
                    }

                    // The time bytes go to the device unchanged; only null is rejected here.
                    command.setTime(time);
                    sendResult(MSG_SETTIMESUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }

    @Override
    public void reset(final MPOSControllerCallback callback) {

        new Thread((new Runnable() {

            @Override
            public void run() {
                try {
                    // Runs off the caller's thread; success is reported only after
                    // `command.reset()` returns without throwing.
                    command.reset();
                    sendResult(MSG_RESETSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        })).start();

    }

    /**
     * check mac
     */
    public void checkMac(final int keyIndex, final byte[] checkVal,
                         final byte[] data, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The first argument is always 0x06. A false return reports a MAC mismatch
                    // through `onCheckMacFail`, while an exception goes to `onError` instead.
                    if (command.checkMac((byte) 0x06, keyIndex,
                            checkVal, data)) {
                        sendResult(MSG_CHECKMACSUC, null, callback);
                    } else {
                        sendResult(MSG_CHECKMACFAIL, null,
                                callback);
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void updateCA(final int mode, final byte[] caData,
                         final MPOSControllerCallback callback) {
        // Unlike most operations, this runs on the caller's thread, so the caller blocks on the
        // device and receives the callback on its own thread. Mode 0x01 sends no payload; every
        // other mode sends `caData`.
        try {
            byte[] param = null;
            if (mode != 0x01) {
                param = caData;
            }
            command.updateCA(mode, param);
            sendResult(MSG_UPCASUC, null, callback);
        } catch (Exception e) {
            sendError(e, callback);
        }
    }

    @Override
    public void updateAID(final int mode, final byte[] aidData,
                          final MPOSControllerCallback callback) {
        // Same pattern as `updateCA`: synchronous, and mode 0x01 sends null instead of `aidData`.
        try {
            byte[] param = null;
            if (mode != 0x01) {
                param = aidData;
            }
            command.updateAID(mode, param);
            sendResult(MSG_UPAIDSUC, null, callback);
        } catch (Exception e) {
            sendError(e, callback);
        }
    }

    @Override
    public void startPBOC(final byte[] tlvData,
                          final MPOSControllerCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (tlvData == null) {
                        throw new MPOSException((byte) 4,
                                "非法参数：tlv数据");
                    }

                    // When the start or the 60-unit wait returns false, no callback is made.
                    if (command.startPBOC(tlvData)) {
                        if (command.reportPBOCResult(60)) {
                            byte[] ret = command.getPBOCData();

                            // Reply layout: byte 0 is the execution result, bytes 1-8 the MAC, and
                            // everything from byte 9 the TLV result. A 20-byte reply gives an
                            // 11-byte result. A reply shorter than 9 bytes fails on the negative
                            // array size and is reported as code 36.
                            byte[] execute = new byte[]{ret[0]};

                            byte[] cusMac = new byte[8];
                            System.arraycopy(ret, 1, cusMac, 0, cusMac.length);

                            byte[] result = new byte[ret.length - 9];
                            System.arraycopy(ret, 9, result, 0, result.length);

                            Bundle bundle = new Bundle();
                            bundle.putString("result", StringUtil.byte2HexStr(result));
                            bundle.putString("execute", StringUtil.byte2HexStr(execute));
                            bundle.putString("cusMac", StringUtil.byte2HexStr(cusMac));
                            sendResult(MSG_PBOC_RESULT, bundle, callback);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }

    @Override
    public void secondPBOC(final byte[] authRespond, final byte[] tlvData,
                           final MPOSControllerCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (authRespond == null) {
                        throw new MPOSException((byte) 4,
                                "非法参数：39域");
                    }

                    Map<String, String> tlv = null;

                    if (tlvData != null) {
                        // Existing tags are kept except `9F36`, which is dropped. `8A` is set or
                        // replaced with the hex form of `authRespond`. With no `tlvData`, `8A` is
                        // the only tag sent.
                        tlv = TlvUtil.tlvToMap(tlvData);
                        tlv.remove("9F36");
                        tlv.put("8A", StringUtil.byte2HexStr(authRespond));
                    } else {
                        tlv = new HashMap<String, String>();
                        tlv.put("8A", StringUtil.byte2HexStr(authRespond));
                    }

                    byte[] byterTlv = TlvUtil.mapToTlv(tlv);

                    if (command.secondPBOC(byterTlv)) {

                        if (command.reportSecondPBOCResult(60)) {
                            byte[] result = command.getSecondPBOCData();
                            Bundle bundle = new Bundle();
                            // Unlike `startPBOC`, the result is passed on as raw bytes rather than
                            // hex text.
                            bundle.putByteArray("result", result);
                            sendResult(MSG_SECOND_PBOC_RESULT, bundle, callback);
                        }

                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }

    @Override
    public void endPBOC(final int result, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Success is reported only if `endPBOC` returns without throwing; the outcome
                    // code goes to the device unchanged.
                    command.endPBOC(result);
                    sendResult(MSG_ENDPBOCSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }

    /**
     * 分散工作秘钥
     *
     * @param tmkIndex  TMK索引
     * @param tdk       TDK可以是12|16|20字节的长度16进制（12|20字节时带TDK检查值）
     * @param mak       MAK可以是12|16|20字节的长度16进制（12|20字节时带MAK检查值）
     * @param pik       PIK可以是12|16|20字节的长度16进制（12|20字节时带PIK检查值）
     */
    @Override
    public void disperseWKey(final int tmkIndex, final byte[] tdk,
                             final byte[] mak, final byte[] pik,
                             final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At least one key must be given; any key may be null, which gives it a length
                    // of 0.
                    if (tdk == null && mak == null && pik == null) {
                        throw new MPOSException((byte) 4,
                                "参数错误");
                    }
                    // 处理TDK
                    int tdKLen = tdk == null ? 0 : tdk.length;
                    int tmkId = tmkIndex;
                    byte[] tdkMain = tdk;
                    byte[] tdKCvs = new byte[4];
                    if (tdKLen == 20) {
                        tdKLen -= 4;
                        tdKCvs = ByteUtil.cut(tdk, 16, 4);
                        tdkMain = ByteUtil.cut(tdk, 0, 16);
                    } else if (tdKLen == 12) {
                        tdKLen -= 4;
                        tdKLen *= 2;
                        tdKCvs = ByteUtil.cut(tdk, 8, 4);
                        byte[] tempTdk = ByteUtil.cut(tdk, 0, 8);
                        tdkMain = ByteUtil.append(tempTdk, tempTdk);
                    } else if (tdKLen != 16 && tdKLen != 0) {
                        throw new MPOSException((byte) 4,
                                "非法参数");
                    }

                    // 处理MAK
                    int mAKLen = mak == null ? 0 : mak.length;
                    byte[] mAKCvs = new byte[4];
                    byte[] mAKMain = mak;
                    if (mAKLen == 20) {
                        mAKLen -= 4;
                        mAKCvs = ByteUtil.cut(mak, 16, 4);
                        mAKMain = ByteUtil.cut(mak, 0, 16);
                    } else if (mAKLen == 12) {
                        mAKLen -= 4;
                        mAKLen *= 2;
                        mAKCvs = ByteUtil.cut(mak, 8, 4);
                        byte[] tempMak = ByteUtil.cut(mak, 0, 8);
                        mAKMain = ByteUtil.append(tempMak, tempMak);
                    } else if (mAKLen != 16 && mAKLen != 0) {
                        throw new MPOSException((byte) 4,
                                "非法参数");
                    }
                    // 处理PIK
                    int pIKLen = pik == null ? 0 : pik.length;
                    byte[] pIKCvs = new byte[4];
                    byte[] pIKMain = pik;
                    if (pIKLen == 20) {
                        pIKLen -= 4;
                        pIKCvs = ByteUtil.cut(pik, 16, 4);
                        pIKMain = ByteUtil.cut(pik, 0, 16);
                    } else if (pIKLen == 12) {
                        pIKLen -= 4;
                        pIKLen *= 2;
                        pIKCvs = ByteUtil.cut(pik, 8, 4);
                        byte[] tmepPik = ByteUtil.cut(pik, 0, 8);
                        pIKMain = ByteUtil.append(tmepPik, tmepPik);
                    } else if (pIKLen != 16 && pIKLen != 0) {
                        throw new MPOSException((byte) 4,
                                "非法参数");
                    }

                    // 算法标识
                    byte algorithm = (byte) 0x87;
                    // `tmkIndex` is passed both as the index and as the TMK id for each of the
                    // three keys, together with the fixed algorithm byte 0x87.
                    command.disperseTDKey(algorithm, tmkIndex, tmkId,
                            tdKLen, tdkMain, tdKCvs, tmkId, mAKLen,
                            mAKMain, mAKCvs, tmkId, pIKLen, pIKMain, pIKCvs);
                    sendResult(MSG_DISPERSEWKSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public synchronized void updateApp(final InputStream in,
                          final MPOSControllerCallback callback) {

        // Thrown on the caller's thread before any work starts, because progress and errors can
        // only be reported through the callback.
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        }
        // Because the method is synchronized, the test and set cannot interleave between callers.
        // A call made while an update is running returns without starting anything and without any
        // callback.
        if (!isDownload) {
            isDownload = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (in == null) {
                            throw new MPOSException((byte) 4,
                                    "非法参数");
                        }
                        // The whole image is read into memory before any device command, so a read
                        // failure never leaves the device half-updated.
                        byte[] data = getUpdateData(in);
                        // Progress state is reset for each new update, since these fields persist
                        // on the singleton.
                        isExist = false;
                        step = 0;
                        lastPro = 0;
                        expectedOffset = 0;
                        isDownload = true;
                        // Each pass runs one device exchange for the current step. The loop ends
                        // once step 2 succeeds and moves `step` to 3, or when a failure sets
                        // `isExist`.
                        do {
                            loadData(data, callback);
                        } while (step <= 2 && !isExist);
                        isDownload = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        isDownload = false;
                        sendError(e, callback);
                    }
                }
            }.start();
        }

    }


    /**
     * 功能：加载数据模块
     */
    private void loadData(byte[] data, MPOSControllerCallback callback) throws Exception {
        byte[] result = null;
        switch (step) {
            case 0:// 发送进入更新指令
                // A zero 4-byte offset and no data go with the enter command (0x01) and the apply
                // command (0x03).
                result = update_app((byte) 0x01, new byte[4], null);
                break;
            case 1:// 加载数据
                result = downloadData(data, callback);
                break;
            case 2:// 更新
                result = update_app((byte) 0x03, new byte[4], null);
                break;
            default:
                break;
        }
        // A null reply is reported as a failure. `pro` here is an integer ratio, not a percentage,
        // so it is 0 until the whole image is acknowledged; for example, 5000/20000 gives 0. An
        // empty image divides by zero, which `updateApp` reports as code 36.
        if (result == null) {
            int pro = expectedOffset / data.length;
            Bundle dataEx = new Bundle();
            dataEx.putBoolean("suc", false);
            dataEx.putInt("pro", pro);
            sendResult(MSG_UPDATERESULT, dataEx, callback);
            isExist = true; // 跳出循环
        } else {
            dealResult(data, result, callback);
        }
    }

    /**
     * 功能：下载数据
     */
    private byte[] downloadData(byte[] data, MPOSControllerCallback callback) throws Exception {
        byte[] d = null;
        // 计算块数据
        if (expectedOffset + loadLen > data.length) {
            d = new byte[data.length % loadLen];
            System.arraycopy(data, expectedOffset, d, 0, d.length);
        } else {
            d = new byte[loadLen];
            System.arraycopy(data, expectedOffset, d, 0, d.length);
        }
        // The chunk's start offset is sent as 4 bytes, and the device echoes the next expected
        // offset in its reply.
        return update_app((byte) 0x02, StringUtil.intToByteArray(expectedOffset), d);
    }

    /**
     * 功能：处理返回结果
     */
    private void dealResult(byte[] data, byte[] result, MPOSControllerCallback callback) {
        // 获取返回数据中状态
        byte status = result[0];
        // Bytes 1-2 are compared as the text "00" (decoded with the platform default charset) to
        // decide success.
        byte[] b = new byte[2];
        b[0] = result[1];
        b[1] = result[2];
        if ("00".equals(new String(b))) {
            // The status byte must equal `step + 1`: 1 after enter, 2 after a chunk, 3 after
            // apply. On a mismatch the failure is reported but neither `isExist` nor `step`
            // changes, so the loop repeats the same step.
            if (status != step + 1) {
                int pro = expectedOffset / data.length;
                Bundle dataEx = new Bundle();

                dataEx.putBoolean("suc", false);
                dataEx.putInt("pro", pro);
                sendResult(MSG_UPDATERESULT, dataEx, callback);
                return;
            }

            byte[] offsetData = new byte[4];
            // The last 4 bytes of every reply carry the offset the device expects next.
            System.arraycopy(result, result.length - 4, offsetData, 0, 4);
            expectedOffset = StringUtil.byteArrayToInt(offsetData);

            if (step == 1) {
                if (expectedOffset == data.length) {
                    step++;
                } else {
                    // Integer percentage; for example, 3000*100/10000 gives 30. The product is int
                    // arithmetic and leaves int range once `expectedOffset` passes about 21.4
                    // million bytes.
                    int pro = expectedOffset * 100 / data.length;
                    if (pro > lastPro) {
                        Bundle dataEx = new Bundle();
                        dataEx.putBoolean("suc", true);
                        dataEx.putInt("pro", pro);
                        sendResult(MSG_UPDATERESULT, dataEx, callback);
                        lastPro = pro;
                    }
                }
            } else {
                // Steps 0 and 2 advance on any matching success. Going from 2 to 3 ends the loop
                // without a further callback.
                step++;
            }
            // Reached right after the last chunk, so 100% is reported before the apply command is
            // sent. A later apply failure is then reported separately, with `suc` false.
            if (step == 2) {
                Bundle dataEx = new Bundle();
                dataEx.putBoolean("suc", true);
                dataEx.putInt("pro", 100);
                sendResult(MSG_UPDATERESULT, dataEx, callback);
            }
        } else {
            // A non-"00" code ends the update and reports it as failed, using the same integer
            // ratio as the null-reply path.
            int pro = expectedOffset / data.length;
            Bundle dataEx = new Bundle();

            dataEx.putBoolean("suc", false);
            dataEx.putInt("pro", pro);
            sendResult(MSG_UPDATERESULT, dataEx, callback);
            isExist = true; // 跳出循环
        }
    }

    /**
     * 功能：获取更新的数据
     */
    private byte[] getUpdateData(InputStream in) {
        byte[] data = null;
        try {
            // available() only sizes the initial buffer, which grows as the stream is read. An
            // IOException is passed on, so no partially read image is returned.
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());
            byte[] tmp = null;
            int temp = 0;
            int count = 0;
            // Reads in 1024-byte blocks until `read` returns -1, copying only the bytes actually
            // read each time.
            while (count != -1) {
                tmp = new byte[1024];
                count = in.read(tmp, 0, 1024);
                if (count > 0) {
                    out.write(tmp, 0, count);
                    temp += count;
                }
            }
            // The stream is closed only after a complete read.
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown unchecked so the update worker's catch reports it, as code 36.
            throw new RuntimeException(e);
        }
        return data;
    }

    /**
     * 更新模块应用更新 update_app update_app命令封装
     */

    public byte[] update_app(byte state, byte[] offset, byte[] data)
            throws Exception {
        // Passes the step, the 4-byte offset and the optional data straight to the device, and
        // returns its raw reply; null is treated as a failure by `loadData`.
        return command.update_app(state, offset, data);
    }

    @Override
    public void checkKey(final int index,
                         final MPOSControllerCallback callback) {
        // Checked before the thread starts, so a missing callback fails on the caller's thread.
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The second argument is always 0x82. Reply byte 0 equal to 0x01 means the key
                    // exists, and bytes 1-4 are its check value.
                    byte[] result = command.getCheckVal(index, 0x82);
                    // This local shadows the update-loop field of the same name and leaves it
                    // untouched.
                    boolean isExist = (result[0] == 0x01);
                    Bundle dataEx = new Bundle();
                    dataEx.putBoolean("exist", isExist);
                    dataEx.putByteArray("cv", ByteUtil.cut(result, 1, 4));
                    sendResult(MSG_CHECKKEYSUC, dataEx, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }

    public void sendResult(int msg, Bundle data,
                           MPOSControllerCallback callback) {

        // Runs the callback on whichever thread called it, usually a worker thread. The bundle
        // keys read here must match those the producers put in. Codes without a payload may arrive
        // with null `data`, so their cases must not read it. Unknown codes are ignored.
        switch (msg) {
            case MSG_PBOC_RESULT:
                callback.onStartPbocSuc(data.getString("execute"),
                        data.getString("cusMac"), data.getString("result"));
                break;
            case MSG_SECOND_PBOC_RESULT:
                callback.onSecondPbocSuc(data.getByteArray("result"));
                break;
            case MSG_DISPERSEWKSUC:
                callback.onDisperseWKSuc();
                break;
            case MSG_GET_MPOSVERSIONSUC:
                callback.onGetMPOSVersionSuc((MPOSVersion) data
                        .getSerializable("version"));
                break;
            case MSG_PIN_COMPLETED:
                callback.onPinInputSuc(data.getString("random"),
                        data.getInt("pinLen"), data.getString("pinBlock"));
                break;
            case MSG_SWIPE_COMPLETED:
                callback.onCardSwipeSuc(data.getString("ksn"),
                        data.getString("random"), data.getString("cusMac"),
                        data.getString("pan"), data.getString("expire"),
                        data.getString("one"), data.getString("track"));
                break;
            case MSG_ERROR:
                callback.onError(data.getInt("errCode"), data.getString("errMsg"));
                break;
            case MSG_RESETSUC:
                callback.onResetSuc();
                break;
            case MSG_SETTIMESUC:
                callback.onSetTimeSuc();
                break;
            case MSG_UPDATERESULT:
                callback.onUpdateResult(data.getInt("pro"),
                        data.getBoolean("suc"));
                break;
            case MSG_UPCASUC:
                callback.onUpCASuc();
                break;
            case MSG_UPAIDSUC:
                callback.onUpAIDSuc();
                break;
            case MSG_ENDPBOCSUC:
                callback.onEndPBOCSuc();
                break;
            case MSG_CHECKKEYSUC:
                // The check-key result is converted from the bundle into a map with the keys
                // "exist" and "cv".
                Map<String, Object> checkKeyRet = new HashMap<String, Object>();
                checkKeyRet.put("exist", data.getBoolean("exist"));
                checkKeyRet.put("cv", data.getByteArray("cv"));
                callback.onCheckKeySuc(checkKeyRet);
                break;
            case MSG_DETECT_IC:
                callback.onDetectIC_Card();
                break;
            case MSG_CHECKMACSUC:
                callback.onCheckMacSuc();
                break;
            case MSG_CHECKMACFAIL:
                callback.onCheckMacFail();
                break;
            default:
                break;
        }
    }

    @Override
    public void discovery(int timeout, final BluetoothController.BluetoothSearchListener l) {
        // Uses the context stored by the most recent `getInstance` call.
        bController.discovery(mContext, timeout, l);
    }

    @Override
    public void connect(String addr, final BluetoothController.BluetoothStateListener l) {
        bController.connect(addr, l);
    }

    @Override
    public void stop() {
        bController.stop();
    }

    @Override
    public boolean isConnected() {
        // Connected only when the controller reports exactly `STATE_CONNECTED`.
        return bController.getState() == BluetoothController.STATE_CONNECTED;
    }

    @Override
    public void stopDiscovery() {
        bController.stopDiscovery();
    }

    @Override
    public void closeBluetooth() {
        bController.closeBluetooth();
    }

}
