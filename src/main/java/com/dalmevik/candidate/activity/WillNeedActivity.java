/*
 * Shows the "you will need" screen, coloured from the stored team and foreground preferences, with
 * the support panel from SupportPanelActivity. It shares the "interview_step" key with other
 * screens: onPause stores -1 if interviewState is 1 and 99 otherwise. interviewState becomes 1
 * only when the user goes back to WelcomeActivity or starts InterviewDetailActivity.
 * applyTeamColors, run from onCreate, onRestart and onResume, resets the state and, on a stored
 * 99, opens InterviewFlowActivity and finishes this screen.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppUtils;

import com.dalmevik.candidate.R;

public class WillNeedActivity extends SupportPanelActivity {
    protected TextView title;
    protected LinearLayout container;
    protected LinearLayout rootLayout;
    protected RelativeLayout titleLayout;
    protected FrameLayout fragmentContainer;
    protected ImageView supportIcon;
    protected ImageView backIcon;

    protected String teamColor;
    protected int foregroundColor;
    protected int interviewStep;
    /**
     * 0 means the user left without navigating on purpose; 1 means Back to welcome or begin
     * interview was chosen, and onPause then stores -1.
     */
    protected int interviewState;

    public void applyTeamColors(){
        // The reset means a value of 1 lasts only until the next resume, so each visit must set it
        // again.
        interviewState = 0;

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        teamColor = sharedPreferences.getString("team_color", "");
        interviewStep = sharedPreferences.getInt("interview_step", -1);
        foregroundColor = sharedPreferences.getInt("foreground_color", 0);

        if(openInterviewFlowIfNeeded()){
            return;
        }

        // An empty colour is skipped, because "#" alone would make parseColor throw. It still
        // throws IllegalArgumentException if the stored value is not a hex colour.
        if (!teamColor.isEmpty()) {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }
        // Foreground 0 gives a white title and 1 gives the dark brand colour; any other value
        // leaves the layout's colour.
        if(foregroundColor == 0){
            title.setTextColor(getResources().getColor(R.color.white));
        }
        else if(foregroundColor == 1){
            title.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }
    }

    public boolean openInterviewFlowIfNeeded(){
        // A stored -1 means no redirect.
        if(interviewStep != -1){
            // The flow always starts at step 1. This activity is finished, so it leaves the back
            // stack, and Android does not resume it, so onResume does not redirect again.
            if(interviewStep == 99){
                Intent intent = new Intent(this, InterviewFlowActivity.class);
                intent.putExtra("interview_step", 1);
                this.startActivity(intent);
                this.finish();
                return true;
            }
        }
        return false;
    }


    @Override
    public void onBackPressed() {

        // With the panel open, Back only closes it through SupportPanelActivity.
        if(isSupportOpen()){
            super.onBackPressed();
        }
        else {
            Intent intent = new Intent(this, WelcomeActivity.class);
            // Set before finishing so onPause stores -1 and the next screen is not redirected into
            // the interview flow.
            this.interviewState = 1;
            this.startActivity(intent);
            this.finish();
        }
    }

    public void onClick(View v){
        switch (v.getId()) {
            case R.id.actionbar_back:
                onBackPressed();
                break;
            case R.id.will_begin_interview:
                // The state is set before starting the detail screen, so this activity's onPause
                // stores -1.
                interviewState = 1;
                Intent intent = new Intent(this, InterviewDetailActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.you_will_need);
        title = findViewById(R.id.you_will_txtTitle);
        titleLayout = findViewById(R.id.you_will_TitleLayout);
        container = findViewById(R.id.you_will_need_container);
        fragmentContainer = findViewById(R.id.you_will_need_fragment);
        rootLayout = findViewById(R.id.root_layout);
        supportIcon = findViewById(R.id.actionbar_support);
        backIcon = findViewById(R.id.actionbar_back);

        applyTeamColors();
        applyIconColors(supportIcon, backIcon);

        // The support panel runs in height mode, because the action bar height from resources is
        // used instead of -1.
        setupPanels(titleLayout, container, fragmentContainer, (int)getResources().getDimension(R.dimen.actionbar_height));
        AppUtils.applyTeamColor(this);

    }

    protected void onPause() {
        super.onPause();

        //save interview state
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // For example, switching apps from this screen stores 99, and returning then opens
        // InterviewFlowActivity at step 1.
        editor.putInt("interview_step", (interviewState==1)?-1:99);
        editor.apply();
    }

    protected void onRestart(){
        super.onRestart();
        // After a restart, onResume follows unless this call redirected and finished, so
        // applyTeamColors runs twice.
        applyTeamColors();
    }

    protected void onResume(){
        super.onResume();
        // Re-reads preferences so a value stored by another screen while this one was paused takes
        // effect.
        applyTeamColors();
    }

}
