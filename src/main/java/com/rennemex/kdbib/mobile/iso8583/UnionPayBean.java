/*
 * Holds the values of one ISO 8583 message as public strings with getters and setters. BaseTrans
 * fills a request through the setters, and PosISO8583Common.Decoding fills a reply by calling,
 * through reflection, the setter that FieldMapping names for each field number. A setter named
 * there must therefore keep its name and its single String parameter, or decoding of any message
 * carrying that field fails. The bean extends ExtendPayBean of itself, so a decoded reply can
 * stand where a wrapper is expected; its own getResponseCode answers for it.
 */
package com.rennemex.kdbib.mobile.iso8583;

import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of one ISO 8583 message, by the names of FieldMapping (three-digit numbers are the
 * sub-fields of fields 57, 60, 61 and 63). A decoded message is also handed on as the
 * ExtendPayBean of a reply.
 */
public class UnionPayBean extends ExtendPayBean<UnionPayBean> {
	/** field 1 */
	public String mti;
	/** field 2 */
	public String pan;
	/** field 3 */
	public String processCode;
	/** field 4 */
	public String amount;
	/** field 7 */
	public String transmissionDateAndTime;
	/** field 11 */
	public String systemsTraceAuditNumber;
	/** field 12 */
	public String timeLocalTransaction;
	/** field 13 */
	public String dateLocalTransaction;
	/** field 14 */
	public String dateExpiration;
	/** field 15 */
	public String dateSettlement;
	/** field 18 */
	public String merchantType;
	/** field 22 */
	public String posEntryModeCode;
	/** field 23 */
	public String cardSequenceNumber;
	/** field 25 */
	public String posConditionCode;
	/** field 26 */
	public String posPinCaptureCode;
	/** field 32 */
	public String aquiringInstitutionId;
	/** field 33 */
	public String forwardInstitutionId;
	/** field 35 */
	public String track2;
	/** field 36 */
	public String track3;
	/** field 37 */
	public String retrievalReferenceNumber;
	/** field 38 */
	public String authorizationCode;
	/** field 39 */
	public String responseCode;
	/** field 41 */
	public String cardAcceptorTerminalId;
	/** field 42 */
	public String cardAcceptorId;
	/** field 43 */
	public String cardAcceptorName;
	/** field 44 */
	public String additionalResponseData;
	/** field 48 */
	public String additionalData48;
	/** field 49 */
	public String currencyCode;
	/** field 52 */
	public String pin;
	/** field 53 */
	public String securityControlInfo;
	/** field 54 */
	public String additionalAmount;
	/** field 55 */
	public String ICSystemRelated;
	/** field 59 */
	public String detailInqrng;
	/** field 60 */
	public String reserved;
	/** field 61 */
	public String cardholderAuthInfo;
	/** field 62 */
	public String switchingData;
	/** field 63 */
	public String finaclNetData;
	/** field 64 */
	public String mac;
	/** field 70 */
	public String netwk_mgmt_info_code;
	/** field 90 */
	public String originalDataElements;
	/** field 96 */
	public String msg_security_code;
	/** field 100 */
	public String rcvg_inst_id_code;
	/** field 102 */
	public String accountId1;
	/** field 103 */
	public String accountId2;
	/** field 571 */
	public String updateFlag;
	/** field 572 */
	public String softVersion;
	/** field 573 */
	public String paramVersion;
	/** field 601 */
	public String msgTypeCode;
	/** field 602 */
	public String batchNo;
	/** field 603 */
	public String netMngInfoCode;
	/** field 604 */
	public String terminalAbility;
	/** field 605 */
	public String cardConditionCode;
	/** field 611 */
	public String sourceBatchNo;
	/** field 612 */
	public String sourcePosRequestId;
	/** field 613 */
	public String sourceTranDate;
	/** field 631 */
	public String operator;
	/** field 632 */
	public String customField632;
	/** field 51: a hex TLV string; the merchant edition calls it cardholderIDCheck */
	public String currencyCodeCardholder;
	/** the tags of a received field 51, values as text */
	public Map<String, String> currencyCodeCardholderMap;
	/** the phone numbers of the LRI header of a reply */
	public String callPhoneNo;
	/**
	 * Read and written only through the accessors in this class.
	 */
	public String servicePhoneNo;
	/**
	 * Text of the host's own error code, in hex; BaseTrans converts it and falls back to the
	 * message-code map when it is empty.
	 */
	public String errMsg;

	public String getMti() {
		return mti;
	}

	/**
	 * Decoding passes the message type's four digits under field number 1.
	 */
	public void setMti(String mti) {
		this.mti = mti;
	}

	public String getPan() {
		return pan;
	}

