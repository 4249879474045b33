package com.dralero.cpmpos;

import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;

/**
 * mpos API.
 * 
 */

public interface MPOSControllerInf {

	/**
	 * These are the states getCMPOSState() can return. Swipe, PIN and PBOC calls deliver their
	 * results through MPOSStateChangedListener rather than return values. MPOSController rejects
	 * malformed input with MPOSException code 4.
	 */
	public enum CMPOSControllerState {
		STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING,
	};

	// 查询设备当前状态
	CMPOSControllerState getCMPOSState();

	// 设备版本号
	MPOSVersion getMPOSVerion() throws Exception;

	/**
	 * 下载主密钥
	 * 
	 * @param type
	 *            密钥类型(国密之前协商, 明文或密文)
	 * @param index
	 *            主密钥index
	 * @param mainKey
	 *            主密钥(协商加密之后)
	 * @return true: 下载密钥成功, false：下载密钥失败
	 * @throws Exception
	 */
	boolean disperseTMK(byte type, int index, byte[] mainKey) throws Exception;

	/**
	 * 使用DUKPT密钥模式的刷卡指令
	 * 
	 * @param cardMode
	 *            读取磁条卡模式(刷ic卡或磁条卡) 值为0时，只读磁条卡和FallBack 值为1时，只读IC卡 值为3时，读磁条卡，IC卡和FallBack
	 * 
	 * @param info
	 *            自定义信息1
	 * @param randomLen
	 *            伪卡号随机生成长度
	 * @param waitTime
	 *            等待时间
	 * @param track1
	 *            需要返回的磁道1信息
	 * @param track2
	 *            需要返回的磁道2信息
	 * @param track3
	 *            需要返回的磁道3信息
	 * @param pinIndex
	 *            PIN密钥索引
	 * @param info2
	 *            自定义信息2
	 * @param pinLen
	 *            要输入的密码长度
	 * @throws Exception
	 */
	void startSwipeDUKPT(byte cardMode, byte[] info, int randomLen, int waitTime, byte[] track1, byte[] track2, byte[] track3,
						 int pinIndex, byte[] info2, int pinLen) throws Exception;

	/**
	 * 使用DUKPT密钥模式的PIN输入指令
	 * 
	 * @param cardNo
	 *            卡号
	 * @param timeout
	 *            等待时间
	 * @param pwMode
	 *            PIN密钥模式 值为0X04时，终端不显示"-"，读空回车，逐一发送密文 值为0X05时，终端显示"-"，读空回车，一次性加密发送明文
	 * @param pinIndex
	 *            PIN密钥索引 注：此模式下，PIN密钥专用于PIN密码输入；内部MAC密钥专用于TPK下载，密钥校验，计算MAC等操作
	 * @throws Exception
	 */
	void startInputPIN_DUKPT(byte[] cardNo, int timeout, int pwMode,
			int pinIndex) throws Exception;

	/**
	 * 获取设备时间
	 * 
	 * @return 数据结果的ASCAII码
	 * @throws Exception
	 */
	byte[] getTime() throws Exception;

	/**
	 * 设置设备时间
	 * 
	 * @param data
	 *            设置的时间值
	 * @return true：设置成功；false：设置失败
	 * @throws Exception
	 */
	boolean setTime(byte[] data) throws Exception;

	/**
	 * 设备重置
	 * 
	 * @return true：重置成功，false：重置失败
	 * @throws Exception
	 */
	boolean reset() throws Exception;

	/**
	 * 参数下载:CA类型
	 * 
	 * @param num
	 *            设置的个数(默认10个)
	 * @param data
	 *            TLV
	 * @return true:设置成功；false：设置失败
	 * @throws Exception
	 * @throws MPOSException
	 */
	boolean updateCA(int num, byte[] data) throws Exception, MPOSException;

	/**
	 * 参数下载:AID
	 * 
	 * @param num
	 *            设置的个数(默认50个)
	 * @param data
	 *            TLV
	 * @return true：设置成功，false：设置失败
	 * @throws Exception
	 * @throws MPOSException
	 */
	boolean updateAID(int num, byte[] data) throws Exception, MPOSException;

	/**
	 * 启动标准流程
	 * 
	 * @param cardListFlag
	 *            5F,5A,57,9F04,9F06 TLV格式的数据
	 * @throws Exception
	 * @throws MPOSException
	 */
	void startPBOC(byte[] cardListFlag, byte[] amount) throws Exception, MPOSException;

	/**
	 * 二次授权
	 * @param data 55域
	 * @throws Exception
	 * @throws MPOSException
	 */
	void secondPBOC(byte[] data) throws Exception, MPOSException;

