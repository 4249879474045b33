package com.rennemex.kdbib.mobile.iso8583;

import com.rennemex.kdbib.mobile.iso8583.utils.TransType;

/**
 * A message to pack: the transaction type, which picks the message type and the fields, and the
 * field values.
 */
public class ExtendPayBean<T extends UnionPayBean> {
	private TransType transType;
	private T unionPayBean;

	public TransType getTransType() {
		return transType;
	}

	public void setTransType(TransType transType) {
		this.transType = transType;
	}

	public T getUnionPayBean() {
		return unionPayBean;
	}

	public void setUnionPayBean(T unionPayBean) {
		this.unionPayBean = unionPayBean;
	}

	/** The response code (field 39) of the message held. */
	public String getResponseCode() {
		// Null when no message is held. UnionPayBean overrides this with its own field 39.
		return unionPayBean == null ? null : unionPayBean.getResponseCode();
	}
}
