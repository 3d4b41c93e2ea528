package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.candidate.R;

/*
 * This screen: Before start practice interview
 */

public class PracticeActivity extends InterviewBaseActivity
{
    protected LinearLayout rootLayout;
    protected TextView titleText;
    protected TextView subtitleText;
    protected TextView infoText;

    /**
     * Set by loadSettings (and by a redirect) and cleared in onPause, so onResume skips
     * re-reading the stored step only on the resume right after onCreate.
     */
    protected boolean initialized = false;
    protected boolean started;
    protected int interviewStep;

    protected String teamColor;
    protected int foregroundColor;

    // Load the general settings
    public void loadSettings()
    {
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        teamColor = prefs.getString("team_color", "");
        // The default is -1 when nothing is stored. 99 means this screen was left without pressing
        // Begin (see onPause).
        interviewStep = prefs.getInt("interview_step", -1);
        foregroundColor = prefs.getInt("foreground_color", 0);

        // No need to continue when already finished
        if (redirectIfFinished()) return;

        initialized = true;
        started = false;

        // Color.parseColor needs 6 or 8 hex digits after "#", e.g. team_color "1A2B3C". No stored
        // colour keeps the layout's colours.
        if (!teamColor.isEmpty()) {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
            titleText.setBackgroundColor(Color.parseColor("#" + teamColor));
            subtitleText.setBackgroundColor(Color.parseColor("#" + teamColor));
        }
        // Only 0 and 1 are mapped. Any other value keeps the layout's text color.
        if(foregroundColor == 0) titleText.setTextColor(getResources().getColor(R.color.white));
        else if(foregroundColor == 1) titleText.setTextColor(getResources().getColor(R.color.dalmevikDark));

        // The string resource holds HTML markup, which Html.fromHtml renders.
        infoText.setText(Html.fromHtml(getString(R.string.begin_practice_txtPracticeInfo)));
    }

    // Button action
    public void onClick(View view)
    {
        int id = view.getId();

        if (id==R.id.begin_practice_btnBegin) {
            // Marks the screen as left on purpose, so onPause stores -1 instead of 99.
            started = true;
            Intent intent = new Intent(this, PracticeQuestionSummary.class);
            startActivity(intent);
        }
    }

    //Fills the screen depending on the user status
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.begin_practice);

        rootLayout = findViewById(R.id.root_layout);
        titleText = findViewById(R.id.begin_practice_textTitle);
        subtitleText = findViewById(R.id.begin_practice_TitleLayout2);
        infoText = findViewById(R.id.begin_practice_txtPracticeInfo);

        loadSettings();
    }

    //Load user status
    @Override
    protected void onResume()
    {
        super.onResume();
        if (initialized) return;

        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        interviewStep = prefs.getInt("interview_step", -1);

        redirectIfFinished();
    }

    //Action performed in onPause
    @Override
    protected void onPause()
    {
        super.onPause();
        initialized = false;

        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Leaving without pressing Begin stores 99, so the next stored-step check on a practice
        // screen redirects to the interview flow.
        editor.putInt("interview_step", started ? -1 : 99);
        editor.apply();
    }

    //Do nothing in onBackPressed
    @Override
    public void onBackPressed() {}

    //Redirect the candidate to the interview flow when the stored step is 99
    public boolean redirectIfFinished()
    {
        boolean finished = false;

        // Only 99 redirects, and the interview flow is always opened at step 1.
        if (interviewStep == 99) {
            Intent intent = new Intent(PracticeActivity.this, InterviewFlowActivity.class);
            intent.putExtra("interview_step", 1);
            startActivity(intent);
            // Set as a load does, so the resume that follows does not redirect again.
            initialized = true;
            finish();
            finished = true;
        }

        return finished;
    }
}
