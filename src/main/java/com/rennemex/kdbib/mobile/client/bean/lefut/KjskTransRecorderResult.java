/*
 * Wraps KjskTransRecorderVO transaction records plus a page value kept as a string.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.List;

public class KjskTransRecorderResult {

	public List<KjskTransRecorderVO> list;

	public String page;
}
