/*
 * Pairs an authorization code with online data, both strings, for an EMV transaction; the
 * no-argument constructor leaves both null until the setters run.
 */
package com.dornenex.pos;

/**
 * EMV交易，联机数据
 */
public class PBOCOnlineData {

    /**
     * 授权码
     */
    private String authRespCode;
    /**
     * 联机数据
     */
    private String onlineData;

    public PBOCOnlineData() {
    }

    public PBOCOnlineData(String authRespCode, String onlineData) {
        this.authRespCode = authRespCode;
        this.onlineData = onlineData;
    }

    public String getAuthRespCode() {
        return authRespCode;
    }

    public String getOnlineData() {
        return onlineData;
    }

    public void setAuthRespCode(String authRespCode) {
        this.authRespCode = authRespCode;
    }

    public void setOnlineData(String onlineData) {
        this.onlineData = onlineData;
    }

}
