/*
 * Serializes merchant registration data into one flat JSON object string, reading each value from
 * a RegistData getter and writing it under a fixed key.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;

import org.json.JSONException;
import org.json.JSONStringer;

public class JsonPackager {
	
	/**  生成商户注册信息 */
	public static String generateRegistData(RegistData mRegistData){
		JSONStringer registDataString = new JSONStringer();
		try {
			// Shop name, account name and ID card address are trimmed, so a null from any of those
			// three getters throws NullPointerException, which this catch does not handle.
			registDataString.object()
		          .key("shopName").value(mRegistData.getShopName().trim())
		          .key("phone").value(mRegistData.getPhone())
		          .key("loginPwd").value(mRegistData.getLoginPwd())
		          .key("accountName").value(mRegistData.getAccountName().trim())
		          .key("idNo").value(mRegistData.getIdNo())
		          .key("province").value(mRegistData.getProvince())
		          .key("city").value(mRegistData.getCity())
		          .key("cityCode").value(mRegistData.getCityCode())
		          .key("bankCode").value(mRegistData.getBankCode())
		          .key("branchesBank").value(mRegistData.getBranchesBank())
		          .key("cnapsNo").value(mRegistData.getCnapsNo())
		          .key("bankCardNo").value(mRegistData.getBankCardNo())
		          .key("typeNo").value(mRegistData.getTypeNo())
		          .key("idCardAddress").value(mRegistData.getIdCardAddress().trim())
		          .endObject();
	    } catch (JSONException e) {
	    	// A JSONException yields an empty string, never partial JSON.
	    	return "";
	    }
		return registDataString.toString();
	}
}
