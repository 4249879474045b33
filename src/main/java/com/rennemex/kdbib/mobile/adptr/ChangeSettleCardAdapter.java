/*
 * Shows a RecyclerView list of settlement-card change records. Each row gives the change time, a
 * status, and the old and new account name, card number and bank name. Callers feed records
 * through setList, which appends to the one internal list. getItemCount reads that list's size,
 * and onBindViewHolder reads each record by position, masking both account names so only their
 * last character shows. Vh looks up the eight TextViews once per inflated row, so binding only
 * sets text.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.ChangeSettleCardRecordBean;

import java.util.ArrayList;
import java.util.List;

public class ChangeSettleCardAdapter extends RecyclerView.Adapter<ChangeSettleCardAdapter.Vh> {
	/**
	 * Created empty and never replaced, so getList hands out the same live list the adapter draws
	 * from. Neither setList nor anything else here calls a notify method, so callers must notify
	 * the adapter after changing the list.
	 */
	private List<ChangeSettleCardRecordBean> mlist = new ArrayList<>();

	public ChangeSettleCardAdapter(Context context) {
	}

	/**
	 * Appends rather than replaces: two calls with three records each leave six rows. A null
	 * argument makes ArrayList.addAll throw a NullPointerException.
	 */
	public void setList(List<ChangeSettleCardRecordBean> list) {
		mlist.addAll(list);
	}

	public List<ChangeSettleCardRecordBean> getList() {
		return mlist;
	}

	@NonNull
	@Override
	public ChangeSettleCardAdapter.Vh onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.change_settle_card_list_item, parent, false);
		return new ChangeSettleCardAdapter.Vh(v);
	}

	@Override
	public void onBindViewHolder(@NonNull Vh holder, int position) {
		holder.changeTime.setText(mlist.get(position).getCreateDate());
		// Only the exact, case-sensitive string TRUE shows 变更成功 (change succeeded). Any other
		// value, including null or lower-case true, shows 审核中 (under review).
		if ("TRUE".equals(mlist.get(position).getStatus())) {
			holder.changeStatus.setText("变更成功");
		} else {
			holder.changeStatus.setText("审核中");
		}
		// 户名只显示最后一个字，其余用星号代替
		if (!TextUtils.isEmpty(mlist.get(position).getBankAccountNameOld())) {
			StringBuffer stringBuffer = new StringBuffer();
			// Writes one asterisk per character except the last, then appends that last character:
			// "abc" gives "**" then "c", i.e. "**c". A one-character name shows unmasked because
			// the loop runs zero times.
			for (int i = 0; i < mlist.get(position).getBankAccountNameOld().length() - 1; i++) {
				stringBuffer.append("*");
			}
			final StringBuffer append = stringBuffer.append(mlist.get(position).getBankAccountNameOld().substring(mlist.get(position).getBankAccountNameOld().length() - 1, mlist.get(position).getBankAccountNameOld().length()));
			holder.beforeName.setText(append.toString());
		}
		// Card numbers and bank names, old and new, are shown exactly as the record holds them,
		// with no masking.
		holder.beforeCardNo.setText(mlist.get(position).getBankAccountNoOld());
		holder.beforeSubBankName.setText(mlist.get(position).getBankNameOld());

		// Same masking as the old name, applied to the new account name. A null or empty name
		// skips the whole block and sets no text.
		if (!TextUtils.isEmpty(mlist.get(position).getBankAccountNameNew())) {
			StringBuffer stringBuffer2 = new StringBuffer();
			for (int j = 0; j < mlist.get(position).getBankAccountNameNew().length() - 1; j++) {
				stringBuffer2.append("*");
			}
			final StringBuffer append2 = stringBuffer2.append(mlist.get(position).getBankAccountNameNew().substring(mlist.get(position).getBankAccountNameNew().length() - 1, mlist.get(position).getBankAccountNameNew().length()));
			holder.afterName.setText(append2.toString());
		}
		holder.afterCardNo.setText(mlist.get(position).getBankAccountNoNew());
		holder.afterSubBankName.setText(mlist.get(position).getBankNameNew());
	}

	@Override
	public int getItemCount() {
		return mlist.size();
	}

	static class Vh extends RecyclerView.ViewHolder {


		TextView changeTime;
		TextView changeStatus;
		TextView beforeName;
		TextView beforeCardNo;
		TextView beforeSubBankName;
		TextView afterName;
		TextView afterCardNo;
		TextView afterSubBankName;

		public Vh(View view) {
			super(view);
			changeTime = view.findViewById(R.id.change_settle_card_item_changetime);
			changeStatus = view.findViewById(R.id.change_settle_card_item_changeStatus);
			beforeName = view.findViewById(R.id.change_settle_card_item_beforeName);
			beforeCardNo = view.findViewById(R.id.change_settle_card_item_beforeCardNo);
			beforeSubBankName = view.findViewById(R.id.change_settle_card_item_beforeSubBankName);
			afterName = view.findViewById(R.id.change_settle_card_item_afterName);
			afterCardNo = view.findViewById(R.id.change_settle_card_item_afterCardNo);
			afterSubBankName = view.findViewById(R.id.change_settle_card_item_afterSubBankName);
		}
	}

}
