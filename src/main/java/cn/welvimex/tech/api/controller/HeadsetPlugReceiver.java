/*
 * Brings the audio-jack link to a card reader up and down in response to headset plug broadcasts.
 * On plug-in it clears the shared send queue and resets the sequence counters. If the link is not
 * already up, it starts recording and runs a repeating timer task that sends a handshake until the
 * connected flag is set or ten attempts pass. Each attempt picks the output amplitude from a
 * per-model table, then a stored preference, then a low/high fallback. Responses reach the
 * handler, which checks the header CRC before passing them to CardInfoController. On unplug, all
 * shared connection flags are cleared.
 */
package cn.welvimex.tech.api.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.api.pcm.AudioDataDecode;
import cn.welvimex.tech.api.pcm.AudioDataEncode;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private Context context;
    private CardInfoController cic;
    /**
     * The two amplitude levels written to AudioDataEncode.amplitude; they are also persisted as
     * their decimal strings "0" and "1".
     */
    private static final int lowAmplitude = 0;
    private static final int highAmplitude = 1;

    private static final String PREFERENCES_NAME = "amplitude";
    /**
     * Keyed by Build.MODEL; an entry here overrides both the stored preference and the
     * attempt-count fallback in every connect attempt.
     */
    private static Map<String, Integer> phone2Amplitude = new HashMap<String, Integer>();

    static {
        phone2Amplitude.put("GT-I9103", lowAmplitude);
        phone2Amplitude.put("GT-I9000", lowAmplitude);
        phone2Amplitude.put("GT-S5830", lowAmplitude);
        phone2Amplitude.put("HTC A510c", lowAmplitude);
        phone2Amplitude.put("HTC Desire S", lowAmplitude);
        phone2Amplitude.put("HTC ONE X", lowAmplitude);
        phone2Amplitude.put("XT928", lowAmplitude);
        phone2Amplitude.put("MI-ONE C1", lowAmplitude);
        phone2Amplitude.put("MI 1S", lowAmplitude);

        phone2Amplitude.put("MI 2S", highAmplitude);
        phone2Amplitude.put("HUAWEI C8812", highAmplitude);
        phone2Amplitude.put("U9200", highAmplitude);
        phone2Amplitude.put("HUAWEI U9508", lowAmplitude);

    }

    /**
     * One Timer serves every connect cycle; connectTask holds the current task so that a new
     * plug-in can cancel the previous one before scheduling.
     */
    private Timer timer = new Timer();
    private SendMsgQueue sendMsgQueue;
    private Thread sendThread;
    /**
     * Attempts in the current connect cycle; reset by connectDevices and read and updated on the
     * timer thread.
     */
    private int connectTimes;
    private TimerTask connectTask;

    private SharedPreferences spf;

    /**
     * The handler field initializer has already run when this body executes, so the
     * CardInfoController receives a non-null handler and delivers parsed responses to
     * handleMessage.
     */
    public HeadsetPlugReceiver(Context context) {
        this.context = context;
        cic = new CardInfoController(handler);
        sendMsgQueue = new SendMsgQueue(context);
        spf = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The plug broadcast carries "state": 0 means unplugged and 1 means plugged; any other
        // value is ignored.
        if (intent.hasExtra("state")) {
			/* 拔出外部设备 */
            if (intent.getIntExtra("state", 0) == 0) {
                outofHeadset();
            } else if (intent.getIntExtra("state", 0) == 1) {// 插入外部设备
                inHeadset();
            }
        }
    }

    private void inHeadset() {
        // Drops commands left over from an earlier session so that they are not sent to the newly
        // plugged device.
        SendMsgQueue.queue.clear();
        // The listener receives 0 for plug-in, 1 for unplug and -1 for a failed connect (see the
        // handler).
        DeviceImpl.headSetStateListener.getHeadSetState(0);
        // current is in plugging
        GlobalConstant.hasHeadSet = true;
        GlobalConstant.currentPacketSeq = 0;
        OrderConstant.PACKET_SEQUENCE = 0;
        Utils.setMaxVolume(context);
        if (!GlobalConstant.isConnected) {
            connectDevices();
        }
    }

    private void outofHeadset() {
        DeviceImpl.headSetStateListener.getHeadSetState(1);
        // Recording is stopped only if it is running, so repeated unplug events do no harm here.
        if (cic.getRecordState()) {
            cic.stopRecording();
        }
        GlobalConstant.currentPacketSeq = 0;
        OrderConstant.PACKET_SEQUENCE = 0;
        // While this flag is false, SendMsgQueue.insert rejects every command except code 20.
        GlobalConstant.checkCustomerPassed = false;
        GlobalConstant.isConnected = false;
        // Clearing hasHeadSet ends SendMsgQueue.run's loop, makes insert drop new commands, and
        // sends a running connect task to its stop branch.
        GlobalConstant.hasHeadSet = false;
        AudioDataDecode.startFlag = false;
        GlobalConstant.isUpgrading = false;
    }

    private void connectDevices() {
        if (!cic.getRecordState()) {
            cic.startRecording();
        }
        // The period is the handshake's retransmit time minus 700 ms; for example, 1500 would give
        // an attempt every 800 ms. Timer.schedule throws IllegalArgumentException unless the
        // result is positive.
        long repeat = OrderConstant
                .reTransportTime(OrderConstant.requestOrder((short) 1)) - 700;
        // Without this, a second plug-in would leave two tasks sending handshakes in parallel.
        if (connectTask != null) {
            connectTask.cancel();
        }
        connectTimes = 0;
        // Delay 0, so the first handshake goes out immediately.
        timer.schedule(connectTask = new TimerTask() {

            @Override
            public void run() {
                if (GlobalConstant.hasHeadSet && !GlobalConstant.isConnected) {
                    if (phone2Amplitude != null && !phone2Amplitude.isEmpty() && phone2Amplitude.containsKey(Build.MODEL)) {
                        AudioDataEncode.amplitude = phone2Amplitude.get(Build.MODEL);
                        System.out.println("-----MODEL------------>" + Build.MODEL);
                    } else {
                        String amplitude = spf.getString("amplitude", "");
                        // With no stored value, runs with connectTimes 0 to 6 use the low
                        // amplitude and runs 7 to 9 use the high one, so the last three of the ten
                        // handshakes are louder.
                        if (amplitude == null || amplitude.equals("")) {
                            // switch to the high amplitude after several failed attempts
                            if (connectTimes >= 7) {
                                AudioDataEncode.amplitude = highAmplitude;
                            } else {
                                AudioDataEncode.amplitude = lowAmplitude;
                            }
                        } else {
                            // Only this class writes the value, always from String.valueOf of an
                            // int, so the parse succeeds for values it stored.
                            AudioDataEncode.amplitude = Integer.valueOf(amplitude);
                        }
                    }
                    connectTimes++;
                    // Reached on the tenth run: recording stops, the task cancels itself and the
                    // handler reports failure. cancel only blocks future runs, so this run still
                    // sends the handshake below.
                    if (connectTimes >= 10) {
                        if (cic.getRecordState()) {
                            cic.stopRecording();
                        }
                        this.cancel();
                        Message msg = new Message();
                        msg.what = -1;
                        handler.sendMessage(msg);
                        connectTimes = 0;
                    }
                    cic.sendInstruction(OrderConstant.requestOrder((short) 1));
                    // 129 is 1 | 0x80, following the command | 0x80 rule that SendMsgQueue.run
                    // applies to queued packets.
                    GlobalConstant.exceptedInstruction = 129;
                } else {
                    // Runs once the headset is gone or the link is up, and starts a worker that
                    // loops until hasHeadSet is false. Each connect cycle that ends here starts
                    // its own thread.
                    sendThread = new Thread(sendMsgQueue);
                    sendThread.start();
                    if (GlobalConstant.isConnected) {
                        // Saved only on success, so the next connect on a model missing from the
                        // table starts with the amplitude that worked.
                        spf.edit().putString("amplitude", String.valueOf(AudioDataEncode.amplitude)).apply();
                    }
                    this.cancel();
                }
            }
        }, 0, repeat);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * receiver, and throws if that thread has none.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 2 carries a decoded response. Responses shorter than six entries are
                // dropped, because the four header entries and the two CRC entries are needed.
                case 2:
                    @SuppressWarnings("unchecked")
                    List<Short> data = (List<Short>) msg.obj;
                    if (data != null && data.size() >= 6) {
                        handleResponseData(data);
                    }
                    break;
                case -1:// 连接失败。
                    DeviceImpl.headSetStateListener.getHeadSetState(-1);
                    break;
            }
        }

        // Copies the list into an array and computes CRC16 over entries 0 to 3. The result is
        // compared with entry 4 (high) and entry 5 (low); on a mismatch the packet is silently
        // discarded.
        private void handleResponseData(List<Short> data) {
            short[] responsePack = new short[data.size()];
            for (int i = 0; i < data.size(); i++) {
                responsePack[i] = data.get(i);
            }

            short[] headWithoutCRC = new short[4];
            for (int i = 0; i < 4; i++) {
                headWithoutCRC[i] = responsePack[i];
            }
            short clientCRC_H = responsePack[4];
            short clientCRC_L = responsePack[5];
            short[] headerCRC = CRCUtil.getCRC16(headWithoutCRC);
            if (clientCRC_H == headerCRC[0] && clientCRC_L == headerCRC[1]) {
                cic.handleMsg(responsePack);
            }
        }
    };

    /**
     * write data to file
     *
     * @param filePath
     * @param content
     * @param flags
     */
    public static void writeFileSdcard(String filePath, String content, boolean flags) {
        // flags is FileOutputStream's append switch. The text is encoded with the platform default
        // charset, and any exception is only printed.
        try {
            FileOutputStream fis = new FileOutputStream(filePath, flags);
            fis.write(content.getBytes());
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
