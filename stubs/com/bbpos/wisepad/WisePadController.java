// Stand-in for the card-reader SDK class com.bbpos.wisepad.WisePadController and the Bluetooth
// reader (M188 kind) behind it; its answers reach the WisePadControllerListener on the main
// looper. A run or test puts a card to it (presentCard: track 2 with '=' between PAN and expiry,
// and the chip's TLV as hex for an inserted IC card). The reader keeps its own track key
// (trackKey): a swipe answers MCR with the service code, the PAN, a fresh random number and
// track 2 encrypted under the track key (triple DES CBC, the random as start vector); a track 2
// without '=' is a bad swipe; no card within 60 s answers NONE. The chip flow of startEmv asks for
// the terminal time, the amount, the PIN (entered on the phone, which sends it and forms the PIN
// block itself), the final confirmation, then hands the online data: the card's TLV, the
// terminal's tags, an ARQC computed from them, and the reader's tags C2 (PAN, encrypted as
// track 2), C3 (the random), C4 (PAN) and C8 (track 2, encrypted); the host answer (tag 8A "00" in
// ASCII approves) gives a TC, else an AAC: the batch data is the chip data with 8A and that
// cryptogram. The search finds the reader at deviceAddress, named deviceName; getDeviceInfo gives
// emvKsn.
package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralero.mpos.util.EncryptUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulates a card reader in-process. Each call moves a private step machine: IDLE, CARD for a
 * card check, and TIME, AMOUNT, PIN, CONFIRM, ONLINE for the chip flow. Every answer is posted to
 * the one listener on the main looper, and a posted step does nothing if the step has changed by
 * the time it runs. Unlike the SDK, which exchanges these messages with a physical reader, nothing
 * here leaves the process: card data comes only from presentCard, and the cryptograms and
 * encrypted tracks are computed locally from fixed keys.
 */
public class WisePadController {

    public enum Error {
        TIMEOUT, UNKNOWN, DEVICE_BUSY, COMM_ERROR, FAIL_TO_START_BTV4, COMM_LINK_UNINITIALIZED,
        BTV4_ALREADY_STARTED, BTV4_NOT_SUPPORTED
    }

    public enum CheckCardMode {
        SWIPE_OR_INSERT
    }

