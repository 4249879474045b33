/*
 * Describes one owned device with its id, serial number, type, bound phone number, UUID and name.
 * Unlike the public-field beans beside it, the fields are private and reached only through getter
 * and setter pairs. The setters store values as given, with no checks.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

public class OwnDeviceVO {
	
	/**
	 * 设备ID
	 */
	private String  posId;
	
	/**
	 * 设备编号
	 */
	private String  posSn;
	
	/**
	 * 设备类型: 1：手持设备 2：便携设备 3：固定设备
	 */
	private String type;
	
	/**
	 * 绑定的手机号，未绑定为空
	 */
	private String  bindPhoneNo;
	
	/**
	 * 设备 UUID
	 */
	private String  uuid;
	
	/**
	 * posName has no doc comment, and being private it is set and read only through its accessors.
	 */
	private String posName;

	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public String getPosSn() {
		return posSn;
	}

	public void setPosSn(String posSn) {
		this.posSn = posSn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBindPhoneNo() {
		return bindPhoneNo;
	}

	public void setBindPhoneNo(String bindPhoneNo) {
		this.bindPhoneNo = bindPhoneNo;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPosName() {
		return posName;
	}

	public void setPosName(String posName) {
		this.posName = posName;
	}
	
	
}
