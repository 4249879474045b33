// Stand-in for the ID-card captor SDK's CapturedIDCardImage: the JPEG of the captured card.
package com.cytalin.face.idcardcaptorsdk.captor;

public class CapturedIDCardImage {
    public final byte[] jpeg;

    public CapturedIDCardImage(byte[] jpeg) {
        this.jpeg = jpeg;
    }
}
