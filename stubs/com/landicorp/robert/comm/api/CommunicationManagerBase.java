// Stand-in for the reader SDK's link to the M35/LD18 reader. The reader at the other end is the
// simulated device (SimReader): it answers each command packet (CLA INS P1 P2, 2-byte length,
// data, Le) with TLV data and the status word 9000, or with an error status word: 8E05 key
// refused or missing, 8E03 the holder gave no PIN, 8E11 trade cancelled, 8E0A no chip card,
// 6D00 command not supported. A card wait past its timeout ends in onTimeout. The answers go to
// the callback on a thread of their own, as the link's would.
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.adapter.CommParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CommunicationManagerBase {
	public enum CommunicationMode {
		MODE_MASTERSLAVE, MODE_DUPLEX
	}

	public enum DeviceCommunicationChannel {
		BLUETOOTH, AUDIOJACK
	}

	public interface DeviceSearchListener {
		void discoverOneDevice(DeviceInfo deviceInfo);

		void discoverComplete();
	}

	public static class LogCtrl {
		private int level;

		public void setDebugLevel(int level) {
			this.level = level;
		}

		public int getDebugLevel() {
			return level;
		}
	}

	private static final LogCtrl LOG_CTRL = new LogCtrl();
	private static CommunicationManagerBase instance;

	private CommunicationCallBack duplexCallback;
	private String amount = "000000000000";
	private int transType;
	private final List<String> onlineDol = new ArrayList<String>();
	private final List<String> responseDol = new ArrayList<String>();

	public static String getLibVersion() {
		return "comm stand-in 1.0";
	}

	public static LogCtrl getLogCtrl() {
		return LOG_CTRL;
	}

	public static synchronized CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
		if (instance == null) {
			instance = new CommunicationManagerBase();
		}
		return instance;
	}

	/**
	 * Reports the simulated reader, then the end of the search, on the main looper: a search takes
	 * a moment, so the caller has set up its list by then.
	 */
	public static void searchDevices(final DeviceSearchListener listener, boolean searchUsb,
			final boolean searchBluetooth, long timeout, Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (searchBluetooth) {
					listener.discoverOneDevice(device());
				}
				listener.discoverComplete();
			}
		});
	}

	public static void stopSearchDevices() {
	}

	private static DeviceInfo device() {
		DeviceInfo info = new DeviceInfo();
		info.setName(SimReader.name("M35-SIM"));
		info.setIdentifier(SimReader.address());
		info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
		return info;
	}

	public ArrayList<DeviceInfo> getBondedDevices() {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		list.add(device());
		return list;
	}

	/** 0 when the reader with that address answers, -1 otherwise. */
	public int openDevice(String identifier) {
		return SimReader.connect(identifier) ? 0 : -1;
	}

	public int openDevice(String identifier, CommunicationCallBack callback, CommunicationMode mode) {
		duplexCallback = callback;
		return openDevice(identifier);
	}

	/** The audio-jack link: the simulated reader is not on the audio jack. */
	public int openDevice(String identifier, CommParameter param, CommunicationCallBack callback, CommunicationMode mode) {
		return -1;
	}

	public void closeDevice() {
		SimReader.disconnect();
	}

	public boolean isConnected() {
		return SimReader.isConnected();
	}

	public void breakOpenProcess() {
	}

	public void cancelExchange() {
		SimReader.cancel();
	}

	/** Sends a command; the answer comes to the callback. 0 when sent, -1 when no reader is open. */
	public int exchangeData(List<Byte> data, final int timeout, final CommunicationCallBack callback) {
		if (!SimReader.isConnected()) {
			return -1;
		}
		final byte[] cmd = new byte[data.size()];
		for (int i = 0; i < cmd.length; i++) {
			cmd[i] = data.get(i);
		}
		new Thread() {
			@Override
			public void run() {
				byte[] answer = answer(cmd);
				if (answer == null) {
					callback.onTimeout();
				} else {
					callback.onReceive(answer);
				}
			}
		}.start();
		return 0;
	}

	/** Duplex send: the answer comes to the callback given at open. */
	public int exchangeData(List<Byte> data, int timeout) {
		return duplexCallback == null ? -1 : exchangeData(data, timeout, duplexCallback);
	}

	/** The simulated reader takes no firmware: a readable file is refused after its transfer. */
	public void downLoad(String path, DownloadCallback callback) {
		File f = new File(path == null ? "" : path);
		if (!f.isFile() || !SimReader.isConnected()) {
			callback.onDownloadError(-1);
			return;
		}
		callback.onDownloadProgress((int) f.length(), (int) f.length());
		callback.onDownloadError(-2);
	}

	// ------------------------------------------------------------------ the reader

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static byte[] ok(ByteArrayOutputStream tlv) {
		tlv.write(0x90);
		tlv.write(0x00);
		return tlv.toByteArray();
	}

	private static void put(ByteArrayOutputStream out, String tag, byte[] value) {
		byte[] b = new BERTLV(tag, value).toBERTLVByteArray();
		out.write(b, 0, b.length);
	}

	private static byte[] ascii(String s) {
		return s == null ? new byte[0] : s.getBytes();
	}

	private static String text(Hashtable<String, BERTLV> tlv, String tag) {
		BERTLV v = tlv.get(tag);
		return v == null ? null : new String(v.getValueBytes());
	}

	/** The reader's answer to one command (data and status word), or null when it timed out. */
	byte[] answer(byte[] cmd) {
		if ((cmd[0] & 0xFF) == 0xF6) {
			return sw(0x9000);
		}
		int ins = cmd[1] & 0xFF, p1 = cmd[2] & 0xFF, p2 = cmd[3] & 0xFF;
		int len = ((cmd[4] & 0xFF) << 8) | (cmd[5] & 0xFF);
		byte[] data = new byte[len];
		System.arraycopy(cmd, 6, data, 0, len);
		Hashtable<String, BERTLV> in = TlvUtils.parseTLV(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch ((ins << 16) | (p1 << 8) | p2) {
		case 0x000400: // device information
			put(out, "FF21", ascii(SimReader.serial()));
			put(out, "FF76", ascii(SimReader.serial()));
			put(out, "FF1F", ascii(SimReader.name("M35-SIM")));
			put(out, "FF30", new byte[] { 100 });
			return ok(out);
		case 0x000500: // keep batch (FF2D) and trace (FF02) numbers
			if (in.get("FF2D") != null) {
				SimReader.setUserData(0, text(in, "FF2D"));
			}
			if (in.get("FF02") != null) {
				SimReader.setUserData(1, text(in, "FF02"));
			}
			return sw(0x9000);
		case 0x000501: // read the asked tags among FF2D and FF02
			String tags = com.landicorp.mpos.util.ByteUtils.byte2hex(data);
			// a fresh reader keeps neither; once one was written, the other reads its factory value 000001
			boolean kept = SimReader.userData(0) != null || SimReader.userData(1) != null;
			if (tags.contains("FF2D") && kept) {
				put(out, "FF2D", ascii(SimReader.userData(0) != null ? SimReader.userData(0) : "000001"));
			}
			if (tags.contains("FF02") && kept) {
				put(out, "FF02", ascii(SimReader.userData(1) != null ? SimReader.userData(1) : "000001"));
			}
			return ok(out);
		case 0x010100: // wait for a card
			BERTLV timeout = in.get("FF06");
			BERTLV wanted = in.get("FF4E");
			BERTLV amt = in.get("9F02");
			if (amt != null) {
				amount = com.landicorp.mpos.util.ByteUtils.byte2hex(amt.getValueBytes());
			}
			int found = SimReader.waitCard(1000L * (timeout == null ? 60 : timeout.getValueBytes()[0] & 0xFF));
			if (found < 0) {
				return sw(0x8E11);
			}
			if (found == 0) {
				return null;
			}
			int kinds = wanted == null ? 0x03 : wanted.getValueBytes()[0] & 0xFF;
			put(out, "FF4E", new byte[] { (byte) (found == 2 && (kinds & 0x02) != 0 ? 0x02 : 0x01) });
			return ok(out);
		case 0x8A0500: // PAN in the clear
			if (!SimReader.hasCard()) {
				return sw(0x8E0A);
			}
			put(out, "FF03", ascii(SimReader.pan()));
			return ok(out);
		case 0x8A0400: // tracks in the clear
			if (!SimReader.hasCard()) {
				return sw(0x8E0A);
			}
			put(out, "FF0B", new byte[0]);
			put(out, "FF0C", ascii(SimReader.track2().replace('D', '=')));
			put(out, "FF0D", new byte[0]);
			return ok(out);
		case 0x8A0401: // tracks under the track key
			byte[] cipher = SimReader.hasCard() ? SimReader.encryptTrack(ascii(SimReader.track2())) : null;
			if (cipher == null) {
				return sw(SimReader.hasCard() ? 0x8E05 : 0x8E0A);
			}
			put(out, "FF24", cipher);
			put(out, "5F24", ascii(SimReader.expiry()));
			return ok(out);
		case 0x8A0200: // MAC, as its 8 hex digits
			BERTLV macData = in.get("FF11");
			byte[] mac = macData == null ? null : SimReader.macText(macData.getValueBytes());
			if (mac == null) {
				return sw(0x8E05);
			}
			put(out, "FF0E", mac);
			return ok(out);
		case 0x8A0300: // the holder types the PIN on the reader
			String pin = SimReader.pin();
			if (pin == null || pin.length() == 0) {
				return sw(0x8E03);
			}
			return pinBlock(out, pin, text(in, "FF03"));
		case 0x8A0900: // encrypt a PIN typed on the phone
			return pinBlock(out, text(in, "FF17"), text(in, "FF03"));
		case 0x8A01EF: // master key: index, 0, key
			return sw(SimReader.loadMasterKey(tail(data)) ? 0x9000 : 0x8E05);
		case 0x8A0101:
			return sw(SimReader.loadWorkKey(SimReader.KEY_TRACK, tail(data)) ? 0x9000 : 0x8E05);
		case 0x8A0102:
			return sw(SimReader.loadWorkKey(SimReader.KEY_PIN, tail(data)) ? 0x9000 : 0x8E05);
		case 0x8A0103:
			return sw(SimReader.loadWorkKey(SimReader.KEY_MAC, tail(data)) ? 0x9000 : 0x8E05);
		case 0x810000: // add an application, add a CA key, clear them
		case 0x810200:
		case 0x810100:
		case 0x810400:
		case 0x811500: // stop the EMV trade
			return sw(0x9000);
		case 0x810700: // data object list: FF55 kind, FF56 count and tags
			List<String> dol = in.get("FF55") != null && in.get("FF55").getValueBytes()[0] == 0x02 ? responseDol : onlineDol;
			dol.clear();
			BERTLV list = in.get("FF56");
			if (list != null) {
				dol.addAll(tagList(list.getValueBytes()));
			}
			return sw(0x9000);
		default:
			if (ins == 0x81 && p1 == 0x10) { // start the EMV trade
				BERTLV a = in.get("9F02");
				BERTLV t = in.get("9C");
				amount = a == null ? amount : com.landicorp.mpos.util.ByteUtils.byte2hex(a.getValueBytes());
				transType = t == null ? 0 : t.getValueBytes()[0] & 0xFF;
				if (!SimReader.isIcCard()) {
					put(out, "FF71", new byte[] { (byte) (SimReader.hasCard() ? 0xFE : 0xFF) });
					return ok(out);
				}
				put(out, "FF71", new byte[] { (byte) 0xA0 });
				return cardData(out);
			}
			if (ins == 0x81 && p1 == 0x12) { // EMV process: ask for the online PIN
				if (!SimReader.isIcCard()) {
					return sw(0x8E0A);
				}
				put(out, "FF71", new byte[] { (byte) 0xA0 });
				put(out, "FF6C", new byte[] { 1 });
				return cardData(out);
			}
			if (ins == 0x81 && p1 == 0x13) { // continue: go online with the online DOL data
				String ic = SimReader.icDataFor(amount, transType);
				if (ic == null) {
					return sw(0x8E0A);
				}
				put(out, "FF71", new byte[] { 2 });
				put(out, "FF56", withCount(dolData(onlineDol, ic)));
				return ok(out);
			}
			if (ins == 0x81 && p1 == 0x14) { // complete with the host's answer
				String ic = SimReader.icDataFor(amount, transType);
				if (ic == null) {
					return sw(0x8E0A);
				}
				BERTLV code = in.get("8A");
				String resp = code == null ? null : com.landicorp.mpos.util.ByteUtils.byte2hex(code.getValueBytes());
				String result = SimReader.completeTrade(resp, null);
				put(out, "FF71", new byte[] { (byte) ("3030".equals(resp) ? 0 : 1) });
				put(out, "FF56", withCount(dolData(responseDol, ic + result)));
				return ok(out);
			}
			return sw(0x6D00);
		}
	}

	private static byte[] tail(byte[] data) {
		byte[] key = new byte[Math.max(0, data.length - 2)];
		System.arraycopy(data, Math.min(2, data.length), key, 0, key.length);
		return key;
	}

	private static byte[] pinBlock(ByteArrayOutputStream out, String pin, String pan) {
		byte[] block = pin == null ? null : SimReader.pinBlock(pin, pan);
		if (block == null) {
			return sw(0x8E05);
		}
		put(out, "FF07", block);
		return ok(out);
	}

	private static byte[] cardData(ByteArrayOutputStream out) {
		put(out, "FF03", ascii(SimReader.pan()));
		put(out, "57", ascii(SimReader.track2()));
		put(out, "5F24", ascii(SimReader.expiry()));
		put(out, "5F34", ascii(SimReader.panSeq()));
		return ok(out);
	}

	/** The tags of a data object list value: a count byte, then the tags. */
	private static List<String> tagList(byte[] v) {
		List<String> tags = new ArrayList<String>();
		int i = 1;
		while (i < v.length) {
			int start = i;
			if ((v[i++] & 0x1F) == 0x1F) {
				while (i < v.length && (v[i++] & 0x80) != 0) {
				}
			}
			byte[] t = new byte[i - start];
			System.arraycopy(v, start, t, 0, t.length);
			tags.add(com.landicorp.mpos.util.ByteUtils.byte2hex(t));
		}
		return tags;
	}

	/** The TLV items of the chip data whose tags the list names, in the list's order. */
	private static byte[] dolData(List<String> tags, String icHex) {
		Hashtable<String, BERTLV> ic = TlvUtils.parseTLV(SimReader.hex(icHex));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String tag : tags) {
			BERTLV v = ic.get(tag);
			if (v != null) {
				byte[] b = v.toBERTLVByteArray();
				out.write(b, 0, b.length);
			}
		}
		return out.toByteArray();
	}

	private static byte[] withCount(byte[] data) {
		byte[] out = new byte[data.length + 1];
		out[0] = (byte) TlvUtils.parseTLV(data).size();
		System.arraycopy(data, 0, out, 1, data.length);
		return out;
	}
}
