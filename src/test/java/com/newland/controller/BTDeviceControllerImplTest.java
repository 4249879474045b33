/*
 * Exercises BTDeviceControllerImpl against DeviceManager's reader. Every listener writes into the
 * shared code and text arrays, and each assertion reads them straight after the call. The tests
 * therefore rely on the controller calling its listener before the call returns. open() runs
 * before each test and must leave the device connected. signIn() loads the master key under
 * DeviceManager.kek and the MAC and PIN keys under the master key, for the swipe, PIN and MAC
 * steps. Key material uses single DES with 8-byte keys, and results are checked by redoing the
 * cryptography here.
 */
package com.newland.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;
import com.newland.me.DeviceManager;
import com.newland.mtype.util.ISOUtils;

import cn.welvimex.tech.api.constant.DESUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/** The Bluetooth reader controller against the simulated reader behind the SDK's device manager. */
@RunWith(RobolectricTestRunner.class)
public class BTDeviceControllerImplTest {

    private static final byte[] TMK = ISOUtils.hex2byte("1A2B3C4D5E6F7081");
    private static final byte[] MAK = ISOUtils.hex2byte("0123012301230123");
    private static final byte[] PIK = ISOUtils.hex2byte("4567456745674567");
    private static final String TRACK2 = "6222021234567890123=25121010000012300000";

    private BTDeviceController controller;
    /**
     * Latest code from any listener; -1 means no listener has written yet.
     */
    private final int[] code = { -1 };
    /**
     * Slots for track 2, card number and PIN block, filled in that order by the swipe and PIN
     * steps.
     */
    private final String[] text = new String[3];

    @Before
    public void open() {
        // Set before opening, so the master key built in signIn() is under the value the reader
        // holds.
        DeviceManager.kek = ISOUtils.hex2byte("0123456789ABCDEF");
        // Enables Robolectric's default Bluetooth adapter through its shadow before the device is
        // opened.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = BTDeviceControllerImpl.getInstance(RuntimeEnvironment.getApplication());
        controller.openDevice(new DeviceInfo("ME30", DeviceManager.deviceAddress), new OpenDeviceListener() {
            @Override
            public void result(int errCode) {
                code[0] = errCode;
            }
        });
        // Read at once, so openDevice must have reported 0 before returning.
        assertEquals(0, code[0]);
        assertTrue(controller.isConnected());
    }

    private static byte[] encryptedWithCheckValue(byte[] key, byte[] under) throws Exception {
        // 12 bytes: 0-7 the key encrypted under `under`, 8-11 the first four bytes of eight zero
        // bytes encrypted under the clear key.
        byte[] out = new byte[12];
        System.arraycopy(DESUtil.desEncrypt(key, under), 0, out, 0, 8);
        System.arraycopy(DESUtil.desEncrypt(new byte[8], key), 0, out, 8, 4);
        return out;
    }

    /**
     * Shared by signIn and the refusal test, writing into code like the other listeners.
     */
    private final DisperseWKeyListener keyResult = new DisperseWKeyListener() {
        @Override
        public void result(int errCode) {
            code[0] = errCode;
        }
    };

    private void signIn() throws Exception {
        controller.disperseTMK(encryptedWithCheckValue(TMK, DeviceManager.kek), 1, new DisperseTMKListener() {
            @Override
            public void result(int errCode) {
                code[0] = errCode;
            }
        });
        assertEquals(0, code[0]);
        // MAC key first, PIN key second, both under the TMK the call above loaded.
        controller.disperseWKey(encryptedWithCheckValue(MAK, TMK), encryptedWithCheckValue(PIK, TMK), 1, 3, 2, keyResult);
        assertEquals(0, code[0]);
    }

