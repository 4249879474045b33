/*
 * Waits for an unsolicited report from the terminal over Bluetooth. It leaves either the parsed
 * reply or a built 3-byte error reply in the shared CorresponseUtil.cBuffer.
 */
package com.dralero.command;

import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.protocol.HandleProtocol;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

/**
 * 
 *   上报控制
 *  
 */
public class ReportResult {
	/**
	 * True only while getReportResult is waiting for and parsing a report.
	 */
	public static  boolean isReport=false;
	private CorresponseUtil util;
	private String TAG="ReportController";

	public ReportResult(CorresponseUtil util){
		this.util=util;
	}
	
	public boolean getReportResult(byte[] command,int timeout){
		HandleProtocol hp=new HandleProtocol();
		// The packet ID runs from 1 to 255, wrapping from 255 to 1, and it advances even when no
		// connection is open.
		CorresponseUtil.packageId++;
		if(CorresponseUtil.packageId>255){
			CorresponseUtil.packageId=1;
		}
		if(BluetoothIO.getInstance().getState() == BluetoothController.STATE_CONNECTED){
			
			byte[] result = null;
			int st;
			CorresponseUtil.cBuffer = null;
			isReport = true;
			// Passes (timeout + 3) * 1000, so a timeout of 10 gives 13000.
			result = util.read((timeout + 3) * 1000);
			Log.i("上报报文" + StringUtil.byte2HexStr(result));
			if (result != null)
				st = hp.unpackageRequest(result, command, (byte) CorresponseUtil.packageId);
			else
				st = 2;//接收超时
			CorresponseUtil.cBuffer = hp.getBuffer();
			// When there is no parsed buffer, a reply made of command's two bytes plus code 3 is
			// built, and st is forced to 0.
			if (CorresponseUtil.cBuffer == null) {
				Log.i(TAG,"上报超时");
				CorresponseUtil.cBuffer = new byte[3];
				CorresponseUtil.cBuffer[0] = command[0];
				CorresponseUtil.cBuffer[1] = command[1];
				CorresponseUtil.cBuffer[2] = 3;//超时
				st = 0;
			}
			// A reset or a lost link replaces any result with code 0x33 and clears both flags so
			// they do not carry into the next call.
			if (CorresponseUtil.isReset||BluetoothIO.isBlueLost) {
				Log.i(TAG,"复位" );
				CorresponseUtil.cBuffer = new byte[3];
				CorresponseUtil.cBuffer[0] = command[0];
				CorresponseUtil.cBuffer[1] = command[1];
				CorresponseUtil.cBuffer[2] =(byte) 0x33;//异常
				CorresponseUtil.isReset = false;
				BluetoothIO.isBlueLost = false;
				st = 0;
			}
			isReport = false;
			// True only when st is 0 and the second buffer byte is nonzero; in the built replies
			// that byte is command[1], so command {0x00,0x01} yields true.
			return st==0&&CorresponseUtil.cBuffer[1]!= (byte) 0x00;
		}
		return false;
	}
}
