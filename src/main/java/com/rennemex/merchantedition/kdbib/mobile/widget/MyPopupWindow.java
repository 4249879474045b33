/*
 * A full-width bottom popup with delete and cancel buttons. It is focusable, has a translucent
 * background and uses a bottom animation, and it dismisses itself when a touch is released above
 * its panel.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.rennemex.kdbib.R;

public class MyPopupWindow extends PopupWindow {
	private View mMenuView;
	private Button delete;
	private Button cancle;

	public MyPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.me_my_alert_dialog, null);
		// Both buttons get the caller's same listener, so the caller has to tell them apart by
		// view id.
		delete = (Button) mMenuView.findViewById(R.id.kjsk_card_delete);
		cancle = (Button) mMenuView.findViewById(R.id.kjsk_card_alert_cancle);

		// 取消按钮
		cancle.setOnClickListener(itemsOnClick);
		// 设置删除按钮监听事件
		delete.setOnClickListener(itemsOnClick);
		
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// getTop is measured in the root view's coordinates, as is event.getY; with a top
				// of 400, releasing at y 150 dismisses and releasing at 500 does not. Returning
				// true consumes every touch on the root view.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

}
