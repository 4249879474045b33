/*
 * Declares the terminal commands used with this package's own MPOSControllerCallback: swipe, PIN
 * entry, work key loading and checks, chip-card (PBOC) steps, version, clock, reset, CA/AID and
 * firmware updates, and Bluetooth scanning and connection. Every method except isConnected returns
 * void and takes that callback. Its hooks differ from the ctmpos callback; for example,
 * onCardSwipeSuc carries card style, order serial and bank fields.
 */
package com.dralero.cupmpos;

import com.dralero.mpos.bluetooth.BluetoothController;

import java.io.InputStream;

/**
 * 功能： MPOS功能接口
 */
public interface MPOSControllerInf {

	//	启动刷卡
    public  void startSwipe(int cardstyle, int feeamt, String searialNo, String cardno,
                                   byte[] preLoadData, MPOSControllerCallback callBack);

	//	终端键盘录入密码
	public void startInputPIN(int pin_mode_inputtype,int cardtype, int feeamt,
	                                 String inputpiamt, String searialNo, String cardno,
	                                 MPOSControllerCallback callBack);
	//	取消命令
	public  void stop();

    //	建立连接
    public  void connect(String macAddress, BluetoothController.BluetoothStateListener listener);

    //	关闭连接
    public  void closeBluetooth();

    //	开启蓝牙扫描
    public  void discovery(int timeOut, BluetoothController.BluetoothSearchListener listener);

    /**
     * Ends a scan begun by discovery; it takes no listener of its own.
     */
    public  void stopDiscovery();

    //	发密钥
    public  void disperseWKey(int  indexNo,byte[] keyType, byte[] checkValue,
                                     byte[] keyVersion, MPOSControllerCallback callBack);

    //	密钥检测
    public  void checkKey(int mode, MPOSControllerCallback callBack);

	//	芯片加密--发送请求启动PBOC
	public  void startPBOC(byte[] orderNo,MPOSControllerCallback callback);

     //	芯片加密--发送确认二次授权,目的：执行二次授权批准请求
	public  void secondPBOC(byte[] orderNo,byte[] authBefore, MPOSControllerCallback callback);

	//取MPOS厂商信息
	public  void getMPOSVerion(MPOSControllerCallback utf8callBack);

    //	设置mpos 机器时间
    public  void setTime(byte[] time, MPOSControllerCallback callBack);

    //	本地数据重置
	public void reset(MPOSControllerCallback mposcallBack);

	/**
	 * The only method here that answers directly instead of through a callback.
	 */
	public  boolean isConnected();

	//	芯片加密--结束PBOC
	public  void endPBOC(int isCheck,MPOSControllerCallback callBack);

	public  void updateApp(InputStream inputStream,MPOSControllerCallback utf8callBack);


	/**
	 * updateAID and updateCA share this shape; the callback offers onUpAIDSuc, onUpCASuc and
	 * onUpdateResult(int, boolean) for their outcomes.
	 */
	public  void updateAID(int indexNo ,byte[] state,MPOSControllerCallback callBack);


	public  void updateCA(int indexNo ,byte[] state,MPOSControllerCallback callBack);

}
