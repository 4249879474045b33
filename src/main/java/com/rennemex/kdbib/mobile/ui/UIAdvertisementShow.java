/*
 * Shows an activity description read from a local HTML asset. The back button and the acknowledge
 * button both select tab index 2 of the main navigation, click its application entry and close
 * this screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * 活动说明
 * 
 *
 */
public class UIAdvertisementShow extends BasicActivity implements
		View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement_lxb);
		initViews();
		loadData();
	}

	
	private void initViews() {
		// 标题
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) this.findViewById(R.id.main_head_title))
				.setText(R.string.hqb_hdjs);

		// 我知道了按钮
		this.findViewById(R.id.adber_btn).setOnClickListener(this);
		// 放置H5页面
		webView = (WebView) this.findViewById(R.id.adber_webview);
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		String html = "";
		try {
			InputStream inputStreams = this.getAssets().open(
					"lxb_activity.html");
			html = Tools.readData(inputStreams, "UTF-8");
		} catch (IOException e) {
			// 读取失败时显示空内容
		}
		// With the asset folder as the base URL, relative links in the HTML resolve to other asset
		// files; if reading failed, html is still empty and a blank page loads.
		webView.loadDataWithBaseURL("file:///android_asset/", html,
				"text/html", "utf-8", null); // 显示本地h5内容
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adber_btn:
			// UINavi's static mTabHost and applicationLL must already exist when either button is
			// pressed.
			UINavi.mTabHost.setCurrentTab(2);
			UINavi.applicationLL.performClick();
			finish();
			break;
		case R.id.main_head_back:
			UINavi.mTabHost.setCurrentTab(2);
			UINavi.applicationLL.performClick();
			finish();
			break;
		}
	}

}
