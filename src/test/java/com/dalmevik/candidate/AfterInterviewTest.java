/*
 * Robolectric tests of the screens that follow the uploaded answers, run against the fake server
 * and the link and download helpers inherited from ServerTest. Most tests relaunch the app by its
 * link with a stored interview_step, so it resumes mid-flow. They then click through with
 * AppDriver and check both the UI and the requests the server recorded. The helpers chain: resumed
 * builds the start, docs and supportDocs walk to the document screens, and feedback waits for the
 * form page. recruiterScreen starts the last screen directly, skipping the form.
 */
package com.dalmevik.candidate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.candidate.activity.FeedbackActivity;
import com.dalmevik.candidate.activity.InterviewFlowActivity;
import com.dalmevik.candidate.activity.MainRedirectActivity;
import com.dalmevik.candidate.activity.MultipleDocsActivity;
import com.dalmevik.candidate.activity.RecruiterFeedbackActivity;
import com.dalmevik.candidate.activity.RecruiterMessageActivity;
import com.dalmevik.candidate.activity.RedirectActivity;
import com.dalmevik.candidate.activity.SupportDocumentsActivity;
import com.dalmevik.candidate.application.AppConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.model.Attachment;
import app.net.http.CandidateClient;
import app.net.http.HeaderCapture;
import app.util.FeedbackBridge;
import stubs.device.PickableDocuments;

/** Documents, feedback, redirect, message to the recruiter, done: the screens after the answers are uploaded. */
public class AfterInterviewTest extends ServerTest {

	/**
	 * A minimal PDF body in ASCII. Its length is the size sent to prevalidate, and its bytes are
	 * what the document upload must deliver unchanged. It is also reused under other names and
	 * extensions.
	 */
	private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n"
			.getBytes(StandardCharsets.US_ASCII);

	@Before
	public void freshProcess() {
		// sessionState is static, and the feedback test expects it to move from 0 to 1, so every
		// test starts from 0.
		AppConfig.sessionState = 0;
	}

	private static SharedPreferences prefs(Context context) {
		// The app's private preferences file, where the tests seed interview_step and check
		// jsonauth_preference and environment_preference.
		return context.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
	}

	/** The interview downloaded, then the app relaunched by its link with the given step stored: the screen it resumes on. */
	private Activity resumed(int step) throws Exception {
		// commit writes synchronously, so the step is stored before the link relaunch reads it.
		prefs(downloaded("DEMO1234")).edit().putInt("interview_step", step).commit();
		return AppDriver.start(link("DEMO1234"));
	}

	/** Step 96 resumes on the flow's documents step; its Continue leads to the documents screen, once its links are read. */
	private MultipleDocsActivity docs() throws Exception {
		// The redirects from the launch screen to the flow are followed one hop at a time, each
		// hop allowed 5 seconds.
		InterviewFlowActivity flow = AppDriver.until(resumed(96), InterviewFlowActivity.class, 5000);
		flow.findViewById(R.id.interview_flow_btnContinue).performClick();
		MultipleDocsActivity docs = AppDriver.until(flow, MultipleDocsActivity.class, 5000);
		// The documents screen reads its links in the background behind a progress dialog. Waiting
		// until no dialog shows keeps the clicks that follow from racing that request.
		assertTrue(AppDriver.waitFor(AfterInterviewTest::noProgress, 10000));
		return docs;
	}

	private SupportDocumentsActivity supportDocs() throws Exception {
		MultipleDocsActivity docs = docs();
		docs.findViewById(R.id.multiple_docs_continue).performClick();
		// The cast makes the chain fail at once if Continue opens any other screen.
		SupportDocumentsActivity support = (SupportDocumentsActivity) AppDriver.next(docs, 5000);
		assertTrue(AppDriver.waitFor(AfterInterviewTest::noProgress, 10000));
		return support;
	}

	private static boolean noProgress() {
		// Counts as done when no dialog was ever shown or the latest one has been dismissed. This
		// is the sign used everywhere here that a background request has ended.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing();
	}

	private static boolean shows(Activity activity, String text) {
		// Matches by substring over every visible text of the window and the front dialog, so a
		// message inside a longer string still counts.
		return AppDriver.screenTexts(activity).stream().anyMatch(t -> t.contains(text));
	}

