/*
 * Builds the field-4 payload as sn and updateFlag joined by a pipe, so setData must run before
 * generateField4Data reads those two fields.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

public class RequestUpdateParamBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
	private String sn;
	private String updateFlag;

	@Override
	public byte[] generateField4Data() {
		StringBuffer newMsg = new StringBuffer();
		// An unset field is appended as the text "null": sn "A1" with updateFlag "1" gives "A1|1",
		// while an empty bean gives "null|null".
		newMsg.append(sn).append("|").append(updateFlag);
		return newMsg.toString().getBytes();
	}

	public void setData(String sn, String updateFlag) {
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
