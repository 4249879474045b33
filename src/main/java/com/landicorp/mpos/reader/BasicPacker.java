/*
 * Builds the command packets sent to a card reader and parses its replies. Every packet method
 * creates a new BasicRequestPacket and sets CLA to 0xFF, an INS byte shared by related commands,
 * and P1/P2 to pick the sub-command. It then fills the data field with null, with raw bytes, with
 * one BERTLV serialized by toBERTLVByteArray, or with a list of BERTLV joined by
 * TlvUtils.makeTlvHex. The class has no fields, so calls share no state and each packet depends
 * only on its arguments. unpacketCmd works in the reverse direction and turns received bytes into
 * a BasicResponsePacket.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.BasicRequestPacket;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.M1CardAuthModel;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCandidateAID;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeleteAIDParameter;
import com.landicorp.mpos.reader.model.MPosDeletePublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosException;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosTerminalInfo;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state: each method returns a newly built packet, so one instance can serve any sequence
 * of commands.
 */
public class BasicPacker {
    /**
     * INS 0x00 is the device and terminal family, whose members differ in P1 and P2. For example,
     * P1 0x03 with P2 0x00 reads the date-time and with P2 0x01 writes it. This packet uses P1
     * 0x00 with null data.
     */
    public AbstractPacket packetResetDeviceCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Differs from the reset packet only in P1 = 0x02. It takes no argument and carries no data.
     */
    public AbstractPacket packetGetDeviceCapabilityCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Shares P1 0x03 with packetSetDateTimeCmd: P2 0x00 here is the read form and 0x01 there is
     * the write form.
     */
    public AbstractPacket packetGetDateTimeCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x03);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * dateTime is sent as its String.getBytes() output in the platform default charset, with no
     * TLV wrapper. Its format is not checked. A null dateTime throws NullPointerException before
     * any packet is returned.
     */
    public AbstractPacket packetSetDateTimeCmd(String dateTime) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x03);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setData(dateTime.getBytes());
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x04 with null data. Every call yields an identical packet.
     */
    public AbstractPacket packetGetDeviceInfo() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x04);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x05 / P2 0x00 is the same header that packetSetTerminalParamByTag and packetSetTraceNO
     * use. All three send a TLV list; here the list comes from info.toTLVs().
     */
    public AbstractPacket packetSetTerminalInfo(MPosTerminalInfo info) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x05);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(info.toTLVs()));
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * Header-only packet with P1 0x06 and null data. Nothing in it depends on arguments.
     */
    public AbstractPacket packetTestCommLink() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x06);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * INS 0x01 is the card-detection family. packetWaitingCard uses P1 0x01 and
     * packetWaitingCardUnplug uses P1 0x02; P1 0x00 here carries no data.
     */
    public AbstractPacket packetCheckICCardOn() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x01);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;

    }

    /**
     * 按标签设置终端参数
     *
     * @param tag
     * @param value
     * @return
     */
    public AbstractPacket packetSetTerminalParamByTag(String tag, byte[] value) {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x05);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setLe((byte) 0x00);

        // Wraps the single tag/value pair in a one-element list so the payload has the same
        // TLV-list shape as packetSetTerminalInfo. The tag string goes to BERTLV exactly as given.
        List<BERTLV> bertlvs = new ArrayList<BERTLV>();
        BERTLV bertlv = new BERTLV(tag, value);
        bertlvs.add(bertlv);

        requestPacket.setData(TlvUtils.makeTlvHex(bertlvs));
        return requestPacket;
    }

    /**
     * Read counterpart with P2 0x01. The data field is the bare tag bytes, not a TLV: "9F1A"
     * becomes the two bytes 0x9F 0x1A.
     */
    public AbstractPacket packetGetTerminalParamByTag(String tag) {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x05);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setLe((byte) 0x00);

        requestPacket.setData(StringUtil.hexStringToBytes(tag));
        return requestPacket;
    }

    /**
     * Same set header as packetSetTerminalParamByTag. FF06 always comes first. Each later tag is
     * added only when its UserData field is non-null, in the fixed order FF2D, FF02, FF52, FF51,
     * DF01, FF53.
     */
    public AbstractPacket packetSetTraceNO(UserData data, int batchSize) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x05);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setLe((byte) 0x00);

        List<BERTLV> bertlvs = new ArrayList<BERTLV>();

        byte[] size = new byte[1];
        // Only the low byte of batchSize is kept: 12 stays 0x0C, while 300 is sent as 0x2C (44).
        size[0] = (byte) (batchSize & 0xFF);

        BERTLV bertlv = new BERTLV("FF06", size);
        bertlvs.add(bertlv);

        if (data.getBatchNo() != null) {

            // Batch, trace, merchant and terminal numbers are encoded as US-ASCII. getBytes with a
            // charset name can throw UnsupportedEncodingException, which the throws Exception
            // clause passes on.
            bertlv = new BERTLV("FF2D", data.getBatchNo().getBytes("US-ASCII"));
            bertlvs.add(bertlv);
        }
        if (data.getTraceNo() != null) {

            bertlv = new BERTLV("FF02", data.getTraceNo().getBytes("US-ASCII"));
            bertlvs.add(bertlv);
        }

        if (data.getMerchantName() != null) {
            // Only the merchant name uses GB2312. ASCII characters take one byte and Chinese
            // characters two, so the value length is not the character count.
            bertlv = new BERTLV("FF52", data.getMerchantName().getBytes("GB2312"));
            bertlvs.add(bertlv);
        }
        if (data.getMerchantNo() != null) {

            bertlv = new BERTLV("FF51", data.getMerchantNo().getBytes("US-ASCII"));
            bertlvs.add(bertlv);
        }

        // The taximeter data is already a byte array and goes into DF01 unchanged.
        if (data.getTaximeterData() != null) {
            bertlv = new BERTLV("DF01", data.getTaximeterData());
            bertlvs.add(bertlv);
        }

        if (data.getTerminalNo() != null) {

            bertlv = new BERTLV("FF53", data.getTerminalNo().getBytes("US-ASCII"));
            bertlvs.add(bertlv);
        }

        // A UserData whose fields are all null still produces a list holding only the FF06 entry.
        requestPacket.setData(TlvUtils.makeTlvHex(bertlvs));
        return requestPacket;
    }

    /**
     * Read form with P2 0x01. The data field is a run of bare tag bytes chosen by type: 0 requests
     * FF2D and FF02, 1 requests FF51, and 99 requests six tags. Any other type leaves setData
     * uncalled.
     */
    public AbstractPacket packetGetTraceNO(int type, int timeout) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x00);
        requestPacket.setP1((byte) 0x05);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setLe((byte) 0x00);

        List<BERTLV> bertlvs = new ArrayList<BERTLV>();

        byte[] size = new byte[1];
        size[0] = (byte) (timeout & 0xFF);

        BERTLV bertlv = new BERTLV("FF06", size);
        bertlvs.add(bertlv);

        if (type == 0) {
            requestPacket.setData(StringUtil.hexStringToBytes("FF2DFF02"));
        } else if (type == 1) {
            requestPacket.setData(StringUtil.hexStringToBytes("FF51"));
        } else if (type == 99) {
            // The 99 list holds the same six tags that packetSetTraceNO can write, concatenated
            // into 12 bytes.
            requestPacket.setData(StringUtil.hexStringToBytes("FF2DFF02DF01FF52FF51FF53"));
        }
        return requestPacket;
    }

    /**
     * INS 0x09 with P1 0x01. packetWaitingSingleKeyboard builds an identical payload under P1
     * 0x00. The TLV order is FF06 (timeout & 0xFF), then FF15 with the screen lines when contents
     * is non-null, then FF17 = 0x01 last.
     */
    public AbstractPacket packetWaitingKeyboard(String title, List<String> contents, int timeout) throws MPosException {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x09);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setLe((byte) 0x00);
        List<BERTLV> bertlvs = new ArrayList<BERTLV>();

        byte[] size = new byte[1];
        size[0] = (byte) (timeout & 0xFF);

        BERTLV bertlv = new BERTLV("FF06", size);
        bertlvs.add(bertlv);

        // FF17 is created here but added to the list only after the optional FF15, which puts it
        // at the end of the payload.
        bertlv = new BERTLV("FF17", new byte[]{(byte) 0x01});
        List<MPosScreenLine> mPosScreenLines = new ArrayList<MPosScreenLine>();

        if (contents != null) {

            for (int i = 0; i < contents.size(); i++) {
                mPosScreenLines.add(new MPosScreenLine(i + 1, MPosScreenLine.AlignPosition.LEFT, contents.get(i)));
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            for (MPosScreenLine mPosScreenLine : mPosScreenLines) {
                try {
                    // Any IOException from writing a line is turned into MPosException(1), so the
                    // method declares only MPosException.
                    bos.write(mPosScreenLine.toBytesArray());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new MPosException(1);
                }
            }

            bertlvs.add(new BERTLV("FF15", bos.toByteArray()));
        }

        bertlvs.add(bertlv);
        requestPacket.setData(TlvUtils.makeTlvHex(bertlvs));
        return requestPacket;
    }
    
    /**
     * Same layout as packetWaitingKeyboard, including FF17 = 0x01 at the end; only P1 is 0x00
     * instead of 0x01.
     */
    public AbstractPacket packetWaitingSingleKeyboard(String title, List<String> contents, int timeout) throws MPosException {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x09);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setLe((byte) 0x00);
        List<BERTLV> bertlvs = new ArrayList<BERTLV>();

        byte[] size = new byte[1];
        size[0] = (byte) (timeout & 0xFF);

        BERTLV bertlv = new BERTLV("FF06", size);
        bertlvs.add(bertlv);

        bertlv = new BERTLV("FF17", new byte[]{(byte) 0x01});
        List<MPosScreenLine> mPosScreenLines = new ArrayList<MPosScreenLine>();

        // A null contents list leaves out FF15 entirely, leaving FF06 followed by FF17.
        if (contents != null) {

            for (int i = 0; i < contents.size(); i++) {
                mPosScreenLines.add(new MPosScreenLine(i + 1, MPosScreenLine.AlignPosition.LEFT, contents.get(i)));
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            for (MPosScreenLine mPosScreenLine : mPosScreenLines) {
                try {
                    bos.write(mPosScreenLine.toBytesArray());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new MPosException(1);
                }
            }

            bertlvs.add(new BERTLV("FF15", bos.toByteArray()));
        }

        bertlvs.add(bertlv);
        requestPacket.setData(TlvUtils.makeTlvHex(bertlvs));
        return requestPacket;
    }


    /**
     * 等待插卡或刷卡，等待的卡类型由cardType决定
     *
     * @param cardType 等待的卡类型
     * @param amount
     * @param timeout  超时时间
     * @return
     * @throws Exception
     */
    public AbstractPacket packetWaitingCard(BasicReaderListeners.WaitCardType cardType, String amount, String disPlayText, int timeout) throws Exception {
        // INS 0x01 / P1 0x01. The TLVs go in the order FF06 timeout, 9F02 amount, optional FF15
        // prompt, then FF4E card type when cardType matches.
        BasicRequestPacket basicRequestPacket = new BasicRequestPacket();
        basicRequestPacket.setCla((byte) 0xFF);
        basicRequestPacket.setIns((byte) 0x01);
        basicRequestPacket.setP1((byte) 0x01);
        basicRequestPacket.setP2((byte) 0x00);
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();// 所有需要发送的tlv

        byte[] timeouts = new byte[1];
        // Only the low byte of timeout is sent: 60 stays 0x3C and 256 becomes 0x00.
        timeouts[0] = (byte) (timeout & 0xFF);
        BERTLV timeoutBertlv = new BERTLV("FF06", timeouts);
        berTlvs.add(timeoutBertlv);

        // amount is a string of hex digits decoded byte by byte, so "000000000100" gives six bytes
        // 00 00 00 00 01 00. It is not converted from a decimal number here.
        BERTLV amountBertlv = new BERTLV("9F02", StringUtil.hexStringToBytes(amount));
        berTlvs.add(amountBertlv);

        // The optional prompt becomes one centered line numbered 1, wrapped in FF15.
        if (disPlayText != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            MPosScreenLine mPosScreenLine = new MPosScreenLine(1, MPosScreenLine.AlignPosition.MID, disPlayText);
            byteArrayOutputStream.write(mPosScreenLine.toBytesArray());
            BERTLV displayCardBertlv = new BERTLV("FF15", byteArrayOutputStream.toByteArray());
            berTlvs.add(displayCardBertlv);
        }

        // The 0xFF default is never sent. FF4E is added only inside a matching branch, so a
        // cardType outside the five listed, or null, leaves the card-type TLV out.
        byte[] cardTypes = new byte[1];
        cardTypes[0] = (byte) 0xFF;

        // The card-type codes form a bit mask: magnetic 0x01, IC 0x02, RF 0x04. The combined types
        // are their ORs: 0x03 = 0x01|0x02 and 0x07 = 0x01|0x02|0x04.
        if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
            cardTypes[0] = (byte) 0x01;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.IC_CARD) {
            cardTypes[0] = (byte) 0x02;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
            cardTypes[0] = (byte) 0x03;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.RF_CARD) {
            cardTypes[0] = (byte) 0x04;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
            cardTypes[0] = (byte) 0x07;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        }


        basicRequestPacket.setData(TlvUtils.makeTlvHex(berTlvs));
        basicRequestPacket.setLe((byte) 0x00);
        return basicRequestPacket;
    }

    /**
     * Adds two GB2312 text TLVs, FF33 from line1 and FF02 from line2, between the amount and the
     * optional FF15. getBytes is called on both directly, so a null line throws
     * NullPointerException.
     */
    public AbstractPacket packetWaitingCard(BasicReaderListeners.WaitCardType cardType, String line1, String line2, String amount, String disPlayText,
                                            int timeout) throws Exception {
        BasicRequestPacket basicRequestPacket = new BasicRequestPacket();
        basicRequestPacket.setCla((byte) 0xFF);
        basicRequestPacket.setIns((byte) 0x01);
        basicRequestPacket.setP1((byte) 0x01);
        basicRequestPacket.setP2((byte) 0x00);
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();// 所有需要发送的tlv

        byte[] timeouts = new byte[1];
        timeouts[0] = (byte) (timeout & 0xFF);
        BERTLV timeoutBertlv = new BERTLV("FF06", timeouts);
        berTlvs.add(timeoutBertlv);

        BERTLV amountBertlv = new BERTLV("9F02", StringUtil.hexStringToBytes(amount));
        berTlvs.add(amountBertlv);

        BERTLV line1Bertlv = new BERTLV("FF33", line1.getBytes("GB2312"));
        berTlvs.add(line1Bertlv);
        BERTLV line2Bertlv = new BERTLV("FF02", line2.getBytes("GB2312"));
        berTlvs.add(line2Bertlv);

        if (disPlayText != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            MPosScreenLine mPosScreenLine = new MPosScreenLine(1, MPosScreenLine.AlignPosition.MID, disPlayText);
            byteArrayOutputStream.write(mPosScreenLine.toBytesArray());
            BERTLV displayCardBertlv = new BERTLV("FF15", byteArrayOutputStream.toByteArray());
            berTlvs.add(displayCardBertlv);
        }

        // Same card-type mapping as the first overload; an unmatched cardType again sends no FF4E.
        byte[] cardTypes = new byte[1];
        cardTypes[0] = (byte) 0xFF;

        if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
            cardTypes[0] = (byte) 0x01;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.IC_CARD) {
            cardTypes[0] = (byte) 0x02;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
            cardTypes[0] = (byte) 0x03;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.RF_CARD) {
            cardTypes[0] = (byte) 0x04;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
            cardTypes[0] = (byte) 0x07;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        }


        basicRequestPacket.setData(TlvUtils.makeTlvHex(berTlvs));
        basicRequestPacket.setLe((byte) 0x00);
        return basicRequestPacket;
    }

    /**
     * Shortest overload: FF06 and 9F02, then the optional FF4E, with no screen text.
     */
    public AbstractPacket packetWaitingCard(BasicReaderListeners.WaitCardType cardType, String amount, int timeout) throws Exception {
        BasicRequestPacket basicRequestPacket = new BasicRequestPacket();
        basicRequestPacket.setCla((byte) 0xFF);
        basicRequestPacket.setIns((byte) 0x01);
        basicRequestPacket.setP1((byte) 0x01);
        basicRequestPacket.setP2((byte) 0x00);
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();// 所有需要发送的tlv

        byte[] timeouts = new byte[1];
        timeouts[0] = (byte) (timeout & 0xFF);
        BERTLV timeoutBertlv = new BERTLV("FF06", timeouts);
        berTlvs.add(timeoutBertlv);

        BERTLV amountBertlv = new BERTLV("9F02", StringUtil.hexStringToBytes(amount));
        berTlvs.add(amountBertlv);


        byte[] cardTypes = new byte[1];
        cardTypes[0] = (byte) 0xFF;

        if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
            cardTypes[0] = (byte) 0x01;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.IC_CARD) {
            cardTypes[0] = (byte) 0x02;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
            cardTypes[0] = (byte) 0x03;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.RF_CARD) {
            cardTypes[0] = (byte) 0x04;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        } else if (cardType == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
            cardTypes[0] = (byte) 0x07;
            BERTLV cardTypeBertlv = new BERTLV("FF4E", cardTypes);
            berTlvs.add(cardTypeBertlv);
        }


        basicRequestPacket.setData(TlvUtils.makeTlvHex(berTlvs));
        basicRequestPacket.setLe((byte) 0x00);
        return basicRequestPacket;
    }

    /**
     * 等待卡拔出
     *
     * @param timeout 超时时间
     * @return
     * @throws Exception
     */
    public AbstractPacket packetWaitingCardUnplug(int timeout) throws Exception {
        // Same INS 0x01 family with P1 0x02. The single TLV is serialized directly with
        // toBERTLVByteArray rather than through a list.
        BasicRequestPacket basicRequestPacket = new BasicRequestPacket();
        basicRequestPacket.setCla((byte) 0xFF);
        basicRequestPacket.setIns((byte) 0x01);
        basicRequestPacket.setP1((byte) 0x02);
        basicRequestPacket.setP2((byte) 0x00);

        // Unlike the other wait commands, the timeout takes two bytes, low byte first: 300 becomes
        // {0x2C, 0x01}. Values above 65535 lose their upper bits.
        byte[] timeouts = new byte[2];
        timeouts[0] = (byte) (timeout & 0xFF);
        timeouts[1] = (byte) (timeout >> 8 & 0xFF);

        BERTLV bertlv = new BERTLV("FF06", timeouts);

        basicRequestPacket.setData(bertlv.toBERTLVByteArray());
        basicRequestPacket.setLe((byte) 0x00);
        return basicRequestPacket;
    }


    /**
     * INS 0x02 powers a slot according to P1, 0x01 here. The slot number goes through P2
     * unchanged.
     */
    public AbstractPacket packetPowerUpICCard(byte slot) throws Exception {
        BasicRequestPacket basicRequestPacket = new BasicRequestPacket();
        basicRequestPacket.setCla((byte) 0xFF);
        basicRequestPacket.setIns((byte) 0x02);
        basicRequestPacket.setP1((byte) 0x01);
        basicRequestPacket.setP2(slot);

        basicRequestPacket.setData(null);
        basicRequestPacket.setLe((byte) 0x00);
        return basicRequestPacket;
    }

    /**
     * P1 0x00 is the power-down counterpart of packetPowerUpICCard, with the slot again in P2.
     */
    public AbstractPacket packetPowerDownICCard(byte slot) throws Exception {
        BasicRequestPacket basicRequestPacket = new BasicRequestPacket();
        basicRequestPacket.setCla((byte) 0xFF);
        basicRequestPacket.setIns((byte) 0x02);
        basicRequestPacket.setP1((byte) 0x00);
        basicRequestPacket.setP2(slot);

        basicRequestPacket.setData(null);
        basicRequestPacket.setLe((byte) 0x00);

        return basicRequestPacket;
    }

    /**
     * INS 0x03 / P1 0x01 wraps the caller's APDU bytes unchanged in one FF4C TLV, with the slot in
     * P2.
     */
    public AbstractPacket packetSendAPDU(byte slot, byte[] apdu) throws Exception {
        BasicRequestPacket basicRequestPacket = new BasicRequestPacket();
        basicRequestPacket.setCla((byte) 0xFF);
        basicRequestPacket.setIns((byte) 0x03);
        basicRequestPacket.setP1((byte) 0x01);
        basicRequestPacket.setP2(slot);

        BERTLV bertlv = new BERTLV("FF4C", apdu);

        basicRequestPacket.setData(bertlv.toBERTLVByteArray());
        return basicRequestPacket;
    }

    /**
     * Same INS 0x03 with P1 0x03 and the slot in P2, but with null data.
     */
    public AbstractPacket packTjEtccommand(byte slot) throws Exception {

        BasicRequestPacket basicRequestPacket = new BasicRequestPacket();
        basicRequestPacket.setCla((byte) 0xFF);
        basicRequestPacket.setIns((byte) 0x03);
        basicRequestPacket.setP1((byte) 0x03);
        basicRequestPacket.setP2(slot);

        basicRequestPacket.setData(null);
        return basicRequestPacket;
    }


    /**
     * INS 0x04 groups screen and backlight control, told apart by P2: 0x00 here, 0x01 level, 0x02
     * off, 0x03 on, 0x04 clear screen. P1 stays 0x00 for all of them.
     */
    public AbstractPacket packetClearScreenAndBackLightOff() throws Exception {

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x04);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }


    /**
     * The level byte is the whole data field, with no TLV wrapper and no range check.
     */
    public AbstractPacket packetSetBackLightLevel(byte backLightLevel) throws Exception {

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x04);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setData(new byte[]{backLightLevel});
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetBackLightOffCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x04);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x02);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetBackLightOnCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x04);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x03);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetClsCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x04);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x04);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * 在指定位置开始显示文本，指定该文本的超时时间等。
     *
     * @param row
     * @param left
     * @param text
     * @param autoThrowVoidWhenTimeOut
     * @param timeout
     * @return
     * @throws Exception
     */
    public AbstractPacket packetDisplayCmd(int row, int left, String text, boolean autoThrowVoidWhenTimeOut, int timeout) throws Exception {

        List<BERTLV> berTlvs = new ArrayList<BERTLV>();

        // The FF13 value is row, left, then the text in BasicReader.getCharset(). Row and left are
        // cast to one byte each. For example, row 2, left 0 and "OK" in a charset with one byte
        // per ASCII letter gives 02 00 4F 4B.
        byte[] display;
        try {
            // The array is sized from one encoding of the text and filled from another. This
            // relies on the charset producing the same bytes on every call.
            display = new byte[text.getBytes(BasicReader.getCharset()).length + 2];
            display[0] = (byte) row;
            display[1] = (byte) left;
            System.arraycopy(text.getBytes(BasicReader.getCharset()), 0, display, 2, text.getBytes(BasicReader.getCharset()).length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new MPosException(1);
        }

        berTlvs.add(new BERTLV("FF13", display));
        // FF17 is a one-byte flag: 0x01 when autoThrowVoidWhenTimeOut is true, 0x00 otherwise.
        berTlvs.add(new BERTLV("FF17", autoThrowVoidWhenTimeOut ? new byte[]{0x01} : new byte[]{0x00}));
        // The cast to byte keeps the same low 8 bits that & 0xFF would, so 300 is sent as 0x2C.
        berTlvs.add(new BERTLV("FF16", new byte[]{(byte) timeout}));
        byte[] data = TlvUtils.makeTlvHex(berTlvs);
        // The header is built after the payload. INS 0x05 with P2 0x00 selects this row/column
        // form; packetDisplayFormattedLines uses P2 0x02.
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x05);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Joins every line's toBytesArray output, in list order, into one FF15 value, then adds the
     * FF17 flag and FF16 timeout as packetDisplayCmd does. An empty list gives an FF15 with an
     * empty value; a null list throws NullPointerException in the loop.
     */
    public AbstractPacket packetDisplayFormattedLines(ArrayList<MPosScreenLine> mPosScreenLines, boolean autoThrowVoidWhenTimeOut, int timeout) throws Exception {
        List<BERTLV> bertlvs = new ArrayList<BERTLV>();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (MPosScreenLine mPosScreenLine : mPosScreenLines) {
            try {
                bos.write(mPosScreenLine.toBytesArray());
            } catch (IOException e) {
                e.printStackTrace();
                throw new MPosException(1);
            }
        }
        BERTLV berTLV = new BERTLV("FF15", bos.toByteArray());
        bertlvs.add(berTLV);
        bertlvs.add(new BERTLV("FF17", autoThrowVoidWhenTimeOut ? new byte[]{0x01} : new byte[]{0x00}));
        bertlvs.add(new BERTLV("FF16", new byte[]{(byte) timeout}));
        byte[] data = TlvUtils.makeTlvHex(bertlvs);
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x05);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x02);
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * 控制蜂鸣器响声
     *
     * @param duration 响的时长
     * @return
     * @throws Exception
     */
    public AbstractPacket packetBeepCmd(int duration) throws Exception {

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x0A);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        // duration is split big-endian into two bytes. For 300, 300/256 = 1 and 300%256 = 44,
        // giving {0x01, 0x2C}. Values from 0 to 65535 fit exactly.
        requestPacket.setData(
                new byte[]{
                        (byte) (duration / 256), (byte) (duration % 256)
                }
        );
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * 控制指示灯，opt为1时发送0xF1，为0时发送0x01，其他值发送0x00
     *
     * @param opt
     * @return
     * @throws Exception
     */
    public AbstractPacket packetControlLightCmd(int opt) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x0A);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x00);
        // A new byte array starts at zero, so an opt other than 0 or 1 sends 0x00 without its own
        // branch.
        byte[] d = new byte[1];
        if (opt == 1) {
            d[0] = (byte) 0xF1;
        } else if (opt == 0) {
            d[0] = (byte) 0x01;
        }

        requestPacket.setData(d);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * INS 0x0A is shared with the beeper (P1 0x00) and the indicator light (P1 0x01). P1 0x02 here
     * carries no data.
     */
    public AbstractPacket packetGetDeviceElectricity() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x0A);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * INS 0x0B / P1 0x01 with null data; the print packet uses P1 0x03 under the same INS.
     */
    public AbstractPacket packetGetPrintStateCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x0B);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Joins each line's toByteArray output, in list order, into FF12. It then adds FF11 with
     * printDensity cast to one byte, so 257 becomes 0x01. The print lines precede the density in
     * the payload.
     */
    public AbstractPacket packetPrintCmd(int printDensity, ArrayList<MPosPrintLine> printString) throws Exception {
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (MPosPrintLine mPosPrintLine : printString) {
            try {
                baos.write(mPosPrintLine.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
                throw new MPosException(1);
            }
        }

        berTlvs.add(new BERTLV("FF12", baos.toByteArray()));
        berTlvs.add(new BERTLV("FF11", new byte[]{(byte) printDensity}));

        byte[] data = TlvUtils.makeTlvHex(berTlvs);

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x0B);
        requestPacket.setP1((byte) 0x03);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * INS 0x8C with P1 and P2 both 0x00: FF46 holds keyIndex and FF47 the certificate bytes
     * unchanged. packReadX509CertCmd sends only FF46, with P2 0x01.
     */
    public AbstractPacket packLoadX509CertCmd(byte keyIndex, byte[] x509Data) throws Exception {
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();

        berTlvs.add(new BERTLV("FF46", new byte[]{keyIndex}));
        berTlvs.add(new BERTLV("FF47", x509Data));

        byte[] data = TlvUtils.makeTlvHex(berTlvs);

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8C);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packReadX509CertCmd(byte keyIndex) throws Exception {
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();

        berTlvs.add(new BERTLV("FF46", new byte[]{keyIndex}));

        byte[] data = TlvUtils.makeTlvHex(berTlvs);

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8C);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Same single FF46 TLV as packReadX509CertCmd, but under P1 0x01 / P2 0x00.
     */
    public AbstractPacket packReadX509PinCmd(byte keyIndex) throws Exception {
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();

        berTlvs.add(new BERTLV("FF46", new byte[]{keyIndex}));

        byte[] data = TlvUtils.makeTlvHex(berTlvs);

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8C);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Overload of the P1 0x01 command whose P2 carries curOptIndex. Besides FF46 it adds FF03 with
     * s encoded in GBK and FF04 with partKey decoded from hex, in that order.
     */
    public AbstractPacket packReadX509PinCmd(byte curOptIndex, byte keyIndex, String partKey, String s) throws Exception {
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();

        berTlvs.add(new BERTLV("FF46", new byte[]{keyIndex}));
        berTlvs.add(new BERTLV("FF03", s.getBytes("GBK")));
        berTlvs.add(new BERTLV("FF04", ByteUtils.hex2byte(partKey)));

        byte[] data = TlvUtils.makeTlvHex(berTlvs);

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8C);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2(curOptIndex);
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * INS 0x0F groups three reversal operations by P1: 0x00 read, 0x01 write, 0x02 clear. Only the
     * write carries data.
     */
    public AbstractPacket packetReadReversalCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x0F);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetWriteReversalCmd(byte[] reversalData) throws Exception {
        List<BERTLV> berTlvs = new ArrayList<BERTLV>();

        // reversalData is stored unchanged as the only FF5E value.
        berTlvs.add(new BERTLV("FF5E", reversalData));

        byte[] data = TlvUtils.makeTlvHex(berTlvs);

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x0F);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetClearReversalCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x0F);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * 添加AID
     *
     * @return
     * @throws Exception
     */
    public AbstractPacket packetAddAIDCmd(MPosAID aid) throws Exception {
        // INS 0x81 covers the AID, public-key, DOL and EMV-flow commands, each chosen by P1. P1
        // 0x00 adds an AID built from aid.toTLVs().
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setData(TlvUtils.makeTlvHex(aid.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x0A sends a version byte string as one FF69 TLV. packetSetPublicKeyVersionCmd does the
     * same with P1 0x0B and tag FF6A.
     */
    public AbstractPacket packetSetAIDVersionCmd(byte[] aidver) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x0A);
        requestPacket.setP2((byte) 0x00);

        BERTLV aidbertlv = new BERTLV("FF69", aidver);

        requestPacket.setData(aidbertlv.toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Byte-array overload of P1 0x00. The bytes become the whole data field, so the caller
     * supplies the complete payload and no TLV encoding is added here.
     */
    public AbstractPacket packetAddAIDCmd(byte[] aid) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setData(aid);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x01 with null data.
     */
    public AbstractPacket packetClearAidCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * 删除对应的aid
     *
     * @param aid
     * @return
     * @throws Exception
     */
    public AbstractPacket packetDeleteAid(MPosAID aid) throws Exception {
        // P1 0x09 sends only the AID under 9F06; any other fields of the MPosAID are not used.
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x09);
        requestPacket.setP2((byte) 0x00);
        BERTLV berTLV = new BERTLV("9F06", aid.getAid());
        requestPacket.setData(berTLV.toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Same packet as the MPosAID overload, with the AID taken from the delete parameter.
     */
    public AbstractPacket packetDeleteAid(MPosDeleteAIDParameter parameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x09);
        requestPacket.setP2((byte) 0x00);
        BERTLV berTLV = new BERTLV("9F06", parameter.getAid());

        requestPacket.setData(berTLV.toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x02 with the parameter's TLVs. The byte-array overload below sends pre-encoded data
     * under the same header.
     */
    public AbstractPacket packetADDPublicKeyCmd(MPosAddPublicKeyParameter parameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    public AbstractPacket packetSetPublicKeyVersionCmd(byte[] ver) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x0B);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(new BERTLV("FF6A", ver).toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Raw overload of P1 0x02: the publicKey bytes become the whole data field.
     */
    public AbstractPacket packetADDPublicKeyCmd(byte[] publicKey) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(publicKey);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * P1 0x03 deletes using whatever TLVs the parameter produces. P1 0x04 in packetClearPubKeyCmd
     * sends a single FF57 byte instead.
     */
    public AbstractPacket packetDeletePubKeyCmd(MPosDeletePublicKeyParameter parameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x03);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * keyIndex is wrapped as a one-byte FF57 value.
     */
    public AbstractPacket packetClearPubKeyCmd(byte keyIndex) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x04);
        requestPacket.setP2((byte) 0x00);
        BERTLV berTLV = new BERTLV("FF57", new byte[]{keyIndex});

        requestPacket.setData(berTLV.toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * P1 0x05 passes any caller-built TLV list straight to makeTlvHex, in list order.
     */
    public AbstractPacket packetSetTLVCmd(List<BERTLV> berTLVs) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x05);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(berTLVs));
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    public AbstractPacket packetConfigDOL(DOLType dolType, List<String> bertlvTags) throws Exception {
        // The tag strings are joined before decoding, so each must be written as hex digits:
        // ["9F02", "5F2A"] becomes "9F025F2A" and then four bytes.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bertlvTags.size(); i++) {
            stringBuilder.append(bertlvTags.get(i));
        }

        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x07);
        requestPacket.setP2((byte) 0x00);

        List<BERTLV> berTLVs = new ArrayList<BERTLV>();
        // FF55 carries dolType.value() as one byte and precedes the FF56 tag list.
        BERTLV berTLV = new BERTLV("FF55", new byte[]{dolType.value()});
        berTLVs.add(berTLV);
        // FF56<length>[<count><tag><tag><tag>...]

        byte[] count = new byte[]{(byte) (bertlvTags.size()&0xFF)};

        // The count is the number of tags, not bytes, masked to one byte. For the two tags above,
        // FF56 holds 02 9F 02 5F 2A. A list of 256 tags would wrap the count to 0.
        byte[] bytes = StringUtil.hexStringToBytes(stringBuilder.toString());
        byte[] result = new byte[count.length + bytes.length];
        System.arraycopy(count, 0, result, 0, count.length);
        System.arraycopy(bytes, 0, result, count.length, bytes.length);
        berTLV = new BERTLV("FF56",result);
        berTLVs.add(berTLV);
        requestPacket.setData(TlvUtils.makeTlvHex(berTLVs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x08 sends only the FF55 type byte, the same first TLV packetConfigDOL uses.
     */
    public AbstractPacket packetGetDOLPacket(DOLType dolType) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x08);
        requestPacket.setP2((byte) 0x00);

        List<BERTLV> berTLVs = new ArrayList<BERTLV>();
        BERTLV berTLV = new BERTLV("FF55", new byte[]{dolType.value()});
        berTLVs.add(berTLV);

        requestPacket.setData(TlvUtils.makeTlvHex(berTLVs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x10. P2 is a bit mask of forbidden card kinds: magnetic 0x04, contactless 0x02, contact
     * 0x01. Forbidding magnetic and contact gives 0x04 | 0x01 = 0x05; forbidding none gives 0x00.
     */
    public AbstractPacket packetStartEMVTradeCmd(MPosEMVStartParameter parameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x10);
        byte p2 = 0x00;
        if (parameter.isForbidMagicCard()) {
            p2 |= 0x04;
        }
        if (parameter.isForbidContactlessCard()) {
            p2 |= 0x02;
        }
        if (parameter.isForbidContactCard()) {
            p2 |= 0x01;
        }
        requestPacket.setP2(p2);

        requestPacket.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * 最终选择应用
     *
     * @return
     * @throws Exception
     */
    public AbstractPacket packetFinalSelectCmd(MPosCandidateAID candidateAID) throws Exception {
        // P1 0x11 sends the chosen candidate's TLVs.
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x11);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setData(TlvUtils.makeTlvHex(candidateAID.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * 入参tlvs未使用，数据域为空
     *
     * @param tlvs
     * @return
     * @throws Exception
     */
    public AbstractPacket packetEMVProcessCmd(List<BERTLV> tlvs) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x12);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x13 carries the TLVs of an MPosCardHolderValidResult.
     */
    public AbstractPacket packetEMVContinueTradeCmd(MPosCardHolderValidResult parameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x13);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x14 is the one EMV-flow command here that uses P2 0x01. Its data is the online-data
     * TLVs.
     */
    public AbstractPacket packetEMVComplete(MPosPBOCOnlineData mPosPBOCOnlineData) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x14);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setData(TlvUtils.makeTlvHex(mPosPBOCOnlineData.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x15; unlike most packets in this class it never calls setData.
     */
    public AbstractPacket packetEMVStop() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x15);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x20 with the parameter's TLVs.
     */
    public AbstractPacket packetQpbocStart(MPosQPBOCStartTradeParameter parameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1((byte) 0x20);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P2 is cast to a byte, so a P2 above 255 keeps only its low 8 bits.
     */
    public AbstractPacket packetOfflineFlow(byte p1,int p2) throws Exception{
        // Generic INS 0x81 packet: the caller picks the P1 sub-command, and the data is null.
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x81);
        requestPacket.setP1(p1);
        requestPacket.setP2((byte)p2);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * INS 0x8A / P1 0x01 loads a key whose kind is set by P2: 0x01 here, 0x02 PIN, 0x03 MAC, 0x04
     * session, and 0xEF in packetLoadMasterKeyCMD.
     */
    public AbstractPacket packetLoadTrackKeyCmd(LoadKeyParameter keyParameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x01);
        // All four parts must be present. A missing one throws IllegalArgumentException before any
        // bytes are copied. The index and ID are compared with null, so they are reference values
        // that get unboxed below.
        if (null == keyParameter || null == keyParameter.getMasterKeyIndex() || null == keyParameter.getKeyID() || null == keyParameter.getKey()) {
            throw new IllegalArgumentException();
        }
        // The payload is masterKeyIndex, then keyID, then the key. A 16-byte key gives an 18-byte
        // array with the key starting at offset 2.
        byte[] datas = new byte[keyParameter.getKey().length + 2];
        datas[0] = keyParameter.getMasterKeyIndex();
        datas[1] = keyParameter.getKeyID();
        System.arraycopy(keyParameter.getKey(), 0, datas, 2, keyParameter.getKey().length);

        requestPacket.setData(datas);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * Same checks and layout as packetLoadTrackKeyCmd, with P2 0x04.
     */
    public AbstractPacket packetLoadSessionKeyCmd(LoadKeyParameter keyParameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x04);
        if (null == keyParameter || null == keyParameter.getMasterKeyIndex() || null == keyParameter.getKeyID() || null == keyParameter.getKey()) {
            throw new IllegalArgumentException();
        }
        byte[] datas = new byte[keyParameter.getKey().length + 2];
        datas[0] = keyParameter.getMasterKeyIndex();
        datas[1] = keyParameter.getKeyID();
        System.arraycopy(keyParameter.getKey(), 0, datas, 2, keyParameter.getKey().length);

        requestPacket.setData(datas);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * Same checks and layout as packetLoadTrackKeyCmd, with P2 0x02.
     */
    public AbstractPacket packetLoadPinKeyCmd(LoadKeyParameter keyParameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x02);
        if (null == keyParameter || null == keyParameter.getMasterKeyIndex() || null == keyParameter.getKeyID() || null == keyParameter.getKey()) {
            throw new IllegalArgumentException();
        }
        byte[] datas = new byte[keyParameter.getKey().length + 2];
        datas[0] = keyParameter.getMasterKeyIndex();
        datas[1] = keyParameter.getKeyID();
        System.arraycopy(keyParameter.getKey(), 0, datas, 2, keyParameter.getKey().length);

        requestPacket.setData(datas);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * Same checks and layout as packetLoadTrackKeyCmd, with P2 0x03.
     */
    public AbstractPacket packetLoadMacKeyCmd(LoadKeyParameter keyParameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x03);
        if (null == keyParameter || null == keyParameter.getMasterKeyIndex() || null == keyParameter.getKeyID() || null == keyParameter.getKey()) {
            throw new IllegalArgumentException();
        }
        byte[] datas = new byte[keyParameter.getKey().length + 2];
        datas[0] = keyParameter.getMasterKeyIndex();
        datas[1] = keyParameter.getKeyID();
        System.arraycopy(keyParameter.getKey(), 0, datas, 2, keyParameter.getKey().length);

        requestPacket.setData(datas);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * P1 0x02 sends the MAC input TLVs built by MPocCalculateMacDataIn.
     */
    public AbstractPacket pakcetCalculateMacCmd(MPocCalculateMacDataIn pocCalculateMacDataIn) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(pocCalculateMacDataIn.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x03 / P2 0x00 with the PIN-entry TLVs. packetInputPinClearCmd uses P2 0x01 and carries
     * no data.
     */
    public AbstractPacket packetInputPinCmd(MPosInputPinDataIn mPosInputPinDataIn) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x03);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(mPosInputPinDataIn.toTLVs()));
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    public AbstractPacket packetInputPinClearCmd() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x03);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * P1 0x04 with P2 0x01 here and P2 0x00 in packetTrackDataPlainCmd. Both take their data from
     * MPosTrackParameter.toTLVs().
     */
    public AbstractPacket packetTrackDataCipherCmd(MPosTrackParameter trackParameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x04);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setData(TlvUtils.makeTlvHex(trackParameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x07. pubKey and hexData are hex strings decoded with ByteUtils.hex2byte and placed under
     * FF40 and FF33, in that order.
     */
    public AbstractPacket packetTrackDataCipherForPubKeyCmd(String pubKey, String hexData) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x07);
        requestPacket.setP2((byte) 0x00);
        List<BERTLV> tlvs = new ArrayList<>();
        tlvs.add(new BERTLV("FF40", ByteUtils.hex2byte(pubKey)));
        tlvs.add(new BERTLV("FF33", ByteUtils.hex2byte(hexData)));

        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetTrackDataPlainCmd(MPosTrackParameter trackParameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x04);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(trackParameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x05 with P2 0x00 here and 0x01 in packetGetPANCipherCmd. Both send the same parameter
     * TLVs.
     */
    public AbstractPacket packetGetPANPlainCmd(PANParameter panParameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x05);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(TlvUtils.makeTlvHex(panParameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetGetPANCipherCmd(PANParameter panParameter) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x05);
        requestPacket.setP2((byte) 0x01);
        requestPacket.setData(TlvUtils.makeTlvHex(panParameter.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * INS 0x8B uses P1 0x00 through 0x04 across this and the next four methods. Only P1 0x02 and
     * 0x04 carry caller bytes.
     */
    public AbstractPacket packetQuerryKeyInfoCMD() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8B);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }



    /**
     * 获取终端认证数据
     *
     * @return
     * @throws Exception
     */
    public AbstractPacket packetAcquireTerminalAuthenticationDataCMD() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8B);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }


    /**
     * 终端验证服务器端认证
     *
     * @param authenticationData 服务器端认证值
     * @return
     */
    public AbstractPacket packetDispatchServerAuthenticationDataCMD(byte[] authenticationData) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8B);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x00);
        // authenticationData goes out unchanged, without TLV wrapping.
        requestPacket.setData(authenticationData);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * 获取密钥加载请求数据。
     *
     * @return
     * @throws Exception
     */
    public AbstractPacket packetAcquireKeyLoadRequestDataCMD() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8B);
        requestPacket.setP1((byte) 0x03);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * 更新主密钥
     *
     * @return
     * @throws Exception
     */
    public AbstractPacket packetUpdateMasterKeyCMD(byte[] data) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8B);
        requestPacket.setP1((byte) 0x04);
        requestPacket.setP2((byte) 0x00);
        // data is sent as given, with no TLV tag added.
        requestPacket.setData(data);
        requestPacket.setLe((byte) 0x00);

        return requestPacket;
    }

    /**
     * P2 0xEF picks this loader under the INS 0x8A / P1 0x01 key header shared with
     * packetLoadTrackKeyCmd and the others.
     */
    public AbstractPacket packetLoadMasterKeyCMD(Byte masterKeyIndex, byte[] key) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0xEF);

        requestPacket.setData(key);
        requestPacket.setLe((byte) 0x00);

        // The data field sent is masterKeyIndex, then a fixed 0x00 where the other loaders put a
        // key ID, then the key. A 16-byte key gives 18 bytes. A null masterKeyIndex throws
        // NullPointerException on unboxing.
        byte[] datas = new byte[key.length + 2];
        datas[0] = masterKeyIndex;
        datas[1] = 0x00;
        System.arraycopy(key, 0, datas, 2, key.length);

        requestPacket.setData(datas);
        return requestPacket;
    }


    /**
     * INS 0x8C / P1 0x02 with P2 0x00 and null data. packetUpdateMasterKey128CMD uses P2 0x01
     * under the same P1.
     */
    public AbstractPacket packetCreateKeyPairCMD() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8C);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x00);

        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetUpdateMasterKey128CMD(Byte masterKeyIndex, String newMk1, String newMk2) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8C);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2((byte) 0x01);


        // Both key halves are hex strings. The list puts newMk1 (FF79) before newMk2 (FF75), then
        // the index under FF41, whatever order the BERTLV objects are created in.
        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV = new BERTLV("FF75", ByteUtils.hex2byte(newMk2));
        BERTLV berTLV1 = new BERTLV("FF79", ByteUtils.hex2byte(newMk1));
        BERTLV berTLV2 = new BERTLV("FF41", new byte[]{masterKeyIndex});
        tlvs.add(berTLV1);
        tlvs.add(berTLV);
        tlvs.add(berTLV2);


        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * The caller's p1 chooses the INS 0x8A sub-command. The TLVs go out as FF72 plain data, FF45
     * crypt type, then FF7B key index, the reverse of their creation order.
     */
    public AbstractPacket packetGetDataCipherCMD(byte cryptType,byte p1, byte encryKeyIndex, byte[] plainData) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1(p1);
        requestPacket.setP2((byte) 0x00);

        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV = new BERTLV("FF7B", new byte[]{encryKeyIndex});
        BERTLV berTLV1 = new BERTLV("FF45", new byte[]{cryptType});
        BERTLV berTLV2 = new BERTLV("FF72", plainData );
        tlvs.add(berTLV2);
        tlvs.add(berTLV1);
        tlvs.add(berTLV);


        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * Fixed P1 0x06, which packetEncryptDataByMpos and packetDecryptDataByMpos also use. Here the
     * payload is FF72 with deviceRan followed by FF40 with sign.
     */
    public AbstractPacket packetGetDataCipherCMD(byte[] sign, byte[] deviceRan) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x06);
        requestPacket.setP2((byte) 0x00);
        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV ran = new BERTLV("FF72", deviceRan);
        BERTLV signData = new BERTLV("FF40", sign );

        tlvs.add(ran);
        tlvs.add(signData);


        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x10. All six TLVs are always added, in the order FF72, FF45, FF24, FF25, FF07, 5F24.
     * Each holds its argument unchanged, with the type as one byte.
     */
    public AbstractPacket packetPackAndEncDataCMD(byte cryType, byte[] plainData, byte[] serialNo, byte[] icCardData , byte[] currency , byte[] formatData ) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x10);
        requestPacket.setP2((byte) 0x00);

        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV cryptType = new BERTLV("FF45", new byte[]{cryType});
        BERTLV berTLV1 = new BERTLV("FF72", plainData);
        BERTLV berTLV2 = new BERTLV("FF24", serialNo );

        BERTLV berTLV3 = new BERTLV("FF25", icCardData);
        BERTLV berTLV4 = new BERTLV("FF07", formatData);
        BERTLV berTLV5 = new BERTLV("5F24", currency);
        tlvs.add(berTLV1);
        tlvs.add(cryptType);
        tlvs.add(berTLV2);

        tlvs.add(berTLV3);

        tlvs.add(berTLV4);

        tlvs.add(berTLV5);

        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetWaitForInputCMD(String message ,byte autoThrowVoidWhenTimeout , byte isString,  byte funcNo, int inputTimeoutInSecond ) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x09);
        requestPacket.setP1((byte) 0x02);
        requestPacket.setP2(autoThrowVoidWhenTimeout);

        List<BERTLV> tlvs = new ArrayList<>();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MPosScreenLine mPosScreenLine = new MPosScreenLine(1, MPosScreenLine.AlignPosition.MID, message);
        bos.write(mPosScreenLine.toBytesArray());

        BERTLV berTLV1 = new BERTLV("FF15",bos.toByteArray());
        BERTLV berTLV2 = new BERTLV("FF17", new byte[]{isString});
        byte[] size = new byte[1];
        size[0] = (byte) (inputTimeoutInSecond & 0xFF);

        BERTLV berTLV3 = new BERTLV("FF06", size);
        BERTLV berTLV4 = new BERTLV("FF32", new byte[]{funcNo});


        tlvs.add(berTLV1);
        tlvs.add(berTLV2);

        tlvs.add(berTLV3);

        tlvs.add(berTLV4);



        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }


    /**
     * INS 0x8D groups the QR commands by P1. P1 0x00 wraps key unchanged in one FF78 TLV.
     */
    public AbstractPacket LoadQrCodePublicKeyListenerCMD(byte[] key) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8D);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        requestPacket.setData(new BERTLV("FF78", key).toBERTLVByteArray());
        return requestPacket;
    }

    /**
     * qrcode is encoded in the platform default charset under FF36. The one-byte imageFormat goes
     * under tag FF06.
     */
    public AbstractPacket CreateQrCodeImageListenerCMD(String qrcode, byte imageFormat) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8D);
        requestPacket.setP1((byte) 0x01);
        requestPacket.setP2((byte) 0x00);
        BERTLV berTLV1 = new BERTLV("FF36", qrcode.getBytes());
        BERTLV berTLV2 = new BERTLV("FF06", new byte[]{imageFormat});
        List<BERTLV> tlvs = new ArrayList<>();
        tlvs.add(berTLV1);
        tlvs.add(berTLV2);

        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        return requestPacket;
    }

    /**
     * @param bmpData
     * @param mode
     * @return
     * @throws Exception
     */
    public AbstractPacket packetSignImageCMD(byte[] bmpData, byte mode) throws Exception {
        // INS 0x11 with FF06 holding mode, then FF34 with the bitmap bytes unchanged.
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x11);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);

        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV1 = new BERTLV("FF06", new byte[]{mode});
        BERTLV berTLV2 = new BERTLV("FF34", bmpData);


        tlvs.add(berTLV1);
        tlvs.add(berTLV2);
        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;

    }

    /**
     * A new BasicResponsePacket is filled by fromBytes from the raw reply. This method catches
     * nothing, so any exception fromBytes raises for short or malformed input reaches the caller.
     */
    public BasicResponsePacket unpacketCmd(byte[] data) {
        BasicResponsePacket basicResponsePacket = new BasicResponsePacket();
        basicResponsePacket.fromBytes(data);
        return basicResponsePacket;
    }

    /**
     * Same INS 0x11 header as packetSignImageCMD. FF06 holds timeout & 0xFF (120 stays 0x78, 300
     * becomes 0x2C), and FF34 is always present.
     */
    public AbstractPacket packetGetSignatureDataCMD(int timeout, byte[] inputData) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x11);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setP2((byte) 0x00);

        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV1 = new BERTLV("FF06", new byte[]{(byte) (timeout & 0xFF)});
        tlvs.add(berTLV1);
        if(inputData != null) {
            BERTLV berTLV2 = new BERTLV("FF34", inputData);
            tlvs.add(berTLV2);
        }else {
            // A null inputData is replaced by a single 0x00 byte, so FF34 holds at least one byte
            // unless the caller passes an empty array.
            BERTLV berTLV2 = new BERTLV("FF34", ByteUtils.hexString2ByteArray("00"));
            tlvs.add(berTLV2);
        }

        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        return requestPacket;
    }

    /**
     * INS 0x8A / P1 0x08 with null data. The overload below adds the key as one FF40 TLV under the
     * same header.
     */
    public AbstractPacket packetGetRandomCodeCMD() throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x08);


        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetGetRandomCodeCMD(byte[] key) throws Exception {
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x08);
        requestPacket.setData(new BERTLV("FF40", key).toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x09 with the TLVs of EncryptPinData.
     */
    public AbstractPacket packetEnctyptPinCMD(EncryptPinData encryptPinData) throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x09);
        requestPacket.setData(TlvUtils.makeTlvHex(encryptPinData.toTLVs()));
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;

    }


    /**
     * INS 0x10 groups the M1 card operations by P1: 0x00 activate, 0x01 authenticate, 0x02 read,
     * 0x03 write, 0x04 add, 0x05 subtract, 0x06 copy, 0x07 power down, 0x10 secure read, 0x11
     * secure write.
     */
    public AbstractPacket packetActiveM1CardCMD()throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x00);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;
    }


    public AbstractPacket packetAuthM1CardCMD(M1CardAuthModel m1CardAuthModel)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x01);
        List<BERTLV> tlvs = new ArrayList<>();
        // getCardCrypt is a hex string decoded into FF34. The sector number keeps only its low
        // byte, so 16 stays 0x10 and 256 becomes 0x00.
        BERTLV berTLV1 = new BERTLV("FF34", ByteUtils.hex2byte(m1CardAuthModel.getCardCrypt()));
        BERTLV berTLV2 = new BERTLV("FF35", new byte[]{(byte)(m1CardAuthModel.getSectorNo()&0xFF)});
        BERTLV berTLV3 ;

        byte[] cyptTypeTempData = new byte[1];
        com.landicorp.robert.comm.util.StringUtil.hexStr2Bytes("00");
        // Key type A is sent as 0x00 and every other type as 0x01. A null type throws
        // NullPointerException in compareTo.
        if(m1CardAuthModel.getCyptType().compareTo(BasicReaderListeners.CryptType.CRYPT_A)==0){
            cyptTypeTempData[0] = 0x00;
            berTLV3 = new BERTLV("FF36", cyptTypeTempData);
        }else {
            cyptTypeTempData[0] = 0x01;
            berTLV3 = new BERTLV("FF36", cyptTypeTempData);
        }
        tlvs.add(berTLV1);
        tlvs.add(berTLV2);
        tlvs.add(berTLV3);


        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);

        return requestPacket;
    }



    public AbstractPacket packetReadM1CardCMD(int blockNo)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x02);
        // The block number goes under DF37 as a single masked byte, so block 4 is 0x04.
        requestPacket.setData(new BERTLV("DF37", new byte[]{(byte)(blockNo&0xFF)}).toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;

    }

    /**
     * DF37 block, then DF38 data. The write, add and subtract commands all put the block number
     * under DF37.
     */
    public AbstractPacket packetWriteW1CardCMD(int blockNo, byte[] data)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x03);
        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV1 = new BERTLV("DF37", new byte[]{(byte)(blockNo&0xFF)});
        BERTLV berTLV2 = new BERTLV("DF38" , data);

        tlvs.add(berTLV1);
        tlvs.add(berTLV2);

        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;
    }

    /**
     * Add and subtract (P1 0x04 / 0x05) build identical payloads, DF37 block and DF39 value; only
     * P1 differs.
     */
    public AbstractPacket packetAddW1CardCMD(int blockNo, byte[] value)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x04);
        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV1 = new BERTLV("DF37", new byte[]{(byte)(blockNo&0xFF)});
        BERTLV berTLV2 = new BERTLV("DF39" , value);

        tlvs.add(berTLV1);
        tlvs.add(berTLV2);

        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetSubW1CardCMD(int blockNo, byte[] value)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x05);
        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV1 = new BERTLV("DF37", new byte[]{(byte)(blockNo&0xFF)});
        BERTLV berTLV2 = new BERTLV("DF39" , value);

        tlvs.add(berTLV1);
        tlvs.add(berTLV2);

        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;

    }

    /**
     * from goes under DF37, the tag the other block commands use, and to goes under DF4A. Each
     * keeps only its low byte.
     */
    public AbstractPacket packetCopyW1CardCMD(int from , int to )throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x06);
        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV1 = new BERTLV("DF37", new byte[]{(byte)(from&0xFF)});
        BERTLV berTLV2 = new BERTLV("DF4A" , new byte[]{(byte)(to&0xFF)});

        tlvs.add(berTLV1);
        tlvs.add(berTLV2);
        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;
    }

    public AbstractPacket packetPowerDownM1CardCMD()throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x07);
        requestPacket.setData(null);
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;

    }

    /**
     * Uses DF34 to DF36 rather than the FF tags of packetAuthM1CardCMD. The list order is block
     * (DF35), crypt type (DF36), then the hex-decoded pubKey (DF34).
     */
    public AbstractPacket packetSecureReadM1CardCMD(String pubKey,int blockNo ,byte cryptType)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x10);
        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV1 = new BERTLV("DF34", ByteUtils.hex2byte(pubKey));
        BERTLV berTLV2 = new BERTLV("DF35", new byte[]{(byte)(blockNo&0xFF)});
        BERTLV berTLV3 = new BERTLV("DF36" , new byte[]{cryptType});

        tlvs.add(berTLV2);
        tlvs.add(berTLV3);
        tlvs.add(berTLV1);
        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;
    }

    /**
     * The order is DF35 block, DF36 crypt type, DF34 key, DF38 data. waitWriteText is decoded as
     * hex digits, not encoded as characters.
     */
    public AbstractPacket packetSecureWriteM1CardCMD(String key,int blockNo ,byte cryptType , String waitWriteText)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x10);
        requestPacket.setP1((byte) 0x11);
        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV berTLV1 = new BERTLV("DF34", ByteUtils.hex2byte(key));
        BERTLV berTLV2 = new BERTLV("DF38", ByteUtils.hex2byte(waitWriteText));
        BERTLV berTLV3 = new BERTLV("DF36" , new byte[]{cryptType});
        BERTLV berTLV4 = new BERTLV("DF35" , new byte[]{(byte)(blockNo&0xFF)});

        tlvs.add(berTLV4);
        tlvs.add(berTLV3);
        tlvs.add(berTLV1);
        tlvs.add(berTLV2);

        requestPacket.setData(TlvUtils.makeTlvHex(tlvs));
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;
    }

    /**
     * P1 0x06 with P2 0x00 wraps data in one FF10 TLV. packetDecryptDataByMpos is identical except
     * for P2 0x01.
     */
    public AbstractPacket packetEncryptDataByMpos(byte[] data)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x06);
        requestPacket.setData(new BERTLV("FF10",data).toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x00);
        return requestPacket;

    }

    public AbstractPacket packetDecryptDataByMpos(byte[] data)throws Exception{
        BasicRequestPacket requestPacket = new BasicRequestPacket();
        requestPacket.setCla((byte) 0xFF);
        requestPacket.setIns((byte) 0x8A);
        requestPacket.setP1((byte) 0x06);
        requestPacket.setData(new BERTLV("FF10",data).toBERTLVByteArray());
        requestPacket.setLe((byte) 0x00);
        requestPacket.setP2((byte) 0x01);
        return requestPacket;
    }


}
