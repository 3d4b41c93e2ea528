/*
 * Shows one text question with a 30 second countdown, then opens QuestionThinkingActivity when the
 * candidate taps answer or when the timer runs out. Screen setup reads the interview id, colours,
 * logo path and stored interview step from the shared preference file. onPause writes the step
 * back: -1 once the thinking screen was opened, 98 otherwise. A later create or resume that reads
 * 98 sends the candidate to InterviewFlowActivity at step 2 instead of rebuilding the question.
 * The countdown timer field also acts as a guard, because openThinkingScreen runs only while it is
 * non-null and then clears it.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.util.BitmapCache;

import com.dalmevik.candidate.R;

import java.io.File;

public class TextOnlyQuestionActivity extends InterviewBaseActivity {

    protected LinearLayout rootLayout;

    protected TextView titleView;
    protected ImageView logoView;
    protected TextView textView;
    protected TextView timerView;
    protected LinearLayout answerButton;

    protected String interviewId;
    protected String teamColor;
    protected String logoPath;
    protected String questionText;
    protected int interviewStep;
    protected int foregroundColor;
    protected Interview interview;
    protected InterviewQuestion question;

    /**
     * 0 while the question is showing and 1 once the thinking screen was launched; onPause picks
     * the stored step from it.
     */
    protected int screenState;
    protected boolean timedOut;
    private CountDownTimer countdownTimer;
    /**
     * With a 1000 ms tick this gives roughly one onTick per second, starting near 30 seconds and
     * counting down.
     */
    private long totalTimeMillis = 30000; //30 seconds of total time until move to next question
    private long tickIntervalMillis = 1000; //every second

    public boolean active = false;

    @Override
    public void onBackPressed() {
        //section in which back button was disabled and not allowed to go back to previous activities
    }

    /**
     * Only the answer button id is handled; any other view id falls through the switch and nothing
     * happens.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_only_question_answer:
                openThinkingScreen();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_only_question);

        rootLayout = findViewById(R.id.root_layout);
        titleView = findViewById(R.id.activity_only_question_txtTitle);
        logoView = findViewById(R.id.activity_only_question_logo);
        textView = findViewById(R.id.activity_only_question_text);
        timerView = findViewById(R.id.activity_only_question_timer);
        answerButton = findViewById(R.id.activity_only_question_answer);
        // Kept disabled until onTick sees 20 seconds or fewer left, so the candidate must read for
        // at least the first 10 seconds.
        answerButton.setEnabled(false);
        initQuestionScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = shared.edit();
        int nextStep;
        // The thinking screen was opened, so -1 is stored and a return to this screen does not
        // redirect.
        if (screenState == 1) {
            nextStep = -1;
        } else {
            // Stops the countdown so onFinish cannot open the thinking screen while this screen is
            // in the background.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // question left before it was answered
            nextStep = 98;
        }
        sharedEditor.putInt("interview_step", nextStep);
        sharedEditor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // active is set once the screen is built or has redirected and is cleared in onPause, so
        // every resume after a pause rereads the stored step.
        if(!active){
            SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            interviewStep = shared.getInt("interview_step",-1);
            redirectIfFlowNeeded();
        }
    }

    public void initQuestionScreen() {
        SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        interviewId = shared.getString("interview", "");
        teamColor = shared.getString("team_color", "");
        logoPath = shared.getString("logo_icon", "");
        interviewStep = shared.getInt("interview_step",-1);
        foregroundColor = shared.getInt("foreground_color", 0);
        // Reset on every setup, so only an openThinkingScreen call during this run makes onPause
        // store -1.
        screenState = 0; // 0 = started, 1 = finished
        // On a redirect the question is never loaded and no timer starts.
        if (!redirectIfFlowNeeded()) {
            active = true;
            question = loadQuestion(interviewId);
            question.getId();
            questionText = question.getTitle();
            interview = loadInterview(interviewId);

            if (!teamColor.isEmpty()) {
                rootLayout.setBackgroundColor(Color.parseColor("#"+teamColor));
            }
            // 0 gives white title text and 1 the dark colour; any other value leaves the layout's
            // title colour.
            if (foregroundColor == 0) {
                titleView.setTextColor(getResources().getColor(R.color.white));
            } else if (foregroundColor == 1) {
                titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
            }
            // With 2 questions completed out of 5 this reads "<title1> 3 <title2> 5", so the shown
            // number is one-based.
            titleView.setText(getString(R.string.question_recruiter_txtTitle1) + " " +
                    (interview.getQuestionsCompleted() + 1) + " " + getString(R.string.question_recruiter_txtTitle2) + " " + interview.getQuestions());

            try {
                // teamColor is stored without the '#'. Any exception in this block skips the steps
                // after it; the timer starts after the block either way.
                if (!teamColor.isEmpty()) {
                    logoView.setBackgroundColor(Color.parseColor("#"+teamColor));
                }

                File file = new File(logoPath);
                if (file.exists()) {
                    Bitmap image = BitmapCache.getInstance().loadBitmap(file.toString());
                    logoView.setImageBitmap(image);
                }

                textView.setMovementMethod(new ScrollingMovementMethod());
                textView.setText(questionText);

            } catch (Exception e) {
                //do nothing
            }

            // A fresh timer per setup; openThinkingScreen needs this field non-null to act.
            countdownTimer = new QuestionCountdownTimer(totalTimeMillis, tickIntervalMillis);
            countdownTimer.start();
        }
    }

    /**
     * Cancelling and clearing the timer before launching means a second call, such as onFinish
     * after a tap, finds null and does nothing.
     */
    public void openThinkingScreen() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;

            // Set before startActivity, because starting the next screen pauses this one and
            // onPause must already see 1.
            screenState = 1;
            Intent start = new Intent(this, QuestionThinkingActivity.class);

            start.putExtra("CurrentQuestion", interview.getQuestionsCompleted() + 1);
            start.putExtra("TotalQuestions", interview.getQuestions());
            start.putExtra("Question", question.getTitle());
            start.putExtra("TimeToThink", question.getCountdownTime());
            startActivity(start);
        }
    }

    public boolean redirectIfFlowNeeded() {
        // an interrupted question continues through the interview flow
        if(interviewStep == 98) {
            Intent start = new Intent(this, InterviewFlowActivity.class);
            start.putExtra("interview_step", 2);
            startActivity(start);
            // Marked active so the resume that follows does not redirect a second time.
            active = true;
            finish();
            return true;
        }
        return false;
    }

    public class QuestionCountdownTimer extends CountDownTimer {
        public QuestionCountdownTimer(long totalMillis, long interval) {
            super(totalMillis, interval);
        }

        @Override
        public void onFinish() {
            timedOut = true;
            timerView.setText("0:00");
            openThinkingScreen();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 20999 ms left gives 20 and already enables the
            // button.
            long totalSeconds = millisUntilFinished / 1000;
            // the answer button becomes available with 20 seconds left, also when a late tick
            // skips that second
            if (totalSeconds <= 20) {
                answerButton.setEnabled(true);
            }
            // Minutes and seconds from whole seconds: 25 gives "0:25" and 90 would give "1:30";
            // the hour part is dropped by % 3600.
            String currentTime = String.format("%d:%02d", totalSeconds % 3600 / 60, totalSeconds % 60);
            timerView.setText(currentTime);
        }
    }
}
