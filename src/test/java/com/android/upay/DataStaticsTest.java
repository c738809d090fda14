/*
 * Checks DataStatics against the local server from PlatformTest: channel settings from the
 * properties, usage reports to /datacollection/sdk, caching in statistics.db while offline,
 * transId generation with its upload, and RSA encryption and signing. Each check reads the
 * server's answer through nextTaken, so a report that is never sent fails after a ten-second wait.
 * Two key pairs are generated on the first setup and reused by every later test.
 */
package com.android.upay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.android.upay.bean.UserOrder;
import com.android.upay.statistics.DataStatics;
import com.android.upay.util.UQUtils;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataStaticsTest extends PlatformTest {
	private static final String STATISTICS = "/datacollection/sdk";
	private static final String ACCEPTED = "{\"resultCode\":\"2000\"}";
	private Activity game;
	private static KeyPair upayKeys;
	private static KeyPair gameKeys;

	@Before
	public void startGame() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// The static keys outlive each test instance, so generation runs only once per JVM.
		if (upayKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			upayKeys = generator.generateKeyPair();
			gameKeys = generator.generateKeyPair();
		}
	}

	private static UserOrder order() {
		UserOrder order = new UserOrder();
		order.setGoodsName("100 coins");
		order.setAppName("Game");
		order.setCpName("Studio");
		order.setUserId("u1");
		order.setAmount(6.0);
		order.setCurrency("USD");
		order.setRSA_UPAY_PUBLIC(Base64.encodeToString(upayKeys.getPublic().getEncoded(), Base64.NO_WRAP));
		order.setRSA_PRIVATE(Base64.encodeToString(gameKeys.getPrivate().getEncoded(), Base64.NO_WRAP));
		return order;
	}

	@Test
	public void channelSettingsComeFromTheProperties() {
		DataStatics.getInstance(game);
		// The expected values are pubChannelId, appId, cpId and pubChannel, in that order.
		assertArrayEquals(new String[] { "1001", "10001", "20001", "upay" }, UQUtils.getAppInfor(game));
	}

	@Test
	public void usageReachesThePlatform() throws Exception {
		DataStatics statics = DataStatics.getInstance(game);
		statics.reportActivation(game);
		assertEquals(ACCEPTED, nextTaken(STATISTICS));
		statics.recordRegister("token", "u1", "1", game);
		assertEquals(ACCEPTED, nextTaken(STATISTICS));
		statics.reportPayInfo(order(), game);
		assertEquals(ACCEPTED, nextTaken(STATISTICS));

		// Activation must still be reported when the phone-state permission is denied.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		statics.reportActivation(game);
		assertEquals(ACCEPTED, nextTaken(STATISTICS));
	}

	@Test
	public void usageIsCachedWhileThePlatformIsDownAndSentLater() throws Exception {
		pointAtNothing();
		// With nothing listening, the record lands in the statisticsCache table. The next report,
		// made once the server is back, also sends the cached row and empties the table.
		DataStatics.getInstance(game).recordUserAction("", "u1", "4", game, "1");
		waitFor(() -> cached() == 1);
		pointAtPlatform();
		DataStatics.getInstance(game).reportUserInfo(game);
		assertEquals(ACCEPTED, nextTaken(STATISTICS));
		waitFor(() -> cached() == 0);
	}

	private long cached() {
		Application app = game.getApplication();
		// Before anything is cached, the database file may not exist yet; that counts as zero
		// rows.
		if (!app.getDatabasePath("statistics.db").exists()) {
			return 0;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("statistics.db").getPath(), null, 0);
		try {
			return DatabaseUtils.queryNumEntries(db, "statisticsCache");
		} finally {
			db.close();
		}
	}

	@Test
	public void theOrderGetsATransIdAndIsUploaded() throws Exception {
		UserOrder order = order();
		String transId = DataStatics.getInstance(game).getTransId(order, game);
		// The genTransId answer echoes the returned transId, and the reportData upload follows
		// with respCode 201.
		assertEquals("{\"transId\":\"" + transId + "\"}", nextTaken("/upay/common/genTransId.json"));
		assertEquals("{\"respCode\":\"201\"}", nextTaken("/upay/pay/reportData"));
		assertEquals(transId, order.getTransId());
		assertEquals("upay", order.getPubChannel());
	}

	@Test
	public void aRefusedUploadOrNoPlatformGivesNoTransId() throws Exception {
		UserOrder keyless = order();
		keyless.setRSA_UPAY_PUBLIC(null);
		// A missing platform key and an unreachable server both give an empty transId rather than
		// null or an exception.
		assertEquals("", DataStatics.getInstance(game).getTransId(keyless, game));
		pointAtNothing();
		assertEquals("", DataStatics.getInstance(game).getTransId(order(), game));
	}

	@Test
	public void theUploadDecryptsAndItsSignatureVerifies() throws Exception {
		DataStatics statics = DataStatics.getInstance(game);
		String json = statics.toJsonString(order());
		// A 1024-bit key with PKCS#1 padding takes at most 128 minus 11, that is 117, plain bytes
		// per block. Longer JSON makes the encryption split into several blocks.
		assertTrue(json.length() > 117);
		byte[] sealed = Base64.decode(statics.encrypt(json.getBytes(), order().getRSA_UPAY_PUBLIC()), Base64.URL_SAFE);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, upayKeys.getPrivate());
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// Each 128-byte cipher block decrypts on its own, and the joined plain blocks must equal
		// the JSON.
		for (int offset = 0; offset < sealed.length; offset += 128) {
			plain.write(cipher.doFinal(sealed, offset, 128));
		}
		assertEquals(json, plain.toString());

		Signature verifier = Signature.getInstance("SHA1WithRSA");
		verifier.initVerify(gameKeys.getPublic());
		verifier.update("transId=T1".getBytes("utf-8"));
		// The signature is SHA1withRSA over the UTF-8 bytes and is returned as Base64 URL-safe
		// text, like the encrypted text.
		assertTrue(verifier.verify(Base64.decode(statics.sign("transId=T1", order().getRSA_PRIVATE()), Base64.URL_SAFE)));
	}
}