	/** The user picks a file for slot 1: the picker's result comes back with the document's content Uri. */
	private static void pick(SupportDocumentsActivity support, String name, byte[] bytes) throws Exception {
		support.findViewById(R.id.multiple_docs_choose1).performClick();
		Intent picker = shadowOf(support).getNextStartedActivity();
		// Slot 1's choose button must fire ACTION_GET_CONTENT; the helper fails if it opens
		// anything else.
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The picker's answer carries a content Uri registered with PickableDocuments, with read
		// permission granted as a real picker would grant it.
		Intent result = new Intent().setData(PickableDocuments.put(name, bytes)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shadowOf(support).receiveResult(picker, Activity.RESULT_OK, result);
	}

	private static int icon(Activity activity, int id) {
		// Gives the resource id the drawable was created from, so file-type icons can be compared
		// with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void laterRecordsTheDelayAndOpensFeedback() throws Exception {
		MultipleDocsActivity docs = docs();
		// Checked empty first, so the later assertion proves the click sent the delay, rather than
		// the resume.
		assertTrue(server.received("delay-submission").isEmpty());
		docs.findViewById(R.id.multiple_docs_later).performClick();
		AppDriver.until(docs, FeedbackActivity.class, 5000);
		// The delay request carries the interview code taken from the link.
		assertEquals("DEMO1234", server.received("delay-submission").get(0).code());
	}

	@Test
	public void laterThatCannotReachTheServerStaysOnTheDocumentsScreen() throws Exception {
		MultipleDocsActivity docs = docs();
		// With the server stopped, the delay request fails. Later being enabled again shows the
		// failure was handled, and nothing may have been started.
		server.stop();
		docs.findViewById(R.id.multiple_docs_later).performClick();
		assertTrue(AppDriver.waitFor(() -> docs.findViewById(R.id.multiple_docs_later).isEnabled(), 10000));
		assertTrue(AppDriver.started(docs).isEmpty());
	}

	@Test
	public void pickedPdfIsPrevalidatedUploadedAndSubmitted() throws Exception {
		SupportDocumentsActivity support = supportDocs();
		pick(support, "cv.pdf", PDF);
		TextView name = support.findViewById(R.id.multiple_docs_doc1_file_name);
		// The picked name appearing and the prevalidate dialog closing together mark the end of
		// the pick handling.
		assertTrue(AppDriver.waitFor(() -> "cv.pdf".equals(name.getText().toString()) && noProgress(), 10000));
		assertEquals(View.VISIBLE, support.findViewById(R.id.multiple_docs_doc1_card).getVisibility());
		assertEquals(R.drawable.icn_doc_pdf, icon(support, R.id.multiple_docs_doc1_file_type));
		// Map.of refuses null values, so location is added separately: the prevalidate body sends
		// location as null next to size, type and filename.
		Map<String, String> sent = new HashMap<>(Map.of("size", "" + PDF.length, "type", "pdf", "filename", "cv.pdf"));
		sent.put("location", null);
		assertEquals(sent, server.received("prevalidate").get(0).fields());
		// Picking only prevalidates; the document bytes are not uploaded yet.
		assertTrue(server.received("document").isEmpty());

		((TextView) support.findViewById(R.id.multiple_docs_profile)).setText("https://www.linkedin.com/in/ada-example");
		support.findViewById(R.id.multiple_docs_submit).performClick();
		// Submitting makes several server calls (document, linked-in-profile, submit) before the
		// feedback screen starts, so the wait is 10 seconds.
		FeedbackActivity feedback = (FeedbackActivity) AppDriver.next(support, 10000);
		// The feedback screen is told through the DOCUMENTS extra that a document went up with the
		// submission.
		assertEquals("Attached", feedback.getIntent().getStringExtra("DOCUMENTS"));
		assertTrue(AppDriver.waitFor(() -> shows(feedback, feedback.getString(R.string.activity_feedback_documents)), 5000));
		assertEquals("cv.pdf", server.received("document").get(0).fileName());
		assertArrayEquals(PDF, server.received("document").get(0).bytes());
		assertEquals("https://www.linkedin.com/in/ada-example", server.received("linked-in-profile").get(0).fields().get("linked_in_profile_url"));
		assertEquals(1, server.received("submit").size());
	}

	@Test
	public void submissionCancelledByLeavingTheScreenCanBeSentAgain() throws Exception {
		SupportDocumentsActivity support = supportDocs();
		View submit = support.findViewById(R.id.multiple_docs_submit);
		submit.performClick();
		// Leaving the screen while the submission runs must cancel it, close its dialog and
		// re-enable the button, so it can be sent again.
		InterviewTest.leave(support);
		assertTrue(AppDriver.waitFor(() -> noProgress() && submit.isEnabled(), 10000));
	}

	@Test
	public void serverRejectionsShowTheirMessage() throws Exception {
		SupportDocumentsActivity support = supportDocs();
		// These are PDF bytes under an exe name, so the refusal rests on the extension. The
		// message shown is the one the server returns.
		pick(support, "setup.exe", PDF);
		assertTrue(AppDriver.waitFor(() -> shows(support, "Files of type exe are not accepted"), 10000));
		// The choose button is still visible, so the slot stays empty after a refusal.
		assertEquals(View.VISIBLE, support.findViewById(R.id.multiple_docs_choose1).getVisibility());

		((TextView) support.findViewById(R.id.multiple_docs_profile)).setText("https://example.com/ada");
		support.findViewById(R.id.multiple_docs_submit).performClick();
		// An address that is not a LinkedIn profile is refused with a message. No screen starts
		// and submit is never requested.
		assertTrue(AppDriver.waitFor(() -> shows(support, "This is not a LinkedIn profile address."), 10000));
		assertNull(shadowOf(support).getNextStartedActivity());
		assertTrue(server.received("submit").isEmpty());
	}

	@Test
	public void documentOnTheServerIsShownAndRemoved() throws Exception {
		// The document is uploaded through CandidateClient before the screen opens, so the screen
		// has to show what the server already holds.
		heldOnServer("Cover.Letter.DOCX");
		SupportDocumentsActivity support = supportDocs();
		assertEquals("Cover.Letter.DOCX", ((TextView) support.findViewById(R.id.multiple_docs_doc1_file_name)).getText().toString());
		// The name has extra dots and an upper-case DOCX extension, yet it still gets the doc
		// icon.
		assertEquals(R.drawable.icn_doc_doc, icon(support, R.id.multiple_docs_doc1_file_type));
		support.findViewById(R.id.multiple_docs_doc1_file_remove).performClick();
		// The slot is checked only after the delete request has arrived and its progress dialog
		// has closed.
		assertTrue(AppDriver.waitFor(() -> !server.received("delete").isEmpty() && noProgress(), 10000));
		assertEquals(View.VISIBLE, support.findViewById(R.id.multiple_docs_choose1).getVisibility());
		assertEquals(View.GONE, support.findViewById(R.id.multiple_docs_doc1_card).getVisibility());
	}

	/** Step 97 resumes on the feedback form, once the WebView has the page. */
	private FeedbackActivity feedback() throws Exception {
		FeedbackActivity feedback = AppDriver.until(resumed(97), FeedbackActivity.class, 5000);
		WebView web = feedback.findViewById(R.id.feedback_webView);
		// The form is loaded with loadDataWithBaseURL, so a recorded load means the page is ready.
		assertTrue(AppDriver.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		return feedback;
	}

	/** What script.js does on submit: hands the form's action and its fields, url-encoded, to the page's "Android" bridge. */
	private static void submitFeedback(FeedbackActivity feedback, String fields) {
		WebView web = feedback.findViewById(R.id.feedback_webView);
		// Reads the form's action attribute from the loaded HTML, as the page script would read
		// form.action.
		Matcher action = Pattern.compile("<form[^>]* action=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(action.find());
		((FeedbackBridge) shadowOf(web).getJavascriptInterface("Android")).submitForm(action.group(1), fields);
	}

	@Test
	public void feedbackFormIsSentThroughTheBridgeThenTheRecruiterScreen() throws Exception {
		FeedbackActivity feedback = feedback();
		String page = shadowOf((WebView) feedback.findViewById(R.id.feedback_webView)).getLastLoadDataWithBaseURL().data;
		// The page must link a relative stylesheet, resolved against its base URL, and must submit
		// through the bridge. Passing page as the message prints it on failure.
		assertTrue(page, page.contains("<LINK href=\"styles-feedback.css\"") && page.contains("Android.submitForm(form.action"));
		// The fields are url-encoded: %5B and %5D are brackets, %20 a space and %2C a comma. The
		// server must receive them decoded.
		submitFeedback(feedback, "feedback%5Brating%5D=4&feedback%5Bdevice%5D=Mostly&feedback%5Bcomment%5D=Clear%20questions%2C%20thanks");
		AppDriver.until(feedback, RecruiterFeedbackActivity.class, 10000);
		// The feedback screen finishes once it hands over to the recruiter screen.
		assertTrue(feedback.isFinishing());
		assertEquals(Map.of("feedback[rating]", "4", "feedback[device]", "Mostly", "feedback[comment]", "Clear questions, thanks"),
				server.received("feedback").get(0).fields());
		// sessionState moves from 0 to 1 once the form has been sent.
		assertEquals(1, AppConfig.sessionState);
	}

	@Test
	public void feedbackWithARedirectOpensTheRecruitersLink() throws Exception {
		// A redirect_url on the interview sends the candidate to RedirectActivity rather than the
		// recruiter screen. Its finish button opens that address with a VIEW intent.
		server.interview("DEMO1234").addProperty("redirect_url", "https://careers.example/thank-you");
		FeedbackActivity feedback = feedback();
		submitFeedback(feedback, "feedback%5Brating%5D=5");
		RedirectActivity redirect = AppDriver.until(feedback, RedirectActivity.class, 10000);
		redirect.findViewById(R.id.activity_redirect_finish).performClick();
		Intent browser = shadowOf(redirect).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://careers.example/thank-you", browser.getDataString());
	}

	/** The last screen, started as the feedback bridge starts it. */
	private RecruiterFeedbackActivity recruiterScreen() throws Exception {
		// The download returns the welcome screen, which serves only as the context of the intent.
		return (RecruiterFeedbackActivity) AppDriver.start(new Intent(downloaded("DEMO1234"), RecruiterFeedbackActivity.class));
	}

	/** Runs the main looper with its clock going (the panel slides in and out), until the condition holds. */
	private static boolean animatedUntil(BooleanSupplier condition) throws InterruptedException {
		return AppDriver.waitFor(() -> {
			// Each poll moves the looper clock 100 ms, so the panel's animations progress. Plain
			// idle runs only tasks already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}, 10000);
	}

	@Test
	public void messageToTheRecruiterIsPostedAndThePanelCloses() throws Exception {
		RecruiterFeedbackActivity last = recruiterScreen();
		last.findViewById(R.id.recruiter_feedback_btnContact).performClick();
		// The contact panel is a fragment that slides in, and its send button exists only once the
		// fragment is added.
		assertTrue(animatedUntil(() -> last.findViewById(R.id.recruiter_message_btnSend) != null));
		View send = last.findViewById(R.id.recruiter_message_btnSend);
		send.performClick();
		// With no text the click is ignored, and the button stays enabled.
		assertTrue("an empty message is not sent", send.isEnabled());
		((TextView) last.findViewById(R.id.recruiter_message_request)).setText("Could we talk on Monday?");
		send.performClick();
		// After a successful send, the panel fragment tagged recruiterMessageFragment is removed.
		assertTrue(animatedUntil(() -> last.getSupportFragmentManager().findFragmentByTag("recruiterMessageFragment") == null));
		assertEquals("Could we talk on Monday?", server.received("contact").get(0).fields().get("message"));
		assertEquals(View.VISIBLE, last.findViewById(R.id.recruiter_feedback).getVisibility());
	}

	@Test
	public void messageWhoseContactLinkIsNotFoundShowsTheFailureAndKeepsThePanel() throws Exception {
		RecruiterFeedbackActivity last = recruiterScreen();
		last.findViewById(R.id.recruiter_feedback_btnContact).performClick();
		assertTrue(animatedUntil(() -> last.findViewById(R.id.recruiter_message_btnSend) != null));
		((TextView) last.findViewById(R.id.recruiter_message_request)).setText("Could we talk on Monday?");
		// The error status is set after the panel opened, so only the send meets it.
		server.interview("DEMO1234").addProperty("http_status", 500);
		last.findViewById(R.id.recruiter_message_btnSend).performClick();
		// The failure shows under the connectivity title, no contact request is recorded, and the
		// panel fragment stays.
		assertTrue(AppDriver.waitFor(() -> shows(last, last.getString(R.string.download_connectivity_title)), 10000));
		assertNotNull(last.getSupportFragmentManager().findFragmentByTag("recruiterMessageFragment"));
		assertTrue(server.received("contact").isEmpty());
	}

	@Test
	public void recruiterMessageScreenSendsWhenStarted() throws Exception {
		// The standalone message screen takes the interview code in the interview extra.
		Intent intent = new Intent(downloaded("DEMO1234"), RecruiterMessageActivity.class).putExtra("interview", "DEMO1234");
		RecruiterMessageActivity screen = (RecruiterMessageActivity) AppDriver.start(intent);
		((TextView) screen.findViewById(R.id.recruiter_message_request)).setText("Thank you for your time.");
		screen.findViewById(R.id.recruiter_message_btnSend).performClick();
		assertTrue(AppDriver.waitFor(screen::isFinishing, 10000));
		// A successful send finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Thank you for your time.", server.received("contact").get(0).fields().get("message"));
	}

	@Test
	public void recruiterMessageScreenWhoseContactLinkIsNotFoundShowsTheFailureAndStays() throws Exception {
		Intent intent = new Intent(downloaded("DEMO1234"), RecruiterMessageActivity.class).putExtra("interview", "DEMO1234");
		RecruiterMessageActivity screen = (RecruiterMessageActivity) AppDriver.start(intent);
		server.interview("DEMO1234").addProperty("http_status", 500);
		((TextView) screen.findViewById(R.id.recruiter_message_request)).setText("Thank you for your time.");
		screen.findViewById(R.id.recruiter_message_btnSend).performClick();
		assertTrue(AppDriver.waitFor(() -> shows(screen, screen.getString(R.string.download_connectivity_title)), 10000));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void doneClearsTheEnvironmentAndOpensTheLandingScreen() throws Exception {
		RecruiterFeedbackActivity last = recruiterScreen();
		// Asserted first, so the later check proves that Done removed the auth value.
		assertTrue(prefs(last).contains("jsonauth_preference"));
		last.findViewById(R.id.recruiter_feedback_btnDone).performClick();
		AppDriver.until(last, MainRedirectActivity.class, 5000);
		// Done removes both the environment and the auth preferences before the landing screen
		// opens.
		assertFalse(prefs(last).contains("environment_preference") || prefs(last).contains("jsonauth_preference"));
	}

	@Test
	public void lastScreenShowsAfterFiveSecondsAndClosesWhenLeft() throws Exception {
		Activity welcome = downloaded("DEMO1234");
		long opened = System.currentTimeMillis();
		RecruiterFeedbackActivity last = (RecruiterFeedbackActivity) AppDriver.start(new Intent(welcome, RecruiterFeedbackActivity.class));
		// The five-second delay must be posted, not waited out on the UI thread, so start must
		// return in under five seconds of real time.
		assertTrue("the UI thread is not held", System.currentTimeMillis() - opened < 5000);
		String thanks = last.getString(R.string.recruiter_feedback_title);
		// The thank-you title is not shown until five seconds have passed.
		assertFalse(shows(last, thanks));
		InterviewTest.later(5);
		assertTrue(shows(last, thanks));
		InterviewTest.leave(last);
		assertTrue(last.isFinishing());
		// Leaving the last screen empties the whole preferences file.
		assertTrue(prefs(last).getAll().isEmpty());
	}

	@Test
	public void apiErrorIsReadFromA422Body() throws Exception {
		CandidateClient client = new CandidateClient();
		String prevalidate = "https://interviewing-api.env-main.example/documents/prevalidate";
		// A 422 response body is parsed into error info with its code and message.
		assertEquals(422, client.postString("dalmevik", "DEMO1234", prevalidate, "{\"size\":\"1\", \"filename\":\"\"}", true));
		assertEquals("blank", client.getErrorInfo().getErrorCode());
		assertEquals("The file has no name.", client.getErrorInfo().getMessage());
		CandidateClient other = new CandidateClient();
		// A 404 for an unknown code leaves getErrorInfo null.
		assertEquals(404, other.postString("dalmevik", "NOSUCH99", prevalidate, "{}", true));
		assertNull(other.getErrorInfo());
	}

	/** A document the candidate sent earlier, as the server's own upload takes it: prevalidate, then the multipart upload. */
	private static void heldOnServer(String name) throws Exception {
		File file = File.createTempFile("held", null);
		Files.write(file.toPath(), PDF);
		CandidateClient client = new CandidateClient();
		// The capture records the location header of the prevalidate response; that value is the
		// address the multipart upload then goes to.
		HeaderCapture location = new HeaderCapture();
		location.setHeaderName("location");
		client.setHeaderCapture(location);
		client.postString("dalmevik", "DEMO1234", "https://interviewing-api.env-main.example/documents/prevalidate",
				new Attachment(name, "docx", PDF.length, file).toJson(), true);
		client.uploadDocument(location.getHeaderValue(), file, name);
	}
}
