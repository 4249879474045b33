/*
 * Shows the app version on an about screen and asks the server for an update when the check row is
 * tapped. checkUpdate posts the OS type, resource name, app version and page version. A server
 * error in the response is shown as a toast. A successful result goes to processUpdateResult, and
 * any other failure is posted as a code to the handler. The handler runs on the main thread,
 * closes the progress dialog and shows a message for the code it receives. processUpdateResult
 * opens the update screen for a forced or optional update, or reports that no update is available.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.AppUpdate;

import okhttp3.Call;

public class UIAboutUs extends Activity implements View.OnClickListener {

	/**
	 * Message codes the update callbacks post to the handler: TIME_OUT for a timeout exception,
	 * and GET_INFO_FAILED for other errors or a result that does not report success.
	 */
	private static final int TIME_OUT = -200;
    private static final int GET_INFO_FAILED = 0x01;

    private RelativeLayout safe_center_changepwd,safe_about_check;
	private TextView safe_about_tittl2,main_head_title;
	private ImageView main_head_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_uiaboutus);
		initView();
	}

	private void initView() {
		safe_about_check = (RelativeLayout) findViewById(R.id.safe_about_check);
		safe_center_changepwd = (RelativeLayout) findViewById(R.id.safe_center_changepwd);
		safe_about_tittl2 = (TextView) findViewById(R.id.safe_about_tittl2);
		
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		
		main_head_back.setVisibility(View.VISIBLE);
		main_head_title.setText("我的");
		
		// The header shows the version name kept in AppContext, prefixed with "V ".
		safe_about_tittl2.setText("V "+ AppContext.versionName);
		
		safe_about_check.setOnClickListener(this);
		safe_center_changepwd.setOnClickListener(this);
		main_head_back.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.safe_about_check:
			// 检查版本更新
			checkUpdate();
			break;
		}
	}
	
	
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; every case first closes the progress dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {

                case GET_INFO_FAILED:
                    MeTools.showToast(UIAboutUs.this, getString(R.string.error_final_server));
                    break;
                case TIME_OUT:
                    MeTools.showToast(UIAboutUs.this, getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case MeA.HANDLE_ERR:
                    WSError we = (WSError) msg.obj;
                    // Code 790 shows the mapped message text, logs out, opens the login screen and
                    // exits through AppManager. Code 784 uses the shared error routine. Any other
                    // code tries the common display and falls back to a toast.
                    if (we.getErrCode() == 790) {
                        MeTools.showToast(UIAboutUs.this, AppContext.mEMsgCodeMap.getByCode(we.getMessage(), CodeType.LT));
                        AppContext.logout(UIAboutUs.this);
                        startActivity(new Intent(UIAboutUs.this, UILogin.class));
                        AppManager.getInstance().exit();
                    } else if (we.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIAboutUs.this, we);
                    } else if (!MeTools.showCommonErr(UIAboutUs.this, we)) {
                        MeTools.showToast(UIAboutUs.this, we.getMessage());
                    }
                    break;

            }
        }
    };
	
	/**
	 * 检查版本
	 */
    public void checkUpdate() {
        /** 检查各页面 更新*/
        String updateUrl = MeA.LEFU_MES + "res/update";
        /** 检查应用版本更新*/
        String appV = loadAppVersion();
        /** 检查页面大版本更新*/
        String pageV = AppContext.getPageVersion();
        MeA.e("url--" + updateUrl + "--osType--ANDROID--resName--KAIDIANBAO--appVer--" + appV + "--pageVer--" + pageV);
        // loadAppVersion returns "NULL" when the package lookup throws, so the request is stopped
        // here only by a null version name or an empty page version.
        if (TextUtils.isEmpty(loadAppVersion()) || TextUtils.isEmpty((AppContext.getPageVersion()))) {
            MeTools.showToast(this, "获取数据失败");
        } else {
            // The POST carries fixed osType and resName values plus the two versions read above.
            OkHttpUtils
                    .post()
                    .url(updateUrl)
                    .addParams("osType", "ANDROID")
                    .addParams("resName", "KAIDIANBAO")
                    .addParams("appVer", appV)
                    .addParams("pageVer", pageV)
                    .build()
                    .execute(new GenericsCallback<AppUpdate>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                        	// A TimeOutException becomes TIME_OUT and any other failure becomes
                        	// GET_INFO_FAILED; the exception is also printed.
                        	if(e instanceof TimeOutException)
                        		handler.sendEmptyMessage(TIME_OUT);
                        	else
                        		handler.sendEmptyMessage(GET_INFO_FAILED);
                            System.out.println(e.toString());
                        }
                        @Override
                        public void onResponse(AppUpdate response, int id) {
                            MeA.e("检测更新————————————response-----" + response.toString());
                            // Any non-empty errCode or errMsg counts as a server error. errMsg is
                            // shown when present, otherwise the default text, and no code is
                            // posted to the handler.
                            if (!TextUtils.isEmpty(response.errCode) || !TextUtils.isEmpty(response.errMsg)) {
                                String message = "系统异常!";
                                if (!TextUtils.isEmpty(response.errMsg)) {
                                    message = response.errMsg;
                                }
                                Toast.makeText(UIAboutUs.this, message, Toast.LENGTH_LONG).show();
                            } else {
                                // Success requires the text true after trimming, so " true "
                                // passes, while "TRUE" or an empty value posts GET_INFO_FAILED.
                                if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
                                    processUpdateResult(response);
                                } else {
                                    MeA.e("StateInfo,failed:");
                                    handler.sendEmptyMessage(GET_INFO_FAILED);
                                }
                            }
                        }
                    });
        }
    }
	
	private String loadAppVersion() {
        // Fallback returned when the package lookup throws.
        String result = "NULL";
        try {
            result = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            MeA.e("AppServiceUpdate-5", e);
        }
        return result;
    }

    /**
     * 处理更新结果
     *
     * @param appUpdate
     */
    private void processUpdateResult(AppUpdate appUpdate) {
    	
    	// Closed here because a successful result does not go through the handler.
    	MeTools.closeDialog();
    	
        // "F" resets the stored update time to 0 and opens the update screen as forced. "O" opens
        // it as optional, and "N" shows a no-update toast; any other value does nothing. Both
        // intents carry the download URL and MD5 and use FLAG_ACTIVITY_NEW_TASK.
        if ("F".equals(appUpdate.appUpdateType)) {
            AppContext.setAppUpdateTime(this, 0L);
            Intent it = new Intent();
            it.putExtra("URL", appUpdate.appUpdateURL);
            it.putExtra("isForce", true);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("appMD5",appUpdate.appMD5);
            it.setClass(this, UIAppUpdate.class);
            startActivity(it);
        } else if ("O".equals(appUpdate.appUpdateType)) {
            Intent it = new Intent();
            it.putExtra("URL", appUpdate.appUpdateURL);
            it.putExtra("isForce", false);
            it.putExtra("appMD5",appUpdate.appMD5);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setClass(this, UIAppUpdate.class);
            startActivity(it);
        }else if("N".equals(appUpdate.appUpdateType)){
        	MeTools.showToast(this, getString(R.string.app_update_no_update));
        }
    }

}
