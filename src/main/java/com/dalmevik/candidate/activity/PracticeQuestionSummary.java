package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.InteractionDao;
import app.util.BitmapCache;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 *Practice summary question screen.
 * User can read information about type of question
 * */
public class PracticeQuestionSummary extends InterviewBaseActivity {

    /**
     * Title layout
     */
    protected LinearLayout rootLayout;
    /**
     * Title text
     */
    protected TextView titleView;
    /**
     * Logo
     */
    protected ImageView iconView;
    /**
     * Question numberView
     */
    protected TextView questionNumberView;
    /**
     * Answer time
     */
    protected TextView timeAnswerView;
    /**
     * Thinking time
     */
    protected TextView timeThinkView;
    /**
     * Color selected by the team
     */
    protected String teamColor;
    /**
     * Interview Id
     */
    protected String interviewId;
    /**
     * Path of the logo icon file
     */
    protected String logoIcon;
    /**
     * Type of color selected
     */
    protected int foregroundColor;
    /**
     * Current step of the interview
     */
    protected int interviewStep;
    /**
     * Determinate if the user started the interview
     */
    protected int continued;
    /**
     * Determinate if the activity is load information
     */
    protected boolean loaded = false;

    /**
     * Loads the practice questions
     */
    public List<InterviewQuestion> loadQuestions() {
        // Questions are looked up with the fixed key "practice_question", not the stored interview
        // id, and a new helper is opened on every call.
        CandidateDatabaseHelper helper = new CandidateDatabaseHelper(getApplicationContext());
        InteractionDao questionDao = new InteractionDao();
        return questionDao.queryByInterview("practice_question", helper);
    }

    /**
     * Back is swallowed so the user cannot step out of the practice flow with the system button.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * onClick listener
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.question_video_continue:
                openPractice();
                break;
        }
    }

    /**
     * Colors of the activity are selected by the App settings
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_video_summary);

        // Load activity views
        rootLayout = findViewById(R.id.root_layout);
        titleView = findViewById(R.id.question_video_title);
        iconView = findViewById(R.id.question_video_icon);
        questionNumberView = findViewById(R.id.question_video_numberQuestion);
        TextView questionTypeView = findViewById(R.id.question_video_responseType);
        timeAnswerView = findViewById(R.id.question_video_timeAnswer);
        timeThinkView = findViewById(R.id.question_video_timeThink);

        // populateViews writes into the views found above, so it must run after them.
        populateViews();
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
        // -1 once the user has continued to the practice question, otherwise 99, so a later resume
        // can tell the screen was left midway.
        int step = (continued == 1 ? -1 : 99);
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
    }//Load the colors and types of view

    public void populateViews() {
        SharedPreferences settings = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        interviewId = settings.getString("interview", "");
        teamColor = settings.getString("team_color", "");
        logoIcon =  settings.getString("logo_icon", "");
        interviewStep = settings.getInt("interview_step", -1);
        foregroundColor = settings.getInt("foreground_color", 0);

        // Reset on every load, so a pause before tapping continue stores 99.
        continued = 0;

        // Verify if user should be here
        if (!redirectToFlow()) {
            // Load current question
            List<InterviewQuestion> questions = loadQuestions();
            // AppConfig.currentQuestion is 1-based and must be within the list, otherwise get
            // throws; e.g. 1 reads index 0.
            InterviewQuestion question = questions.get(AppConfig.currentQuestion - 1);

            // Flag to detect scheduled calls while stopped
            loaded = true;

            loadInterview(interviewId);

            // team_color is stored without the '#', as 6 or 8 hex digits; Color.parseColor throws
            // for anything else. No stored colour keeps the layout's.
            if (!teamColor.isEmpty()) {
                rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
            }

            // 0 gives white title text, 1 the dark color; any other value keeps the layout's
            // color.
            if (foregroundColor == 0) {
                titleView.setTextColor(getResources().getColor(R.color.white));
            } else if (foregroundColor == 1) {
                titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
            }


            titleView.setText(getString(R.string.question_recruiter_txtTitle1) + " " + AppConfig.currentQuestion + " " + getString(R.string.question_recruiter_txtTitle2) + " " + 2);

            questionNumberView.setText(getString(R.string.question_recruiter_txtTitle1) + " " + AppConfig.currentQuestion);

            //Time to answer the question
            if (question.getMaxAnswerTime() != -1) {
                // maxAnswerTime is in seconds and -1 means no limit. Minutes wrap at the hour: 90
                // gives "01:30", 3700 gives "01:40".
                timeAnswerView.setText(String.format(Locale.US, "%02d:%02d", (question.getMaxAnswerTime() % 3600) / 60, (question.getMaxAnswerTime() % 60)));
            } else {
                timeAnswerView.setText(getString(R.string.activity_written_summary_unlimited));
            }

            //Time to think the question
            timeThinkView.setText(String.format(Locale.US, "%02d:%02d", (question.getCountdownTime() % 3600) / 60, (question.getCountdownTime() % 60)));

            //Load the icon for the logotype
            try {
                // A failing color parse or bitmap load is only logged; the text views above are
                // already filled.
                if (!teamColor.isEmpty()) {
                    iconView.setBackgroundColor(Color.parseColor("#"+teamColor));
                }
                final File imgFile = new File(logoIcon);
                // When the file is missing, the icon keeps only its background color.
                if(imgFile.exists())
                {
                    Bitmap myBitmap = BitmapCache.getInstance().loadBitmap(imgFile.toString());
                    iconView.setImageBitmap(myBitmap);
                }
            } catch (Exception ex) {
              Log.e("Candidate", ex.getMessage());
            }
        }
    }

    /**
     * Open the practice question screen
     */
    public void openPractice() {
        // Set before starting the next screen so the pause that follows stores -1.
        continued = 1;
        startActivity(new Intent(this, PracticeQuestionActivity.class));
    }

    /**
     * Redirects to the interview flow when the stored step is 98
     */
    public boolean redirectToFlow() {
        // Only step 98 triggers the redirect; the flow screen receives interview_step 2.
        if (interviewStep == 98) {
            Intent i = new Intent(this, InterviewFlowActivity.class);
            i.putExtra("interview_step", 2);
            startActivity(i);
            // Set as a load does, so the resume that follows does not redirect again.
            loaded = true;
            finish();
            return true;
        } else {
            return false;
        }
    }
}
