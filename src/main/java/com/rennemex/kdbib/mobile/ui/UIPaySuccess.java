/*
 * Shows the payment success screen. It formats the globally held amount to two decimals, hides the
 * promotion image, and routes header and button clicks through one handler. The fromSign extra
 * received at launch is passed on unchanged when the user opens the trade details screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class UIPaySuccess extends Activity {
	
	@BindView(R.id.pay_success_amount)TextView amount;
	@BindView(R.id.main_head_back)ImageView back;
	@BindView(R.id.main_head_title)TextView title;
	@BindView(R.id.pay_success_gdv)ImageView gdv;
	
	private String fromSign;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trad_success);
		ButterKnife.bind(this);
		back.setVisibility(View.VISIBLE);
		title.setText("交易订单");
		fromSign = getIntent().getStringExtra("fromSign");
		
		// The "0.00" pattern always prints two decimals, so an amount of 12.5 shows as 12.50 and 3
		// shows as 3.00.
		DecimalFormat df=new DecimalFormat("0.00");
		String s;
		s = df.format(new BigDecimal(AppContext.amountForShow));
		amount.setText(s);
		
		// A GONE view takes no clicks, so its branch in onclick cannot be reached while the image
		// stays hidden.
		gdv.setVisibility(View.GONE);
	}

	@OnClick ({R.id.main_head_back,R.id.pay_success_mx,R.id.pay_success_sy,R.id.pay_success_gdv})
	public void onclick(View view){
		Intent intent;
		switch (view.getId()) {
		case R.id.pay_success_gdv:
			intent = new Intent(this, UIADWebShow.class);
			intent.putExtra("url", "http://adapi.star-galaxy.cn/games/wzRq5Z3DNKeftpKZrqpO/904");
			startActivity(intent);
			break;

		case R.id.pay_success_mx:
			intent = new Intent(this, UITradeManageActivity.class);
			intent.putExtra("fromSign", fromSign);
			startActivity(intent);
			break;
			
		// Going home starts the navigation screen and finishes this one. The details branch above
		// leaves this screen on the back stack.
		case R.id.pay_success_sy:
			startActivity(new Intent(this, UINavi.class));
			finish();
			break;
			
		case R.id.main_head_back:
			finish();
			break;

		default:
			break;
		}
	}
}
