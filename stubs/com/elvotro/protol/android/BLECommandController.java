// Stand-in for the reader SDK's com.elvotro.protol.android.BLECommandController and the Bluetooth
// reader (I21B / M7 kind) behind it. Commands are synchronous and answer a CommandReturn, or null
// while no reader is connected; Return_Result: 0 done, 1 refused (check value wrong, no chip
// transaction), 2 key not loaded, 3 no card in time, 4 cancelled (Get_CommExit) or PIN entry
// cancelled. A run or test puts a card to the reader (presentCard: track 2 with '=' between PAN
// and expiry, track 3 or null, the chip's TLV as hex for an inserted IC card) and sets the PIN
// typed on its keypad (setPin; null cancels). A swiped card whose service code starts with 2 or 6
// is answered as card type 2 (chip card, insert it). The sign-in loads the master key (in the
// clear as the payment host sends it, or encrypted under transportKey when a test sets one) and
// the PIN, MAC and track keys (encrypted under the master key), each as 16 key bytes and a 4-byte
// check value (the key's encryption of zeros), all triple DES. The MAC
// is the POS-centre ECB MAC (8 ASCII hex digits) under the MAC key; PIN blocks are ISO 9564
// format 0 under the PIN key; transPin takes a block that the phone encrypted under the key
// SecurityUtils derives from the reader's PSAM number and a random. Chip data: the card's TLV and
// the terminal's tags, with an ARQC computed from them; the second issuance answers TC for "00",
// else AAC. User data is kept per index. The search finds deviceName/deviceAddress; prompts go to
// the CommunicationListener on the main looper.
package com.elvotro.protol.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralero.mpos.util.DESUtil;
import com.dralero.mpos.util.EncryptUtil;
import com.dralero.mpos.util.TlvUtil;
import com.elvotro.android.bluetooth.DeviceInfo;
import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.android.ftf.Util;
import com.elvotro.android.lib.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

public class BLECommandController {

    // ---- the simulated reader, set by a run or a test ----
    public static boolean deviceOn = true;
    /** The name it is found under: the device choice lists only names starting with "AC" for the I21B / M7. */
    public static String deviceName = "AC-I21B-SIM";
    public static String deviceAddress = "00:11:22:33:44:77";
    public static int deviceType = 21;
    public static String serialNo = "I21B00000001";
    public static byte[] ksn = Util.hexStringToByteArray("FFFF000000000001E000");
    public static byte[] psamNo = Util.hexStringToByteArray("5053414D00000001");
    /**
     * Key under which a master key is delivered encrypted (16 bytes); null (as it starts): the master
     * key comes as the payment host stand-in sends it and AcDeviceControl hands it on, in the clear
     * with its check value.
     */
    public static byte[] transportKey = null;
    private static final byte[] CARD_KEY = Util.hexStringToByteArray("3333333344444444");

    private static final Object CARD = new Object();
    private static String track2;
    private static String track3;
    private static String icData;
    private static String pin;

    private static BLECommandController instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private CommunicationListener listener;
    private DeviceSearchListener link;
    private boolean connected;
    private boolean cancelled;
    private byte[] tmk;
    private byte[] pik;
    private byte[] mak;
    private byte[] tdk;
    private String arqcData;
    private int atc;
    private final Map<Integer, byte[]> userData = new HashMap<Integer, byte[]>();

    /** Puts a card to the reader (null track 2 takes it away). */
    public static void presentCard(String track2Data, String track3Data, String icTlvHex) {
        synchronized (CARD) {
            track2 = track2Data;
            track3 = track3Data;
            icData = icTlvHex;
            CARD.notifyAll();
        }
    }

    /** The PIN the cardholder will type on the reader; null cancels the entry. */
    public static void setPin(String digits) {
        pin = digits;
    }

    public static synchronized BLECommandController GetInstance(Context context, CommunicationListener listener) {
        if (instance == null) {
            instance = new BLECommandController();
        }
        instance.listener = listener;
        return instance;
    }

    // ---- link ----

    /** The simulated reader has the one Bluetooth link; the style is not needed. */
    public void setConectStyle(boolean ble) {
    }

