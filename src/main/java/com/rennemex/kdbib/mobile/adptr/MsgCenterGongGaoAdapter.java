/*
 * Shows announcement messages as rows with time, title, HTML content, an unread marker and an
 * optional view-details link. getView binds each MsgCenterListVO into a cached ViewHolder. The
 * link gets a click listener when the message has redirect parameters that MeTools.processNodata
 * does not reject. That listener flags the first page for reload, reports the announcement as read
 * to the server, and navigates through MeTools.stepProcess. The server reply arrives at
 * readMessageObserver, which marks the same message as read in the local database when the code is
 * "0000". The item and readItem fields carry the current message between getView, the click
 * handler and the observer.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.db.DBManager;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.util.List;

public class MsgCenterGongGaoAdapter extends BaseAdapter {
	private List<MsgCenterListVO> mGongaoData;
	private LayoutInflater inflater;
	/**
	 * Static, so every instance shares the context of the most recently constructed adapter.
	 */
	private static Context mContext;
	/**
	 * Set on each bind and each click to the message being handled. The rest of getView reads from
	 * it.
	 */
	private MsgCenterListVO item;
	/**
	 * The message whose read report is in flight. The observer uses it to update the local
	 * database.
	 */
	private MsgCenterListVO readItem;
	public MsgCenterGongGaoAdapter(Context context, List<MsgCenterListVO> mData) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.mGongaoData = mData;
	}

	@Override
	public int getCount() {
		if (mGongaoData == null)
			return 0;
		return mGongaoData.size();
	}

	@Override
	public Object getItem(int position) {
	// Returns null for every position, so callers get no message object through getItem.
	return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;// 自定义一个viewholder
		if (convertView == null) {
			// Inflating with the parent and attachToRoot false applies the parent's layout params
			// without adding the row to it.
			convertView = inflater.inflate(R.layout.msg_center_gong_gao_item, parent, false);
			holder = new ViewHolder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);// 时间
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_look_detail = (TextView) convertView.findViewById(R.id.tv_look_detail);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.youxuan_notice_read = (ImageView) convertView.findViewById(R.id.iv_youxuan_notice_read);//是否查看
			holder.rl_look_detail = (RelativeLayout) convertView.findViewById(R.id.rl_look_detail);//查看详情
			holder.div = convertView.findViewById(R.id.div);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		/**
		 * 判断是否跳转，如果跳转，显示“查看详情”，否则不显示查看详情
		 */
		item = mGongaoData.get(position);
		String redirectParams = item.redirectParams;
		// The literal text "null" is checked as well as empty, so a "null" string from the server
		// hides the link just like a missing value.
		if (!TextUtils.equals(redirectParams,"null") && !TextUtils.isEmpty(redirectParams)) {
			//先处理查看详情
			if(MeTools.processNodata(redirectParams)){//无详情
				holder.rl_look_detail.setVisibility(View.GONE);
				holder.div.setVisibility(View.GONE);
			}else {//存在详情
				holder.div.setVisibility(View.VISIBLE);
				holder.rl_look_detail.setVisibility(View.VISIBLE);
				holder.rl_look_detail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AppContext.isReLoadFirstPage = true;
						// The listener looks the message up again by the captured position rather
						// than trusting the field, because item changes as other rows are bound.
						item = mGongaoData.get(position);
						String redirectParams = item.redirectParams;
						String msgGroup =  item.msgGroup;
						//只是标记已读，不刷新接口，告知后台已读别的不再处理
						readItem = item;
						// The server is told the announceId. The local database update later uses
						// the message's id instead.
						readMessage(""+item.announceId);
						//跳转到消息详情界面
						MeTools.stepProcess(redirectParams,msgGroup, mContext);
					}
				});
			}
			// Only this branch tags the link, and it tags it with the message id.
			holder.rl_look_detail.setTag(item.id);
			
		} else {
			holder.rl_look_detail.setVisibility(View.GONE);
			holder.div.setVisibility(View.GONE);
		}
		// Reformats "yyyy-MM-dd HH:mm" into "MM月dd日 HH:mm" by splitting on "-", space and ":". A
		// null or shorter string throws, which is logged and leaves tv_time unchanged.
		try {
			/**
			 *	sendTime 格式: yyyy-MM-dd HH:mm
			 */
			
			String sendTime = item.sendTime;
			AppConfig2.logInfo("gonggao format time" + sendTime);
			String mouth = sendTime.split("-")[1];
			AppConfig2.logInfo("gonggao mouth" + mouth +"月");
			String day = sendTime.split("-")[2].split(" ")[0];
			AppConfig2.logInfo("gonggao day" + day +"日");
			String hourAllTime = sendTime.split(" ")[1];
			String hour = hourAllTime.split(":")[0] +":" +hourAllTime.split(":")[1];
			String dayAndHour = mouth + "月" + day + "日" + " " + hour;
			holder.tv_time.setText(dayAndHour);
		} catch (Exception e) {
			AppConfig2.logError("process time format time exception" + e);
		}
		holder.tv_title.setText(item.title);
		// Null content leaves tv_content untouched. Otherwise the content is parsed as HTML, so
		// tags render instead of showing as text.
		if(item.contentTxt != null){
			holder.tv_content.setText(Html.fromHtml(item.contentTxt));
		}
		
		/**
		 * 加未读标记
		 */
		AppConfig2.logInfo("item＝＝＝＝" + item);
		AppConfig2.logInfo("用户是否读取＝＝＝＝" + item.userRead);
		// userRead 0 means unread, which shows the marker and dark text. Any other value hides the
		// marker and greys all three texts.
		if(item.userRead == 0){
			holder.youxuan_notice_read.setVisibility(View.VISIBLE);
			holder.tv_content.setTextColor(mContext.getResources().getColor(R.color.msg_center_dialog_text));
			holder.tv_title.setTextColor(mContext.getResources().getColor(R.color.msg_center_text_black));
			holder.tv_look_detail.setTextColor(mContext.getResources().getColor(R.color.msg_center_text_black));
		}else {
			holder.youxuan_notice_read.setVisibility(View.GONE);
			holder.tv_content.setTextColor(mContext.getResources().getColor(R.color.minor_text));
			holder.tv_title.setTextColor(mContext.getResources().getColor(R.color.minor_text));
			holder.tv_look_detail.setTextColor(mContext.getResources().getColor(R.color.minor_text));
		}
		return convertView;

	}
	/**
	 * 只做标记已读，不刷新接口
	 */
	private void readMessage(String ids) {
		try {
			// Any exception while sending is caught and logged, so a failed request changes
			// nothing on screen.
			MessageModel.getInstance().readMCCenter(ids,readMessageObserver);
		} catch (Exception e) {
			AppConfig2.logError("msg center read xiaoxi exception" + e);
		}

	}
	private SimpleObserver<MsgCenterGroupUnreadBean> readMessageObserver = new SimpleObserver<MsgCenterGroupUnreadBean>() {
		@Override
		public void onParse(MsgCenterGroupUnreadBean body) {
			// A null body or an empty code is ignored.
			if(body!= null && !TextUtils.isEmpty(body.code )){
				if(TextUtils.equals(body.code,"0000")){//读取成功
					AppConfig2.logInfo("读取消息成功");
					// 本地数据库同步标记为已读
					if(readItem != null && TextUtils.equals("0" ,""+readItem.userRead)){
						DBManager dbManager = new DBManager(mContext);
						try {
							// Writes 1 as the read flag for readItem.id. A database failure is
							// only logged.
							dbManager.updateUserRead2GongGao(1,readItem.id);
						} catch (Exception e) {
							AppConfig2.logError("user read gonggao exception"+e);
						}
					}
					
				}else{
					AppConfig2.logInfo("读取消息成功"+body.msg);
				}
			}
		}
		@Override
		public void onError(Throwable e) {
			AppConfig2.logError("读取消息成功:",e);
		}
	};

	static class ViewHolder {
		public TextView tv_content;
		public TextView tv_time;
		public TextView tv_title;
		public TextView tv_look_detail;
		public ImageView youxuan_notice_read;
		public RelativeLayout rl_look_detail;
		public View div;
	}
}
