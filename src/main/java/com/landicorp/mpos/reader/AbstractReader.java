/*
 * Drives the link to a card reader: searching for devices, opening, closing, exchanging bytes,
 * cancelling, firmware download and audio-jack setup. Most public calls pack their work into a
 * Message and post it to one background HandlerThread. That thread handles the messages one at a
 * time, in queue order, against the shared mCommunicationManager. Open and close outcomes go back
 * to the main looper through mMainHandler. Exchange results arrive through
 * CommunicationCallBackImp, which hands most of them to an abstract processResultOn* hook on a
 * newly started thread. init must run before the calls that post messages, and an openDevice must
 * pick a manager before exchanges can succeed.
 */
package com.landicorp.mpos.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.landiMposAduioCheck.GetConfigAdapter;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners.*;
import com.landicorp.mpos.reader.model.MPosContext;
import com.landicorp.mpos.reader.model.MPosResultCode;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.ProductInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the packer and the five result hooks, and turn raw replies into calls on the
 * listener fields declared at the end.
 */
abstract class AbstractReader {
    private static final String DEBUG_TAG           = "AbstractReader";
    /**
     * 20 * 1000 = 20000. request(AbstractPacket) passes this unchanged as the timeout in msg.arg1,
     * and the manager's exchangeData receives it from there.
     */
    private static int          DEFAULT_TIMEOUT     = 20 * 1000;
    protected static final long COMMAND_NONE        = 0;
    private HandlerThread       mCommunicationHandlerThread = null;
    private Handler             mCommunicationHandler       = null;
    private Handler             mMainHandler                = null;
    /**
     * init resets this to COMMAND_NONE. In this class it is otherwise only read and written
     * through the protected accessors.
     */
    protected long mCommandId                               = COMMAND_NONE;               // "COMMAND_NONE" represents no
                                                                                          // command is sent.
    protected boolean isShowLog = true;

    private Context mContext;
    /**
     * Null until an openDevice overload sets it from the device's channel. Every handler case
     * checks it before use, and a null manager turns an open into openFail and an exchange into
     * error 16.
     */
    private CommunicationManagerBase             mCommunicationManager;       // 通信管理者

    // 通信回调
    private CommunicationCallBackImp             mCommunicationCallback;

    /**
     * Bundled audio parameter file, used when the per-model file on external storage is missing or
     * storage is not mounted.
     */
    private static final String M15_PATH_RESOURCE_STRING    = "com/landicorp/robert/comm/setting/M15CommParams.xml";
    /**
     * audioCommParam and cp are built in openAudioDevice and read by the MESSAGE_TYPE_OPEN_AUDIO
     * case. If both loads return null, cp keeps whatever value it had before, which is null on a
     * first open.
     */
    private AudioCommParam audioCommParam;
    private CommParamLoader<AudioCommParam> param;
    private CommParameter cp;
    private GetConfigAdapter audioAdapter;

    /**
     * Must be called before openDevice, closeDevice, send or exchangeData, because those
     * dereference mCommunicationHandler without a null check. searchDevices and the audio adapter
     * also need the context and main handler that are set here.
     */
    public synchronized void init(Context context) {
        mContext = context;
        mCommunicationHandlerThread = new HandlerThread("CommunicationWithDeviceThread");
        mCommunicationHandlerThread.start();
        this.mCommunicationCallback = new CommunicationCallBackImp();
        // The handler is created only after start(), because HandlerThread.getLooper() returns
        // null for a thread that is not started and otherwise waits until the looper is ready.
        mCommunicationHandler = new CommunicationWithDeviceHandler(mCommunicationHandlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
        mCommandId = COMMAND_NONE;
        Log.e(DEBUG_TAG, CommunicationManagerBase.getLibVersion());
        CommunicationManagerBase.getLogCtrl().setDebugLevel(0);
        MPosContext.setContext(context);
        // The "audio" loader is used later by openAudioDevice for both the file-system and the
        // resource lookup.
        this.param = new CommParamLoader<AudioCommParam>("audio");
    }

    /**
     * Looper.quit() drops any messages still queued, unlike quitSafely. After this, cancelExchange
     * and updateFirmware silently do nothing, while calls that post without a null check would
     * throw. mCommunicationManager is not cleared, so isConnected still asks it.
     */
    public synchronized void uninit() {
        mCommunicationHandlerThread.getLooper().quit();
        mCommunicationHandler = null;
        mMainHandler = null;
        mContext = null;
    }

    /**
     * isShowLog also gates the hex dumps of sent and received data and the error-code log in the
     * callback.
     */
    public void setShowLog(boolean isShowLog){
        this.isShowLog = isShowLog;
        BluetoothLog.setBluetoothLog(isShowLog);
    }

    /**
     * Start to discover devices.
     */
    public synchronized void startSearchDev(DeviceSearchListener devSearchListener, boolean searchUsb, boolean searchBluetooth, long timeoutSecs) {
        // Runs on the caller's thread, not the communication thread. It needs mContext, so init
        // must have been called.
        CommunicationManagerBase.searchDevices(devSearchListener, searchUsb, searchBluetooth, timeoutSecs,
                mContext);
    }

    public ArrayList<DeviceInfo> getBondedDevices() {
        return CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH,
                mContext).getBondedDevices();
    }

