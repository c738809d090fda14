/*
 * Looks up resource ids by name in the app's own package. SDK screens can then find layouts,
 * strings, views and drawables whatever ids the app build assigns.
 */
package com.android.upay.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 按名字查找资源: SDK 的资源并入游戏后, R 中的 id 由游戏决定
 */
public class CusRes {
	private static CusRes instance;
	private Context context;

	public static CusRes getInstance(Context context) {
		if (instance == null) {
			instance = new CusRes();
		}
		// The context is replaced on every getInstance call, always with the application context,
		// so the shared instance never holds an Activity.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** getInstance(context) 之后可用 */
	public static CusRes getIns() {
		return instance;
	}

	private int getId(String name, String type) {
		// getIdentifier returns 0 when no resource has the name; getString and inflate then throw
		// Resources.NotFoundException for that id.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public String getResString(String name) {
		return context.getString(getId(name, "string"));
	}

	public View getResLayoutView(String name) {
		return LayoutInflater.from(context).inflate(getResLayoutId(name), null);
	}

	public int getResLayoutId(String name) {
		return getId(name, "layout");
	}

	public int getResViewID(String name) {
		return getId(name, "id");
	}

	public int getDrawableId(String name) {
		return getId(name, "drawable");
	}
}
