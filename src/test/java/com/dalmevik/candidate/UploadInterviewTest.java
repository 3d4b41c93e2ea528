/*
 * Runs the app through a whole interview under Robolectric against the stub server, then lets the
 * upload screen send it and checks both sides. answerAll moves from screen to screen. It clicks
 * buttons, fires video completion, and fills in the survey and the written answer. It stops at the
 * first intent for UploadInterviewActivity without starting it. uploaded first saves the
 * recordings and the stored survey text, then starts that screen and compares what the server
 * received with what the app kept. The tests share the inherited code and server: a test that
 * changes the interview code does so before answering, while a refusal status is set only after
 * answerAll so that only the upload meets it.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmevik.candidate.activity.FeedbackActivity;
import com.dalmevik.candidate.activity.InterviewFlowActivity;
import com.dalmevik.candidate.activity.MultipleDocsActivity;
import com.dalmevik.candidate.activity.Question;
import com.dalmevik.candidate.activity.QuestionRecordActivity;
import com.dalmevik.candidate.activity.QuestionWrittenResponseActivity;
import com.dalmevik.candidate.activity.SurveyActivity;
import com.dalmevik.candidate.activity.TextOnlyQuestionActivity;
import com.dalmevik.candidate.activity.Transition;
import com.dalmevik.candidate.activity.UploadInterviewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.Interview;
import stubs.server.InterviewServer.Received;

/** The answers of the real interview sent by UploadInterviewActivity, then the documents or the feedback. */
public class UploadInterviewTest extends InterviewTest {

	/** The buttons that move each plain screen on. */
	private static final Map<String, Integer> CONTINUE = Map.of("InterviewFlowActivity", R.id.interview_flow_btnContinue,
			"PromoVideoActivity", R.id.promo_btnContinue, "QuestionVideoSummary", R.id.question_video_continue,
			"QuestionThinkingActivity", R.id.question_thinking_btnRecord, "QuestionFinishedActivity", R.id.question_finished_btnContinue,
			"QuestionWrittenSummaryActivity", R.id.question_written_continue);

	/**
	 * Polls the activity's shadow for a started intent, for at most millis; the one-element array
	 * carries the value out of the lambda. Robolectric's getNextStartedActivity takes the intent
	 * off its queue, so each call gets the next one. If none comes in time the result is null, and
	 * the callers' getComponent() then throws, failing the test there.
	 */
	private static Intent started(Activity activity, long millis) throws InterruptedException {
		Intent[] started = new Intent[1];
		AppDriver.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
		return started[0];
	}

