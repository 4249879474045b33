/*
 * Turns each DeviceDao call into a short array, hands it to a RequestDevice, and keeps the
 * caller's callback in a public static listener field where the reply handling can reach it.
 * Because those fields are static, every DeviceImpl shares them, and a later request of the same
 * kind replaces the earlier listener. The Context constructor also registers a HeadsetPlugReceiver
 * for headset plug broadcasts, and unregisterHeadSetPlugReceiver removes it again. MAC mode 1 data
 * longer than SEND_MAX is sent in chunks from a worker thread. That thread waits on the stored
 * MacMode1CalcListener after each chunk, so another thread must notify that object before the next
 * chunk is sent.
 */
package cn.welvimex.tech.api.dao.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.DESede;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.controller.HeadsetPlugReceiver;
import cn.welvimex.tech.api.controller.RequestDevice;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;

import java.io.InputStream;

public class DeviceImpl implements DeviceDao {

	private static final String TAG = "DeviceImpl";

	/**
	 * Largest number of elements passed to calcMacMode1 in one call. The static block below sets
	 * it once for the whole class, and calcWithMacMode1 splits its data by it.
	 */
	public static int SEND_MAX;

	private Context context;
	private HeadsetPlugReceiver headsetPlugReceiver;
	private RequestDevice reqDevices;
	boolean isOK = false;

	static {
		// A reading from Utils.getMaxCpuFreq of 1000 or more selects 480-element chunks, and
		// anything lower selects 256, so the chunk count for one MAC depends on the handset.
		int maxCpuFreq = Utils.getMaxCpuFreq();
		if (maxCpuFreq >= 1000) {
			SEND_MAX = 480;
		} else {
			SEND_MAX = 256;
		}
	}

	/**
	 * Registers the headset receiver right away, so each instance built this way must later call
	 * unregisterHeadSetPlugReceiver on that same instance.
	 */
	public DeviceImpl(Context ctx) {
		this.context = ctx;
		headsetPlugReceiver = new HeadsetPlugReceiver(ctx);
		reqDevices = new RequestDevice();
		this.registerHeadsetPlugReceiver();
	}

