/*
 * Declares the terminal operations the interface layer calls: trades, status, time, reset,
 * parameter setting and firmware blocks. MPOSController implements them and reports trade and
 * upgrade results through MPOSStateChangedListener.
 */
package com.dralero.jiaohangmpos;

import com.dralero.command.PosStatus;

/**
 * 
  * 界面用到的接口对象
  *
 */
public interface MPOSControllerInf {
	 public static enum CMPOSControllerState{
	        STATE_IDLE,
	        STATE_WAITING_FOR_DEVICE,
	        STATE_RECORDING,
	    };  
	 
	/**
	  * 下发8583
	 * @throws Exception 
	  */
	public void sendPackage8583(byte[] data,int len,String mID, byte[] bit61, byte[] bit62) throws Exception;
	/**
	 * 消费撤销指令
	 * @throws Exception 
	 */
	public void pruchaseCancel(String mID,String oID) throws Exception;
	
	/**
	 * 结算指令
	 * @throws Exception 
	 */
	public void settler() throws Exception;
	
	
	/**
	 * 退货指令
	 * @throws Exception 
	 */
	public void refund(String mID,String oID,String price,byte[] code) throws Exception;
	
	/**
	 * 获取设备状态指令
	 * @throws Exception 
	 */
	public PosStatus posStatus() throws Exception;
	
	/**
	 * 余额查询
	 * @throws Exception 
	 */
	public void banlance() throws Exception;
	
	/**
	 * 获取设备时间
	 * @throws Exception 
	 */
	public byte[] getTime() throws Exception;
	/**
	 * 设置设备时间
	 * @throws Exception 
	 */
	public boolean setTime(byte[] data) throws Exception;
	
	public boolean reset() throws Exception;
	public boolean setting_data(byte[] key,byte[] data) throws Exception;
	/**
	 * Implemented by splitting setting, pin and mac into two bytes each before sending.
	 */
	public boolean setting_data(int setting,int pin, int mac, byte[] data) throws Exception;
	/**
	 * In MPOSController, data_num selects the upgrade step: 0x01 start and 0x03 finish, both with
	 * a zero offset, and 0x02 a data block at a 4-byte offset.
	 */
	public byte[] update_app(byte data_num,byte[] offset,byte[] data) throws Exception;
	public void purchase(byte[] data) throws Exception;
}
