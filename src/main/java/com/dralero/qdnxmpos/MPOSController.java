/*
 * Drives a card-payment terminal through a shared Command object and turns each device exchange
 * into a callback on the caller's MPOSControllerCallback. One instance is created eagerly.
 * getInstance records the latest Context and lazily fetches the BluetoothController that the
 * connection methods forward to. Most operations run on the calling thread: they check their
 * arguments, issue one or more commands, pack the results into a Bundle and hand it to sendResult,
 * which picks the callback by message type, while any exception goes through sendError to onError.
 * Firmware update is a three-step loop whose progress lives in instance fields and is guarded by
 * isDownload.
 */
package com.dralero.qdnxmpos;

import android.content.Context;
import android.os.Bundle;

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

public class MPOSController implements MPOSControllerInf{

	/**
	 * Static, so every instance and the background thread in checkKey share it; the constructor
	 * creates it only when none exists yet.
	 */
	private static Command command;
	/**
	 * Overwritten by every getInstance call; discovery hands the most recent one to the
	 * BluetoothController.
	 */
	private static Context mContext;
	/**
	 * Bytes sent per firmware data chunk in downloadData.
	 */
	private int loadLen = 1000;
	/**
	 * Firmware update phase: 0 start, 1 data chunks, 2 finish; dealResult advances it and the loop
	 * in updateApp stops once it passes 2.
	 */
	private int step;
	/**
	 * Offset of the next firmware chunk; it starts at 0 and is replaced by the offset the device
	 * reports in each accepted reply.
	 */
	private int expectedOffset;
	/**
	 * Last progress percentage sent to the callback, so the same or a lower value is not reported
	 * again.
	 */
	private int lastPro = 0;
	/**
	 * Set when the device gives no reply or a status other than "00", ending the update loop
	 * early.
	 */
	private boolean isExist = false;
	/**
	 * True while updateApp is looping; a call that arrives while it is set returns without any
	 * callback.
	 */
	private boolean isDownload = false;

	private static MPOSController mposController = new MPOSController();
	private static BluetoothController bController;

	private CMPOSControllerState mCMPOSControllerState;
	/**错误**/
	private static final int MSG_ERROR = 0;
	/**表示刷卡检测到事件**/
	private static final int MSG_SWIP_EDETECTED = 1;
	/**表示刷卡成功**/
	private static final int MSG_SWIPE_COMPLETED = 2;
	/***表示正在升级**/
	private static final int MSG_UPDATERESULT = 3;
	/**表示输密检测到事件**/
	private static final int MSG_PIN_EDETECTED = 4;
	/**表示密码输入完成**/
	private static final int MSG_PIN_COMPLETED = 5;
	/**表示IC操作结果**/
	private static final int MSG_PBOC_RESULT = 6;
	/**表示第二次IC操作结果**/
	private static final int MSG_SECOND_PBOC_RESULT = 7;
	/**获取mpos版本信息成功**/
	private static final int MSG_GET_MPOSVERSIONSUC = 8;
	/**分散TMK成功**/
	private static final int MSG_DISPERSETMKSUC = 9;
	/**分散工作密钥成功**/
	private static final int MSG_DISPERSEWKSUC= 10;
	/**计算MAC成功**/
	private static final int MSG_CALMACSUC = 11;
	/**获取机器时间成功**/
	private static final int MSG_GETTIMESUC = 12;
	/**设置机器时间成功**/
	private static final int MSG_SETTIMESUC = 13;
	/**复位成功**/
	private static final int MSG_RESETSUC = 14;
	/**更新CA成功**/
	private static final int MSG_UPCASUC = 15;
	/**更新AID成功**/
	private static final int MSG_UPAIDSUC = 16;
	/**结束pboc流程成功**/
	private static final int MSG_ENDPBOCSUC = 17;
	/**设置用户自定义数据1成功**/
	private static final int MSG_SETDATAONESUC = 18;
	/**获取用户自定义数据1成功**/
	private static final int MSG_GETDATAONESUC = 19;
	/**设置用户自定义数据2成功**/
	private static final int MSG_SETDATATWOSUC = 20;
	/**获取用户自定义数据2成功**/
	private static final int MSG_GETDATATWOSUC = 21;
	/**检测主密钥成功**/
	private static final int MSG_CHECKKEYSUC = 22;
	/**终端显示成功**/
	private static final int MSG_TERMINALSHOWSUC = 23;

	/**
	 * Private, so instances come only from the static field; Command is shared across them, hence
	 * the null check.
	 */
	private MPOSController(){
		if(null == command)
		command = new Command();
	}
	
	/**
	 * Returns the same instance on every call unless the static field is null; the Context is
	 * replaced each time, and the BluetoothController is looked up only while none is held.
	 */
	public static MPOSController getInstance(Context ctx) {
		mContext = ctx;
		if(null == mposController){
			mposController = new MPOSController();
		}
		if(null == bController){
			bController = BluetoothController.getInstance();
		}
		return mposController;
	}
	
	@Override
	public CMPOSControllerState getCMPOSState(){
		return mCMPOSControllerState;
	}
	
