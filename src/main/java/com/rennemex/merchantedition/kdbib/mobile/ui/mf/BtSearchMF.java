/*
 * Connects to an MF Bluetooth card reader, either by reopening the saved device at once or by
 * scanning and letting the user tap one. Scanning, opening and SN reading run on worker threads
 * through AppContext.mfapi, and their callbacks mostly post a code to the handler, which updates
 * the views on the main thread. Once a device opens, onDevOpen uses the request code to choose:
 * finish at once, return the SN to the caller, or read the SN and start InitializationMF when it
 * is not the SN already initialized. The isSearching and isLinking flags are shared by the UI and
 * worker threads and decide what the button, a row tap and the back key do.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.OpenDeviceListener;

/**
 * Implements both listeners itself, so the single search button and the list rows both call back
 * into this activity.
 */
public class BtSearchMF extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * True from searchDevice until the scan completes, fails or is stopped; onClick reads it to
     * choose between starting and stopping a scan.
     */
    private boolean isSearching = false;
    /**
     * Set on the open thread before openDev and cleared on each failure and final outcome;
     * onItemClick ignores taps while it is true, and the back key closes the device while it is
     * true.
     */
    private boolean isLinking = false;
    private ListView lvBluetooth;
    private TextView toLinkBt;
    private Button startSearch;
    private ProgressBar progressBar;
    /**
     * Created only when no saved device exists, so it stays null on the direct reconnect path,
     * where the list is hidden and no scan can be started.
     */
    private BtAdapter bluetoothAdapter;
    private ImageView waitingForLink;
    /**
     * Read from the "REQUEST_CODE" extra with 0 as the default; it decides what happens after the
     * device opens and which result is returned.
     */
    private int requestCode;
    /**
     * Holds the saved device or the tapped row; it is written back through
     * AppContext.setMeDeviceInfo only after the device has opened.
     */
    private MeDevizeInfo chooseDevice;

    public static final int JUST_RECONN_DEV = 200;

    /**
     * Result code used when the SN is handed back, and on back for request code 904830.
     */
    public static final int RESULT_CODE = 904833;


    /**
     * Message codes posted to the handler; failure codes are the negatives of the matching success
     * codes.
     */
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int OPEN_DEVICE_FAILED = -300;
    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int NEXT_STEP_SUCCESS = 400;
    private static final int NEXT_STEP_FAILED = -400;

    /**
     * Created on the main thread, so handleMessage runs there; worker threads only post to it
     * through UIHelper.sendMsgToHandler.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {


            switch (msg.what) {
                // The message carries the device that was found, in msg.obj.
                case FIND_ONE_DEVICE:
                    bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
                    break;
                // Resets the search state so the button would offer a new search, then showFailed
                // replaces the screen with the message; a null obj shows empty text.
                case FIND_DEVICE_FAILED:
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                // Normal end of a scan: the same reset as a failure, but the list stays visible so
                // the user can pick a found device.
                case FIND_DEVICE_FINISH:
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    break;
                // Only closes the dialog and shows the message, because the thread that posts this
                // code has already cleared isLinking.
                case OPEN_DEVICE_FAILED:
                    MeTools.closeDialog();
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                // Reached when the SN matches the one already initialized; records MF as the
                // current device type and finishes without setting a result.
                case NEXT_STEP_SUCCESS:
                    MeTools.closeDialog();
                    MeTools.showToast(BtSearchMF.this,
                            getString(R.string.search_conn_succ));
                    AppContext.setMeCurrDevizeType(BtSearchMF.this, MeDevizeType.MF);
                    finish();
                    break;
                case NEXT_STEP_FAILED:
                    MeTools.closeDialog();
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, or Android throws when the title feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_search_bt_conn);
        MeA.i("currDevizeTYpe---天喻蓝牙连接 -----" + AppContext.getMeCurrDevizeType());
        TextView title = (TextView) this.findViewById(R.id.title_serach_bt);

        toLinkBt = (TextView) this.findViewById(R.id.to_link_bt);

        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
        chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.MF, MeDevizeMode.BLUETOOTH);
        // With a saved device, the waiting view shows its name, and the list, progress bar and
        // button are hidden. No adapter or listeners are attached, and the device is opened
        // directly.
        if (chooseDevice != null) {
            title.setText(R.string.search_conn_ing);
            toLinkBt.setVisibility(View.VISIBLE);
            toLinkBt.setText(chooseDevice.name);
            waitingForLink.setVisibility(View.VISIBLE);
            lvBluetooth.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startSearch.setVisibility(View.GONE);
            /* 直接连接上次保存的设备 */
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

    /**
     * Shows the message in orange and hides every other view, including the search button, so the
     * user can only leave with back.
     */
    private void showFailed(String obj) {
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(getResources().getColor(R.color.orange));
        toLinkBt.setText(obj);
        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Expects the waiting image's background to be an AnimationDrawable; the animation runs
        // only while the window has focus.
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
        // The same button toggles: it starts a scan when idle and stops the running one otherwise.
        switch (v.getId()) {
            case R.id.choose_blue_start:
                if (!isSearching) {
                    searchDevice();
                } else {
                    stopDev();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Updates the views on the main thread first, then starts the scan on a new thread. Results
     * arrive through the listener, which may call back on another thread, so it only posts
     * messages.
     */
    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.mfapi.MfstartSearchDev(new DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo deviceInfo) {

                            // Skips null devices and devices without a name; only names starting
                            // with "MF" become list rows, and other names are just logged.
                            if(deviceInfo != null && deviceInfo.getName() != null){
                                MeA.i(deviceInfo.getName());
                                // 只添加名称以MF开头的设备
                                if (deviceInfo.getName().startsWith("MF")
                                        ) {
                                    // The library identifier is stored as id, and startOpenDev
                                    // later copies it back into a DeviceInfo.
                                    MeDevizeInfo newDevice = new MeDevizeInfo(MeDevizeType.MF, MeDevizeMode.BLUETOOTH);
                                    newDevice.id = deviceInfo.getIdentifier();
                                    newDevice.name = deviceInfo.getName();
                                    UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, newDevice);
                                }
                            }
                        }
                        @Override
                        public void discoverComplete() {
                            // Posted when the library reports the scan complete, so the button
                            // switches back to searching again.
                            UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                        }
                    },false,true,6000L);
                } catch (Exception e) {
                    MeA.e("searchDevice,error:", e);
                    // Only an exception thrown while starting the scan lands here; it reports
                    // failure with ":E00" added to the message.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));

                }
            }
        }.start();

    }

    /**
     * Does nothing unless a scan is running. The views and the flag are reset at once, without
     * waiting for the stop call; a thrown stop error is reported as OPEN_DEVICE_FAILED, so it
     * shows the failure screen.
     */
    private void stopDev() {
        if (isSearching) {
            MeA.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);

            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.mfapi.MfstopSearchDev();
                    } catch (Exception e) {
                        MeA.e(
                                "stopDev ,err:", e);
                        UIHelper.sendMsgToHandler(handler,
                                OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();
            isSearching = false;
            MeA.i("停止搜索888");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (!isLinking) {
            chooseDevice = bluetoothAdapter.getDevizeInfo(position);
            MeA.i("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
            MeTools.showDialog(BtSearchMF.this);
            stopDev();
            startOpenDev(chooseDevice);
        }
    }

    /**
     * Rebuilds a library DeviceInfo from the saved id and name, so a device restored from storage
     * can be opened the same way as a freshly scanned one.
     */
    private void startOpenDev(MeDevizeInfo chooseDevice) {

        final DeviceInfo device = new DeviceInfo();
        device.setIdentifier(chooseDevice.id);
        device.setName(chooseDevice.name);
        new Thread() {
            @Override
            public void run() {
                try {
                    // A synchronous exception from openDev clears the flag and reports ":E02";
                    // errors reported later by the library come through onError with ":E03".
                    isLinking = true;
                    openDev(device);
                } catch (Exception e) {
                    isLinking = false;
                    MeA.e(
                            "openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler,
                            OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    /**
     * Returns once the open request is made; the outcome arrives in the listener, and success
     * posts OPEN_DEVICE_SUCCESS so that onDevOpen runs on the main thread.
     */
    private void openDev(DeviceInfo deviceInfo) {
        MeA.i("open device..." + deviceInfo.getName());
        AppContext.mfapi.MfopenDevice(deviceInfo,new OpenDeviceListener() {
            @Override
            public void openSucc() {

                MeA.i("open device success");

                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
            }

            @Override
            public void onError(int i, String s) {
                isLinking = false;
                MeA.i("open device failed");
                MeA.i("open device failed  arg0" + i);
                MeA.i("open device failed  arg1" + s);
                UIHelper.sendMsgToHandler(handler,
                        OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
            }
        });
    }

    private void onDevOpen() {
        // Codes 200 to 205 mean reconnect only. The device is saved, RESULT_OK is returned, and
        // no SN is read. JUST_RECONN_DEV equals the first of these codes.
        switch (requestCode) {
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:

                /* 仅仅是重新连接 */
                AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchMF.this);
                this.setResult(Activity.RESULT_OK);
                MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
                isLinking = false;
                AppContext.setMeCurrDevizeType(BtSearchMF.this, MeDevizeType.MF);
                finish();
                break;
            // Any other code reads the SN on a new thread; an exception thrown by that call clears
            // isLinking and reports ":E04".
            default:
                /* 这里不再一一列举，所有不是仅重新连接,都是获取SN的*/
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            getSn();
                        } catch (Exception e) {
                            isLinking = false;
                            UIHelper.sendMsgToHandler(handler,
                                    NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
                        }
                    }
                }.start();
                break;
        }


    }


    /**
     * Requests the SN from the device; the outcome comes in the listener. On error the code is
     * added after the formatted message, so error code 7 gives text ending in ":E05#" style text
     * followed by 7.
     */
    private void getSn() {

        AppContext.mfapi.MfgetUserData(1,new GetUserDataListener() {
            @Override
            public void onError(int errCode,String errDesc) {
                MeA.i("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                UIHelper.sendMsgToHandler(handler,
                        NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errCode);
                isLinking = false;
            }

            @Override
            public void onGetUserDataSucc(String sn) {
                MeA.i("get the sn succ:" + sn);

                /**
                 * 判断sn是否已经初始化成功的sn,如果是,则直接回调成功
                 */
                boolean needinit = false;
                // For these two codes, the SN and device are saved and the SN is returned in the
                // "sn" extra of the starting intent with RESULT_CODE. This runs directly in the
                // callback, not through the handler, and the dialog is left for onPause to close.
                if (requestCode == 904830
                        || requestCode == 90483) {
                    MeA.e("SN=========" + sn);
                    AppContext.setSn(BtSearchMF.this, sn);
                    AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchMF.this);
                    Intent intent = getIntent();
                    intent.putExtra("sn", sn);
                    BtSearchMF.this.setResult(RESULT_CODE, intent);
                    MeA.i("InitializationLandi---->BtSearch..");
                    isLinking = false;
                    finish();
                } else {
                    // No initialization is needed only when the stored SN is not empty, equals the
                    // new SN and initialization has succeeded. A stored "A1" read back as "A1"
                    // goes to NEXT_STEP_SUCCESS; reading "B2" starts InitializationMF.
                    if (!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn) && AppContext.isInitSuccess()) {
                        // sn已经是初始化成功的sn
                        needinit = false;

                    } else {
                        // sn不是初始化成功的sn
                        needinit = true;
                    }
                    // The new SN and the device are saved in both branches, before the choice, so
                    // InitializationMF or a later reconnect sees them.
                    AppContext.setSn(BtSearchMF.this, sn);
                    AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchMF.this);
                    if (needinit) {
                        isLinking = false;
                        MeTools.closeDialog();
                        // No result is set; the flow moves on to InitializationMF, and this screen
                        // closes.
                        startActivity(new Intent(BtSearchMF.this, InitializationMF.class));
                        finish();
                    } else {
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                        isLinking = false;
                    }
                }
            }
        },6000);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back stops any scan and closes the device if a connect is under way. Only request 904830
        // gets RESULT_CODE, with null data. The key is consumed after finishing.
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            stopDev();
            /*如果处于连接状态,直接断开*/
            if (isLinking) {
                closeDev();
            }

            if (requestCode == 904830) {
                MeA.i("InitializationMF---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes on a new thread; success is only logged and errors are ignored, because the activity
     * is already finishing.
     */
    private void closeDev() {
        new Thread(){
            public void run() {
                AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                        MeA.i("close the MF bluetooth --");
                    }
                    @Override
                    public void onError(int i, String s) {
                    }
                });
            };
        }.start();
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog whenever the activity leaves the foreground, including after
        // finish on the SN return path.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

}
