/*
 * Shows a purchase screen for the invite flow. initViews reads a "money" extra from the launching
 * intent, builds a sentence and a split yuan/jiao price from it, and sizes the product image from
 * the screen width. Tapping the buy button starts WXPayEntryActivity with type "pay" and closes
 * this screen. The annotated fields are filled by this activity's ButterKnife binding class.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.wxapi.WXPayEntryActivity;

public class UIBuyIShua extends BaseActivity {

    @BindView(R.id.iv_ishua)
    ImageView mIvIShua;

    @BindView(R.id.tv_rmb_label)
    TextView mTvRMB;

    @BindView(R.id.tv_text2)
    TextView mTvTxt2;

    @BindView(R.id.tv_rmb_yuan_label)
    TextView mTvYuan;

    @BindView(R.id.tv_rmb_jiao_label)
    TextView mTvJiao;

    @Override
    public int layoutResId() {
        return R.layout.layout_buy_ishua;
    }

    @Override
    public void initViews() {
        setTitle(R.string.invite_goods_pos);
        // Reads the screen size in pixels; its width scales the image height below.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        String money = getIntent().getStringExtra("money");
        // With a null or empty extra, the text and price labels keep whatever the layout gave
        // them.
        if (!TextUtils.isEmpty(money)) {
            mTvTxt2.setText(getString(R.string.invite_text2, money));
            // Splits at the first dot: "12.50" gives yuan "12" and jiao ".50" (the dot stays),
            // while "30" has no dot, so i becomes 2, yuan is "30" and jiao is empty.
            int i = money.indexOf(".");
            if (i < 0) {
                i = money.length();
            }
            mTvYuan.setText(money.substring(0, i));
            mTvJiao.setText(money.substring(i));
        }

        mVLine.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvIShua.getLayoutParams();
        // The height follows the screen width; for example, 1080 px wide gives 1080 × 0.8267 =
        // 892.8, truncated to 892 px.
        layoutParams.height = (int) (size.x * 0.8267);
        mIvIShua.setLayoutParams(layoutParams);

    }

    @Override
    @OnClick({R.id.btn_buy})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_buy: {
                // 启动微信支付。//
                Intent intent=new Intent(getApplicationContext(), WXPayEntryActivity.class);
                intent.putExtra("type", "pay");
                startActivity(intent);
                // Finishing here removes this screen, so leaving the payment screen does not
                // return to it.
                finish();
                break;
            }
        }
    }

    @Override
    public void destroy() {

    }
}
