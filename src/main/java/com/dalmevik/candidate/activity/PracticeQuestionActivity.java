/*
 * Shows one of two practice questions and plays its video. It reads the stored branding and
 * interview step, then loads the question for the shared, 1-based AppConfig.currentQuestion from
 * the database. When the video ends, the repeat and answer buttons are enabled and an 11-second
 * QuestionCountdown starts. Repeat stops the countdown and replays the video, and the end of that
 * replay moves on directly. The answer button, the end of the countdown and the end of a replay
 * all go through goToThinking. On pause an unanswered question stores interview_step 99, and a
 * later resume (not the first one after create) reads it back and sends the candidate to the
 * interview flow.
 */
package com.dalmevik.candidate.activity;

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
import com.dalmevik.candidate.application.AppConfig;

import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.InteractionDao;
import app.util.BitmapCache;
import app.util.ProgressAnimation;

import java.io.File;
import java.util.List;

/*
 * This screen: Practice video question activity
 */

public class PracticeQuestionActivity extends InterviewBaseActivity
{
    protected LinearLayout layoutTitle;
    protected TextView titleText;
    protected TextView questionText;
    protected VideoView videoView;
    protected LinearLayout repeatButton;
    protected LinearLayout answerButton;
    protected MediaController mediaController;
    protected TextView timerText;
    protected ImageView logoView;
    protected ProgressBar progressBar;

    /**
     * Stored step: onPause writes 99 while the question is unanswered and -1 once it is answered,
     * and 99 triggers redirectIfFinished.
     */
    protected int interviewStep;
    protected int foregroundColor;
    protected boolean paused = false; // While set, onResume does not check the stored step again
    protected boolean answered;
    /**
     * True until repeat is pressed; the video completion listener uses it to choose between
     * starting the countdown and moving straight to the thinking screen.
     */
    protected boolean questionActive = true;
    private CountDownTimer timer;
    /**
     * Eleven seconds of countdown after the video ends, ticking every tickMillis (one second).
     */
    private long timeoutMillis = 11 * 1000;
    private long tickMillis = 1000;
    /**
     * Keeps the countdown from being started twice. Repeat and the countdown's own finish clear
     * it.
     */
    private boolean timerRunning;

    protected String teamColor;
    protected String logoIcon;

    public void setViewAlpha(View view, int alpha)
    {
        // Background alpha runs from 0 (clear) to 255 (opaque), so the value 150 used below leaves
        // the timer background partly see-through.
        view.getBackground().setAlpha(alpha);
    }

    /**
     * Returns the path to the interview directory
     * 
     * @return the interview directory
     */
    @Override
    public String getInterviewDirectory() throws Exception
    {
        String dir = null;
        // getExternalFilesDir returns null when shared storage is unavailable. The exception lands
        // in showQuestion's catch.
        if (getExternalFilesDir(null) == null) {
            throw new Exception("getDataDirectory");
        } else {
            // The trailing slash lets question.getVideoPath() be appended directly as a path under
            // this directory.
            dir = getExternalFilesDir(null).getPath() + "/";
        }
        return dir;
    }

    /**
     * Loads all the questions of the practice interview
     * 
     * @return the practice questions
     */
    public List<InterviewQuestion> loadQuestions()
    {
        CandidateDatabaseHelper dbHelper =
                new CandidateDatabaseHelper(this.getApplicationContext());
        InteractionDao dao = new InteractionDao();
        // Questions are stored under the interview name practice_question. showQuestion indexes
        // this list by currentQuestion minus one.
        return dao.queryByInterview("practice_question", dbHelper);
    }

