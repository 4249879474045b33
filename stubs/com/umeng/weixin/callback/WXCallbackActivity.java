// Stand-in for the Umeng share SDK's WeChat callback activity: WeChat never calls back here (no
// share goes out), so the screen closes at once if started.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
