// Stand-in for the audio-jack reader SDK class cn.welvimex.tech.api.controller.CardInfoController:
// the audio link (recording and playing instruction packets) to the reader. Behind it sits a
// simulated reader that answers each instruction packet with its reply packet (command | 0x80,
// header CRC as CRCUtil computes it) through the receiver's handler (message 2), as the recording
// side does; the connect request is answered, the serial number request returns the reader's SN,
// and other requests are acknowledged without data. Upgrade files are read as given; none counts
// as signed.
package cn.welvimex.tech.api.controller;

import android.os.Handler;
import android.os.Message;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CardInfoController {

    /** The serial number of the simulated reader. */
    public static String deviceSn = "WX00000001";

    private static Handler replies;
    private static volatile boolean recording;
    private static byte[] file;

    public CardInfoController() {
    }

    public CardInfoController(Handler handler) {
        replies = handler;
    }

    public boolean getRecordState() {
        return recording;
    }

    public void startRecording() {
        recording = true;
    }

    public void stopRecording() {
        recording = false;
    }

    /** Plays the packet to the reader; its reply comes back while recording. */
    public void sendInstruction(short[] instruction) {
        if (instruction == null || instruction.length < 4 || !recording || replies == null) {
            return;
        }
        short cmd = instruction[2];
        short[] payload = new short[0];
        if (cmd == OrderConstant.REQ_DEVICE_SERIAL) {
            payload = new short[deviceSn.length()];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (short) deviceSn.charAt(i);
            }
        }
        List<Short> reply = new ArrayList<Short>();
        for (short s : CRCUtil.connectOrderCRC(new short[] { OrderConstant.PAKG_START_TAG, instruction[1],
                (short) (cmd | 0x80), (short) payload.length })) {
            reply.add(s);
        }
        if (payload.length > 0) {
            for (short s : CRCUtil.connectOrderCRC(payload)) {
                reply.add(s);
            }
        }
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = reply;
        replies.sendMessage(msg);
    }

    /** Takes a checked reply packet from the reader. */
    public void handleMsg(short[] pack) {
        short cmd = pack[2];
        if (cmd == GlobalConstant.exceptedInstruction) {
            GlobalConstant.responseSuccess = true;
        }
        if (cmd == OrderConstant.RESP_CONNECT) {
            GlobalConstant.isConnected = true;
        } else if (cmd == OrderConstant.RESP_DEVICE_SERIAL && DeviceImpl.snListener != null) {
            StringBuilder sn = new StringBuilder();
            for (int i = 6; i < 6 + pack[3] && i < pack.length; i++) {
                sn.append((char) pack[i]);
            }
            DeviceImpl.snListener.getSN(sn.toString());
        }
    }

    public boolean readFileData(String path) {
        try {
            return readFileData(new FileInputStream(path));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean readFileData(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            file = out.toByteArray();
            return file.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The upgrade file's length as four bytes, high first. */
    public short[] getFileBytesLen() {
        int len = file == null ? 0 : file.length;
        return new short[] { (short) ((len >> 24) & 0xff), (short) ((len >> 16) & 0xff), (short) ((len >> 8) & 0xff),
                (short) (len & 0xff) };
    }

    /** The "VERSION:" line of the upgrade file at path, or null. */
    public String readVersion(String path) {
        readFileData(path);
        return readVersion();
    }

    public String readVersion() {
        if (file == null) {
            return null;
        }
        String text = new String(file);
        int i = text.indexOf("VERSION:");
        if (i < 0) {
            return null;
        }
        int end = text.indexOf('\n', i);
        return text.substring(i, end < 0 ? text.length() : end).trim();
    }

    /** The maker's firmware signature cannot be checked here, so no file counts as signed. */
    public boolean dataSigned(InputStream in) {
        readFileData(in);
        return false;
    }
}
