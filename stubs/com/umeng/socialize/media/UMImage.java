// Stand-in for the Umeng share SDK's image: a picture to share (nothing is sent).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public UMImage(Context context, String url) {
    }
}
