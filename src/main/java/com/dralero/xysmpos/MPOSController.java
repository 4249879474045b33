/*
 * Wraps a card terminal reached over Bluetooth in an asynchronous API. Each public operation
 * checks its arguments, runs the blocking Command calls on a new thread, and reports back through
 * MPOSControllerCallback. Results and errors travel as a Message whose obj is the callback and
 * whose Bundle carries values under string keys. The one static Handler unpacks them by message
 * code and calls the matching callback method, so the keys each worker writes must match the keys
 * read in handleMessage. All instances share one static Command and one BluetoothController, and
 * getInstance must run first because it stores the Context and fetches the Bluetooth controller;
 * the application update is a step machine driven by the device's replies and kept in instance
 * fields.
 */
package com.dralero.xysmpos;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK控制中心数据入口
 */
public class MPOSController implements MPOSControllerInf {
	/**
	 * Message codes for handleMessage. Each worker posts one of these through sendResult or
	 * sendError, and the code picks both the callback method that runs and the Bundle keys that
	 * are read.
	 */
	private static final int MSG_ERROR 						= 0;
	private static final int MSG_SWIP_EDETECTED 			= 1;
	private static final int MSG_SWIPE_COMPLETED 			= 2;
	private static final int MSG_UPDATERESULT 				= 3;
	private static final int MSG_PIN_EDETECTED 				= 4;
	private static final int MSG_PIN_COMPLETED 				= 5;
	private static final int MSG_PBOC_RESULT 				= 6;
	private static final int MSG_SECOND_PBOC_RESULT 		= 7;
	private static final int MSG_GET_MPOSVERSIONSUC 		= 8;
	private static final int MSG_DISPERSETMKSUC 			= 9;
	private static final int MSG_DISPERSEWKSUC 				= 10;
	private static final int MSG_CALMACSUC 					= 11;
	private static final int MSG_GETTIMESUC 				= 12;
	private static final int MSG_SETTIMESUC 				= 13;
	private static final int MSG_RESETSUC 					= 14;
	private static final int MSG_UPCASUC 					= 15;
	private static final int MSG_UPAIDSUC 					= 16;
	private static final int MSG_ENDPBOCSUC 				= 17;
	private static final int MSG_SETDATAONESUC 				= 18;
	private static final int MSG_GETDATAONESUC 				= 19;
	private static final int MSG_SETDATATWOSUC 				= 20;
	private static final int MSG_GETDATATWOSUC 				= 21;
	private static final int MSG_CHECKKEYSUC 				= 22;
	private static final int MSG_TERMINALSHOWSUC 			= 23;
	private static final int MSG_SWIPE_COMPLETED_TEST 		= 24;
	private static final int MSG_PBOC_RESULT_EXECUTE 		= 25;
	private static final int MSG_DISPERSETMK_DETECTED 		= 26;

	/**
	 * Chunk size in bytes for each transfer during updateApp; a 2500-byte package goes out as
	 * 1000, 1000 and 500 bytes.
	 */
	private int loadLen = 1000;//升级包分段传输

	/**
	 * Static, so every instance and every worker thread sends its device commands through this
	 * single Command.
	 */
	private static Command command;
	/**
	 * Overwritten by each getInstance call; discovery passes it on to the Bluetooth controller.
	 */
	private static Context mContext;
	/**
	 * Offset of the next package byte to send, taken from the last four bytes of each accepted
	 * device reply in dealResult.
	 */
	private int expectedOffset;
	/**
	 * Update phase: 0 start, 1 data transfer, 2 finish; reaching 3 ends the loop in updateApp.
	 */
	private int step;
	/**
	 * Highest percentage already reported, so progress callbacks are sent only when the figure
	 * rises.
	 */
	private int lastPro = 0;
	/**
	 * Set when an update step fails, which ends the loop in updateApp.
	 */
	private boolean isExist = false;
	/**
	 * Marks an update in progress; volatile because the worker thread clears it while later
	 * updateApp calls read it.
	 */
	private volatile boolean isDownload = false;


	/**
	 * Created when the class initializes, so getInstance hands out this same object.
	 */
	private static MPOSController mposController = new MPOSController();
	//所有的回调均在此处理，解决了SDK回调线程和UE线程不一致的问题
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int resEvent;
			int pro;
			boolean suc;
			int errCode;

