/*
 * Holds PIN data and IC card data as byte arrays, both null until set.
 */
package com.zaldalia.p27.lib.lefu;

public class StartPBOCResult  {
	private byte[] mPwdData = null;
	private byte[] mICCardData = null;

	public byte[] getPwdData() {
		return this.mPwdData;
	}

	public byte[] getICCardData() {
		return this.mICCardData;
	}

	/**
	 * Setters and getters keep and hand out the same array reference without copying, so later
	 * edits to that array show through here.
	 */
	public void setPwdData(byte[] pwdData) {
		this.mPwdData = pwdData;
	}

	public void setICCardData(byte[] iccData) {
		this.mICCardData = iccData;
	}


}
