/*
 * Walks each interview step screen on the interview code DEMO1234 (or NODOCS12), checking which
 * screen each action starts and what it writes to t_interaction and t_interview. The steps are
 * promo videos, transitions, video and text-only questions, recording, written answers and the
 * survey. The tests build on helpers from InterviewTest, such as only, flow, resume, leave,
 * toFlowOnce, later and bridge, and the local helpers read the fixture and database and replay a
 * return to the app. A repeated pattern leaves a screen and then expects a step screen created
 * afterwards to hand control back to InterviewFlowActivity once.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalmevik.candidate.activity.InterviewFlowActivity;
import com.dalmevik.candidate.activity.MainCandidateActivity;
import com.dalmevik.candidate.activity.PromoVideoActivity;
import com.dalmevik.candidate.activity.PromoVideoSelfHostedActivity;
import com.dalmevik.candidate.activity.Question;
import com.dalmevik.candidate.activity.QuestionFinishedActivity;
import com.dalmevik.candidate.activity.QuestionRecordActivity;
import com.dalmevik.candidate.activity.QuestionThinkingActivity;
import com.dalmevik.candidate.activity.QuestionVideoSummary;
import com.dalmevik.candidate.activity.QuestionWrittenResponseActivity;
import com.dalmevik.candidate.activity.QuestionWrittenSummaryActivity;
import com.dalmevik.candidate.activity.QuestionWrittenTimeOverActivity;
import com.dalmevik.candidate.activity.SurveyActivity;
import com.dalmevik.candidate.activity.TextOnlyQuestionActivity;
import com.dalmevik.candidate.activity.Transition;
import com.dalmevik.candidate.activity.UploadInterviewActivity;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.storage.CandidateDatabaseHelper;

/** The real interview on the stand-in's DEMO1234, entered at the flow screen's step 2 as a resumed interview is. */
public class InterviewStepsTest extends InterviewTest {