			// obj carries the callback given to the public method; sendResult and sendError both
			// set it.
			MPOSControllerCallback c = (MPOSControllerCallback) msg.obj;
			// getData returns an empty Bundle when none was set, so the codes posted with a null
			// bundle still reach their callback.
			Bundle prop = msg.getData();
			switch (msg.what) {
			case MSG_ERROR:
				errCode = prop.getInt("errCode");
				String errMsg = prop.getString("errMsg");
				c.onError(errCode, errMsg);
				break;
			case MSG_SWIP_EDETECTED:
				resEvent = prop.getInt("resEvent");
				c.onCardSwipeDetected(resEvent);
				break;
			case MSG_SWIPE_COMPLETED:
				c.onCardSwipeSuc(prop.getString("pan"), prop.getString("expire"),
						prop.getString("one"), prop.getString("two"),
						prop.getString("three"));
				break;
			case MSG_UPDATERESULT:
				pro = prop.getInt("pro");
				suc = prop.getBoolean("suc");
				c.onUpdateResult(pro, suc);
				break;
			case MSG_PIN_EDETECTED:
				resEvent = prop.getInt("resEvent");
				c.onPinEnterDetected(resEvent);
				break;
			case MSG_PIN_COMPLETED:
				int pinLen = prop.getInt("pinLen");
				byte[] pinBlock = prop.getByteArray("pinBlock");
				c.onPinInputSuc(pinLen, pinBlock);
				break;
			// Shares its Bundle with MSG_PBOC_RESULT_EXECUTE. startPBOC never writes isFallback,
			// so getBoolean returns false here.
			case MSG_PBOC_RESULT:
				byte[] pbocres = prop.getByteArray("result");
				String pan = prop.getString("pan");
				String two = prop.getString("two");
				String expire = prop.getString("expire");
				boolean isFallback = prop.getBoolean("isFallback");
				c.onStartPbocSuc(pbocres,pan,two, expire,isFallback);
				break;
			case MSG_SECOND_PBOC_RESULT:
				byte[] secondPbocRes = prop.getByteArray("result");
				c.onSecondPbocSuc(secondPbocRes);
				break;
			case MSG_GET_MPOSVERSIONSUC:
				MPOSVersion version = (MPOSVersion) prop.getSerializable("version");
				c.onGetMPOSVersionSuc(version);
				break;
			case MSG_DISPERSETMKSUC:
				c.onDisperseTMKSuc();
				break;
			// Reads the key event, not resEvent, matching what the timed disperseTMK writes.
			case MSG_DISPERSETMK_DETECTED:
				resEvent = prop.getInt("event");
				c.onDisperseTMKDetected(resEvent);
				break;
			case MSG_DISPERSEWKSUC:
				c.onDisperseWKSuc();
				break;
			case MSG_CALMACSUC:
				byte[] macRes = prop.getByteArray("result");
				c.onCalMACSuc(macRes);
				break;
			case MSG_GETTIMESUC:
				String time = prop.getString("time");
				c.onGetTimeSuc(time);
				break;
			case MSG_SETTIMESUC:
				c.onSetTimeSuc();
				break;
			case MSG_RESETSUC:
				c.onResetSuc();
				break;
			case MSG_UPCASUC:
				c.onUpCASuc();
				break;
			case MSG_UPAIDSUC:
				c.onUpAIDSuc();
				break;
			case MSG_ENDPBOCSUC:
				c.onEndPBOCSuc();
				break;
			case MSG_SETDATAONESUC:
				c.onSetDataOneSuc();
				break;
			case MSG_GETDATAONESUC:
				String gData = prop.getString("data");
				c.onGetDataOneSuc(gData);
				break;
			case MSG_SETDATATWOSUC:
				c.onSetDataTwoSuc();
				break;
			case MSG_GETDATATWOSUC:
				String gData2 = prop.getString("data");
				c.onGetDataTwoSuc(gData2);
				break;
			// Repacks the key check into a map holding exist as a Boolean and cv as the four check
			// bytes.
			case MSG_CHECKKEYSUC:
				boolean isExit = prop.getBoolean("exist");
				byte[] kcv = prop.getByteArray("cv");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("exist", isExit);
				map.put("cv", kcv);
				c.onCheckKeySuc(map);
				break;
			case MSG_TERMINALSHOWSUC:
				c.onTerminalShowSuc();
				break;
			case MSG_SWIPE_COMPLETED_TEST:
				String cardData = prop.getString("result");
				c.onCardSwipeTestSuc(cardData);
				break;
			case MSG_PBOC_RESULT_EXECUTE:
				byte[] pboc = prop.getByteArray("result");
				String panExe = prop.getString("pan");
				String twoExe = prop.getString("two");
				String expireExe = prop.getString("expire");
				String executePre = prop.getString("execute");
				c.onStartPbocSuc(pboc,panExe,twoExe, expireExe,executePre);
				break;
			}
		}

	};

	/**
	 * Creates the shared Command only if none exists, so any later instance reuses it.
	 */
	private MPOSController() {
		if (null == command) {
			command = new Command();
		}
	}

	/**
	 * 获取CMPOSController实例
	 *
	 */
	public static MPOSController getInstance(Context context) {
		mContext = context;
		if (null == mposController) {
			mposController = new MPOSController();
		}
		if (null == bController) {
			bController = BluetoothController.getInstance();
		}
		return mposController;
	}

	private static BluetoothController bController;

	@Override
	public CMPOSControllerState getCMPOSState() {
		return mCMPOSControllerState;
	}

	@Override
	public void getMPOSVerion(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					MPOSVersion version = command.getMPOSVerion();
					Bundle bundle = new Bundle();
					bundle.putSerializable("version", version);
					sendResult(MSG_GET_MPOSVERSIONSUC, bundle, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void disperseTMK(final byte[] mkey,final int tmo,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mkey == null) {
						throw new MPOSException(
								(byte) 4,
								"参数主密钥为空");
					}
					byte[] mk = null;
					byte[] cv = null;
					if(mkey.length == 12 || mkey.length == 20){
						mk = new byte[mkey.length - 4];
						cv = new byte[4];
						System.arraycopy(mkey, 0, mk, 0, mkey.length-4);
						System.arraycopy(mkey, mkey.length - 4, cv, 0, 4);
					}
					if(mkey.length == 8 || mkey.length == 16){
						mk = mkey;
					}
					if(mk == null){//校验密钥长度
						throw new MPOSException(
								(byte) 4,
								"参数主密钥长度错误");
					}
					int times = 0;
					command.startDisperseTMK((byte)0x7, 0, 1, tmo, mkey, cv);
					// A timeout of 0 is replaced with 9999999 for the polling call, and any other
					// value is passed on unchanged; the swipe and PIN methods use the same rule.
					if (tmo == 0) {
						times = 9999999;
					} else {
						times = tmo;
					}
					int event = command.reportDisperseTMKResult(times);
					Bundle bundle = new Bundle();
					bundle.putInt("event", event);
					sendResult(MSG_DISPERSETMK_DETECTED, bundle, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Holder for a 16-byte key and its 4-byte check value, filled by calKey.
	 */
	class KeyParams{
		byte[] key;
		byte[] cv;
	}
	/**
	 * Normalizes a key to 16 bytes. An 8-byte key is written twice. A 12-byte key gives its first
	 * 8 bytes written twice plus a 4-byte cv from the tail. A 16-byte key is copied as is, and a
	 * 20-byte key splits into 16 and 4. A null or empty key leaves both arrays zero-filled, and
	 * any other length throws code 4.
	 */
	private KeyParams calKey(byte[] mkey) throws Exception{
		KeyParams resParams = new KeyParams();
		byte[] rMKey = new byte[16];
		byte[] rMKcv = new byte[4];
		byte[] tmp = new byte[16];
		resParams.key = rMKey;
		resParams.cv = rMKcv;
		// 密钥接口验证密钥长度
		int mkLen = mkey == null ? 0 : mkey.length;
		if (mkLen == 0) {
			// 对于mkey为空时，特殊处理，不解析
		} else if (mkLen == 8) {
			System.arraycopy(mkey, 0, rMKey, 0, 8);
			System.arraycopy(mkey, 0, rMKey, 8, 8);
		} else if (mkLen == 12) {
			System.arraycopy(mkey, 0, tmp, 0, 8);
			System.arraycopy(tmp, 0, rMKey, 0, 8);
			System.arraycopy(tmp, 0, rMKey, 8, 8);
			System.arraycopy(mkey, 8, rMKcv, 0, 4);
		} else if (mkLen == 16) {
			System.arraycopy(mkey, 0, rMKey, 0, tmp.length);
		} else if (mkLen == 20) {
			System.arraycopy(mkey, 0, rMKey, 0, 16);
			System.arraycopy(mkey, 16, rMKcv, 0, 4);
		} else {
			throw new MPOSException((byte) 4, "参数错误");
		}
		return resParams;
	}

	/**
	 * Uses the same length checks as the timed variant, but calls Command.disperseTMK directly and
	 * reports onDisperseTMKSuc with no event code. It has no null-callback check on the caller's
	 * thread.
	 */
	public void disperseTMK(final byte[] mkey,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mkey == null) {
						throw new MPOSException(
								(byte) 4,
								"参数主密钥为空");
					}
					byte[] mk = null;
					byte[] cv = null;
					if(mkey.length == 12 || mkey.length == 20){
						mk = new byte[mkey.length - 4];
						cv = new byte[4];
						System.arraycopy(mkey, 0, mk, 0, mkey.length-4);
						System.arraycopy(mkey, mkey.length - 4, cv, 0, 4);
					}
					if(mkey.length == 8 || mkey.length == 16){
						mk = mkey;
					}
					if(mk == null){//校验密钥长度
						throw new MPOSException(
								(byte) 4,
								"参数主密钥长度错误");
					}
					command.disperseTMK((byte)0x7, 1, mkey);
					Bundle bundle = new Bundle();
					sendResult(MSG_DISPERSETMKSUC, bundle, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;
	/**
	 * Reads a card. tradeType may have at most 10 characters and is sent as GBK; amt is a required
	 * hex string. The swipe starts with an all-zero 8-byte terminal time, the method polls for the
	 * outcome and then parses the card data. A false return from command.startSwipe ends the
	 * thread with no callback.
	 */
	@Override
	public void startSwipe(final int rmode,final int hinflag, final int tmo,
			final int promflag, final String tradeType, final String amt,
			final MPOSControllerCallback listener) {
		if(listener == null){
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle bundle = new Bundle();
					byte[] termTime = new byte[8];
					Arrays.fill(termTime, (byte)0);
					byte[] ttype = null;
					if (tradeType != null) {
						if (tradeType.length() > 10) {
							throw new MPOSException(
									(byte) 4,
									"非法参数：交易类型");
						}
						try {
							ttype = tradeType.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
							throw new MPOSException(
									(byte) 4,
									"非法参数：交易类型");
						}
					}
					if (amt == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：金额");
					}
					byte[] samt = StringUtil.hexStringToByte(amt);
					if (command.startSwipe((byte) rmode, termTime, hinflag, tmo,
							ttype, samt, 0, null, (byte) promflag, -1, 99)) {
						int times = 0;
						if (tmo == 0) {
							times = 9999999;
						} else {
							times = tmo;
						}
						// Outcome codes 4, 3 and 5 report resEvent 2, 3 and 1 and stop. Code 51
						// stops with no callback at all, and 6 or 0 report resEvent 0 and go on to
						// read the data. Any other code leaves resEvent unset, which getInt reads
						// as 0, so that case also continues.
						int swipeRet = command.reportSwipeResult(times);
						if(swipeRet == 4){
							bundle.putInt("resEvent", 2);
							sendResult(MSG_SWIP_EDETECTED, bundle,listener);
							return;
						}else if(swipeRet == 3){
							bundle.putInt("resEvent", 3);
							sendResult(MSG_SWIP_EDETECTED, bundle,listener);
							return;
						}else if(swipeRet == 5){
							bundle.putInt("resEvent", 1);
							sendResult(MSG_SWIP_EDETECTED, bundle,listener);
							return;
						}else if(swipeRet == 51){
							return;
						}else if(swipeRet == 6 || swipeRet == 0){
							bundle.putInt("resEvent", 0);
						}
						// Sent before the data is read, so the callback sees
						// onCardSwipeDetected(0) even when parsing fails afterwards and onError
						// follows.
						sendResult(MSG_SWIP_EDETECTED, bundle,listener);
						// The buffer holds 10 bytes of PAN, 2 of expiry, then three tracks, each a
						// length byte followed by its data, with FF marking an absent track. From
						// byte 12, the bytes 05 a b c d e FF 03 x y z give a 5-byte track one, no
						// track two and a 3-byte track three.
						byte[] buffer = command.getSwipeData();
						byte[] pan = new byte[10];
						System.arraycopy(buffer, 0, pan, 0, 10);
						byte[] expire = new byte[2];
						System.arraycopy(buffer, 10, expire, 0, 2);
						// 各磁道依次为：长度字节(0xFF表示无数据) + 数据
						int pos = 12;
						byte one[] = null;
						byte oneLen = buffer[pos];
						pos++;
						if (oneLen != (byte) 0xFF) {
							one = new byte[oneLen];
							System.arraycopy(buffer, pos, one, 0, oneLen);
							pos += oneLen;
						}
						byte two[] = null;
						byte twoLen = buffer[pos];
						pos++;
						if (twoLen != (byte) 0xFF) {
							two = new byte[twoLen];
							System.arraycopy(buffer, pos, two, 0, twoLen);
							pos += twoLen;
						}
						byte three[] = null;
						byte threeLen = buffer[pos];
						pos++;
						if (threeLen != (byte) 0xFF) {
							three = new byte[threeLen];
							System.arraycopy(buffer, pos, three, 0, threeLen);
						}
						String tw = null;
						if (two != null) {
							tw = HexUtil.toString(two);
							if (tw != null) {
								tw = tw.replace("D", "=");
							}
						}
						// Fails with code 13 only when all three tracks are absent, so a card with
						// just one track still succeeds.
						if (one == null && two == null && three == null) {// 无磁道信息
							throw new MPOSException(
									(byte) 13,
									"读取磁道数据错误");
						}
						
						Bundle bundle_suc = new Bundle();
						// Strips padding F characters from the hex PAN, so 6222021234567890123F
						// becomes 6222021234567890123.
						String resPan = HexUtil.toString(pan);
						resPan = resPan.replace("F", "");
						bundle_suc.putString("pan", resPan);
						bundle_suc.putString("expire",
								HexUtil.toString(expire));
						bundle_suc.putString("one",
								HexUtil.toString(one));
						bundle_suc.putString("two",tw);
						bundle_suc.putString("three", HexUtil.toString(three));
						sendResult(MSG_SWIPE_COMPLETED, bundle_suc,listener);
					}
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();
	}
	
	/**
	 * Runs the same swipe flow and outcome mapping as startSwipe but skips the per-track parsing.
	 * Everything after the 12-byte PAN and expiry header is returned as one hex string through
	 * onCardSwipeTestSuc. Unlike the other methods, a null listener throws MPOSException code 4 to
	 * the caller.
	 */
	public void startSwipeTest(final int rmode, final int hinflag, final int tmo,
			final int promflag, final String tradeType, final String amt,
			final MPOSControllerCallback listener) throws MPOSException {
		if (listener == null) {
			throw new MPOSException(
					(byte) 4,
					"无效的回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle bundle = new Bundle();
					byte[] termTime = new byte[8];
					Arrays.fill(termTime,(byte) 0);
					byte[] ttype = null;
					if (tradeType != null) {
						if (tradeType.length() > 10) {
							throw new MPOSException(
									(byte) 4,
									"非法参数：交易类型");
						}
						try {
							ttype = tradeType.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
							throw new MPOSException(
									(byte) 4,
									"非法参数：交易类型");
						}
					}
					if (amt == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：金额");
					}
					byte[] samt = StringUtil.hexStringToByte(amt);
					if (command.startSwipe((byte) rmode, termTime, hinflag, tmo,
							ttype, samt, 0, null, (byte) promflag, -1, 99)) {
						int times = 0;
						if (tmo == 0) {
							times = 9999999;
						} else {
							times = tmo;
						}
						int swipeRet = command.reportSwipeResult(times);
						if(swipeRet == 4){
							bundle.putInt("resEvent", 2);
							sendResult(MSG_SWIP_EDETECTED, bundle,listener);
							return;
						}else if(swipeRet == 3){
							bundle.putInt("resEvent", 3);
							sendResult(MSG_SWIP_EDETECTED, bundle,listener);
							return;
						}else if(swipeRet == 5){
							bundle.putInt("resEvent", 1);
							sendResult(MSG_SWIP_EDETECTED, bundle,listener);
							return;
						}else if(swipeRet == 51){
							return;
						}else if(swipeRet == 6 || swipeRet == 0){
							bundle.putInt("resEvent", 0);
						}
						sendResult(MSG_SWIP_EDETECTED, bundle,listener);
						byte[] buffer = command.getSwipeData();
						// A buffer shorter than 12 bytes makes this length negative; the
						// allocation then throws, and sendError reports it as code 36.
						byte[] resData = new byte[buffer.length-12];
						System.arraycopy(buffer, 12, resData, 0, resData.length);
						Bundle bundle_suc = new Bundle();
						bundle_suc.putString("result", StringUtil.byte2HexStr(resData));
						sendResult(MSG_SWIPE_COMPLETED_TEST, bundle_suc,listener);
					}
				} catch (Exception e) {
					sendError(e, listener);
				}
			}
		}).start();
	}

	/**
	 * Collects a PIN on the terminal. transTp is GBK-encoded into a zero-padded 10-byte field:
	 * null gives all zeros, and more than 10 bytes fails. fmtPan must be 16 to 19 characters, and
	 * showPan is required and sent as GBK text. The work key index is 99 - tmkId, so tmkId 1
	 * selects 98.
	 */
	@Override
	public void startInputPIN(final int maxLen,final int minLen,final int tmkId,
			final int tmo,final String fmtPan,final String transTp,
			final String amt,final String showPan,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] termTime = new byte[8];
					Arrays.fill(termTime, (byte)0);
					byte[] tmp = new byte[10];
					byte[] tp = transTp == null ? new byte[10] : transTp
							.getBytes("GBK");
					int tpLen = tp.length;
					if (tpLen > 10) {
						throw new MPOSException(
								(byte) 4,
								"非法数据：交易类型");
					}
					System.arraycopy(tp, 0, tmp, 0, tpLen);
					if (fmtPan == null) {
						throw new MPOSException(
								(byte) 4,
								"非法数据：计算Pan");
					}
					int panLen = fmtPan.length();
					if (panLen < 16 || panLen > 19) {
						throw new MPOSException(
								(byte) 4,
								"非法数据：计算Pan");
					}
					// Takes the 12 digits before the last digit and prefixes four zeros. For
					// example, 6222021234567890 yields 0000202123456789, which packs into 8 bytes.
					String strFmtpan = "0000"
							+ fmtPan.substring(panLen - 13, panLen - 1);
					Bundle bundle = new Bundle();
					int wId = 99 - tmkId;
					byte[] fPan = StringUtil.hexStr2Bytes(strFmtpan);
					byte[] sAmt = StringUtil.hexStr2Bytes(amt);
					if (showPan == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：显示卡号");
					}
					byte[] sPan = showPan.getBytes("GBK");
					byte bAlg = 0x01;
					if(command.startInputPIN(termTime, maxLen, minLen,
							tmo, wId, fPan, tmp, sAmt, bAlg, sPan)){
						int times = 0;
						if(tmo == 0){
							times = 9999999;
						}else{
							times = tmo;
						}
						// States 2 and 3 report resEvent 2 and 3 and stop, and 51 stops with no
						// callback. State 1 returns pinLen 0 with eight FF bytes and never reads
						// PIN data. State 0, or any other value, reports resEvent 0 and goes on to
						// read the PIN.
						int state = command.reportInputPinResult(times);
						if(state == 2){
							bundle.putInt("resEvent", 2);
							sendResult(MSG_PIN_EDETECTED, bundle,callback);
							return;
						} else if (state == 3) {
							bundle.putInt("resEvent", 3);
							sendResult(MSG_PIN_EDETECTED, bundle,callback);
							return;
						} else if (state == 51) {
							return;
						} else if (state == 1) {
							// 未输入密码直接确认
							Bundle bundle_suc = new Bundle();
							bundle_suc.putInt("pinLen", 0);
							final byte[] NOPIN_BYPASS = new byte[] { (byte) 0xFF,
									(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
									(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
							bundle_suc.putByteArray("pinBlock", NOPIN_BYPASS);
							sendResult(MSG_PIN_COMPLETED, bundle_suc,callback);
							return;
						} else if (state == 0) {
							bundle.putInt("resEvent", 0);
						}
						sendResult(MSG_PIN_EDETECTED, bundle,callback);
						// The first byte of the reply is the PIN length and the next eight bytes
						// are the PIN block; a reply starting 06 gives pinLen 6.
						byte[] pin = command.getPinData();
						int pinLen = pin[0];
						byte[] pinblock = new byte[8];
						System.arraycopy(pin, 1, pinblock, 0, pinblock.length);
						Bundle bundle_suc = new Bundle();
						bundle_suc.putInt("pinLen", pinLen);
						bundle_suc.putByteArray("pinBlock", pinblock);
						sendResult(MSG_PIN_COMPLETED, bundle_suc,callback);
					}
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Maps an exception to errCode and errMsg by its exact class, so subclasses of the listed
	 * types fall through to code 36. A null-pointer or array-bounds error gives 33, an encoding
	 * error gives 35, and an MPOSException keeps its own code and message. An MPOSException with a
	 * null message leaves the Bundle empty, which the handler reads as code 0 and a null message.
	 */
	private void sendError(Exception e, MPOSControllerCallback callback) {
		Message msg = Message.obtain();
		msg.what = MSG_ERROR;
		msg.obj = callback;
		Bundle bundle = new Bundle();
		{//错误码和错误信息处理
			if(e.getClass().equals(NullPointerException.class)){//空指针
				bundle.putInt("errCode", 33);
				bundle.putString("errMsg", "空指针异常");
			}else if(e.getClass().equals(ArrayIndexOutOfBoundsException.class)){//数组越界
				bundle.putInt("errCode", 33);
				bundle.putString("errMsg", "数组越界异常");
			}else if(e.getClass().equals(UnsupportedEncodingException.class)){//不支持编码格式
				bundle.putInt("errCode", 35);
				bundle.putString("errMsg", "不支持编码格式异常");
			}else if(e.getClass().equals(MPOSException.class)){//自定义异常
			    MPOSException e1 = (MPOSException)e;
				if(e1 != null && e1.getMessage() != null){
					bundle.putInt("errCode", e1.getErrCode());
					bundle.putString("errMsg", e1.getMessage());
				}
			}else{//其他 异常
				bundle.putInt("errCode", 36);
				bundle.putString("errMsg", "其他执行异常："+e.getClass());
			}
		}
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Decodes the time bytes from the device as GBK text.
	 */
	@Override
	public void getTime(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String time = StringUtil
							.byteTostrGBK(command.getTime());
					Bundle bundle = new Bundle();
					bundle.putString("time", time);
					sendResult(MSG_GETTIMESUC, bundle,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void setTime(final byte[] time,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (time == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：时间");
					}
					command.setTime(time);
					sendResult(MSG_SETTIMESUC, null, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void reset(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					command.reset();
					sendResult(MSG_RESETSUC, null,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void updateCA(final int type,final byte[] ca,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = ca;
					if (type == 1) {
						data = null;
					}
					command.updateCA(type, data);
					sendResult(MSG_UPCASUC, null,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void updateAID(final int type,final byte[] aid,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = aid;
					if (type == 1) {
						data = null;
					}
					command.updateAID(type, data);
					sendResult(MSG_UPAIDSUC, null,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void startPBOC(final byte[] tlvData,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (tlvData == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：tlv数据");
					}
					if (command.startPBOC(tlvData)) {
						if (command.reportPBOCResult(60)) {
							byte[] resPboc = command.getPBOCData();
							String sAuthCode = StringUtil.byte2HexStr(ByteUtil
									.cut(resPboc, 0, 1));
							byte[] tlv = ByteUtil.cut(resPboc, 9,
									resPboc.length - 9);
							String expieryExe = null;
							String panExe = null;
							String sTrack2 = null;
							// Only code 03 is processed further: the PAN comes from tag 5F34,
							// track two from tag 57, and the TLV is cut down to the twenty tags
							// copied below. Any other code passes the full TLV on, with pan, two
							// and expire left null.
							if (sAuthCode
									.equalsIgnoreCase("03")) {
								Map<String, String> tlvMap = TlvUtil
										.tlvToMap(tlv);
								panExe = tlvMap
										.get("5F34");
								sTrack2 = tlvMap
										.get("57");
								Map<String, String> tmpTlv = new HashMap<String, String>();
								tmpTlv.put("9F26", tlvMap.get("9F26"));
								tmpTlv.put("9F27", tlvMap.get("9F27"));
								tmpTlv.put("9F10", tlvMap.get("9F10"));
								tmpTlv.put("9F37", tlvMap.get("9F37"));
								tmpTlv.put("9F36", tlvMap.get("9F36"));
								tmpTlv.put("95", tlvMap.get("95"));
								tmpTlv.put("9A", tlvMap.get("9A"));
								tmpTlv.put("9C", tlvMap.get("9C"));
								tmpTlv.put("9F02", tlvMap.get("9F02"));
								tmpTlv.put("5F2A", tlvMap.get("5F2A"));
								tmpTlv.put("82", tlvMap.get("82"));
								tmpTlv.put("9F1A", tlvMap.get("9F1A"));
								tmpTlv.put("9F03", tlvMap.get("9F03"));
								tmpTlv.put("9F33", tlvMap.get("9F33"));
								tmpTlv.put("9F34", tlvMap.get("9F34"));
								tmpTlv.put("9F35", tlvMap.get("9F35"));
								tmpTlv.put("9F1E", tlvMap.get("9F1E"));
								tmpTlv.put("84", tlvMap.get("84"));
								tmpTlv.put("9F09", tlvMap.get("9F09"));
								tmpTlv.put("9F41", tlvMap.get("9F41"));
								if (sTrack2 != null) {
									sTrack2 = sTrack2.replace(
											"D",
											"=");
									int pos1 = sTrack2
											.indexOf("=");
									// The four characters after = are the expiry, so the track two
									// value 6222021234567890123D2512101 gives 2512.
									if (pos1 != -1) {
										expieryExe = sTrack2.substring(pos1 + 1,
												pos1 + 5);
									}
									tlv = TlvUtil.mapToTlv(tmpTlv);
								} else {
									tlv = null;
								}
							}
							Bundle bundle = new Bundle();
							bundle.putByteArray("result", tlv);
							bundle.putString("pan", panExe);
							bundle.putString("two", sTrack2);
							bundle.putString("expire", expieryExe);
							bundle.putString("execute", sAuthCode);
							
							// Both codes carry the same Bundle, so each of the callback's two
							// onStartPbocSuc overloads runs once. The first gets isFallback false
							// and the second gets the result code string.
							sendResult(MSG_PBOC_RESULT, bundle,callback);
							sendResult(MSG_PBOC_RESULT_EXECUTE, bundle,callback);
						}
					}
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Posts to the shared handler. A null bundle is allowed for the codes whose handler reads no
	 * data.
	 */
	private void sendResult(int what,Bundle bundle,MPOSControllerCallback callback) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = callback;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Builds the second-round TLV from tlvData, dropping tag 9F36 and setting 8A to the hex of
	 * authRespond; ASCII 00 becomes 3030. With null tlvData only 8A is sent. In the reply, the
	 * value of 9F06 is moved under tag 4F before it is returned. As in startPBOC, a false return
	 * from either command ends the thread with no callback.
	 */
	@Override
	public void secondPBOC(final byte[] authRespond,final byte[] tlvData,
			final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (authRespond == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：39域");
					}
					Map<String, String> map = null;
					if (tlvData != null) {
						map = TlvUtil.tlvToMap(tlvData);
						map.remove("9F36");
						map.put("8A",
								StringUtil.byte2HexStr(authRespond));
					} else {
						map = new HashMap<String, String>();
						map.put("8A",
								StringUtil.byte2HexStr(authRespond));
					}
					byte[] wTlv = TlvUtil.mapToTlv(map);
					if (command.secondPBOC(wTlv)) {
						if (command.reportSecondPBOCResult(60)) {
							byte[] tlv = command.getSecondPBOCData();
							Map<String, String> map2 = TlvUtil.tlvToMap(tlv);
							String tag9F6 = map2.get("9F06");
							map2.remove("9F06");
							map2.put("4F", tag9F6);
							byte[] rTlv = TlvUtil.mapToTlv(map2);
							Bundle bundle = new Bundle();
							bundle.putByteArray("result", rTlv);
							sendResult(MSG_SECOND_PBOC_RESULT, bundle,callback);
						}
					}
				} catch (Exception e) {
					sendError(e, callback);
				}

			}
		}).start();
	}

	@Override
	public void endPBOC(final int method,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					command.endPBOC(method);
					sendResult(MSG_ENDPBOCSUC, null,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread, unlike the callback-based methods. It reads 0x11 (17) bytes at
	 * offset 0x0000, and getMchntCD and getTermID read the next 17-byte areas at 0x0011 and
	 * 0x0022; 0x22 + 0x11 = 0x33, where data one begins.
	 */
	@Override
	public String getPsam() throws Exception,MPOSException {
		byte[] data = command.getData(new byte[] { 0x0, 0x00 }, new byte[] { 0x0,0x11 });
		Log.d("CMPOSController", "读取PSAM成功");
		Log.d(getClass(), StringUtil.byte2HexStr(data));
		return StringUtil.byteTostrGBK(data);
	}

	@Override
	public String getMchntCD() throws Exception {
		byte[] data = command.getData(new byte[] { 0x0, 0x11 }, new byte[] { 0x0,0x11 });
		return StringUtil.byteTostrGBK(data);
	}

	@Override
	public String getTermID() throws Exception {
		byte[] data = command.getData(new byte[] { 0x0, 0x22 }, new byte[] { 0x0,0x11 });
		return StringUtil.byteTostrGBK(data);
	}

	/**
	 * Record one lives at offset 0x0033. At most 33 bytes, one length byte plus 32 of text, it
	 * ends where record two begins, since 0x33 + 0x21 = 0x54.
	 */
	@Override
	public void setUserDefinedDataOne(final String data,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (data == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：数据一");
					}
					byte[] prdata = null;
					try {
						prdata = data.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {

					}
					// The record is stored as one length byte followed by the GBK bytes. For "abc"
					// this is 03 61 62 63, with a length field of 4. The record holds at most 32
					// bytes; a longer text is refused.
					if (prdata.length > 32) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：数据一");
					}
					byte[] svdData = new byte[prdata.length + 1];
					svdData[0] = (byte) prdata.length;
					System.arraycopy(prdata, 0, svdData, 1, prdata.length);
					command.setData(new byte[] { 0x0, 0x33 }, new byte[] { 0x0,
							(byte) (prdata.length + 1) }, svdData);
					sendResult(MSG_SETDATAONESUC, null,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void getUserDefinedDataOne(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reads a fixed 0x21 (33) bytes. The length sits at index 2 of the reply, and
					// the text is cut from index 3 of the shared reply buffer
					// CorresponseUtil.cBuffer. A length of 0, a negative length or one above 32 is
					// reported as no data set.
					byte[] len = command.getData(new byte[] { 0x0, 0x33 },
							new byte[] { 0x0, 0x21 });
					int dLen = len[2];
					if (dLen > 32 || dLen <= 0) {
						throw new MPOSException(
								(byte) 4,
								"未设置数据");
					}
					byte[] data = ByteUtil.cut(CorresponseUtil.cBuffer, 3, dLen);
					String sData = StringUtil.byteTostrGBK(data);
					Bundle bundle = new Bundle();
					bundle.putString("data", sData);
					sendResult(MSG_GETDATAONESUC, bundle,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Uses the same record layout as data one, at offset 0x0054. Here an encoding failure is
	 * reported as code 4.
	 */
	@Override
	public void setUserDefinedDataTwo(final String data,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (data == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：数据二");
					}
					byte[] pData = null;
					try {
						pData = data.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
						throw new MPOSException(
								(byte) 4,
								"数据格式转换出错");
					}
					if (pData.length > 32) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：数据二");
					}
					byte[] sData = new byte[pData.length + 1];
					sData[0] = (byte) pData.length;
					System.arraycopy(pData, 0, sData, 1, pData.length);
					command.setData(new byte[] { 0x0, 0x54 }, new byte[] { 0x0,
							(byte) (pData.length + 1) }, sData);
					sendResult(MSG_SETDATATWOSUC, null,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Mirrors getUserDefinedDataOne for offset 0x0054, with the length at index 2 and the text
	 * from index 3.
	 */
	@Override
	public void getUserDefinedDataTwo(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] len = command.getData(new byte[] { 0x0, 0x54 },
							new byte[] { 0x0, 0x21 });
					int dLen = len[2];
					if (dLen > 32 || dLen <= 0) {
						throw new MPOSException(
								(byte) 4,
								"未设置数据");
					}
					byte[] data = ByteUtil.cut(CorresponseUtil.cBuffer, 3, dLen);
					String sData = StringUtil.byteTostrGBK(data);
					Bundle bundle = new Bundle();
					bundle.putString("data", sData);
					sendResult(MSG_GETDATATWOSUC, bundle,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Loads up to three work keys under one master key, and at least one must be given. Each key
	 * is normalized the same way. 20 bytes split into a 16-byte key and a 4-byte cv. 12 bytes
	 * become the first 8 written twice, with the last 4 as cv. A 16-byte or absent key passes
	 * through with an all-zero cv, and any other length fails with code 4.
	 */
	@Override
	public void disperseWKey(final int tmkId,final byte[] tdk,final byte[] mak,
							 final byte[] pik,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (tdk == null && mak == null && pik == null) {
						throw new MPOSException(
								(byte) 4,
								"参数错误");
					}
					int tdkLen, makLen, pikLen;
					byte[] tdkCv = new byte[4];
					byte[] tmp = null;
					tdkLen = tdk == null ? 0 : tdk.length;
					makLen = mak == null ? 0 : mak.length;
					pikLen = pik == null ? 0 : pik.length;
					byte[] tTdk = tdk;
					byte[] tMak = mak;
					byte[] tPik = pik;
					// All three keys go to the same index 99 - tmkId, so tmkId 2 gives 97.
					int wId = 99 - tmkId;
					// 处理tdk
					if (tdkLen == 20) {
						tdkLen = tdkLen - 4;
						tdkCv = ByteUtil.cut(tdk, 16, tdkCv.length);
						tTdk = ByteUtil.cut(tdk, 0, 16);
					} else if (tdkLen == 12) {
						// For 12 bytes the sent length is (12 - 4) * 2 = 16, matching the doubled
						// key.
						tdkLen -= 4;
						tmp = ByteUtil.cut(tdk, 0, 8);
						tTdk = ByteUtil.append(tmp, tmp);
						tdkLen *= 2;
						tdkCv = ByteUtil.cut(tdk, 8, tdkCv.length);
					} else if (tdkLen == 16 || tdkLen == 0) {
						// nothing
					} else {
						throw new MPOSException(
								(byte) 4,
								"非法参数");
					}

					// 处理mak
					byte[] makCv = new byte[4];
					if (makLen == 20) {
						makLen = makLen - 4;
						makCv = ByteUtil.cut(mak, 16, makCv.length);
						tMak = ByteUtil.cut(mak, 0, 16);

					} else if (makLen == 12) {
						makLen -= 4;
						makLen *= 2;
						tmp = ByteUtil.cut(mak, 0, 8);
						tMak = ByteUtil.append(tmp, tmp);
						makCv = ByteUtil.cut(mak, 8, makCv.length);
					} else if (makLen == 16 || makLen == 0) {
						// nothing
					} else {
						throw new MPOSException(
								(byte) 4,
								"非法参数");
					}
					// 处理pik
					byte[] pikCv = new byte[4];
					if (pikLen == 20) {
						pikLen = pikLen - 4;
						pikCv = ByteUtil.cut(pik, 16, pikCv.length);
						tPik = ByteUtil.cut(pik, 0, 16);

					} else if (pikLen == 12) {
						pikLen -= 4;
						pikLen *= 2;
						tmp = ByteUtil.cut(pik, 0, 8);
						tPik = ByteUtil.append(tmp, tmp);

						pikCv = ByteUtil.cut(pik, 8, pikCv.length);
					} else if (pikLen == 16 || pikLen == 0) {
						// nothing
					} else {
						throw new MPOSException(
								(byte) 4,
								"非法参数");
					}
					command
							.disperseTDKey((byte) 0x80, tmkId, wId, tdkLen,
									tTdk, tdkCv, wId, makLen, tMak, makCv, wId,
									pikLen, tPik, pikCv);
					sendResult(MSG_DISPERSEWKSUC, null,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Computes a MAC over data with the work key at 99 - tmkId. Its own catch blocks turn
	 * null-pointer and bounds errors into MPOSException code 13 instead of the 33 that sendError
	 * would give. Any other exception that is not an MPOSException also becomes code 13.
	 */
	@Override
	public void calMac(final int tmkId,final byte[] data,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		final int wkId = 99 - tmkId;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (data == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数：计算数据");
					}
					byte[] rmac = command.calMac(3, wkId, data);
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", rmac);
					sendResult(MSG_CALMACSUC, bundle,callback);
				} catch (NullPointerException e) {
					MPOSException customException = new MPOSException(
							(byte) 13,
							"SDK执行异常:空指针");
					sendError(customException, callback);
				} catch (ArrayIndexOutOfBoundsException e) {
					MPOSException customException = new MPOSException(
							(byte) 13,
							"SDK执行异常:数组越界");
					sendError(customException, callback);
				} catch (Exception e) {
					android.util.Log.d("",e+"");
					if(e.getClass().equals(MPOSException.class)){
						sendError((MPOSException)e, callback);
					}else{
						MPOSException customException = new MPOSException(
								(byte) 13,
								"SDK执行异常");
						sendError(customException, callback);
					}
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Sends three GBK-encoded texts, each with its position, plus the time value. All three texts
	 * must be non-null, and failures are reported as code 4.
	 */
	@Override
	public void terminalShow(final int position1,final String topData,
			final int position2,final String bottomData,
			final int position3, final String rightData, final int time,
			final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (topData == null) {
						throw new MPOSException(
								(byte) 4, "非法参数：二");
					}
					if (bottomData == null) {
						throw new MPOSException(
								(byte) 4, "非法参数：三");
					}
					if (rightData == null) {
						throw new MPOSException(
								(byte) 4, "非法参数：四");
					}
					command.displayOnTerminal(position1,
							topData.getBytes("GBK"), position2,
							bottomData.getBytes("GBK"), position3,
							rightData.getBytes("GBK"), time);
					sendResult(MSG_TERMINALSHOWSUC, null,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Reads the whole stream into memory, resets the progress fields, then calls loadData until
	 * step passes 2 or a step fails. Progress and step failures come back through onUpdateResult,
	 * and thrown exceptions go to onError. Both the normal path and the exception path clear
	 * isDownload.
	 */
	@Override
	public void updateApp(final InputStream in,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		// The flag is set here, before the worker thread starts, so a second call is refused
		// until the running update ends.
		synchronized (this) {
			if(isDownload){//防止重复调用
				return ;
			}
			isDownload = true;
		}
		new Thread(){
			@Override
			public void run() {
				try {
					if (in == null) {
						throw new MPOSException(
								(byte) 4,
								"非法参数");
					}
					byte[] updateData = getUpdateData(in);
					isExist = false;
					step = 0;
					lastPro = 0;
					expectedOffset = 0;
					isDownload = true;
					// Ends only when step reaches 3 or isExist is set. A reply whose step byte
					// does not match leaves both unchanged, so the same step is sent again.
					do {
						loadData(updateData,callback);
					} while (step <= 2 && !isExist);
					isDownload = false;
				} catch (Exception e) {
					e.printStackTrace();
					isDownload = false;
					sendError(e, callback);
				}
			}
		}.start();
	}

	/**
	 * Sends the command for the current step: 1 with a zero 4-byte offset to start, a data chunk,
	 * or 3 to finish. A null reply reports onUpdateResult with suc false and sets isExist so the
	 * loop stops. Any other reply goes to dealResult, which advances the state.
	 */
	private void loadData(byte[] updateData,MPOSControllerCallback callback)
			throws Exception {
		byte[] result = null;
		switch (step) {
		case 0:
			result = update_app((byte) 1, new byte[4], null);
			break;
		case 1:
			result = downloadData(updateData,callback);
			break;
		case 2:
			result = update_app((byte) 3, new byte[4], null);
			break;
		default:
			break;
		}
		if (result == null) {
			int pro = expectedOffset / updateData.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle,callback);
			isExist = true;
		} else {
			dealResult(updateData, result,callback);
		}
	}

	/**
	 * Sends loadLen bytes from expectedOffset, or the remainder when fewer bytes are left. For a
	 * 2500-byte package at offset 2000, the chunk is 2500 % 1000 = 500 bytes. The offset goes
	 * along as the four bytes from intToByteArray.
	 */
	private byte[] downloadData(byte[] updateData,MPOSControllerCallback callback) throws Exception{
		byte[] temp = null;
		if (expectedOffset + loadLen > updateData.length) {
			int laseLen = updateData.length % loadLen;
			temp = new byte[laseLen];
			System.arraycopy(updateData, expectedOffset, temp, 0,
					temp.length);
		} else {
			temp = new byte[loadLen];
			System.arraycopy(updateData, expectedOffset, temp, 0,
					temp.length);
		}
		return update_app((byte) 2,
				StringUtil.intToByteArray(expectedOffset), temp);
	}

	/**
	 * In a reply, byte 0 is the device's step, bytes 1 and 2 are an ASCII status, and the last
	 * four bytes are the next offset. A reply is accepted only when the status is 00 and the step
	 * byte equals step + 1. Any other status reports failure and sets isExist.
	 */
	private void dealResult(byte[] updateData,byte[] result,MPOSControllerCallback callback){
		byte _step = result[0];
		byte[] tmp = new byte[] { result[1], result[2] };
		String sTmp = new String(tmp);
		if ("00".equals(sTmp)) {
			if (_step != step + 1) {
				int pro = expectedOffset / updateData.length;
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", false);
				bundle.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, bundle,callback );
				return;
			} else {
				byte[] off = new byte[] { 0x0, 0x0, 0x0, 0x0 };
				System.arraycopy(result, result.length - 4, off, 0, 4);
				expectedOffset = StringUtil.byteArrayToInt(off);
				if (step == 1) {
					// Once the device has acknowledged every byte, step moves to 2 and the block
					// below reports 100.
					if (expectedOffset == updateData.length) {
						step++;
					} else {
						// Percentage of bytes acknowledged, so 1000 of 2500 gives 40. It is sent
						// only when it is above lastPro.
						int pro = (expectedOffset * 100)
								/ updateData.length;
						if (pro > lastPro) {
							Bundle bundle = new Bundle();
							bundle.putBoolean("suc", true);
							bundle.putInt("pro", pro);
							sendResult(MSG_UPDATERESULT, bundle,callback);
							lastPro = pro;
						}
					}
				} else {
					// Steps 0 and 2 advance on any accepted reply, and going from 2 to 3 ends the
					// updateApp loop.
					step++;
				}
				// True only just after the last chunk is acknowledged, so 100 is reported once,
				// before the finish command goes out.
				if (step == 2) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("suc", true);
					bundle.putInt("pro", 100);
					sendResult(MSG_UPDATERESULT, bundle,callback);
				}
			}
		} else {
			int pro = expectedOffset / updateData.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle,callback);
			isExist = true;
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte pieces and closes it. An IOException is rethrown
	 * unchecked, and updateApp's catch reports it as code 36.
	 */
	private byte[] getUpdateData(InputStream input) {
		byte[] updateData = null;
		try {
			InputStream in = input;
			// available() only sizes the initial buffer, which grows as the stream is read.
			int len = in.available();
			ByteArrayOutputStream out = new ByteArrayOutputStream(len);
			int offset = 0;
			int readlen = 0;
			while (readlen != -1) {
				byte[] temp = new byte[1024];
				readlen = in.read(temp, 0, 1024);
				if (readlen > 0) {
					out.write(temp, 0, readlen);
					offset += readlen;
				}
			}
			in.close();
			updateData = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return updateData;
	}

	/**
	 * Public pass-through to the shared Command, used for each update step.
	 */
	public byte[] update_app(byte b,byte[] data,byte[] d) throws Exception{
		return command.update_app(b, data, d);
	}

	/**
	 * Queries the key check value with 0x82. Byte 0 equal to 1 means the key exists, and bytes 1
	 * to 4 are its check value.
	 */
	@Override
	public void checkKey(final int keyid,final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = command.getCheckVal(keyid, 0x82);
					boolean isExit = false;
					if (data[0] == 1) {
						isExit = true;
					}
					Bundle bundle = new Bundle();
					bundle.putBoolean("exist", isExit);
					bundle.putByteArray("cv", ByteUtil.cut(data, 1, 4));
					sendResult(MSG_CHECKKEYSUC, bundle,callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Uses the Context from the latest getInstance call. This method, connect, stop, getState,
	 * stopDiscovery and closeBluetooth each delegate straight to the shared BluetoothController.
	 */
	@Override
	public void discovery(int mode, BluetoothController.BluetoothSearchListener callback) {
		bController.discovery(mContext, mode, callback);
	}

	@Override
	public void connect(String mac, BluetoothController.BluetoothStateListener callback) {
		bController.connect(mac, callback);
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

	/**
	 * Always returns null and does not use g1.
	 */
	@Override
	public byte[] query_e_cash(byte g1) {
		return null;
	}

}
