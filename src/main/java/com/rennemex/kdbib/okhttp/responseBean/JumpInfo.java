/*
 * Mutable holder of posSn, sfCustomerName and realCustomerNo; each field is public, so the getter
 * and setter pairs and direct access read and write the same value.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class JumpInfo {
	public String posSn;
	public String sfCustomerName;
	public String realCustomerNo;

	public String getPosSn() {
		return posSn;
	}

	public void setPosSn(String posSn) {
		this.posSn = posSn;
	}

	public String getSfCustomerName() {
		return sfCustomerName;
	}

	public void setSfCustomerName(String sfCustomerName) {
		this.sfCustomerName = sfCustomerName;
	}

	public String getRealCustomerNo() {
		return realCustomerNo;
	}

	public void setRealCustomerNo(String realCustomerNo) {
		this.realCustomerNo = realCustomerNo;
	}
}
