/*
 * Plays the interview's promo video for the current question and, when the candidate presses
 * continue, counts the interaction as done and routes to the next screen. onCreate binds the views
 * and calls loadInterview. loadInterview reads the interview id, colours and step from the shared
 * preference file. On step 98 it redirects to InterviewFlowActivity; otherwise it loads the
 * question and starts the video. onPause writes interview_step and the following onResume rereads
 * it, so leaving without pressing continue sends the candidate back to the interview flow on
 * return.
 */
package com.dalmevik.candidate.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalmevik.candidate.R;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;

@SuppressLint("ClickableViewAccessibility")
public class PromoVideoSelfHostedActivity extends InterviewBaseActivity {

    protected String videoPath;
    protected String teamColor;
    protected String interviewId;
    protected String questionId;
    protected Interview progress;
    protected LinearLayout titleLayout;
    protected int interviewStep;
    /**
     * 1 once continue has been pressed, 0 from loadInterview onward; onPause uses it to choose the
     * step it stores.
     */
    protected int continued;
    /**
     * 0 selects white title text and 1 the dark colour; any other value leaves the layout's own
     * text colour.
     */
    protected int foregroundColor;

    protected VideoView videoView;
    protected TextView titleView;
    protected MediaController mediaController;

    /**
     * True once the screen is set up or has redirected, false after onPause, which makes the next
     * onResume recheck the stored step.
     */
    protected boolean videoLoaded = false;

    /**
     * Marks this question's interaction completed and adds one to the interview's interactions
     * count, but not its questions count. It then saves progress and closes the helper.
     */
    protected void saveAnswer() {
        CandidateManager candidateManager = CandidateManager.getInstance();
        CandidateDatabaseHelper databaseHandler = new CandidateDatabaseHelper(this);
        candidateManager.markInteractionCompleted(interviewId, questionId, databaseHandler);

        progress.setInteractionsCompleted(progress.getInteractionsCompleted() + 1);
        candidateManager.saveInterview(progress, databaseHandler);
        databaseHandler.close();
    }

    /**
     * Left empty so the back button cannot leave the video screen.
     */
    @Override
    public void onBackPressed() {

    }

    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.promo_btnContinue:
                saveAnswer();
                // Read after saveAnswer has marked the interaction completed, so the type of the
                // question returned picks the next screen. Null opens the upload screen, and a
                // type other than the four checked opens nothing.
                InterviewQuestion question = loadQuestion(interviewId);

                // Set before navigating so the onPause that follows stores -1 instead of 98.
                continued = 1;

                if (question == null) {
                    openUploadInterview(progress);
                } else if (question.getType().equals("transition")) {
                    openTransition(progress);
                } else if (question.getType().equals("question")) {
                    openQuestionSummary(progress, question);
                } else if (question.getType().equals("survey")) {
                    openSurvey(progress);
                }
                break;
        }
    }

    /**********************************************************************************************/
    /**********************************    ACTIVITY FUNCTIONS    **********************************/
    /**********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_video_self);

        this.titleLayout = findViewById(R.id.promo_layoutTitle);
        this.titleView = findViewById(R.id.promo_txtTitle);
        this.videoView = findViewById(R.id.activity_promo_videoview);

        loadInterview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoLoaded = false;
        SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Example: after continue, continued is 1 and -1 is stored. Leaving any other way stores
        // 98, which redirectIfFinished acts on at the next resume.
        int result = (this.continued == 1) ? -1 : 98;

        editor.putInt("interview_step", result);
        editor.apply();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // videoLoaded is false only after a pause, so the first resume after onCreate skips this
        // check.
        if (!videoLoaded){
            SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            interviewStep = pref.getInt("interview_step",-1);
            this.redirectIfFinished();
        }

    }

    /**********************************************************************************************/
    /*********************************    INTERVIEW FUNCTIONS    **********************************/
    /**********************************************************************************************/

    public void loadInterview() {
        this.continued = 0;
        SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        // Missing keys fall back to an empty id and colour, step -1 and foreground 0.
        interviewId = pref.getString("interview", "");
        teamColor = pref.getString("team_color", "");
        this.interviewStep = pref.getInt("interview_step", -1);
        this.foregroundColor = pref.getInt("foreground_color", 0);

        // On step 98 the video is not loaded.
        if (this.redirectIfFinished()) return;
        videoLoaded = true;

        // Both loads use interviewId. The question must be non-null here, because its id and video
        // path are read straight away.
        this.progress = loadInterview(interviewId);
        InterviewQuestion question = loadQuestion(interviewId);
        this.questionId = question.getId();
        this.videoPath = question.getVideoPath();

        // teamColor must be hex digits such as RRGGBB; an empty one is skipped. Color.parseColor
        // throws on anything else, and this call is outside the try.
        if (!teamColor.isEmpty()) {
            titleLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }
        if (this.foregroundColor == 0) {
            titleView.setTextColor(getResources().getColor(R.color.white));
        }
        else if (this.foregroundColor == 1) {
            titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }

        this.mediaController = new MediaController(this);
        this.mediaController.setAnchorView(videoView);
        try {
            // The stored video path is appended to the interview directory as is and parsed as a
            // URI; an exception from here on is printed and the screen is left without video.
            String videoName = getInterviewDirectory() + videoPath;
            Uri videoUri = Uri.parse(videoName);

            MediaController mediaController = new MediaController(this);

            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.start();
            // The listener is empty, so the video ending changes nothing; only the continue button
            // moves on.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            });

            videoView.setMediaController(mediaController);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only step 98 redirects: it opens InterviewFlowActivity with interview_step 2, finishes this
     * activity and returns true so callers stop setting up.
     */
    public boolean redirectIfFinished() {
        if (interviewStep == 98) {
            Intent intent = new Intent(this, InterviewFlowActivity.class);
            intent.putExtra("interview_step", 2);
            startActivity(intent);
            // Marked loaded so the resume that follows does not redirect a second time.
            videoLoaded = true;
            finish();

            return true;
        }

        return false;
    }

}