    public synchronized void stopSearchDev() {
        CommunicationManagerBase.stopSearchDevices();
    }

    /**
     * Break the device open process.
     */
    public void breakOpenProcess(){
        // Called directly rather than queued, so it is not stuck behind an open message that the
        // communication thread is still handling.
        if(mCommunicationManager != null){
            mCommunicationManager.breakOpenProcess();
        }
    }

    /**
     * Open a device.
     *
     * @param device
     * @param openDeviceListener
     */
    public synchronized void openDevice(DeviceInfo device, OpenDeviceListener openDeviceListener) {
        // The listener is read from this shared field only when the message is handled. Two
        // openDevice calls made before the first is handled both report to the second listener.
        this.openDeviceListener = openDeviceListener;

        Message msg = Message.obtain();
        msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_OPEN;

        // With a null device, the manager keeps its previous value and msg.obj stays null. If no
        // manager was ever set, the handler reports openFail.
        if (device != null) {
            mCommunicationManager = CommunicationManagerBase.getInstance(device.getDevChannel(), mContext);
            msg.obj = device.getIdentifier();
        }

        mCommunicationHandler.sendMessage(msg);
    }

    /**
     * Open a device in the given communication mode.
     *
     * @param device
     * @param mode
     * @param openDeviceListener
     */
    public synchronized void openDevice(CommunicationMode mode,
                                        DeviceInfo device, final OpenDeviceListener openDeviceListener) {
        this.openDeviceListener = openDeviceListener;
        // device must not be null here: it is dereferenced before the later null check.
        mCommunicationManager = CommunicationManagerBase.getInstance(device.getDevChannel(), mContext);
        Log.e(DEBUG_TAG, "openDevice channel = " + device.getDevChannel());
        // Audio-jack devices ignore the mode argument. openAudioDevice loads the line parameters
        // and always opens in duplex.
        if (device.getDevChannel() == DeviceCommunicationChannel.AUDIOJACK) {
            this.openAudioDevice(device,openDeviceListener);
            return;
        }
        Message msg = Message.obtain();
        // Message.obtain() returns a message with what = 0. If mode matches neither branch (for
        // example null), what stays 0, which equals MESSAGE_TYPE_OPEN, and the device opens in
        // master-slave mode.
        if (CommunicationMode.MODE_MASTERSLAVE == mode) {
            msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_OPEN;
        } else if (CommunicationMode.MODE_DUPLEX == mode) {
            msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_OPEN_DUPLEX;
        }
        if (device != null) {
            msg.obj = device.getIdentifier();
        }
        mCommunicationHandler.sendMessage(msg);
    }

