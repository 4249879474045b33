/*
 * Carries only the result message returned for an image upload.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut;

/**
 * 上传图片
 *
 */
public class UploadPicResult {
    public String resultMsg;

}
