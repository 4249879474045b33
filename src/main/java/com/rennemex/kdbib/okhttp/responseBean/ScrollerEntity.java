/*
 * Item record whose @SerializedName annotations make Gson bind the JSON keys code, name, openTime
 * and limit to id, itemTitle, itemTime and itemDes. itemLabel and isGray have no annotation, so
 * they bind to keys of the same name. Renaming an annotated field leaves parsing intact, but
 * changing an annotation string changes which key fills it.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ScrollerEntity implements Serializable {

	/**
	 * 商品id
	 */
	@SerializedName("code")
	private String id;

	/**
	 * 商品标题
	 */
	@SerializedName("name")
	private String itemTitle;

	/**
	 * 商品标签
	 */
	private String itemLabel;

	/**
	 * 商品开放时间
	 */
	@SerializedName("openTime")
	private String itemTime;

	/**
	 * 商品描述
	 */
	@SerializedName("limit")
	private String itemDes;

	/**
	 * 商品是否做灰度
	 */
	private String isGray;

	public String getIsGray() {
		return isGray;
	}

	public void setIsGray(String isGray) {
		this.isGray = isGray;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public String getItemLabel() {
		return itemLabel;
	}

	public void setItemLabel(String itemLabel) {
		this.itemLabel = itemLabel;
	}

	public String getItemTime() {
		return itemTime;
	}

	public void setItemTime(String itemTime) {
		this.itemTime = itemTime;
	}

	public String getItemDes() {
		return itemDes;
	}

	public void setItemDes(String itemDes) {
		this.itemDes = itemDes;
	}
}
