/*
 * Shows a web page chosen by intent extras such as type, title, url, isNotification and
 * newNotification, with header buttons and a LOGINKEY cookie and header for the app's own pages.
 * onCreate stores the login key as a cookie for the notice URL, sets up the WebView, then takes
 * the first matching branch to set the header and load a URL. MyWebViewClient shows the page title
 * when asked, adds the LOGINKEY header again on links to the base or starting host, swaps in an
 * error page on failure, and sends downloads to another app. In the announcement list, the "next"
 * button moves position through mGongaoData, and readMCCenter marks each shown item as read on the
 * server and then in the local database.
 */
package com.rennemex.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.db.DBManager;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.utils.MyWebChromeClient;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIWebShow extends BasicActivity implements View.OnClickListener {
	private WebView webView;
    /**
     * Announcement list passed as a serializable extra; only the non-notification "公告详情" branch
     * fills it, so in every other mode it stays null and the next button does nothing.
     */
    private List<MsgCenterListVO> mGongaoData;
    /**
     * Index into mGongaoData of the announcement on screen; it starts from the "position" string
     * extra and each press of the next button adds one.
     */
    private int position;
    /**
     * Forced to true for the login_protocol type; onPageFinished reads it to decide whether the
     * page title replaces the header title.
     */
    private boolean isNeedNetTitle;//公告详情的标题是url中获取
    private TextView mTitle;
    /**
     * Also decides whether close and the back key open UINavi before finishing.
     */
    private boolean isNotification;//是否是通知栏点进入的
    /**
     * When true, the header back arrow finishes the activity at once instead of first stepping
     * back through web history.
     */
    private boolean bakcFinish;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_show);

        // The cookie is written before any load, so the first request to the notice URL already
        // carries LOGINKEY=<key>; sync pushes it to the cookie store.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(A.LEFU_CUSTOMERAPP+"notice/getbulletininfo", "LOGINKEY" + "=" + AppContext.getLtLoginKey());
        CookieSyncManager.getInstance().sync();
        // Reads the cookie back through getLoginKey; only whether it came back non-empty is passed
        // on, not the key.
        A.i("LOGINKEY set:"+!TextUtils.isEmpty(getLoginKey(A.LEFU_CUSTOMERAPP+"notice/getbulletininfo")));
		webView = (WebView) findViewById(R.id.ui_wv_001);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.main_head_close)).setTextColor(getResources().getColor(R.color._333333));
		ProgressBar progressbar = (ProgressBar) findViewById(R.id.wv_main_progressbar);
		WebSettings webSettings = webView.getSettings();
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webSettings.setDefaultTextEncodingName("UTF-8");
        Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		String title = intent.getStringExtra("title");
		String url = intent.getStringExtra("url");
		isNeedNetTitle = intent.getBooleanExtra("isNeedNetTitle", false);
        mTitle=(TextView) findViewById(R.id.main_head_title);
        isNotification =intent.getBooleanExtra("isNotification",false);
        boolean isNewClick =intent.getBooleanExtra("newNotification",false);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every page load go to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Two separate MyWebViewClient instances handle downloads and page events; they share only
		// the activity's fields.
		webView.setDownloadListener(new MyWebViewClient());
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient(UIWebShow.this,
                progressbar));
		bakcFinish = getIntent().getBooleanExtra("bakcFinish", false);
		// One header map, built with the current key, is shared by the branches that pass headers
		// to loadUrl.
		Map<String, String> header = new HashMap<String, String>();
		header.put("LOGINKEY", AppContext.getLtLoginKey());
		// Branches are tried in order, type first and then title, so a type match wins whatever
		// the title is.
		if ("login_protocol".equals(type)) {//登录协议
			findViewById(R.id.line).setVisibility(View.VISIBLE);
			webView.loadUrl(url);
			// This is set after loadUrl, but the page finishes later, so onPageFinished still sees
			// true.
			isNeedNetTitle = true;
		}else if("notice_detail".equals(type)){//消息列表中的公告详情
			((TextView)findViewById(R.id.main_head_title)).setText(R.string.mg_notice_detail_title);
			Tools.figureCount(this, "load_message_platform_notice_detail");
			// Example: notice_id "17" gives A.LEFU_CUSTOMERAPP +
			// "notice/getbulletininfo?customerNo=<customerNo>&bulletinId=17", the same path that
			// got the cookie.
			webView.loadUrl(A.LEFU_CUSTOMERAPP + "notice/getbulletininfo?customerNo="+AppContext.getCustomerNo()+"&bulletinId="+intent.getStringExtra("notice_id"), header);
		}else if("二维码收款".equals(title)){
			((TextView)findViewById(R.id.main_head_title)).setText(title);
			// The login key goes both in the query string and in the LOGINKEY header.
			webView.loadUrl(url + "?customerNo="+AppContext.getCustomerNo()+"&loginKey="
					+ AppContext.getLtLoginKey(), header);
		}else if (isNotification==false && "公告详情".equals(title)) {
            mTitle.setText(title);
            findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_next_msg));
            ((TextView)findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
            findViewById(R.id.main_head_right_text).setOnClickListener(this);
            // Unchecked cast; an empty or absent list skips the load, so the page stays blank.
            mGongaoData= (List<MsgCenterListVO>) intent.getSerializableExtra("mGongaoData");
            if (mGongaoData!=null&&mGongaoData.size()>0) {
                try{
                	// position arrives as a string; a non-numeric value or an index outside the
                	// list throws and is caught below, and then nothing is loaded.
                	position=Integer.valueOf(intent.getStringExtra("position"));
                    MsgCenterListVO item=mGongaoData.get(position);
                    // item.url must already have a query string, because the extra parameters are
                    // joined with "&".
                    webView.loadUrl(item.url+ "&userNo=" + AppContext.getCustomerNo()+"&app=LFT", header);
                    // The item is reported as read as soon as its page starts loading.
                    readMCCenter(item);
                }catch (Exception e){
                    A.e("gongao next fail"+ e);
                }
            }
		}else if (isNotification==true&&"公告详情".equals(title)&&isNewClick==false) {
            mTitle.setText("公告");
            findViewById(R.id.main_head_close).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));
            findViewById(R.id.main_head_back).setVisibility(View.GONE);
            findViewById(R.id.main_head_close).setOnClickListener(this);
            ((TextView)findViewById(R.id.main_head_close)).setTextColor(getResources().getColor(R.color._333333));
            findViewById(R.id.main_head_right_text).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
            webView.loadUrl(url+ "&userNo=" + AppContext.getCustomerNo()+"&app=LFT");
        } else if (isNotification==true&&"活动通知".equals(title)) {
            //活动通知，逻辑同公告详情，只是没有上翻的逻辑
            mTitle.setText("活动");
            findViewById(R.id.main_head_close).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));
            ((TextView)findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));
            ((TextView)findViewById(R.id.main_head_close)).setTextColor(getResources().getColor(R.color._333333));
            findViewById(R.id.main_head_back).setVisibility(View.GONE);
            findViewById(R.id.main_head_close).setOnClickListener(this);
            findViewById(R.id.main_head_right_text).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
            webView.loadUrl(url);
        } else if (isNotification==true&&"公告详情".equals(title)&&isNewClick==true) {//公告详情
            Tools.figureCount(this, "load_message_activity_reminder_detail");
            findViewById(R.id.main_head_close).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));
            findViewById(R.id.main_head_back).setVisibility(View.GONE);
            findViewById(R.id.main_head_close).setOnClickListener(this);
            ((TextView)findViewById(R.id.main_head_close)).setTextColor(getResources().getColor(R.color._333333));
            findViewById(R.id.main_head_right_text).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
            webView.loadUrl(url+"&app=LFT");
        }else if ("applyunfreezz".equals(type)) {
			((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.apply_unfreezz_title));
			A.i("title------------->"+title);
			webView.loadUrl(url);
            // The risk data string is url|1|1|today|today, with today's date written twice as
            // yyyy-MM-dd.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = format.format(new Date());
            AppContext.setRiskData(url+"|1|1|"+dateStr+"|"+dateStr);
		}else {
			((TextView)findViewById(R.id.main_head_title)).setText(title);
			A.i("title------------->"+title);
			// "customerNo=" is added directly with no separator, so here url is expected to end in
			// "?" or "&".
			webView.loadUrl(url + "customerNo="+AppContext.getCustomerNo(), header);
		} 
	
	}

    /**
     * Returns the 32 characters after "LOGINKEY" plus one more character (the "="), for example
     * "LOGINKEY=<32 chars>; x=y" gives those 32 characters. No cookie or no match gives "", and a
     * value shorter than 32 characters makes substring throw, which is caught, so "" comes back.
     * indexOf takes the first match, even inside a longer cookie name.
     */
    public String getLoginKey(String url) {
        String loginKey = "";
        try {
            String key = "LOGINKEY";
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            A.i("getLoginKey,cookie found:"+(cookie != null));
            if (cookie != null && cookie.indexOf(key) != -1) {
                int index = cookie.indexOf(key) + key.length()
                        + 1;
                loginKey = cookie.substring(index, index + 32);
            }
        } catch (Exception e) {
            A.e("get loginkey error,", e);
        }
        return loginKey;
    }

	/**
	 * Handles page events and downloads for this activity and reads the outer fields
	 * isNeedNetTitle, mTitle and webView.
	 */
	private class MyWebViewClient extends WebViewClient implements
			DownloadListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			A.i("onPageStarted----------url+" + url);
			A.i("view.getTitle()----------+" + view.getTitle());
			A.i("isNeedNetTitle----------+" + isNeedNetTitle);
			// The page title is used only when isNeedNetTitle is set, the title is not empty and
			// it does not contain "http", so a title that is a URL string never reaches the
			// header.
			if (view.getTitle() != null && isNeedNetTitle
					&& !TextUtils.isEmpty(view.getTitle()) 
					&& !view.getTitle().contains("http")) {
				mTitle.setText(view.getTitle());
			}

		}

		/**
		 * Every navigation is loaded again in this same WebView, and returning true stops the
		 * WebView loading it a second time; only hosts accepted by carriesLoginKey get the
		 * LOGINKEY header.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			A.i("shouldOverrideUrlLoading----------url+" + url);
			if (carriesLoginKey(url)) {
				Map<String, String> header = new HashMap<String, String>();
				header.put("LOGINKEY", AppContext.getLtLoginKey());
				view.loadUrl(url, header);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		private boolean carriesLoginKey(String target) {
			String host = target == null ? null : Uri.parse(target).getHost();
			if (host == null) {
				return false;
			}
			if (host.equalsIgnoreCase(Uri.parse(A.LEFU_CUSTOMERAPP).getHost())) {
				return true;
			}
			// The original extra is read on each call, not the URL that was actually loaded; only
			// its host matters, so parameters added later change nothing.
			String start = getIntent().getStringExtra("url");
			return start != null && host.equalsIgnoreCase(Uri.parse(start).getHost());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any reported load error replaces the whole page with the local error page through
			// the outer webView field.
			webView.loadUrl(AppConfig.INIT_ERROR_INDIDE_PAGE_PATH);
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are not saved here; the URL goes to whatever app handles ACTION_VIEW.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.main_head_back:
            	// bakcFinish is checked before web history, so when it is set, earlier pages are
            	// never revisited.
            	if(bakcFinish){
            		finish();
            	} else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.main_head_close:
                // A screen opened from a notification opens UINavi first, so closing lands on the
                // home screen instead of leaving the app.
                if(isNotification){
                    Intent gotoHome = new Intent(this, UINavi.class);
                    startActivity(gotoHome);
                    finish();
                }else {
                    finish();
                }
            	break;
            case R.id.main_head_right_text:
                try{
                    if (mGongaoData!=null&&mGongaoData.size()>0){
                        int size=mGongaoData.size();
                            // position is increased before the bound check. Example: size 3 and
                            // position 2 gives 3, which shows the last-message toast; further
                            // presses keep increasing it and keep showing the toast.
                            position++;
                        if (Integer.valueOf(position)<size) {
                            A.i("gonggao current position"+position);
                            MsgCenterListVO item=mGongaoData.get(position);
                            A.i("gonggao current position url"+item.url);
                            // Unlike the first load in onCreate, this load sends no LOGINKEY
                            // header.
                            webView.loadUrl(item.url + "&userNo=" + AppContext.getCustomerNo()+"&app=LFT");
                            readMCCenter(item);
                        } else
                            Tools.showToast(this, getString(R.string.msg_center_last_msg));
                    }

                }catch (Exception e){
                    A.e("gonggao next step exception"+e) ;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Both volume keys are consumed here, so the volume does not change while this screen is
        // shown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            return true;
        }
        // The back key ignores web history and always leaves the activity, unlike the header back
        // arrow.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if(isNotification){
                Intent gotoHome = new Intent(UIWebShow.this, UINavi.class);
                startActivity(gotoHome);
                finish();
            }else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * Without network it only shows a toast; with an empty customer number it returns. A server
     * reply with code "0000" marks the item read in the local database when item.userRead is "0",
     * and any other code changes nothing.
     */
    private void readMCCenter(final MsgCenterListVO item) {
        if(!Tools.isNetAvail(UIWebShow.this)){
           Tools.toastNoNetWork(UIWebShow.this);
        }else {
            if(TextUtils.isEmpty(AppContext.getCustomerNo())){
                return;
            }
            A.i("CustomerNo" +AppContext.getCustomerNo());
            if(TextUtils.isEmpty(""+item.id)){
                return;
            }
            A.i("msgId"+item.id);
            try{
                MessageModel.getInstance().readMCCenter(""+item.id, new SimpleObserver<MsgCenterGroupUnreadBean>() {
                    @Override
                    public void onParse(MsgCenterGroupUnreadBean baseResponse) {
                        if (baseResponse != null) {
                            if (!TextUtils.isEmpty(baseResponse.code)) {
                                if (TextUtils.equals(baseResponse.code, "0000")) {
                                    A.i("msg center read xiaoxi success");
                                    // Both sides are compared as strings, so this works whether
                                    // userRead holds a number or text; items already read are not
                                    // written again.
                                    if(TextUtils.equals("0",""+item.userRead)){
                                        DBManager dbManager=new DBManager(UIWebShow.this);
                                        try {
                                            // Sets the read flag to 1 for the row with this id; a
                                            // failure here is caught so the callback still
                                            // completes.
                                            dbManager.updateUserRead2GongGao(1,item.id);
                                        }catch (Exception e){
                                            A.e("user read gonggao exception"+e);
                                        }
                                    }

                                } else {
                                    if (!TextUtils.isEmpty(baseResponse.msg)) {
                                        A.e("msg center read xiaoxi fail" + baseResponse.msg);
                                        //没有特殊提示  也没有做操作成功处理

                                    } else {
                                        A.e("msg center read xiaoxi fail");
                                    }
                                }
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (!TextUtils.isEmpty(throwable.toString())) {
                            A.e("msg center read xiaoxi fail:", throwable);
                        }

                    }
                });
            }catch (Exception e){
                A.e("msg center read xiaoxi exception"+e);
            }
        }
    }
}
