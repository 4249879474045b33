/*
 * Serializable holder for a device's name, identifier and channel strings, all null until set.
 */
package com.zaldalia.p27.lib.lefu;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	/**
	 * Changing this value makes instances serialized with the current value fail to deserialize.
	 */
	private static final long serialVersionUID = -8395384722813322208L;
	private String mName = null;
	private String mID = null;
	private String mChannel =null;

	public String getDevChannel() {
		return mChannel;
	}

	public String getIdentifier()
	{
		return mID;
	}

	public String getName() {
		return mName;
	}

	public void setDevChannel(String devChannel) {
		this.mChannel = devChannel;
	}

	public void setIdentifier(String identifier) {
		this.mID = identifier;
	}

	public void setName(String name) {
		this.mName = name;
	}
}
