/*
 * Shows a receipt image read from a file named "xiaopiao.png" at the path that Tools.getqrPath
 * gives, and lets the user save it to the gallery. initViews decodes the file straight into the
 * ImageView. The right header text calls insert, which copies the file into MediaStore under a
 * random-prefixed title and then broadcasts a media scan for the source file.
 */
package com.rennemex.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.io.File;
import java.util.UUID;

/**
 * 小票详情
 */
@SuppressLint("NewApi")
public class UICheckSmallTicket extends BasicActivity implements
        View.OnClickListener {
    private TextView mainHeadRightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_small_ticket);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText("小票详情");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        mainHeadRightText = (TextView) findViewById(R.id.main_head_right_text);
        mainHeadRightText.setVisibility(View.VISIBLE);
        mainHeadRightText.setText("保存小票");
        mainHeadRightText.setOnClickListener(this);

        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // ImageView blank.
        Bitmap bitmap = BitmapFactory.decodeFile(Tools.getqrPath(this, "xiaopiao.png"));
        ((ImageView) findViewById(R.id.shar_layout_qr_ima)).setImageBitmap(bitmap);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                this.finish();
                break;
            case R.id.main_head_right_text:
                insert();
                break;
        }
    }

    private void insert() {
        // Any exception, such as a missing file raised by insertImage, shows the failure toast;
        // the success toast appears only after both the insert and the broadcast.
        try {
            File file = new File(Tools.getqrPath(this, "xiaopiao.png"));
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(),
                    getUUID()+"xiaopiao.png", null);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            sendBroadcast(intent);
            Tools.showToast(UICheckSmallTicket.this, "保存成功");
        } catch (Exception e) {
            Tools.showToast(UICheckSmallTicket.this, "保存失败");
        }
    }

    /**
     * 取 uuid 作为名字
     */
    public static String getUUID() {
        String uuid = "";
        // A UUID string has 36 characters, and 32 hex digits remain once the four hyphens are
        // removed. That is always more than 13, so the result is always the first 12 hex digits.
        uuid = UUID.randomUUID().toString().replace("-", "");
        if (uuid.length() > 13) {
            uuid = uuid.substring(0, 12);
        }
        return uuid;
    }


}
