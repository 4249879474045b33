// Stand-in for the reader SDK's device information (filled from the reader's TLV answer).
package com.landicorp.mpos.reader.model;

public class MPosDeviceInfo {
	public byte manufacturerCode;
	public String deviceSN;
	public String pinpadSN;
	public String userSoftVer;
	public String ctrlSoftVer;
	public String bootSoftVer;
	public String filesysSoftVer;
	public String terminalSn;
	public String clientSN;
	public String hardwareVer;
	public String hardwareSN;
	public byte[] emvParamVersion;
	public String ksn;
	public byte[] publicKeyVersion;
	public MPosCapability capability;
	public String electPercent;
	public String productModel;
	public String productType;
}
