// Stand-in for the reader SDK's Bluetooth manager, the link to the P27 reader. It answers each
// command from the simulated device (com.landicorp.robert.comm.api.SimReader) with the result map
// the controller reads: key "0000" is the state ("0000" done, "0001" no data, "0002" timeout,
// "0003" card error, "0005" chip card to insert, "0006" cancelled), the other keys the data.
// User data is written to numbered sectors from 1 and read by 0-based record (record 0 = sector 1
// and the sectors after it: the batch and trace numbers as one text).
// The MAC comes as the first 4 bytes of SimReader.mac, in hex (the 8 digits of field 64).
package com.zaldalia.p27.lib.model;

import android.content.Context;

import com.landicorp.robert.comm.api.SimReader;
import com.zaldalia.p27.lib.bluetooth4.BlueService;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.BlueStateListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BlueManager {
	private final BlueStateListener mListener;
	private char mWaitType;

	private BlueManager(BlueStateListener listener) {
		mListener = listener;
	}

	public static BlueManager creatBlueManager(Context context, BlueStateListener listener) {
		BlueService.mContext = context;
		return new BlueManager(listener);
	}

	private DcBleDevice device() {
		return new DcBleDevice(SimReader.name("P27-SIM"), SimReader.address());
	}

	public void startDiscovery() {
		mListener.scanDeviceState(1, device());
		mListener.scanDeviceState(0, null);
	}

	public void stopDiscovery() {
	}

	public void startConnect(String address, long timeout) {
		if (SimReader.connect(address)) {
			mListener.conDeviceState(1, device());
		} else {
			mListener.conDeviceState(0, null);
		}
	}

	public void disconnectDevice() {
		SimReader.disconnect();
		mListener.conDeviceState(2, device());
	}

	public boolean isConnected() {
		return SimReader.isConnected();
	}

	public void cancleTrans_onlySend() {
		SimReader.cancel();
	}

	private static Map<String, String> state(String state) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("0000", state);
		return map;
	}

	public Map<String, String> getElectricity() {
		Map<String, String> map = state("0000");
		map.put("01", "0008");
		return map;
	}

	public Map<String, String> getDeviceInfo() {
		Map<String, String> map = state("0000");
		map.put("06", SimReader.serial());
		return map;
	}

	/**
	 * The user area from the record on, as the controller's getUserData(0) hands it to the app: the
	 * batch (sector 1) then the trace number (sector 2) that setUserData(0 / 1) wrote, six digits
	 * each; a sector never written reads as zeros.
	 */
	public Map<String, String> readUserInfo(int record) {
		StringBuilder data = new StringBuilder();
		for (int sector = record + 1; sector <= 2; sector++) {
			String part = SimReader.userData(sector);
			data.append(part == null ? "000000" : part);
		}
		Map<String, String> map = state("0000");
		map.put("01", data.toString());
		return map;
	}

	public boolean writeUserInfo(int sector, String data) {
		SimReader.setUserData(sector, data);
		return true;
	}

	/** Waits for a card of the type (1 swipe, 2 chip, 3 either); "01" holds 1 swiped or 2 inserted. */
	public Map<String, String> startCSwiper(char cardType, int timeoutSeconds) {
		mWaitType = cardType;
		int found = SimReader.waitCard(timeoutSeconds * 1000L);
		if (found < 0) {
			return state("0006");
		}
		if (found == 0 || (cardType == '\u0002' && found == 1)) {
			return state("0002");
		}
		Map<String, String> map = state("0000");
		map.put("01", String.valueOf((char) (found == 2 && cardType != '\u0001' ? 2 : 1)));
		return map;
	}

	/** Reads the swiped card: PAN (padded with F), expiry, track 2. */
	public Map<String, String> getCardNumber() {
		if (!SimReader.hasCard()) {
			return state("0001");
		}
		if (SimReader.isIcCard() && mWaitType != '\u0001') {
			return state("0005");
		}
		String pan = SimReader.pan();
		Map<String, String> map = state("0000");
		map.put("01", "00");
		map.put("04", String.format("%08X", new Random().nextInt()));
		map.put("05", pan.length() % 2 == 0 ? pan : pan + "F");
		map.put("06", SimReader.expiry());
		map.put("0A", SimReader.track2());
		return map;
	}

	public boolean loadMainKey(int index, byte[] key, byte[] checkValue) {
		return SimReader.loadMasterKey(key);
	}

	public boolean loadPinKey(byte[] key) {
		return SimReader.loadWorkKey(SimReader.KEY_PIN, key);
	}

	public boolean loadMacKey(byte[] key) {
		return SimReader.loadWorkKey(SimReader.KEY_MAC, key);
	}

	/** Encrypts the PIN field (formed without the PAN) under the PIN key. */
	public Map<String, String> getPinBlock(byte[] pinField, int typeOfInput) {
		byte[] block = pinField == null ? null : SimReader.encryptPinField(pinField);
		if (block == null) {
			return state("0001");
		}
		Map<String, String> map = state("0000");
		map.put("01", SimReader.hex(block));
		return map;
	}

	public Map<String, String> calcMac(int type, byte[] data, boolean last) {
		byte[] mac = SimReader.mac(data);
		if (mac == null) {
			return state("0001");
		}
		Map<String, String> map = state("0000");
		// The MAC's first 4 bytes: the app sends and checks their 8 hex digits (field 64).
		map.put("01", SimReader.hex(mac).substring(0, 8));
		return map;
	}

	/** Reads the inserted chip card and asks to go online (DF75 09). */
	public Map<String, String> dealPBOCStandTrans(int transType, String amount) {
		if (!SimReader.isIcCard()) {
			return state("0003");
		}
		String pan = SimReader.pan();
		String ic = SimReader.icDataFor(amount, transType);
		String expiry = SimReader.tlvValue(ic, "5F24");
		Map<String, String> map = state("0000");
		map.put("57", SimReader.track2());
		map.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
		map.put("5F34", SimReader.panSeq());
		map.put("5F24", expiry != null ? expiry : SimReader.expiry());
		map.put("DF75", "09");
		map.put("55", ic);
		return map;
	}

	/** Hands the host's answer to the chip; "cardReturn" holds the chip's result TLV. */
	public Map<String, String> dealPBOCStandTrans_Two(String authRespCode, String onlineData) {
		if (!SimReader.isIcCard()) {
			return state("0001");
		}
		Map<String, String> map = state("0000");
		map.put("cardReturn", SimReader.completeTrade(authRespCode, onlineData));
		return map;
	}
}
