/*
 * Parses a JSON array of fee categories into TransFee entries keyed by array index, then turns
 * that map into the names a spinner shows. parseJson also sets the global AppContext.isSpinnerOpen
 * from the first record. getSpinnerData replaces an unset or empty feeMap with one default
 * category, so the spinner names and feeMap always agree by index.
 */
package com.rennemex.kdbib.mobile.utils.vo;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.client.bean.lefut.TransFee;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能描述 支付手续费常量类
 */
public class TransFeeHolder {
	public HashMap<Integer, TransFee> feeMap = null;

	public static final String[] initArray = new String[] {"便民业务"};

	private String[] spinnerArray = null;

	/**
	 * Any failing record throws and makes the whole result null rather than partial. A missing
	 * isDefault, name or mcc does this, and so does an element that is not an object.
	 */
	public static HashMap<Integer, TransFee> parseJson(String respString) {
		try {
			HashMap<Integer, TransFee> feeMap = new HashMap<Integer, TransFee>();
			JSONArray feeArray = new JSONArray(respString);
			for (int i = 0; i < feeArray.length(); i++) {
				JSONObject recordInfo = (JSONObject) feeArray.opt(i);
				final String isDefault = recordInfo.getString("isDefault");
				final boolean isDefBool = "Y".equals(isDefault);
				// Only the first record's flag counts, and it must be exactly "TRUE". A missing
				// flag reads as "" and gives false. An empty array leaves isSpinnerOpen unchanged
				// and returns an empty map.
				if(i==0){
					AppContext.isSpinnerOpen="TRUE".equals(recordInfo.optString("flag"));
				}
				TransFee fee = new TransFee(recordInfo.getString("name")
						, recordInfo.getString("mcc")
						, isDefBool);
				feeMap.put(i, fee);
			}
			return feeMap;
		} catch (Exception e) {
			A.e("TransFee parse err,", e);
			return null;
		}
	}

	public String[] getSpinnerData(){
		if(feeMap==null||feeMap.isEmpty()) {
			spinnerArray = initArray;
			feeMap = initDefaultMap();
		}else{
			spinnerArray = new String[feeMap.size()];
			Set<Integer> keySet = feeMap.keySet();
			for(Integer key:keySet){
				TransFee fee = feeMap.get(key);
				// Needs keys 0 to size-1, as parseJson produces: three entries fill indices 0, 1
				// and 2.
				spinnerArray[key] = fee.name;
			}
		}
		return spinnerArray;
	}
	
	private static HashMap<Integer, TransFee> initDefaultMap(){
		HashMap<Integer, TransFee> initMap = new HashMap<Integer, TransFee>();
		// Index 0 matches initArray[0], so the single spinner name pairs with this default fee.
		initMap.put(0, new TransFee(initArray[0], "2005", true));
		return initMap;
	}
}
