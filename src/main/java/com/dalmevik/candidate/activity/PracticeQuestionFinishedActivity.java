/*
 * Tells the candidate a practice question is done, then moves on when an 11-second countdown ends
 * or Continue is tapped. It goes to the next question's summary, or after question 2 to the
 * session finish screen. It shares AppConfig.currentQuestion with the other practice screens:
 * advance increments it, and it is reset to 1 after the last question or on a redirect. Leaving
 * before moving on stores interview_step 99, and a later resume reads that back and redirects to
 * the interview flow.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

/*
 * This screen: After answering a question in the practice interview
 */

public class PracticeQuestionFinishedActivity extends InterviewBaseActivity
{
    protected TextView messageText;

    protected LinearLayout rootLayout;
    protected TextView titleText;
    protected TextView timerText;
    /**
     * Set once loading completes, so the first resume after onCreate skips the step check. onPause
     * clears it.
     */
    protected boolean paused = false;
    /**
     * Set once advance or a redirect has run. It stops advance from running twice and decides what
     * onPause stores.
     */
    protected boolean finished;
    private long timeoutMillis = 1000;
    private long tickMillis = 1000;
    protected FinishCountdown countdown;

    protected int interviewStep;
    protected int foregroundColor;
    protected String teamColor;

    // Load the general settings
    public void loadSettings()
    {
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        teamColor = prefs.getString("team_color", "");
        prefs.getString("logo_icon", "");
        interviewStep = prefs.getInt("interview_step", -1);
        foregroundColor = prefs.getInt("foreground_color", 0);

        // No need to continue when already finished
        if (redirectIfFinished()) return;

        paused = true;
        finished = false;

        // 1000 * 11 = 11000 ms. loadSettings runs once, from onCreate.
        timeoutMillis *= 11;
        if (!teamColor.isEmpty()) {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
            titleText.setBackgroundColor(Color.parseColor("#" + teamColor));
        }
        if(foregroundColor == 0) titleText.setTextColor(getResources().getColor(R.color.white));
        else if(foregroundColor == 1) titleText.setTextColor(getResources().getColor(R.color.dalmevikDark));

        // Question data visualization
        try {
            // Set the title
            titleText.setText(getString(R.string.question_recruiter_txtTitle1) + " " +
                    AppConfig.currentQuestion + " " +
                    getString(R.string.question_recruiter_txtTitle2) + " 2");

            // Set the text
            messageText.setText(getString(R.string.question_finished_questions1) + " " +
                    getString(R.string.question_completed_txtTitle).replace("##", String.valueOf(AppConfig.currentQuestion)).replace("$$", String.valueOf(2)));

            // 11000 + 1 = 11001 ms, so a first tick that arrives a moment after start still
            // computes 11 seconds.
            countdown = new FinishCountdown(timeoutMillis + 1, tickMillis);
            countdown.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Button action
    public void onClick(View view)
    {
        int id = view.getId();

        if (id==R.id.beg_practice_qfinished_btnContinue) {
            advance();
        }
    }

    // After answering a question in the practice interview
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.begin_practice_question_finish);

        rootLayout = findViewById(R.id.root_layout);
        titleText = findViewById(R.id.beg_practice_qfinished_txtTitle);
        timerText = findViewById(R.id.beg_practice_qfinished_txtTimer);
        messageText = findViewById(R.id.beg_practice_qthinking_txtMessage);

        // Load the general settings
        loadSettings();
    }

    // After answering a question in the practice interview
    @Override
    protected void onResume()
    {
        super.onResume();
        if (paused) return;
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        interviewStep = prefs.getInt("interview_step", -1);

        redirectIfFinished();
    }

    // After answering a question in the practice interview
    @Override
    protected void onPause()
    {
        super.onPause();
        paused = false;

        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Once the screen has moved on, it stores -1. Otherwise it stores 99 and stops the
        // countdown so it cannot advance in the background.
        if (finished) {
            editor.putInt("interview_step", -1);
        } else {
            editor.putInt("interview_step", 99);

            if(countdown != null)
                countdown.cancel();
        }

        editor.apply();
    }

    // Do nothing in onBackPressed
    @Override
    public void onBackPressed() {}

    // Goes to the next practice question, or to the interview after the last one
    public void advance()
    {
        // A second tap, or a tap as the countdown finishes, has already moved on.
        if (finished) return;
        finished = true;

        try{
            // countdown is null when loadSettings returned early or threw before creating it, and
            // the empty catch lets advance continue.
            countdown.cancel();
        } catch (Exception e) {}

        Intent intent = null;
        // For example, after question 1 the counter becomes 2 and the summary opens. After
        // question 2 it becomes 3, is reset to 1, and the session finish screen opens.
        AppConfig.currentQuestion++;
        if(AppConfig.currentQuestion > 2)
        {
            AppConfig.currentQuestion =1;
            intent = new Intent(PracticeQuestionFinishedActivity.this, PracticeSessionFinishActivity.class);
        } else intent = new Intent(PracticeQuestionFinishedActivity.this, PracticeQuestionSummary.class);

        startActivity(intent);
    }

    // Redirects to the interview flow when the stored step is 99
    public boolean redirectIfFinished()
    {
        boolean redirected = false;

        if (interviewStep == 99) {
            Intent intent = new Intent(PracticeQuestionFinishedActivity.this, InterviewFlowActivity.class);
            intent.putExtra("interview_step", 1);
            startActivity(intent);
            // Set as a load does, so the resume that follows does not redirect again.
            paused = true;
            finish();
            // Makes the following onPause store -1 and makes any later advance call return at
            // once.
            finished = true;
            redirected = true;
            AppConfig.currentQuestion = 1;
        }

        return redirected;
    }

    public class FinishCountdown extends CountDownTimer {
        public FinishCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }

        @Override
        public void onFinish()  {
            timerText.setText("0:00");
            // Routed through advance, so a Continue tap at the same moment cannot move on twice.
            advance();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long seconds = millisUntilFinished / 1000;
            // For example, 10500 ms left gives 10 seconds and shows "0:10".
            String timeLeftFormat = String.format("%d:%02d", seconds % 3600 / 60, (seconds % 60));
            timerText.setText(timeLeftFormat);
        }
    }
}
