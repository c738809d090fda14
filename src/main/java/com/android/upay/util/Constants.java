/*
 * Collects the names shared by request building, response parsing and the screens, the codes given
 * to the game, and the platform addresses.
 */
package com.android.upay.util;

/**
 * 常量: 请求与应答的字段名, 交给游戏的错误码, 平台地址
 */
public class Constants {
	/** 订单在 Intent 中的 key */
	public static final String PAYINFOR_BEAN = "payinfor_bean";

	// ConnectionNet 返回的 JSON: HTTP 状态码与应答内容
	public static final String STATUSCODE = "statusCode";
	public static final String STATUSINFOR = "statusInfor";

	// 请求与应答的字段
	public static final String HTTP_VERSION = "version";
	public static final String HTTP_CODE = "code";
	public static final String HTTP_MSG = "msg";
	public static final String HTTP_RESPCODE = "respCode";
	public static final String HTTP_RESULTCODE = "resultCode";
	public static final String HTTP_DATA = "data";
	public static final String HTTP_CURRENCY = "currency";
	public static final String HTTP_BASE_AMOUNT = "baseAmount";
	public static final String HTTP_VCAMOUNT = "vcAmount";
	public static final String HTTP_TOTAL = "total";

	/** 支付界面返回而未支付时交给游戏的错误码与说明 */
	public static final int PAYMENT_FLAG_UPAY_CODE = 1001;
	public static final String PAYMENT_FLAG_UPAY = "支付未完成";

	/** 平台地址: 系统属性 upay.server, 默认为本机上的平台 (见 README) */
	private static final String URL_SERVER = System.getProperty("upay.server", "http://127.0.0.1:8686/");
	/**
	 * These fields are not final, so the URL bases can be pointed elsewhere at run time, as the
	 * tests do. URL_INIT_APP_INFOR is built once, when the class loads, so changing the base later
	 * leaves it unchanged unless it is set too.
	 */
	public static String URL_BASE_UPAY = URL_SERVER + "upay/";
	public static String URL_BASE_UPAY_STATISTICS = URL_SERVER;
	public static String URL_INIT_APP_INFOR = URL_BASE_UPAY + "common/initAppInfor.json";
	/**
	 * These are relative paths, joined to URL_BASE_UPAY; the tests serve them under /upay/pay/.
	 */
	public static final String URL_QUERY_RATIO = "pay/queryRatio.json";
	public static final String getAmountAndCodeUrl = "pay/getAmountAndCode.json";
}
