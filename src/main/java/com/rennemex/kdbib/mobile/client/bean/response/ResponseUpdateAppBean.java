/*
 * Reads app and page update details from a JSON string with short keys into public fields, and
 * defines the codes that appUpdateType can be compared against; parse fills every field in one
 * pass.
 */
package com.rennemex.kdbib.mobile.client.bean.response;

import com.rennemex.kdbib.mobile.client.frame.ResponseBean;

import org.json.JSONObject;

public class ResponseUpdateAppBean extends ResponseBean {
	
	/**
	 * Codes for appUpdateType; a missing "aut" key leaves that field as an empty string, which
	 * matches none of them.
	 */
	public static final String UPDATE_NONE = "N";
	public static final String UPDATE_FORCE = "F";
	public static final String UPDATE_OPTIONAL = "O";
	
	
	public String appUpdateType;
	public String appUpdateContent;
	public String appNewVer;
	public String appUpdateURL;
	public String appMD5;
	
	public String pageVer;
	public String pageURL;
	public String pageMD5;

	public void parse(String strData)
	{
		// optString gives an empty string for a missing key, so {"aut":"F"} sets appUpdateType to
		// "F" and every other field to "". Malformed JSON throws in the constructor and is
		// swallowed, which leaves all fields unchanged.
		try {
			JSONObject json = new JSONObject(strData);
			this.appUpdateType = json.optString("aut");
			this.appUpdateContent = json.optString("auc");
			this.appNewVer = json.optString("anv");
			this.appUpdateURL = json.optString("auu");
			this.appMD5 = json.optString("am");
			this.pageVer = json.optString("pv");
			this.pageURL = json.optString("pu");
			this.pageMD5 = json.optString("pm");
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		return "ResponseUpdateAppBean [appUpdateType=" + appUpdateType
				+ ", appUpdateContent=" + appUpdateContent + ", appNewVer="
				+ appNewVer + ", appUpdateURL=" + appUpdateURL + ", appMD5="
				+ appMD5 + ", pageVer=" + pageVer + ", pageURL=" + pageURL
				+ ", pageMD5=" + pageMD5 + "]";
	}
	
	

}
