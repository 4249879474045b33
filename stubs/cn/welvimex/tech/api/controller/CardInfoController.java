// Stand-in for the audio-jack reader SDK class cn.welvimex.tech.api.controller.CardInfoController:
// the audio link (recording and playing instruction packets) to the reader. Behind it sits a
// simulated N38 reader (card, PIN and key store of com.landicorp.robert.comm.api.SimReader) that
// answers each instruction packet with its reply packet (command | 0x80, header CRC as CRCUtil
// computes it, then the payload with its own CRC) through the receiver's handler (message 2), as
// the recording side does; handleMsg hands each reply to DeviceImpl's listener for it.
// Reply payloads: a status byte (0 done, 1 refused) and the data. Connect answers the headset
// state "checked"; version "<customer code>-<model>" (versionText), SN (deviceSn); master key in
// the clear (8 or 16 bytes, then its 4-byte check value: the first 4 bytes of its encryption of 8
// zero bytes); work keys (use 2 PIN, 3 MAC) encrypted under it, each with its check value; key
// state and check value; 300 bytes of terminal memory (batch and trace numbers); device state
// (1 waiting for a swipe, 2 card swiped, 0 PIN entered, 4 cancelled: SimReader.setPin(null); each
// card presented, SimReader.setCard, is a new swipe until its track is read);
// track 2; PIN block (ISO 9564 format 0 under the PIN key, 8 bytes 0x20 when the holder skips
// the PIN: SimReader.setPin("")); MAC (POS-centre ECB MAC of the data under the MAC key, its 8
// hex digits). Other requests are acknowledged without data. Upgrade files are read as given;
// none counts as signed.
package cn.welvimex.tech.api.controller;