	/**
	 * Sent as LL BCD; encoding rejects more than 19 digits.
	 */
	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getProcessCode() {
		return processCode;
	}

	/**
	 * Six fixed BCD digits; BaseTrans sends "000000" for a purchase.
	 */
	public void setProcessCode(String processCode) {
		this.processCode = processCode;
	}

	public String getAmount() {
		return amount;
	}

	/**
	 * Packed right-aligned in 12 BCD digits, so "100" goes out as 000000000100.
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTransmissionDateAndTime() {
		return transmissionDateAndTime;
	}

	public void setTransmissionDateAndTime(String transmissionDateAndTime) {
		this.transmissionDateAndTime = transmissionDateAndTime;
	}

	public String getSystemsTraceAuditNumber() {
		return systemsTraceAuditNumber;
	}

	public void setSystemsTraceAuditNumber(String systemsTraceAuditNumber) {
		this.systemsTraceAuditNumber = systemsTraceAuditNumber;
	}

	public String getTimeLocalTransaction() {
		return timeLocalTransaction;
	}

	public void setTimeLocalTransaction(String timeLocalTransaction) {
		this.timeLocalTransaction = timeLocalTransaction;
	}

	public String getDateLocalTransaction() {
		return dateLocalTransaction;
	}

	public void setDateLocalTransaction(String dateLocalTransaction) {
		this.dateLocalTransaction = dateLocalTransaction;
	}

	public String getDateExpiration() {
		return dateExpiration;
	}

	/**
	 * Four fixed BCD digits, read back as the last four decoded digits.
	 */
	public void setDateExpiration(String dateExpiration) {
		this.dateExpiration = dateExpiration;
	}

	public String getDateSettlement() {
		return dateSettlement;
	}

	public void setDateSettlement(String dateSettlement) {
		this.dateSettlement = dateSettlement;
	}

	public String getMerchantType() {
		return merchantType;
	}

	public void setMerchantType(String merchantType) {
		this.merchantType = merchantType;
	}

	public String getPosEntryModeCode() {
		return posEntryModeCode;
	}

