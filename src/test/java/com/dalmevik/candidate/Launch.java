/*
 * Launches the app under Robolectric as the system would, optionally from a link, and reports the
 * screen it ends on as text and as a PNG. start builds the intent from the link property and
 * starts the test server only when a link is given. It then prepares providers, permissions and
 * storage, follows the started activities to the one in front and hands that screen to show. The
 * finally block stops the server even when a step throws.
 */
package com.dalmevik.candidate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalmevik.candidate.activity.MainCandidateActivity;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.InterviewServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (run by start.sh, not by the test suite): launches MainCandidateActivity as Android
 * does, with the launcher intent or, when the system property "link" is set, a VIEW intent for that link; prints the
 * screen in front and writes a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// An absent and an empty link property both mean a launcher start.
		String link = System.getProperty("link", "");
		Intent intent;
		if (link.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}
		// The explicit class name sends both kinds of intent straight to the main screen.
		intent.setClassName("com.dalmevik.candidate", MainCandidateActivity.class.getName());
		// Null without a link, which the finally block checks before stopping.
		InterviewServer server = link.isEmpty() ? null : InterviewServer.start();
		try {
			AppDriver.startProviders();
			AppDriver.grantAll();
			AppDriver.storage(8000);
			// The activity that AppDriver.follow returns, after up to 3000 of waiting, is the one
			// printed and drawn.
			show(AppDriver.follow(AppDriver.start(intent), 3000));
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private static void show(Activity front) throws Exception {
		System.out.println("Activity in front: " + front.getClass().getName());
		for (String text : AppDriver.screenTexts(front)) {
			System.out.println("  | " + text);
		}
		View root = front.getWindow().getDecorView();
		DisplayMetrics metrics = front.getResources().getDisplayMetrics();
		// The decor view is measured and laid out at exactly the display size before drawing,
		// since a view never laid out would draw at zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		// ARGB_8888 keeps full color and alpha; PNG is lossless, so the quality of 100 has no
		// effect.
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and an existing file is
		// overwritten.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