import android.os.Handler;
import android.os.Message;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import com.landicorp.robert.comm.api.SimReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CardInfoController {

    /** The serial number of the simulated reader. */
    public static String deviceSn = "WX00000001";
    /** The reader's version: the customer code it was made for, then its model. */
    public static String versionText = "0004-N38-SIM";

    private static Handler replies;
    private static volatile boolean recording;
    private static byte[] file;
    /** Check value (hex) of the loaded master key, null without one. */
    private static String masterKvc;
    private static final byte[] memory = new byte[300];
    /** The swipe (SimReader's presentation) whose track was read, the holder going on to the PIN; 0 none. */
    private static int trackRead;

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
        byte[] in = new byte[Math.max(0, instruction.length - 8)];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) instruction[6 + i];
        }
        byte[] out = cmd == OrderConstant.REQ_CONNECT ? new byte[0] : answer(cmd, in);
        List<Short> reply = new ArrayList<Short>();
        for (short s : CRCUtil.connectOrderCRC(new short[] { OrderConstant.PAKG_START_TAG, instruction[1],
                (short) (cmd | 0x80), (short) out.length })) {
            reply.add(s);
        }
        if (out.length > 0) {
            short[] payload = new short[out.length];
            for (int i = 0; i < out.length; i++) {
                payload[i] = (short) (out[i] & 0xff);
            }
            for (short s : CRCUtil.connectOrderCRC(payload)) {
                reply.add(s);
            }
        }
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = reply;
        replies.sendMessage(msg);
    }

    /** What the simulated reader does for a request: status byte and data. */
    private static byte[] answer(short cmd, byte[] in) {
        switch (cmd) {
        case OrderConstant.REQ_DEVICE_SERIAL:
            return done(deviceSn.getBytes());
        case OrderConstant.REQ_QUERY_VERSION:
            return done(versionText.getBytes());
        case OrderConstant.CMD_CLEAR_KEYS:
            masterKvc = null;
            return done();
        case OrderConstant.MASTER_KEY_DOWN_REQ:
            return loadMaster(slice(in, 2, in.length - 2)) ? done() : refused();
        case OrderConstant.ENC_MASTER_KEY:
            return loadMaster(slice(in, 1, in.length - 1)) ? done(in[0]) : refused(in.length > 0 ? in[0] : 0);
        case OrderConstant.KEY_DOWN_REQ: {
            int kind = in.length > 2 && in[2] == 2 ? SimReader.KEY_PIN : in.length > 2 && in[2] == 3 ? SimReader.KEY_MAC : -1;
            if (masterKvc == null) {
                return new byte[] { (byte) OrderConstant.KEY_LOST };
            }
            return kind >= 0 && SimReader.loadWorkKey(kind, keyField(slice(in, 4, in.length - 4))) ? done() : refused();
        }
        case OrderConstant.REQ_QUERY_KEY:
            return in.length < 2 ? refused() : done(in[0], in[1], (byte) (masterKvc != null ? OrderConstant.KEY_EXIST : OrderConstant.KEY_NOT_EXIST));
        case OrderConstant.QUEYR_KVC_REQ:
            return masterKvc == null ? refused() : done(masterKvc.getBytes());
        case OrderConstant.READ_DATA: {
            if (in.length < 4) {
                return refused();
            }
            int addr = ((in[0] & 0xff) << 8) | (in[1] & 0xff), len = ((in[2] & 0xff) << 8) | (in[3] & 0xff);
            return addr + len > memory.length ? refused() : done(slice(memory, addr, len));
        }
        case OrderConstant.WRITE_DATA: {
            int addr = in.length < 2 ? memory.length : ((in[0] & 0xff) << 8) | (in[1] & 0xff);
            if (addr + in.length - 2 > memory.length) {
                return refused();
            }
            System.arraycopy(in, 2, memory, addr, in.length - 2);
            return done((byte) (in.length - 2));
        }
        case OrderConstant.RESET_MAGRCARD_REQ:
            trackRead = 0;
            return done();
        case OrderConstant.QUERY_STATE_REQ:
            return done((byte) (!SimReader.hasCard() ? 1 : trackRead != SimReader.presentation() ? 2 : SimReader.pin() == null ? 4 : 0));
        case OrderConstant.CMD_GET_TRACK2:
            if (!SimReader.hasCard()) {
                return refused();
            }
            trackRead = SimReader.presentation();
            return done(SimReader.track2().replace('D', '=').getBytes());
        case OrderConstant.CARD_NO_REQ:
            return SimReader.hasCard() ? done(SimReader.pan().getBytes()) : refused();
        case OrderConstant.CMD_GET_PINBLOCK: {
            String pin = SimReader.pin();
            byte[] block = pin == null || !SimReader.hasCard() ? null
                    : pin.length() == 0 ? new byte[] { 32, 32, 32, 32, 32, 32, 32, 32 } : SimReader.pinBlock(pin, SimReader.pan());
            return block == null ? refused() : done(block);
        }
        case OrderConstant.CMD_GET_MAC: {
            byte[] mac = in.length > 0 && in[0] == 3 ? SimReader.macText(slice(in, 1, in.length - 1)) : null;
            return mac == null ? refused() : done(mac);
        }
        default:
            return done();
        }
    }

    /** Loads the master key: key (8 or 16 bytes) and its 4-byte check value. */
    private static boolean loadMaster(byte[] data) {
        byte[] field = keyField(data);
        if (field == null || !SimReader.loadMasterKey(field)) {
            return false;
        }
        masterKvc = SimReader.hex(slice(field, 16, 4));
        return true;
    }

    /** SimReader's key field: 16 key bytes (a single-length key followed by zeros), check value. */
    private static byte[] keyField(byte[] data) {
        if (data.length != 12 && data.length != 20) {
            return null;
        }
        byte[] field = new byte[20];
        int keyLen = data.length - 4;
        System.arraycopy(data, 0, field, 0, keyLen);
        System.arraycopy(data, keyLen, field, 16, 4);
        return field;
    }

    private static byte[] slice(byte[] b, int from, int len) {
        byte[] out = new byte[Math.max(0, Math.min(len, b.length - from))];
        System.arraycopy(b, Math.min(from, b.length), out, 0, out.length);
        return out;
    }

    private static byte[] done(byte... data) {
        byte[] out = new byte[data.length + 1];
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    private static byte[] refused(byte... data) {
        byte[] out = done(data);
        out[0] = (byte) OrderConstant.FAIL_STATUS;
        return out;
    }

    /** Takes a checked reply packet from the reader and hands it to the listener of its request. */
    public void handleMsg(short[] pack) {
        short cmd = pack[2];
        if (cmd == GlobalConstant.exceptedInstruction) {
            GlobalConstant.responseSuccess = true;
        }
        int len = pack[3];
        boolean ok = len > 0 && 6 < pack.length && pack[6] == OrderConstant.SUCCESS_STATUS;
        short[] data = new short[Math.max(0, Math.min(len - 1, pack.length - 9))];
        for (int i = 0; i < data.length; i++) {
            data[i] = pack[7 + i];
        }
        String text = text(data);
        switch (cmd) {
        case OrderConstant.RESP_CONNECT:
            if (!GlobalConstant.isConnected) {
                GlobalConstant.isConnected = true;
                if (DeviceImpl.headSetStateListener != null) {
                    DeviceImpl.headSetStateListener.getHeadSetState(EventListener.HeadSetStateListener.DEVICE_CHECKED);
                }
            }
            break;
        case OrderConstant.RESP_DEVICE_SERIAL:
            if (DeviceImpl.snListener != null) {
                DeviceImpl.snListener.getSN(text);
            }
            break;
        case OrderConstant.RESP_QUERY_VERSION:
            if (DeviceImpl.versionListener != null) {
                DeviceImpl.versionListener.getVersion(ok ? text : null);
            }
            break;
        case OrderConstant.RESP_CMD_CLEAR_KEYS:
            if (DeviceImpl.clearAllKeysListener != null) {
                DeviceImpl.clearAllKeysListener.isCleared(ok);
            }
            break;
        case OrderConstant.MASTER_KEY_DOWN_RESP:
        case OrderConstant.KEY_DOWN_RESP:
            if (DeviceImpl.keyDownListener != null) {
                DeviceImpl.keyDownListener.injectKeyResult(ok ? EventListener.SUCCESS
                        : len > 0 && pack[6] == OrderConstant.KEY_LOST ? EventListener.KEY_LOST : EventListener.FAIL);
            }
            break;
        case OrderConstant.RESP_ENC_MASTER_KEY:
            if (DeviceImpl.masterKeyListener != null) {
                DeviceImpl.masterKeyListener.injectMkResult(ok ? EventListener.MasterKeyListener.SUCCESS
                        : EventListener.MasterKeyListener.FAILED, ok);
            }
            break;
        case OrderConstant.RESP_QUERY_KEY:
            if (DeviceImpl.keyStateListener != null && data.length >= 3) {
                DeviceImpl.keyStateListener.isKeyExist(data[0], data[1], data[2] == OrderConstant.KEY_EXIST);
            }
            break;
        case OrderConstant.QUERY_KVC_RESP:
            if (DeviceImpl.kvcListener != null) {
                DeviceImpl.kvcListener.getKVC(ok ? text : null);
            }
            break;
        case OrderConstant.RESP_READ_DATA:
            if (DeviceImpl.readDataListener != null) {
                DeviceImpl.readDataListener.readData(ok ? EventListener.SUCCESS : EventListener.FAIL, ok ? hex(data) : null);
            }
            break;
        case OrderConstant.RESP_WRITE_DATA:
            if (DeviceImpl.writeDataListener != null) {
                DeviceImpl.writeDataListener.writeBytes(ok && data.length > 0 ? data[0] : -1);
            }
            break;
        case OrderConstant.RESET_MAGRCARD_RESP:
            if (DeviceImpl.magHeadListener != null) {
                DeviceImpl.magHeadListener.resetMagHeadResult(ok);
            }
            break;
        case OrderConstant.QUERY_STATE_RESP:
            if (DeviceImpl.deviceStateListener != null && data.length > 0) {
                DeviceImpl.deviceStateListener.getDeviceState(data[0]);
            }
            break;
        case OrderConstant.RESP_CMD_GET_TRACK2:
            if (DeviceImpl.track2Listener != null && ok) {
                DeviceImpl.track2Listener.getTrack2(text);
            }
            break;
        case OrderConstant.CARD_NO_RESP:
            if (DeviceImpl.cardNOListener != null && ok) {
                DeviceImpl.cardNOListener.getCardNO(text);
            }
            break;
        case OrderConstant.RESP_CMD_GET_PINBLOCK:
            if (DeviceImpl.pListener != null && ok) {
                DeviceImpl.pListener.getPin(hex(data));
            }
            break;
        case OrderConstant.RESP_CMD_GET_MAC:
            if (DeviceImpl.macListener != null) {
                DeviceImpl.macListener.getMacValue(ok ? text : null);
            }
            break;
        case OrderConstant.RESET_DEVICE_RESP:
            if (DeviceImpl.resetDeviceListener != null) {
                DeviceImpl.resetDeviceListener.resetDevice(ok);
            }
            break;
        case OrderConstant.CONSUME_RESP:
            if (DeviceImpl.swiperCardListener != null) {
                DeviceImpl.swiperCardListener.swipeCard(ok ? EventListener.SwiperCardListener.REQ_SWIPE_SUCCESS
                        : EventListener.SwiperCardListener.REQ_SWIPE_FAIL);
            }
            break;
        case OrderConstant.RESP_SET_TIMEOUT:
            if (DeviceImpl.operationTimeOutListener != null) {
                DeviceImpl.operationTimeOutListener.setOperationTimeout(ok);
            }
            break;
        case OrderConstant.RESP_WRITE_CONFIGS:
            if (DeviceImpl.posWriteConfigs != null) {
                DeviceImpl.posWriteConfigs.writeConfigs(ok ? EventListener.SUCCESS : EventListener.FAIL);
            }
            break;
        default:
            break;
        }
    }

    private static String text(short[] data) {
        StringBuilder sb = new StringBuilder();
        for (short s : data) {
            sb.append((char) s);
        }
        return sb.toString();
    }

    private static String hex(short[] data) {
        StringBuilder sb = new StringBuilder();
        for (short s : data) {
            sb.append(String.format("%02X", s & 0xff));
        }
        return sb.toString();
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
