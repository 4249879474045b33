/*
 * Drives a card payment terminal for Android apps over a Bluetooth link. Each callback-based
 * operation first rejects a null callback by throwing on the caller's thread. It then starts a new
 * background thread that talks to the device through the shared static Command. It reports the
 * outcome as a Message to the static Handler, which calls the matching MPOSControllerCallback
 * method; the `what` code picks the method, and 0 is always an error built by sendError. A few
 * getters, the Bluetooth methods and update_app run directly on the calling thread. Firmware
 * update is a three-step state machine held in instance fields and guarded so that only one update
 * runs at a time.
 */
package com.dralero.lefumpos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralero.command.Command;
import com.dralero.command.CorresponseUtil;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;
import com.dralero.xysmpos.MPOSControllerCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf {
    /**
     * Shared by every instance and thread. It is created once by the constructor, which runs when
     * the class initialises the eager singleton, so it is never null when the operations use it.
     */
    private static Command command;

    /**
     * Set lazily on the first getInstance call; discovery, connect and the other Bluetooth methods
     * use it, so getInstance must run before any of them.
     */
    private static BluetoothController bController;
    private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;
    /**
     * Overwritten by every getInstance call, so discovery always uses the context from the most
     * recent caller.
     */
    private static Context mContext;

    /**
     * Created eagerly during class initialisation, which is also when the constructor creates the
     * shared Command.
     */
    private static MPOSController mposController = new MPOSController();

    private MPOSController() {
        if (command == null) {
            command = new Command();
        }
    }

    /**
     * Returns the single shared controller. Every call replaces the stored context, whichever
     * context the caller passes, and fetches the BluetoothController only once.
     */
    public static MPOSController getInstance(Context context) {
        mContext = context;
        if (mposController == null) {
            mposController = new MPOSController();
        }

        if (bController == null) {
            bController = BluetoothController.getInstance();
        }
        return mposController;
    }

    @Override
    public MPOSControllerInf.CMPOSControllerState getCMPOSState() {
        return this.mCMPOSControllerState;
    }

    /**
     * The version object travels in the Bundle as a Serializable and reaches onGetMPOSVersionSuc
     * through message code 8. Any exception thrown by the device call becomes an onError call
     * instead.
     */
    @Override
    public void getMPOSVerion(final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MPOSVersion version = command.getMPOSVerion();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("version", version);
                        MPOSController.this.sendResult(8, bundle, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            }).start();
        }
    }

    @Override
    public void disperseTMK(final int mkeyIdx, final byte[] mkey, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mkey == null) {
                            throw new MPOSException((byte)4, "参数主密钥为空");
                        }

                        // Only 12 or 20 bytes are accepted. The last four bytes are split off as a
                        // check value, so a 20-byte input yields a 16-byte key plus a 4-byte
                        // check, and a 12-byte input yields an 8-byte key plus a 4-byte check.
                        if (mkey.length != 12 && mkey.length != 20) {
                            throw new MPOSException((byte)4, "主密钥长度错误");
                        }

                        byte[] keyData = new byte[mkey.length - 4];
                        byte[] keyEnCheck = new byte[4];
                        System.arraycopy(mkey, 0, keyData, 0, mkey.length - 4);
                        System.arraycopy(mkey, mkey.length - 4, keyEnCheck, 0, 4);
                        // The key is handed over without its trailing check bytes, and the check
                        // bytes go in a separate argument. Success is reported with no data
                        // through code 9.
                        command.disperseTMKCipher((byte)7, mkeyIdx, 1, keyData, keyEnCheck);
                        MPOSController.this.sendResult(9, (Bundle)null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Runs a swipe in two stages on one worker thread. It first reports a detection event through
     * code 1, which calls onCardSwipeDetected. When the event says a card was read, it then
     * fetches the track buffer, parses it and reports through code 2, which calls onCardSwipeSuc.
     * Any failure along the way becomes onError.
     */
    @Override
    public void startSwipe(final int rmode, final int hinflag, final int tmo, final int promflag, final String tradeType, final String amt, final MPOSControllerCallback listener) {
        if (listener == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        byte[] swipeBuffer = new byte[8];
                        Arrays.fill(swipeBuffer, (byte)0);
                        byte[] typeBytes = null;
                        if (tradeType != null) {
                            // The limit counts characters, not the GBK bytes produced below, where
                            // one Chinese character encodes to two bytes.
                            if (tradeType.length() > 10) {
                                throw new MPOSException((byte)4, "非法参数：交易类型");
                            }

                            try {
                                typeBytes = tradeType.getBytes("GBK");
                            } catch (UnsupportedEncodingException e) {
                                throw new MPOSException((byte)4, "非法参数：交易类型");
                            }
                        }

                        if (amt == null) {
                            throw new MPOSException((byte)4, "非法参数：金额");
                        }

                        byte[] amtBytes = StringUtil.hexStringToByte(amt);
                        // When the device does not accept the swipe request, the thread simply
                        // ends and the callback receives nothing at all.
                        if (!MPOSController.command.startSwipe((byte)rmode, swipeBuffer, hinflag, tmo, typeBytes, amtBytes, 0, (byte[])null, (byte)promflag, -1, 99)) {
                            return;
                        }

                        // A timeout of zero is turned into the large wait of 9999999 rather than
                        // being passed on as zero.
                        int timeout = tmo == 0?9999999:tmo;
                        int flag = MPOSController.command.reportSwipeResult(timeout);
                        // The device result is mapped to a resEvent value: 4 gives 2, 3 gives 3
                        // and 5 gives 1, and each of these ends the swipe after reporting it. A
                        // result of 51 ends the swipe silently.
                        if (flag == 4) {
                            bundle.putInt("resEvent", 2);
                            MPOSController.this.sendResult(1, bundle, listener);
                            return;
                        }

                        if (flag == 3) {
                            bundle.putInt("resEvent", 3);
                            MPOSController.this.sendResult(1, bundle, listener);
                            return;
                        }

                        if (flag == 5) {
                            bundle.putInt("resEvent", 1);
                            MPOSController.this.sendResult(1, bundle, listener);
                            return;
                        }

                        if (flag == 51) {
                            return;
                        }

                        // Results 6 and 0 set resEvent to 0. Any other unlisted result also falls
                        // through with no resEvent stored, and Bundle.getInt then reads it as 0,
                        // so track reading continues in both cases.
                        if (flag == 6 || flag == 0) {
                            bundle.putInt("resEvent", 0);
                        }

                        // The detection event is queued before the track data is read. Both
                        // messages go to the same Handler from this one thread, so the callback
                        // always sees them in that order.
                        MPOSController.this.sendResult(1, bundle, listener);
                        byte[] buffer = MPOSController.command.getSwipeData();
                        if (buffer == null) {
                            throw new MPOSException((byte)13, "读取磁道数据错误");
                        }
                        // The buffer layout is 10 bytes of PAN, 2 bytes of expiry, one unchecked
                        // byte and then the first track length byte at offset 12, so the first 13
                        // bytes must exist before any field is read.
                        checkTrackBounds(buffer, 0, 13);
                        byte[] panBytes = new byte[10];
                        System.arraycopy(buffer, 0, panBytes, 0, 10);
                        byte[] expireBytes = new byte[2];
                        System.arraycopy(buffer, 10, expireBytes, 0, 2);
                        // Each track is a length byte followed by its data; -1 marks an absent track
                        int index = 13;
                        // The byte is sign-extended, so 0xFF reads as -1, which means the track is
                        // absent. A length byte from 0x80 to 0xFE becomes negative and is rejected
                        // by checkTrackBounds.
                        int one = buffer[index - 1];
                        byte[] trackOneBytes;
                        if (one != -1) {
                            // For example, with a 40-byte buffer and a track one length of 30,
                            // offset 13 plus 30 passes the end of the buffer, so the read is
                            // refused with error 13 rather than copied.
                            checkTrackBounds(buffer, index, one);
                            trackOneBytes = new byte[one];
                            System.arraycopy(buffer, index, trackOneBytes, 0, one);
                            index += one;
                        } else {
                            trackOneBytes = null;
                        }

                        // The track two length byte directly follows track one, or follows offset
                        // 12 when track one is absent, so its presence is checked before it is
                        // read.
                        checkTrackBounds(buffer, index, 1);
                        byte two = buffer[index];
                        ++index;
                        String trackTwo = null;
                        byte[] trackTwoBytes;
                        if (two != -1) {
                            checkTrackBounds(buffer, index, two);
                            trackTwoBytes = new byte[two];
                            System.arraycopy(buffer, index, trackTwoBytes, 0, two);
                            index += two;
                        } else {
                            trackTwoBytes = null;
                        }

                        checkTrackBounds(buffer, index, 1);
                        int three = buffer[index];
                        ++index;
                        byte[] trackThreeBytes;
                        // Track three is the last field, so the index is not advanced after it.
                        if (three != -1) {
                            checkTrackBounds(buffer, index, three);
                            trackThreeBytes = new byte[three];
                            System.arraycopy(buffer, index, trackThreeBytes, 0, three);
                        } else {
                            trackThreeBytes = null;
                        }

                        // The hex text of track two has every letter D changed to '=', so
                        // "1234D5678" becomes "1234=5678".
                        if (trackTwoBytes != null) {
                            trackTwo = HexUtil.toString(trackTwoBytes);
                            if (trackTwo != null) {
                                trackTwo = trackTwo.replace("D", "=");
                            }
                        }

                        // At least one of the three tracks must be present for a swipe result to
                        // be sent. When all three are absent, the method reports error 13.
                        if (one != -1 || two != -1 || three != -1) {
                            bundle = new Bundle();
                            // The 10 PAN bytes give 20 hex digits with every F removed, so
                            // "1234567890123456FFFF" becomes "1234567890123456".
                            bundle.putString("pan", HexUtil.toString(panBytes).replace("F", ""));
                            bundle.putString("expire", HexUtil.toString(expireBytes));
                            bundle.putString("one", HexUtil.toString(trackOneBytes));
                            bundle.putString("two", trackTwo);
                            bundle.putString("three", HexUtil.toString(trackThreeBytes));
                            MPOSController.this.sendResult(2, bundle, listener);
                            return;
                        }

                        throw new MPOSException((byte)13, "读取磁道数据错误");
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, listener);
                    }

                }
            })).start();
        }
    }

    /**
     * Repeats the startSwipe flow up to the detection event. A null listener here raises a checked
     * MPOSException instead of a RuntimeException. After the event, the raw swipe buffer minus its
     * first 12 bytes is sent as one hex string through code 24, with no track parsing.
     */
    public void startSwipeTest(final int rmode, final int hinflag, final int tmo, final int promflag, final String tradeType, final String amt, final MPOSControllerCallback listener) throws MPOSException {
        if (listener == null) {
            throw new MPOSException((byte)4, "无效的回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle eventBundle = new Bundle();
                        byte[] swpData = new byte[8];
                        Arrays.fill(swpData, (byte)0);
                        byte[] btType = null;
                        if (tradeType != null) {
                            if (tradeType.length() > 10) {
                                throw new MPOSException((byte)4, "非法参数：交易类型");
                            }

                            try {
                                btType = tradeType.getBytes("GBK");
                            } catch (UnsupportedEncodingException e) {
                                throw new MPOSException((byte)4, "非法参数：交易类型");
                            }
                        }

                        if (amt == null) {
                            throw new MPOSException((byte)4, "非法参数：金额");
                        }

                        byte[] amtBytes = StringUtil.hexStringToByte(amt);
                        if (!MPOSController.command.startSwipe((byte)rmode, swpData, hinflag, tmo, btType, amtBytes, 0, (byte[])null, (byte)promflag, -1, 99)) {
                            return;
                        }

                        int timeout = tmo == 0?9999999:tmo;
                        int flag = MPOSController.command.reportSwipeResult(timeout);
                        if (flag == 4) {
                            eventBundle.putInt("resEvent", 2);
                            MPOSController.this.sendResult(1, eventBundle, listener);
                            return;
                        }

                        if (flag == 3) {
                            eventBundle.putInt("resEvent", 3);
                            MPOSController.this.sendResult(1, eventBundle, listener);
                            return;
                        }

                        if (flag == 5) {
                            eventBundle.putInt("resEvent", 1);
                            MPOSController.this.sendResult(1, eventBundle, listener);
                            return;
                        }

                        if (flag == 51) {
                            return;
                        }

                        if (flag == 6 || flag == 0) {
                            eventBundle.putInt("resEvent", 0);
                        }

                        MPOSController.this.sendResult(1, eventBundle, listener);
                        byte[] buffer = MPOSController.command.getSwipeData();
                        // A 40-byte buffer gives 28 bytes, which is 56 hex characters. A null
                        // buffer causes a NullPointerException that sendError reports as code 33.
                        byte[] realData = new byte[buffer.length - 12];
                        System.arraycopy(buffer, 12, realData, 0, realData.length);
                        Bundle bundle = new Bundle();
                        bundle.putString("result", StringUtil.byte2HexStr(realData));
                        MPOSController.this.sendResult(24, bundle, listener);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, listener);
                    }

                }
            })).start();
        }
    }

    /**
     * Collects a PIN in two stages. A detection event is reported through code 4, then the PIN
     * length and block are reported through code 5. The empty-PIN case skips the event and sends
     * code 5 directly.
     */
    @Override
    public void startInputPIN(final int maxLen, final int minLen, final int tmkId, final int tmo, final String fmtPan, final String transTp, final String amt, final String showPan, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] pinBuffer = new byte[8];
                        Arrays.fill(pinBuffer, (byte)0);
                        byte[] tpAry = new byte[10];
                        byte[] tpAryLen;
                        // With no transaction type, 10 zero bytes are used. Otherwise the GBK
                        // bytes, at most 10 of them, are copied into a zero-filled 10-byte field,
                        // so "SALE" is followed by six zero bytes.
                        if (transTp == null) {
                            tpAryLen = new byte[10];
                        } else {
                            tpAryLen = transTp.getBytes("GBK");
                        }

                        int typeLen = tpAryLen.length;
                        if (typeLen > 10) {
                            throw new MPOSException((byte)4, "非法数据：交易类型");
                        }

                        System.arraycopy(tpAryLen, 0, tpAry, 0, typeLen);
                        if (fmtPan == null) {
                            throw new MPOSException((byte)4, "非法数据：计算Pan");
                        }

                        int allLen = fmtPan.length();
                        // The formatted PAN must be 16 to 19 characters. Twelve characters are
                        // taken from it, ending just before its last character, and four zeros are
                        // put in front, so "1234567890123456" yields "0000456789012345".
                        if (allLen < 16 || allLen > 19) {
                            throw new MPOSException((byte)4, "非法数据：计算Pan");
                        }

                        String pinTemp = "0000" + fmtPan.substring(allLen - 13, allLen - 1);
                        Bundle bundle = new Bundle();
                        // Key slots are numbered down from 99, so a key id of 1 selects slot 98.
                        // disperseWKey and calMac use the same mapping.
                        int pinIndex = 99 - tmkId;
                        byte[] pan = StringUtil.hexStr2Bytes(pinTemp);
                        byte[] amtData = StringUtil.hexStr2Bytes(amt);
                        if (showPan == null) {
                            throw new MPOSException((byte)4, "非法参数：显示卡号");
                        }

                        byte[] panData = showPan.getBytes("GBK");
                        if (!MPOSController.command.startInputPIN(pinBuffer, maxLen, minLen, tmo, pinIndex, pan, tpAry, amtData, (byte)1, panData)) {
                            return;
                        }

                        int timeout = tmo == 0?9999999:tmo;
                        // Results 2 and 3 are reported as resEvent 2 and 3 and end the entry.
                        // Result 51 ends it silently. Result 0, and any unlisted result, goes on
                        // to read the PIN data.
                        int flag = MPOSController.command.reportInputPinResult(timeout);
                        if (flag == 2) {
                            bundle.putInt("resEvent", 2);
                            MPOSController.this.sendResult(4, bundle, callback);
                            return;
                        }

                        if (flag == 3) {
                            bundle.putInt("resEvent", 3);
                            MPOSController.this.sendResult(4, bundle, callback);
                            return;
                        }

                        if (flag == 51) {
                            return;
                        }

                        // Result 1 is reported as a completed entry with length 0 and a block of
                        // eight 0xFF bytes, without any detection event.
                        if (flag == 1) {
                            Bundle emptyPin = new Bundle();
                            emptyPin.putInt("pinLen", 0);
                            emptyPin.putByteArray("pinBlock", new byte[]{-1, -1, -1, -1, -1, -1, -1, -1});
                            MPOSController.this.sendResult(5, emptyPin, callback);
                            return;
                        }

                        if (flag == 0) {
                            bundle.putInt("resEvent", 0);
                        }

                        MPOSController.this.sendResult(4, bundle, callback);
                        // The reply must hold at least nine bytes: byte 0 is the PIN length and
                        // bytes 1 to 8 are the block.
                        byte[] pinResult = MPOSController.command.getPinData();
                        int pinLen = pinResult[0];
                        byte[] pinBlock = new byte[8];
                        System.arraycopy(pinResult, 1, pinBlock, 0, 8);
                        bundle = new Bundle();
                        bundle.putInt("pinLen", pinLen);
                        bundle.putByteArray("pinBlock", pinBlock);
                        MPOSController.this.sendResult(5, bundle, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Converts an exception into an error message (code 0) carrying errCode and errMsg. Matching
     * uses the exact class, so a subclass of MPOSException or of NullPointerException falls
     * through to the generic code 36 branch.
     */
    private void sendError(Exception exception, MPOSControllerCallback callback) {
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = callback;

        Bundle bundle = new Bundle();
        // NullPointerException and ArrayIndexOutOfBoundsException share code 33, and an encoding
        // failure gets code 35.
        if (exception.getClass().equals(NullPointerException.class)) {
            bundle.putInt("errCode", 33);
            bundle.putString("errMsg", "空指针异常");
        } else if (exception.getClass().equals(ArrayIndexOutOfBoundsException.class)) {
            bundle.putInt("errCode", 33);
            bundle.putString("errMsg", "数组越界异常");
        } else if (exception.getClass().equals(UnsupportedEncodingException.class)) {
            bundle.putInt("errCode", 35);
            bundle.putString("errMsg", "不支持编码格式异常");
        } else if (exception.getClass().equals(MPOSException.class)) {
            MPOSException e = (MPOSException) exception;
            // An MPOSException with a null message leaves the Bundle empty. The Handler then
            // reports errCode 0 and a null errMsg.
            if (e != null && e.getMessage() != null) {
                bundle.putInt("errCode", e.getErrCode());
                bundle.putString("errMsg", e.getMessage());
            }
        } else {
            bundle.putInt("errCode", 36);
            // Any other type is reported as code 36, and the message includes the exception's
            // class.
            bundle.putString("errMsg", "其他执行异常：" + exception.getClass());
        }

        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * The device time bytes are decoded as GBK text and delivered through code 12.
     */
    @Override
    public void getTime(final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String time = StringUtil.byteTostrGBK(command.getTime());
                        Bundle bundle = new Bundle();
                        bundle.putString("time", time);
                        MPOSController.this.sendResult(12, bundle, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * The time bytes are passed to the device unchanged, with only a null check. Success is
     * reported through code 13.
     */
    @Override
    public void setTime(final byte[] time, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (time == null) {
                            throw new MPOSException((byte)4, "非法参数：时间");
                        }

                        command.setTime(time);
                        MPOSController.this.sendResult(13, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Success of the device reset is reported with no data through code 14.
     */
    @Override
    public void reset(final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.reset();
                        MPOSController.this.sendResult(14, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * A flag of 1 always sends null data and ignores the ca argument. Any other flag sends ca as
     * given. Success is reported through code 15.
     */
    @Override
    public void updateCA(final int flag, final byte[] ca, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] caData = null;
                        if (flag != 1) {
                            caData = ca;
                        }

                        command.updateCA(flag, caData);
                        MPOSController.this.sendResult(15, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Follows the same rule as updateCA: a flag of 1 sends null data, and any other flag sends
     * aid. Success is reported through code 16.
     */
    @Override
    public void updateAID(final int flag, final byte[] aid, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] aidData = null;
                        if (flag != 1) {
                            aidData = aid;
                        }

                        command.updateAID(flag, aidData);
                        MPOSController.this.sendResult(16, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Runs three device calls in order: start, wait for the result with 60 passed as the timeout,
     * then fetch the data. When either of the first two returns false, the thread ends with no
     * callback at all. On success the same Bundle is sent twice, first as code 6, which passes the
     * fallback boolean, and then as code 25, which passes the status string.
     */
    @Override
    public void startPBOC(final byte[] tlvData, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tlvData == null) {
                            throw new MPOSException((byte)4, "非法参数：tlv数据");
                        }

                        boolean pbocData = MPOSController.command.startPBOC(tlvData);
                        if (pbocData) {
                            pbocData = MPOSController.command.reportPBOCResult(60);
                            if (pbocData) {
                                byte[] pbocResult = MPOSController.command.getPBOCData();
                                // Byte 0 of the reply is the status and is compared as hex text
                                // without regard to case. Status FE marks a fallback. Bytes 1 to 8
                                // are skipped, and the payload starts at offset 9.
                                String status = StringUtil.byte2HexStr(ByteUtil.cut(pbocResult, 0, 1));
                                boolean isFallback = status.equalsIgnoreCase("FE");
                                byte[] payData = ByteUtil.cut(pbocResult, 9, pbocResult.length - 9);
                                String pan = null;
                                String trackTwo = null;
                                String expire = null;
                                // Only status 03 is parsed. pan and trackTwo are taken from the
                                // reply, and 20 listed tags are copied into a new map, so a tag
                                // missing from the reply is stored as a null value. For any other
                                // status the raw payload is passed on and pan, trackTwo and expire
                                // stay null.
                                if (status.equalsIgnoreCase("03")) {
                                    Map<String, String> tlvMap = TlvUtil.tlvToMap(payData);
                                    pan = tlvMap.get("5F34");
                                    trackTwo = tlvMap.get("57");
                                    Map<String, String> map = new HashMap<>();
                                    map.put("9F26", tlvMap.get("9F26"));
                                    map.put("9F27", tlvMap.get("9F27"));
                                    map.put("9F10", tlvMap.get("9F10"));
                                    map.put("9F37", tlvMap.get("9F37"));
                                    map.put("9F36", tlvMap.get("9F36"));
                                    map.put("95", tlvMap.get("95"));
                                    map.put("9A", tlvMap.get("9A"));
                                    map.put("9C", tlvMap.get("9C"));
                                    map.put("9F02", tlvMap.get("9F02"));
                                    map.put("5F2A", tlvMap.get("5F2A"));
                                    map.put("82", tlvMap.get("82"));
                                    map.put("9F1A", tlvMap.get("9F1A"));
                                    map.put("9F03", tlvMap.get("9F03"));
                                    map.put("9F33", tlvMap.get("9F33"));
                                    map.put("9F34", tlvMap.get("9F34"));
                                    map.put("9F35", tlvMap.get("9F35"));
                                    map.put("9F1E", tlvMap.get("9F1E"));
                                    map.put("84", tlvMap.get("84"));
                                    map.put("9F09", tlvMap.get("9F09"));
                                    map.put("9F41", tlvMap.get("9F41"));
                                    if (trackTwo != null) {
                                        // "1234D25121010" becomes "1234=25121010", and the four
                                        // characters after the separator give "2512". Fewer than
                                        // four characters after it throws
                                        // StringIndexOutOfBoundsException, which is reported as
                                        // code 36.
                                        trackTwo = trackTwo.replace("D", "=");
                                        int i = trackTwo.indexOf("=");
                                        if (i != -1) {
                                            // Expiry date follows the track 2 separator
                                            expire = trackTwo.substring(i + 1, i + 5);
                                        }

                                        // The reduced tag set replaces the raw payload only when
                                        // track two was found. Without track two the result array
                                        // is null.
                                        payData = TlvUtil.mapToTlv(map);
                                    } else {
                                        payData = null;
                                    }
                                }

                                Bundle bundle = new Bundle();
                                bundle.putByteArray("result", payData);
                                bundle.putString("pan", pan);
                                bundle.putString("two", trackTwo);
                                bundle.putString("expire", expire);
                                bundle.putBoolean("isFallback", isFallback);
                                bundle.putString("execute", status);
                                MPOSController.this.sendResult(6, bundle, callback);
                                MPOSController.this.sendResult(25, bundle, callback);
                            }
                        }
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Checks that len bytes starting at index lie inside buffer. It is written as len > length -
     * index so that index + len cannot overflow. With a 20-byte buffer and index 13, a len of 7
     * passes and a len of 8 is rejected. An index equal to the length passes only with a len of 0.
     */
    private static void checkTrackBounds(byte[] buffer, int index, int len) throws MPOSException {
        if (index < 0 || len < 0 || index > buffer.length || len > buffer.length - index) {
            throw new MPOSException((byte)13, "读取磁道数据错误");
        }
    }

    /**
     * The callback travels in msg.obj. A null Bundle is allowed, because Message.getData on the
     * Handler side then returns an empty Bundle, so every getter yields its default.
     */
    private void sendResult(int what, Bundle data, MPOSControllerCallback callback) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = callback;
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /**
     * A missing authRespond is rejected before anything is sent. Its hex form is placed under tag
     * 8A, replacing any 8A already present in tlvData, and 9F36 is removed from the supplied data.
     * Without tlvData only 8A is sent.
     */
    @Override
    public void secondPBOC(final byte[] authRespond, final byte[] tlvData, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (authRespond == null) {
                            throw new MPOSException((byte)4, "非法参数：39域");
                        }

                        Map<String, String> tlvMap;
                        if (tlvData != null) {
                            tlvMap = TlvUtil.SpecialtlvToMap(tlvData);
                            tlvMap.remove("9F36");
                            tlvMap.put("8A", StringUtil.byte2HexStr(authRespond));
                        } else {
                            tlvMap = new HashMap<>();
                            tlvMap.put("8A", StringUtil.byte2HexStr(authRespond));
                        }

                        byte[] transData = TlvUtil.mapToTlv(tlvMap);
                        boolean pbocData = MPOSController.command.secondPBOC(transData);
                        if (pbocData) {
                            // As in startPBOC, a false return from either call ends the thread
                            // with no callback.
                            pbocData = MPOSController.command.reportSecondPBOCResult(60);
                            if (pbocData) {
                                byte[] result = MPOSController.command.getSecondPBOCData();
                                Map<String, String> map = TlvUtil.tlvToMap(result);
                                // The value of 9F06 is moved to tag 4F, overwriting any 4F in the
                                // reply. When 9F06 is absent, 4F is stored with a null value.
                                String tag9F06 = map.get("9F06");
                                map.remove("9F06");
                                map.put("4F", tag9F06);
                                byte[] resultData = TlvUtil.mapToTlv(map);
                                Bundle bundle = new Bundle();
                                bundle.putByteArray("result", resultData);
                                MPOSController.this.sendResult(7, bundle, callback);
                            }
                        }
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * The flag is passed to the device unchanged. Success is reported through code 17.
     */
    @Override
    public void endPBOC(final int flag, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.endPBOC(flag);
                        MPOSController.this.sendResult(17, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Runs synchronously on the caller's thread, and exceptions reach the caller instead of a
     * callback. The three direct readers differ only in the first two-byte argument: 00 00, 00 11
     * and 00 22 in hex. Each of them passes 00 11 as the second argument.
     */
    @Override
    public String getPsam() throws Exception, MPOSException {
        byte[] data = command.getData(new byte[2], new byte[]{0, 17});
        // Logs with a fixed tag and then with the class as tag, printing the raw bytes as hex
        // before they are decoded.
        Log.d("CMPOSController", "读取PSAM成功");
        Log.d(this.getClass(), StringUtil.byte2HexStr(data));
        return StringUtil.byteTostrGBK(data);
    }

    @Override
    public String getMchntCD() throws Exception {
        byte[] data = command.getData(new byte[]{0, 17}, new byte[]{0, 17});
        return StringUtil.byteTostrGBK(data);
    }

    @Override
    public String getTermID() throws Exception {
        byte[] data = command.getData(new byte[]{0, 34}, new byte[]{0, 17});
        return StringUtil.byteTostrGBK(data);
    }

    /**
     * Stores text in the device record selected by 00 33 in hex. With the 32-byte limit the
     * longest record is 33 bytes, which is exactly the size getUserDefinedDataOne requests.
     */
    @Override
    public void setUserDefinedDataOne(final String Data, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Data == null) {
                            throw new MPOSException((byte)4, "非法参数：数据一");
                        }

                        byte[] bytes = null;

                        try {
                            bytes = Data.getBytes("GBK");
                        } catch (UnsupportedEncodingException ignored) {
                        }

                        // Stored with a leading length byte. For "abc" the data is 03 61 62 63 and
                        // the length field is 4. The record holds at most 32 bytes; a longer text
                        // is refused.
                        if (bytes.length > 32) {
                            throw new MPOSException((byte)4, "非法参数：数据一");
                        }

                        byte[] data = new byte[bytes.length + 1];
                        data[0] = (byte) bytes.length;
                        System.arraycopy(bytes, 0, data, 1, bytes.length);
                        // The second argument repeats the record length as two bytes, the high
                        // byte always zero. This works because the length never exceeds 33.
                        command.setData(new byte[]{0, 51}, new byte[]{0, (byte) (bytes.length + 1)}, data);
                        MPOSController.this.sendResult(18, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Reads the 33-byte record written by setUserDefinedDataOne. Byte 2 of the reply holds the
     * stored text length. The text is then cut from the static CorresponseUtil.cBuffer at offset
     * 3, not from the returned array, so it depends on that shared buffer still holding this
     * reply.
     */
    @Override
    public void getUserDefinedDataOne(final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] response = command.getData(new byte[]{0, 51}, new byte[]{0, 33});
                        int length = response[2];
                        // A length outside 0 to 32, such as 0xFF read as -1, does not cause an
                        // error. Instead the fixed default text is delivered as the result.
                        if (length <= 32 && length >= 0) {
                            String user = StringUtil.byteTostrGBK(ByteUtil.cut(CorresponseUtil.cBuffer, 3, length));
                            Bundle bundle = new Bundle();
                            bundle.putString("data", user);
                            MPOSController.this.sendResult(19, bundle, callback);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("data", "000001000001");
                            MPOSController.this.sendResult(19, bundle, callback);
                        }
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Same format as setUserDefinedDataOne, but it uses record 00 54 in hex and reports through
     * code 20.
     */
    @Override
    public void setUserDefinedDataTwo(final String Data, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Data == null) {
                            throw new MPOSException((byte)4, "非法参数：数据二");
                        }

                        byte converted = 0;
                        byte[] bytes = null;

                        try {
                            bytes = Data.getBytes("GBK");
                            // converted is set to -1 only after encoding succeeds, so an encoding
                            // failure is reported as an MPOSException rather than through a null
                            // bytes array.
                            converted = -1;
                        } catch (UnsupportedEncodingException ignored) {
                        }

                        if (converted != -1) {
                            throw new MPOSException((byte)4, "数据格式转换出错");
                        }

                        if (bytes.length > 32) {
                            throw new MPOSException((byte)4, "非法参数：数据二");
                        }

                        byte[] data = new byte[bytes.length + 1];
                        data[0] = (byte) bytes.length;
                        System.arraycopy(bytes, 0, data, 1, bytes.length);
                        command.setData(new byte[]{0, 84}, new byte[]{0, (byte) (bytes.length + 1)}, data);
                        MPOSController.this.sendResult(20, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Same read as getUserDefinedDataOne, using record 00 54 in hex. An out-of-range length here
     * is an error with code 4 instead of a default value.
     */
    @Override
    public void getUserDefinedDataTwo(final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] response = command.getData(new byte[]{0, 84}, new byte[]{0, 33});
                        int length = response[2];
                        if (length <= 32 && length >= 0) {
                            String user = StringUtil.byteTostrGBK(ByteUtil.cut(CorresponseUtil.cBuffer, 3, length));
                            Bundle bundle = new Bundle();
                            bundle.putString("data", user);
                            MPOSController.this.sendResult(21, bundle, callback);
                        } else {
                            throw new MPOSException((byte)4, "未设置数据");
                        }
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    @Override
    public void disperseWKey(final int tmkId, final byte[] tdk, final byte[] mak, final byte[] pik, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // At least one of the three keys must be given. A missing key is sent with
                        // length 0, a null key and a 4-byte zero check value.
                        if (tdk == null && mak == null && pik == null) {
                            throw new MPOSException((byte)4, "参数错误");
                        }

                        byte[] tdkCheck = new byte[4];
                        // Accepted lengths are 20, 12, 16 and 0. A 20-byte key becomes 16 key
                        // bytes plus its check. A 12-byte key loses its 4-byte check, and its 8
                        // remaining bytes are doubled, giving (12 - 4) * 2 = 16. A 16-byte key is
                        // sent as is with a zero check.
                        int tdkLen = tdk == null?0:tdk.length;
                        int makLen = mak == null?0:mak.length;
                        int pikLen = pik == null?0:pik.length;
                        // All three keys go to the same slot number, 99 minus the key id, so a key
                        // id of 2 sends every key with slot 97.
                        int wsIndex = 99 - tmkId;
                        byte[] tdkKey = tdk;
                        byte[] makCheck = new byte[4];
                        byte[] makKey = mak;
                        byte[] pikCheck = new byte[4];
                        byte[] pikKey = pik;
                        // Keys carry a 4-byte check value at the end; an 8-byte key is doubled to 16 bytes
                        if (tdkLen == 20) {
                            tdkLen -= 4;
                            tdkCheck = ByteUtil.cut(tdk, 16, 4);
                            tdkKey = ByteUtil.cut(tdk, 0, 16);
                        } else if (tdkLen == 12) {
                            tdkLen -= 4;
                            tdkLen *= 2;
                            tdkCheck = ByteUtil.cut(tdk, 8, 4);
                            byte[] tdkHalf = ByteUtil.cut(tdk, 0, 8);
                            tdkKey = ByteUtil.append(tdkHalf, tdkHalf);
                        } else if (tdkLen != 16 && tdkLen != 0) {
                            throw new MPOSException((byte)4, "非法参数");
                        }

                        // Applies the same length rules as the first key.
                        if (makLen == 20) {
                            makLen -= 4;
                            makCheck = ByteUtil.cut(mak, 16, 4);
                            makKey = ByteUtil.cut(mak, 0, 16);
                        } else if (makLen == 12) {
                            makLen -= 4;
                            makLen *= 2;
                            makCheck = ByteUtil.cut(mak, 8, 4);
                            byte[] makHalf = ByteUtil.cut(mak, 0, 8);
                            makKey = ByteUtil.append(makHalf, makHalf);
                        } else if (makLen != 16 && makLen != 0) {
                            throw new MPOSException((byte)4, "非法参数");
                        }

                        // Applies the same length rules again. Any other length, for example 24,
                        // stops the whole call before anything is sent.
                        if (pikLen == 20) {
                            pikLen -= 4;
                            pikCheck = ByteUtil.cut(pik, 16, 4);
                            pikKey = ByteUtil.cut(pik, 0, 16);
                        } else if (pikLen == 12) {
                            pikLen -= 4;
                            pikLen *= 2;
                            pikCheck = ByteUtil.cut(pik, 8, 4);
                            byte[] pikHalf = ByteUtil.cut(pik, 0, 8);
                            pikKey = ByteUtil.append(pikHalf, pikHalf);
                        } else if (pikLen != 16 && pikLen != 0) {
                            throw new MPOSException((byte)4, "非法参数");
                        }

                        byte needIDLength = -128;
                        // tmkId is passed unchanged alongside the derived slot number, and the
                        // slot number is repeated once for each of the three keys.
                        command.disperseTDKey(needIDLength, tmkId, wsIndex, tdkLen, tdkKey, tdkCheck, wsIndex, makLen, makKey, makCheck, wsIndex, pikLen, pikKey, pikCheck);
                        MPOSController.this.sendResult(10, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * The slot number is computed on the caller's thread. Unlike the other operations, errors are
     * remapped before sendError sees them: null-pointer, array-bounds and unexpected exceptions
     * all become code 13 with their own messages, and only an MPOSException keeps its own code.
     */
    @Override
    public void calMac(final int keyIdx, final byte[] data, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            final int wkId = 99 - keyIdx;

            (new Thread() {
                @Override
                public void run() {
                    try {
                        if (data == null) {
                            throw new MPOSException((byte)4, "非法参数：计算数据");
                        }

                        // The result is delivered as raw bytes through code 11, which calls
                        // onCalMACSuc.
                        byte[] mac = command.calMac(3, wkId, data);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("result", mac);
                        MPOSController.this.sendResult(11, bundle, callback);
                    } catch (NullPointerException e) {
                        Exception e1 = new MPOSException((byte)13, "SDK执行异常:空指针");
                        MPOSController.this.sendError(e1, callback);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Exception e2 = new MPOSException((byte)13, "SDK执行异常:数组越界");
                        MPOSController.this.sendError(e2, callback);
                    } catch (Exception e) {
                        // Logs every caught exception of the general kind with an empty tag before
                        // it is classified.
                        android.util.Log.d("", "" + e);
                        if (e.getClass().equals(MPOSException.class)) {
                            MPOSController.this.sendError((MPOSException) e, callback);
                        } else {
                            Exception e3 = new MPOSException((byte)13, "SDK执行异常");
                            MPOSController.this.sendError(e3, callback);
                        }
                    }

                }
            }).start();
        }
    }

    /**
     * All three lines must be non-null. Each is encoded as GBK and sent with its offset and the
     * timeout, and success is reported through code 23.
     */
    @Override
    public void terminalShow(final int secondOffset, final String secondData, final int thirdOffset, final String thirdData, final int fourOffset, final String fourData, final int tmo, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (secondData == null) {
                            throw new MPOSException((byte)4, "非法参数：二");
                        }

                        if (thirdData == null) {
                            throw new MPOSException((byte)4, "非法参数：三");
                        }

                        if (fourData == null) {
                            throw new MPOSException((byte)4, "非法参数：四");
                        }

                        MPOSController.command.displayOnTerminal(secondOffset, secondData.getBytes("GBK"), thirdOffset, thirdData.getBytes("GBK"), fourOffset, fourData.getBytes("GBK"), tmo);
                        MPOSController.this.sendResult(23, (Bundle) null, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Names for the `what` codes, which sendResult, sendError and the Handler switch use as
     * numeric literals. Changing a code means changing the sender and the switch case together.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_SWIP_EDETECTED = 1;
    private static final int MSG_SWIPE_COMPLETED = 2;
    private static final int MSG_UPDATERESULT = 3;
    private static final int MSG_PIN_EDETECTED = 4;
    private static final int MSG_PIN_COMPLETED = 5;
    private static final int MSG_PBOC_RESULT = 6;
    private static final int MSG_SECOND_PBOC_RESULT = 7;
    private static final int MSG_GET_MPOSVERSIONSUC = 8;
    private static final int MSG_DISPERSETMKSUC = 9;
    private static final int MSG_DISPERSEWKSUC = 10;
    private static final int MSG_CALMACSUC = 11;
    private static final int MSG_GETTIMESUC = 12;
    private static final int MSG_SETTIMESUC = 13;
    private static final int MSG_RESETSUC = 14;
    private static final int MSG_UPCASUC = 15;
    private static final int MSG_UPAIDSUC = 16;
    private static final int MSG_ENDPBOCSUC = 17;
    private static final int MSG_SETDATAONESUC = 18;
    private static final int MSG_GETDATAONESUC = 19;
    private static final int MSG_SETDATATWOSUC = 20;
    private static final int MSG_GETDATATWOSUC = 21;
    private static final int MSG_CHECKKEYSUC = 22;
    private static final int MSG_TERMINALSHOWSUC = 23;
    private static final int MSG_SWIPE_COMPLETED_TEST = 24;
    private static final int MSG_PBOC_RESULT_EXECUTE = 25;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * initialises this class, and every callback runs on that thread. Because it is static, one
     * Handler serves every call and instance.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj always holds the callback passed to sendResult or sendError, so it is cast
            // without a check.
            MPOSControllerCallback callback = (MPOSControllerCallback) msg.obj;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 0:
                    callback.onError(bundle.getInt("errCode"), bundle.getString("errMsg"));
                    break;
                case 1:
                    callback.onCardSwipeDetected(bundle.getInt("resEvent"));
                    break;
                case 2:
                    callback.onCardSwipeSuc(bundle.getString("pan"), bundle.getString("expire"), bundle.getString("one"), bundle.getString("two"), bundle.getString("three"));
                    break;
                // Carries update progress: pro is a percentage on success, and suc is false on
                // failure.
                case 3:
                    callback.onUpdateResult(bundle.getInt("pro"), bundle.getBoolean("suc"));
                    break;
                case 4:
                    callback.onPinEnterDetected(bundle.getInt("resEvent"));
                    break;
                case 5:
                    callback.onPinInputSuc(bundle.getInt("pinLen"), bundle.getByteArray("pinBlock"));
                    break;
                // Code 6 and code 25 both go to onStartPbocSuc but to different overloads: one
                // takes the fallback boolean and the other takes the status string.
                case 6:
                    callback.onStartPbocSuc(bundle.getByteArray("result"), bundle.getString("pan"), bundle.getString("two"), bundle.getString("expire"), bundle.getBoolean("isFallback"));
                    break;
                case 7:
                    callback.onSecondPbocSuc(bundle.getByteArray("result"));
                    break;
                case 8:
                    callback.onGetMPOSVersionSuc((MPOSVersion) bundle.getSerializable("version"));
                    break;
                case 9:
                    callback.onDisperseTMKSuc();
                    break;
                case 10:
                    callback.onDisperseWKSuc();
                    break;
                case 11:
                    callback.onCalMACSuc(bundle.getByteArray("result"));
                    break;
                case 12:
                    callback.onGetTimeSuc(bundle.getString("time"));
                    break;
                case 13:
                    callback.onSetTimeSuc();
                    break;
                case 14:
                    callback.onResetSuc();
                    break;
                case 15:
                    callback.onUpCASuc();
                    break;
                case 16:
                    callback.onUpAIDSuc();
                    break;
                case 17:
                    callback.onEndPBOCSuc();
                    break;
                case 18:
                    callback.onSetDataOneSuc();
                    break;
                case 19:
                    callback.onGetDataOneSuc(bundle.getString("data"));
                    break;
                case 20:
                    callback.onSetDataTwoSuc();
                    break;
                case 21:
                    callback.onGetDataTwoSuc(bundle.getString("data"));
                    break;
                // The check result is repackaged as a raw HashMap with the keys "exist" and "cv".
                case 22:
                    HashMap map = new HashMap();
                    map.put("exist", bundle.getBoolean("exist"));
                    map.put("cv", bundle.getByteArray("cv"));
                    callback.onCheckKeySuc(map);
                    break;
                case 23:
                    callback.onTerminalShowSuc();
                    break;
                case 24:
                    callback.onCardSwipeTestSuc(bundle.getString("result"));
                    break;
                case 25:
                    callback.onStartPbocSuc(bundle.getByteArray("result"), bundle.getString("pan"), bundle.getString("two"), bundle.getString("expire"), bundle.getString("execute"));
                    break;
                // Unknown codes are dropped without a callback.
                default:
                    break;
            }

        }
    };

    /**
     * Size in bytes of each firmware chunk sent during step 1.
     */
    private int loadLen = 1000;
    /**
     * Last percentage reported during the transfer, so that progress is only sent when it grows.
     */
    private int lastPro = 0;
    /**
     * Offset the device says it expects next. It is replaced from every successful reply.
     */
    private int expectedOffset;
    /**
     * Update phase: 0 start, 1 chunk transfer, 2 end, 3 finished.
     */
    private int step;
    /**
     * Set when a failure should stop the update loop.
     */
    private boolean isExist = false;
    /**
     * True while an update runs. It is volatile because the worker thread clears it while other
     * threads test it.
     */
    private volatile boolean isDownload = false;

    /**
     * Test-and-set under the instance lock, so that of two concurrent updateApp calls only one
     * sees true.
     */
    private synchronized boolean beginDownload() {
        if (this.isDownload) {
            return false;
        }
        this.isDownload = true;
        return true;
    }

    /**
     * Reads the whole stream into memory, resets the update state and calls loadData repeatedly
     * until step passes 2 or a failure sets isExist. A call made while another update is running
     * returns at once with no callback. The running flag is cleared on both the normal and the
     * exception path.
     */
    @Override
    public void updateApp(final InputStream in, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            if (this.beginDownload()) {
                (new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (in == null) {
                                throw new MPOSException((byte)4, "非法参数");
                            }

                            byte[] updateData = MPOSController.this.getUpdateData(in);
                            // getUpdateData returns null when reading fails, and that case is
                            // reported as an invalid argument.
                            if (updateData == null) {
                                throw new MPOSException((byte)4, "非法参数");
                            }
                            MPOSController.this.isExist = false;
                            MPOSController.this.step = 0;
                            MPOSController.this.lastPro = 0;
                            MPOSController.this.expectedOffset = 0;
                            MPOSController.this.isDownload = true;

                            // The step stays the same when the device echoes the wrong step, so
                            // the same request is repeated on the next pass.
                            do {
                                MPOSController.this.loadData(updateData, callback);
                            } while (MPOSController.this.step <= 2 && !MPOSController.this.isExist);

                            MPOSController.this.isDownload = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            MPOSController.this.isDownload = false;
                            MPOSController.this.sendError(e, callback);
                        }

                    }
                }).start();
            }

        }
    }

    /**
     * Sends the request for the current step. Steps 0 and 2 send flags 1 and 3 with a zero offset
     * and no data, and step 1 sends the next chunk. A null reply reports failure and stops the
     * loop; its pro value is a plain ratio, so 3500 of 10000 bytes gives 0.
     */
    private void loadData(byte[] data, MPOSControllerCallback callback) throws Exception {
        byte[] result = null;
        switch (this.step) {
            case 0:
                byte[] startOffset = new byte[4];
                result = this.update_app((byte) 1, startOffset, (byte[]) null);
                break;
            case 1:
                result = this.downloadData(data, callback);
                break;
            case 2:
                byte[] endOffset = new byte[4];
                result = this.update_app((byte) 3, endOffset, (byte[]) null);
        }

        if (result == null) {
            int pro = this.expectedOffset / data.length;
            Bundle bundle = new Bundle();
            bundle.putBoolean("suc", false);
            bundle.putInt("pro", pro);
            this.sendResult(3, bundle, callback);
            this.isExist = true;
        } else {
            this.dealResult(data, result, callback);
        }
    }

    /**
     * Takes a full chunk from the expected offset, or the remainder at the end. For 2500 bytes,
     * offsets 0 and 1000 send 1000 bytes each, and offset 2000 sends 2500 % 1000 = 500. The
     * remainder size is correct only while the device acknowledges multiples of loadLen.
     */
    private byte[] downloadData(byte[] data, MPOSControllerCallback callback) throws Exception {
        byte[] chunk;
        if (this.expectedOffset + this.loadLen > data.length) {
            int load = data.length % this.loadLen;
            chunk = new byte[load];
            System.arraycopy(data, this.expectedOffset, chunk, 0, load);
        } else {
            chunk = new byte[this.loadLen];
            System.arraycopy(data, this.expectedOffset, chunk, 0, this.loadLen);
        }

        byte[] offset = StringUtil.intToByteArray(this.expectedOffset);
        return this.update_app((byte) 2, offset, chunk);
    }

    /**
     * A reply holds the echoed step in byte 0, a two-byte status in bytes 1 and 2, and the next
     * expected offset in its last four bytes. The echoed step must be one more than the current
     * step. A mismatch reports failure but does not stop the loop.
     */
    private void dealResult(byte[] data, byte[] result, MPOSControllerCallback callback) {
        byte resultStep = result[0];
        byte[] status = new byte[]{result[1], result[2]};
        // The status bytes are turned into text with the platform charset and compared with the
        // two characters "00". Any other status reports failure and stops the loop.
        if ("00".equals(new String(status))) {
            if (resultStep != this.step + 1) {
                int pro = this.expectedOffset / data.length;
                Bundle bundle = new Bundle();
                bundle.putBoolean("suc", false);
                bundle.putInt("pro", pro);
                this.sendResult(3, bundle, callback);
                return;
            }

            byte[] offset = new byte[4];
            System.arraycopy(result, result.length - 4, offset, 0, 4);
            this.expectedOffset = StringUtil.byteArrayToInt(offset);
            // During transfer, the step advances only when the device has acknowledged every byte.
            // Until then progress is sent as a whole percentage, so for 2500 bytes an acknowledged
            // 1000 gives 40 and 2000 gives 80.
            if (this.step == 1) {
                if (this.expectedOffset == data.length) {
                    ++this.step;
                } else {
                    int pro = this.expectedOffset * 100 / data.length;
                    if (pro > this.lastPro) {
                        Bundle bundle1 = new Bundle();
                        bundle1.putBoolean("suc", true);
                        bundle1.putInt("pro", pro);
                        this.sendResult(3, bundle1, callback);
                        this.lastPro = pro;
                    }
                }
            } else {
                // The start and end steps advance on any matching successful reply. After the end
                // step, step reaches 3 and the loop ends without a further message.
                ++this.step;
            }

            // The 100% report is sent once the transfer completes, before the end command is sent.
            if (this.step == 2) {
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("suc", true);
                bundle2.putInt("pro", 100);
                this.sendResult(3, bundle2, callback);
            }
        } else {
            int pro = this.expectedOffset / data.length;
            Bundle bundle = new Bundle();
            bundle.putBoolean("suc", false);
            bundle.putInt("pro", pro);
            this.sendResult(3, bundle, callback);
            this.isExist = true;
        }

    }

    /**
     * Reads copy 1024 bytes at a time into a growing buffer until read returns -1. An
     * IOException is printed, and null is returned.
     */
    private byte[] getUpdateData(InputStream in) {
        byte[] data = null;

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count = 0;

            // Loops until read returns -1. total is added up but nothing reads it.
            for (int total = 0; count != -1; total += count) {
                byte[] buffer = new byte[1024];
                count = in.read(buffer, 0, 1024);
                if (count > 0) {
                    out.write(buffer, 0, count);
                }
            }

            data = out.toByteArray();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Passes straight through to the device. A null reply is treated by loadData as a failed step.
     */
    public byte[] update_app(byte flag, byte[] offset, byte[] data) throws Exception {
        return command.update_app(flag, offset, data);
    }

    /**
     * The argument 130 is passed unchanged. In the reply, byte 0 equal to 1 means the key exists,
     * and bytes 1 to 4 are its check value. Both are sent through code 22 and turned into a map by
     * the Handler.
     */
    @Override
    public void checkKey(final int index, final MPOSControllerCallback callback) {
        if (callback == null) {
            throw new RuntimeException("无效回调对象");
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] checkVal = MPOSController.command.getCheckVal(index, 130);
                        boolean exist = checkVal[0] == 1;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("exist", exist);
                        bundle.putByteArray("cv", ByteUtil.cut(checkVal, 1, 4));
                        MPOSController.this.sendResult(22, bundle, callback);
                    } catch (Exception e) {
                        MPOSController.this.sendError(e, callback);
                    }

                }
            })).start();
        }
    }

    /**
     * Uses the context stored by the most recent getInstance call.
     */
    @Override
    public void discovery(int mode, BluetoothController.BluetoothSearchListener listener) {
        bController.discovery(mContext, mode, listener);
    }

    @Override
    public void connect(String macAddress, BluetoothController.BluetoothStateListener listener) {
        // This and the following Bluetooth methods delegate directly to the shared
        // BluetoothController on the caller's thread, with no Handler message.
        bController.connect(macAddress, listener);
    }

    @Override
    public void stop() {
        bController.stop();
    }

    @Override
    public int getState() {
        return bController.getState();
    }

    @Override
    public void stopDiscovery() {
        bController.stopDiscovery();
    }

    @Override
    public void closeBluetooth() {
        bController.closeBluetooth();
    }

    // Not supported by this device; always returns null
    @Override
    public byte[] query_e_cash(byte circleFlag) {
        return null;
    }
}
