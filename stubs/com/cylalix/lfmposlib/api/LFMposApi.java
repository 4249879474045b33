// Stand-in for the reader SDK's TY reader API (TYMposDeviceOperations). The reader is the
// simulated device (com.landicorp.robert.comm.api.SimReader): each call runs on the API's worker
// thread and reports to its listener on the main looper, except TYMposGetPANPlain, which answers
// before it returns. Error codes: 8001 reader not connected,
// 8002 no card, 8003 key missing or no PIN given, 8004 card wait timed out, 8005 cancelled,
// 36357 key refused (wrong check value). A failed trade step is also recorded through
// ErrorMessageHandler (message 1001). User data: start byte 0 reads the batch and trace numbers
// (written at 0 and 1), start byte 1 reads the serial number. The MAC comes as its 8 hex digits
// (ASCII), as SimReader.macText gives it.
package com.cylalix.lfmposlib.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.cylalix.lfmposlib.listener.GetTrackDataCipherListener;
import com.dornenex.pos.CardType;
import com.dornenex.pos.MPosDeviceInfo;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.StartPBOCParam;
import com.dornenex.pos.WaitCardType;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.GetDeviceInfoListener;
import com.dornenex.pos.listener.GetPANListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.LoadTrackKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners.EnterFirmwareUpdateModeListener;
import com.landicorp.robert.comm.api.SimReader;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.zaldalia.p27.lib.lefu.GetDateTimeListener;
import com.zaldalia.p27.lib.lefu.InputPinListener;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LFMposApi implements TYMposDeviceOperations {

	private static final long CONNECT_MS = 300;

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private ErrorMessageHandler errors;
	private String errorType;
	private String errorCode;
	private String amount = "000000000000";
	private int transType;

	public LFMposApi(Context context) {
		this.context = context;
	}

	void setErrorType(String type) {
		errorType = type;
	}

	void setErrorCode(String code) {
		errorCode = code;
	}

	private void run(Runnable job) {
		worker.execute(job);
	}

	private void post(Runnable callback) {
		main.post(callback);
	}

	/** Records a failed trade step through the error handler (on the main looper). */
	private void record(final String type, final int code) {
		post(new Runnable() {
			public void run() {
				if (errors == null) {
					errors = new ErrorMessageHandler(LFMposApi.this);
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ErrorType", type);
				map.put("ErrorCode", String.valueOf(code));
				errors.sendMessage(Message.obtain(errors, 1001, map));
			}
		});
	}

	@Override
	public void TYMposStartSearchDev(final DeviceSearchListener listener, boolean bConnectMode, boolean bIsDebug,
			long lSearchTime) {
		final DeviceInfo info = new DeviceInfo();
		info.setName(SimReader.name("TY71142-SIM"));
		info.setIdentifier(SimReader.address());
		info.setDevChannel("BLUETOOTH");
		post(new Runnable() {
			public void run() {
				listener.discoverOneDevice(info);
				listener.discoverComplete();
			}
		});
	}

	@Override
	public void TYMposStopSearchDev() {
	}

	@Override
	public void TYMposOpenDevice(final DeviceInfo deviceInfo, final OpenDeviceListener listener) {
		run(new Runnable() {
			public void run() {
				// A Bluetooth link takes a moment to come up: a close the app asked for just before
				// (UIDeviceChoose closes the reader on its own thread pool, then opens it) goes first.
				try {
					Thread.sleep(CONNECT_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				final boolean open = SimReader.connect(deviceInfo.getIdentifier());
				post(new Runnable() {
					public void run() {
						if (open) {
							listener.openSucc();
						} else {
							listener.onError(8001, "reader not found");
						}
					}
				});
			}
		});
	}

	@Override
	public void TYMposCloseDevice(final CloseDeviceListener listener) {
		SimReader.disconnect();
		post(new Runnable() {
			public void run() {
				listener.closeSucc();
			}
		});
	}

	@Override
	public void TYMposGetDeviceInfo(final GetDeviceInfoListener listener) {
		run(new Runnable() {
			public void run() {
				final String sn = SimReader.isConnected() ? DeviceApi.getInstance(context).getDeviceSN() : null;
				post(new Runnable() {
					public void run() {
						if (sn == null) {
							listener.onError(8001, "reader not connected");
							return;
						}
						MPosDeviceInfo info = new MPosDeviceInfo();
						info.setClientSN(sn);
						info.setHardwareSN(sn);
						info.setProductModel(SimReader.name("TY71142-SIM"));
						info.setUserSoftVer(LibVersion.LIB_VERSION);
						listener.onGetDeviceInfoSucc(info);
					}
				});
			}
		});
	}

	@Override
	public void TYMposGetDateTime(final GetDateTimeListener listener) {
		final String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		post(new Runnable() {
			public void run() {
				listener.onGetDateTimeSucc(now);
			}
		});
	}

	@Override
	public void TYMposConfirmTrade() {
	}

	@Override
	public void TYMposCancelTrade() {
		SimReader.cancel();
	}

	/** The simulated reader takes no firmware: a readable file is refused after its transfer. */
	@Override
	public void TYMposUpdateFirmware(final String strFilePath, final DownloadCallback callBack) {
		run(new Runnable() {
			public void run() {
				final File f = new File(strFilePath == null ? "" : strFilePath);
				post(new Runnable() {
					public void run() {
						if (f.isFile()) {
							callBack.onDownloadProgress((int) f.length(), (int) f.length());
						}
						callBack.onDownloadError(f.isFile() ? -2 : -1);
					}
				});
			}
		});
	}

	@Override
	public void TYMposPBOCStop(final PBOCStopListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onPBOCStopSuccess();
			}
		});
	}

	@Override
	public void TYMposEnterFirmwareUpdateMode(final EnterFirmwareUpdateModeListener listener) {
		post(new Runnable() {
			public void run() {
				if (SimReader.isConnected()) {
					listener.onEnterFirmwareUpdateModeSucc();
				} else {
					listener.onError(8001, "reader not connected");
				}
			}
		});
	}

	/** Result of a key load: 0 loaded, else the error code. */
	private int loadKey(int kind, byte[] key) {
		if (!SimReader.isConnected()) {
			return 8001;
		}
		boolean ok = kind < 0 ? SimReader.loadMasterKey(key) : SimReader.loadWorkKey(kind, key);
		return ok ? 0 : 36357;
	}

	@Override
	public void TYMposLoadMasterKey(Byte bGroupIndex, final byte[] KeyValue, final LoadMasterKeyListener listener) {
		run(new Runnable() {
			public void run() {
				final int code = loadKey(-1, KeyValue);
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

	@Override
	public void TYMposLoadTrackKey(Byte bGroupIndex, final byte[] KeyValue, final LoadTrackKeyListener listener) {
		run(new Runnable() {
			public void run() {
				final int code = loadKey(SimReader.KEY_TRACK, KeyValue);
				post(new Runnable() {
					public void run() {
						if (code == 0) {
							listener.onLoadTrackKeySucc();
						} else {
							listener.onError(code, "track key not loaded");
						}
					}
				});
			}
		});
	}

	@Override
	public void TYMposLoadPinKey(Byte bGroupIndex, final byte[] KeyValue, final LoadPinKeyListener listener) {
		run(new Runnable() {
			public void run() {
				final int code = loadKey(SimReader.KEY_PIN, KeyValue);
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

	@Override
	public void TYMposLoadMacKey(Byte bGroupIndex, final byte[] KeyValue, final LoadMacKeyListener listener) {
		run(new Runnable() {
			public void run() {
				final int code = loadKey(SimReader.KEY_MAC, KeyValue);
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

	/** Reads the inserted chip card, then the holder's PIN on the keypad (online PIN). */
	@Override
	public void TYMposStartPBOC(final StartPBOCParam param, final EMVProcessListener eMVProcessCallBack,
			final PBOCStartListener listener) {
		run(new Runnable() {
			public void run() {
				if (!SimReader.isIcCard()) {
					record("PBOC", 8002);
					post(new Runnable() {
						public void run() {
							listener.onError(8002, "no chip card");
						}
					});
					return;
				}
				amount = param.getAuthorizedAmount();
				transType = param.getTransactionType() == null ? 0 : param.getTransactionType();
				final MPosEMVProcessResult card = new MPosEMVProcessResult();
				card.setTrack2(SimReader.track2());
				card.setExpireData(SimReader.expiry());
				card.setPanSerial(SimReader.panSeq());
				final StartPBOCResult result = new StartPBOCResult();
				String pin = SimReader.pin();
				result.setPwdData(pin == null ? null : SimReader.pinBlock(pin, SimReader.pan()));
				result.setICCardData(SimReader.hex(SimReader.icDataFor(amount, transType)));
				post(new Runnable() {
					public void run() {
						eMVProcessCallBack.onEMVProcessSucc(card);
						listener.onPBOCStartSuccess(result);
					}
				});
			}
		});
	}

	@Override
	public void TYMposOnlineDataProcess(final PBOCOnlineData pBOCOnlineData, final PBOCOnlineDataProcessListener listener) {
		run(new Runnable() {
			public void run() {
				final boolean chip = SimReader.isIcCard();
				final OnlineDataProcessResult result = new OnlineDataProcessResult();
				if (chip) {
					result.setICCardData(SimReader.hex(SimReader.completeTrade(pBOCOnlineData.getAuthRespCode(),
							pBOCOnlineData.getOnlineData())));
				}
				post(new Runnable() {
					public void run() {
						if (chip) {
							listener.onPBOCOnlineDataProcess(result);
						} else {
							listener.onError(8002, "no chip card");
						}
					}
				});
			}
		});
	}

	/** Track 2 of the swiped card (separator D, padded with F to whole bytes) and its expiry. */
	@Override
	public void TYMposGetTrackDataCipher(final GetTrackDataCipherListener listener) {
		run(new Runnable() {
			public void run() {
				final String track2 = SimReader.track2();
				final String expiry = SimReader.expiry();
				post(new Runnable() {
					public void run() {
						if (track2 == null) {
							listener.onError(8002, "no card");
						} else {
							listener.onGetTrackDataCipherSucc("", track2.length() % 2 == 0 ? track2 : track2 + "F", "", expiry);
						}
					}
				});
			}
		});
	}

	/** The holder types the PIN on the keypad; the block is formed with the PAN given. */
	@Override
	public void TYMposGetEncPinblock(final String strPan, final GetEncPinblockListener listener) {
		run(new Runnable() {
			public void run() {
				String pin = SimReader.pin();
				final byte[] block = pin == null ? null : SimReader.pinBlock(pin, strPan);
				post(new Runnable() {
					public void run() {
						if (block == null) {
							listener.onError(8003, "no PIN block");
						} else {
							listener.GetEncPinblockSucc(block);
						}
					}
				});
			}
		});
	}

	@Override
	public void TYMposCalculateMac(final byte[] byInMessage, final CalcMacListener listener) {
		run(new Runnable() {
			public void run() {
				final byte[] mac = SimReader.isConnected() ? SimReader.macText(byInMessage) : null;
				post(new Runnable() {
					public void run() {
						if (mac == null) {
							listener.onError(8003, "no MAC key");
						} else {
							listener.onCalcMacSucc(mac);
						}
					}
				});
			}
		});
	}

	@Override
	public void TYMposInputPin(final InputPinParameter stInputPinParam, final InputPinListener listener) {
		run(new Runnable() {
			public void run() {
				String pin = SimReader.pin();
				final byte[] block = pin == null ? null : SimReader.pinBlock(pin, stInputPinParam.getCardNO());
				post(new Runnable() {
					public void run() {
						if (block == null) {
							listener.onError(8003, "no PIN block");
						} else {
							listener.onInputPinSucc(block);
						}
					}
				});
			}
		});
	}

	@Override
	public void TYMposGetUserData(final int iStartByte, final GetUserDataListener listener, int nLen) {
		run(new Runnable() {
			public void run() {
				final String data;
				if (!SimReader.isConnected()) {
					data = null;
				} else if (iStartByte == 1) {
					data = DeviceApi.getInstance(context).getDeviceSN();
				} else {
					// The batch and trace numbers (six digits each); memory never written reads as zeros.
					String batch = SimReader.userData(0), trace = SimReader.userData(1);
					data = (batch == null ? "000000" : batch) + (trace == null ? "000000" : trace);
				}
				post(new Runnable() {
					public void run() {
						if (data == null) {
							listener.onError(8001, "reader not connected");
						} else {
							listener.onGetUserDataSucc(data);
						}
					}
				});
			}
		});
	}

	@Override
	public void TYMposSetUserData(final int iStartByte, final String strData, final SetUserDataListener listener, int nLen) {
		run(new Runnable() {
			public void run() {
				final boolean connected = SimReader.isConnected();
				if (connected) {
					SimReader.setUserData(iStartByte, strData);
				}
				post(new Runnable() {
					public void run() {
						if (connected) {
							listener.onSetUserDataSucc();
						} else {
							listener.onError(8001, "reader not connected");
						}
					}
				});
			}
		});
	}

	/** Waits for a card (timeout in seconds); a chip card counts as inserted unless only a swipe is wanted. */
	@Override
	public void TYMposWaitingCard(final WaitCardType waitCardMode, String strTitle, String strMsg, final int timeunitout,
			final WaitingCardListener listener) {
		run(new Runnable() {
			public void run() {
				final int found = SimReader.isConnected() ? SimReader.waitCard(timeunitout * 1000L) : -2;
				if (found <= 0) {
					record("WAITCARD", found == 0 ? 8004 : 8005);
				}
				post(new Runnable() {
					public void run() {
						if (found == -2) {
							listener.onError(8001, "reader not connected");
						} else if (found == 0) {
							listener.onError(8004, "card wait timed out");
						} else if (found < 0) {
							listener.onError(8005, "cancelled");
						} else {
							listener.onWaitingCardSucc(found == 2 && waitCardMode != WaitCardType.MAGNETIC_CARD
									? CardType.IC_CARD : CardType.MAGNETIC_CARD);
						}
					}
				});
			}
		});
	}

	@Override
	public void TYMposGetPANPlain(final GetPANListener listener) {
		final String pan = SimReader.pan();
		if (pan == null) {
			listener.onError(8002, "no card");
		} else {
			listener.onGetPANSucc(pan);
		}
	}

	@Override
	public boolean TYMposIsConnected() {
		return SimReader.isConnected();
	}
}
