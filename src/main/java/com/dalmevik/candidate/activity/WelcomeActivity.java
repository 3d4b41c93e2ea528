/*
 * Welcome screen for an interview. Each resume fills the title, team name, background colour and
 * logo from shared preferences, using the Interview from the intent or otherwise rebuilding it
 * from the stored id. Begin opens WillNeedActivity. How it works adds HowItWorksFragment while
 * animating the main content weight to 1 and the tool bar to 0; back reverses this with 0.80 and
 * 0.20 and removes the fragment. onPause stores step -1 after Begin and 99 otherwise. The next
 * resume that reads 99 opens InterviewFlowActivity at step 1 and finishes this screen.
 */
package com.dalmevik.candidate.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.model.Interview;
import app.util.AppUtils;
import app.util.BitmapCache;
import app.util.LinearViewParams;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalmevik.candidate.R;

import java.io.File;

public class WelcomeActivity extends InterviewBaseActivity {

    protected ImageView supportButton;
    protected ImageView logoView;

    protected TextView titleView;
    protected TextView subtitleView;

    protected RelativeLayout toolBar;
    protected LinearLayout rootLayout;
    protected LinearLayout mainContent;
    protected FrameLayout howItWorksContainer;

    /**
     * Non-null only between a How it works tap and the end of the closing animation that removes
     * it.
     */
    protected HowItWorksFragment howItWorksFragment; //How it works fragment

    protected LinearViewParams mainContentAnimator;
    protected LinearViewParams toolBarAnimator;
    protected LinearViewParams fragmentAnimator;

    /**
     * True while the How it works panel is shown; back checks it to decide whether to close the
     * panel.
     */
    protected boolean howItWorksShown;

    protected Interview interview;

    protected String interviewTitle;
    protected String teamName;
    protected String teamColor;
    protected String logoPath;

    protected int interviewStep;
    /**
     * 1 once Begin was tapped, 0 otherwise; onPause turns it into -1 or 99.
     */
    protected int exitState;

    /**
     * Rebuilds the interview from the stored id and sets its started and finished flags from the
     * "textOnlyQuestions" and "forms" booleans. It throws when no interview is found so that the
     * caller can record the failure.
     */
    public void loadInterviewFromPreferences(SharedPreferences shared) throws Exception {
        String interviewId = shared.getString("interview", "");
        interview = loadInterview(interviewId);
        if (interview != null) {
            interview.setStarted(shared.getBoolean("textOnlyQuestions",false));
            interview.setFinished(shared.getBoolean("forms",false));
        }
        else {
            throw new Exception("Interview is null");
        }
    }

