/*
 * Lists the two-byte commands sent to the mPOS terminal. The first byte picks a function group, as
 * the comments show: 0x00 setup, 0x01 device, cache, time and print, 0x02 keys and MAC, 0x03 card
 * reading, 0x04 PIN entry, 0x05 PBOC and electronic cash, 0x07 display, 0x10 electronic service,
 * 0x11 8583 transaction data. The second byte picks a command within that group. CMDMap pairs some
 * of these commands with an integer. Its keys are arrays, so a HashMap compares them by identity;
 * a lookup only hits when it is given the same static array, not an equal copy.
 */
package com.dralero.command;

import java.util.HashMap;
import java.util.Map;

/**
 * mpos 指令集
 */
public class CorresponseCommand {
	// =1 设置蓝牙名称
	public static byte[] CMD_SET_BLUETOOTH_NAME = new byte[] { 0x00, 0x01 };
	// =2 设置商家信息与终端号
	public static byte[] CMD_SET_MPOS_NUMBER = new byte[] { 0x00, 0x02 };
	// =3 读mpos版本信息
	public static byte[] CMD_READ_VERSION = new byte[] { 0x01, 0x01 };
	// =4 缓存数据到mpos（32字节缓存内容一透传模式）
	public static byte[] CMD_CACHE_DATA = new byte[] { 0x01, 0x02 };
	// =5 清除mpos端缓存的所有透传数据
	public static byte[] CMD_CLEAN_CACHE = new byte[] { 0x01, 0x03 };
	// =6 往mpos写入终端三级密钥（32字节缓存内容一透传模式）
	public static byte[] CMD_SET_DATA = new byte[] { 0x01, 0x04 };
	// =7 读取密钥信息（32字节缓存内容一透传模式）
	public static byte[] CMD_READ_DATA = new byte[] { 0x01, 0x05 };
	// =8 复位操作（需要重新请求连接）
	public static byte[] CMD_RESET_OPERATE = new byte[] { 0x01, 0x07 };
	// =9 读取终端当前时间
	public static byte[] CMD_READ_CUR_DATE = new byte[] { 0x01, 0x08 };
	// =10 设置终端当前时间
	public static byte[] CMD_SET_CUR_DATE = new byte[] { 0x01, 0x09 };
	// =11 打印数据到mpos
	public static byte[] CMD_PRINT_DATA = new byte[] { 0x01, 0x0a };
	// =12 读取打印状态
	public static byte[] CMD_PRINT_RESULT = new byte[] { 0x01, 0x0b };

	// 升级应用程序
	public static byte[] CMD_UPDATE_APP = new byte[] { 0x01, 0x0c };
	// =13 灌装明文主密钥
	public static byte[] CMD_FILLING_MASTER_KEY = new byte[] { 0x02, 0x01 };
	// =14 灌装工作密钥
	public static byte[] CMD_FILLING_WORK_KEY = new byte[] { 0x02, 0x02 };
	// =15 计算MAC
	public static byte[] CMD_CALCULATE_MAC = new byte[] { 0x02, 0x03 };
	// =16 校验MAC
	public static byte[] CMD_CHECK_MAC = new byte[] { 0x02, 0x04 };

	/**
	 * Key and MAC group command 0x02 0x05, placed between the MAC check (0x02 0x04) and cipher
	 * master-key filling (0x02 0x06). It carries no sequence number and is not in CMDMap.
	 */
	public static byte[] CMD_GET_CHECKVAL = new byte[] { 0x02, 0x05 };

