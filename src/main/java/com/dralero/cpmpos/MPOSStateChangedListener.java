package com.dralero.cpmpos;

/**
 * mpos 返回结果交互接口.
 * 
 */
public interface MPOSStateChangedListener {

	/**
	 * 超时
	 * @param type  1：刷卡超时，2：PIN输入超时
	 */
	void onTimeout(int type);

	/**
	 *  刷卡结果通知
	 * @param returnCode 刷卡结果码，0：刷卡成功
	 */
	void onCardSwipeDetected(int returnCode);

	/***
	 *  通知用户进行PIN输入
	 */
	void onWaitingForPinEnter();

	/**
	  *通知用户进行刷卡
	 */
	void onWaitingForCardSwipe();
	/**
	 *  PIN输入结果通知
	 * @param returnCode  PIN输入结果码，0：成功
	 */
	void onPinEnterDetected(int returnCode);


	/**
	 * PIN录入完成结果通知
	 *
	 * @param data  数据 (pinLen +pin+后台需要信息)
	 */
	void onInputPinCompleted(byte[] data);


	/**
	 * 刷卡完成结果通知（此回调含有卡号，伪卡号，pin，交易信息等全部信息及KSN）
	 * @param cardCode
	 * @param fakeCardNo
	 * @param effectDate
	 * @param serviceCode
	 * @param cipher
	 * @param clearText
	 * @param ksn
	 */
	void onSwipeCompletedWithAll(String cardCode, String fakeCardNo,
								 String effectDate, String serviceCode, byte[] cipher, byte[] clearText, byte[] ksn);

	/**
	 * PBOC 返回结果
	 * @param result
	 * @param returnCode  SUC,DIRECTRCD,P_DIRECTRCD;
	 */
	void onStartPbocReslut(byte[] result, String returnCode, byte[] reval0);

	/**
	 * 二次授权PBOC 返回结果
	 * @param result
	 */
	void onSecondPbocReslut(byte[] result);

	/**
	 * pboc过程的状态
	 * @param step PBOC过程状态码
	 */
	void onPbocDetected(int step);

	/**
	 * 蓝牙连接断开 with mpos本身
	 */
	void onDisconnectMPOS();


	/**
	 * 第二次交易中部分数据结果通知
	 */
	void onSecondPbocDetected(int paramInt);
	/**
	 * 读取所有交易数据
	 * @param record 交易数据
	 */
	void onAllRecordData(byte[] record);

	/**
	 * 设备应用升级升级结果
	 * @param progress 成功：升级进度百分比；失败：错误位
	 * @param success 是否发生异常
     */
	void onUpdateResult(int progress, boolean success);

	/**
	 * 通知上层打包后可收发数据接口
	 * @param data 打包数据
     */
	void onPackReslut(byte[] data);

	/**
	 * 通知上层解包后可取数据接口
	 * @param data 打包数据
	 */
	void onUnPackReslut(byte[] data);

	/**
	 * 通知上层PIN录入完成结果
	 *
	 * @param pinBlock  数据
	 * @param keyFlag KSN KEY里面返回 如果大于0,ksn = KSN key
	 */
	void onPinInputCompleted(byte[] pinBlock, String ksn, int keyFlag);

	void onTradeStart(byte[] bs);
}
