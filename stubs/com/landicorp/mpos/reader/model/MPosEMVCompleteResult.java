// Stand-in for the reader SDK's result of completing the EMV trade: the cryptogram kind and the response DOL data.
package com.landicorp.mpos.reader.model;

public class MPosEMVCompleteResult {
	public enum AC {
		AC_APPROVE, AC_DENIAL, IC_TRADE_FAILED
	}

	private AC ac;
	private byte[] responDOL;
	private byte[] responDOLWithTag;

	public AC getAc() {
		return ac;
	}

	public void setAc(AC ac) {
		this.ac = ac;
	}

	public byte[] getResponDOL() {
		return responDOL;
	}

	public void setResponDOL(byte[] responDOL) {
		this.responDOL = responDOL;
	}

	public byte[] getResponDOLWithTag() {
		return responDOLWithTag;
	}

	public void setResponDOLWithTag(byte[] responDOLWithTag) {
		this.responDOLWithTag = responDOLWithTag;
	}

}
