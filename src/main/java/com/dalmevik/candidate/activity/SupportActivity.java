/*
 * Collects an e-mail and a message, then sends them as a helpdesk ticket from a background task.
 * onClick starts SendTicketTask, which reads the fields on the UI thread in onPreExecute and
 * builds and posts the JSON in doInBackground. In onPostExecute it either closes the screen or
 * re-enables sending and explains the failure. The send button's enabled state keeps only one
 * ticket in flight at a time.
 */
package com.dalmevik.candidate.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.http.CandidateClient;
import app.util.AppUtils;
import app.util.ZendeskConfig;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Contact support: the candidate's e-mail (prefilled from the stored interview) and a message,
 * sent as a ticket to the helpdesk of the interview's domain.
 */
public class SupportActivity extends AppCompatActivity {
    protected EditText emailText;
    protected EditText messageText;
    protected Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        emailText = findViewById(R.id.support_activity_email);
        messageText = findViewById(R.id.support_activity_message);
        sendButton = findViewById(R.id.support_activity_send);

        // Reads the same preference file as AppUtils; the field stays empty when no e-mail is
        // stored.
        emailText.setText(getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getString("interviewee_email", ""));

        AppUtils.applyTeamColor(this);
    }

    public void onClick(View view) {
        // Clicks from any view other than send and exit are ignored.
        if (view.getId() == R.id.support_activity_send) {
            // An empty message is not sent.
            if (messageText.getText().toString().trim().length() > 0) {
                // The button stays disabled until the task ends, so repeated taps cannot post
                // duplicate tickets; onPostExecute re-enables it only on failure.
                sendButton.setEnabled(false);
                new SendTicketTask().execute();
            }
        } else if (view.getId() == R.id.support_activity_exit) {
            finish();
        }
    }

    public class SendTicketTask extends AsyncTask<String, Void, Integer> {
        private String email;
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The fields are read on the UI thread before the background work starts. The e-mail
            // is trimmed, but the message is sent as typed; only the emptiness check trims it.
            email = emailText.getText().toString().trim();
            message = messageText.getText().toString();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // AppConfig.apiDomain is restored first, in case the process was restarted, because
            // the ZendeskConfig lookup below takes it.
            AppUtils.cachePreferences(SupportActivity.this);
            ZendeskConfig zendesk = ZendeskConfig.getInstance(AppConfig.apiDomain);
            // A stored zendesk_url takes precedence over the configuration's URL, while the token
            // always comes from the configuration.
            String url = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                    .getString("zendesk_url", zendesk.getApiUrl());
            try {
                JSONObject ticket = new JSONObject();
                ticket.put("subject", getString(R.string.support_ticket_subject));
                ticket.put("comment", new JSONObject().put("body", message));
                ticket.put("requester", new JSONObject().put("email", email));

                CandidateClient client = new CandidateClient();
                // The body has the shape {"ticket": {"subject", "comment": {"body"}, "requester":
                // {"email"}}}.
                client.postJson(url, new JSONObject().put("ticket", ticket), zendesk.getApiToken());
                return client.getResponseCode();
            } catch (Exception exception) {
                exception.printStackTrace();
                // Any exception, including a JSON or network failure, is reported as status 0, so
                // the failure dialog appears.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            // 201 = the helpdesk created the ticket; anything else keeps the text for another try.
            if (status == HttpURLConnection.HTTP_CREATED) {
                Toast.makeText(SupportActivity.this, R.string.support_ticket_sent, Toast.LENGTH_LONG).show();
                finish();
            } else {
                sendButton.setEnabled(true);
                new AlertDialog.Builder(SupportActivity.this)
                        .setTitle(R.string.support_ticket_failed_title)
                        .setMessage(R.string.support_ticket_failed_detail)
                        .setPositiveButton(R.string.begin_iw_detail_ok, null)
                        .show();
            }
        }
    }
}
