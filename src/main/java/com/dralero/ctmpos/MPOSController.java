/*
 * Drives a card terminal over Bluetooth: each public request validates its arguments, sends one
 * command exchange through a shared Command object and returns its outcome to a caller-supplied
 * callback. Most requests run on a fresh worker thread and end with exactly one sendResult or
 * sendError call. Both methods post a Message carrying a "what" code, the callback and a Bundle to
 * one static Handler, which calls the matching callback method on that handler's looper thread.
 * The firmware update is a staged loop driven by instance fields (stage, offset, progress, stop
 * flag), guarded so only one update runs at a time. The getters for PSAM, merchant code, terminal
 * ID and update_app run synchronously on the caller's thread.
 */
package com.dralero.ctmpos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralero.command.Command;
import com.dralero.command.CorresponseUtil;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Used as a process-wide singleton: the constructor is private and getInstance always hands back
 * the one static instance.
 */
public class MPOSController implements MPOSControllerInf {

	/**
	 * Replaced on every getInstance call; discovery passes the most recently supplied context to
	 * the Bluetooth controller.
	 */
	private static Context mContext;
	/**
	 * Created eagerly when the class loads, so the null check in getInstance only matters if this
	 * field is cleared.
	 */
	private static MPOSController mposController = new MPOSController();
	/**
	 * Static and created once by the first constructor call; every command exchange in this class
	 * goes through this one object.
	 */
	private static Command command;
	private static BluetoothController bController;

	/**
	 * The null check keeps a second construction from replacing the Command already in use.
	 */
	private MPOSController() {
		if (command == null)
			command = new Command();
	}

	/**
	 * Stores the context before returning, and fetches the Bluetooth controller lazily on the
	 * first call.
	 */
	public static MPOSController getInstance(Context context) {
		mContext = context;
		if (mposController == null)
			mposController = new MPOSController();
		if (bController == null)
			bController = BluetoothController.getInstance();
		return mposController;
	}

	// --------------------------------------Inf方法开始---------------------------------------//

	private static final int MSG_ERROR = 0;
	private static final int MSG_SWIP_EDETECTED = 1;
	private static final int MSG_SWIPE_COMPLETED = 2;
	private static final int MSG_UPDATERESULT = 3;
	private static final int MSG_PIN_EDETECTED = 4;
	private static final int MSG_PIN_COMPLETED = 5;
	private static final int MSG_SECOND_PBOC_RESULT = 7;
	private static final int MSG_GET_MPOSVERSIONSUC = 8;
	private static final int MSG_DISPERSETMKSUC = 9;
	private static final int MSG_DISPERSEWKSUC = 10;
	private static final int MSG_CALMACSUC = 11;
	private static final int MSG_GETTIMESUC = 12;
	private static final int MSG_SETTIMESUC = 13;
	private static final int MSG_RESETSUC = 14;
	private static final int MSG_UPCASUC = 15;
	private static final int MSG_UPAIDSUC = 16;
	private static final int MSG_ENDPBOCSUC = 17;
	private static final int MSG_SETDATAONESUC = 18;
	private static final int MSG_GETDATAONESUC = 19;
	private static final int MSG_SETDATATWOSUC = 20;
	private static final int MSG_GETDATATWOSUC = 21;
	private static final int MSG_CHECKKEYSUC = 22;
	private static final int MSG_TERMINALSHOWSUC = 23;
	private static final int MSG_PBOC_RESULT_EXECUTE = 25;
	private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;

	
	
