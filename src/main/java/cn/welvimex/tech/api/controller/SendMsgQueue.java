/*
 * Holds one static queue of outgoing packets and a worker that sends them one at a time with
 * retries. insert admits a packet only with a headset present and, except for code 20, after the
 * customer check. While not upgrading it skips codes already queued, and it rejects a packet once
 * more than 15 are waiting. run loops while hasHeadSet is true: it takes the next packet only
 * after GlobalConstant.responseSuccess is set, sends it and polls every 10 ms until the retransmit
 * deadline. After five unanswered sends it reports a timeout to that command's listener and
 * empties the queue. responseSuccess, the sequence counters and exceptedInstruction are shared
 * with the response side.
 */
package cn.welvimex.tech.api.controller;

import android.content.Context;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 消息队列，负责指令的发送与超时重发
 *
 */
public class SendMsgQueue implements Runnable {

    /**
     * Thread-safe
     */
    public static volatile Queue<short[]> queue = new ConcurrentLinkedQueue<short[]>();

    private Context context;
    private CardInfoController cic;
    private int reSendTimes;
    short[] instruction = null;

    /**
     * 构造方法.
     *
     * @param context
     */
    public SendMsgQueue(Context context) {
        this.context = context;
        cic = new CardInfoController();
    }

    /**
     * 方法作用:插入数据

     * @param instruction
     */
    public static void insert(short[] instruction) {
        // Without a headset the packet is discarded with no error.
        if (!GlobalConstant.hasHeadSet) {
            return;
        }
        try {
            // Index 2 is the command code. It drives the customer-check exemption, the duplicate
            // test and sendTimeOut's listener choice.
            short cmd = instruction[2];
            switch (cmd) {
                case 20:
                    offerInstruction(instruction, cmd);
                    break;

                default:
                    if (GlobalConstant.checkCustomerPassed) {
                        offerInstruction(instruction, cmd);
                    } else {
                        // Caught just below, so a rejected packet is only logged and the caller
                        // gets no signal.
                        throw new Exception("Your customer code is not matched,Please check it.");
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void offerInstruction(short[] instruction, short cmd) throws Exception {
        // An empty queue accepts the packet without a duplicate check.
        if (queue == null || queue.isEmpty()) {
            queue.offer(instruction);
            // Counts accepted packets; both plug handlers reset it to 0.
            OrderConstant.PACKET_SEQUENCE++;
        } else if (queue.size() > 15) {
            throw new Exception("The size of message queue should less than 15");
        } else {
            boolean shouldPut = true;
            // skip instructions already waiting in the queue, unless upgrading
            if (!GlobalConstant.isUpgrading) {
                Iterator<short[]> it = queue.iterator();
                while (it.hasNext()) {
                    short[] tmp = it.next();
                    if (tmp[2] == cmd) {
                        shouldPut = false;
                        break;
                    }
                }
            }
            if (shouldPut) {
                queue.offer(instruction);
                OrderConstant.PACKET_SEQUENCE++;
            }
        }
    }

    /**
     * 方法作用: 从消息队列获取数据

     *
     * @return
     */
    private short[] getTask() {
        try {
            if (queue.isEmpty()) {
                return null;
            }
            // Marks the taken packet as awaiting a reply; run keeps resending until the response
            // side sets this true again.
            GlobalConstant.responseSuccess = false;
            return queue.poll();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void run() {
        // Ends when the headset is unplugged, and this thread then exits.
        while (GlobalConstant.hasHeadSet) {
            // A packet is taken only once the previous one was answered or abandoned; otherwise
            // the same instruction is sent again.
            if (GlobalConstant.responseSuccess) {
                instruction = getTask();
                // clear the number of retry
                reSendTimes = 0;
            }
            // Nothing to send, so the loop sleeps 10 ms and checks again.
            if (instruction == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                if (GlobalConstant.hasHeadSet && !GlobalConstant.responseSuccess) {
                    // record the current status of the client
                    GlobalConstant.currentPacketSeq = (short) (0xF & instruction[1]);
                    // expect the response of this instruction
                    GlobalConstant.exceptedInstruction = (short) (instruction[2] | 0x80);
                    reSendTimes++;
                    // reSendTimes is 0 after a take and is incremented before each send, so passes
                    // 1 to 5 send and the sixth pass gives up.
                    if (reSendTimes > 5) {
                        // clear the number of retry
                        reSendTimes = 0;
                        short cmd = instruction[2];
                        // Setting the flag lets the next pass take a new packet, and clearing the
                        // queue means the other pending commands are dropped without a timeout
                        // report to their listeners.
                        GlobalConstant.responseSuccess = true;
                        instruction = null;
                        sendTimeOut(cmd);
                        queue.clear();
                        continue;
                    }
                    Utils.setMaxVolume(context);
                    // send the instruction
                    cic.sendInstruction(instruction);
                    // waiting for the response
                    long reTransportTime = System.currentTimeMillis() + OrderConstant.reTransportTime(instruction);
                    // During an upgrade every packet waits a fixed 3000 ms instead of its own
                    // retransmit time.
                    if (GlobalConstant.isUpgrading) {
                        reTransportTime = System.currentTimeMillis() + 3000;
                    }
                    // Sleeps at least once; if the deadline passes without a reply, the outer loop
                    // resends the same instruction.
                    do {
                        Thread.sleep(10);
                        if (GlobalConstant.responseSuccess) {
                            instruction = null;
                            break;
                        }
                    } while (System.currentTimeMillis() < reTransportTime);
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 方法作用: 通知对应指令的监听器超时
     *

     * @param cmd
     */
    private void sendTimeOut(int cmd) {

        // Maps the command code to its listener. Codes 14 and 18 both go to keyDownListener, and
        // unlisted codes go to instructionListener, which is the only listener checked for null.
        switch (cmd) {
            case 8:
                DeviceImpl.snListener.getSnTimeout(true);
                break;
            case 7:
                DeviceImpl.injectSNListener.isTimeout(true);
                break;
            case 10:
                DeviceImpl.deviceStateListener.isTimeout(true);
                break;
            case 11:
                DeviceImpl.trackDataListener.isTimeout(true);
                break;
            case 12:
                DeviceImpl.resetDeviceListener.isTimeout(true);
                break;
            case 126:
                DeviceImpl.upgradeListener.isTimeout(true);
                break;
            case 36:
                DeviceImpl.masterKeyListener.isTimeout(true);
                break;
            case 18:
                DeviceImpl.keyDownListener.isTimeout(true);
                break;
            case 14:
                DeviceImpl.keyDownListener.isTimeout(true);
                break;
            case 15:
                DeviceImpl.keyStateListener.isTimeout(true);
                break;
            case 16:
                DeviceImpl.kvcListener.isTimeout(true);
                break;
            case 20:
                DeviceImpl.versionListener.getVersionTimeout(true);
                break;
            case 6:
                DeviceImpl.cardNOListener.isTimeout(true);
                break;
            case 22:
                DeviceImpl.orderIdListener.isTimeout(true);
                break;
            case 21:
                DeviceImpl.orderAmountListener.isTimeout(true);
                break;
            case 23:
                DeviceImpl.operationTimeOutListener.isTimeout(true);
                break;
            case 17:
                DeviceImpl.clearAllKeysListener.isTimeout(true);
                break;
            case 35:
                DeviceImpl.readDataListener.isTimeout(true);
                break;
            case 34:
                DeviceImpl.writeDataListener.isTimeout(true);
                break;
            case 32:
                DeviceImpl.macListener.isTimeout(true);
                break;
            case 31:
                DeviceImpl.clearTrack2Listener.isTimeout(true);
                break;
            case 30:
                DeviceImpl.track2Listener.isTimeout(true);
                break;
            case 29:
                DeviceImpl.pListener.isTimeout(true);
                break;
            case 37:
                DeviceImpl.posWriteConfigs.isTimeout(true);
                break;
            case 38:
                DeviceImpl.posReadConfigs.isTimeout(true);
                break;
            case 25:
                DeviceImpl.swiperCardListener.isTimeout(true);
                break;
            case 26:
                DeviceImpl.magHeadListener.isTimeout(true);
                break;
            case 120:
                DeviceImpl.setPinLenListener.isTimeout(true);
                break;
            case 121:
                DeviceImpl.getPinLenListener.isTimeout(true);
                break;
            case 123:
                DeviceImpl.activeStateListener.isTimeout(true);
                break;
            case 45:
                DeviceImpl.resetMacMode1Listener.isTimeout(true);
                break;
            case 46:
                DeviceImpl.calcMode1CalcListener.isTimeout(true);
                break;
            default:
                if (DeviceImpl.instructionListener != null)
                    DeviceImpl.instructionListener.isTimeout(true);
                break;
        }
    }

}
