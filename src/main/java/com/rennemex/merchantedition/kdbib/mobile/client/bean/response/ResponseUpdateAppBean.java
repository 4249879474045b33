/*
 * Response bean for the version check: parse reads a JSON string and fills the app update fields
 * (type, notes, new version, download URL, MD5) and the page fields (version, URL, MD5).
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.response;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.ResponseBean;

import org.json.JSONObject;

/**
 * 
 * 检测应用版本信息 应答bean
 * 
 */
public class ResponseUpdateAppBean extends ResponseBean {
	/**
	 * Codes for the update type: none, optional and forced; parse stores the aut value as received
	 * without comparing it to these.
	 */
	public static final String UPDATE_NONE = "N";
	public static final String UPDATE_OPTIONAL = "O";
	public static final String UPDATE_FORCE = "F";

	public String appUpdateType;
	public String appUpdateContent;
	public String appNewVer;
	public String appUpdateURL;
	public String appMD5;

	public String pageVer;
	public String pageURL;
	public String pageMD5;

	public void parse(String jsonData) {
		// 解析返回的bean
		try {
			// Invalid JSON throws here and is swallowed, so every field keeps its previous value,
			// which is null on a fresh bean.
			JSONObject jo = new JSONObject(jsonData);
			// application version
			appUpdateType = jo.optString("aut");
			appUpdateContent = jo.optString("auc");
			appNewVer = jo.optString("anv");
			appUpdateURL = jo.optString("auu");
			appMD5 = jo.optString("am");
			// page version
			pageVer = jo.optString("pv");
			pageURL = jo.optString("pu");
			pageMD5 = jo.optString("pm");
		} catch (Exception ex) {
			// parse failed
		}
	}

	@Override
	public String toString() {
		return "ResponseUpdateAppBean [appUpdateType=" + appUpdateType
				+ ", appUpdateContent=" + appUpdateContent
				+ ", appNewVer=" + appNewVer + ", appUpdateURL="
				+ appUpdateURL + ", appMD5=" + appMD5
				+ ", pageVer=" + pageVer
				+ ", pageURL=" + pageURL
				+ ", pageMD5=" + pageMD5
				+ "]";
	}

}
