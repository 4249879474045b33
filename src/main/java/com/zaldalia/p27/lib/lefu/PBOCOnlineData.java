/*
 * Plain pair of public strings: authorization response code and online data.
 */
package com.zaldalia.p27.lib.lefu;

public class PBOCOnlineData {
	public String authRespCode;
	public String onlineData;
}
