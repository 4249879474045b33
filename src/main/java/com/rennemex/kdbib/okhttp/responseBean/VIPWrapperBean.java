/*
 * Holds a status code, a message string and a ContentData carrying isAct and mcc, matching the
 * JSON sample above; toString nests ContentData's text.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class VIPWrapperBean {


    /**
     * content : {"isAct":"0","mcc":"中国移动通信"}
     * status : 0
     * msgStr : 您有一元微葆活动优惠，马上了解一下
     */

    public ContentData content;
    public String status;
    public String msgStr;

    @Override
    public String toString() {
        return "VIPWrapperBean{" +
                "content=" + content +
                ", status='" + status + '\'' +
                ", msgStr='" + msgStr + '\'' +
                '}';
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing VIPWrapperBean; both fields
     * stay null when missing from the input.
     */
    public class ContentData {
        /**
         * isAct : 0
         * mcc : 中国移动通信
         */

        public String isAct;
        public String mcc;

        @Override
        public String toString() {
            return "ContentData{" +
                    "isAct='" + isAct + '\'' +
                    ", mcc='" + mcc + '\'' +
                    '}';
        }
    }
}
