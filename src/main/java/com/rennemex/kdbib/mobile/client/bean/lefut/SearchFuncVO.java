/*
 * Describes a search entry with its type, title and local icon resource id.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class SearchFuncVO{
	public int type;//1网页  2 功能
	public String title;
	public int iconId;
}
