/*
 * Drives the app from an interview link through loading, the privacy-policy screen and the
 * interview download. Each test checks the database, the shared preferences, or the screen or
 * dialog that the outcome leads to. To force each failure path, tests edit the server's interview
 * JSON, stop the server, or hold the non-TLS socket from notTls. AppDriver starts activities,
 * waits on conditions and lists the intents an activity has started. The helpers count and
 * answerDialogShown read the results.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalmevik.candidate.activity.ActivityTimeout;
import com.dalmevik.candidate.activity.DownloadInterviewActivity;
import com.dalmevik.candidate.activity.ErrorHandlerActivity;
import com.dalmevik.candidate.activity.ErrorSpaceHandlerActivity;
import com.dalmevik.candidate.activity.MainCandidateActivity;
import com.dalmevik.candidate.application.AppConfig;
import com.google.gson.JsonArray;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.storage.CandidateDatabaseHelper;
import app.util.ReleaseGate;
import stubs.server.InterviewServer;

public class InterviewLoadTest extends ServerTest {

	/**
	 * Reads through CandidateDatabaseHelper, so the query sees the same tables the app writes. A
	 * count(*) query always returns one row, so its first column can be read right after
	 * moveToFirst.
	 */
	private static long count(String sql, String... args) {
		SQLiteDatabase db = new CandidateDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			cursor.moveToFirst();
			return cursor.getLong(0);
		}
	}

	/**
	 * ProgressDialog is a subclass of AlertDialog, so without the instanceof check a progress
	 * dialog would satisfy waits that expect an error or update dialog.
	 */
	private static boolean answerDialogShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
	}

	@Test
	public void linkShowsTheTeamsPrivacyPolicy() throws Exception {
		// openPolicy brings the link up to the privacy-policy screen. The test then expects the
		// first line of the team's policy on screen, one t_interview row for the code, and the
		// code saved under the "interview" preference.
		MainCandidateActivity main = openPolicy("DEMO1234");
		String policy = server.interview("DEMO1234").getAsJsonObject("team").get("privacy_policy").getAsString();
		String shown = String.join(" ", AppDriver.screenTexts(main));
		assertTrue(shown, shown.contains(policy.split("\n")[0]));
		assertEquals(1, count("SELECT count(*) FROM t_interview WHERE idInterview = ?", "DEMO1234"));
		assertEquals("DEMO1234", main.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", 0).getString("interview", null));
	}

	@Test
	public void agreeNeedsTheBoxChecked() throws Exception {
		MainCandidateActivity main = openPolicy("DEMO1234");
		// Clicking agree before the checkbox is ticked starts nothing; only after the box is
		// checked does it start DownloadInterviewActivity.
		main.findViewById(R.id.privacyPolicy_btnAgree).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.privacyPolicy_checkAgree).performClick();
		main.findViewById(R.id.privacyPolicy_btnAgree).performClick();
		assertEquals(DownloadInterviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadStoresInteractionsAndMediaThenWelcomes() throws Exception {
		downloaded("DEMO1234");
		int interactions = server.interview("DEMO1234").getAsJsonArray("interactions").size();
		assertEquals(interactions, count("SELECT count(*) FROM t_interaction WHERE idInterview = ?", "DEMO1234"));
		// Besides the interview's own interactions, two rows are stored under the id
		// practice_question. Four rows have a video_path ending in .mp4, and each of those files
		// under the external files directory must be non-empty.
		assertEquals(2, count("SELECT count(*) FROM t_interaction WHERE idInterview = ?", "practice_question"));
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		Cursor videos = new CandidateDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT video_path FROM t_interaction WHERE video_path LIKE '%.mp4'", null);
		assertEquals(4, videos.getCount());
		while (videos.moveToNext()) {
			assertTrue(videos.getString(0), new File(dir, videos.getString(0)).length() > 0);
		}
		videos.close();
		// Exactly one survey interaction has its local_video_answer filled with markup that
		// contains a form tag.
		assertTrue(count("SELECT count(*) FROM t_interaction WHERE type = 'survey' AND local_video_answer LIKE '%<form%'") == 1);
	}

	@Test
	public void downloadThatTimesOutOpensOnlyTheTimeoutScreen() throws Exception {
		MainCandidateActivity main = openPolicy("DEMO1234");
		main.findViewById(R.id.privacyPolicy_checkAgree).performClick();
		AtomicBoolean ended = new AtomicBoolean();
		Activity download;
		// While the notTls socket is open, connections fail their handshake, so the download
		// started by agree cannot finish normally.
		try (ServerSocket plain = notTls(new AtomicInteger())) {
			main.findViewById(R.id.privacyPolicy_btnAgree).performClick();
			download = AppDriver.next(main, 2000);
			AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true)); // runs once the download task has ended
			assertTrue(AppDriver.waitFor(ended::get, 20000));
		}
		// After the failed download, the download screen has started ActivityTimeout and no other
		// activity.
		assertEquals(List.of(ActivityTimeout.class.getName()), AppDriver.started(download));
	}

	@Test
	public void mediaThatCannotBeSavedFailsTheDownload() throws Exception {
		// A directory created at the path of a media file stops the download from writing that
		// file. The expected result is the connectivity dialog, and the download screen starts
		// nothing.
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "demo-question-1.mp4").mkdirs());
		MainCandidateActivity main = openPolicy("DEMO1234");
		main.findViewById(R.id.privacyPolicy_checkAgree).performClick();
		main.findViewById(R.id.privacyPolicy_btnAgree).performClick();
		Activity download = AppDriver.next(main, 2000);
		assertTrue(AppDriver.waitFor(InterviewLoadTest::answerDialogShown, 15000));
		assertEquals(main.getString(R.string.download_connectivity_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(AppDriver.started(download).isEmpty());
	}

	@Test
	public void newerServerApiAsksForAnUpdate() throws Exception {
		// For the code UPDATE12, the first real dialog must carry the error_update_title title.
		MainCandidateActivity main = (MainCandidateActivity) AppDriver.start(link("UPDATE12"));
		assertTrue(AppDriver.waitFor(InterviewLoadTest::answerDialogShown, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.error_update_title), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void tooLittleSpaceSaysHowMuchIsNeeded() throws Exception {
		// The expected second format argument is 50 * 1048576 = 52428800, divided by 1024000 in
		// long division to give 51, then minus 45, which gives 6. REQUIRED must be above 5.
		AppDriver.storage(50);
		ErrorSpaceHandlerActivity error = AppDriver.until(AppDriver.start(link("DEMO1234")), ErrorSpaceHandlerActivity.class, 10000);
		long required = error.getIntent().getLongExtra("REQUIRED", 0);
		assertTrue(required > 5);
		assertTrue(AppDriver.screenTexts(error).contains(error.getString(R.string.error_space_message, required, 50 * 1048576L / 1024000 - 45)));
	}

	@Test
	public void unknownCodeShowsTheErrorScreen() throws Exception {
		// An unknown code ends on ErrorHandlerActivity showing the text for status 404.
		ErrorHandlerActivity error = AppDriver.until(AppDriver.start(link("NOSUCH99")), ErrorHandlerActivity.class, 10000);
		List<String> texts = AppDriver.screenTexts(error);
		assertTrue(texts.toString(), texts.contains(error.getString(R.string.error_status_404)));
	}

	@Test
	public void timeoutScreenRetriesTheLink() throws Exception {
		Activity timeout;
		// The link is opened while the notTls socket is up, so it lands on ActivityTimeout. A
		// fresh server is started before error_button is clicked, and that click reopens
		// MainCandidateActivity, which this time reaches the policy checkbox.
		try (ServerSocket plain = notTls(new AtomicInteger())) {
			timeout = AppDriver.until(AppDriver.start(link("DEMO1234")), ActivityTimeout.class, 10000);
		}
		server = InterviewServer.start();
		timeout.findViewById(R.id.error_button).performClick();
		MainCandidateActivity main = AppDriver.until(timeout, MainCandidateActivity.class, 2000);
		assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.privacyPolicy_checkAgree) != null, 10000));
	}

	@Test
	public void promoWithoutVideosLinkStillLoads() throws Exception {
		// Removing the youtube field from the first interaction must not stop the load: every
		// interaction is still stored.
		server.interview("DEMO1234").getAsJsonArray("interactions").get(0).getAsJsonObject().remove("youtube");
		openPolicy("DEMO1234");
		int interactions = server.interview("DEMO1234").getAsJsonArray("interactions").size();
		assertEquals(interactions, count("SELECT count(*) FROM t_interaction WHERE idInterview = ?", "DEMO1234"));
	}

	@Test
	public void unreadableInteractionShowsTheConnectivityDialogAtOnce() throws Exception {
		JsonArray items = server.interview("DEMO1234").getAsJsonArray("interactions");
		// Removing type from the last interaction makes the load show the connectivity dialog at
		// once. The policy screen's checkbox never appears.
		items.get(items.size() - 1).getAsJsonObject().remove("type");
		MainCandidateActivity main = (MainCandidateActivity) AppDriver.start(link("DEMO1234"));
		assertTrue(AppDriver.waitFor(InterviewLoadTest::answerDialogShown, 10000));
		assertEquals(main.getString(R.string.download_connectivity_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(main.findViewById(R.id.privacyPolicy_checkAgree));
	}

	@Test
	public void gateHoldsAWaiterUntilOpened() throws Exception {
		// await blocks until open is called. The waiter is still alive after 300 ms and ends
		// within 2000 ms of open, after which isOpen reports true.
		ReleaseGate gate = new ReleaseGate();
		Thread waiter = new Thread(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				// ends the thread
			}
		});
		waiter.start();
		waiter.join(300);
		assertTrue(waiter.isAlive());
		gate.open();
		waiter.join(2000);
		assertFalse(waiter.isAlive());
		assertTrue(gate.isOpen());
	}

	@Test
	public void linkArrivingWhilePermissionIsAskedIsTheOneLoaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With permissions denied, the first link waits on the permission request. A second link
		// arrives through onNewIntent before the grant, and the later code AZURE123 is the one
		// loaded and saved.
		shadowOf(app).denyPermissions(AppConfig.permissions);
		MainCandidateActivity main = (MainCandidateActivity) AppDriver.start(link("DEMO1234"));
		main.onNewIntent(link("AZURE123"));
		AppDriver.grantAll();
		// A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so the result
		// reports every permission as granted.
		int[] granted = new int[AppConfig.permissions.length];
		main.onRequestPermissionsResult(11, AppConfig.permissions, granted);
		assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.privacyPolicy_checkAgree) != null, 10000));
		assertEquals("AZURE123", main.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", 0).getString("interview", null));
	}

	@Test
	public void unreachableServerShowsTheConnectivityDialog() throws Exception {
		// With the server stopped, no connection can be made at all, and that also leads to the
		// connectivity dialog.
		server.stop();
		MainCandidateActivity main = (MainCandidateActivity) AppDriver.start(link("DEMO1234"));
		assertTrue(AppDriver.waitFor(InterviewLoadTest::answerDialogShown, 10000));
		assertEquals(main.getString(R.string.download_connectivity_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
