package com.dalmevik.candidate.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.util.AppUtils;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.dalmevik.candidate.R;

/**
 * This Class allow the user to see demo promo video
 */

@SuppressLint("ClickableViewAccessibility")
public class PromoVideoActivity extends VideoBaseActivity {

    protected LinearLayout titleLayout;
    protected TextView titleView;
    protected Interview progressItem;

    // Interaction data
    protected String interviewId;
    protected String teamColor;
    protected String videoId;
    protected String stepKey;
    protected int interviewStep;
    protected int continueFlag;

    // Display colors
    protected int foregroundColor;

    protected boolean loaded = false;

    /**
     * Assign the language selected in the app
     */
    @Override
    protected void attachBaseContext(Context context) {
        // A null language leaves the context's locale unchanged.
        super.attachBaseContext(context);

        String language = AppUtils.getLanguage(context);
        if (language != null) AppUtils.setLocale(language, context);
    }

    /**
     * Loads the interview progress item
     */
    protected Interview loadProgress(String interviewId) {
        // The helper is closed before returning, so the caller gets the item without an open
        // database.
        CandidateManager manager = CandidateManager.getInstance();
        CandidateDatabaseHelper helper = new CandidateDatabaseHelper(this);
        Interview item = manager.getInterview(interviewId, helper);
        helper.close();
        return item;
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    /**
     * Loads the next pending interaction
     */
    protected InterviewQuestion loadStep(String interviewId) {
        CandidateManager manager = CandidateManager.getInstance();
        CandidateDatabaseHelper helper = new CandidateDatabaseHelper(this);
        // Null when no interaction is left pending.
        InterviewQuestion question = manager.getNextPendingInteraction(interviewId, helper);
        helper.close();
        return question;
    }

    /**
     * Open the summary screen for the question
     */
    public void openNextStep(InterviewQuestion question) {
        Intent intent;
        // The subtype match ignores case; any subtype other than video_answer opens the written
        // summary.
        String type = question.getSubtype();
        if (type.equalsIgnoreCase("video_answer")) {
            intent = new Intent(this, QuestionVideoSummary.class);
        } else {
            intent = new Intent(this, QuestionWrittenSummaryActivity.class);
        }
        startActivity(intent);

        // End current activity
        finish();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When the player restored its own state, the video is not set up again.
        if (!wasRestored) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
            player.cueVideo(videoId);
        }
    }

    /**
     * Open the Survey
     */
    public void openSurvey() {
        Intent intent = new Intent(this, SurveyActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Open Transition
     */
    public void openTransition() {
        Intent intent = new Intent(this, Transition.class);
        startActivity(intent);
        finish();
    }

    /**
     * Open Upload
     */
    public void openUpload() {
        Intent intent = new Intent(this, UploadInterviewActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the current interaction as completed
     */
    protected void recordProgress() {
        // Record interaction progress
        CandidateManager manager = CandidateManager.getInstance();
        // Marks stepKey completed and adds one to the completed count, e.g. 2 becomes 3; both are
        // saved through the same helper before it is closed.
        CandidateDatabaseHelper helper = new CandidateDatabaseHelper(this);
        manager.markInteractionCompleted(interviewId, stepKey, helper);

        // Update progress item
        progressItem.setInteractionsCompleted(progressItem.getInteractionsCompleted() + 1);
        manager.saveInterview(progressItem, helper);
        helper.close();
    }

    /**
     * Display advanced colors
     */
    public void loadSettings() {
        // Reset on every load, so a pause before tapping continue stores 98.
        continueFlag = 0;

        // Get interview ID
        SharedPreferences settings = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        interviewId = settings.getString("interview", "");
        teamColor = settings.getString("team_color", "");
        interviewStep = settings.getInt("interview_step", -1);
        foregroundColor = settings.getInt("foreground_color", 0);

        // Verify if user should be here
        if (!redirectToFlow()) {
            // Flag to detect scheduled calls while stopped
            loaded = true;

            // Load interview progress item
            progressItem = loadProgress(interviewId);

            // Load current interview step
            InterviewQuestion question = loadStep(interviewId);
            // stepKey is the id that recordProgress marks completed; this requires a pending
            // interaction, since a null question throws here.
            stepKey = question.getId();

            // Display advanced colors
            if (!teamColor.isEmpty()) {
                titleLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
            }

            if (foregroundColor == 0) {
                titleView.setTextColor(getResources().getColor(R.color.white));
            } else if (foregroundColor == 1) {
                titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
            }

            // Display promotional video
            ((YouTubePlayerView) findViewById(R.id.youtube_view)).initialize(this.getString(R.string.youtube_developer_key), this);

            // Extract the promotional video ID
            videoId = extractVideoId(question.getVideoPath());
        }
    }

    /**
     * Extracts video ID from url
     */
    public String extractVideoId(String videoUrl) {
        // Splits link up to video id
        String aux[] = videoUrl.split("v=");
        // Keeps the piece after the last "v="; with no "v=" the whole url stays. E.g.
        // "...watch?v=ID&t=10" leaves "ID&t=10".
        for (String s : aux) {
            videoUrl = s;
        }

        // Parameters are also removed
        aux = videoUrl.split("&");
        // Drops query parameters, so "ID&t=10" becomes "ID".
        videoUrl = aux[0];

        // Short links keep the ID as the last path segment
        if (videoUrl.contains("https")) {
            // Only a value still holding "https" reaches here, such as a short link ending in
            // "/ID", which yields "ID".
            aux = videoUrl.split("/");
            videoUrl = aux[aux.length - 1];
        }

        // Return only the ID
        return videoUrl;
    }

    /**
     * Redirects to the interview flow when the stored step is 98
     */
    public boolean redirectToFlow() {
        // Step 98 sends the flow screen interview_step 2. Marked loaded, so the resume that follows
        // does not redirect again, and finished, so this screen leaves the back stack.
        if (interviewStep == 98) {
            Intent i = new Intent(this, InterviewFlowActivity.class);
            i.putExtra("interview_step", 2);
            startActivity(i);
            loaded = true;
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Back is swallowed so the video screen can only be left with continue.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * onClick listener
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.promo_btnContinue:
                // Record activity as finished
                recordProgress();

                // Determine next interview step
                InterviewQuestion question = loadStep(interviewId);
                // Set before opening the next screen so the pause that follows stores -1.
                continueFlag = 1;

                // Open next interview step
                if (question == null) {
                    // Null means nothing is pending, so the interview goes to upload. Any other
                    // unknown type opens nothing, though progress is already recorded.
                    openUpload();
                } else if (question.getType().equals("transition")) {
                    openTransition();
                } else if (question.getType().equals("question")) {
                    openNextStep(question);
                } else if (question.getType().equals("survey")) {
                    openSurvey();
                }
                break;
        }
    }

    /**
     * Colors of the activity are selected by the App settings
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_video);

        // Load components: title layout
        titleLayout = findViewById(R.id.promo_layoutTitle);
        titleView = findViewById(R.id.promo_txtTitle);

        // Display advanced colors
        loadSettings();
        AppUtils.applyTeamColor(this);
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
        // -1 once the user continued, otherwise 98, which a later resume turns into a redirect to
        // the flow.
        int step = (continueFlag == 1 ? -1 : 98);
        editor.putInt("interview_step", step);
        editor.apply();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    protected void onResume() {
        super.onResume();

        // loaded is still true on the resume right after onCreate, so the stored step is only
        // re-read after a pause.
        if (!loaded) {
            SharedPreferences settings = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            interviewStep = settings.getInt("interview_step", -1);

            // Verify if user should be here
            redirectToFlow();
        }
    }
}
