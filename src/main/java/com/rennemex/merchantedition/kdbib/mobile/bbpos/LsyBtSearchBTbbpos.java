/*
 * Drives one card-reader setup screen: the user scans for Bluetooth readers, taps one to connect
 * through the shared caller AppContext.mEBTbbposCaller, the reader's serial is read and stored,
 * and a sign-in request is posted to the server. SDK calls and the network request run on
 * throwaway worker threads, and their callbacks post message codes to the handler, which updates
 * the views on the main thread. The isSearching and isLinking flags are shared by those threads
 * and gate repeated scans and taps. The chain runs in a fixed order: scan, then item tap, then
 * connect and OPEN_DEVICE_SUCCESS, then onDevOpen. For a reconnect request code onDevOpen just
 * returns RESULT_OK; otherwise it runs getSn, then NEXT_STEP_SUCCESS, then startInit and
 * initialise, ending in OPERATE_SUCCESS or OPERATE_FAILED.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import com.bbpos.wisepad.WisePadController;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LsyBtSearchBTbbpos extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    public static final int RESULT_CODE = 904352;
    /**
     * Base for reconnect request codes: onDevOpen subtracts it, so request codes 200 to 205 only
     * reconnect and finish, while any other code goes on to read the serial and sign in.
     */
    public static final int JUST_RECONN_DEV = 200;

    /**
     * Message codes are only ever compared with msg.what inside the handler; failures are negative
     * and successes positive. They share no namespace with request codes even where values match
     * (200).
     */
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int OPEN_DEVICE_FAILED = -300;
    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int NEXT_STEP_FAILED = -400;
    private static final int NEXT_STEP_SUCCESS = 400;
    private static final int OPERATE_FAILED = -500;
    private static final int OPERATE_SUCCESS = 700;

    /**
     * Read from the "REQUEST_CODE" extra, defaulting to 0, which onDevOpen turns into -200 and so
     * treats as a full setup rather than a reconnect.
     */
    private int requestCode;
    /**
     * Backs the result list; showFailed replaces it with a fresh adapter, which empties the list
     * after any failure.
     */
    private BtAdapter bluetoothAdapter;
    private MeDevizeInfo newDevice;
    private ListView lvBluetooth;
    private ProgressBar progressBar;
    private Button startSearch;
    private ImageView waitingForLink;
    /**
     * Starts as the saved Bluetooth device of type M188 from AppContext and is replaced by the row
     * the user taps.
     */
    private MeDevizeInfo chooseDevice;
    /**
     * These fields are written by the initialise worker thread before it posts OPERATE_SUCCESS or
     * OPERATE_FAILED, and the handler reads them when that message arrives.
     */
    private JSONObject jsonObject2;
    private String posCati;
    private String shopNo;
    private String resultCode;
    private String resultMsg;
    private TextView toLinkBt;
    private double opentimeout = 10D;
    /**
     * Set true by searchDevice and cleared by stopDev or a scan failure; decides whether the start
     * button starts or stops a scan.
     */
    private boolean isSearching = false;
    /**
     * Set while a connect or serial read is in flight, so onItemClick ignores further taps and the
     * back key knows to disconnect.
     */
    private boolean isLinking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MeA.i("LsyBtSearchBTbbpos蓝牙搜索界面");
        setContentView(R.layout.me_lsy_search_bt_conn);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);
        ((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
        chooseDevice = AppContext.getMeDevizeInfo(LsyBtSearchBTbbpos.this, MeDevizeType.M188, MeDevizeMode.BLUETOOTH);
        // Initial layout: the list and the search button are shown, while the progress bar and the
        // waiting animation are hidden.
        waitingForLink.setVisibility(View.GONE);
        lvBluetooth.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        startSearch.setVisibility(View.VISIBLE);
        bluetoothAdapter = new BtAdapter(this);
        lvBluetooth.setAdapter(bluetoothAdapter);
        lvBluetooth.setOnItemClickListener(this);
        startSearch.setOnClickListener(this);
    }

    /**
     * Resets the screen after any failure: the reader is disconnected in the background, the
     * message is toasted, and the initial layout returns with an empty list, so the user must scan
     * again. It does not touch isSearching or isLinking; callers clear those first where needed.
     */
    private void showFailed(String message) {
        closeBbpos();
        MeTools.showToast(LsyBtSearchBTbbpos.this, message);
        waitingForLink.setVisibility(View.GONE);
        lvBluetooth.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        startSearch.setVisibility(View.VISIBLE);
        bluetoothAdapter = new BtAdapter(this);
        lvBluetooth.setAdapter(bluetoothAdapter);
        lvBluetooth.setOnItemClickListener(this);
        startSearch.setOnClickListener(this);
    }

    /**
     * The waiting image's background must be an AnimationDrawable or this cast fails. It is
     * started only once the window has focus, because frame animations do not run when started
     * earlier in onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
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
        // The single start button toggles between starting a scan and stopping the running one,
        // depending on isSearching.
        if (v.getId() == R.id.choose_blue_start) {
            if (!isSearching) {
                searchDevice();
            } else {
                stopDev();
            }
        } else if (v.getId() == R.id.main_head_back) {
            finish();
        }
    }

    /**
     * Switches the button to its stop label and shows progress on the main thread, then makes the
     * SDK scan call on a new thread. Results and errors arrive through the three callbacks and
     * reach the views only through handler messages.
     */
    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        MeA.i("开始搜索设备");
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.mEBTbbposCaller.searchDevice(new onBTv2DeviceListRefreshCallback() {
                        @Override
                        public void callback(int i, List<BluetoothDevice> devices) {
                            MeA.i("searchDevice -- SUCC" + devices.toString());

                            // Only result code 0 adds devices; any other code is dropped without a
                            // message.
                            if (i == 0) {
                                if (bluetoothAdapter != null) {
                                    for (int j = 0; j < devices.size(); j++) {
                                        newDevice = new MeDevizeInfo(MeDevizeType.M188, MeDevizeMode.BLUETOOTH);
                                        newDevice.name = devices.get(j).getName();
                                        newDevice.id = devices.get(j).getAddress();
                                        // Each found device is written into the shared newDevice
                                        // field and also carried in its FIND_ONE_DEVICE message.
                                        // The handler adds the device that the message carries.
                                        UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, newDevice);
                                    }
                                }
                            }
                        }
                    }, new onErrorCallback() {
                        @Override
                        public void callback(int errorCode, WisePadController.Error error, final String errorMessage) {
                            // Each known error value is mapped to a toast text with the V10 prefix
                            // and sent as FIND_DEVICE_FAILED. An error value outside these eight
                            // posts nothing, so the scan stays flagged as running.
                            if (error == WisePadController.Error.TIMEOUT) {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V10设备没有回复");
                            } else if (error == WisePadController.Error.UNKNOWN) {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V10未知错误");
                            } else if (error == WisePadController.Error.DEVICE_BUSY) {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V10装置忙碌");
                            } else if (error == WisePadController.Error.COMM_ERROR) {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V10通讯错误");
                            } else if (error == WisePadController.Error.FAIL_TO_START_BTV4) {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V10开启蓝牙失败");
                            } else if (error == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V10蓝牙未连接");
                            } else if (error == WisePadController.Error.BTV4_ALREADY_STARTED) {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V10蓝牙已经开启");
                            } else if (error == WisePadController.Error.BTV4_NOT_SUPPORTED) {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V10设备不支持");
                            }
                        }
                    }, new onBTv2ScanTimeoutCallback() {
                        // A scan timeout is treated like any other scan failure, so the list is
                        // reset.
                        @Override
                        public void callback(int errorCode) {
                            UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "搜索设备超时");
                        }
                    });
                } catch (Exception err) {
                    MeA.e("searchDevice,error:", err);
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":F00"));
                }
            }
        }.start();

    }

    /**
     * Does nothing unless a scan is running. isSearching is cleared even if stopping throws; the
     * throw posts OPEN_DEVICE_FAILED, whose showFailed resets the list.
     */
    private void stopDev() {
        if (isSearching) {
            MeA.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.INVISIBLE);
            try {
                AppContext.mEBTbbposCaller.stopScanBTv2();
            } catch (Exception err) {
                MeA.e("stopDev ,err:", err);
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":F01"));
            }
            isSearching = false;
            MeA.i("停止搜索888");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        // The tapped row is read from the adapter, the progress dialog is shown, and the scan is
        // stopped before connecting, so scanning and connecting never overlap from this screen.
        if (!isLinking) {
            chooseDevice = bluetoothAdapter.getDevizeInfo(position);
            MeTools.showDialog(this);
            stopDev();
            startOpenDev(chooseDevice);
        }
    }

    private void startOpenDev(MeDevizeInfo deviceInfo) {
        MeA.i("start open device..." + deviceInfo.name + ",address:" + deviceInfo.id);
        // The address is captured on the main thread before the worker thread starts; isLinking is
        // set inside the thread.
        String address = deviceInfo.id;

        new Thread() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    openDev(address);
                } catch (Exception err) {
                    isLinking = false;
                    MeA.e("openDev ,err:", err);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":F02");
                }

            }
        }.start();
    }

    private void openDev(String address) {
        // The local platform adapter shadows the list adapter field. getRemoteDevice throws
        // IllegalArgumentException for a malformed address; that escapes this method's try and is
        // caught in startOpenDev as F02.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

        try {
            MeA.i("打开设备。。");
            AppContext.mEBTbbposCaller.connectBTv2(new onBTv2ConnectedCallback() {
                @Override
                public void callback(int i) {
                    // Callback code 0 means connected; any other code clears isLinking and reports
                    // a device error with the V01 suffix.
                    if (i == 0) {
                        MeA.i("connectBTv2---succ");
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
                    } else {
                        isLinking = false;
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, "V01设备异常");
                    }
                }
            }, bluetoothDevice, new onErrorCallback() {
                @Override
                public void callback(int errorCode, WisePadController.Error error, final String errorMessage) {
                    MeA.i("connectBTv4----" + errorMessage);
                    isLinking = false;
                    // Connection errors are sent as FIND_DEVICE_FAILED rather than
                    // OPEN_DEVICE_FAILED, so the handler also restores the search button and hides
                    // progress before showFailed. The V11 prefix separates them from scan errors.
                    if (error == WisePadController.Error.TIMEOUT) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V11设备没有回复");
                    } else if (error == WisePadController.Error.UNKNOWN) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V11未知错误");
                    } else if (error == WisePadController.Error.DEVICE_BUSY) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V11装置忙碌");
                    } else if (error == WisePadController.Error.COMM_ERROR) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V11通讯错误");
                    } else if (error == WisePadController.Error.FAIL_TO_START_BTV4) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V11开启蓝牙失败");
                    } else if (error == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V11蓝牙未连接");
                    } else if (error == WisePadController.Error.BTV4_ALREADY_STARTED) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V11蓝牙已经开启");
                    } else if (error == WisePadController.Error.BTV4_NOT_SUPPORTED) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, "V11设备不支持");
                    }
                }
            });
        } catch (Exception err) {
            MeA.e("open err");
            isLinking = false;
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, "V02设备异常");
        }

    }

    private void onDevOpen() {
        // Runs on the main thread from OPEN_DEVICE_SUCCESS. For example, request code 203 gives 3,
        // matches a case, and finishes with RESULT_OK. Code 206 gives 6 and code 0 gives -200;
        // both fall to default, which reads the serial on a new thread.
        switch (requestCode - JUST_RECONN_DEV) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                setResult(RESULT_OK);
                MeA.i("Initializationbpos-bt---->JUST_RECONN_DEV..success");
                isLinking = false;
                finish();
                break;
            default:
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            getSn();
                        } catch (Exception err) {
                            isLinking = false;
                            UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
                        }
                    }
                }.start();
                break;
        }
    }

    /**
     * Asks the connected reader for its info table. With error code 0 and a non-empty "emvKsn"
     * entry, the first 14 characters are stored as the SN; a 20-character value, for example,
     * keeps characters 0 to 13. Every exit path clears isLinking; an empty value gives V05, a
     * non-zero code V03, and an SDK error V04 with the error text.
     */
    private void getSn() {
        MeA.e("获取SN号");
        AppContext.mEBTbbposCaller.getDeviceInfo(new onReturnDeviceInfoCallback() {
                    @Override
                    public void callback(int errorCode, Hashtable<String, String> data) {
                        if (errorCode == 0) {
                            MeA.e("resultCode == BTbbposCallback.RESULT_OK");
                            String sn = data.get("emvKsn");
                            if (!TextUtils.isEmpty(sn)) {
                                MeA.e("emvKsn不为空");
                                sn = sn.substring(0, 14);
                                AppContext.setSn(LsyBtSearchBTbbpos.this, sn);
                                UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                                isLinking = false;
                            } else {
                                UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":V05设备异常"));
                                isLinking = false;
                            }
                        } else {
                            UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":V03设备异常"));
                            isLinking = false;
                        }

                    }
                }, new onErrorCallback() {
                    @Override
                    public void callback(int errorCode, WisePadController.Error error, final String errorMessage) {
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":V04:" + errorMessage));
                        isLinking = false;
                    }
                }
        );
    }

    /**
     * Created during field initialisation on the main thread, so it runs on that thread's looper
     * and every callback result reaches the views there. Each failure case closes the progress
     * dialog before showFailed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                case OPEN_DEVICE_FAILED:
                    MeTools.closeDialog();
                    showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // The serial is now stored, so the success toast is shown and the server sign-in
                // starts.
                case NEXT_STEP_SUCCESS:
                    MeTools.showToast(LsyBtSearchBTbbpos.this, getString(R.string.search_conn_succ));
                    startInit();
                    break;
                case NEXT_STEP_FAILED:
                    MeTools.closeDialog();
                    showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Adds the device carried in this message, not the shared newDevice field, which a
                // later scan result may already have replaced.
                case FIND_ONE_DEVICE:
                    bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
                    break;
                // Also receives connection errors from openDev, so it clears the scan state in
                // either case before resetting the list.
                case FIND_DEVICE_FAILED:
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case FIND_DEVICE_FINISH:
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                // Reads the fields written by initialise. When resultCode is "00", the store and
                // terminal codes and the init flag are saved, orders are marked for refresh, and
                // BTbbposSwipAndPIN starts. Otherwise the stored SN is cleared, the init flag is
                // set false, and the server message is toasted.
                case OPERATE_SUCCESS:
                    MeTools.closeDialog();
                    if ("00".equals(resultCode)) {
                        MeA.e("签到成功");
                        MeA.e(posCati);
                        MeA.e(shopNo);

                        //将门店编号、终端号设置为不空说明成功
                        AppContext.setLsyStoreCode(LsyBtSearchBTbbpos.this, shopNo);
                        AppContext.setLsyTerminalCode(LsyBtSearchBTbbpos.this, posCati);
                        AppContext.setLsyInitSuccess(LsyBtSearchBTbbpos.this, true);
                        AppContext.updateOrders = true;
                        // Copying the launching intent carries its extras on to the next screen,
                        // with businessType 91 and searchflag "yes" added.
                        Intent intent = new Intent(getIntent());
                        intent.setClass(LsyBtSearchBTbbpos.this, BTbbposSwipAndPIN.class);
                        intent.putExtra("businessType", 91);
                        intent.putExtra("searchflag", "yes");
                        startActivity(intent);
                        finish();
                    } else {
                        AppContext.setSn(LsyBtSearchBTbbpos.this, "");
                        AppContext.setLsyInitSuccess(LsyBtSearchBTbbpos.this, false);
                        MeTools.showToast(LsyBtSearchBTbbpos.this, resultMsg);
                        finish();
                    }
                    break;
                case OPERATE_FAILED:
                    MeTools.closeDialog();
                    // The text comes from the resultMsg field, not from msg.obj.
                    showFailed("初始化失败：" + resultMsg);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops any scan, disconnects if a connection or serial read is in flight, and
        // finishes; returning true consumes the key so the default handling does not also run.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            if (isLinking) {
                closeDev();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeDev() {
        new Thread() {
            @Override
            public void run() {
                MeA.i("bTbbposCaller.stop()..");
                // Null-checks the shared caller before disconnecting; closeBbpos calls it without
                // this check.
                if (AppContext.mEBTbbposCaller != null) {
                    AppContext.mEBTbbposCaller.disconnectBTv2();
                }
            }
        }.start();
    }


    /**
     * 签到
     */
    private void startInit() {
        // Sign-in needs the SN stored by getSn; without one the user is told to choose the reader
        // again and nothing is sent.
        if (!TextUtils.isEmpty(AppContext.getSn())) {
            MeA.e("开始签到");
            initialise();
        } else {
            MeTools.showToast(LsyBtSearchBTbbpos.this, "请重新选择刷卡器！");
        }
    }

    /**
     * Posts the SN as "s" and the customer number as "c", with the login key, to the "bbp/si" path
     * under MeA.LEFU_MES_NEW on a worker thread. The response must hold resultCode and resultMsg,
     * plus a "result" object with posCati and shopNo when the code is "00". A missing key makes
     * getString throw, and that lands in the catch as OPERATE_FAILED.
     */
    private void initialise() {

        final Map<String, String> params = new HashMap<>();
        new Thread() {

            @Override
            public void run() {
                try {
                    params.put("s", AppContext.getSn());
                    params.put("c", AppContext.getCustomerNo());
                    String response = Caller.convertStreamToString(Caller.doPost2(params, AppContext.getLoginKey(), "Android", MeA.LEFU_MES_NEW
                            + "bbp/si"));
                    JSONObject jsonObject = new JSONObject(response);
                    resultCode = jsonObject.getString("resultCode");
                    resultMsg = jsonObject.getString("resultMsg");
                    // A non-"00" code posts OPERATE_FAILED and leaves posCati and shopNo
                    // untouched.
                    if (!"00".equals(resultCode)) {
                        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, resultMsg);
                    } else {
                        jsonObject2 = jsonObject.getJSONObject("result");
                        posCati = jsonObject2.getString("posCati");
                        shopNo = jsonObject2.getString("shopNo");
                        UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
                    }

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, e);
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog whenever the screen leaves the foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The handler is dropped, and the current device type in AppContext is reset to NULL when
        // the screen is destroyed.
        handler = null;
        AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
        super.onDestroy();
    }

    /**
     * 关闭设备
     */
    public void closeBbpos() {
        // Disconnects on a new thread so the SDK call never blocks the main thread, which calls
        // this from showFailed.
        new Thread() {
            @Override
            public void run() {
                AppContext.mEBTbbposCaller.disconnectBTv2();
            }
        }.start();
    }

}
