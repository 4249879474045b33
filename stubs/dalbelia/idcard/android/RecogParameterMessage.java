// Stand-in for the ID-card OCR SDK's RecogParameterMessage: the recognition request's parameters.
package dalbelia.idcard.android;

public class RecogParameterMessage {
    public int nTypeLoadImageToMemory;
    public int nMainID;
    public int[] nSubID;
    public boolean GetSubID;
    public boolean GetVersionInfo;
    public String logo;
    public String userdata;
    public String sn;
    public String authfile;
    public boolean isCut;
    public int triggertype;
    public String devcode;
    public int nProcessType;
    public int nSetType;
    public String lpFileName;
    public boolean isSaveCut;
    public boolean isAutoClassify;
    public boolean isOnlyClassIDCard;
}
