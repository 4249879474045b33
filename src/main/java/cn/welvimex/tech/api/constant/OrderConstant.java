/*
 * Defines the numeric command, response and status codes of a device protocol and builds the
 * request frames that carry them. Every builder first calls outOfFF to fold the shared, volatile
 * PACKET_SEQUENCE into 0..15. It then makes a four-element header of PAKG_START_TAG, sequence,
 * command code and payload length. Commands with a payload pass the header and the payload
 * separately through CRCUtil.connectOrderCRC and join the two results; commands without one send
 * the header alone with length 0. Builders only mask PACKET_SEQUENCE and never increment it, so
 * repeated calls reuse the same value until it is assigned. reTransportTime gives a wait value
 * that grows with a frame's length.
 */
package cn.welvimex.tech.api.constant;

/**
 * Holds only static members, so every builder in the process shares one PACKET_SEQUENCE and one
 * PAKG_START_TAG.
 */
public class OrderConstant {

    /**
     * FACTORY_KEY_MISS and REQ_GENERATE_SERIAL both hold 0x07, so whether 0x07 means a lost key or
     * a random-number request depends on whether it is read as a status or as a command code.
     */
    public static final short FACTORY_KEY_MISS = 0x07; // 厂商密钥丢失
    /**
     * Request codes here sit below 0x80, and each matching response code further down is the same
     * value plus 0x80. For example, REQ_CONNECT 0x01 pairs with RESP_CONNECT 0x81, and
     * REQ_QUERY_ACTIVE_STATE 0x7b pairs with RESP_QUERY_ACTIVE_STATE 0xfb.
     */
    public static final short REQ_CONNECT = 0x01;// 连接请求
    public static final short REQ_LIB_VERSION = 0x02;// 请求获取库版本信息
    public static final short CMD_CLEAR_KEYS = 0x11;//清除设备中所有的密钥
    public static final short MASTER_KEY_DOWN_REQ = 0x12;//明文主密钥下载
    public static final short REQ_QUERY_ORDER_AMOUNT = 0x15;//请求查询订单指令的金额
    public static final short REQ_QUERY_VERSION = 0x14;//查询设备版本指令
    public static final short REQ_GENERATE_SERIAL = 0x07;//产生随机数
    public static final short REQ_DEVICE_SERIAL = 0x08;//获取设备序列号
    public static final short REQ_SET_TIMEOUT = 0x17;//设置APP等待时间
    public static final short REQ_QUERY_ACTIVE_STATE = 0x7b;//查询当前设备激活状态
    /**
     * Not final, so builders read it at each call, and an assignment to it changes the first
     * element of every frame built afterwards.
     */
    public static short PAKG_START_TAG = 0xfe;
    public static final short RESET_DEVICE_REQ = 0x0c;
    public static final short REQ_QUERY_KEY = 0x0f;       // 秘钥请求
    public static final short QUEYR_KVC_REQ = 0x10;        // 校验值请求
    public static final short KEY_DOWN_REQ = 0x0e;        // [密钥 , 秘钥类型]
    public static final short RESET_MAGRCARD_REQ = 0x1a;  //请求重置磁条卡的数据
    public static final short TRACK_DATA_REQ = 0x0b;        //请求快捷交易刷卡
    public static final short QUERY_STATE_REQ = 0x0a;        //请求查询当前状态

    /**
     * Responses to CMD_GET_PINBLOCK, CMD_GET_TRACK2, CMD_CLEAR_TRACK2 and CMD_GET_MAC, which are
     * declared further down. By the same plus-0x80 rule, 0x1d maps to 0x9d and 0x20 maps to 0xa0.
     */
    public static final short RESP_CMD_GET_PINBLOCK = 0x9d;
    public static final short RESP_CMD_GET_TRACK2 = 0x9e;
    public static final short RESP_CMD_CLEAR_TRACK2 = 0x9f;
    public static final short RESP_CMD_GET_MAC = (short) 0xa0;
    public static final short REQ_SETPIN_LEN = 0x78;//设置密码输入长度范围指令
    public static final short REQ_GETPIN_LEN = 0x79;//获取密码输入长度范围指令
    public static final short CALC_MAC_MODE1_REQ = 0x2e;//请求计算 MAC(ANSI X9.19)
    public static final short RESET_MAC_MODE1_REQ = 0x2d;//请求重置 MAC(ANSI X9.19)计算量

