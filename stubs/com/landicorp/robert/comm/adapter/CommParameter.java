// Stand-in for the reader SDK's communication parameter of one channel type.
package com.landicorp.robert.comm.adapter;

public class CommParameter {
	public enum CommParamType {
		TYPE_AUDIOJACK
	}

	private final Object param;
	private final CommParamType type;

	public CommParameter(Object param, CommParamType type) {
		this.param = param;
		this.type = type;
	}

	public Object getParam() {
		return param;
	}

	public CommParamType getType() {
		return type;
	}
}
