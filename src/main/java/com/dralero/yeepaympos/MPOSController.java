/*
 * Drives an MPOS terminal through a Command object. Time, reset and TMS setting calls pass
 * straight through. Each transaction method builds fixed-length fields, sends them with
 * serviceActive and, on success, fetches the resulting 8583 packet through received8583Data, which
 * reports to the MPOSStateChangedListener. Firmware upgrade runs on a background thread as a
 * three-step state machine (link setup, chunked transfer, completion). That machine keeps its
 * state in the step, expectedOffset, lastPro and isExist fields, and the device's reply decides
 * each next offset. The isDownload flag stops a second upgrade from starting while one is running.
 */
package com.dralero.yeepaympos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dralero.command.Command;
import com.dralero.command.PosStatus;
import com.dralero.constant.TradeCode;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf {
    private static String TAG = "MPOSController";
    private CMPOSControllerState m_cswiperControllerState;
    /**
     * 每次传送多长的长度
     */
    private int loadLen = 1000;
    private Command command;
    private MPOSStateChangedListener listener;
    private int step;// 0，表示开始执行第一步：通讯链路建立；1，通讯链路建立成功，准备数据传送；2,是否重复命令

    /**
     * Set from the last four bytes of each device reply in dealResult, not advanced locally, so
     * the device decides where the next chunk starts.
     */
    private int expectedOffset;// 表示下次需要加载数据的起始位置
    /**
     * Last progress bucket reported, counted in 5% steps; a bucket is reported only when it
     * exceeds this value.
     */
    private int lastPro = 0;

    /**
     * Set when a step gets no reply or a non-"00" response code; the upgrade loop stops once it is
     * true.
     */
    private boolean isExist = false;// 加载数据过程中，是否加载失败
    /**
     * Guard so that updateApp starts a worker thread only when no upgrade is running; cleared in
     * the worker's finally block.
     */
    private boolean isDownload = false;

    /**
     * Binds the given socket and Bluetooth state listener to the BluetoothIO singleton before
     * creating the Command.
     */
    public MPOSController(Context context, MPOSStateChangedListener listener, BluetoothSocket socket, BluetoothController.BluetoothStateListener bluetoothListener) {
        this.listener = listener;
        BluetoothIO.getInstance().setSocket(socket);
        BluetoothIO.getInstance().setListener(bluetoothListener);
        command = new Command();
    }

    /**
     * Leaves BluetoothIO's socket and listener as they are and only stores the listener and a new
     * Command.
     */
    public MPOSController(Context context, MPOSStateChangedListener listener) {
        this.listener = listener;
        command = new Command();
    }

    @Override
    public byte[] getTime() throws Exception {
        return command.getTime();
    }

    @Override
    public boolean setTime(byte[] time) throws Exception {
        // The terminal time must be exactly 14 bytes; any other length throws MPOSException with
        // code 4 before anything is sent.
        if (time.length != 14) {
            throw new MPOSException((byte) 4, "非法数据");
        } else {
            return command.setTime(time);
        }
    }

    @Override
    public boolean reset() throws Exception {
        com.dralero.mpos.util.Log.e("进入复位指令");
        return command.reset();
    }


    /**
     * TLV中L的长度
     *
     * @param data
     * @return
     */
    private byte[] tlv2ByteLen(byte[] data) {
        // The payload length is left-padded to four decimal digits and passed to HexUtil.toBCD,
        // e.g. 37 bytes gives "0037".
        String len = addZeroForNum(String.valueOf(data.length), 4);
        return HexUtil.toBCD(len);
    }

    /**
     * 字符串不够长左补0
     *
     * @param str
     * @param strLength
     * @return
     */
    private String addZeroForNum(String str, int strLength) {
        // Prepends one "0" per pass until the length is reached, e.g. ("37", 4) gives "0037"; a
        // string already at or over strLength comes back unchanged.
        int strLen = str.length();
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(str);
                // 左边
                str = sb.toString();
                strLen = str.length();
            }
        }
        return str;
    }

    @Override
    public byte[] update_app(byte direction, byte[] offset, byte[] data) throws Exception {
        return command.update_app(direction, offset, data);
    }

    public void updateApp(final File file) throws Exception {
        // A missing file fails at once on the caller's thread; read errors show up later only
        // through onUpdateResult.
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        // A call made while an upgrade is running returns without doing anything or calling back.
        if (!isDownload) {
            isDownload = true;
            new Thread() {
                public void run() {

                    // 需要升级的数据
                    byte[] updateData = getUpdateData(file);
                    // The whole image is read up front; if it cannot be read, the listener gets
                    // (0, false) and the flag is cleared.
                    if (updateData == null) {
                        listener.onUpdateResult(0, false);
                        isDownload = false;
                        return;
                    }

                    // 一些标志
                    isExist = false;
                    step = 0;
                    lastPro = 0;
                    expectedOffset = 0;
                    isDownload = true;

                    try {
                        // Each pass runs one step. It stops when step passes 2 after the
                        // completion reply, or when isExist is set. A reply with code "00" but the
                        // wrong file status changes neither, so that step is sent again.
                        do {
                            loadData(updateData);
                        }
                        while (step <= 2 &&
                                !isExist);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from the Command layer ends the upgrade with a failure
                        // report; the finally block then allows a new upgrade.
                        listener.onUpdateResult(updateData == null ? 0 : expectedOffset / updateData.length, false);
                    } finally {
                        isDownload = false;
                    }

                }
            }.start();
        }

    }

    private void loadData(byte[] updateData) throws Exception {
        byte[] data = null;
        // 0 表示开始执行第一步：通讯链路建立；
        // 1,通讯链路建立成功，准备数据传送；2,是否重复命令
        switch (step) {
            // 0，表示开始执行第一步：通讯链路建立；
            case 0:
                // Step 0 opens the transfer with direction 0x01, a four-byte zero offset and no
                // data.
                data = update_app((byte) 0x01, new byte[4], null);
                break;
            case 1:
                data = downloadData(updateData);
                break;
            case 2:
                // Step 2 sends direction 0x03 with a zero offset once the device has confirmed it
                // holds the whole image.
                data = update_app((byte) 0x03, new byte[4], null);
                break;
        }

        // A missing reply at any step ends the loop with a failure report.
        if (data == null) {
            int percent = expectedOffset / updateData.length;
            listener.onUpdateResult(percent, false);
            isExist = true;
        } else {
            dealResult(updateData, data);
        }
    }

    private byte[] downloadData(byte[] updateData) throws Exception {
        byte[] data;
        // 发送长度=长度不够一次发送长度，则取剩余长度，否则取给定的发送长度
        if (expectedOffset + loadLen > updateData.length) {
            byte[] loadData = new byte[updateData.length % loadLen];
            System.arraycopy(updateData, expectedOffset, loadData, 0, loadData.length);
            // The offset is encoded with StringUtil.intToByteArray so the device can place the
            // chunk.
            data = update_app((byte) 0x02, StringUtil.intToByteArray(expectedOffset), loadData);
        } else {
            byte[] loadData = new byte[loadLen];
            System.arraycopy(updateData, expectedOffset, loadData, 0, loadData.length);
            data = update_app((byte) 0x02, StringUtil.intToByteArray(expectedOffset), loadData);
        }

        return data;
    }

    private void dealResult(byte[] updateData, byte[] data) {
        // Reply layout: byte 0 is the file status, bytes 1 and 2 are an ASCII response code, and
        // the last four bytes are the device's next offset.
        byte fileStatus = data[0];
        byte[] responCode = new byte[2];
        responCode[0] = data[1];
        responCode[1] = data[2];
        String resp = new String(responCode);
        if ("00".equals(resp)) {
            // The status must equal step + 1 (1 for link setup, 2 for transfer, 3 for completion)
            // before the step can advance.
            if (fileStatus == (step + 1)) {
                byte[] offset = new byte[4];
                System.arraycopy(data, data.length - 4, offset, 0, 4);
                expectedOffset = StringUtil.byteArrayToInt(offset);
                if (step == 1) {
                    Log.d("controller", step + "偏移量" + expectedOffset);
                    // The transfer step advances only when the device reports an offset equal to
                    // the image length.
                    if (expectedOffset == updateData.length) {
                        step += 1;
                    } else {
                        // 每5%报一次
                        int percent = (expectedOffset * 100 / updateData.length) / 5;
                        Log.d("controller", lastPro + "进度" + percent * 5 + "i" + percent);
                        if (percent > lastPro) {
                            listener.onUpdateResult(percent * 5, true);
                            lastPro = percent;
                        }
                    }
                } else {
                    step += 1;
                }

                // Reaching step 2 means the transfer is complete, so 100 is reported before the
                // completion command is sent.
                if (step == 2) {
                    listener.onUpdateResult(100, true);
                }
            } else {
                int percent = expectedOffset / updateData.length;
                listener.onUpdateResult(percent, false);
            }

        } else {
            // 表示监察文件失败，由机具拒绝接收。
            int percent = expectedOffset / updateData.length;
            listener.onUpdateResult(percent, false);
            isExist = true;
        }
    }


    /**
     * 一次性获取到升级包中所有的内容
     *
     * @return
     */
    private byte[] getUpdateData(File file) {
        FileInputStream inStream;
        byte[] buff = null;
        try {
            inStream = new FileInputStream(file);
            // The buffer is sized from file.length(), so the whole image is held in memory; if the
            // file cannot be opened or read, null is returned.
            buff = new byte[(int) file.length()];
            int tmplen = 0;
            int off = 0;
            while (tmplen != -1) {
                byte[] tmp = new byte[1024];
                tmplen = inStream.read(tmp, 0, 1024);
                if (tmplen > 0) {
                    System.arraycopy(tmp, 0, buff, off, tmplen);
                    off += tmplen;
                }
            }
            inStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            buff = null;
        }

        return buff;
    }

    public byte[] received8583Data() throws Exception{
        // Asks the device for its 8583 result with 0xB4 and always passes the result code to the
        // listener. The packet is fetched and passed on only when the code is 0; any other code
        // returns null without calling onGet8583Data.
        int result = command.report8583Result(0xB4);
        listener.onReport8583Result(result);
        if(result == 0) {
            Log.i("发送获取8583包指令--");
            byte[] data = command.get8583Data();
            Log.i("接收8583包："+StringUtil.byte2HexStr(data));
            // A reply shorter than two bytes is treated as no packet, and the listener gets null.
            if(data!=null&&data.length<2){
                data=null;
            }
            listener.onGet8583Data(data);
            return data;
        }else if( result == 1)
            return null;
        return null;
    }

    @Override
    public void pruchaseCancel(String pan, String cosn) throws Exception{
        Log.i("消费撤销指令");
        // Fields not taken from the arguments are sent as fixed-length arrays filled with 0xFF.
        byte[] date = new byte[6];
        Arrays.fill(date, (byte) 0xFF);

        byte[] tim = new byte[4];
        Arrays.fill(tim, (byte) 0xFF);

        // pan is encoded as 6 ASCII bytes and cosn as 12 by StringUtil.strToAscBytes before being
        // sent.
        byte[] cash = StringUtil.strToAscBytes(pan, 6);

        byte[] posTrade = StringUtil.strToAscBytes(cosn, 12);

        boolean sendResult = command.serviceActive(TradeCode.CODE_PURCHASE_CANCELLATION, date, cash, posTrade, tim,(byte)0);

        if(sendResult) {
            received8583Data();
        }


    }

    @Override
    public void settler() throws Exception {
        Log.i("结算指令");
        byte[] date = new byte[6];
        Arrays.fill(date, (byte) 0xFF);

        byte[] tim = new byte[6];
        Arrays.fill(tim, (byte) 0xFF);

        byte[] traceNumber = new byte[12];
        Arrays.fill(traceNumber, (byte) 0xFF);

        byte[] currencyCode = new byte[4];
        Arrays.fill(currencyCode, (byte) 0xFF);

        boolean sendResult = command.serviceActive(TradeCode.CODE_SELLTER, date, tim, traceNumber, currencyCode, (byte)0);
        if(sendResult) {
            received8583Data();
        }

    }

    @Override
    public void refund(String pan, String cosn, String amount, byte[] date) throws Exception {
        Log.i("退货指令");

        // cosn is encoded to 6 bytes, amount to 12 and 4, and pan to 6, and the caller's date
        // array is passed unchanged.
        byte[] cash = StringUtil.strToAscBytes(cosn, 6);

        byte[] posTrade = StringUtil.strToAscBytes(amount, 12);

        byte[] tim = StringUtil.strToAscBytes(amount, 4);

        byte[] traceNumber = StringUtil.strToAscBytes(pan, 6);


        boolean sendResult = command.serviceActive(TradeCode.CODE_REFUND, date, cash, posTrade, traceNumber, (byte)0);
        if(sendResult) {
            received8583Data();
        }
    }

    @Override
    public void reverse() throws Exception{
        Log.i("冲正指令");
        byte[] date = new byte[6];
        Arrays.fill(date, (byte) 0xFF);

        byte[] tim = new byte[6];
        Arrays.fill(tim, (byte) 0xFF);

        byte[] traceNumber = new byte[12];
        Arrays.fill(traceNumber, (byte) 0xFF);

        byte[] currencyCode = new byte[4];
        Arrays.fill(currencyCode, (byte) 0xFF);

        boolean sendResult = command.serviceActive(TradeCode.CODE_REVERSE, date, tim, traceNumber, currencyCode, (byte)0);
        if(sendResult) {
            received8583Data();
        }

    }

    @Override
    public void signIn() throws Exception{
        Log.i("签到指令");
        byte[] date = new byte[6];
        Arrays.fill(date, (byte) 0xFF);

        byte[] tim = new byte[6];
        Arrays.fill(tim, (byte) 0xFF);

        byte[] traceNumber = new byte[12];
        Arrays.fill(traceNumber, (byte) 0xFF);

        byte[] currencyCode = new byte[4];
        Arrays.fill(currencyCode, (byte) 0xFF);

        boolean sendResult = command.serviceActive(TradeCode.CODE_SIGN_IN, date, tim, traceNumber, currencyCode, (byte)0);
        if(sendResult) {
            received8583Data();
        }
    }

    @Override
    public void singOut() throws Exception{
        Log.i("签退指令");

        byte[] date = new byte[6];
        Arrays.fill(date, (byte) 0xFF);

        byte[] tim = new byte[6];
        Arrays.fill(tim, (byte) 0xFF);

        byte[] traceNumber = new byte[12];
        Arrays.fill(traceNumber, (byte) 0xFF);

        byte[] currencyCode = new byte[4];
        Arrays.fill(currencyCode, (byte) 0xFF);


        boolean sendResult = command.serviceActive(TradeCode.CODE_SIGN_OUT, date, tim, traceNumber, currencyCode, (byte)0);
        if(sendResult) {
            received8583Data();
        }

    }

    @Override
    public PosStatus posStatus() throws Exception{
        Log.i("获取设备状态指令");

        return command.getPosStatus();
    }

    @Override
    public void banlance() throws Exception{
        Log.e("获取余额指令指令");

        byte[] date = new byte[6];
        Arrays.fill(date, (byte) 0xFF);

        byte[] tim = new byte[6];
        Arrays.fill(tim, (byte) 0xFF);

        byte[] traceNumber = new byte[12];
        Arrays.fill(traceNumber, (byte) 0xFF);

        byte[] currencyCode = new byte[4];
        Arrays.fill(currencyCode, (byte) 0xFF);


        boolean sendResult = command.serviceActive(TradeCode.CODE_BALANCE, date, tim, traceNumber, currencyCode, (byte)0);
        if(sendResult) {
            received8583Data();
        }
    }

    @Override
    public  Map<String, String> unPackage8583(byte[] data, int recvType) throws Exception{
        Log.e("发起解释8583包指令");
        Map<String, String> result8583=new HashMap();
        byte[] data8583 = command.unPackage8583(data, recvType);
        // Only recvType 0 is converted to a map by TlvUtil; every other type still calls
        // command.unPackage8583 but returns an empty map.
        if (recvType==0) {
            result8583=TlvUtil.tlv8583ToMap(data8583);
        }


        return result8583;
    }

    @Override
    public void purchase(byte[] _8583Entity) throws Exception{
        Log.e("消费指令");

        byte[] date = new byte[6];
        Arrays.fill(date, (byte) 0xFF);

        byte[] traceNumber = new byte[12];
        Arrays.fill(traceNumber, (byte) 0xFF);

        byte[] currencyCode = new byte[4];
        Arrays.fill(currencyCode, (byte) 0xFF);


        // Unlike the other transactions, the caller's 8583 entity is passed as the first field,
        // followed by 0xFF-filled arrays.
        boolean sendResult = command.serviceActive(TradeCode.CODE_PURCHASE, _8583Entity, date, traceNumber, currencyCode, (byte)0);

        if(sendResult) {
            received8583Data();
        }
    }


    @Override
    public boolean setting_data(int position, int posId, int cosn, byte[] date) throws Exception{
        Log.i("进入TMS参数设置命令");

        byte [] position1 = new byte[2];
        byte [] posId1 = new byte[2];
        byte [] date1 = new byte[2];

        // Each int is cut to two big-endian bytes and higher bits are dropped, e.g. 0x0102 gives
        // {0x01, 0x02}. cosn goes into date1, which is sent second, and the caller's date is sent
        // fourth.
        position1[0] = (byte) ((position >> 8) & 0xFF);
        posId1[0] = (byte) ((posId >> 8) & 0xFF);
        position1[1] = (byte) ((position >> 0) & 0xFF);
        posId1[1] = (byte) ((posId >> 0) & 0xFF);
        date1[0] = (byte) ((cosn >> 8) & 0xFF);
        date1[1] = (byte) ((cosn >> 0) & 0xFF);

        return command.setData(position1, date1, posId1, date);
    }

    @Override
    public boolean setting_data(byte[] position, byte[] monetaryDenomination) throws Exception{
        // This overload sends nothing and always returns false.
        return false;
    }
}
