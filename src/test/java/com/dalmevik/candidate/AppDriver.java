/*
 * Stands in for the Android system around Robolectric: it sets up providers and permissions,
 * builds each activity from the intent another one started, and drives the paused main looper.
 * next, follow and until all rest on waitFor, which alternates idling the looper with short real
 * sleeps so background threads can post their results. started and next both consume the shadow's
 * queue of started intents, so an intent taken by one is gone for the other. The text helpers walk
 * the visible view tree, the latest shown dialog and the loaded WebView HTML, for substring
 * checks.
 */
package com.dalmevik.candidate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Drives the app as Android would: starts activities from the intents the app sends, runs the main looper and waits for background work. */
public final class AppDriver {

	private AppDriver() {
	}

	/** Creates the manifest's content providers, as Android does when it starts the app's process (Firebase starts from one). */
	public static void startProviders() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
		for (ProviderInfo provider : info.providers) {
			@SuppressWarnings("unchecked")
			Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(provider.name);
			Robolectric.setupContentProvider(type, provider.authority);
		}
	}

	/** Grants every runtime permission the manifest asks for, as a user who allowed them. */
	public static void grantAll() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Grants exactly the permissions the manifest requests.
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** Gives the device's data partition that many free megabytes. */
	public static void storage(long megabytes) {
		// 256 blocks of 4 KiB make one megabyte, so 100 gives 25600 blocks, used for total, free
		// and available alike. The int cast bounds this at about 8.3 million megabytes.
		int blocks = (int) (megabytes * 256); // 4 KiB blocks
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
	}

	/** Starts an activity with its intent through its whole start-up. */
	public static Activity start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, post-create, resume and visible; the idle after it runs
		// whatever those steps posted.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper until it is empty. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, letting background threads work, until the condition holds or the time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		// The deadline is in real time. The condition is always checked at least once, even for 0
		// ms, and once more after the deadline passes before false is returned.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// A real sleep gives background threads time to work; the looper's clock does not
			// move.
			Thread.sleep(20);
		}
	}

	/** The next activity the given one starts, started in turn, or null when it starts none within the time. */
	public static Activity next(Activity from, long millis) throws Exception {
		final Intent[] started = new Intent[1];
		// The array lets the lambda keep the intent it pulled. Pulling removes it from the queue,
		// so the first intent found is kept.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
		// Returns null when nothing starts in time, or when the intent is implicit, such as a
		// browser VIEW intent.
		return started[0] == null || started[0].getComponent() == null ? null : start(started[0]);
	}

	/** The class names of the activities the given one has started and nobody followed yet, in order (each redirect counts). */
	public static List<String> started(Activity from) {
		List<String> names = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			// Implicit intents are listed by their action.
			names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
		}
		return names;
	}

	/** Follows the chain of started activities until one starts no other within the quiet time. */
	public static Activity follow(Activity activity, long quietMillis) throws Exception {
		Activity next;
		// The chain ends at the first activity that starts nothing for the whole quietMillis.
		while ((next = next(activity, quietMillis)) != null) {
			activity = next;
		}
		return activity;
	}

	/** Follows the chain of started activities until one of the given type is in front; fails when the chain stops before. */
	public static <T extends Activity> T until(Activity activity, Class<T> type, long millis) throws Exception {
		// Each hop gets its own millis, so the total wait can be several times that value.
		while (!type.isInstance(activity)) {
			Activity next = next(activity, millis);
			if (next == null) {
				throw new AssertionError("stopped at " + activity.getClass().getSimpleName() + ", not " + type.getSimpleName());
			}
			activity = next;
		}
		return type.cast(activity);
	}

	/** The texts of the visible text views under a view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	/** The texts of the activity's window and of the dialog in front of it, if any. */
	public static List<String> screenTexts(Activity activity) {
		List<String> out = texts(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.addAll(texts(dialog.getWindow().getDecorView()));
		}
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Texts are trimmed, and blank ones are dropped.
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
			// Flattens the page: style and script blocks go with their content, tags become spaces
			// and whitespace runs collapse. For example, "<p>Hi<b>you</b></p>" becomes "Hi you".
			out.add(html.replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
