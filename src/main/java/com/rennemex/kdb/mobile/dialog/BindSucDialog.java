/*
 * Non-cancelable dialog that shows the activity period and rate from AppContext as one
 * HTML-formatted text, with a single button that dismisses it. The Builder inflates the layout and
 * wires the button in create, returning an unshown dialog.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import java.math.BigDecimal;

public class BindSucDialog extends Dialog {
	/**
	 * Static, so it holds the OK button of the last dialog created.
	 */
	private static TextView mBtnPositive;

	public BindSucDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public static class Builder {
		private Activity context;
		private View contentView;

		public Builder(Activity context) {
			this.context = context;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public BindSucDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final BindSucDialog dialog = new BindSucDialog(
					context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_bind_suc_activity, null);
			dialog.addContentView(layout,  new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			TextView tvContent = (TextView) layout.findViewById(R.id.tv_bind_suc_content);
			String activityDate = AppContext.getActivityTime();
			// The stored activity time must contain a comma; the first two parts become start and
			// end, joined with a separator.
			String[] split = activityDate.split(",");
			String activityData = tvContent.getResources().getString(R.string.machines_activity_hint1, split[0]+"至"+split[1]);
			String rate = AppContext.getRate();
			String rateStr = "";
			try {
				Double rateRex = Double.valueOf(rate);
				// Rates above 0.0062 show a fixed range instead of the exact value.
				if(rateRex>0.0062){
					rateStr = "0.55%-0.62%";
				}else {
					// Converts the fraction to a percentage rounded half up to two places, e.g.
					// 0.0055 becomes 0.55 and then "0.55%,".
					BigDecimal bd = new BigDecimal(rateRex*100);
					bd = bd.setScale(2,BigDecimal.ROUND_HALF_UP);
					Double newRate = bd.doubleValue();
					rateStr = newRate+"%,";
				}
			}catch (Exception ex){
				A.e("format trans ex" + ex);
				rateStr = "---,";

			}
			String redHint = tvContent.getResources().getString(R.string.machines_activity_hint_red2);
			tvContent.setText(Html.fromHtml(activityData+rateStr+redHint));

			mBtnPositive = (TextView) layout.findViewById(R.id.botton_ok);
			mBtnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