	/**
	 * 标准流程结束
	 * @param result 结果 1:认时成功，2：认时失败
	 * @throws Exception
	 * @throws MPOSException
	 */
	boolean endPBOC(int result) throws Exception, MPOSException;

	/**
	 * 查询电子现金余额
	 * @param cardSel 0X01:读取卡内金额;0X02:读取卡内允许最大交易金额
	 * @return 返回金额，长度为12
	 * @throws Exception
	 */
	byte[] query_e_cash(byte cardSel) throws Exception;

	/**
	 * 读取终端密钥
	 * @return 返回数据根据查询项而定[密钥类型（1字节）+新密钥索引（2字节）+新密钥检查值（4字节）]{重复n次}
	 * @throws Exception
	 */
	byte[] read_data() throws Exception;

	/**
	 * 设置字典项下载（接触终端7816状态）
	 * @param data TLV(tag:[0X01,0X02,0X03,0X04,0X05],Value: ASCII)
	 * @param check 校验和 TLV(tag:0X01 Value:长度为4,组成为（1：TUSN数据长度+2：TUSN数据累加和）　2:TPLID数据长度+2 TPLID数据累加和)
	 * @return true:字典项下载成功，false: 字典项下载失败
	 * @throws Exception
	 */
	boolean setting_data(byte[] data, byte[] check) throws Exception;


	/**
	 * 缓存当前交易数据
	 * @param len 数据长度
	 * @param data TLV(tag：0X01：数据校验和，0X02:交易状态[0X01=默认金融类交易][0X02=默认小额免密免签][0X03=常见类查询交易][0X04=余额查询]，预留1字节，值为0X00[人行]
	 *             length：数据校验和（4）交易状态（1）预留（1））
	 * @return true:缓存数据成功 false:缓存数据失败
	 * @throws Exception
	 */
	boolean cache_data(byte len, byte[] data) throws Exception;

	/**
	 * 清除缓存
	 * @return true:成功 false：失败
	 * @throws Exception
	 */
	boolean clean_cache() throws Exception;

	/**
	 * 设备应用更新
	 * @param flag 00：全部更新，01：前台程序更新，02：UIP更新，03：CPU卡程序更新，04：非接卡程序更新，05：控件更新
	 * @param startPos
	 * @param len 长度为0时，从startPos开启到项尾
	 * @throws Exception
	 */
	byte[] update_app(byte flag, byte[] startPos, byte[] len) throws Exception;

	/**
	 * 使用TDES算法，成对下载工作密钥
	 * @param kek_flag 明文等级/密文等级：0X00，密文：0X01
	 * @param mKeyIndex MK/SK索引(0-9)
	 * @param keyLeft 加密密钥的索引(明文0-9，密文10-19)
     * @param keyRight 所加密密钥类型(MK：-1/SK：0)
     * @param authcode1 密钥密文(密钥长度8/16/24)
     * @param authcode1Check 密钥校验值(密钥长度8/16/24)
     * @param dtkMasterIndex TDK的主索引(明文为0，密文为0-9)
     * @param dtkMasterKeyCheck 加密DTK的主密钥索引(密文为0-9)
     * @param dtkKey DTK密钥密文(密钥长度16，MK转加密后的DTK)
     * @param dtkKeyCheck DTK密钥校验值(密钥长度16)
     * @param keyLen 密钥长度(8=单倍长，16=双倍长，24=三倍长)
     * @param detectFlag 密钥访问控制标识(bit0加密算法(1=TDES，0=SM1)，bit1模式(1=ECB，0=CBR))
     * @param modeOne MAC下载自定义（bit4=1：MAC主密钥生成MAC8，0：MAC工作密钥生成MAC8,bit3=1：出TDK，0：出MAC工作密钥
     * @param modeTwo 累加标识
     * @throws Exception
	 */
	boolean disperseTDKey(byte kek_flag, int mKeyIndex, int keyLeft, int keyRight, byte[] authcode1, byte[] authcode1Check,
			int dtkMasterIndex, int dtkMasterKeyCheck, byte[] dtkKey, byte[] dtkKeyCheck, int keyLen,
			int detectFlag, byte[] modeOne, byte[] modeTwo) throws Exception;


	/**
	 * 使用TDES算法进行验证MAC
	 * @param verAlg 验证算法（0：兼容8583,1:算法08,2:算法09）
	 * @param timeout 超时时间（单位：s）
	 * @param cardNo 卡号
	 * @param verMac 主账号+00+有效期+mac（供8583应用）
	 * @throws Exception
	 */
	boolean checkMac(int verAlg, int timeout, byte[] cardNo, byte[] verMac) throws Exception;
}
