/*
 * Stand-in for a payment channel, not a real one: the activity that assets/payment.properties names
 * as implActivity. It closes at once; nothing is paid.
 */
package com.android.upay.stub;

import android.app.Activity;
import android.os.Bundle;

public class PayChannelActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
