/*
 * Tests VHttpPlugin against a local HttpServer with three paths. /echo records the request and
 * answers 200 with "hello", /fail answers 500, and /slow answers after 2500 ms. Each test starts a
 * request, polls until the state leaves 0, and then checks the state, progress and body. The
 * assertions expect the state to hold 200 on success, 404 for a failed reply and 408 for a
 * timeout, and expect malformed JSON headers or params to send nothing at all.
 */
package com.renralia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VHttpPluginTest {

	private HttpServer server;
	private String base;
	/** "METHOD path header body" of each request the server saw */
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			// Only /echo records requests, so seen.size() counts exactly the requests that reached
			// it.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			reply(exchange, 200, "hello");
		});
		server.createContext("/fail", exchange -> reply(exchange, 500, "broken"));
		server.createContext("/slow", exchange -> {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
			}
			reply(exchange, 200, "late");
		});
		// A cached pool runs each exchange on its own thread, so a /slow reply that is still
		// sleeping does not hold up a later /echo request in the third test.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getAndPostReachTheServerAndReportCodeProgressAndBody() throws Exception {
		VHttpPlugin get = new VHttpPlugin();
		get.vhttpRequest(base + "/echo", 5, "{\"X-Game\":\"g1\"}", "");
		poll(get);
		assertEquals(200, get.vhttpGetState());
		assertEquals(1.0f, get.vhttpGetProgress(), 0.0f);
		assertArrayEquals("hello".getBytes("UTF-8"), get.vhttpGetResponse());

		VHttpPlugin post = new VHttpPlugin();
		post.vhttpRequest(base + "/echo", 5, "{\"X-Game\":\"g2\"}", "{\"name\":\"a b*-\"}");
		poll(post);
		assertEquals(200, post.vhttpGetState());
		// With empty params the request is a GET with an empty body, which is why the recorded
		// line ends in a space.
		assertEquals("GET g1 ", seen.get(0));
		// The JSON params become a form body: "a b*-" is sent as a%20b%2a%2d, with the space
		// encoded as %20, '*' as %2a and '-' as %2d.
		assertEquals("POST g2 name=a%20b%2a%2d", seen.get(1));
	}

	@Test
	public void malformedJsonSendsNothingAndFailuresGive404Or408() throws Exception {
		VHttpPlugin malformed = new VHttpPlugin();
		malformed.vhttpRequest(base + "/echo", 5, "{not json", "");
		VHttpPlugin badParams = new VHttpPlugin();
		// "[1]" is valid JSON but an array rather than an object, and the test expects it to be
		// refused just like the unparseable headers.
		badParams.vhttpRequest(base + "/echo", 5, "", "[1]");
		// A single idle is enough here because nothing should have been sent, so both states must
		// still read 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, malformed.vhttpGetState());
		assertEquals(0, badParams.vhttpGetState());

		VHttpPlugin failing = new VHttpPlugin();
		failing.vhttpRequest(base + "/fail", 5, "", "");
		poll(failing);
		// A 500 reply from the server is expected to surface as state 404.
		assertEquals(404, failing.vhttpGetState());

		VHttpPlugin slow = new VHttpPlugin();
		// A timeout argument of 1 against the 2500 ms /slow reply is expected to end as state 408.
		slow.vhttpRequest(base + "/slow", 1, "", "");
		poll(slow);
		assertEquals(408, slow.vhttpGetState());
		// Neither malformed request reached /echo, and none of the other requests in this test
		// used that path.
		assertEquals(0, seen.size());
	}

	@Test
	public void aNewRequestStartsAtStateZeroAndOnlyTheLatestResultIsKept() throws Exception {
		VHttpPlugin plugin = new VHttpPlugin();
		plugin.vhttpRequest(base + "/fail", 5, "", "");
		poll(plugin);
		plugin.vhttpRequest(base + "/slow", 5, "", "");
		// Starting a new request puts the state back to 0, even after the earlier /fail result.
		assertEquals(0, plugin.vhttpGetState());
		plugin.vhttpRequest(base + "/echo", 5, "", "");
		poll(plugin);
		// Waiting 3000 ms outlasts the 2500 ms /slow reply, and the idle delivers anything that
		// reply posted. The body must still be the /echo one, so a late result never replaces the
		// latest request's result.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals("hello".getBytes("UTF-8"), plugin.vhttpGetResponse());
	}

	private static void poll(VHttpPlugin plugin) throws InterruptedException {
		// Gives up after 500 rounds of 10 ms, about 5 seconds, without failing itself; the
		// caller's assertions then report a state still at 0.
		for (int i = 0; i < 500 && plugin.vhttpGetState() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Sends the given status with an exact content length, and closing the body stream ends the
	 * exchange.
	 */
	private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
