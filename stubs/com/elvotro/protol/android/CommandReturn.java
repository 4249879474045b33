// Stand-in for the reader SDK's com.elvotro.protol.android.CommandReturn: the answer of one reader
// command (see BLECommandController); Return_Result 0 is success, the other fields are filled by
// the commands that return them.
package com.elvotro.protol.android;

public class CommandReturn {

    public byte Return_Result;

    // device information
    public int deviceType;
    public byte[] ksn;
    public byte[] Return_TerSerialNo;
    public byte[] terminalParameters;

    // card reading
    public int CardType;
    public byte[] Return_CardNo;
    public byte[] Return_ENCCardNo;
    public byte[] Return_PAN;
    public byte[] Return_PSAMNo;
    public byte[] Return_PSAMTrack;
    public byte[] Return_Track2;
    public byte[] Return_Track3;
    public int[] trackLengths;
    public int[] orignalTrackLenghts;
    public byte[] CardSerial;
    public byte[] cardexpiryDate;
    public byte[] emvDataInfo;

    // second issuance
    public int resultIC;
    public byte[] resuiltScriptIC;
    public byte[] resuiltDataIC;

    // PIN and MAC
    public byte[] Return_PSAMPIN;
    public byte[] transPin;
    public byte[] Return_PSAMMAC;

    CommandReturn(int result) {
        Return_Result = (byte) result;
    }
}
