package com.rennemex.kdbib.mobile.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 * 类描述：友盟分享统一在该类中callback
 */
public class WXEntryActivity extends WXCallbackActivity {
	
}
