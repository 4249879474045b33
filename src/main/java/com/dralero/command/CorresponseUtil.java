/*
 * Runs one request/reply exchange with the terminal over Bluetooth. translate numbers the packet,
 * packs it through HandleProtocol, writes it and then calls read. read polls dataList, which other
 * code fills with incoming frames, until a frame arrives, a Timer sets the timeout flag or the
 * link drops. packageId, cmd, timeout, timer and cBuffer are static, so every instance shares
 * them. translate and read are synchronized only on their own instance.
 */
package com.dralero.command;

import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.protocol.HandleProtocol;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 发送命令，读取数据的通信方式
 */
public class CorresponseUtil {
	// 报文ID传递错误
	public static final byte PACKAGE_ERROR_PID_REPEAT = (byte) 0xe3;
	// 报文格式校验错误
	public static final byte PACKAGE_ERROR_UNRECOGNIZE = (byte) 0xe1;
	// 报文校验和错误
	public static final byte PACKAGE_ERROR_CHECK_WRONG = (byte) 0xe2;
	// 不能识别的命令
	public static final byte PACKAGE_ERROR_CMD_UNRECOGNIZE = (byte) 0xe4;

	/**
	 * 协议处理器
	 */
	public static HandleProtocol handleProtocol = new HandleProtocol();
	/**
	 * 包ID号
	 */
	public static int packageId = 0;
	/**
	 * 接收返回数据
	 */
	public static byte[] cBuffer;
	/**
	 * 接收到的数据长度
	 */
	public static int dataLen;
	/**
	 * 读卡是否重置
	 */
	public static boolean isReset = false;
	/**
	 * 是否停止启动读卡器
	 */
	public static boolean isStopCswiper = false;

	/**
	 * FIFO queue of received frames; read takes index 0 first.
	 */
	public static List<byte[]> dataList = new ArrayList<byte[]>();

	// 超时时常
	private int outTime = 1000;

	// 超时
	private static boolean timeout = false;
	// cmd临时
	private static byte[] cmd;
	// 返回的数据
	private static byte[] data;

	/**
	 * 通讯超时类型,超时时常根据outTime设置
	 * 
	 */
	public enum TIMEOUT_TYPE {
		/**
		 * 1秒
		 */
		ONE,
		/**
		 * 短时超时，3秒
		 */
		SHORT,
		/**
		 * 中等超时，5秒
		 */
		MIDDLE,
		/**
		 * 长时超时，10秒
		 */
		LONG

	}

	/**
	 * 发送协议
	 * 
	 * @param cmd
	 *            一级指令、二级指令
	 * @param data
	 *            发送的数据
	 * @param piTimeout
	 *            未使用，超时时间由timeoutType决定
	 * @return 拆包结果，2 为无应答
	 */
	public synchronized int translate(byte[] cmd, byte[] data, int piTimeout,
			TIMEOUT_TYPE timeoutType) {
		CorresponseUtil.cmd = cmd;
		// 报文编号
		packageId++;
		// Packet IDs wrap from 255 to 1 and never reach 0 here, so the (byte) cast stays in range;
		// 255 becomes 256, which resets to 1.
		if (packageId > 0xff) {
			packageId = 1;
		}
		cBuffer = null;
		// 封包
		byte[] senddata = handleProtocol.packProtocol((byte) packageId, cmd,
				data);
		Log.i("请求报文" + StringUtil.byte2HexStr(senddata));
		// 输出
		BluetoothIO.getInstance().write(senddata);
		// Result code: the value from unpackProtocol when a frame arrived, or 2 when none did.
		int ret = 0;
		// 超时时间
		if (timeoutType.equals(TIMEOUT_TYPE.SHORT)) {
			// 3秒
			this.outTime = 3000;
		} else if (timeoutType.equals(TIMEOUT_TYPE.ONE)) {
			// 1秒
			this.outTime = 1000;
		} else if (timeoutType.equals(TIMEOUT_TYPE.LONG)) {
			// 10秒
			this.outTime = 10000;
		} else {
			// 默认5秒
			this.outTime = 5000;
		}

		// 等待接收数据
		byte[] rec = read(outTime);

		// A null rec means the wait timed out or the Bluetooth state was not connected.
		if (rec != null) {
			// 进行拆包
			ret = handleProtocol.unpackProtocol(rec, cmd);
			Log.i("应答报文" + StringUtil.byte2HexStr(rec));
		} else {
			Log.i("无应答报文");
			ret = 2;
		}
		// 获取得到的数据
		cBuffer = handleProtocol.getBuffer();
		// 验证包ID
		if (ret == 1 && cBuffer != null
				&& cBuffer.length > 2) {
			// A reply payload of 00 00 E3 reports a packet ID error. The ID is bumped one extra
			// step, so after sending 7 the next send uses 9.
			if (cBuffer[0] == 0x00 && cBuffer[1] == 0x00
					&& cBuffer[2] == PACKAGE_ERROR_PID_REPEAT) {
				packageId++;
			}
		}
		return ret;
	}

