/*
 * Holds a list of ImageBean entries, each carrying a string list plus token, url and cm.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import java.util.ArrayList;
import java.util.List;

public class Imagepath {

    /**
     * Starts as an empty list, so callers can add entries without a null check.
     */
    public List<ImageBean> listbean = new ArrayList<ImageBean>();

    public static class ImageBean {
        public List<String> pm = new ArrayList<String>();
        public String token;
        public String url;
        public String cm;
    }
}
