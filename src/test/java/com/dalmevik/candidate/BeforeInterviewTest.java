/*
 * Robolectric tests of the screens before the recorded interview: welcome, how it works, what you
 * will need, details, permissions, the camera test and the practice questions. They build a fake
 * device with shadowed cameras, a camcorder profile and surface callbacks, tap from screen to
 * screen with AppDriver.next, and move the main looper's clock for timed steps. Flags are set
 * directly in shared preferences and Interview objects to cover the page lists. The permission
 * tests answer the system dialog by calling onRequestPermissionsResult with a chosen result.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalmevik.candidate.activity.*;
import com.dalmevik.candidate.application.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import app.camera.CameraPreview;
import app.common.base.util.CameraUtils;
import app.model.Interview;
import app.util.DocumentPrefs;

/** Welcome, how it works, what you will need, details, permissions, camera test, practice. */
public class BeforeInterviewTest extends ServerTest {

	/**
	 * The app's preferences file; team_color, interview_step and the page flags are edited in it
	 * directly.
	 */
	private static final String PREFS = "com.dalmevik.candidate.PREFERENCE_FILE_KEY";

	/** The device: a back camera and a front camera whose sensor sits at 270 degrees, recording 480p. */
	private static void cameras() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		// The back camera is id 0 and the front camera id 1. The recording profile is registered
		// for camera 1, the one recording opens.
		ShadowCamera.addCameraInfo(1, front);
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_480P,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 48000, 1));
	}

	/** The device's surface under a recording screen's camera preview is created (and sized) or destroyed. */
	private static void surface(Activity screen, boolean shown) {
		// The record view's first child is the CameraPreview, and its SurfaceView's fake holder
		// keeps the registered callbacks.
		SurfaceView view = ((CameraPreview) ((ViewGroup) screen.findViewById(R.id.record_videoview)).getChildAt(0)).getSurfaceView();
		// The callbacks are copied first, so a callback that changes the list does not break the
		// loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			if (shown) {
				callback.surfaceCreated(view.getHolder());
				// The surface is sized 640 by 480, matching the registered profile.
				callback.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, 640, 480);
			} else {
				callback.surfaceDestroyed(view.getHolder());
			}
		}
	}

	/** The system's permission dialog answers the screen's last request for every permission asked; gives the request code. */
	private static int answer(Activity screen, int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		// Every requested permission gets the same result. The request code is returned so callers
		// can check 10 for camera and microphone, or 11 for storage.
		Arrays.fill(results, result);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return request.requestCode;
	}

	private static Activity tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		return AppDriver.next(screen, 5000);
	}

	private static void wait(int seconds) {
		// Advances the main looper's fake clock and runs the timers that fall due; no real time
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The texts of a how-it-works pager's pages, swiped through one by one. */
	private static List<String> pages(FragmentActivity host) {
		Fragment how = host.getSupportFragmentManager().findFragmentByTag("howWorksFragment");
		// Each page is a child fragment carrying its 1-based current_page argument. The pager
		// keeps only pages near the current one, so each page is read right after swiping to it.
		ViewPager pager = how.getView().findViewById(R.id.pager);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			AppDriver.idle();
			for (Fragment page : how.getChildFragmentManager().getFragments()) {
				if (page.getArguments().getInt("current_page") == i + 1) {
					out.add(((TextView) page.getView().findViewById(R.id.tv)).getText().toString());
				}
			}
		}
		return out;
	}

	private static String string(int id) {
		// String resources may hold HTML, so they are compared as rendered plain text.
		return Html.fromHtml(RuntimeEnvironment.getApplication().getString(id)).toString();
	}

	private Activity details() throws Exception {
		// Goes from the welcome screen, through what you will need, to the details screen.
		Activity willNeed = tap(downloaded("DEMO1234"), R.id.welcome_button_begin_iw);
		return tap(willNeed, R.id.will_begin_interview);
	}

	/** Details → video set-up, preview shown, recording started: the camera-test screen. */
	private Activity recording() throws Exception {
		cameras();
		// The cameras are registered before the test screen opens one.
		Activity test = tap(details(), R.id.begin_btnSetupVideo);
		assertTrue(test instanceof VideoCaptureTestActivity);
		surface(test, true);
		test.findViewById(R.id.record_btnRecord).performClick();
		// The front camera, id 1, is the one opened for recording.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		return test;
	}

	/** Records five seconds and stops: the practice-finished screen. */
	private Activity cameraTested() throws Exception {
		Activity test = recording();
		// Five seconds of fake time pass while recording.
		wait(5);
		Activity next = tap(test, R.id.record_btnRecord);
		assertTrue(String.valueOf(next), next instanceof PracticeSessionFinishActivity);
		return next;
	}

	@Test
	public void welcomeShowsTheInterviewAndHowItWorks() throws Exception {
		WelcomeActivity welcome = downloaded("DEMO1234");
		assertEquals("Customer Support Specialist", text(welcome, R.id.welcome_textInterview2));
		assertTrue(text(welcome, R.id.welcome_textInterview3).endsWith("Northwind Traders"));
		assertNotNull(((ImageView) welcome.findViewById(R.id.welcome_Logo)).getDrawable());

		welcome.findViewById(R.id.welcome_button_how_it_works).performClick();
		AppDriver.idle();
		List<String> pages = pages(welcome);
		// This interview gives six pages: the first states its three questions, and the last lists
		// its three documents as dash lines under step6_1.
		assertEquals(6, pages.size());
		assertEquals("The interview has 3 questions.", pages.get(0));
		assertEquals(string(R.string.step6_1) + "\n\n- Curriculum vitae\n- Cover letter\n- Reference letter\n", pages.get(5));

		// HowWorksActivity, given the welcome screen's extras, must show the same pages as the
		// fragment on the welcome screen.
		HowWorksActivity alone = Robolectric.buildActivity(HowWorksActivity.class,
				new Intent(welcome, HowWorksActivity.class).putExtras(welcome.getIntent())).setup().get();
		assertEquals(pages, pages(alone));
	}

	@Test
	public void welcomeWithoutATeamColourShowsTheInterview() throws Exception {
		WelcomeActivity welcome = downloaded("DEMO1234");
		welcome.getSharedPreferences(PREFS, 0).edit().remove("team_color").commit();
		Activity again = AppDriver.start(new Intent(welcome, WelcomeActivity.class));
		assertEquals("Customer Support Specialist", text(again, R.id.welcome_textInterview2));
	}

	@Test
	public void welcomeLeftBeforeBeginRedirectsToTheFlowOnceAndCloses() throws Exception {
		WelcomeActivity welcome = downloaded("DEMO1234");
		InterviewTest.leave(welcome);
		InterviewTest.toFlowOnce(welcome, WelcomeActivity.class);
	}

	@Test
	public void howItWorksPagesFollowTheDocumentsAndFormFlags() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, 0);
		// The two low bits of flags choose textOnlyQuestions and forms. For example, flags 1 gives
		// the count, step3, step4, step5 and step6_1 followed by "- CV". Flags 3 gives the count,
		// step2, steps 3 to 5 and step6_2.
		for (int flags = 0; flags < 4; flags++) {
			boolean documents = (flags & 1) != 0;
			boolean form = (flags & 2) != 0;
			prefs.edit().putBoolean("textOnlyQuestions", documents).putBoolean("forms", form).commit();
			Interview interview = new Interview();
			interview.setQuestions(4);
			interview.setStarted(documents);
			interview.setFinished(form);
			// With the form flag, the document list is empty.
			interview.setDocuments(new ArrayList<>(form ? List.of() : List.of("CV")));
			FragmentActivity how = Robolectric.buildActivity(HowWorksActivity.class,
					new Intent().putExtra("interview", interview)).setup().get();

			List<String> expected = new ArrayList<>(List.of("The interview has 4 questions."));
			if (form) {
				expected.add(string(R.string.step2));
			}
			expected.addAll(List.of(string(R.string.step3), string(R.string.step4), string(R.string.step5)));
			if (documents) {
				expected.add(form ? string(R.string.step6_2) : string(R.string.step6_1) + "\n\n- CV\n");
			}
			assertEquals("flags " + flags, expected, pages(how));
		}
	}

	@Test
	public void howItWorksRecreatedAfterRotationKeepsOnePager() {
		Interview interview = new Interview();
		interview.setQuestions(4);
		interview.setDocuments(new ArrayList<>());
		ActivityController<HowWorksActivity> controller = Robolectric.buildActivity(HowWorksActivity.class,
				new Intent().putExtra("interview", interview)).setup();
		// Recreating, as on rotation, must reuse the restored fragment rather than add a second
		// pager.
		controller.recreate();
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void willNeedLeadsToTheInterviewDetails() throws Exception {
		Activity details = details();
		assertTrue(details instanceof InterviewDetailActivity);
		// The details screen reports 3 questions, split into 2 video answers and 1 written answer,
		// with the three document names joined by commas.
		assertEquals("Questions: 3", text(details, R.id.begin_questions));
		assertEquals("Estimated duration: 20 minutes", text(details, R.id.begin_duration));
		assertEquals("Video answers: 2", text(details, R.id.begin_video_response));
		assertEquals("Written answers: 1", text(details, R.id.begin_written_response));
		assertEquals("Documents to upload: Curriculum vitae, Cover letter, Reference letter", text(details, R.id.begin_documents));
	}

	@Test
	public void willNeedWithoutATeamColourShows() throws Exception {
		WelcomeActivity welcome = downloaded("DEMO1234");
		welcome.getSharedPreferences(PREFS, 0).edit().remove("team_color").commit();
		Activity willNeed = tap(welcome, R.id.welcome_button_begin_iw);
		assertTrue(willNeed instanceof WillNeedActivity);
		// Without a team colour, the will-need screen still opens and redirects nowhere.
		assertTrue(AppDriver.started(willNeed).isEmpty());
	}

	@Test
	public void willNeedAndDetailsLeftRedirectToTheFlowOnceAndClose() throws Exception {
		Activity details = details();
		InterviewTest.leave(details);
		// Android neither starts nor resumes an activity that finished in onCreate.
		ActivityController<WillNeedActivity> willNeed = Robolectric.buildActivity(WillNeedActivity.class).create();
		if (!willNeed.get().isFinishing()) {
			willNeed.start().resume();
		}
		// After details was left, a fresh WillNeedActivity starts only the flow and finishes
		// itself.
		assertEquals(List.of(InterviewFlowActivity.class.getName()), AppDriver.started(willNeed.get()));
		assertTrue(willNeed.get().isFinishing());
		InterviewTest.toFlowOnce(details, InterviewDetailActivity.class);
	}

	@Test
	public void documentPrefsGaps() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gaps", 0);
		// document1 and document3 are stored with a gap. getDocuments lists both, but the text and
		// HTML forms stop at the first missing number: with document1 removed they give null and
		// the empty string.
		prefs.edit().putString("document1", "CV").putString("document3", "ID").commit();
		DocumentPrefs documents = new DocumentPrefs(prefs);
		assertEquals(List.of("CV", "ID"), documents.getDocuments());
		assertEquals("CV", documents.getDocumentsText());
		assertEquals("&#8226; CV<br />", documents.getDocumentsHtml());
		prefs.edit().remove("document1").commit();
		assertEquals(List.of("ID"), documents.getDocuments());
		assertNull(documents.getDocumentsText());
		assertEquals("", documents.getDocumentsHtml());
	}

	@Test
	public void deniedCameraShowsTheRequestScreenWhichClosesWhenGranted() throws Exception {
		Activity details = details();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AppConfig.requiredPermissions);
		details.findViewById(R.id.begin_btnSetupVideo).performClick();
		// Denying camera and microphone answers request 10 and leads to the permission request
		// screen.
		assertEquals(10, answer(details, PackageManager.PERMISSION_DENIED));
		Activity request = AppDriver.next(details, 5000);
		assertTrue(request instanceof PermissionRequestActivity);
		assertEquals(string(R.string.permission_request_record_audio_camera), text(request, R.id.permission_request_text));

		// Granted before tapping the settings button, so the screen finishes instead of asking
		// again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConfig.requiredPermissions);
		request.findViewById(R.id.permission_request_settings).performClick();
		assertTrue(request.isFinishing());
	}

	@Test
	public void deniedStorageShowsTheRequestScreenThenSettingsAndClosesWhenGranted() throws Exception {
		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
		Activity main = AppDriver.start(link("DEMO1234"));
		// Denied storage is requested as soon as the link opens the main screen, with code 11.
		assertEquals(11, answer(main, PackageManager.PERMISSION_DENIED));
		Activity request = AppDriver.next(main, 5000);
		assertEquals(string(R.string.permission_request_storage), text(request, R.id.permission_request_text));

		// While still denied, the settings button asks again. A second denial opens the app
		// details settings, and the screen stays open.
		request.findViewById(R.id.permission_request_settings).performClick();
		answer(request, PackageManager.PERMISSION_DENIED);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(request).getNextStartedActivity().getAction());
		assertFalse(request.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
		request.findViewById(R.id.permission_request_settings).performClick();
		assertTrue(request.isFinishing());
	}

	@Test
	public void cameraTestWithAValidFileGoesToThePracticeFinishedScreen() throws Exception {
		cameraTested();
		// The camera test's recording is saved as myvideo in the app's external files directory.
		File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "myvideo");
		assertTrue(video.length() > 25 * 1024);
	}

	@Test
	public void cameraTestThatLostItsRecordingShowsTheVideoErrorInTheFlow() throws Exception {
		Activity test = recording();
		wait(5);
		// Destroying the surface during recording loses the file. Stopping then leads to the flow
		// with the video error dialog, whose OK returns to the welcome screen.
		surface(test, false);
		Activity flow = tap(test, R.id.record_btnRecord);
		assertTrue(flow instanceof InterviewFlowActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.interview_flow_video_not_exists_error_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.next(flow, 5000) instanceof WelcomeActivity);
	}

	@Test
	public void recordedVideoNeedsMoreThan25KiB() throws Exception {
		VideoCaptureTestActivity test = Robolectric.buildActivity(VideoCaptureTestActivity.class).setup().get();
		File video = new File(test.getExternalFilesDir(null), "short");
		// A missing file is not valid, and the check result stays 0.
		assertFalse(test.isFileValid(video.getPath()));
		assertEquals(0, test.getFileCheckResult());
		// 26624 bytes is 26 KiB. One byte less fails and 26624 passes, and the check result is 1
		// once the file exists, whatever its size.
		for (int size : new int[] {26623, 26624}) {
			try (FileOutputStream out = new FileOutputStream(video)) {
				out.write(new byte[size]);
			}
			assertEquals(size == 26624, test.isFileValid(video.getPath()));
			assertEquals(1, test.getFileCheckResult());
		}
	}

	@Test
	public void cameraFollowsTheScreenRotation() {
		cameras();
		Activity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// At rotation 0, with the front sensor at 270, the display orientation is 90 and the
		// recording orientation 270. At ROTATION_90 both become 0.
		assertEquals(90, CameraUtils.getDisplayOrientation(screen));
		assertEquals(270, CameraUtils.getRecordingOrientation());
		shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(0, CameraUtils.getDisplayOrientation(screen));
		assertEquals(0, CameraUtils.getRecordingOrientation());
	}

	@Test
	public void twoPracticeQuestionsThenBeginOpensTheFirstInteraction() throws Exception {
		// From the finished camera test: practice again, then begin the practice.
		Activity screen = tap(tap(cameraTested(), R.id.practice_session_btnAgain), R.id.begin_practice_btnBegin);
		for (int question = 1; question <= 2; question++) {
			assertEquals("Question " + question + " of 2", text(screen, R.id.question_video_title));
			screen = tap(screen, R.id.question_video_continue);
			// The question video is marked as watched by calling its completion listener directly.
			shadowOf((VideoView) screen.findViewById(R.id.practice_question_VideoView)).getOnCompletionListener().onCompletion(null);
			screen = tap(screen, R.id.practice_question_btnAnswer);
			assertTrue(screen instanceof PracticeQuestionThinkingActivity);
			// Eleven seconds outlast the thinking timer, which then starts the record screen.
			wait(11);
			screen = AppDriver.next(screen, 5000);
			surface(screen, true);
			wait(5);
			screen = tap(screen, R.id.record_btnRecord);
			assertEquals("Your answer to question " + question + " of 2 has been saved.", text(screen, R.id.beg_practice_qthinking_txtMessage));
			// Each answer is saved as practice_interview_0N_.mp4, N being the question number, and
			// must exceed 25 KiB.
			assertTrue(new File(screen.getExternalFilesDir(null), "practice_interview_0" + question + "_.mp4").length() > 25 * 1024);
			screen = tap(screen, R.id.beg_practice_qfinished_btnContinue);
		}
		assertTrue(screen instanceof PracticeSessionFinishActivity);
		// currentQuestion is back at 1 after the practice.
		assertEquals(1, AppConfig.currentQuestion);
		assertTrue(tap(screen, R.id.practice_session_btnBegin) instanceof PromoVideoActivity);
	}

	@Test
	public void practiceScreensOpenWithoutATeamColour() throws Exception {
		Activity welcome = downloaded("DEMO1234");
		RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, 0).edit().remove("team_color").commit();
		AppDriver.start(new Intent(welcome, PracticeActivity.class));
		AppDriver.start(new Intent(welcome, PracticeQuestionSummary.class));
		AppDriver.start(new Intent(welcome, PracticeSessionFinishActivity.class));
		Activity question = AppDriver.start(new Intent(welcome, PracticeQuestionActivity.class));
		assertNotNull(shadowOf((VideoView) question.findViewById(R.id.practice_question_VideoView)).getOnCompletionListener());
		// A thinking time of 10 seconds has run out after 11, and the record screen is the only
		// one started.
		Activity thinking = AppDriver.start(new Intent(welcome, PracticeQuestionThinkingActivity.class).putExtra("TimeToThink", 10));
		wait(11);
		assertEquals(List.of(PracticeQuestionRecordActivity.class.getName()), AppDriver.started(thinking));
		AppDriver.start(new Intent(welcome, PracticeQuestionFinishedActivity.class));
	}

	@Test
	public void practiceScreenLeftMidwayGoesOnceToTheFlowAndCloses() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, 0);
		for (Class<? extends Activity> type : List.of(PracticeQuestionSummary.class, PracticeQuestionActivity.class,
				PracticeQuestionThinkingActivity.class, PracticeQuestionFinishedActivity.class, PracticeSessionFinishActivity.class)) {
			// The summary screen resumes from step 98 and the others from 99. Each must go once to
			// the flow and close.
			prefs.edit().putInt("interview_step", type == PracticeQuestionSummary.class ? 98 : 99).commit();
			InterviewTest.toFlowOnce(RuntimeEnvironment.getApplication(), type);
		}
	}

	@Test
	public void beginAfterThePracticeOpensAFirstSurveyOrSelfHostedPromo() throws Exception {
		// AZURE123 begins with a survey and NODOCS12 with the self-hosted promo. Begin starts
		// exactly that screen and finishes the practice-finished screen.
		for (Map.Entry<String, Class<?>> first : Map.<String, Class<?>>of("AZURE123", SurveyActivity.class, "NODOCS12", PromoVideoSelfHostedActivity.class).entrySet()) {
			Activity finish = AppDriver.start(new Intent(downloaded(first.getKey()), PracticeSessionFinishActivity.class));
			finish.findViewById(R.id.practice_session_btnBegin).performClick();
			assertEquals(first.getKey(), List.of(first.getValue().getName()), AppDriver.started(finish));
			assertTrue(finish.isFinishing());
		}
	}
}