	// =17 密文方式灌装主密钥
	public static final byte[] CMD_FILLING_CIPHER_MASTER_KEY = new byte[] { 0x02, 0x06 };
	// =18 开始灌装主密钥
	public static final byte[] CMD_START_FILLING_MASTER_KEY = new byte[] { 0x02, 0x07 };
	// =19 上报灌装主密钥信息
	public static final byte[] CMD_REPORT_FILLING_RESULT = new byte[] { 0x02, 0x08 };
	// =20 驱动读卡器
	public static byte[] CMD_SWIPE_CARD = new byte[] { 0x03, 0x01 };
	// =21 获取刷卡结果
	public static byte[] CMD_SWIPE_CARD_RESAULT = new byte[] { 0x03, 0x02 };
	// =22 读取磁道信息
	public static byte[] CMD_READ_TDB_DATA = new byte[] { 0x03, 0x03 };
	// =23 驱动读卡器（DUKPT）
	public static byte[] CMD_SWIPE_CARD_DUKPT = new byte[] { 0x03, 0x04 };
	// =24 获取读卡结果（DUKPT）
	public static byte[] CMD_READ_TDB_DATA_DUKPT = new byte[] { 0x03, 0x05 };
	// =25 开始输PIN
	public static byte[] CMD_START_INPUT_PIN = new byte[] { 0x04, 0x01 };
	// =26 获取输PIN结果
	public static byte[] CMD_INPUT_PIN_RESAULT = new byte[] { 0x04, 0x02 };
	// =27 读取PINBlock
	public static byte[] CMD_READ_PINBLOCK = new byte[] { 0x04, 0x03 };
	// =28 开始输PIN（DUKPT）
	public static byte[] CMD_START_INPUT_PIN_DUKPT = new byte[] { 0x04, 0x04 };
	// =29 读取PINBlock（DUKPT）
	public static byte[] CMD_READ_PINBLOCK_DUKPT = new byte[] { 0x04, 0x05 };

	/**
	 * PIN group command 0x04 0x06. CorresponseUtil.setTimeout lists this array among the commands
	 * whose reply wait can be ended early. That check compares arrays by reference, so the caller
	 * must pass this exact static array to translate for the match to happen.
	 */
	public static byte[] CMD_START_INPUT_PIN_WHOWPAN = new byte[] { 0x04, 0x06 };

	/**
	 * PIN group command 0x04 0x07. Unlike 0x04 0x06 and the plain DUKPT PIN start, it is not in
	 * CorresponseUtil.setTimeout's list, so its wait runs until a reply arrives, the timer fires
	 * or the link drops.
	 */
	public static byte[] CMD_START_INPUT_PIN_DUKPT_SHOWPAN = new byte[] { 0x04, 0x07 };

	// =30 终端显示消息
	public static byte[] CMD_DISPLAY_ON_TERMI = new byte[] { 0x07, 0x01 };
	// =31 更新CAPK信息
	public static byte[] CMD_UPDATE_PUBLIC_KEY = new byte[] { 0x05, 0x01 };
	// =32 更新AID信息
	public static byte[] CMD_UPDATE_AID = new byte[] { 0x05, 0x02 };
	// =33 执行PBOC流程
	public static byte[] CMD_EXECUTE_PBOC = new byte[] { 0x05, 0x03 };
	// =34 上报商户联机结果
	public static byte[] CMD_REPORT_PBOC = new byte[] { 0x05, 0x04 };
	// =35 读取PBOC执行结果
	public static byte[] CMD_READ_PBOC_RESULT = new byte[] { 0x05, 0x05 };
	// =36 执行PBOC二次授权
	public static byte[] CMD_EXECUTE_PBOC_SECOND_AUTH = new byte[] { 0x05,
			0x06 };
	// =37 上报PBOC二次授权结果
	public static byte[] CMD_REPORT_PBOC_SECOND_AUTH = new byte[] { 0x05, 0x07 };
	// =38 读取PBOC二次授权结果
	public static byte[] CMD_READ_PBOC_SECOND_AUTH = new byte[] { 0x05, 0x08 };
	// =39 处理结束
	public static byte[] CMD_END_PBOC = new byte[] { 0x05, 0x09 };

	// =40 执行电子现金余额查询
	public static byte[] CMD_START_ELECTRONIC_CASH_BALANCE = new byte[] { 0x05,
			0x0a };
	// =41 上报电子现金余额查询结果
	public static byte[] CMD_REPORT_ELECTRONIC_CASH_BALANCE = new byte[] { 0x05,
			0x0b };
	// =42 读取电子现金余额查询结果
	public static byte[] CMD_READ_ELECTRONIC_CASH_BALANCE = new byte[] { 0x05,
			0x0c };
	// =43 终端当前状态查询（终端状态包括：空闲（0x00）、忙（0x01）、电量低（0x02））。
	public static byte[] CMD_GET_POS_STATUS = new byte[] { 0x01, 0x0d };

