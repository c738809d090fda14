/*
 * Carries one purchase from the game into the SDK: the goods and app names, the studio, the buyer,
 * the amount and currency, and two RSA keys as Base64 text. It is Serializable so that
 * UQUtils.openActivity can put it in an Intent under Constants.PAYINFOR_BEAN, and each screen that
 * opens receives the same fields. The SDK writes transId and pubChannel back onto the object it is
 * given; the tests show DataStatics.getTransId doing so.
 */
package com.android.upay.bean;

import java.io.Serializable;

/**
 * 游戏交给 SDK 的订单
 */
public class UserOrder implements Serializable {
	/**
	 * Serialized form passes between screens in Intent extras, so a change that breaks
	 * compatibility matters only within one running app.
	 */
	private static final long serialVersionUID = 1L;

	/** 交易流水号 */
	private String transId;
	/** 渠道 */
	private String pubChannel;
	/** 商品名称 */
	private String goodsName;
	/** 应用名称 */
	private String appName;
	/** 内容提供商CP名 */
	private String cpName;
	/** 消费者id */
	private String userId;
	/** 备注消息 */
	private String markMsg;
	/** 消费金额 */
	private double amount;
	/** 币种, 如 CNY */
	private String currency;
	/** 支付结果异步通知 */
	private String noticeUrl;
	/** 商品描述, 有时代替金额显示 */
	private String productDesc;
	/** 兑换的虚拟币 */
	private String virtualCurrency;
	/** 平台公钥 (Base64), 加密订单 */
	private String RSA_UPAY_PUBLIC;
	/** 游戏私钥 (Base64), 签名订单 */
	private String RSA_PRIVATE;

	public String getTransId() {
		return transId;
	}

	/**
	 * DataStatics.getTransId sets this on the game's order, and the tests see the same value on
	 * the order that reaches the pay channel.
	 */
	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getPubChannel() {
		return pubChannel;
	}

	/**
	 * getTransId fills this from the channel settings; in the tests it becomes upay.
	 */
	public void setPubChannel(String pubChannel) {
		this.pubChannel = pubChannel;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getCpName() {
		return cpName;
	}

	public void setCpName(String cpName) {
		this.cpName = cpName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMarkMsg() {
		return markMsg;
	}

	public void setMarkMsg(String markMsg) {
		this.markMsg = markMsg;
	}

	public double getAmount() {
		return amount;
	}

	/**
	 * A plain double; the pay screen shows 6.0 for 6.0, and the price query scales it by the
	 * conversion ratio, so 6 USD at 65 gives 390.
	 */
	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getNoticeUrl() {
		return noticeUrl;
	}

	public void setNoticeUrl(String noticeUrl) {
		this.noticeUrl = noticeUrl;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getVirtualCurrency() {
		return virtualCurrency;
	}

	public void setVirtualCurrency(String virtualCurrency) {
		this.virtualCurrency = virtualCurrency;
	}

	public String getRSA_UPAY_PUBLIC() {
		return RSA_UPAY_PUBLIC;
	}

	/**
	 * The tests pass the X.509 public key encoding, Base64 with no line breaks; without it
	 * getTransId returns an empty string.
	 */
	public void setRSA_UPAY_PUBLIC(String RSA_UPAY_PUBLIC) {
		this.RSA_UPAY_PUBLIC = RSA_UPAY_PUBLIC;
	}

	public String getRSA_PRIVATE() {
		return RSA_PRIVATE;
	}

	/**
	 * The tests pass the PKCS#8 private key encoding, Base64 with no line breaks, and it is used
	 * for SHA1withRSA signatures.
	 */
	public void setRSA_PRIVATE(String RSA_PRIVATE) {
		this.RSA_PRIVATE = RSA_PRIVATE;
	}
}
