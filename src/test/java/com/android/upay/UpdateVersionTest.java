/*
 * Checks UpdateVersion. It reports success to the InitCallback straight away and saves the
 * platform's app info in the background. For an app id the platform does not know, it logs the id
 * and saves nothing. Its note dialog leads to success, and its update dialog leads to failure.
 */
package com.android.upay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.upay.listener.InitCallback;
import com.android.upay.statistics.DataStatics;
import com.android.upay.util.CacheZone;
import com.android.upay.util.Logger;
import com.android.upay.util.UpdateVersion;
import com.android.upay.view.NoLoginActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateVersionTest extends PlatformTest {
	private Activity game;
	private final StringBuilder calls = new StringBuilder();
	private final InitCallback callback = new InitCallback() {
		public void onInitSuccess() {
			calls.append("success ");
		}

		public void onInitFailed() {
			calls.append("failed ");
		}
	};

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void startUpSucceedsAtOnceAndSavesTheAppInfo() throws Exception {
		new UpdateVersion(game, callback);
		// Success arrives before the network answer; the saved info then supplies the pay list 1
		// and 2 that NoLoginActivity reads.
		assertEquals("success ", calls.toString());
		waitFor(() -> CacheZone.getInitInfs(game) != null);
		assertEquals(Arrays.asList("1", "2"), new NoLoginActivity().getPayList(game));
	}

	@Test
	public void anUnknownAppIsLoggedAndNothingSaved() throws Exception {
		// The channel settings are loaded first, then appId is replaced with one the server does
		// not know.
		DataStatics.getInstance(game);
		game.getSharedPreferences("PubChannel", Context.MODE_PRIVATE).edit().putString("appId", "999").commit();
		new UpdateVersion(game, callback);
		// The refusal shows only in the UPay log; no app info is saved.
		waitFor(() -> ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(l -> l.msg.contains("unknown app 999")));
		assertNull(CacheZone.getInitInfs(game));
	}

	@Test
	public void dialogsLeadToTheirCallbacks() {
		UpdateVersion update = new UpdateVersion(game, callback);
		update.showAlertDialog("note");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm button of the note dialog leads to a second success call.
		assertEquals("确定", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper runs the work the click posted before the calls are read.
		shadowOf(getMainLooper()).idle();
		assertEquals("success success ", calls.toString());

		update.showUpdateDialog("update");
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		// The update dialog cannot be cancelled, and its button leads to failure.
		assertFalse(shadowOf(forced).isCancelable());
		forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("success success failed ", calls.toString());
	}
}
