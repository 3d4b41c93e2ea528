package com.dalmevik.candidate.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.util.AppUtils;

import com.dalmevik.candidate.R;

/**
 * This class contains the practice finished text explanation. Two buttons allows the user
 * to restart the demo o start the real recruiting process.
 *
 */
public class PracticeSessionFinishActivity extends Activity {

    protected TextView titleView;
    protected TextView supportView;

    protected String interviewId;

    protected String teamColor;

    protected int interviewStep;
    protected int foregroundColor;

    protected boolean navigated;

    protected boolean loaded = false;

    /**
     * Open PromoVideoActivity
     */
    public void openPromo() {
        startActivity(new Intent(this, PromoVideoActivity.class));

        // End current activity
        finish();
    }

    /**
     * Open Question
     */
    public void openQuestion() {
        startActivity(new Intent(this, Question.class));

        // End current activity
        finish();
    }

    /**
     * Open Transition Activity
     */
    public void openTransition() {
        startActivity(new Intent(this, Transition.class));

        // End current activity
        finish();
    }


    /**
     * Loads the settings and applies the team colors
     */
    public void loadSettings() {
        SharedPreferences settings = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        interviewId = settings.getString("interview", "");
        teamColor = settings.getString("team_color", "");
        interviewStep = settings.getInt("interview_step", -1);
        foregroundColor = settings.getInt("foreground_color", 0);

        // Verify if user should be here
        if (!redirectToFlow()) {
            // Flag to detect scheduled calls while stopped
            loaded = true;
            // Reset on every load; only the again and begin buttons set it, so leaving for support
            // or being interrupted stores 99 on pause.
            navigated = false;

            // team_color must be hex digits without '#', otherwise parseColor throws. No stored
            // colour keeps the layout's.
            if (!teamColor.isEmpty()) {
                titleView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }

            if (foregroundColor == 0) {
                titleView.setTextColor(getResources().getColor(R.color.white));
            } else if (foregroundColor == 1) {
                titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
            }
        }
    }

    /**
     * Redirects to last interview step if it not finished
     */
    public boolean redirectToFlow() {
        // Practice has finished
        if (interviewStep == 99) {
            // Step 99 sends the flow screen interview_step 1.
            Intent i = new Intent(this, InterviewFlowActivity.class);
            i.putExtra("interview_step", 1);
            startActivity(i);
            // Set as a load does, so the resume that follows does not redirect again.
            loaded = true;
            finish();
            return true;
        } else {
            // Continue running
            return false;
        }
    }

    /**
     * Back is swallowed so the user must pick one of the buttons.
     */
    @Override
    public void onBackPressed() {
    }

    public void onClick(View view) {
        Intent intent = null;

        switch (view.getId()) {
            case R.id.practice_session_support2:
                intent = new Intent(this, SupportActivity.class);
                break;
            case R.id.practice_session_btnAgain:
                // Set before leaving so the pause that follows stores -1.
                navigated = true;
                intent = new Intent(this, PracticeActivity.class);
                break;
            case R.id.practice_session_btnBegin:
                // Open the next pending interaction of the real interview
                CandidateManager manager = CandidateManager.getInstance();
                CandidateDatabaseHelper helper = new CandidateDatabaseHelper(this);
                // The next pending interaction of the real interview decides the screen, as in the
                // interview flow.
                InterviewQuestion question = manager.getNextPendingInteraction(interviewId, helper);

                navigated = true;

                switch (question.getType()) {
                    case "promotional_video":
                        // A promo that is not on YouTube plays in the self-hosted player.
                        if (AppUtils.extractYoutubeId(question.getVideoPath()).trim().length() == 0) {
                            startActivity(new Intent(this, PromoVideoSelfHostedActivity.class));
                            finish();
                            break;
                        }
                        // These helpers start their screen and finish this one themselves, so
                        // intent stays null and nothing more is started below.
                        openPromo();
                        break;
                    case "transition":
                        openTransition();
                        break;
                    case "question":
                        openQuestion();
                        break;
                    case "survey":
                        startActivity(new Intent(this, SurveyActivity.class));
                        finish();
                        break;
                }
                break;
        }

        // Redirects if necessary
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Colors of the activity are selected by the App settings
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_session_finished);

        titleView = findViewById(R.id.practice_session_txtTitle);

        // Configure support
        supportView = findViewById(R.id.practice_session_support2);
        // The leading space is kept out of the underline set below.
        supportView.setText(" " + getString(R.string.main_redirect_support2));
        supportView.setMovementMethod(LinkMovementMethod.getInstance());

        // The cast relies on setMovementMethod above, which makes the TextView keep its text as a
        // Spannable; reading the text before that call breaks the cast.
        Spannable span = (Spannable) supportView.getText();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // Start index 1 skips the leading space.
        span.setSpan(underlineSpan, 1, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Display advanced colors
        loadSettings();
        AppUtils.applyTeamColor(this);
    }

    /**
     * Save in SharedPreferences
     */
    protected void onPause() {
        super.onPause();

        // Flag to detect scheduled calls while stopped
        loaded = false;

        // Store the last step reached
        SharedPreferences settings = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // -1 after a button navigated away, otherwise 99, so a later resume redirects to the flow.
        int step = (navigated ? -1 : 99);
        editor.putInt("interview_step", step);
        editor.apply();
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
