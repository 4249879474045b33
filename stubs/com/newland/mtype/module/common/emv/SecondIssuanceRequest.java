// Stand-in for the card-reader SDK class com.newland.mtype.module.common.emv.SecondIssuanceRequest (the host's answer handed to the chip); only the members the reader code calls.
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {

    private String authorisationResponseCode;
    private byte[] issuerAuthenticationData;

    public String getAuthorisationResponseCode() {
        return authorisationResponseCode;
    }

    public void setAuthorisationResponseCode(String code) {
        this.authorisationResponseCode = code;
    }

    public byte[] getIssuerAuthenticationData() {
        return issuerAuthenticationData;
    }

    public void setIssuerAuthenticationData(byte[] data) {
        this.issuerAuthenticationData = data;
    }

    /**
     * Discarded here; the SDK request keeps it.
     */
    public void setIssuerScriptTemplate1(byte[] data) {
    }

    public void setIssuerScriptTemplate2(byte[] data) {
    }
}
