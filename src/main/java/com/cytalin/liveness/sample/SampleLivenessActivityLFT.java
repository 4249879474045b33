/*
 * Runs the base liveness flow, starts verification once the controller reports it is initialised,
 * and returns the result to the caller. On success the full verification package bytes are put on
 * the launching intent under "mPackageByteArray", and the activity finishes with RESULT_OK;
 * initialisation or liveness failures only show a toast and leave the activity open.
 */
package com.cytalin.liveness.sample;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;

public class SampleLivenessActivityLFT extends LivenessDetectionMainActivity {

    private byte[] mPackageByteArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onInitializeSucc() {
        super.onInitializeSucc();
        // Begins only from step 0, as checked in startVerification.
        super.startVerification();
    }

    @Override
    public void onInitializeFail(Throwable exp) {
        super.onInitializeFail(exp);
        Toast.makeText(SampleLivenessActivityLFT.this, "无法初始化活体检测", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLivenessSuccess(LivenessDetectionFrames result) {
        super.onLivenessSuccess(result);
        mPackageByteArray = result.verificationPackageFull;
        // Concatenating a byte array logs its reference, not its contents.
        Log.e("face", "mPackageByteArray===" + mPackageByteArray);

        Intent i = getIntent();
        i.putExtra("mPackageByteArray", mPackageByteArray);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onLivenessFail(int result, LivenessDetectionFrames results) {
        super.onLivenessFail(result, results);
        //活体检测失败
        Toast.makeText(SampleLivenessActivityLFT.this, "活体检测失败", Toast.LENGTH_LONG).show();
    }
}
