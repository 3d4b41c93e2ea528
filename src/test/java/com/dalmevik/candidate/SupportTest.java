/*
 * Exercises the support panel and the contact form against the test server. redirect and
 * downloaded reach screens that carry a support icon, openPanel clicks the icon and looks up the
 * panel fragment by tag once the animations settle, and clicked presses a panel item and reads the
 * link of the activity it started. installViewer together with checkActivities decides which links
 * can resolve, so the rate-app item can be seen falling back from the store scheme to the web
 * page. Further tests send a message to the helpdesk, cut the server off to see the failure
 * dialog, and check which helpdesk settings ZendeskConfig returns for each domain.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.dalmevik.candidate.activity.MainCandidateActivity;
import com.dalmevik.candidate.activity.MainRedirectActivity;
import com.dalmevik.candidate.activity.SupportActivity;
import com.dalmevik.candidate.activity.SupportFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.util.ZendeskConfig;
import stubs.server.InterviewServer.Received;

public class SupportTest extends ServerTest {

	/** The app opened from the launcher, without a link: the redirect screen. */
	private static MainRedirectActivity redirect() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dalmevik.candidate", MainCandidateActivity.class.getName());
		return (MainRedirectActivity) AppDriver.next(AppDriver.start(launcher), 2000);
	}

	/** Lets the panel animations run out. */
	private static void settle() {
		// One second of main-looper time is treated as enough for the panel to finish opening or
		// closing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static SupportFragment openPanel(FragmentActivity activity, int icon) {
		activity.findViewById(icon).performClick();
		settle();
		// Null when no fragment with that tag is attached.
		return (SupportFragment) activity.getSupportFragmentManager().findFragmentByTag("supportFragment");
	}

	/** An installed app that views links of the scheme. */
	private static void installViewer(String scheme) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The package and class names are made up; only the filter added below matters for
		// resolution.
		ComponentName viewer = new ComponentName("com.example." + scheme, "com.example." + scheme + ".View");
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// CATEGORY_DEFAULT is required because an implicit intent started as an activity carries
		// that category and matches only filters that declare it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(viewer, filter);
	}

	private static String clicked(Activity activity, SupportFragment panel, int item) {
		panel.getView().findViewById(item).performClick();
		// getNextStartedActivity consumes the recorded intent, so two calls in a row read two
		// clicks in order; if nothing was started it returns null and this line throws.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void supportIconOpensThePanelAndBackClosesIt() throws Exception {
		MainRedirectActivity redirect = redirect();
		SupportFragment panel = openPanel(redirect, R.id.main_redirect_support);
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		List<String> texts = AppDriver.texts(panel.getView());
		assertTrue(texts.toString(), texts.contains("Version 1.0") && texts.contains("© " + year));
		// A down event and an up event together make a full back press.
		redirect.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		redirect.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertNull(redirect.getSupportFragmentManager().findFragmentByTag("supportFragment"));
		// Back closed only the panel, and the screen itself stays open.
		assertFalse(redirect.isFinishing());
	}

	@Test
	public void rateAppOpensTheStoreAndHelpCentreItsPage() throws Exception {
		// With activity checking on, starting an intent that no installed app resolves throws, so
		// only the schemes given a viewer here can open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		installViewer("market");
		installViewer("https");
		MainRedirectActivity redirect = redirect();
		SupportFragment panel = openPanel(redirect, R.id.main_redirect_support);
		// Both market and https have viewers, so rate app opens the store link directly.
		assertEquals("market://details?id=com.dalmevik.candidate", clicked(redirect, panel, R.id.support_fragment_rate_app));
		assertEquals(redirect.getString(R.string.support_help_center_link), clicked(redirect, panel, R.id.support_fragment_help_center));
	}

	@Test
	public void rateAppWithoutStoreOpensTheWebPage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Only http has a viewer, so the store scheme cannot resolve and rate app falls back to
		// the web page.
		installViewer("http");
		MainRedirectActivity redirect = redirect();
		SupportFragment panel = openPanel(redirect, R.id.main_redirect_support);
		assertEquals("http://play.google.com/store/apps/details?id=com.dalmevik.candidate",
				clicked(redirect, panel, R.id.support_fragment_rate_app));
	}

	@Test
	public void contactUsSendsTheMessageToTheHelpdesk() throws Exception {
		Activity welcome = downloaded("DEMO1234");
		SupportFragment panel = openPanel((FragmentActivity) welcome, R.id.actionbar_support);
		panel.getView().findViewById(R.id.support_fragment_contact_us).performClick();
		SupportActivity support = (SupportActivity) AppDriver.next(welcome, 2000);
		assertEquals("alex.candidate@example.com", ((EditText) support.findViewById(R.id.support_activity_email)).getText().toString());
		// Dialog count taken before sending, to check afterwards that no error dialog was added.
		int dialogs = ShadowDialog.getShownDialogs().size();
		support.findViewById(R.id.support_activity_send).performClick(); // empty: not sent
		((EditText) support.findViewById(R.id.support_activity_message)).setText("The camera does not start.");
		support.findViewById(R.id.support_activity_send).performClick();
		// Up to 10000 for the send to complete and the form to close itself.
		assertTrue(AppDriver.waitFor(support::isFinishing, 10000));
		assertEquals(support.getString(R.string.support_ticket_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no failure from an empty ticket either
		// Exactly one ticket reached the server, which shows that the empty first press sent
		// nothing.
		List<Received> tickets = server.received("ticket");
		assertEquals(1, tickets.size());
		// The request body is JSON whose ticket object holds requester.email and comment.body.
		JsonObject ticket = JsonParser.parseString(tickets.get(0).text()).getAsJsonObject().getAsJsonObject("ticket");
		assertEquals("alex.candidate@example.com", ticket.getAsJsonObject("requester").get("email").getAsString());
		assertEquals("The camera does not start.", ticket.getAsJsonObject("comment").get("body").getAsString());
	}

	@Test
	public void unsentMessageShowsTheFailureAndStays() throws Exception {
		MainRedirectActivity redirect = redirect();
		openPanel(redirect, R.id.main_redirect_support).getView().findViewById(R.id.support_fragment_contact_us).performClick();
		SupportActivity support = (SupportActivity) AppDriver.next(redirect, 2000);
		// With the server stopped, the send below cannot connect.
		server.stop();
		EditText message = support.findViewById(R.id.support_activity_message);
		message.setText("Hello?");
		support.findViewById(R.id.support_activity_send).performClick();
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
		assertTrue(AppDriver.screenTexts(support).contains(support.getString(R.string.support_ticket_failed_title)));
		// The typed message is still there after the failure.
		assertEquals("Hello?", message.getText().toString());
		assertFalse(support.isFinishing());
	}

	@Test
	public void helpdeskIsChosenByDomain() {
		// A domain listed in the config gets its own API address and token.
		ZendeskConfig zendesk = ZendeskConfig.getInstance("env-b.example");
		assertEquals("https://support-a.example/api/v2/tickets.json", zendesk.getApiUrl());
		assertEquals("agent@helpdesk.example/token:ZENDESK_API_TOKEN_A", zendesk.getApiToken());
		// the app's own environments are no helpdesk domain: they fall to the default
		zendesk = ZendeskConfig.getInstance("staging.example");
		// getDomain reports which entry was used; the staging domain falls to env-main.
		assertEquals("env-main.example", zendesk.getDomain());
		assertEquals("https://support.example/api/v2/tickets.json", zendesk.getApiUrl());
		assertEquals("agent@helpdesk.example/token:ZENDESK_API_TOKEN_B", zendesk.getApiToken());
		assertEquals("env-e.example", ZendeskConfig.getInstance("env-e.example").getDomain());
		// Null also gives the default entry.
		assertEquals("env-main.example", ZendeskConfig.getInstance(null).getDomain());
		// a holder keeps its own domain's address and token when another domain is asked for
		ZendeskConfig held = ZendeskConfig.getInstance("env-e.example");
		ZendeskConfig.getInstance("env-a.example");
		// The expected values equal the default entry's, which held received for env-e before the
		// env-a lookup.
		assertEquals("https://support.example/api/v2/tickets.json", held.getApiUrl());
		assertEquals("agent@helpdesk.example/token:ZENDESK_API_TOKEN_B", held.getApiToken());
	}
}
