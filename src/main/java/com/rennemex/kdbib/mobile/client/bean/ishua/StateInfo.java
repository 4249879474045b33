/*
 * Builds spinner choices from a code-to-name map. getSpinnerData puts a fixed prompt in slot 0 and
 * each name after it. It also records in stateCodeMap which code sits at each position, so a
 * chosen index maps back to its code.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class StateInfo {

	/**
	 * Shared static prompt array; it is also the array returned when there is no data.
	 */
	public static final String[] initArray = {"请选择市区"};
	
	public HashMap<Integer, String> stateCodeMap = null;
	public  HashMap<String, String> stateCodeNameMap = null;
	private String[] spinnerArray = null;


	@SuppressLint("UseSparseArrays")
	public StateInfo(HashMap<String, String> data) {
		stateCodeNameMap = data;
		stateCodeMap = new HashMap<Integer, String>();
	}

	public String[] getSpinnerData() {
		if (stateCodeNameMap == null || stateCodeNameMap.isEmpty()) {
			spinnerArray = new String[1];
			// When there is no data, the fresh array is discarded and the shared initArray itself
			// is returned, so the caller gets the static instance.
			spinnerArray = initArray;
		} else {
			// Adds one slot for the prompt; for example, 3 entries give a 4-slot array with codes
			// stored under keys 1 to 3.
			spinnerArray = new String[stateCodeNameMap.size() + 1];
			spinnerArray[0] = initArray[0];
			int count = 1;
			Iterator<String> keySetIterator = stateCodeNameMap.keySet()
					.iterator();
			// Names follow HashMap iteration order, not any sorted order.
			while (keySetIterator.hasNext()) {
				String  shopCode = keySetIterator.next();
				spinnerArray[count] = stateCodeNameMap.get(shopCode);
				// stateCodeMap is not emptied first, so a later call overwrites the same indices.
				// Positions beyond the current size keep codes from an earlier, larger call until
				// clear runs.
				stateCodeMap.put(count, shopCode);
				count++;
			}
		}
		return spinnerArray;
	}

	/**
	 * stateCodeNameMap is the map passed to the constructor, not a copy, so the caller's map is
	 * emptied too.
	 */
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
