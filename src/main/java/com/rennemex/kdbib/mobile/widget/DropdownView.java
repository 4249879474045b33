/*
 * Shows an arrow icon at the right edge of a relative layout, centred vertically, and flips a
 * boolean open/closed state, rotating the arrow to match. A touch-down or slideToggle inverts the
 * state, plays one of two 200 ms rotations, then tells the optional listener the new value. The
 * state starts true, and reset restores it without notifying.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennemex.kdbib.R;

public class DropdownView extends RelativeLayout {

	private ImageView mIvChecked;
	private int iSubHeight,iSubWidth;
	private boolean checked = true;
	private RotateAnimation ra1 = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	private RotateAnimation ra2 = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	public interface OnCheckedChangedListener{
		void onChanged(boolean checked);
	}
	
	private OnCheckedChangedListener mOnCheckedChangedListener;
	
	public DropdownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Fill-after holds the arrow at its end angle once the animation stops, so the rotation
		// persists between toggles.
		ra1.setFillAfter(true);
		ra1.setDuration(200);
		ra1.setRepeatCount(0);
		ra2.setFillAfter(true);
		ra2.setDuration(200);
		ra2.setRepeatCount(0);
		init(context,attrs);
	}
	
	public DropdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ra1.setFillAfter(true);
		ra1.setDuration(200);
		ra1.setRepeatCount(0);
		ra2.setFillAfter(true);
		ra2.setDuration(200);
		ra2.setRepeatCount(0);
		init(context, attrs);
	}
		
	public DropdownView(Context context){
		super(context);
		ra1.setFillAfter(true);
		ra1.setDuration(200);
		ra1.setRepeatCount(0);
		ra2.setFillAfter(true);
		ra2.setDuration(200);
		ra2.setRepeatCount(0);
		init(context, null);
	}
	
	private void init(Context context, AttributeSet attrs) {
		mIvChecked = new ImageView(context);
		mIvChecked.setImageResource(R.drawable.ico_putaway);
		addView(mIvChecked);
		if(attrs != null){
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DropdownView);
			
			// Styled attribute 0 sets the height and attribute 1 the width, each 32 pixels when
			// unset; with no attributes both stay 0.
			iSubHeight = (int) ta.getDimension(0, 32);
			iSubWidth  = (int) ta.getDimension(1, 32);
		}
		// The cast works because addView gave the child default RelativeLayout.LayoutParams, so
		// this must follow addView.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIvChecked.getLayoutParams();
		lp.height = iSubHeight;
		lp.width = iSubWidth;
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		mIvChecked.setLayoutParams(lp);
	}
	
	public void slideToggle(){
		checked = !checked;
		RotateAnimation ra = checked ? ra1 : ra2;
		mIvChecked.startAnimation(ra);
		
		if(mOnCheckedChangedListener != null){
			mOnCheckedChangedListener.onChanged(checked);
		}
	}
	
	/**
	 * 按下时切换状态并旋转箭头
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	// Starting from true, the first press yields false and runs ra2, turning the arrow
        	// from 0° to 180°.
        	checked = !checked;
    		RotateAnimation ra = checked ? ra1 : ra2;
    		mIvChecked.startAnimation(ra);
    		if(mOnCheckedChangedListener != null){
    			mOnCheckedChangedListener.onChanged(checked);
    		}
            break;
		}
		// Returning true consumes the touch, so the rest of the gesture still arrives here; only
		// ACTION_DOWN toggles.
		return true;
	}
	
	/**
	 * 恢复初始状态
	 */
	public void reset(){
		checked = true;
		mIvChecked.startAnimation(ra1);
	}
	

	public void setOnCheckedChangedListener(
			OnCheckedChangedListener onCheckedChangedListener) {
		this.mOnCheckedChangedListener = onCheckedChangedListener;
	}
}
