/*
 * Drives MPOSController through sign-in, swipe, PIN entry and MAC against the reader reached
 * through BluetoothIO. It checks each result by redoing the cryptography here with the test's own
 * clear keys. Each test starts from the connection made in connect(). signIn() then loads the
 * master key under BluetoothIO's transport key, and the MAC and PIN keys under the master key; the
 * later steps need those keys. Callbacks are appended to the shared events list, so await(n)
 * counts callbacks from the start of a test, not from the last call. Byte results are left in
 * bytes for the assertions that follow.
 */
package com.dralero.lefumpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.DecryptUtil;
import com.dralero.mpos.util.EncryptUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.xysmpos.MPOSControllerCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The reader controller over the reader protocol, against the simulated reader behind BluetoothIO. */
@RunWith(RobolectricTestRunner.class)
public class MPOSControllerTest {

    /**
     * Keys of 32 hex digits, 16 bytes each; TMK encrypts MAK and PIK in signIn().
     */
    private static final byte[] TMK = HexUtil.toBCD("11111111111111112222222222222222");
    private static final byte[] MAK = HexUtil.toBCD("3131313131313131A2A2A2A2A2A2A2A2");
    private static final byte[] PIK = HexUtil.toBCD("5454545454545454C7C7C7C7C7C7C7C7");
    /**
     * The digits before '=' are the card number, and the next four, 2512, are the expiry the swipe
     * callback reports.
     */
    private static final String TRACK2 = "6222021234567890123=25121010000012300000";

    private MPOSController controller;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Holds the byte result of the latest PIN or MAC callback, for checks made after await
     * returns.
     */
    private byte[] bytes;

    /**
     * Turns each callback into a short string, so a test can assert which callback fired and, by
     * its position in events, in what order.
     */
    private final MPOSControllerCallback callback = new MPOSControllerCallback() {
        @Override
        public void onError(int code, String msg) {
            events.add("error " + code);
        }

        @Override
        public void onDisperseTMKSuc() {
            events.add("tmk");
        }

        @Override
        public void onDisperseWKSuc() {
            events.add("wk");
        }

        @Override
        public void onCardSwipeSuc(String pan, String expire, String one, String two, String three) {
            events.add("card " + pan + " " + expire + " " + two);
        }

        @Override
        public void onPinInputSuc(int len, byte[] block) {
            events.add("pin " + len);
            bytes = block;
        }

        @Override
        public void onCalMACSuc(byte[] mac) {
            events.add("mac");
            bytes = mac;
        }
    };

