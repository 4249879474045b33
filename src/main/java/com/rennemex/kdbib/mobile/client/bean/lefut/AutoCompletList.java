/*
 * Carries a payee suggestion response made of a total count, a result code and message, and the
 * list of AutoCompletBean entries. Every field is public and also has accessors, and the count
 * stays a String, so callers parse it themselves.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

public class AutoCompletList {
	/**
	 * 总记录数
	 */
	public String totalNum;
	/**
	 * 返回码
	 */
	public String resultCode;
	/**
	 * 返回信息
	 */
	public String resultMsg;
	/**
	 * 自动完成列表
	 */
	public ArrayList<AutoCompletBean> autoCompletlist;

	@Override
	public String toString() {
		// Appending the list calls ArrayList's toString, which prints each AutoCompletBean through
		// its own toString, or prints null if the list is unset.
		return "AutoCompletList [totalNum=" + totalNum + ", resultCode="
				+ resultCode + ", resultMsg=" + resultMsg + ", autoCompletlist="
				+ autoCompletlist + "]";
	}
	public String getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(String totalNum) {
		this.totalNum = totalNum;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public ArrayList<AutoCompletBean> getAutoCompletlist() {
		return autoCompletlist;
	}

	public void setAutoCompletlist(ArrayList<AutoCompletBean> autoCompletlist) {
		this.autoCompletlist = autoCompletlist;
	}

}
