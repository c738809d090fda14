/*
 * Sends debug messages to logcat under the shared UPay tag.
 */
package com.android.upay.util;

import android.util.Log;

public class Logger {
	public static final String TAG = "UPay";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
