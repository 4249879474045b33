/*
 * Connects the card reader reached through AppContext.qpos, either reconnecting a saved device at
 * once or running a Bluetooth discovery for the user to pick from. Discovery results reach a
 * BtAdapter through the handler. A pick stops the search and starts the connect on a worker
 * thread. MyQPOSServiceListener reports the outcome, which then leads through onDevOpen and, for
 * most callers, a serial-number read in onQposId. The isSearching and isLinking flags are shared
 * by the UI thread, the worker and the callbacks. Each failure shows a text ending in a code from
 * E00 to E04 through showFailed.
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

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.Hashtable;

/**
 * Screen for finding and connecting an A19 (QPOS) reader over Bluetooth through AppContext.qpos.
 * A reader saved before is connected again at once; else the phone's Bluetooth search lists the
 * readers named "MPOS...". Request codes 200 to 206 only want the link (RESULT_OK); 904830 and
 * 90483 want the serial number back under RESULT_CODE; any other caller gets the reader checked
 * and, when its serial number changed or it was never set up, QPInitializationQpos.
 */
public class QPBtSearchQpos extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * True from searchDevice until stopDev; it decides whether the button starts or stops, and
     * stopDev does nothing while it is false.
     */
    private boolean isSearching = false;
    /**
     * True while a connect or the serial read that follows is running; it blocks further list
     * picks and tells the back key to drop the link.
     */
    private boolean isLinking = false;

    /**
     * Message codes for the handler only. FIND_DEVICE_FINISH sharing 200 with JUST_RECONN_DEV is
     * harmless because request codes never reach the handler.
     */
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int FIND_DEVICE_FAILED = -100;

    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;

    private static final int NEXT_STEP_FAILED = -400;
    private static final int NEXT_STEP_SUCCESS = 400;

    /**
     * Equal to the first of the request codes 200 to 206 that onDevOpen treats as link-only.
     */
    public static final int JUST_RECONN_DEV = 200;
    /**
     * Returned to callers asking for the serial number, carrying it under "sn". The back key also
     * returns it, with no data, for request code 904830.
     */
    public static final int RESULT_CODE = 904831;

    /**
     * The saved device or the one picked from the list; it is stored again once the link succeeds.
     */
    private MeDevizeInfo chooseDevice;
    private BtAdapter bluetoothAdapter;
    /**
     * The latest device found; the receiver passes it to the FIND_ONE_DEVICE case through this
     * field, not through the message.
     */
    private MeDevizeInfo newDevice;
    private ListView lvBluetooth;
    private TextView toLinkBt;
    private ImageView waitingForLink;
    private Button startSearch;
    private ProgressBar progressBar;
    private int requestCode;
    private BluetoothAdapter mAdapter;
    private BroadcastReceiver recvBTScan = null;
    /**
     * Installed on the shared AppContext.qpos in onCreate and again in onResume, so this screen
     * gets the callbacks whenever it is in front.
     */
    private QposCallBack listener = new MyQPOSServiceListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_search_bt_conn);
        final TextView title = (TextView) findViewById(R.id.title_serach_bt);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
        // With no extra this is 0, which falls into the default branches: read the serial number
        // and run the full check.
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
        AppContext.qpos.initListener(listener);
        chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.Qpos, MeDevizeMode.BLUETOOTH);
        if (chooseDevice != null) {
            title.setText(R.string.search_conn_ing);
            toLinkBt.setVisibility(View.VISIBLE);
            toLinkBt.setText(chooseDevice.name);
            waitingForLink.setVisibility(View.VISIBLE);
            lvBluetooth.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startSearch.setVisibility(View.GONE);
            // The reconnect path hides the list, progress bar and search button; bluetoothAdapter
            // stays null because nothing here can add to a list.
            startOpenDev(chooseDevice);
        } else {
            title.setText(R.string.search_and_conn);
            waitingForLink.setVisibility(View.GONE);
            lvBluetooth.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            startSearch.setVisibility(View.VISIBLE);
            // The search UI is set up only on this path, so onItemClick and FIND_ONE_DEVICE can
            // only occur once it exists.
            bluetoothAdapter = new BtAdapter(this);
            lvBluetooth.setAdapter(bluetoothAdapter);
            lvBluetooth.setOnItemClickListener(this);
            startSearch.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.qpos.initListener(listener);
    }

    /**
     * Shows the error in orange in place of everything else on the screen; the screen offers no
     * retry from here.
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
        // The waiting image's background must be an AnimationDrawable. It is started on focus
        // because an animation started before the window has focus does not run.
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
        if (v.getId() == R.id.choose_blue_start) {
            // The same button starts a search or stops the one that is running.
            if (!isSearching) {
                searchDevice();
            } else {
                stopDev();
            }
        }
    }

    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        try {
            // getDefaultAdapter returns null on a device without Bluetooth; the isEnabled call
            // then throws, and that ends in the E00 error below.
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mAdapter.isEnabled()) {
                // The system prompt to turn Bluetooth on opens without the code waiting for the
                // user's answer.
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
            recvBTScan = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only names starting with "MPOS" are listed; a device that reports no
                        // name is skipped.
                        if (device != null && device.getName() != null && device.getName().startsWith("MPOS")) {
                            newDevice = new MeDevizeInfo(MeDevizeType.Qpos, MeDevizeMode.BLUETOOTH);
                            newDevice.id = device.getAddress();
                            newDevice.name = device.getName();
                            UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE);
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(recvBTScan, filter);
            // Each device found arrives as ACTION_FOUND; ACTION_DISCOVERY_FINISHED ends the search
            // through FIND_DEVICE_FINISH.
            mAdapter.startDiscovery();
        } catch (Exception e) {
            MeA.e("searchDevice,error:", e);
            UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
        }
    }

    /**
     * Undoes searchDevice: cancels discovery, unregisters the receiver and restores the button;
     * the onDestroy and back-key calls add nothing when no search is running.
     */
    private void stopDev() {
        if (isSearching) {
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            if (mAdapter != null) {
                mAdapter.cancelDiscovery();
            }
            if (recvBTScan != null) {
                unregisterReceiver(recvBTScan);
                // Cleared so that a later call does not unregister the same receiver twice, which
                // would throw IllegalArgumentException.
                recvBTScan = null;
            }
            isSearching = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A pick made while a connect is already running is ignored.
        if (!isLinking) {
            chooseDevice = bluetoothAdapter.getDevizeInfo(position);
            MeA.i("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
            MeTools.showDialog(this);
            // Discovery is ended before connecting, since a running discovery slows Bluetooth
            // connections.
            stopDev();
            startOpenDev(chooseDevice);
        }
    }

    private void startOpenDev(final MeDevizeInfo di) {
        MeA.i("start open device..." + di.name + ",address:" + di.id);
        // The connect runs off the main thread; only errors thrown by the call itself are handled
        // here.
        new Thread() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    // The outcome arrives on the listener: onRequestQposConnected or
                    // onRequestNoQposDetected.
                    AppContext.qpos.connectBluetoothDevice(true, 25, di.id);
                } catch (Exception e) {
                    // A thrown error reports E02. A connect attempt that finds no reader reports
                    // E03 from onRequestNoQposDetected instead.
                    isLinking = false;
                    MeA.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread, reached through OPEN_DEVICE_SUCCESS.
     */
    private void onDevOpen() {
        switch (requestCode) {
            // Link-only callers: the device is saved, RESULT_OK is set and no serial number is
            // read, so batch and trace numbers keep their old values.
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
                AppContext.setMeDeviceInfo(false, chooseDevice, this);
                setResult(RESULT_OK);
                AppContext.setMeCurrDevizeType(this, MeDevizeType.Qpos);
                isLinking = false;
                finish();
                break;
            default:
                // The serial number comes back on onQposIdResult.
                AppContext.qpos.getQposId();
                break;
        }
    }

    /**
     * Any exception here, such as a posId shorter than 20 characters or absent, is caught in
     * onQposIdResult and shown as E04.
     */
    private void onQposId(Hashtable<String, String> posIdTable) {
        // Characters 4 to 19 of posId are the serial number; merchantId holds the batch and trace
        // numbers that the sign-in wrote (6 + 6 digits).
        String sn = posIdTable.get("posId").substring(4, 20);
        String batchNo = posIdTable.get("merchantId");
        AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
        // A merchantId of "123456654321" gives batch 123456 and trace 654321; a shorter or missing
        // one resets both to "000000".
        if (batchNo != null && batchNo.length() >= 12) {
            AppContext.batchNo = batchNo.substring(0, 6);
            AppContext.systemTrackingNumber = batchNo.substring(6, 12);
        } else {
            AppContext.batchNo = "000000";
            AppContext.systemTrackingNumber = "000000";
        }
        // Only the two serial-number request codes return the serial to the caller; every other
        // caller continues to the setup check.
        if (requestCode != 904830 && requestCode != 90483) {
            // isInit is true only when a serial was stored before, it matches this reader's and
            // setup succeeded. With nothing stored yet the result is false and the setup screen
            // opens.
            boolean isInit = !"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn) && AppContext.isInitSuccess();
            // The new serial is saved only after the comparison, so the check above uses the
            // previously stored one.
            AppContext.setSn(this, sn);
            AppContext.setMeDeviceInfo(false, chooseDevice, this);
            isLinking = false;
            if (isInit) {
                // The success toast and finish happen in the handler on the main thread.
                UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
            } else {
                MeTools.closeDialog();
                AppContext.setMeCurrDevizeType(this, MeDevizeType.Qpos);
                // The setup screen starts before this one finishes, and no result is set for the
                // caller.
                startActivity(new Intent(this, QPInitializationQpos.class));
                finish();
            }
        } else {
            AppContext.setSn(this, sn);
            AppContext.setMeDeviceInfo(false, chooseDevice, this);
            // The starting intent is reused as the result data, with the serial added to it.
            Intent intent = getIntent();
            intent.putExtra("sn", sn);
            setResult(RESULT_CODE, intent);
            isLinking = false;
            finish();
        }
    }

    /**
     * Created on the main thread, so every case below runs there; all screen changes made from the
     * receiver, the worker thread and the listener go through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_ONE_DEVICE:
                    // bluetoothAdapter exists here because FIND_ONE_DEVICE is only sent from the
                    // search path.
                    bluetoothAdapter.addDevize(newDevice);
                    break;
                case FIND_DEVICE_FINISH:
                    // A discovery that ends by itself resets the controls the same way the stop
                    // button does.
                    stopDev();
                    break;
                case FIND_DEVICE_FAILED:
                    // The search controls are reset here directly, not through stopDev, before the
                    // error replaces the list.
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                case OPEN_DEVICE_FAILED:
                // Both failures close the progress dialog opened by the list pick.
                case NEXT_STEP_FAILED:
                    MeTools.closeDialog();
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case NEXT_STEP_SUCCESS:
                    MeTools.closeDialog();
                    // Reached only when the reader was already set up with the same serial number.
                    MeTools.showToast(QPBtSearchQpos.this, getString(R.string.search_conn_succ));
                    AppContext.setMeCurrDevizeType(QPBtSearchQpos.this, MeDevizeType.Qpos);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Back stops a running search and drops a pending link. A caller using 904830 gets RESULT_CODE
     * with no data; any other caller gets the default canceled result unless one was set earlier.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            if (isLinking) {
                AppContext.qpos.disconnectBT();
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

    @Override
    protected void onPause() {
        // Closes the progress dialog whenever the screen leaves the foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the discovery receiver, if any, before the handler is cleared.
        stopDev();
        handler = null;
        super.onDestroy();
    }

    /**
     * Callbacks from AppContext.qpos. The connect outcomes are posted to the handler, while the
     * serial result is handled directly inside onQposIdResult.
     */
    class MyQPOSServiceListener extends QposCallBack {
        @Override
        public void onRequestQposConnected() {
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
        }

        @Override
        public void onRequestNoQposDetected() {
            // Cleared so the user can pick another device from the list after this failure.
            isLinking = false;
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            try {
                onQposId(posIdTable);
            } catch (Exception e) {
                // Any error in reading the serial clears AppContext.posExist, releases the link
                // flag and shows E04.
                isLinking = false;
                AppContext.posExist = false;
                UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
            }
        }
    }
}
