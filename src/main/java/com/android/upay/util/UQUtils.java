/*
 * Gathers helpers used across the SDK: channel settings and saved info in SharedPreferences,
 * device and locale lookups, the HTTP client that ConnectionNet uses, manifest meta-data, and
 * starting screens with the order attached. Channel settings live in the PubChannel file, which
 * DataStatics.getInstance fills. Saved platform info lives in the INFOR file, which CacheZone
 * reads.
 */
package com.android.upay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.upay.bean.UserOrder;
import com.android.upay.statistics.DataStatics;
import com.android.upay.widget.UPayProgressDialog;

import java.util.Currency;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UQUtils {
	/** setInfor 保存的位置, CacheZone 从这里读 */
	public static final String INFOR = "UPayInfor";

	/**
	 * 渠道设置, DataStatics 从 UPayinland.properties 读入
	 * 
	 * @return [pubChannelId, appId, cpId, pubChannel]
	 */
	public static String[] getAppInfor(Context context) {
		// Called first so the PubChannel file is filled before it is read. A key that is still
		// absent comes back as the text null, not as a Java null.
		DataStatics.getInstance(context);
		SharedPreferences pub = context.getSharedPreferences("PubChannel", Context.MODE_PRIVATE);
		return new String[] { pub.getString("pubChannelId", "null"), pub.getString("appId", "null"),
				pub.getString("cpId", "null"), pub.getString("pubChannel", "null") };
	}

	public static void setInfor(String[] keys, String[] values, Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences(INFOR, Context.MODE_PRIVATE).edit();
		// keys and values pair up by index, so values needs at least as many entries as keys.
		// commit writes synchronously, so a CacheZone read right after it sees the data.
		for (int i = 0; i < keys.length; i++) {
			edit.putString(keys[i], values[i]);
		}
		edit.commit();
	}

	public static void reportLog(String msg, Context context) {
		Log.e(Logger.TAG, msg);
	}

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static HttpClient getNewHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
		// Allows 10 s to connect and 15 s per read; past either limit, execute throws and
		// ConnectionNet returns null.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		return new DefaultHttpClient(params);
	}

	public static UPayProgressDialog showUpayDialog(UPayProgressDialog dialog) {
		dialog.show();
		return dialog;
	}

	/** 设备语言区域的币种, 如 CNY, USD */
	public static String getCurrency(Context context) {
		// Only the first locale counts. Currency.getInstance throws for a locale with no supported
		// country, such as one that names only a language.
		return Currency.getInstance(context.getResources().getConfiguration().getLocales().get(0))
				.getCurrencyCode();
	}

	/** application 的 meta-data, 没有时为 null */
	public static Object getMetas(Context context, String key) {
		try {
			Bundle metas = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// A missing metaData bundle, a missing key or an unknown package all give null.
			return metas == null ? null : metas.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 打开界面, 带上 keys/values 与订单 (keys 可为 null) */
	public static void openActivity(Activity from, Class<?> target, String[] keys, String[] values,
			UserOrder order) {
		Intent intent = new Intent(from, target);
		if (keys != null) {
			// values must have at least keys.length entries; when keys is null, only the order is
			// added.
			for (int i = 0; i < keys.length; i++) {
				intent.putExtra(keys[i], values[i]);
			}
		}
		intent.putExtra(Constants.PAYINFOR_BEAN, order);
		from.startActivity(intent);
	}

	public static void showNote(Context context, String note) {
		Toast.makeText(context, note, Toast.LENGTH_SHORT).show();
	}
}
