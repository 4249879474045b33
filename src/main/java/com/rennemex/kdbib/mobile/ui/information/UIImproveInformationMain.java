/*
 * Offers two ways to supply identity details: manual entry, which opens UIImproveInformation, or
 * ID-card scanning. A scan result is parsed the same way as in UIImproveInformation, with the last
 * comma field used as the ID number and the first as the name, and is passed to CompareIdCardInfo
 * without expecting a result back. A recognition error falls back to the manual screen. The header
 * back button and the hardware back key both consult the AppContext origin flags to decide whether
 * to open UINavi before closing.
 */
package com.rennemex.kdbib.mobile.ui.information;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jf.bankcard.camera.Devcode;
import com.jf.smartvision_in.ScanInfo;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.login.CompareIdCardInfo;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.PerfectInfoBean;

public class UIImproveInformationMain extends BaseActivity {

    @BindView(R.id.tv_improve_information_main_hand_input)
    TextView mTvHandInput;
    @BindView(R.id.tv_improve_information_main_scan_id_card)
    TextView mTvScanIdCard;

    /**
     * A fresh bean is created in initViews. Only its first photo path is set here, and this class
     * does not persist it.
     */
    private PerfectInfoBean perfectInfo;

    @Override
    public int layoutResId() {
        return R.layout.activity_improve_information_main;
    }

    @Override
    public void initViews() {
        setTitle(R.string.improve_infomation_title);
        Tools.figureCount(UIImproveInformationMain.this, "load_improve_info_main");
        perfectInfo = new PerfectInfoBean();

        Devcode.setDevCode("YOUR_DEVCODE");
    }

    @Override
    @OnClick({R.id.tv_improve_information_main_scan_id_card, R.id.tv_improve_information_main_hand_input,R.id
            .tv_header_left_btn})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_improve_information_main_scan_id_card:
                // On API 23 and later the scan waits for the runtime permission grant; older
                // versions scan directly. The statistics event below is recorded either way.
                if (Build.VERSION.SDK_INT >= 23) {
                    MPermissionUtils.requestPermissionsResult(UIImproveInformationMain.this, 1
                            , new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"}
                            , new MPermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    ScanInfo.scaningIdCard(UIImproveInformationMain.this, 0);
                                }

                                @Override
                                public void onPermissionDenied() {
                                    Tools.showNotify(UIImproveInformationMain.this, "未授权");
                                }
                            });
                } else {
                    ScanInfo.scaningIdCard(UIImproveInformationMain.this, 0);
                }
                Tools.dataCount(UIImproveInformationMain.this, "improve_main", "way", "扫描识别");
                break;
            case R.id.tv_improve_information_main_hand_input:
                startActivity(new Intent(UIImproveInformationMain.this, UIImproveInformation.class));
                // Closes this screen only for the browser or invite origins, so otherwise the
                // manual screen returns here on back.
                if ("YES".equals(AppContext.isFromBrowser) || "YES".equals(AppContext.isFromInvite)) {
                    finish();
                }
                Tools.dataCount(UIImproveInformationMain.this, "improve_main", "way", "手动输入");
                break;
            case R.id.tv_header_left_btn:
                // Opens UINavi when the user came from the browser but not from an invite.
                // Otherwise a "register" origin is cleared, so it is consumed once, and UINavi is
                // opened. The screen closes in every case.
                if ("YES".equals(AppContext.isFromBrowser) && !"YES".equals(AppContext.isFromInvite)) {
                    startActivity(new Intent(UIImproveInformationMain.this,UINavi.class));
                } else if("register".equals(AppContext.isFrom)){
                    AppContext.isFrom = "";
                    startActivity(new Intent(UIImproveInformationMain.this,UINavi.class));
                }
                finish();
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Redirects only in the browser-but-not-invite case. super still runs afterwards, so the
        // default back handling follows for every key.
        if(keyCode == KeyEvent.KEYCODE_BACK && "YES".equals(AppContext.isFromBrowser) && !"YES".equals(AppContext.isFromInvite)){
            startActivity(new Intent(UIImproveInformationMain.this,UINavi.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8888:
                    if (data != null) {
                        if (!TextUtils.isEmpty(data.getStringExtra("error"))) {
                            Tools.showNotify(UIImproveInformationMain.this, getString(R.string.improve_infomation_out_time_error));
                            // A recognition error shows the timeout hint and opens the manual
                            // screen instead.
                            startActivity(new Intent(UIImproveInformationMain.this, UIImproveInformation.class));
                            return;
                        }
                        String recogResult = data.getStringExtra("recogResult");
                        String photo_file_path = data.getStringExtra("imagepath");
                        String[] idCardInfoR1 = recogResult.split(",");
                        String idCard1 = "";
                        String info_text = "";
                        for (int i = 0; i < idCardInfoR1.length; i++) {
                            if (info_text.equals("")) {
                                info_text = idCardInfoR1[i] + "\n";
                            } else {
                                info_text += idCardInfoR1[i] + "\n";
                            }
                            // The loop leaves idCard1 holding the last comma field.
                            idCard1 = idCardInfoR1[i];
                        }
                        // Drops the first seven characters when the field is longer than 10; a
                        // 25-character field becomes 18.
                        if (idCard1.length() > 10) {
                            idCard1 = idCard1.substring(7, idCard1.length());
                        }
                        String name = idCardInfoR1[0];
                        // Drops the first three characters of the first field; a 3-character field
                        // becomes empty.
                        if (name.length() >= 3) {
                            name = name.substring(3, name.length());
                        }
                        String path = photo_file_path;
                        perfectInfo.setSavePhotopath1(path);
                        Intent i = new Intent(UIImproveInformationMain.this, CompareIdCardInfo.class);
                        i.putExtra("idCardNo", idCard1);
                        i.putExtra("path", path);
                        i.putExtra("name", name);
                        // isNeedBack is false and the activity is started without a result, so
                        // nothing returns to this screen from the comparison.
                        i.putExtra("isNeedBack", false);
                        startActivity(i);
                    }
                    break;
            }
        }
    }

    @Override
    public void destroy() {

    }
}
