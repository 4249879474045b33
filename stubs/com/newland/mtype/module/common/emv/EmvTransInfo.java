// Stand-in for the card-reader SDK class com.newland.mtype.module.common.emv.EmvTransInfo (the EMV data of a transaction); only the members the reader code calls.
package com.newland.mtype.module.common.emv;

import java.util.Map;

/** The EMV data of one transaction, read by tag. */
public class EmvTransInfo {

    /**
     * In this stub every getter reads this constructor-supplied map, not data from a reader's EMV
     * kernel.
     */
    private final Map<Integer, byte[]> tags;

    public EmvTransInfo(Map<Integer, byte[]> tags) {
        this.tags = tags;
    }

    private byte[] b(int tag) {
        return tags.get(tag);
    }

    private String hex(int tag) {
        byte[] v = tags.get(tag);
        if (v == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : v) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    private String text(int tag) {
        byte[] v = tags.get(tag);
        return v == null ? null : new String(v);
    }

    public byte[] getAppCryptogram() { return b(0x9F26); }
    /**
     * A missing tag gives 0 here rather than null, and only the first byte is read, as unsigned.
     */
    public int getCryptogramInformationData() { return b(0x9F27) == null ? 0 : b(0x9F27)[0] & 0xff; }
    public byte[] getIssuerApplicationData() { return b(0x9F10); }
    public byte[] getUnpredictableNumber() { return b(0x9F37); }
    public byte[] getAppTransactionCounter() { return b(0x9F36); }
    public byte[] getTerminalVerificationResults() { return b(0x95); }
    public String getTransactionDate() { return hex(0x9A); }
    public Integer getTransactionType() { return b(0x9C) == null ? 0 : b(0x9C)[0] & 0xff; }
    public String getAmountAuthorisedNumeric() { return hex(0x9F02); }
    public String getAmountOtherNumeric() { return hex(0x9F03); }
    public String getTransactionCurrencyCode() { return hex(0x5F2A); }
    public byte[] getApplicationInterchangeProfile() { return b(0x82); }
    public String getTerminalCountryCode() { return hex(0x9F1A); }
    public byte[] getTerminal_capabilities() { return b(0x9F33); }
    public byte[] getCvmRslt() { return b(0x9F34); }
    public String getTerminalType() { return hex(0x9F35); }
    public String getInterface_device_serial_number() { return text(0x9F1E); }
    public byte[] getDedicatedFileName() { return b(0x84); }
    public byte[] getAppVersionNumberTerminal() { return b(0x9F09); }
    public byte[] getTransactionSequenceCounter() { return b(0x9F41); }
    public String getCardSequenceNumber() { return hex(0x5F34); }
    public byte[] getTrack_2_eqv_data() { return b(0x57); }
    public String getCardExpirationDate() { return hex(0x5F24); }
    public byte[] getAid_card() { return b(0x4F); }
    public byte[] getTransaction_status_information() { return b(0x9B); }
    public String getApplication_label() { return text(0x50); }
}
