// Stand-in for the card reader hardware itself, shared by the reader stand-ins of this tree (the
// landicorp comm layer, cylalix LFMposApi, the mf controller and the zaldalia BlueManager). It
// simulates one device: its name and address for the search, the card that a run or test presents
// (track 2, PAN and expiry taken from it, IC data as TLV hex), the PIN the holder types on its
// keypad, the key store filled by the sign-in, and the PIN block and MAC computed under those keys.
// A run sets the card through the system properties sim.reader.track2, sim.reader.icdata,
// sim.reader.pin and sim.reader.name; a test calls the setters.
//
// Keys: a key field is 16 bytes (a second half of zeros means a single-length key) optionally
// followed by a 4-byte check value, the first 4 bytes of the key's encryption of 8 zero bytes.
// The master key comes in the clear; PIN, MAC and track keys come encrypted under it (ECB). A
// check value that doesn't match refuses the key. PIN block: ISO 9564 format 0, encrypted under
// the PIN key. MAC: the XOR-and-encrypt MAC that the payment host checks (see mac()); readers
// that hand it as text give its first 8 hex digits (macText()).
package com.landicorp.robert.comm.api;

import cn.welvimex.tech.api.constant.DESUtil;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class SimReader {
    public static final int KEY_PIN = 0, KEY_MAC = 1, KEY_TRACK = 2;

    private static String name = System.getProperty("sim.reader.name");
    private static String address = "00:0A:1B:2C:3D:4E";
    private static String serial = "SIM0000000001";
    private static String track2;
    private static String icData;
    private static String pin = System.getProperty("sim.reader.pin", "123456");
    private static boolean connected;
    private static boolean cancelled;
    /** How many cards were presented: each presentation is a new swipe. */
    private static int presented;
    private static byte[] masterKey;
    private static final byte[][] workKeys = new byte[3][];
    private static final Map<Integer, String> userData = new HashMap<Integer, String>();

    static {
        String t2 = System.getProperty("sim.reader.track2");
        if (t2 != null) {
            setCard(t2, System.getProperty("sim.reader.icdata"));
        }
    }

    private SimReader() {
    }

    /** Presents a card: swiped (icDataHex null) or inserted with its chip data as TLV hex. */
    public static synchronized void setCard(String track2Data, String icDataHex) {
        track2 = track2Data.toUpperCase().replace('=', 'D');
        icData = icDataHex;
        cancelled = false;
        presented++;
        SimReader.class.notifyAll();
    }

    public static synchronized void removeCard() {
        track2 = null;
        icData = null;
    }

    public static synchronized void setPin(String p) {
        pin = p;
    }

    public static synchronized String pin() {
        return pin;
    }

    /** Clears keys, user data, card and connection (a fresh device). */
    public static synchronized void reset() {
        removeCard();
        masterKey = null;
        workKeys[0] = workKeys[1] = workKeys[2] = null;
        userData.clear();
        connected = false;
        cancelled = false;
    }

    public static synchronized String name(String fallback) {
        return name != null ? name : fallback;
    }

    public static void setName(String n) {
        name = n;
    }

    public static String address() {
        return address;
    }

    public static String serial() {
        return serial;
    }

    public static synchronized boolean connect(String addr) {
        connected = address.equalsIgnoreCase(addr);
        return connected;
    }

    public static synchronized void disconnect() {
        connected = false;
        cancel();
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    /** Breaks off a wait for a card. */
    public static synchronized void cancel() {
        cancelled = true;
        SimReader.class.notifyAll();
    }

    /**
     * Waits for a card until the timeout; returns 1 for a swiped card, 2 for an inserted one, 0
     * on timeout and -1 when the wait was cancelled.
     */
    public static synchronized int waitCard(long timeoutMs) {
        cancelled = false;
        long end = System.currentTimeMillis() + timeoutMs;
        while (track2 == null && !cancelled) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return 0;
            }
            try {
                SimReader.class.wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        if (cancelled) {
            return -1;
        }
        return icData != null ? 2 : 1;
    }

    /** The number of the card presentation (swipe) now at the reader, counted from 1. */
    public static synchronized int presentation() {
        return presented;
    }

    public static synchronized boolean hasCard() {
        return track2 != null;
    }

    public static synchronized boolean isIcCard() {
        return icData != null;
    }

    /** Track 2 with 'D' as separator, or null without a card. */
    public static synchronized String track2() {
        return track2;
    }

    public static synchronized String icData() {
        return icData;
    }

    public static synchronized String pan() {
        if (track2 == null) {
            return null;
        }
        int d = track2.indexOf('D');
        return d < 0 ? track2 : track2.substring(0, d);
    }

    /** Expiry as YYMM from track 2. */
    public static synchronized String expiry() {
        if (track2 == null) {
            return null;
        }
        int d = track2.indexOf('D');
        return d < 0 || track2.length() < d + 5 ? null : track2.substring(d + 1, d + 5);
    }

    /** PAN sequence number from the chip data (tag 5F34), "00" when absent. */
    public static synchronized String panSeq() {
        String v = icData != null ? tlvValue(icData, "5F34") : null;
        return v != null ? v : "00";
    }

    public static synchronized String userData(int index) {
        return userData.get(index);
    }

    public static synchronized void setUserData(int index, String data) {
        userData.put(index, data);
    }

    /** Loads the master key (clear); false when its check value doesn't match. */
    public static synchronized boolean loadMasterKey(byte[] data) {
        byte[] key = keyField(data);
        if (key == null || !checkValueMatches(key, data)) {
            return false;
        }
        masterKey = key;
        return true;
    }

    /** Loads a work key encrypted under the master key; false without master key or on a wrong check value. */
    public static synchronized boolean loadWorkKey(int kind, byte[] data) {
        byte[] cipher = keyField(data);
        if (masterKey == null || cipher == null) {
            return false;
        }
        byte[] key;
        try {
            key = tdes(masterKey, cipher, false);
        } catch (Exception e) {
            return false;
        }
        if (!checkValueMatches(key, data)) {
            return false;
        }
        workKeys[kind] = key;
        return true;
    }

    public static synchronized boolean hasKey(int kind) {
        return workKeys[kind] != null;
    }

    /** PIN block (ISO 9564 format 0 with the PAN, or the PIN field alone when pan is null) under the PIN key. */
    public static synchronized byte[] pinBlock(String pinDigits, String panDigits) {
        StringBuilder field = new StringBuilder("0").append(Integer.toHexString(pinDigits.length())).append(pinDigits);
        while (field.length() < 16) {
            field.append('F');
        }
        byte[] block = hex(field.toString());
        if (panDigits != null) {
            String p = panDigits.length() >= 13 ? panDigits.substring(panDigits.length() - 13, panDigits.length() - 1)
                    : String.format("%12s", panDigits).replace(' ', '0');
            byte[] panBlock = hex("0000" + p);
            for (int i = 0; i < 8; i++) {
                block[i] ^= panBlock[i];
            }
        }
        return encryptPinField(block);
    }

    /** Encrypts an 8-byte PIN field under the PIN key; null without PIN key. */
    public static synchronized byte[] encryptPinField(byte[] block) {
        if (workKeys[KEY_PIN] == null) {
            return null;
        }
        try {
            return tdes(workKeys[KEY_PIN], block, true);
        } catch (Exception e) {
            return null;
        }
    }

    /** Encrypts data (padded with zeros to 8 bytes) under the track key; null without track key. */
    public static synchronized byte[] encryptTrack(byte[] data) {
        if (workKeys[KEY_TRACK] == null) {
            return null;
        }
        try {
            return tdes(workKeys[KEY_TRACK], pad(data), true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MAC (8 bytes) under the MAC key, null without one: the data's 8-byte blocks (the last one
     * padded with zeros) are XORed; of the 16 upper-case hex digits of the result, the first 8 (as
     * ASCII) are encrypted, XORed with the last 8 and encrypted again. The host's MAC is the first
     * 8 hex digits of the answer.
     */
    public static synchronized byte[] mac(byte[] data) {
        byte[] key = workKeys[KEY_MAC];
        if (key == null) {
            return null;
        }
        try {
            byte[] x = new byte[8];
            for (int i = 0; i < data.length; i++) {
                x[i % 8] ^= data[i];
            }
            byte[] h = hex(x).getBytes("US-ASCII");
            byte[] first = new byte[8];
            System.arraycopy(h, 0, first, 0, 8);
            byte[] e = tdes(key, first, true);
            for (int i = 0; i < 8; i++) {
                e[i] ^= h[8 + i];
            }
            return tdes(key, e, true);
        } catch (Exception e) {
            return null;
        }
    }

    /** The MAC as its text: the first 8 hex digits of mac() as ASCII bytes; null without MAC key. */
    public static synchronized byte[] macText(byte[] data) {
        byte[] mac = mac(data);
        return mac == null ? null : hex(mac).substring(0, 8).getBytes();
    }

    /** The card's own cryptogram (8 bytes) over the given data: a digest of PAN and data. */
    public static synchronized byte[] cardCryptogram(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(String.valueOf(pan()).getBytes("US-ASCII"));
            md.update(data);
            byte[] out = new byte[8];
            System.arraycopy(md.digest(), 0, out, 0, 8);
            return out;
        } catch (Exception e) {
            return new byte[8];
        }
    }

    /**
     * The chip's data for the host (field 55) when a trade starts: the card's TLV with the amount
     * (9F02), transaction type (9C) and, when the card data has none, its cryptogram (9F26) over them.
     */
    public static synchronized String icDataFor(String amount12, int transType) {
        if (icData == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(icData.toUpperCase());
        String terminal = (tlvValue(icData, "9F02") == null ? "9F0206" + amount12 : "")
                + (tlvValue(icData, "9C") == null ? "9C01" + String.format("%02X", transType & 0xFF) : "");
        sb.append(terminal);
        if (tlvValue(icData, "9F26") == null) {
            sb.append("9F2608").append(hex(cardCryptogram(hex(terminal))));
        }
        return sb.toString();
    }

    /**
     * The chip's answer to the host's reply (second GENERATE AC): 9F27 40 (approved, TC) when the
     * response code is "00" (as text or hex "3030"), else 00 (AAC), with its cryptogram (9F26).
     */
    public static synchronized String completeTrade(String respCode, String hostData) {
        boolean approved = "00".equals(respCode) || "3030".equals(respCode);
        String cid = approved ? "40" : "00";
        byte[] in = hex(cid + (hostData != null && hostData.length() % 2 == 0 && hostData.matches("[0-9A-Fa-f]*") ? hostData : ""));
        return "9F2701" + cid + "9F2608" + hex(cardCryptogram(in));
    }

    /** Triple DES (ECB) with a 16-byte key. */
    public static byte[] tdes(byte[] key, byte[] data, boolean encrypt) throws Exception {
        byte[] k1 = new byte[8], k2 = new byte[8];
        System.arraycopy(key, 0, k1, 0, 8);
        System.arraycopy(key, 8, k2, 0, 8);
        if (encrypt) {
            return DESUtil.desEncrypt(DESUtil.desDecrypt(DESUtil.desEncrypt(data, k1), k2), k1);
        }
        return DESUtil.desDecrypt(DESUtil.desEncrypt(DESUtil.desDecrypt(data, k1), k2), k1);
    }

    /** Value (hex) of a top-level tag in a TLV hex string, or null. */
    public static String tlvValue(String tlvHex, String tag) {
        byte[] b = hex(tlvHex);
        int i = 0;
        while (i < b.length) {
            int start = i;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i++] & 0x80) != 0) {
                }
            }
            if (i >= b.length) {
                return null;
            }
            String t = hex(b, start, i - start);
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 3) {
                    return null;
                }
                len = 0;
                while (n-- > 0 && i < b.length) {
                    len = (len << 8) | (b[i++] & 0xFF);
                }
            }
            if (i + len > b.length) {
                return null;
            }
            if (t.equalsIgnoreCase(tag)) {
                return hex(b, i, len);
            }
            i += len;
        }
        return null;
    }

    public static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String hex(byte[] b) {
        return b == null ? null : hex(b, 0, b.length);
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] keyField(byte[] data) {
        if (data == null || data.length < 16) {
            return null;
        }
        byte[] key = new byte[16];
        System.arraycopy(data, 0, key, 0, 16);
        if (isZero(key, 8, 16)) {
            System.arraycopy(key, 0, key, 8, 8);
        }
        return key;
    }

    private static boolean checkValueMatches(byte[] key, byte[] data) {
        if (data.length < 20) {
            return true;
        }
        try {
            byte[] kcv = tdes(key, new byte[8], true);
            for (int i = 0; i < 4; i++) {
                if (kcv[i] != data[16 + i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isZero(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) {
            if (b[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] pad(byte[] data) {
        byte[] out = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }
}
