/*
 * Plain holder of a title, an image and a url string, with no behaviour.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

public class DsImagePath {
    public String title;
    public String image;
    public String url;
}
