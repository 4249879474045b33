/*
 * Drives a mobile POS terminal through a Command object and reports results to an
 * MPOSStateChangedListener. Purchase, cancellation, refund, settlement and balance each build
 * fixed-width fields, filled with 0xFF or left-padded ASCII. Each then asks the terminal to start
 * the trade, and if it accepts, blocks in receivedData to parse the reply and call the listener. A
 * firmware upgrade runs on a background thread as a three-step state machine: start, chunked
 * transfer, finish. The fields step, expectedOffset, lastPro and isExist hold that machine's
 * state, and progress goes out through onUpdateResult. The second constructor puts a Bluetooth
 * socket and state listener into the BluetoothIO singleton before any command is sent.
 */
package com.dralero.jiaohangmpos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dralero.command.Command;
import com.dralero.command.PosStatus;
import com.dralero.constant.TradeCode;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 
  * 界面用到的接口对象
  *
 */
public class MPOSController implements MPOSControllerInf {
	private  static String TAG="MPOSController";
	private  MPOSControllerInf.CMPOSControllerState m_cswiperControllerState;
	private  MPOSStateChangedListener listener;
	private  Command command;
	/**
	 * Each block sent during the transfer step holds at most this many bytes; the last block
	 * carries the remainder.
	 */
	private  int loadLen=1000; //升级时每次下发数据长度
	/**
	 * Last reported progress in 5% units; onUpdateResult only fires when this rises.
	 */
	private  int lastPro=0;
	/**
	 * Set when an upgrade step fails or gets a short reply; it ends the upgrade loop.
	 */
	private  boolean isExist=false;
	private  boolean isDownload=false;
	/**
	 * Leaves BluetoothIO as it is; the context argument is not stored by either constructor.
	 */
	public MPOSController(Context context,MPOSStateChangedListener listener) {
		super();
		this.listener=listener;
		command=new Command();
	}
	
	public MPOSController(Context context,
			MPOSStateChangedListener listener,BluetoothSocket socket,BluetoothController.BluetoothStateListener btlistener) {
		super();
		this.listener=listener;
		BluetoothIO.getInstance().setSocket(socket);
		BluetoothIO.getInstance().setListener(btlistener);
		command=new Command();
	}
	@Override
	public byte[] getTime() throws Exception {
		return command.getTime();
	}

	@Override
	public boolean setTime(byte[] data) throws Exception {
		// The time must be exactly 14 bytes; any other length raises MPOSException code 4 before
		// anything reaches the terminal.
		if(data.length!=14){
			throw new MPOSException((byte)4,"非法数据");
		}
		return command.setTime(data);
	}

	@Override
	public boolean reset() throws Exception {
		Log.e("进入复位指令");
		return command.reset();
	}
	  /**
	   * Writes the byte count as decimal padded to four digits, then packs it with HexUtil.toBCD;
	   * e.g. 83 bytes gives "0083".
	   */
	  private byte[] tlv2ByteLen(byte[] data) {
	        return HexUtil.toBCD(addZeroForNum(String.valueOf(data.length), 4));
	    }
	  
	  /**
	   * Left-pads with '0' until the string reaches strLength; longer strings come back unchanged.
	   * Example: ("7", 4) gives "0007".
	   */
	  private String addZeroForNum(String str, int strLength) {
	        int strLen = str.length();
	        if (strLen < strLength) {
	            while (strLen < strLength) {
	                StringBuffer sb = new StringBuffer();
	                sb.append("0").append(str);// 左补0
	                str = sb.toString();
	                strLen = str.length();
	            }
	        }
	        return str;
	    }

