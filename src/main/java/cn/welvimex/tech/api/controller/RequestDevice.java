/*
 * Public command API for the reader. Most methods build a packet with OrderConstant and hand it to
 * SendMsgQueue.insert, which drops it without a headset and, for any code other than 20, until the
 * customer check passes. The firmware upgrade path bypasses the queue. initializeUpgrade must
 * first load the image into this instance's CardInfoController, because reqUpgradeKernel sends its
 * length. The upgrade request then repeats every 500 ms until loadUpgrade becomes true, nine sends
 * pass, or the headset is removed. The version helpers strip a "VERSION:" prefix from the string
 * that is read.
 */
package cn.welvimex.tech.api.controller;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RequestDevice {

    private CardInfoController cic;
    /**
     * Counts upgrade-request sends for the current reqUpgradeKernel call; it is updated on that
     * call's timer thread.
     */
    int times = 0;

    public RequestDevice() {
        // Built without a handler. The upgrade image loaded by initializeUpgrade stays in this
        // instance and is used by reqUpgradeKernel.
        cic = new CardInfoController();
    }

    /**
     * 发送升级指令
     */
    public void reqUpgradeKernel() {
        times = 0;
        // Cleared so that the task keeps resending until the flag is set true elsewhere.
        GlobalConstant.loadUpgrade = false;
        // Each call creates its own Timer; it is final so the task can cancel it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Without a headset the timeout is reported once and the timer is cancelled.
                if (!GlobalConstant.hasHeadSet) {
                    timer.cancel();
                    DeviceImpl.upgradeListener.isTimeout(true);
                } else if (!GlobalConstant.loadUpgrade) {
                    // Every send resets the sequence and packet index to 0, so each repeat of the
                    // request starts from the first packet.
                    OrderConstant.PACKET_SEQUENCE = 0;
                    GlobalConstant.currentPacketSeq = 0;
                    OrderConstant.PACKET_INDEX = 0;
                    // The response code the decoder should accept for this request.
                    GlobalConstant.exceptedInstruction = 255;
                    cic.sendInstruction(OrderConstant.reqUpgradeKernel(cic.getFileBytesLen()));
                    times++;
                    // The ninth send (at about 4000 ms, with sends at 0, 500, …, 4000) is followed
                    // by the timeout report, and the task stops.
                    if (times >= 9) {
                        this.cancel();
                        DeviceImpl.upgradeListener.isTimeout(true);
                    }
                } else {
                    // loadUpgrade is true, so the request was acknowledged and no further sends
                    // are needed.
                    this.cancel();
                }
            }
        }, 0, 500);

    }

    /**
     * 初始化升级数据
     *
     * @param path
     */
    public boolean initializeUpgrade(String path) {
        // Returns CardInfoController's result; a false return means reqUpgradeKernel has no image
        // data to describe.
        return cic.readFileData(path);
    }

    /**
     * 初始化升级数据
     *
     * @param isInputStream
     */
    public boolean initializeUpgrade(InputStream isInputStream) {
        return cic.readFileData(isInputStream);

    }

    public String getKernelVersion(String path) {
        // Drops the first eight characters, the length of "VERSION:"; for example "VERSION:1.2"
        // becomes "1.2". A null string raises a NullPointerException that the catch absorbs, so
        // null is returned.
        String s = cic.readVersion(path);
        try {
            if (s.contains("VERSION:")) {
                s = s.substring(8).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    public String getKernelVersion() {
        // Same prefix stripping as the overload above, applied to cic.readVersion() with no path.
        String s = cic.readVersion();
        try {
            if (s.contains("VERSION:")) {
                s = s.substring(8).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * 获取 版本信息指令
     */
    public void reqLibVersion() {
        SendMsgQueue.insert(OrderConstant.reqGetLibVersion());
    }

    public boolean isSigned(InputStream inputStream) {
        return cic.dataSigned(inputStream);
    }

    /**
     * 键值下载指令
     *
     * @param keyValue
     */
    public void reqInjectMasterKey(short keyIndex, short[] keyValue) {
        // Like every queued request, this one is skipped if a packet with the same command code is
        // already waiting, unless an upgrade is in progress.
        SendMsgQueue.insert(OrderConstant.injectMasterKey(keyIndex, keyValue));
    }

    /**
     * 键值下载指令
     *
     * @param keyFromPos
     */
    public void reqInjectKey(short[] keyFromPos) {
        SendMsgQueue.insert(OrderConstant.keyDownloadREQ(keyFromPos));
    }

    /**
     * 发起消费交易
     *
     * @param info
     */
    public void reqConsume(short[] info) {
        SendMsgQueue.insert(OrderConstant.consumeREQ(info));
    }

    /**
     * 终端复位
     */
    public void resetDevice() {
        SendMsgQueue.insert(OrderConstant.resetDeviceREQ());
    }

    /**
     * 终端状态查询
     */
    public void queryDeviceState() {
        SendMsgQueue.insert(OrderConstant.deviceStateREQ());
    }

    /**
     * 请求复位磁头
     */
    public void resetMagHead() {
        SendMsgQueue.insert(OrderConstant.resetMageCardREQ());
    }

    /**
     * 刷卡指令
     */
    public void reqTrackData() {
        SendMsgQueue.insert(OrderConstant.trackDataREQ());

    }

    /**
     * 获取卡号
     */
    public void getCardNO() {
        SendMsgQueue.insert(OrderConstant.cardNOREQ());
    }

    /**
     * 查询KEY is exist
     */
    public void queryKeyExist(short[] keyState) {
        SendMsgQueue.insert(OrderConstant.queryKeyIsExist(keyState));
    }

    /**
     * 查询KVC指令
     */
    public void getKVC(short[] kvcKeyValue) {
        SendMsgQueue.insert(OrderConstant.requestQueryKvc(kvcKeyValue));
    }

    /**
     * 查询订单号指令
     */
    public void queryOrderId() {
        SendMsgQueue.insert(OrderConstant.queryOrderId());
    }

    /**
     * 查询订单金额
     */
    public void queryOrderAmount() {
        SendMsgQueue.insert(OrderConstant.queryOrderAmount());
    }

    /**
     * 获取音频卡IC版本型号
     */
    public void queryVersion() {
        SendMsgQueue.insert(OrderConstant.queryDeviceVersion());
    }

    /**
     * 查询SN号
     */
    public void queryDeviceSn() {
        SendMsgQueue.insert(OrderConstant.requestOrder((short) 8));
    }

    /**
     * 向音频卡IC 发送超时设置
     *
     * @param data
     */
    public void sendSetTimout(short[] data) {
        SendMsgQueue.insert(OrderConstant.requestSetTimeOut(data));
    }

    /**
     * 向音频卡IC 发送定制指令
     *
     * @param data
     */
    public void sendCustomPackte(short[] data) {
        // The array is queued as given. insert reads index 2 as the command code, so a shorter or
        // null array raises an exception that insert catches and prints, and nothing is sent.
        SendMsgQueue.insert(data);
    }

    public void setPinLength(short[] data) {
        SendMsgQueue.insert(OrderConstant.setPinLen(data));
    }

    public void getPinLength() {
        SendMsgQueue.insert(OrderConstant.getPinLen());
    }

    public void requestInjectFk() {
        // Sends the same clearKeysCmd packet as clearAllKeys.
        SendMsgQueue.insert(OrderConstant.clearKeysCmd());
    }

    /**
     * 发送注入SN指令
     */

    public void injectSN(String bcdSn) {
        // The BCD string is converted with ToolsUtil.BCD2ASC before the packet is built. A null
        // argument throws here, before insert's catch can absorb it.
        SendMsgQueue.insert(OrderConstant.requestGenerateSerail(ToolsUtil.BCD2ASC(bcdSn.toCharArray())));
    }

    public void queryActiveState() {
        SendMsgQueue.insert(OrderConstant.queryDeviceActive());
    }

    public void reqGetTrack2() {
        SendMsgQueue.insert(OrderConstant.getTrack2());
    }

    // 获取PIN的指令
    public void reqGetPinBlock() {
        SendMsgQueue.insert(OrderConstant.getPin());
    }


    public void reqClearTrack2() {
        SendMsgQueue.insert(OrderConstant.clearTrack2());
    }

    public void reqGetMac(short[] para) {
        SendMsgQueue.insert(OrderConstant.getEncryptedMac(para));
    }

    public void reqWriteData(short[] para) {
        SendMsgQueue.insert(OrderConstant.writeData(para));
    }

    public void writeConfigs(short[] para) {
        SendMsgQueue.insert(OrderConstant.writeConfigs(para));
    }

    public void readConfigs(short[] index) {
        SendMsgQueue.insert(OrderConstant.readConfigs(index));
    }

    public void reqReadData(short[] para) {
        SendMsgQueue.insert(OrderConstant.readData(para));
    }

    public void reqInjectEncMasterKey(short[] para) {
        SendMsgQueue.insert(OrderConstant.encMasterKeyDownloadREQ(para));
    }

    public void clearAllKeys() {
        SendMsgQueue.insert(OrderConstant.clearKeysCmd());
    }

    public void resetMacMode1(short[] para) {
        SendMsgQueue.insert(OrderConstant.resetMacMode1REQ(para));
    }

    public void calcMacMode1(short[] para) {
        SendMsgQueue.insert(OrderConstant.calcMacMode1REQ(para));
    }
}
