package com.dralero.qdnxmpos;

import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;

import java.io.InputStream;

/**
 * Most operations report back through the MPOSControllerCallback passed in rather than by return
 * value; the query_e_cash, getTermID, getMchntCD and getPsam methods instead return a result
 * directly and signal failure by throwing.
 */
public interface MPOSControllerInf {
	/**
	 * 获取当前连接状态
	 * 
	 * @return 
	 * 0 没有连接设备<br>
	 * 1 设备连接中 <br>
	 * 2已经连接设备
	 *
	 */
	public int getState();
	/**<p>获取当前连接状态</p>
	 * 
	 * @return 
	 * STATE_IDLE 没有连接设备<br>
	 * STATE_WAITING_FOR_DEVICE 设备连接中 <br>
	 * STATE_RECORDING 已经连接设备</p>
	 */
	public CMPOSControllerState getCMPOSState();
	/**<p>根据设备地址连接指定的蓝牙设备
	 * @param address 连接的蓝牙设备的mac地址
	 * @param stateListener 连接状态监听</p>
	 */
	public void connect(String address, BluetoothController.BluetoothStateListener stateListener);
	/**
	 * <p>断开蓝牙，释放资源/p>
	 */
	public void stop();
	/**
	 * <p>关闭蓝牙/p>
	 */
	public void closeBluetooth();
	/**<p>查找需要连接的蓝牙设备
	 * @param timeout 搜索时间
	 * @param searchListener 搜索监听</p>*/
	public void discovery(int timeout, BluetoothController.BluetoothSearchListener searchListener);
	/**<p>停止搜索设备/p>
	 * */
	public void stopDiscovery();

    /**<p>触发sdk，使qpos与pos端第一次交易</p>
    * @param type 交易类型 0磁条卡 / 1IC卡
    * @param timeOutmS 交易超时时间
    * @param exponent 幂
    * @param cashbackAmount 消费金额
    * @param extraAmount 消费额外金额
    * @param callback 回调监听
    * */
   public void startSwipe(int type, int timeOutmS, int exponent,int transactionType,
                          String cashbackAmount, String extraAmount,
                          MPOSControllerCallback callback);
    
	/**
	 * <p>输入密码回调/p>
	 * @param isOnline
	 *            支持在线/离线
	 * @param userNum
	 *            密码明文长度
	 * @param indexKey
	 *            主密钥索引
	 */
	public void startInputPIN(int isOnline, int userNum, int indexKey, int timeOutS,
			MPOSControllerCallback callback);

	/**
	 * <p>二次IC卡交易/p>
	 * @param request
	 *            8583数据包
	 * @param discretionData
	 *            自定义域
	 */
	public void secondPBOC(byte [] request, byte [] discretionData, MPOSControllerCallback callback);
	
	/**
	 * <p>计算MAC</p>
	 * @param index
	 *            工作密钥索引
	 * @param data
	 *            需要计算的数据(要求8字节对齐)
	 */
	public void calMac(int index, byte[] data, MPOSControllerCallback callback);

	/**
	 * <p>更新主密钥</p>
	 * @param key
	 *            主密钥密文<br>
	 *            注：为32字节密钥，密钥更新时使用LMK对TMK加密后拼接KCV值
	 */
	public void disperseTMK(int index, byte[] key, MPOSControllerCallback callback);

	/**
	 * <p>注入工作密钥</p>
	 * @param index
	 *            主密钥索引
	 * @param pinKey
	 *            pin密钥密文(32字节)
	 * @param macKey
	 *            mac密钥密文(32字节)
	 * @param trackKey
	 *            Track密钥密文	(32字节)
	 */
	public void disperseWKey(int index, byte[] pinKey, byte[] macKey,
			byte[] trackKey, MPOSControllerCallback callback);

	/**
	 * <p>复位pos机</p>
	 */
	void reset(MPOSControllerCallback callback);
	
