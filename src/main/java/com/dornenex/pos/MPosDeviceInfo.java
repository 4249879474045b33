/*
 * Holds device identity and version data as a plain mutable bean: each of the six fields has one
 * getter and one setter and nothing else, so every value stays null until a caller sets it.
 */
package com.dornenex.pos;

/**
 * 设备信息
 */
public class MPosDeviceInfo {
	private String clientSN;
	/**
	 * The two version fields are byte arrays kept by reference: the setter stores and the getter
	 * returns the same array, so later changes to it show through.
	 */
	private byte[] emvParamVersion;
	private String hardwareSN;
	private String productModel;
	private byte[] publicKeyVersion;
	private String userSoftVer;

	public String getClientSN() {
		return clientSN;
	}

	public byte[] getEmvParamVersion() {
		return emvParamVersion;
	}

	public String getHardwareSN() {
		return hardwareSN;
	}

	public String getProductModel() {
		return productModel;
	}

	public byte[] getPublicKeyVersion() {
		return publicKeyVersion;
	}

	public String getUserSoftVer() {
		return userSoftVer;
	}

	public void setClientSN(String clientSN) {
		this.clientSN = clientSN;
	}

	public void setEmvParamVersion(byte[] emvParamVersion) {
		this.emvParamVersion = emvParamVersion;
	}

	public void setHardwareSN(String hardwareSN) {
		this.hardwareSN = hardwareSN;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

	public void setPublicKeyVersion(byte[] publicKeyVersion) {
		this.publicKeyVersion = publicKeyVersion;
	}

	public void setUserSoftVer(String userSoftVer) {
		this.userSoftVer = userSoftVer;
	}

}
