/*
 * Shows one saved settlement card. onCreateView reads the card bean and an index from the
 * arguments bundle and inflates the card layout. onActivityCreated then runs initView, which finds
 * the views in that layout and fills them. The card number is masked down to its last four
 * characters. The logo and background are picked by matching the card's issuer code against a
 * fixed chain of codes, with a generic logo on a red background when none match. The arguments
 * must be set before the fragment is shown, because the bean is read and used with no null check.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.MySettleCardBean;

public class BindCardFragment extends Fragment {

    private ImageView mBankImg;
    private TextView mBankName;
    private TextView mCardNo;
    private TextView mCardType;
    /**
     * Set from the "cardbean" argument in onCreateView and read in initView, so it is present by
     * the time onActivityCreated runs.
     */
    private MySettleCardBean mCardBean;
    private Activity activity;
    /**
     * Index from the "num" argument; in this class it is only written to the log.
     */
    private int mNum;
    private RelativeLayout mSettleCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws if the fragment was given no arguments bundle or the bundle has no "cardbean"
        // entry, because toString is called on the result on the next line.
        mCardBean = (MySettleCardBean) getArguments().getSerializable("cardbean");
        A.e("========mCardBean========" + mCardBean.toString());
        mNum = getArguments().getInt("num");
        A.e("mNum---" + mNum);

        // Inflated with no parent, so the view is returned unattached and the fragment framework
        // adds it to the container.
        return inflater.inflate(R.layout.settle_card_item_red_bg, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // initView runs here and not in onCreateView because it reaches the views through
        // getView(), which returns null until onCreateView has returned.
        initView();
    }

    private void initView() {
        mBankImg = (ImageView) getView().findViewById(R.id.iv_bank_img);
        mBankName = (TextView) getView().findViewById(R.id.tv_bank_name);
        mCardNo = (TextView) getView().findViewById(R.id.tv_card_no);
        mCardType = (TextView) getView().findViewById(R.id.tv_card_type);
        mSettleCard = (RelativeLayout) getView().findViewById(R.id.rl_settle_card);

        mBankName.setText(mCardBean.getBankName());

        String cardno = mCardBean.getCardNo();
        // Keeps the last four characters: for a cardNo of "1234567890" (length 10) this is
        // substring(6, 10), which gives "7890". The number must have at least four characters, or
        // substring throws.
        String lastfour = cardno.substring(cardno.length() - 4, cardno.length());
    	// The masking prefix comes from a string resource, and only the last four characters
    	// follow it.
    	mCardNo.setText(getResources().getString(R.string.ui_bindcard_points) + lastfour);
        // The type label is always the deposit-card string, whatever the bean holds.
        mCardType.setText(getResources().getString(R.string.ui_bindcard_depositcard));




        A.e("cardno==========" + cardno);
        A.e("mCardBean.getIssuer()==========" + mCardBean.getIssuer());
        A.e("mCardBean.getBankName()==========" + mCardBean.getBankName());

        // Each issuer check puts the constant first in equals, so a null issuer fails every check
        // and reaches the default branch instead of throwing. Each branch sets both the logo and
        // one of four background colours, and several issuers share a colour.
        if ("ABC".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.abc_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_green);

        } else if ("BCM".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.bcom_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_blue);

        } else if ("BOB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.bob_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);


        } else if ("BOC".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.boc_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);

        } else if ("CCB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.ccb_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_blue);

        } else if ("CEB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.cebb_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_orange);

        } else if ("CIB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.cib_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_blue);

        } else if ("CMB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.cmb_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);

        } else if ("CMBC".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.cmbc_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_green);

        } else if ("CNCB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.ecitic_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);

        } else if ("CITIB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.citib_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_green);

        } else if ("SCBL".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.scbl_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_green);

        } else if ("CGB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.gdb_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);

        } else if ("BGZ".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.gzbk_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);

        } else if ("HXB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.hxb_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);

        } else if ("ICBC".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.icbc_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);

        } else if ("LZCB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.lzbank_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_blue);

        } else if ("PAB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.pab_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_orange);

        } else if ("PSBC".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.psbc_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_green);

        } else if ("BOS".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.shbank_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_blue);

        } else if ("SPDB".equals(mCardBean.getIssuer())) {
            mBankImg.setImageResource(R.drawable.spdb_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_blue);

        } else {
            // Any issuer code not in the chain above gets the generic logo on the red background.
            mBankImg.setImageResource(R.drawable.img_tongyong_settle);
            mSettleCard.setBackgroundResource(R.drawable.bg_round_card_red);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    public static void setData() {

    }
}
