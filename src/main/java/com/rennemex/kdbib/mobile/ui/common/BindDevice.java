/*
 * Binds a device to the current customer account using a serial number that arrives by local
 * broadcast. onCreate registers CheckDeviceNoti for "check_ok_action". When the broadcast arrives,
 * the receiver stores the "g-s" extra in receiveSN and posts READ_SN_SUCCESS to handler, which
 * saves and shows the serial and reveals the bind button. For the N38 type, a tap with a device
 * present and the network up sends the serial and customer number through CustomerAppModel.
 * baseResponseBeanObserver handles the reply, and on success the screen opens UIBindList after
 * three seconds.
 */
package com.rennemex.kdbib.mobile.ui.common;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIBindList;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.DeviceBindBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

public class BindDevice extends BasicActivity implements View.OnClickListener {

    /**
     * Message codes for handler's switch. Each message first closes any open progress dialog.
     */
    private final static int BIND_SUCCESS = 0;
    private final static int READ_SN_SUCCESS = 1;   //读取到sn
    private final static int BIND_FAILED = -1;
    /**
     * The value only tags the message. The wait itself comes from the 3000 ms passed to
     * sendMessageDelayed.
     */
    private final static int BACK_DELAY_1000 = 100;

    /**
     * Serial from the last broadcast. CheckDeviceNoti writes it before posting READ_SN_SUCCESS,
     * and bind reads it on a button tap. It stays null until a broadcast arrives, so an early tap
     * ends in bind's empty-input notice.
     */
    private String receiveSN;
    private TextView bindText;
    private TextView bindText2;
    private Button bindBtn;
    private CheckDeviceNoti checkDeviceNoti;

    public final static int BT_SEARCH_REQUEST_CODE = 90483;
    public final static int BT_CHOOSE_REQUEST_CODE = 90755;

