/*
 * Response bean whose data field nests one DataBean with the activity flag, user type, two paths,
 * an activity number and an effective time.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class InvitePermissionBean extends BaseResponseBean {

    /**
     * Null until assigned; toString then prints data=null instead of calling DataBean.toString.
     */
    public DataBean data;

    @Override
    public String toString() {
        return "InvitePermissionBean{" +
                "data=" + data +
                '}';
    }

    /**
     * Inner class, so it can only be created through an InvitePermissionBean instance; every field
     * is text, including isActivity.
     */
    public class DataBean {
        public String isActivity;
        public String userType;
        public String adsPath;
        public String activityPath;
        public String actNo;
        public String inEffTime;

        @Override
        public String toString() {
            return "DataBean{" +
                    "isActivity='" + isActivity + '\'' +
                    ", userType='" + userType + '\'' +
                    ", adsPath='" + adsPath + '\'' +
                    ", activityPath='" + activityPath + '\'' +
                    ", actNo='" + actNo + '\'' +
                    ", inEffTime='" + inEffTime + '\'' +
                    '}';
        }
    }
}
