/*
 * Request for the parameter-init call. setData stores a serial number and an update flag, and
 * generateField4Data joins them into the field4 bytes.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import com.rennemex.kdbib.mobile.client.frame.RequestBean;

public class RequestIshuaAPIParamInitBean extends RequestBean {
	
	
	private String sn;
	
	//参数更新标识0:不更新,1:更新
	private String updateFlag;
	



	@Override
	public byte[] generateField4Data() {
		// Builds "sn|updateFlag"; for example, sn "A1" and flag "1" give "A1|1". If setData was
		// never called, both parts print as "null".
		StringBuffer field4Data = new StringBuffer();
		field4Data.append(sn).append("|");
		field4Data.append(updateFlag);
		// getBytes without an argument encodes with the platform's default charset.
		return field4Data.toString().getBytes();
	}
	
	public void setData(String sn,String updateFlag){
		this.sn = sn;
		this.updateFlag = updateFlag;
	}

	@Override
	public String toString() {
		return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
				+ updateFlag + ", field5=" + field5 + ", operatorCode="
				+ operatorCode + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}
	
}
