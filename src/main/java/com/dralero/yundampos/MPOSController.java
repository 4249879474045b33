/*
 * Drives a card-payment terminal for an app: a process-wide singleton wraps one shared Command
 * object, and one Bluetooth controller that getInstance creates when none exists yet. Most public
 * operations check their arguments on a fresh worker thread and call Command. They then post a
 * Message holding the callback and a result Bundle to a static Handler, which calls the
 * MPOSControllerCallback method chosen by the message code; an exception becomes an error message
 * with an error code. A few getters and update_app instead block on the caller's thread. The
 * application upgrade is a state machine: updateApp loops through loadData, downloadData and
 * dealResult, which share step, expectedOffset, lastPro and isExist.
 */
package com.dralero.yundampos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralero.command.Command;
import com.dralero.command.CorresponseUtil;
import com.dralero.command.MPOSNoConcatVersion;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;
import com.dralero.xysmpos.MPOSControllerCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf {

	/**
	 * Each MSG_ constant is the what value of a posted Message, and handleMessage switches on it,
	 * so every code must stay unique and every code that is posted needs a matching case there.
	 */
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
	private static final int MSG_TERMINALSHOWSUC = 23;
	private static final int MSG_PBOC_RESULT_EXECUTE = 25; // PBOC一次应答执行结果
	private static final int MSG_NOCONCAT_PBOC_RESULT_EXECUTE = 27; // 脱机消费PBOC一次应答结果
	private static final int MSG_GET_MPOSNOCONCATVERSIONSUC = 26; // 脱机消费获取设备版本号
	/**
	 * 错误回调码
	 */
	private static final int MSG_ERROR = 0;
	/**
	 * 刷卡回调码
	 */
	private static final int MSG_SWIP_EDETECTED = 1;
	/**
	 * 刷卡结果回调码
	 */
	private static final int MSG_SWIPE_COMPLETED = 2;
	/**
	 * 更新进度
	 */
	private static final int MSG_UPDATERESULT = 3;
	/**
	 * 输入密码回调码
	 */
	private static final int MSG_PIN_EDETECTED = 4;
	/**
	 * 输入密码结果回调码
	 */
	private static final int MSG_PIN_COMPLETED = 5;
	/**
	 * 第二次pboc回调结果码
	 */
	private static final int MSG_SECOND_PBOC_RESULT = 7;
	/**
	 * 获取终端设备的版本回调结果码
	 */
	private static final int MSG_GET_MPOSVERSIONSUC = 8;
	/**
	 * 校验主密钥回调结果码
	 */
	private static final int MSG_CHECKKEYSUC = 22;
	
	/**
	 * 应用每次升级数据长度
	 */
	private int loadLen = 1000;
	/**
	 * 应用升级步骤
	 */
	private int step;
	/**
	 * 应用升级成功的上一次进度
	 */
	private int lastPro = 0;
	/**
	 * 期待的应用数据偏移
	 */
	private int expectedOffset;
	/**
	 * 应用升级是否取消标志
	 */
	private boolean isExist = false;
	/**
	 * Set by updateApp before its worker starts and cleared when the upgrade loop ends or fails;
	 * while it is true, further updateApp calls do nothing.
	 */
	private boolean isDownload = false;// 是否正在应用升级
	
	/**
	 * Static and replaced on every getInstance call; discovery passes the most recently supplied
	 * context to the Bluetooth controller.
	 */
	private static Context mContext;
	/**
	 * Built when the class loads, so getInstance normally only returns this instance; the
	 * constructor also creates the shared Command.
	 */
	private static MPOSController mposController = new MPOSController();
	private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;
	/**
	 * Assigned lazily in getInstance; discovery, connect, stop, getState, stopDiscovery and
	 * closeBluetooth all dereference it, so getInstance must have been called first.
	 */
	private static BluetoothController bController;
	/**
	 * A single Command instance is shared by every worker thread and by the synchronous getters.
	 */
	private static Command command;
	
	/**
	 * 获取MPOSController实例
	 * @param mContext 上下文
	 * @return MPOSController实例
	 */
	public static MPOSController getInstance(Context mContext){
		// The context is stored on every call, even when the instance already exists.
		MPOSController.mContext = mContext;
		if(mposController == null){
			mposController = new MPOSController();
		}
		if(bController==null){
			bController = BluetoothController.getInstance();
		}
		return mposController;
	}
	
	private MPOSController(){
		if(command == null){
			command = new Command();
		}
	}
	

	/**
	 * 获取CMPOS连接状态
	 */
	public MPOSControllerInf.CMPOSControllerState getCMPOSState() {
		return mCMPOSControllerState;
	}
	
	/**
	 * 获取设备版本
	 */
	public void getMPOSVerion(final MPOSControllerCallback cb){
		// Same pattern as the other async operations: the device call runs off the caller's thread
		// and its outcome comes back only through sendResult or sendError.
		new Thread(new Runnable() {
			public void run() {
				try{
					MPOSVersion version = command.getMPOSVerion();
					Bundle data = new Bundle();
					data.putSerializable("version", version);
					sendResult(MSG_GET_MPOSVERSIONSUC, data, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
			}
		}).start();
	}
	
	/**
	 * 分散主密钥
	 * @param tmkIdx 主密钥索引（0-2）
	 * @param mkey 主密钥密文 8或16字节
	 */
	public void disperseTMK(final int tmkIdx,final byte[] mkey,final MPOSControllerCallback cb){
		new Thread(new Runnable() {
			public void run() {
				try{
					if(mkey == null){
						throw new MPOSException((byte) 4,"参数主密钥为空");
					}
					// Only 8- or 16-byte keys and indexes 0 to 2 pass; any other value is reported
					// through onError with code 4 before the device is contacted.
					if(mkey.length != 8 && mkey.length != 16){
						throw new MPOSException((byte) 4,"主密钥长度错误");
					}
					if(tmkIdx<0 || tmkIdx>2){
						throw new MPOSException((byte) 4,"主密钥索引超出范围");
					}
					int orMode = 7; //密钥解密模式
					byte[] tmk = new byte[16];
					// A 16-byte key is copied whole; an 8-byte key fills bytes 0 to 7 and leaves
					// bytes 8 to 15 zero, so Command always receives 16 bytes.
					System.arraycopy(mkey, 0, tmk, 0, mkey.length); // 不足16字节时补0
					command.disperseTMK((byte)orMode,tmkIdx, tmk);
					sendResult(MSG_DISPERSETMKSUC, null, cb);
				}catch (Exception e) {
					sendError(e, cb);
				}
			}
		}).start();
		
	}

	/**
	 * 开始PBOC流程
	 * @param tlvData TLV数据
	 * @param cb 回调监听
	 */
	public void startPBOC(final byte[] tlvData,final MPOSControllerCallback cb){
		new Thread(new Runnable() {
			public void run() {	
				try{
					if(tlvData == null){
						throw new MPOSException((byte) 4,"非法参数：tlv数据");
					}
					// If either the start call or the report wait returns false, the thread ends
					// without calling any callback.
					if(!command.startPBOC(tlvData)){
						return;
					}
					if(!command.reportPBOCResult(60)){
						return;
					}
					byte[] data = command.getPBOCData();
					// The first response byte becomes the execute code as two hex characters, for
					// example byte 0x03 gives "03".
					String execute = StringUtil.byte2HexStr(ByteUtil.cut(data, 0, 1));
					// The TLV payload starts at byte 9; for a 40-byte response it is the last 31
					// bytes.
					byte[] result = ByteUtil.cut(data, 9, data.length-9); // 从第10位截取到结尾
					String pan = null;
					String two = null;
					String expire = null;
					// Only when the execute code is "03" is the payload parsed. Otherwise the raw
					// payload is returned as result and pan, two and expire stay null.
					if(execute.equalsIgnoreCase("03")){
						Map<String, String> map = TlvUtil.tlvToMap(result);
						// The "pan" value is read from tag 5F34 and the "two" value from tag 57,
						// both as hex strings as produced by TlvUtil.tlvToMap.
						pan = map.get("5F34");
						two = map.get("57");
						// A fixed set of tags is copied into a second map, which is re-encoded as
						// the returned result; a tag absent from the card data is put with a null
						// value.
						Map<String, String> otherMap = new HashMap<String, String>();
						otherMap.put("9F26", map.get("9F26"));
						otherMap.put("9F27", map.get("9F27"));
						otherMap.put("9F10", map.get("9F10"));
						otherMap.put("9F37", map.get("9F37"));
						otherMap.put("9F36", map.get("9F36"));
						otherMap.put("95", map.get("95"));
						otherMap.put("9A", map.get("9A"));
						otherMap.put("9C", map.get("9C"));
						otherMap.put("9F02", map.get("9F02"));
						otherMap.put("5F2A", map.get("5F2A"));
						otherMap.put("82", map.get("82"));
						otherMap.put("9F1A", map.get("9F1A"));
						otherMap.put("9F03", map.get("9F03"));
						otherMap.put("9F33", map.get("9F33"));
						otherMap.put("9F34", map.get("9F34"));
						otherMap.put("9F35", map.get("9F35"));
						otherMap.put("9F1E", map.get("9F1E"));
						otherMap.put("84", map.get("84"));
						otherMap.put("9F09", map.get("9F09"));
						otherMap.put("9F41", map.get("9F41"));
						if(two != null){
							// The expiry is the four characters after the first 'D' in the tag 57
							// hex string. For example, "...D2512201..." gives "2512". If fewer
							// than four characters follow the 'D', substring throws and the error
							// arrives as code 36.
							int index = two.indexOf("D");
							if(index != -1){
								expire = two.substring(index+1, index+5);
							}
							// Without tag 57 the result is null even though execute is "03".
							result = TlvUtil.mapToTlv(otherMap);
						}else{
							result = null;
						}
					}
					Bundle data2 = new Bundle();
					data2.putByteArray("result", result);
					data2.putString("pan", pan);
					data2.putString("two", two);
					data2.putString("expire", expire);
					data2.putString("execute", execute);
					sendResult(MSG_PBOC_RESULT_EXECUTE, data2, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
		
	}
	
	/**计算MAC
	 * @param tmkIdx 主密钥索引（0-2）
	 * @param data   计算mac的输入数据
	 */
	public void calMac(final int tmkIdx,final byte[] data,final MPOSControllerCallback cb){
		new Thread(new Runnable() {
			public void run() {
				try{
					if(tmkIdx<0 || tmkIdx>2){
						throw new MPOSException((byte) 4,"主密钥索引超出范围");
					}
					if(data == null){
						throw new MPOSException((byte) 4,"非法参数：计算数据");
					}
					// The index is checked before data, so an out-of-range index is reported even
					// when data is also null.
					byte[] result  =  command.calMac(3,tmkIdx, data);
					Bundle data2 = new Bundle();
					data2.putByteArray("result", result);
					sendResult(MSG_CALMACSUC, data2, cb);
				}catch(Exception e){
					// Any exception is passed to sendError, which maps it to an error callback.
					sendError(e, cb);
				}
				
			}
		}).start();
		
	}
	
	/**
	 * 启动磁条卡刷卡操作
	 * @param rMode 读卡模式
	 * @param mkIdx 密钥索引
	 * @param timeout 超时时间（单位为s，0表示不限）
	 * @param modeBit 模式位控制
	 * @param nId 交易类型
	 * @param mAmount 交易金额
	 * @param tmkIdx 主密钥索引
	 * @param cb 回调结果监听
	 */
	public void startSwipe(final int rMode, final int mkIdx, final int timeout, final int modeBit, final String nId, final String mAmount, final int tmkIdx, final MPOSControllerCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Bundle data = new Bundle();
                    byte[] key = {0, 0, 0, 0, 0, 0, 0, 0,};
                    byte[] nId2 = null;
                    if (nId != null) {
						// nId is limited to 10 characters and sent as GBK bytes; a null nId is
						// passed to Command as null.
						if (nId.length() > 10) {
							throw new MPOSException((byte) 4, "非法参数：交易类型");
						}
						nId2 = nId.getBytes("GBK");
                    }
                    if (mAmount == null) {
						throw new MPOSException((byte) 4, "非法参数：金额");
					}

					if (tmkIdx < 0 || tmkIdx > 2) {
						throw new MPOSException((byte) 4, "主密钥索引超出范围");
					}
					byte[] amt = StringUtil.hexStringToByte(mAmount);
					// When startSwipe returns false, nothing is reported to the callback.
					if (command.startSwipe((byte) rMode, key, mkIdx,timeout, nId2, amt, 0, null, (byte) modeBit, -1, tmkIdx)) {
						// A timeout of 0 means no limit, so a wait of 9999999 is passed to the
						// report call instead.
						int wait = timeout;
						if (timeout == 0) {
							wait = 9999999;
						}
						int swipeResult = command.reportSwipeResult(wait);
						// The report code is mapped to a resEvent for onCardSwipeDetected: 4 gives
						// 2, 3 gives 3 and 5 gives 1, and in each case no card data is read. Code
						// 51 ends silently, and any other code goes on to read the swipe data.
						if (swipeResult == 4){
							Bundle data3 = new Bundle();
							data3.putInt("resEvent", 2); //交易取消事件
							sendResult(MSG_SWIP_EDETECTED, data3, cb);
						}else if(swipeResult == 3){
							Bundle data3 = new Bundle();
							data3.putInt("resEvent", 3); //刷卡超时事件
							sendResult(MSG_SWIP_EDETECTED, data3, cb);
						} else if (swipeResult == 5){
							int IC = 1;  //IC插入事件
							data.putInt("resEvent", IC);
							sendResult(MSG_SWIP_EDETECTED, data, cb);
						}else if(swipeResult == 51){
							return;
						}else {
							// Only codes 6 and 0 set resEvent explicitly; for other codes the
							// bundle lacks the key, and Bundle.getInt in the handler then returns
							// its default of 0 as well.
							if (swipeResult == 6 || swipeResult == 0) {
								int RECVCARDEVENT = 0;
								data.putInt("resEvent", RECVCARDEVENT);
							}
							sendResult(MSG_SWIP_EDETECTED, data, cb);
							// Swipe data layout: 10 bytes of PAN, 2 bytes of expiry, then three
							// tracks, each stored as one signed length byte followed by that many
							// bytes.
							byte[] loadSwipeData = command.getSwipeData(); // 解析收到的刷卡数据
							byte[] pan = new byte[10];
							System.arraycopy(loadSwipeData, 0, pan, 0, 10);
							byte[] expire = new byte[2];
							System.arraycopy(loadSwipeData, 10, expire, 0, 2);
							// 每条磁道为 长度字节 + 数据，长度为-1表示无此磁道
							int index = 12;
							byte t1Len = loadSwipeData[index++];
							byte[] one = null;
							if (t1Len != -1) {
								one = copyTrack(loadSwipeData, index, t1Len);
								index += t1Len;
							}
							byte t2Len = loadSwipeData[index++];
							byte[] two = null;
							if (t2Len != -1) {
								two = copyTrack(loadSwipeData, index, t2Len);
								index += t2Len;
							}
							byte t3Len = loadSwipeData[index++];
							byte[] three = null;
							if (t3Len != -1) {
								three = copyTrack(loadSwipeData, index, t3Len);
							}
							// The check runs after the track copies, so a malformed length is
							// reported by copyTrack first, with the same code 13.
							if ((t1Len == -1) && (t2Len == -1) && (t3Len == -1)) {
								throw new MPOSException((byte) 13, "读取磁道数据错误");
							}
							Bundle data2 = new Bundle();
							// Every 'F' is removed from the PAN hex, so trailing F padding such as
							// "...0123FFF" becomes "...0123".
							data2.putString("pan", HexUtil.toString(pan).replace("F", ""));
							data2.putString("expire", HexUtil.toString(expire));
							data2.putString("one", HexUtil.toString(one));
							data2.putString("two", HexUtil.toString(two));
							data2.putString("three", HexUtil.toString(three));
							sendResult(MSG_SWIPE_COMPLETED, data2, cb);
						}
                    }
                } catch (Exception e) {
                    sendError(e, cb);
                }
            }
        }).start();
    }
	
	/**
	 * 开始PIN的输入
	 * 
	 * @param maxlen PIN的最大长度
	 * @param minlen PIN的最小长度
	 * @param keyIdx 主密钥索引（0-2）
	 * @param timeout 超时时间（0表示不限）
	 * @param card_no 参与运算的卡号
	 * @param nId 交易类型
	 * @param mAmount 交易金额
	 * @param showPan 显示卡号
	 * @param cb 回调结果监听
	 */
	public void startInputPIN(final int maxlen, final int minlen, final int keyIdx, final int timeout, final String card_no,
			final String nId, final String mAmount, final String showPan, final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try {
					byte pinMode = 1;
					byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
					byte[] nId2;
					// A null nId becomes 10 zero bytes, unlike startSwipe, which passes null.
					if (nId == null) {
						nId2 = new byte[10];
					} else {
						nId2 = nId.getBytes("GBK");
					}

					if (keyIdx < 0 || keyIdx > 2) {
						throw new MPOSException((byte) 4, "主密钥索引超出范围");
					}
					// The limit is counted in GBK bytes, not characters. The bytes are then
					// left-aligned in a 10-byte zero-filled field; for example, a 2-character
					// Chinese type takes 4 bytes followed by 6 zeros.
					int length = nId2.length;
					if (length > 10) {
						throw new MPOSException((byte) 4, "非法数据：交易类型");
					}
					byte[] tradeType = new byte[10];
					System.arraycopy(nId2, 0, tradeType, 0, length);

					if (card_no == null) {
						throw new MPOSException((byte) 4, "参数错误");
					}
					// card_no is given as a hex string and converted to bytes for the PIN
					// calculation.
					byte[] pan = StringUtil.hexStr2Bytes(card_no);
					Bundle data = new Bundle();
					byte[] amt = StringUtil.hexStr2Bytes(mAmount);
					if (showPan == null) {
						throw new MPOSException((byte) 4, "非法参数：显示卡号");
					}
					if (command.startInputPIN(key, maxlen, minlen, timeout, keyIdx, pan, tradeType, amt, pinMode,
							showPan.getBytes("GBK"))) {
						// As with the swipe, a timeout of 0 becomes a wait of 9999999.
						int wait = timeout;
						if(timeout==0){
							wait = 9999999;
						}
						int result = command.reportInputPinResult(wait);
						// Report code 2 gives resEvent 2, 3 gives resEvent 3, and 51 ends
						// silently. Code 1 skips onPinEnterDetected and reports a PIN length of 0
						// with an 8-byte all-0xFF block. Other codes report detection and then
						// read the PIN data.
						if (result == 2) {
							Bundle data3 = new Bundle();
							data3.putInt("resEvent", 2); //交易取消事件
							sendResult(MSG_PIN_EDETECTED, data3, cb);
						}else if(result == 3){
							Bundle data3 = new Bundle();
							data3.putInt("resEvent", 3); //输PIN超时事件
							sendResult(MSG_PIN_EDETECTED, data3, cb);
						}else if(result == 51){
							return;
						}else {
							if(result == 1){ // 无需输入密码
								Bundle data2 = new Bundle();
								data2.putInt("pinLen", 0);
								byte[] pinBlock = new byte[]{(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,};
								data2.putByteArray("pinBlock", pinBlock);
								sendResult(MSG_PIN_COMPLETED, data2, cb);
								return;
							}
							if(result == 0){
								data.putInt("resEvent", 0);
							}
							sendResult(MSG_PIN_EDETECTED, data, cb);
							// PIN data layout: byte 0 is the PIN length, and bytes 1 to 8 form the
							// 8-byte PIN block.
							byte[] pinData = command.getPinData();
							byte pinLen = pinData[0];
							byte[] pinBlock = new byte[8];
							System.arraycopy(pinData, 1, pinBlock, 0, 8);
							Bundle data2 = new Bundle();
							data2.putInt("pinLen", pinLen);
							data2.putByteArray("pinBlock", pinBlock);
							sendResult(MSG_PIN_COMPLETED, data2, cb);
						}
					}
				} catch (Exception e) {
					sendError(e, cb);
				}
			}
		}).start();
	}

	/**
	 * 按银联算法处理卡号后开始PIN的输入
	 *
	 * @param maxlen PIN的最大长度
	 * @param minlen PIN的最小长度
	 * @param keyIdx 主密钥索引（0-2）
	 * @param timeout 超时时间
	 * @param card_no 卡号（13-19位）
	 * @param nId 交易类型
	 * @param mAmount 交易金额
	 * @param showPan 显示卡号
	 * @param cb 回调结果监听
	 */
	public void startInputPINByUP(final int maxlen, final int minlen, final int keyIdx, final int timeout, final String card_no,
							  final String nId, final String mAmount, final String showPan, final MPOSControllerCallback cb) {
		// Validation runs on the caller's thread but still reports failures through sendError; the
		// PIN entry itself runs on startInputPIN's worker thread.
		try {
			if (card_no == null) {
				throw new MPOSException((byte) 4, "参数错误");
			}
			int len = card_no.length();
			if(len < 13 || len > 19) {
				throw new MPOSException((byte) 4, "参数错误");
			}
			// 取卡号去掉最后一位校验位后的最右12位，前补"0000"
			String pan = "0000" + card_no.substring(len - 13, len - 1);
			startInputPIN(maxlen, minlen, keyIdx, timeout, pan, nId, mAmount, showPan, cb);
		} catch (Exception e) {
			sendError(e, cb);
		}
	}

	/**
	 * 从刷卡数据中截取一条磁道数据
	 */
	private static byte[] copyTrack(byte[] src, int offset, int len) throws MPOSException {
		// Writing the end check as len > src.length - offset avoids int overflow in offset + len.
		// A failed check becomes error code 13 rather than an ArrayIndexOutOfBoundsException.
		if (len < 0 || offset < 0 || offset > src.length || len > src.length - offset) {
			throw new MPOSException((byte) 13, "读取磁道数据错误");
		}
		byte[] track = new byte[len];
		System.arraycopy(src, offset, track, 0, len);
		return track;
	}

	/**
	 * 错误时将相关信息通过回调函数传回
	 * @param e
	 * @param cb
	 */
	private void sendError(Exception e,MPOSControllerCallback cb){
		Message msg = Message.obtain();
		msg.what = MSG_ERROR;
		msg.obj = cb;
		Bundle data = new Bundle();
		// Classes are compared exactly, so subclasses of these exceptions fall through to code 36.
		if(e.getClass().equals(NullPointerException.class)){
			data.putInt("errCode", 33);
			data.putString("errMsg", "空指针异常");
		}else if(e.getClass().equals(ArrayIndexOutOfBoundsException.class)){
			data.putInt("errCode", 33);
			data.putString("errMsg", "数组越界异常");
		}else if(e.getClass().equals(MPOSException.class)){
			MPOSException e1 = (MPOSException)e;
			if(e1!=null){
				// An MPOSException with a null message leaves the bundle empty, so the handler
				// reports code 0 with a null message.
				if(e1.getMessage() != null){
					data.putInt("errCode", e1.getErrCode());
					data.putString("errMsg", e1.getMessage());
				}
			}
		}else {
			data.putInt("errCode", 36);
			data.putString("errMsg", "其他执行异常");
		}
		msg.setData(data);
		mHandler.sendMessage(msg);	
	}

	/**
	 * A null data argument is allowed: Message.getData in the handler then creates an empty
	 * Bundle, so the no-argument success callbacks still work.
	 */
	private void sendResult(int res,Bundle data,MPOSControllerCallback cb){
		Message msg = Message.obtain();
		msg.what = res;
		msg.obj = cb;
		msg.setData(data);
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * 获取MPOS设备时间
	 */
	public void getTime(final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					byte[] time = command.getTime();
					// The device time is returned as raw bytes and decoded as a GBK string.
					String time2 = StringUtil.byteTostrGBK(time);
					Bundle data2 = new Bundle();
					data2.putString("time", time2);
					sendResult(MSG_GETTIMESUC, data2, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
			}
		}).start();
		
	}
	

	/**
	 * Sends the caller's time bytes unchanged; only a null array is rejected.
	 */
	public void setTime(final byte[] time,final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					if(time == null){
						throw new MPOSException((byte) 4,"非法参数：时间");
					}
					command.setTime(time);
					sendResult(MSG_SETTIMESUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
		
	}

	/**
	 * 重置MPOS，恢复出厂设置
	 * @param cb
	 */
	public void reset(final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					command.reset();
					sendResult(MSG_RESETSUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
	}
	
	@Override
	public void updateCA(final int idx, final byte[] data,final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					byte[] dat = data;
					// When idx is 1 the supplied data is dropped and Command receives null.
					if(idx == 1){
						dat = null;
					}
					command.updateCA(idx, dat);
					sendResult(MSG_UPCASUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
			}
		}).start();
		
	}

	@Override
	public void updateAID(final int idx, final byte[] aid,final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					byte[] dat = aid;
					// As in updateCA, idx 1 sends null in place of the AID bytes.
					if(idx == 1){
						dat = null;
					}
					command.updateAID(idx, dat);
					sendResult(MSG_UPAIDSUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
			}
		}).start();
		
	}

	/**
	 * 第二次EMV处理流程
	 */
	public void secondPBOC(final byte[] authRespond,final byte[] tlvData,final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if(authRespond == null){
						throw new MPOSException((byte) 4,"非法参数：39域");
					}
					Map<String, String> map;
					// The caller's TLV is parsed, tag 9F36 is removed, and tag 8A is set to the
					// hex of authRespond. For example, the ASCII bytes "00" become 8A = "3030".
					if(tlvData != null){
						map = TlvUtil.tlvToMap(tlvData);
						map.remove("9F36");
						map.put("8A", StringUtil.byte2HexStr(authRespond));
					}else{
						map = new HashMap<String, String>();
						map.put("8A", StringUtil.byte2HexStr(authRespond));
					}
					// This local shadows the tlvData parameter and holds the merged encoding that
					// is sent to the device.
					byte[] tlvData = TlvUtil.mapToTlv(map);
					// A false return from either the send or the 60-unit report wait ends the
					// thread without a callback.
					if (!command.secondPBOC(tlvData)) { // 发送第二次pboc流程
						return;
					}
					if (!command.reportSecondPBOCResult(60)) {// 接受第二次pboc
						return;
					}
					Bundle data2 = new Bundle();
					data2.putByteArray("result", command.getSecondPBOCData());
					sendResult(MSG_SECOND_PBOC_RESULT, data2, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}

		}).start();
	}

	/**
	 * 结束本次EMV交易
	 */
	public void endPBOC(final int mode, final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					command.endPBOC(mode);
					sendResult(MSG_ENDPBOCSUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
			}
		}).start();
		
	}

	
	/**
	 * 获取MPOS设备psam卡号
	 * @throws Exception 
	 */
	public String getPsam() throws Exception,MPOSException {
		// Unlike the async operations, this runs on the caller's thread and throws instead of
		// using a callback; both request arrays are two bytes with only the second byte set.
		byte[] cmd_psam = new byte[2];  
		byte[] subCom_psam = new byte[2]; 
		subCom_psam[1] = 0x11; // 子命令
		byte[] res_psam = command.getData(cmd_psam, subCom_psam);
		Log.d("CMPOSController", "读取PSAM成功");
		Log.d(this.getClass(), StringUtil.byte2HexStr(res_psam));
		return StringUtil.byteTostrGBK(res_psam);
	}

	
	
	/** 获取设备商户号
	 * @throws Exception 
	 */
	public String getMchntCD() throws Exception{
		// This is the same request shape as getPsam, except that the command's second byte is also
		// 0x11.
		byte[] cmd_mchntCD = new byte[2]; 
		cmd_mchntCD[1] = 0x11;
		byte[] subCom_mchntCD = new byte[2];  
		subCom_mchntCD[1] = 0x11; // 子命令
		byte[] res_mchntCD = command.getData(cmd_mchntCD, subCom_mchntCD);
		return StringUtil.byteTostrGBK(res_mchntCD);
	}

	
	/**
	 * 获取设备终端号 
	 * @throws Exception 
	 */
	public String getTermID() throws Exception{
		// Same request shape again, with 0x22 as the command's second byte.
		byte[] cmd_termID = new byte[2];  
		cmd_termID[1] = 0x22;
		byte[] subCom_termID = new byte[2]; 
		subCom_termID[1] = 0x11; // 子命令
		byte[] res_termID = command.getData(cmd_termID, subCom_termID);
		return StringUtil.byteTostrGBK(res_termID);
	}

	/**
	 * 设置用户数据域一信息
	 */
	public void setUserDefinedDataOne(final String Data,final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					if(Data == null){
						throw new MPOSException((byte) 4,"非法参数：数据一");
					}
					byte[] data = null;
					try {
						data = Data.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
						
					}
					// Payload is one length byte followed by the GBK bytes. The record holds at
					// most 32 bytes; a longer text is refused.
					if(data.length > 32){
						throw new MPOSException((byte) 4,"非法参数：数据一");
					}
					// For "abc" the payload is {3, 'a', 'b', 'c'}, and the sub-command's second
					// byte carries the payload length, 4.
					byte[] dat = new byte[data.length+1];
					dat[0] = (byte) data.length;
					System.arraycopy(data, 0, dat, 1, data.length);
					
					byte[] cmd = new byte[2];  // 命令类型
					cmd[1] = 0x33;
					byte[] subCom_setud = new byte[2];  // 子命令
					subCom_setud[1] = (byte) (data.length+1); // 数据长度
					command.setData(cmd, subCom_setud, dat);
					sendResult(MSG_SETDATAONESUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
	}

	
	/**
	 * 获取用户数据域一信息
	 */
	public void getUserDefinedDataOne(final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					byte[] cmd = new byte[2];  // 命令类型
					cmd[1] = 0x33;
					byte[] subCom_setud = new byte[2];  // 子命令
					subCom_setud[1] = 0x21;
					byte[] res = command.getData(cmd, subCom_setud);
					// Byte 2 of the response is the stored length. A value outside 0 to 32 is
					// reported as success carrying a fixed default string, not as an error.
					int len = res[2];
					if((len > 32) || (len < 0)){
						Bundle data = new Bundle();
						data.putString("data", "000001000001");
						sendResult(MSG_GETDATAONESUC, data, cb);
						return;
					}
					// The data bytes are cut from CorresponseUtil.cBuffer rather than from res,
					// starting at offset 3, just after the length byte.
					byte[] res2 = ByteUtil.cut(CorresponseUtil.cBuffer, 3, len); // 截取真正的数据
					String data3 = StringUtil.byteTostrGBK(res2);
					Bundle data = new Bundle();
					data.putString("data", data3);
					sendResult(MSG_GETDATAONESUC, data, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
	}

	/**
	 * 设置用户数据域二信息
	 */
	public void setUserDefinedDataTwo(final String Data,final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					if(Data == null){
						throw new MPOSException((byte) 4,"非法参数：数据二");
					}
					byte[] data;
					try {
						data = Data.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
						// Unlike data one, an encoding failure here is reported as error code 4.
						throw new MPOSException((byte) 4,"数据格式转换出错");
					}
					if(data.length > 32){
						throw new MPOSException((byte) 4,"非法参数：数据二");
					}
					byte[] dat = new byte[data.length+1];
					dat[0] = (byte) data.length;
					System.arraycopy(data, 0, dat, 1, data.length);
					
					byte[] cmd = new byte[2];  // 命令类型
					cmd[1] = 0x54;
					byte[] subCom_setud = new byte[2];  // 子命令
					subCom_setud[1] = (byte) (data.length+1); // 数据长度
					command.setData(cmd, subCom_setud, dat);
					sendResult(MSG_SETDATATWOSUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
	}

	
	/**
	 * 获取用户数据域二信息
	 */
	public void getUserDefinedDataTwo(final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					byte[] cmd = new byte[2];  // 命令类型
					cmd[1] = 0x54;
					byte[] subCom_setud = new byte[2];  // 子命令
					subCom_setud[1] = 0x21;
					byte[] res = command.getData(cmd, subCom_setud);
					int len = res[2];
					// For data two, an out-of-range stored length is reported through onError with
					// code 4 instead of a default value.
					if((len > 32) || (len < 0)){
						throw new MPOSException((byte) 4,"未设置数据");
					}
					byte[] res2 = ByteUtil.cut(CorresponseUtil.cBuffer, 3, len); // 截取真正的数据
					String data2 = StringUtil.byteTostrGBK(res2);
					Bundle data = new Bundle();
					data.putString("data", data2);
					sendResult(MSG_GETDATATWOSUC, data, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
	}


	/**
	 * 工作密钥灌入
	 * @param tmkId 主密钥索引号
	 * @param tdk 磁道密钥密文，8/12/16/20字节（12、20字节时末4字节为校验值）
	 * @param mak MAC密钥密文，长度同上
	 * @param pik PIN密钥密文，长度同上
	 * @param cb 回调监听
	 */
	public void disperseWKey(final int tmkId,final byte[] tdk,final byte[] mak,final byte[] pik,final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try{
					// At least one of the three keys must be present; any missing key is sent as
					// 16 zero bytes with a zero check value.
					if(tdk == null && mak == null && pik == null){
						throw new MPOSException((byte) 4,"参数错误");
					}
					KeyParams tek_param = calKey(tdk);
					byte[] tak = tek_param.cv;
					byte[] tek = tek_param.key;
					KeyParams mak_param = calKey(mak);
					byte[] smk = mak_param.cv;
					byte[] smrk = mak_param.key;
					KeyParams pik_param = calKey(pik);
					byte[] dek = pik_param.key;
					byte[] dak = pik_param.cv;
					// Each key is sent with its 4-byte check value, and tmkId is passed for every
					// key slot.
					command.disperseTDKey((byte) 0x87, 
							tmkId, tmkId, 0x10, tek, tak, //TEK TAK
							tmkId, 0x10, smrk, smk, //SMRK SMK
							tmkId, 0x10, dek, dak);//DEK DAK
					
					sendResult(MSG_DISPERSEWKSUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
	}
	
	/**
	 * Normalizes a key to 16 bytes plus a 4-byte check value. A 20-byte input splits 16 + 4; 16
	 * bytes keeps cv zero; 12 bytes repeats its first 8 bytes to fill 16 and takes bytes 8 to 11
	 * as cv; 8 bytes is repeated the same way; null or empty gives all zeros. Any other length is
	 * error code 4.
	 */
	private KeyParams calKey(byte[] key) throws Exception{
		KeyParams result = new KeyParams();
		result.key = new byte[16];
		result.cv = new byte[4];
		int len = key==null?0:key.length;
		switch (len) {
		case 20:
			System.arraycopy(key, 0, result.key, 0, 16);
			System.arraycopy(key, 16, result.cv, 0, 4);
			break;

		case 16:
			System.arraycopy(key, 0, result.key, 0, 16);
			break;
			
		case 12:
			System.arraycopy(key, 0, result.key, 0, 8);
			System.arraycopy(key, 0, result.key, 8, 8);
			System.arraycopy(key, 8, result.cv, 0, 4);
			break;
			
		case 8:
			System.arraycopy(key, 0, result.key, 0, 8);
			System.arraycopy(key, 0, result.key, 8, 8);
			break;
			
		case 0:
			break;

		default:
			throw new MPOSException((byte) 4,"参数错误");
		}
		return result;
	}

	/**
	 * A plain holder for calKey's two outputs; both arrays are always allocated, so callers never
	 * receive null.
	 */
	class KeyParams {
		byte[] key;
		byte[] cv;
	}
	
	/**
	 * 终端显示内容
	 */
	public void terminalShow(final int moveToPositin,final String txtShow,final int alignType,final String alignTxt,final int clearFlag,
			final String clearTxt,final int delayTime,final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if(txtShow == null){
						throw new MPOSException((byte) 4,"非法参数：二");
					}
					if(alignTxt == null){
						throw new MPOSException((byte) 4,"非法参数：三");
					}
					if(clearTxt == null){
						throw new MPOSException((byte) 4,"非法参数：四");
					}
					// All three texts are sent as GBK bytes, and a null text is rejected with code
					// 4 before the device is contacted.
					command.displayOnTerminal(moveToPositin, txtShow.getBytes("GBK"), alignType, alignTxt.getBytes("GBK"), 
							clearFlag, clearTxt.getBytes("GBK"), delayTime);
					sendResult(MSG_TERMINALSHOWSUC, null, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
	}

	
	/**
	 * 更新程序，将升级文件和callback传下来
	 */
	public synchronized void updateApp(final InputStream in, final MPOSControllerCallback cb) {
		// isDownload is set before the worker starts, so a second call is refused until the
		// running upgrade ends.
		if (!isDownload) {
			isDownload = true;
			new Thread() {
				public void run() {
					try {
						if (in == null) {
							throw new MPOSException((byte) 4,"非法参数");
						}
						byte[] data = getUpdateData(in); // 读取升级数据
						// Upgrade state is reset for each run, so the loop always starts with the
						// start command at offset 0.
						isExist = false;
						step = 0;
						lastPro = 0;
						expectedOffset = 0;
						isDownload = true;
						// Each pass sends one packet for the current step. The loop ends after the
						// finish step succeeds (step becomes 3) or when isExist is set by a
						// refused or missing reply.
						do {
							loadData(data, cb);
						} while ((step <= 2) && (!isExist));
						isDownload = false;
					} catch (Exception e) {
						e.printStackTrace();
						// The flag is cleared here too, so an upgrade that fails does not block
						// later calls.
						isDownload = false;
						sendError(e, cb);
					}
				}
			}.start();
		}

	}

	
	/**
	 * 加载升级数据
	 * 
	 * @param data 要升级的文件
	 * @throws Exception
	 */
	private void loadData(byte[] data, MPOSControllerCallback cb) throws Exception {
		byte[] packData = null;
		// Step 0 sends sub-command 1 and step 2 sends sub-command 3, both with a zero 4-byte
		// position; step 1 sends sub-command 2 with the next data chunk.
		switch (step) {
		case 0: // 开始下载
			packData = update_app((byte) 1, new byte[4], null);
			break;
		case 1: // 下载数据
			packData = downloadData(data, cb);
			break;
		case 2: // 完成下载
			packData = update_app((byte) 3, new byte[4], null);
			break;
		}
		// A null reply stops the loop. The reported pro is an integer quotient, which is 0 while
		// expectedOffset is below data.length; an empty file makes this division throw, and that
		// error is reported as code 36.
		if (packData == null) {
			int pro = expectedOffset / data.length;
			Bundle data2 = new Bundle();
			data2.putBoolean("suc", false);
			data2.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, data2, cb);
			isExist = true;
			return;
		}
		dealResult(data, packData, cb);
	}

	/**
	 * 下载应用升级数据包
	 * 
	 * @param data 升级文件
	 * @return 从MPOS收到的应答包
	 * @throws Exception
	 */
	private byte[] downloadData(byte[] data,MPOSControllerCallback cb) throws Exception {
		byte[] byOne;
		// Chunks are loadLen bytes except the last. For a 2500-byte file, offsets 0 and 1000 send
		// 1000 bytes each and offset 2000 sends 2500 % 1000 = 500 bytes.
		if (expectedOffset + loadLen > data.length) {
			int loadLen2 = data.length % loadLen;
			byOne = new byte[loadLen2];
			System.arraycopy(data, expectedOffset, byOne, 0, loadLen2);
		} else {
			byOne = new byte[loadLen];
			System.arraycopy(data, expectedOffset, byOne, 0, loadLen);
		}
		// The chunk's file offset is encoded with StringUtil.intToByteArray as the 4-byte position
		// field.
		return update_app((byte) 2, StringUtil.intToByteArray(expectedOffset), byOne);
	}

	/**
	 * 处理MPOS回应的数据包
	 * 
	 * @param packData
	 *            从MPOS获取到的应答包
	 */
	private void dealResult(byte[] data, byte[] packData,MPOSControllerCallback cb) {
		// Reply layout: byte 0 echoes the sub-command, bytes 1 and 2 are an ASCII status where
		// "00" means accepted, and the last 4 bytes give the device's next expected offset.
		byte rCode = packData[0];
		byte[] rBuff = new byte[] { packData[1], packData[2] };
		String res = new String(rBuff);
		if (("00".equals(res))) {
			int pro;
			// A reply for another sub-command reports failure, but isExist stays false, so the
			// loop resends the same step.
			if (rCode == step + 1) {
				byte[] eoff = new byte[4];
				System.arraycopy(packData, packData.length - 4, eoff, 0, 4);
				expectedOffset = StringUtil.byteArrayToInt(eoff);
				if (step == 1) {
					// Data is complete only when the device's offset equals the file length.
					// Otherwise progress is a percentage, for example 1000 * 100 / 2500 = 40, and
					// it is sent only when it rises above the last value sent.
					if(expectedOffset == data.length){
						step++;
					}else{
						pro = expectedOffset * 100
								/ data.length;
						if (pro > lastPro) {
							Bundle data2 = new Bundle();
							data2.putBoolean("suc", true);
							data2.putInt("pro", pro);
							sendResult(MSG_UPDATERESULT, data2, cb);
							lastPro = pro;
						}
					}
				} else {
					step++;
				}
				// Progress 100 is sent as soon as the data phase ends, before the finish command
				// runs; the finish step itself moves step to 3 without another progress message.
				if(step==2){
					Bundle data2 = new Bundle();
					data2.putBoolean("suc", true);
					data2.putInt("pro", 100);
					sendResult(MSG_UPDATERESULT, data2, cb);
				}
			} else {
				pro = expectedOffset / data.length;
				Bundle data2 = new Bundle();
				data2.putBoolean("suc", false);
				data2.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, data2, cb);
			}
		} else {
			// Any status other than "00" stops the loop and reports failure.
			isExist = true;
			int pro = expectedOffset / data.length;
			Bundle data2 = new Bundle();
			data2.putBoolean("suc", false);
			data2.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, data2, cb);
		}
	}

	/**
	 * 获取升级数据包
	 * 
	 * @return 升级数据包
	 */
	private byte[] getUpdateData(InputStream in) {
		byte[] readData;
		byte[] returnBytes = null;
		int count;
		int readBytes = 0;
		try {
			// available() only sizes the initial buffer, which grows as the stream is read. An
			// IOException is rethrown unchecked so the upgrade reports an error.
			int n = in.available();
			ByteArrayOutputStream out = new ByteArrayOutputStream(n);
			count = 0;
			// Reads in 1024-byte blocks until read returns -1; the whole file is held in memory
			// and the stream is closed afterwards.
			while (count != -1) {
				readData = new byte[1024];
				count = in.read(readData, 0, 1024);
				if (count > 0) {
					out.write(readData, 0, count);
					readBytes += count;
				}
			}
			in.close();
			returnBytes = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return returnBytes;
	}

	/**
	 * 校验主密钥的有效性
	 */
	@Override
	public void checkKey(final int tmkIdx, final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The response's first byte being 1 means a key is loaded, and bytes 1 to 4
					// are returned as its check value; tmkIdx is not range-checked here.
					byte[] res = command.getCheckVal(tmkIdx, 0x82);
					boolean hasKey = false;

					if (res[0] == 1) { // 是否灌注了密钥
						hasKey = true;
					}
					Bundle bundle = new Bundle();
					bundle.putBoolean("exist", hasKey);
					bundle.putByteArray("cv", ByteUtil.cut(res, 1, 4));
					sendResult(MSG_CHECKKEYSUC, bundle, cb);
				} catch (Exception e) {
					sendError(e, cb);
				}
			}
		}).start();
	}

	/**
	 * 应用升级
	 * 
	 * @param comm1
	 *            命令字
	 * @param position
	 *            内容偏移
	 * @param content
	 *            升级内容
	 * @return 应答包
	 */
	public byte[] update_app(byte comm1, byte[] position, byte[] content)
			throws Exception {
		// Public and blocking: it runs on the caller's thread and returns the device's reply
		// packet, or null, which loadData treats as failure.
		return command.update_app(comm1, position, content);
	}

	/**
	 * 需要主线程的回调handle
	 */
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each message carries its own callback in obj, so concurrent operations with
			// different callbacks do not mix up results.
			MPOSControllerCallback callback = (MPOSControllerCallback)msg.obj;
			Bundle data = msg.getData();
			switch (msg.what) {
			//错误回调
			case MSG_ERROR:
				callback.onError(data.getInt("errCode"), data.getString("errMsg"));
				break;
			//刷卡回调
			case MSG_SWIP_EDETECTED:
				callback.onCardSwipeDetected(data.getInt("resEvent"));
				break;
			//刷卡结果回调
			case MSG_SWIPE_COMPLETED:
				// The containsKey checks pass null for any track key that is absent; the swipe
				// paths shown here always put all five keys.
				callback.onCardSwipeSuc(data.getString("pan"), data.containsKey("expire") ? data.getString("expire") : null,
						data.containsKey("one")?data.getString("one"):null, data.containsKey("two")?data.getString("two"):null, 
								data.containsKey("three")?data.getString("three"):null);
				break;
				//更新进度
			case MSG_UPDATERESULT:
				callback.onUpdateResult(data.getInt("pro"), data.getBoolean("suc"));
				break;
				//输入密码回调
			case MSG_PIN_EDETECTED:
				callback.onPinEnterDetected(data.getInt("resEvent"));
				break;
			  //密码输入结果回调
			case MSG_PIN_COMPLETED:
				callback.onPinInputSuc(data.getInt("pinLen"), data.getByteArray("pinBlock"));
				break;
			case MSG_SECOND_PBOC_RESULT:
				callback.onSecondPbocSuc(data.getByteArray("result"));
				break;
			case MSG_GET_MPOSVERSIONSUC:
				callback.onGetMPOSVersionSuc((MPOSVersion) data.getSerializable("version"));
				break;
			case MSG_SETTIMESUC:
				callback.onSetTimeSuc();
				break;
			case MSG_SETDATAONESUC:
				callback.onSetDataOneSuc();
				break;
			case MSG_GETDATAONESUC:
				callback.onGetDataOneSuc(data.getString("data"));
				break;
			case MSG_SETDATATWOSUC:
				callback.onSetDataTwoSuc();
				break;
			case MSG_GETDATATWOSUC:
				callback.onGetDataTwoSuc(data.getString("data"));
				break;
			case MSG_CHECKKEYSUC:
				// The check result reaches the callback as a map with key "exist" (Boolean) and
				// key "cv" (the 4 check-value bytes).
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("exist", data.getBoolean("exist"));
				map.put("cv", data.getByteArray("cv"));
				callback.onCheckKeySuc(map);
				break;
			case MSG_DISPERSEWKSUC:
				callback.onDisperseWKSuc();
				break;
			case MSG_CALMACSUC:
				callback.onCalMACSuc(data.getByteArray("result"));
				break;
			case MSG_GETTIMESUC:
				callback.onGetTimeSuc(data.getString("time"));
				break;
			case MSG_RESETSUC:
				callback.onResetSuc();
				break;
			case MSG_UPCASUC:
				callback.onUpCASuc();
				break;
			case MSG_UPAIDSUC:
				callback.onUpAIDSuc();
				break;
			case MSG_ENDPBOCSUC:
				callback.onEndPBOCSuc();
				break;
			case MSG_PBOC_RESULT_EXECUTE:
				callback.onStartPbocSuc(data.getByteArray("result"),data.getString("pan"),data.getString("two"),
						data.getString("expire"),data.getString("execute"));
				break;
			case MSG_DISPERSETMKSUC:
				callback.onDisperseTMKSuc();
				break;
			case MSG_TERMINALSHOWSUC:
				callback.onTerminalShowSuc();
				break;
			case MSG_GET_MPOSNOCONCATVERSIONSUC:
				callback.onGetNoConcatMPOSVersionSuc((MPOSNoConcatVersion) data.getSerializable("version"));
				break;
			case MSG_NOCONCAT_PBOC_RESULT_EXECUTE:
				// The execute string stored in the bundle is not passed to this callback; only
				// result, index, pdwCount and pinBlock are.
				callback.onnNoConcatStartPbocSuc(data.getByteArray("result"), data.getString("index"), data.getInt("pdwCount"), data.getString("pinBlock"));
				break;
			}
		}
	};
	
	
	/**
	 * 调用蓝牙扫描功能
	 * 
	 * @param milisecond
	 *            超时时间
	 * @param listener
	 *            回调监听
	 */
	public void discovery(int milisecond,
			final BluetoothController.BluetoothSearchListener listener) {
		// Uses whichever context was last passed to getInstance.
		bController.discovery(mContext, milisecond, listener);
	}

	/**
	 * 启动连接
	 * 
	 * @param address
	 *            设备地址
	 * @param listener
	 *            蓝牙操作监听
	 */
	public void connect(String address, BluetoothController.BluetoothStateListener listener) {
		bController.connect(address, listener);
	}

	/**
	 * 断开连接以及清理工作
	 */
	public void stop() {
		bController.stop();
	}

	/**
	 * 获取当前蓝牙的状态
	 * 
	 * @return state 
	 */
	public int getState() {
		return bController.getState();
	}

	/**
	 * 停止扫描
	 */
	public void stopDiscovery() {
		bController.stopDiscovery();
	}
	
	/**
	 * 关闭蓝牙
	 */
	public void closeBluetooth() {
		bController.closeBluetooth();
	}



    /**
     * 脱机消费获取设备版本
     * @param cb 回调监听
     */
	@Override
	public void getNoConcatMPOSVerion(final MPOSControllerCallback cb) {
		Log.i("获取设备版本指令");
		new Thread(new Runnable() {
			public void run() {
				try{
					MPOSNoConcatVersion version = command.getMPOSNoConcatVerion();
					Bundle data = new Bundle();
					data.putSerializable("version", version);
					sendResult(MSG_GET_MPOSNOCONCATVERSIONSUC, data, cb);
				}catch(Exception e){
					sendError(e, cb);
				}
			}
		}).start();
	}

    /**
     * 脱机消费开始刷卡操作
     * @param rMode 读卡模式
	 * @param timeout 超时时间（小于等于0表示不限）
	 * @param nId 交易类型
	 * @param amount 交易金额
	 * @param cb 回调监听
     */
	@Override
	public void startNoConcatSwipe(final int rMode, final int timeout, final String nId, final String amount,
			final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// A null nId becomes 10 zero bytes; otherwise the text is converted by
					// StringUtil.strToAscBytes into a 10-byte field.
					byte[] nId2 = new byte[10];
					if(nId != null){
						if(nId.length() > 10){
							throw new MPOSException((byte) 4,"非法参数：交易类型");
						}
						nId2 = StringUtil.strToAscBytes(nId, 10);
					}
					
					byte[] amt = null;
					if(amount != null){
						amt =  StringUtil.hexStringToByte(amount);
					}else{
						throw new MPOSException((byte) 4,"非法参数：金额");
					}
					if (command.startNoConcatSwipe((byte)rMode, timeout, nId2, amt, 1, 1, 1, 1, 1)) {
						int wait = timeout;
						// Any timeout of 0 or less means no limit, unlike startSwipe, where only 0
						// does.
						if (timeout <= 0) {
							wait = 9999999;
						}
						int result = command.reportNoconcatSwipeResult(wait);
						// Cancel (4) and timeout (3) become MPOSExceptions and so reach onError.
						// Code 5 posts an error with an empty bundle, so onError gets code 0 and a
						// null message; code 51 ends silently.
						if (result == 4) {
							throw new MPOSException(4, (byte) 52);
						}else if (result == 3) {
							throw new MPOSException(4, (byte) 51);
						}else if(result == 5){
							sendResult(MSG_ERROR, null, cb);
							return;
						}else if(result == 51){
							return;
						}else{
							byte[] loadSwipeData = command.getSwipeData();
							byte[] pan = new byte[10];
							System.arraycopy(loadSwipeData, 0, pan, 0, 10);
							byte[] expire = new byte[2];
							System.arraycopy(loadSwipeData, 10, expire, 0, 2);
							// 每条磁道为 长度字节 + 数据，长度为-1表示无此磁道
							int index = 12;
							byte t1Len = loadSwipeData[index++];
							byte[] one = null;
							if(t1Len != -1){
								one = copyTrack(loadSwipeData, index, t1Len);
								index+=t1Len;
							}
							byte t2Len = loadSwipeData[index++];
							byte[] two = null;
							if(t2Len != -1){
								two = copyTrack(loadSwipeData, index, t2Len);
								index+=t2Len;
							}
							byte t3Len = loadSwipeData[index++];
							byte[] three = null;
							if(t3Len != -1){
								three = copyTrack(loadSwipeData, index, t3Len);
							}
							String twoData = null;
							if(two != null){
								twoData = HexUtil.toString(two);
								if(twoData!=null){
									// Every 'D' in the track 2 hex is replaced with '='. For
									// example, "6222...D2512..." becomes "6222...=2512...".
									twoData = twoData.replace("D", "=");
								}
							}
							
							if((t1Len == -1)&&(t2Len == -1)&&(t3Len == -1)){
								throw new MPOSException((byte) 13,"读取磁道数据错误");
							}
							Bundle data = new Bundle();
							data.putString("pan", HexUtil.toString(pan).replace("F", ""));
							data.putString("expire", HexUtil.toString(expire));
							data.putString("one", HexUtil.toString(one));
							data.putString("two", twoData);
							data.putString("three", HexUtil.toString(three));
							sendResult(MSG_SWIPE_COMPLETED, data, cb);
						}
					}
				}catch (Exception e) {
					sendError(e, cb);
				}
			}
		}).start();
		
	}

    /**
     * 启动 PBOC 流程一次应答操作
     * @param tlvData TLV 格式数据
     * @param cb 回调监听
     */
	@Override
	public void startNoConcatPBOC(final byte[] tlvData,
								  final MPOSControllerCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if(tlvData == null){
						throw new MPOSException((byte) 4,"非法参数：tlv数据");
					}
					// A false start call ends without a callback. Report codes 2, 3, 7 and 8
					// become onError with codes 66, 65, 66 and 67, and only 0 reads data; any
					// other code reports nothing.
					if (command.startNoConcatPBOC(tlvData)) {
						int result = command.reportNoConcatPBOCResult(60);
						if (result == 2) {
							throw new MPOSException((byte) 66, "取消输密");
						}
						if (result == 3) {
							throw new MPOSException((byte) 65, "取消超时");
						}
						if (result == 7) {
							throw new MPOSException((byte) 66, "执行失败");
						}
						if (result == 8) {
							throw new MPOSException((byte) 67, "脱机交易满");
						}
						if (result == 0) {
							// Layout: byte 0 is the execute code, bytes 1 to 4 the index, byte 6
							// pdwCount, bytes 7 to 14 the PIN block, and bytes from 16 on the
							// returned result. The data must hold at least 67 bytes, or the copy
							// at offset 65 throws and code 33 is reported.
							byte[] data = command.getNoConcatPBOCPBOCData();
							String execute = StringUtil.byte2HexStr(new byte[]{data[0]});
							byte[] indexData = new byte[4];
							System.arraycopy(data, 1, indexData, 0, 4);
							String index = StringUtil.byte2HexStr(indexData);
							byte pdwCount = data[6];
							byte[] pinBlockData = new byte[8];
							System.arraycopy(data, 7, pinBlockData, 0, 8);
							String pinBlock = StringUtil.byte2HexStr(pinBlockData);
							byte[] twoLenData = new byte[2];
							System.arraycopy(data, 65, twoLenData, 0, 2);
							byte first = twoLenData[0];
							byte sencond = twoLenData[1];
							byte[] result2 = new byte[data.length-16];
							System.arraycopy(data, 16, result2, 0, data.length-16);
							Bundle data2 = new Bundle();
							data2.putByteArray("result", result2);
							data2.putString("index", index);
							data2.putInt("pdwCount", pdwCount);
							data2.putString("pinBlock", pinBlock);
							data2.putString("execute", execute);
							sendResult(MSG_NOCONCAT_PBOC_RESULT_EXECUTE, data2, cb);
						}
					}
				}catch(Exception e){
					sendError(e, cb);
				}
				
			}
		}).start();
	}

	@Override
	public byte[] query_e_cash(final byte idx) throws Exception {
		return null;
	}

}
