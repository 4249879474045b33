// Stand-in for the mf reader SDK's API (the Mf... calls of the payment screens). The reader is the
// simulated device (com.landicorp.robert.comm.api.SimReader): each call runs on the API's worker
// thread and reports to its listener on the main looper. Error codes: 3 card wait timed out, 12
// cancelled, 16 reader not connected, 19 no card, 36355 no PIN given, 36357 key missing or
// refused (wrong check value). User data: index 0 reads the batch and trace numbers (written at
// 0 and 1), index 1 reads the serial number. The MAC comes as its 8 hex digits (ASCII), as
// SimReader.macText gives it.
package com.mf.mpos.lefu;

import android.os.Handler;
import android.os.Looper;

import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.dornenex.pos.CardType;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.StartPBOCParam;
import com.dornenex.pos.WaitCardType;
import com.dornenex.pos.listener.GetPANListener;
import com.dornenex.pos.listener.GetTrackDataCipherListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.dornenex.pos.listener.WaitingCardListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataPlainListener;
import com.landicorp.robert.comm.api.SimReader;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.zaldalia.p27.lib.lefu.InputPinListener;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MfMposApi {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private void run(Runnable job) {
		worker.execute(job);
	}

	private void post(Runnable callback) {
		main.post(callback);
	}

	public void MfstartSearchDev(final DeviceSearchListener listener, boolean scanUsb, boolean scanBluetooth, long timeout) {
		final DeviceInfo info = new DeviceInfo();
		info.setName(SimReader.name("MF60-SIM"));
		info.setIdentifier(SimReader.address());
		info.setDevChannel("BLUETOOTH");
		post(new Runnable() {
			public void run() {
				listener.discoverOneDevice(info);
				listener.discoverComplete();
			}
		});
	}

	public void MfstopSearchDev() {
	}

	public void MfopenDevice(final DeviceInfo deviceInfo, final OpenDeviceListener listener) {
		run(new Runnable() {
			public void run() {
				final boolean open = SimReader.connect(deviceInfo.getIdentifier());
				post(new Runnable() {
					public void run() {
						if (open) {
							listener.openSucc();
						} else {
							listener.onError(16, "reader not found");
						}
					}
				});
			}
		});
	}

	/** Whether the Bluetooth link to the reader is up (the app's link check asks before a trade). */
	public boolean MfisConnected() {
		return SimReader.isConnected();
	}

	public void MfcloseDevice(final com.cylalix.lfmposlib.listener.CloseDeviceListener listener) {
		SimReader.disconnect();
		post(new Runnable() {
			public void run() {
				listener.closeSucc();
			}
		});
	}

	/** Loads a key (kind &lt; 0: master key); 0 when loaded, else the error code. */
	private static int loadKey(int kind, byte[] key) {
		if (!SimReader.isConnected()) {
			return 16;
		}
		return (kind < 0 ? SimReader.loadMasterKey(key) : SimReader.loadWorkKey(kind, key)) ? 0 : 36357;
	}

	public void MfloadMasterKey(Byte index, final byte[] key, final LoadMasterKeyListener listener) {
		run(new Runnable() {
			public void run() {
				final int code = loadKey(-1, key);
				post(new Runnable() {
					public void run() {
						if (code == 0) {
							listener.onLoadMasterKeySucc();
						} else {
							listener.onError(code, "master key not loaded");
						}
					}
				});
			}
		});
	}

	public void MfloadPinKey(Byte index, final byte[] key, final LoadPinKeyListener listener) {
		run(new Runnable() {
			public void run() {
				final int code = loadKey(SimReader.KEY_PIN, key);
				post(new Runnable() {
					public void run() {
						if (code == 0) {
							listener.onLoadPinKeySucc();
						} else {
							listener.onError(code, "PIN key not loaded");
						}
					}
				});
			}
		});
	}

	public void MfloadMacKey(Byte index, final byte[] key, final com.dornenex.pos.listener.LoadMacKeyListener listener) {
		run(new Runnable() {
			public void run() {
				final int code = loadKey(SimReader.KEY_MAC, key);
				post(new Runnable() {
					public void run() {
						if (code == 0) {
							listener.onLoadMacKeySucc();
						} else {
							listener.onError(code, "MAC key not loaded");
						}
					}
				});
			}
		});
	}

	/** Waits for a card (timeout in seconds); a chip card counts as inserted unless only a swipe is wanted. */
	public void MfwaitingCard(final WaitCardType type, String amount, String title, final int timeout,
			final WaitingCardListener listener) {
		run(new Runnable() {
			public void run() {
				final int found = SimReader.isConnected() ? SimReader.waitCard(timeout * 1000L) : -2;
				post(new Runnable() {
					public void run() {
						if (found == -2) {
							listener.onError(16, "reader not connected");
						} else if (found == 0) {
							listener.onError(3, "card wait timed out");
						} else if (found < 0) {
							listener.onError(12, "cancelled");
						} else {
							listener.onWaitingCardSucc(found == 2 && type != WaitCardType.MAGNETIC_CARD
									? CardType.IC_CARD : CardType.MAGNETIC_CARD);
						}
					}
				});
			}
		});
	}

	public void MfgetPANPlain(final GetPANListener listener) {
		run(new Runnable() {
			public void run() {
				final String pan = SimReader.pan();
				post(new Runnable() {
					public void run() {
						if (pan == null) {
							listener.onError(19, "no card");
						} else {
							listener.onGetPANSucc(pan);
						}
					}
				});
			}
		});
	}

	/** Track 2 of the swiped card (separator '='). */
	public void MfgetTrackDataPlain(final GetTrackDataPlainListener listener) {
		run(new Runnable() {
			public void run() {
				final String track2 = SimReader.track2();
				post(new Runnable() {
					public void run() {
						if (track2 == null) {
							listener.onError(19, "no card");
						} else {
							listener.onGetTrackDataPlainSucc("", track2.replace('D', '='), "");
						}
					}
				});
			}
		});
	}

	/**
	 * Track 2 of the swiped card encrypted under the track key, as hex; a reader that was given no
	 * track key sends it as it is read ('d' between card number and expiry).
	 */
	public void MfgetTrackDataCipher(final GetTrackDataCipherListener listener) {
		run(new Runnable() {
			public void run() {
				final String track2 = SimReader.track2();
				final byte[] cipher = track2 == null || !SimReader.hasKey(SimReader.KEY_TRACK) ? null
						: SimReader.encryptTrack(track2.getBytes());
				post(new Runnable() {
					public void run() {
						if (track2 == null) {
							listener.onError(19, "no card");
						} else if (cipher == null) {
							listener.onGetTrackDataCipherSucc("", track2.toLowerCase(), "");
						} else {
							listener.onGetTrackDataCipherSucc("", SimReader.hex(cipher), "");
						}
					}
				});
			}
		});
	}

	/** The holder types the PIN on the keypad; the block is formed with the PAN given. */
	public void MfgetEncPinblock(final String pan, final GetEncPinblockListener listener) {
		run(new Runnable() {
			public void run() {
				final String pin = SimReader.pin();
				final byte[] block = pin == null ? null : SimReader.pinBlock(pin, pan);
				post(new Runnable() {
					public void run() {
						if (block == null) {
							listener.onError(pin == null ? 36355 : 36357, "no PIN block");
						} else {
							listener.GetEncPinblockSucc(block);
						}
					}
				});
			}
		});
	}

	public void MfinputPin(final InputPinParameter param, final InputPinListener listener) {
		run(new Runnable() {
			public void run() {
				final String pin = SimReader.pin();
				final byte[] block = pin == null ? null : SimReader.pinBlock(pin, param.getCardNO());
				post(new Runnable() {
					public void run() {
						if (block == null) {
							listener.onError(pin == null ? 36355 : 36357, "no PIN block");
						} else {
							listener.onInputPinSucc(block);
						}
					}
				});
			}
		});
	}

	public void MfcalculateMac(final byte[] data, final com.dornenex.pos.listener.CalcMacListener listener) {
		run(new Runnable() {
			public void run() {
				final byte[] mac = SimReader.isConnected() ? SimReader.macText(data) : null;
				post(new Runnable() {
					public void run() {
						if (mac == null) {
							listener.onError(36357, "no MAC key");
						} else {
							listener.onCalcMacSucc(mac);
						}
					}
				});
			}
		});
	}

	/** Reads the inserted chip card, then the holder's PIN on the keypad (online PIN). */
	public void MfstartPBOC(final StartPBOCParam param, final EMVProcessListener emvListener, final PBOCStartListener listener) {
		run(new Runnable() {
			public void run() {
				if (!SimReader.isIcCard()) {
					post(new Runnable() {
						public void run() {
							listener.onError(19, "no chip card");
						}
					});
					return;
				}
				int type = param.getTransactionType() == null ? 0 : param.getTransactionType();
				final MPosEMVProcessResult card = new MPosEMVProcessResult();
				card.setTrack2(SimReader.track2());
				card.setExpireData(SimReader.expiry());
				card.setPanSerial(SimReader.panSeq());
				final StartPBOCResult result = new StartPBOCResult();
				String pin = SimReader.pin();
				result.setPwdData(pin == null ? null : SimReader.pinBlock(pin, SimReader.pan()));
				result.setICCardData(SimReader.hex(SimReader.icDataFor(param.getAuthorizedAmount(), type)));
				post(new Runnable() {
					public void run() {
						emvListener.onEMVProcessSucc(card);
						listener.onPBOCStartSuccess(result);
					}
				});
			}
		});
	}

	public void MfonlineDataProcess(final PBOCOnlineData data, final PBOCOnlineDataProcessListener listener) {
		run(new Runnable() {
			public void run() {
				final boolean chip = SimReader.isIcCard();
				final OnlineDataProcessResult result = new OnlineDataProcessResult();
				if (chip) {
					result.setICCardData(SimReader.hex(SimReader.completeTrade(data.getAuthRespCode(), data.getOnlineData())));
				}
				post(new Runnable() {
					public void run() {
						if (chip) {
							listener.onPBOCOnlineDataProcess(result);
						} else {
							listener.onError(19, "no chip card");
						}
					}
				});
			}
		});
	}

	public void MfPBOCStop(final PBOCStopListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onPBOCStopSuccess();
			}
		});
	}

	public void MfgetUserData(final int index, final com.dornenex.pos.listener.GetUserDataListener listener, int timeout) {
		run(new Runnable() {
			public void run() {
				final String data;
				if (!SimReader.isConnected()) {
					data = null;
				} else if (index == 1) {
					data = SimReader.serial();
				} else {
					// The batch and trace numbers (six digits each); memory never written reads as zeros.
					String batch = SimReader.userData(0), trace = SimReader.userData(1);
					data = (batch == null ? "000000" : batch) + (trace == null ? "000000" : trace);
				}
				post(new Runnable() {
					public void run() {
						if (data == null) {
							listener.onError(16, "reader not connected");
						} else {
							listener.onGetUserDataSucc(data);
						}
					}
				});
			}
		});
	}

	public void MfsetUserData(final int index, final String data, final com.dornenex.pos.listener.SetUserDataListener listener,
			int timeout) {
		run(new Runnable() {
			public void run() {
				final boolean connected = SimReader.isConnected();
				if (connected) {
					SimReader.setUserData(index, data);
				}
				post(new Runnable() {
					public void run() {
						if (connected) {
							listener.onSetUserDataSucc();
						} else {
							listener.onError(16, "reader not connected");
						}
					}
				});
			}
		});
	}
}
