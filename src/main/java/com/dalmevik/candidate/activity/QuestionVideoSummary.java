/*
 * Shows a summary of the next interview question: its number out of the total, maximum answer
 * time, think time and team logo. On continue it opens either the video Question screen or
 * TextOnlyQuestionActivity, with the question's details as extras. loadSummary reads the interview
 * id, team color, logo path, foreground mode and interview step from shared preferences, then
 * loads the question and interview for that id. onPause stores step -1 once continue was tapped
 * and 98 otherwise. A stored 98 found on load or on a later resume sends the candidate to
 * InterviewFlowActivity with step 2 and finishes this screen.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.candidate.R;

import java.io.File;
import java.util.Locale;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.util.BitmapCache;

public class QuestionVideoSummary extends InterviewBaseActivity {

    protected String interviewId;
    protected String teamColor;
    protected int interviewStep;
    protected String logoPath;
    /**
     * 0 gives a white title and 1 a dark one; any other value leaves the title in the layout's
     * color.
     */
    protected int foregroundColorMode;

    protected Interview interview;
    protected InterviewQuestion question;
    /**
     * 1 after continue was tapped and 0 after each load; onPause picks the stored step from it.
     */
    protected int answered;

    protected boolean loaded = false;

    // Layout elements
    protected LinearLayout rootLayout;
    protected TextView titleView;
    protected ImageView iconView;
    protected TextView numberView;
    protected TextView timeAnswerView;
    protected TextView timeThinkView;

    @Override
    public void onBackPressed() {
        // Disabling the back button
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.question_video_continue:
                openNextQuestion();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_video_summary);

        // Instantiation layout elements

        rootLayout = findViewById(R.id.root_layout);
        titleView = findViewById(R.id.question_video_title);
        iconView = findViewById(R.id.question_video_icon);
        numberView = findViewById(R.id.question_video_numberQuestion);
        TextView responseTypeView = findViewById(R.id.question_video_responseType);
        timeAnswerView = findViewById(R.id.question_video_timeAnswer);
        timeThinkView = findViewById(R.id.question_video_timeThink);


        // Instantiation of values into the layout

        loadSummary();

    }

    @Override
    protected void onPause() {
        super.onPause();

        loaded = false;

        SharedPreferences preferences = getSharedPreferences(
                "com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Moving on to the next question stores -1. Leaving any other way stores 98, so resuming
        // this screen later redirects to the interview flow.
        if (answered == 1) {
            editor.putInt("interview_step", -1);
        }
        else {
            editor.putInt("interview_step", 98);
        }

        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // loadSummary already ran in onCreate and set loaded, also when it redirected, so
        // preferences are only rechecked after a pause.
        if (loaded) {
            return;
        }


        SharedPreferences preferences = getSharedPreferences(
                "com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);

        interviewStep = preferences.getInt("interview_step", -1);

        redirectIfFinished();

    }


    public void openNextQuestion() {
        Intent questionActivity;

        // Set before the question screen starts so the onPause it causes stores -1.
        answered = 1;

        // A question with a video path goes to the video Question screen; one without goes to the
        // text-only screen.
        if(question.getVideoPath() != null) {
            questionActivity = new Intent(this, Question.class);
        }
        else {
            questionActivity = new Intent(this, TextOnlyQuestionActivity.class);
        }

        // The number passed is one past the completed count, e.g. 2 completed gives question 3.
        questionActivity.putExtra("CurrentQuestion", interview.getQuestionsCompleted() + 1);
        questionActivity.putExtra("TotalQuestions", interview.getQuestions());
        questionActivity.putExtra("Question", question.getTitle());
        questionActivity.putExtra("TimeToThink", question.getCountdownTime());
        startActivity(questionActivity);
    }

    public boolean redirectIfFinished() {
        if (interviewStep == 98) {
            Intent intent = new Intent(this, InterviewFlowActivity.class);
            intent.putExtra("interview_step", 2);
            startActivity(intent);
            // Marked loaded so the resume that follows does not redirect a second time.
            loaded = true;
            finish();
            return true;
        }

        return false;
    }

    public void loadSummary() {
        SharedPreferences preferences = getSharedPreferences(
                "com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);

        interviewId = preferences.getString("interview", "");
        teamColor = preferences.getString("team_color", "");
        logoPath = preferences.getString("logo_icon", "");

        interviewStep = preferences.getInt("interview_step", -1);

        foregroundColorMode = preferences.getInt("foreground_color", 0);

        // Cleared on every load so a fresh summary counts as not yet answered.
        answered = 0;

        if (redirectIfFinished()) {
            return;
        }

        loaded = true;

        // Both are loaded by the stored interview id, and the views below read their counts and
        // times, so these loads must come first.
        question = loadQuestion(interviewId);
        question.getId();

        interview = loadInterview(interviewId);

        if (!teamColor.isEmpty()) {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }

        if (foregroundColorMode == 0) {
            titleView.setTextColor(getResources().getColor(R.color.white));
        } else if (foregroundColorMode == 1) {
            titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }

        // Title including question number
        String numberQuestionText = getString(R.string.question_recruiter_txtTitle1) + " " + (interview.getQuestionsCompleted() + 1);
        String title = numberQuestionText + " " + getString(
                R.string.question_recruiter_txtTitle2) + " " + interview.getQuestions();

        titleView.setText(title);

        numberView.setText(numberQuestionText);

        // Max answer time, -1 meaning unlimited
        String timeText;

        if (question.getMaxAnswerTime() != -1) {
            // Seconds are shown as mm:ss, e.g. 150 gives "02:30"; the % 3600 drops whole hours, so
            // 3750 also gives "02:30".
            timeText = String.format(Locale.US, "%02d:%02d", (question.getMaxAnswerTime() % 3600) / 60, question.getMaxAnswerTime() % 60);
        } else {
            timeText = getString(R.string.activity_written_summary_unlimited);
        }

        timeAnswerView.setText(timeText);

        // Think time
        timeThinkView.setText(String.format(Locale.US, "%02d:%02d", (question.getCountdownTime() % 3600) / 60, question.getCountdownTime() % 60));

        try {
            if (!teamColor.isEmpty()) {
                iconView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }

            File logoFile = new File(logoPath);

            // The logo is only set when a file exists at the stored path; otherwise the icon keeps
            // whatever image the layout gave it.
            if (logoFile.exists()) {

                BitmapCache bitmapCache = BitmapCache.getInstance();
                Bitmap logoImage = bitmapCache.loadBitmap(logoFile.toString());

                iconView.setImageBitmap(logoImage);

            }

        } catch (Exception e) {
            // Color or logo failures are logged, and the title and times set above stay as they
            // are.
            Log.e("Candidate", e.getMessage());

        }

    }
}
