// Stand-in for the Umeng share SDK's Weibo callback activity: Weibo never calls back here (no
// share goes out), so the screen closes at once if started.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