    public void searchDevices(final DeviceSearchListener l) {
        link = l;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (deviceOn) {
                    l.discoverOneDevice(new DeviceInfo(deviceName, deviceAddress));
                }
                l.discoverComplete();
            }
        });
    }

    public void stopSearchDevices() {
    }

    public int openDevice(String identifier) {
        connected = deviceOn && deviceAddress.equalsIgnoreCase(String.valueOf(identifier));
        return connected ? 0 : 1;
    }

    public boolean isConnected() {
        return connected;
    }

    public void closeDevice() {
        connected = false;
        final DeviceSearchListener l = link;
        if (l != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    l.disConnected();
                }
            });
        }
    }

    public void release() {
        connected = false;
        instance = null;
    }

    // ---- device information and parameters ----

    public CommandReturn getTerminalTypeReI21() {
        if (!connected) {
            return null;
        }
        CommandReturn cr = new CommandReturn(0);
        cr.deviceType = deviceType;
        cr.ksn = ksn;
        cr.Return_TerSerialNo = serialNo.getBytes();
        return cr;
    }

    /** AID (type 1) and public key (type 0) packages; the simulated kernel takes them as given. */
    public CommandReturn updateTerminalParameters(int type, int packageNo, byte[] data) {
        return connected ? new CommandReturn(0) : null;
    }

    /** data: length (2), 0x01, index, value length (2), value. */
    public CommandReturn saveParameters(byte[] data) {
        if (!connected) {
            return null;
        }
        int len = (data[4] & 0xff) << 8 | (data[5] & 0xff);
        byte[] value = new byte[len];
        System.arraycopy(data, 6, value, 0, len);
        userData.put(data[3] & 0xff, value);
        return new CommandReturn(0);
    }

    /** query: 0x00, 0x01, index; answer: 0x01, index, value length (2), value. */
    public CommandReturn getTerminalParameters(byte[] query) {
        if (!connected) {
            return null;
        }
        byte[] value = userData.get(query[2] & 0xff);
        if (value == null) {
            value = new byte[0];
        }
        CommandReturn cr = new CommandReturn(0);
        cr.terminalParameters = new byte[4 + value.length];
        cr.terminalParameters[0] = query[1];
        cr.terminalParameters[1] = query[2];
        cr.terminalParameters[2] = (byte) (value.length >> 8);
        cr.terminalParameters[3] = (byte) value.length;
        System.arraycopy(value, 0, cr.terminalParameters, 4, value.length);
        return cr;
    }

    // ---- keys ----

    public CommandReturn Get_TMK(byte[] data) {
        if (!connected) {
            return null;
        }
        byte[] key = unwrap(data, transportKey);
        if (key == null) {
            return new CommandReturn(1);
        }
        tmk = key;
        pik = mak = tdk = null;
        return new CommandReturn(0);
    }

    public CommandReturn Get_RenewKey(byte[] pinKey, byte[] macKey, byte[] trackKey) {
        if (!connected) {
            return null;
        }
        if (tmk == null) {
            return new CommandReturn(2);
        }
        byte[] p = pinKey == null ? pik : unwrap(pinKey, tmk);
        byte[] m = macKey == null ? mak : unwrap(macKey, tmk);
        byte[] t = trackKey == null ? tdk : unwrap(trackKey, tmk);
        if ((pinKey != null && p == null) || (macKey != null && m == null) || (trackKey != null && t == null)) {
            return new CommandReturn(1);
        }
        pik = p;
        mak = m;
        tdk = t;
        return new CommandReturn(0);
    }

    // ---- card ----

    public CommandReturn statEmvSwiper(int mode, int a, int b, int c, byte[] terControl, byte[] random,
            String amount, byte[] extra, int timeout, TransactionInfo info, Customer customer) {
        CommandReturn cr = readCard(timeout, amount, info);
        if (cr != null && cr.Return_Result == 0) {
            byte[] t2 = bcd(track2);
            byte[] t3 = track3 == null ? new byte[0] : bcd(track3);
            cr.Return_PSAMTrack = concat(t2, t3);
            cr.trackLengths = new int[] { 0, t2.length, t3.length };
            cr.orignalTrackLenghts = new int[] { 0, track2.length(), track3 == null ? 0 : track3.length() };
        }
        return cr;
    }

    public CommandReturn statEmvSwiperI21(byte mode, byte[] terControl, byte[] random, String amount,
            byte[] extra, int timeout, TransactionInfo info, ProtocolType protocol) {
        CommandReturn cr = readCard(timeout, amount, info);
        if (cr != null && cr.Return_Result == 0) {
            cr.Return_PSAMNo = psamNo;
            cr.Return_PSAMTrack = concat(track2Block(), track3 == null ? new byte[0] : bcd(track3));
        }
        return cr;
    }

    /** Track 2 of the card on the reader, 24 bytes, encrypted under the track key. */
    public CommandReturn Get_EncTrack(int a, int b, byte[] random, int timeout) {
        if (!connected) {
            return null;
        }
        if (!awaitCard(timeout)) {
            return new CommandReturn(cancelled ? 4 : 3);
        }
        if (tdk == null) {
            return new CommandReturn(2);
        }
        CommandReturn cr = new CommandReturn(0);
        cr.Return_PSAMTrack = EncryptUtil.TDES_DOUBLE(track2Block(), tdk);
        return cr;
    }

    public CommandReturn secondIssuanceRe(String authRespCode, byte[] authData) {
        if (!connected) {
            return null;
        }
        if (arqcData == null) {
            return new CommandReturn(1);
        }
        boolean approved = "00".equals(authRespCode);
        String data = arqcData + Util.BinToHex(String.valueOf(authRespCode).getBytes());
        arqcData = null;
        CommandReturn cr = new CommandReturn(0);
        cr.resultIC = approved ? 0 : 1;
        cr.resuiltDataIC = Util.hexStringToByteArray(tlv("9F27", approved ? "40" : "00")
                + tlv("9F26", cryptogram(data)) + tlv("9F36", String.format("%04X", atc)));
        return cr;
    }

    public CommandReturn Get_CommExit() {
        synchronized (CARD) {
            cancelled = true;
            CARD.notifyAll();
        }
        return connected ? new CommandReturn(0) : null;
    }

    // ---- PIN and MAC ----

    /** The PIN typed on the reader, as format 0 block with the PAN block given, under the PIN key. */
    public CommandReturn Get_PIN(int a, int b, byte[] amount, byte[] random, byte[] panBlock, int timeout) {
        if (!connected) {
            return null;
        }
        if (pik == null) {
            return new CommandReturn(2);
        }
        prompt(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingPin();
            }
        });
        if (pin == null) {
            return new CommandReturn(4);
        }
        String clear = String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF";
        byte[] block = Util.hexStringToByteArray(clear.substring(0, 16));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        CommandReturn cr = new CommandReturn(0);
        cr.Return_PSAMPIN = EncryptUtil.TDES_DOUBLE(block, pik);
        return cr;
    }

    /** A PIN block the phone encrypted under SecurityUtils' session key, turned to the PIN key. */
    public CommandReturn transPin(byte[] random, byte[] encrypted) {
        if (!connected) {
            return null;
        }
        if (pik == null) {
            return new CommandReturn(2);
        }
        byte[] key = new SecurityUtils().subKey(concat(psamNo, psamNo), random);
        byte[] chain = new byte[8];
        byte[] clear = new byte[encrypted.length];
        for (int off = 0; off < encrypted.length; off += 8) {
            byte[] block = new byte[8];
            System.arraycopy(encrypted, off, block, 0, 8);
            byte[] d = tdesDecrypt(block, key);
            for (int i = 0; i < 8; i++) {
                clear[off + i] = (byte) (d[i] ^ chain[i]);
            }
            chain = block;
        }
        CommandReturn cr = new CommandReturn(0);
        cr.transPin = EncryptUtil.TDES_DOUBLE(clear, pik);
        return cr;
    }

    public CommandReturn Get_MAC(int a, int b, byte[] random, byte[] data) {
        return mac(data);
    }

    public CommandReturn calculateMac(int a, int b, int c, byte[] random, byte[] extra, byte[] data) {
        return mac(data);
    }

    // ---- the simulated reader ----

    private CommandReturn mac(byte[] data) {
        if (!connected) {
            return null;
        }
        if (mak == null) {
            return new CommandReturn(2);
        }
        CommandReturn cr = new CommandReturn(0);
        cr.Return_PSAMMAC = EncryptUtil.MAC_UnionPay_ECB(data, mak);
        return cr;
    }

    private CommandReturn readCard(int timeout, String amount, TransactionInfo info) {
        if (!connected) {
            return null;
        }
        if (!awaitCard(timeout)) {
            return new CommandReturn(cancelled ? 4 : 3);
        }
        String pan = track2.substring(0, track2.indexOf('='));
        String expiry = track2.substring(pan.length() + 1, pan.length() + 5);
        char service = track2.length() > pan.length() + 5 ? track2.charAt(pan.length() + 5) : '1';
        CommandReturn cr = new CommandReturn(0);
        cr.CardType = icData != null ? 1 : service == '2' || service == '6' ? 2 : 0;
        cr.Return_CardNo = pan.getBytes();
        cr.Return_PAN = panBlock(pan);
        cr.cardexpiryDate = Util.hexStringToByteArray(expiry);
        if (icData != null) {
            String seq = TlvUtil.tlvToMap(Util.hexStringToByteArray(icData)).get("5F34");
            cr.CardSerial = seq == null ? null : Util.hexStringToByteArray(seq);
            String digits = amount == null ? "" : amount.replaceAll("\\D", "");
            String terminal = tlv("9F02", String.format("%012d", digits.isEmpty() ? 0 : Long.parseLong(digits)))
                    + tlv("9A", info.dateTime.dateTime) + tlv("9F21", info.time.time)
                    + tlv("5F2A", info.currencyCode.code) + tlv("9C", info.type.type);
            atc++;
            arqcData = icData + terminal + String.format("%04X", atc);
            cr.emvDataInfo = Util.hexStringToByteArray(icData + terminal + tlv("9F27", "80")
                    + tlv("9F26", cryptogram(arqcData)) + tlv("9F36", String.format("%04X", atc)));
        }
        return cr;
    }

    private boolean awaitCard(int timeoutSeconds) {
        prompt(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingcard();
            }
        });
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        synchronized (CARD) {
            cancelled = false;
            while (track2 == null && !cancelled) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    prompt(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTimeout();
                        }
                    });
                    return false;
                }
                try {
                    CARD.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return !cancelled;
        }
    }

    private void prompt(Runnable r) {
        if (listener != null) {
            main.post(r);
        }
    }

    private static String cryptogram(String hexData) {
        return Util.BinToHex(EncryptUtil.MAC_ECB(Util.hexStringToByteArray(hexData), CARD_KEY));
    }

    /** The 16-byte key of 16 encrypted bytes and a 4-byte check value, or null if the check fails. */
    private static byte[] unwrap(byte[] data, byte[] under) {
        if (data == null || data.length < 20) {
            return null;
        }
        byte[] enc = new byte[16];
        System.arraycopy(data, 0, enc, 0, 16);
        byte[] key = under == null ? enc : tdesDecrypt(enc, under);
        byte[] kcv = EncryptUtil.TDES_DOUBLE(new byte[8], key);
        for (int i = 0; i < 4; i++) {
            if (kcv[i] != data[16 + i]) {
                return null;
            }
        }
        return key;
    }

    private static byte[] tdesDecrypt(byte[] data, byte[] key) {
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        System.arraycopy(key, 0, left, 0, 8);
        System.arraycopy(key, 8, right, 0, 8);
        return DESUtil.decrypt(DESUtil.encrypt(DESUtil.decrypt(data, left), right), left);
    }

    /** "0000" and the 12 PAN digits left of the check digit, as 8 bytes. */
    private static byte[] panBlock(String pan) {
        String digits = "000000000000" + pan.substring(0, pan.length() - 1);
        return Util.hexStringToByteArray("0000" + digits.substring(digits.length() - 12));
    }

    private static byte[] track2Block() {
        String t = track2.replace('=', 'D');
        StringBuilder sb = new StringBuilder(t);
        while (sb.length() < 48) {
            sb.append('F');
        }
        return Util.hexStringToByteArray(sb.toString());
    }

    private static byte[] bcd(String track) {
        String t = track.replace('=', 'D');
        return Util.hexStringToByteArray(t.length() % 2 == 0 ? t : t + "F");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }
}
