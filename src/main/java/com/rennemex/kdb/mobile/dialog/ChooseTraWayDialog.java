/*
 * Dialog for picking a payment way: card swipe or quick pay, each with an optional fee line, plus
 * a close icon. The Builder stores fee strings and listeners; create turns each fee into a
 * percentage, hides missing ones and wires clicks, returning an unshown dialog.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import java.math.BigDecimal;

public class ChooseTraWayDialog extends Dialog {

	public ChooseTraWayDialog(Context context) {
		super(context);
		setCancelable(false);
	}

	public ChooseTraWayDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
	}

	public static class Builder {
		private Activity context;
		private DialogInterface.OnClickListener swipCardButtonClickListener;
		private DialogInterface.OnClickListener closeButtonClickListener;
		private DialogInterface.OnClickListener quickPayButtonClickListener;
		/**
		 * Fees are decimal fractions as strings, shown multiplied by 100.
		 */
		private String swipCardFee;
		private String QuickPayFee;

		public Builder(Activity context) {
			this.context = context;
		}

		public Builder setSwipCardFee(String str) {
			this.swipCardFee = str;
			return this;
		}

		public Builder setQuickPayFee(String str) {
			this.QuickPayFee = str;
			return this;
		}

		public Builder setSwipCardButton(DialogInterface.OnClickListener listener) {
			this.swipCardButtonClickListener = listener;
			return this;
		}

		public Builder setQuickPayButton(DialogInterface.OnClickListener listener) {
			this.quickPayButtonClickListener = listener;
			return this;
		}

		public Builder setcloseButton(DialogInterface.OnClickListener listener) {
			this.closeButtonClickListener = listener;
			return this;
		}
		/**
		 * Every click reports BUTTON_NEUTRAL and no view dismisses the dialog, so each listener
		 * must tell the choices apart by which one it is and close the dialog.
		 */
		public ChooseTraWayDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ChooseTraWayDialog dialog = new ChooseTraWayDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_choose_tra_way, null);
			dialog.addContentView(layout,  new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			RelativeLayout swipButton = (RelativeLayout) layout.findViewById(R.id.rl_swip_card_way);
			RelativeLayout quickButton = (RelativeLayout) layout.findViewById(R.id.rl_quick_pay_way);
			ImageView close = (ImageView) layout.findViewById(R.id.iv_close_choose_way);
			TextView swipCard = (TextView) layout.findViewById(R.id.tv_swip_card_fee);
			TextView quickPay = (TextView) layout.findViewById(R.id.tv_quick_pay_fee);
			// Example: a fee of "0.006" times 100 is 0.600, cut down to 0.60 and shown through
			// choose_fee with "%" appended.
			BigDecimal bigDecimal = new BigDecimal(100);
			// A null or empty fee hides its fee line; the choice row itself stays clickable.
			if(!TextUtils.isEmpty(swipCardFee)){
				// A non-numeric fee string throws NumberFormatException here, since nothing
				// catches it.
				BigDecimal bswipCardFee = new BigDecimal(swipCardFee);
				swipCard.setVisibility(View.VISIBLE);
				swipCard.setText(context.getString(R.string.choose_fee,bswipCardFee.multiply(bigDecimal).setScale(2, BigDecimal.ROUND_DOWN)+"")+"%");
			}else{
				swipCard.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(QuickPayFee)){
				BigDecimal bdQuickPayFee = new BigDecimal(QuickPayFee);
				quickPay.setVisibility(View.VISIBLE);
				quickPay.setText(context.getString(R.string.choose_fee,bdQuickPayFee.multiply(bigDecimal).setScale(2, BigDecimal.ROUND_DOWN)+"")+"%");
			}else{
				quickPay.setVisibility(View.GONE);
			}
			// A row without a listener stays visible but ignores clicks.
			if(swipCardButtonClickListener != null){
				swipButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						swipCardButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
					}
				});
			}
			if(quickPayButtonClickListener != null){
				quickButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						quickPayButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
					}
				});
			}
			if(closeButtonClickListener != null){
				close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						closeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
					}
				});
			}
			dialog.setContentView(layout);
			return dialog;

		}
	}

}
