// Stand-in for the reader vendor's com.dralero.mpos.bluetooth.BluetoothIO, the Bluetooth link the
// reader protocol (com.dralero.command) writes its packets to. Behind it sits one simulated reader
// that answers each request packet in the protocol's frame format and queues its reports, the way
// the link's reading thread hands packets to CorresponseUtil.dataList. A run or test sets the card
// (track 2, IC data TLV), the PIN the cardholder types, and (if any) the transport key under which
// the sign-in's master key arrives, else it comes in the clear as the payment host sends it; master
// and work keys load through the protocol, and the MAC and PIN block are computed with them.
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.dralero.command.CorresponseUtil;
import com.dralero.mpos.protocol.HandleProtocol;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.DecryptUtil;
import com.dralero.mpos.util.EncryptUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothIO {

    /** Set when the link drops during a report; the protocol code clears it. */
    public static boolean isBlueLost = false;

    // ---- the simulated reader, set by a run or a test ----
    public static boolean deviceOn = true;
    public static String deviceName = "C821-SIM";
    public static String deviceAddress = "00:11:22:33:44:55";
    /** The serial number its version report carries (the app keeps its first 13 characters). */
    public static String serialNo = "C821000000001";
    /**
     * Key under which the master key is delivered encrypted (16 bytes); null (as it starts): the
     * master key comes as the payment host stand-in sends it, in the clear with its check value.
     */
    public static byte[] transportKey = null;
    /** The chip's own key, from which its cryptogram (9F26) is computed. */
    private static final byte[] CARD_KEY = HexUtil.toBCD("33333333333333334444444444444444");

    private static String track2;
    private static String icData;
    private static String pin;
    private static boolean cardPending;

    private static BluetoothIO instance;
    private final HandleProtocol protocol = new HandleProtocol();
    private final Map<Integer, byte[]> tmk = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> tdk = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> mak = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> pik = new HashMap<Integer, byte[]>();
    private final Map<String, byte[]> userData = new HashMap<String, byte[]>();
    private BluetoothController.BluetoothStateListener listener;
    private int state = BluetoothController.STATE_NONE;
    private byte[] pinResult;
    private byte[] pbocTerminal;
    private byte[] secondInput;
    private final List<byte[]> pending = new ArrayList<byte[]>();

    public static synchronized BluetoothIO getInstance() {
        if (instance == null) {
            instance = new BluetoothIO();
            CorresponseUtil.dataList = Collections.synchronizedList(new ArrayList<byte[]>());
        }
        return instance;
    }

    /**
     * Puts a card to the reader: track 2 as digits with '=' or 'D' between PAN and expiry, and
     * the chip's TLV as hex (null for a magnetic-stripe card). A swipe that waits gets it now.
     */
    public static void presentCard(String track2Data, String icTlvHex) {
        track2 = track2Data == null ? null : track2Data.replace('=', 'D');
        icData = icTlvHex;
        if (cardPending) {
            cardPending = false;
            getInstance().report(new byte[] { 0x03, 0x02 }, new byte[] { swipeStatus() });
        }
    }

    /** The PIN the cardholder will type; null cancels the PIN entry, "" skips it. */
    public static void setPin(String digits) {
        pin = digits;
    }

    /** Takes the card away and forgets the keys (a new reader). */
    public static synchronized void reset() {
        track2 = null;
        icData = null;
        pin = null;
        cardPending = false;
        deviceOn = true;
        instance = null;
        getInstance();
    }

    // ---- the link ----

    public void setSocket(BluetoothSocket socket) {
        state = socket != null ? BluetoothController.STATE_CONNECTED : BluetoothController.STATE_NONE;
    }

    public void setListener(BluetoothController.BluetoothStateListener stateListener) {
        listener = stateListener;
    }

    void setState(int newState) {
        state = newState;
    }

    public int getState() {
        return state;
    }

    void close() {
        if (state == BluetoothController.STATE_CONNECTED) {
            state = BluetoothController.STATE_DISCONNECT;
            isBlueLost = true;
            if (listener != null) {
                listener.onStateChange(state);
            }
        }
    }

    /** One request packet to the reader; its answer (and any report) is queued at once. */
    public void write(byte[] packet) {
        if (state != BluetoothController.STATE_CONNECTED || packet.length < 11) {
            return;
        }
        int len = (packet[4] & 0xff) | ((packet[5] & 0xff) << 8);
        byte[] cmd = { packet[6], packet[7] };
        byte[] data = ByteUtil.cut(packet, 8, len - 2);
        byte sn = packet[3];
        pending.clear();
        try {
            byte[] answer = answer(cmd, data);
            CorresponseUtil.dataList.add(protocol.packResponse(sn, cmd, (byte) 0x41, sn, answer));
        } catch (ReaderError e) {
            CorresponseUtil.dataList.add(protocol.packResponse(sn, cmd, (byte) 0x45, e.code, null));
        }
        // reports follow the answer, as the reader sends them once the cardholder has acted
        CorresponseUtil.dataList.addAll(pending);
    }

    private static class ReaderError extends Exception {
        final byte code;

        ReaderError(int code) {
            this.code = (byte) code;
        }
    }

    private void report(byte[] cmd, byte[] data) {
        CorresponseUtil.dataList.add(protocol.packProtocol((byte) 0xff, cmd, data));
    }

    private void later(byte[] cmd, byte[] data) {
        pending.add(protocol.packProtocol((byte) 0xff, cmd, data));
    }

    private static byte swipeStatus() {
        return (byte) (icData != null ? 5 : 0);
    }

    private byte[] answer(byte[] cmd, byte[] d) throws ReaderError {
        int c = ((cmd[0] & 0xff) << 8) | (cmd[1] & 0xff);
        switch (c) {
            case 0x0101: // version
                return version();
            case 0x0104: // store data: mode(2) id(2) data
                userData.put(HexUtil.toString(ByteUtil.cut(d, 0, 2)), ByteUtil.cut(d, 4, d.length - 4));
                return null;
            case 0x0105: { // read data: mode(2) id(2)
                byte[] stored = userData.get(HexUtil.toString(ByteUtil.cut(d, 0, 2)));
                return ByteUtil.append(ByteUtil.cut(d, 0, 2), stored == null ? new byte[] { 0 } : stored);
            }
            case 0x0108: // time
                return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).getBytes();
            case 0x0201: // master key in clear: type, index, len, key
                tmk.put(d[1] & 0xff, ByteUtil.cut(d, 3, d[2] & 0xff));
                return null;
            case 0x0206: { // master key under the transport key: type, index, dk, len, key, kcv
                byte[] key = ByteUtil.cut(d, 4, d[3] & 0xff);
                key = transportKey == null ? key : tdes(transportKey, key, false);
                if (key.length == 8) { // a single-length key
                    key = ByteUtil.append(key, key);
                }
                checkValue(key, ByteUtil.cut(d, 4 + (d[3] & 0xff), 4));
                tmk.put(d[1] & 0xff, key);
                return null;
            }
            case 0x0202:
                loadWorkKeys(d);
                return null;
            case 0x0203: { // MAC: id, index, len(2), data
                int n = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
                return mac(key(mak, d[1]), ByteUtil.cut(d, 4, n));
            }
            case 0x0205: { // check value: type, index
                byte[] key = tmk.get(d[1] & 0xff);
                return ByteUtil.append(new byte[] { (byte) (key == null ? 0 : 1) },
                        key == null ? new byte[4] : ByteUtil.cut(tdes(key, new byte[8], true), 0, 4));
            }
            case 0x0301: // swipe
            case 0x0304:
            case 0x0307:
                if (track2 == null) {
                    cardPending = true;
                } else {
                    later(new byte[] { 0x03, (byte) (c == 0x0307 ? 0x08 : 0x02) }, new byte[] { swipeStatus() });
                }
                return null;
            case 0x0303: // track data
            case 0x0305:
            case 0x0308:
                return tracks();
            case 0x0401: // PIN entry: the PIN key index and the PAN field stand at offsets 11 and 12
            case 0x0406:
                return startPin(cmd, d[11], ByteUtil.cut(d, 12, 8));
            case 0x0403:
            case 0x0405:
                if (pinResult == null) {
                    throw new ReaderError(0x42);
                }
                return pinResult;
            case 0x0503: // first PBOC pass
            case 0x050e:
                pbocTerminal = d;
                later(new byte[] { cmd[0], (byte) (cmd[1] + 1) }, new byte[] { (byte) (icData == null ? 0x31 : 0) });
                return null;
            case 0x0505:
            case 0x0510:
                return pbocResult();
            case 0x0506: // second PBOC pass
                secondInput = d;
                later(new byte[] { 0x05, 0x07 }, new byte[] { 0 });
                return null;
            case 0x0508:
                return secondResult();
            case 0x0102: case 0x0103: case 0x0107: case 0x0109: case 0x0501: case 0x0502:
            case 0x0509: case 0x0701: case 0x0001: case 0x0002:
                return null;
            default:
                throw new ReaderError(0x0A);
        }
    }

    private byte[] version() {
        byte[] v = new byte[64];
        byte[] sn = serialNo.getBytes();
        System.arraycopy(sn, 0, v, 0, Math.min(31, sn.length));
        v[32] = (byte) (tmk.isEmpty() ? 0 : 1);
        v[33] = 0x10;
        v[34] = 0x01;
        v[35] = 0x10;
        v[36] = 0x02;
        v[46] = 0x21;
        v[47] = 0x01;
        System.arraycopy("C821    ".getBytes(), 0, v, 48, 8);
        return v;
    }

    /** type, MK index, then index, length, key, check value for TDK, MAK and PIK in turn. */
    private void loadWorkKeys(byte[] d) throws ReaderError {
        byte[] master = tmk.get(d[1] & 0xff);
        if (master == null) {
            throw new ReaderError(0x01); // no master key
        }
        int p = 2;
        int tdkIndex = d[p++] & 0xff;
        int tdkLen = d[p++] & 0xff;
        byte[] tdkKey = ByteUtil.cut(d, p, 16);
        p += 16 + 4;
        byte[][] keys = new byte[2][];
        int[] index = new int[2];
        byte[][] cv = new byte[2][];
        for (int k = 0; k < 2; k++) {
            index[k] = d[p++] & 0xff;
            int len = d[p++] & 0xff;
            keys[k] = len == 0 ? null : tdes(master, ByteUtil.cut(d, p, len), false);
            cv[k] = ByteUtil.cut(d, p + 16, 4);
            p += 20;
            if (keys[k] != null) {
                checkValue(keys[k], cv[k]);
            }
        }
        if (tdkLen != 0) {
            tdk.put(tdkIndex, tdes(master, tdkKey, false));
        }
        if (keys[0] != null) {
            mak.put(index[0], keys[0]);
        }
        if (keys[1] != null) {
            pik.put(index[1], keys[1]);
        }
    }

    private byte[] tracks() throws ReaderError {
        if (track2 == null) {
            throw new ReaderError(0x31);
        }
        String pan = track2.substring(0, track2.indexOf('D'));
        String expiry = track2.substring(pan.length() + 1, pan.length() + 5);
        String two = track2.length() % 2 == 0 ? track2 : track2 + "F";
        byte[] head = new byte[13];
        System.arraycopy(HexUtil.toBCD(padRight(pan, 20)), 0, head, 0, 10);
        System.arraycopy(HexUtil.toBCD(expiry), 0, head, 10, 2);
        head[12] = -1; // no track 1
        byte[] t2 = HexUtil.toBCD(two);
        return ByteUtil.append(ByteUtil.append(ByteUtil.append(head, (byte) t2.length), t2), (byte) -1);
    }

    private byte[] startPin(byte[] cmd, byte keyIndex, byte[] panField) throws ReaderError {
        byte[] key = key(pik, keyIndex);
        byte status;
        if (pin == null) {
            pinResult = null;
            status = 2;
        } else if (pin.length() == 0) {
            pinResult = null;
            status = 1;
        } else {
            byte[] block = HexUtil.toBCD(padRight(String.format("%02d", pin.length()) + pin, 16));
            for (int i = 0; i < 8; i++) {
                block[i] ^= panField[i];
            }
            pinResult = ByteUtil.append(new byte[] { (byte) pin.length() }, tdes(key, block, true));
            status = 0;
        }
        later(new byte[] { 0x04, 0x02 }, new byte[] { status });
        return null;
    }

    /** Status 03, eight bytes of the reader, then the chip's TLV with the terminal's tags and a cryptogram. */
    private byte[] pbocResult() throws ReaderError {
        if (icData == null) {
            throw new ReaderError(0x31);
        }
        Map<String, String> tlv = new HashMap<String, String>(TlvUtil.tlvToMap(HexUtil.toBCD(icData)));
        tlv.putAll(TlvUtil.SpecialtlvToMap(pbocTerminal));
        if (!tlv.containsKey("57")) {
            tlv.put("57", track2.length() % 2 == 0 ? track2 : track2 + "F");
        }
        String source = "" + tlv.get("9F02") + tlv.get("9F37") + tlv.get("9A") + tlv.get("57");
        tlv.put("9F26", HexUtil.toString(ByteUtil.cut(mac(CARD_KEY, source.getBytes()), 0, 8)));
        tlv.put("9F27", "80");
        return ByteUtil.append(new byte[] { 0x03, 0, 0, 0, 0, 0, 0, 0, 0 }, TlvUtil.mapToTlv(tlv));
    }

    /** Approves (TC, 9F27 40) when the host answered 8A "00", else declines (AAC, 9F27 00). */
    private byte[] secondResult() {
        String answer = TlvUtil.SpecialtlvToMap(secondInput).get("8A");
        Map<String, String> out = new HashMap<String, String>();
        out.put("9F27", "3030".equals(answer) ? "40" : "00");
        String aid = icData == null ? null : TlvUtil.tlvToMap(HexUtil.toBCD(icData)).get("4F");
        out.put("9F06", aid);
        return TlvUtil.mapToTlv(out);
    }

    // ---- keys and computations ----

    private static byte[] key(Map<Integer, byte[]> keys, byte index) throws ReaderError {
        byte[] key = keys.get(index & 0xff);
        if (key == null) {
            throw new ReaderError(0x02);
        }
        return key;
    }

    private static void checkValue(byte[] key, byte[] cv) throws ReaderError {
        if (!HexUtil.toString(cv).equals("00000000")
                && !HexUtil.toString(cv).equals(HexUtil.toString(ByteUtil.cut(tdes(key, new byte[8], true), 0, 4)))) {
            throw new ReaderError(0x03);
        }
    }

    static byte[] mac(byte[] key, byte[] data) {
        return EncryptUtil.MAC_UnionPay_ECB(data, key);
    }

    /** Triple DES with a 16-byte key, block by block. */
    static byte[] tdes(byte[] key, byte[] data, boolean encrypt) throws ReaderError {
        if (key.length != 16 || data.length % 8 != 0) {
            throw new ReaderError(0x04);
        }
        return encrypt ? EncryptUtil.TDES_DOUBLE(data, key) : DecryptUtil.TDES_DOUBLE(data, key);
    }

    private static String padRight(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.append('F');
        }
        return sb.toString();
    }
}
