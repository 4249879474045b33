// Stand-in for the card-reader SDK class com.dspread.xpos.QPOSService and the Bluetooth reader (A19
// kind) behind it; its answers reach the QPOSServiceListener on the main looper. A run or test puts
// a card to it (presentCard: track 2 with '=' between PAN and expiry, and the chip's TLV as hex for
// an inserted IC card) and, for a reader with keypad (keyboard), sets the PIN typed on it (setPin;
// null cancels). The sign-in loads the master key (in the clear as the payment host sends it, or
// encrypted under transportKey when a test sets one) and the PIN, track and MAC keys (encrypted
// under the master key; a key whose second half is zeros is a single-length key), each with the
// first 4 bytes of its encryption of zeros as check value, all triple DES (the track key is checked only: the
// simulated link carries track data in clear); PIN blocks are ISO 9564 format 0 under the
// PIN key; pinKey_TDES_ALL encrypts a block under the PIN key; calcMacSingleAll gives the CBC MAC
// (zero vector, zero-filled) of the data under the MAC key as 16 hex digits, whose first 8 are the
// POS-centre ECB MAC when the data is a message's XOR block as 16 ASCII hex digits. doTrade asks
// for the amount, then waits for a card: a swipe answers MCR with track 2 (hex, 'D' between PAN
// and expiry, F-padded), the expiry and, with keypad, the PIN block; a swiped chip card (service
// code 2 or 6) under UNALLOWED_LOW_TRADE asks for the card to be inserted; a track 2 without '='
// is a bad swipe; an inserted card answers ICC and doEmvApp asks for the time, the application,
// the PIN (onRequestSetPin, or on the keypad), the final confirmation and the server link, then
// hands the online data: the card's TLV, the terminal's tags, an ARQC computed from them, track 2
// equivalent (57) and the PIN block (C7), which anlysEmvIccData takes apart; the host answer (tag
// 8A "00" in ASCII approves) gives a TC, else an AAC: the batch data is the chip data with 8A and
// that cryptogram. getQposId gives posId, the merchant data last set (setMerchantID) and the
// keypad flag.
package com.dspread.xpos;

import android.os.Handler;
import android.os.Looper;

