package com.rennemex.kdbib.mobile.ui.qr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * 扫一扫: the camera looks for a QR code (the payer's payment code) while the screen is shown; the
 * decoded text goes back to the caller as "result" with RESULT_OK. The amount to collect
 * ("amount") is shown above the viewfinder.
 */
public class MipcaActivityCapture extends BasicActivity implements View.OnClickListener {

    /** Time between two camera frames handed to the decoder. */
    private static final long FRAME_DELAY = 200;

    private final Handler mHandler = new Handler();
    private boolean mScanning;

    private final Runnable mDecodeFrame = new Runnable() {
        @Override
        public void run() {
            // A run that was queued before onPause or before a code was read stops here, so no
            // frame is decoded after the screen is paused or has a result.
            if (!mScanning) {
                return;
            }
            String text = ScanCamera.decode();
            if (TextUtils.isEmpty(text)) {
                // Nothing was read yet, so the next frame is tried FRAME_DELAY (200 ms) later. The
                // loop goes on until a code is read or the screen is paused.
                mHandler.postDelayed(this, FRAME_DELAY);
            } else {
                handleDecode(text);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_capture_amount)).setText(getIntent().getStringExtra("amount"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScanning = true;
        // The first frame is decoded at once. onPause takes any pending run off the queue again.
        mHandler.post(mDecodeFrame);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScanning = false;
        mHandler.removeCallbacks(mDecodeFrame);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_head_back) {
            finish();
        }
    }

    /**
     * A code was read: it goes back to the caller and the scan ends.
     */
    private void handleDecode(String resultString) {
        // The flag is cleared before finishing, so a queued run decodes nothing more.
        mScanning = false;
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", resultString);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
