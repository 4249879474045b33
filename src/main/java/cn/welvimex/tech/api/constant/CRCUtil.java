/*
 * Computes a 16-bit table-driven checksum over arrays of shorts and appends it to a message.
 * getCRC1021 folds the low byte of each element into a running 16-bit value by way of the
 * 256-entry TABLE1021. getCRC16 splits that value into a high byte and a low byte, and
 * connectOrderCRC copies the input and appends those two bytes at its end. The table is filled
 * once by the static initializer before any method can run. The only shared state is that table,
 * which the methods here only read, so calls need no particular order.
 */
package cn.welvimex.tech.api.constant;

public class CRCUtil {

    /**
     * Lookup table indexed by one byte (0..255), giving the 16-bit value to XOR into the running
     * checksum; char is unsigned 16-bit, so entries up to 0xffff fit without sign trouble.
     */
    static final char[] TABLE1021 = new char[256];
    static{
        // Index 0 is never assigned and keeps the default value 0, so a lookup of 0 XORs nothing
        // into the checksum.
        TABLE1021[1] = 0x1021;
        TABLE1021[2] = 0x2042;
        TABLE1021[3] = 0x3063;
        TABLE1021[4] = 0x4084;
        TABLE1021[5] = 0x50a5;
        TABLE1021[6] = 0x60c6;
        TABLE1021[7] = 0x70e7;
        TABLE1021[8] = 0x8108;
        TABLE1021[9] = 0x9129;
        TABLE1021[10] = 0xa14a;
        TABLE1021[11] = 0xb16b;
        TABLE1021[12] = 0xc18c;
        TABLE1021[13] = 0xd1ad;
        TABLE1021[14] = 0xe1ce;
        TABLE1021[15] = 0xf1ef;
        TABLE1021[16] = 0x1231;
        TABLE1021[17] = 0x210;
        TABLE1021[18] = 0x3273;
        TABLE1021[19] = 0x2252;
        TABLE1021[20] = 0x52b5;
        TABLE1021[21] = 0x4294;
        TABLE1021[22] = 0x72f7;
        TABLE1021[23] = 0x62d6;
        TABLE1021[24] = 0x9339;
        TABLE1021[25] = 0x8318;
        TABLE1021[26] = 0xb37b;
        TABLE1021[27] = 0xa35a;
        TABLE1021[28] = 0xd3bd;
        TABLE1021[29] = 0xc39c;
        TABLE1021[30] = 0xf3ff;
        TABLE1021[31] = 0xe3de;
        TABLE1021[32] = 0x2462;
        TABLE1021[33] = 0x3443;
        TABLE1021[34] = 0x420;
        TABLE1021[35] = 0x1401;
        TABLE1021[36] = 0x64e6;
        TABLE1021[37] = 0x74c7;
        TABLE1021[38] = 0x44a4;
        TABLE1021[39] = 0x5485;
        TABLE1021[40] = 0xa56a;
        TABLE1021[41] = 0xb54b;
        TABLE1021[42] = 0x8528;
        TABLE1021[43] = 0x9509;
        TABLE1021[44] = 0xe5ee;
        TABLE1021[45] = 0xf5cf;
        TABLE1021[46] = 0xc5ac;
        TABLE1021[47] = 0xd58d;
        TABLE1021[48] = 0x3653;
        TABLE1021[49] = 0x2672;
        TABLE1021[50] = 0x1611;
        TABLE1021[51] = 0x630;
        TABLE1021[52] = 0x76d7;
        TABLE1021[53] = 0x66f6;
        TABLE1021[54] = 0x5695;
        TABLE1021[55] = 0x46b4;
        TABLE1021[56] = 0xb75b;
        TABLE1021[57] = 0xa77a;
        TABLE1021[58] = 0x9719;
        TABLE1021[59] = 0x8738;
        TABLE1021[60] = 0xf7df;
        TABLE1021[61] = 0xe7fe;
        TABLE1021[62] = 0xd79d;
        TABLE1021[63] = 0xc7bc;
        TABLE1021[64] = 0x48c4;
        TABLE1021[65] = 0x58e5;
        TABLE1021[66] = 0x6886;
        TABLE1021[67] = 0x78a7;
        TABLE1021[68] = 0x840;
        TABLE1021[69] = 0x1861;
        TABLE1021[70] = 0x2802;
        TABLE1021[71] = 0x3823;
        TABLE1021[72] = 0xc9cc;
        TABLE1021[73] = 0xd9ed;
        TABLE1021[74] = 0xe98e;
        TABLE1021[75] = 0xf9af;
        TABLE1021[76] = 0x8948;
        TABLE1021[77] = 0x9969;
        TABLE1021[78] = 0xa90a;
        TABLE1021[79] = 0xb92b;
        TABLE1021[80] = 0x5af5;
        TABLE1021[81] = 0x4ad4;
        TABLE1021[82] = 0x7ab7;
        TABLE1021[83] = 0x6a96;
        TABLE1021[84] = 0x1a71;
        TABLE1021[85] = 0xa50;
        TABLE1021[86] = 0x3a33;
        TABLE1021[87] = 0x2a12;
        TABLE1021[88] = 0xdbfd;
        TABLE1021[89] = 0xcbdc;
        TABLE1021[90] = 0xfbbf;
        TABLE1021[91] = 0xeb9e;
        TABLE1021[92] = 0x9b79;
        TABLE1021[93] = 0x8b58;
        TABLE1021[94] = 0xbb3b;
        TABLE1021[95] = 0xab1a;
        TABLE1021[96] = 0x6ca6;
        TABLE1021[97] = 0x7c87;
        TABLE1021[98] = 0x4ce4;
        TABLE1021[99] = 0x5cc5;
        TABLE1021[100] = 0x2c22;
        TABLE1021[101] = 0x3c03;
        TABLE1021[102] = 0xc60;
        TABLE1021[103] = 0x1c41;
        TABLE1021[104] = 0xedae;
        TABLE1021[105] = 0xfd8f;
        TABLE1021[106] = 0xcdec;
        TABLE1021[107] = 0xddcd;
        TABLE1021[108] = 0xad2a;
        TABLE1021[109] = 0xbd0b;
        TABLE1021[110] = 0x8d68;
        TABLE1021[111] = 0x9d49;
        TABLE1021[112] = 0x7e97;
        TABLE1021[113] = 0x6eb6;
        TABLE1021[114] = 0x5ed5;
        TABLE1021[115] = 0x4ef4;
        TABLE1021[116] = 0x3e13;
        TABLE1021[117] = 0x2e32;
        TABLE1021[118] = 0x1e51;
        TABLE1021[119] = 0xe70;
        TABLE1021[120] = 0xff9f;
        TABLE1021[121] = 0xefbe;
        TABLE1021[122] = 0xdfdd;
        TABLE1021[123] = 0xcffc;
        TABLE1021[124] = 0xbf1b;
        TABLE1021[125] = 0xaf3a;
        TABLE1021[126] = 0x9f59;
        TABLE1021[127] = 0x8f78;
        TABLE1021[128] = 0x9188;
        TABLE1021[129] = 0x81a9;
        TABLE1021[130] = 0xb1ca;
        TABLE1021[131] = 0xa1eb;
        TABLE1021[132] = 0xd10c;
        TABLE1021[133] = 0xc12d;
        TABLE1021[134] = 0xf14e;
        TABLE1021[135] = 0xe16f;
        TABLE1021[136] = 0x1080;
        TABLE1021[137] = 0xa1;
        TABLE1021[138] = 0x30c2;
        TABLE1021[139] = 0x20e3;
        TABLE1021[140] = 0x5004;
        TABLE1021[141] = 0x4025;
        TABLE1021[142] = 0x7046;
        TABLE1021[143] = 0x6067;
        TABLE1021[144] = 0x83b9;
        TABLE1021[145] = 0x9398;
        TABLE1021[146] = 0xa3fb;
        TABLE1021[147] = 0xb3da;
        TABLE1021[148] = 0xc33d;
        TABLE1021[149] = 0xd31c;
        TABLE1021[150] = 0xe37f;
        TABLE1021[151] = 0xf35e;
        TABLE1021[152] = 0x2b1;
        TABLE1021[153] = 0x1290;
        TABLE1021[154] = 0x22f3;
        TABLE1021[155] = 0x32d2;
        TABLE1021[156] = 0x4235;
        TABLE1021[157] = 0x5214;
        TABLE1021[158] = 0x6277;
        TABLE1021[159] = 0x7256;
        TABLE1021[160] = 0xb5ea;
        TABLE1021[161] = 0xa5cb;
        TABLE1021[162] = 0x95a8;
        TABLE1021[163] = 0x8589;
        TABLE1021[164] = 0xf56e;
        TABLE1021[165] = 0xe54f;
        TABLE1021[166] = 0xd52c;
        TABLE1021[167] = 0xc50d;
        TABLE1021[168] = 0x34e2;
        TABLE1021[169] = 0x24c3;
        TABLE1021[170] = 0x14a0;
        TABLE1021[171] = 0x481;
        TABLE1021[172] = 0x7466;
        TABLE1021[173] = 0x6447;
        TABLE1021[174] = 0x5424;
        TABLE1021[175] = 0x4405;
        TABLE1021[176] = 0xa7db;
        TABLE1021[177] = 0xb7fa;
        TABLE1021[178] = 0x8799;
        TABLE1021[179] = 0x97b8;
        TABLE1021[180] = 0xe75f;
        TABLE1021[181] = 0xf77e;
        TABLE1021[182] = 0xc71d;
        TABLE1021[183] = 0xd73c;
        TABLE1021[184] = 0x26d3;
        TABLE1021[185] = 0x36f2;
        TABLE1021[186] = 0x691;
        TABLE1021[187] = 0x16b0;
        TABLE1021[188] = 0x6657;
        TABLE1021[189] = 0x7676;
        TABLE1021[190] = 0x4615;
        TABLE1021[191] = 0x5634;
        TABLE1021[192] = 0xd94c;
        TABLE1021[193] = 0xc96d;
        TABLE1021[194] = 0xf90e;
        TABLE1021[195] = 0xe92f;
        TABLE1021[196] = 0x99c8;
        TABLE1021[197] = 0x89e9;
        TABLE1021[198] = 0xb98a;
        TABLE1021[199] = 0xa9ab;
        TABLE1021[200] = 0x5844;
        TABLE1021[201] = 0x4865;
        TABLE1021[202] = 0x7806;
        TABLE1021[203] = 0x6827;
        TABLE1021[204] = 0x18c0;
        TABLE1021[205] = 0x8e1;
        TABLE1021[206] = 0x3882;
        TABLE1021[207] = 0x28a3;
        TABLE1021[208] = 0xcb7d;
        TABLE1021[209] = 0xdb5c;
        TABLE1021[210] = 0xeb3f;
        TABLE1021[211] = 0xfb1e;
        TABLE1021[212] = 0x8bf9;
        TABLE1021[213] = 0x9bd8;
        TABLE1021[214] = 0xabbb;
        TABLE1021[215] = 0xbb9a;
        TABLE1021[216] = 0x4a75;
        TABLE1021[217] = 0x5a54;
        TABLE1021[218] = 0x6a37;
        TABLE1021[219] = 0x7a16;
        TABLE1021[220] = 0xaf1;
        TABLE1021[221] = 0x1ad0;
        TABLE1021[222] = 0x2ab3;
        TABLE1021[223] = 0x3a92;
        TABLE1021[224] = 0xfd2e;
        TABLE1021[225] = 0xed0f;
        TABLE1021[226] = 0xdd6c;
        TABLE1021[227] = 0xcd4d;
        TABLE1021[228] = 0xbdaa;
        TABLE1021[229] = 0xad8b;
        TABLE1021[230] = 0x9de8;
        TABLE1021[231] = 0x8dc9;
        TABLE1021[232] = 0x7c26;
        TABLE1021[233] = 0x6c07;
        TABLE1021[234] = 0x5c64;
        TABLE1021[235] = 0x4c45;
        TABLE1021[236] = 0x3ca2;
        TABLE1021[237] = 0x2c83;
        TABLE1021[238] = 0x1ce0;
        TABLE1021[239] = 0xcc1;
        TABLE1021[240] = 0xef1f;
        TABLE1021[241] = 0xff3e;
        TABLE1021[242] = 0xcf5d;
        TABLE1021[243] = 0xdf7c;
        TABLE1021[244] = 0xaf9b;
        TABLE1021[245] = 0xbfba;
        TABLE1021[246] = 0x8fd9;
        TABLE1021[247] = 0x9ff8;
        TABLE1021[248] = 0x6e17;
        TABLE1021[249] = 0x7e36;
        TABLE1021[250] = 0x4e55;
        TABLE1021[251] = 0x5e74;
        TABLE1021[252] = 0x2e93;
        TABLE1021[253] = 0x3eb2;
        TABLE1021[254] = 0xed1;
        TABLE1021[255] = 0x1ef0;
    }

