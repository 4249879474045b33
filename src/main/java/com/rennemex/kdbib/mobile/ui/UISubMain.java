/*
 * Hosts the home web page and acts on its requests: the handler's switch maps each message code to
 * a screen, often behind the bind check. Two codes go through the network first. Quick collection
 * asks on a plain thread and posts CHECK_KJSK or A.HANDLE_ERR back to the same handler, and
 * withdrawal answers through cashObserver. The login key goes in both a cookie and the page URL.
 * The page reloads on resume while AppContext.isReLoadFirstPage is set.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.ui.common.NfcConsumeScreen;
import com.rennemex.kdbib.mobile.ui.information.UIAddSettlementCard;
import com.rennemex.kdbib.mobile.ui.uicreditcard.UICreditCardMain;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.kdbib.mobile.utils.SubMainWebChromeClient;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.wxapi.WXPayEntryActivity;
import com.rennemex.kdbib.okhttp.responseBean.CheckCustomerBean;
import com.rennemex.kdbib.okhttp.responseBean.SubMainBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * 首页, the first tab of UINavi: the home page is a web page (AppConfig.INIT_PAGE_PATH) that tells
 * the app what the user tapped through alert() messages; SubMainWebChromeClient turns each into a
 * handler message carrying its SubMainBean, and this screen opens the screen of each.
 */
public class UISubMain extends BasicActivity {

