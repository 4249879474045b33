/*
 * Carries a transaction's fields plus a map of card-holder values that are packed into and read
 * from field 51 as BER-TLV. Every setter also records in pageNo which group was last written.
 * cvv2, validDate, IDCardNo and phoneNo select page 1, and setCheckCode selects page 2.
 * getTLV51Array encodes only the selected page's tags as a hex string. pushInResetKey decodes a
 * hex field-51 reply back into the map through the same setters, so it also moves pageNo.
 */
package com.rennemex.kdbib.mobile.utils.vo;

import android.text.TextUtils;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvDecoder;
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvObject;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

import java.io.Serializable;
import java.util.HashMap;

public class DataContainer implements Serializable {

    public String processCode;

    /**
     * 1 selects the DF13/DF18/DF14/DF15 group and any other value selects DF16 alone.
     */
    public int pageNo = 1;

    public String amount;

    public String systemsTraceAuditNumber;

    public String retrievalReferenceNumber;

    public String batchNo;

    /**
     * The constructor seeds each key with an empty string, so getTLV51Array finds a value for
     * every tag unless a setter stored null.
     */
    private HashMap<String ,String> TLVMap ;

    private static final long serialVersionUID = 1L;

    public DataContainer(){
        TLVMap = new HashMap<String ,String>();
        TLVMap.put("cvv2","");
        TLVMap.put("validDate","");
        TLVMap.put("IDCardNo","");
        TLVMap.put("phoneNo","");
        TLVMap.put("checkCode","");
    }
    /**
     * Blanks the same five entries as the constructor but leaves pageNo as it was.
     */
    public void reset51Data(){
        TLVMap.put("cvv2","");
        TLVMap.put("validDate","");
        TLVMap.put("IDCardNo","");
        TLVMap.put("phoneNo","");
        TLVMap.put("checkCode","");
    }

    public HashMap<String, String> getMap() {
        return TLVMap;
    }

    public void setCvv2(String cvv2) {
        pageNo = 1 ;
        TLVMap.put("cvv2",cvv2);
    }

    public void setValidDate(String validDate) {
        pageNo = 1 ;
        TLVMap.put("validDate",validDate);
    }

    public void setIDCardNo(String IDCardNo) {
        pageNo = 1 ;
        TLVMap.put("IDCardNo",IDCardNo);
    }

    public void setPhoneNo(String phoneNo) {
    	pageNo = 1 ;
    	TLVMap.put("phoneNo",phoneNo);
    }

    public void setCheckCode(String checkCode) {
    	pageNo = 2 ;
    	TLVMap.put("checkCode",checkCode);
    }

    /**
     * On page 1 the tags are encoded in the order DF13, DF18, DF14, DF15; otherwise only DF16 is
     * encoded. The encoded bytes come back as a hex string.
     */
    public String getTLV51Array(){
        BerTlvObject[] myBerTlvObjects = null;
        if(pageNo == 1) {
            myBerTlvObjects = new BerTlvObject[]{
                    new BerTlvObject("DF13", TLVMap.get("cvv2").getBytes()),
                    new BerTlvObject("DF18", TLVMap.get("validDate").getBytes()),
                    new BerTlvObject("DF14", TLVMap.get("IDCardNo").getBytes()),
                    new BerTlvObject("DF15", TLVMap.get("phoneNo").getBytes())
            };
        }else{
            myBerTlvObjects = new BerTlvObject[]{
                    new BerTlvObject("DF16", TLVMap.get("checkCode").getBytes())
            };
        }

        BerTlvEncoder tlvEncoder = new BerTlvEncoder();
        return ISO8583Utile.bytesToHexString(tlvEncoder.encode(myBerTlvObjects));

    }

    public boolean pushInResetKey(String resetPacketField51){
        // An empty or null reply leaves the map untouched and counts as success.
        if(TextUtils.isEmpty(resetPacketField51)){
        	return true ;
        }
        boolean returnvalue = true ;
        try{
            String hexField51 = resetPacketField51 ;
            // field 51 carries card data, so only its size and tags are logged
            AppConfig2.logInfo("decode return field51, length:"+hexField51.length());
            BerTlvDecoder tlvDecoder = new BerTlvDecoder();
            // A malformed hex string or TLV body throws here and ends in a false return; values
            // set before the failure stay in the map.
            BerTlvObject[] berTlvObjects = tlvDecoder.decode(ISO8583Utile.hexStringToByte(hexField51));
            for (BerTlvObject berTlvObject : berTlvObjects) {
                // Bytes become text with the platform default charset.
                String valueStr = new String(berTlvObject.getByteValue());
                AppConfig2.logInfo("field51:"+"tag"+ berTlvObject.getTag());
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
                // DF17 lists tags separated by "|", e.g. "DF13|DF15" blanks cvv2 and phoneNo and
                // sets pageNo to 1. Tags that follow DF17 in the reply are not read because of the
                // break.
                if ("DF17".equals(berTlvObject.getTag())) {
                    String[] tags = valueStr.split("\\|");
                    for (String tag : tags) {
                        if ("DF13".equals(tag)) {
                            setCvv2("");
                        }
                        if ("DF18".equals(tag)) {
                            setValidDate("");
                        }
                        if ("DF14".equals(tag)) {
                            setIDCardNo("");
                        }
                        if ("DF15".equals(tag)) {
                        	setPhoneNo("") ;
                        }
                    }
                    break;
                }
            }
        }catch(Exception e){
            returnvalue = false ;
        }
        return returnvalue ;
    }
}
