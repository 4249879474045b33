/*
 * Callbacks through which MPOSController hands over trade results parsed from terminal replies and
 * firmware upgrade progress; the upgrade callbacks run on the upgrade thread.
 */
package com.dralero.jiaohangmpos;

import java.util.Map;

public interface MPOSStateChangedListener {

	public void onReceivePreResult(int n, String mID,
			byte[] netResult, byte[] host_status, String cardSerial,
			String serial);

	public void onReceiveTradeResult(int n, String mID,
			byte[] netResult, byte[] host_status, String cardSerial,
			String serial, Map<String, String> tlvMap);

	public void onReceive8583Result(int n, String mID, byte[] netResult,
			byte[] host_status, String serial, byte[] tlvData);

	public void onUpdateResult(int precent,boolean isSeceess);
	
	public void onDisconnectMPOS();
	
	public void onTimeout(int second);
	
}
