/*
 * Shows a form for writing a message to the recruiter organization about one interview, and posts
 * the text in the background. On send, SendMessageTask first fetches the interview resource from
 * the interviewing API, follows the contact link in its _links object, and posts the message
 * there. The worker thread passes its outcome to onPostExecute through the shared sendSucceeded
 * flag. Success closes the screen through the host activity's back handling. Failure shows a
 * connectivity dialog that can re-enable the button and open Wi-Fi settings.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.Interview;
import app.net.http.CandidateClient;
import app.util.AppUtils;
import app.util.LifecycleListener;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RecruiterMessageFragment extends Fragment {

    protected Button sendButton;
    protected TextView requestText;
    /**
     * Taken from the "interview" argument in onActivityCreated and passed to every CandidateClient
     * call. It stays null when the fragment has no arguments.
     */
    protected String interviewId;
    protected ImageView exitButton;
    /**
     * Written on the worker thread by SendMessageTask and read in onPostExecute. It ends true only
     * when both the link lookup and the post complete, with the post returning a status below 400.
     */
    private boolean sendSucceeded;

    public RecruiterMessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recruiter_message, container, false);
        sendButton = view.findViewById(R.id.recruiter_message_btnSend);
        requestText = view.findViewById(R.id.recruiter_message_request);
        exitButton = view.findViewById(R.id.recruiter_message_exit);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            interviewId = getArguments().getString("interview");
            getArguments().getString("interviewee_email");
        }
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the keyboard
                if (getActivity() != null && getActivity().findViewById(android.R.id.content) != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                goBack();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text is ignored, and non-blank text is sent untrimmed.
                // The button is disabled so further taps cannot start parallel tasks; only the
                // failure dialog's onStart enables it again.
                if (requestText.getText().toString().trim().length() > 0) {
                    // The execute argument is never read by doInBackground; the message reaches
                    // the task through its constructor.
                    new SendMessageTask(requestText.getText().toString()).execute("");
                    sendButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Both closing paths end in the host activity's onBackPressed, and nothing happens while the
     * fragment is detached.
     */
    public void closeScreen() {
        goBack();
    }

    public void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Async task class to send data to our API
     */
    public class SendMessageTask extends AsyncTask<String, Interview, String> {
        private String message;

        public SendMessageTask(String message) {
            this.message = message;
        }

        /**
         * Posts {"message": text}. A status of 400 or above, or an exception, clears sendSucceeded.
         */
        private void sendMessage(String url, String message) {
            try {
                JSONObject json = new JSONObject();
                json.put(
                        "message", message
                );
                CandidateClient client = new CandidateClient();
                // The status from the post decides the outcome. For example, 200 or 201 gives
                // true, while 400 or 500 gives false.
                sendSucceeded = client.postJsonResource(
                        "dalmevik",
                        interviewId,
                        url,
                        json
                ) < HttpURLConnection.HTTP_BAD_REQUEST;


            } catch (Exception e) {
                e.printStackTrace();
                sendSucceeded = false;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            AppUtils.cachePreferences(getActivity());
            try {
                // Assumes success up front.
                sendSucceeded = true;
                // Only the API base is fixed: the fixed host prefix joined to AppConfig.apiDomain.
                // The contact URL comes from the response's links, not from the code.
                String apiUrl = "https://interviewing-api." + AppConfig.apiDomain;
                CandidateClient client = new CandidateClient();
                JSONObject json = client.getJsonResponse("dalmevik", interviewId, apiUrl);
                // A missing _links object, link entry or href throws JSONException, which the
                // catch below turns into a failure.
                JSONObject links = json.getJSONObject("_links");
                JSONObject contactLinks = links.getJSONObject("dalmevik:contact-organization-request");
                String url = contactLinks.getString("href");

                // sendMessage overwrites sendSucceeded with its own result. The true set above
                // therefore survives only when the lookup and the post both succeed.
                sendMessage(url, message);
            } catch (Exception e) {
                e.printStackTrace();
                sendSucceeded = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String sResponse) {
            // In the failure dialog, onStart re-enables the send button and opens Wi-Fi settings,
            // while onFinish closes the screen.
            if (!sendSucceeded) {
                AppUtils.showConnectivityDialog(getActivity(), true, new LifecycleListener() {
                    @Override
                    public void onStart() {
                        sendButton.setEnabled(true);
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }

                    @Override
                    public void onFinish() {
                        closeScreen();
                    }
                });
            } else {
                super.onPostExecute(sResponse);
                closeScreen();
            }
        }
    }
}
