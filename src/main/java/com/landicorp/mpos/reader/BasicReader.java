/*
 * Drives a card reader over a request/reply protocol: each public command method stores its
 * listener in a field, records a command id in mCommandId, asks the BasicPacker in
 * mInstructionPacker to build the frame and passes that frame to the inherited request or
 * exchangeData method. Replies come in through processResultOnReceive, which unpacks the frame and
 * hands it to processRespPacket. That method checks the status word, takes the branch matching
 * mCommandId, decodes the TLV data and calls the stored listener. Transport errors, timeouts and
 * non-success status words all go to processError, which routes onError by the same mCommandId.
 * Only one command id is held at a time and no listener field is cleared in this class, so each
 * reply is routed by whichever command id was set last.
 */
package com.landicorp.mpos.reader;

import android.util.Log;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.M1CardAuthModel;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCandidateAID;
import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeleteAIDParameter;
import com.landicorp.mpos.reader.model.MPosDeletePublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosKeyBoardData;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosResultCode;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTerminalInfo;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.MposTrackData;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * 通用指令类
 */
public class BasicReader extends AbstractReader {

	/**
	 * Library version string that getLibVersion returns to callers.
	 */
	private static final String VERSION="1.1.7";
	private static final String DEBUG_TAG = "BasicReader" ;
	/**
	 * Built in the field initializer by calling the overridable createInstructionPacker, so a
	 * subclass can supply its own packer. Every command method below depends on this object to
	 * turn its arguments into a frame, and processResultOnReceive depends on it to unpack replies.
	 */
	public BasicPacker mInstructionPacker = createInstructionPacker();

	/**
	 * Only delegates to the parent. The inherited isShowLog flag it sets gates the Log calls in
	 * processRespPacket, processError and processResultOnSendOK.
	 */
	@Override
	public void setShowLog(boolean isShow) {
		super.setShowLog(isShow);
	}

	/**
	 * Static, so one charset setting is shared by every reader in the process. setCharset replaces
	 * it and getCharset reads it back. The decoders in this class name their charsets literally.
	 */
	private static String mCharsetName = "GBK";

	/**
	 * 设置字符集编码
	 *
	 * @param charsetName
	 *            eg. GBK ; UTF-8 ; EUC-KR etc.
	 */
	public static void setCharset(String charsetName) {
		mCharsetName = charsetName;
	}

	/**
	 * 获取当前设置的字符集编码
	 */
	public static String getCharset() {
		return mCharsetName;
	}

	/**
	 * Public and static, so code outside getInstance can also replace or clear the shared reader.
	 */
	public static BasicReader mBasicReader;

	/**
	 * 返回刷卡器模式下的单例工具类
	 */
	public static synchronized BasicReader getInstance() {

		// Lazy singleton, guarded by the class lock because the method is static synchronized. If
		// the constructor throws, the field stays null and null is returned, so the next call
		// tries again rather than caching the failure.
		if (mBasicReader != null)
			return mBasicReader;

		else
			try {
				mBasicReader = new BasicReader();
			} catch (Exception e) {
				mBasicReader = null;
			}

		return mBasicReader;
	}

	/**
	 * Static, so a value stored by getDeviceInfo on any instance is visible to all of them.
	 */
	private static byte manufacturerCode;

	/**
	 * Command ids are long keys that processRespPacket and processError compare against mCommandId
	 * with ==. Each id must differ from every other one, because the first matching branch in
	 * those chains wins.
	 */
	public static final long SEND_COMMAND = 0xFFFFFFFFFFFFFFFFL;
	public static final long RESET=0xFF00000000L;
	public static final long INIT_TRANS=0xFE00000000L;
	public static final long LOAD_REMOTE_KEY=0xFE01000000L;

