/*
 * Stand-in for the phone's camera with its QR code decoder (a device). The scan screen
 * (MipcaActivityCapture) asks it, frame after frame, for the text of the code in front of the
 * camera: that is the text a run sets, with ScanCamera.setDecodedText(String) or, for a run of the
 * app, -Dkdbib.camera.qr=<text>. With none set no code is in view and decode() answers null.
 */
package com.rennemex.kdbib.mobile.ui.qr;

public final class ScanCamera {

    private static String decodedText = System.getProperty("kdbib.camera.qr");

    private ScanCamera() {
    }

    /** The text of the code that the camera sees from now on (null: no code in view). */
    public static synchronized void setDecodedText(String text) {
        decodedText = text;
    }

    /** Decodes the current frame: the text of the code in view, or null. */
    public static synchronized String decode() {
        return decodedText;
    }
}