	/** Answers the interview screen by screen from the flow screen: the intent of the upload screen it ends with, not yet started. */
	private Intent answerAll() throws Exception {
		frontCamera();
		Activity screen = flow();
		while (true) {
			// Screens whose simple class name is in CONTINUE are moved on by that button; for the
			// others this is null unless a branch below sets it, and a screen left with null must
			// start the next one by itself.
			Integer button = CONTINUE.get(screen.getClass().getSimpleName());
			if (screen instanceof Transition || screen instanceof Question) {
				// Calling the completion listener directly ends the video at once; a question then
				// waits for its Answer button, while a transition gets no click.
				shadowOf(video(screen)).getOnCompletionListener().onCompletion(null);
				button = screen instanceof Question ? R.id.question_recruiter_btnAnswer : null;
			} else if (screen instanceof TextOnlyQuestionActivity) {
				later(30);
			} else if (screen instanceof SurveyActivity) {
				// The HTML the survey WebView was handed; the stub server's form names each field
				// survey[id] and posts to …/surveys/<id>/answers.
				String page = shadowOf((WebView) screen.findViewById(R.id.activity_survey_webView)).getLastLoadDataWithBaseURL().data;
				// Cleared first so that the notes field added next is the only answer sent.
				bridge((SurveyActivity) screen, "clearData");
				bridge((SurveyActivity) screen, "addData", "survey[notes]", "Fjords & rain");
				// The greedy (?s).* keeps the action of the last form tag:
				// action="…/surveys/demo-sv-1/answers" gives …/surveys/demo-sv-1/answers. A page
				// with no form would be passed whole.
				bridge((SurveyActivity) screen, "submitSurvey", page.replaceAll("(?s).*<form[^>]* action=\"([^\"]*)\".*", "$1"), 0);
			} else if (screen instanceof QuestionRecordActivity) {
				// Under RecordingMediaRecorder the recorded file's size follows the looper time
				// between start and stop.
				surfaceReady((QuestionRecordActivity) screen);
				later(10);
				button = R.id.record_btnRecord;
			} else if (screen instanceof QuestionWrittenResponseActivity) {
				((EditText) screen.findViewById(R.id.question_written_response_answer)).setText("I listened first.");
				screen.findViewById(R.id.question_written_response_continue).performClick();
				// Continue on a written answer opens a confirmation dialog; its positive button
				// commits the answer.
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			if (button != null) {
				screen.findViewById(button).performClick();
			}
			// Up to 3 s per screen; a screen that starts nothing in time fails the test on the
			// next line.
			Intent next = started(screen, 3000);
			// The upload screen's intent is returned unstarted, so the caller can read files or
			// change the server before starting it.
			if (next.getComponent().getClassName().equals(UploadInterviewActivity.class.getName())) {
				return next;
			}
			screen = AppDriver.start(next);
		}
	}

	/**
	 * Answers the whole interview and lets the upload screen send it: each recording (kind "s3" or "blob") held by the server byte
	 * for byte as the app recorded it, the survey answers as stored, the progress at 100 %, the recordings and rows cleaned. The
	 * screen it opens next.
	 */
	private Intent uploaded(String kind, String... recorded) throws Exception {
		Intent upload = answerAll();
		// Read now because the app deletes each recording once it is sent, as the loop below
		// checks.
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		Map<String, byte[]> files = new HashMap<>();
		for (File file : dir.listFiles()) {
			files.put(file.getName(), Files.readAllBytes(file.toPath()));
		}
		// Read before the upload, since afterwards the interaction rows are gone (count 0 below).
		String survey = value("SELECT text FROM t_interaction WHERE idInterview = ? AND type = 'survey'", code);
		UploadInterviewActivity screen = (UploadInterviewActivity) AppDriver.start(upload);
		Intent next = started(screen, 30000);
		assertEquals("100%", ((TextView) screen.findViewById(R.id.upload_percent)).getText().toString());
		List<Received> recordings = server.received(kind);
		// The server lists what it received in arrival order, so the recordings must arrive in the
		// order given by recorded.
		assertEquals(List.of(recorded), recordings.stream().map(Received::interaction).collect(Collectors.toList()));
		for (Received recording : recordings) {
			// Over 100000 bytes, so an empty or tiny recording can't pass the byte comparison.
			assertTrue(files.get(recording.interaction()).length > 100000);
			assertArrayEquals(files.get(recording.interaction()), recording.bytes());
			assertFalse(new File(dir, recording.interaction()).exists());
		}
		// The server keeps the survey's raw body, so it must equal the stored text exactly.
		assertEquals(survey, server.received("survey").get(0).text());
		assertEquals("0", value("SELECT count(*) FROM t_interaction WHERE idInterview = ?", code));
		assertEquals(code, value("SELECT idInterview FROM t_interview WHERE idInterview = ?", code));
		assertEquals(code, ((Interview) next.getParcelableExtra("interview")).getId());
		return next;
	}

	@Test
	public void awsInterviewIsSentThenTheDocumentsOpen() throws Exception {
		Intent next = uploaded("s3", "demo-q-1", "demo-q-3");
		assertEquals(MultipleDocsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("I listened first.", server.received("text").get(0).fields().get("answer_text"));
		// The survey is marked answered on its answers POST, the written answer on the text POST,
		// and the videos on the S3 upload.
		assertEquals(Set.of("demo-sv-1", "demo-q-1", "demo-q-2", "demo-q-3"), server.answered(code));
	}

	@Test
	public void azureInterviewIsSentThenTheFeedbackOpensWhenNoDocumentsAreAsked() throws Exception {
		// Set before answering, so the inherited helpers work on this interview; the server gives
		// a blob URL only when its storage_version is AZURE.
		code = "AZURE123";
		// The loaded interview is live: without documents the root leaves out the documents links,
		// and the app opens the feedback screen.
		server.interview(code).remove("documents");
		Intent next = uploaded("blob", "azure-q-1");
		assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("BlockBlob", server.received("blob").get(0).fields().get("x-ms-blob-type"));
	}

	@Test
	public void refusedUploadOffersRetryAndARelaunchComesBackToIt() throws Exception {
		only("demo-q-2");
		Intent upload = answerAll();
		// Set only now, after the answers are in. While it is present every interview API call
		// gets 503, though the S3 and blob upload paths don't check it.
		server.interview(code).addProperty("http_status", 503);
		UploadInterviewActivity first = (UploadInterviewActivity) AppDriver.start(upload);
		String retry = first.getString(R.string.activity_error_uploading_try_again);
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenTexts(first).contains(retry), 10000));
		// The candidate leaves and opens the link again: the flow screen's upload step, whose Continue comes back here.
		leave(first);
		InterviewFlowActivity flow = AppDriver.until(AppDriver.start(link(code)), InterviewFlowActivity.class, 3000);
		assertEquals(3, flow.getIntent().getIntExtra("interview_step", -1));
		UploadInterviewActivity again = resume(flow, UploadInterviewActivity.class);
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenTexts(again).contains(retry), 10000));
		// Removed before Retry so that the second attempt goes through.
		server.interview(code).remove("http_status");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MultipleDocsActivity.class.getName(), started(again, 10000).getComponent().getClassName());
		// The written answer was kept across the relaunch and sent on the retry.
		assertEquals("I listened first.", server.received("text").get(0).fields().get("answer_text"));
	}
}
