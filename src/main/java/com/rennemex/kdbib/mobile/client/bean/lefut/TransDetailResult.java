package com.rennemex.kdbib.mobile.client.bean.lefut;

/**
 * Detail of one transaction; pan is the full card number, so keep it out of logs.
 */
public class TransDetailResult{
	/**
	 * 商户号
	 */
	public String customerNo;
	
	/**
	 * 订单编号
	 */
	public String externalId;
	
	/**
	 * POS流水索引
	 */
	public String posCati;
	/**
	 * 交易类型 0.支付, 1.撤销, 2.退货
	 */
	public String transType;
	/**
	 * 信用卡号
	 */
	public String pan;
	/**
	 * 卡类型: 0储蓄卡 1信用卡 2未定义 3公共事业缴费卡
	 */
	public String cardType;
	/**
	 * 发卡行识别码
	 */
	public String issuer;
	/**
	 * 交易金额，单位元
	 */
	public String amount;
	/**
	 * 手续费
	 */
	public String fee;
	/**
	 * POS授权码
	 */
	public String authorizationCode;
	/**
	 * 0未上传,1已上传
	 */
	public String uploadSignPicType;
	/**
	 * 状态: PAYED 处理中  ISSUED 成功
	 */
	public String status;
	/**
	 * POS提交流水
	 */
	public String posRequestId;
	/**
	 * POS批次号
	 */
	public String posBatch;
	/**
	 * 交易应答码
	 */
	public String responseCode;
	/**
	 * 交易应答说明
	 */
	public String responseMessage;
	/**
	 * 信用卡交易状态   0 无信用卡操作      1逾期 6 正常   7交易成功 8 交易失败   9 正在进行
	 */
	public String creditStatus;
	/**
	 * 创建时间
	 */
	public String createTime;
	
	/**
	 * 商户订单号
	 */
	public String customerOrderCode;
	
	/**
	 * 是否有签名图片
	 */
	public String haveSignPic;
	
}
