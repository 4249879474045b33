/*
 * Shown after registration; it offers two buttons and starts an app update check as soon as its
 * views are set up. checkUpdate sends the app's version name, the page version and a fresh random
 * UUID to MobileExtraserverModel, and the callback forwards success or failure to the handler. The
 * handler passes successful responses to handleUpdateResult. That method accepts the update only
 * when the response key equals the XOR string derived from the same UUID, then opens Update as
 * forced or optional according to the update type. Every key press is swallowed, so the buttons
 * are the way forward.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.Update;
import com.rennemex.kdbib.mobile.ui.information.UIImproveInformationMain;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.AppUpdate;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.UUID;

/**
 * 注册信息界面
 */
public class UIRegisterSuccess extends BaseActivity {

    /**
     * Random key of the latest update request, kept so handleUpdateResult can compare the
     * response's key against it.
     */
    private String mUuKey;
    private static final int CHECK_UPDATE_SUCC = 0x5001;
    private static final int CHECK_UPDATE_FAIL = 0x5002;

    @BindView(R.id.tv_header_left_btn)
    View mTvView;

    @Override
    @OnClick({R.id.btn_real_name, R.id.btn_cancel})
    public void onClick(View v) {

        // Both buttons start the next screen and then finish this one; the default branch also
        // sends any other bound view to UINavi.
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.btn_real_name://完善信息

                // Sets the entry-point marker before the information screen starts.
                AppContext.isFrom = "register";
                it.setClass(getBaseContext(), UIImproveInformationMain.class);
                break;
            case R.id.btn_cancel:
            default:

                it.setClass(getBaseContext(), UINavi.class);
                break;
        }
        startActivity(it);
        finish();
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_register_success;
    }

    @Override
    public void initViews() {
        setTitle(R.string.login_success_label1);
        mVLine.setVisibility(View.VISIBLE);
        mTvView.setVisibility(View.GONE);
        // The update check starts as soon as the views are set up, without any user action.
        checkUpdate();
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        String version = loadAppVersion();
        String pageVersion = AppContext.getPageVersion();
        // A new key is made on each call, and a response is only compared against the most recent
        // one.
        mUuKey = UUID.randomUUID().toString();
        MobileExtraserverModel.getInstance().checkUpdate(version, pageVersion, mUuKey, new SimpleObserver<AppUpdate>() {
            @Override
            public void onParse(AppUpdate response) {
                if (response == null) return;
                A.e("检测更新response======" + response.toString());
                //判断请求发送是否成功，不成功则提示错误信息
                if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                    if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
                        UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_SUCC, response);
                    } else {
                        UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
                    }
                } else {
                    String errStr = "系统异常!";
                    if (!TextUtils.isEmpty(response.errMsg)) {
                        errStr = response.errMsg;
                    }
                    Toast.makeText(UIRegisterSuccess.this, errStr, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                A.e("检测更新异常=======" + e.getMessage());
                UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
            }
        });
    }

    /**
     * Receives update results through UIHelper.sendMsgToHandler; CHECK_UPDATE_SUCC carries the
     * AppUpdate in msg.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_UPDATE_SUCC:
                    A.e("更新检测成功 ！！");
                    AppUpdate appUpdate = (AppUpdate) msg.obj;
                    A.e("appUpdate======" + appUpdate);

                    handleUpdateResult(appUpdate);
                    break;
                case CHECK_UPDATE_FAIL:
                    // On failure the stored update time is reset to 0, the same value written
                    // before a forced update.
                    AppContext.setAppUpdateTime(UIRegisterSuccess.this, 0);
                    Tools.showNotify(UIRegisterSuccess.this, "检查更新出错");
                    break;

            }
        }
    };

    /**
     * 处理检查更新结果
     */
    private void handleUpdateResult(AppUpdate appUpdate) {
        Tools.closeDialog();
        if (appUpdate != null) {
            if (!TextUtils.isEmpty(mUuKey)) {
                // The expected key is recomputed from mUuKey with ISO8583Utile. A missing or
                // different key in the response is reported as an update check exception, and no
                // update screen opens.
                byte[] buf = ISO8583Utile.hexStringToByte(mUuKey);
                String xorString = ISO8583Utile.getXorString(buf);
                if (!TextUtils.isEmpty(appUpdate.key)) {
                    if (TextUtils.equals(xorString, appUpdate.key)) {
                        // Type "F" forces the update and "O" offers it; a response with a matching
                        // key but any other type does nothing.
                        if ("F".equals(appUpdate.appUpdateType)) {
                            // 强制更新
                            AppContext.setAppUpdateTime(this, 0);
                            // Both branches pass the AppUpdate as "result" and differ only in the
                            // "isForce" extra.
                            Intent intent = new Intent();
                            intent.putExtra("result", appUpdate);
                            intent.putExtra("isForce", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(UIRegisterSuccess.this, Update.class);
                            startActivity(intent);
                        } else if ("O".equals(appUpdate.appUpdateType)) {
                            // 手动更新
                            Intent intent = new Intent();
                            intent.putExtra("result", appUpdate);
                            intent.putExtra("isForce", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(UIRegisterSuccess.this, Update.class);
                            startActivity(intent);
                        }
                    } else {
                        Tools.showNotify(this, getResources().getString(R.string.ui_updatecheck_exception));
                    }

                } else {
                    Tools.showNotify(this, getResources().getString(R.string.ui_updatecheck_exception));
                }
            } else {
                Tools.showNotify(this, getResources().getString(R.string.ui_updatecheck_exception));
            }
        } else {
            Tools.showNotify(this, getResources().getString(R.string.ui_updatecheck_exception));
        }
    }

    /**
     * 上传检测版本接口所需参数
     */
    private String loadAppVersion() {
        // Falls back to the literal "NULL" if the package lookup throws, so the update request
        // still carries a version value.
        String version = "NULL";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info;

            info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
            A.e("version--------->" + version);
        } catch (Exception e) {
            A.e("AppServiceUpdate-5", e);
        }
        return version;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming every key, back included, leaves the two buttons as the only way off this
        // screen.
        return true;//不响应系统的按键事件
    }
}
