// Stand-in for the card-reader SDK class com.newland.mtype.module.common.emv.AIDConfig (an EMV application's terminal parameters); only the members the reader code calls.
package com.newland.mtype.module.common.emv;

public class AIDConfig {

    private byte[] aid;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    /**
     * In this stub this setter and each one below discard their value; only the AID is kept.
     */
    public void setAppSelectIndicator(int v) {
    }

    public void setAppVersionNumberTerminal(byte[] v) {
    }

    public void setTacDefault(byte[] v) {
    }

    public void setTacOnLine(byte[] v) {
    }

    public void setTacDenial(byte[] v) {
    }

    public void setTerminalFloorLimit(byte[] v) {
    }

    public void setThresholdValueForBiasedRandomSelection(byte[] v) {
    }

    public void setMaxTargetPercentageForBiasedRandomSelection(int v) {
    }

    public void setTargetPercentageForRandomSelection(int v) {
    }

    public void setDefaultDDOL(byte[] v) {
    }

    public void setOnLinePinCapability(int v) {
    }

    public void setEcTransLimit(byte[] v) {
    }

    public void setNciccOffLineFloorLimit(byte[] v) {
    }

    public void setNciccTransLimit(byte[] v) {
    }

    public void setNciccCVMLimit(byte[] v) {
    }
}
