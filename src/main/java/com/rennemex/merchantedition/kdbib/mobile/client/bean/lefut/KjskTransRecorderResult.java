/*
 * Holds a page value as a String and a list of KjskTransRecorderVO records.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

import java.util.List;

public class KjskTransRecorderResult{

	public String page;
	public List<KjskTransRecorderVO> list;

}