    /**
     * Shows the current practice question and plays its video
     */
    public void showQuestion() {

        // First, load the stored settings
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        teamColor = prefs.getString("team_color", "");
        logoIcon = prefs.getString("logo_icon", "");
        interviewStep = prefs.getInt("interview_step", -1);
        foregroundColor = prefs.getInt("foreground_color", 0);

        // No need to continue when already finished
        if (redirectIfFinished()) return;

        List<InterviewQuestion> questions = loadQuestions();
        // currentQuestion is 1-based and shared by the practice screens, so question 1 is element
        // 0. The list must hold at least currentQuestion entries.
        InterviewQuestion question = questions.get(AppConfig.currentQuestion - 1);

        answered = false;
        // Marks the load as done, so the onResume right after onCreate skips re-reading the step.
        // onPause clears it.
        paused = true;
        timerText.setVisibility(View.INVISIBLE);
        timerText.setText("");
        setViewAlpha(timerText, 150);
        repeatButton.setEnabled(false);
        // Both buttons stay disabled until the video's completion listener enables them.
        answerButton.setEnabled(false);

        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        if (!teamColor.isEmpty()) {
            layoutTitle.setBackgroundColor(Color.parseColor("#" + teamColor));
            titleText.setBackgroundColor(Color.parseColor("#" + teamColor));
        }
        if(foregroundColor == 0) titleText.setTextColor(getResources().getColor(R.color.white));
        else if(foregroundColor == 1) titleText.setTextColor(getResources().getColor(R.color.dalmevikDark));
        // Reads as question N of 2. The total is fixed at 2 here and on the other practice
        // screens.
        titleText.setText(getString(R.string.question_recruiter_txtTitle1) + " " + AppConfig.currentQuestion + " " + getString(R.string.question_recruiter_txtTitle2) + " 2");

        // The completion listener is set last, so a failure before it leaves no countdown started;
        // the catch then enables the answer button, so the candidate can still go on.
        try {
          // Set the logo
            if (!teamColor.isEmpty()) {
                logoView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }
            File logo = new File(logoIcon);
            // Keeps the layout's own logo when nothing exists at the stored path.
            if(logo.exists()) {
            	Bitmap bmp = BitmapCache.getInstance().loadBitmap(logo.toString());
                logoView.setImageBitmap(bmp);
            }

            // Set the question data
            questionText.setText(question.getTitle());
            Uri videoUri = Uri.parse(getInterviewDirectory() + question.getVideoPath());

            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.start(); // start the video automatically

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    if (questionActive) {
                        repeatButton.setEnabled(true);
                        answerButton.setEnabled(true);

                        timerText.setVisibility(View.VISIBLE);
                        setViewAlpha(timerText, 150);

                        // If completion fires while a countdown is already running, this guard
                        // leaves it alone.
                        if (!timerRunning) {
                            timerRunning = true;
                            // A cancelled timer is reused by the next start. goToThinking sets it
                            // to null, so a later start creates a fresh one.
                            if (timer == null) {
                                timer = new QuestionCountdown(timeoutMillis, tickMillis);
                            }
                            timer.start();
                        }
                    } else {
                        // After a repeat, the end of the replay moves on with no second countdown.
                        goToThinking();
                    }
                }
            });

        } catch (Exception e) {
            answerButton.setEnabled(true);
        }
    }

    /**
     * Redirects to the interview flow when the stored step is 99
     * 
     * @return true when the user was redirected
     */
    public boolean redirectIfFinished()
    {
        boolean finished = false;

        if (interviewStep == 99) {
            Intent intent = new Intent(PracticeQuestionActivity.this, InterviewFlowActivity.class);
            intent.putExtra("interview_step", 1);
            startActivity(intent);
            // Set as a load does, so the resume that follows does not redirect again.
            paused = true;
            finish();
            // Set so the onPause that follows finish() stores -1 instead of 99.
            answered = true;
            finished = true;
            // Resets the shared counter so the next practice run starts at question 1.
            AppConfig.currentQuestion = 1;
        }

        return finished;
    }

    // Button action
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id) {
            case R.id.practice_question_btnRepeat:
                // Repeat works once: the button stays disabled, the countdown and its display are
                // stopped, and the video plays again.
                questionActive = false; // Press repeat button, question active false
                timerRunning = false;
                videoView.start();
                repeatButton.setEnabled(false);

                if (timer != null) {
                    timer.cancel();
                }
                progressBar.setVisibility(View.INVISIBLE);
                timerText.setVisibility(View.INVISIBLE);
                timerText.setText("");
                break;

            case R.id.practice_question_btnAnswer:
                goToThinking();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.begin_practice_question);

        questionText = findViewById(R.id.practice_question_txtQuestion);
        layoutTitle = findViewById(R.id.practice_question_layoutTitle);
        titleText = findViewById(R.id.practice_question_txtTitle);
        videoView = findViewById(R.id.practice_question_VideoView);
        questionText = findViewById(R.id.practice_question_txtQuestion);
        repeatButton = findViewById(R.id.practice_question_btnRepeat);
        answerButton = findViewById(R.id.practice_question_btnAnswer);
        timerText = findViewById(R.id.practice_question_Timer);
        logoView = findViewById(R.id.practice_question_logo);
        progressBar = findViewById(R.id.practice_question_progress_bar);

        timerRunning = false;

        showQuestion();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Skips the stored-step check on the first resume after a load or a redirect.
        if (paused) return;
        else {
            SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            interviewStep = prefs.getInt("interview_step", -1);

            redirectIfFinished();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared so the next resume re-reads the stored step.
        paused = false;

        // Stops the countdown so it cannot call goToThinking while the screen is away.
        if(timer != null)
          timer.cancel();

        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("interview_step",answered ? -1 : 99);
        editor.apply();
    }

    // Back is disabled on this screen
    @Override
    public void onBackPressed() {}

    // Moves on to the thinking screen for the current question
    public void goToThinking()
    {
        if (timer != null) {
            timer.cancel();
            // Set to null so a later completion builds a new countdown instead of restarting this
            // one.
            timer = null;
        }

        // Set before leaving, so this screen's onPause stores -1.
        answered = true;
        Intent intent = new Intent(PracticeQuestionActivity.this, PracticeQuestionThinkingActivity.class);
        intent.putExtra("CurrentQuestion", AppConfig.currentQuestion);
        // The thinking screen receives the 1-based question number, the fixed total of 2, the
        // shown question text and a TimeToThink of 10.
        intent.putExtra("TotalQuestions", 2);
        intent.putExtra("Question", questionText.getText().toString());
        intent.putExtra("TimeToThink", 10);
        startActivity(intent);
    }

    public class QuestionCountdown extends CountDownTimer {
        /**
         * Percent already shown on the bar. Each tick adds progressStep, 10.
         */
        private int progress = 0;
        private int progressStep = 10;

        public QuestionCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            timerRunning = false;
            timerText.setText("0:00");

            // Fills the bar the rest of the way, from wherever the ticks left it up to 100.
            Animation anim = new ProgressAnimation(progressBar, progress, 100.0F);
            anim.setDuration(1000);
            progressBar.startAnimation(anim);

            goToThinking();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long seconds = millisUntilFinished / 1000;
            // Minutes and seconds: for example, 9400 ms left gives 9 seconds and shows "0:09".
            String timeLeftFormat = String.format("%d:%02d", seconds % 3600 / 60, seconds % 60);
            timerText.setText(timeLeftFormat);

            // Animates the bar one step, for example from 30 to 40, before progress advances to
            // the new value.
            Animation anim = new ProgressAnimation(progressBar, progress, progress + progressStep);
            anim.setDuration(1000);
            progressBar.startAnimation(anim);
            progress += progressStep;
        }
    }
}
