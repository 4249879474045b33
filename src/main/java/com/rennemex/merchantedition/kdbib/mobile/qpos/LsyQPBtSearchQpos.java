/*
 * Lets the user scan for Bluetooth card readers whose names start with "MPOS", connect to the
 * chosen one through the shared AppContext.qpos service, and then, depending on the request code
 * it was started with, either return at once, hand back the reader's serial, or run the full setup
 * before opening QPSwipAndPIN. Background threads do the scanning, connecting, network calls and
 * key handling, and report back by posting message codes to the handler, which runs on the main
 * thread and updates the screen or starts the next step. Reader replies arrive in
 * MyQPOSServiceListener, which the activity installs in onResume. Its getQposId callback serves
 * two requests, and the qpos_step and isInit fields tell them apart. Setup runs a parameter
 * update, sign-in and a work key update, then writes the batch and trace numbers to the reader,
 * with a bounded retry that re-injects the master key when sign-in is refused.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.BusinessIshuaAPIParamInitImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RequestIshuaAPIParamInitBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.ResponseIshuaAPIParamInitBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Acts as the click listener for both the device list items and the search button and back arrow.
 * All flow state lives in instance fields that the main thread, worker threads and reader
 * callbacks share.
 */
public class LsyQPBtSearchQpos extends Activity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private TextView toLinkBt;
    private ListView lvBluetooth;
    private ProgressBar progressBar;
    private Button startSearch;
    private BtAdapter bluetoothAdapter;
    /**
     * True from the start of discovery until it finishes or is cancelled; the search button calls
     * searchDevice or stopDev depending on this flag.
     */
    private boolean isSearching = false;
    /**
     * Holds the last reader found by the scan receiver; the FIND_ONE_DEVICE handler case reads
     * this field, not the message, when it adds to the list.
     */
    private MeDevizeInfo newDevice;
    private ImageView waitingForLink;
    /**
     * Starts as the saved Qpos Bluetooth device from AppContext and is replaced by the tapped list
     * entry before connecting.
     */
    private MeDevizeInfo chooseDevice;
    /**
     * Set by the connect thread and cleared when a connection attempt ends; while true, list taps
     * are ignored and the back key also disconnects.
     */
    private boolean isLinking = false;
    /**
     * A single listener instance that is handed to AppContext.qpos in each onResume, so the shared
     * reader service reports to this screen.
     */
    private QPOSService.QPOSServiceListener inlistener = new MyQPOSServiceListener();
    /**
     * Halves of the sign-in reply's switching data, filled by buildSigninData and turned into work
     * keys by processSignIn.
     */
    private String macKey;
    private String pinKey;

    /**
     * Sign-in outcomes posted to the handler; SIGN_IN_FAILED_NEED_MK starts another master key
     * round until injectMkNum passes 3.
     */
    private static final int SIGN_IN_SUCCESS = 2;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    /**
     * 查找到第一个设备
     */
    private static final int FIND_ONE_DEVICE = 100;
    /**
     * 设备查找结束
     */
    private static final int FIND_DEVICE_FINISH = 200;

    /**
     * 参数更新成功
     */
    private static final int UPDATE_ARGS_SUCCESS = 1;
    /**
     * 参数更新失败
     */
    private static final int UPDATE_ARGS_FAILED = -1;
    /**
     * 查找设备失败
     */
    private static final int FIND_DEVICE_FAILED = -100;
    /**
     * 打开设备失败
     */
    private static final int OPEN_DEVICE_FAILED = -300;
    /**
     * 打开设备成功
     */
    private static final int OPEN_DEVICE_SUCCESS = 300;
    /**
     * 下一步(获取SN)失败
     */
    private static final int NEXT_STEP_FAILED = -400;
    /**
     * 下一步(获取SN)成功
     */
    private static final int NEXT_STEP_SUCCESS = 400;
    /**
     * 下一步操作成功
     */
    private static final int OPERATE_SUCCESS = 500;
    /**
     * 下一步操作失败
     */
    private static final int OPERATE_FAILED = -500;
    /**
     * 此页面将会回传同步的SN
     */
    public static final int RESULT_CODE = 904831;
    /**
     * onDevOpen subtracts this from requestCode, so codes 200 to 205 reconnect and return without
     * running setup.
     */
    public static final int JUST_RECONN_DEV = 200;
    /**
     * Batch number from the last successful sign-in reply; processBatchNo compares it with
     * AppContext.batchNo and writeSystemNo writes it to the reader.
     */
    private String responseBatchNo;
    /**
     * Master key value from the last successful parameter update, used later by injectMasterKey.
     */
    private String encMasterMsg;
    /**
     * 请求码
     */
    private int requestCode;
    /**
     * Example: it starts at 1, and two sign-in replies of 96 or 97 each trigger a retry and raise
     * it to 3, after which the next such reply ends in SIGN_IN_FAILED instead.
     */
    private int injectMkNum = 1;//注入主密钥次数
    // 蓝牙适配器
    BluetoothAdapter mAdapter;

    boolean needInit = false;
    private boolean showLink = false;
    /**
     * False while the first getQposId reply (the serial read) is awaited, and true once setup has
     * started, so onQposIdResult routes later replies to the sign-in branch; startOpenDev resets
     * it.
     */
    private boolean isInit = false;

    /**
     * Set to "1" for the first parameter update, so success leads straight to sign-in;
     * redoUpdateArgs sets "0", so success then injects the master key first. The same value is
     * also sent to the server in the request.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Guards the sign-in chain; OPERATE_SUCCESS, OPERATE_FAILED and SIGN_IN_FAILED clear it, so
     * later reader callbacks stop starting sign-in, batch writes or master key follow-ups.
     */
    private boolean initing = true;


    /**
     * 当前QPOS操作步骤
     */
    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;

    /**
     * Tells the getQposId callback which request it answers: GET_QPOSID after connecting (the
     * serial read) or GET_BATCN_NO before sign-in; GET_INIT is only the start value.
     */
    enum QPOS_STEP {
        QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO
    }

    /**
     * Created with the activity on the main thread, so every view change and activity start
     * requested by worker threads and reader callbacks goes through here as a message code, with
     * any text in msg.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String reason = "";
            switch (msg.what) {
                case OPEN_DEVICE_SUCCESS:// 连接成功
                    MeA.i("打开设备成功A19");
                    // Runs on the main thread and decides from requestCode whether to return at
                    // once or read the serial.
                    onDevOpen();
                    break;
                case UPDATE_ARGS_FAILED:// 参数更新失败
                    MeTools.closeDialog();
                    reason = (String) msg.obj;
                    // Clears both the update and init success flags, passes a fresh Qpos Bluetooth
                    // device record to setMeDeviceInfo, then disconnects on a worker thread.
                    AppContext.setLsyUpdateArgsSucc(LsyQPBtSearchQpos.this, false);
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
                    AppContext.setMeDeviceInfo(true, new MeDevizeInfo(MeDevizeType.Qpos, MeDevizeMode.BLUETOOTH), LsyQPBtSearchQpos.this);
                    closeDev();
                    break;
                case UPDATE_ARGS_SUCCESS:// 参数更新成功
                    MeA.i("参数更新成功了！！");
                    processUpdateArgs();
                    break;
                case NEXT_STEP_SUCCESS:// 获取SN
                    MeTools.closeDialog();
                    // 连接并得到SN成功
                    MeTools.showToast(LsyQPBtSearchQpos.this, getString(R.string.search_conn_succ));
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, true);
                    // 改变订单相关标志
                    AppContext.updateOrders = true;
                    // Copies the incoming intent so its extras carry on to QPSwipAndPIN along with
                    // the added ones; this screen then finishes, so the back key does not return
                    // here.
                    Intent intent = new Intent(getIntent());
                    intent.setClass(LsyQPBtSearchQpos.this, QPSwipAndPIN.class);
                    intent.putExtra("businessType", 91);
                    intent.putExtra("money", AppContext.lsyAmountForShow);
                    intent.putExtra("searchflag", "yes");
                    startActivity(intent);
                    finish();
                    break;
                case OPERATE_SUCCESS:// 其他
                    MeTools.closeDialog();
                    // 连接成功
                    MeTools.showToast(LsyQPBtSearchQpos.this, getString(R.string.search_conn_succ));
                    MeA.i("终端初始化成功－跳去刷卡界面－isInit置为false");
                    isInit = false;
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, true);
                    // 改变订单相关标志
                    AppContext.updateOrders = true;
                    // The same hand-off as NEXT_STEP_SUCCESS, but without the money extra; it is
                    // reached after onSetParamsResult reports success.
                    Intent intentA = new Intent(getIntent());
                    intentA.setClass(LsyQPBtSearchQpos.this, QPSwipAndPIN.class);
                    intentA.putExtra("businessType", 91);
                    intentA.putExtra("searchflag", "yes");
                    startActivity(intentA);
                    finish();
                    // Clearing initing stops any further sign-in callbacks from acting on this
                    // finished screen.
                    initing = false;
                    break;
                case NEXT_STEP_FAILED:// 获取SN失败
                    MeTools.closeDialog();
                    // A missing reason is shown as an empty message instead of being cast.
                    if (msg.obj == null) {
                        reason = "";
                    } else {
                        reason = (String) msg.obj;
                    }
                    showFailed(reason);
                    break;
                case OPEN_DEVICE_FAILED:// 打开设备失败
                    MeTools.closeDialog();
                    if (msg.obj == null) {
                        reason = "";
                    } else {
                        reason = (String) msg.obj;
                    }
                    showFailed(reason);
                    break;
                case FIND_DEVICE_FAILED:// 扫描设备失败
                    MeTools.closeDialog();
                    // A scan failure resets the search button the same way a normal finish does
                    // before the error is shown.
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    if (msg.obj == null) {
                        reason = "";
                    } else {
                        reason = (String) msg.obj;
                    }
                    showFailed(reason);
                    break;
                case FIND_ONE_DEVICE:
                    // Adds whatever newDevice holds when the message is handled; the adapter backs
                    // the visible list.
                    bluetoothAdapter.addDevize(newDevice);
                    break;
                case FIND_DEVICE_FINISH:// 扫描设备结束
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    break;
                case OPERATE_FAILED:
                    MeTools.closeDialog();
                    // Reached from a worker thread exception (E07, E08, E09) or a false
                    // onSetParamsResult; it shows the reason and ends the setup chain.
                    reason = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
                    MeA.i("初始化失败-----");
                    MeTools.showToast(LsyQPBtSearchQpos.this, reason);
                    initing = false;
                    break;
                case SIGN_IN_FAILED:
                    MeTools.closeDialog();
                    progressBar.setVisibility(View.GONE);
                    reason = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
                    MeTools.showToast(LsyQPBtSearchQpos.this, reason);
                    initing = false;
                    break;
                // -402 carries every failure from updateArgs; it clears the init flag and shows
                // the reason, but keeps the connection and leaves initing set.
                case -402:
                    MeTools.closeDialog();
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
                    reason = (String) msg.obj;
                    MeTools.showToast(LsyQPBtSearchQpos.this, reason);

                    MeA.e("AppConfig.UPDATE_ARGS_FAILED------->currentDevicetype--" +
                            AppContext.getMeCurrDevizeType());
                    break;
                case SIGN_IN_SUCCESS:
                    // Reached once buildSigninData has split the switching data into pinKey and
                    // macKey.
                    startProcessSignIn();
                    break;
                case SIGN_IN_FAILED_NEED_MK:
                    // Example: injectMkNum goes from 1 to 2 and redoUpdateArgs runs; once it would
                    // pass 3, the loop stops, queued copies of this message are removed, and
                    // SIGN_IN_FAILED is posted with the text "R1".
                    injectMkNum++;
                    if (injectMkNum > 3) {
                        MeTools.closeDialog();
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);

                        Message signInFailedNotNeedMKMessage = new Message();
                        signInFailedNotNeedMKMessage.what = SIGN_IN_FAILED;
                        signInFailedNotNeedMKMessage.obj = "R1";
                        handler.sendMessage(signInFailedNotNeedMKMessage);
                    } else {
                        // Fetches parameters again with needUpdateMasterKey set to "0", which
                        // leads to injectMasterKey and then a fresh sign-in.
                        redoUpdateArgs();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView below, which would otherwise
        // throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        MeA.i("初始化界面！");
        MeA.e("onCreate------->currentDevicetype--" +
                AppContext.getMeCurrDevizeType());
        setContentView(R.layout.me_lsy_search_bt_conn);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);
        ((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.main_head_back))
                .setOnClickListener(this);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
        // REQUEST_CODE picks the flow: 200 to 205 only reconnect, 904830 and 90483 return the
        // serial, and any other value, including the default 0, runs the full setup.
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

        chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.Qpos, MeDevizeMode.BLUETOOTH);

        // Starts with the device list and search button visible and the connecting animation
        // hidden; showFailed swaps these later.
        waitingForLink.setVisibility(View.GONE);
        lvBluetooth.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        startSearch.setVisibility(View.VISIBLE);

        bluetoothAdapter = new BtAdapter(this);
        lvBluetooth.setAdapter(bluetoothAdapter);
        lvBluetooth.setOnItemClickListener(this);

        startSearch.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeA.e("onResume------->currentDevicetype--" +
                AppContext.getMeCurrDevizeType());
        // Installs the listener on every resume so reader callbacks reach this screen whenever it
        // is in front; nothing happens when AppContext.qpos is null.
        if (AppContext.qpos != null && inlistener != null) {
            AppContext.qpos.initListener(inlistener);
        }
    }

    /**
     * Replaces the list, progress bar, button and animation with the reason in orange text; the
     * search button is hidden, so only going back remains.
     */
    private void showFailed(String msg) {
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(getResources().getColor(R.color.orange));
        toLinkBt.setText(msg);
        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The cast expects the layout to give waitingForLink an AnimationDrawable background; the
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
        // The one button toggles: it starts a scan when idle and cancels the running one
        // otherwise.
        if (v.getId() == R.id.choose_blue_start) {
            if (!isSearching) {
                MeA.e("开始索搜设备------->currentDevicetype--" +
                        AppContext.getMeCurrDevizeType());
                searchDevice();
            } else {
                stopDev();
            }
        } else if (v.getId() == R.id.main_head_back) {
            finish();
        }
    }

    /**
     * The screen switches to scanning state on the calling thread. A worker thread then clears any
     * earlier discovery and receiver, prompts to enable Bluetooth if it is off, and starts
     * discovery. Found readers and the finish event come back through recvBTScan.
     */
    private void searchDevice() {
        MeA.i("扫描蓝牙！btlandi");
        AppContext.qpos.disconnectBT();

        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Cancels a discovery left over from an earlier scan before fetching the
                    // adapter again.
                    StopScanBTPos();
                    mAdapter = BluetoothAdapter.getDefaultAdapter();
                    MeA.i("蓝牙开始扫描！");
                    // Opens the system prompt to turn Bluetooth on; the thread does not wait for
                    // the user's answer before running the steps below.
                    if (!mAdapter.isEnabled()) {
                        // 让蓝牙使能
                        Intent intentBluetooth = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(intentBluetooth);
                    }

                    // Removes the receiver from an earlier scan before a new one replaces it.
                    if (recvBTScan != null)
                        LsyQPBtSearchQpos.this.getApplicationContext()
                                .unregisterReceiver(recvBTScan);
                    recvBTScan = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice device = intent
                                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // Only devices with a non-null name starting with "MPOS" are
                                // listed; the device address becomes the id that is used later to
                                // connect.
                                if (device != null
                                        && device.getName() != null
                                        && device.getName().startsWith("MPOS")) {
                                    newDevice = new MeDevizeInfo(MeDevizeType.Qpos,
                                            MeDevizeMode.BLUETOOTH);
                                    newDevice.id = device.getAddress();
                                    newDevice.name = device.getName();
                                    // onReceive runs on the main thread, but the result is still
                                    // posted through the handler like the other results.
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            FIND_ONE_DEVICE);
                                }
                            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                                    .equals(action)) {

                                // Discovery finishing resets the search button and progress bar,
                                // then unregisters the receiver.
                                isSearching = false;
                                startSearch.setText(R.string.search_bt_again);
                                progressBar.setVisibility(View.GONE);
                                onStopScanBTPos();
                            }
                        }
                    };

                    // Both actions are needed: ACTION_FOUND delivers each device, and
                    // DISCOVERY_FINISHED resets the button and unregisters the receiver.
                    IntentFilter mIntentFilter = new IntentFilter(
                            BluetoothDevice.ACTION_FOUND);
                    mIntentFilter
                            .addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                    LsyQPBtSearchQpos.this.registerReceiver(recvBTScan,
                            mIntentFilter);

                    // Discovery runs asynchronously; this thread ends here and results arrive
                    // through the receiver.
                    mAdapter.startDiscovery();
                } catch (Exception e) {
                    // Any failure in this setup, such as getDefaultAdapter returning null on
                    // hardware without Bluetooth, is reported as scan error E00.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
                            getString(R.string.error_call_dev, ":E00"));
                }
            }
        }.start();
    }

    /**
     * Cancels discovery on the cached adapter and forgets it; with no adapter held it does
     * nothing, so repeated calls have no effect.
     */
    private void StopScanBTPos() {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
            mAdapter = null;
        }
    }

    /**
     * Only forgets the cached adapter; unlike StopScanBTPos, it does not cancel discovery.
     */
    private void refreshAdapter() {
        if (mAdapter != null)
            mAdapter = null;
    }

    /**
     * Receiver for the current scan, or null when none is registered; kept so that later calls can
     * unregister it once.
     */
    private BroadcastReceiver recvBTScan = null;

    /**
     * Unregisters and clears the scan receiver, then drops the cached adapter; the null check
     * makes a second call do nothing.
     */
    private void onStopScanBTPos() {
        if (this.recvBTScan != null) {
            this.unregisterReceiver(this.recvBTScan);
            refreshAdapter();
            this.recvBTScan = null;
        }
    }

    /**
     * Does nothing unless a scan is running. The button and progress bar reset at once, and the
     * cancel and unregister run on a worker thread; a failure there is shown as E01 through the
     * open-failure case.
     */
    private void stopDev() {
        if (isSearching) {
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        StopScanBTPos();
                        onStopScanBTPos();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler,
                                OPEN_DEVICE_FAILED,
                                getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();
            // isSearching is cleared at once, before the worker thread finishes, so the next tap
            // starts a new scan.
            isSearching = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        // Taps during a connection attempt are ignored, so only one connect request is made at a
        // time.
        if (isLinking) {
            return;
        }
        chooseDevice = bluetoothAdapter.getDevizeInfo(index);
        MeA.i("index" + index + ",click device:" + chooseDevice.name + ",mac:"
                + chooseDevice.id);
        // The dialog stays up until a handler case closes it or onPause runs.
        MeTools.showDialog(this);

        // Stops discovery before connecting to the chosen reader.
        StopScanBTPos();
        startOpenDev(chooseDevice);

    }

    /**
     * Connects on a worker thread. isInit is reset so the coming getQposId reply is read as the
     * serial step, and isLinking is set for the tap guard and the back key. The outcome arrives
     * through onRequestQposConnected or onRequestNoQposDetected.
     */
    private void startOpenDev(final MeDevizeInfo device) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MeA.e("开始打开设备------->currentDevicetype--" +
                            AppContext.getMeCurrDevizeType());
                    isInit = false;
                    isLinking = true;

                    MeA.i("dd.di------------------------>" + device.id);
                    openDev(device);
                } catch (Exception e) {
                    isLinking = false;
                    UIHelper.sendMsgToHandler(handler,
                            OPEN_DEVICE_FAILED,
                            getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    private void openDev(MeDevizeInfo device) {
        // The address saved from the scan (device.id) selects the reader; the result comes back
        // only through the listener callbacks.
        AppContext.qpos.connectBluetoothDevice(true, 25, device.id);
    }

    // 设备打开成功后，按请求码直接返回或获取SN
    private void onDevOpen() {
        // Example: requestCode 203 gives 3 and returns RESULT_OK at once; 0, 904830 or any other
        // value outside 200 to 205 falls to the default branch and reads the serial.
        switch (requestCode - JUST_RECONN_DEV) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                setResult(Activity.RESULT_OK);
                isLinking = false;
                finish();
                break;
            default:// 进入普通流程->获取SN
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            getSn();
                            MeA.i("getSn()-------------->" + isInit);
                        } catch (Exception e) {
                            isLinking = false;
                            UIHelper.sendMsgToHandler(handler,
                                    NEXT_STEP_FAILED,
                                    getString(R.string.error_call_dev, ":E04"));
                        }
                    }
                }.start();
                break;
        }
    }

    private void getSn() {
        // The step is marked before asking, because onQposIdResult branches on qpos_step when the
        // reply arrives.
        qpos_step = QPOS_STEP.QPOS_STEP_GET_QPOSID;
        AppContext.qpos.getQposId();
    }

    private void startInit() {
        // Skips the parameter update when AppContext reports that it already succeeded and goes
        // straight to sign-in; otherwise it asks for an update with needUpdateMasterKey set to
        // "1".
        MeA.i("进入初始化。。。。。。。。");
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppContext.isUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";
                        updateArgs(); // 更新参数
                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,
                            OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();
    }

    /**
     * 更新参数
     */
    private void updateArgs() {
        // Runs on a worker thread and blocks on the network call. The request carries the device
        // id, the stored serial and needUpdateMasterKey. Only reply code "00" stores the master
        // key, terminal and shop codes and merchant name and continues; every other code or
        // exception is posted as -402 with a message for the user.
        MeA.i("updateArgs进来了------------参数更新");
        MeA.e("参数更新------->currentDevicetype--" +
                AppContext.getMeCurrDevizeType());
        try {
            RequestIshuaAPIParamInitBean requestBean = new RequestIshuaAPIParamInitBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.setData(AppContext.getSn(), needUpdateMasterKey);
            MeA.i("AppContext.getSn()--->" + AppContext.getSn());
            MeA.i("debug-2" + requestBean.toString());
            ResponseIshuaAPIParamInitBean responseBean = new BusinessIshuaAPIParamInitImpl()
                    .send(requestBean);
            // On "00", encMasterMsg is saved before success is posted, so any master key injection
            // that follows can use it.
            if ("00".equals(responseBean.responseCode)) {
                encMasterMsg = responseBean.masterKeyValue;
                // 更新应用变量
                AppContext
                        .setLsyTerminalCode(this, responseBean.terminalCode);
                AppContext.setLsyStoreCode(this, responseBean.shopCode);
                AppContext.setMerchantName(this, responseBean.customerName);
                AppContext.setLsyUpdateArgsSucc(this, true);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
            } else if ("01".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler,
                        -402,
                        getString(R.string.login_overdue));
            } else if ("02".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler,
                        -402,
                        getString(R.string.error_request,
                                getString(R.string.error_phone_mac)));
            } else if ("03".equals(responseBean.responseCode)) {
                MeA.e("设备与登录的商户不匹配------->currentDevicetype--" +
                        AppContext.getMeCurrDevizeType());
                UIHelper.sendMsgToHandler(handler,
                        -402,
                        getString(R.string.params_update_failed_01));
            } else if ("04".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler,
                        -402,
                        getString(R.string.params_update_failed_02));
            } else if ("05".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler,
                        -402,
                        getString(R.string.params_update_failed_03));
            } else {
                // Codes not listed above are shown with the raw code after "01?".
                UIHelper.sendMsgToHandler(handler,
                        -402,
                        "01?" + responseBean.responseCode);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, -402,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            // errorType 1 gets its own message; any other MAC check error gets the generic one.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler,
                        -402,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler,
                        -402,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler,
                    -402, ":E071");
        }
    }

    // (蓝牙一)修改主密钥
    public void injectMasterKey() {

        // Converts the server's master key value into the reader's format. keyProcess inserts 16
        // zero hex digits after the first 16; the first 32 hex digits of the result are the key
        // and the next 8 the check value, padded with 8 zeros. The reply arrives in
        // onReturnSetMasterKeyResult.
        byte[] byte_MK = keyProcess(encMasterMsg);
        MeA.i("MK是什么呢？");
        String temp = QPOSUtil.byteArray2Hex(byte_MK);
        MeA.i("temp是什么呢？");
        // Needs at least 40 hex digits after keyProcess, which means an input of at least 24
        // characters; a shorter or missing value throws and ends as E08 through processUpdateArgs.
        String key = temp.substring(0, 32);
        MeA.i("-----key是什么呢？");
        String checkValue = (temp.substring(32, 32 + 8)) + "00000000";
        MeA.i("-----checkValue是什么呢？");
        AppContext.qpos.setMasterKey(key, checkValue, 0, 5);
    }

    private void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // "1" goes straight to sign-in; "0" injects the master key first, and sign-in
                    // then follows from onReturnSetMasterKeyResult.
                    if ("1".equals(needUpdateMasterKey)) {
                        // 更新签到成功，进行自动签到
                        MeA.i("开始签到");

                        startSignIn();
                    } else {
                        // 更新成功，发送密钥
                        MeA.i("更新主密钥");
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,
                            OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E08"));
                }
            }
        }.start();
    }

    private void startSignIn() {
        // Does not sign in by itself: it sets the batch step and asks for the reader id again.
        // onQposIdResult then reads the batch and trace numbers and starts buildSigninData on a
        // new thread.
        qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
        AppContext.qpos.getQposId();

        MeA.i("正式的开始签到");
    }

    /**
     * Performs a blocking sign-in exchange. It builds an ISO 8583 sign-in message from the stored
     * trace number, terminal and shop codes and batch number, sends it, and decodes the reply. The
     * outer code is the transport result and the inner code is the decoded response code; each
     * outcome is posted to the handler, and SIGN_IN_SUCCESS is posted only when both are "00".
     */
    public void buildSigninData() {
        MeA.e("启动签到线程------->currentDevicetype--" +
                AppContext.getMeCurrDevizeType());
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);

            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
            MeA.e("41域--------------》" + AppContext.getLsyTerminalCode());
            MeA.e("42域--------------》" + AppContext.getLsyStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);
            byte[] msg8583Byte = PosMessageEncoder
                    .encoding(extendPayBean, null);
            LsyBusinessIshuaAPITransImpl impl = new LsyBusinessIshuaAPITransImpl();
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.setData(msg8583Byte, null, null);
            MeA.i("requestTransBean---->" + requestTransBean.toString());
            ResponseTransBean responseTransBean = impl.send(requestTransBean);
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder
                        .decoding(responseTransBean.msg8583, null);
                MeA.i("resUnionPayBean.getResponseCode()---:" + resUnionPayBean.getResponseCode());
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    // Kept for processBatchNo, which runs once the reader has accepted the work
                    // keys.
                    responseBatchNo = resUnionPayBean.getBatchNo();

                    String pinAndMacKey = resUnionPayBean.getSwitchingData(); // 返回的62域
                    MeA.i("签到成功---:");
                    // Example: a 48-character field gives pinKey from the first 24 characters and
                    // macKey from the last 24; an odd length such as 49 gives the mac half the
                    // extra character.
                    int middle = pinAndMacKey.length() / 2;
                    pinKey = pinAndMacKey.substring(0, middle).toString();
                    macKey = pinAndMacKey.substring(middle, pinAndMacKey.length());
                    UIHelper.sendMsgToHandler(
                            handler,
                            SIGN_IN_SUCCESS);
                } else if ("97".equals(resUnionPayBean.getResponseCode())
                        || "96".equals(resUnionPayBean.getResponseCode())) {
                    MeA.i("签到失败ResponseCode---96/97");
                    // Example: with injectMkNum at 1 or 2, another master key round starts; at 3
                    // the retries are used up and the failure text is shown.
                    if (injectMkNum == 3) {
                        UIHelper.sendMsgToHandler(handler,
                                SIGN_IN_FAILED,
                                getString(R.string.bind_dev_delay10));
                    } else {
                        UIHelper.sendMsgToHandler(handler,
                                SIGN_IN_FAILED_NEED_MK);
                    }
                } else if ("03".equals(resUnionPayBean.getResponseCode())) {
                    MeA.i("签到失败ResponseCode---03");
                    // Code 03 also clears the parameter update flag before the failure is shown.
                    AppContext.setLsyUpdateArgsSucc(this, false);
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED,
                            getString(R.string.init_sign_in_err_03));
                } else {
                    MeA.i("签到失败ResponseCode---其他返回值");
                    UIHelper.sendMsgToHandler(handler,
                            SIGN_IN_FAILED,
                            "033?" + resUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseTransBean.responseCode)) {
                MeA.i("签到失败未登录或登录超时");
                UIHelper.sendMsgToHandler(handler,
                        SIGN_IN_FAILED,
                        getString(R.string.login_overdue));
            } else {
                UIHelper.sendMsgToHandler(handler,
                        SIGN_IN_FAILED,
                        "04f?" + responseTransBean.responseCode);
            }
        } catch (TimeOutException e) {
            MeA.e("签到失败超时");
            UIHelper.sendMsgToHandler(handler,
                    SIGN_IN_FAILED,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            MeA.e("签到失败MacCheckException", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler,
                        SIGN_IN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler,
                        SIGN_IN_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            MeA.e("签到失败Exception", e);
            // Any other exception, including one from a missing switching field, is shown with its
            // message after "055?".
            UIHelper.sendMsgToHandler(handler,
                    SIGN_IN_FAILED, "055?" + e.getMessage());
        }
    }


    // 签到且同步解密的key成功后更新各种秘钥
    private void startProcessSignIn() {
        // Moves the key loading off the main thread, since the SIGN_IN_SUCCESS handler case calls
        // this.
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,
                            OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    /**
     * 修改签到等各种key
     */
    protected void processSignIn() {
        // Both keys use the same layout as the master key: 16 zero hex digits go in after the
        // first 16, the first 32 hex digits become the key and the next 8 the check value.
        // Example: a 24-character half made of 16 digits K and 8 digits C gives K plus 16 zeros as
        // the key and C plus 8 zeros as the check value.
        byte[] macKeyByte = keyProcess(macKey);
        String pinKeyHex = QPOSUtil.byteArray2Hex(keyProcess(pinKey));
        String macKeyHex = QPOSUtil.byteArray2Hex(macKeyByte);
        String macKeyValue = macKeyHex.substring(0, 32);
        String macKeyCheckValue = macKeyHex.substring(32, 32 + 8);

        String pinKeyValue = pinKeyHex.substring(0, 32);
        String pinKeyCheckValue = pinKeyHex.substring(32, 32 + 8);
        // tck keeps the MAC key so that the update callback saves it only after the reader
        // confirms.
        tck = macKeyValue;
        // The pin key pair fills both of the first two key-and-check positions and the MAC pair
        // the third; the reply comes in onRequestUpdateWorkKeyResult.
        AppContext.qpos.udpateWorkKey(pinKeyValue, pinKeyCheckValue
                        + "00000000", pinKeyValue, pinKeyCheckValue + "00000000",
                macKeyValue, macKeyCheckValue + "00000000", 0, 5);
    }

    /**
     * Stays empty until processSignIn sets it.
     */
    String tck = "";

    // 签到成功后保存系统流水号和批次号
    public void processBatchNo() {
        // If the batch matches the reader's, the trace number goes up by one: "000041" parses to
        // 41, and 42 goes to formatSystemTrackingNo. A new batch restarts the trace number at
        // "000001". In both cases the pair is written to the reader as its merchant id.
        if (AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = MeTools
                    .formatSystemTrackingNo(Integer
                            .parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        } else {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            // 更新批次号
            writeBatchNo(responseBatchNo);
        }
    }

    private void writeBatchNo(String batchNo) {

        MeA.i("context====" + AppContext.systemTrackingNumber);
        // Writes the batch, the trace number and three zeros as the hex of their ASCII bytes; for
        // example, "000123" + "000001" + "000" is 15 characters and becomes 30 hex digits.
        String temp = batchNo + AppContext.systemTrackingNumber + "000";

        AppContext.qpos.setMerchantID(
                QPOSUtil.byteArray2Hex(temp.getBytes()),
                5);

    }

    private void writeSystemNo(String systemStrackingNo) {

        MeA.i("context====" + AppContext.systemTrackingNumber);
        // Uses the same layout as writeBatchNo, but takes the batch from responseBatchNo and the
        // trace number from AppContext.
        String temp = responseBatchNo + AppContext.systemTrackingNumber + "000";

        AppContext.qpos.setMerchantID(
                QPOSUtil.byteArray2Hex(temp.getBytes()),
                5);


    }

    /**
     * 重新更新参数
     */
    private void redoUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                // needUpdateMasterKey has to be "0" before updateArgs runs, because both the
                // request and processUpdateArgs read it.
                needUpdateMasterKey = "0";
                updateArgs();

            }
        }.start();
    }

    // 密钥处理
    private byte[] keyProcess(String keyValue) {
        // Inserts 16 zero hex digits after the first 16; for example, 24 digits become 40 digits,
        // which is 20 bytes. Input shorter than 16 characters throws.
        keyValue = keyValue.substring(0, 16) + "0000000000000000"
                + keyValue.substring(16, keyValue.length());
        return MeTools.hexString2ByteArray(keyValue);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops any scan, disconnects if a connection was in progress, and for request code 904830
        // reports RESULT_CODE with no data before finishing; the key event is consumed.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            if (isLinking) {
                closeDev();
            }
            if (requestCode == 904830) {
                setResult(RESULT_CODE, null);
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void closeDev() {
        // Runs disconnectBT on a worker thread; the outcome is not reported to this screen.
        new Thread() {
            @Override
            public void run() {
                AppContext.qpos.disconnectBT();
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog whenever the screen leaves the foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the handler and resets the current device type to NULL before the base teardown.
        handler = null;
        AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
        super.onDestroy();
    }

    // 蓝牙结果 A19
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {
        /**
         * Callbacks here come from the reader service; the ones this screen uses post to the
         * handler or start threads. A successful connection continues through OPEN_DEVICE_SUCCESS
         * and onDevOpen.
         */
        @Override
        public void onRequestQposConnected() {
            MeA.i("---11111---onRequestQposConnected");
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);

        }

        @Override
        public void onRequestQposDisconnected() {
        }

        /**
         * 蓝牙连接失败回调函数
         */
        @Override
        public void onRequestNoQposDetected() {
            // A failed connection is shown as error E03 through showFailed.
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                    getString(R.string.bt_conn_fail) + ":E03");

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        /**
         * 获取QPOS ID回调函数
         */
        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            // When isInit is false, this reply answers getSn after connecting; when it is true, it
            // answers startSignIn during setup.
            if (!isInit) {
                // 蓝牙连接成功后获取sn
                MeA.i("连接蓝牙进回调方法-------》获取sn进回调方法");
                // Takes 16 characters from index 4 as the serial, so posId needs at least 20
                // characters; for example, a 24-character id gives its characters 5 through 20.
                String sn = posIdTable.get("posId").substring(4, 20);

                String batchNoz = posIdTable.get("merchantId");
                AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
                MeA.i("get the sn succ:" + sn);
                MeA.i(posIdTable + "--A19---qposisKeyboard++");
                MeA.i(batchNoz + "--A19---merchantId++");
                // merchantId holds the batch number in its first 6 characters and the trace number
                // in the next 6, so a non-empty value shorter than 12 would throw; a missing or
                // empty value resets both to "000000".
                if (batchNoz != null && !"".equals(batchNoz)) {
                    MeA.i("连接pos成功了 ！！");
                    AppContext.batchNo = batchNoz.substring(0, 6);
                    AppContext.systemTrackingNumber = batchNoz.substring(6, 12);
                } else {
                    AppContext.batchNo = "000000";
                    AppContext.systemTrackingNumber = "000000";
                }
                if (qpos_step == QPOS_STEP.QPOS_STEP_GET_QPOSID) {
                    // Request codes 904830 and 90483 only want the serial: it is stored, put in
                    // the result intent under "sn" with RESULT_CODE, and the screen finishes.
                    if ((requestCode != 904830 && requestCode != 90483)) {

                        MeA.i("getSn --A19---"
                                + AppContext.getSn() + "SN-a19--" + sn);
                        if (!"".equals(AppContext.getSn())) {
                            if (AppContext.getSn().equals(sn)) {
                                needInit = true;
                            } else {
                                needInit = true;
                            }
                        } else {
                            needInit = true;
                        }
                        // The serial is saved before setup starts, because updateArgs sends
                        // AppContext.getSn().
                        AppContext.setSn(LsyQPBtSearchQpos.this, sn);
                        if (needInit) {// 根据条件判断是否初始化A19
                            isLinking = false;
                            MeA.i("蓝牙连接成功。。。。准备进入初始化流程。。。。isInit置为true");
                            MeA.e("蓝牙连接成功------->currentDevicetype--" +
                                    AppContext.getMeCurrDevizeType());
                            startInit();
                            // isInit is set right after setup starts, so the getQposId reply that
                            // startSignIn requests takes the second branch.
                            isInit = true;
                        } else {
                            UIHelper.sendMsgToHandler(handler,
                                    NEXT_STEP_SUCCESS);
                            isLinking = false;
                        }
                    } else {
                        AppContext.setSn(LsyQPBtSearchQpos.this, sn);
                        MeA.i("A--------");
                        Intent intentTo = getIntent();
                        intentTo.putExtra("sn", sn);
                        setResult(RESULT_CODE, intentTo);
                        MeA.i("InitializationLandi---->BtSearch..");
                        isLinking = false;
                        finish();
                    }
                } else if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
                }
            } else {
                // During setup, this branch refreshes the batch and trace numbers from the reader
                // so that buildSigninData sends current values, then signs in on a new thread
                // while initing holds.
                AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
                String batchNo = posIdTable.get("merchantId");
                if (batchNo != null && !"".equals(batchNo)) {
                    AppContext.batchNo = batchNo.substring(0, 6);
                    AppContext.systemTrackingNumber = batchNo.substring(6, 12);
                } else {
                    AppContext.batchNo = "000000";
                    AppContext.systemTrackingNumber = "000000";
                }
                AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
                if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
                    new Thread() {

                        @Override
                        public void run() {

                            MeA.i("初始化进回调方法-------》启动签到线程");
                            if (initing) {
                                buildSigninData();
                            }
                        }
                    }.start();
                }
            }
        }

        @Override
        public void onEmvICCExceptionData(String tlv) {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        /**
         * 更新工作密钥回调方法
         */
        @Override
        public void onRequestUpdateWorkKeyResult(
                QPOSService.UpdateInformationResult updateInformationResult) {
            // On success it stores tck and, while setup is running, moves on to processBatchNo; a
            // failure counts as a master key retry through SIGN_IN_FAILED_NEED_MK.
            if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
                AppContext.setTck(LsyQPBtSearchQpos.this, tck);
                if (initing) {
                    processBatchNo();
                }
            } else {
                UIHelper.sendMsgToHandler(handler,
                        SIGN_IN_FAILED_NEED_MK);
            }
        }

        @Override
        public void onError(QPOSService.Error errorState) {
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> decodeData) {
        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestBatchData(String batchData) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display requestDisplay) {

        }

        @Override
        public void onSetParamsResult(boolean arg0,
                                      Hashtable<String, Object> arg1) {
            if (arg0) {
                // true finishes setup with OPERATE_SUCCESS, which opens QPSwipAndPIN; false is
                // shown as E14#.
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            } else {
                UIHelper.sendMsgToHandler(
                        handler,
                        OPERATE_FAILED,
                        getString(R.string.error_call_dev, ":E14#")
                                + "onSetParamsResult");
            }
        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0,
                                            Hashtable<String, String> arg1) {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onRequestSetPin() {

        }

        /**
         * 设置主密钥回调函数
         */
        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
            MeA.i("onReturnSetMasterKeyResult:---A19---- " + isSuccess
                    + ",initing: " + initing);
            // Once the master key is stored, sign-in is tried again while setup runs; a refusal
            // goes to UPDATE_ARGS_FAILED, which clears the saved flags and disconnects.
            if (isSuccess) {
                if (initing) {
                    startSignIn();
                }
            } else {
                UIHelper.sendMsgToHandler(handler,
                        UPDATE_ARGS_FAILED,
                        getString(R.string.error_call_dev, ":E15#") + "12");
            }
        }

        /**
         * The card, PIN, ICC, NFC and transaction callbacks from here on have empty bodies; this
         * screen only connects to and sets up the reader.
         */
        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {

        }

        @Override
        public void onRequestTransactionLog(String arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onRequestTime() {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arg0) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {
        }

        @Override
        public void onRequestIsServerConnected() {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        @Override
        public void onGetPosComm(int mod, String amount, String posid) {

        }

        @Override
        public void onPinKey_TDES_Result(String pinBlock) {
        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(
                HashMap<String, String> arg0) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onRequestCalculateMac(String arg0) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean result, String config) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> batchSendAPDUResult) {

        }

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

    }
}