		@Override
		public byte[] update_app(byte data_num, byte[] offset, byte[] data)
				throws Exception {
			return command.update_app(data_num, offset, data);
		}
		 /**
		  * A missing file throws at once on the caller's thread; otherwise the method returns
		  * immediately and every later result arrives through onUpdateResult.
		  */
		 public synchronized void updateApp(File file) throws Exception{
				if(!file.exists()){
					throw new FileNotFoundException();
				}
				// Only one upgrade thread at a time. isDownload is set before the new thread
				// starts, so a second call is refused until the running upgrade ends.
				if(!isDownload){
					isDownload=true;
					new Thread(){
						public void run() {
							// If the read fails, data is null and the failure is reported at once.
							byte[]data=getUpdateData(file);
							if(data==null){
								isDownload=false;
								listener.onUpdateResult(0, false);
								return;
							}
							// These fields outlive one upgrade, so they are reset before the loop
							// or a second upgrade would resume mid-way.
							isExist=false;
							 step=0;
					    	lastPro=0;
					    	expectedOffset=0;
					    	isDownload=true;
					    	try {
					    	 // Each pass runs one step; the loop stops once step passes 2 or a
					    	 // failure sets isExist.
					    	 do{
									loadData(data);
					    	 }while(step<=2&&isExist==false);
					    	 // On an exception the catch below clears isDownload and reports failure.
					    	 isDownload=false;
					    	} catch (Exception e) {
					    		e.printStackTrace();
					    		isDownload=false;
					    		// Integer division; e.g. 5000 bytes acknowledged of 10000 gives 0.
					    		int deg=data.length==0?0:expectedOffset/data.length;
					    		listener.onUpdateResult(deg, false);
					    	}
						};
					}.start();
				}
		 }
		 /**
		  * Upgrade phase: 0 sends command 0x01 (start), 1 sends data blocks with 0x02, 2 sends
		  * 0x03 (finish); dealResult advances it, and 3 ends the loop.
		  */
		 private int step=0;
		 private void loadData(byte[]data) throws Exception{
			    byte[] revData=null;
		    	switch(step){
		    	case 0:
		    		revData=update_app((byte)0x01, new byte[4], null);
		    		break;
		    	case 1:
		    		revData=downloadData(data);
		    		break;
		    	case 2:
		    		revData=update_app((byte)0x03, new byte[4], null);
		    		break;
		    		default:
		    			break;
		    	}
		    	// A null reply or one shorter than the 4-byte offset field ends the upgrade as
		    	// failed.
		    	if(revData==null||revData.length<4){
		    		int deg=expectedOffset/data.length;
		    		 listener.onUpdateResult(deg, false);
		    		 isExist=true;
		    	}else{
		    		 dealResult(data, revData);
		    	}
		 }
		  private int expectedOffset=0;
		  /**
		   * Sends the block starting at expectedOffset, with the offset as 4 bytes from
		   * StringUtil.intToByteArray. Example with 2500 bytes: offsets 0 and 1000 send 1000 bytes
		   * each; at 2000, 2000+1000 exceeds 2500, so 2500%1000 = 500 bytes go.
		   */
		  private byte[] downloadData(byte[]data) throws Exception{
			  byte[]temp;
			  if(expectedOffset+loadLen> data.length){
				  temp=new byte[data.length%loadLen];
				  System.arraycopy(data, expectedOffset,temp, 0, data.length%loadLen);
			  }else{
				  temp=new byte[loadLen];
				  System.arraycopy(data, expectedOffset,temp, 0, loadLen);
			  }
			 return update_app((byte)0x02,StringUtil.intToByteArray(expectedOffset), temp);
		  }
		  /**
		   * Reply layout: byte 0 must equal step+1, bytes 1-2 must read "00" as text for success,
		   * and the last 4 bytes hold the terminal's next expected offset.
		   */
		  private void dealResult(byte[]data,byte[] revData){
			  byte n=revData[0];
			  byte[] errCode=new byte[]{revData[1],revData[2]};
			  if("00".equals(new String(errCode))){
				  if(n!=step+1){
					  int deg=expectedOffset/data.length;
					  listener.onUpdateResult(deg, false);
					  return;
				  }
				  byte[] temp=new byte[4];
				  System.arraycopy(revData, revData.length-4, temp, 0, 4);
				  // The next block starts wherever the terminal says, not where local counting
				  // would put it.
				  expectedOffset=StringUtil.byteArrayToInt(temp);
				  if(step==1){
					  Log.d("controller", step+"偏移量"+expectedOffset);
					  if(expectedOffset==data.length){
						  step++;
					  }else{
						  // Progress in 5% buckets: offset 3000 of 10000 gives 3000*100/10000 =
						  // 30, /5 = 6, reported as 30.
						  int j=expectedOffset*100/data.length/5;
						  Log.d("controller",lastPro+"进度"+j*5+"i"+j);
						  if(j>lastPro){
							  listener.onUpdateResult(j*5, true);
							  lastPro=j;
						  }
					  }
				  }else{
					  step++;
				  }
				  // Reached right after the whole file is acknowledged, so 100 is reported before
				  // the finish command is sent.
				  if(step==2){
					  listener.onUpdateResult(100, true);
				  }
			  }else{
				  int deg=expectedOffset/data.length;
				  listener.onUpdateResult(deg, false);
				  isExist=true;
			  }
		  }
		  /**
		   * Reads the whole file into an array sized by file.length(), 1024 bytes at a time;
		   * returns null on IOException so the upgrade thread reports failure.
		   */
		  private byte[] getUpdateData(File file){
			  byte[] data=null;
			  try {
				FileInputStream fis=new FileInputStream(file);
				data=new byte[(int)file.length()];
				int currentNum=0;
				int offset=0;
				while(currentNum!=-1){
					byte[]temp=new byte[1024];
					currentNum=fis.read(temp,0, 1024);
					if(currentNum>0){
						System.arraycopy(temp, 0, data, offset, currentNum);
						offset+=currentNum;
					}
				}
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				data=null;
			}
			  return data;
		  }
	     @SuppressLint("NewApi")
		public int receivedData() throws Exception{
	    	Log.i("mPOS上发8583结果");
	    	byte[]data = command.reponse8583Result(180);
	    	if(data==null||data.length<83){
	    		throw new MPOSException((byte)4,"非法数据");
	    	}
	    	byte n=data[0];//交易结果
	    	byte head_status=data[1];//head_status
	    	String mID=new String(Arrays.copyOfRange(data, 3, 35),"GBK");//商户ID
	    	byte[] netResult=Arrays.copyOfRange(data, 35, 37);
	    	byte[] host_status=Arrays.copyOfRange(data, 37, 39);
	    	String cardSerial = new String(Arrays.copyOfRange(data, 39,43),"GBK");
	    	String serial=new String(Arrays.copyOfRange(data, 43, 83),"GBK");
	    	byte[] tlvData=Arrays.copyOfRange(data, 83, data.length);
	    	// Head status picks the callback: 0x02 passes raw TLV, 0x00 passes TLV parsed into a
	    	// map, and 0x01 is a preliminary result followed by waiting for the next reply. Any
	    	// other value calls nothing, and the method returns 0 in every case.
	    	if(head_status==(byte)0x02){
	    		listener.onReceive8583Result(n, mID, netResult, host_status, serial,tlvData);
	    	}else if(head_status==(byte)0x00){
	    		Map<String,String> tlvMap=new HashMap<String, String>();
	    		tlvMap=TlvUtil.tlv8583ToMap(tlvData);
	    		listener.onReceiveTradeResult(n, mID, netResult, host_status, cardSerial, serial, tlvMap);
	    	}else if(head_status==(byte)0x01){
	    		listener.onReceivePreResult(n, mID, netResult, host_status, cardSerial, serial);
	    		// Each preliminary result nests one more call before the final result arrives.
	    		receivedData();
	    	}
	    	return 0;
		}
		@Override
		public void pruchaseCancel(String mID,String price) throws Exception{
			Log.i("消费撤销指令");
			byte[] tImei=new byte[6];
			Arrays.fill(tImei, (byte)0xFF);
			byte[] cardStatus=new byte[4];
			Arrays.fill(cardStatus, (byte)0xFF);
			byte[] merchant_ID=StringUtil.strToAscBytesAddLeft(mID,6);
			byte[] tprice=StringUtil.strToAscBytesAddLeft(price,12);
			boolean actionResult = command.tradeActive(TradeCode.CODE_PURCHASE_CANCELLATION, tImei, merchant_ID, tprice, cardStatus, (byte)0x00);
			if(actionResult){
				receivedData();
			}
		}

