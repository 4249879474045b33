/*
 * Backs a ViewPager with one page per settlement debit card. instantiateItem inflates a card view,
 * adds it to the container and returns that same view as the page key. isViewFromObject compares
 * against that key by identity, and destroyItem removes it. Each page shows the bank name, a fixed
 * card type label, a masked number ending in the card's last four characters, and a logo and
 * coloured background chosen by setBankImage from the issuer code.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.MySettleCardBean;

import java.util.ArrayList;

/**
 * 绑定的银行卡
 */
public class AdptSettleCard extends PagerAdapter {


    private Context mContext;

    /**
     * Held by reference; getCount reads its size directly, so it must be non-null, and changes
     * need notifyDataSetChanged.
     */
    private ArrayList<MySettleCardBean> mDataList;

    public AdptSettleCard(Context context, ArrayList<MySettleCardBean> list) {
        super();
        mDataList = list;
        mContext = context;
    }


    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so comparing identity is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view added in instantiateItem; pages are inflated anew each time, not
        // recycled.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and added by hand, because PagerAdapter requires
        // instantiateItem to add the page to the container itself.
        View view = View.inflate(mContext,
                R.layout.settle_card_item_red_bg, null);
        container.addView(view);

        RelativeLayout rlBg = (RelativeLayout) view.findViewById(R.id.rl_settle_card);  // 背景
        TextView tvCardName = (TextView) view.findViewById(R.id.tv_card_no);
        TextView tvIssuer = (TextView) view.findViewById(R.id.tv_bank_name);
        TextView tvCardType = (TextView) view.findViewById(R.id.tv_card_type);
        ImageView ivLogo = (ImageView) view.findViewById(R.id.iv_bank_img);

        MySettleCardBean cardInfo = mDataList.get(position);
        tvIssuer.setText(cardInfo.getBankName());
        // The card type label is the same fixed text on every page.
        tvCardType.setText("储蓄卡");

        // cardNo must have at least four characters. substring(length - 4, length) keeps the last
        // four, so "123456789" gives "6789", while a shorter or null number throws.
        String cardNo = cardInfo.getCardNo();
        // The shown text is the ui_bindcard_points string followed by those four characters.
        tvCardName.setText(mContext.getResources()
                .getString(R.string.ui_bindcard_points)
                + cardNo.substring(cardNo.length() - 4, cardNo.length()));

        // 根据银行卡缩写，显示银行logo和背景
        setBankImage(ivLogo, rlBg, cardInfo.getIssuer());

        // The returned view is the key that ViewPager later passes to isViewFromObject and
        // destroyItem.
        return view;
    }

    /**
     * Sets both logo and background from the issuer code. Putting the literal first in
     * "ABC".equals(bankCode) means a null code does not throw and reaches the final else. Every
     * branch sets both views, so a freshly inflated page is always fully styled.
     */
    private void setBankImage(ImageView iv_bank_image, RelativeLayout rl_cash_bg, String bankCode) {
        // Matches are exact and case-sensitive. Only four backgrounds are used: green, blue, red
        // and orange. Several banks share one; for example ABC, CMBC, CITIB, SCBL and PSBC all use
        // green.
        if ("ABC".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.abc_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_green);
        } else if ("BCM".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.bcom_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("BOB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.bob_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("BOC".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.boc_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("CCB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.ccb_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("CEB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.cebb_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_orange);
        } else if ("CIB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.cib_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("CMB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.cmb_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("CMBC".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.cmbc_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_green);
        } else if ("CNCB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.ecitic_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("CITIB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.citib_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_green);
        } else if ("SCBL".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.scbl_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_green);
        } else if ("CGB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.gdb_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("BGZ".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.gzbk_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("HXB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.hxb_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("ICBC".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.icbc_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("LZCB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.lzbank_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("PAB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.pab_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_orange);
        } else if ("PSBC".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.psbc_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_green);
        } else if ("BOS".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.shbank_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("SPDB".equals(bankCode)) {
            iv_bank_image.setImageResource(R.drawable.spdb_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else {
            // Unknown or null codes get the generic logo on the red background, the same
            // background as BOC or ICBC.
            iv_bank_image.setImageResource(R.drawable.img_tongyong_settle);
            rl_cash_bg.setBackgroundResource(R.drawable.bg_round_card_red);
        }
    }

}