    @Test
    public void swipePinAndMacUnderTheSignInKeys() throws Exception {
        signIn();

        DeviceManager.presentCard(TRACK2, null);
        // A 30-second limit; the PBOC listener is null since only a swipe is expected.
        controller.startReadCard(new ReadCardParams(30, TimeUnit.SECONDS, "消费", new BigDecimal("1.00"), "请刷卡", "", ""),
                new ReadCardListener() {
                    @Override
                    public void result(String track2, String track3, String cardNo, int type, int errCode) {
                        text[0] = track2;
                        text[1] = cardNo;
                        code[0] = errCode;
                    }
                }, null, 0);
        assertEquals(0, code[0]);
        assertEquals(TRACK2, text[0]);
        assertEquals("6222021234567890123", text[1]);

        DeviceManager.setPin("1234");
        // The card number from the swipe goes into the PIN step, and the reader uses the PIN set
        // just above.
        controller.startInputPIN(new InputPINParam(2, text[1], 6, "消费", new BigDecimal("1.00"), "", ""), 30,
                new StartInputPINListener() {
                    @Override
                    public void result(String pinBlock, int errCode) {
                        text[2] = pinBlock;
                        code[0] = errCode;
                    }
                });
        assertEquals(0, code[0]);
        // Undoes an ISO 9564 format 0 block with PAN field 0000123456789012, the twelve digits
        // before the check digit. What remains is 04, the digits 1234 and F padding.
        byte[] clear = DESUtil.desDecrypt(ISOUtils.hex2byte(text[2]), PIK);
        byte[] pan = ISOUtils.hex2byte("0000123456789012");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= pan[i];
        }
        assertEquals("041234FFFFFFFFFF", com.newland.mtype.util.Dump.getHexDump(clear).replace(" ", ""));

        final String[] mac = new String[2];
        // The two messages differ only in 0100 versus 0200 near the end, so different MACs show
        // the value depends on the data. The second listener leaves code untouched.
        controller.getMAC("0200622202123456789000000000010000", new GetMACListener() {
            @Override
            public void result(String localMac, int errCode) {
                mac[0] = localMac;
                code[0] = errCode;
            }
        });
        assertEquals(0, code[0]);
        assertEquals(8, mac[0].length());
        controller.getMAC("0200622202123456789000000000020000", new GetMACListener() {
            @Override
            public void result(String localMac, int errCode) {
                mac[1] = localMac;
            }
        });
        assertTrue(!mac[0].equals(mac[1]));
    }

    @Test
    public void chipCardGivesTheOnlineData() throws Exception {
        // Track 2 plus chip TLV: tag 4F with eight bytes, and 5F34 with the one byte 01.
        DeviceManager.presentCard(TRACK2, "4F08A000000333010101" + "5F340101");
        final PBOCResult[] result = new PBOCResult[1];
        // The ReadCardListener is null and a StartPBOCListener is given, with last argument 1
        // instead of the 0 used for swipes.
        controller.startReadCard(new ReadCardParams(30, TimeUnit.SECONDS, "消费", new BigDecimal("12.34"), "", "", ""),
                null, new StartPBOCListener() {
                    @Override
                    public void result(PBOCResult r, int errCode) {
                        result[0] = r;
                        code[0] = errCode;
                    }
                }, 1);
        assertEquals(0, code[0]);
        String icData = com.newland.mtype.util.Dump.getHexDump(result[0].getICData()).replace(" ", "");
        // The amount 12.34 appears as 9F02, length 06, value 000000001234 in minor units; the
        // message argument prints the whole chip data on failure.
        assertTrue(icData, icData.contains("9F0206000000001234"));
        // 9F27 with the one byte 80 must be followed directly by tag 9F10.
        assertTrue(icData, icData.contains("9F2701809F10"));
    }

    @Test
    public void noCardWithinTheTimeoutIsReported() {
        DeviceManager.presentCard(null, null);
        // Clears the 0 left by open(), so the value read afterwards comes from this call's
        // listener.
        code[0] = -1;
        controller.startReadCard(new ReadCardParams(1, TimeUnit.SECONDS, "消费", new BigDecimal("1.00"), "请刷卡", "", ""),
                new ReadCardListener() {
                    @Override
                    public void result(String track2, String track3, String cardNo, int type, int errCode) {
                        code[0] = errCode;
                    }
                }, null, 0);
        // With no card and a 1-second limit, the listener reports 1.
        assertEquals(1, code[0]);
    }

    @Test
    public void workKeysWithWrongCheckValueAreRefused() throws Exception {
        controller.disperseTMK(encryptedWithCheckValue(TMK, DeviceManager.kek), 1, new DisperseTMKListener() {
            @Override
            public void result(int errCode) {
                code[0] = errCode;
            }
        });
        byte[] pik = encryptedWithCheckValue(PIK, TMK);
        // Flips the low bit of byte 11, the last check-value byte of the PIN key, so the load
        // reports 2002.
        pik[11] ^= 1;
        controller.disperseWKey(encryptedWithCheckValue(MAK, TMK), pik, 1, 3, 2, keyResult);
        assertEquals(2002, code[0]);

        // Valid keys, but a first index argument of 5 instead of 1, report 2001.
        controller.disperseWKey(encryptedWithCheckValue(MAK, TMK), encryptedWithCheckValue(PIK, TMK), 5, 3, 2, keyResult);
        assertEquals(2001, code[0]);
    }
}
