/*
 * Runs LandiMPOS against SimReader. Setup finds and opens a device and loads the master and MAC
 * keys. Each test then loads a good or bad PIN key and runs a swipe, a chip trade or the error
 * paths. Every listener pushes its outcome onto one blocking queue: success values as themselves,
 * failures as the Integer code. next() takes these in arrival order. Expected PIN blocks and MACs
 * are recomputed here with DESUtil from the clear keys, so a match shows the reader used the
 * loaded key.
 */
package com.landicorp.android.mpos.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.welvimex.tech.api.constant.DESUtil;

import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.SimReader;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** LandiMPOS through BasicReader's command packets to the simulated M35 reader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiMPOSTest {
	/**
	 * Single-length 8-byte keys.
	 */
	private static final byte[] TMK = SimReader.hex("0123456789ABCDEF");
	private static final byte[] PIK = SimReader.hex("1A2B3C4D5E6F7081");
	private static final byte[] MAK = SimReader.hex("2F1E3D4C5B6A7988");
	private static final String TRACK2 = "6222021234567890123=25121010000012300000";
	private static final String PAN = "6222021234567890123";

	/**
	 * Holds mixed types: strings, Integer codes, card types and result objects. Each test compares
	 * or casts next() according to the callback it waits for, and an int literal such as 3 is
	 * boxed to match an Integer code.
	 */
	private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private LandiMPOS landi;

	/** Idles the main looper until a callback has reported. */
	private Object next() throws InterruptedException {
		// Up to 1000 rounds of a looper idle and a 10 ms poll, about ten seconds, before the test
		// fails.
		for (int i = 0; i < 1000; i++) {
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
		byte[] out = new byte[20];
		System.arraycopy(cipher, 0, out, 0, 8);
		// The check value comes from the clear key, so a cipher made under a key the reader does
		// not expect leaves it unmatched, as in the last test.
		System.arraycopy(DESUtil.desEncrypt(new byte[8], clear), 0, out, 16, 4);
		return out;
	}

	/** ISO 9564 format 0 block of the PIN and PAN under the PIN key. */
	private static byte[] pinBlock(String pin, String pan) throws Exception {
		// The length is fixed at 06, so pin must have six digits for the block to be valid.
		byte[] block = SimReader.hex("06" + pin + "FFFFFFFF");
		// For 6222021234567890123, of length 19, substring(6, 18) gives 123456789012, the twelve
		// digits before the check digit.
		byte[] panField = SimReader.hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return DESUtil.desEncrypt(block, PIK);
	}

	/**
	 * Shared by the tests that load the PIN key, so both outcomes reach the same queue.
	 */
	private final BasicReaderListeners.LoadPinKeyListener pinKeyListener = new BasicReaderListeners.LoadPinKeyListener() {
		public void onLoadPinKeySucc() {
			events.add("pik");
		}

		public void onError(int code, String msg) {
			events.add(code);
		}
	};

	private final BasicReaderListeners.WaitingCardListener cardListener = new BasicReaderListeners.WaitingCardListener() {
		public void onWaitingCardSucc(BasicReaderListeners.CardType type) {
			events.add(type);
		}

		public void onError(int code, String msg) {
			events.add(code);
		}

		// Pushes nothing, so only the card type or the error code reaches the queue.
		public void onProgressMsg(String msg) {
		}
	};

	@Before
	public void openAndLoadKeys() throws Exception {
		// SimReader keeps static state, so it is reset first. setPin fixes the PIN used by both
		// encryptPin and the chip trade.
		SimReader.reset();
		SimReader.setPin("123456");
		landi = LandiMPOS.getInstance(RuntimeEnvironment.getApplication());
		// The discovered device is pushed on the queue, and next() hands it to openDevice below.
		landi.startSearchDev(new CommunicationManagerBase.DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo info) {
				events.add(info);
			}

			public void discoverComplete() {
			}
		}, false, true, 10);
		landi.openDevice((DeviceInfo) next(), new BasicReaderListeners.OpenDeviceListener() {
			public void openSucc() {
				events.add("open");
			}

			public void openFail() {
				events.add("fail");
			}
		});
		assertEquals("open", next());
		// The master key's own bytes go in the cipher slot; the MAC key is encrypted under TMK.
		// The PIN key is left to each test so the last one can try a bad one.
		landi.loadMasterKey((byte) 0, keyData(TMK, TMK), new BasicReaderListeners.LoadMasterKeyListener() {
			public void onLoadMasterKeySucc() {
				events.add("tmk");
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		assertEquals("tmk", next());
		landi.loadMacKey((byte) 0, keyData(DESUtil.desEncrypt(MAK, TMK), MAK), new BasicReaderListeners.LoadMacKeyListener() {
			public void onLoadMacKeySucc() {
				events.add("mak");
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		assertEquals("mak", next());
	}

	@Test
	public void swipedCardGivesPanPinBlockAndMacUnderTheLoadedKeys() throws Exception {
		landi.loadPinKey((byte) 0, keyData(DESUtil.desEncrypt(PIK, TMK), PIK), pinKeyListener);
		assertEquals("pik", next());
		SimReader.setCard(TRACK2, null);
		landi.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, "000000000100", 5, cardListener);
		// With no chip data set, the reader reports a magnetic card.
		assertEquals(BasicReaderListeners.CardType.MAGNETIC_CARD, next());

		landi.getPANPlain(new BasicReaderListeners.GetPANListener() {
			public void onGetPANSucc(String pan) {
				events.add(pan);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		assertEquals(PAN, next());

		EncryptPinData pin = new EncryptPinData();
		pin.setPinData("123456");
		pin.setCardNO(PAN);
		pin.setPinKeyIndex((byte) 0);
		landi.encryptPin(pin, new BasicReaderListeners.EncryptPinDataListener() {
			public void onEncryptPinSucc(String block) {
				events.add(block);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		// The reader's block must equal the one pinBlock builds under PIK, compared as the hex
		// string SimReader.hex gives.
		assertEquals(SimReader.hex(pinBlock("123456", PAN)), next());

		// The MAC input is two 8-byte blocks, the second all zero, so their XOR equals the first
		// block.
		byte[] xor = SimReader.hex("8A3F00C1D2E3F405");
		landi.calculateMac(SimReader.hex("8A3F00C1D2E3F4050000000000000000"), new BasicReaderListeners.CalcMacListener() {
			public void onCalcMacSucc(byte[] mac) {
				events.add(mac);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		// Recomputes the reader's MAC. The XOR block is written as 16 ASCII hex characters. The
		// first 8, 8A3F00C1, are encrypted under MAK, XORed with the last 8, D2E3F405, and
		// encrypted again. The first 8 hex characters of that result are what the reader returns,
		// as ASCII bytes.
		byte[] h = SimReader.hex(xor).getBytes("US-ASCII");
		byte[] e = DESUtil.desEncrypt(Arrays.copyOf(h, 8), MAK);
		for (int i = 0; i < 8; i++) {
			e[i] ^= h[8 + i];
		}
		assertEquals(SimReader.hex(DESUtil.desEncrypt(e, MAK)).substring(0, 8), new String((byte[]) next(), "US-ASCII"));

		landi.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
			public void closeSucc() {
				events.add("closed");
			}
		});
		// The close callback arrives before isConnected is read.
		assertEquals("closed", next());
		assertEquals(false, landi.isConnected());
	}

	@Test
	public void chipCardTradeGoesOnlineWithThePinBlockAndCompletesWithTheHostAnswer() throws Exception {
		landi.loadPinKey((byte) 0, keyData(DESUtil.desEncrypt(PIK, TMK), PIK), pinKeyListener);
		assertEquals("pik", next());
		// BER-TLV chip data: 5F34 with the one byte 01, the PAN serial checked below; 9F36 with
		// two bytes; 9F26 with A1B2C3D4E5F60718, which must come back in the online data.
		SimReader.setCard(TRACK2, "5F3401019F360200019F2608A1B2C3D4E5F60718");
		StartPBOCParam param = new StartPBOCParam();
		param.setAuthorizedAmount("000000000100");
		param.setOtherAmount("000000000000");
		param.setTransactionType((byte) 0x00);
		param.setDate("250101");
		param.setTime("120000");
		param.setForceOnline(true);
		landi.startPBOC(param, new BasicReaderListeners.EMVProcessListener() {
			public void onEMVProcessSucc(MPosEMVProcessResult result) {
				events.add(result);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		}, new com.zaldalia.p27.lib.lefu.PBOCStartListener() {
			public void onPBOCStartSuccess(StartPBOCResult result) {
				events.add(result);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		// Two callbacks arrive in order: the EMV listener's card result first, then the start
		// listener's online result; the casts fail if that order changes.
		MPosEMVProcessResult card = (MPosEMVProcessResult) next();
		assertEquals(PAN, card.getPan());
		assertEquals("01", card.getPanSerial());
		StartPBOCResult start = (StartPBOCResult) next();
		// The block uses the PIN set in openAndLoadKeys and the PIK loaded above.
		assertArrayEquals(pinBlock("123456", PAN), start.getPwdData());
		Hashtable<String, BERTLV> online = TlvUtils.parseTLV(start.getICCardData());
		// 9F02 carries the authorised amount set on param.
		assertEquals("000000000100", SimReader.hex(online.get("9F02").getValueBytes()));
		assertEquals("A1B2C3D4E5F60718", SimReader.hex(online.get("9F26").getValueBytes()));

		PBOCOnlineData answer = new PBOCOnlineData();
		// Host answer code 00 as ASCII bytes, with empty online data.
		answer.setAuthRespCode("00".getBytes());
		answer.setOnlineData(new byte[0]);
		landi.onlineDataProcess(answer, new PBOCOnlineDataProcessListener() {
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
				events.add(result);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		OnlineDataProcessResult done = (OnlineDataProcessResult) next();
		// The completion's chip data must hold 9F27, which the reader reports as 40 after this
		// answer.
		BERTLV cid = TlvUtils.parseTLV(done.getICCardData()).get("9F27");
		assertNotNull(cid);
		assertEquals("40", SimReader.hex(cid.getValueBytes()));
	}

	@Test
	public void noCardTimesOutAndAPinKeyWithAWrongCheckValueIsRefused() throws Exception {
		// No card was set after SimReader.reset(), so a wait of 1 ends with code 3.
		landi.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, "000000000100", 1, cardListener);
		assertEquals(3, next());

		// The cipher is made under MAK while the check value comes from the clear PIK, so the load
		// is refused with 0x8E05.
		landi.loadPinKey((byte) 0, keyData(DESUtil.desEncrypt(PIK, MAK), PIK), pinKeyListener);
		assertEquals(0x8E05, next());
		SimReader.setCard(TRACK2, null);
		EncryptPinData pin = new EncryptPinData();
		pin.setPinData("123456");
		pin.setCardNO(PAN);
		landi.encryptPin(pin, new BasicReaderListeners.EncryptPinDataListener() {
			public void onEncryptPinSucc(String block) {
				events.add(block);
			}

			public void onError(int code, String msg) {
				events.add(code);
			}
		});
		// With the PIN key refused, encryptPin reports the same 0x8E05 instead of a block.
		assertEquals(0x8E05, next());
	}
}
