/*
 * Base for the tests. Before each test it starts the local HTTP server once on a free port, points
 * every platform URL in Constants at it, drops the DataStatics singleton, and clears the record of
 * requests the server has taken.
 */
package com.android.upay;

import com.android.upay.statistics.DataStatics;
import com.android.upay.stub.PlatformServer;
import com.android.upay.util.Constants;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;

import static org.junit.Assert.assertTrue;

/** Points the library at the platform stand-in, started once on a free loopback port. */
public abstract class PlatformTest {
	protected static HttpServer server;

	@Before
	public void pointAtPlatform() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port; the server then stays up for the whole JVM
			// and is shared by all test classes.
			server = PlatformServer.start(0);
		}
		pointAt(server.getAddress().getPort());
		PlatformServer.taken.clear();
	}

	/** Points the library at a loopback port where nothing listens. */
	protected static void pointAtNothing() throws Exception {
		// Binding port 0 finds a free port, and the socket is closed at once, so requests to that
		// port are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			pointAt(free.getLocalPort());
		}
	}

	private static void pointAt(int port) {
		String host = "http://127.0.0.1:" + port + "/";
		Constants.URL_BASE_UPAY = host + "upay/";
		Constants.URL_BASE_UPAY_STATISTICS = host;
		Constants.URL_INIT_APP_INFOR = host + "upay/common/initAppInfor.json";
		// Dropping the singleton makes the next getInstance build a new one.
		DataStatics.statics = null;
	}

	/** The stand-in's answer to the next request it took at path. */
	protected static String nextTaken(String path) throws InterruptedException {
		// Entries for other paths are polled and discarded. Each entry is the path, a space, then
		// the answer.
		for (String taken; (taken = PlatformServer.taken.poll(10, TimeUnit.SECONDS)) != null;) {
			if (taken.startsWith(path + " ")) {
				return taken.substring(path.length() + 1);
			}
		}
		throw new AssertionError("the platform took no request at " + path);
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Tries up to 100 times, 100 ms apart, about ten seconds in all, before the final assert.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}
}
