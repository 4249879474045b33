/*
 * Wraps a list of article summaries, each with id, title, summary, tag and thumbnail URL.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.ArrayList;

public class ArticleListBean extends BaseResponseBean {

    /**
     * Starts empty rather than null, so looping over it works when nothing fills it.
     */
    public ArrayList<DataBean> object = new ArrayList<>();

    /**
     * Non-static inner class, so each instance needs an enclosing ArticleListBean.
     */
    public class DataBean {

        public String id;
        public String title;
        public String summary;
        public String tag;
        public String thumbUrl;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", summary='" + summary + '\'' +
                    ", tag='" + tag + '\'' +
                    ", thumbUrl='" + thumbUrl + '\'' +
                    '}';
        }
    }
}