import com.dralero.mpos.util.DESUtil;
import com.dralero.mpos.util.EncryptUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class QPOSService {

    public enum Error {
        TIMEOUT, CMD_TIMEOUT, UNKNOWN
    }

    public enum DoTradeResult {
        NONE, ICC, NOT_ICC, MCR, BAD_SWIPE, NO_RESPONSE, NO_UPDATE_WORK_KEY, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED
    }

    public enum Display {
        INPUT_PIN_ING, MAG_TO_ICC_TRADE
    }

    public enum TransactionResult {
        CANCEL
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS, UPDATE_FAIL
    }

    public enum CardTradeMode {
        UNALLOWED_LOW_TRADE
    }

    public enum EmvOption {
        START
    }

    public enum TransactionType {
        GOODS, INQUIRY
    }

    public interface QPOSServiceListener {
        void onRequestWaitingUser();
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onUpdatePosFirmwareResult(UpdateInformationResult result);
        void onQposInfoResult(Hashtable<String, String> posInfoData);
        void onQposIdResult(Hashtable<String, String> posIdTable);
        void onRequestDisplay(Display displayMsg);
        void onRequestSetAmount();
        void onGetPosComm(int error, String message, String address);
        void onReturnSetMasterKeyResult(boolean isSuccess);
        void onGetInputAmountResult(boolean success, String inputValue);
        void onBluetoothBondTimeout();
        void onBluetoothBonded();
        void onBluetoothBonding();
        void onBluetoothBondFailed();
        void onError(Error errorState);
        void onRequestFinalConfirm();
        void onRequestOnlineProcess(String tlv);
        void onRequestTime();
        void onRequestTransactionLog(String tlv);
        void onRequestBatchData(String tlv);
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onRequestNoQposDetected();
        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
        void onConfirmAmountResult(boolean confirmed);
        void onRequestSelectEmvApp(ArrayList<String> appList);
        void onRequestIsServerConnected();
        void onRequestSignatureResult(byte[] signature);
        void onCbcMacResult(String result);
        void onGetCardNoResult(String cardNo);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult result);
        void onRequestCalculateMac(String calMac);
        void onRequestSetPin();
        void onEmvICCExceptionData(String emvIccExceptionData);
        void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> data);
        void onReadBusinessCardResult(boolean isSuccess, String tlv);
        void onWriteBusinessCardResult(boolean isSuccess);
        /** Not every listener of the app takes this; the simulated reader sends none. */
        default void onReturnReversalData(String tlv) {
        }
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onPinKey_TDES_Result(String result);
        void onReturnSetSleepTimeResult(boolean isSuccess);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
        void onReturnPowerOffNFCResult(boolean isSuccess);
        void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLength);
        /** Not every listener of the app takes this; the simulated reader sends none. */
        default void onReturnCustomConfigResult(boolean isSuccess, String result) {
        }
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result);
        void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLength);
        void onLcdShowCustomDisplay(boolean isSuccess);
        void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result);
        void onReturniccCashBack(Hashtable<String, String> result);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> result);
    }

    // ---- the simulated reader, set by a run or a test ----
    public static boolean deviceOn = true;
    public static String deviceAddress = "00:11:22:33:44:99";
    public static String posId = "A19S0000000000012345";
    public static boolean keyboard = false;
    /**
     * Key under which a master key is delivered encrypted (16 bytes); null (as it starts): the master
     * key comes as the payment host stand-in sends it, in the clear with its check value.
     */
    public static byte[] transportKey = null;
    private static final byte[] CARD_KEY = HexUtil.toBCD("3333333344444444");

    private static String track2;
    private static String icData;
    private static String pin;
    private static QPOSService reader;

    private enum Step {
        IDLE, AMOUNT, CARD, EMV, TIME, APP, PIN, CONFIRM, SERVER, ONLINE
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private QPOSServiceListener listener;
    private boolean connected;
    private Step step = Step.IDLE;
    private CardTradeMode cardTradeMode;
    private byte[] tmk;
    private byte[] pik;
    private byte[] mak;
    private String merchantId = "";
    private String amount;
    private String transactionType;
    private String time;
    private String pinBlock;
    private String arqcData;
    private Map<String, String> emvTags;
    private int atc;

    private final Runnable cardTimeout = new Runnable() {
        @Override
        public void run() {
            if (step == Step.CARD) {
                step = Step.IDLE;
                listener.onError(Error.CMD_TIMEOUT);
            }
        }
    };

    public QPOSService() {
        reader = this;
    }

    /** Puts a card to the reader (null track 2 takes it away). */
    public static void presentCard(String track2Data, String icTlvHex) {
        track2 = track2Data;
        icData = icTlvHex;
        final QPOSService r = reader;
        if (r != null && r.step == Step.CARD && track2 != null) {
            r.main.post(new Runnable() {
                @Override
                public void run() {
                    if (r.step == Step.CARD) {
                        r.cardRead();
                    }
                }
            });
        }
    }

    /** The PIN the cardholder will type on the keypad; null cancels the entry. */
    public static void setPin(String digits) {
        pin = digits;
    }

    public void initListener(QPOSServiceListener l) {
        listener = l;
    }

    // ---- link and device ----

    public void connectBluetoothDevice(boolean auto, int timeoutSeconds, String address) {
        connected = deviceOn && deviceAddress.equalsIgnoreCase(String.valueOf(address));
        post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onRequestQposConnected();
                } else {
                    listener.onRequestNoQposDetected();
                }
            }
        });
    }

    /** Whether the Bluetooth link to the reader is up (the app's link check asks before a trade). */
    public boolean isConnected() {
        return connected;
    }

    public void disconnectBT() {
        if (!connected) {
            return;
        }
        closeDevice();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestQposDisconnected();
            }
        });
    }

    public void closeDevice() {
        connected = false;
        resetPosStatus();
    }

    public void resetPosStatus() {
        main.removeCallbacks(cardTimeout);
        step = Step.IDLE;
    }

    public void getQposId() {
        if (!linked()) {
            return;
        }
        final Hashtable<String, String> id = new Hashtable<String, String>();
        id.put("posId", posId);
        id.put("merchantId", merchantId);
        id.put("isKeyboard", String.valueOf(keyboard));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQposIdResult(id);
            }
        });
    }

    /** Merchant data as hex of its bytes, kept on the reader. */
    public void setMerchantID(String hex, int timeout) {
        if (!linked()) {
            return;
        }
        merchantId = new String(HexUtil.toBCD(hex));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetParamsResult(true, new Hashtable<String, Object>());
            }
        });
    }

    // ---- keys, PIN and MAC ----

    public void setMasterKey(String key, String checkValue, int keyIndex, int timeout) {
        if (!linked()) {
            return;
        }
        final byte[] k = unwrap(key, checkValue, transportKey);
        if (k != null) {
            tmk = k;
            pik = mak = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnSetMasterKeyResult(k != null);
            }
        });
    }

    public void udpateWorkKey(String pinKey, String pinKeyCheck, String trackKey, String trackKeyCheck,
            String macKey, String macKeyCheck, int keyIndex, int timeout) {
        if (!linked()) {
            return;
        }
        byte[] p = tmk == null ? null : unwrap(pinKey, pinKeyCheck, tmk);
        byte[] t = tmk == null ? null : unwrap(trackKey, trackKeyCheck, tmk);
        byte[] m = tmk == null ? null : unwrap(macKey, macKeyCheck, tmk);
        final boolean ok = p != null && t != null && m != null;
        if (ok) {
            pik = p;
            mak = m;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestUpdateWorkKeyResult(ok ? UpdateInformationResult.UPDATE_SUCCESS
                        : UpdateInformationResult.UPDATE_FAIL);
            }
        });
    }

    /** A clear PIN block (hex) encrypted under the PIN key. */
    public void pinKey_TDES_ALL(int keyIndex, String hex, int timeout) {
        if (!linked() || !keys()) {
            return;
        }
        final String result = HexUtil.toString(EncryptUtil.TDES_DOUBLE(HexUtil.toBCD(hex), pik));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPinKey_TDES_Result(result);
            }
        });
    }

    public void calcMacSingleAll(String hex, int timeout) {
        if (!linked() || !keys()) {
            return;
        }
        byte[] data = HexUtil.toBCD(hex);
        byte[] chain = new byte[8];
        for (int off = 0; off < data.length; off += 8) {
            for (int i = 0; i < 8 && off + i < data.length; i++) {
                chain[i] ^= data[off + i];
            }
            chain = EncryptUtil.TDES_DOUBLE(chain, mak);
        }
        final String result = HexUtil.toString(chain);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestCalculateMac(result);
            }
        });
    }

    /** The simulated link carries track data in clear, so the SDK needs no key to read it. */
    public void setDesKey(String key) {
    }

    // ---- trade ----

    public void setCardTradeMode(CardTradeMode mode) {
        cardTradeMode = mode;
    }

    public void doTrade(int timeoutSeconds) {
        if (!linked() || !idle()) {
            return;
        }
        if (pik == null || mak == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDoTradeResult(DoTradeResult.NO_UPDATE_WORK_KEY, null);
                }
            });
            return;
        }
        main.postDelayed(cardTimeout, timeoutSeconds * 1000L);
        next(Step.AMOUNT);
    }

    /** The amount in fen (such as "1234" for 12.34); empty for an inquiry. */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        if (step != Step.AMOUNT) {
            return;
        }
        this.amount = String.format("%012d", amount.isEmpty() ? 0 : Long.parseLong(amount));
        this.transactionType = type == TransactionType.INQUIRY ? "31" : "00";
        step = Step.CARD;
        post(new Runnable() {
            @Override
            public void run() {
                if (step != Step.CARD) {
                    return;
                }
                listener.onRequestWaitingUser();
                if (track2 != null) {
                    cardRead();
                }
            }
        });
    }

    private void cardRead() {
        int sep = track2.indexOf('=');
        if (icData != null) {
            main.removeCallbacks(cardTimeout);
            step = Step.EMV;
            listener.onDoTradeResult(DoTradeResult.ICC, null);
            return;
        }
        if (sep < 0 || track2.length() < sep + 6) {
            main.removeCallbacks(cardTimeout);
            step = Step.IDLE;
            listener.onDoTradeResult(DoTradeResult.BAD_SWIPE, null);
            return;
        }
        char service = track2.charAt(sep + 5);
        if (cardTradeMode == CardTradeMode.UNALLOWED_LOW_TRADE && (service == '2' || service == '6')) {
            listener.onRequestDisplay(Display.MAG_TO_ICC_TRADE);
            return;
        }
        main.removeCallbacks(cardTimeout);
        step = Step.IDLE;
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("encTrack2", padded(track2.replace('=', 'D')));
        data.put("expiryDate", track2.substring(sep + 1, sep + 5));
        if (keyboard) {
            listener.onRequestDisplay(Display.INPUT_PIN_ING);
            if (pin == null) {
                listener.onRequestTransactionResult(TransactionResult.CANCEL);
                return;
            }
            data.put("pinBlock", pinBlock(pin));
        }
        listener.onDoTradeResult(DoTradeResult.MCR, data);
    }

    public void doEmvApp(EmvOption option) {
        if (step == Step.EMV) {
            next(Step.TIME);
        }
    }

    /** The terminal time, yyyyMMddHHmmss. */
    public void sendTime(String time) {
        if (step == Step.TIME) {
            this.time = time;
            next(Step.APP);
        }
    }

    public void selectEmvApp(int index) {
        if (step != Step.APP) {
            return;
        }
        if (!keyboard) {
            next(Step.PIN);
            return;
        }
        step = Step.PIN;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplay(Display.INPUT_PIN_ING);
            }
        });
        sendPin(pin);
    }

    /** The PIN for the chip card (null or empty cancels). */
    public void sendPin(String digits) {
        if (step != Step.PIN) {
            return;
        }
        if (digits == null || digits.isEmpty()) {
            step = Step.IDLE;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestTransactionResult(TransactionResult.CANCEL);
                }
            });
            return;
        }
        pinBlock = pinBlock(digits);
        next(Step.CONFIRM);
    }

    public void finalConfirm(boolean confirmed) {
        if (step != Step.CONFIRM) {
            return;
        }
        if (confirmed) {
            next(Step.SERVER);
        } else {
            sendPin(null);
        }
    }

    public void isServerConnected(boolean isConnected) {
        if (step != Step.SERVER) {
            return;
        }
        if (isConnected) {
            next(Step.ONLINE);
        } else {
            step = Step.IDLE;
        }
    }

    public void sendOnlineProcessResult(String tlv) {
        if (step != Step.ONLINE) {
            return;
        }
        step = Step.IDLE;
        String arc = TlvUtil.tlvToMap(HexUtil.toBCD(tlv)).get("8A");
        arc = arc == null ? "" : arc;
        Map<String, String> batch = new LinkedHashMap<String, String>(emvTags);
        if (!arc.isEmpty()) {
            batch.put("8A", arc);
        }
        batch.put("9F27", "3030".equals(arc) ? "40" : "00");
        batch.put("9F26", cryptogram(arqcData + arc));
        final String data = HexUtil.toString(TlvUtil.mapToTlv(batch));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestBatchData(data);
            }
        });
    }

    /** The online data taken apart: track 2, PIN block, chip data for field 55, expiry, sequence number. */
    public Hashtable<String, String> anlysEmvIccData(String tlv) {
        Map<String, String> tags = TlvUtil.tlvToMap(HexUtil.toBCD(tlv));
        Hashtable<String, String> out = new Hashtable<String, String>();
        put(out, "encTrack2", tags.remove("57"));
        put(out, "pinBlock", tags.remove("C7"));
        put(out, "iccCardAppexpiryDate", tags.get("5F24"));
        put(out, "cardSquNo", tags.get("5F34"));
        out.put("iccdata", HexUtil.toString(TlvUtil.mapToTlv(tags)));
        return out;
    }

    /** The PAN of the chip card on the reader. */
    public void getIccCardNo(String terminalTime) {
        if (!linked()) {
            return;
        }
        final String pan = track2 == null || icData == null ? null : track2.substring(0, Math.max(0, track2.indexOf('=')));
        post(new Runnable() {
            @Override
            public void run() {
                if (pan == null) {
                    listener.onError(Error.CMD_TIMEOUT);
                } else {
                    listener.onGetCardNoResult(pan);
                }
            }
        });
    }

    // ---- the simulated reader ----

    private void next(final Step s) {
        step = s;
        post(new Runnable() {
            @Override
            public void run() {
                if (step != s) {
                    return;
                }
                switch (s) {
                    case AMOUNT:
                        listener.onRequestSetAmount();
                        break;
                    case TIME:
                        listener.onRequestTime();
                        break;
                    case APP:
                        String aid = TlvUtil.tlvToMap(HexUtil.toBCD(icData)).get("4F");
                        ArrayList<String> apps = new ArrayList<String>();
                        apps.add(aid == null ? "PBOC" : aid);
                        listener.onRequestSelectEmvApp(apps);
                        break;
                    case PIN:
                        listener.onRequestSetPin();
                        break;
                    case CONFIRM:
                        listener.onRequestFinalConfirm();
                        break;
                    case SERVER:
                        listener.onRequestIsServerConnected();
                        break;
                    default:
                        listener.onRequestOnlineProcess(onlineData());
                        break;
                }
            }
        });
    }

    private String onlineData() {
        int sep = track2.indexOf('=');
        Map<String, String> tags = new LinkedHashMap<String, String>(TlvUtil.tlvToMap(HexUtil.toBCD(icData)));
        if (!tags.containsKey("5F24")) {
            tags.put("5F24", track2.substring(sep + 1, sep + 5) + "31");
        }
        if (!tags.containsKey("5F34")) {
            tags.put("5F34", "00");
        }
        tags.put("9F02", amount);
        tags.put("5F2A", "0156");
        tags.put("9A", time.substring(2, 8));
        tags.put("9F21", time.substring(8, 14));
        tags.put("9C", transactionType);
        atc++;
        tags.put("9F36", String.format("%04X", atc));
        arqcData = HexUtil.toString(TlvUtil.mapToTlv(tags));
        tags.put("9F27", "80");
        tags.put("9F26", cryptogram(arqcData));
        emvTags = new LinkedHashMap<String, String>(tags);
        tags.put("57", padded(track2.replace('=', 'D')));
        tags.put("C7", pinBlock);
        return HexUtil.toString(TlvUtil.mapToTlv(tags));
    }

    private String pinBlock(String digits) {
        String pan = track2.substring(0, track2.indexOf('='));
        String p = ("000000000000" + pan.substring(0, pan.length() - 1));
        byte[] panBlock = HexUtil.toBCD("0000" + p.substring(p.length() - 12));
        byte[] block = HexUtil.toBCD((String.format("%02d", digits.length()) + digits + "FFFFFFFFFFFFFF").substring(0, 16));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        return HexUtil.toString(EncryptUtil.TDES_DOUBLE(block, pik));
    }

    private boolean linked() {
        if (connected) {
            return true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Error.TIMEOUT);
            }
        });
        return false;
    }

    private boolean keys() {
        if (pik != null && mak != null) {
            return true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Error.UNKNOWN);
            }
        });
        return false;
    }

    private boolean idle() {
        if (step == Step.IDLE) {
            return true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Error.UNKNOWN);
            }
        });
        return false;
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private static void put(Hashtable<String, String> table, String key, String value) {
        if (value != null) {
            table.put(key, value);
        }
    }

    /** Track digits with at least one F, padded to whole bytes. */
    private static String padded(String digits) {
        return digits.length() % 2 == 0 ? digits + "FF" : digits + "F";
    }

    /** 32 hex key digits encrypted under a key, and 8 or more check value digits; null if the check fails. */
    private static byte[] unwrap(String keyHex, String checkHex, byte[] under) {
        byte[] enc = HexUtil.toBCD(keyHex);
        if (enc.length != 16 || checkHex == null || checkHex.length() < 8) {
            return null;
        }
        if (HexUtil.toString(enc).endsWith("0000000000000000")) { // a single-length key, zero-filled
            System.arraycopy(enc, 0, enc, 8, 8);
        }
        byte[] key = enc;
        if (under != null) {
            byte[] left = new byte[8];
            byte[] right = new byte[8];
            System.arraycopy(under, 0, left, 0, 8);
            System.arraycopy(under, 8, right, 0, 8);
            key = DESUtil.decrypt(DESUtil.encrypt(DESUtil.decrypt(enc, left), right), left);
        }
        String kcv = HexUtil.toString(EncryptUtil.TDES_DOUBLE(new byte[8], key)).substring(0, 8);
        return kcv.equalsIgnoreCase(checkHex.substring(0, 8)) ? key : null;
    }

    private static String cryptogram(String hexData) {
        return HexUtil.toString(EncryptUtil.MAC_ECB(HexUtil.toBCD(hexData), CARD_KEY));
    }
}