	/**
	 * Three digits. BaseTrans builds the card mode plus 1 (PIN) or 2 (no PIN): an IC card with PIN
	 * gives "051", a magnetic card without PIN "022".
	 */
	public void setPosEntryModeCode(String posEntryModeCode) {
		this.posEntryModeCode = posEntryModeCode;
	}

	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}

	public String getPosConditionCode() {
		return posConditionCode;
	}

	public void setPosConditionCode(String posConditionCode) {
		this.posConditionCode = posConditionCode;
	}

	public String getPosPinCaptureCode() {
		return posPinCaptureCode;
	}

	/**
	 * BaseTrans sets "12" only for a card that is not magnetic and has a PIN.
	 */
	public void setPosPinCaptureCode(String posPinCaptureCode) {
		this.posPinCaptureCode = posPinCaptureCode;
	}

	public String getAquiringInstitutionId() {
		return aquiringInstitutionId;
	}

	public void setAquiringInstitutionId(String aquiringInstitutionId) {
		this.aquiringInstitutionId = aquiringInstitutionId;
	}

	public String getForwardInstitutionId() {
		return forwardInstitutionId;
	}

	public void setForwardInstitutionId(String forwardInstitutionId) {
		this.forwardInstitutionId = forwardInstitutionId;
	}

	public String getTrack2() {
		return track2;
	}

	/**
	 * Up to 37 characters; each '=' is packed as the digit D.
	 */
	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTrack3() {
		return track3;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	public String getRetrievalReferenceNumber() {
		return retrievalReferenceNumber;
	}

	/**
	 * Twelve ASCII characters, padded with spaces when shorter.
	 */
	public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
		this.retrievalReferenceNumber = retrievalReferenceNumber;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	/**
	 * Overrides ExtendPayBean's version, which would read the wrapped bean instead of this field.
	 */
	public String getResponseCode() {
		return responseCode;
	}

	/**
	 * Two ASCII characters. BaseTrans treats "00" as approval and handles "96" and "A0" apart from
	 * other codes.
	 */
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getCardAcceptorTerminalId() {
		return cardAcceptorTerminalId;
	}

	/**
	 * Eight ASCII characters, padded with spaces or cut.
	 */
	public void setCardAcceptorTerminalId(String cardAcceptorTerminalId) {
		this.cardAcceptorTerminalId = cardAcceptorTerminalId;
	}

	public String getCardAcceptorId() {
		return cardAcceptorId;
	}

	/**
	 * Fifteen ASCII characters, padded with spaces or cut.
	 */
	public void setCardAcceptorId(String cardAcceptorId) {
		this.cardAcceptorId = cardAcceptorId;
	}

	public String getCardAcceptorName() {
		return cardAcceptorName;
	}

	public void setCardAcceptorName(String cardAcceptorName) {
		this.cardAcceptorName = cardAcceptorName;
	}

	public String getAdditionalResponseData() {
		return additionalResponseData;
	}

	public void setAdditionalResponseData(String additionalResponseData) {
		this.additionalResponseData = additionalResponseData;
	}

	public String getAdditionalData48() {
		return additionalData48;
	}

	public void setAdditionalData48(String additionalData48) {
		this.additionalData48 = additionalData48;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getPin() {
		return pin;
	}

	/**
	 * Hex of field 52. It must be exactly 16 hex digits (8 bytes), or encoding raises
	 * POSISO8583Exception.
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getSecurityControlInfo() {
		return securityControlInfo;
	}

	/**
	 * Sixteen fixed BCD digits; BaseTrans sets it only when a PIN is sent.
	 */
	public void setSecurityControlInfo(String securityControlInfo) {
		this.securityControlInfo = securityControlInfo;
	}

	public String getAdditionalAmount() {
		return additionalAmount;
	}

	public void setAdditionalAmount(String additionalAmount) {
		this.additionalAmount = additionalAmount;
	}

	public String getICSystemRelated() {
		return ICSystemRelated;
	}

	/**
	 * Hex, sent as LLL binary of up to 999 bytes; BaseTrans hands the reply's value to
	 * transSuccess.
	 */
	public void setICSystemRelated(String ICSystemRelated) {
		this.ICSystemRelated = ICSystemRelated;
	}

	public String getDetailInqrng() {
		return detailInqrng;
	}

	public void setDetailInqrng(String detailInqrng) {
		this.detailInqrng = detailInqrng;
	}

	public String getReserved() {
		return reserved;
	}

	/**
	 * The whole field 60. Encoding replaces it with the join once any of 601 to 605 is set.
	 */
	public void setReserved(String reserved) {
		this.reserved = reserved;
	}

	public String getCardholderAuthInfo() {
		return cardholderAuthInfo;
	}

	public void setCardholderAuthInfo(String cardholderAuthInfo) {
		this.cardholderAuthInfo = cardholderAuthInfo;
	}

	public String getSwitchingData() {
		return switchingData;
	}

	public void setSwitchingData(String switchingData) {
		this.switchingData = switchingData;
	}

	public String getFinaclNetData() {
		return finaclNetData;
	}

	/**
	 * The whole field 63, replaced in the same way by 631 and 632.
	 */
	public void setFinaclNetData(String finaclNetData) {
		this.finaclNetData = finaclNetData;
	}

	public String getMac() {
		return mac;
	}

	/**
	 * Encoding never packs this value: bit 64 is sent only with a MAC, and then the POS's MAC is
	 * written in its place.
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getNetwk_mgmt_info_code() {
		return netwk_mgmt_info_code;
	}

	/**
	 * Numbers above 64 are neither packed nor unpacked by PosISO8583Common.
	 */
	public void setNetwk_mgmt_info_code(String netwk_mgmt_info_code) {
		this.netwk_mgmt_info_code = netwk_mgmt_info_code;
	}

	public String getOriginalDataElements() {
		return originalDataElements;
	}

	public void setOriginalDataElements(String originalDataElements) {
		this.originalDataElements = originalDataElements;
	}

	public String getMsg_security_code() {
		return msg_security_code;
	}

	public void setMsg_security_code(String msg_security_code) {
		this.msg_security_code = msg_security_code;
	}

	public String getRcvg_inst_id_code() {
		return rcvg_inst_id_code;
	}

	public void setRcvg_inst_id_code(String rcvg_inst_id_code) {
		this.rcvg_inst_id_code = rcvg_inst_id_code;
	}

	public String getAccountId1() {
		return accountId1;
	}

	public void setAccountId1(String accountId1) {
		this.accountId1 = accountId1;
	}

	public String getAccountId2() {
		return accountId2;
	}

	public void setAccountId2(String accountId2) {
		this.accountId2 = accountId2;
	}

	public String getUpdateFlag() {
		return updateFlag;
	}

	/**
	 * One character of field 57, followed by 572 (eight characters) and 573 (the rest).
	 */
	public void setUpdateFlag(String updateFlag) {
		this.updateFlag = updateFlag;
	}

	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}

	public String getParamVersion() {
		return paramVersion;
	}

	public void setParamVersion(String paramVersion) {
		this.paramVersion = paramVersion;
	}

	public String getMsgTypeCode() {
		return msgTypeCode;
	}

	/**
	 * First two digits of field 60, zero-padded on the left; BaseTrans sends "22".
	 */
	public void setMsgTypeCode(String msgTypeCode) {
		this.msgTypeCode = msgTypeCode;
	}

	public String getBatchNo() {
		return batchNo;
	}

	/**
	 * Six digits of field 60; a longer value is cut to its first six.
	 */
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getNetMngInfoCode() {
		return netMngInfoCode;
	}

	/**
	 * Three digits of field 60; BaseTrans sets "000" only for a card that is not magnetic.
	 */
	public void setNetMngInfoCode(String netMngInfoCode) {
		this.netMngInfoCode = netMngInfoCode;
	}

	public String getTerminalAbility() {
		return terminalAbility;
	}

	public void setTerminalAbility(String terminalAbility) {
		this.terminalAbility = terminalAbility;
	}

	public String getCardConditionCode() {
		return cardConditionCode;
	}

	public void setCardConditionCode(String cardConditionCode) {
		this.cardConditionCode = cardConditionCode;
	}

	public String getSourceBatchNo() {
		return sourceBatchNo;
	}

	/**
	 * Six digits of field 61, then 612 (six digits) and 613 (four digits).
	 */
	public void setSourceBatchNo(String sourceBatchNo) {
		this.sourceBatchNo = sourceBatchNo;
	}

	public String getSourcePosRequestId() {
		return sourcePosRequestId;
	}

	public void setSourcePosRequestId(String sourcePosRequestId) {
		this.sourcePosRequestId = sourcePosRequestId;
	}

	public String getSourceTranDate() {
		return sourceTranDate;
	}

	public void setSourceTranDate(String sourceTranDate) {
		this.sourceTranDate = sourceTranDate;
	}

	public String getOperator() {
		return operator;
	}

	/**
	 * Three characters of field 63, padded with spaces; BaseTrans's "01 " already fills them.
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getCustomField632() {
		return customField632;
	}

	/**
	 * The rest of field 63; since field 63 holds at most 163 characters, this part can take up to
	 * 160.
	 */
	public void setCustomField632(String customField632) {
		this.customField632 = customField632;
	}

	public String getCurrencyCodeCardholder() {
		return currencyCodeCardholder;
	}

	public void setCurrencyCodeCardholder(String currencyCodeCardholder) {
		this.currencyCodeCardholder = currencyCodeCardholder;
	}

	/**
	 * Another name for the same field 51 value; both setter pairs write currencyCodeCardholder.
	 */
	public String getCardholderIDCheck() {
		return currencyCodeCardholder;
	}

	public void setCardholderIDCheck(String cardholderIDCheck) {
		this.currencyCodeCardholder = cardholderIDCheck;
	}

	/** Keeps a received field 51 and reads its tags (DF42: the error detail of a refusal). */
	public void setCurrencyCodeCardholderMap(String tlvHex) {
		// Takes the hex TLV text, not a map: it keeps the raw value and rebuilds the map from
		// scratch.
		this.currencyCodeCardholder = tlvHex;
		Map<String, String> map = new HashMap<String, String>();
		for (TlvModel m : TlvTools.builderTlvList(tlvHex)) {
			// Each value is hex-decoded to bytes and read as text in the platform charset; a
			// repeated tag keeps its last value.
			map.put(m.getTag(), new String(ISO8583Utile.hexStringToByte(m.getValue())));
		}
		this.currencyCodeCardholderMap = map;
	}

	/**
	 * Null until setCurrencyCodeCardholderMap runs, which is why BaseTrans checks it before
	 * reading DF42.
	 */
	public Map<String, String> getCurrencyCodeCardholderMap() {
		return currencyCodeCardholderMap;
	}

	public String getCallPhoneNo() {
		return callPhoneNo;
	}

	public void setCallPhoneNo(String callPhoneNo) {
		this.callPhoneNo = callPhoneNo;
	}

	public String getServicePhoneNo() {
		return servicePhoneNo;
	}

	public void setServicePhoneNo(String servicePhoneNo) {
		this.servicePhoneNo = servicePhoneNo;
	}

	@Override
	public String toString() {
		// Lists only these eight fields; the PAN, tracks and PIN block do not appear.
		return "UnionPayBean [mti=" + mti + ", processCode=" + processCode + ", amount=" + amount
				+ ", systemsTraceAuditNumber=" + systemsTraceAuditNumber + ", responseCode="
				+ responseCode + ", retrievalReferenceNumber=" + retrievalReferenceNumber
				+ ", cardAcceptorTerminalId=" + cardAcceptorTerminalId + ", batchNo=" + batchNo + "]";
	}
}
