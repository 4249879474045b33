/*
 * Lists cities as code and name pairs that can be shown as DialogListViewEntity items.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity;

import java.util.ArrayList;

public class City extends BaseResponseBean {
    //城市信息
    public ArrayList<DataBean> data = new ArrayList<>();

    @Override
    public String toString() {
        return "City{" +
                "data=" + data +
                '}';
    }

    /**
     * Non-static inner class mapping its fields onto the list entity: getId returns code and
     * getText returns name.
     */
    public class DataBean extends DialogListViewEntity {
        public String code;
        public String name;

        /**
         * Ignores the argument, so the id changes only through code.
         */
        @Override
        public void setId(String id) {

        }

        @Override
        public String getText() {
            return name;
        }

        @Override
        public String getId() {
            return code;
        }

        /**
         * Ignores the argument; the shown text always comes from name.
         */
        @Override
        public void setText(String text) {

        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "code='" + code + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }


}
