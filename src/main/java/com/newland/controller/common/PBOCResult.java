/*
 * Mutable result of a PBOC card read, handed to StartPBOCListener. It carries a card serial
 * number, track-2 equivalent data, an expiry date and raw IC data bytes.
 */
package com.newland.controller.common;

public class PBOCResult {

    private String cardSerialNumber;
    private String track_2_eqv_data;
    private String cardExpirationDate;
    /**
     * Stored and returned by reference with no copy, so changing the array obtained from getICData
     * alters this result.
     */
    private byte[] ICData;

    /**
     * The first three arguments are all Strings, so swapping the serial number, track-2 data and
     * expiry still compiles without error.
     */
    public PBOCResult( String cardSerialNumber, String track_2_eqv_data, String cardExpirationDate, byte[] ICData) {
        this.cardSerialNumber = cardSerialNumber;
        this.track_2_eqv_data = track_2_eqv_data;
        this.cardExpirationDate = cardExpirationDate;
        this.ICData = ICData;
    }


    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public byte[] getICData() {
        return ICData;
    }

    public String getTrack_2_eqv_data() {
        return track_2_eqv_data;
    }

    public void setCardExpirationDate(String cardExpirationDate) {
        this.cardExpirationDate = cardExpirationDate;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public void setICData(byte[] ICData) {
        this.ICData = ICData;
    }

    public void setTrack_2_eqv_data(String track_2_eqv_data) {
        this.track_2_eqv_data = track_2_eqv_data;
    }
}
