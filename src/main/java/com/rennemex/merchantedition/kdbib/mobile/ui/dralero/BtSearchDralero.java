/*
 * Connects the app to a Bluetooth card reader. It reconnects straight away to a reader stored for
 * C821 Bluetooth, or else scans for readers whose names start with "C821" and lets the user pick
 * one. Discovery, connecting and reading the serial number each run on a worker thread, and each
 * posts a message code to the handler, which changes the views on the main thread. The flow runs
 * in this order: discovery, list click, stopDev, startOpenDev, connect, connection state 3,
 * OPEN_DEVICE_SUCCESS, onDevOpen and then getSn. The requestCode and the stored serial decide
 * whether the screen returns a result, finishes, or hands over to InitializationDralero.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralero.command.MPOSVersion;
import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.MposDevice;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

/**
 * Centerm蓝牙设备查找工作
 */
public class BtSearchDralero extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * List adapter for the readers found. It is created only in search mode, and only search mode
     * registers the list click listener and starts discovery, so it is never used while null.
     */
    private BtAdapter bluetoothAdapter;
    private TextView toLinkBt;
    private ListView lvBluetooth;
    private ProgressBar progressBar;
    private Button startSearch;
    private ImageView waitingForLink;
    /**
     * Flips the search button between start and stop. It is set by searchDevice and cleared by
     * stopDev or by the finish and failure messages.
     */
    private boolean isSearching = false;//是否正在搜索设备
    /**
     * Set to true on the connection worker thread before connect. It is cleared on every failure
     * path and every finishing path. It blocks repeated list clicks and tells the back key to stop
     * the controller.
     */
    private boolean isLinking = false;//搜索设备工程中不允许再次点击连接
    /**
     * Read from the "REQUEST_CODE" extra, and 0 when the extra is absent. It selects the branch
     * taken in onDevOpen, getSn and onKeyDown.
     */
    private int requestCode;

    /**
     * Handoff from the discovery callback to the handler: the callback fills this field and then
     * posts FIND_ONE_DEVICE, and the handler adds whatever the field holds when the message runs.
     */
    private MeDevizeInfo newDevice;
    /**
     * Reader being connected, taken either from the stored binding or from the list click. It is
     * saved through setMeDeviceInfo only after the connection succeeds.
     */
    private MeDevizeInfo chooseDevice;

    /**
     * Message codes: positive values report progress or success, and negative values report
     * failure. Failure messages may carry a String error text in obj.
     */
    private static final int FIND_ONE_DEVICE = 100;//找到一个新设备
    private static final int FIND_DEVICE_FINISH = 200;//设备搜索结束
    private static final int FIND_DEVICE_FAILED = -100;//设备搜索失败
    private static final int OPEN_DEVICE_FAILED = -300;//设备连接失败
    private static final int OPEN_DEVICE_SUCCESS = 300;//设备连接成功
    private static final int NEXT_STEP_FAILED = -400;//设备连接后下一步有未知问题
    private static final int NEXT_STEP_SUCCESS = 400;//设备连接后下一步没有问题，已成功连接设备

    /**
     * Worker threads post only codes and texts here, so every view change happens on the thread
     * that owns the views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String errMsg = "";
            switch (msg.what) {
                case FIND_ONE_DEVICE://找到一个设备

                    bluetoothAdapter.addDevize(newDevice);
                    break;
                case FIND_DEVICE_FINISH://搜索完毕

                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    break;
                case FIND_DEVICE_FAILED://搜索失败

                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    // A null obj becomes an empty string, so showFailed still switches to the
                    // failure view, only with no text.
                    errMsg = msg.obj == null ? "" : (String) msg.obj;
                    showFailed(errMsg);

                    break;
                case OPEN_DEVICE_FAILED://连接失败

                    MeTools.closeDialog();
                    errMsg = msg.obj == null ? "" : (String) msg.obj;
                    showFailed(errMsg);
                    break;
                case OPEN_DEVICE_SUCCESS://刷卡器插入或者蓝牙连接成功后

                    // The link is up, and onDevOpen decides whether to finish now or read the
                    // serial number first.
                    onDevOpen();
                    break;
                case NEXT_STEP_FAILED://打开刷卡器通讯或获取sn时出错

                    MeTools.closeDialog();
                    errMsg = msg.obj == null ? "" : (String) msg.obj;
                    showFailed(errMsg);
                    break;
                case NEXT_STEP_SUCCESS://刷卡器验证都通过了无需手动操作，连接成功

                    MeTools.closeDialog();
                    MeTools.showToast(BtSearchDralero.this, getString(R.string.search_conn_succ));
                    // Records C821 as the current device type before closing the screen.
                    AppContext.setMeCurrDevizeType(BtSearchDralero.this, MeDevizeType.C821);
                    finish();
                    break;
            }
        }
    };

    public static final int RESULT_CODE = 904352;//手动连接蓝牙界面
    /**
     * Base of the request codes 200 to 206, which only need a reconnect. It shares the value 200
     * with FIND_DEVICE_FINISH, but that one is compared with msg.what and this one with
     * requestCode.
     */
    public static final int JUST_RECONN_DEV = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_search_bt_conn);
        TextView title = findViewById(R.id.title_serach_bt);
        toLinkBt = findViewById(R.id.to_link_bt);
        lvBluetooth = findViewById(R.id.choose_blue_listview);
        progressBar = findViewById(R.id.choose_blue_progress_bar);
        startSearch = findViewById(R.id.choose_blue_start);
        waitingForLink = findViewById(R.id.waiting_link_bt);
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
        chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.C821, MeDevizeMode.BLUETOOTH);

        if (chooseDevice != null) {//当前本地有绑定意味着再次连接设备，界面不需要显示搜索

            title.setText(R.string.search_conn_ing);
            toLinkBt.setVisibility(View.VISIBLE);
            toLinkBt.setText(chooseDevice.name);
            waitingForLink.setVisibility(View.VISIBLE);
            lvBluetooth.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startSearch.setVisibility(View.GONE);
            // Connects at once without listing devices. bluetoothAdapter stays null in this mode.
            startOpenDev(chooseDevice);
        } else {//此时本地无绑定意味着是主动搜索界面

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

    //补充背景动画
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The background of waitingForLink must be an AnimationDrawable, or this cast throws. The
        // animation is started and stopped in both modes, even while the image is hidden.
        AnimationDrawable animationDrawable = (AnimationDrawable) waitingForLink.getBackground();
        if (hasFocus) {
            animationDrawable.start();
        } else {
            animationDrawable.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /*启动连接失败刷新UI界面*/
    private void showFailed(String errMsg) {
        // Hides the list, the progress bar and the search button, so the failure view offers no
        // retry from this screen.
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(getResources().getColor(R.color.orange));
        toLinkBt.setText(errMsg);
        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_blue_start:
                // The same button starts a search when idle and stops the running one otherwise.
                if (!isSearching) {//如果没有在搜索中
                    searchDevice();
                } else {//搜索中
                    stopDev();
                }
                break;
            default:
                break;
        }
    }

    /*搜索设备*/
    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Runs the blocking discovery call off the main thread, and results arrive
                    // through the listener. The 6 is passed to the library as is.
                    AppContext.controller.discovery(6, new BluetoothController.BluetoothSearchListener() {
                        @Override
                        public void onSearchDevice(MposDevice mpos) {
                            // Entries with a null device, an empty address or an empty name are
                            // dropped. Only names starting with "C821" are listed, so a device
                            // named "C821A" is shown and one named "P20" is not.
                            if (mpos != null && !TextUtils.isEmpty(mpos.getAddress()) && !TextUtils.isEmpty(mpos.getName())) {

                                MeA.i("dralero search bt:" + mpos.getName() + "address:" + mpos.getAddress());
                                if (mpos.getName().startsWith("C821")) {
                                    newDevice = new MeDevizeInfo(MeDevizeType.C821, MeDevizeMode.BLUETOOTH);
                                    newDevice.id = mpos.getAddress();
                                    newDevice.name = mpos.getName();
                                    UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE);
                                }


                            }
                        }

                        @Override
                        public void onStopSearch() {
                            UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                        }
                    });
                } catch (Exception e) {
                    MeA.e("searchDevice,error:", e);
                    // Suffixes such as ":F00", ":F01", ":F02", ":E04" and ":F05" are filled into
                    // the error_call_dev text, or appended to bt_conn_fail, to tell the failure
                    // sites apart.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":F00"));
                }
            }
        }.start();
    }

    /*停止搜索设备*/
    private void stopDev() {
        // Does nothing when no search is running, so onItemClick and the back key can call it
        // unconditionally.
        if (isSearching) {
            MeA.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            try {
                AppContext.controller.stopDiscovery();
            } catch (Exception e) {
                MeA.e("stopDev ,err:", e);
                // A failure to stop is reported as OPEN_DEVICE_FAILED, which shows the failure
                // view. isSearching is still cleared below.
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":F01"));
            }

            isSearching = false;
            MeA.i("停止搜索888");
        }
    }

    /* 点击设备开始连接
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isLinking) {/*正在连接设备中，不允许重复点击*/
            return;
        }
        // The position indexes the adapter's list. The dialog shown next is closed by the handler
        // on failure or success, by getSn before InitializationDralero starts, or by onPause.
        chooseDevice = this.bluetoothAdapter.getDevizeInfo(position);
        MeA.i("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
        MeTools.showDialog(BtSearchDralero.this);
        // Discovery is stopped before connecting, so the two controller operations do not overlap.
        stopDev();
        startOpenDev(chooseDevice);
    }

    /*开始启动设备*/
    private void startOpenDev(MeDevizeInfo cDevice) {

        MeA.i("start open device..." + cDevice.name + ",address:" + cDevice.id);
        final String address = cDevice.id;
        new Thread() {
            @Override
            public void run() {
                try {
                    // The flag is set inside the worker, so it becomes true only once the thread
                    // runs. Any exception from connect clears it again and reports F02.
                    isLinking = true;
                    openDev(address);
                } catch (Exception e) {
                    isLinking = false;
                    MeA.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail)+":F02");
                }
            }
        }.start();
    }

    private void openDev(String address) {
        MeA.i("address--" + address + "---升腾实例对象---" + AppContext.controller + "---监听器---" + new BluetoothController.BluetoothStateListener() {
            @Override
            public void onStateChange(int i) {

            }
        });

        // The connection result arrives as state codes through the listener. State 3 posts
        // success, states 4 and 0 post a search_bt_none failure, and any other value is only
        // logged.
        AppContext.controller.connect(address, new BluetoothController.BluetoothStateListener() {
            @Override
            public void onStateChange(int i) {

                MeA.i( "conn state:" + i);
                switch (i) {
                    case 3:

                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
                        break;
                    case 4:

                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.search_bt_none));
                        isLinking = false;
                        break;
                    case 0:
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.search_bt_none));
                        isLinking = false;
                        break;
                }
            }
        });
    }

    /*刷卡器插入或者蓝牙连接成功后*/
    private void onDevOpen() {

        // Subtracting the base maps request codes 200 to 206 to cases 0 to 6. For example, 203
        // gives 3, which saves the device, returns RESULT_OK and finishes without reading the
        // serial. A missing extra (0) gives -200, which goes to the default branch and reads the
        // serial on a worker thread.
        switch (requestCode - JUST_RECONN_DEV) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchDralero.this);
                setResult(RESULT_OK);
                MeA.i("InitializationDralero---->JUST_RECONN_DEV..success");
                isLinking = false;
                AppContext.setMeCurrDevizeType(BtSearchDralero.this, MeDevizeType.C821);
                BtSearchDralero.this.finish();
                break;
            default:
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            getSn();
                        } catch (Exception e) {
                            isLinking = false;
                            UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
                        }
                    }
                }.start();
                break;
        }

    }

    /*获取SN*/
    private void getSn() {
        // The version is read asynchronously. Only the success callback decides between
        // initialization, direct success or returning a result.
        AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {
            @Override
            public void onGetMPOSVersionSuc(MPOSVersion mposVersion) {
                String sn = "";
                String cmposSN = mposVersion.getCMPOSSN();
                MeA.i( "get the cmpossn:" + cmposSN);
                try {
                    // The SN is the first 13 characters, or the first 16 when they begin with
                    // "22". A 20-character value starting with "22" gives 16 characters, and one
                    // starting with "10" gives 13. If the first substring throws, sn stays empty.
                    // If only the 16-character cut throws, sn keeps 13 characters. Either way a
                    // toast shows the raw value.
                    sn = cmposSN.substring(0, 13);
                    if ("22".equals(sn.substring(0, 2))) {
                        sn = cmposSN.substring(0, 16);
                    }
                    MeA.i( "get the sn succ:" + sn);
                } catch (Exception e) {
                    MeTools.showToast(BtSearchDralero.this, getString(R.string.error_illegal_sn, cmposSN));
                }

                boolean isNeedInit;
                // Request codes 83474 and 90483 skip the initialization check and return the SN to
                // the caller instead.
                if ((requestCode != 83474)
                        && (requestCode != 90483)) {//刷卡工作才判断是否初始化完毕

                    isNeedInit = true;
                    // Initialization is skipped only when a non-empty stored SN equals the one
                    // just read and the previous initialization succeeded; a new or changed device
                    // always goes through InitializationDralero.
                    boolean noChangeDev = !"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn);//判断sn是否相同
                    if (noChangeDev && AppContext.isInitSuccess()) {
                        isNeedInit = false;
                    }

                    // The SN and the device are stored before the branch, so the next connection
                    // compares against this SN. An empty SN never counts as unchanged, so it
                    // always leads to initialization.
                    AppContext.setSn(BtSearchDralero.this, sn);
                    AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchDralero.this);
                    if (isNeedInit) {

                        isLinking = false;
                        MeTools.closeDialog();
                        // The dialog is closed here because the handler is not used on this path.
                        // InitializationDralero takes over and this screen finishes.
                        startActivity(new Intent(BtSearchDralero.this, InitializationDralero.class));
                        finish();
                    } else {

                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);//刷卡器验证都通过了无需手动操作，连接成功
                        isLinking = false;
                    }
                } else {
                    /*刷卡器信息更新到本地后，在回到初始化主界面*/
                    AppContext.setSn(BtSearchDralero.this, sn);
                    AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchDralero.this);
                    // Reuses the launching Intent as the result data, adding the SN under "sn" and
                    // returning it with RESULT_CODE.
                    Intent intent = getIntent();
                    intent.putExtra("sn", sn);
                    setResult(RESULT_CODE, intent);
                    MeA.i( "InitializationDralero---->BtSearch..");
                    isLinking = false;
                    BtSearchDralero.this.finish();
                }
            }

            @Override
            public void onError(int i, String s) {
                MeA.i( "get sn ,errCode:" + i + ",:errDesc" + s);
                // Builds the error text from the F05 message plus the description that
                // mEMsgCodeMap holds for code i under CodeType.ST.
                String errorMsg = getString(R.string.error_call_dev, ":F05") + AppContext.mEMsgCodeMap.getByCode(i, CodeType.ST);
                UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, errorMsg);
                isLinking = false;
            }
        });

    }

    /*
     * 返回
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops any search and, if a connection is in progress, stops the controller. For
        // request code 83474 it returns RESULT_CODE with no data. It then finishes and returns
        // true, so the default back handling does not run.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            if (isLinking) {
                closeDev();
            }
            if (requestCode == 83474) {
                MeA.i( "InitializationLandi---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*关闭硬件*/
    private void closeDev() {
        // The controller is stopped on a worker thread, so the back key does not wait for it.
        new Thread() {
            @Override
            public void run() {
                MeA.i("controller.stop()..");
                AppContext.controller.stop();
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog when the screen leaves the foreground, so it does not outlive
        // the screen.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference when the activity is destroyed.
        handler = null;
        super.onDestroy();
    }
}
