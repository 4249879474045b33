/*
 * Carries one article's share data: title, summary, share URL and thumbnail URL.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class ArticleShareInfoBean extends BaseResponseBean {

    /**
     * Not initialized, so it stays null until assigned.
     */
    public DataBean object;

    public class DataBean {
        public String title;
        public String summary;
        public String shareUrl;
        public String thumbUrl;

        @Override
        public String toString() {
            return "DataBean{" +
                    "title='" + title + '\'' +
                    ", summary='" + summary + '\'' +
                    ", shareUrl='" + shareUrl + '\'' +
                    ", thumbUrl='" + thumbUrl + '\'' +
                    '}';
        }
    }
}
