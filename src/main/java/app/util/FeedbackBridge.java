/*
 * Receives the submitted feedback form from the page's JavaScript, posts it in the background and,
 * on success, moves on from the form. Control runs from submitForm to a SendFeedbackTask on the UI
 * thread, then to onPostExecute. That step either starts the next activity or shows the
 * connectivity dialog, whose retry calls submitForm again. redirectUrl only takes effect if it is
 * set before the post completes.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import app.net.http.CandidateClient;

import com.dalmevik.candidate.activity.RecruiterFeedbackActivity;
import com.dalmevik.candidate.activity.RedirectActivity;
import com.dalmevik.candidate.application.AppConfig;

/**
 * JavaScript bridge of the feedback form, exposed to the page as "Android". assets/script.js hands it the form when the
 * candidate submits it; the bridge sends it to the server and moves on to the last screen.
 */
public class FeedbackBridge {

    private final Activity activity;
    private final String interviewCode;
    /**
     * Null means there is no redirect, and success then opens RecruiterFeedbackActivity.
     */
    private String redirectUrl;

    public FeedbackBridge(Activity activity, String interviewCode) {
        this.activity = activity;
        this.interviewCode = interviewCode;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * Called by script.js with the form's action and its fields, form-urlencoded. JavaScript calls arrive on a
     * background thread, so the task is started on the UI thread.
     */
    @JavascriptInterface
    public void submitForm(final String action, final String fields) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new task is built each time, because an AsyncTask runs only once; a retry
                // therefore builds another one.
                new SendFeedbackTask(action, fields).execute();
            }
        });
    }

    /**
     * Posts the form with the interview's auth. A status below 400 ends the session and opens the recruiter's
     * redirect, or the recruiter screen when there is none; anything else offers to retry.
     */
    private class SendFeedbackTask extends AsyncTask<Void, Void, Integer> {
        private final String action;
        private final String fields;

        SendFeedbackTask(String action, String fields) {
            this.action = action;
            this.fields = fields;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return new CandidateClient().postString("dalmevik", interviewCode, action, fields, false);
            } catch (Exception e) {
                // Any failure, including a network error, becomes status 0, which onPostExecute
                // treats as a failed post.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Status 0 from a failure and any status of 400 or above go to the retry dialog; for
            // example, 204 succeeds while 0 and 500 retry.
            if (status > 0 && status < 400) {
                AppConfig.sessionState = 1;
                Intent intent;
                if (redirectUrl != null) {
                    intent = new Intent(activity, RedirectActivity.class);
                    intent.putExtra("REDIRECT_URL", redirectUrl);
                } else {
                    intent = new Intent(activity, RecruiterFeedbackActivity.class);
                }
                activity.startActivity(intent);
                // The form is sent: the screens after it do not lead back to it.
                activity.finish();
            } else {
                // The dialog is cancelable, so back or Cancel leave the candidate on the form,
                // where it can be submitted again.
                AppUtils.showConnectivityDialog(activity, true, new LifecycleListener() {
                    @Override
                    public void onStart() {
                        submitForm(action, fields);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        }
    }
}
