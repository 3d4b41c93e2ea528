/*
 * Base for tests that reach the test server over the network. Before each test it starts the
 * server and sets up granted permissions and 8000 of free storage, and after each test it stops
 * the server. The helpers open the app the way a recruiter's link does, stopping either at the
 * privacy-policy screen or, past it, at the downloaded interview. notTls puts a plain socket in
 * the server's place so that failed connections can be tested.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import com.dalmevik.candidate.activity.MainCandidateActivity;
import com.dalmevik.candidate.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;

import stubs.server.InterviewServer;

/** A test against the stand-in server, on a device whose user allowed the app's permissions and has free space. */
public abstract class ServerTest extends AppTest {

	/**
	 * Assigned anew before every test, so each test gets its own running server.
	 */
	protected InterviewServer server;

	@Before
	public void startServer() throws Exception {
		server = InterviewServer.start();
		AppDriver.grantAll();
		AppDriver.storage(8000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stops the stand-in and answers on its port without TLS, counting connections, so every handshake fails. */
	protected ServerSocket notTls(AtomicInteger connections) throws Exception {
		// Stopping the server first frees port 443 on the loopback address for the plain socket,
		// which has a backlog of 10.
		server.stop();
		ServerSocket plain = new ServerSocket(443, 10, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				// Each connection is counted, answered with a bare HTTP 400 in plain text where a
				// TLS reply is expected, and closed; the loop ends only when accept throws, once
				// the caller closes the returned socket.
				while (true) {
					try (Socket socket = plain.accept(); OutputStream out = socket.getOutputStream()) {
						connections.incrementAndGet();
						out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes("US-ASCII"));
					}
				}
			} catch (Exception closed) {
				// the test closed the socket
			}
		}).start();
		return plain;
	}

	/** The interview link the recruiter sends, as the system hands it to the app. */
	protected static Intent link(String code) {
		// Targets MainCandidateActivity explicitly, with the code as the link's last path segment.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://staging.example/" + code))
				.setClassName("com.dalmevik.candidate", MainCandidateActivity.class.getName());
	}

	/** Opens the link and waits for the privacy-policy screen. */
	protected MainCandidateActivity openPolicy(String code) throws Exception {
		MainCandidateActivity main = (MainCandidateActivity) AppDriver.start(link(code));
		// Fails unless the agree checkbox appears within 10000.
		assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.privacyPolicy_checkAgree) != null, 10000));
		return main;
	}

	/** Opens the link, accepts the policy when the team has one, and downloads the interview: the welcome screen. */
	protected WelcomeActivity downloaded(String code) throws Exception {
		MainCandidateActivity main = (MainCandidateActivity) AppDriver.start(link(code));
		// Waits for either the policy screen or an activity already started without it; the result
		// is not asserted, because the check below decides which case happened.
		AppDriver.waitFor(() -> main.findViewById(R.id.privacyPolicy_checkAgree) != null || shadowOf(main).peekNextStartedActivity() != null, 10000);
		if (main.findViewById(R.id.privacyPolicy_checkAgree) != null) {
			// Ticks the box, then presses agree, as a candidate would.
			main.findViewById(R.id.privacyPolicy_checkAgree).performClick();
			main.findViewById(R.id.privacyPolicy_btnAgree).performClick();
		}
		// Allows up to 15000 for the download to finish and the welcome screen to appear.
		return AppDriver.until(main, WelcomeActivity.class, 15000);
	}
}
