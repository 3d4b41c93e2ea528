/*
 * Offers the candidate the choice of uploading supporting documents now or later. On creation, a
 * background task resolves the documents link from the API root and, from that, the
 * delay-submission link; if the latter is missing, the screen skips straight to feedback.
 * "Continue" opens the documents screen, while "later" posts to the delay link and moves to
 * feedback on success. Both check connectivity first. navigatedAway decides what onPause stores as
 * the interview step.
 */
package com.dalmevik.candidate.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.http.CandidateClient;
import app.util.AppUtils;
import app.util.ConnectivityChecker;
import app.util.LifecycleListener;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class MultipleDocsActivity extends Activity {

    public class DelaySubmissionTask extends AsyncTask<Void, Void, Void> {
        protected CandidateClient apiClient = new CandidateClient();
        protected int responseCode;
        private ProgressDialog progressDialog;

        protected Void doInBackground(Void... param) {
            try {
                // This runs off the main thread. An exception counts as a failed request (400), and
                // only a 200 logs the response message.
                String url = links.get("DELAY_SUBMISSION");
                // Sends the stored "interview" value to the delay-submission link that
                // FetchLinksTask resolved.
                responseCode = apiClient.fetchStatusCode("dalmevik", interviewJson, url);

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String responseMessage = apiClient.getResponseMessage();
                    Log.e("candidate", responseMessage);
                }
            } catch (Exception e) {
                responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
            }
            return null;
        }

        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Runs on the main thread, and the button is re-enabled whatever the result, so the
            // candidate can retry.
            progressDialog.dismiss();
            laterButton.setEnabled(true);

            // Any status below 400, such as 200 or a 3xx code, counts as accepted. 400 and above,
            // including the 400 set on exceptions, keeps the candidate here.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {

                // Set before the next screen starts, so onPause stores -1 instead of this screen's
                // resume code.
                navigatedAway = true;
                Intent intent = new Intent(getBaseContext(), FeedbackActivity.class);
                MultipleDocsActivity.this.startActivity(intent);

            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            laterButton.setEnabled(false);
            // A progress dialog with no title or message that can't be cancelled; it stays until
            // onPostExecute.
            progressDialog = ProgressDialog.show(MultipleDocsActivity.this, null, null, false, false);
        }
    }

    public class FetchLinksTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        public FetchLinksTask() {
            new CandidateClient();
        }

        protected Void doInBackground(Void... params) {
            // Fills links off the main thread; onPostExecute reads it only after this returns.
            fetchDocumentLinks();

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            this.progressDialog.dismiss();
            String delayLink = links.get("DELAY_SUBMISSION");

            // A null value covers both a failed fetch and a response without a delay link; in
            // either case this screen is skipped and FeedbackActivity opens.
            if (delayLink == null) {

                navigatedAway = true;
                Intent intent = new Intent(getBaseContext(), FeedbackActivity.class);
                MultipleDocsActivity.this.startActivity(intent);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = ProgressDialog.show(MultipleDocsActivity.this, null, null, false, false);
        }
    }

    /**
     * Keys "DOCUMENTS" and "DELAY_SUBMISSION" map to link URLs filled by fetchDocumentLinks; a key
     * may hold null.
     */
    HashMap<String, String> links = new HashMap<>();
    protected TextView titleText;
    protected LinearLayout rootLayout;
    protected TextView bodyText;
    protected Button laterButton;
    protected DelaySubmissionTask delaySubmissionTask;
    protected FetchLinksTask fetchLinksTask;
    protected String teamColor;
    protected int foregroundColor;
    protected String interviewJson;
    /**
     * True once this screen starts another activity; reset in onResume and read in onPause.
     */
    protected boolean navigatedAway;

    /**
     * Offline, the connectivity dialog is shown instead of sending. Online, a task starts, and the
     * later button stays disabled until it finishes.
     */
    private void submitDelay() {
        ConnectivityChecker checker = new ConnectivityChecker(this.getApplicationContext());

        if (!checker.isConnected()) {

            this.showNetworkSettingsDialog();

        } else {

            delaySubmissionTask = new DelaySubmissionTask();
            delaySubmissionTask.execute();
        }
    }

    private void showNetworkSettingsDialog() {
        // The listener's onStart opens the Wi-Fi settings screen and onFinish closes this
        // activity.
        AppUtils.showConnectivityDialog(MultipleDocsActivity.this, false, new LifecycleListener() {
            @Override
            public void onStart() {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
    }

    /**
     * Refreshes cached preferences, then walks two linked responses: the API root's "_links" gives
     * the documents href, and that response's "_links" gives the delay-submission href. The first
     * stage uses get methods, which throw on missing keys; the second uses opt methods, so a
     * missing href stores null. Any exception is logged, and links keeps whatever was stored
     * before it.
     */
    private void fetchDocumentLinks() {
        AppUtils.cachePreferences(this);
        // The API root is built from the configured domain.
        String url = "https://interviewing-api." + AppConfig.apiDomain;

        try {
            CandidateClient client = new CandidateClient();
            //fetch docs url
            JSONObject jsonLocal = client.getJsonResponse("dalmevik", interviewJson, url);
            JSONObject links = jsonLocal.getJSONObject("_links");
            JSONObject docLinks = links.getJSONObject("dalmevik:application:documents");
            String urlLocal = docLinks.getString("href");
            this.links.put("DOCUMENTS", urlLocal);

            //Fetch delay url

            jsonLocal = client.getJsonResponse("dalmevik", interviewJson, urlLocal);
            links = jsonLocal.optJSONObject("_links");
            JSONObject delayLinks = links.optJSONObject("dalmevik:documents:delay-submission");
            urlLocal = delayLinks.optString("href", null);
            this.links.put("DELAY_SUBMISSION", urlLocal);
        } catch (Exception ex) {
            Log.e("candidate", ex.getMessage());
        }
    }

    private void continueToSupportDocs() {

        ConnectivityChecker checker = new ConnectivityChecker(this.getApplicationContext());

        if (!checker.isConnected()) {

            this.showNetworkSettingsDialog();

        } else {

            navigatedAway = true;
            Intent intent = new Intent(this, SupportDocumentsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Back is ignored entirely on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.multiple_docs_continue) {
            continueToSupportDocs();
        } else if (id == R.id.multiple_docs_later) {
            submitDelay();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_docs);

        rootLayout = findViewById(R.id.root_layout);
        titleText = findViewById(R.id.multiple_docs_txtTitle);
        bodyText = findViewById(R.id.multiple_docs_text3);
        Button continueButton = findViewById(R.id.multiple_docs_continue);
        laterButton = findViewById(R.id.multiple_docs_later);

        SharedPreferences sharedPref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        teamColor = sharedPref.getString("team_color", "");
        foregroundColor = sharedPref.getInt("foreground_color", 0);
        interviewJson = sharedPref.getString("interview", "");

        // A missing or malformed team color makes parseColor throw; the catch lets onCreate
        // continue without the background or title colors.
        try {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
            if (foregroundColor == 0)
                titleText.setTextColor(getResources().getColor(R.color.white));
            else if (foregroundColor == 1)
                titleText.setTextColor(getResources().getColor(R.color.dalmevikDark));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Apply team color
        AppUtils.applyTeamColor(this);

        // The body string goes through Html.fromHtml, so tags in it are rendered as formatting.
        bodyText.setText(Html.fromHtml(getString(R.string.multiple_docs_text2)));

        //fetch links
        fetchLinksTask = new FetchLinksTask();
        fetchLinksTask.execute();
    }

    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
        // 96 is the same resume code InterviewFlowActivity stores for step 4, whose continue
        // target is this activity; -1 is stored once another screen was opened.
        editor.putInt("interview_step", navigatedAway ? -1 : 96);
        editor.apply();
    }

    protected void onResume() {
        super.onResume();
        // Cleared on return, so a later pause without navigating stores 96 again.
        navigatedAway = false;
    }

    protected void onStop() {
        super.onStop();
    }
}
