/*
 * Turns a sub-bank code-to-name map into spinner labels. While filling the labels, it records
 * position-to-code and name-to-code lookups. input must run before getSpinnerData; without it
 * there is no data, so getSpinnerData returns a single null slot.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class SubBankInfo {
	
	public  HashMap<Integer, String> subBankCodeMap = null;

	private HashMap<String, String> subBankCodeNameMap = null;
	
	public HashMap<String,String> nameToSubCode = null;

	private String[] spinnerArray = null;

	/**
	 * Keeps the given map by reference and starts new lookup maps, dropping those from any earlier
	 * call.
	 */
	public void input(HashMap<String, String> data) {
		subBankCodeNameMap = data;
		subBankCodeMap = new HashMap<Integer, String>();
		nameToSubCode = new HashMap<String, String>();
	}

	public String[] getSpinnerData() {
		if (subBankCodeNameMap == null || subBankCodeNameMap.isEmpty()) {
			// With no data the result holds one null element. Unlike StateInfo, no prompt is
			// added.
			spinnerArray = new String[1];
		} else {
			// Positions start at 0 because there is no prompt slot; for example, two entries give
			// indices 0 and 1.
			spinnerArray = new String[subBankCodeNameMap.size()];
			int count = 0;
			Iterator<String> keySetIterator = subBankCodeNameMap.keySet()
					.iterator();
			while (keySetIterator.hasNext()) {
				String subCode = keySetIterator.next();
				String subName = subBankCodeNameMap.get(subCode);
				spinnerArray[count] = subName;
				subBankCodeMap.put(count, subCode);
				// If two codes share the same name, nameToSubCode keeps the code that was iterated
				// last.
				nameToSubCode.put(subName, subCode);
				count++;
			}
		}
		return spinnerArray;
	}

	/**
	 * nameToSubCode is left untouched here, and the passed-in map is emptied because it is held by
	 * reference.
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
