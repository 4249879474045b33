/*
 * Shows the outcome of a raise-limit request. The "progress" extra picks the variant: the approved
 * view swaps in the success image and text and empties the photo folder, while the auditing view
 * is the default, including when the extra is missing. Both variants use one layout and a header
 * back button that just closes the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;

import java.io.File;

public class RaiseLimitResult extends Activity {
    /**
     * Values of the "progress" extra; RaiseLimitRequest opens this screen with AUDITING_PAGE after
     * a successful submission.
     */
    public static final int SUCESS_PAGE = 200;
    public static final int AUDITING_PAGE = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int whichPage = getIntent().getIntExtra("progress", AUDITING_PAGE);
        if(whichPage == SUCESS_PAGE){
            setContentView(R.layout.me_raise_limit_result);
            ((ImageView)findViewById(R.id.raise_limit_result_img)).setImageResource(R.drawable.raise_limit_success);
            ((TextView)findViewById(R.id.raise_limit_restlt_text)).setText(R.string.raise_limit_pass);
            // Photo files are cleared only when approval is shown, so an application still being
            // checked keeps its captures.
            clearPicCache();
        }
        else {
            setContentView(R.layout.me_raise_limit_result);
        }

        ((TextView)findViewById(R.id.main_head_title)).setText(R.string.raise_limit_result_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.main_head_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Deletes each file directly inside the raise-limit folder without going into subfolders; a
     * null listing (not a directory or unreadable) returns without deleting anything.
     */
    private void clearPicCache(){
        File hangzhouFolder = new File(AppConfig.RAISE_LIMIT_PIC_FOLDER);
        if(hangzhouFolder.exists()){
            File[] files = hangzhouFolder.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files){
                file.delete();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
