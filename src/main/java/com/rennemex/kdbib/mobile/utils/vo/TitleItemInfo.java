/*
 * Holds one title item's creation order, business type and left and right image ids. The int
 * constants INITIAL to CHANGE_DEVICE are the business type values.
 */
package com.rennemex.kdbib.mobile.utils.vo;

/**
 * @功能描述: 标题项的相关信息可通过修改类变量和构造参数值调整其内容
 */
public class TitleItemInfo {
	public final static int INITIAL = 1;
	public final static int BIND_DEVICE = 2;
	public final static int RAISE_LIMIT = 3;
	public final static int FUNC_TEST = 4;
	public final static int CHANGE_DEVICE = 5;
	/** 标题项生成顺序 */
	public int sequence;
	/** 业务类型：INITIAL初始化；BIND_DEVICE绑定设备等 */
	public int businessType;
	/** 左边显示图片 */
	public int drawableLeftId;
	/** 右边显示图片 */
	public int drawableRightId;

	/**
	 * businessType is not checked against the constants. Both image ids start at 0, an id no
	 * Android resource uses, and are set after construction.
	 */
	public TitleItemInfo(int seq, int businessType) {
		this.sequence = seq;
		this.businessType = businessType;
		this.drawableLeftId = 0;
		this.drawableRightId = 0;
	}
}
