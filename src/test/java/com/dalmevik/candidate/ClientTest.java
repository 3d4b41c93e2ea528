/*
 * Checks CandidateClient against the server from ServerTest. One test reads a known and an unknown
 * interview code and checks the body and the status code reported after each call. The other test
 * points the client at the socket from notTls, which counts connections and fails the handshake,
 * and checks the retry count and the RetryListener callback.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

import app.net.http.CandidateClient;
import app.util.RetryListener;

public class ClientTest extends ServerTest {

	private static final String ROOT = "https://interviewing-api.env-main.example";

	@Test
	public void answersTheBodyBelow400AndNullWithTheStatusAbove() {
		CandidateClient client = new CandidateClient();
		JSONObject root = client.getJsonResponse("dalmevik", "DEMO1234", ROOT);
		// getResponseCode reports the status of the most recent call, so it reads 200 here and 404
		// after the unknown code, which also returns null instead of a body.
		assertEquals(200, client.getResponseCode());
		assertEquals(server.interview("DEMO1234").get("title").getAsString(), root.optString("title"));
		assertNull(client.getJsonResponse("dalmevik", "WRONG999", ROOT));
		assertEquals(404, client.getResponseCode());
	}

	@Test
	public void retriesAFailedHandshakeThreeTimesThenTellsTheListener() throws Exception {
		AtomicInteger connections = new AtomicInteger();
		try (ServerSocket plain = notTls(connections)) {
			AtomicInteger exhausted = new AtomicInteger();
			CandidateClient client = new CandidateClient();
			client.setListener(new RetryListener() {
				@Override
				public void onRetriesExhausted() {
					exhausted.incrementAndGet();
				}
			});
			// The client gives null after exactly three connections, and onRetriesExhausted runs
			// once for the whole call, not once per attempt.
			assertNull(client.getJsonResponse("dalmevik", "DEMO1234", ROOT));
			assertEquals(3, connections.get());
			assertEquals(1, exhausted.get());
		}
	}
}