    /**
     * 计算CRC校验码
     *
     * @param xData 检验数据
     * @return 校验码
     */
    private static char getCRC1021(short[] xData) {
        // Position of the next element to read; it advances once per loop pass, in step with the
        // countdown in yData.
        int xOffset = 0;
        // The checksum starts at 0, so an empty array never enters the loop and returns 0.
        char crc = 0;
        int yData = xData.length;
        // Post-decrement runs the body exactly xData.length times; a null array fails earlier, at
        // the length read.
        while (yData-- != 0) {
            // crc / 256 is the high byte of the unsigned char. After the XOR, the byte cast keeps
            // only the low 8 bits of the element, and & 0xFF lifts a negative byte back to 0..255,
            // so 0x1FF gives index 255 and bits above the low byte are ignored. Example: crc =
            // 0x1021 with element 0x00 gives index 0x10 = 16.
            int i = 0xFF & (byte) ((crc / 256) ^ xData[xOffset++]);
            // The shift moves the low byte up, and the char cast drops the old high byte that was
            // already used for the index. Continuing the example: TABLE1021[16] = 0x1231,
            // (char)(0x1021 << 8) = 0x2100, and the XOR gives 0x3331. So input {0x01, 0x00} yields
            // 0x1021 after the first step and 0x3331 after the second.
            crc = (char) (TABLE1021[i] ^ ((char) (crc << 8)));
        }
        // The result always fits in 16 bits, 0..0xffff.
        return crc;
    }

