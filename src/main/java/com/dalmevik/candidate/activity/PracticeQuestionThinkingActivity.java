/*
 * Shows a practice question with a thinking countdown, then opens the recording screen when the
 * candidate presses record or the countdown ends. onCreate binds the views and calls
 * populateViews, which reads the team colour, foreground colour and stored interview_step from
 * shared preferences and first asks redirectToFlow whether to leave for the flow screen. onPause
 * stores interview_step as -1 once recording was opened and as 99 otherwise; onResume re-reads it
 * only when loaded is false, so leaving mid-countdown and coming back sends the candidate to the
 * flow.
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
import com.dalmevik.candidate.application.AppConfig;

/**
 * Shows the practice question with a countdown to think before recording
 */
public class PracticeQuestionThinkingActivity extends InterviewBaseActivity {

    protected CountDownTimer countdown;
    protected LinearLayout titleLayout;
    protected TextView titleView;
    protected TextView messageView;
    protected TextView timerView;
    protected ImageView iconView;

    protected String teamColor;

    protected int interviewStep;
    protected int foregroundColor;

    /**
     * Set by goToRecord and redirectToFlow; onPause reads it to choose between storing -1 and 99
     * and to decide whether to cancel the countdown.
     */
    protected boolean recordOpened;

    // Duration for countdown
    private long thinkMillis = 1000;

    // Interval for ticks
    private long tickMillis = 1000;

    /**
     * True after populateViews or a redirect; onPause clears it, so only a resume that follows a
     * pause re-checks the stored step.
     */
    protected boolean loaded = false;

    /**
     * Load colors and question
     */
    public void populateViews() {
        SharedPreferences settings = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        teamColor = settings.getString("team_color", "");
        interviewStep = settings.getInt("interview_step", -1);
        foregroundColor = settings.getInt("foreground_color", 0);

        if (!redirectToFlow()) {
            // Flag to detect scheduled calls while stopped
            loaded = true;

            recordOpened = false;

            // Load parameters for the current question
            Bundle extras = getIntent().getExtras();
            // Int extras that are absent read as 0 from the Bundle.
            String questionNumber = String.valueOf(extras.getInt("CurrentQuestion"));
            String questionTotal = String.valueOf(extras.getInt("TotalQuestions"));
            String question = extras.getString("Question");
            int questionTimeThink = extras.getInt("TimeToThink");
            // thinkMillis starts at 1000, so this turns seconds into milliseconds: TimeToThink 30
            // gives 30000.
            thinkMillis *= questionTimeThink;

            // Configure views
            if (!teamColor.isEmpty()) {
                titleLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
                titleView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }

            if (foregroundColor == 0) {
                titleView.setTextColor(getResources().getColor(R.color.white));
            } else if (foregroundColor == 1) {
                titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
            }

            titleView.setText(getString(R.string.question_recruiter_txtTitle1) + " " + questionNumber + " " +
                    getString(R.string.question_recruiter_txtTitle2) + " " + questionTotal);
            if (!teamColor.isEmpty()) {
                titleView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }
            try {
                if (!teamColor.isEmpty()) {
                    iconView.setBackgroundColor(Color.parseColor("#" + teamColor));
                }
                messageView.setText(question);
                // Runs for thinkMillis plus 1 ms and ticks once a second, so TimeToThink 30 gives
                // a 30001 ms timer.
                countdown = new ThinkingCountdown(thinkMillis + 1, tickMillis);
                countdown.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onBackPressed() {
    }

    /**
     * onClick listener
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.beg_practice_qthinking_btnRecord:
                goToRecord();
                break;
        }
    }

    /**
     * Colors of the activity are selected by the App settings
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.begin_practice_question_thinking);

        titleLayout = findViewById(R.id.beg_practice_qthinking_layoutTitle);
        titleView = findViewById(R.id.beg_practice_qthinking_txtTitle);
        TextView title2View = findViewById(R.id.beg_practice_qthinking_TitleLayout2);
        messageView = findViewById(R.id.beg_practice_qthinking_txtMessage);
        timerView = findViewById(R.id.beg_practice_qthinking_txtTimer);
        iconView = findViewById(R.id.beg_practice_qthinking_icon);

        populateViews();
    }

    /**
     * Save in SharedPreferences the last step reached
     */
    protected void onPause() {
        super.onPause();
        // Flag to detect scheduled calls while stopped
        loaded = false;

        // Store the last step reached
        SharedPreferences settings = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Once recording is opened the step is cleared to -1; otherwise 99 is stored, which makes
        // redirectToFlow fire on the next resume or launch of this screen.
        if (recordOpened) {
            editor.putInt("interview_step", -1);
        } else {
            editor.putInt("interview_step", 99);
            // Cancelling stops onFinish from opening the record screen after the candidate has
            // left; the countdown is null when populateViews redirected before creating it.
            if (countdown != null) countdown.cancel();
        }
        editor.apply();
    }

    protected void onResume() {
        super.onResume();
        if (!loaded) {
            SharedPreferences settings = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            interviewStep = settings.getInt("interview_step", -1);

            // Verify if user should be here
            redirectToFlow();
        }
    }

    /**
     * Opens the record activity for the question
     * The countdown is cancelled first
     */
    public void goToRecord() {
        // Set before the record screen starts, so the onPause that follows stores -1 instead of
        // 99.
        recordOpened = true;
        try {
            countdown.cancel();
        }// the countdown may not have been created
        catch (Exception e) {
        }

        startActivity(new Intent(this, PracticeQuestionRecordActivity.class));
    }

    /**
     * Subclass to control the thinking timer time
     */
    public class ThinkingCountdown extends CountDownTimer {
        public ThinkingCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Shows zero and then opens recording exactly as the record button does.
         */
        public void onFinish() {
            timerView.setText("0:00");
            goToRecord();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Remaining time is shown as minutes and seconds, dropping whole hours: 95000 ms gives
            // 95 s and prints 1:35.
            long countdownSeconds = millisUntilFinished / 1000;
            String timeLeftFormat = String.format("%d:%02d",
                    countdownSeconds % 3600 / 60,
                    countdownSeconds % 60);
            timerView.setText(timeLeftFormat);
        }
    }

    /**
     * Redirects to the interview flow when the stored step is 99
     */
    public boolean redirectToFlow() {
        // 99 is the value onPause stores when this screen is left without recording.
        if (interviewStep == 99) {
            Intent i = new Intent(this, InterviewFlowActivity.class);
            // The flow screen receives interview_step 1 here.
            i.putExtra("interview_step", 1);
            startActivity(i);
            // Set as a load does, so the resume that follows does not redirect again.
            loaded = true;
            finish();
            // The finish above triggers onPause; with this flag set it stores -1 and skips the
            // countdown cancel.
            recordOpened = true;
            // Resets the shared question counter so the flow starts again from the first question.
            AppConfig.currentQuestion = 1;
            return true;
        } else {
            return false;
        }
    }
}
