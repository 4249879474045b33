/*
 * Holds the detail of one credit activity as a response bean whose whole payload sits in the
 * single object field. Its toString delegates to the nested record, so one log line shows every
 * activity field.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class CreditActivityDetailBean extends BaseResponseBean {

    private static final long serialVersionUID = 1L;
    public CreditDetailData object;

    public CreditActivityDetailBean() {
    }


    /**
     * Non-static inner class, so each instance carries a hidden reference to an enclosing
     * CreditActivityDetailBean and cannot be built without one.
     */
    public class CreditDetailData {
        public String activityAlert;
        public String activityContent;
        public String activityObject;
        public String alertStatus;
        public String bigImgUrl;
        public String endTime;
        public String startTime;
        public String title;
        public String prizeContent;

        public CreditDetailData() {
        }

        @Override
        public String toString() {
            // Missing values print as the word null inside quotes, e.g. a null title gives
            // title='null'.
            return "CreditDetailData{" +
                    "activityAlert='" + activityAlert + '\'' +
                    ", activityContent='" + activityContent + '\'' +
                    ", activityObject='" + activityObject + '\'' +
                    ", alertStatus='" + alertStatus + '\'' +
                    ", bigImgUrl='" + bigImgUrl + '\'' +
                    ", endTime='" + endTime + '\'' +
                    ", startTime='" + startTime + '\'' +
                    ", title='" + title + '\'' +
                    ", prizeContent='" + prizeContent + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Prints object through CreditDetailData.toString, or object=null when no payload has been
        // set.
        return "CreditActivityDetailBean{" +
                "object=" + object +
                '}';
    }
}
