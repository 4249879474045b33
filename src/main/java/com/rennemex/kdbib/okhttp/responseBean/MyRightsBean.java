/*
 * Holds eleven string fields for a user's rights record, each read and written only through its
 * own getter and setter, with a toString that prints every field as name='value'. There is no
 * validation and there are no defaults, so each field stays null until its setter is called. The
 * inner MyRights pairs a label with content, but the outer bean holds no field of that type.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class MyRightsBean implements Serializable {
    private String edition;
    private String checkStatus;
    private String saleMobile;
    private String saleName;
    /**
     * The three amount fields are strings, so any sum or comparison needs parsing by the caller,
     * and a null or non-numeric value passes through unchanged.
     */
    private String baseAmount;
    private String seniorAmount;
    private String extraAmount;
    private String userName;
    private String noticeMsg;
    private String refuseMsg;
    private String authenticStatus;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getSaleMobile() {
        return saleMobile;
    }

    public void setSaleMobile(String saleMobile) {
        this.saleMobile = saleMobile;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getBaseAmount() {
        return baseAmount;
    }

    public void setBaseAmount(String baseAmount) {
        this.baseAmount = baseAmount;
    }

    public String getSeniorAmount() {
        return seniorAmount;
    }

    public void setSeniorAmount(String seniorAmount) {
        this.seniorAmount = seniorAmount;
    }

    public String getExtraAmount() {
        return extraAmount;
    }

    public void setExtraAmount(String extraAmount) {
        this.extraAmount = extraAmount;
    }

    public String getNoticeMsg() {
        return noticeMsg;
    }

    public void setNoticeMsg(String noticeMsg) {
        this.noticeMsg = noticeMsg;
    }

    public String getRefuseMsg() {
        return refuseMsg;
    }

    public void setRefuseMsg(String refuseMsg) {
        this.refuseMsg = refuseMsg;
    }

    public String getAuthenticStatus() {
        return authenticStatus;
    }

    public void setAuthenticStatus(String authenticStatus) {
        this.authenticStatus = authenticStatus;
    }

    @Override
    public String toString() {
        // String concatenation turns a null field into the text null inside the quotes, e.g.
        // edition='null', so an unset field looks the same as one holding the word null.
        return "MyRightsBean{" +
                "edition='" + edition + '\'' +
                ", checkStatus='" + checkStatus + '\'' +
                ", saleMobile='" + saleMobile + '\'' +
                ", saleName='" + saleName + '\'' +
                ", baseAmount='" + baseAmount + '\'' +
                ", seniorAmount='" + seniorAmount + '\'' +
                ", extraAmount='" + extraAmount + '\'' +
                ", userName='" + userName + '\'' +
                ", noticeMsg='" + noticeMsg + '\'' +
                ", refuseMsg='" + refuseMsg + '\'' +
                ", authenticStatus='" + authenticStatus + '\'' +
                '}';
    }

    /**
     * Inner, non-static class, so creating a MyRights needs an enclosing MyRightsBean instance,
     * e.g. bean.new MyRights(label, content).
     */
    public class MyRights implements Serializable {
        private String label;
        private String content;

        /**
         * Leaves label and content null; the two-argument constructor sets both at once.
         */
        public MyRights() {
        }

        public MyRights(String label, String content) {
            this.label = label;
            this.content = content;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            // Uses the binary-name form MyRightsBean$MyRights as its prefix, so log lines show
            // which outer class it belongs to.
            return "MyRightsBean$MyRights{" +
                    "label='" + label + '\'' +
                    ", content='" + content + '\'' +
                    '}';
        }
    }

}