	/**
	 * The code for checkKjfk's reply, kept apart from the codes the page sends; if it equalled one
	 * of them, the switch would take that branch instead.
	 */
	private static final int CHECK_KJSK = 0x1080;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_main);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.home_title);
		webView = (WebView) findViewById(R.id.wv_sub_main);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new SubMainWebChromeClient(this, handler));
		// Set before the first load, so the page's requests to A.LEFU_CUSTOMERAPP carry the login
		// key from the start.
		CookieManager.getInstance().setCookie(A.LEFU_CUSTOMERAPP, "LOGINKEY=" + AppContext.getLtLoginKey());
		loadHomePage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The home is reached: the next start skips the introduction.
		AppContext.setFirstStart(this, false);
		// The flag is not reset here, so while it stays true, every resume reloads the page.
		if (AppContext.isReLoadFirstPage) {
			loadHomePage();
		}
	}

	private void loadHomePage() {
		webView.loadUrl(AppConfig.INIT_PAGE_PATH + "?customer=" + AppContext.getCustomerNo() + "&loginKey="
				+ AppContext.getLtLoginKey());
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// bean is null when msg.obj is not a SubMainBean, so cases 1025, 1027, 1040 and 1041
			// need the page to send one with the message.
			SubMainBean bean = msg.obj instanceof SubMainBean ? (SubMainBean) msg.obj : null;
			switch (msg.what) {
			case 837:// 登录超时
				LocalBroadcastManager.getInstance(getBaseContext())
						.sendBroadcast(new Intent(A.string.TIMEOUT_BROADCAST));
				break;
			case 1024:// 刷卡收款
				// Order matters: hasDevice runs only for a bound merchant, and when no reader is
				// chosen it opens the device list itself.
				if (Tools.checkIsBindCustomer(UISubMain.this) && hasDevice()) {
					AppContext.initDevice(UISubMain.this, AppContext.getCurrDevizeType());
					startActivity(new Intent(UISubMain.this, ConsumeScreen.class));
				}
				break;
			case 1025:// 二维码收款
				if (Tools.checkIsBindCustomer(UISubMain.this)) {
					startActivity(new Intent(UISubMain.this, UIQrCodePay.class).putExtra("url", bean.getUrl()));
				}
				break;
			case 1026:// NFC
				if (Tools.checkIsBindCustomer(UISubMain.this)) {
					startActivity(new Intent(UISubMain.this, NfcConsumeScreen.class));
				}
				break;
			case 1027:// 新闻
				startActivity(new Intent(UISubMain.this, UIHomeDetailsActvity.class).putExtra("id", bean.getId()));
				break;
			case 1028:// 交易管理
				startActivity(new Intent(UISubMain.this, UITradeManageActivity.class));
				break;
			case 1029:// 快捷收款
				if (Tools.checkIsBindCustomer(UISubMain.this)) {
					checkKjfk();
				}
				break;
			case CHECK_KJSK:// 快捷收款开通状态: open, noOpen (the opening agreement first), unSupport
				// msg.obj here is the "result" text parsed in checkKjfk; any other value, null
				// included, shows the unsupported toast.
				if ("open".equals(msg.obj)) {
					startActivity(new Intent(UISubMain.this, UIkjfkMain.class));
				} else if ("noOpen".equals(msg.obj)) {
					startActivity(new Intent(UISubMain.this, UIKjfkXY.class));
				} else {
					Tools.showToast(UISubMain.this, getString(R.string.kjsk_unsurport));
				}
				break;
			// Both WSError failures and other exceptions from checkKjfk arrive here as WSError;
			// when showCommonErr returns false, the error's own message is shown instead.
			case A.HANDLE_ERR:
				if (!Tools.showCommonErr(UISubMain.this, (WSError) msg.obj)) {
					Tools.showToast(UISubMain.this, ((WSError) msg.obj).getMessage());
				}
				break;
			case 1030:// 信用卡还款
				startActivity(new Intent(UISubMain.this, UICreditCardMain.class));
				break;
			case 1031:// 卡卡转账
			case 1032:// 余额查询
				// UIApplication holds both, with the reader checks before each.
				startActivity(new Intent(UISubMain.this, UIApplication.class));
				break;
			case 1033:// 添加结算卡
				startActivity(new Intent(UISubMain.this, UIAddSettlementCard.class));
				break;
			case 1040:// 广告位
			case 1041:
				startActivity(new Intent(UISubMain.this, UIWebShow.class).putExtra("url", bean.getUrl())
						.putExtra("type", "login_protocol"));
				break;
			case 1043:// 领取机具
				startActivity(new Intent(UISubMain.this, WXPayEntryActivity.class));
				break;
			case 1045:// 提现
				if (Tools.checkIsBindCustomer(UISubMain.this)) {
					Tools.showDialog(UISubMain.this);
					CustomerAppModel.getInstance().checkCashableAmount(cashObserver);
				}
				break;
			case 1046:// 人脸识别
				startActivity(new Intent(UISubMain.this, UIIdentityAuth.class));
				break;
			default:// 921 页面加载完成, 1042 关闭公告, 1044
				break;
			}
		}
	};

	/**
	 * Asks the host whether quick collection is open for the merchant (fastPay/isOpenFastPay).
	 */
	private void checkKjfk() {
		Tools.showDialog(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					// A synchronous post that returns the reply text, which is why it runs on its
					// own thread and reaches the UI only through handler.
					String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), A.LEFU_CUSTOMERAPP + "fastPay/isOpenFastPay");
					UIHelper.sendMsgToHandler(handler, CHECK_KJSK, LefuTMsgParser.paraseObjectKey(rev, "result"));
				} catch (WSError err) {
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.SERVER_ERR, e.toString()));
				} finally {
					// The finally block closes the dialog after success and after every failure
					// alike.
					Tools.closeDialog();
				}
			}
		}.start();
	}

	/**
	 * A reader must be chosen before the card screen opens; otherwise the device list opens.
	 */
	private boolean hasDevice() {
		// DevizeType.NULL means no reader has been chosen; returning false keeps case 1024 from
		// opening the card screen.
		if (AppContext.getCurrDevizeType() == DevizeType.NULL) {
			startActivity(new Intent(this, UIDeviceList.class));
			return false;
		}
		return true;
	}

	/**
	 * 自助提现: "true" opens the withdrawal with the amount that can be withdrawn, anything else the
	 * page that tells why it can't.
	 */
	private SimpleObserver<CheckCustomerBean> cashObserver = new SimpleObserver<CheckCustomerBean>() {
		@Override
		public void onParse(CheckCustomerBean bean) {
			if ("true".equals(bean.success)) {
				// The amount is both stored in AppContext and passed on as the "cashAvailable"
				// extra.
				AppContext.setCashAbleAmount(UISubMain.this, bean.cashAvailable);
				startActivity(new Intent(UISubMain.this, UICash.class).putExtra("cashAvailable", bean.cashAvailable));
			} else {
				// The reason falls back to errMsg when empty, and UICashException is opened
				// without extras, so the reason reaches it through AppContext.
				AppContext.setCanotCashReason(UISubMain.this, TextUtils.isEmpty(bean.reason) ? bean.errMsg : bean.reason);
				startActivity(new Intent(UISubMain.this, UICashException.class));
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Clearing the queue drops messages that arrive after close, such as a late checkKjfk
		// reply, so no screen is opened from a destroyed page.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
