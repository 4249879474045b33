// Stand-in for the DormeNix live-body SDK's AuthResult: the server's answer to one face check.
package com.dormenix.livebodylibrary.model;

public class AuthResult {
    private final String resultCode;
    private final String ticket;
    private final String guid;

    public AuthResult(String resultCode, String ticket, String guid) {
        this.resultCode = resultCode;
        this.ticket = ticket;
        this.guid = guid;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getTicket() {
        return ticket;
    }

    public String getGuid() {
        return guid;
    }
}
