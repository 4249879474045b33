package com.zaldalia.p27.lib.lefu;

/**
 * A plain holder with public fields; the two version fields are bytes, while the rest are strings.
 */
public class MPosDeviceInfo {
		public String 	userSoftVer;			//应用软件版本号
		public byte[] 	publicKeyVersion;		//密钥版本号
		public byte[] 	emvParamVersion;		//EMV参数版本号
		public String 	clientSN;				//应用层软件生成编号
		public String 	hardwareSN;				//硬件生成编号
		public String   productModel;			//硬件机型
	}
