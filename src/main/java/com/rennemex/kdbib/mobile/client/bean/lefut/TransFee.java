/*
 * Holds one transaction query filter option made of a name, a filter value and selected and open
 * flags, and is serializable with a fixed ID.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.io.Serializable;

/**
 * 交易查询筛选条件实体
 * 
 * 
 * 
 */
public class TransFee implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 筛选类型
	 */
	public String name;
	/**
	 * 筛选条件
	 */
	public String mcc;

	/**
	 * 是否选中
	 */
	public boolean isSlect;
	public boolean isOpen;

	/**
	 * This constructor leaves isOpen false, and the no-argument constructor leaves every field
	 * null or false.
	 */
	public TransFee(String name, String mcc, boolean isSlect) {
		super();
		this.name = name;
		this.mcc = mcc;
		this.isSlect = isSlect;
	}

	public TransFee() {
	}
}