    public enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, USE_ICC_CARD
    }

    public enum EmvOption {
        START
    }

    public enum TransactionType {
        GOODS
    }

    public enum CurrencyCharacter {
        YUAN
    }

    public enum PinEntrySource {
        PHONE
    }

    public enum PinEntryResult {
    }

    public enum StartEmvResult {
    }

    public enum TransactionResult {
    }

    public enum DisplayText {
    }

    public enum BatteryStatus {
    }

    public enum PhoneEntryResult {
    }

    public enum PrintResult {
    }

    public enum TerminalSettingStatus {
    }

    public interface WisePadControllerListener {
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestDisplayText(DisplayText displayText);
        void onBTv4ScanStopped();
        void onBTv4ScanTimeout();
        void onBTv4Connected();
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onBTv4Disconnected();
        void onBTv2DeviceListRefresh(List<BluetoothDevice> list);
        void onBTv2Connected(BluetoothDevice device);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onRequestSetAmount();
        void onRequestPinEntry(PinEntrySource pinEntrySource);
        void onRequestOnlineProcess(String tlv);
        void onReturnBatchData(String tlv);
        void onError(Error error, String message);
        void onBTv2DeviceNotFound();
        void onBTv2Detected();
        void onBTv2ScanTimeout();
        void onBTv2ScanStopped();
        void onRequestFinalConfirm();
        void onReturnEmvCardNumber(String cardNumber);
        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
        void onReturnInjectSessionKeyResult(boolean isSuccess);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
        void onBatteryLow(BatteryStatus batteryStatus);
        void onAudioDeviceNotFound();
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);
        void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber);
        void onRequestCheckServerConnectivity();
        void onReturnTransactionResult(TransactionResult result);
        void onBTv2Disconnected();
        void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data);
        void onRequestInsertCard();
        void onRequestPrintData(int index, boolean isReprint);
        void onReturnPrintResult(PrintResult result);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onWaitingReprintOrPrintNext();
        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value);
        void onRequestTerminalTime();
        void onReturnTransactionLog(String log);
        void onBTv4DeviceListRefresh(List<BluetoothDevice> list);
        void onRequestClearDisplay();
        void onReturnAmount(Hashtable<String, String> data);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onReturnReversalData(String tlv);
        void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> data);
        void onReturnStartEmvResult(StartEmvResult result, String ksn);
        void onReturnMagStripeCardNumber(CheckCardResult result, String cardNumber);
        void onReturnEnableInputAmountResult(boolean isSuccess);
        void onReturnEmvTransactionLog(String[] records);
        void onRequestVerifyID(String tlv);
        void onReturnEmvLoadLog(String[] records);
        void onReturnAmountConfirmResult(boolean isConfirmed);
        void onRequestReferProcess(String pan);
        void onRequestAdviceProcess(String tlv);
        void onReturnDisableInputAmountResult(boolean isSuccess);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
        void onReturnViposExchangeApduResult(String apdu);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);
        void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnEmvCardBalance(boolean isSuccess, String balance);
    }

    // ---- the simulated reader, set by a run or a test ----
    public static boolean deviceOn = true;
    public static String deviceName = "M188-SIM";
    public static String deviceAddress = "00:11:22:33:44:88";
    public static String emvKsn = "88000000012345E00001";
    /** The reader's key for track data (16 bytes). */
    public static byte[] trackKey = HexUtil.toBCD("6B6B6B6B5A5A5A5A7C7C7C7C4D4D4D4D");
    private static final byte[] CARD_KEY = HexUtil.toBCD("3333333344444444");
    private static final long CARD_TIMEOUT_MS = 60000;

    private static String track2;
    private static String icData;
    private static WisePadController instance;

    private enum Step {
        IDLE, CARD, TIME, AMOUNT, PIN, CONFIRM, ONLINE
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private WisePadControllerListener listener;
    private BluetoothDevice connected;
    private Step step = Step.IDLE;
    private String terminalTime;
    private String amount;
    private String currencyCode;
    private String arqcData;
    private Map<String, String> emvTags;
    private int atc;

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            listener.onBTv2ScanTimeout();
        }
    };

    private final Runnable cardTimeout = new Runnable() {
        @Override
        public void run() {
            if (step == Step.CARD) {
                step = Step.IDLE;
                listener.onReturnCheckCardResult(CheckCardResult.NONE, null);
            }
        }
    };

    /** Puts a card to the reader (null track 2 takes it away). */
    public static void presentCard(String track2Data, String icTlvHex) {
        track2 = track2Data;
        icData = icTlvHex;
        if (instance != null && instance.step == Step.CARD && track2 != null) {
            instance.main.post(new Runnable() {
                @Override
                public void run() {
                    if (instance.step == Step.CARD) {
                        instance.cardRead();
                    }
                }
            });
        }
    }

    public static synchronized WisePadController getInstance(Context context, WisePadControllerListener listener) {
        if (instance == null) {
            instance = new WisePadController();
        }
        instance.listener = listener;
        return instance;
    }

    // ---- Bluetooth ----

    public void scanBTv2(final String[] names, int timeoutSeconds) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
                // Unlike the SDK, which runs a real Bluetooth discovery, this refresh happens
                // once. Its list holds at most the single configured reader, and only when
                // deviceOn is set and deviceName starts with one of the requested names.
                for (String name : names) {
                    if (deviceOn && deviceName.startsWith(name)) {
                        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                        // the phone's Bluetooth stack (Robolectric's) learns the reader's name from the search
                        ((ShadowBluetoothDevice) Shadow.extract(reader)).setName(deviceName);
                        found.add(reader);
                        break;
                    }
                }
                listener.onBTv2DeviceListRefresh(found);
            }
        });
        main.postDelayed(scanTimeout, timeoutSeconds * 1000L);
    }

    public void stopScanBTv2() {
        main.removeCallbacks(scanTimeout);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBTv2ScanStopped();
            }
        });
    }

    public void startBTv2(final BluetoothDevice device) {
        // No link is opened, unlike the SDK. The connection counts as made only when the device's
        // address matches deviceAddress, ignoring case, and deviceOn is set.
        final boolean ok = deviceOn && deviceAddress.equalsIgnoreCase(device.getAddress());
        connected = ok ? device : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onBTv2Connected(device);
                } else {
                    listener.onError(Error.COMM_ERROR, "no reader at " + device.getAddress());
                }
            }
        });
    }

    public void stopBTv2() {
        if (connected == null) {
            return;
        }
        connected = null;
        step = Step.IDLE;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBTv2Disconnected();
            }
        });
    }

    /** Ends whatever the reader is doing. */
    public void resetWisePadController() {
        main.removeCallbacks(cardTimeout);
        step = Step.IDLE;
    }

    public void getDeviceInfo() {
        if (!linked()) {
            return;
        }
        final Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("emvKsn", emvKsn);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDeviceInfo(info);
            }
        });
    }

    // ---- card ----

    public void checkCard(Hashtable<String, Object> options) {
        if (!linked() || !idle()) {
            return;
        }
        step = Step.CARD;
        final CheckCardMode mode = (CheckCardMode) options.get("checkCardMode");
        post(new Runnable() {
            @Override
            public void run() {
                if (step != Step.CARD) {
                    return;
                }
                listener.onWaitingForCard(mode);
                if (track2 != null) {
                    cardRead();
                } else {
                    main.postDelayed(cardTimeout, CARD_TIMEOUT_MS);
                }
            }
        });
    }

    private void cardRead() {
        main.removeCallbacks(cardTimeout);
        step = Step.IDLE;
        if (icData != null) {
            listener.onReturnCheckCardResult(CheckCardResult.ICC, null);
            return;
        }
        int sep = track2.indexOf('=');
        if (sep < 0 || track2.length() < sep + 8) {
            listener.onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, null);
            return;
        }
        String random = random();
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("PAN", track2.substring(0, sep));
        data.put("serviceCode", track2.substring(sep + 5, sep + 8));
        data.put("randomNumber", random);
        data.put("encTrack2", encrypt(track2.replace('=', 'D'), random));
        listener.onReturnCheckCardResult(CheckCardResult.MCR, data);
    }

    public void startEmv(Hashtable<String, Object> options) {
        if (!linked() || !idle()) {
            return;
        }
        if (icData == null) {
            step = Step.IDLE;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestInsertCard();
                }
            });
            return;
        }
        next(Step.TIME);
    }

    public void sendTerminalTime(String time) {
        if (step == Step.TIME) {
            terminalTime = time;
            next(Step.AMOUNT);
        }
    }

    /** The amount in yuan (such as "12.34"); false when no amount is asked for or it is no number. */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode,
            TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        if (step != Step.AMOUNT) {
            return false;
        }
        try {
            this.amount = String.format("%012d", new BigDecimal(amount).movePointRight(2).longValueExact());
        } catch (RuntimeException e) {
            return false;
        }
        this.currencyCode = currencyCode;
        next(Step.PIN);
        return true;
    }

    /** The PIN is entered on the phone; the reader only goes on (null or empty ends the transaction). */
    public void sendPinEntryResult(String pin) {
        if (step == Step.PIN) {
            if (pin == null || pin.isEmpty()) {
                step = Step.IDLE;
            } else {
                next(Step.CONFIRM);
            }
        }
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        if (step == Step.CONFIRM) {
            if (confirmed) {
                next(Step.ONLINE);
            } else {
                step = Step.IDLE;
            }
        }
    }

    public void sendOnlineProcessResult(String tlv) {
        if (step != Step.ONLINE) {
            return;
        }
        step = Step.IDLE;
        String arc = TlvUtil.tlvToMap(HexUtil.toBCD(tlv)).get("8A");
        arc = arc == null ? "" : arc;
        boolean approved = "3030".equals(arc);
        Map<String, String> batch = new LinkedHashMap<String, String>(emvTags);
        if (!arc.isEmpty()) {
            batch.put("8A", arc);
        }
        batch.put("9F27", approved ? "40" : "00");
        batch.put("9F26", cryptogram(arqcData + arc));
        final String data = HexUtil.toString(TlvUtil.mapToTlv(batch));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBatchData(data);
            }
        });
    }

    public void getEmvCardNumber() {
        if (!linked()) {
            return;
        }
        final String pan = track2 == null ? null : track2.substring(0, Math.max(0, track2.indexOf('=')));
        post(new Runnable() {
            @Override
            public void run() {
                if (pan == null || pan.isEmpty()) {
                    listener.onError(Error.UNKNOWN, "no card");
                } else {
                    listener.onReturnEmvCardNumber(pan);
                }
            }
        });
    }

    /** The online data by tag, and the reader's tags by name as well. */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> out = new Hashtable<String, String>();
        Map<String, String> tags = TlvUtil.tlvToMap(HexUtil.toBCD(tlv));
        out.putAll(tags);
        String[][] names = { { "C2", "encPAN" }, { "C3", "encTrack2EqRandomNumber" }, { "C4", "PAN" },
                { "C8", "encTrack2Eq" } };
        for (String[] n : names) {
            if (tags.containsKey(n[0])) {
                out.put(n[1], tags.get(n[0]));
            }
        }
        return out;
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
                    case TIME:
                        listener.onRequestTerminalTime();
                        break;
                    case AMOUNT:
                        listener.onRequestSetAmount();
                        break;
                    case PIN:
                        listener.onRequestPinEntry(PinEntrySource.PHONE);
                        break;
                    case CONFIRM:
                        listener.onRequestFinalConfirm();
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
        String pan = track2.substring(0, sep);
        String random = random();
        Map<String, String> tags = new LinkedHashMap<String, String>(TlvUtil.tlvToMap(HexUtil.toBCD(icData)));
        if (!tags.containsKey("5F24")) {
            tags.put("5F24", track2.substring(sep + 1, sep + 5) + "31");
        }
        if (!tags.containsKey("5F34")) {
            tags.put("5F34", "00");
        }
        tags.put("9F02", amount);
        tags.put("5F2A", String.format("%4s", currencyCode).replace(' ', '0'));
        tags.put("9A", terminalTime.substring(0, 6));
        tags.put("9F21", terminalTime.substring(6));
        tags.put("9C", "00");
        tags.put("9F37", random.substring(0, 8));
        atc++;
        tags.put("9F36", String.format("%04X", atc));
        arqcData = HexUtil.toString(TlvUtil.mapToTlv(tags));
        tags.put("9F27", "80");
        tags.put("9F26", cryptogram(arqcData));
        emvTags = new LinkedHashMap<String, String>(tags);
        tags.put("C2", encrypt(pan, random));
        tags.put("C3", random);
        tags.put("C4", pan.length() % 2 == 0 ? pan : pan + "F");
        tags.put("C8", encrypt(track2.replace('=', 'D'), random));
        return HexUtil.toString(TlvUtil.mapToTlv(tags));
    }

    private boolean linked() {
        if (connected != null) {
            return true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Error.COMM_LINK_UNINITIALIZED, "no reader connected");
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
                listener.onError(Error.DEVICE_BUSY, "reader busy");
            }
        });
        return false;
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private static String random() {
        byte[] r = new byte[8];
        new SecureRandom().nextBytes(r);
        return HexUtil.toString(r);
    }

    /** Digits, F-padded to whole 8-byte blocks, triple DES CBC under the track key from the random. */
    private static String encrypt(String digits, String random) {
        StringBuilder sb = new StringBuilder(digits);
        while (sb.length() % 16 != 0) {
            sb.append('F');
        }
        byte[] data = HexUtil.toBCD(sb.toString());
        byte[] chain = HexUtil.toBCD(random);
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += 8) {
            byte[] block = new byte[8];
            for (int i = 0; i < 8; i++) {
                block[i] = (byte) (data[off + i] ^ chain[i]);
            }
            chain = EncryptUtil.TDES_DOUBLE(block, trackKey);
            System.arraycopy(chain, 0, out, off, 8);
        }
        return HexUtil.toString(out);
    }

    private static String cryptogram(String hexData) {
        return HexUtil.toString(EncryptUtil.MAC_ECB(HexUtil.toBCD(hexData), CARD_KEY));
    }
}
