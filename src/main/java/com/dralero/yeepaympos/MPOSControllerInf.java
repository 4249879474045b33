package com.dralero.yeepaympos;

import com.dralero.command.PosStatus;

import java.util.Map;

/**
 * Synchronous terminal API: each call blocks until the device answers and reports failures as
 * exceptions.
 */
public interface MPOSControllerInf {

	/**
	 * Separate from the xysmpos enum of the same name.
	 */
	public static enum CMPOSControllerState {
		STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING
	};

	/**
	 * 获取终端时间
	 *
	 * @return
	 */
	public byte[] getTime() throws Exception;

	/**
	 * 设置终端时间
	 *
	 * @param time
	 * @return
	 */
	public boolean setTime(byte[] time) throws Exception;

	/**
	 * 终端复位
	 *
	 * @return
	 */
	public boolean reset() throws Exception;

	/**
	 * 程序更新
	 *
	 * @param direction
	 *            传送方向0x01 表示开始传送数据 0x02 表示正在传送 0x03 表示软件完成率
	 * @param offset
	 *            偏移量
	 * @param update
	 *            更新文件数据
	 * @return
	 * @throws Exception
	 */
	public byte[] update_app(byte direction, byte[] offset, byte[] update)
			throws Exception;

	void purchase(byte[] _8583Entity) throws Exception;

	/**
	 * The implementation shown always returns false.
	 */
	public boolean setting_data(byte[] buy, byte[] posTrade) throws Exception;

	/**
	 *
	 * @param position  设置位置
	 * @param posId     设置位置数据
	 * @param cosn      设置终端号位置
	 * @param date      终端号数据
	 * @return
	 * @throws Exception
	 */
    boolean setting_data(int position, int posId, int cosn, byte[] date) throws Exception;

	/**
	 * Only recvType 0 yields parsed fields.
	 */
	public  Map<String, String> unPackage8583(byte[] data, int recvType) throws Exception;


	void banlance() throws Exception;

	PosStatus posStatus() throws Exception;

	void signIn() throws Exception;

	void reverse() throws Exception;

	void singOut() throws Exception;

	void settler() throws Exception;

	public void pruchaseCancel(String pan, String cosn) throws Exception;

	public void refund(String pan, String cosn, String amount,  byte[] date) throws Exception;

}