    /**
     * Looks for <sd-card path>TestApp/<model>/<model>.xml first, then the bundled M15 resource.
     * The posted message carries no obj, so the audio open passes a null identifier.
     */
    private synchronized void openAudioDevice(DeviceInfo device, final OpenDeviceListener openDeviceListener){
        this.openDeviceListener = openDeviceListener;
        SDCard sdCard = new SDCard();
        String xmlPath = sdCard.getSDCardPath() + "TestApp/" + ProductInfo.getModel() + "/" + ProductInfo.getModel() + ".xml";
        // The file system is tried only when external storage is mounted. Otherwise it goes
        // straight to the resource.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            audioCommParam = this.param.LoadFromFileSystem(xmlPath);
            if (audioCommParam == null)
                audioCommParam = this.param.LoadFromResource(M15_PATH_RESOURCE_STRING);
        }
        else {
            Log.e(DEBUG_TAG,"no sdcard");
            audioCommParam = this.param.LoadFromResource(M15_PATH_RESOURCE_STRING);
        }
        if (audioCommParam != null) {
            Log.e(DEBUG_TAG,"openAudioDevice audioCommParam != null");
            // cp wraps the loaded parameters as an audio-jack parameter set for the
            // MESSAGE_TYPE_OPEN_AUDIO case.
            cp = new CommParameter(audioCommParam, CommParameter.CommParamType.TYPE_AUDIOJACK);
        }
        Message msg = Message.obtain();
        msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_OPEN_AUDIO;
        mCommunicationHandler.sendMessage(msg);
    }

    /**
     * Each call replaces audioAdapter with a new GetConfigAdapter. Its error, success and progress
     * callbacks are relayed to the listener on the main looper through mMainHandler, so init must
     * have run first.
     */
    public synchronized void audioAdapter(Context mcontext, boolean checkSignal, final AudioAdapterListener listener){
        this.audioAdapter = new GetConfigAdapter(mcontext) {
            @Override
            public void onError(int errCode , String errDesc) {
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onError(errCode, errDesc);
                    }
                });
            }

            @Override
            public void onSuccess(String msg) {
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onAduioAdapterSucc();
                    }
                });
            }

            @Override
            public void showMessage(final String msg) {
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onAudioAdapterProgress(msg);
                    }
                });
            }
        };
        // Starts on the caller's thread, not on the communication thread, so it is not ordered
        // with the queued device messages.
        audioAdapter.startAdapter(checkSignal);
    }

    /**
     * Does nothing when no adapter has been started.
     */
    public synchronized void stopAudioAdapter(){
        if(null != audioAdapter)
            audioAdapter.stopAdapter();
    }

    /**
     * Open a device.
     *
     * @param context
     */
    public synchronized void openDevice(Context context, DeviceInfo device,
                                        OpenDeviceListener openDeviceListener) {
        // Calls init() again on every use, which starts a new communication thread each time; the
        // previous thread stops once its queued messages are handled.
        if (mCommunicationHandlerThread != null) {
            mCommunicationHandlerThread.quitSafely();
        }
        // init replaces the handler, main handler, callback and loader fields. Messages still
        // queued on the old thread read the same shared fields, so they use the current manager
        // and listeners.
        init(context);
        // Goes through the two-argument overload, so the device opens in master-slave mode.
        openDevice(device, openDeviceListener);
    }

    /**
     * Returns false before any openDevice has chosen a manager; otherwise the manager answers.
     */
    public boolean isConnected() {
        if (null == this.mCommunicationManager)
            return false;
        return this.mCommunicationManager.isConnected();
    }

    /**
     * Close the device.
     *
     * @param closeDeviceListener
     */
    public synchronized void closeDevice(CloseDeviceListener closeDeviceListener) {
        // The close outcome is reported through this field when the message is handled, on the
        // main looper.
        this.closeDeviceListener = closeDeviceListener;
        Message msg = Message.obtain();
        msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_CLOSE;
        mCommunicationHandler.sendMessage(msg);

    }

    /**
     * uninit runs only inside closeSucc, that is after the close message has been handled. Because
     * of that, quitting the looper cannot drop the close itself. destroySucc is called before the
     * handlers are cleared.
     */
    public synchronized void destroyDevice(final DestroyDeviceListener listener) {
        closeDevice(new CloseDeviceListener() {
            @Override
            public void closeSucc() {
                listener.destroySucc();
                uninit();
            }
        });
    }

    /**
     * Cancel the current trade.
     */
    public synchronized void cancelExchange() {
        // The cancel request is queued, so it is handled after any messages already waiting. It is
        // skipped silently before init or after uninit.
        Message msg = Message.obtain();
        msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_CANCELTRADE;
        if (mCommunicationHandler != null)
            mCommunicationHandler.sendMessage(msg);
    }

    public synchronized void cancelTrade(CancelTradeListener listener) {
        this.cancelListener = listener;
        cancelExchange();
    }

    /**
     * Send data to device without response(channel duplex mode).
     */
    public void send(byte[] cmdData,SendListener listener) {
        // Bytes are boxed because the handler case and the manager's exchangeData take a
        // List<Byte>. arg1 = 1 reaches that call unchanged as its second argument.
        List<Byte> NewData = new ArrayList<Byte>();
        for (int i=0; i<cmdData.length; i++) {
            NewData.add(cmdData[i]);
        }
        // A later send() replaces this listener before an earlier message is handled, so both
        // results then go to the newest listener.
        this.sendListener = listener;
        Message msg = Message.obtain();
        msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_EXCHANGE_DUPLEX;
        msg.obj = NewData;
        msg.arg1 = 1;
        mCommunicationHandler.sendMessage(msg);
    }

    /**
     * Creates the packer used to build instructions.
     *
     */
    protected abstract BasicPacker createInstructionPacker();

    /**
     * Download a firmware file to the device.
     *
     * @param data
     *            path of the firmware file.
     * @param callback
     *            receives the download progress and result.
     */
    public void updateFirmware(String data, DownloadCallback callback) {
        // The path travels in the message bundle under "filepath" and the callback in obj. If no
        // device has been opened, the handler skips the download and the callback receives
        // nothing.
        Message msg = Message.obtain();
        msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_DOWNLOAD;
        msg.obj = callback;
        Bundle bundle = new Bundle();
        bundle.putString("filepath", data);
        msg.setData(bundle);
        if (mCommunicationHandler != null)
            mCommunicationHandler.sendMessage(msg);
    }

    /**
     * Send a request to device.
     *
     * @param request
     *            the content to be sent to device
     */
    protected void request(AbstractPacket request) {
        // Any exception, for example from toBytes(), becomes processResultOnError(22, …) on the
        // caller's thread, not on a new thread as callback errors are.
        try {
            request(request, DEFAULT_TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
            processResultOnError(22, MPosResultCode.getDescription(22));
        }
    }

    /**
     * send a request to device within time out.
     * @param requst
     *            the content to be sent to device
     * @param timeout
     *            The timeout of request.
     */
    protected void request(AbstractPacket requst, int timeout) throws Exception {
        // Exceptions from serialising the packet propagate to the caller.
        exchangeData(requst.toBytes(), timeout);
    }

    /**
     * exchange byte[] data from or to device within time out.
     *
     * @param cmdData
     *            data packet to be sent to device.
     * @param timeout
     *            The timeout of request.
     */
    protected void exchangeData(byte[] cmdData, int timeout) {
        // Copies each byte into a list for the List<Byte> overload, so a zero-length array becomes
        // an empty list that is still queued.
        List<Byte> NewData = new ArrayList<>();
        for (int i = 0; i < cmdData.length; i++) {
            NewData.add(cmdData[i]);
        }
        exchangeData(NewData, timeout);
    }

    /**
     * These accessors let subclasses read or replace the shared state. Replacing the handler or
     * manager affects every message handled afterwards.
     */
    protected CommunicationManagerBase getmCommunicationManager() {
        return mCommunicationManager;
    }

    protected void setmCommunicationManager(CommunicationManagerBase mCommunicationManager) {
        this.mCommunicationManager = mCommunicationManager;
    }

    protected CommunicationCallBackImp getmCommunicationCallback() {
        return mCommunicationCallback;
    }

    protected void setmCommunicationCallback(CommunicationCallBackImp mCommunicationCallback) {
        this.mCommunicationCallback = mCommunicationCallback;
    }

    public Context getmContext() {
        return mContext;
    }

    protected void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    protected HandlerThread getmCommunicationHandlerThread() {
        return mCommunicationHandlerThread;
    }

    protected void setmCommunicationHandlerThread(HandlerThread mCommunicationHandlerThread) {
        this.mCommunicationHandlerThread = mCommunicationHandlerThread;
    }

    protected Handler getmCommunicationHandler() {
        return mCommunicationHandler;
    }

    protected void setmCommunicationHandler(Handler mCommunicationHandler) {
        this.mCommunicationHandler = mCommunicationHandler;
    }

    protected Handler getmMainHandler() {
        return mMainHandler;
    }

    protected void setmMainHandler(Handler mMainHandler) {
        this.mMainHandler = mMainHandler;
    }

    protected long getmCommandId() {
        return mCommandId;
    }

    protected void setmCommandId(long mCommandId) {
        this.mCommandId = mCommandId;
    }

    /**
     * exchange List<Byte> data from or to device within time out.
     *
     * @param requst
     *            data packet to be sent to device.
     * @param timeout
     *            The timeout of request.
     */
    private void exchangeData(List<Byte> requst, int timeout) {
        // The timeout rides in arg1 and the callback is added only when the message is handled.
        // mCommunicationHandler must be non-null.
        Message msg = Message.obtain();
        msg.what = CommunicationWithDeviceHandler.MESSAGE_TYPE_EXCHANGE;
        msg.obj = requst;
        msg.arg1 = timeout;
        mCommunicationHandler.sendMessage(msg);
    }

    /**
     * The hooks are called from newly started threads, and processResultOnError also from
     * request() on the caller's thread. Implementations therefore cannot assume the main thread or
     * any ordering between calls.
     */
    protected abstract void processResultOnError(int errCode, String errMsg);

    protected abstract void processResultOnProgress(byte[] arg0);

    protected abstract void processResultOnReceive(byte[] receivedData);

    protected abstract void processResultOnSendOK();

    protected abstract void processResultOnTimeout();

    /** process with response data which is received. **/
    private class CommunicationCallBackImp implements CommunicationCallBack {
        /**
         * Error codes 20 and 21 first broadcast "com.landicorp.bleBroadcast" with
         * deviceState=close and are then forwarded. Codes 12 and 13 stop here and never reach
         * processResultOnError. Example: 20 broadcasts and forwards, 12 does neither, 18 only
         * forwards.
         */
        @Override
        public void onError(final int arg0, final String errDesc) {
            if(isShowLog){
                Log.e("arg0==", arg0 + "");
            }
            if(arg0 == 20 || arg0 == 21){
                Intent i = new Intent();
                i.setAction("com.landicorp.bleBroadcast");
                i.putExtra("deviceState", "close");
                // Needs mContext, which uninit sets to null.
                mContext.sendBroadcast(i);
            }
            if (arg0 == 12 || arg0 == 13){
                return;
            }
            // The subclass hook runs on its own thread so the manager's callback returns at once.
            // Two callbacks close together may therefore be processed in either order.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    processResultOnError(arg0, errDesc);
                }
            }.start();
        }

        @Override
        public void onProgress(final byte[] arg0) {
            // Progress data is handed over without copying, so the subclass sees the same array
            // the manager passed in.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    processResultOnProgress(arg0);
                }
            }.start();
        }

        @Override
        public void onReceive(final byte[] receivedData) {
            if (isShowLog) {
                // The hex dump of the reply is built only when logging is on.
                Log.d(DEBUG_TAG, "Recv Data from M35:" + StringUtil.bytesToHexString(receivedData,
                        receivedData.length));
            }
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    processResultOnReceive(receivedData);
                }
            }.start();
        }

        @Override
        public void onSendOK() {
            // Send completion reaches the subclass on a separate thread, like the other results.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    processResultOnSendOK();
                }
            }.start();
        }

        @Override
        public void onTimeout() {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    processResultOnTimeout();
                }
            }.start();
        }
    }

    /** send the data to the communication with device's queue. **/
    private class CommunicationWithDeviceHandler extends Handler {
        // 通信者所服务方式
        public static final int MESSAGE_TYPE_OPEN = 0x00; // 打开主从模式
        public static final int MESSAGE_TYPE_CLOSE = 0x01; // 关闭通道
        public static final int MESSAGE_TYPE_EXCHANGE = 0x02; // 数据交互--主从模式
        public static final int MESSAGE_TYPE_DOWNLOAD = 0x03; // 下载升级
        public static final int MESSAGE_TYPE_CANCELTRADE = 0x04; // 取消当前交易
        public static final int MESSAGE_TYPE_OPEN_DUPLEX = 0x05; // 打开通道：支持双工模式
        public static final int MESSAGE_TYPE_EXCHANGE_DUPLEX = 0x06; // 通信：支持双工模式
        public static final int MESSAGE_TYPE_OPEN_AUDIO = 0x07; // 打开通道：支持音频

        /**
         * Bound to the communication thread's looper, so handleMessage runs there, one message at
         * a time, in the order posted.
         */
        public CommunicationWithDeviceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case reads the shared manager and listener fields at handling time, not at
            // posting time.
            Log.e(DEBUG_TAG, "msg.what = " + msg.what);
            switch (msg.what) {
                case MESSAGE_TYPE_OPEN:
                    // A null manager (no device ever given) ends the open with openFail posted to
                    // the main looper.
                    if (mCommunicationManager == null) {
                        if (openDeviceListener != null) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    openDeviceListener.openFail();
                                }
                            });
                        }
                        return;
                    }
                    // A return value of 0 means the open worked; any other value is reported as
                    // openFail. No callback is registered here, because master-slave exchanges
                    // pass mCommunicationCallback with each request.
                    if (mCommunicationManager.openDevice((String) msg.obj) == 0) {
                        if (openDeviceListener != null) {
                            mMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    openDeviceListener.openSucc();
                                }
                            });
                        }
                    } else {
                        if (openDeviceListener != null) {
                            mMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    openDeviceListener.openFail();
                                }
                            });
                        }

                    }
                    break;
                // closeSucc is posted whether or not a manager exists, and the result of
                // closeDevice() is not checked.
                case MESSAGE_TYPE_CLOSE:
                    if (mCommunicationManager != null)
                        mCommunicationManager.closeDevice();
                    if (closeDeviceListener != null) {
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                closeDeviceListener.closeSucc();
                            }
                        });
                    }
                    break;
                case MESSAGE_TYPE_EXCHANGE:
                    // The array is built only for the log line; the manager receives the original
                    // list.
                    byte[] data2Send = com.landicorp.robert.comm.util.StringUtil.ByteList2byteArray((List<Byte>) msg.obj);
                    if (isShowLog) {
                        Log.d(DEBUG_TAG, "Send Data 2 M35:" + StringUtil.bytesToHexString(data2Send,
                                data2Send.length));
                    }
                    // Without a manager, the subclass gets error 16 on a new thread. A non-zero
                    // exchangeData return gives error 18. Otherwise the reply, progress, timeout
                    // or errors arrive through mCommunicationCallback.
                    if (mCommunicationManager == null) {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                processResultOnError(16,
                                        MPosResultCode.getDescription(16));
                            }
                        }.start();

                        return;
                    } else {
                        if (mCommunicationManager != null
                                && mCommunicationManager.exchangeData(((List<Byte>) msg.obj),
                                msg.arg1, mCommunicationCallback) != 0) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    processResultOnError(18, MPosResultCode
                                            .getDescription(18));
                                }
                            }.start();
                        }
                    }
                    break;
                case MESSAGE_TYPE_DOWNLOAD: // 下载
                    Bundle bundle = msg.getData();
                    // Reads the path that updateFirmware stored in the bundle; the callback was
                    // placed in msg.obj.
                    String filepath = (String) bundle.get("filepath");
                    if (mCommunicationManager != null)
                        mCommunicationManager.downLoad(filepath, (DownloadCallback) msg.obj);
                    break;
                case MESSAGE_TYPE_CANCELTRADE:
                    // Cancelling is skipped when no device has been opened.
                    if (mCommunicationManager != null)
                        mCommunicationManager.cancelExchange();

                    break;
                case MESSAGE_TYPE_OPEN_DUPLEX:
                    if (mCommunicationManager == null) {
                        if (openDeviceListener != null) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    openDeviceListener.openFail();
                                }
                            });
                        }
                        return;
                    }
                    // Duplex open registers mCommunicationCallback once, so data the device sends
                    // on its own also reaches CommunicationCallBackImp.
                    if (mCommunicationManager.openDevice((String) msg.obj,
                            mCommunicationCallback,
                            CommunicationMode.MODE_DUPLEX) == 0) {
                        if (openDeviceListener != null) {
                            mMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    openDeviceListener.openSucc();
                                }
                            });
                        }
                    } else {
                        if (openDeviceListener != null) {
                            mMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    openDeviceListener.openFail();
                                }
                            });
                        }

                    }
                    break;
                case MESSAGE_TYPE_EXCHANGE_DUPLEX:
                    byte[] sendData = com.landicorp.robert.comm.util.StringUtil.ByteList2byteArray((List<Byte>) msg.obj);
                    if (isShowLog) {
                        Log.d(DEBUG_TAG, "Send Data 2 M35:" + StringUtil.bytesToHexString(sendData,
                                sendData.length));
                    }
                    // Duplex sends report to sendListener instead of the result hooks:
                    // sendFail(16) with no manager, sendSucc on a 0 return, and sendFail(18)
                    // otherwise, each on a new thread.
                    if (mCommunicationManager == null) {
                        if (sendListener != null) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    sendListener.sendFail(16);
                                }
                            }.start();
                        }
                        return;
                    } else {
                        if (mCommunicationManager != null
                                && mCommunicationManager
                                .exchangeData((List<Byte>) msg.obj, msg.arg1) == 0) {
                            if (sendListener != null) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        sendListener.sendSucc();
                                    }
                                }.start();
                            }
                        } else {
                            if (sendListener != null) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        sendListener.sendFail(18);
                                    }
                                }.start();
                            }
                        }
                    }
                    break;
                case MESSAGE_TYPE_OPEN_AUDIO:
                    if(mCommunicationManager == null){
                        if(openDeviceListener != null){
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    openDeviceListener.openFail();
                                }
                            });
                        }
                        return;
                    }
                    // Uses cp from openAudioDevice together with the identifier in msg.obj, which
                    // openAudioDevice leaves null, and always opens in duplex mode with the shared
                    // callback.
                    if (mCommunicationManager.openDevice((String) msg.obj,cp,
                                mCommunicationCallback,
                                CommunicationMode.MODE_DUPLEX) == 0) {
                        if(openDeviceListener != null){
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    openDeviceListener.openSucc();
                                }
                            });
                        }
                    }else{
                        if(openDeviceListener != null){
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    openDeviceListener.openFail();
                                }
                            });
                        }
                    }

                    break;
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 回调集合
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected OpenDeviceListener openDeviceListener;
    /**
     * openDeviceListener, closeDeviceListener, sendListener and cancelListener are assigned in
     * this class. Each holds only the listener of the most recent call of its kind.
     */
    protected CloseDeviceListener closeDeviceListener;
    protected SendListener sendListener;
    protected CancelTradeListener cancelListener;

    /**
     * None of the fields from here to the end is assigned in this class. Each is protected and
     * starts null.
     */
    protected QuerryKeyInfoListener querryKeyInfoListener;
    protected LoadTrackKeyListener loadTrackKeyListener;
    protected LoadPinKeyListener loadPinKeyListener;
    protected LoadMacKeyListener loadMacKeyListener;
    protected LoadSessionKeyListener loadSessionKeyListener;
    protected GetDolDataListener getDolDataListener;
    protected GetPANListener getPANListener;
    protected GetPANCipherListener getPANCipherListener;
    protected EncryptPinDataListener encryptPinDataListener;
    protected CalcMacListener calcMacListener;
    protected SetDateTimeListener setDateTimeListener;
    protected GetDateTimeListener getDateTimeListener;
    protected SetTerminalInfoListener setTerminalInfoListener;
    protected GetTrackDataListener getTrackDataListener;
    protected GetTrackDataPlainListener getTrackDataPlainListener;
    protected BeepListener beepListener;
    protected DisplayLinesListener displayLinesListener;
    protected GetPrintStateListener getPrintStateListener;
    protected ClearReversalListener clearReversalListener;
    protected ReadReversalListener readReversalListener;
    protected WriteReversalListener writeReversalListener;
    protected PowerUpICCardListener powerUpICCardListener;
    protected SendAPDUListener sendAPDUListener;
    protected PowerDownICCardListener powerDownICCardListener;
    protected SetAidVersionListener setAidVersionListener;
    protected SetPubKeyVersionListener setPubKeyVersionListener;
    protected StartEmvTradeListener startEmvTradeListener;
    protected SendCommandListnener sendCommandListnener;
    protected FinalSelectListener finalSelectListener;
    protected GetTrackDataCipherListener getTrackDataCipherListener;
    protected AddAidListener addAidListener;
    protected AddPubKeyListener addPubKeyListener;
    protected LoadMasterKeyListener loadMasterKeyListener;
    protected PrintListener printListener;

    protected WaitingCardListener waitingCardListener;
    protected WaitingCardUnplugListener waitingCardUnplugListener;
    protected EMVProcessListener eMVProcessListener;
    protected EMVStopListener eMVStopListener;
    protected EMVCompleteListener eMVCompleteListener;
    protected EMVContinueTradeListener eMVContinueTradeListener;

    protected GetCipherDataListener getCipherDataListener;
    protected TestCommunicationLinkListener testCommunicationLinkListener;
    protected AddPubKeyCipherListener addPubKeyCipherListener;
    protected LoadX509CrtListener loadX509CrtListener;
    protected ReadX509CrtListener readX509CrtListener;
    protected SetTLVListener setTLVListener;
    protected GetDeviceCapabilityListener getDeviceCapabilityListener;
    protected SetBackLightLevelListener setBackLightLevelListener;
    protected ActiveM1CardListener activeM1CardListener;
    protected AuthM1CardListener authM1CardListener;
    protected ReadM1CardDataListener readM1CardDataListener;
    protected WriteM1CardDataListener writeM1CardDataListener;
    protected SecureReadM1CardDataListener secureReadM1CardDataListener;
    protected SecureWriteM1CardDataListener secureWriteM1CardDataListener;
    protected ResetDeviceListener resetDeviceListener;
    protected EnterFirmwareUpdateModeListener enterFirmwareUpdateModeListener;
    protected PackAndEncDataListener packAndEncDataListener;
    protected LoadQrCodePublicKeyListener loadQrCodePublicKeyListener;
    protected CheckICCardOnListener checkICCardOnListener;
    protected GetDeviceInfoListener getDeviceInfoListener;
    protected ClearScreenAndBackLightOffListener clearScreenAndBackLightOffListener;
    protected ClearScreenListener clearScreenListener;
    protected GetDeviceElectricityListener getDeviceElectricityListener;
    protected BackLightOffListener backLightOffListener;
    protected WaitForInputDataListener waitForInputDataListener;
    protected EnctyprDataByMposListener enctyprDataByMposListener;
    protected DecryptDataByMposListener decryptDataByMposListener;
    protected AddDataToM1CardListener addDataToM1CardListener;
    protected CopyDataFromM1CardListener copyDataFromM1CardListener;
    protected SubDataFromM1CardListener subDataFromM1CardListener;
    protected SetUserDataListener setTraceNOListener;
    protected GetUserDataListener getTraceNOListener;
    protected UpdateMasterKeyListener updateMasterKeyListener;
    protected BackLightOnListener backLightOnListener;
    protected GetDeviceKeyBoardListener keyBoardInputListener;
    protected CreateQrCodeImageListener createQrCodeImageListener;
    protected GetSignatureDataListener getSignatureDataListener;
    protected GetTaximeterDataListener getTaximeterDataListener;
    protected GetSignImageListener getSignImageListener;
    protected ConfigDolListener configDolListener;
    protected LightOnListener lightOnListener;
    protected LightOffListener lightOffListener;
    protected GetRandomCodeListener getRandomCodeListener;
    protected InputPinListener inputPinListener;
    protected DeleteAidListener deleteAidListener;
    protected DeletePubKeyListener deletePubKeyListener;
    protected ClearAidsListener clearAidsListener;
    protected ClearPubKeysListener clearPubKeysListener;
    protected AcquireKeyLoadRequestDataListener acquireKeyLoadRequestDataListener;
    protected DispatchServerAuthenDataListener dispatchServerAuthenDataListener;
    protected AcquireTerminalAuthenDataListener acquireTerminalAuthenDataListener;
    protected InputPinLengthListener inputPinLengthListener;
    protected PowerOffW1CardListener powerOffW1CardListener;
    protected RequestRSAPinListener requestRSAPinListener;
    protected CreateKeyPairListtener createKeyPairListtener;
    protected DeleteAllOfflineFlowListener deleteAllOfflineFlow;
    protected DeleteOfflineFlowListener deleteOfflineFlowListener;
    protected GetOfflineFlowNumListener getOfflineFlowNum;
    protected ReadOfflineFlowListener readOfflineFlowListener;
    protected QpbocStartListener qpbocStartListener;
    protected YJ_InputPinListener yjInputPinListener;
}
