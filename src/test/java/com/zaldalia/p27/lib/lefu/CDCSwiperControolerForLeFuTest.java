/*
 * Drives CDCSwiperControolerForLeFu against SimReader, which setUp resets before each test. Every
 * listener pushes its result, or its error code as an Integer, onto one queue, and next() idles
 * the main looper until something arrives, so each call is asserted before the next is made.
 * openAndLoadKeys searches, opens the first device found and loads the master key and then the MAC
 * key, which is encrypted under the master key, so that order is required.
 */
package com.zaldalia.p27.lib.lefu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.welvimex.tech.api.constant.DESUtil;

import com.landicorp.robert.comm.api.SimReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The P27 controller against the simulated reader: keys as the sign-in hands them, card, PIN block, MAC. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CDCSwiperControolerForLeFuTest {
	private static final byte[] TMK = SimReader.hex("0123456789ABCDEF");
	private static final byte[] PIK = SimReader.hex("1A2B3C4D5E6F7081");
	private static final byte[] MAK = SimReader.hex("2F1E3D4C5B6A7988");

	/**
	 * Holds mixed types: DeviceInfo, marker strings, Integer error codes, CardType and byte
	 * arrays.
	 */
	private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private CDCSwiperControolerForLeFu dl;

	/** Idles the main looper until a callback has reported. */
	private Object next() throws InterruptedException {
		// 500 polls of 10 ms give about five seconds before failing with "no callback".
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object e = events.poll(10, TimeUnit.MILLISECONDS);
			if (e != null) {
				return e;
			}
		}
		throw new AssertionError("no callback");
	}

	/** The key as BaseBlueTools.keyProcess hands it on: key, 8 zero bytes, check value. */
	private static byte[] keyData(byte[] cipher, byte[] clear) throws Exception {
		// Layout of the 20 bytes: 0 to 7 the key as sent, 8 to 15 left zero, 16 to 19 the first
		// four bytes of eight zero bytes DES-encrypted under the clear key, the check value.
		byte[] out = new byte[20];
		System.arraycopy(cipher, 0, out, 0, 8);
		System.arraycopy(DESUtil.desEncrypt(new byte[8], clear), 0, out, 16, 4);
		return out;
	}

	private void openAndLoadKeys() throws Exception {
		dl.startSearchDev(new DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo info) {
				events.add(info);
			}

			public void discoverComplete() {
			}
		}, false, true, 10);
		DeviceInfo found = (DeviceInfo) next();
		dl.openDevice(found, new OpenDeviceListener() {
			public void openSucc() {
				events.add("open");
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		assertEquals("open", next());
		// The master key is sent as given, with its check value over the same bytes.
		dl.loadMasterKey((byte) 0, keyData(TMK, TMK), new LoadMasterKeyListener() {
			public void onLoadMasterKeySucc() {
				events.add("tmk");
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		assertEquals("tmk", next());
		dl.loadMacKey((byte) 0, keyData(DESUtil.desEncrypt(MAK, TMK), MAK), new LoadMacKeyListener() {
			public void onLoadMacKeySucc() {
				events.add("mak");
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		assertEquals("mak", next());
	}

	private void loadPinKey(byte[] data) {
		dl.loadPinKey((byte) 0, data, new LoadPinKeyListener() {
			public void onLoadPinKeySucc() {
				events.add("pik");
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
	}

	private void waitCard(int timeout) {
		dl.waitingCard(WaitCardType.MAGNETIC_IC_CARD, "000000000100", "", timeout, new WaitingCardListener() {
			public void onWaitingCardSucc(CardType type) {
				events.add(type);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
	}

	@Before
	public void setUp() {
		SimReader.reset();
		dl = new CDCSwiperControolerForLeFu(RuntimeEnvironment.getApplication());
	}

	@Test
	public void swipedCardGivesPanPinBlockAndMacUnderTheLoadedKeys() throws Exception {
		openAndLoadKeys();
		loadPinKey(keyData(DESUtil.desEncrypt(PIK, TMK), PIK));
		assertEquals("pik", next());
		// The PAN asserted below is the digits of this track before '='.
		SimReader.setCard("6222021234567890123=25121010000012300000", null);
		waitCard(5);
		assertEquals(CardType.MAGNETIC_CARD, next());

		dl.getPANPlain(new GetPANListener() {
			public void onGetPANSucc(String pan) {
				events.add(pan);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		assertEquals("6222021234567890123", next());

		dl.getEncPinblock("123456", new GetEncPinblockListener() {
			public void GetEncPinbockSucc(byte[] block) {
				events.add(block);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		// Expected block: 06 for the PIN length, the six digits, F padding, DES-encrypted under
		// the clear PIK with no PAN mixed in.
		assertArrayEquals(DESUtil.desEncrypt(SimReader.hex("06123456FFFFFFFF"), PIK), (byte[]) next());

		// The two 8-byte halves of the MAC input XOR to this value, since the second half is all
		// zero.
		byte[] xor = SimReader.hex("8A3F00C1D2E3F405");
		dl.calculateMac(SimReader.hex("8A3F00C1D2E3F4050000000000000000"), new CalcMacListener() {
			public void onCalcMacSucc(byte[] mac) {
				events.add(mac);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		// The XOR result as hex text, 16 ASCII bytes; the first 8 are DES-encrypted under the MAK,
		// XORed with the last 8, encrypted again, and the first 4 bytes of that are the expected
		// MAC.
		byte[] h = SimReader.hex(xor).getBytes("US-ASCII");
		byte[] e = DESUtil.desEncrypt(java.util.Arrays.copyOf(h, 8), MAK);
		for (int i = 0; i < 8; i++) {
			e[i] ^= h[8 + i];
		}
		assertArrayEquals(java.util.Arrays.copyOf(DESUtil.desEncrypt(e, MAK), 4), (byte[]) next());

		dl.closeDevice(new CloseDeviceListener() {
			public void closeSucc() {
				events.add("closed");
			}
		});
		assertEquals("closed", next());
		assertEquals(false, dl.isConnected());
	}

	@Test
	public void noCardTimesOutAndAKeyWithAWrongCheckValueIsRefused() throws Exception {
		openAndLoadKeys();
		waitCard(1);
		// With no card set, a one-unit wait ends in error 1007.
		assertEquals(1007, next());

		// The PIN key is encrypted under the MAK instead of the master key, so it does not fit its
		// check value and the load is refused with 2008.
		byte[] wrong = keyData(DESUtil.desEncrypt(PIK, MAK), PIK);
		loadPinKey(wrong);
		assertEquals(2008, next());
		SimReader.setCard("6222021234567890123=25121010000012300000", null);
		waitCard(5);
		assertEquals(CardType.MAGNETIC_CARD, next());
		dl.getEncPinblock("123456", new GetEncPinblockListener() {
			public void GetEncPinbockSucc(byte[] block) {
				events.add(block);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		// With the PIN key load refused, the PIN block request fails with 1006 even though a card
		// is present.
		assertEquals(1006, next());
	}
}
