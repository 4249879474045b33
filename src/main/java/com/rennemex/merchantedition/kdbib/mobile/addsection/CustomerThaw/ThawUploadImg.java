/*
 * Collects the thaw-case pictures in memory and submits them in one request. onCreate reads the
 * case code and the picture bounds from the intent. Each add tap opens the system picker, and
 * onActivityResult reads the chosen picture into the images list and adds a thumbnail. The submit
 * tap checks the count against the bounds before MobileExtraserverModel.commitFile is given the
 * byte list, the customer number and the code. commitObserver then closes the progress bar and
 * either ends the screen or shows the host's reason.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.CustomerThaw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.ProgressBarForNet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 商户解冻: the merchant picks the pictures a thaw case asks for (between "needMinImage" and
 * "needMaxImage" of them) and sends them with the case "code" as the thaw application.
 */
public class ThawUploadImg extends Activity implements View.OnClickListener {
    private static final int PICK_IMAGE = 1;

    private String code;
    private int minImage;
    private int maxImage;
    /**
     * Raw bytes of each picked picture, in picking order; its size is the count used by the add
     * check, the submit check and the counter.
     */
    private final List<byte[]> images = new ArrayList<byte[]>();
    private TextView countView;
    private LinearLayout imageList;
    private ProgressBarForNet bar;
    private MobileExtraserverModel mMesModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_thaw_upload_img);
        code = getIntent().getStringExtra("code");
        minImage = toInt(getIntent().getStringExtra("needMinImage"), 1);
        // maxImage never falls below minImage: needMinImage "3" with needMaxImage "2" gives 3, and
        // a missing needMaxImage makes it equal to minImage, while a missing needMinImage gives 1.
        maxImage = Math.max(minImage, toInt(getIntent().getStringExtra("needMaxImage"), minImage));
        mMesModel = new MobileExtraserverModel(this);
        bar = new ProgressBarForNet(this);

        ((TextView) findViewById(R.id.main_head_title)).setText("上传资料");
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.thaw_img_add).setOnClickListener(this);
        findViewById(R.id.thaw_img_cmit).setOnClickListener(this);
        countView = (TextView) findViewById(R.id.thaw_img_count);
        imageList = (LinearLayout) findViewById(R.id.thaw_img_list);
        showCount();
    }

    /**
     * Any exception returns dflt, which covers a null value (trim throws) as well as text such as
     * "abc"; " 4 " gives 4.
     */
    private static int toInt(String value, int dflt) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private void showCount() {
        countView.setText("请上传" + minImage + "至" + maxImage + "张图片，已选" + images.size() + "张");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.thaw_img_add:
                // Once maxImage pictures are held, no further pick is allowed, so this screen
                // never grows the list past the bound.
                if (images.size() >= maxImage) {
                    Tools.showToast(this, "最多上传" + maxImage + "张图片");
                    return;
                }
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
                break;
            case R.id.thaw_img_cmit:
                // Submission needs at least minImage pictures; the progress bar shown here is
                // closed by both observer callbacks.
                if (images.size() < minImage) {
                    Tools.showToast(this, "请至少上传" + minImage + "张图片");
                    return;
                }
                bar.showCircleBar();
                mMesModel.commitFile(commitObserver, images, AppContext.getCustomerNo(), code);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker and a result without a URI leave the list
        // unchanged.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the stream in 8 KB chunks until read returns -1 at its end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] image = out.toByteArray();
            // The bytes are added before the thumbnail, and showCount runs last, so the counter
            // matches the list.
            images.add(image);
            ImageView thumb = new ImageView(this);
            thumb.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
            imageList.addView(thumb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            showCount();
        } catch (IOException e) {
            AppConfig2.logInfo("thaw picture not read: " + e);
            Tools.showToast(this, "图片读取失败");
        }
    }

    private final SimpleObserver<CommitFileRes> commitObserver = new SimpleObserver<CommitFileRes>() {
        @Override
        public void onError(Throwable e) {
            bar.disShowCircleBar();
            Tools.showToast(ThawUploadImg.this, "提交失败，请稍后重试");
            super.onError(e);
        }

        @Override
        public void onParse(CommitFileRes res) {
            bar.disShowCircleBar();
            // Only code "00" counts as success and finishes the screen. Any other code keeps the
            // pictures for a retry and shows msg, or a fallback text when msg is null.
            if ("00".equals(res.code)) {
                Tools.showToast(ThawUploadImg.this, "提交成功，请等待审核");
                finish();
            } else {
                Tools.showToast(ThawUploadImg.this, res.msg == null ? "提交失败" : res.msg);
            }
        }
    };
}
