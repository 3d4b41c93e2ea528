/*
 * Plays a transition video for the current interview item. When playback completes, it records the
 * item as completed and opens the screen for the next item: upload when none is left, another
 * transition, or a question summary. On pause it stores the interview step in the shared
 * preferences: -1 once the video completed, 98 if it was left during playback. A restart or resume
 * that reads 98 redirects to InterviewFlowActivity at step 2. Both the completion listener and
 * onPause check transitionLogged before calling markTransitionSeen, so the completion is recorded
 * at most once per activity instance.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.util.FileUtils;

import com.dalmevik.candidate.R;

public class Transition extends InterviewBaseActivity {

    protected LinearLayout titleLayout;
    protected TextView titleView;
    protected VideoView videoView;
    protected MediaController mediaController;

    protected String interviewId;
    protected String teamColor;
    protected String questionId;
    protected String videoPath;
    protected int interviewStep;
    /**
     * 0 until the completion listener runs, then 1; onPause uses it to choose between -1 and 98.
     */
    protected int completionState;
    protected int foregroundColor;
    protected Interview interview;
    protected InterviewQuestion question;

    protected boolean active = false;
    /**
     * Set at the end of markTransitionSeen so that the listener and onPause do not both record the
     * completion.
     */
    protected boolean transitionLogged = false;

    @Override
    public void onBackPressed() {
        //disable back button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transition);

        titleLayout = findViewById(R.id.transition_layoutTitle);
        titleView = findViewById(R.id.transition_txtTitle);

        videoView = findViewById(R.id.transition_videoView);
        loadVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = shared.edit();
        int nextStep;
        if (completionState == 1) {
            nextStep = -1;
            if (!transitionLogged) {
                markTransitionSeen();
            }
        } else {
            // Playback is abandoned rather than paused; a restart goes through loadVideo again.
            videoView.stopPlayback();
            // video left before it finished
            nextStep = 98;
        }
        sharedEditor.putInt("interview_step", nextStep);
        sharedEditor.apply();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Because onPause stores 98 whenever the video had not completed, a restart after such a
        // pause ends in loadVideo's redirect instead of replaying the video.
        loadVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!active){
            SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            interviewStep = shared.getInt("interview_step", -1);
            redirectIfFlowNeeded();
        }
    }

    public boolean redirectIfFlowNeeded() {
        // Marked active, so the resume that follows does not redirect again, and finished, so this
        // screen leaves the back stack.
        if(interviewStep != -1 && interviewStep == 98) {
            Intent start = new Intent(this, InterviewFlowActivity.class);
            start.putExtra("interview_step", 2);
            startActivity(start);
            active = true;
            finish();
            return true;
        }
        return false;
    }

    public void loadVideo() {
        SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        interviewId = shared.getString("interview", "");
        teamColor = shared.getString("team_color", "");
        shared.getString("logo", "");
        interviewStep = shared.getInt("interview_step", -1);
        foregroundColor = shared.getInt("foreground_color", 0);
        // On a redirect nothing below runs: no question lookup, no colours and no playback.
        if (!redirectIfFlowNeeded()) {
            active = true;
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);

            question = loadQuestion(interviewId);
            // Kept in a field because markTransitionSeen needs it to mark this item completed.
            questionId = question.getId();
            videoPath = question.getVideoPath();

            if (!teamColor.isEmpty()) {
                titleLayout.setBackgroundColor(Color.parseColor("#"+teamColor));
            }
            // 0 gives white title text and 1 the dark colour; other values keep the layout's
            // colour.
            if (foregroundColor == 0) {
                titleView.setTextColor(getResources().getColor(R.color.white));
            } else if (foregroundColor == 1) {
                titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
            }
            try {
                FileUtils fileUtils = new FileUtils();
                // The video location is the external files path with the question's video path
                // appended as plain text, then parsed as a URI.
                String uriString = fileUtils.getExternalFilesPath(this) + videoPath;
                Uri video = Uri.parse(uriString);
                videoView.setVideoURI(video);
                videoView.requestFocus();
                videoView.start();
                // The listener is attached after start(); the shown code does not register it
                // earlier.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Loaded here rather than at setup; markTransitionSeen then increments and
                        // saves this instance.
                        interview = loadInterview(interviewId);

                        if (!transitionLogged) {
                            markTransitionSeen();
                        }

                        // Looked up only after the completion has been stored; a null result means
                        // the upload screen is opened.
                        InterviewQuestion nextQuestion = loadQuestion(interviewId);
                        // Set before any next screen starts, because that start pauses this
                        // activity and onPause must store -1 rather than stop playback and store
                        // 98.
                        completionState = 1;
                        if (nextQuestion == null) {
                            openUploadInterview(interview);
                        } else {
                            // An item type other than "transition" or "question" opens no screen,
                            // and this activity stays on the finished video.
                            if (nextQuestion.getType().equals("transition")) {
                                openTransition(interview);
                            } else if (nextQuestion.getType().equals("question")) {
                                openQuestionSummary(interview, nextQuestion);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the interaction completed in the database, adds one to the interview's completed
     * interactions, saves the interview and closes the helper, in that order. It needs
     * interviewId, questionId and interview to be set beforehand.
     */
    protected void markTransitionSeen() {
        CandidateManager candidateManager = CandidateManager.getInstance();
        CandidateDatabaseHelper candidateDatabaseHelper = new CandidateDatabaseHelper(this);
        candidateManager.markInteractionCompleted(interviewId, questionId, candidateDatabaseHelper);
        interview.setInteractionsCompleted(interview.getInteractionsCompleted() + 1); //interaction completed
        candidateManager.saveInterview(interview, candidateDatabaseHelper);
        candidateDatabaseHelper.close();
        transitionLogged = true;
    }
}
