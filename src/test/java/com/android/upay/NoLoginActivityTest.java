/*
 * Drives NoLoginActivity as a game would: it opens the screen through UQUtils.openActivity, then
 * reads its views by resource name. The screen opens a pay channel as soon as it starts, so each
 * test first takes that Intent with openedChannel. After each opening, taps and returns do not
 * open a channel until rearm moves the main looper clock 2000 ms ahead. Price queries run with
 * AsyncTask work done inline, and idling the looper then delivers the answer.
 */
package com.android.upay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.upay.bean.UserOrder;
import com.android.upay.interfaceUpay.CallbackCp;
import com.android.upay.stub.PayChannelActivity;
import com.android.upay.util.CacheZone;
import com.android.upay.util.Constants;
import com.android.upay.util.UQUtils;
import com.android.upay.view.NoLoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoLoginActivityTest extends PlatformTest {
	private NoLoginActivity screen;

	private static UserOrder order(String currency, String productDesc) {
		UserOrder order = new UserOrder();
		order.setGoodsName("100 coins");
		order.setAppName("Game");
		order.setCpName("Studio");
		order.setAmount(6.0);
		order.setCurrency(currency);
		order.setProductDesc(productDesc);
		return order;
	}

	/** Opens the screen as a game does, through UQUtils.openActivity. */
	private ActivityController<NoLoginActivity> open(UserOrder order) {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UQUtils.openActivity(game, NoLoginActivity.class, null, null, order);
		Intent intent = shadowOf(game).getNextStartedActivity();
		// setup runs create, start and resume; the first channel has already been started by the
		// time it returns.
		ActivityController<NoLoginActivity> controller = Robolectric.buildActivity(NoLoginActivity.class, intent).setup();
		screen = controller.get();
		return controller;
	}

	private View view(String id) {
		return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The channel the screen opened last, checked to carry the order; its "id" extra. */
	private String openedChannel() {
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PayChannelActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("100 coins", ((UserOrder) started.getSerializableExtra(Constants.PAYINFOR_BEAN)).getGoodsName());
		return started.getStringExtra("id");
	}

	private void rearm() {
		// Runs every delayed post on the paused main looper that falls within the next 2000 ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	@Test
	public void showsTheOrderAndOpensEachChannel() {
		open(order("USD", null));
		// For a currency other than CNY, the first unit view shows its code next to the amount.
		assertEquals("6.0", text("upay_sdk_tv_currencyAmount"));
		assertEquals("USD", text("uq_display_unit_1"));
		assertEquals(View.VISIBLE, view("uq_display_unit_1").getVisibility());
		assertEquals("100 coins", text("upay_sdk_tv_reason"));
		assertEquals("Game", text("upay_sdk_tv_game_name"));
		assertEquals("Studio", text("upay_sdk_tv_merchant_name"));
		assertEquals("安全支付", text("uq_navigation_title"));
		// The first channel opens with no id extra.
		assertNull(openedChannel());

		GridView grid = (GridView) view("upay_sdk_grid_pay_way");
		// The two entries are the pay list 1 and 2 saved at start-up, so position 1 stands for id
		// 2.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		// A tap within the window after an opening shows a toast and starts nothing.
		assertEquals("订单处理中，请稍候", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		rearm();
		grid.performItemClick(null, 1, 1);
		assertEquals("2", openedChannel());

		view("upay_sdk_back_to_game").performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cnyShowsYuanAndADescriptionReplacesTheAmount() {
		open(order("CNY", null));
		// CNY switches to the second unit view, which shows 元, and hides the first one entirely.
		assertEquals("元", text("uq_display_unit_2"));
		assertEquals(View.GONE, view("uq_display_unit_1").getVisibility());

		// A product description replaces the amount text. Both unit views become INVISIBLE, not
		// GONE, so they keep their space.
		open(order("CNY", "A bag of gems"));
		assertEquals("A bag of gems", text("upay_sdk_tv_currencyAmount"));
		assertEquals(View.INVISIBLE, view("uq_display_unit_1").getVisibility());
		assertEquals(View.INVISIBLE, view("uq_display_unit_2").getVisibility());
	}

	@Test
	public void comingBackFromTheChannelTellsTheGame() {
		StringBuilder told = new StringBuilder();
		CallbackCp.setPayCallback((code, msg, data) -> told.append(code).append(' ').append(msg));
		ActivityController<NoLoginActivity> controller = open(order("USD", null));
		openedChannel();
		// A return within the window gives the game PAYMENT_FLAG_UPAY_CODE and starts nothing.
		// After rearm, a return opens the channel again.
		controller.pause().resume();
		assertEquals(Constants.PAYMENT_FLAG_UPAY_CODE + " " + Constants.PAYMENT_FLAG_UPAY, told.toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
		rearm();
		controller.pause().resume();
		assertNull(openedChannel());
	}

	@Test
	public void storeShowsTheSingleButton() {
		Bundle metas = new Bundle();
		metas.putBoolean("store", true);
		// With store=true in the application meta-data, the screen hides the channel grid and
		// shows one button that opens the channel with no id.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = metas;
		open(order("USD", null));
		openedChannel();
		assertEquals(View.GONE, view("uq_layout_paystyle").getVisibility());
		assertEquals(View.VISIBLE, view("uq_btn_google").getVisibility());
		rearm();
		view("uq_btn_google").performClick();
		assertNull(openedChannel());
	}

	@Test
	public void thePriceQuerySetsTheRatioAndVirtualCurrency() {
		// AsyncTask work runs on the calling thread, so one idle of the main looper completes the
		// whole query.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open(order("USD", null));
		openedChannel();
		rearm();
		screen.getAmountAndCode();
		shadowOf(getMainLooper()).idle();
		// The wait dialog is dismissed once the answer arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1USD=65Ucoins", CacheZone.conversionRatio);
		Intent started = shadowOf(screen).getNextStartedActivity();
		// 390 is 6 USD at the ratio of 65, and it reaches the opened channel on the order.
		assertEquals("390", ((UserOrder) started.getSerializableExtra(Constants.PAYINFOR_BEAN)).getVirtualCurrency());

		// a total that is not a whole number still goes on to pay
		server.createContext("/upay/pay/getAmountAndCode.json", exchange -> {
			byte[] body = "{\"currency\":\"USD\",\"total\":\"422.5\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			rearm();
			screen.getAmountAndCode();
			shadowOf(getMainLooper()).idle();
			assertFalse(screen.isFinishing());
			openedChannel();
		} finally {
			// The handler is removed in finally so later tests get the server's usual answer for
			// this path.
			server.removeContext("/upay/pay/getAmountAndCode.json");
		}
	}

	@Test
	public void thePriceQueryLeavesWithANoteWhenItFails() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Changing the device locale alone makes the price query fail while the server is up.
		RuntimeEnvironment.setQualifiers("ja-rJP");
		open(order("USD", null));
		screen.getAmountAndCode();
		shadowOf(getMainLooper()).idle();
		assertEquals("初始化失败", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// With nothing listening, the request fails, ConnectionNet returns null, and the screen
		// shows its network note instead but still finishes.
		pointAtNothing();
		open(order("USD", null));
		screen.getAmountAndCode();
		shadowOf(getMainLooper()).idle();
		assertEquals("网络超时，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
