// Stand-in for the OCR SDK's licence check ModeAuthFileResult (a read mode licence file). Licence
// checks stay in force and there is no key here: no mode licence was read, so no mode applies and
// every project check refuses.
package com.kernal.bankcard;

public class ModeAuthFileResult {
    /** The refusal code of the licence stand-ins. */
    public static final int REFUSED = -10400;

    public String devcode = "";
    public String[] prjmode_version = {""};
    public String[] prjmode_closingdate = {""};
    public String[] prjmode_app_name = {""};
    public String[] prjmode_company_name = {""};
    public String[] prjmode_packagename = {""};
    public String[] prjmode_startdate = {""};

    public boolean isCheckPRJMode(String token) {
        return false;
    }

    public boolean isTF(String token) {
        return false;
    }

    public boolean isSIM(String token) {
        return false;
    }

    public boolean isCheckDevType(String token) {
        return false;
    }

    public int isAllowDevTypeAndDevCode(String token, String devcode) {
        return REFUSED;
    }

    public int isCheckPRJOK(String token, String devcode, String packageName, String appName, String companyName) {
        return REFUSED;
    }

    public String getExpiratioTime() {
        return "";
    }
}