		@Override
		public void settler() throws Exception {
			Log.i("结算指令");
			byte[] tImei=new byte[6];
			Arrays.fill(tImei, (byte)0xFF);
			byte[] pwd=new byte[6];//签到密码
			Arrays.fill(pwd, (byte)0xFF);
			byte[] price=new byte[12];
			Arrays.fill(price, (byte)0xFF);
			byte[] cardStatus=new byte[4];
			Arrays.fill(cardStatus, (byte)0xFF);
			boolean actionResult = command.tradeActive(TradeCode.CODE_SELLTER, tImei, pwd, price, cardStatus, (byte)0x00);
			if(actionResult){
				receivedData();
			}
		}

		@Override
		public void refund(String mID,String oID,String price,byte[] tlv) throws Exception {
			Log.i("退货指令");
			byte[] tImei=StringUtil.strToAscBytesAddLeft(oID,6);
			byte[] tprice=StringUtil.strToAscBytesAddLeft(price,12);
			byte[] cardStatus=StringUtil.strToAscBytesAddLeft(price,4);
			byte[] merchant_ID=StringUtil.strToAscBytesAddLeft(mID,6);
			
			boolean actionResult = command.tradeActive(TradeCode.CODE_REFUND, tlv, tImei, tprice,merchant_ID,(byte)0x00);
			if(actionResult){
				receivedData();
			}
		}

