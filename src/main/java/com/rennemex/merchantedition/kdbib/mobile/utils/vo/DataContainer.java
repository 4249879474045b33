/*
 * Keeps the field-51 values in a string map, encodes them as a BER-TLV hex string for a request,
 * and reads a hex reply back into the map. The setters and pushInResetKey share pageNo: the last
 * setter called decides whether getTLV51Array sends the DF13/DF18/DF14/DF15 group or DF16 alone.
 * All five keys are filled by the constructor and by reset51Data, and encoding expects each value
 * to be non-null.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

import android.text.TextUtils;

import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvObject;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 原有的51域字段存放
 * 
 * 
 */
public class DataContainer implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private HashMap<String, String> TLVMap = new HashMap<String, String>();
	public String processCode;
	public String retrievalReferenceNumber;
	public String systemsTraceAuditNumber;
	public String amount;
	public String batchNo;
	/**
	 * A value of 1 selects the four-tag group in getTLV51Array; any other value selects DF16
	 * alone.
	 */
	public int pageNo = 1;//用于重置密码的使用 场景
	

	
	public DataContainer(){
		TLVMap.put("cvv2","");
		TLVMap.put("validDate" ,"");
		TLVMap.put("IDCardNo"  ,"");
		TLVMap.put("phoneNo"  ,  "");
		TLVMap.put("checkCode",  "");
	}
	
	
	/**
	 * Blanks all five values but leaves pageNo as it was.
	 */
	public void reset51Data(){
		TLVMap.put("cvv2","");
		TLVMap.put("validDate" ,"");
		TLVMap.put("IDCardNo"  ,"");
		TLVMap.put("phoneNo"  ,  "");
		TLVMap.put("checkCode",  "");
	}
	
	/**
	 * Returns the live map, so a caller's edits show up in the next encoding.
	 */
	public HashMap<String, String> getMap() {
		return TLVMap;
	}


	public void setCvv2(String cvv2) {
		this.pageNo = 1;
		TLVMap.put("cvv2", cvv2);
	}


	public void setValidDate(String validDate) {
		this.pageNo = 1;
		TLVMap.put("validDate", validDate);
	}


	public void setIDCardNo(String iDCardNo) {
		this.pageNo = 1;
		TLVMap.put("IDCardNo", iDCardNo);
	}


	public void setPhoneNo(String phoneNo) {
		this.pageNo = 1;
		TLVMap.put("phoneNo", phoneNo);
	}


	/**
	 * The only setter that sets pageNo to 2; any other setter called afterwards switches it back
	 * to 1.
	 */
	public void setCheckCode(String checkCode) {
		this.pageNo = 2;
		TLVMap.put("checkCode", checkCode);
	}


	/**
	 * Builds the tag list for the current pageNo, BER-TLV encodes it and hex-encodes the bytes.
	 * getBytes uses the platform default charset and throws if a map value is null.
	 */
	public String getTLV51Array(){
		BerTlvObject[] berTlvObjects = null;
		
		//DF17 DF13|DF18|DF14|DF15 不能修改
        if(this.pageNo == 1){
        	berTlvObjects = new BerTlvObject[]
            		{
            		    new BerTlvObject("DF13", TLVMap.get("cvv2").getBytes()),
            		    new BerTlvObject("DF18", TLVMap.get("validDate").getBytes()),
            		    new BerTlvObject("DF14", TLVMap.get("IDCardNo").getBytes()),
            		    new BerTlvObject("DF15", TLVMap.get("phoneNo").getBytes()),
            		};        	
        }else{
        	berTlvObjects = new BerTlvObject[]
            		{
            		    new BerTlvObject("DF16", TLVMap.get("checkCode").getBytes()),
            		};        	
        }
	    BerTlvEncoder berTlvEncoder = new BerTlvEncoder();
	    byte[] tlvData = berTlvEncoder.encode(berTlvObjects);
	    
	    return ISO8583Utile.bytesToHexString(tlvData);
		
	}


	/**
	 * Returns true for null or empty input without touching state, false if decoding or a setter
	 * throws, and true otherwise. Tags are applied in order, so values set before an exception
	 * stay set.
	 */
	public boolean pushInResetKey(String field51) {
		//校验返回的field51
		if(TextUtils.isEmpty(field51)){
		   return true;	
		}
		try{
	    BerTlvDecoder berTlvDecoder = new BerTlvDecoder();
		BerTlvObject[] tlvObjects;
		
		MeA.i("decode return field51");

		tlvObjects  = berTlvDecoder.decode(ISO8583Utile.hexStringToByte(field51));

		for (BerTlvObject berTlvObject : tlvObjects){
			  String valueStr = new String(berTlvObject.getByteValue());
			  MeA.i("field51:tag"+berTlvObject.getTag());
			if("DF13".equals(berTlvObject.getTag())){
				 setCvv2(valueStr);
			}
			if("DF18".equals(berTlvObject.getTag())){
				setValidDate(valueStr);
		    }
			if("DF14".equals(berTlvObject.getTag())){
				 setIDCardNo(valueStr);
			}
			if("DF15".equals(berTlvObject.getTag())){
				 setPhoneNo(valueStr);
			}
			if("DF16".equals(berTlvObject.getTag())){
				 setCheckCode(valueStr);
			}
			// DF17 lists failed tags joined by '|'; for example, "DF13|DF15" blanks cvv2 and
			// phoneNo and leaves pageNo at 1. DF16 is never blanked here.
			if("DF17".equals(berTlvObject.getTag())){
               String[] field17Array = valueStr.split("\\|");
               
               //出错的 清空
               for(String errorTag : field17Array){
               	 if("DF13".equals(errorTag)){
                      setCvv2("");
                   }
               	 if("DF18".equals(errorTag)){
                     setValidDate( "");
                   }
                 if("DF14".equals(errorTag)){
                        setIDCardNo("");
                 }
                 if("DF15".equals(errorTag)){
                        setPhoneNo("");
                 }
               }
               // Returns as soon as DF17 is handled, so any tags after it are ignored.
               return true;
			}
		}	
		}
	catch (Exception e) {
		return false;
	}
		return true;

	}
	
}
