/*
 * Collects a free-text message for the recruiter and sends it on a background AsyncTask. The task
 * fetches the interview resource, follows its contact-organization-request link, and posts the
 * text there as JSON. The shared sent flag carries the outcome from the worker thread to
 * onPostExecute. That method either finishes with RESULT_OK or shows a connectivity dialog that
 * can open Wi-Fi settings or close the screen. The interview id comes from the launching intent's
 * extras.
 */
package com.dalmevik.candidate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.model.Interview;
import app.net.http.CandidateClient;
import app.util.AppUtils;
import app.util.LifecycleListener;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RecruiterMessageActivity extends Activity
{
	//region Components
	protected String interviewId;
	protected Button sendButton;
	protected TextView requestText;
	/**
	 * Written on the worker thread and read in onPostExecute; starts true for each run and turns
	 * false on any exception or an HTTP status of 400 or above.
	 */
	private boolean sent;
	//endregion

	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED, new Intent());
	}

	public void onClick(View view)
	{
		if(view.getId()==R.id.recruiter_message_btnSend)
		{
			// Blank or whitespace-only text is ignored. The button is disabled so one press sends
			// one request, and only the failure dialog enables it again.
			if(requestText.getText().toString().trim().length()>0)
			{
				new SendMessageTask().execute();
				sendButton.setEnabled(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recruiter_message);

		//region Initialize Components
		sendButton=findViewById(R.id.recruiter_message_btnSend);
		requestText=findViewById(R.id.recruiter_message_request);
		//endregion

		// get information from the calling activity
		if(getIntent().getExtras()!=null)
		{
			interviewId=(String)getIntent().getExtras().get("interview");
			String email=(String)getIntent().getExtras().get("interviewee_email");
		}

		//region Applying TeamColor
		AppUtils.applyTeamColor(this);
		//endregion
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public class SendMessageTask extends AsyncTask<String, Interview, String>
	{
		private String message;

		private void sendMessage(String interviewLink, String comment) {
			try {
				JSONObject messageObject = new JSONObject();

				messageObject.put("message", comment);

				CandidateClient client = new CandidateClient();
				// Any status below 400 counts as sent; 201 gives true and 404 gives false.
				sent = client.postJsonResource(
						"dalmevik",
						interviewId,
						interviewLink, messageObject) < HttpURLConnection.HTTP_BAD_REQUEST;
			}
			catch (Exception exception) {
				exception.printStackTrace();
				sent = false;
			}
		}

		/**
		 * Runs on a worker thread, so both network calls stay off the UI thread.
		 */
		@Override
		protected String doInBackground(String... params) {

			// Configuration
			AppUtils.cachePreferences(RecruiterMessageActivity.this);

			try
			{
				// Assumed successful until the lookup or the post fails.
				sent = true;

				// Look up the contact link of the interview
				String environment = "https://interviewing-api." + AppConfig.apiDomain;
				CandidateClient client = new CandidateClient();
				JSONObject jsObject = client.getJsonResponse(
						"dalmevik",
						interviewId,
						environment);

				// The post target is the href of the contact-organization-request entry under
				// _links; a missing key throws JSONException and marks the send as failed.
				JSONObject links = jsObject.getJSONObject("_links");
				String interviewLink = links.getJSONObject("dalmevik:contact-organization-request")
							.getString("href");

				sendMessage(interviewLink, message);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				sent = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (!sent)
			{
				// On failure the dialog either opens Wi-Fi settings, re-enabling Send so the user
				// can retry, or closes the activity.
				AppUtils.showConnectivityDialog(RecruiterMessageActivity.this,
						true,
						new LifecycleListener()
						{
							@Override
							public void onStart()
							{
								// enable send button again
								sendButton.setEnabled(true);
								startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							}

							@Override
							public void onFinish()
							{
								// close activity
								finish();
							}
						});
			}
			else
			{
				super.onPostExecute(result);

				Intent replyIntent = new Intent();
				setResult(Activity.RESULT_OK, replyIntent);
				finish();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The text is read here on the UI thread before doInBackground starts, because views
			// must not be touched from the worker thread.
			message = requestText.getText().toString();
		}
	}
}
