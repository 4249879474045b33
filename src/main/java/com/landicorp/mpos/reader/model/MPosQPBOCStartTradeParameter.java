/*
 * Holds optional trade-start parameters as nullable fields and turns the ones that are set into a
 * list of BER-TLV entries for the reader. Each field has one fixed tag, and toTLVs emits only the
 * non-null fields, so a setter that is never called drops that tag from the output.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MPosQPBOCStartTradeParameter implements MPosPackTLVInterface{


	/**
	 * Byte rather than byte, so that null can mean not supplied.
	 */
	private Byte tradeType;
	private String tradeAmount;
	private String otherAmount;
	private String date;
	private String time;
	private byte[] userData;
	private String pan;
	private Byte onlineFlag;
	
	
	public Byte getTradeType() {
		return tradeType;
	}
	public void setTradeType(Byte tradeType) {
		this.tradeType = tradeType;
	}
	public String getTradeAmount() {
		return tradeAmount;
	}
	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}
	public String getOtherAmount() {
		return otherAmount;
	}
	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	@Override
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if(getUserData()!=null){
			BERTLV v = new BERTLV("DF03", getUserData());
			tlvs.add(v);
		}
		if(getTradeType() != null){
			BERTLV v = new BERTLV("9C", new byte[]{getTradeType()});
			tlvs.add(v);
		}
		if(getTradeAmount()!=null){
			String s = getTradeAmount();
			// The string fields are converted by StringUtil.hexStringToBytes, not by a text
			// charset, so they are given in hex form.
			BERTLV v = new BERTLV("9F02", StringUtil.hexStringToBytes(s));
			tlvs.add(v);
		}
		if(getOtherAmount()!=null){
			String s = getOtherAmount();
			BERTLV v = new BERTLV("9F03", StringUtil.hexStringToBytes(s));
			tlvs.add(v);
		}
		if(getDate()!=null){
			BERTLV v = new BERTLV("9A", StringUtil.hexStringToBytes(getDate()));
			tlvs.add(v);
		}
		if(getTime()!=null){
			BERTLV v = new BERTLV("9F21", StringUtil.hexStringToBytes(getTime()));
			tlvs.add(v);
		}
		if(getPan()!=null){
			BERTLV v = new BERTLV("FF03", StringUtil.hexStringToBytes(getPan()));
			tlvs.add(v);
		}
		if(getOnlineFlag()!=null){
			// onlineFlag and tradeType each become a one-byte value.
			BERTLV v = new BERTLV("FF49", new byte[]{getOnlineFlag()});
			tlvs.add(v);
		}
		
		return tlvs;
	}
	public byte[] getUserData() {
		return userData;
	}
	public void setUserData(byte[] userData) {
		this.userData = userData;
	}
	public String getPan() {
		return pan;
	}
	public void setPan(String pan) {
		this.pan = pan;
	}
	public Byte getOnlineFlag() {
		return onlineFlag;
	}
	public void setOnlineFlag(Byte onlineFlag) {
		this.onlineFlag = onlineFlag;
	}
	 
	
}
