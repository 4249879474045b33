/*
 * Turns a map of sub-bank codes to names into spinner entries. While the array is filled it builds
 * two lookups: position to code, and name to code.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.util.Arrays;
import java.util.HashMap;

public class SubBankInfo {
	// key为Spinner的位置，value为Code码
	public HashMap<Integer, String> subBankCodeMap = null;//某一个Spinner的所有Item的Code
	
	// key为Code码,value为名称
	private HashMap<String, String> subBankCodeNameMap = null;
	
	/**
	 * Name-to-code lookup; if two codes share a name, the one iterated later wins.
	 */
	public HashMap<String, String> nameToSubCode = null;
	
	// Spinner 的 Array
	private String[] spinnerArray = null;
	
	/**
	 * Must run before getSpinnerData. It stores the map by reference and creates the two lookup
	 * maps that the loop writes into.
	 */
	public void input(HashMap<String, String> subBankCodeNameMap){
		this.subBankCodeNameMap = subBankCodeNameMap;
		subBankCodeMap = new HashMap<Integer, String>();
		nameToSubCode = new HashMap<String, String>();
	}
	
	/**
	 * 获取Spinner 数组
	 * @return String[]
	 */
	public String[] getSpinnerData() {
		// subBankCodeNameMap 里不包含数据即表示没有需要显示的数据
		if (subBankCodeNameMap == null || subBankCodeNameMap.isEmpty()) {
			// With no data the result is a single null entry, and neither lookup is filled.
			spinnerArray = new String[1];
		} else {
			// There is no placeholder here, so position i maps straight to subBankCodeMap.get(i),
			// starting at 0; for example, two banks give positions 0 and 1.
			spinnerArray = new String[subBankCodeNameMap.size()];
			int i = 0;
			for (String subBankCode : subBankCodeNameMap.keySet()) {
				String subBankName = subBankCodeNameMap.get(subBankCode);
				
				spinnerArray[i] = subBankName;
				subBankCodeMap.put(i, subBankCode);
				nameToSubCode.put(subBankName, subBankCode);
				
				i++;
			}
		}
		return spinnerArray;
	}
	
	/**
	 * Empties the map passed to input, which is the caller's own object, and the position lookup.
	 */
	public void clear() {
		if (subBankCodeNameMap != null) {
			subBankCodeNameMap.clear();
		}
		if (subBankCodeMap != null) {
			subBankCodeMap.clear();
		}
	}

	@Override
	public String toString() {
		return "SubBankInfo [subBankCodeMap=" + subBankCodeMap
				+ ", subBankCodeNameMap=" + subBankCodeNameMap
				+ ", nameToSubCode=" + nameToSubCode + ", spinnerArray="
				+ Arrays.toString(spinnerArray) + "]";
	}
	
}
