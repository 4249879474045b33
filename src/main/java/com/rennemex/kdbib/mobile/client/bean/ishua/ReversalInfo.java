/*
 * Holds the values of one reversal: batch and trace numbers, amount, terminal and shop ids, card
 * entry mode and reversal result code.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

public class ReversalInfo {

	
	/**
	 * 批次号
	 */
	public String batchNo;
	
	/**
	 * 流水号
	 */
	public String systemtTrackNo;
	
	/**
	 * 金额
	 */
	public String amount;
	
	  /**
     * 终端代码
     */
	public String terminalCode;
	
	/**
	 * 商户号
	 */
	public String shopNo;
	
	/**
	 * 支持的IC刷卡方式 国内：05，国外：055
	 */
	public String posEntryModeCode;
	
	/**
	 * 是否隐式冲正 1：成功 0：失败
	 */
	public String reverseCode;
	/**
	 * Prints all seven fields in declaration order.
	 */
	@Override
	public String toString() {
		return "ReversalInfo [batchNo=" + batchNo + ", systemtTrackNo="
				+ systemtTrackNo + ", amount=" + amount + ", terminalCode="
				+ terminalCode + ", shopNo=" + shopNo + ", posEntryModeCode="
				+ posEntryModeCode + ", reverseCode=" + reverseCode + "]";
	}
	
	
}
