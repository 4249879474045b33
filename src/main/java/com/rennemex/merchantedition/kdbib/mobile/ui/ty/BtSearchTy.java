/*
 * Finds and connects a TY Bluetooth card reader through AppContext.lfMposApi, then reads its SN
 * and decides where to go next. On create it either reopens the device already saved for TY
 * Bluetooth, or shows a list that a search fills with devices whose names start with "TY". Each
 * SDK call runs on its own thread, and results come back as message codes to the handler, which
 * updates the views on the main thread. The fields isSearching and isLinking are written from both
 * sides and gate the button, the list clicks and the back key. The flow is search, pick, open, and
 * then, depending on requestCode, either return at once or fetch the SN and finish, reinitialize,
 * or hand the SN back to the caller.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;

/**
 * 天喻蓝牙搜索连接
 */
public class BtSearchTy extends Activity implements OnClickListener,
		OnItemClickListener {
    // 在request中的requestCode，仅返回连接成功或失败，并不进行下一步操作，比如结算操作
    public static final int JUST_RECONN_DEV = 200;
    /**
     * Message codes that worker threads post to the handler: positive values mark progress or
     * success, negative ones failure. FIND_DEVICE_FINISH shares the value 200 with
     * JUST_RECONN_DEV, but one is only matched against msg.what and the other only against
     * requestCode.
     */
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;
    private static final int NEXT_STEP_FAILED = -400;
    private static final int NEXT_STEP_SUCCESS = 400;
    /**
     * Result code set when the SN is handed back to the caller, and on back when requestCode is
     * 904830.
     */
    public static final int RESULT_CODE = 904833;
    private ListView lvBluetooth;
    private ProgressBar progressBar;
    private Button startSearch;
    /**
     * Decides whether the start button begins a search or stops one. It is set before the search
     * thread starts and cleared by stopDev and by the finish or failure messages.
     */
    private boolean isSearching = false;
    /**
     * Set inside the open thread and cleared on every failure and finish path. While it is true,
     * list clicks are ignored and the back key also closes the device.
     */
    private boolean isLinking = false;
    private ImageView waitingForLink;
    private TextView toLinkBt;
    private BtAdapter bluetoothAdapter;
    /**
     * Either the device saved for TY Bluetooth or the one picked from the list. It is later saved
     * by AppContext.setMeDeviceInfo once the open succeeds.
     */
    private MeDevizeInfo chooseDevice;
    /**
     * Written by the search callback just before it posts FIND_ONE_DEVICE. The handler adds
     * whatever this field holds when that message is handled.
     */
    private MeDevizeInfo newDevice;
    /**
     * Read from the intent extra "REQUEST_CODE", or 0 when absent. It chooses the branch in
     * onDevOpen and getSn and the result given on back.
     */
    private int requestCode;

    /**
     * Runs on the main thread, so every view change that follows an SDK callback goes through
     * here.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FIND_ONE_DEVICE:

                // Only the search path reaches this. The adapter is created only when no device
                // was saved.
                bluetoothAdapter.addDevize(newDevice);
                break;
            case FIND_DEVICE_FAILED:
                MeTools.closeDialog();
                isSearching = false;
                startSearch.setText(R.string.search_bt_again);
                progressBar.setVisibility(View.GONE);
                // A failure message without an obj shows an empty text instead of failing the
                // cast.
                String _message1 = "";
                if (msg.obj != null) {
                    _message1 = (String) msg.obj;
                }
                showFailed(_message1);

                break;
            // A normal end of search only resets the button to "search again" and hides the
            // progress bar, keeping the listed devices.
            case FIND_DEVICE_FINISH:
                MeTools.closeDialog();
                isSearching = false;
                startSearch.setText(R.string.search_bt_again);
                progressBar.setVisibility(View.GONE);

                break;
            case OPEN_DEVICE_SUCCESS:
                // The device is open, so onDevOpen picks the next step from requestCode.
                onDevOpen();
                break;
            case OPEN_DEVICE_FAILED:
                MeTools.closeDialog();
                String _message2 = "";
                if (msg.obj != null) {
                    _message2 = (String) msg.obj;
                }
                showFailed(_message2);
                break;
            // After the SN check passes, TY is stored as the current device type before the screen
            // closes.
            case NEXT_STEP_SUCCESS:
                MeTools.closeDialog();
                MeTools.showToast(BtSearchTy.this,
                        getString(R.string.search_conn_succ));
                // 持有成功设备的类型
                AppContext.setMeCurrDevizeType(BtSearchTy.this,
                        MeDevizeType.TY);
                finish();
                break;
            case NEXT_STEP_FAILED:
                MeTools.closeDialog();
                String _message3 = "";
                if (msg.obj != null) {
                    _message3 = (String) msg.obj;
                }
                showFailed(_message3);

                break;

            default:
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.me_search_bt_conn);
        MeA.i("currDevizeTYpe---天喻蓝牙连接 -----"
                + AppContext.getMeCurrDevizeType());
        TextView title = (TextView) findViewById(R.id.title_serach_bt);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
        // 从intent中获得requestCode
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

        // 判断是否已有连接设备,有,则显示对应设备信息和动画,否显示搜索按钮和listview及进度条
        chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.TY,
                MeDevizeMode.BLUETOOTH);
        // With a saved device the connection starts right away and the search UI is hidden. No
        // adapter or click listeners are set up on this path.
        if (null != chooseDevice) {
            title.setText(R.string.search_conn_ing);
            toLinkBt.setVisibility(View.VISIBLE);
            toLinkBt.setText(chooseDevice.name);
            waitingForLink.setVisibility(View.VISIBLE);
            lvBluetooth.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startSearch.setVisibility(View.GONE);
            startOpenDev(chooseDevice);

        } else {
            title.setText(R.string.search_and_conn);
            waitingForLink.setVisibility(View.GONE);
            lvBluetooth.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            startSearch.setVisibility(View.VISIBLE);
            bluetoothAdapter = new BtAdapter(this);
            lvBluetooth.setAdapter(bluetoothAdapter);
            lvBluetooth.setOnItemClickListener(this);
            startSearch.setOnClickListener(this);
        }

    }

    // 显示失败信息
    private void showFailed(final String _message) {
        // Replaces the whole screen with the message in orange and hides the list, progress bar,
        // button and animation, so no retry is offered here.
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(getResources().getColor(R.color.orange));
        toLinkBt.setText(_message);
        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The background of waitingForLink must be an AnimationDrawable, or this cast throws. The
        // animation runs only while the window has focus.
        AnimationDrawable animationDrawable = (AnimationDrawable) waitingForLink
                .getBackground();
        if (hasFocus) {
            animationDrawable.start();
        } else {
            animationDrawable.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.choose_blue_start) {
            // The same button starts a search, or stops the one running, based on isSearching.
            if (!isSearching) {
                searchDevice();
            } else {
                stopDev();
            }
        }
    }

    // 开始搜索设备,天喻调用SDK方法
    private void searchDevice() {
        // The button, progress bar and flag change before the thread starts, so a second tap
        // during the search goes to stopDev.
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread() {
            @Override
            public void run() {

                try {
                    AppContext.lfMposApi.TYMposStartSearchDev(
                            new DeviceSearchListener() {

                                @Override
                                public void discoverOneDevice(
                                        DeviceInfo deviceInfo) {
                                    // Entries with no DeviceInfo or no name are skipped before the
                                    // name is logged or tested.
                                    if (deviceInfo == null
                                            || deviceInfo.getName() == null) {
                                        return;
                                    }
                                    MeA.i(deviceInfo.getName());
                                    // Only devices whose name begins with "TY" reach the list. For
                                    // example, "TY1234" is shown and "BT1234" is dropped.
                                    if (deviceInfo.getName().startsWith("TY")) {
                                        newDevice = new MeDevizeInfo(
                                                MeDevizeType.TY,
                                                MeDevizeMode.BLUETOOTH);
                                        newDevice.id = deviceInfo
                                                .getIdentifier();
                                        newDevice.name = deviceInfo.getName();
                                        UIHelper.sendMsgToHandler(handler,
                                                FIND_ONE_DEVICE);
                                    }
                                }

                                @Override
                                public void discoverComplete() {
                                    UIHelper.sendMsgToHandler(handler,
                                            FIND_DEVICE_FINISH);
                                }
                            }, false, true, 6000L);
                } catch (Exception e) {
                    // A failure to start the search ends it through FIND_DEVICE_FAILED with the
                    // suffix E00, which resets the button and shows the failure text.
                    MeA.e("searchDevice,error:", e);
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
                            getString(R.string.error_call_dev, ":E00"));
                }
            }
        }.start();
    }

    // 停止搜索设备
    private void stopDev() {
        // Does nothing when no search is running, so onItemClick and the back key can call it
        // unconditionally.
        if (isSearching) {
            MeA.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.lfMposApi.TYMposStopSearchDev();
                    } catch (Exception e) {
                        MeA.e("stopDev ,err:", e);
                        // A failure to stop is reported as OPEN_DEVICE_FAILED with the suffix E01,
                        // which shows the failure screen.
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                                getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();

            // The flag and UI are reset at once, without waiting for the SDK call on the other
            // thread to return.
            isSearching = false;
            MeA.i("停止搜索888");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Clicks are ignored while a device is being opened, so only one open runs at a time.
        if (!isLinking) {
            chooseDevice = bluetoothAdapter.getDevizeInfo(position);
            MeA.i("index" + position + ",click device:"
                    + chooseDevice.name + ",mac:" + chooseDevice.id);
            MeTools.showDialog(this);
            // The search is stopped before opening the chosen device. The loading dialog stays up
            // until a result message closes it.
            stopDev();
            // 打开设备
            startOpenDev(chooseDevice);
        }
    }

    // 开始打开设备
    private void startOpenDev(MeDevizeInfo deviceInfo) {
        // Copies only the id and name of the chosen device into the SDK's DeviceInfo for the open
        // call.
        final DeviceInfo device = new DeviceInfo();
        device.setIdentifier(deviceInfo.id);
        device.setName(deviceInfo.name);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The flag is raised on the worker thread, so a click arriving before the
                    // thread runs is not yet blocked. An exception thrown by the call clears it
                    // and reports E02.
                    isLinking = true;
                    openDev(device);
                } catch (Exception e) {
                    isLinking = false;
                    MeA.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    // 打开蓝牙设备,天喻调用SDK方法
    private void openDev(DeviceInfo deviceInfo) {
        MeA.i("open device..." + deviceInfo.getName());
        // The outcome arrives through the listener. Success posts OPEN_DEVICE_SUCCESS, and an
        // error clears isLinking and posts OPEN_DEVICE_FAILED with the suffix E03.
        AppContext.lfMposApi.TYMposOpenDevice(deviceInfo,
                new OpenDeviceListener() {

                    @Override
                    public void openSucc() {
                        MeA.i("open device success");
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
                    }

                    @Override
                    public void onError(int arg0, String arg1) {
                        isLinking = false;
                        MeA.i("open device failed");
                        MeA.i("open device failed  arg0" + arg0);
                        MeA.i("open device failed  arg1" + arg1);
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                                getString(R.string.bt_conn_fail)+":E03");
                    }
                });
    }

    // 当设备打开后
    @SuppressLint("HandlerLeak")
    private void onDevOpen() {
        // Request codes JUST_RECONN_DEV (200) to 205 only need the connection. They save the
        // device, return RESULT_OK and finish. Every other code, including the default 0, goes on
        // to read the SN.
        switch (requestCode - JUST_RECONN_DEV) {
        // 仅需重新连接设备的请求,打开后直接返回
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            // Saves the chosen device and the TY type before returning RESULT_OK. No SN is read on
            // this path.
            AppContext.setMeDeviceInfo(false, chooseDevice, this);
            setResult(RESULT_OK);
            MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setMeCurrDevizeType(this,MeDevizeType.TY);
            finish();

            break;
        default:
            // 获取sn
            new Thread() {

                @Override
                public void run() {
                    // Any exception while requesting the SN clears isLinking and reports
                    // NEXT_STEP_FAILED with the suffix E04.
                    try {
                        getSn();
                    } catch (Exception e) {
                        isLinking = false;
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
                                getString(R.string.error_call_dev, ":E04"));
                    }
                }

            }.start();

            break;
        }
    }

    // 获取sn,天喻调用SDK方法
    private void getSn() {
        // The SN comes back through the listener. Both outcomes clear isLinking.
        AppContext.lfMposApi.TYMposGetUserData(1,
                new GetUserDataListener() {

                    @Override
                    public void onGetUserDataSucc(String arg0) {
                        MeA.i("get the sn succ:" + arg0);
                        // For these two request codes the SN and device are saved, and the SN is
                        // returned in the launching intent under "sn" with RESULT_CODE, skipping
                        // the initialization check.
                        if (requestCode == 904830 || requestCode == 90483) {
                            MeA.e("SN========="+arg0);
                            AppContext.setSn(BtSearchTy.this, arg0);
                            AppContext.setMeDeviceInfo(false, chooseDevice,
                                    BtSearchTy.this);
                            Intent intent = getIntent();
                            intent.putExtra("sn", arg0);
                            setResult(RESULT_CODE, intent);
                            MeA.i("InitializationLandi---->BtSearch..");
                            isLinking = false;
                            finish();
                            return;
                        }
                            // The result is 0 only when a stored SN exists, equals the one just
                            // read, and AppContext.isInitSuccess() is true. For example, stored
                            // "A1", read "A1" and initialized gives 0. Stored "A1" and read "B2"
                            // gives 1, as does a missing stored SN.
                            int result = (!"".equals(AppContext.getSn()) && AppContext
                                    .getSn().equals(arg0)) ? ((AppContext
                                    .isInitSuccess()) ? 0 : 1) : 1;

                            // The new SN and the device are saved on both branches, so the check
                            // above must run before this overwrite.
                            AppContext.setSn(BtSearchTy.this, arg0);
                            AppContext.setMeDeviceInfo(false, chooseDevice,
                                    BtSearchTy.this);
                            // A different or uninitialized reader goes to InitializationTy, while
                            // a known one finishes through NEXT_STEP_SUCCESS.
                            if (result != 0) {
                                // 更换设备
                                isLinking = false;
                                MeTools.closeDialog();
                                BtSearchTy.this.startActivity(new Intent(
                                        BtSearchTy.this,
                                        InitializationTy.class));
                                BtSearchTy.this.finish();
                            } else {
                                UIHelper.sendMsgToHandler(handler,
                                        NEXT_STEP_SUCCESS);
                                isLinking = false;
                            }
                    }

                    @Override
                    public void onError(int arg0, String arg1) {
                        MeA.i("get sn ,errCode:" + arg0
                                + ",:errDesc" + arg1);
                        // The SDK error code is appended after the E05# suffix in the failure
                        // text.
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
                                getString(R.string.error_call_dev, ":E05#") + arg0);
                        isLinking = false;
                    }
                }, 6000);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back stops any search, closes a device that is still being opened, and always finishes
        // this screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            stopDev();

            if (isLinking) {
                closeDev();
            }

            // Only request 904830 gets RESULT_CODE with no intent on back. Other callers receive
            // the default result.
            if (requestCode == 904830) {
                MeA.i("InitializationMF---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }

            this.finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 关闭连接
    private void closeDev() {
        // Closes the device on a worker thread. Success is only logged and errors are ignored.
        new Thread() {
            public void run() {
                AppContext.lfMposApi
                        .TYMposCloseDevice(new CloseDeviceListener() {

                            @Override
                            public void closeSucc() {
                                MeA.i("close the TY bluetooth --");
                            }

                            @Override
                            public void onError(int arg0, String arg1) {

                            }
                        });
            };
        }.start();
    }

    @Override
    protected void onPause() {

        // Closes the loading dialog so it does not outlive this screen when it loses the
        // foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // The handler is cleared when the activity is destroyed. Callbacks that finish later pass
        // this null field to UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }

}
