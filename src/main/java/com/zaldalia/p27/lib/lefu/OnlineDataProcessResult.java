/*
 * Wraps a single IC card data string, which stays null until set.
 */
package com.zaldalia.p27.lib.lefu;

public class OnlineDataProcessResult {
	private String iccData = null;

	public String getICCardData() {
		return this.iccData;
	}

	public void setICCardData(String iccData) {
		this.iccData = iccData;
	}

}
