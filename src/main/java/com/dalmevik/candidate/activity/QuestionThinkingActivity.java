/*
 * Shows one interview question with a think-time countdown, and moves on to QuestionRecordActivity
 * when the candidate taps record or the countdown reaches zero. loadThinkingScreen reads the team
 * color, foreground mode and interview step from shared preferences, and reads the question,
 * counts and think seconds from the launching intent. It then starts a ThinkingTimer that updates
 * the timer text each second. onPause writes the interview step back: -1 once recording was
 * opened, otherwise 98 after cancelling the timer. A stored 98, read on reload or resume, sends
 * the candidate to InterviewFlowActivity with step 2 and closes this screen; the loaded flag keeps
 * onResume from repeating that check right after a load.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.candidate.R;

public class QuestionThinkingActivity extends InterviewBaseActivity {

    protected LinearLayout rootLayout;

    protected TextView titleView;
    protected TextView messageView;
    protected TextView timerView;
    protected ImageView iconView;

    protected String teamColor;
    /**
     * 0 gives a white title and 1 a dark one; any other value leaves the title in the layout's
     * color.
     */
    protected int foregroundColorMode;

    protected int interviewStep;
    /**
     * Set to 1 by openRecording and to 0 by each load; onPause uses it to choose the step it
     * stores.
     */
    protected int recordStarted;

    protected CountDownTimer countDownTimer;

    /**
     * Holds one second; each loadThinkingScreen multiplies it by the TimeToThink extra for its
     * countdown, e.g. 45 seconds gives 45000 ms.
     */
    private long millisPerSecond = 1L * 1000L;
    /**
     * Passed to ThinkingTimer as its tick interval, so the timer text changes about once per
     * second.
     */
    private long tickIntervalMillis = 1L * 1000L;

    protected boolean loaded = false;


    @Override
    public void onBackPressed() {
        // Disabling the back button
    }

    public void onClick(View view) {
        // Only the record button is handled; other view ids are ignored.
        switch (view.getId()) {
            case R.id.question_thinking_btnRecord:
                openRecording();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_thinking);

        rootLayout = findViewById(R.id.root_layout);

        titleView = findViewById(R.id.question_thinking_txtTitle);
        messageView = findViewById(R.id.question_thinking_txtMessage);
        timerView = findViewById(R.id.question_thinking_txtTimer);
        iconView = findViewById(R.id.question_thinking_icon);
        loadThinkingScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        loaded = false;

        SharedPreferences preferences = getSharedPreferences(
                "com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Leaving for the recording screen stores -1. Any other departure cancels the countdown so
        // it cannot open the recording screen from the background, and stores 98 so the next load
        // or resume redirects to the interview flow.
        if( recordStarted == 1) {
            editor.putInt("interview_step", -1);
        }
        else {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            editor.putInt("interview_step", 98);
            editor.putBoolean("first_time_reloaded", false);
        }
        editor.apply();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, reloading rereads the step that onPause stored, so a screen left without
        // recording redirects instead of restarting its countdown.
        loadThinkingScreen();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // loadThinkingScreen runs from onCreate or onRestart before onResume and sets loaded, also
        // when it redirected, so the redirect check here only runs after a pause without a stop.
        if (loaded) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        interviewStep = preferences.getInt("interview_step", -1);

        redirectIfFinished();

    }

    public void openRecording() {
        // Set before the recording screen starts so the onPause that follows stores -1 rather than
        // 98.
        recordStarted = 1;

        try {
            countDownTimer.cancel();
        } catch (Exception e) {
            // countDownTimer might not be initialized
        }

        Intent recordingActivity = new Intent(this, QuestionRecordActivity.class);
        startActivity(recordingActivity);


    }

    /**
     * Counts down the think time; each tick shows the remainder as minutes and seconds, and the
     * finish opens the recording screen as if record had been tapped.
     */
    public class ThinkingTimer extends CountDownTimer {

        public ThinkingTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            timerView.setText("0:00");
            openRecording();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long seconds = millisUntilFinished / 1000;
            // e.g. 125000 ms left gives 125 s and "2:05"; the % 3600 drops whole hours, so 3725 s
            // also shows "2:05".
            String timeTillFinish = String.format("%d:%02d", seconds % 3600 / 60, seconds % 60);
            timerView.setText(timeTillFinish);
        }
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

    public void loadThinkingScreen() {
        SharedPreferences preferences = getSharedPreferences(
                "com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);

        teamColor = preferences.getString("team_color", "");
        preferences.getString("logo_icon", "");

        interviewStep = preferences.getInt("interview_step", -1);

        foregroundColorMode = preferences.getInt("foreground_color", 0);

        // Cleared on every load so a restarted screen counts as not yet recording.
        recordStarted = 0;

        if (redirectIfFinished()) {
            return;
        }

        loaded = true;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        String currentQuestion = String.valueOf(extras.getInt("CurrentQuestion"));
        String totalQuestions = String.valueOf(extras.getInt("TotalQuestions"));
        String question = extras.getString("Question");
        int timeToThinkSeconds = extras.getInt("TimeToThink");

        long countdownMillis = millisPerSecond * timeToThinkSeconds;

        // The stored color has no leading '#', so "1A2B3C" is parsed as "#1A2B3C".
        if (!teamColor.isEmpty()) {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }

        if (foregroundColorMode == 0) {
            titleView.setTextColor(getResources().getColor(R.color.white));
        } else if (foregroundColorMode == 1) {
            titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }
        String title = getString(R.string.question_recruiter_txtTitle1) + " " + currentQuestion + " " + getString(R.string.question_recruiter_txtTitle2) + " " + totalQuestions;

        titleView.setText(title);

        try {
            if (!teamColor.isEmpty()) {
                iconView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }
            messageView.setText(question);

            // The extra millisecond keeps a first tick that fires within a millisecond of start
            // from rounding down a second: 45001 ms gives 45 s and "0:45".
            countDownTimer = new ThinkingTimer(countdownMillis + 1, tickIntervalMillis);
            countDownTimer.start();

            return;

        } catch (Exception e) {
            // A failure here is only printed, and the screen may be left without a running
            // countdown.
            e.printStackTrace();
        }

    }
}
