package com.rennemex.merchantedition.kdbib.mobile.utils.vo;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransFee;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object used to handle fuwufei data.
 */
public class MeTransFeeHolder {
	
	public static final String[] initArray = {"便民业务"};
	// fuwufei data
	public HashMap<Integer, TransFee> feeMap = null;
	
	// spinner entries built from feeMap, or initArray when there is no data
	private String[] spinnerArray = null;
	
	/**
	 * Keys are the array positions 0..n-1, which getSpinnerData relies on as indexes. Returns null
	 * on malformed JSON or a missing name, mcc or isDefault field.
	 */
	public static HashMap<Integer, TransFee> parseJson(String stringObj) {
		try {
			HashMap<Integer, TransFee> value = new HashMap<Integer, TransFee>();
			JSONArray arrayObj = new JSONArray(stringObj);
			for (int i = 0; i < arrayObj.length(); i++) {
				JSONObject obj = (JSONObject) arrayObj.opt(i);
				// Only exactly "Y" counts as default; any other value is false.
				boolean defaultBool = "Y".equals(obj.getString("isDefault"));

				// the first entry's flag decides whether the spinner is open
				if(i == 0){
					// Only the exact upper-case "TRUE" opens it; a missing flag closes it. An
					// empty array leaves isSpinnerOpen unchanged.
					if("TRUE".equals(obj.optString("flag"))){
						AppContext.isSpinnerOpen = true;
					}else{
						AppContext.isSpinnerOpen = false;
					}
				}

				TransFee fee = new TransFee(obj.getString("name"), obj.getString("mcc"), defaultBool);
				value.put(i, fee);
			}
			return value;
		} catch (Exception e) {
			AppConfig2.logErrorWithThrowable("TransFee parse err,", e);
			return null;
		}
	}

	/**
	 * fill up spinner with data
	 */
	public String[] getSpinnerData() {
		// An empty map is replaced by the default map, so feeMap is never null after this call.
		if (null == feeMap || feeMap.isEmpty()) {
			spinnerArray = initArray;
			feeMap = initDefaultMap();
		} else {
			// Assumes the keys are 0..size-1; any other key throws ArrayIndexOutOfBoundsException.
			spinnerArray = new String[feeMap.size()];
			for (Integer i : feeMap.keySet()) {
				TransFee fee = feeMap.get(i);
				spinnerArray[i] = fee.name;
			}
		}
		return spinnerArray;
	}

	/**
	 * builds the default fee map with a single entry
	 */
	private static HashMap<Integer, TransFee> initDefaultMap() {
		HashMap<Integer, TransFee> map = new HashMap<Integer, TransFee>();
		// Keeps the name equal to initArray's single entry, so index 0 matches the spinner.
		TransFee fee = new TransFee("便民业务", "2005", true);
		map.put(0, fee);
		return map;
	}
}
