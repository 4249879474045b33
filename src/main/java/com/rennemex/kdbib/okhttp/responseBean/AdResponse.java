package com.rennemex.kdbib.okhttp.responseBean;

import java.util.ArrayList;

/**
 * Answer of the splash ad request: code "1" when there is an ad.
 */
public class AdResponse {
    /**
     * A String: compare with "1" by equals, not ==.
     */
    private String code;
    /**
     * getAd and every list inside an Ad may be null, since nothing here fills them in.
     */
    private ArrayList<Ad> ad;

    public String getCode() {
        return code;
    }

    public ArrayList<Ad> getAd() {
        return ad;
    }

    /**
     * One ad: the image (src, of type mime), the page it opens (url), and the URLs to call when it
     * is shown (imp, one list per show event) and clicked (clk).
     */
    public static class Ad {
        private String mime;
        private String src;
        private String url;
        private ArrayList<String> clk;
        private ArrayList<ArrayList<String>> imp;

        public String getMime() {
            return mime;
        }

        public String getSrc() {
            return src;
        }

        public String getUrl() {
            return url;
        }

        public ArrayList<String> getClk() {
            return clk;
        }

        public ArrayList<ArrayList<String>> getImp() {
            return imp;
        }
    }
}