    @Before
    public void connect() {
        // BluetoothIO keeps its state in static fields, so reset() runs first and the transport
        // key is set before signIn() encrypts the master key under it.
        BluetoothIO.reset();
        BluetoothIO.transportKey = HexUtil.toBCD("0123456789ABCDEFFEDCBA9876543210");
        controller = MPOSController.getInstance(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener store the state it receives, since a
        // captured local must be effectively final.
        final int[] state = { -1 };
        controller.connect(BluetoothIO.deviceAddress, new BluetoothController.BluetoothStateListener() {
            @Override
            public void onStateChange(int s) {
                state[0] = s;
            }
        });
        // Idling the main looper runs any callbacks posted there before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothController.STATE_CONNECTED, state[0]);
    }

    /** Runs the main looper until the n-th callback arrived. */
    private String await(int n) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // that posted callbacks can run.
        for (int i = 0; i < 500 && events.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null on timeout, so the caller's assertEquals shows null rather than an earlier
        // event.
        return events.size() < n ? null : events.get(n - 1);
    }

    /**
     * Builds a key in the form the reader takes: the key encrypted under `under`, then four check
     * bytes from eight zero bytes encrypted under the clear key. A 16-byte key gives 20 bytes, of
     * which bytes 16 to 19 are the check value.
     */
    private static byte[] withCheckValue(byte[] key, byte[] under) {
        byte[] kcv = ByteUtil.cut(EncryptUtil.TDES_DOUBLE(new byte[8], key), 0, 4);
        return ByteUtil.append(EncryptUtil.TDES_DOUBLE(key, under), kcv);
    }

    private void signIn() throws InterruptedException {
        // The working keys below are encrypted under the master key, so this call must come first.
        controller.disperseTMK(0, withCheckValue(TMK, BluetoothIO.transportKey), callback);
        assertEquals("tmk", await(1));
        controller.disperseWKey(0, null, withCheckValue(MAK, TMK), withCheckValue(PIK, TMK), callback);
        assertEquals("wk", await(2));
    }

    @Test
    public void signInThenSwipePinAndMacUseTheLoadedKeys() throws Exception {
        signIn();

        BluetoothIO.presentCard(TRACK2, null);
        // The expected string is the PAN, the expiry 2512 and the whole track 2, in the order
        // onCardSwipeSuc writes them.
        controller.startSwipe(3, 0, 5, 1, "消费", "000000000100", callback);
        assertEquals("card 6222021234567890123 2512 6222021234567890123=25121010000012300000", await(3));

        BluetoothIO.setPin("123456");
        controller.startInputPIN(6, 4, 0, 5, "6222021234567890123", "消费", "000000000100", "622202******0123", callback);
        assertEquals("pin 6", await(4));
        // Decrypting with PIK and XORing with the PAN field undoes an ISO 9564 format 0 block. The
        // PAN field is 0000 plus the twelve digits before the check digit, here 123456789012 from
        // 6222021234567890123. What remains is 06, the digits 123456 and F padding.
        byte[] clear = DecryptUtil.TDES_DOUBLE(bytes, PIK);
        byte[] pan = HexUtil.toBCD("0000123456789012");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= pan[i];
        }
        assertEquals("06123456FFFFFFFF", HexUtil.toString(clear));

        // The MAC is recomputed with the MAK from signIn(), so the check fails if the reader used
        // any other key.
        byte[] data = "0200 6222021234567890123 000000000100".getBytes();
        controller.calMac(0, data, callback);
        assertEquals("mac", await(5));
        assertArrayEquals(EncryptUtil.MAC_UnionPay_ECB(data, MAK), bytes);
    }

    @Test
    public void workKeyWithWrongCheckValueIsRefused() throws Exception {
        controller.disperseTMK(0, withCheckValue(TMK, BluetoothIO.transportKey), callback);
        assertEquals("tmk", await(1));
        byte[] mak = withCheckValue(MAK, TMK);
        // Flips the low bit of byte 19, the last check-value byte, so the MAK no longer matches
        // its check value and the second callback is error 3 instead of wk.
        mak[19] ^= 1;
        controller.disperseWKey(0, null, mak, withCheckValue(PIK, TMK), callback);
        String result = await(2);
        assertNotNull(result);
        assertEquals("error 3", result);

        // With bytes cleared, the assertNull below holds only if onCalMACSuc did not run for this
        // request.
        bytes = null;
        // No MAC key was accepted, so this request comes back as the third callback with error 2.
        controller.calMac(0, new byte[8], callback);
        assertEquals("error 2", await(3));
        assertNull(bytes);
    }

    @Test
    public void cancelledPinEntryReportsEventTwo() throws Exception {
        signIn();
        // With a null PIN, the entry reports event 2 through onPinEnterDetected; this callback
        // overrides only onError and that method.
        BluetoothIO.setPin(null);
        final int[] event = { -1 };
        controller.startInputPIN(6, 4, 0, 5, "6222021234567890123", null, "000000000100", "6222",
                new MPOSControllerCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        events.add("error " + code);
                    }

                    @Override
                    public void onPinEnterDetected(int e) {
                        event[0] = e;
                        events.add("detected");
                    }
                });
        // The two sign-in callbacks came first, so the detection is the third entry.
        assertEquals("detected", await(3));
        assertEquals(2, event[0]);
    }
}
