/*
 * Shows the feedback form for the current interview in a WebView, colored from values saved in
 * shared preferences. onCreate reads the interview id and colors, exposes a FeedbackBridge to page
 * JavaScript as "Android", and starts a FeedbackFormTask. The task fetches an API document,
 * follows its feedback-form link, and adds a stylesheet link and an asset script to the returned
 * HTML. onPostExecute then loads that HTML, or, when nothing was fetched, offers a retry that
 * starts a new task.
 */
package com.dalmevik.candidate.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Interview;
import app.net.http.CandidateClient;
import app.util.AppUtils;
import app.util.FeedbackBridge;
import app.util.LifecycleListener;

import com.google.android.material.snackbar.Snackbar;
import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class FeedbackActivity extends Activity {
    protected WebView webView;
    protected String teamColor;
    protected int foregroundColor;
    protected String interview;
    protected LinearLayout container;
    protected LinearLayout rootLayout;
    protected TextView titleView;
    /**
     * Replaced by a new instance on every load, because an AsyncTask can be executed only once.
     */
    private FeedbackFormTask feedbackTask;

    /**
     * Created in onCreate with the interview id, and given the redirect URL before the page is
     * loaded.
     */
    private FeedbackBridge jsBridge;
    /**
     * redirectUrl and hasRedirect are filled on the worker thread in doInBackground and read in
     * onPostExecute on the main thread.
     */
    private String redirectUrl;
    private boolean hasRedirect;

    /**
     * The override does not call super, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    private void loadFeedbackForm() {
        feedbackTask = new FeedbackFormTask();
        feedbackTask.execute();
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        titleView = findViewById(R.id.feedback_title2);
        rootLayout = findViewById(R.id.root_layout);
        LinearLayout contentLayout = findViewById(R.id.feedback_contentLayout);
        container = findViewById(R.id.feedback_container);
        webView = findViewById(R.id.feedback_webView);

        // para obtener los datos de conexion guardados de la entrevista
        SharedPreferences appPrefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String logo = appPrefs.getString("logo", "");
        teamColor = appPrefs.getString("team_color", "");
        // Falls back to null when no interview is saved; the same value goes to the bridge and to
        // both API requests.
        interview = appPrefs.getString("interview", null);
        String user = appPrefs.getString("interviewee_email", null);
        // The values 0 and 1 pick the title color below; any other value leaves the layout's
        // default.
        foregroundColor = appPrefs.getInt("foreground_color", 0);

        // An empty or malformed team_color makes parseColor throw (an empty value gives just "#").
        // The catch leaves the background unchanged and also skips the title color set after it.
        try {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
            if (foregroundColor == 0) {
                titleView.setTextColor(getResources().getColor(R.color.white));
            } else if (foregroundColor == 1) {
                titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // webview
        webView.getSettings().setJavaScriptEnabled(true);
        jsBridge = new FeedbackBridge(this, interview);
        webView.addJavascriptInterface(jsBridge, "Android");

        AppUtils.applyTeamColor(this);
        // The task runs in the background, and the WebView is filled only later, in onPostExecute.
        loadFeedbackForm();

        Bundle b = getIntent().getExtras();
        // Any non-null DOCUMENTS extra only triggers the notice; its text is not used here.
        if (b != null) {
            String docTitles = b.getString("DOCUMENTS");
            if (docTitles != null) {
                Snackbar.make(container, R.string.activity_feedback_documents, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences appPrefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        // Stores 97 when AppConfig.sessionState is 0 and -1 otherwise; apply writes the change
        // asynchronously.
        editor.putInt("interview_step", AppConfig.sessionState == 0 ? 97 : -1);
        editor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @SuppressLint("StaticFieldLeak")
    public class FeedbackFormTask extends AsyncTask<String, Interview, String> {

        /**
         * Stays null unless the feedback-form request returns, which is how onPostExecute tells
         * success from failure.
         */
        String html;

        @Override
        protected String doInBackground(String... serviceName) {


            AppUtils.cachePreferences(FeedbackActivity.this);

            try{
                String apiUrl = "https://interviewing-api." + AppConfig.apiDomain;
                CandidateClient client = new CandidateClient();

                // The first response must hold _links, then "dalmevik:feedback-form", then href.
                // If any of these is missing, the JSON getters throw and html stays null.
                JSONObject json = client.getJsonResponse("dalmevik", interview, apiUrl);
                String feedbackUrl = json.getJSONObject("_links").getJSONObject("dalmevik:feedback-form").getString("href");
                html = client.getRawResponse("dalmevik", interview, feedbackUrl);
                // optString with a null fallback gives null when redirect_url is absent, which
                // leaves hasRedirect false.
                FeedbackActivity.this.redirectUrl = json.optString("redirect_url", null);
                FeedbackActivity.this.hasRedirect = FeedbackActivity.this.redirectUrl != null;


                // String.replace swaps each literal "<head>", so a head tag with attributes or
                // other casing gets no stylesheet. The relative href resolves against the asset
                // base URL used in onPostExecute.
                html = html.replace("<head>", "<head><LINK href=\"styles-feedback.css\" type=\"text/css\" rel=\"stylesheet\"/>");

                // The whole script.js asset is read line by line into one string, with a newline
                // added after each line.
                InputStream in = getAssets().open("script.js");
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }
                in.close();
                r.close();
                String content = total.toString();

                // The asset script becomes the body of window.onload, so it runs after the page
                // has loaded and replaces any handler assigned to window.onload earlier.
                String script = "<script type='text/javascript'>\n" +
                        "window.onload = function() {" + content + "" +
                        "}\n" +
                        "</script>";
                // Inserted before each "</body>"; a page without that exact tag gets no script.
                html = html.replace("</body>", script + "</body>");

            } catch (Exception e) {
                // Failures are only logged. If one happens after html was assigned, the partly
                // processed HTML is still loaded.
                Log.v("Candidate", e.getMessage());
            }

            return null;
        }

        /**
         * Offers a single try-again button that calls listener.onStart. Touching outside the
         * dialog does not dismiss it.
         */
        void showRetryDialog(Context context, final LifecycleListener listener) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.download_connectivity_title));
            builder.setMessage(getString(R.string.download_connectivity_detail));

            builder.setPositiveButton(R.string.activity_error_uploading_try_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });

            AlertDialog alertDialog = builder.show();
            alertDialog.setCanceledOnTouchOutside(false);
        }

        @JavascriptInterface
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            if (html != null) {
                if (hasRedirect) {
                    // Set before the load starts, so the bridge already holds the URL when the
                    // page begins.
                    jsBridge.setRedirectUrl(redirectUrl);
                }
                // With the asset base URL, the relative styles-feedback.css link is resolved from
                // the app's assets folder.
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            } else {
                showRetryDialog(FeedbackActivity.this, new LifecycleListener() {
                    @Override
                    public void onStart() {
                        // Starts a fresh FeedbackFormTask, which repeats both requests from the
                        // start.
                        loadFeedbackForm();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }
    }
}