	/**
	 * 清空缓存区
	 */
	public void cleanList() {
		// Drops any queued frames, for example stale replies left over before a new exchange.
		dataList.clear();
	}

	/**
	 * 如果遇到读卡信息,将取消设置超时的定时器
	 */
	public static void setTimeout() {
		// Before any translate call cmd is null, so the method does nothing.
		if (cmd == null) {
			return;
		}
		if (cmd.equals(CorresponseCommand.CMD_SWIPE_CARD) || cmd.equals(CorresponseCommand.CMD_SWIPE_CARD_DUKPT)
				|| cmd.equals(CorresponseCommand.CMD_START_INPUT_PIN)
				|| cmd.equals(CorresponseCommand.CMD_START_INPUT_PIN_DUKPT)
				|| cmd.equals(CorresponseCommand.CMD_START_INPUT_PIN_WHOWPAN)
				|| cmd.equals(CorresponseCommand.CMD_EXECUTE_PBOC)
				|| cmd.equals(CorresponseCommand.CMD_EXECUTE_PBOC_SECOND_AUTH)
				|| cmd.equals(CorresponseCommand.CMD_SERVICE_ACTIVIDE)) {
			// Stops the reply timer and raises timeout, so a read loop in progress leaves at its
			// next check and returns null unless a frame was already taken.
			timer.cancel();
			timeout = true;
			if (ReportResult.isReport) {
				isReset = true;
			}

		}
	}

	// 超时器
	private static Timer timer;

	/**
	 * 读取数据
	 * 
	 * @param piTimeout
	 *            超时时间（毫秒）
	 */
	public synchronized byte[] read(long piTimeout) {
		// 启动超时
		startTimer(piTimeout);
		// Cleared after the timer is started, so an earlier timeout cannot end this wait; data is
		// reset so that null means no frame.
		timeout = false;
		data = null;
		// 是否已取到数据
		boolean len = false;
		while (!timeout && !len) {
			// A dropped link ends the wait at once and returns null, without waiting for the
			// timer.
			if (BluetoothIO.getInstance().getState() == BluetoothController.STATE_CONNECTED) {
				if (dataList.size() > 0) {
					data = dataList.get(0);
					dataList.remove(0);
					len = true;
					break;
				} else {

					// Polls every 50 ms; with a 3000 ms timeout that is about 60 checks.
					try {
						// 延时
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// 蓝牙连接中断
				break;
			}

		}
		// Cancels the timer on every exit path, so it cannot set timeout after this read returns.
		timer.cancel();
		return data;
	}

	/**
	 * 启动定时器
	 * 
	 * @param piTimeout
	 */
	public static void startTimer(long piTimeout) {
		// A new Timer is needed on each call, because a cancelled java.util.Timer cannot schedule
		// further tasks.
		timer = new Timer();
		timer.schedule(new TimerTestTask(), piTimeout);
	}

	/**
	 * 超时器
	 */
	static class TimerTestTask extends TimerTask {
		@Override
		public void run() {
			timer.cancel();
			timeout = true;
		}
	}
}
