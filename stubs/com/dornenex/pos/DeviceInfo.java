// Stand-in for the reader SDK's found reader of the AC readers: its name and address.
package com.dornenex.pos;

public class DeviceInfo {
	public String name;
	public String identifier;

	public DeviceInfo() {
	}

	public DeviceInfo(String name, String identifier) {
		this.name = name;
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
