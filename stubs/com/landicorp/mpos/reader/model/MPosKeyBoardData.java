// Stand-in for the reader SDK's key press reported by the reader keypad.
package com.landicorp.mpos.reader.model;

public class MPosKeyBoardData {
	private boolean inputCancle;
	private boolean inputConfirm;
	private boolean timeOut;

	public boolean isInputCancle() {
		return inputCancle;
	}

	public void setInputCancle(boolean inputCancle) {
		this.inputCancle = inputCancle;
	}

	public boolean isInputConfirm() {
		return inputConfirm;
	}

	public void setInputConfirm(boolean inputConfirm) {
		this.inputConfirm = inputConfirm;
	}

	public boolean isTimeOut() {
		return timeOut;
	}

	public void setTimeOut(boolean timeOut) {
		this.timeOut = timeOut;
	}

}
