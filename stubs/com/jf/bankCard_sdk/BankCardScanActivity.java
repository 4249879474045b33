// Stand-in for the bank-card OCR SDK's scan screen (started by the action
// "com.jf.bankCard_sdk.ScaningBankCard"). The camera is a device: this previews the back camera and
// hands each preview frame to the SDK's BankCardRecogUtils, which runs the recognition engine and the
// licence check. A card number goes back to the caller as "bankCardInfo" (BankCardInfo) with the
// scan box as "PicR" and RESULT_OK; a licence refusal is shown and goes back as "error" with
// RESULT_CANCELED.
package com.jf.bankCard_sdk;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.jf.smartvision_in.BankCardInfo;
import com.kernal.bankcard.BankCardRecogUtils;

public class BankCardScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private BankCardRecogUtils recogUtils;
    private String devCode;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        devCode = getIntent().getStringExtra("devCode");
        recogUtils = new BankCardRecogUtils(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        // the scan box: the middle of the frame, at the card's 85.6 x 54 mm proportions
        int boxWidth = size.width * 4 / 5;
        int boxHeight = boxWidth * 54 / 86;
        int left = (size.width - boxWidth) / 2;
        int top = (size.height - boxHeight) / 2;
        int[] box = {left, top, left + boxWidth, top + boxHeight};
        String[] result = recogUtils.getRecogResult(data, size.width, size.height, box, new int[4], new int[4], devCode);
        String number = result[1] == null ? "" : result[1].trim();
        Intent intent = getIntent();
        if (result[2] != null) {
            done = true;
            Toast.makeText(this, "ReturnAuthority:" + result[2], Toast.LENGTH_LONG).show();
            intent.putExtra("error", result[2]);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if (!number.isEmpty()) {
            done = true;
            intent.putExtra("bankCardInfo", new BankCardInfo(number));
            intent.putExtra("PicR", box);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