	/**
	 * Returns the first interaction in the server's JSON for the current code whose id matches, or
	 * null if none does. Tests edit the returned object before the app reads it, as with
	 * maximum_answer_duration.
	 */
	private JsonObject item(String id) {
		for (JsonElement element : server.interview(code).getAsJsonArray("interactions")) {
			if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Returns the completed column as text; in these tests it is "0" before a step is done and "1"
	 * after.
	 */
	private static String completed(String interaction) {
		return value("SELECT completed FROM t_interaction WHERE idInteraction = ?", interaction);
	}

	/**
	 * Joins the two counters with a slash. For example, a finished promo gives "0/1", because it
	 * counts as an interaction but not a question, while a recorded question gives "1/1".
	 */
	private String counts() {
		return value("SELECT questions_completed || '/' || interactions_completed FROM t_interview WHERE idInterview = ?", code);
	}

	/**
	 * The one-element array lets the lambda store its result, since captured locals must be
	 * effectively final. Polling for up to 3000 ms covers activities started after background
	 * work. Robolectric's getNextStartedActivity removes the intent it returns, so a later call
	 * sees the next one.
	 */
	private static String nextStarted(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		AppDriver.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 3000);
		return started[0] == null ? null : started[0].getComponent().getClassName();
	}

	/** ... and comes back to it from the recent apps. */
	private static void comeBack(Activity activity) {
		// Runs restart, start and resume in the order the platform uses when an activity returns
		// to the foreground, then idles so that work those callbacks posted has run before the
		// test checks anything.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
		AppDriver.idle();
	}

	@Test
	public void youTubePromoCuesItsVideoAndContinueMovesOn() throws Exception {
		PromoVideoActivity promo = resume(flow(), PromoVideoActivity.class);
		// The YouTube promo cues the stored video id. Continue marks demo-pv-1 complete and moves
		// on to the survey.
		assertEquals("aBcDeFgHiJk", ((YouTubePlayerView) promo.findViewById(R.id.youtube_view)).getCuedVideoId());
		promo.findViewById(R.id.promo_btnContinue).performClick();
		assertEquals(SurveyActivity.class.getName(), nextStarted(promo));
		assertEquals("1", completed("demo-pv-1"));
		assertEquals("0/1", counts());
	}

	@Test
	public void promoLeftBeforeContinueRedirectsToTheFlowOnceAndCloses() throws Exception {
		PromoVideoActivity promo = resume(flow(), PromoVideoActivity.class);
		// After leaving the promo, both promo screens, the YouTube one and the self-hosted one,
		// redirect to the flow screen when created for the stored step.
		leave(promo);
		toFlowOnce(promo, PromoVideoActivity.class);
		toFlowOnce(promo, PromoVideoSelfHostedActivity.class);
	}

	@Test
	public void selfHostedPromoPlaysTheDownloadedFileAndContinueMovesOn() throws Exception {
		code = "NODOCS12";
		only("nodocs-pv-1", "nodocs-q-1");
		PromoVideoSelfHostedActivity promo = resume(flow(), PromoVideoSelfHostedActivity.class);
		// The self-hosted promo plays a local path that ends with the promo's file name and points
		// to a non-empty downloaded file.
		String played = shadowOf(video(promo)).getVideoURIString();
		assertTrue(played, played.endsWith("/nodocs-promo-1.mp4") && new File(played).length() > 0);
		promo.findViewById(R.id.promo_btnContinue).performClick();
		assertEquals(QuestionVideoSummary.class.getName(), nextStarted(promo));
		assertEquals("1", completed("nodocs-pv-1"));
		assertEquals("0/1", counts());
	}

	@Test
	public void transitionMovesOnWhenItsVideoCompletes() throws Exception {
		only("demo-tr-1", "demo-q-1");
		Transition transition = resume(flow(), Transition.class);
		VideoView video = video(transition);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/demo-transition-1.mp4"));
		// The transition starts nothing while its video plays. Firing the VideoView's completion
		// listener is what moves it to QuestionVideoSummary and marks demo-tr-1 complete.
		assertNull(shadowOf(transition).getNextStartedActivity());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(QuestionVideoSummary.class.getName(), nextStarted(transition));
		assertEquals("1", completed("demo-tr-1"));
		assertEquals("0/1", counts());
	}

	@Test
	public void transitionLeftMidVideoRedirectsToTheFlowOnceAndCloses() throws Exception {
		only("demo-tr-1", "demo-q-1");
		Transition transition = resume(flow(), Transition.class);
		leave(transition);
		toFlowOnce(transition, Transition.class);
		// Coming back after leaving does not add a second redirect: only one InterviewFlowActivity
		// intent has been started, and the transition is finishing.
		comeBack(transition);
		assertEquals(List.of(InterviewFlowActivity.class.getName()), AppDriver.started(transition));
		assertTrue(transition.isFinishing());
	}

	@Test
	public void videoQuestionIsRecordedThenCountedAndDone() throws Exception {
		frontCamera();
		only("demo-q-1", "demo-q-2");
		QuestionVideoSummary summary = resume(flow(), QuestionVideoSummary.class);
		// With two questions kept, the summary shows "Question 1 of 2" and both of its durations.
		assertTrue(AppDriver.screenTexts(summary).containsAll(Arrays.asList("Question 1 of 2", "00:20", "01:30")));
		summary.findViewById(R.id.question_video_continue).performClick();
		Question question = AppDriver.until(summary, Question.class, 3000);
		VideoView video = video(question);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/demo-question-1.mp4"));
		// Answer stays disabled until the recruiter video has completed.
		assertFalse(question.findViewById(R.id.question_recruiter_btnAnswer).isEnabled());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		question.findViewById(R.id.question_recruiter_btnAnswer).performClick();
		QuestionThinkingActivity thinking = AppDriver.until(question, QuestionThinkingActivity.class, 3000);
		thinking.findViewById(R.id.question_thinking_btnRecord).performClick();
		QuestionRecordActivity record = AppDriver.until(thinking, QuestionRecordActivity.class, 3000);
		surfaceReady(record);
		assertTrue(record.isRecording());
		later(10);
		record.findViewById(R.id.record_btnRecord).performClick();
		QuestionFinishedActivity finished = AppDriver.until(record, QuestionFinishedActivity.class, 3000);
		String upload = value("SELECT answer_video_path FROM t_interaction WHERE idInteraction = 'demo-q-1'");
		File answer = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), upload.substring(upload.lastIndexOf('/') + 1));
		// The minimum size works out as 10 * (384000 + 128000) / 8 = 640000 bytes. The file is
		// found by taking the last segment of answer_video_path and looking it up in the external
		// files directory.
		assertTrue(answer.length() >= 10 * (384000 + 128000) / 8);
		finished.findViewById(R.id.question_finished_btnContinue).performClick();
		assertEquals(QuestionWrittenSummaryActivity.class.getName(), nextStarted(finished));
		assertEquals("1", completed("demo-q-1"));
		assertEquals("1/1", counts());
	}

	@Test
	public void recordingKeepsItsCountdownWhenTheSurfaceChangesAgain() throws Exception {
		frontCamera();
		only("demo-q-1");
		QuestionRecordActivity record = (QuestionRecordActivity) AppDriver.start(new Intent(flow(), QuestionRecordActivity.class));
		surfaceReady(record);
		later(10);
		// The surface changes again 10 later-units into the recording. The test expects
		// QuestionFinishedActivity after 81 more units, so the countdown is not restarted by the
		// change.
		shadowOf(find(record.getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		later(81);
		assertEquals(QuestionFinishedActivity.class.getName(), nextStarted(record));
	}

	@Test
	public void finishedScreenCreatedWithTheStoredStepGoesToTheFlowOnceAndCountsNothing() throws Exception {
		only("demo-q-1", "demo-q-2");
		InterviewFlowActivity flow = flow();
		leave(flow);
		// The finished screen, created for the stored step, redirects and is then left. demo-q-1
		// stays at "0" and the counters stay "0/0", so creating that screen counts nothing.
		leave(toFlowOnce(flow, QuestionFinishedActivity.class));
		assertEquals("0", completed("demo-q-1"));
		assertEquals("0/0", counts());
	}

	@Test
	public void questionWithoutRecruiterVideoIsReadThenThoughtAbout() throws Exception {
		only("demo-q-3");
		QuestionVideoSummary summary = resume(flow(), QuestionVideoSummary.class);
		summary.findViewById(R.id.question_video_continue).performClick();
		TextOnlyQuestionActivity text = AppDriver.until(summary, TextOnlyQuestionActivity.class, 3000);
		assertTrue(AppDriver.screenTexts(text).contains("How do you stay calm under pressure?"));
		View answer = text.findViewById(R.id.activity_only_question_answer);
		// Traced clock: after 8 units the screen reads 0:21 with answer disabled, and one more
		// unit gives 0:20 with answer enabled. 21 more units move on to the thinking screen
		// unprompted, carrying TimeToThink 15 and the question text.
		later(8);
		assertTrue(AppDriver.screenTexts(text).contains("0:21") && !answer.isEnabled());
		later(1);
		assertTrue(AppDriver.screenTexts(text).contains("0:20") && answer.isEnabled());
		later(21);
		QuestionThinkingActivity thinking = AppDriver.until(text, QuestionThinkingActivity.class, 3000);
		assertEquals(15, thinking.getIntent().getIntExtra("TimeToThink", 0));
		assertTrue(AppDriver.screenTexts(thinking).contains("How do you stay calm under pressure?"));
	}

	@Test
	public void videoQuestionScreensCreatedWithTheStoredStepGoToTheFlowOnce() throws Exception {
		only("demo-q-3");
		InterviewFlowActivity flow = flow();
		leave(flow);
		toFlowOnce(flow, QuestionVideoSummary.class);
		// Each of the four video-question screens, created for the stored step after leaving the
		// flow, sends control back to the flow once.
		toFlowOnce(flow, Question.class);
		toFlowOnce(flow, TextOnlyQuestionActivity.class);
		toFlowOnce(flow, QuestionThinkingActivity.class);
	}

	@Test
	public void writtenAnswerIsKeptOnPauseAndSubmitted() throws Exception {
		only("demo-q-2");
		QuestionWrittenSummaryActivity summary = resume(flow(), QuestionWrittenSummaryActivity.class);
		// The written summary shows the time limit "10:00" and the character limit "1500".
		assertTrue(AppDriver.screenTexts(summary).containsAll(Arrays.asList("10:00", "1500")));
		summary.findViewById(R.id.question_written_continue).performClick();
		QuestionWrittenResponseActivity response = AppDriver.until(summary, QuestionWrittenResponseActivity.class, 3000);
		assertTrue(AppDriver.screenTexts(response).contains(item("demo-q-2").get("raw_title").getAsString()));
		((EditText) response.findViewById(R.id.question_written_response_answer)).setText("I listened first.");
		// Leaving the screen saves the typed draft to answer_text before anything is submitted.
		leave(response);
		assertEquals("I listened first.", value("SELECT answer_text FROM t_interaction WHERE idInteraction = 'demo-q-2'"));
		// Back to the app: the flow screen, then the question again with the draft.
		comeBack(response);
		InterviewFlowActivity flow = AppDriver.until(response, InterviewFlowActivity.class, 3000);
		summary = resume(flow, QuestionWrittenSummaryActivity.class);
		summary.findViewById(R.id.question_written_continue).performClick();
		response = AppDriver.until(summary, QuestionWrittenResponseActivity.class, 3000);
		EditText answer = response.findViewById(R.id.question_written_response_answer);
		assertEquals("I listened first.", answer.getText().toString());
		answer.append(" Then I fixed it.");
		response.findViewById(R.id.question_written_response_continue).performClick();
		// Continue first asks for confirmation. The positive button submits the full draft plus
		// the appended text, marks demo-q-2 complete and opens the upload screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(UploadInterviewActivity.class.getName(), nextStarted(response));
		assertEquals("1", completed("demo-q-2"));
		assertEquals("I listened first. Then I fixed it.", value("SELECT answer_text FROM t_interaction WHERE idInteraction = 'demo-q-2'"));
		assertEquals("1/1", counts());
	}

	@Test
	public void writtenResponseCreatedWithTheStoredStepGoesToTheFlowOnceAndPauses() throws Exception {
		only("demo-q-2");
		InterviewFlowActivity flow = flow();
		leave(flow);
		leave(toFlowOnce(flow, QuestionWrittenResponseActivity.class));
	}

	@Test
	public void writtenAnswerIsCutAtTheLengthLimit() throws Exception {
		only("demo-q-2");
		QuestionWrittenSummaryActivity summary = resume(flow(), QuestionWrittenSummaryActivity.class);
		summary.findViewById(R.id.question_written_continue).performClick();
		QuestionWrittenResponseActivity response = AppDriver.until(summary, QuestionWrittenResponseActivity.class, 3000);
		EditText answer = response.findViewById(R.id.question_written_response_answer);
		// With 1499 characters the remaining counter shows 1. Appending two characters stops the
		// text at 1500, and the counter then shows 0.
		answer.setText("x".repeat(1499));
		assertTrue(AppDriver.screenTexts(response).contains("1"));
		answer.append("yz");
		assertEquals(1500, answer.length());
		assertTrue(AppDriver.screenTexts(response).contains("0"));
	}

	@Test
	public void writtenAnswerWithoutAStoredDraftCountsFromTheLimit() throws Exception {
		only("demo-q-2");
		QuestionWrittenSummaryActivity summary = resume(flow(), QuestionWrittenSummaryActivity.class);
		// With answer_text set to NULL, the counter starts at the full limit of 1500.
		new CandidateDatabaseHelper(summary).getWritableDatabase().execSQL("UPDATE t_interaction SET answer_text = NULL WHERE idInteraction = 'demo-q-2'");
		summary.findViewById(R.id.question_written_continue).performClick();
		QuestionWrittenResponseActivity response = AppDriver.until(summary, QuestionWrittenResponseActivity.class, 3000);
		assertTrue(AppDriver.screenTexts(response).contains("1500"));
	}

	@Test
	public void writtenClockRunsFromTheStartWhileAwayAndEndsInTimeOver() throws Exception {
		only("demo-q-2");
		// The duration is lowered to 2 on the fixture before the screen reads it. The 2100 ms
		// sleep while away outlasts it, so on return the flow opens the time-over screen with the
		// draft stored as the answer and the question counted.
		item("demo-q-2").addProperty("maximum_answer_duration", 2);
		QuestionWrittenSummaryActivity summary = resume(flow(), QuestionWrittenSummaryActivity.class);
		summary.findViewById(R.id.question_written_continue).performClick();
		QuestionWrittenResponseActivity response = AppDriver.until(summary, QuestionWrittenResponseActivity.class, 3000);
		((EditText) response.findViewById(R.id.question_written_response_answer)).setText("Half an answer");
		leave(response);
		Thread.sleep(2100);
		comeBack(response);
		InterviewFlowActivity flow = AppDriver.until(response, InterviewFlowActivity.class, 3000);
		QuestionWrittenTimeOverActivity over = resume(flow, QuestionWrittenTimeOverActivity.class);
		assertEquals("1", completed("demo-q-2"));
		assertEquals("Half an answer", value("SELECT answer_text FROM t_interaction WHERE idInteraction = 'demo-q-2'"));
		assertEquals("1/1", counts());
		over.findViewById(R.id.question_written_time_over_continue).performClick();
		assertEquals(UploadInterviewActivity.class.getName(), nextStarted(over));
	}

	@Test
	public void surveyFieldsSentThroughTheBridgeAreStored() throws Exception {
		only("demo-sv-1");
		SurveyActivity survey = resume(flow(), SurveyActivity.class);
		// The survey page is loaded with loadDataWithBaseURL. It must link styles-forms.css, call
		// Android.submitSurvey, and include the German language checkbox.
		String page = shadowOf((WebView) survey.findViewById(R.id.activity_survey_webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("href=\"styles-forms.css\"") && page.contains("Android.submitSurvey(") && page.contains("name=\"survey[languages][German]\""));
		// The regex takes the form's action attribute out of the page. The same string, once
		// passed to submitSurvey, ends up stored in answer_video_path.
		String action = page.replaceAll("(?s).*<form[^>]* action=\"([^\"]*)\".*", "$1");
		bridge(survey, "clearData");
		// Bracketed names become nested JSON: survey[city] becomes survey.city, and
		// survey[languages][English] with "1" becomes languages.English true.
		bridge(survey, "addData", "survey[city]", "Bergen");
		bridge(survey, "addData", "survey[relocate]", "Maybe");
		bridge(survey, "addData", "survey[start]", "In one month");
		bridge(survey, "addData", "survey[languages][English]", "1");
		bridge(survey, "addData", "survey[languages][German]", "1");
		bridge(survey, "addData", "survey[notes]", "Fjords & rain");
		bridge(survey, "submitSurvey", action, 0);
		assertEquals(UploadInterviewActivity.class.getName(), nextStarted(survey));
		JSONObject stored = new JSONObject(value("SELECT text FROM t_interaction WHERE idInteraction = 'demo-sv-1'")).getJSONObject("survey");
		assertEquals("Bergen", stored.getString("city"));
		assertEquals("Maybe", stored.getString("relocate"));
		assertEquals("In one month", stored.getString("start"));
		assertEquals("{\"English\":true,\"German\":true}", stored.getJSONObject("languages").toString());
		assertEquals("Fjords & rain", stored.getString("notes"));
		assertEquals(action, value("SELECT answer_video_path FROM t_interaction WHERE idInteraction = 'demo-sv-1'"));
		assertEquals("1", completed("demo-sv-1"));
		assertEquals("0/1", counts());
	}

	@Test
	public void surveyBridgeKeepsOtherFieldsApartAndRefusesVideoAnswers() throws Exception {
		only("demo-sv-1");
		SurveyActivity survey = resume(flow(), SurveyActivity.class);
		bridge(survey, "clearData");
		bridge(survey, "addData", "token", "t1");
		bridge(survey, "addData", "survey[languages][Spanish]", "1");
		// Submitting with 1 shows the survey dialog and leaves the step incomplete. Submitting
		// with 0 stores the data, and the earlier clearData keeps the dropped Spanish field out,
		// while an unbracketed name such as token stays at the top level.
		bridge(survey, "submitSurvey", "", 1);
		AppDriver.idle();
		assertTrue(AppDriver.screenTexts(survey).toString(), AppDriver.screenTexts(survey).contains(survey.getString(R.string.survey_dialog_title)));
		assertEquals("0", completed("demo-sv-1"));
		bridge(survey, "clearData");
		bridge(survey, "addData", "token", "t1");
		bridge(survey, "addData", "survey[city]", "Oslo");
		bridge(survey, "submitSurvey", "", 0);
		JSONObject stored = new JSONObject(value("SELECT text FROM t_interaction WHERE idInteraction = 'demo-sv-1'"));
		assertEquals("{\"token\":\"t1\",\"survey\":{\"city\":\"Oslo\"}}", stored.toString());
	}

	@Test
	public void surveyOpensWithoutATeamColour() throws Exception {
		only("demo-sv-1");
		InterviewFlowActivity flow = flow();
		// Without a team_color preference, the survey page still loads with its bridge call, and
		// the logo still gets a drawable.
		flow.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit().remove("team_color").commit();
		SurveyActivity survey = resume(flow, SurveyActivity.class);
		assertTrue(shadowOf((WebView) survey.findViewById(R.id.activity_survey_webView)).getLastLoadDataWithBaseURL().data.contains("Android.submitSurvey("));
		assertNotNull(((ImageView) survey.findViewById(R.id.activity_survey_logo)).getDrawable());
	}

	@Test
	public void leavingMidInterviewResumesThroughTheFlowScreen() throws Exception {
		only("demo-tr-1", "demo-q-1");
		Transition transition = resume(flow(), Transition.class);
		leave(transition);
		// A plain launcher start during an unfinished interview ends on InterviewFlowActivity with
		// interview_step 2 and the Resume label. The transition then replays from its start and
		// stays incomplete.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dalmevik.candidate", MainCandidateActivity.class.getName());
		InterviewFlowActivity flow = AppDriver.until(AppDriver.start(launcher), InterviewFlowActivity.class, 3000);
		assertEquals(2, flow.getIntent().getIntExtra("interview_step", -1));
		assertTrue(AppDriver.screenTexts(flow).contains(flow.getString(R.string.interview_flow_btnContinue_Resume)));
		Transition again = resume(flow, Transition.class);
		assertTrue(shadowOf(video(again)).getVideoURIString().endsWith("/demo-transition-1.mp4"));
		assertEquals("0", completed("demo-tr-1"));
	}

	@Test
	public void questionWithoutSubtypeOpensTheWrittenSummary() throws Exception {
		only("demo-q-1");
		InterviewFlowActivity flow = flow();
		// With subtype cleared to NULL, resuming the question opens
		// QuestionWrittenSummaryActivity, the screen that resume is told to expect.
		new CandidateDatabaseHelper(flow).getWritableDatabase().execSQL("UPDATE t_interaction SET subtype = NULL WHERE idInteraction = 'demo-q-1'");
		resume(flow, QuestionWrittenSummaryActivity.class);
	}
}
