/*
 * Wraps a ChoiceView picker that is inflated into this layout once XML inflation finishes, and
 * keeps its own copy of the ScrollerEntity items shown in it. The selected position lives in
 * mIndex, which only setList (reset to 0) and setIndex change, and getSelect reads mList at that
 * position.
 */
package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.ScrollerEntity;

import java.util.ArrayList;

public class TypeSpinner extends LinearLayout{
	
	protected int mIndex;
	private ChoiceView mPicker;
	private 	ArrayList<ScrollerEntity>mList = new ArrayList<ScrollerEntity>();
	public TypeSpinner(Context context) {
		super(context);
	}
	
	public TypeSpinner(Context context,AttributeSet set) {
		super(context,set);
	}
	
	/**
	 * Must run after onFinishInflate, since mPicker is null before it; the caller's items are
	 * copied into mList, so later edits to the caller's list are not seen.
	 */
	public void setList(ArrayList<? extends ScrollerEntity>list) {
		mIndex = 0;
		mList.clear();
		mList.addAll(list);
		mPicker.setData(mList);
		mPicker.setDefault(mIndex);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.layout_type_picker, this);
		mPicker = (ChoiceView) findViewById(R.id.object_picker);
		mPicker.setOnSelectListener(new ChoiceView.OnSelectListener() {
			@Override
			public void selecting(int id, String text, String text2) {
	
			}
			
			@Override
			public void endSelect(int id, ScrollerEntity item) {
	
			}
		});
	}

	public ChoiceView getChooser(){
		return mPicker;
	}






	/**
	 * Throws IndexOutOfBoundsException while the list is empty.
	 */
	public ScrollerEntity getSelect() {
		return mList.get(mIndex);
	}




	public int getIndex() {
		return mIndex;
	}




	public void setIndex(int index) {
		this.mIndex = index;
	}




}
