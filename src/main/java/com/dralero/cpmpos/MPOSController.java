/*
 * Implements the device API on top of a Command object. Most methods simply forward to it. The
 * swipe, PIN and PBOC methods send a command, poll for a reply code, cut the returned bytes into
 * fields and hand the results to the MPOSStateChangedListener. Firmware update runs on a
 * background thread as a three-step loop (start, chunked download, finish). That loop is driven by
 * the shared fields step, expectedOffset, lastPro, isExist and isDownload, which loadData and
 * dealResult read and advance on each pass.
 */
package com.dralero.cpmpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dralero.command.Command;
import com.dralero.command.CorresponseUtil;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * MPOS主要API实现类.
 * 
 */
public class MPOSController implements MPOSControllerInf {

	private static String TAG = "MPOSController";

	private CMPOSControllerState m_cswiperControllerState; // 设备当前状态
	private MPOSStateChangedListener listener; // 与上层交互的监听器
	private Command command; // 指令处理器
	/**
	 * Bytes sent per download frame; the final frame carries only the remainder of the file.
	 */
	private int loadLen = 1000; // 一帧配置包数据长度
	/**
	 * Last progress reported, in units of 5 percent, so each 5 percent step is reported once.
	 */
	private int lastPro = 0;
	/**
	 * File offset the device asked for next, taken from the last four bytes of each update reply.
	 */
	private int expectedOffset;
	/**
	 * Set when an update step fails; it stops the download loop in updateApp.
	 */
	private boolean isExist = false;
	/**
	 * Guards updateApp so that a second call made while an update runs returns at once.
	 */
	private boolean isDownload = false;
	/**
	 * Update phase: 0 start, 1 send data, 2 finish; it becomes 3 after finish succeeds, which ends
	 * the loop.
	 */
	private int step;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param listener
	 *            与用户交互接口
	 */
	public MPOSController(Context context, MPOSStateChangedListener listener) {
		this.listener = listener;
		command = new Command();
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param listener
	 *            与用户交互接口
	 * @param socket
	 *            socket对象
	 * @param bluetoothStateListener
	 *            socket状态监听器
	 */
	public MPOSController(Context context, MPOSStateChangedListener listener,
			BluetoothSocket socket,
			BluetoothController.BluetoothStateListener bluetoothStateListener) {
		this.listener = listener;
		// The socket and state listener are stored on the shared BluetoothIO singleton, so they
		// affect every user of that instance.
		BluetoothIO.getInstance().setSocket(socket);
		BluetoothIO.getInstance().setListener(bluetoothStateListener);
		command = new Command();
	}

	@Override
	public CMPOSControllerState getCMPOSState() {
		return m_cswiperControllerState;

	}

	@Override
	public MPOSVersion getMPOSVerion() throws Exception {
		return command.getMPOSVerion();
	}

	@Override
	public boolean disperseTMK(byte kek_flag, int mKeyIndex, byte[] encryptKey)
			throws Exception {
		return command.disperseTMK(kek_flag, mKeyIndex, encryptKey);
	}

	@Override
	public void startSwipeDUKPT(byte cardMode, byte[] reval0, int reval1,
			int timeout, byte[] block0, byte[] block1, byte[] block2,
			int initKeyIndex, byte[] factor, int reval2) throws Exception {
		boolean isSuccess;
		isSuccess = command.startSwipeDUKPT(cardMode, reval0, reval1, timeout,
				block0, block1, block2, initKeyIndex, factor, reval2);
		// If the command is not accepted, nothing is reported to the listener.
		if (isSuccess) {
			// 0x04, 0x03 and 0x05 end with one listener call each, and 0x33 ends silently. Any
			// other code falls through to reading the swipe data, but only 0x00 and 0x06 first
			// report success.
			int replyCode = command.reportSwipeResult(timeout);
			if (replyCode == 0X04) {
				listener.onCardSwipeDetected(2);
				return;
			} else if (replyCode == 0X03) {
				listener.onTimeout(1);
				return;
			} else if (replyCode == 0X05) {
				listener.onCardSwipeDetected(1);
				return;
			} else if (replyCode == 0X33) {
				return;
			} else if (replyCode == 0X00 || replyCode == 0X06) {
				listener.onCardSwipeDetected(0);
			}
			// The reply holds the track block followed by an 8-byte KSN; for 40 bytes, the track
			// is bytes 0-31 and the KSN is bytes 32-39.
			byte[] alldata = command.getSwipeDUKPTData();
			checkRange(alldata, 0, 8);
			byte[] track = new byte[alldata.length - 8];
			System.arraycopy(alldata, 0, track, 0, track.length);

			byte[] ksn = new byte[8];
			System.arraycopy(alldata, track.length, ksn, 0, ksn.length);

			Log.d(TAG, "刷卡结果：" + HexUtil.toString(track));
			// 数据格式：[磁道长|磁道内容]+[卡号长|卡号][服务码]+[有效期]+[pin 长度]+[pin]+[伪卡号长度]+[伪卡号]

			checkRange(track, 0, 17);
			// Bytes 0-7 and 8-15 are two card fields, and byte 16 gives the length of a variable
			// section. With a length of 5, expiry is bytes 22-31, service code 32-33 and the PIN
			// length byte is 34.
			byte track1Length = track[16];

			// 磁道1卡号
			byte[] t1card = new byte[8];
			System.arraycopy(track, 0, t1card, 0, t1card.length);

			// 磁道2卡号
			byte[] t2card = new byte[8];
			System.arraycopy(track, t1card.length, t2card, 0, t2card.length);

			// 有效期
			byte[] effectData = new byte[10];
			checkRange(track, track1Length + 17, effectData.length);
			System.arraycopy(track, track1Length + 17, effectData, 0,
					effectData.length);

			// 服务码
			byte[] serverCode = new byte[2];
			checkRange(track, track1Length + 27, serverCode.length);
			System.arraycopy(track, track1Length + 27, serverCode, 0,
					serverCode.length);

			// 密码长度
			checkRange(track, track1Length + 29, 1);
			byte pinLen = track[track1Length + 29];

			// 密码
			byte[] pinCipher;
			byte cipherLen;
			// A PIN length of 0xFF means no PIN bytes follow, so the cipher length comes right
			// after it and pinLen is zeroed. This makes the shared offset below start just past
			// that byte.
			if (pinLen == (byte) 0XFF) {
				checkRange(track, track1Length + 30, 1);
				cipherLen = track[track1Length + 30];
				pinLen = 0;
			} else {
				checkRange(track, track1Length + pinLen + 30, 1);
				cipherLen = track[track1Length + pinLen + 30];
			}

			// Length bytes are signed Java bytes, so a length byte of 0x80 or more is negative;
			// checkRange then rejects a negative offset or cipher length.
			checkRange(track, track1Length + pinLen + 31, cipherLen);
			pinCipher = new byte[cipherLen];
			System.arraycopy(track, track1Length + pinLen + 31,
					pinCipher, 0, pinCipher.length);


			listener.onSwipeCompletedWithAll(
					HexUtil.toString(t1card), 
					HexUtil.toString(t2card), 
					HexUtil.toString(effectData).replace("F", ""),
					HexUtil.toString(serverCode),
					pinCipher,
					CorresponseUtil.cBuffer,
					ksn);
		}

	}

	@Override
	public void startInputPIN_DUKPT(byte[] cardNO, int reval, int waitTime,
			int keyIndex) throws Exception {
		boolean isSuccess;
		isSuccess = command.startInputPIN_DUKPT(cardNO, reval, waitTime,
				keyIndex);
		if (isSuccess) {
			// 0x02 and 0x03 end with one listener call, and 0x33 ends silently. Other codes go on
			// to fetch the PIN data, but only 0x00 and 0x01 first report success.
			int replyCode = command.reportInputPinResult(reval);
			if (replyCode == 0X02) {
				listener.onPinEnterDetected(2);
				return;
			} else if (replyCode == 0X03) {
				listener.onTimeout(2);
				return;
			} else if (replyCode == 0X33) {
				return;
			} else if (replyCode == 0X00 || replyCode == 0X01) {
				listener.onPinEnterDetected(0);
			}
			listener.onInputPinCompleted(command.getPinDUKPTData());
		}
	}

	@Override
	public byte[] getTime() throws Exception {
		return command.getTime();
	}

	@Override
	public boolean setTime(byte[] data) throws Exception {
		// The time must be exactly 14 bytes; anything else raises MPOSException with code 4.
		if (data.length != 14) {
			throw new MPOSException((byte) 4, "非法数据");
		}
		return command.setTime(data);
	}

	@Override
	public boolean reset() throws Exception {
		return command.reset();
	}

	@Override
	public boolean updateCA(int datType, byte[] ctlData)
			throws Exception, MPOSException {
		return command.updateCA(datType, ctlData);
	}

	@Override
	public boolean updateAID(int datType, byte[] ctlData)
			throws Exception, MPOSException {
		return command.updateAID(datType, ctlData);
	}

	@Override
	public void startPBOC(byte[] defaultCardList, byte[] defaultAmount)
			throws Exception, MPOSException {
		// At least one argument is needed. When the card list is absent, a default TLV list is
		// built from the 6-byte amount.
		if (defaultCardList == null && defaultAmount == null) {
			throw new MPOSException((byte) 4, "非法参数");
		}

		// 授权金额默认参数
		if (defaultCardList == null) {
			if (defaultAmount.length != 6) {
				throw new MPOSException((byte) 4, "非法参数");
			}
			byte[] e9f02006 = new byte[9];
			e9f02006[0] = (byte) 0X9F;
			e9f02006[1] = (byte) 0X02;
			e9f02006[2] = (byte) 0X06;
			System.arraycopy(defaultAmount, 0, e9f02006, 3, defaultAmount.length);

			byte[] e9f03006 = new byte[9];
			e9f03006[0] = (byte) 0X9F;
			e9f03006[1] = (byte) 0X03;
			e9f03006[2] = (byte) 0X06;

			byte[] e99C0102 = { (byte) 0X9C, 0X01, 0X02 };
			byte[] dfs7c0101 = { (byte) 0XDF, 0X7C, 0X01, 0X01 };
			byte[] dfs71 = { (byte) 0XDF, 0X71, 0X01, 0X06 };
			byte[] dfs72 = { (byte) 0XDF, 0X72, 0X01, 0X00 };
			byte[] dfs73 = { (byte) 0XDF, 0X73, 0X01, 0X00 };

			// 9 + 9 + 3 + 4 + 4 + 4 + 4 = 37 bytes: the amount tag with the caller's value, a
			// second 6-byte tag left as zeros, then five fixed tags.
			defaultCardList = new byte[37];
			System.arraycopy(e9f02006, 0, defaultCardList, 0, e9f02006.length);
			System.arraycopy(e9f03006, 0, defaultCardList, e9f02006.length, e9f03006.length);
			System.arraycopy(e99C0102, 0, defaultCardList, e9f02006.length * 2, e99C0102.length);
			System.arraycopy(dfs7c0101, 0, defaultCardList, e9f02006.length * 2 + e99C0102.length, dfs7c0101.length);
			System.arraycopy(dfs71, 0, defaultCardList, e9f02006.length * 2 + e99C0102.length + dfs7c0101.length, dfs71.length);
			System.arraycopy(dfs72, 0, defaultCardList, e9f02006.length * 2 + e99C0102.length + dfs7c0101.length + dfs71.length, dfs72.length);
			System.arraycopy(dfs73, 0, defaultCardList, e9f02006.length * 2 + e99C0102.length + dfs7c0101.length + dfs71.length + dfs72.length, dfs73.length);
		}

		byte[] defaultAdd = new byte[defaultCardList.length + 2];
		System.arraycopy(tlv2ByteLen(defaultCardList), 0, defaultAdd, 0, 2);
		System.arraycopy(defaultCardList, 0, defaultAdd, 2, defaultCardList.length);

		boolean isSuccess = command.startPBOC(defaultCardList);
        if (!isSuccess) return;
        // If the flow result cannot be read, the listener gets PBOC status 7.
        isSuccess = command.reportPBOCResult(60);
		if (isSuccess) {
			Log.d("CMPOSController", "读取标准流程结果成功：" + HexUtil.toString(CorresponseUtil.cBuffer));
			byte[] alldata = command.getPBOCData();

			// 二磁
			checkRange(alldata, 0, 1);
			// The first byte is turned into a two-digit hex string. "FE" is reported as swipe code
			// 3. Otherwise bytes 1-8 become reval and the rest is the result; for 20 bytes that
			// leaves 11.
			String maglen = StringUtil.byte2HexStr(new byte[] { alldata[0] });
			if (maglen.equalsIgnoreCase("FE")) {
				listener.onCardSwipeDetected(3);
            } else {
				checkRange(alldata, 0, 9);
				byte[] reval = new byte[8];
				System.arraycopy(alldata, 1, reval, 0, reval.length);
				byte[] result = new byte[alldata.length - 9];
				System.arraycopy(alldata, 9, result, 0, result.length);
				Log.d("CMPOSController", "读取标准流程结果成功：" + HexUtil.toString(result));
				listener.onStartPbocReslut(result, maglen, reval);
			}
        } else {
            listener.onPbocDetected(7);
        }
	}

	@Override
	public void secondPBOC(byte[] tlvData) throws Exception, MPOSException {

		byte[] defaultAdd = new byte[tlvData.length + 2];
		System.arraycopy(tlv2ByteLen(tlvData), 0, defaultAdd, 0, 2);
		System.arraycopy(tlvData, 0, defaultAdd, 2, tlvData.length);

		boolean isSuccess = command.secondPBOC(tlvData);
        if (!isSuccess) return;
        // Same shape as the first round: a failed result read reports PBOC status 7, and success
        // passes the second-round data on.
        isSuccess = command.reportSecondPBOCResult(60);
		if (isSuccess) {
			listener.onSecondPbocReslut(command.getSecondPBOCData());
		} else {
			listener.onPbocDetected(7);
		}
	}

	@Override
	public boolean endPBOC(int res) throws Exception, MPOSException {
		return command.endPBOC(res);
	}

	/**
	 * Passes only when the range [offset, offset+length) lies inside data. Comparing against
	 * data.length - length keeps offset + length from overflowing. For 10 bytes, offset 8 with
	 * length 2 passes and length 3 fails.
	 */
	private static void checkRange(byte[] data, int offset, int length)
			throws MPOSException {
		if (data == null || offset < 0 || length < 0
				|| offset > data.length - length) {
			throw new MPOSException((byte) 4, "非法数据");
		}
	}

	/* 生成两字节的长度字节 **/
	private byte[] tlv2ByteLen(byte[] alldata) {

		// The decimal length is left-padded to four digits and BCD-encoded, so 37 becomes "0037"
		// and then two bytes. A length above 9999 gives more than four digits.
		StringBuffer sbuffer = new StringBuffer();
		sbuffer.append(addZeroForNum(String.valueOf(alldata.length), 4));

		return HexUtil.toBCD(sbuffer.toString());
	}

	// 不够位数前面补0
	private String addZeroForNum(String str, int strLength) {
		int strLen = str.length();
		StringBuffer sb = null;
		// Adds one leading zero per pass; a string already long enough is returned unchanged.
		while (strLen < strLength) {
			sb = new StringBuffer();
			sb.append("0").append(str);// 左补0
			str = sb.toString();
			strLen = str.length();
		}
		return str;
	}

	@Override
	public byte[] query_e_cash(byte func_sel) throws Exception {
		return null;
	}

	@Override
	public byte[] read_data() throws Exception {
		return null;
	}

	@Override
	public boolean setting_data(byte[] data, byte[] configInfo)
			throws Exception {
		return false;
	}

	@Override
	public boolean cache_data(byte func_sel, byte[] data) throws Exception {
		return false;
	}

	@Override
	public boolean clean_cache() throws Exception {
		return false;
	}

	@Override
	public byte[] update_app(byte func_sel, byte[] offset, byte[] data)
			throws Exception {
		return command.update_app(func_sel, offset, data);

	}

	@Override
	public boolean disperseTDKey(byte kek_flag, int tdKeyLocalIndex,
			int keyLeft, int keyRight, byte[] mkSwIndex, byte[] mkSwIndexCheck,
			int dtkMasterIndex, int mkSwIndex2, byte[] initkey,
			byte[] initKeyCheck, int tdkKeyLen, int keyAlgFlag,
			byte[] authCode, byte[] disperEndFlag) throws Exception {
		return command.disperseTDKey(kek_flag, tdKeyLocalIndex, keyLeft,
				keyRight, mkSwIndex, mkSwIndexCheck, dtkMasterIndex,
				mkSwIndex2, initkey, initKeyCheck, tdkKeyLen, keyAlgFlag,
				authCode, disperEndFlag);
	}

	public synchronized void updateApp(final File updateFile) throws Exception {
		// A missing file fails right away, before any thread starts or state changes.
		if(!updateFile.exists()){
			throw new FileNotFoundException();
		}
		if(isDownload){
			return;
		}
		isDownload = true;
		new Thread(){
			public void run() {
				// The whole file is loaded first; a read error reports failure with progress 0.
				byte[] app = getUpdateData(updateFile);
				if (app == null) {
					isDownload = false;
					listener.onUpdateResult(0, false);
					return;
				}

				// Update state is reset for each run, so a new update starts again at offset 0 in
				// phase 0.
				isExist = false;
				step = 0;
				lastPro = 0;
				expectedOffset = 0;
				isDownload = true;
				try {
					// Each pass sends one request for the current step. Step 1 repeats until the
					// device reports an offset equal to the file length.
					do{
						loadData(app);
					}while(step <= 2 && !isExist);
					isDownload = false;
				} catch (Exception e) {
					e.printStackTrace();
					isDownload = false;
					// Offset divided by file size gives 0 until the whole file has been
					// acknowledged, and 1 after that.
					int errorStep = (app == null || app.length == 0) ? 0 : expectedOffset / app.length;
					listener.onUpdateResult(errorStep, false);
				}
			};
		}.start();

	}

	private void loadData(byte[] allData) throws Exception {
		byte[] rspData = null;

		switch (step) {
		case 0: {
			// The start and finish steps send function codes 1 and 3 with a zero 4-byte offset and
			// no data.
			rspData = update_app((byte) 1, new byte[4], null );
			break;
		}

		case 1: {
			rspData = downloadData(allData);
			break;
		}
		case 2: {
			rspData = update_app((byte) 3, new byte[4], null);
			break;
		}
		}

		// No reply counts as failure: it is reported and isExist stops the loop.
		if (rspData == null) {
			int errorStep = expectedOffset / allData.length;
			listener.onUpdateResult(errorStep, false);
			isExist = true;
		} else {
			dealResult(allData, rspData);
		}
	}

	private byte[] downloadData(byte[] allData) throws Exception {

		byte[] reqData;
		// Only a chunk that would run past the end uses the remainder. For 2500 bytes the chunks
		// start at 0, 1000 and 2000, with sizes 1000, 1000 and 500; for 3000 bytes the last chunk
		// is still 1000.
		if((expectedOffset + loadLen)>allData.length ){
			reqData = new byte[allData.length % loadLen];
			System.arraycopy(allData, expectedOffset, reqData, 0, reqData.length);
		}else{
			reqData = new byte[loadLen];
			System.arraycopy(allData, expectedOffset, reqData, 0, reqData.length );
		}
		// The request carries the current offset as a 4-byte value, with function code 2.
		return update_app((byte) 2, StringUtil.intToByteArray(expectedOffset),reqData );
	}

	private void dealResult(byte[] allData, byte[] rspData) {
		// Reply layout: byte 0 is the function type, bytes 1-2 are an ASCII status where "00"
		// means success, and the last four bytes are the next offset.
		byte type = rspData[0];
		byte[] code = { rspData[1], rspData[2] };
		if ("00".equals(new String(code))) {
			// The type must equal the function code just sent (step + 1). A mismatch is reported
			// but leaves step and isExist unchanged, so the same step is sent again.
			if (type != (byte)(step+1)) {
				int errorStep = expectedOffset / allData.length;
				listener.onUpdateResult(errorStep, false);
			} else {
				byte[] result = new byte[4];
				System.arraycopy(rspData, rspData.length - 4, result, 0, 4);
				expectedOffset = StringUtil.byteArrayToInt(result);
				if (step == 1) {
					Log.d("controller", step + "偏移量" + expectedOffset);
					if (expectedOffset == allData.length) {
						step = step + 1;
					} else {
						// Progress is counted in 5 percent buckets: 1300 of 2500 bytes is 52
						// percent, which gives bucket 10 and a report of 50.
						int i = (expectedOffset * 100 / allData.length) / 5;
						Log.d("controller", lastPro + "进度" + (i * 5) + "i" + i);
						if (i > lastPro) {
							listener.onUpdateResult((i * 5), true);
							lastPro = i;
						}
					}
				} else {
					step = step + 1;
				}
				// Step 2 is reached only when the download finishes, so 100 is reported before the
				// finish command is sent.
				if (step == 2) {
					listener.onUpdateResult(100, true);
				}
			}
		} else {
			int errorStep = expectedOffset / allData.length;
			listener.onUpdateResult(errorStep, false);
			isExist = true;
		}
	}

	private byte[] getUpdateData(File file) {
		byte[] app = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			app = new byte[(int) file.length()];
			int len = 0;
			int offset = 0;

			while (len != -1) {
				byte[] buffer = new byte[1024];
				// Reads 1024-byte blocks into an array sized to the file length, and stops at end
				// of stream (-1).
				len = fis.read(buffer, 0, 1024);
				if (len > 0) {
					System.arraycopy(buffer, 0, app, offset, len);
					offset = offset + len;
				}
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			app = null;
		}

		return app;
	}

	@Override
	public boolean checkMac(int verifyMode, int inputKeyMode, byte[] initKey,
			byte[] dataMac) throws Exception {
		return command.checkMac(verifyMode, inputKeyMode, initKey, dataMac);
	}

	/**
	 * 拓展的PIN输入接口：附带交易类型
	 */
	public void startInputPIN(byte[] initKey, int waitTime, int encryptMode, int verifyMode, String transType, String orderId, String orderStr) throws Exception
	{
		byte[] transTypes = new byte[10];
		if(transType == null)
		{
			transTypes = new byte[10];
		}
		else {
            // The transaction type is GBK-encoded and must fit in 10 bytes. It is copied into a
            // zero-padded 10-byte field; null gives ten zero bytes.
            transTypes = transType.getBytes("GBK");
        }
		int transLen = transTypes.length;
		if(transLen > 10)
		{
			throw new MPOSException((byte) 4, "非法数据：交易类型");
		}
		byte[] transTemp = new byte[10];
		System.arraycopy(transTypes, 0, transTemp, 0, transLen);
		
		int orderStrFlag = 0;
		byte[] order = null;
		if(orderStr != null)
		{
			order = orderStr.getBytes("GBK");
			// The flag tells the device whether order text follows: 1 when present, 0 with null
			// data otherwise.
			orderStrFlag = 1;
		}
		// 卡号
		byte[] cardNo = StringUtil.hexStr2Bytes(orderId);

		boolean isSuccess = command.startInputPIN_DUKPT(initKey, waitTime, encryptMode, verifyMode, transTemp, cardNo, (byte)orderStrFlag, order);
		if (isSuccess)
		{
			// Reply codes are handled the same way as in startInputPIN_DUKPT.
			int replyCode = command.reportInputPinResult(waitTime);
			if (replyCode == 0X02) {
				listener.onPinEnterDetected(2);
				return;
			} else if (replyCode == 0X03) {
				listener.onTimeout(2);
				return;
			} else if (replyCode == 0X33) {
				return;
			} else if (replyCode == 0X00 || replyCode == 0X01) {
				listener.onPinEnterDetected(0);
			}
			listener.onInputPinCompleted(command.getPinDUKPTData());
		}
	}

}
