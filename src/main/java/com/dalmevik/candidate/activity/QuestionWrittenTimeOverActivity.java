/*
 * Shows the screen reached when time for a written question has run out: the title gives the
 * current and total question numbers from the launching intent, and Continue sends the candidate
 * on to the next interaction. State survives process restarts through shared preferences. onPause
 * stores interview_step 98 unless continueInterview has set continueState to 1. checkReload runs
 * from both loadScreen and onResume and sends the user back to InterviewFlowActivity whenever it
 * reads 98. The initialized flag keeps onResume from repeating the check that onCreate has just
 * made.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Interview;
import app.model.InterviewQuestion;

import com.dalmevik.candidate.R;

public class QuestionWrittenTimeOverActivity extends InterviewBaseActivity
{
	protected LinearLayout rootLayout;
	protected TextView titleView;
	protected Button continueButton;
	protected String interviewId;
	protected String teamColor;
	protected int interviewStep;
	protected int continueState;
	protected int foregroundColor;
	protected Interview interview;
	/**
	 * Set true once the screen is built or a redirect has started, and cleared in onPause, so only
	 * a resume that follows a pause rereads the step.
	 */
	protected boolean initialized=false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_question_written_time_over);

		rootLayout=findViewById(R.id.root_layout);
		titleView=findViewById(R.id.question_written_time_over_title);
		ImageView icon=findViewById(R.id.question_written_time_over_icon);
		continueButton=findViewById(R.id.question_written_time_over_continue);
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				continueInterview();
			}
		});

		loadScreen();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Cleared so the next onResume rereads interview_step and may redirect.
		initialized=false;

		// save some information before closing app
		SharedPreferences preferences=getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putBoolean("first_time_reloaded", true);
		// With continueState 1 the step goes back to -1, so a later launch starts normally;
		// otherwise 98 makes checkReload redirect on the next resume or load.
		editor.putInt("interview_step", continueState==1 ? -1:98);
		editor.apply();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// True right after onCreate built the screen, so the first resume skips the check that
		// loadScreen already made.
		if(initialized)
			return;

		SharedPreferences preferences=getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
		interviewStep=preferences.getInt("interview_step",-1);

		checkReload();
	}

	@Override
	public void onBackPressed()
	{
		// Do not allow to go back
	}

	public void loadScreen()
	{
		//region Initialize SharedPreferences
		SharedPreferences preferences=getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
		interviewId=preferences.getString("interview", "");
		teamColor=preferences.getString("team_color","");
		preferences.getString("logo_icon","");
		interviewStep=preferences.getInt("interview_step",-1);
		foregroundColor=preferences.getInt("foreground_color", 0);
		// Reset on each load, so a pause before Continue is pressed stores 98.
		continueState=0;
		//endregion

		if(!checkReload())
		{
			initialized=true;
			interview=loadInterview(interviewId);

			// The question numbers come from the launching intent's extras; getInt gives 0 for a
			// missing key.
			Bundle bundle=getIntent().getExtras();
			String currentQuestion=String.valueOf(bundle.getInt("CurrentQuestion"));
			String totalQuestions=String.valueOf(bundle.getInt("TotalQuestions"));

			// team_color is stored without the leading '#', so one is prepended before parsing; an
			// empty value keeps the layout's own background.
			if (!teamColor.isEmpty())
				rootLayout.setBackgroundColor(Color.parseColor("#"+teamColor));
			// foreground_color 0 selects white title text and 1 the dark color; any other value
			// leaves the layout's color.
			if (foregroundColor == 0)
				titleView.setTextColor(this.getResources().getColor(R.color.white));
			else if (foregroundColor == 1)
				titleView.setTextColor(this.getResources().getColor(R.color.dalmevikDark));

			// For question 2 of 5 this joins the first title string, 2, the second title string
			// and 5, separated by spaces.
			String title=getString(R.string.question_recruiter_txtTitle1)+" "+currentQuestion
					+" "+getString(R.string.question_recruiter_txtTitle2)+" "+totalQuestions;
			titleView.setText(title);
		}
	}

	public void continueInterview()
	{
		// Set before navigating so the pause that follows stores -1 rather than 98.
		continueState=1;
		// loadQuestion yields the next pending interaction; null means none are left, so the
		// interview goes to upload, and a type other than transition or question opens nothing.
		InterviewQuestion interviewQuestion=loadQuestion(interviewId);
		if(interviewQuestion==null)
			openUploadInterview(interview);
		else
		{
			if(interviewQuestion.getType().equals("transition"))
				openTransition(interview);
			else if(interviewQuestion.getType().equals("question"))
				openQuestionSummary(interview, interviewQuestion);
		}
	}

	public boolean checkReload()
	{
		// Screen was left without continuing: return to the interview flow
		if(interviewStep==98)
		{
			Intent intent=new Intent(QuestionWrittenTimeOverActivity.this, InterviewFlowActivity.class);
			intent.putExtra("interview_step",2);
			startActivity(intent);
			// Marked initialized so the resume that follows does not redirect a second time.
			initialized=true;
			finish();
			return true;
		}

		return false;
	}
}
