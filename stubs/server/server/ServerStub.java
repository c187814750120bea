/*
 * Stand-in for the SDK's server (the real one can't be had here): a small HTTP server on the
 * SERVER address, in the same JVM as the tests and the example. The licence URL always refuses.
 * The auth and order URLs answer "not ordered" / "not paid" unless a test's own call to markPaid
 * marked that app, paycode and IMSI paid; then they answer with an auth file and digests made
 * with the app key and auth key the stand-in was given (see shared/protocol.md).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import mm.purchasesdk.payment.PaymentListener;
import mm.purchasesdk.payment.PaymentRequest;
import mm.purchasesdk.util.OrderUtil;

public class ServerStub {
	private static final long DAY = 24L * 3600 * 1000;
	private final Map<String, String[]> apps = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String> paid = new ConcurrentHashMap<String, String>();
	private final AtomicInteger orders = new AtomicInteger();
	/** The leaves of every auth and order request received. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
	private HttpServer http;

	/** Knows the app: its app key (for response digests) and auth key (for auth files). */
	public ServerStub(String appId, String appKey, String authKey) {
		apps.put(appId, new String[] { appKey, authKey });
	}

	/** Starts on the address of the SERVER resource. */
	public ServerStub start() throws IOException {
		InputStream in = ServerStub.class.getClassLoader().getResourceAsStream("SERVER");
		String server = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		int colon = server.lastIndexOf(':');
		http = HttpServer.create(new InetSocketAddress(server.substring(0, colon),
				Integer.parseInt(server.substring(colon + 1))), 0);
		http.createContext("/copyright", exchange -> reply(exchange,
				PaymentRequest.toXml("AuthResponse", "ResultCode", "0", "Message", "licence refused")));
		http.createContext("/auth", exchange -> reply(exchange, answer(read(exchange), false)));
		http.createContext("/order", exchange -> reply(exchange, answer(read(exchange), true)));
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** Marks the paycode paid for that app and IMSI, with the given order type. */
	public void markPaid(String appId, String paycode, String imsi, String orderType) {
		paid.put(appId + "&" + paycode + "&" + imsi, orderType);
	}

	private Map<String, String> read(HttpExchange exchange) throws IOException {
		Map<String, String> request = PaymentListener.readLeaves(
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		requests.add(request);
		return request;
	}

	private String answer(Map<String, String> request, boolean order) {
		String[] app = apps.get(request.get("AppID"));
		if (app == null) {
			return PaymentRequest.toXml("Response", "ReturnCode", "3");
		}
		String paycode = request.get("PayCode");
		String orderType = paid.get(request.get("AppID") + "&" + paycode + "&" + request.get("IMSI"));
		if (orderType == null) {
			String code = order ? "1" : "2";
			return PaymentRequest.toXml("Response", "ReturnCode", code,
					"BillingInfo", "商品：" + paycode + "，资费：1.00元",
					"OrderDigest", OrderUtil.sha1Hex(code + "&&" + app[0]));
		}
		String orderId = "S" + System.currentTimeMillis() + orders.incrementAndGet();
		long now = System.currentTimeMillis();
		String[] signed = { request.get("AppID"), paycode, request.get("IMSI"), orderId,
				String.valueOf(now - DAY), String.valueOf(now + 30 * DAY) };
		String authFile = PaymentRequest.toXml("AuthFile", "AppID", signed[0], "PayCode", signed[1],
				"IMSI", signed[2], "OrderID", signed[3], "NotBefore", signed[4], "NotAfter", signed[5],
				"Digest", OrderUtil.sha1Hex(String.join("&", signed) + "&" + app[1]));
		return PaymentRequest.toXml("Response", "ReturnCode", "0", "OrderID", orderId,
				"TradeID", "T" + orderId, "LeftDay", "30", "OrderType", orderType,
				"ServiceCode", order ? "SC" + paycode : "", "AuthFile", authFile,
				"OrderDigest", OrderUtil.sha1Hex("0&" + orderId + "&" + app[0]));
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
