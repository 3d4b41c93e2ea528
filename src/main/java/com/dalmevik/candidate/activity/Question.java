/*
 * Plays a recruiter's question video, then gives the candidate a short countdown before moving on
 * to the thinking screen. onCreate binds the views and calls loadQuestion, which reads the shared
 * preferences and redirects on step 98. Otherwise loadQuestion fills the title, logo and question
 * text and starts the video. The video's completion listener drives the flow: the first full
 * viewing enables the buttons and starts a QuestionTimer whose finish calls openThinking, while a
 * later viewing calls openThinking directly. onPause stores interview_step and
 * first_time_reloaded, and onResume uses the stored step to redirect if the candidate left before
 * reaching the thinking screen.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalmevik.candidate.R;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.util.BitmapCache;
import app.util.ProgressAnimation;

import java.io.File;

public class Question extends InterviewBaseActivity {
    protected String interviewId;
    protected String teamColor;
    protected String videoPath;
    protected String questionText;
    protected String logoPath;
    protected InterviewQuestion question;
    protected Interview progress;
    protected int interviewStep;
    /**
     * 0 until openThinking runs, then 1; onPause stores -1 instead of 98 when it is 1.
     */
    protected int thinkingState;
    protected int foregroundColor;
    private CountDownTimer thinkTimer;
    /**
     * Keeps the completion listener from starting the countdown twice; repeat and the timer's
     * finish clear it.
     */
    private boolean timerRunning;
    /**
     * True until the video has played through once. It is read from and written to
     * first_time_reloaded, so a reload keeps whether the answer button starts enabled.
     */
    public boolean firstTime;

    protected TextView timerView;
    protected TextView titleView;
    protected TextView questionView;
    protected VideoView videoView;
    protected ImageView logoView;

    protected ProgressBar progressBar;
    protected LinearLayout titleLayout;
    protected LinearLayout repeatButton, answerButton;
    protected MediaController mediaController;

    // The number of milliseconds in the future, relative to the call to start, from which the
    // timer begins.
    private long thinkTimeMillis = 11000;

    // The number of milliseconds for each interval.
    private long tickMillis = 1000;

    // Set once the question is loaded; cleared on pause and checked on resume.
    protected boolean loaded = false;

    /**
     * Sets the background drawable's alpha, from 0 to 255, so the 150 used here is partly
     * transparent. The view must have a background, since getBackground is dereferenced.
     */
    public void setViewAlpha(View v, int alpha) {
        v.getBackground().setAlpha(alpha);
    }

    /**********************************************************************************************/
    /*********************************    INTERVIEW FUNCTIONS    **********************************/
    /**********************************************************************************************/

    /**
     * Loads question data and checks if this question has been answered before, if not then setup
     * screen properly.
     */
    public void loadQuestion() {
        SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        interviewId = pref.getString("interview", "");
        teamColor = pref.getString("team_color", "");
        logoPath = pref.getString("logo_icon", "");
        interviewStep = pref.getInt("interview_step", -1);
        // Defaults to true when the key is absent, so a fresh load requires watching the video
        // before answering.
        firstTime = pref.getBoolean("first_time_reloaded", true);
        foregroundColor = pref.getInt("foreground_color", 0);
        thinkingState = 0;

        // On step 98 nothing is set up.
        if (this.redirectIfFinished()) return;
        loaded = true;

        // Hide the thinking timer for now.
        timerView.setVisibility(View.INVISIBLE);
        timerView.setText("");
        setViewAlpha(timerView, 150);

        // Disable the buttons so the user cannot go ahead until video is watched.
        repeatButton.setEnabled(false);

        // On a reload after the video was already watched, firstTime is false and the answer
        // button stays enabled.
        if (this.firstTime)
            answerButton.setEnabled(false);

        this.question = loadQuestion(interviewId);
        question.getId();
        videoPath = question.getVideoPath();
        questionText = question.getTitle();

        progress = loadInterview(interviewId);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        // Load the title bar.
        if (!teamColor.isEmpty()) {
            titleLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }
        if (this.foregroundColor == 0) {
            titleView.setTextColor(getResources().getColor(R.color.white));
        } else if (this.foregroundColor == 1) {
            titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }

        // Example: with 2 of 5 questions completed, the title reads title1, 3, title2, 5,
        // separated by spaces.
        titleView.setText(getString(R.string.question_recruiter_txtTitle1) + " " +
                ((progress.getQuestionsCompleted()) + 1) + " " +
                getString(R.string.question_recruiter_txtTitle2) + " " +
                progress.getQuestions());

        // An exception anywhere in this block, such as from the team colour or the bitmap load, is
        // swallowed. It skips the remaining steps, including starting the video and setting the
        // completion listener.
        try {
            if (!teamColor.isEmpty()) {
                logoView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }
            // A missing or empty logo path fails exists(), and the logo is left unset.
            File logoPathFile = new File(logoPath);
            if (logoPathFile.exists()) {
                Bitmap bitmap = BitmapCache.getInstance().loadBitmap(logoPathFile.toString());
                logoView.setImageBitmap(bitmap);
            }

            questionView.setText(questionText);

            String videoName = getInterviewDirectory() + videoPath;
            Uri videoUri = Uri.parse(videoName);
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.start();

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // firstTime separates the first viewing from a repeat. Repeat is only enabled
                    // after this branch has set firstTime to false, so the completion after a
                    // repeat calls openThinking.
                    if (firstTime) {
                        repeatButton.setEnabled(true);
                        answerButton.setEnabled(true);
                        firstTime = false;
                        timerView.setVisibility(View.VISIBLE);
                        setViewAlpha(timerView, 150);

                        if (!timerRunning) {
                            timerRunning = true;

                            // An existing timer is reused; openThinking sets it to null, while
                            // repeat only cancels it.
                            if (thinkTimer == null)
                                thinkTimer = new QuestionTimer(thinkTimeMillis, tickMillis);

                            thinkTimer.start();
                        }
                    } else {
                        openThinking();
                    }
                }
            });

        } catch (Exception e) {
            // Do nothing.
        }
    }

    public boolean redirectIfFinished() {
        if (this.interviewStep == 98) {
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

    /**
     * Cancels and drops any countdown so it cannot fire openThinking again, and sets thinkingState
     * so onPause stores -1. It then passes the question number, total, title and countdown time to
     * QuestionThinkingActivity without finishing this activity.
     */
    public void openThinking() {
        if (thinkTimer != null) {
            thinkTimer.cancel();
            thinkTimer = null;
        }

        thinkingState = 1;
        Intent intent = new Intent(this, QuestionThinkingActivity.class);
        intent.putExtra("CurrentQuestion", progress.getQuestionsCompleted() + 1);
        intent.putExtra("TotalQuestions", progress.getQuestions());
        intent.putExtra("Question", question.getTitle());
        intent.putExtra("TimeToThink", question.getCountdownTime());
        startActivity(intent);
    }

    /**********************************************************************************************/
    /*****************************    USER INTERFACE FUNCTIONS    *********************************/
    /**********************************************************************************************/

    @Override
    public void onBackPressed() {

    }

    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.question_recruiter_btnRepeat:
                // Repeat replays the video and hides the countdown; because firstTime is already
                // false, the next completion opens the thinking screen rather than restarting the
                // countdown.
                this.timerRunning = false;
                videoView.start();
                repeatButton.setEnabled(false);
                if (this.thinkTimer != null) {
                    this.thinkTimer.cancel();
                }
                progressBar.setVisibility(View.INVISIBLE);
                timerView.setVisibility(View.INVISIBLE);
                timerView.setText("");
                break;

            case R.id.question_recruiter_btnAnswer:
                this.openThinking();
                break;

        }

    }


    /**********************************************************************************************/
    /**********************************    ACTIVITY FUNCTIONS    **********************************/
    /**********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question);

        this.titleLayout = findViewById(R.id.question_recruiter_layoutTitle);
        this.titleView = findViewById(R.id.question_recruiter_txtTitle);

        this.videoView = findViewById(R.id.question_recruiterVideoView);

        this.questionView = findViewById(R.id.question_recruiter_txtQuestion);

        this.repeatButton = findViewById(R.id.question_recruiter_btnRepeat);
        this.answerButton = findViewById(R.id.question_recruiter_btnAnswer);
        this.timerView = findViewById(R.id.question_recruiter_Timer);

        logoView = findViewById(R.id.question_recruiter_logo);

        this.progressBar = findViewById(R.id.question_recruiter_progress_bar);
        this.timerRunning = false;

        loadQuestion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        loaded = false;
        SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Example: leaving during the countdown stores 98 and the current firstTime. Leaving
        // because the thinking screen opened stores -1 and resets firstTime to true for the next
        // question.
        int result = 98;

        if (thinkingState == 1) {
            result = -1;
            firstTime = true;
        } else {
            // Otherwise the countdown is cancelled, so it cannot call openThinking while the
            // screen is paused.
            if (this.thinkTimer != null) {
                this.thinkTimer.cancel();
            }
        }

        editor.putInt("interview_step", result);
        editor.putBoolean("first_time_reloaded", this.firstTime);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!loaded) {
            SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            interviewStep = pref.getInt("interview_step", -1);
            this.redirectIfFinished();
        }
    }

    /************************************************************************************/
    /********************    THINKING COUNTDOWN INNER CLASS    **************************/
    /************************************************************************************/

    public class QuestionTimer extends CountDownTimer {

        /**
         * Start value of each tick's bar animation; it grows by sweepStep on every tick.
         */
        private int sweepAngle = 0;
        private int sweepStep = 10;

        public QuestionTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            timerRunning = false;
            timerView.setText("0:00");

            // Animates the bar from where the ticks left it up to 100, then moves on to the
            // thinking screen.
            Animation animation = new ProgressAnimation(progressBar, sweepAngle, 100.0F);
            animation.setDuration(1000);
            progressBar.startAnimation(animation);
            openThinking();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 7400 ms left gives 7 seconds and shows 0:07; the minutes come from seconds
            // % 3600 / 60.
            long seconds = millisUntilFinished / 1000;

            timerView.setText(String.format("%d:%02d", seconds % 3600 / 60, seconds % 60));

            // Each tick animates one 10-unit step and then advances sweepAngle, so ten ticks reach
            // 100.
            Animation animation = new ProgressAnimation(progressBar, sweepAngle, sweepAngle + sweepStep);
            animation.setDuration(1000);
            progressBar.startAnimation(animation);

            sweepAngle += sweepStep;
        }
    }
}
