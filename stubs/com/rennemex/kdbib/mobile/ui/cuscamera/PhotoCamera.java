/*
 * Stand-in for the phone's camera (a device). The screens that take a picture (UICustomCamera,
 * UITakePictureActivity) ask it for one picture: the JPEG they get is the one a run sets, with
 * PhotoCamera.setPicture(byte[]) or, for a run of the app, -Dkdbib.camera.picture=<path of a JPEG
 * file>. With none set the camera sees nothing and takePicture() answers null.
 */
package com.rennemex.kdbib.mobile.ui.cuscamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class PhotoCamera {

    private static byte[] picture;

    private PhotoCamera() {
    }

    /** The JPEG the camera takes from now on (null: it sees nothing). */
    public static synchronized void setPicture(byte[] jpeg) {
        picture = jpeg == null ? null : jpeg.clone();
    }

    /** Takes one picture: its JPEG bytes, or null when the camera sees nothing. */
    public static synchronized byte[] takePicture() {
        if (picture == null) {
            String path = System.getProperty("kdbib.camera.picture");
            if (path != null) {
                try {
                    picture = Files.readAllBytes(new File(path).toPath());
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return picture == null ? null : picture.clone();
    }
}
