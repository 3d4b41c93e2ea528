/*
 * Checks a launcher start without a link. With permissions granted the app moves on to the
 * redirect screen; without them it asks for the configured permissions.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalmevik.candidate.activity.MainCandidateActivity;
import com.dalmevik.candidate.activity.MainRedirectActivity;
import com.dalmevik.candidate.application.AppConfig;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {

	/**
	 * The explicit intent that a home-screen icon sends.
	 */
	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dalmevik.candidate", MainCandidateActivity.class.getName());
	}

	@Test
	public void withoutLinkLandsOnRedirectScreen() throws Exception {
		AppDriver.grantAll();
		// The activity started from the main screen within 2000.
		Activity front = AppDriver.next(AppDriver.start(launcher()), 2000);
		assertTrue(front instanceof MainRedirectActivity);
	}

	@Test
	public void asksForStorageWhenNotGranted() throws Exception {
		// No grantAll here, so the permissions start out denied.
		Activity main = AppDriver.start(launcher());
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// 11 is the request code the app passes, and the permissions must equal
		// AppConfig.permissions in the same order.
		assertEquals(11, request.requestCode);
		assertEquals(Arrays.asList(AppConfig.permissions), Arrays.asList(request.requestedPermissions));
	}
}