	/**
	 * <p>检测主密钥/工作密钥是否匹配</p>
	 * @param type 0 - 检测主密钥， 1 检测pin工作密钥， 2 检测MAC工作密钥， 3 检测跟踪工作密钥
	 */
	public void checkKey(int type, MPOSControllerCallback callback);
	/**
	 * <p>获取time</p>
	 */

	public void getTime(MPOSControllerCallback callback);
	/**
	 * 设定pos时间
	 * <br>注：时间格式为YYYYMMDDhhmmss
	 */
	public void setTime(byte []time, MPOSControllerCallback callback);
	/**
	 * 结束PBOC
	 * @param arg model 工作模式 0小卡	1转账	2脱机现金圈存
	 */
	public void endPBOC(int arg, MPOSControllerCallback callback);
	/**
	 * 获取设备信息(SDK版本，设备ID硬件版本等信息)
	 */
	public void getMPOSVerion(MPOSControllerCallback callback);

    /**
     * <p>开始pboc流程流程，接收8583数据包</p>
     */
	public void startPBOC(byte [] request, MPOSControllerCallback callback);
	 
	 /**
	 * <p>将交易信息显示到POS上</p>
	 * @param type1 交易信息行1
	 * @param info1 交易信息行1具体内容
	 * @param type3 交易信息行2
	 * @param info2 交易信息行2具体内容
	 * @param type5 交易信息行3
	 * @param info3 交易信息行3具体内容
	 * @param timeout 超时时间
	 */
void terminalShow(int type1, String info1, int type3, String info2,
			int type5, String info3, int timeout,
			MPOSControllerCallback callback);
	
	/**
	 * POS序列号写入用户定制区域1
	 * @param userData 保存的序列号
	 */
	public void setUserDefinedDataOne(String userData, MPOSControllerCallback callback);

	/**
	 * POS序列号写入用户定制区域2
	 * @param userData 保存的序列号
	 */
	public void setUserDefinedDataTwo(String userData, MPOSControllerCallback callback);
	
	/**
	 * 获取用户自定义信息1
	 */
	public void getUserDefinedDataOne(MPOSControllerCallback callback);

	/**
	 * 获取用户自定义信息2
	 */
	public void getUserDefinedDataTwo(MPOSControllerCallback callback);

	/**
	 * 更新公钥
	 */
	public void updateCA(int index, byte[] data, MPOSControllerCallback callback);
	
	/**
	 * 更新AID
	 */
	public void updateAID(int index, byte[] data, MPOSControllerCallback callback);

	/**
	 * 获取持卡人姓名、余额、交易记录
	 * @param tranRecord 可返回持卡人姓名、余额、交易记录，返回格式{该类型交易总数字节2（N4）}{交易记录1（N32）}{交易记录2（N32）}{交易记录3（N32）}{交易记录4（N32）}。
	 *  参数 byte tranRecord  0x00--小额免密交易总数 0x01--最近三笔小额免密交易记录 0x02--余额 ，0x03--持卡人姓名
	 */
	byte [] query_e_cash(byte tranRecord) throws Exception;
	
	/**
	 * 获取pos机终端号
	 */
	 String getTermID() throws Exception, MPOSException;
	
	/**
	 * 获取pos机商户号
	 */
	 String getMchntCD() throws Exception, MPOSException;
	
	/**
	 * 获取器件号
	 */
	 String getPsam() throws Exception, MPOSException;
	 
	 /**<p>软件升级
	    * @param apkStream apk包数据流
	    * @param callback 回调监听
	 * */
	 void updateApp(InputStream apkStream, MPOSControllerCallback callback);

	/**
	 * The three states line up in order with the integer codes from getState: STATE_IDLE is 0,
	 * STATE_WAITING_FOR_DEVICE is 1 and STATE_RECORDING is 2, so reordering these constants would
	 * break any code that maps between the two forms by ordinal.
	 */
	enum CMPOSControllerState {
		/**
		 * No device connected.
		 */
		STATE_IDLE,
		/**
		 * A connection is under way but not yet complete.
		 */
		STATE_WAITING_FOR_DEVICE,
		/**
		 * A device is connected.
		 */
		STATE_RECORDING
	}

}