	private void registerHeadsetPlugReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headsetPlugReceiver, filter);
	}

	/**
	 * Works only on an instance built with a Context. The no-argument constructor leaves context
	 * and headsetPlugReceiver null, so calling this on such an instance throws
	 * NullPointerException.
	 */
	public void unregisterHeadSetPlugReceiver() {
		context.unregisterReceiver(headsetPlugReceiver);
	}

	/**
	 * Builds only the RequestDevice and registers no receiver. registerCustomerCode uses this
	 * constructor to issue a one-off version query.
	 */
	public DeviceImpl() {
		reqDevices = new RequestDevice();
	}

	/**
	 * Each static listener from here on holds the callback for the latest request of its kind. The
	 * setter methods assign them and never clear them, so a null argument leaves the previous
	 * listener in place.
	 */
	public static EventListener.SnListener snListener;

	public static EventListener.VersionListener versionListener;

	public static EventListener.HeadSetStateListener headSetStateListener;

	public static EventListener.OperationTimeOutListener operationTimeOutListener;

	public static EventListener.KeyListener keyDownListener;

	public static EventListener.SwiperCardListener swiperCardListener;

	public static EventListener.ResetDeviceListener resetDeviceListener;

	public static EventListener.DeviceStateListener deviceStateListener;

	public static EventListener.MagHeadListener magHeadListener;

	public static EventListener.CardNOListener cardNOListener;

	public static EventListener.TrackDataListener trackDataListener;

	public static EventListener.KeyStateListener keyStateListener;

	public static EventListener.KVCListener kvcListener;

	public static EventListener.OrderIdListener orderIdListener;

	public static EventListener.OrderAmountListener orderAmountListener;

	public static EventListener.UpgradeListener upgradeListener;

	public static EventListener.InstructionListener instructionListener;

	public static EventListener.LibVersionListener libVersionListener;

	public static EventListener.SetPinLenListener setPinLenListener;

	public static EventListener.GetPinLenListener getPinLenListener;

	public static EventListener.ActiveStateListener activeStateListener;

	public static EventListener.InjectSNListener injectSNListener;

	public static EventListener.Track2Listener track2Listener;

	public static EventListener.PINListener pListener;

	public static EventListener.ClearTrack2Listener clearTrack2Listener;

	public static EventListener.MacListener macListener;

	public static EventListener.WriteDataListener writeDataListener;

	public static EventListener.ReadDataListener readDataListener;

	public static EventListener.MasterKeyListener masterKeyListener; //inject encrypt master key
	public static EventListener.ClearAllKeysListener clearAllKeysListener;//clear all keys

	public static EventListener.PosWriteConfigs posWriteConfigs;//system config--write configs

	public static EventListener.PosReadConfigs posReadConfigs;//system config--read configs

	public static EventListener.ResetMacMode1Listener resetMacMode1Listener;

	public static EventListener.MacMode1CalcListener calcMode1CalcListener;


	/**
	 * Delegates straight to RequestDevice, and the result is whatever initializeUpgrade returns
	 * for the path.
	 */
	@Override
	public boolean initializeUpgradeFile(String path) {
		return reqDevices.initializeUpgrade(path);
	}

	@Override
	public String getLocalKernelVersion(String path) {
		return reqDevices.getKernelVersion(path);

	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#initializeUpgradeFile(java.io.InputStream)
	 */
	@Override
	public boolean initializeUpgradeFile(InputStream in) {
		return reqDevices.initializeUpgrade(in);
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#getLocalKernelVersion()
	 */
	@Override
	public String getLocalKernelVersion() {
		return reqDevices.getKernelVersion();
	}

	@Override
	public boolean isFileSigned(InputStream in) {

		return reqDevices.isSigned(in);
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#getSnListener(cn.welvimex.tech.api.dao.EventListener.SnListener)
	 */
	@Override
	public void getSnListener(EventListener.SnListener listener) {
		// The query is issued before the listener is stored. If queryDeviceSn throws, the
		// exception is only printed and the listener is not stored.
		try {
			reqDevices.queryDeviceSn();
			if (listener != null) {
				snListener = listener;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#getVersionListener(cn.welvimex.tech.api.dao.EventListener.VersionListener)
	 */
	@Override
	public void getVersionListener(EventListener.VersionListener versionL) {
		try {
			reqDevices.queryVersion();
			if (versionL != null) {
				versionListener = versionL;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#getHeadSetStateListener(cn.welvimex.tech.api.dao.EventListener.HeadSetStateListener)
	 */
	@Override
	public void getHeadSetStateListener(EventListener.HeadSetStateListener headSetState) {
		// Sends no request and only stores the callback for headset state changes.
		try {
			if (headSetState != null) {
				headSetStateListener = headSetState;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#setOperationTimeoutListener(int, cn.welvimex.tech.api.dao.EventListener.OperationTimeOutListener)
	 */
	@Override
	public void setOperationTimeoutListener(int timeout, EventListener.OperationTimeOutListener timeOut) {
		try {
			// The value is cast to short before the check, but only 1 to 255 pass. Anything else
			// throws IllegalArgumentException, which the catch below prints, so nothing is sent
			// and no listener is stored.
			short[] timeoutArr = new short[]{(short) timeout};
			if (timeout > 255 || timeout <= 0) {
				throw new IllegalArgumentException("timeout should  be between 0 and 255");
			}
			reqDevices.sendSetTimout(timeoutArr);
			if (timeOut != null) {
				operationTimeOutListener = timeOut;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#injectKeyListener(int, int, int, int, java.lang.String, cn.welvimex.tech.api.dao.EventListener.KeyListener)
	 */
	@Override
	public void injectKeyListener(int keyType, int keyIndex, int keyLen, int data, String keyHexData, EventListener.KeyListener key) {
		try {
			// Request layout is four header values followed by the key converted by
			// Utils.convertASCII. For example, type 1, index 2, length 16 and data 0 give {1, 2,
			// 16, 0, …key…}.
			short[] keyInfo = new short[]{(short) keyType, (short) keyIndex, (short) keyLen, (short) data};
			short[] keyData = Utils.convertASCII(keyHexData);
			keyInfo = Utils.connectArray(keyInfo, keyData);
			reqDevices.reqInjectKey(keyInfo);
			if (key != null) {
				keyDownListener = key;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#reqSwipeCardListener(java.lang.String, java.lang.String, java.lang.String, int, int, cn.welvimex.tech.api.dao.EventListener.SwiperCardListener)
	 */
	@Override
	public void reqSwipeCardListener(String track1, String track2, String track3, int keyIndex,
									 int timeout, EventListener.SwiperCardListener swiper) {
		try {
			// Builds the frame [len1][track1][len2][track2][keyIndex][timeout][len3][track3],
			// where each track is converted with Utils.BCD2ASC and each length is the converted
			// length cast to short. bcdTrack1 is reused below to hold track 3. A null track throws
			// NullPointerException, which the catch prints, and then nothing is sent.
			short[] bcdTrack1 = Utils.BCD2ASC(track1.toCharArray());
			short[] bcdTrack2 = Utils.BCD2ASC(track2.toCharArray());
			short track1Len = (short) bcdTrack1.length;
			short track2Len = (short) bcdTrack2.length;
			short[] trackInfo = new short[]{track1Len};
			trackInfo = Utils.connectArray(trackInfo, bcdTrack1);
			short[] track2Info = new short[]{track2Len};
			track2Info = Utils.connectArray(track2Info, bcdTrack2);
			trackInfo = Utils.connectArray(trackInfo, track2Info);
			bcdTrack1 = Utils.BCD2ASC(track3.toCharArray());
			trackInfo = Utils.connectArray(trackInfo, new short[]{(short) keyIndex, (short) timeout, (short) bcdTrack1.length});
			trackInfo = Utils.connectArray(trackInfo, bcdTrack1);
			reqDevices.reqConsume(trackInfo);
			if (swiper != null) {
				swiperCardListener = swiper;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#resetDeviceListener(cn.welvimex.tech.api.dao.EventListener.ResetDeviceListener)
	 */
	@Override
	public void resetDeviceListener(EventListener.ResetDeviceListener resetListener) {
		try {
			reqDevices.resetDevice();
			if (resetListener != null) {
				resetDeviceListener = resetListener;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#queryDeviceStateListener(cn.welvimex.tech.api.dao.EventListener.DeviceStateListener)
	 */
	@Override
	public void queryDeviceStateListener(EventListener.DeviceStateListener stateListener) {
		try {
			reqDevices.queryDeviceState();
			if (stateListener != null) {
				deviceStateListener = stateListener;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#resetMagHeadListener(cn.welvimex.tech.api.dao.EventListener.MagHeadListener)
	 */
	@Override
	public void resetMagHeadListener(EventListener.MagHeadListener magHeadListener) {
		// The parameter has the same name as the static field, so the assignment must qualify it
		// with DeviceImpl.
		try {
			reqDevices.resetMagHead();
			if (magHeadListener != null) {
				DeviceImpl.magHeadListener = magHeadListener;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getTrackDataListener(EventListener.TrackDataListener listener) {
		try {
			reqDevices.reqTrackData();
			if (listener != null) {
				trackDataListener = listener;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getCardNOListener(EventListener.CardNOListener cardListener) {
		try {
			reqDevices.getCardNO();
			if (cardListener != null) {
				cardNOListener = cardListener;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#queryKeyStateListener(int, int, cn.welvimex.tech.api.dao.EventListener.KeyStateListener)
	 */
	@Override
	public void queryKeyStateListener(int keyType, int keyIndex, EventListener.KeyStateListener keyState) {
		try {
			short[] keyInfo = new short[]{(short) keyType, (short) keyIndex};
			reqDevices.queryKeyExist(keyInfo);
			if (keyState != null) {
				keyStateListener = keyState;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getKeyKVCListener(int keyType, int keyIndex, EventListener.KVCListener kvc) {
		try {
			short[] kvcInfo = new short[]{(short) keyType, (short) keyIndex};
			reqDevices.getKVC(kvcInfo);
			if (kvc != null) {
				kvcListener = kvc;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void queryOrderIdListener(EventListener.OrderIdListener orderId) {
		try {
			reqDevices.queryOrderId();
			if (orderId != null) {
				orderIdListener = orderId;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void queryOrderAmountListener(EventListener.OrderAmountListener orderAmount) {
		try {
			reqDevices.queryOrderAmount();
			if (orderAmount != null) {
				orderAmountListener = orderAmount;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void requestUpgrade(EventListener.UpgradeListener upgradeKernel) {
		try {
			reqDevices.reqUpgradeKernel();
			if (upgradeKernel != null) {
				upgradeListener = upgradeKernel;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendInstruction(short[] sendBytes, EventListener.InstructionListener listener) {
		try {
			short[] srcBuf = null;
			if (sendBytes != null) {
				// The first element is the command and the rest is the payload. The header {start
				// tag, sequence, cmd, payload length} and the payload each get a CRC from
				// CRCUtil.connectOrderCRC before they are joined. For example, {0x10, 1, 2} sends
				// a header with length 2 followed by {1, 2} and its CRC. An empty array throws
				// ArrayIndexOutOfBoundsException, which the catch prints. A null array passes a
				// null srcBuf to sendCustomPackte.
				short cmd = sendBytes[0];
				if (sendBytes.length != 1) {
					short[] cmdBuf = new short[sendBytes.length - 1];
					for (int i = 0; i < sendBytes.length - 1; i++) {
						cmdBuf[i] = sendBytes[i + 1];

					}
					// The payload length is cast to short, so it must fit in the header field.
					short[] orderHeadBytes = new short[]{OrderConstant.PAKG_START_TAG,
							OrderConstant.PACKET_SEQUENCE, cmd, (short) (sendBytes.length - 1)};
					orderHeadBytes = CRCUtil.connectOrderCRC(orderHeadBytes);
					cmdBuf = CRCUtil.connectOrderCRC(cmdBuf);
					srcBuf = Utils.connectArray(orderHeadBytes, cmdBuf);
				} else {
					// header with a zero data length
					short[] orderHeadBytes = new short[]{OrderConstant.PAKG_START_TAG,
							OrderConstant.PACKET_SEQUENCE, cmd, 0};
					orderHeadBytes = CRCUtil.connectOrderCRC(orderHeadBytes);
					srcBuf = orderHeadBytes;
				}

			}
			reqDevices.sendCustomPackte(srcBuf);
			if (listener != null) {
				instructionListener = listener;
			} else
				Log.i(TAG, "your listener should not be null !");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static EventListener.RegisterCustomerListener checkCustomerListener;

	/* (non-Javadoc)
	 * @see cn.welvimex.tech.api.dao.DeviceDao#registerCustomerCode(java.lang.String, cn.welvimex.tech.api.dao.EventListener.RegisterCustomerListener)
	 */
	@Override
	public void registerCustomerCode(final String customerCode, EventListener.RegisterCustomerListener customer) {
		try {
			// The listener is stored even when customerCode is null, and the static field is read
			// only when the version arrives. A later registerCustomerCode call therefore changes
			// which listener hears an earlier result.
			checkCustomerListener = customer;
			if (customerCode != null) {
				// The query goes through a throwaway no-argument instance, but the callback still
				// replaces the shared static versionListener.
				new DeviceImpl().getVersionListener(new EventListener.VersionListener() {

					@Override
					public void getVersionTimeout(boolean flag) {

					}

					@Override
					public void getVersion(String version) {
						if (version != null) {
							// Only the part of the version before the first '-' is compared,
							// against the customer code or the literal "0001". A match also sets
							// GlobalConstant.checkCustomerPassed, and a null version produces no
							// callback at all.
							String[] temp = version.split("-");
							if (temp[0].equals(customerCode) || temp[0].equals("0001")) {
								GlobalConstant.checkCustomerPassed = true;
								checkCustomerListener.isChecked(true);

							} else {
								checkCustomerListener.isChecked(false);
							}
						}
					}
				});
			} else {
				throw new Exception("customerCode can not be null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most setters here, this one stores the listener first and sends no request when the
	 * listener is null.
	 */
	@Override
	public void getLibVersionListener(EventListener.LibVersionListener listener) {
		if (listener != null) {
			libVersionListener = listener;
			reqDevices.reqLibVersion();
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void setPinLength(String pinLength, EventListener.SetPinLenListener listener) {
		// The check only prints a stack trace, and execution continues, so the value is still
		// converted and sent. A null pinLength throws NullPointerException out of the method,
		// because there is no surrounding try.
		if (pinLength.contains("1") || pinLength.contains("2") || pinLength.contains("3")) {
			try {
				throw new Exception("Failed,you set the PIN length is \"" + pinLength + "\", it is invalidate");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		short[] pinLen = Utils.BCD2ASC(pinLength.toCharArray());
		reqDevices.setPinLength(pinLen);
		if (listener != null) {
			setPinLenListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void getPinLength(EventListener.GetPinLenListener listener) {
		reqDevices.getPinLength();
		if (listener != null) {
			getPinLenListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	/**
	 * The KVC comes from DESede.obtainKvc with an 8-byte scratch buffer and is appended after the
	 * key. The key itself is sent through convertASCII when isAscll is true, and through BCD2ASC
	 * otherwise.
	 */
	@Override
	public void injectMasterKey(String key, int keyIndex, boolean isAscll, EventListener.KeyListener listener) {
		try {
			byte[] tmp = new byte[8];
			short[] kvc = DESede.obtainKvc(key, tmp, isAscll);
			short[] keyAscll = Utils.convertASCII(key);
			short[] keydata = null;
			if (isAscll == true) {
				keydata = Utils.connectArray(keyAscll, kvc);
			} else {
				keydata = Utils.BCD2ASC(key.toCharArray());
				keydata = Utils.connectArray(keydata, kvc);
			}
			reqDevices.reqInjectMasterKey((short) keyIndex, keydata);
			if (listener != null) {
				// Shares keyDownListener with injectKeyListener, so the two calls replace each
				// other's callback.
				keyDownListener = listener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void injectSNListener(String sn, EventListener.InjectSNListener listener) {
		// There is no try here, so an exception from injectSN reaches the caller, and the listener
		// is not stored.
		reqDevices.injectSN(sn);
		if (listener != null) {
			injectSNListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void queryActiveStateListener(EventListener.ActiveStateListener listener) {
		reqDevices.queryActiveState();
		if (listener != null) {
			activeStateListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void getTrack2(EventListener.Track2Listener listener) {
		reqDevices.reqGetTrack2();
		if (listener != null) {
			DeviceImpl.track2Listener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void getPINBlock(EventListener.PINListener listener) {
		reqDevices.reqGetPinBlock();
		if (listener != null) {
			DeviceImpl.pListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void clearTrack2(EventListener.ClearTrack2Listener listener) {
		reqDevices.reqClearTrack2();
		if (listener != null) {
			DeviceImpl.clearTrack2Listener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void getMACValue(String data, int keyIndex, EventListener.MacListener listener) {
		// Request layout is [keyIndex] followed by the data converted with Utils.convertASCII.
		short[] hexData = Utils.convertASCII(data);
		short[] keyIndexInfo = new short[]{(short) (keyIndex)};
		keyIndexInfo = Utils.connectArray(keyIndexInfo, hexData);
		reqDevices.reqGetMac(keyIndexInfo);
		if (listener != null) {
			DeviceImpl.macListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void writeDataToTerminal(int addr, String bytes, EventListener.WriteDataListener listener) {
		// The listener is stored before the address is checked, so the -1 failure calls below
		// reach this listener. A null listener makes those calls throw NullPointerException, and
		// the local catch prints it.
		if (listener != null) {
			DeviceImpl.writeDataListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// Valid start addresses are 0 to 299. The address is split into high and low bytes, so 299
		// becomes {0x01, 0x2B}.
		if (addr >= 0 && addr < 300) {
			short hb = (short) ((addr & 0xff00) >> 8);
			short lb = (short) (addr & 0xff);
			short[] addrBytes = new short[]{hb, lb};
			// The check below compares the converted length, not the string length. For example,
			// address 290 with 12 converted bytes gives 302, which is over 300 and is rejected.
			short bts[] = ToolsUtil.stringToBCD(bytes);
			System.out.println("address=" + addr + ";message's size=" + bts.length);
			// The overflow branch reports -1 to the listener, prints an error and returns
			// without sending the write. A null listener here throws
			// NullPointerException, which is caught by the same handler.
			if (bts.length + addr > 300) {
				try {
					writeDataListener.writeBytes(-1);
					throw new Exception("You can write " + (300 - addr)
							+ " bytes from the start address:0x" + Integer.toString(addr, 16) + " to terminal,"
							+ "Because the max address is 0x012B");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			short[] addrAndData = Utils.connectArray(addrBytes, bts);
			reqDevices.reqWriteData(addrAndData);
		} else {
			// An address outside 0 to 299 reports -1 and prints the exception, and nothing is
			// sent.
			try {
				writeDataListener.writeBytes(-1);
				throw new Exception("The address to be writen should be between 0x0000 to 0x012B");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void readDataFromTerminal(int addr, int len, EventListener.ReadDataListener listener) {
		if (listener != null) {
			DeviceImpl.readDataListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// Only the start address is range-checked here, and len is not compared with 300. Both are
		// sent as two bytes each, so address 16 with length 32 gives {0, 16, 0, 32}, and only the
		// low 16 bits of each survive.
		if (addr >= 0 && addr < 300) {
			short hb2 = (short) ((addr & 0xff00) >> 8);
			short lb2 = (short) (addr & 0xff);
			short[] addrBytes = new short[]{hb2, lb2};

			short hb = (short) ((len & 0xff00) >> 8);
			short lb = (short) (len & 0xff);
			short[] lenBytes = new short[]{hb, lb};
			short[] addrAndLen = Utils.connectArray(addrBytes, lenBytes);
			reqDevices.reqReadData(addrAndLen);
		} else {
			try {
				readDataListener.readData(-1, null);
				throw new Exception("The address to be read should be between 0x0000 to 0x012B");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void injectEncryptMasterKey(int index, String encKey, EventListener.MasterKeyListener mkListener) {
		// Request layout is [index] followed by the encrypted key converted with
		// Utils.convertASCII.
		short[] idx = new short[]{(short) index};
		short[] key = Utils.convertASCII(encKey);
		short[] keyidx = Utils.connectArray(idx, key);
		reqDevices.reqInjectEncMasterKey(keyidx);
		if (mkListener != null) {
			masterKeyListener = mkListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void cleanAllKeys(EventListener.ClearAllKeysListener c) {
		// Sends with no argument and has no try, so exceptions reach the caller.
		reqDevices.clearAllKeys();
		if (c != null) {
			clearAllKeysListener = c;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void writeConfigs(int addr, short[] configs, EventListener.PosWriteConfigs listener) {
		if (listener != null) {
			DeviceImpl.posWriteConfigs = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// Accepts start addresses 0 to 0x7FFE, and address plus configs length may reach at most
		// 0x7FFF. A null configs array throws NullPointerException at the length read, out of the
		// method.
		if (addr >= 0 && addr < 0x7FFF) {
			short hb = (short) ((addr & 0xff00) >> 8);
			short lb = (short) (addr & 0xff);
			short[] addrBytes = new short[]{hb, lb};
			System.out.println("toAddress=" + addr + ";configs's size=" + configs.length);
			// For example, address 0x7FF0 with 20 configs gives 0x8004, which is over 0x7FFF, so
			// the listener gets -1 and nothing is sent.
			if (configs.length + addr > 0x7FFF) {
				try {
					posWriteConfigs.writeConfigs(-1);
					throw new Exception("You can write " + (0x7FFF - addr)
							+ " bytes from the start address:0x" + Integer.toString(addr, 16) + " to terminal,"
							+ "Because the max address is 0x7FFF");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			short[] writeBytesContainAddr = Utils.connectArray(addrBytes, configs);
			reqDevices.writeConfigs(writeBytesContainAddr);
		} else {
			try {
				posWriteConfigs.writeConfigs(-1);
				throw new Exception("The address to be writen should be between 0x0000 to 0x7FFF");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void readConfigs(int addr, int len, EventListener.PosReadConfigs listener) {
		if (listener != null) {
			DeviceImpl.posReadConfigs = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// Same two-byte address and two-byte length layout as readDataFromTerminal, but with the 0
		// to 0x7FFE address range.
		if (addr >= 0 && addr < 0x7FFF) {
			short hb2 = (short) ((addr & 0xff00) >> 8);
			short lb2 = (short) (addr & 0xff);
			short[] addrBytes = new short[]{hb2, lb2};

			short hb = (short) ((len & 0xff00) >> 8);
			short lb = (short) (len & 0xff);
			short[] lenBytes = new short[]{hb, lb};
			short[] addrAndLen = Utils.connectArray(addrBytes, lenBytes);
			reqDevices.readConfigs(addrAndLen);
		} else {
			try {
				readDataListener.readData(-1, null);
				throw new Exception("The address to be read should be between 0x0000 to 0x7FFF");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void resetMacMode1(int keyIndex, EventListener.ResetMacMode1Listener listener) {
		if (listener != null) {
			DeviceImpl.resetMacMode1Listener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// Request layout is a single element holding the key index cast to short.
		short[] index = new short[]{(short) keyIndex};
		reqDevices.resetMacMode1(index);

	}

	/**
	 * State shared between calcWithMacMode1 and its worker thread, which reads these fields
	 * through the enclosing instance. Another call on the same instance before the thread ends
	 * replaces them under it.
	 */
	int mod = 0;
	int times = 0;
	short[] data = null;

	@Override
	public void calcWithMacMode1(String data, EventListener.MacMode1CalcListener listener) {
		// Cleared at the start and set to true only once the final piece of this MAC has been
		// sent.
		GlobalConstant.calcMaCompeleteed = false;
		if (listener != null) {
			DeviceImpl.calcMode1CalcListener = listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// The static listener is used below as a lock. If it has never been set, synchronized on
		// null throws NullPointerException.
		if (data == null) {
			throw new IllegalArgumentException("The data needed to calculate MAC is null,hexStrData:" + data);
		}
		if ("".equals(data)) {
			throw new IllegalArgumentException("The data needed to calculate MAC is empty,hexStrData:" + data);
		}
		if (data.length() % 2 != 0) {
			throw new IllegalArgumentException("The data needed to calculate MAC is invalid,the length of data should be even!length:" + data.length());
		}
		// Converts the hex string into one short per two hex digits, so "0A1B" gives 2 elements,
		// and the length checks above guarantee an even count.
		this.data = ToolsUtil.hexStr2ByteArr(data);
		int minLen = this.data.length;
		mod = (minLen) % 8;
		// Zero-pads to a multiple of 8. For example, 13 elements give mod 5, so 3 zeros are added
		// for 16.
		if (mod != 0) {
			// pad with zeros to a multiple of 8
			int padLen = 8 - mod;
			short[] pad = new short[padLen];
			for (int i = 0; i < padLen; i++) {
				pad[i] = 0;
			}
			int rawLen = this.data.length;
			int len = this.data.length + padLen;
			short[] padded = new short[len];
			System.arraycopy(this.data, 0, padded, 0, rawLen);
			System.arraycopy(pad, 0, padded, rawLen, padLen);
			this.data = padded;
			minLen = len;
		}
		// Splits the padded data into SEND_MAX pieces. With SEND_MAX 256, 600 elements give times
		// 2 and mod 88 (two full chunks and an 88-element tail). Exactly 512 gives times 2 and mod
		// 0, and 200 gives times 0.
		times = minLen / SEND_MAX;
		mod = minLen % SEND_MAX;
		if (times == 0) {
			// Data shorter than one chunk is sent on the calling thread with no wait, and the flag
			// is set to true as soon as it is sent.
			synchronized (calcMode1CalcListener) {
				reqDevices.calcMacMode1(this.data);
				GlobalConstant.calcMaCompeleteed = true;
			}
		} else {
			// Each chunk is sent while holding the listener's monitor, and wait() then releases
			// it. The loop moves on only after something calls notify on that same object, and an
			// interrupt is printed and also moves the loop on.
			new Thread() {
				@Override
				public void run() {
					// One buffer is refilled by arraycopy for every full chunk, and the tail in
					// the remainder branch gets its own array of length mod.
					short[] needSend = new short[SEND_MAX];
					//如果能被整除
					if (mod == 0) {
						// With no remainder, the flag becomes true only while the chunk at index
						// times - 1 is sent.
						for (int i = 0; i < times; i++) {
							synchronized (calcMode1CalcListener) {
								System.arraycopy(DeviceImpl.this.data, i * SEND_MAX, needSend, 0, SEND_MAX);
								reqDevices.calcMacMode1(needSend);
								if (i == (times - 1)) {
									GlobalConstant.calcMaCompeleteed = true;
								} else {
									GlobalConstant.calcMaCompeleteed = false;
								}
								try {
									calcMode1CalcListener.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// With a remainder, every full chunk leaves the flag false, and only the
						// tail sets it to true.
						for (int i = 0; i < times; i++) {
							synchronized (calcMode1CalcListener) {
								System.arraycopy(DeviceImpl.this.data, i * SEND_MAX, needSend, 0, SEND_MAX);
								reqDevices.calcMacMode1(needSend);
								GlobalConstant.calcMaCompeleteed = false;
								try {
									calcMode1CalcListener.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						needSend = new short[mod];
						synchronized (calcMode1CalcListener) {
							// The tail starts right after the last full chunk at times * SEND_MAX.
							// For example, the 88-element tail of 600 starts at 512.
							System.arraycopy(DeviceImpl.this.data, times * SEND_MAX, needSend, 0, mod);
							reqDevices.calcMacMode1(needSend);
							GlobalConstant.calcMaCompeleteed = true;
							try {
								// Waits once more after the tail, so the thread ends only after
								// one more notify.
								calcMode1CalcListener.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				}
			}.start();

		}

	}
}