    /**
     * Several status codes share a value: TIMEOUT_STATUS and IDLE_STATUS are both 0x02, SHOW_ORDER
     * and OVER_RANGE are both 0x03, and ENTER_PWD_COMPLETE and CANCEL_STATUS are both 0x06. The
     * response being parsed decides the meaning, and one switch cannot list both names of a pair
     * as case labels.
     */
    public static final short SUCCESS_STATUS = 0x00; // 成功
    public static final short FAIL_STATUS = 0x01;       // 失败
    public static final short TIMEOUT_STATUS = 0x02;     //超时
    public static final short IDLE_STATUS = 0x02;         // 当前总控空闲，可以进行交易
    public static final short SHOW_ORDER = 0x03;          // 有订单等待确认
    public static final short OVER_RANGE = 0x03;          // 超出范围
    public static final short WAIT_SWIPE = 0x04;           // 当前等待刷卡状态
    public static final short WAIT_ENTER_PWD = 0x05;      // 当前等待输入密码状态
    public static final short ENTER_PWD_COMPLETE = 0x06; // 输入密码完成
    public static final short CANCEL_STATUS = 0x06;      // 取消状态
    public static final short ERROR_STATUS = 0x0e;         //错误状态
    public static final short DEVICE_NOT_ACTIVE = 0x0f;         //设备未激活
    public static final short LOCK_STATUS = 0x11;         //设备上锁
    /**
     * KEY_EXIST shares 0x01 with FAIL_STATUS, and KEY_NOT_EXIST shares 0x00 with SUCCESS_STATUS,
     * so compare only against the set that fits the response at hand.
     */
    public static final short KEY_EXIST = 0x01; // 密钥存在
    public static final short KEY_NOT_EXIST = 0x00; // 密钥不存在
    public static final short KEY_LOST = 0x05;