	// =44 电子服务开通结果类型
	public static byte[] CMD_SERVICE_ACTIVIDE = new byte[] { 0x10, 0x01 };
	// =45 获取上一条被组包的电子服务开通12583报文
	public static byte[] CMD_8583_RESAULT = new byte[] { 0x10, 0x02 };
	// =46 发送一条需要组包的12583报文
	public static byte[] CMD_GET_8583_DATA = new byte[] { 0x10, 0x03 };
	// =47 开始解析电子服务动态二维码内容
	public static byte[] CMD_GET_8583_ANALYZE = new byte[] { 0x10, 0x04 };

	// =48 IC卡\磁条交易结果分析类型
	public static byte[] CMD_TRADE_ACTIVIDE = new byte[] { 0x11, 0x01 };
	// =49 发送8583数据到终端
	public static byte[] CMD_RECEIVE_8583DATA = new byte[] { 0x11, 0x02 };
	// =50 接收终端的8583数据
	public static byte[] CMD_SEND_8583DATA = new byte[] { 0x11, 0x03 };
	// =51 IC卡\磁条卡交易结果
	public static byte[] CMD_SERVICE_RESULLT = new byte[] { 0x11, 0x04 };
	
	
	/**********************************替代no concat指令*************************************/
	//连接mpos后发送的第一条数据，用于获取终端版本信息
	public static byte[] CMD_NOCONCAT_READ_MPOS_VERSION = new byte[] { 0x01, 0x0d };
	//驱动读卡器（无concat）
	public static byte[] CMD_NOCONCAT_SWIPE_CARD =new byte[] { 0x03, 0x07 };
	//获取读卡结果（无concat）
	public static byte[] CMD_NOCONCAT_SWIPE_CARD_RESULT =new byte[] { 0x03, 0x08 };
	//执行PBOC流程
	public static byte[] CMD_NOCONCAT_EXECUTE_PBOC =new byte[] { 0x05, 0x0e };
	//给终端上报联机结果
	public static byte[] CMD_NOCONCAT_REPORT_PBOC =new byte[] { 0x05, 0x0f };
	//读取PBOC执行结果
	public static byte[] CMD_NOCONCAT_READ_PBOC_RESULT =new byte[] { 0x05, 0x10 };
	//读取电子现金明细数量（无concat）
	public static byte[] CMD_READ_ECASH_RECORD =new byte[] { 0x05, 0x11 };
	//删除电子现金明细
	public static byte[] CMD_DEL__ECASH_RECORD =new byte[] { 0x05, 0x12 };
	// 不同的命令长度不样的
	public static Map<byte[], Integer> CMDMap = new HashMap<byte[], Integer>() {
		{
			// 获取版本号
			put(CMD_READ_VERSION, Integer.valueOf(1));
			// 往mpos写入终端三级密钥（32字节缓存内容一透传模式）
			put(CMD_SET_DATA, Integer.valueOf(4));
			// 读取密钥信息（32字节缓存内容一透传模式）
			put(CMD_READ_DATA, Integer.valueOf(5));
			// 设置蓝牙模块名称
			put(CMD_SET_BLUETOOTH_NAME, Integer.valueOf(7));
			// 读卡器
			put(CMD_SWIPE_CARD, Integer.valueOf(21));
			// 获取刷卡结果
			put(CMD_SWIPE_CARD_RESAULT, Integer.valueOf(22));
			// 读取磁道信息
			put(CMD_READ_TDB_DATA, Integer.valueOf(23));
			// 开始输密码,数据区的有效使用1字节
			put(CMD_START_INPUT_PIN, Integer.valueOf(31));
			// 获取数密码的结果
			put(CMD_INPUT_PIN_RESAULT, Integer.valueOf(32));
			// 读取PINBlock
			put(CMD_READ_PINBLOCK, Integer.valueOf(33));

		}
	};

}
