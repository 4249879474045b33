/*
 * Shows a capture screen whose hint depends on the card side, and takes one JPEG through
 * PhotoCamera when the take button is pressed. The picture is written to the app's private files
 * folder and its absolute path is returned. Cancel returns RESULT_CANCELED with no data. A failed
 * or empty capture, or a failed write, only shows a notice and leaves the screen open for another
 * try.
 */
package com.rennemex.kdbib.mobile.ui.cuscamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 身份证拍照: takes one picture of the ID card side named by "idType" ("front" or "back"), saves it
 * as a JPEG file and hands its path back as "picPath" with RESULT_OK.
 */
public class UICustomCamera extends BasicActivity implements View.OnClickListener {

    private String mIdType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);
        // Any value other than "back", null included, is treated as the front side for both the
        // hint and the file name.
        mIdType = getIntent().getStringExtra("idType");
        ((TextView) findViewById(R.id.tv_camera_hint)).setText("back".equals(mIdType)
                ? R.string.take_photos_two : R.string.take_photos_one);
        findViewById(R.id.bt_camera_take).setOnClickListener(this);
        findViewById(R.id.tv_camera_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_camera_take:
                takePicture();
                break;
            case R.id.tv_camera_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    private void takePicture() {
        byte[] jpeg = PhotoCamera.takePicture();
        if (jpeg == null || jpeg.length == 0) {
            Tools.showNotify(this, getString(R.string.error_photo_hint));
            return;
        }
        // The name depends only on the side, so each capture overwrites the last file for that
        // side, e.g. idcard_back.jpg.
        File file = new File(getFilesDir(), "idcard_" + ("back".equals(mIdType) ? "back" : "front") + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Tools.showNotify(this, getString(R.string.error_photo_hint));
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("picPath", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }
}
