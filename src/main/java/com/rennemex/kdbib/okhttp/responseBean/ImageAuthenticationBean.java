/*
 * Response bean for an image comparison, holding the result, its message and the current limit as
 * private strings reachable only through getters and setters.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class ImageAuthenticationBean extends BaseResponseBean implements Serializable {

	/**
	 * All three start null and stay so until a setter runs; no toString is declared here, so
	 * printing uses the inherited form.
	 */
	private String comparisonResult;
	private String comparisonMsg;
	private String currentLimit;

	public String getComparisonResult() {
		return comparisonResult;
	}

	public void setComparisonResult(String comparisonResult) {
		this.comparisonResult = comparisonResult;
	}

	public String getComparisonMsg() {
		return comparisonMsg;
	}

	public void setComparisonMsg(String comparisonMsg) {
		this.comparisonMsg = comparisonMsg;
	}

	public String getCurrentLimit() {
		return currentLimit;
	}

	public void setCurrentLimit(String currentLimit) {
		this.currentLimit = currentLimit;
	}
}
