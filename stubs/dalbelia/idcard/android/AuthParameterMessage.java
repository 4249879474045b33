// Stand-in for the ID-card OCR SDK's AuthParameterMessage: the licence request's parameters.
package dalbelia.idcard.android;

public class AuthParameterMessage {
    public String sn;
    public String datefile;
    public String devcode;
    public String authfile;
    public String versionfile;
    public String idtype;
    public String server;
}
