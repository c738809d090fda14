/*
 * Keeps values cached for the whole process: the text of the conversion ratio, and the saved app
 * info. The app info is read from the UQUtils.INFOR preferences on every call and parsed as JSON.
 */
package com.android.upay.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运行时的缓存
 */
public class CacheZone {
	/** 兑换比例的说明, 如 "1USD=65Ucoins" */
	public static String conversionRatio;

	/** 初始化时平台给的应用信息 (UpdateVersion 存为 appInfor), 没有时为 null */
	public static JSONObject getInitInfs(Context context) {
		String infor = context.getSharedPreferences(UQUtils.INFOR, Context.MODE_PRIVATE)
				.getString("appInfor", null);
		try {
			// Stored text that is not valid JSON also gives null, the same result as nothing
			// stored.
			return infor == null ? null : new JSONObject(infor);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
