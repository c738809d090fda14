/*
 * Holds the game's single PayCallback and the current pay screen in static fields shared by the
 * whole process. callBackError forwards a code, message and data to the game.
 */
package com.android.upay.interfaceUpay;

import android.app.Activity;

/**
 * 把支付的结果交给游戏
 */
public class CallbackCp {
	/** 游戏实现, 用 setPayCallback 注册 */
	public interface PayCallback {
		void onPayError(int code, String msg, String data);
	}

	private static PayCallback payCallback;

	/** 当前的支付界面 */
	public static Activity mianActivity;

	public static void setPayCallback(PayCallback callback) {
		payCallback = callback;
	}

	public static void setMianActivity(Activity activity) {
		mianActivity = activity;
	}

	public static void callBackError(int code, String msg, String data) {
		// With no callback registered, the result is dropped without notice.
		if (payCallback != null) {
			payCallback.onPayError(code, msg, data);
		}
	}
}
