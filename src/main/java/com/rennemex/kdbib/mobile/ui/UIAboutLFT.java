/*
 * Shows the about screen with the current version and an environment label, and runs an update
 * check on request. A tap on the check-update row calls checkUpdate, which stores a fresh random
 * key in uuKey and sends it to the server with the app and page versions. The observer turns the
 * reply into a message for handler, and handler passes a successful reply to processUpdateResult.
 * processUpdateResult accepts the reply only if its key matches the XOR string derived from uuKey.
 * It then opens the Update screen or reports that no update exists, depending on the update type.
 */
package com.rennemex.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.okhttp.responseBean.AppUpdate;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

public class UIAboutLFT extends BasicActivity implements OnClickListener {

	private TextView mTvAppName; // 版本名称显示
	private String event_id = "about_lefutong_page";
	private static final int GET_INFO_FAILED = 1;
	private static final int TIME_OUT = -200;
	private static final int CHECK_UPDATE_SUCC = 20481;
	private static final int CHECK_UPDATE_FAIL = 20482;
	/**
	 * Key sent with the latest update request; checkUpdate sets it and processUpdateResult reads
	 * it back, so each new check replaces the value the next reply is matched against.
	 */
	private String uuKey;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case CHECK_UPDATE_SUCC:
				AppConfig2.logInfo("更新检测成功 ！！");
				AppUpdate appUpdate = (AppUpdate) msg.obj;
				AppConfig2.logInfo("appUpdate----->" + appUpdate);
				// Only a reply whose success field was "true" arrives here, wrapped in msg.obj by
				// the observer in checkUpdate.
				processUpdateResult(appUpdate);
				break;
			case CHECK_UPDATE_FAIL:
				Tools.showNotify(UIAboutLFT.this,  getString(R.string.check_update_failed));
				break;
			case GET_INFO_FAILED:
				// 获取信息失败
				Tools.showNotify(UIAboutLFT.this,getString(R.string.error_final_server));
				break;
			case TIME_OUT:
				// 请求超时
				Tools.showNotify(
						UIAboutLFT.this,
						getString(R.string.error_operator_timeout,
								getString(R.string.error_net)));
				break;
			case A.HANDLE_ERR:
				// 发生错误
				WSError err = (WSError) msg.obj;
				// Error code 790 shows the mapped server message, logs out, opens the login screen
				// and exits through AppManager; 784 goes to the common error handler; for any
				// other code the raw message is shown only when showCommonErr returns false.
				if (err.getErrCode() == 790) {
					Tools.showNotify(UIAboutLFT.this,
							AppContext.msgCodeMap.getByCode(err.getMessage(),
									CodeType.LT));
					AppContext.logout(UIAboutLFT.this);
					startActivity(new Intent(UIAboutLFT.this, UILogin.class));
					AppManager.getInstance().exit();
				} else if (err.getErrCode() == 784) {
					UIHelper.commErrProcess(UIAboutLFT.this, err);
				} else if (!Tools.showCommonErr(UIAboutLFT.this, err)) {
					Tools.showNotify(UIAboutLFT.this,  err.getMessage());
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_ltf);
		initView();
	}

	/**
	 * 初始化view
	 * 
	 */
	private void initView() {
		// 标题
		TextView mTvHeaderLeftBtn = (TextView) findViewById(R.id.tv_header_left_btn);
		mTvAppName = (TextView) findViewById(R.id.tv_app_name);
		mTvHeaderLeftBtn.setVisibility(View.VISIBLE);
		mTvHeaderLeftBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText(getResources()
				.getString(R.string.ui_mine_aboutus));
		Tools.figureCount(this, "load_mine_about_lft");
		TextView tvCurrentVersion = (TextView) findViewById(R.id.tv_current_version);
		String version = AppContext.versionName;
		tvCurrentVersion.setText("V " + version);

		// 检查更新
		RelativeLayout rlCheckUpdate = (RelativeLayout) findViewById(R.id.rl_check_update);
		rlCheckUpdate.setOnClickListener(this);
		
		// Outside the "PRODUCT" environment the app name label is replaced by the environment
		// name; in that environment the layout text is kept.
		if(!AppConfig2.ENVIRONMENT.equals("PRODUCT")){
			this.mTvAppName.setText(AppConfig2.ENVIRONMENT);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		/******************** 标题 *************************/
		case R.id.tv_header_left_btn:

			Tools.dataCount(this, event_id,
					getResources().getString(R.string.ui_about_lefutong),
					getResources().getString(R.string.btn_back));

			finish();
			break;
		case R.id.rl_check_update:

			Tools.dataCount(this, event_id,
					getResources().getString(R.string.ui_about_lefutong),
					getResources().getString(R.string.ui_check_update));

			checkUpdate();
			break;
		default:
			break;
		}

	}

	public void checkUpdate() {
		// A new random key per request; the server's reply must carry a value derived from it,
		// which processUpdateResult checks.
		uuKey = UUID.randomUUID().toString();
		String appVersion = loadAppVersion();
		String pageVersion = AppContext.getPageVersion();

		MobileExtraserverModel.getInstance().checkUpdate(appVersion,
				pageVersion, uuKey, new SimpleObserver<AppUpdate>() {
					@Override
					public void onParse(AppUpdate response) {
						// A null reply is dropped without any message to the handler or the user.
						if (response == null) {
							return;
						}
						AppConfig2.logError("检测更新——————————response-----"
								+ response.toString());
						// Success needs both error fields empty and success equal to "true" after
						// trimming, so " true " passes, while "TRUE" or an empty value sends
						// CHECK_UPDATE_FAIL.
						if (TextUtils.isEmpty(response.errCode)
								&& TextUtils.isEmpty(response.errMsg)) {
							if (!TextUtils.isEmpty(response.success)
									&& response.success.trim()
											.equals("true")) {
								UIHelper.sendMsgToHandler(handler,
										CHECK_UPDATE_SUCC, response);
							} else {
								UIHelper.sendMsgToHandler(handler,
										CHECK_UPDATE_FAIL);
							}
						} else {
							// A reply that carries an error code or message is shown directly as a
							// long toast, falling back to a generic text when errMsg is empty; the
							// handler is not involved.
							String message = "系统异常!";
							if (!TextUtils.isEmpty(response.errMsg)) {
								message = response.errMsg;
							}
							Toast.makeText(UIAboutLFT.this, message,
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onError(Throwable e) {
						AppConfig2.logError("检测更新异常——————————TimeOutException"
								+ e);
						// Timeouts and all other errors both end in CHECK_UPDATE_FAIL, so the user
						// sees the same notice; the two branches differ only in what they log.
						if (e instanceof TimeOutException) {
							AppConfig2.logError("检测更新异常——————————TimeOutException"
									+ e);
							UIHelper.sendMsgToHandler(handler,
									CHECK_UPDATE_FAIL);
						} else {
							AppConfig2.logError("检测更新异常——————————other"
									+ e);
							UIHelper.sendMsgToHandler(handler,
									CHECK_UPDATE_FAIL);
						}
						System.out.println(e.toString());
					}

				});

	}

	/**
	 * 加载app版本信息
	 * @return
	 */
	private String loadAppVersion() {
		// Falls back to the literal string "NULL" when the package lookup throws, and checkUpdate
		// then sends that string as the app version.
		String version = "NULL";
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version = packageInfo.versionName;

		} catch (Exception e) {
			AppConfig2.logError("AppServiceUpdate-5", e);
		}
		return version;

	}
	
	/**
	 * 处理检测更新是否需要更新
	 * @param response
	 */
	private void processUpdateResult(AppUpdate response) {
		Tools.closeDialog();
		// The reply is rejected with the update-check exception notice when it is null or no key
		// was generated.
		if (null != response && !TextUtils.isEmpty(uuKey)) {
			String xorString = ISO8583Utile
					.getXorString(ISO8583Utile.hexStringToByte(uuKey));
			AppConfig2.logInfo("xorString------>" + xorString);
			// The reply key must be non-empty and equal to the XOR string computed from the bytes
			// of uuKey; otherwise the same notice is shown and no update screen opens.
			if (!TextUtils.isEmpty(response.key)
					&& TextUtils.equals(xorString, response.key)) {

				// "F" resets the stored update time to 0 and opens Update with isForce true, "O"
				// opens it with isForce false, "N" shows a no-update toast, and any other type
				// does nothing.
				if ("F".equals(response.appUpdateType)) {
					AppContext.setAppUpdateTime(this, 0L);
					Intent intent = new Intent();
					intent.putExtra("result", response);
					intent.putExtra("isForce", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(this, Update.class);
					startActivity(intent);
				} else if ("O".equals(response.appUpdateType)) {
					Intent intent = new Intent();
					intent.putExtra("result", response);
					intent.putExtra("isForce", false);

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(this, Update.class);
					startActivity(intent);
				} else if ("N".equals(response.appUpdateType)) {
					Tools.showToast(this,  getString(R.string.app_update_no_update));
				}

			} else {
				Tools.showNotify(this, getResources().getString(
						R.string.ui_updatecheck_exception));
			}
		} else {
			Tools.showNotify(this, getResources().getString(
					R.string.ui_updatecheck_exception));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start/end and session resume/pause are reported in matching pairs with onPause,
		// under the same local class name.
		MobclickAgent.onPageStart(getLocalClassName()); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}

}
