// Stand-in for the card-reader SDK class com.newland.mtype.DeviceInfo (the reader's identity and abilities); only the members the reader code calls.
package com.newland.mtype;

public class DeviceInfo {

    private final String sn;

    public DeviceInfo(String sn) {
        this.sn = sn;
    }

    public String getSN() {
        return sn;
    }

    /**
     * In this stub the CSN, custom SN and UDID all echo the serial given to the constructor.
     */
    public String getCSN() {
        return sn;
    }

    public String getCustomSN() {
        return sn;
    }

    public String getKSN() {
        return null;
    }

    public String getUdid() {
        return sn;
    }

    /**
     * Versions and ability flags here are constants, not values read from a connected reader.
     */
    public String getAppVer() {
        return "1.0.0";
    }

    public String getBootVersion() {
        return "1.0.0";
    }

    public String getFirmwareVer() {
        return "1.0.0";
    }

    public String getVID() {
        return "NL";
    }

    public DeviceType getPID() {
        return DeviceType.ME30;
    }

    public byte[] getPIDNums() {
        return new byte[] { 0x00, 0x30 };
    }

    public boolean isFactoryModel() {
        return false;
    }

    public boolean isSupportAudio() {
        return false;
    }

    public boolean isSupportBlueTooth() {
        return true;
    }

    public boolean isSupportICCard() {
        return true;
    }

    public boolean isSupportLCD() {
        return true;
    }

    public boolean isSupportMagCard() {
        return true;
    }

    public boolean isSupportOffLine() {
        return false;
    }

    public boolean isSupportPrint() {
        return false;
    }

    public boolean isSupportQuickPass() {
        return false;
    }
}
