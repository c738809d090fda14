/*
 * Collects device and app details and reports them, with order data, to statistics and payment
 * endpoints built from the base URLs in Constants. One lazily created instance first copies
 * channel, CP and app IDs from a bundled properties asset into the "PubChannel" shared
 * preferences, and later reports read them back from there. User-action reports run on background
 * threads and post a JSON array text with an MD5 hash over that array, the time and a fixed key.
 * When such a post fails, the event is cached in SQLite, and reportUserInfo later resends the
 * cached rows and deletes them on success. Orders get a transaction ID from the server and are
 * then RSA-encrypted and signed before upload. The static isReport flag turns every reporting path
 * into a log line.
 */
package com.android.upay.statistics;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;

import com.android.upay.bean.UserOrder;
import com.android.upay.net.ConnectionNet;
import com.android.upay.util.Constants;
import com.android.upay.util.Logger;
import com.android.upay.util.UQUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStatics {

	/**
	 * Shared instance, set only by getInstance.
	 */
	public static DataStatics statics;

	private String URL_REPORT = "upay/pay/test/reportData";

	private String URL_GET_TRANSID = "upay/common/genTransId.json";

	/**
	 * 上报地址
	 */
	public String URL_STATISTICS = "datacollection/sdk";

	// 获取上报的字段名称
	/**
	 * 交易流水号
	 */
	public String PAY_TRANS_ID = "transId";
	/**
	 * 应用id
	 */
	public String PAY_APP_ID = "appId";
	/**
	 * 商品名称
	 */
	public String PAY_GOODS_NA = "goodsName";
	/**
	 * 内容提供商CP的ID
	 */
	public String PAY_CP_ID = "cpId";
	/**
	 * 应用名称
	 */
	public String PAY_APP_NAME = "appName";
	/**
	 * 内容提供商CP名
	 */
	public String PAY_CP_NAME = "cpName";
	/**
	 * 消费者id
	 */
	public String PAY_USER_ID = "userId";
	/**
	 * 备注消息
	 */
	public String PAY_MARK_MSG = "markMsg";
	/**
	 * 消费金额
	 */
	public String PAY_AMOUNT = "amount";
	/**
	 * 支付结果异步通知
	 */
	public String PAY_NOTICE_URL = "noticeUrl";
	/**
	 * 渠道
	 */
	public String PAY_PUB_CHANNEL = "pubChannel";

	public static long actionTime = 0;

	public static long eventTime = 0;

	public static boolean closeEvent = false;

	public String baseUrl;

	private DataStatics(Context context) {
		// Endpoint URLs and the channel preferences are ready as soon as the instance exists.
		initReport(context);
	}

	public void initReport(Context context) {
		// Replaces the relative defaults above with absolute URLs built from the base values in
		// Constants.
		URL_REPORT = Constants.URL_BASE_UPAY + "pay/reportData";

		URL_GET_TRANSID = Constants.URL_BASE_UPAY + "common/genTransId.json";

		// Appends to the field's current value rather than resetting it, so this relies on
		// initReport running once per instance, as the constructor does.
		URL_STATISTICS = Constants.URL_BASE_UPAY_STATISTICS + URL_STATISTICS;
		Properties props = new Properties();
		try {
			// Any failure here, such as a missing asset or an unreadable file, is caught and
			// printed, and the preferences are left as they were.
			InputStream in = context.getAssets().open("UPayinland.properties");
			props.load(in);
			in.close();
			String pubChannel = props.getProperty("pubChannel");
			String pubChannelId = props.getProperty("pubChannelId");
			String cpId = props.getProperty("cpId");
			String appId = props.getProperty("appId");
			SharedPreferences sharedPreferences = context.getSharedPreferences("PubChannel",Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString("pubChannel", pubChannel);
			edit.putString("pubChannelId", pubChannelId);
			edit.putString("cpId", cpId);
			edit.putString("appId", appId);
			// commit writes synchronously, so later reads of "PubChannel" on other threads already
			// see these values.
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not synchronized, and the context is used only on first creation; later calls return the
	 * same instance whatever context they pass.
	 */
	public static DataStatics getInstance(Context context) {
		if (statics == null) {
			statics = new DataStatics(context);
		}
		return statics;
	}

	/**
	 * Global switch checked by every public reporting path before any network or database work.
	 */
	public static boolean isReport = true;

	public String getUserid(Context context) {
		return UQUtils.getDeviceID(context);
	}

	public void reportActivation(Activity context) {
		if (!isReport) {
			Logger.d("上报功能已关闭");
		} else {
			// Activation is sent as eventId "4" with num "1" and an empty token and user ID.
			recordUserAction("", "", "4", context, "1");
		}
	}

	/**
	 * 同步上报
	 * 
	 * @param context
	 * @param dataJsonArray
	 * @param time
	 * @param hash
	 * @return
	 */
	private boolean isReportSuccess(Context context, String dataJsonArray, String time, String hash) {
		// Success needs all three: a non-null response, STATUSCODE 200, and a STATUSINFOR string
		// that parses as JSON whose HTTP_RESULTCODE is "2000". A parse error or a missing key is
		// caught and leaves the result false.
		boolean isReportSuccess = false;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("dataJsonArray", dataJsonArray);
		parameters.put("time", time);
		parameters.put("hash", hash);
		JSONObject resultJson = ConnectionNet.connectServiceByHttp(URL_STATISTICS, parameters, context);
		if (null != resultJson) {
			if (resultJson.optInt(Constants.STATUSCODE) == 200) {
				String codeInfor = resultJson.optString(Constants.STATUSINFOR);
				try {
					JSONObject respJson = new JSONObject(codeInfor);
					if (respJson.getString(Constants.HTTP_RESULTCODE).equals("2000")) {
						isReportSuccess = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return isReportSuccess;
	}

	/**
	 * 获取接入平台生成的订单号
	 * 
	 * @return 订单号
	 */
	public String getOutTradeNumber() {
		// Passes a null context to UQUtils.getNewHttpClient.
		return getOutTradeNumber(null);
	}

	public String getOutTradeNumber(Context context) {
		// 先向平台请求获取订单号
		try {
			HttpClient client = UQUtils.getNewHttpClient(context);
			// The POST carries no body; the server replies with JSON holding "transId".
			HttpPost post = new HttpPost(URL_GET_TRANSID);
			HttpResponse response = client.execute(post);
			int code = response.getStatusLine().getStatusCode();
			Logger.d("获取交易号响应码==========" + code + " url: " + URL_GET_TRANSID);
			// The body is read fully before the connection manager is shut down, because the
			// content stream belongs to the open connection.
			InputStream in = response.getEntity().getContent();
			String result = convertStreamToString(in);
			client.getConnectionManager().shutdown();
			// Any status other than 200 gives null, even when a body arrived.
			if (code != 200) {
				return null;
			}
			if (result != null) {
				JSONObject json = new JSONObject(result);
				// A "transId" that is not a string throws ClassCastException, which the catch
				// below turns into null.
				return (String) json.get("transId");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the ID only if both the fetch and the order upload succeed; otherwise it returns "".
	 * The order object is changed (transId and pubChannel) even when the upload then fails.
	 */
	public String getTransId(UserOrder product, Context context) {
		try {
			String transId = getOutTradeNumber(context);
			if (!TextUtils.isEmpty(transId)) {
				product.setTransId(transId);
				SharedPreferences preferences = context.getSharedPreferences("PubChannel", Context.MODE_PRIVATE);
				// Falls back to the literal string "null" when initReport never stored a channel.
				String pubChannel = preferences.getString("pubChannel", "null");
				product.setPubChannel(pubChannel);
				// upLoadOrder overwrites the pubChannel set just above with its own value.
				boolean isSuccess = upLoadOrder(product, transId, context);
				if (isSuccess) {
					Logger.d("UPay_inlandInterface.transId====上报成功");
					return transId;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.d("UPay_inlandInterface.transId====获取交易号异常");
		return "";
	}

	/**
	 * @param token
	 *            上报的token
	 * @param userId
	 *            用户id
	 */
	public void recordRegister(String token, String userId, final String eventId, Activity context) {

		if (!isReport) {
			Logger.d("上报功能已关闭");
		} else {
			// The userId argument is passed on, but recordUserAction fills the report's userId
			// from getUserid instead.
			recordUserAction(token, userId, eventId, context, "1");
		}
	}

	/** 缓存上报失败的用户行为信息 */
	private static class EventSQLiteOpenHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "statistics.db";

		private static final String TBL_NAME = "statisticsCache";

		/**
		 * One row per event that failed to post. The autoincrement _id gives the order that delAll
		 * relies on when it removes rows that have already been sent.
		 */
		private static final String CREATE_TBL = " create table " + TBL_NAME
				+ " (_id integer primary key autoincrement," + "dataJsonArray varchar(2000)"
				+ " ,hash  varchar(2000)" + ",time varchar(200) )";
		private SQLiteDatabase db;

		public EventSQLiteOpenHelper(Context context) {

			super(context, DB_NAME, null, 1);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Kept so that close can close it; it is only set when the database file is first
			// created.
			this.db = db;
			db.execSQL(CREATE_TBL);
		}

		public void insert(String dataJsonArray, String hash, String time) {
			SQLiteDatabase d = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("dataJsonArray", dataJsonArray);
			values.put("hash", hash);
			values.put("time", time);
			// "NULL" is passed as the nullColumnHack column name; it only matters if values is
			// empty, which it never is here.
			d.insert(TBL_NAME, "NULL", values);
		}

		public Cursor queryAll() {
			SQLiteDatabase db = this.getReadableDatabase();
			// The caller owns the returned cursor and must close it.
			return db.rawQuery("select * from " + TBL_NAME, null);
		}

		@Override
		public void close() {
			if (db != null) {
				db.close();
			}
			super.close();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		/** 删除已上报的记录，即 _id 不大于 lastId 的 */
		public void delAll(long lastId) {
			SQLiteDatabase db = this.getReadableDatabase();
			// Deletes rows only up to lastId, so events inserted after the cache was read, which
			// get higher IDs, survive for the next send.
			db.delete(TBL_NAME, "_id <= ?", new String[] { String.valueOf(lastId) });
		}
	}

	public void reportUserInfo(Context context) {
		if (!isReport) {
			Logger.d("上报功能已关闭");
		} else {
			// The whole resend runs off the calling thread.
			Thread thread = new Thread() {
				public void run() {
					EventSQLiteOpenHelper dbOpenHelper = new EventSQLiteOpenHelper(context);
					List<String> tempUserInfos = new ArrayList<String>();
					Cursor c = dbOpenHelper.queryAll();
					String dataJsonArray = "";
					long lastId = 0;
					// Collects every cached JSON object and tracks the largest _id read, which
					// marks what this send covers.
					while (c.moveToNext()) {
						dataJsonArray = c.getString(c.getColumnIndex("dataJsonArray"));
						tempUserInfos.add(dataJsonArray);
						lastId = Math.max(lastId, c.getLong(c.getColumnIndex("_id")));
					}
					c.close();
					String time = getTime();
					// List.toString wraps the items in brackets joined by ", ", and since each
					// item is a JSON object this yields array text; e.g. rows {"a":1} and {"b":2}
					// become [{"a":1}, {"b":2}].
					String record = tempUserInfos.toString();
					// An empty cache gives "[]", so nothing is sent and nothing is deleted.
					if (!record.equals("[]")) {
						// The hash is built over exactly the record and time strings that are
						// posted, in the same field order used by the other report paths.
						String hash = MD5Util.md5Hex("dataJsonArray=" + record + "&time=" + time + "&key="
								+ "SDK");
						boolean isReportSuccess = isReportSuccess(context, record, time, hash);
						if (isReportSuccess) {
							// Rows are deleted only after a confirmed send; on failure they stay
							// cached for the next call.
							dbOpenHelper.delAll(lastId);

						}
					}
					dbOpenHelper.close();
				}
			};
			thread.start();
		}
	}

	public boolean upLoadOrder(final UserOrder product, String transId, Context context) {
		boolean isUploaded = false;
		if (!isReport) {
			Logger.d("上报功能已关闭");
		} else {
			// Sets pubChannel from element 3 of the array returned by UQUtils.getAppInfor.
			product.setPubChannel(UQUtils.getAppInfor(context)[3]);
			String normalInfoForEncrypt = toJsonString(product);
			// Field order and the empty channelTransId, cpId and appId values are part of the
			// signed bytes. Null fields appear as "null" through string concatenation, so changing
			// either changes the signature.
			String normalInfoForSign = "transId=" + transId + "&channelTransId=" + "" + "&goodsName="
					+ product.getGoodsName() + "&cpId=" + "" + "&appId=" + "" + "&appName=" + product.getAppName()
					+ "&cpName=" + product.getCpName() + "&userId=" + product.getUserId() + "&markMsg="
					+ product.getMarkMsg() + "&amount=" + product.getAmount() + "&currency=" + product.getCurrency()
					+ "&noticeUrl=" + product.getNoticeUrl();
			Logger.d("加密数据====" + normalInfoForEncrypt);
			Logger.d("签名数据====" + normalInfoForSign);
			// Both keys come from the order itself, and either result is null if key parsing or
			// the crypto fails.
			String encryptedData = encrypt(normalInfoForEncrypt.getBytes(), product.getRSA_UPAY_PUBLIC());
			String signedData = sign(normalInfoForSign, product.getRSA_PRIVATE());
			// 同步请求
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("signedData", signedData);
			parameters.put("encryptedData", encryptedData);
			// Synchronous call, so this method blocks until the server answers.
			JSONObject resultJson = ConnectionNet.connectServiceByHttp(URL_REPORT, parameters, context);

			if (resultJson.optInt(Constants.STATUSCODE) != 200) {
				isUploaded = false;
			} else {
				String codeInfor = resultJson.optString(Constants.STATUSINFOR);
				try {
					JSONObject respJson = new JSONObject(codeInfor);
					String respCode = respJson.getString(Constants.HTTP_RESPCODE);
					// Order upload success uses a different key (HTTP_RESPCODE) and a different
					// code ("201") from the statistics endpoint.
					if (respCode.equals("201")) {
						isUploaded = true;
					} else {
						isUploaded = false;
					}
				} catch (JSONException e) {
					isUploaded = false;
					e.printStackTrace();
				}

			}

		}
		return isUploaded;
	}

	public String toJsonString(UserOrder product) {
		// putOpt skips null values, so null order fields are left out of the JSON rather than
		// written as null.
		JSONObject json = new JSONObject();
		try {
			json.putOpt("transId", product.getTransId());
			json.putOpt("channelTransId", "");
			json.putOpt("cpId", "");
			json.putOpt("appId", "");
			json.putOpt("appName", product.getAppName());
			json.putOpt("cpName", product.getCpName());
			json.putOpt("userId", product.getUserId());
			json.putOpt("markMsg", product.getMarkMsg());
			json.put("amount", product.getAmount());
			json.putOpt("currency", product.getCurrency());
			json.putOpt("noticeUrl", product.getNoticeUrl());
			json.putOpt("goodsName", product.getGoodsName());
			// 渠道
			json.putOpt("pubChannel", product.getPubChannel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 私钥签名
	 * 
	 * @param privateKey
	 * @return null is failed
	 */
	public String sign(String content, String privateKey) {
		try {
			// The key is Base64-encoded PKCS#8, and the key is built with the "BC" provider.
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP));
			KeyFactory keyf = KeyFactory.getInstance("RSA", "BC");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);

			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(priKey);
			signature.update(content.getBytes("utf-8"));
			byte[] signed = signature.sign();
			// Makes the Base64 URL-safe by mapping '+' to '-' and '/' to '_'; '=' padding is kept.
			return Base64.encodeToString(signed, Base64.NO_WRAP).replace('+', '-').replace('/', '_');
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String encrypt(byte[] datas, String pubKey) {
		String outStr = "";
		try {
			byte[] keyBytes = Base64.decode(pubKey, Base64.NO_WRAP);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			Key publicKey = keyFactory.generatePublic(x509KeySpec);
			// 对数据加密
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// 每段明文不超过117字节
			int inputLen = datas.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int offSet = 0;
			int blockSize = 117;
			byte[] cache;
			int i = 0;
			// 对数据分段加密
			while (inputLen - offSet > 0) {
				if (inputLen - offSet > blockSize) {
					cache = cipher.doFinal(datas, offSet, blockSize);
				} else {
					cache = cipher.doFinal(datas, offSet, inputLen - offSet);
				}
				out.write(cache, 0, cache.length);
				i++;
				// The offset is recomputed from the block count, so after slice i it points at i ×
				// 117.
				offSet = i * blockSize;
			}

			byte[] encryptedData = out.toByteArray();
			out.close();
			outStr = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
			// 加密后
			return outStr.replace('+', '-').replace('/', '_');
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String convertStreamToString(InputStream is) {
		try {
			// readLine drops line breaks, so a multi-line body comes back joined without
			// separators. An IOException mid-read returns whatever was read so far.
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is, "utf-8"));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			try {
				while ((line = bufferReader.readLine()) != null) {
					stringBuilder.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		try {
			// Without the phone-state permission this throws SecurityException; the method then
			// returns the string "null", as it does when there is no value.
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (imei == null) {
			return "null";
		}
		return imei;
	}

	public String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = null;
		try {
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (imsi == null) {
			return "null";
		}
		return imsi;
	}

	public String getDeviceId(Context context) {
		return UQUtils.getDeviceID(context);
	}

	public String getMac(Context context) {
		String macAddress = "null";
		String str = "";
		try {
			// Reads the wlan0 address through a shell cat. The first output line is trimmed and
			// returned, and "null" is returned when there is no output or an IOException.
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macAddress = str.trim();// 去空格
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return macAddress;
	}

	public String getResolution(Activity view) {
		Display display = view.getWindowManager().getDefaultDisplay();
		int h, w;
		w = display.getWidth();
		h = display.getHeight();
		// Formatted as width, " x ", height, e.g. "1080 x 1920".
		return "" + w + " x " + h;
	}

	public String getOs(Context context) {
		return "android";
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getModel(Context context) {
		return Build.MODEL;
	}

	public String getAndroid_id(Context context) {
		// A null context gives "" instead of a lookup.
		if (context == null) {
			return "";
		}
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public String getIp(Context context) {
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order, or null
			// when there is none or on a socket error. Concatenated into the report JSON, that
			// null becomes the text "null".
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	/**
	 * Like getIp but accepts any address family, so an IPv6 address can be returned, and it gives
	 * the string "null" instead of null.
	 */
	private String getIpByGprs() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return "null";
	}

	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
	}

	public String getTime() {
		Date currentTime = new Date();
		// Local time zone, to the second; a new formatter is made per call because
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(currentTime);
	}

	/**
	 * Reports a payment as eventId "3" with the amount as num. It posts directly with its own
	 * client and does no caching, so a failed post is lost.
	 */
	public void reportPayInfo(final UserOrder product, final Activity currentActivity) {
		final Context context = currentActivity.getApplicationContext();
		Thread t = new Thread() {
			public void run() {
				try {
					String userId = product.getUserId();
					String transId = product.getTransId();
					String goodsName = product.getGoodsName();
					String amount = product.getAmount() + "";
					SharedPreferences preferences = context.getSharedPreferences("PubChannel", Context.MODE_PRIVATE);
					String channelId = preferences.getString("pubChannelId", "null");
					String dataTime = getTime();
					String Resolution = getResolution(currentActivity);
					String Imei = getImei(context);
					String Imsi = getImsi(context);
					String deviceId = getDeviceId(context);
					String Mac = getMac(context);

					String Os = getOs(context);

					String osVersion = getOsVersion();
					String Model = getModel(context);
					String Ip = getIp(context);

					// Built by hand. Only userId and goodsName go through JSONObject.quote, which
					// escapes quotes and turns null into "null"; the other values are inserted raw
					// between quotes.
					String dataJsonArray = "[{" +
							"\"imei\":" + "\"" + Imei + "\"," +
							"\"imsi\":" + "\"" + Imsi + "\"," +
							"\"deviceId\":" + "\"" + deviceId + "\"," +
							"\"resolution\":" + "\"" + Resolution + "\"," +
							"\"os\":" + "\"" + Os + "\"," +
							"\"osVersion\":" + "\"" + osVersion + "\"," +
							"\"model\":" + "\"" + Model + "\"," +
							"\"ip\":" + "\"" + Ip + "\"," +
							"\"mac\":" + "\"" + Mac + "\"," +
							"\"appId\":" + "\"" + context.getSharedPreferences("PubChannel", Context.MODE_PRIVATE).getString("appId", "null") + "\"," +
							"\"cpId\":" + "\"" + context.getSharedPreferences("PubChannel", Context.MODE_PRIVATE).getString("cpId", "null") + "\"," +
							"\"userId\":" + JSONObject.quote(String.valueOf(userId)) + "," +
							"\"goodsName\":" + JSONObject.quote(String.valueOf(goodsName)) + "," +
							"\"channelId\":" + "\"" + channelId + "\"," +
							"\"eventId\":" + "\"" + "3" + "\"," +
							"\"num\":" + "\"" + amount + "\"," +
							"\"transId\":" + "\"" + transId + "\"," +
							"\"dataTime\":" + "\"" + dataTime + "\"" +
							"}]";

							// A second getTime call, so the posted time can differ from dataTime
							// by a second. The hash must use this same time value.
							String hashTime = getTime();
							String hash = MD5Util.md5Hex("dataJsonArray=" + dataJsonArray + "&time=" + hashTime + "&key=" + "SDK");
							HttpClient client = new DefaultHttpClient();
							HttpPost post = new HttpPost(URL_STATISTICS);
							List<NameValuePair> parameters = new ArrayList<NameValuePair>();
							parameters.add(new BasicNameValuePair("dataJsonArray", dataJsonArray));
							parameters.add(new BasicNameValuePair("time", hashTime));
							parameters.add(new BasicNameValuePair("hash", hash));
							UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "utf-8");
							post.setEntity(entity);
							HttpResponse response = client.execute(post);
							int code = response.getStatusLine().getStatusCode();
							// A non-200 status or a result code other than "2000" is silently
							// ignored; only success is logged.
							if (code == 200) {
								InputStream in = response.getEntity().getContent();
								String result = convertStreamToString(in);
								JSONObject json = new JSONObject(result);
								String resultCode = json.getString(Constants.HTTP_RESULTCODE);
								if (resultCode.equals("2000")) {
									Logger.d("支付统计dataJsonArray========" + dataJsonArray);
								}
							}
							client.getConnectionManager().shutdown();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		t.start();
	}

	/**
	 * 上报用户行为，上报失败时存入本地缓存。eventId = 3支付 = 4激活 num:如果是支付，则为支付的价格，如果不是支付，则为1
	 *
	 * @param token
	 * @param userId
	 * @param eventId
	 * @param currentActivity
	 * @param num
	 */
	public void recordUserAction(final String token, final String userId, final String eventId,
			final Activity currentActivity, final String num) {

		if (!isReport) {
			Logger.d("上报功能已关闭");
		} else {
			final Context context = currentActivity.getApplicationContext();
			// Created on the caller's thread but used and closed on the worker thread.
			final EventSQLiteOpenHelper dbOpenHelper = new EventSQLiteOpenHelper(context);
			Thread t = new Thread() {
				public void run() {
					SharedPreferences preferences = context.getSharedPreferences("PubChannel", Context.MODE_PRIVATE);
					String channelId = preferences.getString("pubChannelId", "null");
					// The report's userId is the device ID from UQUtils, not the userId argument.
					String user = getUserid(currentActivity);
					String time = getTime();
					String Imei = getImei(context);
					String Imsi = getImsi(context);
					String deviceId = getDeviceId(context);
					String osVersion = getOsVersion();
					String Model = getModel(context);
					String Ip = getIp(context);
					String Mac = getMac(context);
					String android_id = getAndroid_id(context);
					List<String> tempUserInfos = new ArrayList<String>();
					// The os field here is the literal "Android", while getOs, used by
					// reportPayInfo, returns "android".
					String dataJsonObject = "{" +
							"\"imei\":" + "\"" + Imei + "\"," +
							"\"imsi\":" + "\"" + Imsi + "\"," +
							"\"deviceId\":" + "\"" + deviceId + "\"," +
							"\"resolution\":" + "\"" + getResolution(currentActivity) + "\"," +
							"\"os\":" + "\"" + "Android" + "\"," +
							"\"osVersion\":" + "\"" + osVersion + "\"," +
							"\"model\":" + "\"" + Model + "\"," +
							"\"token\":" + "\"" + token + "\"," +
							"\"ip\":" + "\"" + Ip + "\"," +
							"\"mac\":" + "\"" + Mac + "\"," +
							"\"appId\":" + "\"" + context.getSharedPreferences("PubChannel", Context.MODE_PRIVATE).getString("appId", "null") + "\"," +
							"\"userId\":" + "\"" + user + "\"," +
							"\"cpId\":" + "\"" + context.getSharedPreferences("PubChannel", Context.MODE_PRIVATE).getString("cpId", "null") + "\"," +
							"\"channelId\":" + "\"" + channelId + "\"," +
							"\"eventId\":" + "\"" + eventId + "\"," +
							"\"num\":" + "\"" + num + "\"," +
							"\"dataTime\":" + "\"" + time + "\"," +
							"\"androidId\":" + "\"" + android_id + "\"" +
							"}";

							// Wraps the single object in a list so toString gives array text
							// "[{...}]", the form the endpoint takes.
							tempUserInfos.add(dataJsonObject);
							String dataJsonArray = tempUserInfos.toString();
							String hash = MD5Util.md5Hex("dataJsonArray=" + dataJsonArray + "&time=" + time + "&key=" + "SDK");
							boolean isReportSuccess = isReportSuccess(context, dataJsonArray, time, hash);
							if (!isReportSuccess) {
								// Caches the bare object, not the array, so reportUserInfo can
								// join several cached events into one array. The stored hash and
								// time are not reused there; it computes new ones.
								dbOpenHelper.insert(dataJsonObject, hash, time);
							}
							dbOpenHelper.close();
				}
			};
			t.start();
		}

	}

	private static class HexUtil {
		private static final String HEX_CHARS = "0123456789abcdef";

		/**
		 * Lower-case hex, two characters per byte with the high nibble first. The unsigned shift
		 * and the mask remove sign extension; e.g. byte 0xAF gives "af".
		 */
		public static String toHexString(byte[] bytes) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(HEX_CHARS.charAt((bytes[i] >>> 4) & 0x0f));
				sb.append(HEX_CHARS.charAt(bytes[i] & 0x0f));
			}
			return sb.toString();
		}

		/**
		 * Reads two characters per byte; with an odd length the last character is ignored.
		 */
		public static byte[] toByteArray(String s) {
			byte[] buf = new byte[s.length() / 2];
			for (int i = 0, j = 0; i < buf.length; i++ ) {
				buf[i] = (byte) ((Character.digit(s.charAt(j++ ), 16) << 4) | Character.digit(s.charAt(j++ ), 16));
			}
			return buf;
		}
	} /* HexUtil */

	private static class MD5Util {
		/**
		 * A new digest is made on every call, so concurrent report threads share no digest state.
		 * The RuntimeException only wraps a missing MD5 provider.
		 */
		static MessageDigest getDigest() {
			try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}

		public static byte[] md5(byte[] data) {
			return getDigest().digest(data);
		}

		public static byte[] md5(String data) {
			// Uses the platform default charset, which is UTF-8 on Android.
			return md5(data.getBytes());
		}

		public static String md5Hex(byte[] data) {
			return HexUtil.toHexString(md5(data));
		}

		public static String md5Hex(String data) {
			return HexUtil.toHexString(md5(data));
		}
	}
}