    public static final short IN_BOOT = 0x00; // 设备在boot下
    public static final short IN_KERNEL = 0x01; // 设备在kernel下
    public static final short FINAL_STATUS_FAIL = 0x00;// 切换完成后返回
    public static final short FINAL_STATUS_SUCCESS = 0x01;// 切换完成后返回
    public static final short REQ_UPGRADE_FILE = 0x7e;
    /**
     * Not final, unlike most codes here, so reqUpgradeKernel puts whatever value this holds at
     * call time into the header.
     */
    public static short REQ_UPGRADE_KERNEL = 0x7f; // 设备内核升级
    public static final short CONSUME_REQ = 0x19; // 申请支付
    public static final short RESET_MAC_MODE1_RESP = (short) 0xad;//重置 MAC(ANSI X9.19)计算量应答指令
    public static final short CALC_MAC_MODE1_RESP = (short) 0xae;//获取 MAC(ANSI X9.19)计算结果应答指令
    public static final short RESP_CONNECT = (short) 0x81;//连接应答
    public static final short RESP_LIB_VERSION = (short) 0x82;//库版本信息应答指令
    public static final short RESP_CMD_CLEAR_KEYS = (short) 0x91;//清除设备中所有的密钥应答包
    public static final short RESP_QUERY_KEY = (short) 0x8f;// 查询应答key
    public static final short QUERY_KVC_RESP = (short) 0x90;// 查询应答KVC
    public static final short MASTER_KEY_DOWN_RESP = (short) 0x92;// 下载明文主密钥应答
    public static final short RESP_QUERY_ORDER_AMOUNT = (short) 0x95;//响应查询订单指令的金额
    public static final short RESP_QUERY_VERSION = (short) 0x94;//查询设备版本应答码
    public static final short RESP_QUERY_ACTIVE_STATE = (short) 0xfb;//查询当前设备激活状态应答包内容
    public static final short KEY_DOWN_RESP = (short) 0x8e;// 密钥应答
    public static final short CARD_NO_REQ = 0x06; // 请求卡的类型
    public static final short RESET_DEVICE_RESP = (short) 0x8c;// 重置总控应答
    public static final short TRACK_DATA_RESP = (short) 0x8b;// 交易应答 发送热键或者刷卡指令的返回，代表设备当前是否已切换至刷卡状态
    public static final short QUERY_STATE_RESP = (short) 0x8a;// 查询交易状态应答
    public static final short CARD_NO_RESP = (short) 0x86;// 返回卡的类型
    public static final short RESET_MAGRCARD_RESP = (short) 0x9a;// 重置磁条卡的应答
    public static final short CONSUME_RESP = (short) 0x99;//申请支付返回
    public static final short RESP_GENERATE_SERIAL = (short) 0x87;//生成随机数应答码
    public static final short RESP_DEVICE_SERIAL = (short) 0x88;//获取设备序列号应答码
    public static final short RESP_SET_TIMEOUT = (short) 0x97;//设置APP等待时间应答码
    public static final short WRITE_CONFIGS = 0x25;
    public static final short RESP_WRITE_CONFIGS = (short) 0xa5;
    public static final short READ_CONFIGS = 0x26;
    public static final short RESP_READ_CONFIGS = (short) 0xa6;
    public static final short RESP_WRITE_DATA = (short) 0xa2;
    public static final short RESP_READ_DATA = (short) 0xa3;
    /**
     * The upgrade responses take the top codes: 0x7e+0x80 gives 0xfe, the same value as
     * PAKG_START_TAG, and 0x7f+0x80 gives 0xff.
     */
    public static final short RESP_UPGRADE_FILE = (short) 0xfe;
    public static final short RESP_UPGRADE_KERNEL = (short) 0xff;
    public static final short ENC_MASTER_KEY = 0x24;
    public static final short RESP_ENC_MASTER_KEY = (short) 0xa4;
    public static final short RESP_SETPIN_LEN = (short) 0xf8;
    public static final short RESP_GETPIN_LEN = (short) 0xf9;
    public static final short READ_DATA = 0x23;
    public static final short WRITE_DATA = 0x22;
    public static final short QUERY_ORDER_ID_REQ = 0x16;
    public static final short QUERY_ORDER_ID_RESP = (short) 0x96;
    public static short PACKET_INDEX = 0;
    /**
     * Private divisor used only by reTransportTime.
     */
    private static int BPS = 4410;
    /**
     * Copied into the header of each frame. Being volatile, a write on one thread is visible to
     * builds on another thread.
     */
    public static volatile short PACKET_SEQUENCE = 0;

    /**
     * Uses int arithmetic with integer division. For 16 elements the result is (16+512)*10000/4410
     * = 1197, plus 400, giving 1597. A null array gives 500, and an empty array gives
     * 512*10000/4410+400 = 1561. The product exceeds int range once the length passes about
     * 214,000.
     */
    public static long reTransportTime(short[] datas) {
        return datas != null ? (datas.length + 64 * 8) * 10 * 1000 /
                BPS + 400 : 500;
    }

