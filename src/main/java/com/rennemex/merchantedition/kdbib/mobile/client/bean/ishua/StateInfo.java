/*
 * Builds spinner entries from a map of region codes to names, with a fixed placeholder first. It
 * records which code sits at each spinner position, so a selected index can be turned back into a
 * code.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.HashMap;

public class StateInfo {

	// Spinner显示内容
	public static final String[] initArray = { "请选择市区" };

	// key为Spinner的ID，value为Code码，如city11
	public HashMap<Integer, String> stateCodeMap = null;

	// key为该省的Code码,value为名称
	public HashMap<String, String> stateCodeNameMap = null;

	// Spinner 的 Array
	private String[] spinnerArray = null;

	@SuppressLint("UseSparseArrays")
	public StateInfo(HashMap<String, String> stateCodeNameMap) {
		// The map is kept by reference, so clear() also empties the map the caller passed in.
		this.stateCodeNameMap = stateCodeNameMap;
		stateCodeMap = new HashMap<Integer, String>();
	}

	/**
	 * 获取Spinner 数组
	 * 
	 * @return String[]
	 */
	public String[] getSpinnerData() {
		// stateCodeNameMap 里不包含数据即表示没有需要显示的数据
		if (stateCodeNameMap == null || stateCodeNameMap.isEmpty()) {
			// With no data the result is the placeholder alone, and no position is mapped to a
			// code.
			spinnerArray = new String[1];
			spinnerArray = initArray;
		} else {
			// One extra slot holds the placeholder; for example, three regions give length 4, with
			// positions 1 to 3 mapped in stateCodeMap.
			spinnerArray = new String[stateCodeNameMap.size() + 1];
			spinnerArray[0] = "请选择市区";//默认显示的value
			int i = 1;
			// HashMap iteration order is unspecified, so callers must turn a position into a code
			// through stateCodeMap rather than assume any order.
			for (String cityCode : stateCodeNameMap.keySet()) {
				spinnerArray[i] = stateCodeNameMap.get(cityCode);
				stateCodeMap.put(i, cityCode);
				i++;
			}
		}
		return spinnerArray;
	}

	public void clear() {
		if (stateCodeNameMap != null) {
			stateCodeNameMap.clear();
		}
		if (stateCodeMap != null) {
			stateCodeMap.clear();
		}
	}

	@Override
	public String toString() {
		return "StateInfo [stateCodeMap=" + stateCodeMap
				+ ", stateCodeNameMap=" + stateCodeNameMap + ", spinnerArray="
				+ Arrays.toString(spinnerArray) + "]";
	}

}