    public void populateScreen () {
        Intent intent = getIntent();
        // An interview passed in the intent takes precedence; preferences are read only when the
        // extra is absent.
        interview = intent.getParcelableExtra("interview");

        SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        teamColor = shared.getString("team_color", "");
        interviewTitle = shared.getString("interview_title", "");
        teamName = shared.getString("team_name", "");
        interviewStep = shared.getInt("interview_step",-1);
        logoPath = shared.getString("logo", "");
        shared.getInt("foreground_color", 0);

        if (interview == null) {
            try {
                // A failed lookup is reported to Crashlytics and the activity is asked to finish.
                loadInterviewFromPreferences(shared);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                finish();
            }
        }

        // Reset on each resume, so only a Begin tap during this visit makes onPause store -1.
        exitState = 0;
        if (!redirectIfFlowNeeded()) {
            // change the layouts color; an empty one is skipped, as "#" alone makes parseColor throw
            if (!teamColor.isEmpty()) {
                rootLayout.setBackgroundColor(Color.parseColor("#"+teamColor));
            }
            try {
                // interview title and team name
                titleView.setText(interviewTitle);
                String subtitle = getString(R.string.welcome_interview2) + " " + teamName;
                subtitleView.setText(subtitle);

                // The logo is shown only when the stored path names an existing file; otherwise
                // the layout's image stays.
                File file = new File(logoPath);

                if (file.exists()) {
                    Bitmap image = BitmapCache.getInstance().loadBitmap(file.toString());
                    logoView.setImageBitmap(image);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open support panel is closed by the base class before any How it works handling.
        if (isSupportOpen()) {
            super.onBackPressed();
        }
        else if (howItWorksShown && howItWorksFragment != null) {
            // Records that the interview was opened before the panel animates closed.
            howItWorksFragment.markInterviewOpened();
            AppUtils.animateWeight(0.80f, fragmentAnimator,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            howItWorksContainer.setVisibility(View.GONE);
                            mainContent.setVisibility(View.VISIBLE);
                            // The fragment is removed only after the animation, so it stays
                            // visible while its container shrinks.
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.remove(howItWorksFragment);
                            transaction.commit();
                            howItWorksFragment = null;
                            AppUtils.setWeight(toolBar,0.20f);
                        }
                    });
            // The tool bar grows back to 0.20 while the fragment container shrinks to 0.80; the
            // main content is set to 0.80 at once.
            AppUtils.animateWeight(0.20f, toolBarAnimator, null);
            AppUtils.setWeight(mainContent,0.80f);
        }
        // Cleared in every branch, including when the support panel was the one closed.
        howItWorksShown = false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_button_begin_iw:
                // Set before startActivity, because the start pauses this screen and onPause must
                // see 1 to store -1.
                exitState = 1;
                Intent willNeed = new Intent(this, WillNeedActivity.class);
                startActivity(willNeed);
                break;
            case R.id.welcome_button_how_it_works:

                howItWorksShown = true;
                Bundle bundle = new Bundle();
                // The fragment receives the team colour and interview through its arguments
                // bundle.
                bundle.putString("organization_color", teamColor);
                bundle.putParcelable("interview", interview);

                howItWorksFragment = new HowItWorksFragment();
                howItWorksFragment.setArguments(bundle);

                AppUtils.animateWeight(1.00f, mainContentAnimator,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                howItWorksContainer.setVisibility(View.VISIBLE);
                                mainContent.setVisibility(View.GONE);
                                AppUtils.setWeight(toolBar,0.0f);
                            }
                        });
                // The tool bar collapses to weight 0 while the main content grows to 1; the
                // fragment container is given full weight at once.
                AppUtils.animateWeight(0.0f, toolBarAnimator, null);
                AppUtils.setWeight(howItWorksContainer,1.0f);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The fragment is added immediately, while the animation is still running, under
                // the tag "howWorksFragment".
                transaction.add(howItWorksContainer.getId(), howItWorksFragment, "howWorksFragment");
                transaction.commit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        logoView = findViewById(R.id.welcome_Logo);
        supportButton = findViewById(R.id.actionbar_support);

        rootLayout = findViewById(R.id.root_layout);
        toolBar = findViewById(R.id.welcome_tool_bar);
        mainContent = findViewById(R.id.welcome_main_content);
        howItWorksContainer = findViewById(R.id.welcome_how_it_works_fragment);
        titleView = findViewById(R.id.welcome_textInterview2);
        subtitleView = findViewById(R.id.welcome_textInterview3);
        titleView.setMovementMethod(new ScrollingMovementMethod());

        mainContentAnimator = new LinearViewParams(mainContent);
        toolBarAnimator = new LinearViewParams(toolBar);
        fragmentAnimator = new LinearViewParams(howItWorksContainer);

        applyIconColors(supportButton, null);

        setupPanels(toolBar,mainContent,howItWorksContainer,-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = shared.edit();
        // Begin tapped gives -1; any other pause, such as going to the background, gives 99, which
        // triggers the redirect on the next resume.
        sharedEditor.putInt("interview_step", exitState == 1 ? -1 : 99);
        sharedEditor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and rereads preferences, so a 99 stored by onPause takes effect on
        // the way back.
        populateScreen();
    }

    public boolean redirectIfFlowNeeded() {
        // 99 is what onPause stores when the screen was left before Begin. The flow screen is
        // opened at step 1, and this screen finishes, so no later return lands on it.
        if(interviewStep != -1 && interviewStep == 99) {
            Intent start = new Intent(this, InterviewFlowActivity.class);
            start.putExtra("interview_step", 1);
            startActivity(start);
            finish();
            return true;
        }
        return false;
    }

}