	@Override
	public void getMPOSVerion(final MPOSControllerCallback handler) {
		try {
			MPOSVersion mpos = command.getMPOSVerion();
			Bundle bundle = new Bundle();
			// The version object travels as a Serializable and is cast back to MPOSVersion in
			// sendResult.
			bundle.putSerializable("version", mpos);
			sendResult(MSG_GET_MPOSVERSIONSUC, bundle, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	@Override
	public void disperseTMK(int timeout, byte[] tmk,
			final MPOSControllerCallback handler) {
		// The command always takes a 16-byte key: an 8-byte key K is sent as K followed by K
		// again, a 16-byte key is copied as is, and any other length is refused with error 4
		// before the device is contacted.
		byte[] cipher = new byte[16];
		try {
			if(null == tmk){
				throw new MPOSException((byte) 4, "参数主密钥为空");
			}
			if(tmk.length == 8){
				System.arraycopy(tmk, 0, cipher, 0, tmk.length);
				System.arraycopy(tmk, 0, cipher, tmk.length, tmk.length);
			}else if(tmk.length == 16){
				System.arraycopy(tmk, 0, cipher, 0, tmk.length);
			}else{
				throw new MPOSException((byte) 4, "主密钥长度错误");
			}
			command.disperseTMK((byte)7, timeout, cipher);
			sendResult(MSG_DISPERSETMKSUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * Starts a swipe, waits for its outcome and, when a card was read, splits the returned data
	 * into card number, expiry and up to three tracks. transType must be at most 10 characters and
	 * is sent as GBK, and amt is a hex string converted to bytes, with null refused. On the data
	 * path onCardSwipeDetected is sent first and onCardSwipeSuc second; if startSwipe returns
	 * false nothing is reported.
	 */
	@Override
	public void startSwipe(int swipeMode, int passTime, int timeout, int workKeyIndex, String transType, String amt, final MPOSControllerCallback handler) {
		try {
			final Bundle bundle = new Bundle();
			byte[] transParam = new byte[8];
			Arrays.fill(transParam, (byte) 0x00);
			
			byte[] ttype = null;
			if (transType != null) {
				if (transType.length() > 10) {
					throw new MPOSException((byte) 4, "非法参数：交易类型");
				}
				try {
					ttype = transType.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					throw new MPOSException((byte) 4, "非法参数：交易类型");
				}
			}
			byte[] amount = null;
			if (amt != null) {
				amount =StringUtil.hexStringToByte(amt);
			} else {
				throw new MPOSException((byte) 4, "非法参数：金额");
			}
			
			boolean b = command.startSwipe((byte) swipeMode, transParam, passTime, timeout, ttype, amount, (byte) 0, null, (byte) workKeyIndex, 0XFFFFFFFF, (byte)99);
			if(b){
				// Result codes map to resEvent: 4 to 2, 3 to 3 and 5 to 1, each ending the call
				// after that single event, while 51 ends it with no callback. For 6 or 0 resEvent
				// is 0; any other code leaves it unset, which getInt also reads as 0, and both
				// cases go on to read the card data.
				int result = command.reportSwipeResult(timeout);
				if(result == 4){
					bundle.putInt("resEvent", 2);
					sendResult(MSG_SWIP_EDETECTED, bundle, handler);
					return;
				}else if(result == 3){
					bundle.putInt("resEvent", 3);
					sendResult(MSG_SWIP_EDETECTED, bundle, handler);
					return;
				}else if(result == 5){
					bundle.putInt("resEvent", 1);
					sendResult(MSG_SWIP_EDETECTED, bundle, handler);
					return;
				}else if(result == 51){
					return;
				}
				if(result == 6 || result == 0){
					bundle.putInt("resEvent", 0);
				}
				sendResult(MSG_SWIP_EDETECTED, bundle, handler);
				byte[] swipeData = command.getSwipeData();
				// The first 13 bytes must exist: 10 bytes of card number, 2 of expiry and the
				// length byte of track one; shorter data raises error 33 through sendError.
				checkTrackRange(swipeData, 0, 13);
				byte[] card = new byte[10];
				System.arraycopy(swipeData, 0, card, 0, 10);
				byte[] expTime = new byte[2];
				System.arraycopy(swipeData, 10, expTime, 0, 2);

				// 每段磁道数据前为一字节长度，0xFF 表示该磁道无数据
				int index = 12;
				// Lengths are read as signed bytes, so 0xFF arrives as -1 and marks an empty
				// track, while any value from 0x80 to 0xFE turns negative and is refused by
				// checkTrackRange. Example: a length byte of 0x05 at index 12 puts track one at
				// 13..17 and the next length byte at 18.
				int oneLen = swipeData[index++];
				byte[] one = null;
				if (oneLen != -1) {
					checkTrackRange(swipeData, index, oneLen);
					one = new byte[oneLen];
					System.arraycopy(swipeData, index, one, 0, oneLen);
					index += oneLen;
				}else{
					Log.d("", "oneLen ff");
				}
					
				// Each later length byte is checked before it is read, since the previous track
				// may end exactly at the end of the array.
				checkTrackRange(swipeData, index, 1);
				int twoLen = swipeData[index++];
				byte[] two = null;
				if (twoLen != -1) {
					checkTrackRange(swipeData, index, twoLen);
					two = new byte[twoLen];
					System.arraycopy(swipeData, index, two, 0, twoLen);
					index += twoLen;
				}else{
					Log.d("", "twoLen ff");
				}
					
				checkTrackRange(swipeData, index, 1);
				int threeLen = swipeData[index++];
				byte[] three = null;
				if (threeLen != -1) {
					checkTrackRange(swipeData, index, threeLen);
					three = new byte[threeLen];
					System.arraycopy(swipeData, index, three, 0, threeLen);
				}else{
					Log.d("", "threeLen ff");
				}
				
				Bundle bundle1 = new Bundle();
				// The card number is hex text with every 'F' character removed; expiry is its two
				// bytes as hex, e.g. 0x25 0x12 gives "2512".
				bundle1.putString("pan", HexUtil.toString(card).replace("F", ""));
				bundle1.putString("expire", HexUtil.toString(expTime));
				bundle1.putString("one", HexUtil.toString(one));
				bundle1.putString("two", two != null ? HexUtil.toString(two) : null);
				bundle1.putString("three", HexUtil.toString(three));

				sendResult(MSG_SWIPE_COMPLETED, bundle1, handler);
			}
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * Asks the device for PIN entry and reports the outcome. The fifth argument sent is 99 minus
	 * keyboard, e.g. keyboard 1 gives 98. As with startSwipe, a false start reports nothing.
	 */
	@Override
	public void startInputPIN(int workKeyIndex, int pinLimit, int keyboard, int timeout, final MPOSControllerCallback handler) {
		try {
			byte[] data = new byte[8];
			Arrays.fill(data, (byte) 0x00);
			
			Bundle bundle = new Bundle();
			byte[] pinBlock = new byte[8];
			boolean b = command.startInputPin(data, timeout, workKeyIndex, pinLimit, 99-keyboard, pinBlock);
			if(b){
				
				// Result codes 2 and 3 give one onPinEnterDetected with that value and stop; 51
				// stops silently; 1 goes straight to onPinInputSuc with length 0 and an all-0xFF
				// block; 0 or any other code reports event 0 and goes on to read the PIN data.
				int result = command.reportInputPinResult(timeout);
				if(result == 2){
					bundle.putInt("resEvent", 2);
					sendResult(MSG_PIN_EDETECTED, bundle, handler);
					return;
				}else if(result == 3){
					bundle.putInt("resEvent", 3);
					sendResult(MSG_PIN_EDETECTED, bundle, handler);
					return;
				}else if(result == 51){
					return;
				}else if(result == 1){
					// 未输入密码时返回全 0xFF 的密码块
					Bundle b2 = new Bundle();
					b2.putInt("pinLen", 0);
					b2.putByteArray("pinBlock", new byte[]{(byte)0XFF,(byte)0XFF,(byte)0XFF,(byte)0XFF,(byte)0XFF,(byte)0XFF,(byte)0XFF,(byte)0XFF});
					sendResult(MSG_PIN_COMPLETED, b2, handler);
					return;
				}else if(result == 0){
					bundle.putInt("resEvent", 0);
				}
				sendResult(MSG_PIN_EDETECTED, bundle, handler);
				// The PIN data is a one-byte length followed by an 8-byte block; fewer than 9
				// bytes make arraycopy throw, which sendError turns into error 33.
				byte[] data1 = command.getPinData();
				byte pinLen = data1[0];
				byte[] dataBlock = new byte[8];
				System.arraycopy(data1, 1, dataBlock, 0, 8);
				Bundle b1 = new Bundle();
				b1.putInt("pinLen", (int)pinLen);
				b1.putByteArray("pinBlock", dataBlock);
				
				sendResult(MSG_PIN_COMPLETED, b1, handler);
			}
			
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * Throws error 33 unless len bytes starting at offset lie inside data. Testing offset >
	 * data.length - len avoids the int overflow that offset + len could hit; e.g. length 20,
	 * offset 12 and len 9 give 12 > 11 and throw, while len 8 passes.
	 */
	private static void checkTrackRange(byte[] data, int offset, int len) throws MPOSException {
		if (data == null || offset < 0 || len < 0 || offset > data.length - len) {
			throw new MPOSException((byte) 33, "磁道数据长度错误");
		}
	}

	/**
	 * Maps the exception's exact class to a code: NullPointerException and
	 * ArrayIndexOutOfBoundsException become 33, MPOSException keeps its own code and message, and
	 * anything else, subclasses of these included, becomes 36. An MPOSException with a null
	 * message leaves the bundle empty, so onError receives 0 and null.
	 */
	private void sendError(Exception e, final MPOSControllerCallback handler) {
		Bundle bundle = new Bundle();
		if(e.getClass().equals(NullPointerException.class)){
			bundle.putInt("errCode", 33);
			bundle.putString("errMsg", "空指针异常");
		}else if(e.getClass().equals(ArrayIndexOutOfBoundsException.class)){
			bundle.putInt("errCode", 33);
			bundle.putString("errMsg", "数组越界异常");
		}else if(e.getClass().equals(MPOSException.class)){
			MPOSException m = (MPOSException) e;
			if(null != m && null != m.getMessage()){
				bundle.putInt("errCode", m.getErrCode());
				bundle.putString("errMsg", m.getMessage());
			}
		}else{
			bundle.putInt("errCode", 36);
			bundle.putString("errMsg", "其他执行异常");
		}
		
		sendResult(MSG_ERROR, bundle, handler);
	}

	/**
	 * The device's time bytes are decoded as GBK text before being handed to onGetTimeSuc.
	 */
	@Override
	public void getTime(final MPOSControllerCallback handler) {
		try {
			String time = StringUtil.byteTostrGBK(command.getTime());
			Bundle bundle = new Bundle();
			bundle.putString("time", time);
			sendResult(MSG_GETTIMESUC, bundle, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * Only null is checked; the bytes go to the device unchanged.
	 */
	@Override
	public void setTime(byte[] timestamp, final MPOSControllerCallback handler) {
		try {
			if(null == timestamp){
				throw new MPOSException((byte) 4, "非法参数：时间");
			}
			command.setTime(timestamp);
			sendResult(MSG_SETTIMESUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	@Override
	public void reset(final MPOSControllerCallback handler) {
		try {
			command.reset();
			sendResult(MSG_RESETSUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * optType and the data pass straight through; success is reported only if the command returns
	 * without throwing.
	 */
	@Override
	public void updateCA(int optType, byte[] ca, final MPOSControllerCallback handler) {
		try {
			command.updateCA(optType, ca);
			sendResult(MSG_UPCASUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	@Override
	public void updateAID(int optType, byte[] aid, final MPOSControllerCallback handler) {
		try {
			command.updateAID(optType, aid);
			sendResult(MSG_UPAIDSUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * Runs the first IC card step with the given TLV, passing 60 to reportPBOCResult. If either
	 * the start or the report returns false, no callback is sent.
	 */
	@Override
	public void startPBOC(byte[] gnacTlv, final MPOSControllerCallback handler) {
		try {
			if(null == gnacTlv){
				throw new MPOSException((byte) 4, "非法参数：tlv数据");
			}
			boolean b = command.startPBOC(gnacTlv);
			if (b) {
				if (command.reportPBOCResult(60)) {
					byte[] nacOut0 = command.getPBOCData();
					
					// A first byte of 0xFE marks fallback, and the result array, card number,
					// track and expiry then stay null; otherwise the first 9 bytes are skipped and
					// the rest is parsed as TLV.
					String s = StringUtil.byte2HexStr(ByteUtil.cut(nacOut0, 0, 1));
					boolean isFallback = s.equalsIgnoreCase("FE");
					
					String two = null;
					String expire = null;
					String pan = null;
					byte[] nacOutData = null;
					if (isFallback == false) {
						nacOutData = ByteUtil.cut(nacOut0, 9, nacOut0.length - 9);
						Map<String, String> map = TlvUtil.tlvToMap(nacOutData);
						pan = map.get("5F34");
						two = map.get("57");
						// In tag 57 the expiry is the four characters after the first 'D', e.g.
						// "...D2512..." gives "2512"; fewer than four characters after it make
						// substring throw, reported as error 36.
						if(two != null){
							int indexof = two.indexOf("D");
							if(indexof != -1){
								expire= two.substring(indexof+1, indexof+5);
							}
						}
					}
					
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", nacOutData);
					bundle.putString("pan", pan);
					bundle.putString("two", two);
					bundle.putString("expire", expire);
					bundle.putBoolean("isFallback", isFallback);
					sendResult(MSG_PBOC_RESULT, bundle, handler);
				}
			}
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * Only reorders the arguments for the overload that does the dispatch.
	 */
	private void sendResult(int msgType, Bundle bundle, final MPOSControllerCallback handler) {
		sendResult(msgType, handler, bundle);
	}

	/**
	 * Builds the TLV for the second IC card step. Tags from gnacTlv are kept except 9F36, and tag
	 * 8A is set to the hex of z39, replacing any 8A already there; with no gnacTlv only 8A is
	 * sent. The result bytes are passed on raw, and a false start or report sends nothing.
	 */
	@Override
	public void secondPBOC(byte[] z39, byte[] gnacTlv, final MPOSControllerCallback handler) {
		try {
			if(null == z39){
				throw new MPOSException((byte) 4, "非法参数：39域");
			}
			Map<String, String> map;
			if(null != gnacTlv){
				map = TlvUtil.tlvToMap(gnacTlv);
				map.remove("9F36");
				map.put("8A", StringUtil.byte2HexStr(z39));
			}else{
				map = new HashMap<String, String>();
				map.put("8A", StringUtil.byte2HexStr(z39));
			}
			
			gnacTlv = TlvUtil.mapToTlv(map);
			
			boolean b = command.secondPBOC(gnacTlv);
			if (b) {
				if (command.reportSecondPBOCResult(60)) {
					byte[] nacOut2 = command.getSecondPBOCData();
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", nacOut2);
					sendResult(MSG_SECOND_PBOC_RESULT, bundle, handler);
				}
				
			}
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	@Override
	public void endPBOC(int resFlag, final MPOSControllerCallback handler) {
		try {
			command.endPBOC(resFlag);
			sendResult(MSG_ENDPBOCSUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * Unlike the callback methods, this read and the next two return the GBK-decoded bytes
	 * directly and let exceptions reach the caller. Each passes a different first array to getData
	 * with the same second array.
	 */
	@Override
	public String getPsam() throws Exception,MPOSException {
		byte[] psamByte = command.getData(new byte[]{0,0},new byte[]{0,0X11});
		Log.d("CMPOSController", "读取PSAM成功");
		Log.d(getClass(), StringUtil.byte2HexStr(psamByte));
		return StringUtil.byteTostrGBK(psamByte);
	}
	
	@Override
	public String getMchntCD() throws Exception {
		return StringUtil.byteTostrGBK(command.getData(new byte[]{0,0X11}, new byte[]{0,0X11}));
	}
	
	@Override
	public String getTermID() throws Exception {
		return StringUtil.byteTostrGBK(command.getData(new byte[]{0,0X22}, new byte[]{0,0X11}));
	}
	
	/**
	 * Stores up to 32 GBK bytes prefixed by their count; e.g. "abc" is sent as 03 61 62 63 with a
	 * length field of 4. More than 32 bytes gives error 4.
	 */
	@Override
	public void setUserDefinedDataOne(final String data, final MPOSControllerCallback handler) {
		try {
			if(null == data){
				throw new MPOSException((byte) 4, "非法参数：数据一");
			}
			byte[] oneByte = null;
			try {
				oneByte = data.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
			}
			if(oneByte.length > 32){
				throw new MPOSException((byte) 4, "非法参数：数据一");
			}
			byte[] sendOneByte = new byte[oneByte.length + 1];
			sendOneByte[0] = (byte)oneByte.length;
			System.arraycopy(oneByte, 0, sendOneByte, 1, oneByte.length);
			command.setData(new byte[]{0,0X33}, new byte[]{0,(byte)(oneByte.length + 1)}, sendOneByte);
			Log.d("1111");
			sendResult(MSG_SETDATAONESUC, null, handler);
			Log.d("1112");
		} catch (Exception e) {
			sendError(e, handler);
		}
	}
	
	@Override
	public void getUserDefinedDataOne(final MPOSControllerCallback handler) {
		try {
			// Byte 2 of the reply is read as the stored length; a value outside 0..32 makes the
			// method report a fixed default text rather than an error.
			byte[] temp = command.getData(new byte[]{0,0X33}, new byte[]{0,0X21});
			int len = temp[2];
			if(len > 32 || len<0){
				Bundle bundle2 = new Bundle();
				bundle2.putString("data", "000001000001");
				sendResult(MSG_GETDATAONESUC, bundle2, handler);
			}else{
				// The text comes from CorresponseUtil.cBuffer starting at index 3, not from temp,
				// so it depends on that buffer still holding this reply.
				String str = StringUtil.byteTostrGBK(ByteUtil.cut(CorresponseUtil.cBuffer, 3, len));
				Bundle bundle = new Bundle();
				bundle.putString("data", str);
				sendResult(MSG_GETDATAONESUC, bundle, handler);
			}
		} catch (Exception e) {
			sendError(e, handler);
		}
	}
	

	/**
	 * Same layout as data one, written to a different area; here an encoding failure becomes error
	 * 4.
	 */
	@Override
	public void setUserDefinedDataTwo(String data, final MPOSControllerCallback handler) {
		try {
			if(null == data){
				throw new MPOSException((byte) 4, "非法参数：数据二");
			}
			byte[] twoByte = null;
			try {
				twoByte = data.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				throw new MPOSException((byte) 4, "数据格式转换出错");
			}
			
			if(twoByte.length > 32){
				throw new MPOSException((byte) 4, "非法参数：数据二");
			}
			byte[] sendTwoByte = new byte[twoByte.length + 1];
			sendTwoByte[0] = (byte)twoByte.length;
			System.arraycopy(twoByte, 0, sendTwoByte, 1, twoByte.length);
			command.setData(new byte[]{0,0X54}, new byte[]{0,(byte)(twoByte.length + 1)}, sendTwoByte);
			sendResult(MSG_SETDATATWOSUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}
	
	@Override
	public void getUserDefinedDataTwo(final MPOSControllerCallback handler) {
		try {
			byte[] res = command.getData(new byte[]{0,0X54}, new byte[]{0,0X21});
			// Unlike data one, an out-of-range length is reported through onError with code 4.
			int len = res[2];
			if(len > 32 || len<0){
				throw new MPOSException((byte) 4, "未设置数据");
			}else{
				String str = StringUtil.byteTostrGBK(ByteUtil.cut(CorresponseUtil.cBuffer, 3, len));
				Bundle bundle = new Bundle();
				bundle.putString("data", str);
				sendResult(MSG_GETDATATWOSUC, bundle, handler);
			}
		} catch (Exception e) {
			sendError(e, handler);
		}
	}
	
	/**
	 * Each of the three keys is normalised the same way before one command carries them all. A
	 * 20-byte value is a 16-byte key plus a 4-byte check value; a 12-byte value is an 8-byte key
	 * plus check value, and the key is doubled, so the length sent is (12 - 4) * 2 = 16. A 16-byte
	 * key goes with a zero check value, a null or empty one with length 0, and any other length
	 * gives error 4.
	 */
	@Override
	public void disperseWKey(int timeout, byte[] ddk, byte[] mdk, byte[] pdk, final MPOSControllerCallback handler) {
		try {
			int ddkLen = ddk == null ? 0 : ddk.length;
			int mdkLen = mdk == null ? 0 : mdk.length;
			int pdkLen = pdk == null ? 0 : pdk.length;

			byte[] ddkCV = new byte[4];
			byte[] mdkCV = new byte[4];
			byte[] pdkCV = new byte[4];

			// This value, 99 minus timeout, is sent once per key beside the original timeout; e.g.
			// timeout 5 gives 94.
			int newTimeout = 99-timeout;
			if (ddkLen == 20) {
				ddkLen -= 4;
				ddkCV = ByteUtil.cut(ddk, 16, 4);
				ddk = ByteUtil.cut(ddk, 0, 16);
			} else if (ddkLen == 12) {
				ddkLen -= 4;
				ddkLen *= 2;
				ddkCV = ByteUtil.cut(ddk, 8, 4);
				byte[] ddkTemp = ByteUtil.cut(ddk, 0, 8);
				ddk = ByteUtil.append(ddkTemp, ddkTemp);
			} else if (ddkLen != 16 && ddkLen != 0) {
				throw new MPOSException((byte) 4, "非法参数");
			}
			if (mdkLen == 20) {
				mdkLen -= 4;
				mdkCV = ByteUtil.cut(mdk, 16, 4);
				mdk = ByteUtil.cut(mdk, 0, 16);
			} else if (mdkLen == 12) {
				mdkLen -= 4;
				mdkLen *= 2;
				mdkCV = ByteUtil.cut(mdk, 8, 4);
				byte[] mdkTemp = ByteUtil.cut(mdk, 0, 8);
				mdk = ByteUtil.append(mdkTemp, mdkTemp);
			} else if (mdkLen != 16 && mdkLen != 0) {
				throw new MPOSException((byte) 4, "非法参数");
			}
			if (pdkLen == 20) {
				pdkLen -= 4;
				pdkCV = ByteUtil.cut(pdk, 16, 4);
				pdk = ByteUtil.cut(pdk, 0, 16);
			} else if (pdkLen == 12) {
				pdkLen -= 4;
				pdkLen *= 2;
				pdkCV = ByteUtil.cut(pdk, 8, 4);
				byte[] pdkTemp = ByteUtil.cut(pdk, 0, 8);
				pdk = ByteUtil.append(pdkTemp, pdkTemp);
			} else if (pdkLen != 16 && pdkLen != 0) {
				throw new MPOSException((byte) 4, "非法参数");
			}
			
			command.disperseTDKey((byte)(0X80), timeout, newTimeout, ddkLen, ddk, ddkCV, newTimeout, mdkLen, mdk, mdkCV, newTimeout, pdkLen, pdk, pdkCV);
			sendResult(MSG_DISPERSEWKSUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * The value passed on as newTimeOut is 99 minus keyIndex, e.g. keyIndex 2 gives 97. Null data
	 * gives error 4; the result bytes go to onCalMACSuc.
	 */
	@Override
	public void calMac(int keyIndex, byte[] data, final MPOSControllerCallback handler) {
		int newTimeOut = 99 - keyIndex;	
			try {
				if(null == data){
					throw new MPOSException((byte) 4, "非法参数：计算数据");
				}
				byte[] result = command.calMac(3, newTimeOut, data);
				Bundle bundle = new Bundle();
				bundle.putByteArray("result", result);
				sendResult(MSG_CALMACSUC, bundle, handler);
			} catch (Exception e) {
				sendError(e, handler);
			}
	}

	/**
	 * All three strings must be non-null, else error 4; they are sent as GBK together with their
	 * indexes and time.
	 */
	@Override
	public void terminalShow(int index1, String str1, int index2, String str2, int index3, String str3,
			int time, final MPOSControllerCallback handler) {
		try {
			if(null == str1){
				throw new MPOSException((byte) 4, "非法参数：二");
			}
			if(null == str2){
				throw new MPOSException((byte) 4, "非法参数：三");
			}
			if(null == str3){
				throw new MPOSException((byte) 4, "非法参数：四");
			}
			byte[] data = null;
			byte[] data2 = null;
			byte[] data3 = null;
			
			try {
				data = str1.getBytes("GBK");
				data2 = str2.getBytes("GBK");
				data3 = str3.getBytes("GBK");
				command.displayOnTerminal(index1, data, index2, data2, index3, data3, time);
			} catch (UnsupportedEncodingException e) {
				
			}
			
			sendResult(MSG_TERMINALSHOWSUC, null, handler);
		} catch (Exception e) {
			sendError(e, handler);
		}
	}

	/**
	 * Runs synchronously on the calling thread. The firmware is read fully into memory, then the
	 * loop steps through start (0x01), data chunks (0x02) and finish (0x03) until step passes 2 or
	 * a failure sets isExist. If an exception is thrown inside the loop, isDownload is cleared.
	 */
	@Override
	public void updateApp(final InputStream inputStream, final MPOSControllerCallback handler) {
				if (isDownload == false) {
				try {
					if (inputStream == null) {
						throw new MPOSException((byte) 4, "非法参数");
					}
					//私有方法
					byte[] file = getUpdateData(inputStream);
					// Progress state is reset only after the whole file is read; a read failure
					// reaches sendError as a RuntimeException, error 36.
					isExist = false;
					step = 0;
					lastPro = 0;
					expectedOffset = 0;
					isDownload = true;
					// Each pass performs one device exchange for the current step.
					do {
						loadData(file, handler);
					} while (step <= 2 && isExist == false);
					isDownload = false;

				} catch (Exception e) {
					isDownload = false;
					e.printStackTrace();
					sendError(e, handler);
				}
			}
	}
	
	/**
	 * Sends the command for the current step: 0x01 with four zero bytes to start, a data chunk in
	 * step 1 and 0x03 to finish, while any other step sends nothing. A null reply, the default
	 * case included, reports failure and sets isExist to end the loop.
	 */
	private void loadData(byte[] file, final MPOSControllerCallback handler) throws Exception {
		byte[] r = null;
		switch (step) {
		case 0:
			r = update_app((byte) 0x01, new byte[] { 0, 0, 0, 0 }, null);
			break;
		case 1:
			r = downloadData(file, handler);
			break;
		case 2:
			r = update_app((byte) 0x03, new byte[] { 0, 0, 0, 0 }, null);
			break;
		default:
			break;
		}
		if (r == null) {
			int per = expectedOffset / file.length;
			Bundle b = new Bundle();
			b.putBoolean("suc", false);
			b.putInt("pro", per);
			sendResult(MSG_UPDATERESULT, b, handler);
			isExist = true;
			return;
		}
		dealResult(file, r, handler);
	}

	/**
	 * Sends the loadLen bytes at expectedOffset, or the tail when fewer remain, together with the
	 * offset as four bytes. E.g. a 2500-byte file at offset 2000: 2000 + 1000 > 2500, so leftLen =
	 * 2500 % 1000 = 500 and bytes 2000..2499 go out.
	 */
	private byte[] downloadData(byte[] file, final MPOSControllerCallback handler) throws Exception  {
		byte[] data = null;
		if (expectedOffset + loadLen > file.length) {
			int leftLen = file.length % loadLen;
			data = new byte[leftLen];
			System.arraycopy(file, expectedOffset, data, 0, leftLen);
		} else {
			data = new byte[loadLen];
			System.arraycopy(file, expectedOffset, data, 0, loadLen);
		}
		return update_app((byte) 0x02, StringUtil.intToByteArray(expectedOffset), data);
	}

	/**
	 * Acts on one update reply. Any status other than "00" reports failure and stops the loop.
	 * With "00", a sequence byte other than step + 1 reports failure but leaves step and isExist
	 * alone, so the loop repeats the same step.
	 */
	private void dealResult(byte[] file, byte[] r, final MPOSControllerCallback handler) {
		///升级应答：当前升级过程序号(1字节) + 状态码(2字节) + ... + 已升级成功字节数(末4字节)
		byte seq = r[0];
		//状态码
		byte[] temp = { r[1], r[2] };
		String state = new String(temp);
		if ("00".equals(state)) {
			if (seq != step + 1) {
				int per = expectedOffset / file.length;
				Bundle b = new Bundle();
				b.putBoolean("suc", false);
				b.putInt("pro", per);
				sendResult(MSG_UPDATERESULT, b, handler);
				return;
			}
			//下一次写数据的偏移地址
			byte[] remote = new byte[4];
			// The device's last four bytes set the next chunk's offset, so the following send
			// starts wherever the device says it stopped.
			System.arraycopy(r, r.length - 4, remote, 0, 4);
			expectedOffset = StringUtil.byteArrayToInt(remote);
			
			// In step 1 the phase ends only when the device's offset equals the file length;
			// otherwise progress is offset * 100 / length, e.g. 1000 of 2500 gives 40, reported
			// only when above the last value. Steps 0 and 2 advance on any accepted reply, and
			// leaving step 2 makes step 3, which ends the loop.
			if (step == 1) {
				if (expectedOffset == file.length) {
					step++;
				} else {
					int per = expectedOffset * 100 / file.length;
							
					if (per > lastPro) {
						Bundle b = new Bundle();
						b.putBoolean("suc", true);
						b.putInt("pro", per);
						sendResult(MSG_UPDATERESULT, b, handler);
						lastPro = per;
					}
				}
			} else {
				step++;
			}
			// Reached only when the data phase completes, so 100 is reported before the finish
			// command is sent.
			if (step == 2) {
				Bundle b = new Bundle();
				b.putBoolean("suc", true);
				b.putInt("pro", 100);
				sendResult(MSG_UPDATERESULT, b, handler);
			}
		} else {
			int per = expectedOffset / file.length;
			Bundle b = new Bundle();
			b.putBoolean("suc", false);
			b.putInt("pro", per);
			sendResult(MSG_UPDATERESULT, b, handler);
			isExist = true;
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte blocks and closes it, returning the whole content
	 * as one array.
	 */
	private byte[] getUpdateData(InputStream inputStream) {
		byte[] file = null;
		try {
			byte[] buffer = null;
			int length = 0;
			int offset = 0;
			// available() only sizes the initial buffer, which grows as the stream is read. An
			// IOException is printed and rethrown unchecked, so no partial data is returned.
			ByteArrayOutputStream out = new ByteArrayOutputStream(inputStream.available());
			while (length != -1) {
				buffer = new byte[1024];
				length = inputStream.read(buffer, 0, 1024);
				if (length > 0) {
					out.write(buffer, 0, length);
					offset += length;
				}
			}
			inputStream.close();
			file = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return file;
	}

	/**
	 * Forwards to Command and returns its reply as given.
	 */
	public byte[] update_app(byte txType, byte[] data1, byte[] data2) throws Exception {
		return command.update_app(txType, data1, data2);
	};

	/**
	 * The only method that runs its work on a new thread, so onCheckKeySuc or onError arrives off
	 * the caller's thread. A first reply byte of 1 means the key exists; bytes 1 to 4 are passed
	 * on as the check value.
	 */
	@Override
	public void checkKey(final int index, final MPOSControllerCallback handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] res = command.getCheckVal(index, 0X82);
					boolean exist = false;
					if(res[0] == 0x01){
						exist = true;
					}
					Bundle bundle = new Bundle();
					bundle.putBoolean("exist", exist);
					
					bundle.putByteArray("cv", ByteUtil.cut(res, 1, 4));
					sendResult(MSG_CHECKKEYSUC, bundle, handler);
				} catch (Exception e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	/**
	 * Dispatches on message type to the matching callback method, reading the bundle keys the
	 * sender filled. Types that carry no data never touch the bundle, which is why their senders
	 * may pass null; an unknown type is ignored.
	 */
	private void sendResult(int msgType, final MPOSControllerCallback handler, Bundle bundle) {
		switch (msgType) {
		case MSG_ERROR:
			handler.onError(bundle.getInt("errCode"), bundle.getString("errMsg"));
			break;
		case MSG_SWIP_EDETECTED:
			handler.onCardSwipeDetected(bundle.getInt("resEvent"));
			break;
		case MSG_SWIPE_COMPLETED:
			handler.onCardSwipeSuc(bundle.getString("pan"), bundle.getString("expire"), bundle.getString("one"), bundle.getString("two"), bundle.getString("three"));
			break;
		case MSG_PIN_EDETECTED:
			handler.onPinEnterDetected(bundle.getInt("resEvent"));
			break;
		case MSG_PIN_COMPLETED:
			handler.onPinInputSuc(bundle.getInt("pinLen"), bundle.getByteArray("pinBlock"));
			break;
		case MSG_PBOC_RESULT:
			handler.onStartPbocSuc(bundle.getByteArray("result"), bundle.getString("pan"), bundle.getString("two"), bundle.getString("expire"), bundle.getBoolean("isFallback"));
			break;
		case MSG_SECOND_PBOC_RESULT:
			handler.onSecondPbocSuc(bundle.getByteArray("result"));
			break;
		case MSG_GET_MPOSVERSIONSUC:
			handler.onGetMPOSVersionSuc((MPOSVersion) bundle.getSerializable("version"));
			break;
		case MSG_DISPERSETMKSUC:
			handler.onDisperseTMKSuc();
			break;
		case MSG_DISPERSEWKSUC:
			handler.onDisperseWKSuc();
			break;
		case MSG_CALMACSUC:
			handler.onCalMACSuc(bundle.getByteArray("result"));
			break;
		case MSG_GETTIMESUC:
			handler.onGetTimeSuc(bundle.getString("time"));
			break;
		case MSG_SETTIMESUC:
			handler.onSetTimeSuc();
			break;
		case MSG_RESETSUC:
			handler.onResetSuc();
			break;
		case MSG_UPCASUC:
			handler.onUpCASuc();
			break;
		case MSG_UPAIDSUC:
			handler.onUpAIDSuc();
			break;
		case MSG_ENDPBOCSUC:
			handler.onEndPBOCSuc();
			break;
		case MSG_SETDATAONESUC:
			Log.d("1113");
			handler.onSetDataOneSuc();
			break;
		case MSG_GETDATAONESUC:
			handler.onGetDataOneSuc(bundle.getString("data"));
			break;
		case MSG_SETDATATWOSUC:
			handler.onSetDataTwoSuc();
			break;
		case MSG_GETDATATWOSUC:
			handler.onGetDataTwoSuc(bundle.getString("data"));
			break;
		case MSG_UPDATERESULT:
			handler.onUpdateResult(bundle.getInt("pro"), bundle.getBoolean("suc"));
			break;
		// The check result is repackaged into a map with the keys "exist" and "cv".
		case MSG_CHECKKEYSUC:
			Map<String, Object> cv = new HashMap<String, Object>();
			cv.put("exist", bundle.getBoolean("exist"));
			cv.put("cv", bundle.getByteArray("cv"));
			handler.onCheckKeySuc(cv);
			break;
		case MSG_TERMINALSHOWSUC:
			handler.onTerminalShowSuc();
			break;

		default:
			break;
		}
	}

	/**
	 * The Bluetooth methods forward to the BluetoothController fetched in getInstance; discovery
	 * also passes the stored Context.
	 */
	@Override
	public void discovery(int timeout, BluetoothController.BluetoothSearchListener bluetoothSearchListener) {
		bController.discovery(mContext, timeout, bluetoothSearchListener);
	}

	@Override
	public void connect(String macAddress, BluetoothController.BluetoothStateListener bluetoothStateListener) {
		bController.connect(macAddress, bluetoothStateListener);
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
	public byte[] query_e_cash(byte b) throws Exception {
		return null;

	}
}
