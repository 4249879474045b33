/*
 * Declares the label constants that name device operations, together with the contract of a table
 * that holds one command-format string per label. putCommand stores a format under a label,
 * getCommand returns the format stored for that label, and setCommandFormat takes a single
 * argument object and reports success as a boolean. Each label's value is the same text as its
 * constant name, so a label passed as a plain string matches the constant. AbilityCommandFactory
 * fills an implementation with putCommand for each device type, and callers then read the formats
 * back by label.
 */
package com.cylalix.device.command;

public interface IAbilityCommand {
    /**
     * Each constant serves only as a lookup key. The command bytes come from the table the factory
     * builds, not from these strings.
     */
    public final static String DISCONN_DEVICE = "DISCONN_DEVICE";				// 设备断开连接				（1）
    public final static String SET_DEVICENAME = "SET_DEVICENAME";				// 设置设备名称    			（1）
    public final static String SET_DEVICEMAC = "SET_DEVICEMAC";					// 设置设备mac地址			（1）
    public final static String QUERY_BATCHNUM_FLOWNUM = "QUERY_BATCHNUM_FLOWNUM";	      // 查询批次号流水号	（1）
    public final static String QUERY_WORKKEYS_UPDATED = "QUERY_WORKKEYS_UPDATED";		// 查询工作密钥是否下载（1）
    public final static String QUERY_MAINKEY_UPDATED = "QUERY_MAINKEY_UPDATED";			// 查询主密钥是否下载	（1）
    public final static String QUERY_DEVICESN = "QUERY_DEVICESN";						// 查询设备SN  			（1）
    /**
     * PN, software version and hardware version are the only labels the factory adds for every
     * device type, including Empty.
     */
    public final static String QUERY_DEVICEPN = "QUERY_DEVICEPN";						// 查询设备PN  			（1）
    public final static String QUERY_DEVICEVERSION = "QUERY_DEVICEVERSION";				// 查询设备软件版本		（1）
    public final static String QUERY_HARDWAREVERSION = "QUERY_HARDWAREVERSION";		   	   // 查询设备硬件版本	（1）
    public final static String QUERY_DEVICECSN = "QUERY_DEVICECSN";						// 查询设备加密逻辑SN	（2）
    public final static String QUERY_DEVICESUBAPPPARAMS = "QUERY_DEVICESUBAPPPARAMS";	    //	查询设备子应用参数（2）
    public final static String QUERY_MERNUM_TERNUM = "QUERY_MERNUM_TERNUM";			      // 查询设备商户号和终端号
    public final static String QUERY_USERDEFINEDINFO = "QUERY_USERDEFINEDINFO";		         // 查询设备用户定义数据
    public final static String UPDATE_AID = "UPDATE_AID";								       // 更新AID
    public final static String UPDATE_RID = "UPDATE_RID";								       // 更新RID
    public final static String UPDATE_TERMERNUM = "UPDATE_TERMERNUM";					       // 更新终端号
    public final static String UPDATE_BATCHFLOWNUM = "UPDATE_BATCHFLOWNUM";					 // 更新批次号流水号
    public final static String UPDATE_USERDEFINEDINFO = "UPDATE_USERDEFINEDINFO";		       // 更新用户定义信息
    public final static String UPDATE_DEVICESUBAPPPARAMS = "UPDATE_DEVICESUBAPPPARAMS";	    // 更新设备子应用参数
    public final static String UPDATE_MAINKEY = "UPDATE_MAINKEY";						   // 更新设备主密钥（固定字节长度 20b)
    public final static String UPDATE_TRANSKEY = "UPDATE_TRANSKEY";						 // 更新设备传输密钥
    public final static String UPDATE_TDK = "UPDATE_TDK";								       // 更新设备磁道工作密钥
    public final static String UPDATE_PIK = "UPDATE_PIK";								       // 更新设备PIN工作密钥
    public final static String UPDATE_MAK = "UPDATE_MAK";								       // 更新设备MAC工作密钥
    public final static String CALCULATEMAC = "CALCULATEMAC";							   	   // 计算MAC
    public final static String TRADE_RESPONSE = "TRADE_RESPONSE";						   // 交易响应数据
    /**
     * SWIPE_CARD, QUERY_POWER and INPUT_PIN are the only labels that both TY_71142 and TY_71143
     * define, and each type maps them to different strings.
     */
    public final static String SWIPE_CARD = "SWIPE_CARD";								    // 刷卡
    public final static String QUERY_POWER = "QUERY_POWER";							      // 查询电量
    public final static String INPUT_PIN = "INPUT_PIN";									   // 输入PIN码
    public final static String GETPIN_WITHPINBLOCK = "GETPIN_WITHPINBLOCK";			     	// 获取PIN BLOCK
    public final static String INPUT_AUDIOPIN = "INPUT_AUDIOPIN";								// 音频键盘输入PIN码
    public final static String CONFIRM_TRANSACTION = "CONFIRM_TRANSACTION";		    	 		// 交易确认
    public final static String PRINT_SALES_SLIP = "PRINT_SALES_SLIP";							// 打印签购单
    public final static String GET_AMOUNT_OF_UNPRINTED = "GET_AMOUNT_OF_UNPRINTED";				 // 获取未打印单据数量
    public final static String REPRINT_SALES_SLIP = "REPRINT_SALES_SLIP";						// 重打印上一笔签购单
    public final static String PRINT_CHARACTERIZED_SALES_SLIP = "PRINT_CHARACTERIZED_SALES_SLIP";   // 打印特色签购单
    public final static String GET_PRINTER_PARAMS = "GET_PRINTER_PARAMS";						 // 获取打印机参数
    public final static String SET_PRINTER_PARAMS = "SET_PRINTER_PARAMS";						 // 设置打印机参数
    public final static String RESET_PRINTER_PARAMS = "RESET_PRINTER_PARAMS";				// 重置打印机参数
    /**
     * In the factory, only the TY_71142 table maps this label, so other device types have no entry
     * for it.
     */
    public final static String GET_DEVICE_INFO = "GET_DEVICE_INFO";								// 获取设备信息

    /**
     * 获取具体的命令格式
     *
     * @param label 命令标识
     * @return 命令格式
     */
    public String getCommand(String label);

    /**
     * 将具体的命令保存
     *
     * @param label         命令标识
     * @param commandFormat 命令格式
     */
    public void putCommand(String label, String commandFormat);

    /**
     * 设置命令格式
     *
     * @param args 命令格式参数
     */
    public boolean setCommandFormat(Object args);

}
