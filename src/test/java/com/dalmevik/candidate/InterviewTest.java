/*
 * Base for interview tests. A subclass first trims the served interview to the interactions it
 * needs with only, then calls flow to pass the link, the policy and the download and open the flow
 * screen at step 2, and drives it with resume. frontCamera registers the camera the recording
 * screen can find, and surfaceReady then does the system's part of creating its preview surface.
 * value reads the app's own database to check what was stored, while later, leave, find and bridge
 * act on the main looper, the screen lifecycle, the view tree and the survey page's script bridge.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalmevik.candidate.activity.InterviewFlowActivity;
import com.dalmevik.candidate.activity.QuestionRecordActivity;
import com.dalmevik.candidate.activity.SurveyActivity;
import com.google.gson.JsonArray;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import app.storage.CandidateDatabaseHelper;

/** A test of the real interview on one of the stand-in's interviews, entered at the flow screen's step 2 as a resumed interview is. */
public abstract class InterviewTest extends ServerTest {

	/**
	 * Interview code that only and flow both read, so a subclass that serves another interview
	 * must set it before calling either.
	 */
	protected String code = "DEMO1234";

	/** Keeps only these interactions of the interview, in its order (the app goes on from a question only to a transition or question). */
	protected void only(String... ids) {
		JsonArray items = server.interview(code).getAsJsonArray("interactions");
		// Walks from the end so that removing item i never shifts the indices still to visit; for
		// example, with interactions a, b, c and only("c"), index 1 and then index 0 are removed
		// and c stays.
		for (int i = items.size() - 1; i >= 0; i--) {
			// Matching is by the interaction's id string; ids that the interview lacks are simply
			// ignored.
			if (!Arrays.asList(ids).contains(items.get(i).getAsJsonObject().get("id").getAsString())) {
				items.remove(i);
			}
		}
	}

	/** Downloads the interview and opens the flow screen at step 2, as a resumed interview does. */
	protected InterviewFlowActivity flow() throws Exception {
		// The welcome screen returned after the download serves only as the context of the intent
		// below.
		Activity welcome = downloaded(code);
		return (InterviewFlowActivity) AppDriver.start(new Intent(welcome, InterviewFlowActivity.class).putExtra("interview_step", 2));
	}

	/** Creates the screen while a step that leads to the flow screen is stored: it sends the candidate there once and leaves the back stack. */
	protected static Activity toFlowOnce(Context from, Class<? extends Activity> type) throws Exception {
		Activity screen = AppDriver.start(new Intent(from, type));
		// The screen must have started exactly one activity, the flow screen, compared by class
		// name; the failure message names the screen type.
		assertEquals(type.getSimpleName(), Arrays.asList(InterviewFlowActivity.class.getName()), AppDriver.started(screen));
		// Finishing is what takes the screen off the back stack, so back from the flow screen
		// cannot return to it.
		assertTrue(type.getSimpleName(), screen.isFinishing());
		return screen;
	}

	/** Continue on the flow screen: the screen of the pending interaction. */
	protected static <T extends Activity> T resume(InterviewFlowActivity flow, Class<T> type) throws Exception {
		flow.findViewById(R.id.interview_flow_btnContinue).performClick();
		// AppDriver.until waits up to 3000 for the flow to bring up a screen of the given type.
		return AppDriver.until(flow, type, 3000);
	}

	protected static String value(String sql, String... args) {
		// Opens a new helper on the app's database on every call, and try-with-resources closes
		// the cursor; the result is the first column of the first row, or null when the query
		// matches no row.
		try (Cursor cursor = new CandidateDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	protected static void later(long seconds) {
		// Advances the main looper's clock and runs whatever work falls due in that time; for
		// example, later(61) runs anything posted with a delay of up to 61 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The candidate switches to another app (home): the screen is paused and stopped. */
	protected static void leave(Activity activity) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause comes before stop, the order Android uses when another app comes to the front; the
		// activity is not destroyed.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
	}

	/**
	 * Depth-first pre-order search: the view itself if it matches, else the first match among its
	 * children in order, else null.
	 */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof test in the loop condition ends the loop at once on a leaf view, so the
		// cast never fails.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static VideoView video(Activity activity) {
		// Searching from the decor view covers the whole window, not only the content layout.
		return find(activity.getWindow().getDecorView(), VideoView.class);
	}

	/** A device with a front camera that records 480p. */
	protected static void frontCamera() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		// Camera 0 faces the front and has a sensor orientation of 270 degrees.
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
		// The 480p profile of camera 0: a duration of 30, MPEG-4 with H.264 at 2,000,000 bit/s and
		// 30 fps, 640x480, and AAC audio at 96,000 bit/s, 44,100 Hz, one channel.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	/** The system creates the recording screen's preview surface; recording starts by itself. */
	protected static void surfaceReady(QuestionRecordActivity record) {
		// The fake holder only records the callbacks the recording screen registered, and nothing
		// calls them until the test does.
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(find(record.getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
		// surfaceCreated reaches every callback before surfaceChanged, the order the system uses;
		// the 640x480 size matches the 480p profile.
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
		}
		surface.emitSurfaceChanged(0, 640, 480);
	}

	/** The app's JavaScript bridge of the survey page, called as survey-script.js calls it. */
	protected static Object bridge(SurveyActivity survey, String method, Object... args) throws Exception {
		// The object the survey page's WebView registered under the script name Android.
		Object bridge = shadowOf((WebView) survey.findViewById(R.id.activity_survey_webView)).getJavascriptInterface("Android");
		// getMethods lists public methods only, and the match is by name alone, so args must fit
		// the first method found with that name.
		for (Method candidate : bridge.getClass().getMethods()) {
			if (candidate.getName().equals(method)) {
				candidate.setAccessible(true);
				return candidate.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(method);
	}
}