		@Override
		public PosStatus posStatus() throws Exception {
			Log.i("获取设备状态指令");
			return command.getPosStatus();
		}

		@Override
		public void banlance() throws Exception {
			Log.i("获取余额指令指令");
			byte[] tImei=new byte[6];
			Arrays.fill(tImei, (byte)0xFF);
			byte[] pwd=new byte[6];//签到密码
			Arrays.fill(pwd, (byte)0xFF);
			byte[] price=new byte[12];
			Arrays.fill(price, (byte)0xFF);
			byte[] cardStatus=new byte[4];
			Arrays.fill(cardStatus, (byte)0xFF);
			boolean actionResult = command.tradeActive(TradeCode.CODE_BALANCE, tImei, pwd, price, cardStatus, (byte)0x00);
			if(actionResult){
				receivedData();
			}
		}

		@Override
		public void sendPackage8583(byte[] data,int len,String mID, byte[] bit61, byte[] bit62) throws Exception {
			Log.i("App下发数据指令");
			byte[] tMerchId=StringUtil.strToAscBytesAddLeft(mID,new byte[32].length);
			command.sendPackage8583(data, len,tMerchId, bit61, bit62);
			if(len==0){
				receivedData();
			}
		}

		@Override
		public void purchase(byte[] data) throws Exception{
			Log.e("消费指令");
			byte[] tImei=new byte[6];
			Arrays.fill(tImei, (byte)0xFF);
			byte[] price=new byte[12];
			Arrays.fill(price, (byte)0xFF);
			byte[] cardStatus=new byte[4];
			Arrays.fill(cardStatus, (byte)0xFF);
			boolean actionResult = command.tradeActive(TradeCode.CODE_PURCHASE, data, tImei, price, cardStatus, (byte)0x00);
			if(actionResult){
				receivedData();
			}
		}

		/**
		 * Each int is split big-endian into two bytes, keeping only the low 16 bits; e.g. pin
		 * 0x0102 gives {0x01, 0x02}. setData receives them in the order type, mac, pin.
		 */
		public boolean setting_data(int type,int pin, int mac, byte[] data) throws Exception {
			Log.i("进入TMS参数设置命令");
			byte[] bPin=new byte[2];
			byte[] bMac=new byte[2];
			byte[] bData=new byte[2];
			bPin[0] = (byte) ((pin >> 8) & 0xFF);
			bPin[1] = (byte) (pin & 0xFF);
			bMac[0] = (byte) ((mac >> 8) & 0xFF);
			bMac[1] = (byte) (mac & 0xFF);
			bData[0] = (byte) ((type >> 8) & 0xFF);
			bData[1] = (byte) (type & 0xFF);
			return command.setData(bData,bMac, bPin, data);
		}
		    public boolean setting_data(byte[] key, byte[] data) throws Exception {
			return false;
		}
}
