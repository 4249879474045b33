package com.rennemex.kdbib.mobile.client.bean.request;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.Imagepath;

/**
 * One banner image of the ad answer, the merchant edition's Imagepath.ImageBean under the name the
 * kdbib callers import.
 */
public class ImageBean extends Imagepath.ImageBean {
}
