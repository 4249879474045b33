// Stand-in for the reader SDK's EMV trade start parameter: sent as TLV 9C (transaction type),
// 9F02 and 9F03 (amounts, BCD), 9A (date), 9F21 (time) and FF49 (force online); the card kinds
// to refuse go in P2.
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MPosEMVStartParameter implements MPosPackTLVInterface {
	private String authorizedAmount;
	private String otherAmount;
	private String date;
	private String time;
	private Byte transactionType;
	private boolean forbidContactCard;
	private boolean forbidContactlessCard;
	private boolean forbidMagicCard;
	private boolean forceOnline;

	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}

	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTransactionType(Byte transactionType) {
		this.transactionType = transactionType;
	}

	public boolean isForbidContactCard() {
		return forbidContactCard;
	}

	public void setForbidContactCard(boolean forbidContactCard) {
		this.forbidContactCard = forbidContactCard;
	}

	public boolean isForbidContactlessCard() {
		return forbidContactlessCard;
	}

	public void setForbidContactlessCard(boolean forbidContactlessCard) {
		this.forbidContactlessCard = forbidContactlessCard;
	}

	public boolean isForbidMagicCard() {
		return forbidMagicCard;
	}

	public void setForbidMagicCard(boolean forbidMagicCard) {
		this.forbidMagicCard = forbidMagicCard;
	}

	public void setForceOnline(boolean forceOnline) {
		this.forceOnline = forceOnline;
	}

	@Override
	public List<BERTLV> toTLVs() {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (transactionType != null) {
			tlvs.add(new BERTLV("9C", new byte[] { transactionType }));
		}
		if (authorizedAmount != null) {
			tlvs.add(new BERTLV("9F02", StringUtil.hexStringToBytes(authorizedAmount)));
		}
		if (otherAmount != null) {
			tlvs.add(new BERTLV("9F03", StringUtil.hexStringToBytes(otherAmount)));
		}
		if (date != null) {
			tlvs.add(new BERTLV("9A", StringUtil.hexStringToBytes(date)));
		}
		if (time != null) {
			tlvs.add(new BERTLV("9F21", StringUtil.hexStringToBytes(time)));
		}
		tlvs.add(new BERTLV("FF49", new byte[] { (byte) (forceOnline ? 1 : 0) }));
		return tlvs;
	}
}