    /**
     * Returns a fresh two-element array holding the checksum of xData, high byte first; a call
     * with no arguments passes an empty array and gets {0, 0}.
     */
    public static short[] getCRC16(short... xData) {
        // Zero-filled, so if the parse below throws, the caller still receives {0, 0}.
        short[] data = new short[2];
        short low;
        short high;
        try {
            // The char widens to a non-negative int, and the hex text parsed back in base 16 gives
            // the same number, so crc equals the 16-bit checksum.
            int crc = Integer.parseInt(Integer.toHexString(getCRC1021(xData)), 16);
            // Masking keeps each half in 0..255, so both casts to short stay positive.
            low = (short) (crc & 0xFF);
            high = (short) ((crc & 0xFF00) >> 8);
            // Big-endian order: for checksum 0x3331 the array becomes {0x33, 0x31}.
            data[0] = high;
            data[1] = low;
        } catch (NumberFormatException e) {
            // The failure is only printed, and execution continues to return the zero-filled
            // array.
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 添加校验码
     *
     * @param data 带校验数据
     * @return 添加了校验码的数据
     */
    public static short[] connectOrderCRC(short[] data) {
        // The checksum covers all of data and nothing else; it is two elements long, high byte
        // first.
        short[] crc = getCRC16(data);//计算校验码
        // The output is a new array exactly two longer than the input; data itself is not changed.
        short[] newXData = new short[data.length + crc.length];
        int i;
        // When this loop ends, i equals data.length, which is the offset where the checksum bytes
        // start.
        for (i = 0; i < data.length; i++)
            newXData[i] = data[i];
        // Appends the checksum after the payload. Example: {0x01, 0x00} becomes {0x01, 0x00, 0x33,
        // 0x31}, and an empty input becomes {0, 0}.
        for (int j = 0; j < crc.length; j++)
            newXData[i + j] = crc[j];

        // A receiver can recompute getCRC16 over all elements except the last two and compare the
        // result with those last two.
        return newXData;
    }
}
