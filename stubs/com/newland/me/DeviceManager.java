// Stand-in for the card-reader SDK class com.newland.me.DeviceManager and the Bluetooth reader
// (ME30 kind) behind it. The simulated reader answers the controller's calls: a run or test puts a
// card to it (track 2, and the chip's TLV for an IC card) and sets the PIN the cardholder types;
// the sign-in loads the master key (in the clear as the payment host sends it, or encrypted under
// the transport key KEK when a test sets one) and the work keys
// (encrypted under the master key), and the PIN block (ISO 9564 format 0) and the MAC (POS-centre
// ECB MAC) are computed with them by single DES. The chip answers the EMV kernel's first pass
// with an ARQC and the second with a TC for host answer "00", else an AAC.
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import cn.welvimex.tech.api.constant.DESUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DeviceManager {

    public enum DeviceConnState {
        DISCONNECTED, CONNECTED
    }

    // ---- the simulated reader, set by a run or a test ----
    public static boolean deviceOn = true;
    public static String deviceAddress = "00:11:22:33:44:66";
    /**
     * Key under which a master key is delivered encrypted (8 bytes); null (as it starts): the master
     * key comes as the payment host stand-in sends it, in the clear with its check value.
     */
    public static byte[] kek = null;
    private static final byte[] CARD_KEY = ISOUtils.hex2byte("3333333344444444");

    private static String track2;
    private static String icData;
    private static String pin;

    private final Reader reader = new Reader();
    private String address;
    private DeviceConnState state = DeviceConnState.DISCONNECTED;

    /** Puts a card to the reader: track 2 ('=' between PAN and expiry), the chip's TLV as hex or null. */
    public static void presentCard(String track2Data, String icTlvHex) {
        track2 = track2Data == null ? null : track2Data.replace('D', '=');
        icData = icTlvHex;
        ConnUtils.getDeviceManager().reader.cardArrived();
    }

    /** The PIN the cardholder will type; null cancels the entry. */
    public static void setPin(String digits) {
        pin = digits;
    }

    public void init(Context context, String driver, BlueToothV100ConnParams params,
            DeviceEventListener<ConnectionCloseEvent> closeListener) {
        address = params.getAddress();
    }

    public void connect() {
        if (!deviceOn || !deviceAddress.equalsIgnoreCase(String.valueOf(address))) {
            throw new DeviceOutofLineException("no reader at " + address);
        }
        state = DeviceConnState.CONNECTED;
    }

    public void destroy() {
        state = DeviceConnState.DISCONNECTED;
    }

    public DeviceConnState getDeviceConnState() {
        return state;
    }

    public Device getDevice() {
        return reader;
    }

    private static DeviceRTException answer(String code) {
        return new DeviceRTException(-100, "device answered error, AnswerCode = " + code);
    }

    private static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        try {
            return encrypt ? DESUtil.desEncrypt(data, key) : DESUtil.desDecrypt(data, key);
        } catch (Exception e) {
            throw answer("04");
        }
    }

    private static String hex(byte[] data) {
        return com.newland.mtype.util.Dump.getHexDump(data).replace(" ", "");
    }

    private class Reader implements Device, CardReader, Swiper, PinInput, EmvModule, LCD, EmvTransController {

        private final Map<Integer, byte[]> mainKeys = new HashMap<Integer, byte[]>();
        private final Map<Integer, byte[]> workKeys = new HashMap<Integer, byte[]>();
        private final TLVPackage params = new TLVPackage();
        private DeviceEventListener<OpenCardReaderEvent> waiting;
        private Timer timer;
        private EmvControllerListener emv;
        private Map<Integer, byte[]> tags;
        private int atc;

        // ---- device ----

        @Override
        public Module getStandardModule(ModuleType type) {
            return this;
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            return new DeviceInfo("NL" + deviceAddress.replace(":", ""));
        }

        @Override
        public TLVPackage getDeviceParams(int tag) {
            TLVPackage out = new TLVPackage();
            out.append(tag, params.getValue(tag));
            return out;
        }

        @Override
        public void setDeviceParams(TLVPackage p) {
            params.unpack(p.pack());
        }

        @Override
        public void reset() {
        }

        @Override
        public void updateApp(InputStream in) {
        }

        @Override
        public void clearScreen() {
        }

        // ---- card reader ----

        @Override
        public synchronized void openCardReader(String message, ModuleType[] readers, long timeout, TimeUnit unit,
                DeviceEventListener<OpenCardReaderEvent> listener) {
            waiting = listener;
            if (track2 != null) {
                cardArrived();
                return;
            }
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    deliver(new OpenCardReaderEvent(false, false, new ProcessTimeoutException("no card"), null));
                }
            }, unit.toMillis(timeout));
        }

        synchronized void cardArrived() {
            if (waiting != null && track2 != null) {
                deliver(new OpenCardReaderEvent(true, false, null,
                        new ModuleType[] { icData != null ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_SWIPER }));
            }
        }

        private synchronized void deliver(OpenCardReaderEvent event) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            DeviceEventListener<OpenCardReaderEvent> l = waiting;
            waiting = null;
            if (l != null) {
                l.onEvent(event, null);
            }
        }

        @Override
        public void cancelCardRead() {
            deliver(new OpenCardReaderEvent(false, true, null, null));
        }

        @Override
        public void closeCardReader() {
            waiting = null;
        }

        @Override
        public SwipResult readPlainResult(SwiperReadModel[] models) {
            if (track2 == null) {
                return new SwipResult(SwipResultType.READ_TRACK_FAILED, null, null, null);
            }
            return new SwipResult(SwipResultType.SUCCESS, track2.getBytes(), null, track2.substring(0, track2.indexOf('=')));
        }

        // ---- keys and PIN ----

        @Override
        public byte[] loadMainKey(KekUsingType kekType, int index, byte[] keyData) {
            byte[] key = kek == null ? keyData : des(kek, keyData, false);
            mainKeys.put(index, key);
            return des(key, new byte[8], true);
        }

        @Override
        public byte[] loadWorkingKey(WorkingKeyType type, int mainIndex, int index, byte[] keyData) {
            byte[] main = mainKeys.get(mainIndex);
            if (main == null) {
                throw answer("02");
            }
            byte[] key = des(main, keyData, false);
            workKeys.put(index, key);
            return des(key, new byte[8], true);
        }

        private byte[] workKey(WorkingKey key) {
            byte[] k = workKeys.get(key.getIndex());
            if (k == null) {
                throw answer("02");
            }
            return k;
        }

        /** POS-centre ECB MAC: 8 ASCII hex digits. */
        @Override
        public byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data) {
            byte[] k = workKey(key);
            byte[] x = new byte[8];
            for (int i = 0; i < data.length; i++) {
                x[i % 8] ^= data[i];
            }
            byte[] h = hex(x).getBytes();
            byte[] e = des(k, java.util.Arrays.copyOf(h, 8), true);
            for (int i = 0; i < 8; i++) {
                e[i] ^= h[8 + i];
            }
            return hex(des(k, e, true)).substring(0, 8).getBytes();
        }

        @Override
        public PinInputEvent startStandardPinInput(WorkingKey key, PinManageType type, AccountInputType accountType,
                String account, int maxLen, byte[] padding, boolean withEnter, String message, long timeout, TimeUnit unit) {
            byte[] k = workKey(key);
            if (pin == null) {
                return null;
            }
            String field = String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF";
            byte[] block = ISOUtils.hex2byte(field.substring(0, 16));
            byte[] pan = ISOUtils.hex2byte("0000" + account.substring(account.length() - 13, account.length() - 1));
            for (int i = 0; i < 8; i++) {
                block[i] ^= pan[i];
            }
            return new PinInputEvent(des(k, block, true));
        }

        // ---- EMV ----

        @Override
        public EmvTransController getEmvTransController(EmvControllerListener listener) {
            emv = listener;
            return this;
        }

        @Override
        public void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean forceOnline) {
            tags = new HashMap<Integer, byte[]>();
            TLVPackage chip = new TLVPackage();
            chip.unpack(ISOUtils.hex2byte(icData));
            String t2 = track2.replace('=', 'D');
            String expiry = t2.substring(t2.indexOf('D') + 1, t2.indexOf('D') + 5);
            put(0x57, ISOUtils.hex2byte(t2.length() % 2 == 0 ? t2 : t2 + "F"));
            put(0x5F24, ISOUtils.hex2byte(expiry + "31"));
            put(0x5F34, new byte[] { 0x01 });
            put(0x9F02, ISOUtils.hex2byte(String.format("%012d", amount.movePointRight(2).longValue())));
            put(0x9F03, new byte[6]);
            put(0x9A, ISOUtils.hex2byte(new SimpleDateFormat("yyMMdd").format(new Date())));
            put(0x9C, new byte[] { 0x00 });
            put(0x5F2A, new byte[] { 0x01, 0x56 });
            put(0x9F1A, new byte[] { 0x01, 0x56 });
            put(0x9F37, ISOUtils.hex2byte(String.format("%08X", (int) (Math.random() * Integer.MAX_VALUE))));
            put(0x9F36, new byte[] { 0, (byte) ++atc });
            put(0x95, new byte[5]);
            put(0x82, new byte[] { 0x7C, 0x00 });
            put(0x9F33, new byte[] { (byte) 0xE0, (byte) 0xE1, (byte) 0xC8 });
            put(0x9F34, new byte[] { 0x42, 0x03, 0x00 });
            put(0x9F35, new byte[] { 0x22 });
            put(0x9F1E, "NL000001".getBytes());
            put(0x9F09, new byte[] { 0x00, 0x20 });
            put(0x9F41, new byte[] { 0, 0, 0, (byte) atc });
            put(0x9F10, new byte[] { 0x07, 0x01, 0x01, 0x03, (byte) 0xA0, 0, 0 });
            put(0x9B, new byte[] { (byte) 0xE8, 0x00 });
            for (int tag : new int[] { 0x4F, 0x50, 0x57, 0x5F24, 0x5F34, 0x82, 0x9F10, 0x9F36 }) {
                if (chip.getValue(tag) != null) {
                    put(tag, chip.getValue(tag));
                }
            }
            if (tags.get(0x4F) != null) {
                put(0x84, tags.get(0x4F));
            }
            put(0x9F27, new byte[] { (byte) 0x80 });
            put(0x9F26, cryptogram());
            try {
                emv.onRequestOnline(this, new EmvTransInfo(tags));
            } catch (Exception e) {
                emv.onError(this, e);
            }
        }

        private void put(int tag, byte[] value) {
            tags.put(tag, value);
        }

        /** The chip's cryptogram over amount, unpredictable number, ATC and CID, under the card key. */
        private byte[] cryptogram() {
            byte[] x = new byte[8];
            int i = 0;
            for (int tag : new int[] { 0x9F02, 0x9F37, 0x9F36, 0x9F27 }) {
                for (byte b : tags.get(tag)) {
                    x[i++ % 8] ^= b;
                }
            }
            return des(CARD_KEY, x, true);
        }

        @Override
        public void secondIssuance(SecondIssuanceRequest request) {
            boolean approved = "00".equals(request.getAuthorisationResponseCode());
            put(0x8A, request.getAuthorisationResponseCode().getBytes());
            put(0x9F27, new byte[] { (byte) (approved ? 0x40 : 0x00) });
            put(0x9F26, cryptogram());
            try {
                emv.onEmvFinished(approved, new EmvTransInfo(tags));
            } catch (Exception e) {
                emv.onError(this, e);
            }
        }

        @Override
        public void cancelEmv() {
            emv.onError(this, new DeviceRTException(-100, "PBOC_CANCEL"));
        }

        @Override
        public EmvCardInfo getAccountInfo(Object request) {
            return new EmvCardInfo(track2.substring(0, track2.indexOf('=')));
        }

        @Override
        public void addAID(AIDConfig aid) {
        }

        @Override
        public void addCAPublicKey(byte[] rid, CAPublicKey key) {
        }

        @Override
        public void clearAllAID() {
        }

        @Override
        public void deleteAID(byte[] aid) {
        }

        @Override
        public void clearAllCAPublicKey(byte[] rid) {
        }

        @Override
        public void deleteCAPublicKey(byte[] rid, int index) {
        }
    }
}