	/**
	 * 复位键盘/读卡头
	 */
	public synchronized void resetDevice(BasicReaderListeners.ResetDeviceListener listener) {
		// The listener and mCommandId are stored before the request goes out so that, when the
		// reply arrives, processRespPacket finds this command's id and listener. Exceptions thrown
		// while packing or sending are only printed in the catch, so no listener callback comes
		// from that path.
		this.resetDeviceListener = listener;
		this.mCommandId = RESET;
		try {
			request(mInstructionPacker.packetResetDeviceCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_DEVICE_CAPABILITY=0xFF00020000L;
	/**
	 * 获取设备刷卡能力
	 *
	 */
	public synchronized void getDeviceCapability(
			BasicReaderListeners.GetDeviceCapabilityListener listener) {
		// Same store-id-then-request pattern as resetDevice. The reply is decoded by
		// processResult_onGetDeviceCapability from tag FF2F.
		this.getDeviceCapabilityListener = listener;
		this.mCommandId = GET_DEVICE_CAPABILITY;
		try {
			request(mInstructionPacker.packetGetDeviceCapabilityCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_KEYBOARD_KEY=0xFF09000000L;
	/**
	 * 等待并获得刷卡器/键盘的输入
	 *
	 * @param keyRangeList
	 *            传入有效按键字符列表
	 * @param listener
	 *            监听器
	 * @param timeoutSeconds
	 *            操作超时时间
	 */
	public synchronized void waitingDeviceKeyBoard(
			String specialKeyIndentify,
			List<String> keyRangeList,
			BasicReaderListeners.GetDeviceKeyBoardListener listener,
			int timeoutSeconds
			) {
		// timeoutSeconds is handed unchanged both to the packer and to request as its timeout
		// argument. The reply is handled by the GET_KEYBOARD_KEY branch, which reads the first
		// byte of tag FF31.
		this.keyBoardInputListener = listener;
		this.mCommandId = GET_KEYBOARD_KEY;
		try {
			request(mInstructionPacker.packetWaitingKeyboard(specialKeyIndentify,keyRangeList, timeoutSeconds), timeoutSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 等待并获得刷卡器/键盘的输入
	 *
	 * @param keyRangeList
	 *            传入有效按键字符列表
	 * @param listener
	 *            监听器
	 * @param timeoutSeconds
	 *            操作超时时间
	 */
	public synchronized void waitingDeviceSingleKeyBoard(
			String specialKeyIndentify,
			List<String> keyRangeList,
			BasicReaderListeners.GetDeviceKeyBoardListener listener, int timeoutSeconds) {
		// Shares both the GET_KEYBOARD_KEY id and keyBoardInputListener with
		// waitingDeviceKeyBoard. Only the packer method differs, so the reply parsing and error
		// routing are identical for the two calls.
		this.keyBoardInputListener = listener;
		this.mCommandId = GET_KEYBOARD_KEY;
		try {
			request(mInstructionPacker.packetWaitingSingleKeyboard(
							specialKeyIndentify, keyRangeList, timeoutSeconds),timeoutSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存用户数据
	 *
	 * @param UserData
	 *            用户数据
	 */
	public static final long SET_MPOS_BASICPARAM=0xFF00050000L;

	public synchronized void setTraceNO(UserData UserData,
			BasicReaderListeners.SetUserDataListener listener, int timeoutMs) {
		// timeoutMs goes both into the packed frame and to request. A success reply only triggers
		// onSetUserDataSucc; no data is read from it.
		this.setTraceNOListener = listener;
		this.mCommandId = SET_MPOS_BASICPARAM;
		try {
			request(mInstructionPacker.packetSetTraceNO(UserData, timeoutMs), timeoutMs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取用户数据的流水号
	 *
	 * @param tag
	 *            数据标签
	 * @param listener
	 *            GetUserDataListener
	 */
	public static final long GET_MPOS_BASICPARAM=0xFF00050100L;
	public synchronized void getTraceNO(int tag, BasicReaderListeners.GetUserDataListener listener,
			int timeoutMs) {
		// Shares GET_MPOS_BASICPARAM with getTaximeterData and getTerminalData. Its reply branch
		// notifies getTaximeterDataListener as well as getTraceNOListener whenever either is
		// non-null.
		this.getTraceNOListener = listener;
		this.mCommandId = GET_MPOS_BASICPARAM;
		try {
			request(mInstructionPacker.packetGetTraceNO(tag, timeoutMs), timeoutMs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取计费器数据
	 *
	 */
	public synchronized void getTaximeterData(
			BasicReaderListeners.GetTaximeterDataListener listener, int timeoutMs) {
		// Asks the packer for the same basic-parameter read as getTraceNO, with the fixed tag
		// 0x63. No listener field is cleared, so a getTraceNOListener stored by an earlier
		// getTraceNO call is also notified when this reply arrives.
		this.getTaximeterDataListener = listener;
		this.mCommandId = GET_MPOS_BASICPARAM;
		try {
			request(mInstructionPacker.packetGetTraceNO(0x63, timeoutMs), timeoutMs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取计费器数据
	 *
	 */
	public synchronized void getTerminalData(
			BasicReaderListeners.GetTaximeterDataListener listener, int timeoutMs) {
		// Builds and sends exactly the same frame as getTaximeterData, reports through the same
		// getTaximeterDataListener, and goes through the same reply branch.
		this.getTaximeterDataListener = listener;
		this.mCommandId = GET_MPOS_BASICPARAM;
		try {
			request(mInstructionPacker.packetGetTraceNO(0x63, timeoutMs), timeoutMs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 增加获取系统时间
	public static final long GET_DATE_TIME =0xFF00030000L;

	/**
	 * 获得系统时间
	 */
	public synchronized void getDateTime(BasicReaderListeners.GetDateTimeListener listener) {
		// The reply data is decoded as US-ASCII text and passed unchanged to onGetDateTimeSucc.
		// Any formatting of the date string is left to the caller.
		this.getDateTimeListener = listener;
		this.mCommandId = GET_DATE_TIME;
		try {
			request(mInstructionPacker.packetGetDateTimeCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long SET_DATE_TIME=0xFF00030100L;

	public synchronized void setDateTime(String dateTime,
			BasicReaderListeners.SetDateTimeListener listener) {
		// The dateTime text is formatted into the frame by the packer. A success reply carries no
		// data for this command.
		this.setDateTimeListener = listener;
		this.mCommandId = SET_DATE_TIME;
		try {
			request(mInstructionPacker.packetSetDateTimeCmd(dateTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_DEVICE_INFO=0xFF00040000L;
	/**
	 * 获得用户操作系统模块版本，厂商代码，设备序列号、密码键盘序列号、KRN版本号、OS版本号、BOOT版本号、文件系统版本号
	 */
	public synchronized void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener,
			byte manufacturerCode) {
		// Keeps the caller's manufacturerCode in the static field before sending. The reply is
		// parsed by processResult_onGetDeviceInfo, which fills MPosDeviceInfo.manufacturerCode
		// from response tag FF1C instead.
		this.getDeviceInfoListener = listener;
		BasicReader.manufacturerCode = manufacturerCode;
		this.mCommandId = GET_DEVICE_INFO;
		try {
			request(mInstructionPacker.packetGetDeviceInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static final long SET_TERMINAL_INFO=0xFF00040001L;
	/**
	 * 设置用户操作系统模块版本
	 *
	 * @param terminalInfo
	 * @param listener
	 */
	public synchronized void setTerminalInfo(MPosTerminalInfo terminalInfo,
			BasicReaderListeners.SetTerminalInfoListener listener) {
		// The MPosTerminalInfo is serialized entirely by packetSetTerminalInfo. A success reply
		// only triggers onSetTerminalInfoSucc.
		this.setTerminalInfoListener = listener;
		this.mCommandId = SET_TERMINAL_INFO;
		try {
			request(mInstructionPacker.packetSetTerminalInfo(terminalInfo));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long TEST_COMM_LINK=0xFF00060000L;
	/**
	 * 测试读卡器与主机的连接是否正常
	 *
	 */
	public synchronized void testCommunicationLink(
			BasicReaderListeners.TestCommunicationLinkListener listener) {
		// A success status word alone triggers onTestCommunicationLinkSucc. Transport failures and
		// timeouts reach onError through processError.
		this.testCommunicationLinkListener = listener;
		this.mCommandId = TEST_COMM_LINK;
		try {
			request(mInstructionPacker.packetTestCommLink());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 增加是否检测IC接触卡位点
	public static final long CHECK_ICCARD_ON=0xFF01000000L;
	public synchronized void checkICCardOn(BasicReaderListeners.CheckICCardOnListener listener) {
		// This command reports both outcomes through onCheckICCardOnSucc: a 0x9000 reply passes
		// true, and processError passes false instead of calling onError.
		this.checkICCardOnListener = listener;
		this.mCommandId = CHECK_ICCARD_ON;
		try {
			request(mInstructionPacker.packetCheckICCardOn());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long BACKLIGHT_OFF =0xFF04000200L;
	public static final long BACKLIGHT_ON=0xFF04000300L;
	public static final long CLEAR_SCREEN=0xFF04000400L;
	public static final long CLEAR_SCREEN_BACKLIGHT_OFF=0xFF04000000L;
	public static final long SET_BACKLIGHT_LEVEL=0xFF04000100L; 





	/**
	 * 等待插卡
	 *
	 * @param cardMode
	 *            指定寻卡类型
	 * @param promptMsgIC
	 *            插IC卡或刷卡提示信息
	 * @param promptMsgMSR
	 *            刷卡提示信息
	 * @param listener
	 *            监听器
	 * @param waitingCardSeconds
	 *            操作超时时间
	 */
	public static final long WAITING_CARD=0xFF01010000L;

	/**
	 * The request timeout is fixed at 60 000 ms whatever waitingCardSeconds is; waitingCardSeconds
	 * only goes into the frame. While waiting, progress frames reach processResultOnProgress, and
	 * the final reply is decoded from tag FF4E.
	 */
	public synchronized void waitingCard(BasicReaderListeners.WaitCardType cardMode,
			String promptMsgIC,
			String promptMsgMSR,
			int waitingCardSeconds,
			BasicReaderListeners.WaitingCardListener listener) {
		this.waitingCardListener = listener;
		this.mCommandId = WAITING_CARD;
		try {
			request(mInstructionPacker.packetWaitingCard(cardMode,
							promptMsgIC, promptMsgMSR, waitingCardSeconds),60*1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 等待插卡
	 *
	 * @param cardMode
	 *            指定寻卡类型
	 * @param promptMsgIC
	 *            插IC卡或刷卡提示信息 1
	 * @param promptMsgMSR
	 *            刷卡提示信息 1
	 * @param promptMsgIC2
	 *            插IC卡或刷卡提示信息 2
	 * @param promptMsgMSR2
	 *            刷卡提示信息 2
	 * @param listener
	 *            监听器
	 * @param waitingCardSeconds
	 *            操作超时时间
	 */
	public synchronized void yj_waitingCard(BasicReaderListeners.WaitCardType cardMode,
											String promptMsgIC,
											String promptMsgMSR,
											String promptMsgIC2,
											String promptMsgMSR2,
											int waitingCardSeconds,
											BasicReaderListeners.WaitingCardListener listener) {
		// Same id and listener as waitingCard, with a second pair of prompt strings packed into
		// the frame. The request timeout is again fixed at 60 000 ms.
		this.waitingCardListener = listener;
		this.mCommandId = WAITING_CARD;
		try {
			request(mInstructionPacker.packetWaitingCard(cardMode,
							promptMsgIC,
							promptMsgMSR,
							promptMsgIC2,
							promptMsgMSR2,
							waitingCardSeconds),
					60*1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long WAITING_CARD_UNPLUG=0xFF01020000L;
	/**
	 * 等待抽卡
	 *
	 * @param waitingCardSeconds
	 *            等待超时时间
	 * @param listener
	 *            监听器
	 */
	public synchronized void waitingCardUnplug(int waitingCardSeconds,
			BasicReaderListeners.WaitingCardUnplugListener listener) {
		// Uses the single-argument request, so no timeout is passed here; waitingCardSeconds is
		// only written into the frame.
		this.waitingCardUnplugListener = listener;
		this.mCommandId = WAITING_CARD_UNPLUG;
		try {
			request(mInstructionPacker
					.packetWaitingCardUnplug(waitingCardSeconds));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 1. 上电 2.复位
	 *
	 * @param iccSlot
	 *            选择的卡槽
	 * @param listener
	 *            回调函数
	 */
	public static final long POWER_UP_ICCARD=0xFF02010000L;

	public synchronized void powerUpICCard(byte iccSlot,
			BasicReaderListeners.PowerUpICCardListener listener) {
		// The reply branch returns the hex of tag FF4F as a string, or an empty string when the
		// reply carries no data.
		this.powerUpICCardListener = listener;
		this.mCommandId = POWER_UP_ICCARD;
		try {
			request(mInstructionPacker.packetPowerUpICCard(iccSlot));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static final long POWER_DOWN_ICCARD=0xFF02000000L;
	/**
	 * 1. 下电 2.复位
	 *
	 * @param iccSlot
	 *            选择的卡槽
	 * @param listener
	 *            监听器
	 */
	public synchronized void powerDownICCard(byte iccSlot,
			BasicReaderListeners.PowerDownICCardListener listener) {
		// A success reply only triggers onPowerDownICCardSucc. The slot byte is packed as given.
		this.powerDownICCardListener = listener;
		this.mCommandId = POWER_DOWN_ICCARD;
		try {
			request(mInstructionPacker.packetPowerDownICCard(iccSlot));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long SEND_APDU=0xFF03010000L;
	public static final long SEND_APDU_ARRAY=0xFF03020000L;
	/**
	 * 与卡片交互 apdu指令集
	 *
	 * @param iccSlot
	 *            选择的卡槽
	 * @param apdu
	 *            apdu指令集
	 * @param listener
	 *            监听器
	 */
	public synchronized void sendAPDU(byte iccSlot, byte[] apdu,
			BasicReaderListeners.SendAPDUListener listener) {
		// The APDU bytes are packed as given. The reply branch passes the raw value of tag FF4D to
		// onSendAPDUSucc, and a reply without data goes to processError with code 19.
		this.sendAPDUListener = listener;
		this.mCommandId = SEND_APDU;
		try {
			request(mInstructionPacker.packetSendAPDU(iccSlot, apdu));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param iccSlot
	 *            选择的卡槽
	 * @param listener
	 *            监听器
	 */
	public static final long TJ_ABC_ETC =0xFF03030000L;
	/**
	 * Shares sendAPDUListener with sendAPDU but uses its own id TJ_ABC_ETC. The packer builds the
	 * command from the slot alone, and the reply is read from tag FF4D exactly as for sendAPDU.
	 */
	public synchronized void tjAbcEtcSendAPDU(byte iccSlot,
			BasicReaderListeners.SendAPDUListener listener) {
		this.sendAPDUListener = listener;
		this.mCommandId = TJ_ABC_ETC;
		try {
			request(mInstructionPacker.packTjEtccommand(iccSlot));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清屏并且关闭背光
	 *
	 * @param listener
	 *            监听器
	 */
	public synchronized void clearScreenAndBackLightOff(
			BasicReaderListeners.ClearScreenAndBackLightOffListener listener) {
		// Screen and backlight commands all follow the same pattern: each has its own id and
		// listener field, and the reply carries no data, so success is signalled by the status
		// word alone.
		this.clearScreenAndBackLightOffListener = listener;
		this.mCommandId = CLEAR_SCREEN_BACKLIGHT_OFF;
		try {
			request(mInstructionPacker.packetClearScreenAndBackLightOff());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置背光亮度
	 *
	 * @param level
	 *            亮度等级
	 * @param listener
	 *            监听器
	 */
	public synchronized void setBackLightLevel(byte level,
			BasicReaderListeners.SetBackLightLevelListener listener) {
		// The level byte is packed as given; no range check is made here.
		this.setBackLightLevelListener = listener;
		this.mCommandId = SET_BACKLIGHT_LEVEL;
		try {
			request(mInstructionPacker.packetSetBackLightLevel(level));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭背光
	 *
	 * @param listener
	 *            监听器
	 */
	public synchronized void BackLightOff(BasicReaderListeners.BackLightOffListener listener) {
		// Command-only call; success depends solely on the 0x9000 status word.
		this.backLightOffListener = listener;
		this.mCommandId = BACKLIGHT_OFF;
		try {
			request(mInstructionPacker.packetBackLightOffCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开背光
	 *
	 * @param listener
	 *            监听器
	 */
	public synchronized void BackLightOn(BasicReaderListeners.BackLightOnListener listener) {
		// Command-only call, mirroring BackLightOff with its own id and listener.
		this.backLightOnListener = listener;
		this.mCommandId = BACKLIGHT_ON;
		try {
			request(mInstructionPacker.packetBackLightOnCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清屏
	 *
	 * @param listener
	 *            监听器
	 */
	public synchronized void clearScreen(BasicReaderListeners.ClearScreenListener listener) {
		// Clears the screen without touching the backlight. CLEAR_SCREEN_BACKLIGHT_OFF is the
		// combined command.
		this.clearScreenListener = listener;
		this.mCommandId = CLEAR_SCREEN;
		try {
			request(mInstructionPacker.packetClsCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示信息
	 *
	 * @param lineNumber
	 *            行号
	 * @param offset
	 *            偏移量
	 * @param displayMsg
	 *            显示信息
	 * @param isErase
	 *            是否清除本行
	 * @param oper
	 *            显示方式
	 * @param listener
	 *            监听器
	 */
	public static final long DISPLAY_LINE=0xFF05000000L;
	public synchronized void displayLines(int lineNumber, int offset,
			String displayMsg, boolean isErase, int oper,
			BasicReaderListeners.DisplayLinesListener listener) {
		// Line number, offset, text, erase flag and mode are all formatted by packetDisplayCmd.
		// The single-argument request is used, so no explicit timeout is passed.
		this.displayLinesListener = listener;
		this.mCommandId = DISPLAY_LINE;
		try {
			request(mInstructionPacker.packetDisplayCmd(lineNumber, offset,
							displayMsg, isErase, oper));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final long DISPLAY_FORMAT=0xFF05000200L;

	public synchronized void displayFormattedLines(
			ArrayList<MPosScreenLine> listlines,
			boolean isSync,
			int timeoutMS,
			BasicReaderListeners.DisplayLinesListener listener) {
		// Shares displayLinesListener with displayLines but uses DISPLAY_FORMAT as its id.
		// timeoutMS goes both into the frame and to request as the timeout.
		this.displayLinesListener = listener;
		this.mCommandId = DISPLAY_FORMAT;
		try {
			request(mInstructionPacker.packetDisplayFormattedLines(
							listlines, isSync, timeoutMS), timeoutMS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Both light commands use the same packer method with a 0x01 or 0x00 argument. They carry
	 * separate ids, so each reply reaches its own listener.
	 */
	public static final long LIGHT_ON=0xFF0A010000L;
	public static final long LIGHT_OFF=0xFF0A010001L;
	public static final long BEEP=0xFF0A000000L;
	public static final long GET_DEVICE_ELECTRICITY=0xFF0A020000L;

	public synchronized void LightOn(BasicReaderListeners.LightOnListener listener) {
		// Packs 0x01 into the light command. The reply is routed to lightOnListener by the
		// LIGHT_ON id.
		this.lightOnListener = listener;
		this.mCommandId = LIGHT_ON;
		try {
			request(mInstructionPacker.packetControlLightCmd(0x01));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void LightOff(BasicReaderListeners.LightOffListener listener) {
		// Packs 0x00 into the light command. The distinct LIGHT_OFF id routes the reply to
		// lightOffListener.
		this.lightOffListener = listener;
		this.mCommandId = LIGHT_OFF;
		try {
			request(mInstructionPacker.packetControlLightCmd(0x00));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void beep(int millisecond, BasicReaderListeners.BeepListener listener) {
		// The duration is packed by packetBeepCmd as given. A success reply only triggers
		// onBeepSucc.
		this.beepListener = listener;
		this.mCommandId = BEEP;
		try {
			request(mInstructionPacker.packetBeepCmd(millisecond));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void getDeviceElectricity(
			BasicReaderListeners.GetDeviceElectricityListener listener) {
		// The reply branch maps the single byte of tag FF54, values 0 to 5, onto a
		// DeviceElectricity level.
		this.getDeviceElectricityListener = listener;
		this.mCommandId = GET_DEVICE_ELECTRICITY;
		try {
			request(mInstructionPacker.packetGetDeviceElectricity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_PRINTER_STATE=0xFF0B010000L;
	public static final long RESET_PRINTER=0xFF0B000000L;
	public static final long SET_PRINTER_FORMAT=0xFF0B020000L;

	public synchronized void getPrintState(BasicReaderListeners.GetPrintStateListener listener) {
		// Unlike most commands here, this catch also calls processError with 0x0FFF (4095), which
		// reaches getPrintStateListener.onError through the GET_PRINTER_STATE branch.
		this.getPrintStateListener = listener;
		this.mCommandId = GET_PRINTER_STATE;
		try {
			request(mInstructionPacker.packetGetPrintStateCmd());
		} catch (Exception e) {
			processError(0x0FFF);
			e.printStackTrace();
		}
	}

	public static final long PRINT_DATA=0xFF0B030000L;
	/**
	 * 增加打印指令
	 *
	 * @param printerFormat
	 * @param data
	 * @param delay
	 * @param listener
	 */
	public synchronized void print(int printerFormat, ArrayList<MPosPrintLine> data,
			int delay, BasicReaderListeners.PrintListener listener) {
		// delay is used as the request timeout. A packing or sending exception reports code 0x0FFF
		// through processError to printListener.
		this.printListener = listener;
		this.mCommandId = PRINT_DATA;

		try {
			request(mInstructionPacker.packetPrintCmd(
							printerFormat, data), delay);
		} catch (Exception e) {
			processError(0x0FFF);
			e.printStackTrace();
		}
	}

	public static final long PRINT_BITMAP=0xFF0B040000L;
	/**
	 * 增加打印指令
	 *
	 * @param printerFormat
	 * @param data
	 * @param delay
	 * @param listener
	 */
	public synchronized void printBitMap(int printerFormat, ArrayList<MPosPrintLine> data,
			int delay, BasicReaderListeners.PrintListener listener) {
		// Stores PRINT_DATA, not PRINT_BITMAP, and packs with packetPrintCmd, so it sends the same
		// frame as print and its reply and errors take the PRINT_DATA branches to printListener.
		this.printListener = listener;
		this.mCommandId = PRINT_DATA;
		try {
			request(mInstructionPacker.packetPrintCmd(
							printerFormat, data), delay);
		} catch (Exception e) {
			processError(0x0FFF);
			e.printStackTrace();
		}
	}

	/**
	 * 加载证书
	 *
	 * @param certType
	 *            证书类型
	 * @param certData
	 *            证书内容
	 */
	public static final long LOAD_X509_CERT=0xFF8C000000L;

	public synchronized void loadX509Crt(byte certType, byte[] certData,
			BasicReaderListeners.LoadX509CrtListener loadX509CrtListener) {
		// The certificate type and bytes go to packLoadX509CertCmd. A success reply only triggers
		// onLoadX509CrtSucc.
		this.loadX509CrtListener = loadX509CrtListener;
		this.mCommandId = LOAD_X509_CERT;
		try {
			request(mInstructionPacker.packLoadX509CertCmd(certType, certData));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取证书
	 *
	 * @param certType
	 *            证书类型
	 */
	public static final long READ_X509_CERT=0xFF8C000100L;

	public synchronized void readX509Crt(byte certType,
			BasicReaderListeners.ReadX509CrtListener readX509CrtListener) {
		// The reply branch parses the TLV data and passes the raw value of tag FF47 to
		// onReadX509CrtSucc.
		this.readX509CrtListener = readX509CrtListener;
		this.mCommandId = READ_X509_CERT;
		try {
			request(mInstructionPacker.packReadX509CertCmd(certType));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取pin密钥
	 *
	 * @param keyType
	 *            密钥类型
	 * @param cardNo
	 *            卡号
	 * @param requestRSAPinListener
	 */
	public static final long GET_RSA_PIN=0xFF8C010000L;

	public synchronized void requestRSAPin(byte keyType, String cardNo,
			BasicReaderListeners.RequestRSAPinListener requestRSAPinListener) {
		// Only keyType is passed to packReadX509PinCmd in this overload. The reply branch reads
		// the PIN cipher from FF48 and the PIN length from FF78.
		this.requestRSAPinListener = requestRSAPinListener;
		this.mCommandId = GET_RSA_PIN;
		try {
			request(mInstructionPacker.packReadX509PinCmd(keyType));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取pin密钥
	 *
	 * @param keyType
	 *            密钥类型
	 * @param pinLength
	 *            指定pin密码长度
	 * @param cardNo
	 *            卡号
	 * @param pinRandom
	 *            按指定密钥加密pin登录数据
	 * @param requestRSAPinListener
	 */
	public synchronized void requestRSAPin(byte keyType, byte pinLength,
			String cardNo, String pinRandom,
			BasicReaderListeners.RequestRSAPinListener requestRSAPinListener) {
		// This overload packs keyType, pinLength, cardNo and pinRandom. It shares GET_RSA_PIN and
		// requestRSAPinListener with the shorter overload, so both are decoded the same way.
		this.requestRSAPinListener = requestRSAPinListener;
		this.mCommandId = GET_RSA_PIN;
		try {
			request(mInstructionPacker.packReadX509PinCmd(keyType, pinLength, cardNo, pinRandom));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long READ_REVERSAL=0xFF0F000000L;
	public synchronized void readReversal(BasicReaderListeners.ReadReversalListener listener) {
		// The reply is handled by processResult_onReadReversal, which returns the raw value of tag
		// FF5E.
		this.readReversalListener = listener;
		this.mCommandId = READ_REVERSAL;
		try {
			request(mInstructionPacker.packetReadReversalCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long WRITE_REVERSAL=0xFF0F010000L;
	public synchronized void writeReversal(byte[] reversalData,
			BasicReaderListeners.WriteReversalListener listener) {
		// The reversal bytes are packed as given. A success reply only triggers
		// onWriteReversalSucc.
		this.writeReversalListener = listener;
		this.mCommandId = WRITE_REVERSAL;
		try {
			request(mInstructionPacker.packetWriteReversalCmd(reversalData));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long CLEAR_REVERSAL=0xFF0F020000L;
	public synchronized void clearReversal(BasicReaderListeners.ClearReversalListener listener) {
		// Command-only call; success is the status word alone.
		this.clearReversalListener = listener;
		this.mCommandId = CLEAR_REVERSAL;
		try {
			request(mInstructionPacker.packetClearReversalCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long ADD_AID=0xFF81000000L;
	public synchronized void AddAid(MPosAID aid, BasicReaderListeners.AddAidListener listener) {
		// Both AddAid overloads share ADD_AID and addAidListener; this one lets the packer
		// serialize an MPosAID object.
		this.addAidListener = listener;
		this.mCommandId = ADD_AID;
		try {
			request(mInstructionPacker.packetAddAIDCmd(aid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long ADD_AID_VERSION=0xFF810A0000L;
	public synchronized void setAidVersion(byte[] aidVersion,
			BasicReaderListeners.SetAidVersionListener setAidVersionListener) {
		// The version bytes are packed unchanged. A success reply only triggers
		// onSetAidVersionSucc.
		this.setAidVersionListener = setAidVersionListener;
		this.mCommandId = ADD_AID_VERSION;
		try {
			request(mInstructionPacker.packetSetAIDVersionCmd(aidVersion));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long ADD_PUBLIC_KEY_VERSION=0xFF810B0000L;
	public synchronized void setPubkeyVersion(byte[] pubkey,
			BasicReaderListeners.SetPubKeyVersionListener setPubKeyVersionListener) {
		// Mirrors setAidVersion for the public-key version, with its own id and listener.
		this.setPubKeyVersionListener = setPubKeyVersionListener;
		this.mCommandId = ADD_PUBLIC_KEY_VERSION;
		try {
			request(mInstructionPacker.packetSetPublicKeyVersionCmd(pubkey));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void AddAid(byte[] aid, BasicReaderListeners.AddAidListener listener) {
		// Raw-bytes form of AddAid: the caller supplies the already encoded AID data, and the
		// reply path is the same as for the MPosAID overload.
		this.addAidListener = listener;
		this.mCommandId = ADD_AID;
		try {
			request(mInstructionPacker.packetAddAIDCmd(aid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long CLEAR_AIDS=0xFF81010000L;
	public synchronized void clearAids(BasicReaderListeners.ClearAidsListener listener) {
		// Clears AIDs through the packer. A success reply carries no data for this command.
		this.clearAidsListener = listener;
		this.mCommandId = CLEAR_AIDS;
		try {
			request(mInstructionPacker.packetClearAidCmd());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long DELETE_AID=0xFF81090000L;
	public synchronized void deleteAid(MPosDeleteAIDParameter parameter,
			BasicReaderListeners.DeleteAidListener listener) {
		// The deletion parameters are serialized by packetDeleteAid. Replies go to
		// deleteAidListener.
		this.deleteAidListener = listener;
		this.mCommandId = DELETE_AID;
		try {
			request(mInstructionPacker.packetDeleteAid(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long ADD_PUBLIC_KEY=0xFF81020000L;

	public synchronized void addPubKey(MPosAddPublicKeyParameter parameter,
			BasicReaderListeners.AddPubKeyListener listener) {
		// The three addPubKey overloads share ADD_PUBLIC_KEY. The reply branch calls
		// addPubKeyListener first if it is non-null and only otherwise returns tag FF36 to
		// addPubKeyCipherListener.
		this.addPubKeyListener = listener;
		this.mCommandId = ADD_PUBLIC_KEY;
		try {
			request(mInstructionPacker.packetADDPublicKeyCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void addPubKey(byte[] tlvData, BasicReaderListeners.AddPubKeyListener listener) {
		// Sets addPubKeyListener but leaves addPubKeyCipherListener as it was. Once this field is
		// non-null, later cipher-overload replies are reported here instead.
		this.addPubKeyListener = listener;
		this.mCommandId = ADD_PUBLIC_KEY;
		try {
			request(mInstructionPacker.packetADDPublicKeyCmd(tlvData));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void addPubKey(byte[] tlvData,
			BasicReaderListeners.AddPubKeyCipherListener listener) {
		// Sets only the cipher listener. If addPubKeyListener is still set from an earlier call,
		// both the success and the error branch call that listener and never this one.
		this.addPubKeyCipherListener = listener;
		this.mCommandId = ADD_PUBLIC_KEY;
		try {
			request(mInstructionPacker.packetADDPublicKeyCmd(tlvData));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long DELETE_PUBLIC_KEY=0xFF81030000L;
	public synchronized void deletePubKey(
			MPosDeletePublicKeyParameter parameter,
			BasicReaderListeners.DeletePubKeyListener listener) {
		// The deletion parameter object is serialized by packetDeletePubKeyCmd. A success reply
		// only triggers onDeletePubKeySucc.
		this.deletePubKeyListener = listener;
		this.mCommandId = DELETE_PUBLIC_KEY;
		try {
			request(mInstructionPacker.packetDeletePubKeyCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final long CLEAR_PUBLIC_KEY=0xFF81040000L;
	public synchronized void clearPubKey(byte rootCAPubKeyIndex,
			BasicReaderListeners.ClearPubKeysListener listener) {
		// rootCAPubKeyIndex is packed as given. A success reply only triggers onClearPubKeysSucc.
		this.clearPubKeysListener = listener;
		this.mCommandId = CLEAR_PUBLIC_KEY;
		try {
			request(mInstructionPacker.packetClearPubKeyCmd(rootCAPubKeyIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long SET_TLV=0xFF81050000L;
	public synchronized void setTLVCmd(List<BERTLV> parameterTlvList,
			BasicReaderListeners.SetTLVListener setTLVListener) {
		// The whole BERTLV list is serialized by packetSetTLVCmd. A success reply only triggers
		// onSetTLVSucc.
		this.setTLVListener = setTLVListener;
		this.mCommandId = SET_TLV;
		try {
			request(mInstructionPacker.packetSetTLVCmd(parameterTlvList));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long CONFIG_USER_INTERFACE_OPTION=0xFF81060000L;
	public static final long CONFIG_DOL=0xFF81070000L;
	public synchronized void configDOL(DOLType dolType,
			List<String> configTlvList, BasicReaderListeners.ConfigDolListener configDolListener) {
		// The DOL type and tag list are packed by packetConfigDOL. A success reply only triggers
		// onConfigDolSucc.
		this.configDolListener = configDolListener;
		this.mCommandId = CONFIG_DOL;
		try {
			request(mInstructionPacker.packetConfigDOL(dolType, configTlvList));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_DOL_DATA=0xFF81080000L;
	public static final long READ_ICCARD_DOL=0xFF8109000000L;
	public synchronized void getDOLData(DOLType dolType,
			BasicReaderListeners.GetDolDataListener getDolDataListener) {
		// The reply bytes are passed unparsed to onGetDolDataSucc, so the caller decodes the DOL
		// data itself.
		this.getDolDataListener = getDolDataListener;
		this.mCommandId = GET_DOL_DATA;
		try {
			request(mInstructionPacker.packetGetDOLPacket(dolType));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static final long EMV_START=0xFF81100000L;
	public synchronized void startEMVTrade(MPosEMVStartParameter parameter,
			BasicReaderListeners.StartEmvTradeListener listener) {
		// Uses a 60 000 ms request timeout. The EMV_START reply branch reads result tag FF71 and,
		// on 0xA0, fills PAN, track 2, holder name, expiry and PAN serial number into an
		// MPosSelectApplicationResult.
		this.startEmvTradeListener = listener;
		this.mCommandId = EMV_START;
		try {
			request(mInstructionPacker.packetStartEMVTradeCmd(parameter),
					60 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final long EMV_FINAL_SELECT_APPLICATION=0xFF81110000L;

	public synchronized void finalSelectCmd(MPosCandidateAID aid,
			BasicReaderListeners.FinalSelectListener listener) {
		// The reply branch reports SELECT_COMPLETE when FF71 is the only tag and SELECT_MANUAL
		// otherwise; the AID list is set to null in both cases.
		this.finalSelectListener = listener;
		this.mCommandId = EMV_FINAL_SELECT_APPLICATION;
		try {
			request(mInstructionPacker.packetFinalSelectCmd(aid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long EMV_PROCESS=0xFF81120000L;
	public synchronized void EMVProcess(List<BERTLV> configData,
			BasicReaderListeners.EMVProcessListener listener) {
		// The EMV_PROCESS reply branch needs tag FF03 for the PAN and maps the single byte of FF6C
		// to a CardHolderAuthentication value.
		this.eMVProcessListener = listener;
		this.mCommandId = EMV_PROCESS;
		try {
			request(mInstructionPacker.packetEMVProcessCmd(configData));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static final long EMV_CONTINUE_PROCESS=0xFF81130000L;
	public synchronized void EMVContinueTrade(
			MPosCardHolderValidResult cardHolderValidResult,
			BasicReaderListeners.EMVContinueTradeListener listener) {
		// The card-holder verification result is packed by packetEMVContinueTradeCmd. The reply
		// branch returns the APPROVE, DENIAL or ONLINE_REQUEST option together with the FF56 data.
		this.eMVContinueTradeListener = listener;
		this.mCommandId = EMV_CONTINUE_PROCESS;
		try {
			request(mInstructionPacker.packetEMVContinueTradeCmd(cardHolderValidResult));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final long EMV_COMPLETE=0xFF81140000L;
	public synchronized void EMVComplete(MPosPBOCOnlineData onLineData,
			BasicReaderListeners.EMVCompleteListener listener) {
		// The online response data is packed by packetEMVComplete. The reply branch maps FF71 to
		// an AC value and returns the FF56 data.
		this.eMVCompleteListener = listener;
		this.mCommandId = EMV_COMPLETE;
		try {
			request(mInstructionPacker.packetEMVComplete(onLineData));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long EMV_STOP=0xFF81150000L;
	public synchronized void EMVStop(BasicReaderListeners.EMVStopListener listener) {
		// Command-only call. A success reply triggers onEMVStopSucc.
		this.eMVStopListener = listener;
		this.mCommandId = EMV_STOP;
		try {
			request(mInstructionPacker.packetEMVStop());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static final long QPBOC_START=0xFF81200000L;

	public synchronized void qpbocStartTrade(
			MPosQPBOCStartTradeParameter parameter, BasicReaderListeners.QpbocStartListener listener) {
		// The QPBOC_START reply branch maps FF71 to a QpbocStartTrade value and returns the DOL
		// hex together with the PAN, track, PAN serial and expiry strings.
		this.qpbocStartListener = listener;
		this.mCommandId = QPBOC_START;
		try {
			request(mInstructionPacker.packetQpbocStart(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long READ_QPBOC_OFFLINEFLOW=0xFF81210000L;
	public synchronized void readAOfflineFlow(int index,
			BasicReaderListeners.ReadOfflineFlowListener listener) {
		// The byte given to packetOfflineFlow equals the third byte of the matching command id,
		// for example 0x21 inside 0xFF81210000. The count and delete-all calls follow the same
		// rule with 0x23 and 0x24.
		this.readOfflineFlowListener = listener;
		this.mCommandId = READ_QPBOC_OFFLINEFLOW;
		try {
			request(mInstructionPacker.packetOfflineFlow((byte) 0x21, index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long COUNT_QPBOC_OFFLINEFLOW=0xFF81230000L;
	public synchronized void getOfflineFlowNum(
			BasicReaderListeners.GetOfflineFlowNumListener listener) {
		// Index 0 is passed because counting does not address a single record. The reply branch
		// reads the count from tag FF77.
		this.getOfflineFlowNum = listener;
		this.mCommandId = COUNT_QPBOC_OFFLINEFLOW;
		try {
			request(mInstructionPacker.packetOfflineFlow((byte) 0x23, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long DELETE_QPBOC_OFFLINEFLOW=0xFF81220000L;
	public synchronized void deleteAOfflineFlow(int index,
			BasicReaderListeners.DeleteOfflineFlowListener listener) {
		// Uses sub-command byte 0x22 with the caller's record index. A success reply calls
		// deleteOfflineFlowListener directly.
		this.deleteOfflineFlowListener = listener;
		this.mCommandId = DELETE_QPBOC_OFFLINEFLOW;
		try {
			request(mInstructionPacker.packetOfflineFlow((byte) 0x22, index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final long DELETE_ALLQPBOC_OFFLINEFLOW=0xFF81240000L;
	public synchronized void deleteAllOffilineFlow(
			BasicReaderListeners.DeleteAllOfflineFlowListener listener) {
		// Uses byte 0x24 and index 0. A success reply calls deleteAllOfflineFlow directly.
		this.deleteAllOfflineFlow = listener;
		this.mCommandId = DELETE_ALLQPBOC_OFFLINEFLOW;
		try {
			request(mInstructionPacker.packetOfflineFlow((byte) 0x24, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final long LOAD_TRACK_KEY=0xFF8A010100L;
	public synchronized void loadTrackKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadTrackKeyListener loadTrackKeyListener) {
		// The four key-load commands differ only in id, packer method and listener. Each reports
		// success on the status word alone.
		this.loadTrackKeyListener = loadTrackKeyListener;
		this.mCommandId = LOAD_TRACK_KEY;
		try {
			request(mInstructionPacker.packetLoadTrackKeyCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final long LOAD_PIN_KEY=0xFF8A010200L;
	public synchronized void loadPinKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadPinKeyListener loadPinKeyListener) {
		// The LoadKeyParameter is serialized by packetLoadPinKeyCmd. Errors are routed through the
		// LOAD_PIN_KEY branch of processError.
		this.loadPinKeyListener = loadPinKeyListener;
		this.mCommandId = LOAD_PIN_KEY;
		try {
			request(mInstructionPacker.packetLoadPinKeyCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final long LOAD_MAC_KEY=0xFF8A010300L;
	public synchronized void loadMacKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadMacKeyListener loadMacKeyListener) {
		// The LoadKeyParameter is serialized by packetLoadMacKeyCmd. Errors go through the
		// LOAD_MAC_KEY branch of processError.
		this.loadMacKeyListener = loadMacKeyListener;
		this.mCommandId = LOAD_MAC_KEY;
		try {
			request(mInstructionPacker.packetLoadMacKeyCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final long LOAD_SESSION_KEY=0xFF8A010301L;
	public synchronized void loadSessionKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadSessionKeyListener loadSessionKeyListener) {
		// LOAD_SESSION_KEY differs from LOAD_MAC_KEY only in its last byte, so the two stay
		// distinct in the == dispatch.
		this.loadSessionKeyListener = loadSessionKeyListener;
		this.mCommandId = LOAD_SESSION_KEY;
		try {
			request(mInstructionPacker.packetLoadSessionKeyCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long CAL_MAC=0xFF8A020000L;
	public synchronized void calculateMac(MPocCalculateMacDataIn in,
			BasicReaderListeners.CalcMacListener calcMacListener) {
		// The reply branch returns the value of tag FF0E as the MAC. If the tag is missing or the
		// reply has no data, the error goes to processError with code 19.
		this.calcMacListener = calcMacListener;
		this.mCommandId = CAL_MAC;
		try {
			request(mInstructionPacker.pakcetCalculateMacCmd(in));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long INPUT_PIN=0xFF8A030000L;
	public synchronized void inputPin(MPosInputPinDataIn in,
			BasicReaderListeners.InputPinListener inputPinListener) {
		// The three PIN-entry methods share INPUT_PIN and a 90 000 ms timeout. The reply branch
		// gives the PIN block (FF07) to the first matching listener, checked in the order
		// inputPinListener, yjInputPinListener, inputPinLengthListener.
		this.inputPinListener = inputPinListener;
		this.mCommandId = INPUT_PIN;
		try {
			request(mInstructionPacker.packetInputPinCmd(in), 90000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void inputPinLength(MPosInputPinDataIn in,
			BasicReaderListeners.InputPinLengthListener inputPinLengthListener) {
		// Reports the PIN length from tag FF78 as well, but only when inputPinListener and
		// yjInputPinListener are both null, since those fields are tested first and never cleared
		// here.
		this.inputPinLengthListener = inputPinLengthListener;
		this.mCommandId = INPUT_PIN;
		try {
			request(mInstructionPacker.packetInputPinCmd(in), 90000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void yj_inputPin(MPosInputPinDataIn in,
			BasicReaderListeners.YJ_InputPinListener inputPinListener) {
		// Receives the PIN block together with the FF40 bytes. The processError branch for
		// INPUT_PIN notifies only inputPinListener, so this listener gets no onError callback from
		// it.
		this.yjInputPinListener = inputPinListener;
		this.mCommandId = INPUT_PIN;
		try {
			request(mInstructionPacker.packetInputPinCmd(in), 90000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_TRACKDATA_CIPHER=0xFF8A040100L;
	public synchronized void getTrackDataCipher(MPosTrackParameter parameter,
			BasicReaderListeners.GetTrackDataCipherListener getTrackDataCipherListener) {
		// Both overloads share GET_TRACKDATA_CIPHER. processResult_onGetTrackCipher prefers
		// getTrackDataListener whenever it is non-null, so once the MposTrackData overload has
		// been used, replies to this overload go to that listener.
		this.getTrackDataCipherListener = getTrackDataCipherListener;
		this.mCommandId = GET_TRACKDATA_CIPHER;
		try {
			request(mInstructionPacker.packetTrackDataCipherCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void getTrackDataCipher(MPosTrackParameter parameter,
			BasicReaderListeners.GetTrackDataListener getTrackDataListener) {
		// Delivers an MposTrackData that includes the FF40 random code. The string callback of the
		// other overload does not carry it.
		this.getTrackDataListener = getTrackDataListener;
		this.mCommandId = GET_TRACKDATA_CIPHER;
		try {
			request(mInstructionPacker.packetTrackDataCipherCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_TRACKDATA_CIPHER_PUBKEY=0xFF8A070000L;
	public synchronized void getTrackDataCipherPubKey(String pan, String iins,
			BasicReaderListeners.GetTrackDataCipherListener getTrackDataCipherListener) {
		// Packs the PAN and the iins text. It shares getTrackDataCipherListener and the
		// cipher-track parser, so the reply fields are identical.
		this.getTrackDataCipherListener = getTrackDataCipherListener;
		this.mCommandId = GET_TRACKDATA_CIPHER_PUBKEY;
		try {
			request(mInstructionPacker.packetTrackDataCipherForPubKeyCmd(pan, iins));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_TRACKDATA_PLAIN=0xFF8A040000L;
	public synchronized void getTrackDataPlain(
			MPosTrackParameter parameter,
			BasicReaderListeners.GetTrackDataPlainListener getTrackDataPlainListener) {
		// processResult_onGetTrackPlain requires all three tags FF0B, FF0C and FF0D and decodes
		// each as US-ASCII.
		this.getTrackDataPlainListener = getTrackDataPlainListener;
		this.mCommandId = GET_TRACKDATA_PLAIN;
		try {
			request(mInstructionPacker.packetTrackDataPlainCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_PAN_PLAIN=0xFF8A050000L;
	public synchronized void getPANPlain(PANParameter parameter,
			BasicReaderListeners.GetPANListener getPANListener) {
		// The reply is decoded by processResult_onGetPanPlain from tag FF03 as US-ASCII.
		this.getPANListener = getPANListener;
		this.mCommandId = GET_PAN_PLAIN;
		try {
			request(mInstructionPacker.packetGetPANPlainCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long GET_PAN_CIPHER=0xFF8A050100L;
	public synchronized void getPANCipher(PANParameter parameter,
			BasicReaderListeners.GetPANCipherListener getPANCipherListener) {
		// processResult_onGetPANCipher returns the hex of tag FF0F.
		this.getPANCipherListener = getPANCipherListener;
		this.mCommandId = GET_PAN_CIPHER;
		try {
			request(mInstructionPacker.packetGetPANCipherCmd(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long QUERRY_KEY_INFO=0xFF8B000000L;
	public synchronized void querryKeyInfo(
			BasicReaderListeners.QuerryKeyInfoListener querryKeyInfoListener) {
		// The reply is not TLV-parsed: its first raw byte is the result, where -1 (0xFF) means
		// NO_MASTERKEY and any other value is passed back as the key byte with HAS_MATERKEY.
		this.querryKeyInfoListener = querryKeyInfoListener;
		this.mCommandId = QUERRY_KEY_INFO;
		try {
			request(mInstructionPacker.packetQuerryKeyInfoCMD());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long ACQUIRE_TERMINAL_AUTHENTICATION_DATA=0xFF8B010000L;
	public synchronized void acquireTerminalAuthenticationData(
			BasicReaderListeners.AcquireTerminalAuthenDataListener acquireTerminalAuthenDataListener) {
		// The reply bytes are passed unparsed to onAcquireTerminalAuthenDataSucc.
		this.acquireTerminalAuthenDataListener = acquireTerminalAuthenDataListener;
		this.mCommandId = ACQUIRE_TERMINAL_AUTHENTICATION_DATA;
		try {
			request(mInstructionPacker.packetAcquireTerminalAuthenticationDataCMD());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static final long WAIT_INPUT_DATA=0xFF0902000000L;
	public synchronized void waitForInputData(String promptMsg,byte  numberAllowdLength1,
			byte numberAllowdLength2,
			byte mode,
			int timeoutMS,
			BasicReaderListeners.WaitForInputDataListener listener) {
		// timeoutMS is written only into the frame, because the single-argument request is used.
		// The reply branch returns tag FF31 decoded as US-ASCII, or an empty string when the tag
		// is missing.
		this.waitForInputDataListener=listener;
		this.mCommandId = WAIT_INPUT_DATA;
		try {
			request(mInstructionPacker.packetWaitForInputCMD(promptMsg,
						numberAllowdLength1,
						numberAllowdLength2,
						mode,
						timeoutMS));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long DISPATCH_SERVER_AUTHENTICATION_DATA=0xFF8B020000L;
	public synchronized void dispatchServerAuthenticationData(byte[] responseTlv,
															  BasicReaderListeners.DispatchServerAuthenDataListener dispatchServerAuthenDataListener
	) {
		// The server's TLV response bytes are packed as given. Success carries no data for this
		// command.
		this.dispatchServerAuthenDataListener=dispatchServerAuthenDataListener;
		this.mCommandId = DISPATCH_SERVER_AUTHENTICATION_DATA;
		try {
			request(mInstructionPacker.packetDispatchServerAuthenticationDataCMD(responseTlv));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static final long ACQUIRE_KEY_LOAD_REQUEST_DATA=0xFF8B030000L;
	public synchronized void acquireKeyLoadRequestData(
			BasicReaderListeners.AcquireKeyLoadRequestDataListener acquireKeyLoadRequestDataListener
	) {
		// The reply bytes are returned unparsed to onAcquireKeyLoadRequestDataSucc.
		this.acquireKeyLoadRequestDataListener=acquireKeyLoadRequestDataListener;
		this.mCommandId = ACQUIRE_KEY_LOAD_REQUEST_DATA;
		try {
			request(mInstructionPacker.packetAcquireKeyLoadRequestDataCMD());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long UPDATE_MASTERKEY=0xFF8B040000L;
	public synchronized void updateMasterKey(byte[] data,
			BasicReaderListeners.UpdateMasterKeyListener updateMasterKeyListener
	) {
		// Shares updateMasterKeyListener with updateMasterKey128; each uses its own id, so both
		// ids lead to the same success and error callbacks.
		this.updateMasterKeyListener = updateMasterKeyListener;
		this.mCommandId = UPDATE_MASTERKEY;
		try {
			request(mInstructionPacker.packetUpdateMasterKeyCMD(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long LOAD_MASTERTKEY =0xFF8A01EF00L;
	public synchronized void loadMasterKey(Byte keyIndex,byte[] MasterKey,BasicReaderListeners.LoadMasterKeyListener loadMasterKeyListener){
		// The reply branch calls onLoadMasterKeySucc only when the reply carries data. It parses
		// that data but discards the result.
		this.loadMasterKeyListener=loadMasterKeyListener;
		this.mCommandId = LOAD_MASTERTKEY;
		try {
			request(mInstructionPacker.packetLoadMasterKeyCMD(keyIndex,MasterKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 设备更新模式 **/
	public static final long ENTERFIRMWAREUPDATEMODE=0xFFFFFFFFFFFFFF01L;
	public void enterFirmwareUpdateMode(BasicReaderListeners.EnterFirmwareUpdateModeListener listener) {
		// Not synchronized, and it skips the packer: a fixed frame is sent straight through
		// exchangeData with a 20 000 ms timeout. The reply is still routed by mCommandId.
		this.enterFirmwareUpdateModeListener = listener;
		this.mCommandId = ENTERFIRMWAREUPDATEMODE;
		byte[] cmd = {((byte) 0xF6), ((byte) 0x00), ((byte) 0x07), ((byte) 0x53), ((byte) 0x44), ((byte) 0xDD), ((byte) 0x5A), ((byte) 0xA5), ((byte) 0x00), ((byte) 0xFF), ((byte) 0xCA), ((byte) 0x03)};
		exchangeData(cmd, 20000);
	}

	/**
	 * 升级设备固件
	 */
	public void updateFirmwareInner(String filePath,DownloadCallback mDownloadCallback){
		// Delegates the whole firmware download to the parent and reports through the
		// DownloadCallback. mCommandId is left untouched.
		super.updateFirmware(filePath, mDownloadCallback);
    }



	public static final long CREATE_KEYPAIR_CODE=0xFF8C02000000L;
	public synchronized void createKeyPair(BasicReaderListeners.CreateKeyPairListtener createKeyPairListtener) {
		// The reply branch returns tag FF78 as hex text through onCreateKeyPairListtener.
		this.createKeyPairListtener=createKeyPairListtener;
		this.mCommandId = CREATE_KEYPAIR_CODE;
		try {
			request(mInstructionPacker.packetCreateKeyPairCMD());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final long LOAD_QRCODE_PUBKEY =0xFF8D0000L;
	public synchronized void loadQrcodePubKey(byte[] pubKty,
			BasicReaderListeners.LoadQrCodePublicKeyListener loadQrCodePublicKeyListener) {
		// The key bytes are packed by LoadQrCodePublicKeyListenerCMD. A success reply only
		// triggers onLoadQrCodePublicKeySucc.
		this.loadQrCodePublicKeyListener=loadQrCodePublicKeyListener;
		this.mCommandId=LOAD_QRCODE_PUBKEY;
		try{
			request(mInstructionPacker.LoadQrCodePublicKeyListenerCMD(pubKty));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static final long CREATE_QRCODE_IMAGE = 0xFF8D0100L;
	public synchronized void craeteQrcodImage(String text,byte errorLevel,
			BasicReaderListeners.CreateQrCodeImageListener createQrCodeImageListener) {
		// The text and error-level byte are packed into the frame. The reply carries no image data
		// back to this class.
		this.createQrCodeImageListener=createQrCodeImageListener;
		this.mCommandId=CREATE_QRCODE_IMAGE;
		try{
			request(mInstructionPacker.CreateQrCodeImageListenerCMD(text,errorLevel));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static final long UPDATE_MASTER_KEY128=0xFF8C02010000L;
	public synchronized void updateMasterKey128(Byte keyIndex,String mkData,String cvvData,
			BasicReaderListeners.UpdateMasterKeyListener updateMasterKeyListener
	) {
		// Packs the key index together with the mkData and cvvData strings. Replies are reported
		// through the same UpdateMasterKeyListener as updateMasterKey.
		this.updateMasterKeyListener=updateMasterKeyListener;
		this.mCommandId=UPDATE_MASTER_KEY128;
		try{
			request(mInstructionPacker.packetUpdateMasterKey128CMD(keyIndex,mkData,cvvData));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static final long CIPHER_DATA_COMMAND=0xFF8A06000000L;
	public synchronized void cipherData(byte keyType, byte[] data,byte sessionKeyIndex,byte keyIndex,
			BasicReaderListeners.GetCipherDataListener getCipherDataListener
	) {
		// The packer receives the arguments in a different order from this signature: keyType,
		// sessionKeyIndex, keyIndex, then data. The reply branch returns tag FF73 and makes no
		// callback when that tag is absent.
		this.getCipherDataListener=getCipherDataListener;
		this.mCommandId=CIPHER_DATA_COMMAND;
		try{
			request(mInstructionPacker.packetGetDataCipherCMD(keyType, sessionKeyIndex,keyIndex,data));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public synchronized void cipherData(byte[] pinKey,byte[] data,
			BasicReaderListeners.GetCipherDataListener getCipherDataListener
	) {
		// Overload that sends a caller-supplied key instead of key indexes. It shares
		// CIPHER_DATA_COMMAND and the FF73 reply branch.
		this.getCipherDataListener=getCipherDataListener;
		this.mCommandId=CIPHER_DATA_COMMAND;
		try{
			request(mInstructionPacker.packetGetDataCipherCMD(pinKey, data));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long PACK_AND_ECN_DATA=0xFF8A100000L;
	public synchronized void packAndEncData(byte ecnData,byte[] TrackData,byte[]  iccData,byte[] terminalNo,byte[] pan,byte[] cardSequenceNumber,
			BasicReaderListeners.PackAndEncDataListener packAndEncDataListener
	) {
		// All six byte inputs are packed by packetPackAndEncDataCMD. The result is read from tag
		// FF73, as for cipherData, and no callback is made when the tag is absent.
		this.packAndEncDataListener=packAndEncDataListener;
		this.mCommandId=PACK_AND_ECN_DATA;
		try{
			request(mInstructionPacker.packetPackAndEncDataCMD(ecnData,TrackData,iccData,terminalNo,pan,cardSequenceNumber));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static final long GET_SIGN_DATA=0xFF110000L;
	public synchronized void getSignImage(byte[] message,byte selectPath,
			BasicReaderListeners.GetSignImageListener getSignImageListener
	) {
		// The reply branch passes the value of tag FF35 to onGetSignImageSucc.
		this.getSignImageListener=getSignImageListener;
		this.mCommandId=GET_SIGN_DATA;
		try{
			request(mInstructionPacker.packetSignImageCMD(message,selectPath));
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	public void sendData(byte[] data,int timeoutInMillis,
			BasicReaderListeners.SendCommandListnener sendCommandListnener
	) {
		// Raw passthrough that is not synchronized and bypasses the packer. The reply payload is
		// returned as hex text, and a reply without data gets no success callback.
		mCommandId=SEND_COMMAND;
		this.sendCommandListnener=sendCommandListnener;
			super.exchangeData(data,timeoutInMillis);


	}
	protected static final long GET_SIGNATURE_DATA=0xFF11000000L;
	public synchronized void getSignatureData(int timeOut,byte[]Amount,
											  BasicReaderListeners.GetSignatureDataListener getSignImageListener
	) {
		// timeOut is given in seconds: it is packed as given and multiplied by 1000 for request,
		// so 30 becomes a 30 000 ms timeout.
		mCommandId=GET_SIGNATURE_DATA;
		this.getSignatureDataListener=getSignImageListener;
		try{
			request(mInstructionPacker.packetGetSignatureDataCMD(timeOut,Amount),timeOut*1000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long GET_RANDOM_CODE = 0xFF8A080000L;
	public synchronized void getRandomCode(BasicReaderListeners.GetRandomCodeListener listener) {
		// Uses a fixed 6000 ms timeout. The reply branch returns the hex of tag FF40, or an empty
		// string when that tag is absent.
		mCommandId=GET_RANDOM_CODE;
		this.getRandomCodeListener=listener;
		try{
			request(mInstructionPacker.packetGetRandomCodeCMD(),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public synchronized void getRandomCode(byte[] data,BasicReaderListeners.GetRandomCodeListener listener) {
		// Same id, listener and reply handling as the no-argument form, with caller data packed
		// into the frame.
		mCommandId=GET_RANDOM_CODE;
		this.getRandomCodeListener=listener;
		try{
			request(mInstructionPacker.packetGetRandomCodeCMD(data),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long ENCRYPT_PIN= 0xFF8A090000L;
	public void encryptPin(EncryptPinData data, BasicReaderListeners.EncryptPinDataListener listener) {
		// Not synchronized, unlike most command methods here. The reply branch returns tag FF07 as
		// hex, or an empty string when it is absent.
		mCommandId=ENCRYPT_PIN;
		this.encryptPinDataListener=listener;
		try{
			request(mInstructionPacker.packetEnctyptPinCMD(data),6000);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	protected static final long ACTIVE_M1CARD_CODE= 0xFF10000000L;
	public synchronized void activeM1Card(BasicReaderListeners.ActiveM1CardListener listener) {
		// The M1 card commands below all use a 6000 ms request timeout. This reply returns tags
		// DF30, DF31 and DF32 as hex, each defaulting to an empty string.
		mCommandId=ACTIVE_M1CARD_CODE;
		this.activeM1CardListener=listener;
		try{
			request(mInstructionPacker.packetActiveM1CardCMD(),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long AUTH_M1CARD_CODE= 0xFF10010000L;
	public synchronized void authM1Card(M1CardAuthModel model, BasicReaderListeners.AuthM1CardListener listener) {
		// The auth model is serialized by packetAuthM1CardCMD. A success reply only triggers
		// onAuthM1CardSucc.
		mCommandId=AUTH_M1CARD_CODE;
		this.authM1CardListener=listener;
		try{
			request(mInstructionPacker.packetAuthM1CardCMD(model),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long READ_M1CARD_CODE = 0xFF10020000L;
	public synchronized void readDataFormM1Card(int index, BasicReaderListeners.ReadM1CardDataListener listener) {
		// The reply branch returns tag DF38 as hex, or an empty string when the tag or the data is
		// missing.
		mCommandId=READ_M1CARD_CODE;
		this.readM1CardDataListener=listener;
		try{
			request(mInstructionPacker.packetReadM1CardCMD(index),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long WRITE_M1CARD_CODE = 0xFF10030000L;
	public synchronized void writeDataToM1Card(int index, byte[] data, BasicReaderListeners.WriteM1CardDataListener listener) {
		// Writes the data at the given index; success is the status word alone.
		mCommandId=WRITE_M1CARD_CODE;
		this.writeM1CardDataListener=listener;
		try{
			request(mInstructionPacker.packetWriteW1CardCMD(index,data),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	protected static final long ADD_M1CARD_CODE = 0xFF10040000L;
	public synchronized void addDataToM1Card(int index, byte[] data, BasicReaderListeners.AddDataToM1CardListener listener) {
		// Same frame shape as the write command, built by packetAddW1CardCMD. Success is the
		// status word alone.
		mCommandId=ADD_M1CARD_CODE;
		this.addDataToM1CardListener=listener;
		try{
			request(mInstructionPacker.packetAddW1CardCMD(index,data),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long SUB_M1CARD_CODE = 0xFF10050000L;
	public synchronized void subDataFromM1Card(int index, byte[] data, BasicReaderListeners.SubDataFromM1CardListener listener) {
		// Built by packetSubW1CardCMD from the index and data. The reply only confirms success.
		mCommandId=SUB_M1CARD_CODE;
		this.subDataFromM1CardListener=listener;
		try{
			request(mInstructionPacker.packetSubW1CardCMD(index,data),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long COPY_M1CARD_CODE = 0xFF10060000L;
	public synchronized void copyDataFromM1Card(int srcIndex, int dstIndex, BasicReaderListeners.CopyDataFromM1CardListener listener) {
		// Sends source and destination indexes. Success is the status word alone.
		mCommandId=COPY_M1CARD_CODE;
		this.copyDataFromM1CardListener=listener;
		try{
			request(mInstructionPacker.packetCopyW1CardCMD(srcIndex,dstIndex),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long POWER_DOWN_M1CARD_CODE = 0xFF10070000L;
	public synchronized void powerDownM1Card(BasicReaderListeners.PowerOffW1CardListener listener) {
		// Command-only call, reported through powerOffW1CardListener.
		mCommandId=POWER_DOWN_M1CARD_CODE;
		this.powerOffW1CardListener=listener;
		try{
			request(mInstructionPacker.packetPowerDownM1CardCMD(),6000);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	protected static final long SECURE_READ_M1CARD_DATA= 0xFF10100000L;
	public synchronized void secureReadM1CardData(String keyA, int index,byte keyType, BasicReaderListeners.SecureReadM1CardDataListener listener) {
		// keyA, the index and keyType are packed by the packer. The reply returns the raw DF38
		// bytes, or null when that tag is missing.
		mCommandId=SECURE_READ_M1CARD_DATA;
		this.secureReadM1CardDataListener=listener;
		try{
			request(mInstructionPacker.packetSecureReadM1CardCMD(keyA,index,keyType),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected static final long SECURE_WRITE_M1CARD_DATA= 0xFF10110000L;
	public synchronized void secureWriteM1CardData(String keyA, int index,byte keyType, String m1CardData, BasicReaderListeners.SecureWriteM1CardDataListener listener) {
		// Like the secure read, but also packs the m1CardData string to write. Success carries no
		// data.
		mCommandId=SECURE_WRITE_M1CARD_DATA;
		this.secureWriteM1CardDataListener=listener;
		try{
			request(mInstructionPacker.packetSecureWriteM1CardCMD(keyA,index,keyType,m1CardData),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Private id whose upper bytes are all 0xFF. It still compares with == like the others, and
	 * DECRYPT_DATA_MPOS differs only in its last byte.
	 */
	private static final long ENCRYPE_DATA_MPOS= 0xFFFFFFFFFF8A0600L;
	public synchronized void encrypeDataByMpos(BasicReaderListeners.EnctyprDataByMposListener listener,byte[] data) {
		// The reply returns the raw value of tag FF10, or null when it is absent.
		mCommandId=ENCRYPE_DATA_MPOS;
		this.enctyprDataByMposListener=listener;
		try{
			request(mInstructionPacker.packetEncryptDataByMpos(data),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private static final long DECRYPT_DATA_MPOS= 0xFFFFFFFFFF8A0601L;
	public synchronized void decrypeDataByMpos(BasicReaderListeners.DecryptDataByMposListener listener, byte[] data) {
		// Mirrors encrypeDataByMpos and reads its result from the same FF10 tag.
		mCommandId=DECRYPT_DATA_MPOS;
		this.decryptDataByMposListener=listener;
		try{
			request(mInstructionPacker.packetDecryptDataByMpos(data),6000);
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public BasicPacker createInstructionPacker() {
		return new BasicPacker();
	}

	public void processRespPacket(BasicResponsePacket mResponsePacket) {
		// SW1 and SW2 are masked with 0xff before logging so that negative byte values print as
		// two hex digits.
		if (isShowLog) {
			Log.e(DEBUG_TAG, "SW1:"
					+ Integer.toHexString(mResponsePacket.getSw1() & 0x0ff)
					+ " SW2:"
					+ Integer.toHexString(mResponsePacket.getSw2() & 0x0ff));
		}

		// Builds the status word from two signed bytes. Masking with 0x0ff turns the byte 0x90
		// (-112) into 144, and 144 * 0x100 + 0x00 gives 0x9000.
		int sw = (mResponsePacket.getSw1() & 0x0ff) * 0x100
				+ (mResponsePacket.getSw2() & 0x0ff);

		// Any other status word becomes the error code itself. For example, SW1 0x8E and SW2 0x11
		// give 36369, which processError sends to cancelListener.
		if (sw != 0x9000) {
			processError(sw);
			return;
		}
		
		if(isShowLog){
			Log.e(DEBUG_TAG, "mCommandId=" + mCommandId);
		}

		// From here, one else-if chain compares mCommandId against each id. Only the first match
		// runs, and ids that match no branch are ignored without any callback.
		if (mCommandId == RESET) {
			if (null != resetDeviceListener) {
				resetDeviceListener.onResetDeviceSucc();
			}
		} else if (mCommandId == GET_DEVICE_CAPABILITY) {
			processResult_onGetDeviceCapability(mResponsePacket.getData());
		} else if (mCommandId == GET_DATE_TIME) {
			if (null != getDateTimeListener) {
				try {
					// Decoding uses US-ASCII. If that charset were unavailable the listener would
					// get onError 19 with its MPosResultCode text.
					String dateTime = new String(mResponsePacket.getData(),"US-ASCII");
					getDateTimeListener.onGetDateTimeSucc(dateTime);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					getDateTimeListener.onError(
									19,
									MPosResultCode
											.getDescription(19));
				}

			}
		} else if (mCommandId == SET_DATE_TIME) {
			if (null != setDateTimeListener) {
				setDateTimeListener.onSetDateTimeSucc();
			}
		} else if (mCommandId == GET_DEVICE_INFO) {
			if (null != getDeviceInfoListener) {
				// processResult_onGetDeviceInfo builds the result even from a partial reply. Any
				// tag it does not find leaves that field unset.
				MPosDeviceInfo deviceInfo = processResult_onGetDeviceInfo(mResponsePacket
						.getData());
				getDeviceInfoListener.onGetDeviceInfoSucc(deviceInfo);
			}
		} else if (mCommandId == SET_TERMINAL_INFO) {
			if (null != setTerminalInfoListener)
				setTerminalInfoListener.onSetTerminalInfoSucc();
		} else if (mCommandId == TEST_COMM_LINK) {
			if (null != testCommunicationLinkListener) {
				testCommunicationLinkListener.onTestCommunicationLinkSucc();
			}
		} else if (mCommandId == CHECK_ICCARD_ON) {
			if (null != checkICCardOnListener) {
				checkICCardOnListener.onCheckICCardOnSucc(true);
			}
		} else if (mCommandId == WAITING_CARD) {
			if (null != waitingCardListener) {
				if (mResponsePacket.getData() != null) {
					// Tag FF4E must hold exactly one byte: 0x02 is IC_CARD, 0x01 is MAGNETIC_CARD
					// and 0x04 is RF_CARD. A wrong length or any other value reports onError 19
					// and stops.
					Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket.getData());

					BERTLV dataBERTLV = data.get("FF4E");
					if (dataBERTLV != null) {
						if (dataBERTLV.getLength() != 1) {
							waitingCardListener
									.onError(
											19,
											MPosResultCode
													.getDescription(19));
							return;
						}
						byte dataValue = dataBERTLV.getValueBytes()[0]; 
						if (dataValue == 0x02) {
							waitingCardListener
									.onWaitingCardSucc(BasicReaderListeners.CardType.IC_CARD);
						} else if( dataValue ==0x01){
							waitingCardListener
									.onWaitingCardSucc(BasicReaderListeners.CardType.MAGNETIC_CARD);
						} else if( dataValue == 0x04){
							waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.RF_CARD);
						}else {   
							waitingCardListener
									.onError(
											19,
											MPosResultCode
													.getDescription(19));
							return;
						}
					} else {
						// With FF4E missing, the listener is told directly and processError(19)
						// then reaches the same waitingCardListener through the WAITING_CARD
						// branch, so onError arrives twice.
						waitingCardListener.onError(19,
								MPosResultCode.getDescription(19));
						processError(19);
					}
				} else {
					processError(19);
				}
			}
		} else if (mCommandId == WAITING_CARD_UNPLUG) {
			if (null != waitingCardUnplugListener) {
				waitingCardUnplugListener.onWaitingCardUnplugSucc();
			}
		} else if (mCommandId == POWER_UP_ICCARD) {
			if (null != powerUpICCardListener) {
				// Stays an empty string when the reply carries no data, so onPowerUpICCardSucc is
				// still called with an empty answer.
				String atr = "";
				if (mResponsePacket.getData() != null) {
					Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket.getData());
					BERTLV dataBERTLV = data.get("FF4F");
					atr = ByteUtils.byte2hex(dataBERTLV.getValueBytes());
				}
				powerUpICCardListener.onPowerUpICCardSucc(atr);
			}
		} else if (mCommandId == POWER_DOWN_ICCARD) {
			if (null != powerDownICCardListener) {
				powerDownICCardListener.onPowerDownICCardSucc();
			}
		} else if (mCommandId == SEND_APDU) {
			if (null != sendAPDUListener) {
				// A reply without data is reported as error 19. Otherwise the raw FF4D value
				// becomes the APDU response.
				if(mResponsePacket.getData() == null){
					processError(19);
					return;
				}else{
					Hashtable<String, BERTLV>  data = TlvUtils.parseTLV(mResponsePacket.getData());
					BERTLV  dataBERTLV = data.get("FF4D");
					sendAPDUListener.onSendAPDUSucc(dataBERTLV.getValueBytes());
				}
			}
		}else if(mCommandId==TJ_ABC_ETC){
			// Same parsing as SEND_APDU, since both commands share sendAPDUListener and tag FF4D.
			if (null != sendAPDUListener) {
				if(mResponsePacket.getData() == null){
					processError(19);
					return;
				}else{
					Hashtable<String, BERTLV>  data = TlvUtils.parseTLV(mResponsePacket.getData());
					BERTLV  dataBERTLV = data.get("FF4D");
					sendAPDUListener.onSendAPDUSucc(dataBERTLV.getValueBytes());
				}
			}
		} else if (mCommandId == CLEAR_SCREEN_BACKLIGHT_OFF) {
			if (null != clearScreenAndBackLightOffListener) {
				clearScreenAndBackLightOffListener
						.onClearScreenAndBackLightOffSucc();
			}
		} else if (mCommandId == SET_BACKLIGHT_LEVEL) {
			if (null != setBackLightLevelListener)
				setBackLightLevelListener.onSetBackLightLevelSucc();
		} else if (mCommandId == BACKLIGHT_OFF) {
			if (null != backLightOffListener) {
				backLightOffListener.onBackLightOffSucc();
			}
		} else if (mCommandId == BACKLIGHT_ON) {
			if (null != backLightOnListener) {
				backLightOnListener.onBackLightOnSucc();
			}
		} else if (mCommandId == CLEAR_SCREEN) {
			if (null != clearScreenListener) {
				clearScreenListener.onClearScreenSucc();
			}
		} else if (mCommandId == DISPLAY_LINE) {
			if (null != displayLinesListener) {
				displayLinesListener.onDisplayLinesSucc();
			}
		} else if (mCommandId == DISPLAY_FORMAT) {
			if (null != displayLinesListener) {
				displayLinesListener.onDisplayLinesSucc();
			}
		} else if (mCommandId == BEEP) {
			if (null != beepListener) {
				beepListener.onBeepSucc();
			}
		} else if (mCommandId == GET_KEYBOARD_KEY) {
			if (null != keyBoardInputListener) {
				// A new MPosKeyBoardData is built for each reply; its flags come only from the
				// first byte of tag FF31.
				byte[] data = mResponsePacket.getData(); 
				MPosKeyBoardData keyBoardData = new MPosKeyBoardData();
				if(data == null){
					processError(19);
					return;
				}else{
					Hashtable<String, BERTLV>  dataParser = TlvUtils.parseTLV(mResponsePacket.getData());
					
					
					BERTLV bertlv = dataParser.get("FF31");
					// 0x0D (ASCII CR) sets the confirm flag and 0x1B (ASCII ESC) the cancel flag.
					// Any other byte is treated as a timeout.
					if(bertlv.getValueBytes()[0] == (byte)0x0D){
						keyBoardData.setInputConfirm(true);
					}else if(bertlv.getValueBytes()[0] == (byte)0x1B){
						keyBoardData.setInputCancle(true);
					}else{
						keyBoardData.setTimeOut(true);
					}
					keyBoardInputListener.onGetDeviceKeyBoardSucc(keyBoardData);
				}
				
			}
		} else if (mCommandId == SET_MPOS_BASICPARAM) {
			if (null != setTraceNOListener) {
				setTraceNOListener.onSetUserDataSucc();
			}
		} else if (mCommandId == GET_MPOS_BASICPARAM) {
			// The basic-parameter reply is shared by getTraceNO, getTaximeterData and
			// getTerminalData. Every field defaults to an empty string, or null for the taximeter
			// bytes, when its tag is absent.
			byte[] data = mResponsePacket.getData();
			String traceNO = "";
			String traceHead = "";
			String batchNO = "";
			String merchantName = "";
			String merchantNo = "";
			String terminalNo = "";
			byte[] taxiMeterData = null;
			// Any exception in this block, including charset failures, is swallowed without a
			// callback, so a listener waiting on this reply hears nothing.
			try {
				if(data == null){
					processError(19);
					return;
				}else{
					Hashtable<String, BERTLV> dataParser = TlvUtils
							.parseTLV(mResponsePacket.getData());
					
					BERTLV sysTraceAuditNO = dataParser.get("FF02");
					
					BERTLV batchNOBERTLV = dataParser.get("FF2D");
					
					BERTLV merchantNameBERTLV = dataParser.get("FF52");
					
					BERTLV merchantNOBERTLV = dataParser.get("FF51");
					
					BERTLV terminalNOBERTLV = dataParser.get("FF53");
					
					BERTLV taxiMeterBERTLV = dataParser.get("DF01");
	
					if (sysTraceAuditNO != null) {
						traceNO = new String(sysTraceAuditNO.getValueBytes(),"US-ASCII");
						// traceHead keeps the bare FF02 trace number before the batch number is
						// prefixed to traceNO below.
						traceHead = traceNO;
					}
					if (batchNOBERTLV != null) {
						batchNO = new String(batchNOBERTLV.getValueBytes(),"US-ASCII");
						// FF2D "000001" and FF02 "000123" give traceNO "000001000123", while
						// traceHead stays "000123".
						traceNO = batchNO + traceNO;
					}
					if (merchantNameBERTLV != null) {
						// The merchant name is decoded with GB2312; the other text fields here use
						// US-ASCII.
						merchantName = new String(merchantNameBERTLV.getValueBytes(),"GB2312");
					}
					if (merchantNOBERTLV != null) {
						merchantNo = new String(merchantNOBERTLV.getValueBytes(),"US-ASCII");
					}
					if (terminalNOBERTLV != null) {
						terminalNo = new String(terminalNOBERTLV.getValueBytes(),"US-ASCII");
					}
					if(taxiMeterBERTLV != null){
						taxiMeterData = taxiMeterBERTLV.getValueBytes();
					}
					
					if(taxiMeterBERTLV != null){
						taxiMeterData = taxiMeterBERTLV.getValueBytes();
					}
					/**
					 * 出租车数据封装
					 */
					UserData taxiMeterUserData = new UserData();
					
					// The UserData gets the bare trace number, not the batch-prefixed string that
					// getTraceNOListener receives.
					taxiMeterUserData.setBatchNo(batchNO);
					taxiMeterUserData.setTraceNo(traceHead);
					taxiMeterUserData.setMerchantNo(merchantNo);
					taxiMeterUserData.setMerchantName(merchantName);
					taxiMeterUserData.setTaximeterData(taxiMeterData);
					taxiMeterUserData.setTerminalNo(terminalNo);
					
					// Both listeners are notified when set, and neither field is cleared, so a
					// listener stored by an earlier call still receives later basic-parameter
					// replies.
					if (getTaximeterDataListener != null){
						getTaximeterDataListener.onGetTaximeterDataSucc(taxiMeterUserData);
					}
					
					if (null != getTraceNOListener)
						getTraceNOListener.onGetUserDataSucc(traceNO);
				}
			} catch (Exception e) {

			}

		} else if (mCommandId == LIGHT_ON) {
			if (null != lightOnListener) {
				lightOnListener.onLightOnSucc();
			}
		} else if (mCommandId == LIGHT_OFF) {
			if (null != lightOffListener) {
				lightOffListener.onLightOffSucc();
			}
		} else if (mCommandId == GET_DEVICE_ELECTRICITY) {
			byte[] data = mResponsePacket.getData(); 
			// Starts at BAD_BATTERY, so an in-range tag with an unlisted value such as 7 still
			// reports BAD_BATTERY.
			BasicReaderListeners.DeviceElectricity deviceEletricty = BasicReaderListeners.DeviceElectricity.BAD_BATTERY ;
			if(data == null){
				processError(19);
			}else{
				Hashtable<String, BERTLV> dataParser = TlvUtils
						.parseTLV(mResponsePacket.getData());
				BERTLV bertlv = dataParser.get("FF54");
				if(bertlv != null && bertlv.getValueBytes() != null && bertlv.getValueBytes().length == 1){
					byte value = bertlv.getValueBytes()[0];
					if(value == 0){
						deviceEletricty =  BasicReaderListeners.DeviceElectricity.BAD_BATTERY ;
					} else if(value == 1){
						deviceEletricty =  BasicReaderListeners.DeviceElectricity.NEED_CHARGE ;
					} else if(value == 2){
						deviceEletricty =  BasicReaderListeners.DeviceElectricity.LOW_BATTERY ;
					} else if(value == 3){
						deviceEletricty =  BasicReaderListeners.DeviceElectricity.NORMAL_BATTERY ;
					} else if(value == 4){
						deviceEletricty =  BasicReaderListeners.DeviceElectricity.HIGH_BATTERY ;
					} else if(value == 5){
						deviceEletricty =  BasicReaderListeners.DeviceElectricity.FULL_BATTERY ;
					}
				}else{
					// A missing or wrongly sized FF54 sends error 19 through processError, yet the
					// success callback below still runs with the default level.
					processError(19);
				}
			}
			if (null != getDeviceElectricityListener)
				getDeviceElectricityListener.onGetDeviceElectricitySucc(deviceEletricty);

		} else if (mCommandId == RESET_PRINTER) {
			// 无回调
		} else if (mCommandId == GET_PRINTER_STATE) {
			byte[] data = mResponsePacket.getData(); 
			// Starts at PRINT_NORMAL. Values 0 to 6 of tag FF37 select the state, and any other
			// single byte keeps the default.
			BasicReaderListeners.PrintState printState = BasicReaderListeners.PrintState.PRINT_NORMAL;
			if(data == null){
				processError(19);
			}else{
				Hashtable<String, BERTLV> dataParser = TlvUtils
						.parseTLV(mResponsePacket.getData());
				BERTLV bertlv = dataParser.get("FF37");
				if(bertlv != null && bertlv.getValueBytes() != null && bertlv.getValueBytes().length == 1){
					byte value = bertlv.getValueBytes()[0];
					if (value == 0) {
						printState = BasicReaderListeners.PrintState.PRINT_NORMAL;
					} else if (value == 1) {
						printState = BasicReaderListeners.PrintState.OUT_OF_PAPER;
					} else if (value == 2) {
						printState = BasicReaderListeners.PrintState.PRINT_BUSY;
					} else if (value == 3) {
						printState = BasicReaderListeners.PrintState.NOT_RESPONSE;
					} else if (value == 4) {
						printState = BasicReaderListeners.PrintState.PRINT_ERROR;
					} else if (value == 5) {
						printState = BasicReaderListeners.PrintState.LOW_BATTERY;
					} else if (value == 6) {
						printState = BasicReaderListeners.PrintState.NO_BATTERY;
					}
				}else{
					// As with battery level, a malformed FF37 causes onError 19 and then
					// onGetPrintStateSucc with the default state.
					processError(19);
				}
			}
			
			if (null != getPrintStateListener)
				getPrintStateListener.onGetPrintStateSucc(printState);
		} else if (mCommandId == SET_PRINTER_FORMAT) {
			// 无回调
		} else if (mCommandId == PRINT_DATA) {
			if (null != printListener) {
				printListener.onPrintSucc();
			}
		} else if (mCommandId == PRINT_BITMAP) {
			// 无回调
		} else if (mCommandId == LOAD_X509_CERT) {
			if (null != loadX509CrtListener) {
				loadX509CrtListener.onLoadX509CrtSucc();
			}
		} else if (mCommandId == READ_X509_CERT) {
			// The TLV data is parsed before the listener check, so this work happens even when no
			// listener is set.
			Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
					.getData());
			BERTLV bertlv = data.get("FF47");
			if (null != readX509CrtListener) {
				readX509CrtListener.onReadX509CrtSucc(bertlv.getValueBytes());
			}
		} else if (mCommandId == GET_RSA_PIN) {
			Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
					.getData());

			BERTLV pinCypher = data.get("FF48");
			BERTLV pinlength = data.get("FF78");

			if (null != requestRSAPinListener) {
				// The FF78 length arrives as an ASCII digit: subtracting '0' turns the byte 0x36
				// ('6') into 6.
				requestRSAPinListener.onRequestRSAPinSucc(
						pinCypher.getValueBytes(),
						pinlength.getValueBytes()[0] - '0');
			}
		} else if (mCommandId == READ_REVERSAL) {
			processResult_onReadReversal(mResponsePacket.getData());
		} else if (mCommandId == WRITE_REVERSAL) {
			if (null != writeReversalListener) {
				writeReversalListener.onWriteReversalSucc();
			}
		} else if (mCommandId == CLEAR_REVERSAL) {
			if (null != clearReversalListener) {
				clearReversalListener.onClearReversalSucc();
			}
		} else if (mCommandId == ADD_AID) {
			if (null != addAidListener) {
				addAidListener.onAddAidSucc();
			}
		} else if (mCommandId == ADD_AID_VERSION) {
			if (null != setAidVersionListener) {
				setAidVersionListener.onSetAidVersionSucc();
			}
		} else if (mCommandId == ADD_PUBLIC_KEY_VERSION) {
			if (null != setPubKeyVersionListener) {
				setPubKeyVersionListener.onSetPubKeyVersionSucc();
			}
		} else if (mCommandId == CLEAR_AIDS) {
			if (null != clearAidsListener) {
				clearAidsListener.onClearAidsSucc();
			}
		} else if (mCommandId == DELETE_AID) {
			if (null != deleteAidListener) {
				deleteAidListener.onDeleteAidSucc();
			}
		} else if (mCommandId == ADD_PUBLIC_KEY) {
			// addPubKeyListener takes priority. The FF36 value, or null when that tag is absent,
			// goes to the cipher listener only when the plain listener is unset.
			if (null != addPubKeyListener) {
				addPubKeyListener.onAddPubKeySucc();
			} else if (null != addPubKeyCipherListener) {
				Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
						.getData());

				BERTLV resultTlv = data.get("FF36");

				addPubKeyCipherListener
						.onAddPubKeyCipherSucc(resultTlv != null ? 
								resultTlv.getValueBytes() :null);
			}
		} else if (mCommandId == DELETE_PUBLIC_KEY) {
			if (null != deletePubKeyListener) {
				deletePubKeyListener.onDeletePubKeySucc();
			}
		} else if (mCommandId == CLEAR_PUBLIC_KEY) {
			if (null != clearPubKeysListener) {
				clearPubKeysListener.onClearPubKeysSucc();
			}
		} else if (mCommandId == SET_TLV) {
			if (null != setTLVListener) {
				setTLVListener.onSetTLVSucc();
			}
		} else if (mCommandId == CONFIG_DOL) {
			if (null != configDolListener) {
				configDolListener.onConfigDolSucc();
			}
		} else if (mCommandId == GET_DOL_DATA) {
			if (null != getDolDataListener) {
				getDolDataListener.onGetDolDataSucc(mResponsePacket.getData());
			}
		} else if (mCommandId == EMV_START) {
			// Returns before parsing when no listener is registered, so the reply is dropped.
			if (null == startEmvTradeListener)
				return;
			MPosSelectApplicationResult selectApplicationResult = new MPosSelectApplicationResult();
			if(mResponsePacket.getData() == null){
				processError(19);
				return;
			}else{
					Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket.getData());
					BERTLV resultBERTLV = data.get("FF71");
					// FF71 must be exactly one byte: 0xA0 means the selection data follows, 0xFE
					// means magnetic fallback, 0xFF reports code 21, and anything else reports
					// code 19.
					if(resultBERTLV != null && resultBERTLV.getValueBytes() != null && resultBERTLV.getValueBytes().length == 1 ){
					if (resultBERTLV.getValueBytes()[0] == (byte)0xa0) {
						// Whether or not other tags are present, the result is SELECT_COMPLETE
						// with no AID list. The tags that follow fill in the card fields.
						if (data.keySet().size() == 1) {
							/** 若仅有一个data域，表明该交易已完成 **/
							selectApplicationResult
									.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
							selectApplicationResult.setAids(null);
						} else {
							selectApplicationResult
									.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
							selectApplicationResult
							.setAids(null);
						}
						BERTLV panBERTLV = data.get("FF03");
						if (panBERTLV != null && panBERTLV.getValueBytes() != null) {
							try {
								selectApplicationResult.setPan(new String(
										panBERTLV.getValueBytes(), "gbk"));
							} catch (Exception e) {

							}
						}
						
						// Tag 57 is kept twice: as hex in tracke2Cipher and as text decoded with
						// gbk in track2.
						BERTLV track2BERTLV = data.get("57");
						if (track2BERTLV != null && track2BERTLV.getValueBytes() != null) {
							try {
								String track2Ciphertext = ByteUtils
										.byte2hex(track2BERTLV.getValueBytes());
								selectApplicationResult.setTrack2(new String(
										track2BERTLV.getValueBytes(), "gbk"));
								selectApplicationResult
										.setTracke2Cipher(track2Ciphertext);
							} catch (Exception e) {

							}
						}
						BERTLV cardHolderNameBERTLV = data.get("5F20");
						if (cardHolderNameBERTLV != null && cardHolderNameBERTLV.getValueBytes() != null) {
							try {
								selectApplicationResult
										.setCardHolderName(new String(
												cardHolderNameBERTLV.getValueBytes(), "gbk"));
							} catch (Exception e) {

							}
						}
						BERTLV expiryDateBERTLV = data.get("5F24");
						if (expiryDateBERTLV != null && expiryDateBERTLV.getValueBytes() != null) {
							try {
								// Only the first four characters of the expiry are kept, so
								// "251231" becomes "2512". A shorter value makes substring throw,
								// the catch swallows it, and the expiry stays unset.
								String expireDateTemp = new String(
										expiryDateBERTLV.getValueBytes(), "gbk");
								String expiredateFinal = "";
								if (expireDateTemp != null) {
									expiredateFinal = expireDateTemp.substring(0, 4);
								} else {
									expiredateFinal = expireDateTemp;
								}
								selectApplicationResult
										.setExpireDate(expiredateFinal);
							} catch (Exception e) {

							}
						}
						BERTLV pansnBERTLV = data.get("5F34");
						if (pansnBERTLV != null && pansnBERTLV.getValueBytes() != null) {
							try {
								selectApplicationResult.setPanSerial(new String(
										pansnBERTLV.getValueBytes(), "gbk"));
							} catch (Exception e) {

							}
						}
						// Every optional field decode above swallows its own exceptions, so this
						// callback is still reached when a field fails to decode.
						startEmvTradeListener
								.onStartEmvTradeSucc(selectApplicationResult);
					} else if (resultBERTLV.getValueBytes()[0] == (byte)0xfe) {
						/** 刷磁卡 **/
						selectApplicationResult
								.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
						selectApplicationResult.setAids(null);
						startEmvTradeListener
								.onStartEmvTradeSucc(selectApplicationResult);
					} else if (resultBERTLV.getValueBytes()[0] == (byte)0xff) {
						processError(21);
					} else {
						/** 非法参数 **/
						processError(19);
					}
				}else{
					processError(19);
				}

			}

		} else if (mCommandId == EMV_FINAL_SELECT_APPLICATION) {
			if (null == finalSelectListener)
				return;
			MPosSelectApplicationResult selectApplicationResult = new MPosSelectApplicationResult();
			if(mResponsePacket.getData() == null){
				processError(19);
				return;
			}else{
					Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket.getData());
					
					BERTLV resultBERTLV = data.get("FF71");
					
					if(resultBERTLV != null && resultBERTLV.getValueBytes() != null && resultBERTLV.getValueBytes().length == 1){
					if (resultBERTLV.getValueBytes()[0] == (byte)0xa0) {
						// One tag means the application was chosen outright (SELECT_COMPLETE).
						// More tags lead to SELECT_MANUAL, though no AID list is attached.
						if (data.keySet().size() == 1) {
							/** 若仅有一个data域，表明该交易已完成 **/
							selectApplicationResult
									.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
							selectApplicationResult.setAids(null);
						} else {
							/** 多于一个data域，需要客户来选择AID **/
							selectApplicationResult
									.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_MANUAL);
							selectApplicationResult
							.setAids(null);
						}
						finalSelectListener
								.onFinalSelectSucc(selectApplicationResult);
					} else if (resultBERTLV.getValueBytes()[0] == (byte)0xfe) {
						/** 刷磁卡 **/
						selectApplicationResult
								.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
						selectApplicationResult.setAids(null);
						finalSelectListener
								.onFinalSelectSucc(selectApplicationResult);
					} else if (resultBERTLV.getValueBytes()[0] == (byte)0xff) {
						processError(21);
					} else {
						/** 非法参数 **/
						processError(19);
					}
				}else{
					processError(19);
				}

			}

		} else if (mCommandId == EMV_PROCESS) {
			if (null == eMVProcessListener)
				return;
			MPosEMVProcessResult eMVProcessResult = new MPosEMVProcessResult();
			if(mResponsePacket.getData() == null){
				processError(19);
				return;
			}
		else{
				  Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
							.getData());
				 
				 BERTLV resultBERTLV = data.get("FF71");
				 
					
					if(resultBERTLV != null && resultBERTLV.getValueBytes() != null && resultBERTLV.getValueBytes().length == 1){
					if (resultBERTLV.getValueBytes()[0] == (byte)0xa0) {
						// Stays null unless FF6C is a single byte of 0, 1, 2 or 5.
						MPosEMVProcessResult.CardHolderAuthentication authentication = null;
						if(mResponsePacket.getData() != null){
							BERTLV cardHolderAuthenticationBERTLV = data.get("FF6C");
							if(cardHolderAuthenticationBERTLV != null && cardHolderAuthenticationBERTLV.getValueBytes() != null && cardHolderAuthenticationBERTLV.getValueBytes().length == 1){
								if (cardHolderAuthenticationBERTLV.getValueBytes()[0] == 0) {
									authentication = MPosEMVProcessResult.CardHolderAuthentication.WITHOUT_ONLINE_PIN;
								} else if (cardHolderAuthenticationBERTLV.getValueBytes()[0] == 1) {
									authentication = MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH;
								} else if (cardHolderAuthenticationBERTLV.getValueBytes()[0] == 2) {
									authentication = MPosEMVProcessResult.CardHolderAuthentication.OFFLINE_PIN_AUTH;
								} else if (cardHolderAuthenticationBERTLV.getValueBytes()[0] == 5) {
									authentication = MPosEMVProcessResult.CardHolderAuthentication.CREDENTIAL_AUTH;
								} else {
									// An unknown FF6C value reports error 19 but does not return.
									// If FF03 is present, onEMVProcessSucc still follows with a
									// null authentication.
									processError(19);
								}
							}else{
								processError(19);
							}
							BERTLV panBERTLV = data.get("FF03");
							  
							BERTLV track2BERTLV = data.get("57");
							if (track2BERTLV != null && track2BERTLV.getValueBytes() != null) {
								try{
									String track2Ciphertext = ByteUtils
											.byte2hex(track2BERTLV.getValueBytes());
									eMVProcessResult.setTrack2(new String(
										track2BERTLV.getValueBytes(), "gbk"));
									eMVProcessResult.setTracke2Cipher(track2Ciphertext);
								}catch (Exception e) {
	
								}
								
							}
							BERTLV cardHolderBERTLV = data.get("5F20");
							if (cardHolderBERTLV != null && cardHolderBERTLV.getValueBytes() != null) {
								try{
									eMVProcessResult.setCardHolderName(new String((cardHolderBERTLV.getValueBytes()), "gbk"));
								}catch (Exception e) {
	
								}
								
							}
							BERTLV expireDateBERTLV = data.get("5F24");
							if (expireDateBERTLV != null && expireDateBERTLV.getValueBytes() != null) {
								try{
									String expireDate = new String(expireDateBERTLV.getValueBytes(), "gbk");
									String expireDateFormat = "";
									if(expireDate != null){
										// Keeps four characters of the expiry, so a value like
										// "251231" becomes "2512". Shorter values leave the expiry
										// unset because the exception is swallowed.
										expireDateFormat = expireDate.substring(0, 4);
									}else{
										expireDateFormat = expireDate;
									}
									eMVProcessResult.setExpireData(expireDateFormat);
								}catch (Exception e) {
	
								}
								
							}
							BERTLV panSerialBERTLV = data.get("5F34");
							if (panSerialBERTLV != null && panSerialBERTLV.getValueBytes() != null) {
								try{
									eMVProcessResult.setPanSerial(new String((panSerialBERTLV.getValueBytes()), "gbk"));
								}catch (Exception e) {
	
								}
								
							}
							String pan = null;
							// The PAN (FF03) is the one required field in this branch: without it
							// the error is reported and no success callback follows.
							if (panBERTLV == null) {
								 				processError(19);
								 				return;
											}
										try{
											pan = new String(panBERTLV.getValueBytes(), "US-ASCII");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
											processError(19);
										}
							BERTLV randomCodeBERTLV = data.get("FF40");
							if(randomCodeBERTLV!=null && randomCodeBERTLV.getValueBytes() !=null){
								try {
									// The FF40 random code is converted to hex text with
									// bytesToHexString over its full length.
									String randomCode=StringUtil.bytesToHexString(randomCodeBERTLV.getValueBytes(),
											randomCodeBERTLV.getValueBytes().length);
									eMVProcessResult.setRandomCode(randomCode);
								} catch (Exception e) {
								}

							}
							eMVProcessResult.setAuthentication(authentication);
							eMVProcessResult.setPan(pan);
							eMVProcessListener.onEMVProcessSucc(eMVProcessResult   );
						}else{
							  processError(19);
						}
						
						
					} else if (resultBERTLV.getValueBytes()[0] == (byte)0xfe) {
						/** 刷磁卡 **/
						eMVProcessResult
								.setAuthentication(MPosEMVProcessResult.CardHolderAuthentication.IC_FALL_BACK);
						eMVProcessListener.onEMVProcessSucc(eMVProcessResult);
					} else if (resultBERTLV.getValueBytes()[0] == (byte)0xff) {
						processError(21); 
					} else {
						/** 非法参数 **/
						processError(19);
					}
				}else{
					processError(19);
				}
			

			}

		} else if (mCommandId == EMV_CONTINUE_PROCESS) {
			if (null == eMVContinueTradeListener)
				return;
			MPosEMVContinueTradeResult eMVContinueTradeResult = new MPosEMVContinueTradeResult();
			if(mResponsePacket.getData() == null){
				processError(19);
				return;
			} else{
					Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
							.getData());
					
					
					BERTLV actionBERTLV = data.get("FF71");
					if(actionBERTLV != null && actionBERTLV.getValueBytes() != null && actionBERTLV.getValueBytes().length == 1){
						// FF71 values 0 (APPROVE) and 2 (ONLINE_REQUEST) both need tag FF56, and
						// value 1 (DENIAL) does not.
						if (actionBERTLV.getValueBytes()[0] == 0) {
							MPosEMVContinueTradeResult.EMVContinueTradeOption emvContinueTradeOptions = MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE;
							BERTLV dolBERTLV = data.get("FF56");
							if(dolBERTLV != null && dolBERTLV.getValueBytes() != null){
								// dol drops the first byte of the FF56 value, while dolWithTag
								// keeps the whole value. A 5-byte value gives a 4-byte dol.
								byte[] dol = new byte[dolBERTLV.getValueBytes().length - 1];
								System.arraycopy(dolBERTLV.getValueBytes(), 1, dol, 0,
										dolBERTLV.getValueBytes().length - 1);
				
								eMVContinueTradeResult
										.setOption(emvContinueTradeOptions);
								eMVContinueTradeResult.setDolWithTag(dolBERTLV.getValueBytes());
								eMVContinueTradeResult.setDol(dol);
								eMVContinueTradeListener
										.onEMVContinueTradeSucc(eMVContinueTradeResult);
							}else{
								processError(19);
							}
							
						} else if (actionBERTLV.getValueBytes()[0] == 1) {
							eMVContinueTradeResult
									.setOption(MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL);
							eMVContinueTradeListener
									.onEMVContinueTradeSucc(eMVContinueTradeResult);
						} else if (actionBERTLV.getValueBytes()[0] == 2) {
							MPosEMVContinueTradeResult.EMVContinueTradeOption emvContinueTradeOptions = MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST;
							BERTLV dolBERTLV = data.get("FF56");
							if(dolBERTLV != null && dolBERTLV.getValueBytes() != null){
								byte[] dol = new byte[dolBERTLV.getValueBytes().length - 1];
								System.arraycopy(dolBERTLV.getValueBytes(), 1, dol, 0,
										dolBERTLV.getValueBytes().length - 1);
						
								eMVContinueTradeResult
										.setOption(emvContinueTradeOptions);
								eMVContinueTradeResult.setDol(dol);
								eMVContinueTradeResult.setDolWithTag(dolBERTLV.getValueBytes());
								eMVContinueTradeListener
										.onEMVContinueTradeSucc(eMVContinueTradeResult);
							}else{
								processError(19);
							}
						
						} else if (actionBERTLV.getValueBytes()[0] == (byte)0xa0) {
							processError(19);
						} else if (actionBERTLV.getValueBytes()[0] == (byte)0xff) {
							processError(21);
						} else {
							/** 非法参数 **/
							processError(19);
						}
					}else{
						processError(19);
					}
			}
		} else if (mCommandId == EMV_COMPLETE) {
			if (null == eMVCompleteListener)
				return;
			MPosEMVCompleteResult eMVCompleteResult = new MPosEMVCompleteResult();
			if(mResponsePacket.getData() != null){
				Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
						.getData());
				BERTLV actionBERTLV = data.get("FF71");
				if(actionBERTLV != null && actionBERTLV.getValueBytes() != null && actionBERTLV.getValueBytes().length == 1){
					// 0 is AC_APPROVE and 1 is AC_DENIAL, each requiring FF56. Any other single
					// byte is reported as IC_TRADE_FAILED through the success callback rather than
					// as an error.
					if (actionBERTLV.getValueBytes()[0] == 0) {
						MPosEMVCompleteResult.AC ac = MPosEMVCompleteResult.AC.AC_APPROVE;
						BERTLV dolBERTLV = data.get("FF56");
						if(dolBERTLV != null && dolBERTLV.getValueBytes() != null){
							// responDOL drops the first byte of the FF56 value, and
							// responDOLWithTag keeps the full value, as in the continue-trade
							// branch.
							byte[] responDOL = new byte[dolBERTLV.getValueBytes().length - 1];
							System.arraycopy(dolBERTLV.getValueBytes(), 1, responDOL,
									0, dolBERTLV.getValueBytes().length - 1);
						
							eMVCompleteResult.setAc(ac);
							eMVCompleteResult.setResponDOL(responDOL);
							eMVCompleteResult.setResponDOLWithTag(dolBERTLV.getValueBytes());
							eMVCompleteListener.onEMVCompleteSucc(eMVCompleteResult);
						}else{
							processError(19);
						} 
					} else if (actionBERTLV.getValueBytes()[0] == 1) {
						MPosEMVCompleteResult.AC ac = MPosEMVCompleteResult.AC.AC_DENIAL;
						BERTLV dolBERTLV = data.get("FF56");
						if(dolBERTLV != null && dolBERTLV.getValueBytes() != null){
							byte[] responDOL = new byte[dolBERTLV.getValueBytes().length - 1];
							System.arraycopy(dolBERTLV.getValueBytes(), 1, responDOL,
									0, dolBERTLV.getValueBytes().length - 1);
							
							eMVCompleteResult.setAc(ac);
							eMVCompleteResult.setResponDOL(responDOL);
							eMVCompleteResult.setResponDOLWithTag(dolBERTLV.getValueBytes());
							eMVCompleteListener.onEMVCompleteSucc(eMVCompleteResult);
						}else{
							processError(19);
						}
					
					} else {
						eMVCompleteResult
								.setAc(MPosEMVCompleteResult.AC.IC_TRADE_FAILED);
						eMVCompleteListener.onEMVCompleteSucc(eMVCompleteResult);
					}
				}else{
					processError(19);
				}
				
			}else{
				processError(19);
			}
	
		} else if (mCommandId == EMV_STOP) {
			if (null != eMVStopListener) {
				eMVStopListener.onEMVStopSucc();
			}
		} else if (mCommandId == LOAD_TRACK_KEY) {
			if(null != loadTrackKeyListener){
				loadTrackKeyListener.onLoadTrackKeySucc();
			}
		}else if (mCommandId == LOAD_PIN_KEY) {
			if(null != loadPinKeyListener){
				loadPinKeyListener.onLoadPinKeySucc();
			}
		}else if (mCommandId == LOAD_MAC_KEY) {
			if(null != loadMacKeyListener){
				loadMacKeyListener.onLoadMacKeySucc();
			}
		}else if (mCommandId == LOAD_SESSION_KEY) {
			if(null != loadSessionKeyListener){
				loadSessionKeyListener.onLoadSessionKeySucc();
			}
		} else if (mCommandId == CAL_MAC) {
			if (null == calcMacListener)
				return;
			if(mResponsePacket.getData() != null){
				Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
						.getData());
				BERTLV macBERTLV = data.get("FF0E");
				if(macBERTLV != null){
					calcMacListener.onCalcMacSucc(macBERTLV.getValueBytes());
				}else{
					processError(19);
				}	
			}else{
				processError(19);		
			}

		} else if (mCommandId == INPUT_PIN) {
			// Returns without any callback only when all three PIN listeners are null.
			if (null == inputPinListener && null == yjInputPinListener &&
					null == inputPinLengthListener )
				return;
			if(mResponsePacket.getData() != null){
				Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
						.getData());
				BERTLV pinBERTLV = data.get("FF07");
				BERTLV randomCodeBERTLV=data.get("FF40");
				BERTLV pinlengthBERTLV=data.get("FF78");
				// If the one listener set has no matching tag, for example the yj listener with
				// FF40 absent, no branch runs and no callback is made.
				if(pinBERTLV != null){

					if(null != inputPinListener){
						inputPinListener.onInputPinSucc(pinBERTLV.getValueBytes());
					}else if(null != randomCodeBERTLV && null != yjInputPinListener){
						yjInputPinListener.onInputPinSucc(pinBERTLV.getValueBytes(),randomCodeBERTLV.getValueBytes());
					}else if(null != pinlengthBERTLV && null != inputPinLengthListener){
						// The FF78 bytes are ASCII digits decoded with the platform charset, so
						// "06" gives 6 through Integer.parseInt.
						String pinLength =new String(pinlengthBERTLV.getValueBytes());
						inputPinLengthListener.onInputPinSucc(pinBERTLV.getValueBytes(), Integer.parseInt(pinLength));
					}

				}else{
					processError(19);
				}
			}else{
				processError(19);
			}
		} else if (mCommandId == GET_TRACKDATA_CIPHER) {
			// The cipher and public-key track commands share one parser, which picks the listener.
			processResult_onGetTrackCipher(mResponsePacket.getData());
		} else if (mCommandId == GET_TRACKDATA_CIPHER_PUBKEY) {
			processResult_onGetTrackCipher(mResponsePacket.getData());
		} else if (mCommandId == GET_TRACKDATA_PLAIN) {
			processResult_onGetTrackPlain(mResponsePacket.getData());
		} else if (mCommandId == GET_PAN_CIPHER) {
			processResult_onGetPANCipher(mResponsePacket.getData());
		} else if (mCommandId == GET_PAN_PLAIN) {
			processResult_onGetPanPlain(mResponsePacket.getData());
		} else if (mCommandId == QPBOC_START) {
			if (null == qpbocStartListener)
				return;
			if(mResponsePacket.getData() != null){
				Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
						.getData());
				BERTLV actionBERTLV = data.get("FF71");
				BERTLV dolBERTLV = data.get("FF56");
				BERTLV panBERTLV = data.get("FF03");
				BERTLV trackDataBERTLV = data.get("57");
				BERTLV panSerialBERTLV = data.get("5F34");
				BERTLV cardValidDateBERTLV = data.get("5F24");
				if(actionBERTLV != null && actionBERTLV.getValueBytes() != null && actionBERTLV.getValueBytes().length == 1){
					// Defaults to FAILURE: 0 maps to OFFLINE_APPROVE, 1 to OFFLINE_REFUSE, 2 to
					// TURN_ONLINE and 0xFD to TURN_PAYOFF. Other values report error 19 and still
					// call onQpbocStartSucc with FAILURE.
					BasicReaderListeners.QpbocStartTrade qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.FAILURE;
					if (actionBERTLV.getValueBytes()[0] == 0) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.OFFLINE_APPROVE;
					} else if (actionBERTLV.getValueBytes()[0] == 1) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.OFFLINE_REFUSE;
					} else if (actionBERTLV.getValueBytes()[0] == 2) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.TURN_ONLINE;
					} else if (actionBERTLV.getValueBytes()[0] == (byte)0xfd) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.TURN_PAYOFF;
					} else if (actionBERTLV.getValueBytes()[0] == (byte)0xff) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.FAILURE;
					} else if (actionBERTLV.getValueBytes()[0] == (byte)0xff) {
						processError(21);
					} else {
						processError(19);
					}
					
					// The DOL is returned as hex, while PAN, track, serial and expiry are decoded
					// with the platform default charset.
					String dol = "";
					if(dolBERTLV != null && dolBERTLV.getValueBytes() != null){
						dol = ByteUtils.byte2hex(dolBERTLV.getValueBytes());
					}else{
						dol = "";
					}
					
					String pan = "";
					if(panBERTLV != null && panBERTLV.getValueBytes() != null){
						pan = new String(panBERTLV.getValueBytes());
					}else{
						pan = "";
					}
					
					String trackData = "";
					if(trackDataBERTLV != null && trackDataBERTLV.getValueBytes() != null){
						trackData = new String(trackDataBERTLV.getValueBytes());
					}else{
						trackData = "";
					}
					
					String panSerial = "";
					if(panSerialBERTLV != null && panSerialBERTLV.getValueBytes() != null){
						panSerial = new String(panSerialBERTLV.getValueBytes());
					}else{
						// A missing PAN serial number defaults to "000" rather than an empty
						// string.
						panSerial = "000";
					}
					
					String cardValidDate = "";
					if(cardValidDateBERTLV != null && cardValidDateBERTLV.getValueBytes() != null){
						cardValidDate = new String(cardValidDateBERTLV.getValueBytes());
					}else{
						cardValidDate = "";
					}
					
					
					qpbocStartListener.onQpbocStartSucc(qpbocStartTrade,
							dol, pan, trackData, panSerial,
							cardValidDate);
				}else{
					processError(19);
				}
				
			}else{
				processError(19);
			}
		} else if (mCommandId == READ_QPBOC_OFFLINEFLOW) {
			if(mResponsePacket.getData() != null){
				Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
						.getData());
				if (data != null) {
					// The FF74 value is itself TLV data and is parsed a second time for the date
					// (9A), time (9F21) and currency (5F2A), each turned into hex text.
					BERTLV flowDataBERTLV = data.get("FF74");
					BERTLV panBERTLV = data.get("FF03");
					BERTLV panSerialBERTLV = data.get("5F34");
					BERTLV cardValidDateBERTLV = data.get("5F24");
					BERTLV tradeAmountBERTLV = data.get("9F02");
					BERTLV recondDataBERTLV = data.get("DF03");
				 	
					MPosQpbocReadFlowResult qpbocFlowResult = new MPosQpbocReadFlowResult();
					

					if(flowDataBERTLV.getValueBytes() != null){
						Hashtable<String, BERTLV> flowDataParser = TlvUtils
						.parseTLV(data.get("FF74").getValueBytes());
						
						qpbocFlowResult.setFlowData(flowDataBERTLV.getValueBytes());
						String postDate = "";
						String postTime = "";
						String cardValidDate = "";
						String moneyCode = "";
						
						if(flowDataParser.containsKey("9A") && flowDataParser.get("9A") != null && flowDataParser.get("9A").getValueBytes() != null)
							postDate = ByteUtils.byte2hex(flowDataParser.get("9A").getValueBytes());
						if(flowDataParser.containsKey("9F21") && flowDataParser.get("9F21") != null && flowDataParser.get("9F21").getValueBytes() != null)
							postTime = ByteUtils.byte2hex(flowDataParser.get("9F21").getValueBytes());
						if(flowDataParser.containsKey("5F24") && flowDataParser.get("5F24").getValueBytes() != null)
							cardValidDate = ByteUtils.byte2hex(flowDataParser.get("5F24").getValueBytes());
						if(flowDataParser.containsKey("5F2A") && flowDataParser.get("5F2A").getValueBytes() != null)
							moneyCode = ByteUtils.byte2hex(flowDataParser.get("5F2A").getValueBytes());
						
						qpbocFlowResult.setPostDate(postDate);
						qpbocFlowResult.setPostTime(postTime);
						qpbocFlowResult.setMoneyCode(moneyCode);
					}

					if(panBERTLV != null && panBERTLV.getValueBytes() != null){
						qpbocFlowResult.setPan(new String(panBERTLV.getValueBytes()));
					}
					
					if(tradeAmountBERTLV != null && tradeAmountBERTLV.getValueBytes() != null){
						// The amount is returned as hex of the raw bytes, so 00 00 00 00 12 34
						// becomes "000000001234".
						qpbocFlowResult.setAmount(ByteUtils.byte2hex(tradeAmountBERTLV.getValueBytes())); 
					}
					if(cardValidDateBERTLV != null && cardValidDateBERTLV.getValueBytes() != null)
						qpbocFlowResult.setCardExpireDate(ByteUtils
							.byte2hex(cardValidDateBERTLV.getValueBytes()));
					if(panSerialBERTLV != null && panSerialBERTLV.getValueBytes() != null)
						qpbocFlowResult.setPanSerial(new String(panSerialBERTLV
							.getValueBytes()));
					if(recondDataBERTLV != null && recondDataBERTLV.getValueBytes() != null)
						qpbocFlowResult.setUserData(recondDataBERTLV.getValueBytes());
					readOfflineFlowListener.onReadOfflineFlowSucc(qpbocFlowResult);
				}else{
					processError(19);
				}
			}else{
				processError(19);
			}	

		} else if (mCommandId == COUNT_QPBOC_OFFLINEFLOW) {
			if(mResponsePacket.getData() == null){
				processError(19);
			}else{
				Hashtable<String, BERTLV> data = TlvUtils.parseTLV(mResponsePacket
						.getData());
				// The FF77 bytes are turned into hex and then read as decimal, so the single byte
				// 0x12 yields the count 12.
				if (data != null && null != data.get("FF77")) {
					String flowCount = ByteUtils.byte2hex(data.get("FF77")
							.getValueBytes());
					getOfflineFlowNum.onGetOfflineFlowNum(Integer
							.parseInt(flowCount));
				}else{
					processError(19);
				}
			}
			
		} else if (mCommandId == DELETE_QPBOC_OFFLINEFLOW) {
			// Success for deletion is the status word alone; the listener is called directly.
			deleteOfflineFlowListener.onDeleteOfflineFlow();
		} else if (mCommandId == DELETE_ALLQPBOC_OFFLINEFLOW) {
			deleteAllOfflineFlow.onDeleteAllOfflineFlow();
		} else if (mCommandId == QUERRY_KEY_INFO) {
			if (null == querryKeyInfoListener)
				return;
			// The first raw byte decides the result, as described at querryKeyInfo; an empty reply
			// reports error 19.
			if(mResponsePacket.getData().length>0){
				if(-1!=mResponsePacket.getData()[0]){
					querryKeyInfoListener.onQuerryKeyInfoSucc(BasicReaderListeners.QuerryMasterKeyResult.HAS_MATERKEY, mResponsePacket.getData()[0]);
				}else{
					querryKeyInfoListener.onQuerryKeyInfoSucc(BasicReaderListeners.QuerryMasterKeyResult.NO_MASTERKEY, null);
				}
			}else{
				processError(19);				
			}			
		} else if (mCommandId == ACQUIRE_TERMINAL_AUTHENTICATION_DATA) {
			if (null != acquireTerminalAuthenDataListener) {
				acquireTerminalAuthenDataListener
						.onAcquireTerminalAuthenDataSucc(mResponsePacket
								.getData());
			}
		}else if (mCommandId == DISPATCH_SERVER_AUTHENTICATION_DATA) {
			if (null != dispatchServerAuthenDataListener) {
				dispatchServerAuthenDataListener
						.onDispatchServerAuthenDataSucc();
			}
		}else if (mCommandId == ACQUIRE_KEY_LOAD_REQUEST_DATA) {
			if (null != acquireKeyLoadRequestDataListener) {
				acquireKeyLoadRequestDataListener
						.onAcquireKeyLoadRequestDataSucc(mResponsePacket
								.getData());
			}
		}else if (mCommandId == UPDATE_MASTERKEY) {
			if (null != updateMasterKeyListener) {
				updateMasterKeyListener
						.onUpdateMasterKeySucc();
			}
		}
		else if (mCommandId == UPDATE_MASTER_KEY128) {
			if (null != updateMasterKeyListener) {
				updateMasterKeyListener
						.onUpdateMasterKeySucc();
			}
		}
		else if (mCommandId ==LOAD_MASTERTKEY){
			// Requires reply data before calling success. A 0x9000 reply with no data produces no
			// callback.
			if(null !=loadMasterKeyListener && mResponsePacket.getData()!=null){
				TlvUtils.parseTLV(mResponsePacket.getData());
				loadMasterKeyListener.onLoadMasterKeySucc();
			}
		}else if (mCommandId == ENTERFIRMWAREUPDATEMODE) {
			if (null != enterFirmwareUpdateModeListener) {
				enterFirmwareUpdateModeListener
						.onEnterFirmwareUpdateModeSucc();
			}
		}else if(mCommandId==CREATE_KEYPAIR_CODE){	
			if(mResponsePacket.getData()!=null){
				Hashtable<String, BERTLV> bertlvtlv = TlvUtils.parseTLV(mResponsePacket.getData());
				BERTLV key = bertlvtlv.get("FF78");
				// The FF78 value is returned as hex text.
				String str = ByteUtils.byte2hex(key.getValueBytes());
				createKeyPairListtener.onCreateKeyPairListtener(str);
			}
			
		}else if(mCommandId==CIPHER_DATA_COMMAND){
			if(mResponsePacket.getData()!=null){
				Hashtable<String, BERTLV> bertlvtlv = TlvUtils.parseTLV(mResponsePacket.getData());
				BERTLV key = bertlvtlv.get("FF73");
				// If FF73 is absent, no callback is made for this reply.
				if(key!=null){
					getCipherDataListener.onGetCipherData(key.getValueBytes());
				}
				
			}		
		}
		else if  (mCommandId==PACK_AND_ECN_DATA){
			// Same FF73 lookup as CIPHER_DATA_COMMAND, reported to packAndEncDataListener.
			if(mResponsePacket.getData()!=null){
				Hashtable<String, BERTLV> bertlvtlv = TlvUtils.parseTLV(mResponsePacket.getData());
				BERTLV key = bertlvtlv.get("FF73");
				if(key!=null){
					packAndEncDataListener.onPackAndEncData(key.getValueBytes());
				}
				
			}		
		}else if (mCommandId ==WAIT_INPUT_DATA){
			if(mResponsePacket.getData()!=null){
				Hashtable<String, BERTLV> bertlvtlv = TlvUtils.parseTLV(mResponsePacket.getData());
				BERTLV key = bertlvtlv.get("FF31");
				// Starts as an empty string, so a reply without FF31 still reports success with
				// "".
				String str="";
				if(key!=null){
					try {
						str = new String(key.getValueBytes(),"US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				waitForInputDataListener.onWaitForInputDataSucc(str);
			}
		}
		else if(mCommandId==LOAD_QRCODE_PUBKEY){
			if (null != loadQrCodePublicKeyListener) {
				loadQrCodePublicKeyListener
						.onLoadQrCodePublicKeySucc();
			}
		}
		else if(mCommandId==CREATE_QRCODE_IMAGE){
			if (null != createQrCodeImageListener) {
				createQrCodeImageListener
						.onCreateQrCodeImageSucc();
			}
		}
		else if(mCommandId==GET_SIGN_DATA){
			if(mResponsePacket.getData()!=null){
				Hashtable<String, BERTLV> bertlv=TlvUtils.parseTLV(mResponsePacket.getData());
				BERTLV key=bertlv.get("FF35");
				// The raw FF35 value is returned, not converted to text.
				getSignImageListener.onGetSignImageSucc(key.getValueBytes());
			}

		}else if(mCommandId==SEND_COMMAND){
			if(mResponsePacket.getData()!=null){
				// The whole unparsed reply payload is returned as hex text.
				sendCommandListnener.onSendCommandSucc(ByteUtils.byte2hex(mResponsePacket.getData()));
			}
		} else if (mCommandId == GET_SIGNATURE_DATA) {
			processResult_onGetSignatureData(mResponsePacket.getData());

		} else if (mCommandId == GET_RANDOM_CODE) {
			// A missing FF40 tag still reports success with an empty string. A reply with no data
			// reports error 19 with a literal message instead of the MPosResultCode text.
			if (null != getRandomCodeListener) {
				if (mResponsePacket != null && mResponsePacket.getData() != null) {
					Hashtable<String, BERTLV> bertlvTLV = TlvUtils.parseTLV(mResponsePacket.getData());
					String randomCode = "";
					if (bertlvTLV != null && bertlvTLV.containsKey("FF40")) {
						BERTLV bertlv = bertlvTLV.get("FF40");
						randomCode = ByteUtils.byte2hex(bertlv.getValueBytes());
					} else {
						randomCode = "";
					}
					getRandomCodeListener.onGetRandomCodeSucc(randomCode);
				} else {
					getRandomCodeListener.onError(19, "tlv解析错误");
				}
			}
		} else if (mCommandId == ENCRYPT_PIN) {
			if (null != encryptPinDataListener) {
				if (mResponsePacket != null && mResponsePacket.getData() != null) {
					Hashtable<String, BERTLV> bertlvTLV = TlvUtils.parseTLV(mResponsePacket.getData());
					String pinCipher = "";
					if (bertlvTLV != null && bertlvTLV.containsKey("FF07")) {
						BERTLV bertlv = bertlvTLV.get("FF07");
						pinCipher = ByteUtils.byte2hex(bertlv.getValueBytes());
					} else {
						pinCipher = "";
					}
					encryptPinDataListener.onEncryptPinSucc(pinCipher);
				} else {
					encryptPinDataListener.onError(19, "tlv解析错误");
				}
			}
		} else if (mCommandId == ACTIVE_M1CARD_CODE) {
			if (null != activeM1CardListener) {
				// Each value is the hex of tags DF30, DF31 and DF32 in turn, left empty when
				// absent. Success is reported even when the reply carries no data.
				String jlbh = "";
				String ye = "";
				String hzts = "";
				if (mResponsePacket != null && mResponsePacket.getData() != null) {
					Hashtable<String, BERTLV> bertlvTLV = TlvUtils.parseTLV(mResponsePacket.getData());
					if (bertlvTLV != null && bertlvTLV.containsKey("DF30")) {
						jlbh = ByteUtils.byte2hex(bertlvTLV.get("DF30").getValueBytes());
					}
					if (bertlvTLV != null && bertlvTLV.containsKey("DF31")) {
						ye = ByteUtils.byte2hex(bertlvTLV.get("DF31").getValueBytes());
					}
					if (bertlvTLV != null && bertlvTLV.containsKey("DF32")) {
						hzts = ByteUtils.byte2hex(bertlvTLV.get("DF32").getValueBytes());
					}
				}
				activeM1CardListener.onActiveM1CardSucc(jlbh, ye, hzts);
			}
		}else if (mCommandId == AUTH_M1CARD_CODE) {
			if (null != authM1CardListener) {
				authM1CardListener.onAuthM1CardSucc();
			}
		}else if (mCommandId == READ_M1CARD_CODE) {
			if (null != readM1CardDataListener) {
				// Stays empty when DF38 is missing, and success is still reported.
				String data = "";
				if (mResponsePacket != null && mResponsePacket.getData() != null) {
					Hashtable<String, BERTLV> bertlvTLV = TlvUtils.parseTLV(mResponsePacket.getData());
					if (bertlvTLV != null && bertlvTLV.containsKey("DF38")) {
						data = ByteUtils.byte2hex(bertlvTLV.get("DF38").getValueBytes());
					}
				}
				readM1CardDataListener.onReadM1CardDataSucc(data);
			}
		}else if (mCommandId == WRITE_M1CARD_CODE) {
			if (null != writeM1CardDataListener) {
				writeM1CardDataListener.onWriteM1CardDataSucc();
			}
		}else if (mCommandId == ADD_M1CARD_CODE) {
			if (null != addDataToM1CardListener) {
				addDataToM1CardListener.onAddDataToM1CardSucc();
			}
		}else if (mCommandId == SUB_M1CARD_CODE) {
			if (null != subDataFromM1CardListener) {
				subDataFromM1CardListener.onSubDataFromM1CardSucc();
			}
		}else if (mCommandId == COPY_M1CARD_CODE) {
			if (null != copyDataFromM1CardListener) {
				copyDataFromM1CardListener.onCopyDataFromM1CardSucc();
			}
		}else if (mCommandId == POWER_DOWN_M1CARD_CODE) {
			if (null != powerOffW1CardListener) {
				powerOffW1CardListener.onPowerOffW1CardSucc();
			}
		}else if (mCommandId == SECURE_READ_M1CARD_DATA) {
			if (null != secureReadM1CardDataListener) {
				// Raw DF38 bytes, or null when absent. Unlike the plain read, no hex conversion is
				// done.
				byte[] data = null;
				if (mResponsePacket != null && mResponsePacket.getData() != null) {
					Hashtable<String, BERTLV> bertlvTLV = TlvUtils.parseTLV(mResponsePacket.getData());
					if (bertlvTLV != null && bertlvTLV.containsKey("DF38")) {
						data = bertlvTLV.get("DF38").getValueBytes();
					}
				}
				secureReadM1CardDataListener.onSecureReadM1CardDataSucc(data);
			}
		}else if (mCommandId == SECURE_WRITE_M1CARD_DATA) {
			secureWriteM1CardDataListener.onSecureWriteM1CardDataSucc();
		}else if (mCommandId == ENCRYPE_DATA_MPOS) {
			if (null != enctyprDataByMposListener) {
				// Raw FF10 bytes, or null when the tag or data is missing.
				byte[] data = null;
				if (mResponsePacket != null && mResponsePacket.getData() != null) {
					Hashtable<String, BERTLV> bertlvTLV = TlvUtils.parseTLV(mResponsePacket.getData());
					if (bertlvTLV != null && bertlvTLV.containsKey("FF10")) {
						data = bertlvTLV.get("FF10").getValueBytes();
					}
				}
				enctyprDataByMposListener.onEncryptDataByMposSucc(data);
			}
		}else if (mCommandId == DECRYPT_DATA_MPOS) {
			if (null != decryptDataByMposListener) {
				// Same FF10 extraction as the encrypt branch, passed to decryptDataByMposListener.
				byte[] data = null;
				if (mResponsePacket != null && mResponsePacket.getData() != null) {
					Hashtable<String, BERTLV> bertlvTLV = TlvUtils.parseTLV(mResponsePacket.getData());
					if (bertlvTLV != null && bertlvTLV.containsKey("FF10")) {
						data = bertlvTLV.get("FF10").getValueBytes();
					}
				}
				decryptDataByMposListener.onDecryptDataByMposSucc(data);
			}
		}
	}

	@Override
	public void processResultOnReceive(byte[] data) {
		// A reply shorter than the two-byte status word is rejected with error 19 before
		// unpacking, so a 1-byte frame never reaches the packer.
		if (data.length < 2) {
			processError(19);
			return;
		}
		BasicResponsePacket mRespPacket = mInstructionPacker.unpacketCmd(data);
		// A frame the packer cannot decode is reported as error 19 for the pending command.
		if (mRespPacket == null) {
			processError(19);
			return;
		}

		processRespPacket(mRespPacket);
	}

	public void processError(int errorCode) {
		
		if (isShowLog) {
			Log.e(DEBUG_TAG, "error mCommandId=" + mCommandId + "error code = "+ errorCode);
		}
		
		// The message text is looked up once and shared by whichever listener is chosen below.
		String errorMsg = MPosResultCode.getDescription(errorCode);

		// Tested before mCommandId, so code 36369 (status 0x8E11) goes to cancelListener whenever
		// one is set, and the pending command's own listener gets no onError.
		if (cancelListener != null
				&& errorCode == 36369) {
			cancelListener.onCancelTradeSucc();
		} else if (mCommandId == RESET) {
			if (null != resetDeviceListener) {
				resetDeviceListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == GET_DEVICE_CAPABILITY) {
			if (null != getDeviceCapabilityListener) {
				getDeviceCapabilityListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == GET_DATE_TIME) {
			if (null != getDateTimeListener) {
				getDateTimeListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == SET_DATE_TIME) {
			if (null != setDateTimeListener) {
				setDateTimeListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == GET_DEVICE_INFO) {
			if (null != getDeviceInfoListener) {
				getDeviceInfoListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == SET_TERMINAL_INFO) {
			if (null != setTerminalInfoListener)
				setTerminalInfoListener.onError(errorCode, errorMsg);
		} else if (mCommandId == TEST_COMM_LINK) {
			if (null != testCommunicationLinkListener) {
				testCommunicationLinkListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == CHECK_ICCARD_ON) {
			if (null != checkICCardOnListener) {
				// This command reports failure as onCheckICCardOnSucc(false) rather than onError.
				checkICCardOnListener.onCheckICCardOnSucc(false);
			}
		} else if (mCommandId == WAITING_CARD) {
			if (null != waitingCardListener) {
				waitingCardListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == WAITING_CARD_UNPLUG) {
			if (null != waitingCardUnplugListener) {
				waitingCardUnplugListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == POWER_UP_ICCARD) {
			if (null != powerUpICCardListener) {
				powerUpICCardListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == POWER_DOWN_ICCARD) {
			if (null != powerDownICCardListener) {
				powerDownICCardListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == SEND_APDU) {
			if (null != sendAPDUListener) {
				sendAPDUListener.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==TJ_ABC_ETC){
			if (null != sendAPDUListener) {
				sendAPDUListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == CLEAR_SCREEN_BACKLIGHT_OFF) {
			if (null != clearScreenAndBackLightOffListener) {
				clearScreenAndBackLightOffListener
						.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == SET_BACKLIGHT_LEVEL) {
			if (null != setBackLightLevelListener) {
				setBackLightLevelListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == BACKLIGHT_OFF) {
			if (null != backLightOffListener)
				backLightOffListener.onError(errorCode, errorMsg);
		} else if (mCommandId == BACKLIGHT_ON) {
			if (null != backLightOnListener)
				backLightOnListener.onError(errorCode, errorMsg);
		} else if (mCommandId == CLEAR_SCREEN) {
			if (null != clearScreenListener) {
				clearScreenListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == DISPLAY_LINE) {
			if (null != displayLinesListener) {
				displayLinesListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == DISPLAY_FORMAT) {
			if (null != displayLinesListener) {
				displayLinesListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == BEEP) {
			if (null != beepListener) {
				beepListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == LIGHT_ON) {
			if (null != lightOnListener) {
				lightOnListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == LIGHT_OFF) {
			if (null != lightOffListener) {
				lightOffListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == GET_DEVICE_ELECTRICITY) {
			if (null != getDeviceElectricityListener) {
				getDeviceElectricityListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == RESET_PRINTER) {
			// 无回调
		} else if (mCommandId == GET_PRINTER_STATE) {
			if (null != getPrintStateListener)
				getPrintStateListener.onError(errorCode, errorMsg);
		} else if (mCommandId == SET_PRINTER_FORMAT) {
			// 无回调
		} else if (mCommandId == PRINT_DATA) {
			if (null != printListener)
				printListener.onError(errorCode, errorMsg);
		} else if (mCommandId == PRINT_BITMAP) {
			// 无回调
		} else if (mCommandId == LOAD_X509_CERT) {
			if (null != loadX509CrtListener)
				loadX509CrtListener.onError(errorCode, errorMsg);
		} else if (mCommandId == GET_RSA_PIN) {
			if (null != requestRSAPinListener)
				requestRSAPinListener.onError(errorCode, errorMsg);
		} else if (mCommandId == READ_X509_CERT) {
			if (null != readX509CrtListener)
				readX509CrtListener.onError(errorCode, errorMsg);
		} else if (mCommandId == READ_REVERSAL) {
			if (null != readReversalListener)
				readReversalListener.onError(errorCode, errorMsg);
		} else if (mCommandId == WRITE_REVERSAL) {
			if (null != writeReversalListener)
				writeReversalListener.onError(errorCode, errorMsg);
		} else if (mCommandId == CLEAR_REVERSAL) {
			if (null != clearReversalListener)
				clearReversalListener.onError(errorCode, errorMsg);
		} else if (mCommandId == ADD_AID) {
			if (null != addAidListener)
				addAidListener.onError(errorCode, errorMsg);
		} else if (mCommandId == ADD_AID_VERSION) {
			if (null != setAidVersionListener)
				setAidVersionListener.onError(errorCode, errorMsg);
		} else if (mCommandId == ADD_PUBLIC_KEY_VERSION) {
			if (null != setPubKeyVersionListener)
				setPubKeyVersionListener.onError(errorCode, errorMsg);
		} else if (mCommandId == CLEAR_AIDS) {
			if (null != clearAidsListener)
				clearAidsListener.onError(errorCode, errorMsg);
		} else if (mCommandId == DELETE_AID) {
			if (null != deleteAidListener)
				deleteAidListener.onError(errorCode, errorMsg);
		} else if (mCommandId == ADD_PUBLIC_KEY) {
			// Mirrors the success branch: addPubKeyListener takes priority over
			// addPubKeyCipherListener.
			if (null != addPubKeyListener) {
				addPubKeyListener.onError(errorCode, errorMsg);
			} else if (null != addPubKeyCipherListener) {
				addPubKeyCipherListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == DELETE_PUBLIC_KEY) {
			if (null != deletePubKeyListener)
				deletePubKeyListener.onError(errorCode, errorMsg);
		} else if (mCommandId == CLEAR_PUBLIC_KEY) {
			if (null != clearPubKeysListener)
				clearPubKeysListener.onError(errorCode, errorMsg);
		} else if (mCommandId == SET_TLV) {
			if (null != setTLVListener)
				setTLVListener.onError(errorCode, errorMsg);
		} else if (mCommandId == CONFIG_DOL) {
			if (null != configDolListener)
				configDolListener.onError(errorCode, errorMsg);
		} else if (mCommandId == GET_DOL_DATA) {
			if (null != getDolDataListener)
				getDolDataListener.onError(errorCode, errorMsg);
		} else if (mCommandId == EMV_START) {
			if (null != startEmvTradeListener)
				startEmvTradeListener.onError(errorCode, errorMsg);
		} else if (mCommandId == EMV_FINAL_SELECT_APPLICATION) {
			if (null != finalSelectListener) {
				finalSelectListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == EMV_PROCESS) {
			if (null != eMVProcessListener) {
				eMVProcessListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == EMV_CONTINUE_PROCESS) {
			if (null != eMVContinueTradeListener) {
				eMVContinueTradeListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == EMV_COMPLETE) {
			if (null != eMVCompleteListener) {
				eMVCompleteListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == EMV_STOP) {
			if (null != eMVStopListener) {
				eMVStopListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == LOAD_TRACK_KEY) {
			if (null != loadTrackKeyListener){ 
				loadTrackKeyListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == LOAD_PIN_KEY) {
			if (null != loadPinKeyListener){ 
				loadPinKeyListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == LOAD_MAC_KEY) {
			if (null != loadMacKeyListener){ 
				loadMacKeyListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == LOAD_SESSION_KEY) {
			if (null != loadSessionKeyListener){ 
				loadSessionKeyListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == CAL_MAC) {
			if (null != calcMacListener)
				calcMacListener.onError(errorCode, errorMsg);
		} else if (mCommandId == INPUT_PIN) {
			// Only inputPinListener gets errors for INPUT_PIN, so PIN entries started with
			// yj_inputPin or inputPinLength receive no onError from this branch.
			if (null != inputPinListener)
				inputPinListener.onError(errorCode, errorMsg);
		} else if (mCommandId == GET_TRACKDATA_CIPHER) {
			if (null != getTrackDataCipherListener)
				getTrackDataCipherListener.onError(errorCode, errorMsg);
		} else if (mCommandId == GET_TRACKDATA_CIPHER_PUBKEY) {
			if (null != getTrackDataCipherListener)
				getTrackDataCipherListener.onError(errorCode, errorMsg);
		} else if (mCommandId == GET_TRACKDATA_PLAIN) {
			if (null != getTrackDataPlainListener)
				getTrackDataPlainListener.onError(errorCode, errorMsg);
		} else if (mCommandId == GET_PAN_CIPHER) {
			if (null != getPANCipherListener)
				getPANCipherListener.onError(errorCode, errorMsg);
		} else if (mCommandId == GET_PAN_PLAIN) {
			if (null != getPANListener)
				getPANListener.onError(errorCode, errorMsg);
		} else if (mCommandId == QUERRY_KEY_INFO) {
			if (null != querryKeyInfoListener) {
				querryKeyInfoListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == ACQUIRE_TERMINAL_AUTHENTICATION_DATA) {
			if (null != acquireTerminalAuthenDataListener) {
				acquireTerminalAuthenDataListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == DISPATCH_SERVER_AUTHENTICATION_DATA) {
			if (null != dispatchServerAuthenDataListener) {
				dispatchServerAuthenDataListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == ACQUIRE_KEY_LOAD_REQUEST_DATA) {
			if (null != acquireKeyLoadRequestDataListener) {
				acquireKeyLoadRequestDataListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == UPDATE_MASTERKEY) {
			if (null != updateMasterKeyListener) {
				updateMasterKeyListener
						.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == LOAD_MASTERTKEY){
			if (null !=loadMasterKeyListener){
				loadMasterKeyListener.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==ENTERFIRMWAREUPDATEMODE){
			if (null != enterFirmwareUpdateModeListener) {
				enterFirmwareUpdateModeListener
						.onError(errorCode, errorMsg);
			}
		}
		else if (mCommandId == BasicReader.GET_KEYBOARD_KEY) {
			if (null != keyBoardInputListener) {
				keyBoardInputListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == BasicReader.GET_KEYBOARD_KEY) {
			if (null != keyBoardInputListener) {
				keyBoardInputListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == BasicReader.GET_MPOS_BASICPARAM) {
			// The trace-number listener takes priority, and the taximeter listener hears of errors
			// only when no trace listener is stored.
			if (null != getTraceNOListener) {
				getTraceNOListener.onError(errorCode, errorMsg);
			}else if(null != getTaximeterDataListener){
				getTaximeterDataListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == BasicReader.SET_MPOS_BASICPARAM) {
			if (null != setTraceNOListener) {
				setTraceNOListener.onError(errorCode, errorMsg);
			}
		}else if(mCommandId == QPBOC_START){
			if(null != qpbocStartListener){
				qpbocStartListener.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==READ_QPBOC_OFFLINEFLOW){
			if(null != readOfflineFlowListener){
				readOfflineFlowListener.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==DELETE_QPBOC_OFFLINEFLOW){
			if(null != deleteOfflineFlowListener){
				deleteOfflineFlowListener.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==DELETE_ALLQPBOC_OFFLINEFLOW){
			if(null != deleteAllOfflineFlow){
				deleteAllOfflineFlow.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==COUNT_QPBOC_OFFLINEFLOW){
			if(null != getOfflineFlowNum){
				getOfflineFlowNum.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==CREATE_KEYPAIR_CODE){	
			if (null != createKeyPairListtener) {
				createKeyPairListtener
						.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==UPDATE_MASTER_KEY128){
			if (null != updateMasterKeyListener) {
				updateMasterKeyListener
						.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==CIPHER_DATA_COMMAND){
			if (null != getCipherDataListener) {
				getCipherDataListener
						.onError(errorCode, errorMsg);
			}
		}
		else if (mCommandId == WAIT_INPUT_DATA){				
			if (null != waitForInputDataListener){
				waitForInputDataListener.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==SEND_COMMAND){
			if(null!=sendCommandListnener){
				sendCommandListnener.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==LOAD_QRCODE_PUBKEY){
			if (null != loadQrCodePublicKeyListener) {
				loadQrCodePublicKeyListener
						.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==CREATE_QRCODE_IMAGE){
			if (null != createQrCodeImageListener) {
				createQrCodeImageListener
						.onError(errorCode, errorMsg);
			}
		}else if(mCommandId==GET_SIGN_DATA){
			if (null != getSignImageListener) {
				getSignImageListener
						.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == GET_SIGNATURE_DATA) {
			if (null != getSignatureDataListener) {
				getSignatureDataListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == GET_RANDOM_CODE) {
			if (null != getRandomCodeListener) {
				getRandomCodeListener.onError(errorCode, errorMsg);
			}
		} else if (mCommandId == ENCRYPT_PIN) {
			if (null != encryptPinDataListener) {
				encryptPinDataListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == ACTIVE_M1CARD_CODE) {
			if (null != activeM1CardListener) {
				activeM1CardListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == AUTH_M1CARD_CODE) {
			if (null != authM1CardListener) {
				authM1CardListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == READ_M1CARD_CODE) {
			if (null != readM1CardDataListener) {
				readM1CardDataListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == WRITE_M1CARD_CODE) {
			if (null != writeM1CardDataListener) {
				writeM1CardDataListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == ADD_M1CARD_CODE) {
			if (null != addDataToM1CardListener) {
				addDataToM1CardListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == SUB_M1CARD_CODE) {
			if (null != subDataFromM1CardListener) {
				subDataFromM1CardListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == COPY_M1CARD_CODE) {
			if (null != copyDataFromM1CardListener) {
				copyDataFromM1CardListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == POWER_DOWN_M1CARD_CODE) {
			if (null != powerOffW1CardListener) {
				powerOffW1CardListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == SECURE_READ_M1CARD_DATA) {
			if (null != secureReadM1CardDataListener) {
				secureReadM1CardDataListener.onError(errorCode, errorMsg);
			}
		}else if (mCommandId == DECRYPT_DATA_MPOS) {
			// The last three branches call their listeners without a null check.
			decryptDataByMposListener.onError(errorCode, errorMsg);
		}else if (mCommandId == SECURE_WRITE_M1CARD_DATA) {
			secureWriteM1CardDataListener.onError(errorCode, errorMsg);
		}else if (mCommandId == ENCRYPE_DATA_MPOS) {
			enctyprDataByMposListener.onError(errorCode, errorMsg);
		}
	}
	
	@Override
	public void processResultOnError(int errorCode, String errorMsg) {
		processError(errorCode);
	}

	@Override
	public void processResultOnProgress(byte[] data) {
		// Progress frames are handled only while a WAITING_CARD command is pending; for any other
		// command they are ignored.
		if (mCommandId == WAITING_CARD) {
			// The prompt table is rebuilt on every progress frame.
			Dictionary<String, String> dic = new Hashtable<String, String>();
			dic.put("CE01", "请刷卡");
			dic.put("CE02", "请确认卡号");
			dic.put("CE03", "请输入密码");
			dic.put("CE04", "不支持的指令");
			dic.put("CE05", "非法参数");
			dic.put("CE06", "Data域内容有误");
			dic.put("CE07", "Le不为0");
			dic.put("CE08", "用户操作超时");
			dic.put("CE09", "用户取消操作");
			dic.put("CE0A", "请重刷");
			dic.put("CE10", "请插卡");
			dic.put("CE11", "请刷卡或插入IC卡");
			dic.put("CE12", "请插入IC卡");
			dic.put("CE13", "请刷卡或插入IC卡,设备电量低,请及时充电!");
			// The payload bytes become upper-case hex for the lookup, so CE 11 gives "CE11" and
			// its prompt. An unknown code passes null to onProgressMsg.
			waitingCardListener.onProgressMsg(dic.get(
					StringUtil.bytesToHexString(data, data.length).toUpperCase()));
		}
	}

	@Override
	public void processResultOnSendOK() {
		// Only logs the send; no listener is told.
		if (isShowLog) {
			Log.d(DEBUG_TAG, "Send ok");
		}
	}

	@Override
	public void processResultOnTimeout() {
		// Timeouts reach the pending command's listener as error code 3 through processError.
		processError(3);
	}

	/**
	 * 获取设备刷卡能力
	 * 
	 * @param data
	 */
	private void processResult_onGetDeviceCapability(byte[] data) {
		if (null == getDeviceCapabilityListener)
			return;
		Hashtable<String, BERTLV> dataParser = TlvUtils.parseTLV(data);

		// toUpperCase leaves the already upper-case literal unchanged. The same applies to the
		// other tag lookups below.
		BERTLV bertlv = dataParser.get("FF2F".toUpperCase());

		if(bertlv == null){
			processError(19);
			return;
		}
		
		// The full FF2F value goes to the MPosCapability constructor, which does the decoding.
		MPosCapability deviceCap = new MPosCapability(bertlv.getValueBytes());

		getDeviceCapabilityListener.onGetDeviceCapabilitySucc(deviceCap);
	}

	/**
	 * 读取流水记录
	 * 
	 * @param data
	 */
	private void processResult_onReadReversal(byte[] data) {
		if (null == readReversalListener)
			return;

		Hashtable<String, BERTLV> dataParser = TlvUtils.parseTLV(data);

		// Only tag FF5E is used, and its raw value is handed to the listener.
		BERTLV bertlv = dataParser.get("FF5E".toUpperCase());

		if(bertlv == null){
			processError(19);
			return;
		}
		readReversalListener.onReadReversalSucc(bertlv.getValueBytes());
	}

	private MPosDeviceInfo processResult_onGetDeviceInfo(byte[] data) {
		MPosDeviceInfo deviceInfo = new MPosDeviceInfo();

		Hashtable<String, BERTLV> dataParser = TlvUtils.parseTLV(data);

		BERTLV manufacturerCode = dataParser.get("FF1C".toUpperCase());
		// The manufacturer code is set only when FF1C is exactly one byte.
		if (manufacturerCode != null && manufacturerCode.getValueBytes() != null && manufacturerCode.getValueBytes().length == 1) {
			deviceInfo.manufacturerCode = manufacturerCode.getValueBytes()[0];
		}

		BERTLV deviceSn = dataParser.get("FF21".toUpperCase());
		if (deviceSn != null) {
			try {
				deviceInfo.deviceSN = new String(deviceSn.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV compasspadSN = dataParser.get("FF22".toUpperCase());
		if (compasspadSN != null) {
			try {
				deviceInfo.pinpadSN = new String(compasspadSN.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV userOSVer = dataParser.get("FF26".toUpperCase());
		if (userOSVer != null) {
			try {
				if (null != userOSVer.getValueBytes()) {
					deviceInfo.userSoftVer = new String(userOSVer.getValueBytes(),"US-ASCII");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV controlOSVer = dataParser.get("FF27".toUpperCase());
		if (controlOSVer != null) {
			try {
				deviceInfo.ctrlSoftVer = new String(controlOSVer.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV bootVer = dataParser.get("FF28".toUpperCase());
		if (bootVer != null) {
			try {
				deviceInfo.bootSoftVer = new String(bootVer.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV fileSysVer = dataParser.get("FF2A".toUpperCase());
		if (fileSysVer != null) {
			try {
				deviceInfo.filesysSoftVer = new String(fileSysVer.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV terminalNo = dataParser.get("FF53".toUpperCase());
		if (terminalNo != null) {
			try {
				// The terminal number FF53 is stored as hex here, whereas the basic-parameter
				// branch decodes the same tag as US-ASCII.
				deviceInfo.terminalSn = ByteUtils.byte2hex(terminalNo.getValueBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BERTLV clientNo = dataParser.get("FF76".toUpperCase());
		if (clientNo != null) {
			try {
				deviceInfo.clientSN = new String(clientNo.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		BERTLV hardwareVersion = dataParser.get("FF29".toUpperCase());
		if (hardwareVersion != null) {
			try {
				deviceInfo.hardwareVer = new String(hardwareVersion.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV hardwareSn = dataParser.get("FF1E".toUpperCase());
		if (hardwareSn != null) {
			try {
				deviceInfo.hardwareSN = new String(hardwareSn.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV bertlv_emvParamVersion = dataParser.get("FF69");
		if (bertlv_emvParamVersion != null) {
			deviceInfo.emvParamVersion = bertlv_emvParamVersion
					.getValueBytes();
		}
		BERTLV ksn;
		if (dataParser.containsKey("DF01")) {
			ksn = dataParser.get("DF01");
		}else{
			ksn =null;
		}
		BERTLV sub_ksn;
		if (dataParser.containsKey("DF37")) {
			sub_ksn = dataParser.get("DF37");
		}else{
			sub_ksn =null;
		}
		// When both DF01 and DF37 are present, DF37 is assigned last and wins as the ksn.
		if(ksn!=null){
			deviceInfo.ksn = ByteUtils.byte2hex(ksn.getValueBytes());
		}
		if(sub_ksn!=null){
			deviceInfo.ksn = ByteUtils.byte2hex(sub_ksn.getValueBytes());
		}

		BERTLV bertlv_PubKeyVersion = dataParser.get("FF6A");
		if (bertlv_PubKeyVersion != null) {
			deviceInfo.publicKeyVersion = bertlv_PubKeyVersion
					.getValueBytes();
		}

		BERTLV capablitiesTag = dataParser.get("FF2F".toUpperCase());
		if (capablitiesTag != null && capablitiesTag.getValueBytes() != null && capablitiesTag.getValueBytes().length > 0) {
			deviceInfo.capability = new MPosCapability(capablitiesTag.getValueBytes());
		}

		BERTLV fuma = dataParser.get("FF30".toUpperCase());
		if (fuma != null && fuma.getValueBytes() != null && fuma.getValueBytes().length > 0) {
			// The first byte is treated as signed, so 0x64 gives "100" and 0xC8 gives "-56".
			deviceInfo.electPercent = String.valueOf(fuma.getValueBytes()[0]);
		}

		BERTLV deviceModel = dataParser.get("FF1F".toUpperCase());
		if(deviceModel != null){
			try {
				deviceInfo.productModel = new String(deviceModel.getValueBytes(),"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return deviceInfo;
	}

	private BasicReaderListeners.CardType processResult_onWaitingCard(byte[] data) {
		if (data != null) {
			int length = data.length;
		}
		// Maps by the first byte alone: 0x00 is IC_CARD, 0xFF is MAGNETIC_CARD, and any other
		// value yields null.
		if (data[0] == 0x00) {
			return BasicReaderListeners.CardType.IC_CARD;
		} else if (data[0] == (byte) 0xff) {
			return BasicReaderListeners.CardType.MAGNETIC_CARD;
		} else
			return null;
	}

	private BasicReaderListeners.DeviceElectricity processResult_onGetDeviceElectricity(byte[] data) {
		if (data != null) {
			int length = data.length;
		}
		// Each test reads a different position: byte 0 against 0x00, byte 1 against 0x01, and so
		// on up to byte 5. For example, {0x03, 0x01} returns NEED_CHARGE.
		if (data[0] == 0x00) {
			return BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
		} else if (data[1] == 0x01) {
			return BasicReaderListeners.DeviceElectricity.NEED_CHARGE;
		} else if (data[2] == 0x02) {
			return BasicReaderListeners.DeviceElectricity.LOW_BATTERY;
		} else if (data[3] == 0x03) {
			return BasicReaderListeners.DeviceElectricity.NORMAL_BATTERY;
		} else if (data[4] == 0x04) {
			return BasicReaderListeners.DeviceElectricity.HIGH_BATTERY;
		} else if (data[5] == 0x05) {
			return BasicReaderListeners.DeviceElectricity.FULL_BATTERY;
		} else
			return null;
	}

	private void processResult_onGetTrackPlain(byte[] data) {
		if (null == getTrackDataPlainListener)
			return;

		Hashtable<String, BERTLV> dataParser = TlvUtils.parseTLV(data);
		BERTLV track1 ;
		BERTLV track2 ;
		BERTLV track3 ;
		String track1Data = null;
		String track2Data = null;
		String track3Data = null;
		try {
			// All three tracks must be present. A missing one reports error 19 and returns before
			// any track is delivered.
			track1 = dataParser.get("FF0B".toUpperCase());
			if(track1 == null){
				processError(19);
				return;
			}else{
				track1Data = new String(track1.getValueBytes(),"US-ASCII");
			}
			track2 = dataParser.get("FF0C".toUpperCase());
			if(track2 == null){
				processError(19);
				return;
			}else{
				track2Data = new String(track2.getValueBytes(),"US-ASCII");
			}
			track3 = dataParser.get("FF0D".toUpperCase());
			if(track3 == null){
				processError(19);
				return;
			}else{
				track3Data = new String(track3.getValueBytes(),"US-ASCII");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			processError(19);
			return;
		}
		getTrackDataPlainListener.onGetTrackDataPlainSucc(track1Data, track2Data,
				track3Data);
	}

	private void processResult_onGetTrackCipher(byte[] data) {
		if (null == getTrackDataCipherListener && null == getTrackDataListener)
			return;

		Hashtable<String, BERTLV> dataParser = TlvUtils.parseTLV(data);
		String track1Data = null;
		String track2Data = null;
		String track3Data = null;
		String expireDate = null;
		String randomCode=null;
		try {
			BERTLV expireDateBERTLV = dataParser.get("5F24".toUpperCase());
			if (expireDateBERTLV != null) {
				expireDate = new String(expireDateBERTLV
						.getValueBytes(),"US-ASCII");
			} else {
				expireDate = null;
			}
			// Tracks FF23, FF24 and FF25 become hex text; a missing track stays null.
			BERTLV track1 = dataParser.get("FF23".toUpperCase());
			if (track1 != null) {
				track1Data = StringUtil.bytesToHexString(
						track1.getValueBytes(), track1.getValueBytes().length);
			} else {
				track1Data = null;
			}
			BERTLV track2 = dataParser.get("FF24".toUpperCase());
			if (track2 != null) {
				track2Data = StringUtil.bytesToHexString(
						track2.getValueBytes(), track2.getValueBytes().length);
			} else {
				track2Data = null;
			}
			BERTLV track3 = dataParser.get("FF25".toUpperCase());
			if (track3 != null) {
				track3Data = StringUtil.bytesToHexString(
						track3.getValueBytes(), track3.getValueBytes().length);
			} else {
				track3Data = null;
			}

			BERTLV ksn;
			ksn = dataParser.get("DF01");
			// If DF01 is present, its hex replaces the track 1 value in what is delivered.
			if(ksn != null) {
				track1Data = ByteUtils.byte2hex(ksn.getValueBytes());
			}

			BERTLV track2N = dataParser.get("FF08".toUpperCase());
			// When FF08 is present, its hex becomes track 2 and track 3 is set to an empty string.
			if (track2N!= null) {
				track2Data=StringUtil.bytesToHexString(
						track2N.getValueBytes(), track2N.getValueBytes().length);
				track3Data = "";
			}

			BERTLV randomCodeBERTLV = dataParser.get("FF40".toUpperCase());
			if (randomCodeBERTLV != null) {
				randomCode = StringUtil.bytesToHexString(
						randomCodeBERTLV.getValueBytes(), randomCodeBERTLV.getValueBytes().length);
			} else {
				randomCode = null;
			}

			// Only the case where both track 2 and track 3 are null counts as an error; track 1
			// may be absent.
			if (track2Data == null && track3Data == null) {
				processError(19);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			processError(19);
			return;
		}
		// getTrackDataListener takes priority and receives the random code too. The string
		// callback is used only when it is null.
		if(getTrackDataListener!=null){
			MposTrackData trackData=new MposTrackData();
			trackData.setCardExpireData(expireDate);
			trackData.setTrack1(track1Data);
			trackData.setTrack2(track2Data);
			trackData.setTrack3(track3Data);
			trackData.setTrackRandom(randomCode);
			getTrackDataListener.onGetTrackDataSucc(trackData);
		} else {
			getTrackDataCipherListener.onGetTrackDataCipherSucc(track1Data, track2Data,
					track3Data, expireDate);
		}
	}

	private void processResult_onGetPANCipher(byte[] data) {
		if (null == getPANCipherListener)
			return;
		
		Hashtable<String, BERTLV> dataParser = TlvUtils.parseTLV(data);
		
		// The FF0F value is returned as hex text; a missing tag reports error 19.
		BERTLV PANCipher = dataParser.get("FF0F".toUpperCase());
		if(PANCipher == null){
			processError(19);
			return;
		}
		getPANCipherListener.onGetPANCipherSucc(
				StringUtil.bytesToHexString(PANCipher.getValueBytes(),
						PANCipher.getValueBytes().length));
	}

	private void processResult_onGetPanPlain(byte[] data) {
		if (null == getPANListener)
			return;
		
		try {
			Hashtable<String, BERTLV> dataParser = TlvUtils.parseTLV(data);
			
			BERTLV PANBERTLV= dataParser.get("FF03".toUpperCase());
			if(PANBERTLV == null ){
				processError(19);
				return;
			}
			// The PAN is decoded from FF03 as US-ASCII.
			String pan = new String(PANBERTLV.getValueBytes(),"US-ASCII");
			getPANListener.onGetPANSucc(pan);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			processError(19);
		}

	}

	private void processResult_onGetSignatureData(byte[] data) {
		Hashtable<String, BERTLV> dataParser = TlvUtils.parseTLV(data);

		BERTLV sign = dataParser.get("FF35".toUpperCase());
		if (sign == null) {
			processError(19);
			return;
		}
		// An empty FF35 value is reported as an empty string; otherwise the bytes are converted to
		// hex.
		if(sign.getValueBytes().length==0){
			getSignatureDataListener.onGetSignatureData("");
		} else{
			String signData = StringUtil.bytesToHexString(
					sign.getValueBytes(), sign.getValueBytes().length);
			getSignatureDataListener.onGetSignatureData(signData);
		}

	}

	
	/**
	 * 获取sdk jar包版本号
	 * @return
     */
	public static String getLibVersion() {
		// Static, so the version can be read without creating or fetching the singleton.
		return VERSION;
	}

}
