/*
 * Runs one game session from start to finish against the local server and prints each step. The
 * steps are: register the pay callback, start the SDK with UpdateVersion, wait for the saved app
 * info, report activation, build an order with keys, get its transId, report the payment, open
 * NoLoginActivity, print its views and the channel it opened, then return from that channel. The
 * order carries the platform key before getTransId, since an order without it gets no transId.
 */
package com.android.upay;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.android.upay.bean.UserOrder;
import com.android.upay.interfaceUpay.CallbackCp;
import com.android.upay.listener.InitCallback;
import com.android.upay.statistics.DataStatics;
import com.android.upay.util.CacheZone;
import com.android.upay.util.Constants;
import com.android.upay.util.UQUtils;
import com.android.upay.util.UpdateVersion;
import com.android.upay.view.NoLoginActivity;

import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: what a game does with the library, against the platform stand-in.
 * mvn -q test -Dtest=UPayExample
 */
@RunWith(RobolectricTestRunner.class)
public class UPayExample extends PlatformTest {

	@Test
	public void run() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		CallbackCp.setPayCallback((code, msg, data) -> System.out.println("game: payment callback " + code + " " + msg));

		// Success is reported at once, but the app info is saved later in the background, hence
		// the wait that follows.
		new UpdateVersion(game, new InitCallback() {
			public void onInitSuccess() {
				System.out.println("game: onInitSuccess");
			}

			public void onInitFailed() {
				System.out.println("game: onInitFailed");
			}
		});
		waitFor(() -> CacheZone.getInitInfs(game) != null);
		System.out.println("game: saved app info " + CacheZone.getInitInfs(game));

		DataStatics statics = DataStatics.getInstance(game);
		System.out.println("game: channel settings " + Arrays.toString(UQUtils.getAppInfor(game)));
		statics.reportActivation(game);
		// Each report is confirmed by reading the server's answer for /datacollection/sdk.
		System.out.println("game: activation reported, platform answered " + nextTaken("/datacollection/sdk"));

		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		UserOrder order = new UserOrder();
		order.setGoodsName("100 gems");
		order.setAppName("Example game");
		order.setCpName("Example studio");
		order.setUserId("player-1");
		order.setAmount(6.0);
		order.setCurrency("USD");
		// Each key comes from a separate new pair, so this public key and private key do not
		// belong together.
		order.setRSA_UPAY_PUBLIC(Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
		order.setRSA_PRIVATE(Base64.encodeToString(keys.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP));
		System.out.println("game: transId " + statics.getTransId(order, game));
		statics.reportPayInfo(order, game);
		System.out.println("game: payment reported, platform answered " + nextTaken("/datacollection/sdk"));

		UQUtils.openActivity(game, NoLoginActivity.class, null, null, order);
		ActivityController<NoLoginActivity> screen = Robolectric
				.buildActivity(NoLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		for (String id : new String[] { "uq_navigation_title", "uq_display_unit_1", "upay_sdk_tv_currencyAmount",
				"upay_sdk_tv_reason", "upay_sdk_tv_game_name", "upay_sdk_tv_merchant_name" }) {
			TextView view = screen.get().findViewById(game.getResources().getIdentifier(id, "id", game.getPackageName()));
			System.out.println("screen: " + id + " = " + view.getText());
		}
		Intent channel = shadowOf(screen.get()).getNextStartedActivity();
		// The transId printed here is the one getTransId set on the order, carried through the
		// Intent.
		System.out.println("screen: opened " + channel.getComponent().getClassName() + " for transId "
				+ ((UserOrder) channel.getSerializableExtra(Constants.PAYINFOR_BEAN)).getTransId());
		// This return falls within the window after the opening, so the game callback prints the
		// unfinished-payment code.
		screen.pause().resume();
	}
}
