/*
 * Lets the user capture a new head picture or back out. The capture is stored under one fixed name
 * in the app's private files directory, so each picture replaces the last. If the picture is empty
 * or cannot be written, the screen shows a toast and stays open with no result set. Both exits
 * call finish, which is overridden to play the slide animation.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.ui.cuscamera.PhotoCamera;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 更换头像: takes the new head picture with the camera, saves it as a JPEG file and hands its path
 * back as "photo_path" with RESULT_OK; cancel goes back with RESULT_CANCELED.
 */
public class UITakePictureActivity extends BasicActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);
        findViewById(R.id.tv_take_picture_camera).setOnClickListener(this);
        findViewById(R.id.tv_take_picture_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_take_picture_camera:
                byte[] jpeg = PhotoCamera.takePicture();
                // A null or zero-length capture is handled as a failure before any file is
                // touched.
                if (jpeg == null || jpeg.length == 0) {
                    Tools.showNotify(this, getString(R.string.error_photo_hint));
                    return;
                }
                // Because the name is fixed, the absolute path returned is the same on every
                // success, and the file's content is overwritten.
                File file = new File(getFilesDir(), "head_image.jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(jpeg);
                    } finally {
                        // Closing in finally releases the file even when write throws; that
                        // IOException is then caught below.
                        out.close();
                    }
                } catch (IOException e) {
                    Tools.showNotify(this, getString(R.string.error_photo_hint));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("photo_path", file.getAbsolutePath());
                setResult(RESULT_OK, intent);
                // The result is set before finish, so the caller receives the path when this
                // screen closes.
                finish();
                break;
            case R.id.tv_take_picture_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish, so the slide animation applies to both the camera exit and
        // the cancel exit.
        overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
    }
}
