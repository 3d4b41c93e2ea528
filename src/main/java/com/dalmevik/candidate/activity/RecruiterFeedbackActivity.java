/*
 * Ends the interview with a feedback screen that offers two actions. Contact slides a
 * RecruiterMessageFragment in place of the feedback panel by animating layout weights. Done
 * removes login preferences and restarts at MainRedirectActivity. Back, while the message panel is
 * open, reverses the animation and removes the fragment instead of leaving. The activity closes
 * itself whenever it pauses or stops without stayOpen set, and finish empties both preference
 * files, so leaving this screen discards the session data.
 */
package com.dalmevik.candidate.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import app.util.BitmapCache;
import app.util.LinearViewParams;

import com.dalmevik.candidate.R;

import java.io.File;

public class RecruiterFeedbackActivity extends AppCompatActivity
{

	//region Components
	protected Button contactButton;
	protected TextView messageLabel;
	protected LinearLayout rootLayout;
	protected LinearLayout feedbackLayout;
	protected LinearLayout titleLayout;
	protected FrameLayout fragmentContainer;
	protected ImageView logoView;
	protected String interviewId;
	protected String intervieweeEmail;
	protected String language;
	protected String logoPath;
	/**
	 * Set only by the Contact button and reset in onResume, so it spares the activity from closing
	 * on the next pause or stop after Contact is pressed.
	 */
	boolean stayOpen;
	private RecruiterMessageFragment messageFragment;
	protected LinearViewParams feedbackParams;
	protected LinearViewParams titleParams;
	protected LinearViewParams fragmentParams;
	/**
	 * True while the message fragment is shown; decides whether back closes the panel or goes
	 * through the default handling.
	 */
	private boolean messageOpen;
	//endregion

	protected String teamColor;
	/**
	 * Each call to finish, including those from onPause and onStop, empties both the main
	 * preference file and the TEXT file.
	 */
	@Override
	public void finish()
	{
		//region Remove SharedPreferences
		SharedPreferences preferences=getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY",MODE_PRIVATE);
		preferences.edit().clear().apply();

		//Any data in this TEXT
		preferences=getSharedPreferences("TEXT",MODE_PRIVATE);
		preferences.edit().clear().apply();
		//endregion
		super.finish();
	}

	@Override
	public void onBackPressed()
	{
		// messageFragment is checked as well, because it is cleared only after the closing
		// animation ends.
		if(messageOpen && messageFragment!=null)
		{
			//region Back To RecruiterFeedback Fragment with Animation
			messageOpen=false;
			// The fragment container shrinks back to weight 0.8 and the title grows to 0.2. The
			// feedback panel is set to 0.8 at once so it has room when it becomes visible at the
			// end.
			AppUtils.animateWeight(0.8f, fragmentParams, new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);

					fragmentContainer.setVisibility(View.GONE);
					feedbackLayout.setVisibility(View.VISIBLE);

					// Removal waits for the animation end so the fragment stays visible while its
					// container shrinks.
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.remove(messageFragment);
					transaction.commit();
					messageFragment =null;
				}
			});

			AppUtils.animateWeight(0.2f, titleParams, null);
			AppUtils.setWeight(feedbackLayout, 0.8f);
			//endregion
		}
		else super.onBackPressed();
	}

	/**
	 * Handles the Contact and Done buttons by view id; any other view is ignored.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.recruiter_feedback_btnContact:                                //Send Message
			{
				messageOpen = true;

				//region Build message fragment
				Bundle bundle = new Bundle();
				bundle.putString("interview", interviewId);
				bundle.putString("interviewee_email", intervieweeEmail);
				messageFragment = new RecruiterMessageFragment();
				messageFragment.setArguments(bundle);
				//endregion

				//region Animate when press contact
				AppUtils.animateWeight(1.0f, feedbackParams, new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);
						fragmentContainer.setVisibility(View.VISIBLE);
						feedbackLayout.setVisibility(View.GONE);
					}
				});

				AppUtils.animateWeight(0.0f, titleParams, null);
				AppUtils.setWeight(fragmentContainer, 1.0f);
				//endregion

				//Enter Message
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				// Added under the tag recruiterMessageFragment inside the container that the
				// animation is making visible.
				transaction.add(fragmentContainer.getId(), messageFragment, "recruiterMessageFragment");
				transaction.commit();
				stayOpen = true;

				break;
			}
			case R.id.recruiter_feedback_btnDone: {
				stayOpen = false;

				//region Remove SharedPreferences
				SharedPreferences preferences = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
				preferences.edit().remove("environment_preference").apply();
				preferences.edit().remove("jsonauth_preference").apply();
				//endregion
				Intent intent = new Intent(getBaseContext(), MainRedirectActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recruiter_feedback);

		// The screen's content shows five seconds after it opens, without holding the UI thread.
		final View content = findViewById(R.id.root_layout);
		content.setVisibility(View.INVISIBLE);
		content.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				content.setVisibility(View.VISIBLE);
			}
		}, 5000);
		//region Initialize Components
		contactButton = findViewById(R.id.recruiter_feedback_btnContact);
		messageLabel = findViewById(R.id.recruiter_feedback_label2);
		rootLayout = findViewById(R.id.root_layout);
		titleLayout = findViewById(R.id.down_TitleLayout);
		fragmentContainer = findViewById(R.id.recruiter_feedback_fragment);
		feedbackLayout = findViewById(R.id.recruiter_feedback);
		logoView = findViewById(R.id.recruiter_feedback_Logo);

		titleParams = new LinearViewParams(titleLayout);
		feedbackParams = new LinearViewParams(feedbackLayout);
		fragmentParams = new LinearViewParams(fragmentContainer);
		//endregion

		//region Initialize Shared Preferences
		SharedPreferences preferences = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
		preferences.edit().clear();

		preferences.getString("logo", "");
		teamColor = preferences.getString("team_color", "");
		logoPath = preferences.getString("logo", "");
		// Null defaults, so the message fragment receives null for values that were never stored.
		interviewId = preferences.getString("interview", null);
		intervieweeEmail = preferences.getString("interviewee_email", null);
		preferences.getInt("foreground_color", 0);
		language = preferences.getString("language", null);
		//endregion

		try
		{
			// Color parsing and logo loading share one try, so a malformed color or an unreadable
			// logo only prints a trace and the screen still opens.
			if(!teamColor.isEmpty())
			{
				rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
			}
			File logoFile = new File(logoPath);
			if(logoFile.exists())
			{
				//region Load logo
				Bitmap myBitmap = BitmapCache.getInstance().loadBitmap(logoFile.toString());
				logoView.setImageBitmap(myBitmap);
				//endregion
			}

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		// Passed through Html.fromHtml so markup in the string resource shows as formatting.
		messageLabel.setText(Html.fromHtml(getString(R.string.recruiter_feedback_message2)));
		// Focus is put on Contact so it is the selected control when the screen opens.
		contactButton.setFocusableInTouchMode(true);
		contactButton.requestFocus();
		// The locale changes only when a language was stored.
		if (language != null) {
			AppUtils.setLocale(language, this);
		}
		AppUtils.applyTeamColor(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Closes the screen whenever it leaves the foreground, unless Contact was just pressed;
		// finish then clears the preferences.
		if (!stayOpen) finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reset on every resume, so the Contact exemption covers only the pause that follows it.
		stayOpen = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Same rule as onPause, applied again when the activity stops.
		if (!stayOpen) finish();
	}
}