    /**
     * Built by the no-argument constructor while the activity is created, so it uses the main
     * looper and every case may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            switch (msg.what) {
                case READ_SN_SUCCESS:
                    // Persists the serial first, then shows it and makes the bind button visible
                    // again, even if setupViews hid it because a device was already bound.
                    AppContext.setSn(BindDevice.this, receiveSN);
                    Tools.showNotify(BindDevice.this, getString(R.string.bind_device_tips_0));
                    bindText.setText(receiveSN);
                    bindBtn.setVisibility(View.VISIBLE);
                    break;
                case BIND_SUCCESS:
                    bindText.setText(R.string.bind_device_tips_2);
                    bindText2.setVisibility(View.VISIBLE);
                    AppContext.setDeviceIsBind(BindDevice.this, true);
                    // Stores the type as its string form and then initialises the device with the
                    // same type, matching the success branch in onParse.
                    AppContext.setUserDevizeType(BindDevice.this, AppContext.getCurrDevizeType().toString());
                    AppContext.initDevice(BindDevice.this, AppContext.getCurrDevizeType());
                    Message backMsg = new Message();
                    backMsg.what = BACK_DELAY_1000;
                    // After 3000 ms, BACK_DELAY_1000 opens UIBindList and closes this screen.
                    handler.sendMessageDelayed(backMsg, 3000);
                    break;
                case BIND_FAILED:
                    bindText2.setVisibility(View.INVISIBLE);
                    // msg.obj must be a String reason. With a device already bound the reason goes
                    // into a notice; otherwise it is formatted into the inline feedback text.
                    if (AppContext.isDeviceIsBind()) {
                        Tools.showNotify(BindDevice.this,
                                getString(R.string.bind_only_one_device, (String) msg.obj));
                    } else {
                        bindText.setText(getString(R.string.bind_device_tips_1, (String) msg.obj));
                    }
                    break;
                case BACK_DELAY_1000:
                    // finish after starting the list, so back from UIBindList does not return
                    // here.
                    startActivity(new Intent(BindDevice.this, UIBindList.class));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_device_layout);
        // Views are found before the receiver is registered, so a READ_SN_SUCCESS posted at any
        // point finds bindText and bindBtn set.
        setupViews();
        prepareForBind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // prepareForBind enables these flags once for every type, and onPause clears them only for
        // N38, so resume turns them back on for N38 alone.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(true, this);
            AppContext.isBinding = true;
        }
        // Runs on every resume with request code 1. A grant does nothing; a denial only shows a
        // notice.
        checkPermission();
    }

    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MPermissionUtils.requestPermissionsResult(this, 1, new String[]{Manifest
                    .permission.RECORD_AUDIO}
                    , new MPermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {

                        }

                        @Override
                        public void onPermissionDenied() {
                            Tools.showNotify(BindDevice.this, "麦克风未授权");
                        }
                    });

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Passes the result to MPermissionUtils, so the listener given in checkPermission gets
        // called.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void prepareForBind() {
        AppContext.isEnableCheckDialog(true, this);
        AppContext.isBinding = true;
        IntentFilter filter = new IntentFilter();
        // The only action filtered; onReceive compares the action again before using the extra.
        filter.addAction("check_ok_action");
        checkDeviceNoti = new CheckDeviceNoti();
        // On API 33 and above the receiver must declare export status; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from being delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(checkDeviceNoti, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(checkDeviceNoti, filter);
        }

    }

    @Override
    protected void onPause() {
        // Closes the progress dialog so it does not outlive the visible screen. A reply that
        // arrives later closes it again.
        Tools.closeDialog();
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(false, this);
            AppContext.isBinding = false;
        }
        super.onPause();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.bind_device_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        bindBtn = (Button) findViewById(R.id.bind_sure);
        bindBtn.setOnClickListener(this);
        bindText = (TextView) findViewById(R.id.bind_feedback_tip);
        bindText2 = (TextView) findViewById(R.id.bind_feedback_tip02);

        // Already bound: the bind button starts hidden and the text says so. A new serial from the
        // broadcast shows the button again.
        if (AppContext.isDeviceIsBind()) {
            bindText.setText(R.string.bind_device_already);
            bindBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and go no further.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back sets whichPage to MERCHANT before finishing, the same as the header back
            // button.
            AppContext.whichPage = NaviPage.MERCHANT;
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                AppContext.whichPage = NaviPage.MERCHANT;
                finish();
                break;
            case R.id.bind_sure:
                // Only N38 acts on the tap; other types do nothing. posExist must also be true, or
                // the user is told to connect the device.
                if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                    if (AppContext.posExist) {
                        checkNetAndBind();
                    } else {
                        Tools.showNotify(this, getString(R.string.connect_device_tips));
                    }
                }
                break;
        }

    }


    private void checkNetAndBind() {
        // The dialog opened here is closed by bind's empty-input branch, onParse, or handler.
        if (Tools.isNetAvail(this)) {
            Tools.showDialog(this);
            bind(receiveSN, AppContext.getCustomerNo());
        } else {
            Tools.toastNoNetWork(this);
        }
    }

    public void bind(final String snStr, final String merchantUserId) {
        // A null or empty serial or customer number closes the dialog and stops before any request
        // is sent.
        if (TextUtils.isEmpty(snStr) || TextUtils.isEmpty(merchantUserId)) {
            Tools.closeDialog();
            Tools.showNotify(getApplicationContext(), "获取数据失败");
            return;
        }
        // 根据此sn号绑定设备
        CustomerAppModel.getInstance().bindDevice(snStr, merchantUserId, baseResponseBeanObserver);
    }


    /**
     * Receives the bind reply. onError covers failed calls; onParse covers replies that arrive,
     * whether they report success or not.
     */
    private SimpleObserver<DeviceBindBean> baseResponseBeanObserver = new SimpleObserver<DeviceBindBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // Already bound: shows the one-device notice without a reason. Otherwise the
            // server-error text is formatted into the same failure message used for rejected
            // binds.
            if (AppContext.isDeviceIsBind()) {
                Tools.showNotify(BindDevice.this, getString(R.string.bind_only_one_device));
            } else {
                String text = getString(R.string.error_final_server);
                bindText.setText(getString(R.string.bind_device_tips_1, text));
            }

        }

        @Override
        public void onParse(DeviceBindBean s) {
            Tools.closeDialog();
            // A reply counts as a business result only when both errCode and errMsg are empty. It
            // then needs success to be exactly "true"; for example "TRUE" or an empty value takes
            // the failure branch.
            if (TextUtils.isEmpty(s.errCode) && TextUtils.isEmpty(s.errMsg)) {
                if (!TextUtils.isEmpty(s.success) && s.success.equals("true")) {
                    bindText.setText(R.string.bind_device_tips_2);
                    bindText2.setVisibility(View.VISIBLE);
                    AppContext.setDeviceIsBind(BindDevice.this, true);
                    AppContext.setUserDevizeType(BindDevice.this, AppContext.getCurrDevizeType().toString());
                    AppContext.initDevice(BindDevice.this, AppContext.getCurrDevizeType());
                    // Same steps as handler's BIND_SUCCESS case, ending with the delayed move to
                    // UIBindList.
                    Message backMsg = new Message();
                    backMsg.what = BACK_DELAY_1000;
                    handler.sendMessageDelayed(backMsg, 3000);
                } else {
                    bindText2.setVisibility(View.INVISIBLE);
                    // A missing reason becomes an empty string, so the format argument is never
                    // null.
                    String s1 = "";
                    if (!TextUtils.isEmpty(s.reason)) {
                        s1 = s.reason;
                    }
                    if (AppContext.isDeviceIsBind()) {
                        Tools.showNotify(BindDevice.this, getString(R.string.bind_only_one_device, s1));
                    } else {
                        bindText.setText(getString(R.string.bind_device_tips_1, s1));
                    }
                }
            } else {
                // Fallback text covers a reply that has an errCode but no errMsg.
                String errText = "系统异常!";
                if (!TextUtils.isEmpty(s.errMsg)) {
                    errText = s.errMsg;
                }
                Toast.makeText(BindDevice.this, errText, Toast.LENGTH_LONG)
                        .show();

            }
        }
    };


    @Override
    protected void onDestroy() {
        // Unregisters only for N38. Any exception from unregisterReceiver is logged through A.e
        // instead of stopping onDestroy.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            try {
                if (checkDeviceNoti != null) {
                    unregisterReceiver(checkDeviceNoti);
                }
            } catch (Exception e) {
                A.e("unregisterReceiver ", e);
            }
        }
        super.onDestroy();
    }

    /**
     * Inner class, so it can write receiveSN and post to handler. The serial is stored before the
     * message is sent, so the handler reads the new value; it is null if the extra is missing.
     */
    public class CheckDeviceNoti extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String actionStr = arg1.getAction();
            String snStr = arg1.getStringExtra("g-s");
            A.i("接受广播sn" + snStr);
            if (actionStr.equals("check_ok_action")) {
                Message msg = new Message();
                msg.what = READ_SN_SUCCESS;
                receiveSN = snStr;
                handler.sendMessage(msg);
            }
        }
    }
}
