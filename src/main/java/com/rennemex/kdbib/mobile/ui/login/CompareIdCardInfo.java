/*
 * Shows a recognized ID card photo, number and name for the user to check and edit, then either
 * returns them to the caller or moves on to UIImproveInformation. initViews first records the
 * photo path in the shared PerfectInfoBean held by AppContext. It then splits an 18-character
 * number across four fields, or shows a number of any other length whole in the first field.
 * onClick joins the first four fields and the name field, and the "isNeedBack" extra decides
 * whether they go back as an activity result or forward in a new Intent.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.ui.information.UIImproveInformation;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.BankCardEditTextWatcher;
import com.rennemex.kdbib.okhttp.responseBean.PerfectInfoBean;

/**
 * 身份证核对界面
 */
public class CompareIdCardInfo extends BasicActivity implements View.OnClickListener {

    private EditText num1_show;

    private EditText num2_show;

    private EditText num3_show;

    private EditText num4_show;

    private EditText num5_show;

    private ImageView mIvShowIdCard;

    private TextView mTvComfirmHint;

    private PerfectInfoBean perfectInfo;
    private EditText mName;
    /**
     * Read once from the "isNeedBack" extra, defaulting to false; onClick uses it to choose
     * between returning a result and opening the next screen.
     */
    private boolean isNeedBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_info);
        initViews();
    }

    //获取上一级界面中的裁剪截图path,身份证号,姓名
    public void initViews() {
        ((TextView) findViewById(R.id.tv_header_title)).setText(getString(R.string.comfirm_cardno));
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        findViewById(R.id.tv_compare_confirm).setOnClickListener(this);
        mTvComfirmHint = (TextView) findViewById(R.id.tv_compare_hint);
        mIvShowIdCard = (ImageView) findViewById(R.id.iv_compare_show_idcard);
        Intent argument = getIntent();
        String idCardNo = argument.getStringExtra("idCardNo");
        String path = argument.getStringExtra("path");
        String name = argument.getStringExtra("name");
        isNeedBack = argument.getBooleanExtra("isNeedBack", false);

        // Reuses the bean already held by AppContext, or a new one, so other fields in it are
        // kept. The path is stored even when the extra is absent, in which case it is null.
        perfectInfo = AppContext.getPerfectInfo();
        if (perfectInfo == null) {
            perfectInfo = new PerfectInfoBean();
        }
        perfectInfo.setSavePhotopath1(path);
        AppContext.setPerfectInfo(this, perfectInfo);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        num1_show = (EditText) findViewById(R.id.num1_show);

        //设置身份证数字分割
        BankCardEditTextWatcher bankCardEditTextWatcher = new BankCardEditTextWatcher(num1_show);

        num1_show.addTextChangedListener(bankCardEditTextWatcher);

        num2_show = (EditText) findViewById(R.id.num2_show);
        num3_show = (EditText) findViewById(R.id.num3_show);
        num4_show = (EditText) findViewById(R.id.num4_show);
        num5_show = (EditText) findViewById(R.id.num5_show);
        mName = (EditText) findViewById(R.id.et_id_card_name);
        mName.setVisibility(View.VISIBLE);
        mName.setText(name);

        if (!TextUtils.isEmpty(path)) {
            // decodeFile returns null when the file cannot be decoded, which leaves the image view
            // empty even though it is still made visible.
            Bitmap bitmap_show = BitmapFactory.decodeFile(path);
            mIvShowIdCard.setImageBitmap(bitmap_show);
            mTvComfirmHint.setText(R.string.comfirm_idcard_hint);
            mIvShowIdCard.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(idCardNo)) {
            // 18 characters are split 6/4/4/4, so "123456789012345678" gives "123456", "7890",
            // "1234", "5678".
            if (idCardNo.length() == 18) {
                num1_show.setText(idCardNo.substring(0, 6));
                num1_show.setBackgroundResource(R.drawable.icon_3);
                num2_show.setText(idCardNo.substring(6, 10));
                num3_show.setText(idCardNo.substring(10, 14));
                num4_show.setText(idCardNo.substring(14, 18));
                num2_show.setBackgroundResource(R.drawable.icon_4);
                num3_show.setBackgroundResource(R.drawable.icon_4);
                num4_show.setBackgroundResource(R.drawable.icon_4);
                num5_show.setVisibility(View.GONE);
            }
            else {
                // A number of any other length goes into num1_show alone; an empty or missing
                // number leaves all fields as laid out.
                num1_show.setText(idCardNo);
                num2_show.setVisibility(View.GONE);
                num3_show.setVisibility(View.GONE);
                num4_show.setVisibility(View.GONE);
                num5_show.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                finish();
                break;

            case R.id.tv_compare_confirm:
                // Only the first four fields form the "idCard" value, which matches the at most
                // four that initViews fills.
                if (isNeedBack) {
                    Intent intent = getIntent();
                    intent.putExtra("idCard", Tools.s(num1_show) + Tools.s(num2_show) + Tools.s(num3_show) + Tools.s(num4_show));
                    intent.putExtra("name", Tools.s(mName));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    // On the forward path the data travels in a fresh Intent, and this screen
                    // finishes, so going back from the next screen does not return here.
                    Intent in = new Intent(CompareIdCardInfo.this, UIImproveInformation.class);
                    in.putExtra("idCard", Tools.s(num1_show) + Tools.s(num2_show) + Tools.s(num3_show) + Tools.s(num4_show));
                    in.putExtra("name", Tools.s(mName));
                    startActivity(in);
                    finish();
                }
                break;
        }
    }
}
