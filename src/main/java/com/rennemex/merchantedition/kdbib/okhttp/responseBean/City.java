/*
 * Response bean listing code and name pairs. Each entry extends DialogListViewEntity, exposing
 * name as its text and code as its id. toString prints success, then reason when non-empty, then
 * every pair.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.extra.DialogListViewEntity;

import java.util.ArrayList;

public class City extends BaseResponseBean {
    public ArrayList<DataBean> data = new ArrayList<>();

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buffer.append("reason : " + reason);
        }
        for (DataBean dataBean : data) {
            buffer.append(" code :  " + dataBean.code);
            buffer.append(" name  " + dataBean.name);
        }
        return buffer.toString();
    }

    /**
     * Non-static inner class, so each entry needs an enclosing City instance.
     */
    public class DataBean extends DialogListViewEntity {
        public String code;
        public String name;

        @Override
        public String getText() {
            return name;
        }

        /**
         * The setters do nothing, so text and id always come from name and code, and calls to
         * setText or setId are dropped.
         */
        @Override
        public void setText(String string) {

        }

        @Override
        public String getId() {
            return code;
        }

        @Override
        public void setId(String string) {

        }
    }
}
