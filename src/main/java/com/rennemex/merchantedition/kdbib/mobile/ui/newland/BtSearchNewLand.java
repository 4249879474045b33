/*
 * Connects an ME30 card reader over Bluetooth through the shared AppContext.newLandPos controller,
 * then either returns a result to the caller or moves on to the initialization screen. If a saved
 * ME30 Bluetooth device exists it reconnects at once; otherwise the user runs a ten-second search
 * and taps a listed device to open it. Search, open, serial-number and close calls run on worker
 * threads, and their listener callbacks report through message codes to one Handler, which makes
 * the view changes and starts the next step. The isSearching and isLinking flags are shared by
 * those threads and the UI.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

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
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.POSDetailInfo;

public class BtSearchNewLand extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * True from the moment a search starts until it times out, fails or is stopped; the search
     * button reads it to choose between starting and stopping.
     */
    private boolean isSearching = false;
    /**
     * Set on the worker thread just before a device is opened and cleared on every failure or
     * finish path; it blocks list taps and tells the back key whether the device must be closed.
     */
    private boolean isLinking = false;

    /**
     * Message codes sent to the handler; positive codes mean progress or success and negative
     * codes carry an error text in msg.obj.
     */
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FINISH = 200;//蓝牙搜索完成
    private static final int FIND_DEVICE_FAILED = -100;

    private static final int OPEN_DEVICE_SUCCESS = 300;//打开设备成功
    private static final int OPEN_DEVICE_FAILED = -300;

    private static final int NEXT_STEP_FAILED = -400;
    private static final int NEXT_STEP_SUCCESS = 400;

    /**
     * Holds either the saved device found in onCreate or the list entry the user tapped, and is
     * what gets saved once the open succeeds.
     */
    private MeDevizeInfo chooseDevice;
    private BtAdapter bluetoothAdapter;
    /**
     * Written by the search callback thread and read by the handler, so each FIND_ONE_DEVICE
     * message adds whatever device the field holds when the handler runs.
     */
    private MeDevizeInfo newDevice;
    private ListView lvBluetooth;
    private TextView toLinkBt;//成功连接后显示的蓝牙名称
    private ImageView waitingForLink;//等待链接
    private Button startSearch;//开始搜索按钮
    private ProgressBar progressBar;//进度条
    /**
     * Read from the "REQUEST_CODE" extra and 0 when the extra is absent; onDevOpen, getSn and the
     * back key branch on it.
     */
    private int requestCode;//请求码
    /**
     * Same value as the first reconnect-only case handled in onDevOpen.
     */
    public static final int JUST_RECONN_DEV = 200;
    /**
     * Result code returned to the caller, with or without the serial number, on the paths that
     * hand back to it.
     */
    public static final int RESULT_CODE = 904363;//搜索蓝牙界面返回码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView adds content, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_search_bt_conn);
        final TextView title = (TextView) findViewById(R.id.title_serach_bt);//标题标签
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);//正在连接的蓝牙
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);//蓝牙设备列表
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);//进度条
        startSearch = (Button) findViewById(R.id.choose_blue_start);//开始搜索按钮
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);//等待连接
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);//请求码
        // Looks up a previously saved ME30 Bluetooth device; its presence decides between
        // reconnecting straight away and showing the search screen.
        chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.ME30, MeDevizeMode.BLUETOOTH);
        if (chooseDevice != null) {
            title.setText(R.string.search_conn_ing);
            toLinkBt.setVisibility(View.VISIBLE);
            toLinkBt.setText(chooseDevice.name);//显示设备名称
            waitingForLink.setVisibility(View.VISIBLE);
            lvBluetooth.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startSearch.setVisibility(View.GONE);
            // The list adapter and click listeners are never set up on this branch, so only the
            // connecting view and its animation are shown.
            startOpenDev(chooseDevice);
        } else {
            title.setText(R.string.search_and_conn);
            waitingForLink.setVisibility(View.GONE);
            lvBluetooth.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            startSearch.setVisibility(View.VISIBLE);
            // The adapter exists only on the search branch; discovered devices are added to it
            // through the handler.
            bluetoothAdapter = new BtAdapter(this);
            lvBluetooth.setAdapter(bluetoothAdapter);
            lvBluetooth.setOnItemClickListener(this);
            startSearch.setOnClickListener(this);
        }
    }

    /**
     * Turns the status text into an orange error message and hides the list, progress bar, button
     * and animation, so after a failure the user can only leave the screen.
     */
    private void showFailed(String info) {
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(getResources().getColor(R.color.orange));
        toLinkBt.setText(info);
        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The background of the waiting image is cast to AnimationDrawable and runs only while the
        // window has focus, stopping when focus is lost.
        AnimationDrawable animationDrawable = (AnimationDrawable) waitingForLink.getBackground();
        if (hasFocus) {
            animationDrawable.start();
        } else {
            animationDrawable.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        // The same button toggles between starting and stopping a search, depending on
        // isSearching.
        if (v.getId() == R.id.choose_blue_start) {
            if (!isSearching) {
                searchDevice();
            } else {
                stopDev();
            }
        }
    }

    /**
     * Updates the button and progress bar on the UI thread first, then calls searchDev on a new
     * thread with a 10000 ms timeout; its results reach the UI only as handler messages.
     */
    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread((new Runnable() {
            public void run() {
                try {
                    /**
                     * 搜索蓝牙键盘十秒后，没有搜索到则相当于超时
                     */
                    AppContext.newLandPos.searchDev(new DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo deviceInfo, int rtnCode) {
                            // Per the comment below, code 0 reports one device and 1 reports the
                            // timeout; any other code is treated as an error and mapped to text
                            // through mEMsgCodeMap.
                            if (rtnCode == 0) {
                                //deviceInfo.address 蓝牙的地址---唯一
                                //deviceInfo.bluetoothName 蓝牙名称
                                if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.address) && !TextUtils.isEmpty(deviceInfo.bluetoothName)) {
                                    MeA.i("newland search bt:" + deviceInfo.bluetoothName + "address:" + deviceInfo.address);
                                    if (deviceInfo.bluetoothName.startsWith("ME30")) {//只显示以ME30开头的蓝牙设备
                                        newDevice = new MeDevizeInfo(MeDevizeType.ME30, MeDevizeMode.BLUETOOTH);
                                        newDevice.id = deviceInfo.address;
                                        newDevice.name = deviceInfo.bluetoothName;
                                        UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE);
                                    }
                                }
                            } else if (rtnCode == 1) {
                                //0 表示正确返回 1表示超时
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                            } else {
                                // The error text is error_call_dev formatted with ":D00", followed
                                // by the mapped text for the return code.
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":D00") + AppContext.mEMsgCodeMap.getByCode(rtnCode, CodeType.NL));

                            }
                        }
                    }, 10000);
                } catch (Exception e) {
                    MeA.e("searchDevice,error:", e);
                    // Reached if searchDev itself throws, as opposed to reporting an error code
                    // through the listener.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":D01"));
                }
            }
        })).start();

    }

    /**
     * 停止搜索界面
     */
    private void stopDev() {
        // Does nothing unless a search is running, so onItemClick and the back key can call it
        // when idle.
        if (isSearching) {
            MeA.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            try {
                AppContext.newLandPos.stopSearchDev(0);
            } catch (Exception e) {
                MeA.e("stopDev ,err:", e);
                // Sent as OPEN_DEVICE_FAILED so the handler closes the dialog and shows the error;
                // isSearching is still cleared below.
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":D02"));
            }
            isSearching = false;
            MeA.i("停止搜索888");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while a device is being opened, so a second open cannot start.
        if (!isLinking) {
            this.chooseDevice = bluetoothAdapter.getDevizeInfo(position);
            MeA.i("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
            // The progress dialog stays up through opening and reading the serial; the handler,
            // getSn and onPause close it.
            MeTools.showDialog(this);
            // The search is stopped before opening the chosen device.
            stopDev();
            startOpenDev(chooseDevice);
        }


    }

    /**
     * 开始打开设备
     *
     * @param di 选择的设备
     */
    private void startOpenDev(final MeDevizeInfo di) {
        MeA.i("start open device..." + di.name + ",address:" + di.id);
        // Any exception thrown while starting the open clears isLinking and is reported as a ":D3"
        // connection failure.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    openDev(di);
                } catch (Exception e) {
                    isLinking = false;
                    MeA.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":D3");
                }
            }
        };
        thread.start();
    }


    private void openDev(MeDevizeInfo info) {
        // The device is built from the saved name and the Bluetooth address stored as id at
        // discovery.
        DeviceInfo di = new DeviceInfo(info.name, info.id);
        AppContext.newLandPos.openDevice(di, new OpenDeviceListener() {

            @Override
            public void result(int rtnCode) {
                // 0 means opened; 1001 is shown with the search_bt_none text; any other code is
                // shown as "D4:" plus the mapped text.
                if (rtnCode == 0) {
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
                } else if (rtnCode == 1001) {
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.search_bt_none));
                    isLinking = false;
                } else {
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, "D4:" + AppContext.mEMsgCodeMap.getByCode(rtnCode, CodeType.NL));
                    isLinking = false;
                }
            }
        });
    }

    /**
     * Runs on the UI thread from the handler; the caller's request code picks between only
     * reconnecting and reading the serial.
     */
    private void onDevOpen() {
        switch (requestCode) {
            // Request codes 200 to 206 only need the link restored: the device is saved, ME30
            // becomes the current type, RESULT_OK is returned and the serial is not read.
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
                AppContext.setMeDeviceInfo(false, chooseDevice, this);
                setResult(RESULT_OK);
                MeA.i("InitializationNewLand---->JUST_RECONN_DEV..success");
                AppContext.setMeCurrDevizeType(this, MeDevizeType.ME30);
                isLinking = false;
                finish();
                break;
            // Every other code, including 0 when no extra was passed, reads the serial number on a
            // worker thread.
            default:
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            getSn();
                        } catch (Exception e) {
                            isLinking = false;
                            UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":D05"));
                        }
                    }
                };
                thread.start();
                break;
        }
    }

    /**
     * 获取设备序列号
     */
    private void getSn() {
        // The callback stores the serial and the device, then finishes, returns to the caller or
        // opens the initialization screen.
        AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {
            @Override
            public void result(POSDetailInfo posDetailInfo, int errCode) {
                if (errCode == 0) {
                    String csn = posDetailInfo.getCSN();
                    // Codes 83474 and 90483 hand the serial straight back to the caller; every
                    // other code compares it with the stored one.
                    if (requestCode != 83474 && requestCode != 90483) {
                        // Evaluated before setSn overwrites the stored serial; e.g. stored "A",
                        // read "A" and a successful earlier init gives true, while a read of "B"
                        // gives false and leads to initialization.
                        boolean isInit = !"".equals(AppContext.getSn()) && AppContext.getSn().equals(csn) && AppContext.isInitSuccess();
                        AppContext.setSn(BtSearchNewLand.this, csn);
                        AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchNewLand.this);
                        if (isInit) {// 如果序列号相同，并且初始化成功，则提示连接成功
                            UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                            isLinking = false;
                        } else {
                            isLinking = false;
                            MeTools.closeDialog();
                            // The dialog is closed before leaving, and this screen finishes so
                            // that back does not return to it.
                            final Intent intent = new Intent(BtSearchNewLand.this, InitializationNewLand.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        AppContext.setSn(BtSearchNewLand.this, csn);
                        AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchNewLand.this);
                        // Reuses the launching intent, adding the serial under "sn", as the result
                        // data.
                        final Intent intent = getIntent();
                        intent.putExtra("sn", csn);
                        setResult(RESULT_CODE, intent);
                        MeA.i("InitializationNewLand---->BtSearch..");
                        isLinking = false;
                        finish();
                    }
                } else {
                    MeA.i("get sn ,errCode:" + errCode);
                    // A serial read failure also marks the reader as not present in
                    // AppContext.posExist.
                    UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":D06") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.NL));
                    AppContext.posExist = false;
                    isLinking = false;
                }
            }
        });
    }


    /**
     * Created on the UI thread, so every message is handled there and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_ONE_DEVICE:
                    // Adds the device currently held in newDevice to the list.
                    bluetoothAdapter.addDevize(newDevice);
                    break;
                case FIND_DEVICE_FINISH:
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    break;
                case FIND_DEVICE_FAILED:
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    // A message without text shows an empty error line.
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                case OPEN_DEVICE_FAILED:
                    MeTools.closeDialog();
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                // The serial matched and initialization had succeeded, so ME30 becomes the current
                // type and the screen closes with a toast and no result set.
                case NEXT_STEP_SUCCESS:
                    MeTools.closeDialog();
                    MeTools.showToast(BtSearchNewLand.this, getString(R.string.search_conn_succ));

                    AppContext.setMeCurrDevizeType(BtSearchNewLand.this, MeDevizeType.ME30);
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
    };

    /**
     * Back stops any search, closes a device that is mid-open, and for request code 83474 returns
     * RESULT_CODE with no data before finishing; the key event is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            if (isLinking) {
                closeDev();
            }
            if (requestCode == 83474) {
                MeA.i("InitializationLandi---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Closes the device on a worker thread; the result code is only logged.
     */
    private void closeDev() {
        new Thread() {
            @Override
            public void run() {
                AppContext.newLandPos.closeDevice(
                        new CloseDeviceListener() {
                            @Override
                            public void result(int i) {
                                MeA.i("newLandPos.stop()..");
                            }
                        }
                );
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog whenever the screen is paused.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }
}
