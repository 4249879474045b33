/*
 * Turns a RegistData registration form into one flat JSON object string, writing one key per
 * getter in a fixed order.
 */
package com.rennemex.kdbib.mobile.client.message;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;

import org.json.JSONException;
import org.json.JSONStringer;

public class JsonPackager {
	public static String generateRegistData(RegistData registData){
		JSONStringer json=new JSONStringer();
		try {			
			// trim() on shopName, accountName and idCardAddress throws NullPointerException when a
			// value is null, and this catch does not handle it.
			json.object()
					.key("shopName")
					.value(registData.getShopName().trim())
					.key("phone")
					.value(registData.getPhone())
					.key("loginPwd")
					.value(registData.getLoginPwd())
					.key("accountName")
					.value(registData.getAccountName().trim())
					.key("idNo")
					.value(registData.getIdNo())
					.key("province")
					.value(registData.getProvince())
					.key("city")
					.value(registData.getCity())
					.key("cityCode")
					.value(registData.getCityCode())
					.key("bankCode")
					.value(registData.getBankCode())
					.key("branchesBank")
					.value(registData.getBranchesBank())
					.key("cnapsNo")
					.value(registData.getCnapsNo())
					.key("bankCardNo")
					.value(registData.getBankCardNo())
					.key("typeNo")
					.value(registData.getTypeNo())
					.key("idCardAddress")
					.value(registData.getIdCardAddress().trim())
					.endObject();
		} catch (JSONException e) {
			// A JSONException gives an empty string instead of partial JSON, so callers see either
			// a whole object or nothing.
			return "";
		}
		return json.toString();
	}

}
