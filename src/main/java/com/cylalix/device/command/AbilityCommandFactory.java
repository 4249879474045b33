/*
 * Builds, for a given DeviceType, a table that maps IAbilityCommand label constants to hex command
 * strings by calling putCommand on a new AbilityCommandImpl. Each call returns a fresh instance,
 * so changing one table does not affect another. Callers then look up the device-specific string
 * with getCommand and the same label. The chosen type decides which labels exist and which strings
 * they map to. The three version and part-number labels are added last, whichever branch ran.
 */
package com.cylalix.device.command;

public class AbilityCommandFactory {

	public static IAbilityCommand getAbilityInstance(DeviceType deviceType) {
		IAbilityCommand ability = null;

		// Empty gets no type-specific entries, only the three shared ones added below.
		if(deviceType == DeviceType.Empty){
			ability = new AbilityCommandImpl();
		}
		
		else if(deviceType == DeviceType.TY_71142){
			// TY_71142 gets the full table, covering connection, key download, card, PIN, MAC,
			// printing and device-info commands.
			ability = new AbilityCommandImpl();
			ability.putCommand(IAbilityCommand.DISCONN_DEVICE, "F0CD000000");	// 设备断开连接				（1）
			ability.putCommand(IAbilityCommand.SET_DEVICENAME, "F0CE000000");	// 设置设备名称    			（1）
			ability.putCommand(IAbilityCommand.SET_DEVICEMAC, "F0CE010006");	// 设置设备mac地址			（1）
			ability.putCommand(IAbilityCommand.QUERY_BATCHNUM_FLOWNUM, "F0A400FF00");          // 查询批次号流水号	（1）
			ability.putCommand(IAbilityCommand.QUERY_WORKKEYS_UPDATED, "F0FF000000");	// 查询工作密钥是否下载（1）
			ability.putCommand(IAbilityCommand.QUERY_MAINKEY_UPDATED, "F0FF000100");	// 查询主密钥是否下载		（1）		
			ability.putCommand(IAbilityCommand.QUERY_DEVICESN, "FE01010600");	// 查询设备SN  			（1）
			ability.putCommand(IAbilityCommand.QUERY_DEVICECSN, "F0B0000000");	// 查询设备加密逻辑SN		（2）
			ability.putCommand(IAbilityCommand.QUERY_DEVICESUBAPPPARAMS, "F08A010000");    //	查询设备子应用参数（2）
			ability.putCommand(IAbilityCommand.QUERY_MERNUM_TERNUM, "F0B0010000");   // 查询设备商户号和终端号
			ability.putCommand(IAbilityCommand.QUERY_USERDEFINEDINFO, "F0EC000000");   // 查询设备用户定义数据
			ability.putCommand(IAbilityCommand.UPDATE_AID, "F0A3000000");   // 更新AID
			ability.putCommand(IAbilityCommand.UPDATE_RID, "F0A3010000");   // 更新RID
			ability.putCommand(IAbilityCommand.UPDATE_TERMERNUM, "F0F8000017");   // 更新终端号
			ability.putCommand(IAbilityCommand.UPDATE_BATCHFLOWNUM, "F0A401FF06");   // 更新批次号流水号
			ability.putCommand(IAbilityCommand.UPDATE_USERDEFINEDINFO, "F0EC000100");   // 更新用户定义信息
			ability.putCommand(IAbilityCommand.UPDATE_DEVICESUBAPPPARAMS, "F08A000097");   // 更新设备子应用参数
			ability.putCommand(IAbilityCommand.UPDATE_MAINKEY, "F0EB000014");   // 更新设备主密钥（固定字节长度 20b)
			ability.putCommand(IAbilityCommand.UPDATE_TRANSKEY, "F0ED000010");   // 更新设备传输密钥
			ability.putCommand(IAbilityCommand.UPDATE_TDK, "F0A5020014");   // 更新设备磁道工作密钥
			ability.putCommand(IAbilityCommand.UPDATE_PIK, "F0A5030014");   // 更新设备PIN工作密钥
			ability.putCommand(IAbilityCommand.UPDATE_MAK, "F0A5040014");   // 更新设备MAC工作密钥
			ability.putCommand(IAbilityCommand.CALCULATEMAC, "F0A6000000");   // 计算MAC
			ability.putCommand(IAbilityCommand.TRADE_RESPONSE, "F0D300000E");   // 交易响应数据
			ability.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");   // 刷卡
			ability.putCommand(IAbilityCommand.QUERY_POWER, "F0A0000000");   // 查询电量
			ability.putCommand(IAbilityCommand.INPUT_PIN, "F0F1000000");   // 输入PIN码
			ability.putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, "F0F100FF00");   // 获取PIN BLOCK
			ability.putCommand(IAbilityCommand.INPUT_AUDIOPIN, "F0F5000108");   // 音频键盘输入PIN码
			ability.putCommand(IAbilityCommand.CONFIRM_TRANSACTION, "F0D4000000");   // 交易确认
			ability.putCommand(IAbilityCommand.PRINT_SALES_SLIP, "F032000000");   // 打印签购单
			ability.putCommand(IAbilityCommand.GET_AMOUNT_OF_UNPRINTED, "F036000000");   // 获取未打印单据数量
			ability.putCommand(IAbilityCommand.REPRINT_SALES_SLIP, "F032000100");   // 重打印上一笔签购单
			ability.putCommand(IAbilityCommand.PRINT_CHARACTERIZED_SALES_SLIP, "F033000000");   // 打印特色签购单
			ability.putCommand(IAbilityCommand.GET_PRINTER_PARAMS, "F034010000");   // 获取打印机参数
			ability.putCommand(IAbilityCommand.SET_PRINTER_PARAMS, "F034000000");   // 设置打印机参数
			ability.putCommand(IAbilityCommand.RESET_PRINTER_PARAMS, "F034000000");   // 重置打印机参数
			ability.putCommand(IAbilityCommand.GET_DEVICE_INFO, "FE01010A00");   // 获取设备信息
		}
		
		else if(deviceType == DeviceType.TY_71143){
			ability = new AbilityCommandImpl();
			// TY_71143 defines only these three labels, with strings that differ from the TY_71142
			// entries for the same labels. The string returned for SWIPE_CARD, QUERY_POWER or
			// INPUT_PIN therefore depends on the type passed in.
			ability.putCommand(IAbilityCommand.SWIPE_CARD, "F0E1000000");
			ability.putCommand(IAbilityCommand.QUERY_POWER, "F0E2000000");
			ability.putCommand(IAbilityCommand.INPUT_PIN, "F0E3000000");
		}
		
		// These three entries run after the type branch for every type. None of the branches use
		// these labels, so nothing set above is overwritten.
		ability.putCommand(IAbilityCommand.QUERY_DEVICEPN, "FE01010300");	// 查询设备PN  			
		ability.putCommand(IAbilityCommand.QUERY_DEVICEVERSION, "FE01010400");   // 查询设备软件版本		
		ability.putCommand(IAbilityCommand.QUERY_HARDWAREVERSION, "FE01010500");   // 查询设备硬件版本	
		
		// The caller receives the filled table. Looking up a label that the chosen type never put
		// is left to AbilityCommandImpl.getCommand.
		return ability;
	}

}
