/*
 * A progress dialog that the back key cannot dismiss, so the code must close it once the platform
 * answers.
 */
package com.android.upay.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待平台应答时显示
 */
public class UPayProgressDialog extends ProgressDialog {
	public UPayProgressDialog(Context context) {
		super(context);
		setCancelable(false);
	}
}