	/**
	 * Built with the no-argument Handler constructor during class initialisation, so it is bound
	 * to the looper of the thread that first loads this class; callbacks run there, not on the
	 * worker threads.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// sendResult and sendError always put the callback in obj, so each message carries its
			// own listener and several requests can be in flight with different callbacks.
			MPOSControllerCallback listener = (MPOSControllerCallback) msg.obj;
			// getData never returns null: for messages sent with a null Bundle it yields an empty
			// one, and missing keys read as 0, false or null.
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case MSG_UPDATERESULT:
				listener.onUpdateResult(bundle.getInt("pro"),
						bundle.getBoolean("suc"));
				break;
			case MSG_SWIP_EDETECTED:
				listener.onCardSwipeDetected(bundle.getInt("resEvent"));
				break;
			case MSG_SWIPE_COMPLETED:
				listener.onCardSwipeSuc(bundle.getString("pan"),
						bundle.getString("expire"), bundle.getString("one"),
						bundle.getString("two"), bundle.getString("three"));
				break;
			case MSG_PIN_EDETECTED:
				listener.onPinEnterDetected(bundle.getInt("resEvent"));
				break;
			case MSG_PIN_COMPLETED:
				listener.onPinInputSuc(bundle.getInt("pinLen"),
						bundle.getByteArray("pinBlock"));
				break;
			case MSG_SECOND_PBOC_RESULT:
				listener.onSecondPbocSuc(bundle.getByteArray("result"));
				break;
			case MSG_GET_MPOSVERSIONSUC:
				listener.onGetMPOSVersionSuc((MPOSVersion) bundle
						.getSerializable("version"));
				break;
			case MSG_DISPERSETMKSUC:
				listener.onDisperseTMKSuc();
				break;
			case MSG_DISPERSEWKSUC:
				listener.onDisperseWKSuc();
				break;
			case MSG_CALMACSUC:
				listener.onCalMACSuc(bundle.getByteArray("result"));
				break;
			case MSG_GETTIMESUC:
				listener.onGetTimeSuc(bundle.getString("time"));
				break;
			case MSG_SETTIMESUC:
				listener.onSetTimeSuc();
				break;
			case MSG_RESETSUC:
				listener.onResetSuc();
				break;
			case MSG_UPCASUC:
				listener.onUpCASuc();
				break;
			case MSG_UPAIDSUC:
				listener.onUpAIDSuc();
				break;
			case MSG_ENDPBOCSUC:
				listener.onEndPBOCSuc();
				break;
			case MSG_SETDATAONESUC:
				listener.onSetDataOneSuc();
				break;
			case MSG_GETDATAONESUC:
				listener.onGetDataOneSuc(bundle.getString("data"));
				break;
			case MSG_SETDATATWOSUC:
				listener.onSetDataTwoSuc();
				break;
			case MSG_GETDATATWOSUC:
				listener.onGetDataTwoSuc(bundle.getString("data"));
				break;
			case MSG_TERMINALSHOWSUC:
				listener.onTerminalShowSuc();
				break;
			// The key check result reaches the callback as a map with two entries, "exist"
			// (Boolean) and "cv" (the check-value bytes).
			case MSG_CHECKKEYSUC:
				Map<String,Object> checkKey = new HashMap<String, Object>();
				checkKey.put("exist", bundle.getBoolean("exist"));
				checkKey.put("cv", bundle.getByteArray("cv"));
				listener.onCheckKeySuc(checkKey);
				break;
			case MSG_ERROR:
				listener.onError(bundle.getInt("errCode"),
						bundle.getString("errMsg"));
				break;
			case MSG_PBOC_RESULT_EXECUTE:
				listener.onStartPbocSuc(bundle.getByteArray("result"),
						bundle.getString("pan"),
						bundle.getString("two"),
						bundle.getString("expire"),
						bundle.getString("execute")
						);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public MPOSControllerInf.CMPOSControllerState getCMPOSState() {
		return mCMPOSControllerState;
	}

	/**
	 * 获取版本
	 */
	@Override
	public void getMPOSVerion(final MPOSControllerCallback listener) {
		// Any exception from the command, including a failed exchange, is routed to onError
		// instead of the version callback.
		new Thread(new Runnable() {
			public void run() {
				try {
					MPOSVersion version = command.getMPOSVerion();
					Bundle bundle = new Bundle();
					bundle.putSerializable("version", version);
					sendResult(MSG_GET_MPOSVERSIONSUC, bundle, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}

			};
		}).start();

	}

	@Override
	public void disperseTMK(final int tmkIdx, final byte[] mkey,
			final MPOSControllerCallback listener) {

		new Thread(new Runnable() {
			public void run() {
				try {
					// Checks run inside the worker, so invalid input is reported through onError
					// with code 4, never thrown to the caller.
					if (mkey == null)
						throw new MPOSException((byte) 4,"参数主密钥为空");
					if (mkey.length != 8 && mkey.length != 16)
						throw new MPOSException((byte) 4,"主密钥长度错误");
					if (tmkIdx < 0 || tmkIdx > 2)
						throw new MPOSException((byte) 4,"主密钥索引超出范围");

					// The key is copied into a zeroed 16-byte buffer; an 8-byte key fills the
					// first half and leaves the second half zero.
					byte[] smk = new byte[16];
					System.arraycopy(mkey, 0, smk, 0, mkey.length);
					command.disperseTMK((byte) 7, tmkIdx,
							smk);
					sendResult(MSG_DISPERSETMKSUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			};
		}).start();

	}

	@Override
	public void startSwipe(int rmode, int hinflag, int tmo, int promflag,
			String tradeType, String amt, int tmkIdx,
			MPOSControllerCallback callback) {
		// Delegates with trackEncryption 0xff, which enables the trailing-F trimming of tracks two
		// and three.
		startSwipe(rmode, hinflag, tmo, promflag, tradeType, amt, tmkIdx, 0xff, callback);
	}
	
	/**
	 * 等待刷卡
	 * 
	 * @param rmode
	 *            刷卡模式
	 * @param hinflag
	 *            模块处理模式
	 * @param tmo
	 *            刷卡超时时间，为0时表示无限等待
	 * @param promflag
	 *            是否显示提示信息
	 * @param tradeType
	 *            交易类型，不超过10个字符
	 * @param amt
	 *            交易金额
	 * @param tmkIdx
	 *            主密钥索引
	 * @param trackEncryption
	 *            磁道加密标志，为0xFF或1时去除二、三磁道末尾的补位F
	 * @param listener
	 *            返回刷卡结果接口
	 */
	@Override
	public void startSwipe(final int rmode, final int hinflag, final int tmo,
			final int promflag, final String tradeType, final String amt,
			final int tmkIdx,final int trackEncryption, final MPOSControllerCallback listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle bundle = new Bundle();
					// The eight display bytes are always sent as zeros.
					byte[] dispinfo = new byte[8];
					Arrays.fill(dispinfo, (byte) 0x00);
					byte[] tradetype = null;
					// The limit counts characters, not bytes; a null trade type is passed on as
					// null.
					if (tradeType != null) {
						if (tradeType.length() > 10)
							throw new MPOSException((byte) 4,"非法参数：交易类型");
						tradetype = tradeType.getBytes("GBK");
					}
					if (amt == null)
						throw new MPOSException((byte) 4,"非法参数：金额");
					// The amount is taken as a hex string and converted to raw bytes before
					// sending.
					byte[] amtb = StringUtil.hexStringToByte(amt);
					
					// If the device refuses the start command, the thread ends with no callback at
					// all.
					if (command.startSwipe((byte) rmode, dispinfo,
							hinflag, tmo, tradetype, amtb, 0x00, null,
							(byte) promflag, (byte)trackEncryption, tmkIdx)) {
						
						// A timeout of 0 is mapped to 9999999 so the wait for the swipe report is
						// effectively unbounded.
						int realTmo = (tmo == 0) ? 9999999 : tmo;
						int res = command.reportSwipeResult(realTmo);
						
						// Report codes 0x04, 0x03 and 0x05 end the request with
						// onCardSwipeDetected carrying 2, 3 and 1 respectively, and no card data
						// is read.
						if (res == 0x04) {
							bundle.putInt("resEvent", 2);
							sendResult(MSG_SWIP_EDETECTED, bundle, listener);
							return;
						} else if (res == 0x3) {
							bundle.putInt("resEvent", 3);
							sendResult(MSG_SWIP_EDETECTED, bundle, listener);
							return;
						} else if (res == 0x05) {
							bundle.putInt("resEvent", 1);
							sendResult(MSG_SWIP_EDETECTED, bundle, listener);
							return;
						} else if (res == 0x33) {
							return;
						} else if (res == 0x06 || res == 0x00) {
							bundle.putInt("resEvent", 0);
						}
						// The detection callback is posted before the card data is fetched, so
						// onCardSwipeDetected always precedes onCardSwipeSuc.
						sendResult(MSG_SWIP_EDETECTED, bundle, listener);
						byte[] swipeData = command.getSwipeData();

						// Fixed layout: 10 bytes of PAN, 2 bytes of expiry, then each track as one
						// length byte followed by that many bytes, where a length of 0xFF marks an
						// absent track with no data bytes.
						byte[] pan = new byte[10];
						System.arraycopy(swipeData, 0, pan, 0, 10);
						byte[] expire = new byte[2];
						System.arraycopy(swipeData, 10, expire, 0, 2);

						// The length bytes are read as signed Java bytes, so the 0xFF marker is
						// compared after casting both sides back to byte.
						int trackOneLen = (int) swipeData[12];
						byte[] one = null;
						int index = 13;
						if ((byte) trackOneLen != (byte) 0xFF) {
							one = new byte[trackOneLen];
							System.arraycopy(swipeData, index, one, 0,
									trackOneLen);
							index += trackOneLen;
						}
						// Example: track one marked 0xFF leaves index at 13, so track two's length
						// is byte 13; with length 5 its data is bytes 14 to 18 and track three's
						// length is byte 19.
						int trackTwoLen = (int) swipeData[index];
						byte[] two = null;
						index++;
						if ((byte) trackTwoLen != (byte) 0xFF) {
							two = new byte[trackTwoLen];
							System.arraycopy(swipeData, index, two, 0,
									trackTwoLen);
							index += trackTwoLen;
						}

						int trackThreeLen = (int) swipeData[index];
						byte[] three = null;
						index++;
						if ((byte) trackThreeLen != (byte) 0xFF) {
							three = new byte[trackThreeLen];
							System.arraycopy(swipeData, index, three, 0,
									trackThreeLen);
						}
						
						// Only fails when all three tracks are absent; one present track is enough
						// to continue.
						if ((byte) trackOneLen == (byte) 0xFF && (byte) trackTwoLen == (byte) 0xFF
								&& (byte) trackThreeLen == (byte) 0xFF) {
							throw new MPOSException((byte) 13,"读取磁道数据错误");
						}
						String twoStr = HexUtil.toString(two);
						String threeStr = HexUtil.toString(three);
						Log.d("", "trackEncryption:"+trackEncryption);
						// Removes a single trailing hex F from each track, and leaves a value of
						// sixteen Fs untouched; e.g. "6222D2512F" becomes "6222D2512".
						if(trackEncryption == 0xff || trackEncryption == 1){
							Log.d("", "xxx:"+trackEncryption);
							if(twoStr != null && twoStr != "" && !twoStr.equalsIgnoreCase("FFFFFFFFFFFFFFFF")) {
								if(twoStr.charAt(twoStr.length()-1) == 'F')
									twoStr = twoStr.substring(0, twoStr.length()-1);
							}
							if(threeStr != null && threeStr != "" && !threeStr.equalsIgnoreCase("FFFFFFFFFFFFFFFF")) {
								if(threeStr.charAt(threeStr.length()-1) == 'F')
									threeStr = threeStr.substring(0, threeStr.length()-1);
							}
						}
						Bundle swipeData2 = new Bundle();
						// Every F is removed from the PAN hex string, so padding in any position
						// disappears along with it.
						swipeData2.putString("pan", HexUtil.toString(pan)
								.replace("F", ""));
						swipeData2.putString("expire", HexUtil.toString(expire));
						swipeData2.putString("one", HexUtil.toString(one));
						swipeData2.putString("two", twoStr);
						swipeData2.putString("three", threeStr);
						sendResult(MSG_SWIPE_COMPLETED, swipeData2, listener);
					}
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	/**
	 * 
	 * 等待PIN输入
	 * 
	 * @param maxLen
	 *            允许最大密码长度
	 * @param minLen
	 *            允许最小密码长度
	 * @param tmkIdx
	 *            主密钥索引
	 * @param tmo
	 *            超时时间，为0时表示无限等待
	 * @param fmtPan
	 *            格式化的卡号
	 * @param transTp
	 *            交易类型
	 * @param amt
	 *            金额
	 * @param ztlanguage
	 *            显示的卡号
	 * @param callback
	 *            结果回调
	 */
	@Override
	public void startInputPIN(final int maxLen, final int minLen,
			final int tmkIdx, final int tmo, final String fmtPan,
			final String transTp, final String amt, final String ztlanguage,
			final MPOSControllerCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					byte[] dispinfo = new byte[8];
					Arrays.fill(dispinfo, (byte) 0x00);

					// A null transaction type becomes ten zero bytes; otherwise it is GBK-encoded
					// and zero-padded into tempTrans.
					byte[] trans = null;
					final byte[] tempTrans = new byte[10];
					if (transTp == null)
						trans = new byte[10];
					else
						trans = transTp.getBytes("GBK");
					if (tmkIdx < 0 || tmkIdx > 2)
						throw new MPOSException((byte) 4,"主密钥索引超出范围");
					// The limit here is in encoded bytes, so five two-byte GBK characters already
					// reach it.
					if (trans.length > 10)
						throw new MPOSException((byte) 4,"非法数据：交易类型");
					System.arraycopy(trans, 0, tempTrans, 0, trans.length);

					byte[] pan = null;
					if (fmtPan == null)
						throw new MPOSException((byte) 4,"参数错误");
					// fmtPan must be a hex string; startInputPINByUP builds one in that form.
					pan = StringUtil.hexStr2Bytes(fmtPan);

					Bundle bundle = new Bundle();
					byte[] amtBy = StringUtil.hexStr2Bytes(amt);
					byte[] showPan = null;
					if (ztlanguage == null)
						throw new MPOSException((byte) 4,"非法参数：显示卡号");
					showPan = ztlanguage.getBytes("GBK");
					if (command.startInputPIN(dispinfo, maxLen, minLen, tmo,
							tmkIdx, pan, tempTrans, amtBy,
							(byte) 1, showPan)) {
						// As in startSwipe, a timeout of 0 waits for 9999999 instead.
						int realTmo = (tmo == 0) ? 9999999 : tmo;
						int res = command.reportInputPinResult(realTmo);
						// Report codes 0x02 and 0x03 end with onPinEnterDetected carrying 2 and 3;
						// 0x33 ends with no callback; 0x01 ends with a zero-length PIN and eight
						// 0xFF bytes.
						if (res == 0x02) {
							bundle.putInt("resEvent", 2);
							sendResult(MSG_PIN_EDETECTED, bundle, callback);
							return;
						} else if (res == 0x03) {
							bundle.putInt("resEvent", 3);
							sendResult(MSG_PIN_EDETECTED, bundle, callback);
							return;
						} else if (res == 0x33){
							return;
						} else if (res == 0x01) {
							// 表示pin为空，直接传递post回去
							Bundle pinPostData = new Bundle();
							pinPostData.putInt("pinLen", 0);
							pinPostData.putByteArray("pinBlock", new byte[] {
									(byte) 0xff, (byte) 0xff, (byte) 0xff,
									(byte) 0xff, (byte) 0xff, (byte) 0xff,
									(byte) 0xff, (byte) 0xff, });
							 sendResult(MSG_PIN_COMPLETED, pinPostData,
							 callback);
							return;
						} else if (res == 0x00) {
							bundle.putInt("resEvent", 0);
						}
						// Reached for code 0x00 and for any code not handled above; the detection
						// callback always comes before onPinInputSuc.
						sendResult(MSG_PIN_EDETECTED, bundle, callback);

						// The PIN reply holds the PIN length in byte 0 followed by the 8-byte PIN
						// block.
						byte[] pinPost = command.getPinData();
						byte pinLen = pinPost[0];
						byte[] pinBlock = new byte[8];
						System.arraycopy(pinPost, 1, pinBlock, 0, 8);
						Bundle pinPostData = new Bundle();
						pinPostData.putInt("pinLen", pinLen);
						pinPostData.putByteArray("pinBlock", pinBlock);
						sendResult(MSG_PIN_COMPLETED, pinPostData, callback);
					}
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();

	}

	/**
	 * Validates synchronously on the caller's thread, then delegates to startInputPIN, which
	 * starts its own worker.
	 */
	public void startInputPINByUP(int maxLen, int minLen, int tmkIdx, int tmo,
			String pan, String transTp, String amt, String ztlanguage,
			final MPOSControllerCallback callback) {

		try {
			if (pan == null) {
				throw new MPOSException((byte) 4, "参数错误");
			}
			int panLen = pan.length();

			if (panLen < 13 || panLen > 19) {
				throw new MPOSException((byte) 4, "参数错误");
			}
			// Takes the 12 digits before the last one, e.g. "6222021234567890" (length 16) gives
			// substring(3, 15) = "202123456789" and fmtPan "0000202123456789".
			String panss = pan.substring(panLen - 13, panLen - 1);

			String fmtPan = "0000" + panss;

			startInputPIN(maxLen, minLen, tmkIdx, tmo, fmtPan, transTp, amt,
					ztlanguage, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}

	}

	/**
	 * 发送错误结果信息
	 * 
	 * @param e
	 *            异常
	 * @param callback
	 *            结果回调
	 */
	private void sendError(Exception e, MPOSControllerCallback callback) {
		// Error codes: 33 for NullPointerException or ArrayIndexOutOfBoundsException, the
		// exception's own code for MPOSException, and 36 for everything else.
		Message msg = Message.obtain();
		msg.what = MSG_ERROR;
		msg.obj = callback;
		Bundle bundle = new Bundle();

		// The classes are compared exactly, so a subclass of any of these falls through to code
		// 36.
		if (e.getClass().equals(NullPointerException.class)) {
			bundle.putInt("errCode", 33);
			bundle.putString("errMsg", "空指针异常");
		} else if (e.getClass().equals(ArrayIndexOutOfBoundsException.class)) {
			bundle.putInt("errCode", 33);
			bundle.putString("errMsg", "数组越界异常");
		} else if (e.getClass().equals(MPOSException.class)) {
			// An MPOSException without a message leaves the bundle empty, so onError receives code
			// 0 and a null message.
			MPOSException me = (MPOSException) e;
			if (me != null && me.getMessage() != null) {
				bundle.putInt("errCode", me.getErrCode());
				bundle.putString("errMsg", me.getMessage());
			}

		} else {
			bundle.putInt("errCode", 36);
			bundle.putString("errMsg", "其他执行异常");
		}

		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * 获取支付终端时间
	 */
	@Override
	public void getTime(final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The device returns the time as GBK text, passed on unchanged as a string.
					byte[] data = command.getTime();
					String time = StringUtil.byteTostrGBK(data);
					Bundle bundle = new Bundle();
					bundle.putString("time", time);
					sendResult(MSG_GETTIMESUC, bundle, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}

			}
		}).start();

	}

	/**
	 * 设置支付终端时间
	 * 
	 * @param time
	 *            时间数据
	 */
	@Override
	public void setTime(final byte[] time,
			final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The time bytes go to the device as given; only null is rejected here.
					if (time == null)
						throw new MPOSException((byte) 4,"非法参数：时间");
					command.setTime(time);
					sendResult(MSG_SETTIMESUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	/**
	 * 复位
	 */
	@Override
	public void reset(final MPOSControllerCallback listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					command.reset();
					sendResult(MSG_RESETSUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	/**
	 * 更新CA公钥信息
	 * 
	 * @param Flag
	 *            更新标识，为0x01时不传公钥数据
	 * @param ca
	 *            公钥数据
	 */
	@Override
	public void updateCA(final int Flag, final byte[] ca,
			final MPOSControllerCallback listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// With Flag 0x01 the key data is dropped even if the caller supplied it; any
					// other flag passes ca unchanged.
					byte[] tempca = ca;
					if (Flag == 0x01)
						tempca = null;
					command.updateCA(Flag, tempca);
					sendResult(MSG_UPCASUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	/**
	 * 更新AID信息
	 * 
	 * @param Flag
	 *            更新标识，为0x01时不传AID数据
	 * @param aid
	 *            AID数据
	 */
	@Override
	public void updateAID(final int Flag, final byte[] aid,
			final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Same rule as updateCA: Flag 0x01 sends no AID data.
					byte[] tempaid = aid;
					if (Flag == 0x01)
						tempaid = null;
					command.updateAID(Flag, tempaid);
					sendResult(MSG_UPAIDSUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	@Override
	public void startPBOC(final byte[] tlvData,
			final MPOSControllerCallback listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (tlvData == null)
						throw new MPOSException((byte) 4,"非法参数：tlv数据");
					// Waits up to 60 for the first result; if the start or the wait returns false,
					// the thread ends with no callback.
					if (command.startPBOC(tlvData)) {
						if (command.reportPBOCResult(60)) {
							byte[] result = command.getPBOCData();

							// The first reply byte, as two hex characters, is the execution result
							// passed to the callback as "execute".
							String executeRes = StringUtil.byte2HexStr(ByteUtil.cut(
									result, 0, 1));
							// The first 9 bytes of the reply are dropped and the rest is treated
							// as TLV data.
							result = ByteUtil.cut(result, 9, result.length - 9);

							String pan = null;
							String expire = null;
							String track2 = null;
							// Only result "03" has its TLV reduced; for any other result the raw
							// TLV is returned and pan, track 2 and expiry stay null.
							if (executeRes.equalsIgnoreCase("03")) {
								Map<String, String> sourList = TlvUtil
										.tlvToMap(result);

								// The "pan" value is whatever tag 5F34 holds, and track 2
								// equivalent data comes from tag 57.
								pan = sourList.get("5F34");
								track2 = sourList.get("57");

								// A fixed list of twenty tags is copied; tags missing from the
								// card data are put with null values.
								Map<String, String> destList = new HashMap<String, String>();
								destList.put("9F26", sourList.get("9F26"));
								destList.put("9F27", sourList.get("9F27"));
								destList.put("9F10", sourList.get("9F10"));
								destList.put("9F37", sourList.get("9F37"));
								destList.put("9F36", sourList.get("9F36"));
								destList.put("95", sourList.get("95"));
								destList.put("9A", sourList.get("9A"));
								destList.put("9C", sourList.get("9C"));
								destList.put("9F02", sourList.get("9F02"));
								destList.put("5F2A", sourList.get("5F2A"));
								destList.put("82", sourList.get("82"));
								destList.put("9F1A", sourList.get("9F1A"));
								destList.put("9F03", sourList.get("9F03"));
								destList.put("9F33", sourList.get("9F33"));
								destList.put("9F34", sourList.get("9F34"));
								destList.put("9F35", sourList.get("9F35"));
								destList.put("9F1E", sourList.get("9F1E"));
								destList.put("84", sourList.get("84"));
								destList.put("9F09", sourList.get("9F09"));
								destList.put("9F41", sourList.get("9F41"));
								// Expiry is the four characters after the first 'D' in track 2,
								// e.g. "6222...D2512..." gives "2512"; without a 'D' it stays null
								// but the reduced TLV is still built.
								if (track2 != null) {
									int index = track2.indexOf("D");
									if (index != -1) {
										expire = track2.substring(index + 1,
												index + 5);
									}
									result = TlvUtil.mapToTlv(destList);
								} else {
									result = null;
								}
							}

							Bundle bundle = new Bundle();
							bundle.putByteArray("result", result);
							bundle.putString("pan", pan);
							bundle.putString("two", track2);
							bundle.putString("expire", expire);
							bundle.putString("execute", executeRes);

							sendResult(MSG_PBOC_RESULT_EXECUTE, bundle,
									listener);
						}
					}
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	private void sendResult(int what, Bundle data,
			MPOSControllerCallback listener) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = listener;
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	
	@Override
	public void secondPBOC(final byte[] authRespond, final byte[] tlvData, final MPOSControllerCallback listener) {
		// authRespond is required; tlvData is optional and only adds tags.
		new Thread(new Runnable() {
			public void run() {
				try {
					if (authRespond == null)
						throw new MPOSException((byte) 4,"非法参数：39域");
					
					Map<String,String> list = null;
					
					if(tlvData != null)
					{
						android.util.Log.e("secondPBOC", "tlv data" + tlvData.toString());
						list = TlvUtil.tlvToMap(tlvData);
						// Tag 9F36 is removed from the caller's TLV data, and 8A is set
						// from authRespond as hex.
						list.remove("9F36");
						list.put("8A", StringUtil.byte2HexStr(authRespond));
					}
					else
					{
						list = new HashMap<String, String>();
						list.put("8A", StringUtil.byte2HexStr(authRespond));
					}
					
					// The map, including tag 8A, is re-encoded into one TLV block for the second
					// exchange.
					byte[] tlv = TlvUtil.mapToTlv(list);
					
					// As in startPBOC, a false return from the send or from the 60 wait ends the
					// thread without any callback.
					if (command.secondPBOC(tlv)) {
						if (command.reportSecondPBOCResult(60)) {
							byte[] result = command.getSecondPBOCData();
							Bundle bundle = new Bundle();
							bundle.putByteArray("result", result);
							sendResult(MSG_SECOND_PBOC_RESULT, bundle, listener);
						}
					}
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();
	}

	@Override
	public void endPBOC(final int Flag, final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					command.endPBOC(Flag);
					sendResult(MSG_ENDPBOCSUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	@Override
	public String getPsam() throws Exception, MPOSException {

		// These three getters block the caller and throw directly; each reads a 0x0011-long
		// record, at start values 0x0000, 0x0011 and 0x0022.
		byte buf[] = command.getData(new byte[] { 0x00, 0x00 }, new byte[] { 0x00, 0x11 });
		Log.d("CMPOSController", "读取PSAM成功");
		Log.d(this.getClass(), StringUtil.byte2HexStr(buf));
		return StringUtil.byteTostrGBK(buf);
	}

	@Override
	public String getMchntCD() throws Exception {

		byte buf[] = command.getData(new byte[] { 0x00, 0x11 }, new byte[] { 0x00, 0x11 });
		return StringUtil.byteTostrGBK(buf);

	}

	@Override
	public String getTermID() throws Exception {

		byte buf[] = command.getData(new byte[] { 0x00, 0x22 }, new byte[] { 0x00, 0x11 });
		return StringUtil.byteTostrGBK(buf);
	}

	@Override
	public void setUserDefinedDataOne(final String Data,
			final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Null input is reported as error code 4 through onError.
					if (Data == null)
						throw new MPOSException((byte) 4,"非法参数：数据一");
					byte[] data = null;
					byte[] data_ = null;
					try {
						data = Data.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
					}
					// The stored form is a length byte followed by GBK bytes. The record holds
					// at most 32 bytes; a longer text is refused.
					if (data.length > 32)
						throw new MPOSException((byte) 4,"非法参数：数据一");
					// Example: "ABC" becomes {3, 'A', 'B', 'C'}, and the length argument sent with
					// it is 4.
					data_ = new byte[data.length + 1];
					data_[0] = (byte) data.length;
					System.arraycopy(data, 0, data_, 1, data.length);
					// This record starts at 0x0033, right after the 0x0022 record read by
					// getTermID.
					command.setData(new byte[] { 0x00, 0x33 }, new byte[] {
							0x00, (byte) (data.length + 1) }, data_);
					sendResult(MSG_SETDATAONESUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();
	}

	@Override
	public void getUserDefinedDataOne(final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Reads 0x21 bytes, enough for the length byte plus the 32-byte maximum
					// written by setUserDefinedDataOne.
					byte[] data = command.getData(new byte[] { 0x00, 0x33 }, new byte[] { 0x00, 0x21 });
					String res = "";
					// The stored length byte is at index 2 of the reply, after two leading bytes.
					byte len = data[2];
					// A length outside 0 to 32 means no valid text is stored; the fixed string
					// "000001000001" is then returned as the data.
					if(len > 32 || len < 0) {
						Bundle bundle = new Bundle();
						bundle.putString("data", "000001000001");
						sendResult(MSG_GETDATAONESUC, bundle, listener);
						return;
					}	
					// The text is cut from the shared CorresponseUtil.cBuffer, not from the
					// returned array, starting at index 3 for len bytes.
					res = StringUtil.byteTostrGBK(ByteUtil.cut(CorresponseUtil.cBuffer, 3, len));
					Bundle bundle = new Bundle();
					bundle.putString("data", res);
					sendResult(MSG_GETDATAONESUC, bundle, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();
	}

	@Override
	public void setUserDefinedDataTwo(final String Data,
			final MPOSControllerCallback listener) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (Data == null)
						throw new MPOSException((byte) 4,"非法参数：数据二");
					byte[] data = null;
					byte[] data_ = null;
					try {
						data = Data.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
						throw new MPOSException((byte) 4, "数据格式转换出错");
					}
					// Same 32-byte limit and length-prefixed layout as data one, stored at 0x0054,
					// which is 0x0033 plus the 0x21-byte record size.
					if (data.length > 32)
						throw new MPOSException((byte) 4,"非法参数：数据二");
					data_ = new byte[data.length + 1];
					data_[0] = (byte) data.length;
					System.arraycopy(data, 0, data_, 1, data.length);
					command.setData(new byte[] { 0x00, 0x54 }, new byte[] {
							0x00, (byte) (data.length + 1) }, data_);
					sendResult(MSG_SETDATATWOSUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	@Override
	public void getUserDefinedDataTwo(final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String res = "";
					byte[] data = command.getData(new byte[] { 0x00, 0x54 }, new byte[] { 0x00, 0x21 });
					byte len = data[2];
					// Unlike data one, an invalid stored length is reported as error 4 instead of
					// a default string.
					if(len > 32 || len < 0) {
						throw new MPOSException((byte) 4, "未设置数据");
					}	
					res = StringUtil.byteTostrGBK(ByteUtil.cut(CorresponseUtil.cBuffer, 3, len));
					Bundle bundle = new Bundle();
					bundle.putString("data", res);
					sendResult(MSG_GETDATATWOSUC, bundle, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();
	}

	@Override
	public void disperseWKey(final int tmkId, final byte[] tdk, final byte[] mak,
			final byte[] pik, final MPOSControllerCallback listener) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// At least one of the three keys must be given; any of them may be null.
					if(tdk == null && mak == null && pik == null) {
						throw new MPOSException((byte) 4, "参数错误");
					}
					// A null key yields sixteen zero key bytes and four zero check-value bytes,
					// and its length below is sent as 0.
					KeyParams param = calKey(tdk);
					byte[] tdkcv = param.cv;
					byte[] tdkkey = param.key;

					param = calKey(mak);
					byte[] makcv = param.cv;
					byte[] makkey = param.key;

					param = calKey(pik);
					byte[] pikcv = param.cv;
					byte[] pikkey = param.key;
					
					// A supplied key is always sent as 16 bytes, because calKey widens an 8-byte
					// key to 16.
					int tdkLen = (tdk == null) ? 0 : 16;
					int makLen = (mak == null) ? 0 : 16;
					int pikLen = (pik == null) ? 0 : 16;
					
					// All three keys are loaded under the same key index tmkId.
					command.disperseTDKey((byte) 0x87, tmkId,
							tmkId, tdkLen, tdkkey, tdkcv, tmkId, makLen, makkey, makcv,
							tmkId, pikLen, pikkey, pikcv);
					sendResult(MSG_DISPERSEWKSUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	/**
	 * Carries calKey's two outputs: a 16-byte key and a 4-byte check value.
	 */
	class KeyParams{
		byte[] key;
		byte[] cv;
	}

	// 计算密钥和校验值
	private KeyParams calKey(byte[] sourcekey) throws Exception {
		// Both arrays start zeroed, so an input without a check value leaves cv as four zero
		// bytes.
		KeyParams keyParams = new KeyParams();
		byte[] key = new byte[16];
		byte[] cv = new byte[4];
		int len = (sourcekey == null)?0:sourcekey.length;
		if(len != 0) {
			switch (len) {
			// An 8-byte key is written twice to fill 16 bytes.
			case 8:
				System.arraycopy(sourcekey, 0, key, 0, 8);
				System.arraycopy(sourcekey, 0, key, 8, 8);
				break;
			// 12 bytes are an 8-byte key, doubled like case 8, plus a 4-byte check value; e.g.
			// bytes 0..7 fill key[0..7] and key[8..15], bytes 8..11 become cv.
			case 12:
				System.arraycopy(sourcekey, 0, key, 0, 8);
				System.arraycopy(sourcekey, 0, key, 8, 8);
				System.arraycopy(sourcekey, 8, cv, 0, 4);
				break;
			case 16:
				System.arraycopy(sourcekey, 0, key, 0, 16);
				break;
			// 20 bytes are a 16-byte key followed by a 4-byte check value.
			case 20:
				System.arraycopy(sourcekey, 0, key, 0, 16);
				System.arraycopy(sourcekey, 16, cv, 0, 4);
				break;
			// Any length other than 0, 8, 12, 16 or 20 fails with code 4.
			default:
				throw new MPOSException((byte) 4, "参数错误");
				
			}
		}
		keyParams.cv = cv;
		keyParams.key = key;
		return keyParams;
	}

	@Override
	public void calMac(final int tmkIdx, final byte[] data,
			final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (tmkIdx < 0 || tmkIdx > 2)
						throw new MPOSException((byte) 4,"主密钥索引超出范围");
					if (data == null)
						throw new MPOSException((byte) 4,"非法参数：计算数据");
					// The mode argument is always 3; the index is limited to 0 to 2 as in
					// disperseTMK.
					byte[] res = command.calMac(3,
							tmkIdx, data);
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", res);
					sendResult(MSG_CALMACSUC, bundle, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();
	}

	@Override
	public void checkKey(final int index,
			final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The reply's first byte is treated as the presence flag, exactly 0x01 meaning
					// present, and the four bytes after it as the check value.
					byte[] res = command.getCheckVal(index, 0x82);
					boolean exist = ((res[0] == 0x01) ? true : false);
					Bundle bundle = new Bundle();
					bundle.putBoolean("exist", exist);
					bundle.putByteArray("cv", ByteUtil.cut(res, 1, 4));
					sendResult(MSG_CHECKKEYSUC, bundle, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	@Override
	public void discovery(int secs, BluetoothController.BluetoothSearchListener listener) {
		// Discovery uses the context from the most recent getInstance call.
		bController.discovery(mContext, secs, listener);

	}

	@Override
	public void connect(String address, BluetoothController.BluetoothStateListener listener) {
		bController.connect(address, listener);

	}

	@Override
	public void stop() {
		bController.stop();

	}

	@Override
	public int getState() {
		return bController.getState();
	}

	@Override
	public void stopDiscovery() {
		bController.stopDiscovery();

	}

	@Override
	public void closeBluetooth() {
		bController.closeBluetooth();
	}

	@Override
	public byte[] query_e_cash(byte arg) throws Exception {
		return null;

	}

	@Override
	public void terminalShow(final int offSet2, final String data2,
			final int offSet3, final String data3, final int offSet4,
			final String data4, final int waitTime,
			final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// All three texts are required, even though only their offsets and GBK bytes
					// are passed on.
					if (data2 == null) {
						throw new MPOSException((byte) 4, "非法参数：二");
					}
					if (data3 == null) {
						throw new MPOSException((byte) 4, "非法参数：三");
					}
					if (data4 == null) {
						throw new MPOSException((byte) 4, "非法参数：四");
					}
					command.displayOnTerminal(offSet2, data2.getBytes("GBK"),
							offSet3, data3.getBytes("GBK"), offSet4,
							data4.getBytes("GBK"), waitTime);
					sendResult(MSG_TERMINALSHOWSUC, null, listener);
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();

	}

	/**
	 * Guards updateApp so a second update cannot start while one is running; volatile because the
	 * worker clears it.
	 */
	private volatile boolean isDownload = false;
	/**
	 * Chunk size in bytes for stage 1 of the update.
	 */
	private int loadLen = 1000;
	/**
	 * Update stage: 0 start, 1 data transfer, 2 finish; it becomes 3 once the finish command
	 * succeeds, which ends the loop.
	 */
	private int tempi = 0;
	/**
	 * Last progress percentage reported, so progress callbacks fire only when the value rises.
	 */
	private int lastPro = 0;
	/**
	 * Set when a stage fails for good; it stops the update loop in updateApp.
	 */
	private boolean isExist = false;
	
	/**
	 * Offset of the next chunk to send, always taken from the device's reply rather than advanced
	 * locally.
	 */
	private int expectedOffset;

	/**
	 * Runs one step of the current stage and hands the reply to dealResult; a null reply reports
	 * failure and stops the loop.
	 */
	private void loadData(byte[] upData,MPOSControllerCallback listener) throws Exception{
		byte[] resData = null;
			// Stages 0 and 2 send commands 0x01 and 0x03 with a zeroed 4-byte position and no
			// data.
			switch (tempi) {
			case 0:
				resData = update_app((byte)0x01, new byte[4], null);
				break;
			case 1:
				resData = downloadData(upData, listener);
				break;
			case 2:
				resData = update_app((byte)0x03, new byte[4], null);
				break;
			}
		if(resData == null) {
			int pro = expectedOffset / upData.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle,listener);
			isExist = true;
			return;
		}
		dealResult(upData, resData, listener);
	}
	
	/**
	 * Example for 2500 bytes: offsets 0 and 1000 send 1000 bytes each; at 2000, 3000 exceeds 2500,
	 * so the last chunk is 2500 % 1000 = 500 bytes.
	 */
	private byte[] downloadData(byte[] upData,MPOSControllerCallback listener) throws Exception {
		int tempLen = expectedOffset + loadLen;
		byte[] data;
		// When the data length is an exact multiple of 1000, tempLen equals the length and a full
		// chunk is sent, so the remainder branch never builds an empty array.
		if (tempLen > upData.length) {
			data = new byte[upData.length % loadLen];
			System.arraycopy(upData, expectedOffset, data, 0, data.length);
		} else {
			data = new byte[loadLen];
			System.arraycopy(upData, expectedOffset, data, 0, data.length);
		}
		return update_app((byte)0x2,StringUtil.intToByteArray(expectedOffset), data);
	}
	
	private void dealResult(byte[] upData,byte[] resData,MPOSControllerCallback listener) {
		// Reply layout: byte 0 echoes the stage number plus one, bytes 1 and 2 are the status, and
		// the last four bytes hold an offset.
		byte i = resData[0];
		byte[] status = new byte[2];
		status[0] =resData[1];
		status[1] = resData[2];
		// Success requires the two status bytes to decode to the text "00".
		String errStatus = new String(status);
		if("00".equals(errStatus)) {
			// A mismatched stage echo reports failure but does not set isExist, so the loop in
			// updateApp sends the same stage again.
			if(i!=tempi+1) {
				int pro = expectedOffset / upData.length;
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", false);
				bundle.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, bundle,listener);
				return;
			}
			byte[] temp = new byte[4];
			// The offset is taken from every successful reply, including stages 0 and 2, and
			// becomes the next chunk's start.
			System.arraycopy(resData, resData.length-4, temp, 0, 4);
			int returnOffset = StringUtil.byteArrayToInt(temp);
			expectedOffset = returnOffset;
			// In stage 1 the stage advances only once the device reports the full length received.
			if(tempi == 1) {
				if(expectedOffset == upData.length) {
					tempi++;
				} else {
					// Example: with 2500 bytes and a reply offset of 1000, progress is 1000 * 100
					// / 2500 = 40.
					int pro = expectedOffset * 100 / upData.length;
					if(pro>lastPro) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("suc", true);
						bundle.putInt("pro", pro);
						sendResult(MSG_UPDATERESULT, bundle,listener);
						lastPro = pro;
					}
				}
			} else {
				tempi++;
			}
			// Reached when the transfer completes, so 100 percent is reported before the finish
			// command is sent.
			if(tempi==2) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", true);
				bundle.putInt("pro", 100);
				sendResult(MSG_UPDATERESULT, bundle,listener);
			}
		} else {
			// A non-"00" status is final: failure is reported and isExist stops the loop.
			int pro = expectedOffset / upData.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle,listener);
			isExist = true;
		}
	}
	
	/**
	 * Reads the whole stream into memory; returns null on IOException, which updateApp turns into
	 * an error callback with code 36.
	 */
	private byte[] getUpdateData(InputStream in) {
		byte[] updata = null;

		try {
			int count = 0;
			int total = 0;
			// The initial buffer size comes from available(). The buffer grows when the stream
			// holds more, and is trimmed to the bytes read.
			updata = new byte[in.available()];
			while(count != -1) {
				byte[] temp = new byte[1024];
				count = in.read(temp, 0, 1024);
				if(count>0) {
					if (total + count > updata.length)
						updata = Arrays.copyOf(updata, Math.max(updata.length * 2, total + count));
					System.arraycopy(temp, 0, updata, total, count);
					total+=count;
				}
			}
			updata = Arrays.copyOf(updata, total);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			updata = null;
		}
		return updata;

	}

	@Override
	public void updateApp(final InputStream in,
			final MPOSControllerCallback listener) {
		// A call made while an update is running is ignored and gets no callback. The flag is
		// checked and set under a lock before the worker starts, so only one update runs.
		synchronized (this) {
		if (!isDownload) {
			isDownload = true;
			// The worker resets all update state before looping, so each update starts at stage 0
			// and offset 0.
			Thread t = new Thread() {
				public void run() {
					try {
						if(in == null)
							throw new MPOSException((byte) 4, "非法参数");
						byte[] updata = getUpdateData(in);
						if (updata == null)
							throw new IOException("读取升级数据失败");
						isExist = false;
						tempi = 0;
						lastPro = 0;
						expectedOffset = 0;
						isDownload = true;
						// Each pass performs one device exchange; the loop ends after stage 2
						// succeeds or after a final failure.
						do {
							loadData(updata, listener);
						} while (tempi <= 2 && !isExist);
						// The flag is cleared on both normal and exceptional exit so a later
						// updateApp call can run.
						isDownload = false;
					} catch (Exception e) {
						e.printStackTrace();
						isDownload = false;
						sendError(e, listener);
					}
				}
			};
			t.start();
		}
		}
	}
	
	/**
	 * 发送升级指令并返回设备应答
	 * @param cmd
	 * @param updatePos
	 * @param downLoad
	 * @return
	 * @throws Exception 
	 */
	public byte[] update_app(final byte cmd,final byte[] updatePos,final byte[] downLoad) throws Exception {
		byte[] ret;
		// Runs synchronously on the calling thread; loadData and downloadData call it from the
		// update worker.
		ret = command.update_app(cmd, updatePos, downLoad);
		return ret;
	}
}
