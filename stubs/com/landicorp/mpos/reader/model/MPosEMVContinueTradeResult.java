// Stand-in for the reader SDK's result of continuing the EMV trade: the action and the online DOL data.
package com.landicorp.mpos.reader.model;

public class MPosEMVContinueTradeResult {
	public enum EMVContinueTradeOption {
		APPROVE, DENIAL, ONLINE_REQUEST
	}

	private EMVContinueTradeOption option;
	private byte[] dol;
	private byte[] dolWithTag;

	public EMVContinueTradeOption getOption() {
		return option;
	}

	public void setOption(EMVContinueTradeOption option) {
		this.option = option;
	}

	public byte[] getDol() {
		return dol;
	}

	public void setDol(byte[] dol) {
		this.dol = dol;
	}

	public byte[] getDolWithTag() {
		return dolWithTag;
	}

	public void setDolWithTag(byte[] dolWithTag) {
		this.dolWithTag = dolWithTag;
	}

}
