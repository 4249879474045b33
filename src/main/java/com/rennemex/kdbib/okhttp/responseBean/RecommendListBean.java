/*
 * Response whose object field is a list of ListBean entries, each holding title, smallImgUrl,
 * bankName, prizeName, IsRecommend and activityId as strings.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.ArrayList;

public class RecommendListBean extends BaseResponseBean {
	public ArrayList<ListBean> object;
	/**
	 * Initialises object to an empty list so callers can iterate it and toString prints object=[]
	 * before anything fills it.
	 */
	public RecommendListBean() {
		this.object = new ArrayList<>();

	}
	public class ListBean{
		public String title;
		public String smallImgUrl;
		public String bankName;
		public String prizeName;
		public String IsRecommend;
		public String activityId;

		@Override
		public String toString() {
			return "ListBean{" +
					"title='" + title + '\'' +
					", smallImgUrl='" + smallImgUrl + '\'' +
					", bankName='" + bankName + '\'' +
					", prizeName='" + prizeName + '\'' +
					", IsRecommend='" + IsRecommend + '\'' +
					", activityId='" + activityId + '\'' +
					'}';
		}
	}

	@Override
	public String toString() {
		return "RecommendListBean{" +
				"object=" + object +
				'}';
	}
}
