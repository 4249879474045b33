/*
 * Shows a recognized bank card number and card image for the user to check and correct, then hands
 * the edited number back to the caller. initViews reads the "pic" pixel array and "cardno" string
 * from the launching Intent. HiddenView spreads the space-separated groups of the number across up
 * to five EditText fields and hides the unused ones. On confirm, onClick joins all five fields
 * into "cardNo" and returns it with RESULT_OK; the back button closes without a result.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.BankCardEditTextWatcher;

/**
 * 银行卡核对界面
 */
public class CompareBankCardInfo extends BasicActivity implements View.OnClickListener {

    /**
     * First of five fields holding the card number groups; HiddenView decides which of them stay
     * visible from the group count.
     */
    private EditText num1_show;

    private EditText num2_show;

    private EditText num3_show;

    private EditText num4_show;

    private EditText num5_show;

    private TextView mTvComfirmHint;

    private ImageView mIvShowBankCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_info);
        initViews();
    }

    public void initViews() {
        ((TextView) this.findViewById(R.id.tv_header_title)).setText(getString(R.string.comfirm_cardno));
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        findViewById(R.id.tv_compare_confirm).setOnClickListener(this);
        mTvComfirmHint = (TextView) findViewById(R.id.tv_compare_hint);
        mIvShowBankCard = (ImageView) findViewById(R.id.iv_compare_show_bankcard);

        // Both extras must be present for the image and number to be filled in; otherwise the
        // fields keep their layout state.
        int[] pic = getIntent().getIntArrayExtra("pic");
        String cardno = getIntent().getStringExtra("cardno");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        num1_show = (EditText) findViewById(R.id.num1_show);
        BankCardEditTextWatcher bankCardEditTextWatcher = new BankCardEditTextWatcher(num1_show);
        // The watcher is attached before HiddenView fills num1_show, so that text also passes
        // through it.
        num1_show.addTextChangedListener(bankCardEditTextWatcher);
        num2_show = (EditText) findViewById(R.id.num2_show);
        num3_show = (EditText) findViewById(R.id.num3_show);
        num4_show = (EditText) findViewById(R.id.num4_show);
        num5_show = (EditText) findViewById(R.id.num5_show);
        if (pic != null && !TextUtils.isEmpty(cardno)) {
            // The array is read as a 400 by 80 ARGB image, so it must hold at least 32000 pixels.
            Bitmap bitmap_show = Bitmap.createBitmap(pic, 400, 80, Bitmap.Config.ARGB_8888);
            mIvShowBankCard.setVisibility(View.VISIBLE);
            mIvShowBankCard.setImageBitmap(bitmap_show);
            mTvComfirmHint.setText(R.string.comfirm_cardno_hint);
            // split(" ") always yields at least one piece, so showlen is never zero; "6222 0000
            // 1111 2222 333" gives five groups.
            String[] show = String.valueOf(cardno.toCharArray()).split(" ");
            int showlen = show.length;
            HiddenView(showlen, show);
        }

    }

    /**
     * Chooses a layout by group count. With 1 or 3 groups everything goes in num1_show, and with 2
     * or 4 that many fields are filled. With 5 or more all five are filled, and groups past the
     * fifth are not shown.
     */
    private void HiddenView(int showlen, String[] show) {
        switch (showlen) {
            case 1:
                num1_show.setText(show[0]);
                num2_show.setVisibility(View.GONE);
                num1_show.setBackgroundResource(R.drawable.icon_5);
                num3_show.setVisibility(View.GONE);
                num4_show.setVisibility(View.GONE);
                num5_show.setVisibility(View.GONE);
                break;
            case 2:
                num1_show.setText(show[0]);
                num2_show.setText(show[1]);
                num1_show.setBackgroundResource(R.drawable.icon_1);
                num2_show.setBackgroundResource(R.drawable.icon_2);
                num3_show.setVisibility(View.GONE);
                num4_show.setVisibility(View.GONE);
                num5_show.setVisibility(View.GONE);
                break;
            case 3:
                // Three groups are joined without spaces, so "1234", "5678", "90" becomes
                // "1234567890".
                num1_show.setText(show[0] + show[1] + show[2]);
                num1_show.setBackgroundResource(R.drawable.icon_5);
                num2_show.setVisibility(View.GONE);
                num3_show.setVisibility(View.GONE);
                num4_show.setVisibility(View.GONE);
                num5_show.setVisibility(View.GONE);
                break;
            case 4:
                num1_show.setText(show[0]);
                num1_show.setBackgroundResource(R.drawable.icon_3);
                num2_show.setText(show[1]);
                num2_show.setBackgroundResource(R.drawable.icon_4);
                num3_show.setText(show[2]);
                num3_show.setBackgroundResource(R.drawable.icon_4);
                num4_show.setText(show[3]);
                num4_show.setBackgroundResource(R.drawable.icon_4);
                num5_show.setVisibility(View.GONE);
                break;
            default:
                num1_show.setText(show[0]);
                num1_show.setBackgroundResource(R.drawable.icon_6);
                num2_show.setText(show[1]);
                num2_show.setBackgroundResource(R.drawable.icon_7);
                num3_show.setText(show[2]);
                num3_show.setBackgroundResource(R.drawable.icon_7);
                num4_show.setText(show[3]);
                num4_show.setBackgroundResource(R.drawable.icon_7);
                num5_show.setText(show[4]);
                num5_show.setBackgroundResource(R.drawable.icon_7);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                finish();
                break;

            // All five fields are joined, hidden ones included, and the result is put on the
            // original Intent under "cardNo".
            case R.id.tv_compare_confirm:

                Intent intent = getIntent();
                intent.putExtra("cardNo",
                        Tools.s(num1_show) + Tools.s(num2_show) + Tools.s(num3_show) + Tools.s(num4_show) + Tools.s(num5_show));
                // RESULT_OK together with the Intent lets the calling activity read the edited
                // number in its result callback.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