    /**
     * 连接辅助指令
     */
    public static short[] requestOrder(short status) {
        // outOfFF runs before the switch, so even a code that returns null still masks
        // PACKET_SEQUENCE.
        outOfFF();
        switch (status) {
            case REQ_CONNECT:
                // Only REQ_CONNECT and REQ_DEVICE_SERIAL produce a frame here; any other status
                // yields null, which callers must handle.
                return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_CONNECT, 0});
            case REQ_DEVICE_SERIAL:
                return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_DEVICE_SERIAL, 0});
            default:
                return null;
        }
    }

    public static short[] reqGetLibVersion() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_LIB_VERSION, 0});
    }

    public static short[] requestSetTimeOut(short[] input) {
        outOfFF();
        // The header's length field is the raw input.length, counted before connectOrderCRC
        // touches the payload. A null input throws NullPointerException at input.length.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{
                PAKG_START_TAG, PACKET_SEQUENCE, REQ_SET_TIMEOUT, (short) input.length}),
                CRCUtil.connectOrderCRC(input));
    }

    public static short[] queryDeviceVersion() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_QUERY_VERSION, 0});
    }

    /**
     * Keeps only the low four bits, so 0x1c becomes 0x0c. This leaves bits 4 and up of the
     * sequence field free for the length overflow that the split builders add.
     */
    private static void outOfFF(){
        short MAX_LENGTH = 0x0f;
        PACKET_SEQUENCE &= MAX_LENGTH;
    }

    public static short[] reqUpgradeKernel(short[] input) {
        outOfFF();
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_UPGRADE_KERNEL, (short) input.length}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] reqUpgradeN38(short[] input) {
        outOfFF();
        // Lengths above 0xff are split: for 300 elements dataLen is 1, the sequence field gets
        // 1<<4 = 16 added, and the length field carries 300%256 = 44.
        short dataLen = (short) (input.length / 0x100);
        // The high part stays within bits 4–7 of the sequence field only while the length is below
        // 4096; at 4096 and above, 256 or more is added.
        short packetSeq = (short) (PACKET_SEQUENCE + (dataLen << 0x4));
        short dataLength = (short) (input.length % 0x100);
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                packetSeq, REQ_UPGRADE_FILE, dataLength}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] clearKeysCmd() {
        outOfFF();
        // Fixed two-element payload {0x01, 0x01}, so the length field is always 2.
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_CLEAR_KEYS, (short) 0x02}),
                CRCUtil.connectOrderCRC(new short[]{0x01, 0x01}));
    }

    public static short[] injectMasterKey(short type, short[] input) {
        outOfFF();
        // Prepends 0x01 and the key type, so a 16-element key gives a length field of 18.
        short[] targets = Utils.connectArray(new short[]{0x01, type}, input);
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, MASTER_KEY_DOWN_REQ, (short) targets.length}),
                CRCUtil.connectOrderCRC(targets));
    }

    public static short[] keyDownloadREQ(short[] input) {
        outOfFF();
        // Unlike the split builders, the length goes in whole: a 300-element input writes 300 into
        // the length field rather than folding its high part into the sequence.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, KEY_DOWN_REQ, (short) input.length}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] consumeREQ(short[] input) {
        outOfFF();
        // Same header-plus-payload layout as keyDownloadREQ, with the length unsplit.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, CONSUME_REQ, (short) input.length}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] resetDeviceREQ() {
        outOfFF();
        // No payload: the header alone with length 0.
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, RESET_DEVICE_REQ, 0});
    }

    public static short[] deviceStateREQ() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, QUERY_STATE_REQ, 0});
    }

    public static short[] trackDataREQ() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, TRACK_DATA_REQ, 0});
    }

    public static short[] resetMageCardREQ() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, RESET_MAGRCARD_REQ, 0});
    }

    public static short[] cardNOREQ() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CARD_NO_REQ, 0});
    }

    public static short[] queryOrderAmount() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_QUERY_ORDER_AMOUNT, 0});
    }

    public static short[] queryOrderId() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, QUERY_ORDER_ID_REQ, 0});
    }

    public static short[] queryKeyIsExist(short[] input) {
        outOfFF();
        // Same unsplit payload frame; the length is cast straight to short.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, REQ_QUERY_KEY, (short) input.length}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] requestQueryKvc(short[] type) {
        outOfFF();
        // The parameter named type is sent as the whole payload, and its length fills the length
        // field.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, QUEYR_KVC_REQ, (short) type.length}), CRCUtil.connectOrderCRC(type));
    }

    public static short[] setPinLen(short[] input) {
        outOfFF();
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, REQ_SETPIN_LEN, (short) input.length}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] getPinLen() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_GETPIN_LEN, 0});
    }

    public static short[] queryDeviceActive() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_QUERY_ACTIVE_STATE, 0});
    }

    public static short[] requestGenerateSerail(short[] input) {
        outOfFF();
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, REQ_GENERATE_SERIAL, (short) input.length}),
                CRCUtil.connectOrderCRC(input));
    }

    public static short[] getPin() {
        outOfFF();
        // CMD_GET_PINBLOCK is declared below this method, which is allowed for a static field read
        // inside a method body.
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_PINBLOCK, 0});
    }

    public static short[] getTrack2() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_TRACK2, 0});
    }

    public static short[] clearTrack2() {
        outOfFF();
        return CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_CLEAR_TRACK2, 0});
    }

    public static short[] getEncryptedMac(short[] input) {
        outOfFF();
        // Payload frame whose response code is RESP_CMD_GET_MAC, 0xa0.
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, CMD_GET_MAC, (short) input.length}),
                CRCUtil.connectOrderCRC(input));
    }

    /**
     * Command codes whose responses are RESP_CMD_GET_PINBLOCK through RESP_CMD_GET_MAC above.
     */
    public static final short CMD_GET_PINBLOCK = 0x1d;
    public static final short CMD_GET_TRACK2 = 0x1e;
    public static final short CMD_CLEAR_TRACK2 = 0x1f;
    public static final short CMD_GET_MAC = 0x20;

    public static short[] writeData(short[] input) {
        outOfFF();
        // Same split as reqUpgradeN38. For 600 elements, 2<<4 = 32 is added to the sequence field
        // and 600%256 = 88 goes into the length field.
        short dataLen = (short) (input.length / 0x100);
        short packetSeq = (short) (PACKET_SEQUENCE + (dataLen << 0x4));
        short dataLength = (short) (input.length % 0x100);
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, packetSeq,
                WRITE_DATA, dataLength}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] readData(short[] input) {
        outOfFF();
        // Not split, so a length above 0xff is written whole into the length field.
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, READ_DATA, (short) input.length}),
                CRCUtil.connectOrderCRC(input));
    }

    public static short[] writeConfigs(short[] input) {
        outOfFF();
        // Split length as in writeData; below 4096 elements the high part stays within bits 4–7.
        short dataLen = (short) (input.length / 0x100);
        short packetSeq = (short) (PACKET_SEQUENCE + (dataLen << 0x4));
        short dataLength = (short) (input.length % 0x100);
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, packetSeq, WRITE_CONFIGS, dataLength}),
                CRCUtil.connectOrderCRC(input));
    }

    public static short[] readConfigs(short[] input) {
        outOfFF();
        // Unsplit length, matching readData.
        return ToolsUtil.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, PACKET_SEQUENCE, READ_CONFIGS, (short) input.length}),
                CRCUtil.connectOrderCRC(input));
    }

    public static short[] encMasterKeyDownloadREQ(short[] input) {
        outOfFF();
        // Unsplit length; a null input throws NullPointerException before any frame is built.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, ENC_MASTER_KEY, (short) input.length}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] resetMacMode1REQ(short[] input) {
        outOfFF();
        // Unsplit length. This frame carries RESET_MAC_MODE1_REQ, whose response is
        // RESET_MAC_MODE1_RESP 0xad.
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG,
                PACKET_SEQUENCE, RESET_MAC_MODE1_REQ, (short) input.length}), CRCUtil.connectOrderCRC(input));
    }

    public static short[] calcMacMode1REQ(short[] input) {
        outOfFF();
        // Split length, so long MAC input folds its high part into the sequence field, as
        // writeData does.
        short dataLen = (short) (input.length / 0x100);
        short packetSeq = (short) (PACKET_SEQUENCE + (dataLen << 0x4));
        short dataLength = (short) (input.length % 0x100);
        return Utils.connectArray(CRCUtil.connectOrderCRC(new short[]{PAKG_START_TAG, packetSeq,
                CALC_MAC_MODE1_REQ, dataLength}), CRCUtil.connectOrderCRC(input));
    }
}
