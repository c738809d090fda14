/*
 * Stand-in for the payment platform's server, not the real one: a small HTTP server on loopback
 * that answers what the library sends, computed from each request. It is a billing stand-in and
 * stays plain: an order upload is taken when it carries both encryptedData and signedData, and
 * nothing is ever paid. It prints each request it takes.
 * Alone: java stubs/com/android/upay/stub/PlatformServer.java [port, default 8686]
 */
package com.android.upay.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class PlatformServer {
	/** the apps it knows: appId -> cpId, as in assets/UPayinland.properties */
	private static final Map<String, String> APPS = Map.of("10001", "20001");
	private static final String PAY_TYPES = "[{\"id\":\"1\",\"name\":\"card\"},{\"id\":\"2\",\"name\":\"wallet\"}]";
	/** its ratio table: currency -> {baseAmount, vcAmount} */
	private static final Map<String, int[]> RATIOS = Map.of("CNY", new int[] { 1, 10 }, "USD",
			new int[] { 1, 65 }, "EUR", new int[] { 1, 70 });
	private static final AtomicLong lastTransId = new AtomicLong(System.currentTimeMillis());
	/** "path answer" of each request taken, for whoever waits on them */
	public static final BlockingQueue<String> taken = new LinkedBlockingQueue<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", PlatformServer::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
		System.out.println("platform stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && !kv[1].isEmpty()) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		int status = 200;
		String answer;
		int[] ratio = RATIOS.get(String.valueOf(form.get("currency")));
		if (path.equals("/upay/common/initAppInfor.json")) {
			boolean known = APPS.getOrDefault(String.valueOf(form.get("appId")), "").equals(form.get("cpId"));
			answer = known ? "{\"respCode\":200,\"data\":{\"payTypes\":" + PAY_TYPES + "}}"
					: "{\"respCode\":404,\"msg\":\"unknown app " + form.get("appId") + "\"}";
		} else if (path.equals("/upay/common/genTransId.json")) {
			answer = "{\"transId\":\"UP" + lastTransId.incrementAndGet() + "\"}";
		} else if (path.equals("/upay/pay/reportData")) {
			boolean whole = form.containsKey("encryptedData") && form.containsKey("signedData");
			answer = "{\"respCode\":\"" + (whole ? "201" : "400") + "\"}";
		} else if (path.equals("/datacollection/sdk")) {
			String hash = md5("dataJsonArray=" + form.get("dataJsonArray") + "&time=" + form.get("time") + "&key=SDK");
			answer = "{\"resultCode\":\"" + (hash.equals(form.get("hash")) ? "2000" : "4001") + "\"}";
		} else if (ratio != null && path.equals("/upay/pay/queryRatio.json")) {
			answer = "{\"baseAmount\":" + ratio[0] + ",\"vcAmount\":" + ratio[1] + "}";
		} else if (ratio != null && path.equals("/upay/pay/getAmountAndCode.json")) {
			long total = (long) (Double.parseDouble(form.get("baseAmount")) * ratio[1] / ratio[0]);
			answer = "{\"currency\":\"" + form.get("currency") + "\",\"total\":\"" + total + "\"}";
		} else {
			status = 404;
			answer = "{\"msg\":\"not served: " + path + " " + form.get("currency") + "\"}";
		}
		System.out.println("platform stand-in: " + path + " " + form.keySet() + " -> " + status + " " + answer);
		taken.add(path + " " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
