/*
 * Checks and unpacks a response whose last 16 bytes are the MAC and whose other bytes are
 * "|"-separated business data. The MAC is recomputed as the MD5 hex of the data's XOR string plus
 * a key and compared without regard to letter case. The key is the caller's key only in login mode
 * with a "00" response code; otherwise Md5.getTimeKey derives it from the last data field. parse
 * returns the split fields and parseExt the raw data, and every failure other than a MAC mismatch
 * becomes PackException.
 */
package com.rennemex.kdbib.mobile.client.message;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;

public class MobileMsgParser {

	
	/**
	 * 返回业务数据按|分割后的字段
	 */
	public static String[]  parse(PhoneMacMode macType, PhoneBitmap backBitmap,  String timeKey,byte[] baseBinary) throws PackException {

		try{
			
			/**
			 * 提取业务数据以及MAC码
			 */
		byte[] businessData = getBusinessData(baseBinary);
		
		byte[] currentMac = getMacData(baseBinary);
		
		AppConfig2.logInfo("res bussiness data:"+new String(businessData));
		
		/**
		 * 业务数据用|分割
		 */
		
		String[] delimitedResultFields = new String(businessData).split("\\|");
		
		
		
		if (PhoneMacMode.MSG_MAC_TYPE_UNLOGIN.compareTo(macType) == 0) {
			
			String unloginKey=Md5.getTimeKey(delimitedResultFields[delimitedResultFields.length-1]);
			
			if (!verifyMac(unloginKey, businessData, currentMac)){
				
				throw new MacCheckException(1);
			}
			
			
		} else {
			
			// The whole first field must equal "00", so "001|x" fails here, although parseExt,
			// which reads only the first two bytes, would treat it as "00".
			if ("00".equals(delimitedResultFields[0])){
				// 应答码为00时使用传入的密钥校验mac
			    if (!verifyMac(timeKey, businessData, currentMac)){
			    	
			    	throw new MacCheckException(1);
			    }
			    
				}else{
					String unloginKey=Md5.getTimeKey(delimitedResultFields[delimitedResultFields.length-1]);
					
					if (!verifyMac(unloginKey, businessData, currentMac)){
						
						throw new MacCheckException(1);
					}
				}
		    }
			return delimitedResultFields;
		}catch(MacCheckException e){
			// MAC failures are rethrown unchanged, apart from structure errors such as a response
			// shorter than 16 bytes.
			throw e;
		}catch(Exception e){
			throw new PackException("phone msg's structure error");
		}
	    
		}


	public static byte[] parseExt(PhoneMacMode macType,
			PhoneBitmap backBitmap, String loginMacKey,
			byte[] baseBinary) throws PackException{
		String currentMacKey = loginMacKey;
		try{
			/**
			 * 提取业务数据以及MAC码
			 */
		byte[] businessData = getBusinessData(baseBinary);
		
		byte[] currentMac = getMacData(baseBinary);
		/**
		 * 取前两位应答码
		 */
		
		String resFlagCode = new String(businessData,0,2);
		
		if (PhoneMacMode.MSG_MAC_TYPE_LOGIN.compareTo(macType) == 0) {
			
			if (!"00".equals(resFlagCode)){
				
				String[] delimitedResultFields = new String(businessData).split("\\|");
				// 应答码非00时用最后一个字段的时间戳生成密钥
				currentMacKey=Md5.getTimeKey(delimitedResultFields[delimitedResultFields.length-1]);
			}
			if (!verifyMac(currentMacKey, businessData, currentMac)){
				throw new MacCheckException(1);
	        }
		    } else {
			String[] delimitedResultFields = new String(businessData).split("\\|");
			if (!verifyMac(Md5.getTimeKey(delimitedResultFields[delimitedResultFields.length-1]), businessData, currentMac)){
				throw new MacCheckException(1);
			}
		    }
			return businessData;
		}catch(MacCheckException e){
			throw e;
		}catch(Exception e){
			throw new PackException("phone msg's structure error");
		}
		
	}

	private static boolean verifyMac(String timeKey, byte[] sourceArray, byte[] macArray) throws Exception {

		String macHexStr = ISO8583Utile.bytesToHexString(macArray);

		String sourceHexStr = ISO8583Utile.getXorString(sourceArray);


		AppConfig2.logInfo("sourceHexStr:" + sourceHexStr);

		String macHexStrNew = Md5.getMd5Str(sourceHexStr + timeKey);

		AppConfig2.logInfo("macHexStr:" + macHexStrNew);

		if (macHexStrNew.equalsIgnoreCase(macHexStr)){
			return true;

		}

		return false;
	}


	private static byte[] getBusinessData(byte[] result) throws Exception {
		
		/**
		 * 提取业务数据（去掉末尾16字节的MAC码）
		 */

		byte[] businessData = new byte[result.length - 16];

		System.arraycopy(result, 0, businessData, 0, businessData.length);
		
		return businessData;
	
	}
	
	private static byte[] getMacData(byte[] result) throws Exception {
		
		byte[] currentMac = new byte[16];

		System.arraycopy(result, result.length - 16, currentMac, 0, currentMac.length);
		
		return currentMac;
	
	}
}
