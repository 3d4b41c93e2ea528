/*
 * Turns a deep link or a saved interview code into a loaded interview. It picks the server
 * environment from the link host, makes sure permissions are held, then runs LoadInterviewTask in
 * the background. The task fetches the interview, its logos and interactions, stores them through
 * the DAOs and in shared preferences, checks free space, and hands a status code to onPostExecute.
 * That status leads to the privacy policy, the download screen or an error screen. Lifecycle
 * callbacks share the loading, downloading and reload flags: onPause cancels a running load and
 * marks it, and onResume starts it again. A saved interview step in preferences wins over all of
 * this and opens the flow or feedback screen directly.
 */
package com.dalmevik.candidate.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.net.http.CandidateClient;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.storage.InteractionDao;
import app.storage.InterviewDao;
import app.util.AppUtils;
import app.util.BitmapCache;
import app.util.CrashLogger;
import app.util.ZendeskConfig;
import app.util.FileUtils;
import app.util.LifecycleListener;
import app.util.ReleaseGate;
import app.util.RetryListener;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppBase;
import com.dalmevik.candidate.application.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class MainCandidateActivity extends Activity {

	/**
	 * Set when the user is handed to the download or space-error screen; while true, onPause
	 * neither deletes interview files nor writes the code back to preferences.
	 */
	protected boolean downloading = false;
	/**
	 * Written by the background task and by parseInterview, then read on the UI thread in
	 * onPostExecute, saveInterview and the download hand-off; cleared in finish.
	 */
	protected Interview interview;
	/**
	 * True from startLoading until onPostExecute or onPause resets it; onNewIntent,
	 * routeFromIntent and onClick do not start another load while it is set.
	 */
	protected boolean loading = false;
	/**
	 * Set once onNewIntent has processed a deep link, so routeFromIntent (run from onStart and
	 * after a permission grant) does not process the same link a second time.
	 */
	protected boolean intentHandled = false;
	/**
	 * A new helper is made in every startLoading call and passed to the DAOs and to the file
	 * cleanup in onPause.
	 */
	protected CandidateDatabaseHelper interactionStore;

	protected Button agreeButton;
	protected AppCompatCheckBox agreeCheckBox;
	protected TextView agreeText;
	protected ImageView logoView;
	protected TextView titleText;
	protected WebView policyWebView;
	protected LinearLayout titleLayout;
	private ImageView exitButton;
	protected LoadInterviewTask loadTask;
	private ProgressDialog progressDialog;
	/**
	 * When true, a denied permission result opens PermissionRequestActivity for result with code
	 * 9999, so onActivityResult restarts the load when the user returns.
	 */
	protected boolean permissionFlow = false;
	/**
	 * Set by a failed interaction fetch or by the connectivity dialog's settings action; the next
	 * onResume starts a fresh load and clears it.
	 */
	protected boolean pendingReload = false;
	/**
	 * Set when onPause cancels an active load; onResume uses it to restart that load and then
	 * clears it.
	 */
	protected boolean reloadAfterPause = false;
	protected String environment;
	protected String interviewCode;
	/**
	 * Keeps onStart from asking for permissions again on every start once a request is in
	 * progress.
	 */
	protected boolean permissionRequested = false;
	/**
	 * Gate made anew in each onPreExecute; a cancelled load blocks on it in doInBackground until
	 * onPause or onDestroy opens it.
	 */
	protected ReleaseGate cleanupHelper;

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// Applies the stored language before the activity's resources are resolved, so strings and
		// layouts come out in that locale.
		String language = AppUtils.getLanguage(context);
		if (language != null) {
			AppUtils.setLocale(language, context);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Clearing the code here means the onPause that follows finish finds no code and does not
		// write it back to preferences.
		interview = null;
		interviewCode = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 9999 is the request code used below when PermissionRequestActivity is started for
		// result; both listed codes restart the load on return.
		if (requestCode == 9999 || requestCode == 1001) {
			startLoading();
		}
	}

	public void onClick(View view) {
		if (view.getId() == R.id.privacyPolicy_btnAgree) {
			// The agree button only moves on when the policy box is ticked, a code is known and no
			// load is running, since the download needs the loaded interview.
			if (agreeCheckBox.isChecked() && interviewCode != null && !loading) {
				startDownloadInterview();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (cleanupHelper != null) {
				// Opening the gate releases a cancelled load that may still be blocked in
				// doInBackground after the activity goes away.
				cleanupHelper.open();
			}
		} catch (Exception closeException) {
			CrashLogger.logException(closeException);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		final Intent next;

		// A link with at least one path segment carries the interview code as its first segment
		// and the environment as its host; any other link goes to MainRedirectActivity.
		Uri data = intent.getData();
		if (data != null) {
			List<String> segments = data.getPathSegments();
			if (segments.size() > 0) {
				environment = data.getHost();
				setEnvironment(environment);
				// The full link is kept under "uri data extra" so onResume can replay it when the
				// activity returns from the timeout screen.
				SharedPreferences.Editor editor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
						.edit();
				editor.putString("environment", environment);
				editor.putString("uri data extra", data.toString());
				editor.apply();

				// A saved interview step takes priority: resumeStep opens the matching screen and
				// the link's code is not used.
				boolean resuming = resumeStep();
				if (!resuming) {
					// Clearing the whole "TEXT" file drops any earlier code before the new one is
					// stored under INTERVIEW_CODE.
					getSharedPreferences("TEXT", MODE_PRIVATE).edit().clear().apply();
					interviewCode = segments.get(0).trim();
					SharedPreferences.Editor interviewCodeEditor = getSharedPreferences("TEXT", MODE_PRIVATE).edit();
					interviewCodeEditor.putString("INTERVIEW_CODE", interviewCode);
					interviewCodeEditor.apply();
					if (!loading) {
						permissionFlow = true;
						if (!AppUtils.hasPermissions(this, AppConfig.permissions)) {
							// intentHandled stays false, so routeFromIntent runs once permission
							// is granted. Request code 11 must match the check in
							// onRequestPermissionsResult, which routes this intent.
							setIntent(intent);
							intentHandled = false;
							permissionRequested = true;
							ActivityCompat.requestPermissions(this, AppConfig.permissions, 11);
							return;
						}
						startLoading();
					}
				}
				intentHandled = true;
				return;
			}
			// The link has no path segment, so there is no code to load.
			next = new Intent(this, MainRedirectActivity.class);
		} else {
			// Without link data the activity falls back to a saved step, then to a saved code, and
			// only then to MainRedirectActivity.
			boolean resume = resumeStep();
			if (resume) {
				return;
			}
			String restored = getSharedPreferences("TEXT", MODE_PRIVATE).getString("INTERVIEW_CODE", null);
			if (restored != null) {
				interviewCode = restored;
				// With a saved code, loading starts only when permissions are held; otherwise the
				// grant routes through routeFromIntent, which reads the same saved code.
				if (!loading && AppUtils.hasPermissions(this, AppConfig.permissions)) {
					startLoading();
				} else {
					ActivityCompat.requestPermissions(this, AppConfig.permissions, 11);
				}
				intentHandled = false;
				return;
			} else if (!AppUtils.hasPermissions(this, AppConfig.permissions)) {
				ActivityCompat.requestPermissions(this, AppConfig.permissions, 11);
				return;
			}
			next = new Intent(this, MainRedirectActivity.class);
		}
		startActivity(next);
	}

	@Override
	protected void onPause() {
		super.onPause();

		AppBase.activityPaused();

		// An active load is cancelled and marked in reloadAfterPause so onResume restarts it; its
		// progress dialog is dismissed here because onPostExecute will not run for a cancelled
		// task.
		if (loadTask != null && loadTask.active) {
			reloadAfterPause = true;
			loadTask.active = false;
			loading = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			loadTask.cancel(true);
		}

		// Leaving without having reached the download screen deletes the partly stored interview
		// files and keeps the code, so the next start can load it again.
		if (!downloading) {
			if (loadTask != null) {
				loadTask.cancel(true);
				FileUtils fileUtils = new FileUtils();
				try {
					CandidateManager.getInstance().cleanUpInterviewFiles(interviewCode, fileUtils.getExternalFilesPath(
							getApplicationContext()), interactionStore, false, getResources().getConfiguration().locale
							.getLanguage().substring(0, 2));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Code and environment are saved so onNewIntent or routeFromIntent can restore them
			// when the activity comes back without link data.
			if (interviewCode != null) {
				SharedPreferences.Editor editor = getSharedPreferences("TEXT", MODE_PRIVATE).edit();
				editor.putString("INTERVIEW_CODE", interviewCode);
				editor.apply();
				SharedPreferences.Editor environmentEditor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
						.edit();
				environmentEditor.putString("environment", environment);
				environmentEditor.apply();
			}
		}
		try {
			// Opened on every pause so a load cancelled above can leave its wait in
			// doInBackground.
			if (cleanupHelper != null) {
				cleanupHelper.open();
			}
		} catch (Exception closeException) {
			CrashLogger.logException(closeException);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 11, which every permission request in this class uses, is handled; an
		// empty result array is ignored.
		if (grantResults.length <= 0 || requestCode != 11) {
			return;
		}

		if (AppUtils.allGranted(grantResults)) {
			routeFromIntent();
		} else {
			// On denial the user goes to PermissionRequestActivity; only in the deep-link flow is
			// a result expected back, which restarts loading through onActivityResult.
			Intent permissionIntent = new Intent(this, PermissionRequestActivity.class);
			permissionIntent.putExtra("permission_request", 11);
			permissionIntent.putExtra("permission_status", 1);
			if (permissionFlow) {
				startActivityForResult(permissionIntent, 9999);
			} else {
				startActivity(permissionIntent);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppBase.activityResumed();

		Bundle extras = getIntent().getExtras();
		// Returning from the timeout screen replays the saved link through onNewIntent, so the
		// load starts over with the same code and environment.
		if (extras != null && extras.containsKey("from timeout activity")) {
			SharedPreferences pref = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
			Intent intent = getIntent();
			intent.setData(Uri.parse(pref.getString("uri data extra", "")));
			onNewIntent(intent);
		} else if (pendingReload || reloadAfterPause) {
			startLoading();
		}
		// Both flags are cleared on every resume, so each pending reload triggers at most one new
		// load.
		pendingReload = false;
		reloadAfterPause = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// With permissions held the current intent is routed, except on return from the timeout
		// screen, which onResume handles; without them permissions are requested once.
		if (AppUtils.hasPermissions(this, AppConfig.permissions)) {
			Bundle extras = getIntent().getExtras();
			if (extras == null || !extras.containsKey("from timeout activity")) {
				routeFromIntent();
			}
		} else if (!permissionRequested) {
			permissionRequested = true;
			ActivityCompat.requestPermissions(this, AppConfig.permissions, 11);
		}
	}

	public void setEnvironment(String host) {
		ZendeskConfig zendesk = null;
		if ("https://staging.example/".contains(host)) {
			AppConfig.baseUrl = "https://staging.example/iq/";
			zendesk = ZendeskConfig.getInstance("staging.example");
		} else if ("https://production-r.example/".contains(host)) {
			AppConfig.baseUrl = "https://production-r.example/iq/";
			zendesk = ZendeskConfig.getInstance("production-r.example");
		} else if ("https://production.example/".contains(host)) {
			AppConfig.baseUrl = "https://production.example/iq/";
			zendesk = ZendeskConfig.getInstance("production.example");
		} else if ("https://preproduction.example/".contains(host)) {
			AppConfig.baseUrl = "https://preproduction.example/iq/";
			zendesk = ZendeskConfig.getInstance("preproduction.example");
		} else if ("https://uat.example/".contains(host)) {
			AppConfig.baseUrl = "https://uat.example/iq/";
			zendesk = ZendeskConfig.getInstance("uat.example");
		} else if ("https://business.example/".contains(host)) {
			AppConfig.baseUrl = "https://business.example/iq/";
			zendesk = ZendeskConfig.getInstance("business.example");
		}

		// apiDomain is read by doInBackground to build the interview URL, so this must run before
		// any load starts.
		AppConfig.apiDomain = zendesk.getDomain();

		// Base URL, auth domain and help URL are persisted for screens that read them from
		// preferences.
		SharedPreferences.Editor editor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
		editor.putString("environment_preference", AppConfig.baseUrl);
		editor.putString("jsonauth_preference", zendesk.getDomain());
		editor.putString("zendesk_url", zendesk.getApiUrl());
		editor.apply();
	}

	public boolean resumeStep() {
		Intent intent;
		// A step is stored under "interview_step"; -1 (none saved) means nothing to resume. The
		// saved environment is re-applied before that check, so it is restored even when no step
		// exists.
		SharedPreferences pref = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		int step = pref.getInt("interview_step", -1);
		environment = pref.getString("environment", null);
		if (environment != null) {
			setEnvironment(environment);
		}
		if (step < 0) {
			return false;
		}
		switch (step) {
			// Codes 96 to 99 map to a screen and a rewritten step: 96 to flow step 4, 97 to
			// feedback step 0, 98 to flow step 2, 99 to flow step 1. Any other non-negative step
			// opens the flow with the step unchanged.
			case 96:
				intent = new Intent(this, InterviewFlowActivity.class);
				step = 4;
				break;
			case 97:
				intent = new Intent(this, FeedbackActivity.class);
				step = 0;
				break;
			case 98:
				intent = new Intent(this, InterviewFlowActivity.class);
				step = 2;
				break;
			case 99:
				intent = new Intent(this, InterviewFlowActivity.class);
				step = 1;
				break;
			default:
				intent = new Intent(this, InterviewFlowActivity.class);
				break;
		}
		intent.putExtra("interview_step", step);
		startActivity(intent);
		return true;
	}

	public void startLoading() {
		// A new task starts only when none is active, so repeated calls from onResume,
		// onActivityResult and routing cannot run two loads at once.
		if (loadTask == null || !loadTask.active) {
			loading = true;
			interactionStore = new CandidateDatabaseHelper(this);
			loadTask = new LoadInterviewTask();
			loadTask.execute();
		}
	}

	public void routeFromIntent() {

		// Skips links that onNewIntent has already processed.
		if (intentHandled) {
			return;
		}

		boolean resuming = resumeStep();
		if (resuming) {
			return;
		}

		Uri data = getIntent().getData();
		if (data != null) {
			List<String> segments = data.getPathSegments();
			if (segments.size() > 0) {
				environment = data.getHost();
				setEnvironment(environment);
				interviewCode = segments.get(0).trim();

				// While a load runs, only the code and environment are updated and no second task
				// starts.
				if (loading) {
					return;
				}

				// Unlike onNewIntent, the link is saved here only when a load is about to start.
				SharedPreferences.Editor dataEditor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
						.edit();
				dataEditor.putString("uri data extra", data.toString());
				dataEditor.apply();

				startLoading();
			} else {
				startActivity(new Intent(this, MainRedirectActivity.class));
			}
		} else {
			String restored = getSharedPreferences("TEXT", MODE_PRIVATE).getString("INTERVIEW_CODE", null);
			if (restored != null) {
				interviewCode = restored;
				if (loading) {
					return;
				}
				startLoading();
			} else {
				startActivity(new Intent(this, MainRedirectActivity.class));
			}
		}
	}

	public void startDownloadInterview() {
		if (interviewCode != null) {
			// commit writes synchronously, so the code is already gone when the next screen starts
			// and a later start cannot restore it.
			getSharedPreferences("TEXT", MODE_PRIVATE).edit().clear().commit();
			// Marks the hand-off so the onPause triggered by the new activity keeps the interview
			// files.
			downloading = true;
			saveInterview(interview);
			Intent download = new Intent(this, DownloadInterviewActivity.class);
			download.putExtra("interview", interview);
			// NEW_TASK with CLEAR_TASK ends this task, so the user cannot go back to this screen
			// from the download.
			download.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(download);
		}
	}

	// Copies the file at the URL into the external files folder and returns its local path;
	// null when the URL cannot be opened.
	public String downloadFile(String fileURL) {
		InputStream input = null;
		OutputStream output = null;
		String fileLocationURL = null;
		FileUtils fileUtils = new FileUtils();

		try {
			String fileDirectory;
			String fileName;
			int bytesRead;
			byte[] buffer;
			URL url;

			url = new URL(fileURL);
			input = url.openStream();

			// The last four characters of the URL serve as the search key, e.g. ".png" for a URL
			// ending in "logo.png"; findSegmentContaining uses it to pick the path part that names
			// the local file.
			fileName = fileURL.substring(fileURL.length() - 4, fileURL.length());
			fileDirectory = fileUtils.findSegmentContaining(fileURL, fileName);
			fileLocationURL = fileUtils.getExternalFilesPath(getApplicationContext()) + fileDirectory;

			output = new FileOutputStream(fileLocationURL);
			buffer = new byte[1024];
			// Copies 1024-byte chunks until read returns -1 at end of stream.
			while ((bytesRead = input.read(buffer, 0, 1024)) >= 0) {
				output.write(buffer, 0, bytesRead);
			}
		}
		catch (MalformedURLException ignored) {
		}
		catch (IOException ignored) {
		}
		catch (Exception ignored) {
		}
		finally {
			try {
				output.close();
			}
			catch (Exception ignored) {
			}
			try {
				input.close();
			}
			catch (Exception ignored) {
			}
		}
		// Once the local path has been built it is returned even if the copy fails partway, since
		// every exception is swallowed above.
		return fileLocationURL;
	}

	/**
	 * Runs the whole interview fetch off the UI thread and returns a status code to onPostExecute:
	 * the HTTP response code from requestApi, 0 for a failed interaction fetch, 401 for too little
	 * space, 410 for a missing interactions link, or 600 for an unsupported API version.
	 */
	public class LoadInterviewTask extends AsyncTask<String, Interview, Integer> {

		String language;
		String privacyPolicy;
		/**
		 * Sum of maximum answer times of "question" items; with sizePerItem and overheadSize it
		 * feeds the space estimate in doInBackground.
		 */
		int totalSize = 0;
		int sizePerItem = 64;
		int interactionCount = 0;
		int overheadSize = 2;
		long availableSpace;
		long requiredSpace;
		CandidateClient apiClient;
		private int errorCode;
		private boolean active = false;
		private boolean timeoutReached = false;
		/**
		 * Called when the client gives up retrying; timeoutReached suppresses the connectivity
		 * dialog in onPostExecute, and only a still-active load leaves for the timeout screen.
		 */
		private RetryListener timeoutListener = new RetryListener() {
			@Override
			public void onRetriesExhausted() {
				timeoutReached = true;
				if (active) {
					Intent intent = new Intent(MainCandidateActivity.this, ActivityTimeout.class);
					intent.putExtra("destination activity", 1);
					MainCandidateActivity.this.startActivity(intent);
					MainCandidateActivity.this.finish();
				}
			}
		};

		/**
		 * Fetches the interactions-left list with the shared apiClient, stores every item through
		 * InteractionDao and returns the number of "question" items.
		 */
		public int loadInteractions() {
			JSONObject response;
			int i;
			JSONArray interactions;
			JSONObject links;
			InteractionDao dao;
			try {
				response = apiClient.getJsonResponse("dalmevik", interview.getId(), interview.getInteractionsRel());
			}
			catch (Exception e) {
				// -1 means the interactions could not be fetched or read. Otherwise the result counts
				// only "question" items; other types are stored but not counted.
				return -1;
			}
			// A status of 400 or more gives no body: the interactions could not be fetched.
			if (response == null) {
				return -1;
			}
			int questions = 0;
			try {
				interactions = response.getJSONObject("_embedded").getJSONArray("dalmevik:interaction");
				interactionCount = interactions.length();

				dao = new InteractionDao();
				// Existing interactions of this interview are deleted first, so a reload replaces
				// them instead of adding duplicates.
				dao.deleteByInterview(interview.getId(), interactionStore);

				for (i = 0; i < interactions.length(); i++) {

					JSONObject itemObj = interactions.getJSONObject(i);
					links = itemObj.getJSONObject("_links");

					InterviewQuestion question = new InterviewQuestion();
					question.setId(itemObj.getString("id"));
					question.setType((itemObj.getString("type")));

					JSONArray videos = null;
					JSONArray ans = null;

					try {
						videos = links.getJSONArray("dalmevik:interaction:videos");
					}
					catch (JSONException e) {
					}

					// For a promotional video only the first "stream" entry is used: when
					// extractYoutubeId finds no ID in its href, just the file name is stored;
					// otherwise the full href is kept.
					if (question.getType().equalsIgnoreCase("promotional_video")) {
						for (int v = 0; videos != null && v < videos.length(); v++) {
							JSONObject vid = videos.getJSONObject(v);
							if (vid.getString("name").equalsIgnoreCase("stream")) {
								if (AppUtils.extractYoutubeId(vid.getString("href")).trim().length() == 0) {
									FileUtils fileUtils = new FileUtils();
									question.setVideoPath(fileUtils.getFileName(vid.getString("href")));
								}
								else {
									question.setVideoPath(vid.getString(
											"href"));
								}
								break;
							}
						}
					}
					else if (question.getType().equalsIgnoreCase("survey")) {
						// A survey stores its alternate link in the answer path and marks the
						// interview as finished, which saveInterview persists under "forms".
						question.setAnswerVideoPath(links.getJSONObject("alternate").getString("href"));
						interview.setFinished(true);
					}
					else if (question.getType().equalsIgnoreCase("transition")) {
						// Entries without a name are skipped; the first "download" entry is
						// reduced to its file name, matching the files saved locally.
						for (int v = 0; videos != null && v < videos.length(); v++) {
							JSONObject vid = videos.getJSONObject(v);
							try {
								vid.getString("name");
							}
							catch (JSONException e) {
								continue;
							}

							if (vid.getString("name").equalsIgnoreCase("download")) {
								question.setVideoPath(vid.getString(
										"href"));
								FileUtils fileUtils = new FileUtils();
								question.setVideoPath(fileUtils.getFileName(question.getVideoPath()));
								break;
							}
						}
					}
					else if (question.getType().equalsIgnoreCase("question")) {
						if (videos != null) {
							for (int v = 0; v < videos.length(); v++) {
								JSONObject vid = videos.getJSONObject(v);
								try {
									vid.getString("name");
								}
								catch (JSONException e) {
									continue;
								}
								if (vid.getString("name").equalsIgnoreCase("download")) {
									question.setVideoPath(vid.getString(
											"href"));
									FileUtils fileUtils = new FileUtils();
									question.setVideoPath(fileUtils.getFileName(question.getVideoPath()));
									break;
								}
							}
						}
						// The first "upload" answer link becomes the answer path; an answer entry
						// with no name throws JSONException, and the whole call then returns -1.
						ans = links.optJSONArray("dalmevik:interaction:answers");
						if (ans != null) {
							for (int a = 0; a < ans.length(); a++) {
								JSONObject answer = ans.getJSONObject(a);
								if (answer.getString("name").equalsIgnoreCase("upload")) {
									question.setAnswerVideoPath(answer.getString(
											"href"));
									break;
								}
							}
						}
						question.setTitle(itemObj.optString("title"));
						question.setCountdownTime(itemObj.optInt("countdown_duration"));
						question.setMaxAnswerTime(itemObj.optInt("maximum_answer_duration"));
						// Only questions add to totalSize; e.g. three questions of 60, 90 and 120
						// give 270.
						totalSize += question.getMaxAnswerTime();
						questions++;
					}

					// Every item is stored whatever its type, although only questions are counted.
					dao.insertInteraction(question, interview.getId(), interactionStore);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
			return questions;
		}

		/**
		 * Builds an Interview from the main response; the code passed in becomes its ID and status
		 * starts at 0.
		 */
		Interview parseInterview(JSONObject interviewObj, String interviewCode) {
			Interview item = new Interview();
			try {
				String logoURL;
				String logoIconURL;
				String documentsURL;
				JSONObject links;

				JSONObject embedded = interviewObj.getJSONObject("_embedded");
				JSONObject team = embedded.getJSONObject("dalmevik:team");
				JSONObject candidate = embedded.getJSONObject("dalmevik:candidate");

				item.setId(interviewCode);
				item.setStatus(0);
				// Required fields are read with getString/getInt, which throw when absent; the
				// outer catch then returns the item filled only up to that point.
				item.setTitle(interviewObj.getString("title"));
				if (interviewObj.has("estimated_duration")) {
					item.setEstimatedDuration(interviewObj.getInt("estimated_duration"));
				}
				item.setInteractionsCompleted(interviewObj.getInt("interactions_completed"));
				item.setInteractions(interviewObj.getInt("interactions_total"));
				item.setOrganizationName(team.getString("name"));
				item.setOrganizationColor(team.getString("color"));
				item.setIntervieweeEmail(candidate.getString("email"));
				item.setQuestions(interviewObj.getInt("questions_total"));
				item.setQuestionsCompleted(0);
				this.language = team.getString("language");
				item.setLanguage(language);

				try {
					// The policy text is HTML-escaped and its line breaks turned into <br /> tags;
					// a missing policy leaves it null, and onPostExecute then skips the policy
					// screen.
					privacyPolicy = TextUtils.htmlEncode(team.getString("privacy_policy")).replaceAll("(\r\n|\n)", "<br />");
				}
				catch (JSONException exception) {
					privacyPolicy = null;
				}

				try {
					links = interviewObj.getJSONObject("_links");
					item.setInteractionsRel(links.getJSONObject("dalmevik:interactions-left").getString("href"));
				}
				catch (Exception e) {
					errorCode = 410;
					return null;
				}
				item.setPracticeRel(links.getJSONObject("dalmevik:practice-interactions").getString("href"));

				// A documents link marks the interview as started and loads its descriptions;
				// without one it is marked not started.
				try {
					documentsURL = links.getJSONObject("dalmevik:application:documents").getString("href");
					item.setStarted(true);
					loadDescriptions(item, documentsURL);
				}
				catch (JSONException e) {
					item.setStarted(false);
				}

				String logosRelURL = links.getJSONObject("dalmevik:team:logos").getString("href");
				// The logo list is requested with the activity's interviewCode field rather than
				// the parameter.
				JSONObject json = apiClient.getJsonResponse("dalmevik", MainCandidateActivity.this.interviewCode, logosRelURL);
				links = json.getJSONObject("_links");
				JSONArray logos = links.getJSONArray("dalmevik:team:logos:main");
				JSONArray logosIcon = links.getJSONArray("dalmevik:team:logos:icon");

				JSONObject logo = null;
				JSONObject logoIcon = null;

				// Density flags from resources choose which logo entry is taken, checked in the
				// order shown; e.g. on an hdpi tablet without the plain hdpi flag, logo 3 and icon
				// 1 are used.
				boolean ldpi = getResources().getBoolean(R.bool.is_ldpi);
				boolean mdpi = getResources().getBoolean(R.bool.is_mdpi);
				boolean hdpi = getResources().getBoolean(R.bool.is_hdpi);
				boolean xhdpi = getResources().getBoolean(R.bool.is_xhdpi);
				boolean hdpiTab = getResources().getBoolean(R.bool.is_hdpi_tablet);
				if (ldpi) {
					logo = logos.getJSONObject(0);
					logoIcon = logosIcon.getJSONObject(0);
				}
				else if (mdpi) {
					logo = logos.getJSONObject(1);
					logoIcon = logosIcon.getJSONObject(0);
				}
				else if (hdpi) {
					logo = logos.getJSONObject(1);
					logoIcon = logosIcon.getJSONObject(0);
				}
				else if (hdpiTab) {
					logo = logos.getJSONObject(3);
					logoIcon = logosIcon.getJSONObject(1);
				}
				else if (xhdpi) {
					logo = logos.getJSONObject(2);
					logoIcon = logosIcon.getJSONObject(1);
				}

				// If no density flag is true, logo stays null, the call below throws, and the
				// catch leaves both logo fields unset.
				logoURL = logo.getString("href");
				logoIconURL = logoIcon.getString("href");
				item.setLogo(logoURL);
				item.setLogoIcon(logoIconURL);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return item;
		}

		/**
		 * Each call uses a new client with the timeout listener; errorCode takes the client's
		 * response code in finally, even when the request throws and null is returned.
		 */
		JSONObject requestApi(String service, String id, String url) {
			CandidateClient client = new CandidateClient();
			client.setListener(timeoutListener);
			JSONObject obj = null;
			try {
				obj = client.getJsonResponse(service, id, url);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				errorCode = client.getResponseCode();
			}

			return obj;
		}

		void showErrorScreen(int status) {
			Intent errorActivity = new Intent(getApplicationContext(), ErrorHandlerActivity.class);
			errorActivity.putExtra("STATUS", status);
			startActivity(errorActivity);
		}

		/**
		 * Shown for status 600; it cannot be dismissed, and its button opens the app's store page
		 * through the market scheme, falling back to the web store page when no app handles that
		 * scheme.
		 */
		private void showUpdateDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainCandidateActivity.this);
			builder.setTitle(R.string.error_update_title);
			builder.setMessage(R.string.error_update_message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.error_update_positive_action,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String appName = getPackageName();
							try {
								String marketUrl = "market://details?id=" + appName;
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
							}
							catch (ActivityNotFoundException activityNotFound) {
								String marketPlayStoreUrl = "https://play.google.com/store/apps/details?id=" + appName;
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketPlayStoreUrl)));
							}
						}
					});
			builder.create().show();
		}

		/**
		 * Stores the interview and marks the hand-off like startDownloadInterview, then passes the
		 * available and required space figures to ErrorSpaceHandlerActivity.
		 */
		void showSpaceError() {
			if (interviewCode != null) {
				getSharedPreferences("TEXT", MODE_PRIVATE).edit().clear().apply();
				downloading = true;
				saveInterview(interview);
				Intent intent = new Intent(getApplicationContext(), ErrorSpaceHandlerActivity.class);

				intent.putExtra("AVAILABLE", availableSpace);
				intent.putExtra("REQUIRED", requiredSpace);
				intent.putExtra("interview", interview);
				startActivity(intent);
			}
		}

		@Override
		protected Integer doInBackground(String... arg0) {

			JSONObject json;
			InterviewDao dao;
			AppUtils.cachePreferences(MainCandidateActivity.this);

			try {
				String interviewURL = "https://interviewing-api." + AppConfig.apiDomain;

				apiClient = new CandidateClient();
				apiClient.setListener(timeoutListener);

				try {

					json = requestApi("dalmevik", interviewCode, interviewURL);
					if (json == null) {
						// A null body returns the response code recorded by requestApi, e.g. 404,
						// which onPostExecute shows on the error screen.
						return errorCode;
					}

					int apiVersion = json.getInt("api_version");
					// Servers reporting an API version above 3 produce status 600, which triggers
					// the update dialog.
					if (apiVersion > 3) {
						errorCode = 600;
						return errorCode;
					}

					String storage = json.optString("storage_version", "AWS");
					saveStorageVersion(storage);

					interview = parseInterview(json, interviewCode);
				}
				catch (Exception e) {
					Log.e("Candidate", e.getMessage());
				}

				if (interview == null) {
					return errorCode;
				}

				dao = new InterviewDao();
				dao.insert(interview, interactionStore);
				String localUrl;

				// Logo URLs are replaced by local file paths so the policy screen and saved
				// preferences point to downloaded files.
				localUrl = downloadFile(interview.getLogo());
				interview.setLogo(localUrl);
				localUrl = downloadFile(interview.getLogoIcon());
				interview.setLogoIcon(localUrl);

				int questions = loadInteractions();
				if (questions == -1) {
					// A load that onPause cancelled waits until onPause or onDestroy has opened
					// the gate; a load the user still watches goes on at once. pendingReload makes
					// the next onResume start a fresh load, and status 0 shows the connectivity
					// dialog.
					if (isCancelled()) {
						cleanupHelper.await();
					}
					pendingReload = true;
					errorCode = 0;
					return 0;
				}

				// The question count from the server is overwritten by the number of "question"
				// items actually loaded, then saved with update.
				interview.setQuestions(questions);

				dao.update(interview, interactionStore);

				FileUtils fileUtils = new FileUtils();
				availableSpace = fileUtils.getAvailableBytes();

				// Bytes are scaled down and a margin taken off; e.g. 2,048,000,000 bytes gives
				// 2000, then 1955.
				availableSpace /= 1024000;
				availableSpace -= 45;
				// E.g. 10 interactions and totalSize 300 give 20 + (300 * 64) / 1024 = 18, plus 4,
				// so 42; the load fails with 401 only if this exceeds the available figure.
				requiredSpace = (this.interactionCount * 2) + ((totalSize * this.sizePerItem) / 1024) + (this.overheadSize * 2);

				if (requiredSpace > availableSpace) {
					errorCode = 401;
					return errorCode;
				}

				// Sends the interview to onProgressUpdate so it is saved on the UI thread before
				// onPostExecute runs.
				publishProgress(interview);
			}
			catch (Exception ex) {
				Log.v("Candidate", ex.getMessage());
			}
			// On success this is the response code from the main request, normally 200.
			return errorCode;
		}

		@Override
		protected void onProgressUpdate(Interview... progress) {

			// Persists the interview and switches to the interview's language before the result is
			// handled.
			if (interview != null) {
				saveInterview(interview);
				AppUtils.setLocale(interview.getLanguage(), MainCandidateActivity.this);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Lets a new startLoading call create a fresh task after cancellation.
			active = false;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// The dialog shown in onPreExecute is dismissed before any status is handled.
			progressDialog.dismiss();
			active = false;

			switch (result) {
				case 0:
					// Status 0 offers the connectivity dialog unless the timeout screen was
					// already shown; choosing settings sets pendingReload so onResume reloads when
					// the user comes back.
					if (!timeoutReached) {
						AppUtils.showConnectivityDialog(MainCandidateActivity.this, false, new LifecycleListener() {
							@Override
							public void onStart() {
								pendingReload = true;
								startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							}

							@Override
							public void onFinish() {
							}
						});
					}
					break;
				case 200:
					// Only an interview with interactions left continues; with a policy the
					// consent screen is shown, otherwise the download starts right away.
					if (interview.getInteractions() != interview.getInteractionsCompleted()) {
						if (privacyPolicy == null) {
							startDownloadInterview();
						}
						else {
							// The policy layout replaces the content view here, so
							// showPrivacyPolicy can find its views, and the stored language is
							// re-applied.
							setContentView(R.layout.privacy_policy);
							AppUtils.setLocale(AppUtils.getLanguage(MainCandidateActivity.this),
									MainCandidateActivity.this);
							showPrivacyPolicy(interview);
						}
					}
					break;
				case 401:
					showSpaceError();
					break;
				case 404:
				case 410:
				case 422:
					// errorCode equals result here because doInBackground returns that field.
					showErrorScreen(errorCode);
					break;
				case 600:
					showUpdateDialog();
					break;
				default:
					break;
			}
			// Reset after every outcome so a later intent or click can start a new load.
			loading = false;
		}

		private void saveStorageVersion(String storage) {
			SharedPreferences.Editor storageVersionEditor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
			// Any value other than "AZURE" (compared ignoring case), including the "AWS" default,
			// stores false.
			if (storage.equalsIgnoreCase("AZURE")) {
				storageVersionEditor.putBoolean("is_azure_preference", true);
			}
			else {
				storageVersionEditor.putBoolean("is_azure_preference", false);
			}
			storageVersionEditor.apply();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground: shows a non-cancelable progress dialog,
			// resets the status to 0 and creates this load's gate.
			progressDialog = ProgressDialog.show(MainCandidateActivity.this, null, null, false, false);
			errorCode = 0;
			cleanupHelper = new ReleaseGate();
			active = true;
		}

		public void showPrivacyPolicy(Interview interview) {

			progressDialog.dismiss();
			// Views come from the privacy_policy layout set in onPostExecute just before this
			// call.
			policyWebView = findViewById(R.id.privacyPolicy_webView);
			titleLayout = findViewById(R.id.privacyPolicy_TitleLayout);
			titleText = findViewById(R.id.privacyPolicy_txtTitle);
			agreeCheckBox = findViewById(R.id.privacyPolicy_checkAgree);
			agreeText = findViewById(R.id.privacyPolicy_txtAgree);
			logoView = findViewById(R.id.privacyPolicy_Logo);
			agreeButton = findViewById(R.id.privacyPolicy_btnAgree);
			exitButton = findViewById(R.id.privacy_policy_exit);

			String teamColor = interview.getOrganizationColor();
			isLightColor("0x" + interview.getOrganizationColor());

			String logo = interview.getLogo();

			// The team color is stored without a "#", so one is added for Color.parseColor.
			titleLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
			try {
				File file = new File(logo);
				// The logo is drawn only when the downloaded file exists at its local path.
				if (file.exists()) {
					BitmapCache cache = BitmapCache.getInstance();
					Bitmap logoToShow = cache.loadBitmap(file.toString());
					logoView.setImageBitmap(logoToShow);
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}

			// The escaped policy is wrapped in a page that links privacyStyle.css; the asset base
			// URL below lets that relative link load from the app's assets.
			privacyPolicy =
					"<HTML><HEAD>"
							+ "<LINK href=\"privacyStyle.css\" type=\"text/css\" rel=\"stylesheet\"/>"
							+ "</HEAD><body>"
							+ "<p align=\"justify\">"
							+ privacyPolicy
							+ "</p>"
							+ "</body></HTML>";

			policyWebView.loadDataWithBaseURL("file:///android_asset/", privacyPolicy, "text/html", "UTF-8", null);
			agreeButton.setText(getString(R.string.privacy_policy_accept));
			agreeText.setText(getString(R.string.privacy_policy_check1));

			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The exit button acts like the back key.
					onBackPressed();
				}
			});
		}

		/**
		 * Reads the "descriptions" array into the item's document list; any failure leaves the
		 * documents unset.
		 */
		public void loadDescriptions(Interview item, String documentsURL) {

			ArrayList<String> documents;
			JSONObject json = null;
			JSONArray desc;

			try {
				json = apiClient.getJsonResponse("dalmevik", item.getId(), documentsURL);
				desc = json.getJSONArray("descriptions");

				documents = new ArrayList<String>(desc.length());
				for (int i = 0; i < desc.length(); i++) {
					documents.add(desc.getString(i));
				}
				item.setDocuments(documents);
			}
			catch (Exception e) {
			}
		}
	}

	// Returns 1 when the color's perceived brightness is at least 128, else 0.
	private int isLightColor(String color) {

		int leastBright = 128;

		int r, g, b;
		int brightness = 0;

		String colorPattern = "^0x([\\da-fA-F]{1,8})$";
		Pattern p = Pattern.compile(colorPattern);
		// Accepts "0x" followed by one to eight hex digits; any other text keeps brightness 0, so
		// the result is 0.
		if (p.matcher(color).find()) {
			// E.g. "0x336699" gives r = 51, g = 102, b = 153, so brightness = (15249 + 59874 +
			// 17442) / 1000 = 92, below 128, and the method returns 0.
			int colorValue = Integer.valueOf(color.substring(2), 16);

			r = (colorValue & 0xFF0000) >> 16;
			g = (colorValue & 0xFF00) >> 8;
			b = colorValue & 0xFF;

			brightness = (r * 299 + g * 587 + b * 114) / 1000;
		}

		return (brightness >= leastBright) ? 1 : 0;
	}

	private void saveInterview(Interview application) {

		// Saves what later screens read from preferences: environment, team look, titles, logo
		// paths, links, language and flags.
		SharedPreferences.Editor editor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
				.edit();
		editor.putString("environment", environment);
		editor.putString("interview", application.getId());
		editor.putString("team_color", application.getOrganizationColor());
		// 1 marks a light team color and 0 a dark one, from isLightColor.
		editor.putInt("foreground_color", isLightColor(
				"0x" + application.getOrganizationColor()));
		editor.putString("team_name", application.getOrganizationName());
		editor.putString("interview_title", application.getTitle());
		editor.putString("interviewee_email", application.getIntervieweeEmail());
		editor.putString("logo", application.getLogo());
		editor.putString("logo_icon", application.getLogoIcon());
		editor.putString("interactions-left", application.getInteractionsRel());
		editor.putInt("questions", application.getQuestions());
		editor.putString("practice-interactions", application.getPracticeRel());
		editor.putString("language", application.getLanguage());
		// The started flag is saved under the "textOnlyQuestions" key.
		editor.putBoolean("textOnlyQuestions", application.isStarted());
		editor.putBoolean("forms", interview.isFinished());
		editor.putInt("estimated_duration", interview.getEstimatedDuration());

		// Only the first three descriptions are stored, as document1 to document3; for any later
		// one the default case skips the put.
		if (application.isStarted()) {
			ArrayList<String> docs = application.getDocuments();
			if (docs != null) {
				int i = 0;
				String key;
				for (String doc : docs) {

					switch (i) {
						case 0:
							key = "document1";
							break;
						case 1:
							key = "document2";
							break;
						case 2:
							key = "document3";
							break;
						default:
							continue;
					}
					editor.putString(key, doc);
					i++;
				}
			}
		}
		// commit writes synchronously, so the values are on disk before the next screen starts.
		editor.commit();
	}
}
