/*
 * Passes calls from page script to the app through static weak references. Sharing goes to the
 * UIAdService held in mUIAdService, and photo and close requests go to the WebActy held in
 * mWebActy. The calls that use a referent first check that it is still alive, so a screen that has
 * been collected is skipped instead of called. The fields must be assigned before any call
 * arrives.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.repair;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.rennemex.merchantedition.kdbib.mobile.ui.UIAdService;

import java.lang.ref.WeakReference;

public class JavaScriptObject {
    /**
     * JS调用安卓
     */
    public static WeakReference<WebActy> mWebActy ;
    public static WeakReference<UIAdService> mUIAdService ;

    @JavascriptInterface
    public static void  ShardeData(WebView view,String appid,String titile,String content,String imageUrl) {
        if(mUIAdService.get()!=null) {
            mUIAdService.get().shard(appid,titile,content,imageUrl);
        }
    }

    @JavascriptInterface
    public static void takePhotos(WebView view,String text) {
        if(mWebActy.get()!=null) {
            mWebActy.get().takePhoto(text);
        }
    }

    @JavascriptInterface
    public static void fun1FromAndroid(WebView view,String text) {
        // The check matches the end of the text, so any text ending in close finishes the screen,
        // and any text ending in firstPage sets the static WebActy.coleTag to 1.
        if(text.endsWith("close")) {
            if(mWebActy.get()!=null) {
                mWebActy.get().finish();
            }
        } else if(text.endsWith("firstPage")) {
            WebActy.coleTag = 1;
        }
    }
}
