/*
 * Shows a written question's answer-time and character limits before answering starts, and opens
 * QuestionWrittenResponseActivity on Continue. onCreate first checks the stored start time: when a
 * timed question's limit has already passed, it submits, saves and opens the time-over screen
 * without building the layout. A question already started also gets a countdown of its remaining
 * time here. Leaving without exitMode 1 stores interview_step 98, which sends the next start to
 * InterviewFlowActivity.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.candidate.R;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.storage.InteractionDao;
import app.util.BitmapCache;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class QuestionWrittenSummaryActivity extends InterviewBaseActivity {

    protected String interviewId, questionId;
    protected String teamColor, logoIcon;
    /**
     * exitMode becomes 1 only on the way to the response or time-over screen.
     */
    protected int interviewStep, foregroundColor, exitMode;
    protected Interview interviewProgress;
    protected InterviewQuestion question;
    protected boolean loaded = false;
    protected LinearLayout rootLayout;
    protected TextView titleView;
    protected ImageView iconView;
    protected TextView numberView, timeAnswerView, characterLimitView;
    protected TextView messageView;
    protected CountDownTimer timer;
    private long tickInterval = 1000;

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        interviewId = prefs.getString("interview", "");
        question = loadQuestion(interviewId);
        // The question is loaded before any view exists because the time check needs it;
        // interviewProgress is loaded here for goToTimeOver, and the early return leaves the
        // layout unset.
        if (!hasTimeLeft()) {
            interviewProgress = loadInterview(interviewId);
            goToTimeOver();
            return;
        }
        setContentView(R.layout.activity_question_written_summary);
        rootLayout = findViewById(R.id.root_layout);
        titleView = findViewById(R.id.question_written_title);
        iconView = findViewById(R.id.question_written_icon);
        numberView = findViewById(R.id.question_written_numberQuestion);
        timeAnswerView = findViewById(R.id.question_written_timeAnswer);
        characterLimitView = findViewById(R.id.question_written_characterLimit);
        messageView = findViewById(R.id.question_written_message);
        if (question.getMaxAnswerTime() == -1) {
            messageView.setVisibility(View.GONE);
        }
        // A nonzero timestamp means answering already started, so the countdown covers what is
        // left: a 300 s limit started 120 s ago runs 180000 ms. This runs before initQuestion,
        // which may still redirect.
        if (question.getTimestamp()!=0) {
            timer = new SummaryCountDownTimer((question.getMaxAnswerTime() - elapsedSeconds())*1000, tickInterval);
            timer.start();
            messageView.setVisibility(View.GONE);
        }
        initQuestion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        loaded = false;
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Continue and time over store -1; any other exit stores 98.
        if (exitMode == 1) {
            editor.putInt("interview_step", -1);
        } else {
            editor.putInt("interview_step", 98);
        }
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!loaded) {
            interviewStep = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getInt(
                    "interview_step", -1);
            redirectToInterviewFlow();
        }
    }

    /**
     * Only the continue button's id leads anywhere; other ids do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.question_written_continue: {
                goToNextQuestion();
                break;
            }
        }
    }

    /**
     * Acts only while the status is 0, marking the interaction completed and raising both
     * interview counts; this screen keeps no submitted flag.
     */
    protected void submitAnswer() {
        if (question.getCompletionStatus() == 0) {
            CandidateManager cm = CandidateManager.getInstance();
            CandidateDatabaseHelper sqlHelper = new CandidateDatabaseHelper(this);
            cm.markInteractionCompleted(interviewId, questionId, sqlHelper);
            question.setCompletionStatus(1);
            interviewProgress.setQuestionsCompleted(interviewProgress.getQuestionsCompleted() + 1);
            interviewProgress.setInteractionsCompleted(interviewProgress.getInteractionsCompleted() + 1);
            cm.saveInterview(interviewProgress, sqlHelper);
            try {
                sqlHelper.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Whole seconds since the stored start, truncated: 125900 ms gives 125.
     */
    private long elapsedSeconds() {
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        long elapsedTime = (currentTime - question.getTimestamp())/1000;
        return elapsedTime;
    }

    /**
     * Unlimited or not yet started (timestamp 0) always counts as time left; with a 300 s limit,
     * 299 s elapsed passes and 300 does not.
     */
    private boolean hasTimeLeft() {
        if (question.getMaxAnswerTime() == -1 || question.getTimestamp() == 0) {
            return true;
        } else {
            long elapsedTime = elapsedSeconds();
            if (elapsedTime < question.getMaxAnswerTime()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Called from onCreate before initQuestion, so it sets questionId itself. Submitting first
     * makes CurrentQuestion include this question when it was newly completed.
     */
    private void goToTimeOver() {
        questionId = question.getId();
        exitMode = 1;
        submitAnswer();
        saveAnswer();
        Intent intent = new Intent(QuestionWrittenSummaryActivity.this, QuestionWrittenTimeOverActivity.class);
        intent.putExtra("CurrentQuestion", interviewProgress.getQuestionsCompleted());
        intent.putExtra("TotalQuestions", interviewProgress.getQuestions());
        this.startActivity(intent);
    }

    private void saveAnswer() {
        InteractionDao interaction = new InteractionDao();
        CandidateDatabaseHelper sqlHelper = new CandidateDatabaseHelper(this);
        // Remaining time is stored as 0 with the answer text the loaded question holds.
        interaction.updateRemainTimeAndAnswer(0, question.getAnswerText(), interviewId, questionId, sqlHelper);
        try {
            sqlHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initQuestion() {
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        interviewId = prefs.getString("interview", "");
        teamColor = prefs.getString("team_color", "");
        logoIcon = prefs.getString("logo_icon", "");
        interviewStep = prefs.getInt("interview_step", -1);
        foregroundColor = prefs.getInt("foreground_color", 0);
        exitMode = 0;

        if (redirectToInterviewFlow()) {
            return;
        }
        loaded = true;
        question = loadQuestion(interviewId);
        questionId = question.getId();
        interviewProgress = loadInterview(interviewId);
        if (!teamColor.isEmpty()) {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }

        if (foregroundColor==0) {
            titleView.setTextColor(getResources().getColor(R.color.white));
        } else if (foregroundColor==1) {
            titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }

        // The completed count plus one: with 2 of 5 done the title reads question 3 of 5.
        String title = getString(R.string.question_recruiter_txtTitle1)
                + " "
                + String.valueOf((interviewProgress.getQuestionsCompleted() + 1));
        title += " " + getString(R.string.question_recruiter_txtTitle2) + " "
                + String.valueOf(interviewProgress.getQuestions());

        titleView.setText(title);

        numberView.setText(getString(R.string.question_recruiter_txtTitle1)
                + " "
                + String.valueOf((interviewProgress.getQuestionsCompleted() + 1)));

        if(question.getMaxAnswerTime() != -1) {
            // Minutes and seconds within the hour, zero-padded: 150 s shows "02:30".
            timeAnswerView.setText(String.format(Locale.US, "%02d:%02d",
                    (question.getMaxAnswerTime() % 3600) / 60,
                    (question.getMaxAnswerTime() % 60)));
        } else {
            timeAnswerView.setText(
                    getString(R.string.activity_written_summary_unlimited)
            );
        }

        if(question.getMaxTextAnswerSize() != -1) {
            characterLimitView.setText(String.valueOf(question.getMaxTextAnswerSize()));
        } else {
            characterLimitView.setText(getString(R.string.activity_written_summary_unlimited));
        }

        try {
            if (!teamColor.isEmpty()) {
                iconView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }
            File fileImage = new File(logoIcon);
            if (fileImage.exists()) {
                Bitmap logo = BitmapCache.getInstance().loadBitmap(fileImage.toString());
                iconView.setImageBitmap(logo);
            }
        } catch (Exception e) {
            Log.e("Candidate", e.getMessage());
        }
    }

    /**
     * The start time is written only for a timed question not yet started, so the response
     * countdown runs from the first Continue and later visits keep that start.
     */
    public void goToNextQuestion(){
        exitMode = 1;
        Intent intent = new Intent(this, QuestionWrittenResponseActivity.class);
        intent.putExtra("CurrentQuestion", interviewProgress.getQuestionsCompleted() + 1);
        intent.putExtra("TotalQuestions", interviewProgress.getQuestions());
        intent.putExtra("Question", question.getTitle());
        intent.putExtra("TimeToThink", question.getCountdownTime());
        if (question.getTimestamp()==0 && question.getMaxAnswerTime() != -1) {
            InteractionDao interaction = new InteractionDao();
            CandidateDatabaseHelper sqlHelper = new CandidateDatabaseHelper(this);
            interaction.updateStartTime(Calendar.getInstance().getTimeInMillis(), interviewId, questionId, sqlHelper);
            sqlHelper.close();
        }
        startActivity(intent);
    }

    public boolean redirectToInterviewFlow() {
        if (interviewStep == 98) {
            Intent newIntent = new Intent(this, InterviewFlowActivity.class);
            newIntent.putExtra("interview_step", 2);
            this.startActivity(newIntent);
            // Marked loaded so the resume that follows does not redirect a second time.
            loaded = true;
            finish();
            return true;
        }
        return false;
    }

    public class SummaryCountDownTimer extends CountDownTimer {

        public SummaryCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            timeAnswerView.setText("0:00");
            // Time over opens only while the window has focus.
            if(hasWindowFocus()) {
                goToTimeOver();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 65000 ms shows "1:05".
            long seconds = (millisUntilFinished / 1000);
            String text = String.format("%d:%02d", seconds % 3600 / 60, seconds % 60);
            timeAnswerView.setText(text);
        }
    }
}
