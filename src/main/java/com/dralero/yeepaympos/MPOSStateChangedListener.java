/*
 * Callbacks MPOSController raises for 8583 report results, packet data and upgrade progress, plus
 * disconnect and timeout events.
 */
package com.dralero.yeepaympos;

public interface MPOSStateChangedListener {
	// 读写器断开连接，MPOS端已退出相关操作流程，可重新发送指令或直接断开读写器连接
	void onDisconnectMPOS();


	 void onReport8583Result(int result);

	 void onGet8583Data(byte[] response);


	/**
	 * 返回当前升级文件进度
	 *
	 * @param state
	 * @param isSuccess
	 */
	void onUpdateResult(int state, boolean isSuccess);

	void onTimeout(int type);

}
