/*
 * Shows a three-stage progress screen (download, interview, upload) for the step given in the
 * launching intent's "interview_step" extra, and sends the candidate on from that step. onCreate
 * rebuilds an Interview from the shared preference file, applies locale and team colors, then
 * highlights the stage for the step. The continue button, or the button of a pending video-error
 * dialog, calls continueInterview, which clears the stored step and opens the screen for the
 * current step. The leaving flag links continueInterview to onPause: unless a screen was opened,
 * onPause saves a resume code for the step.
 */
package com.dalmevik.candidate.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.util.AppUtils;
import app.util.DocumentPrefs;

import com.dalmevik.candidate.R;

/**
 * Relies on InterviewBaseActivity for the support panel (isSupportOpen, setupPanels,
 * applyIconColors), for loadQuestion and for the open* methods that continueInterview uses for
 * step 2.
 */
@SuppressLint("ClickableViewAccessibility")
public class InterviewFlowActivity extends InterviewBaseActivity {

    protected ViewGroup fragmentContainer;
    protected ViewGroup mainContainer;
    protected ViewGroup youWillTitleLayout;
    protected Button continueButton;
    protected ImageView supportIcon;
    /**
     * Built by loadInterview on every onCreate and passed as the "interview" extra and to the
     * open* helpers, so it must be loaded before continueInterview runs.
     */
    protected Interview interview;
    protected LinearLayout rootLayout;
    protected String teamColor;
    protected TextView titleText;
    protected ImageView downloadIcon;
    protected ImageView interviewIcon;
    protected ImageView uploadIcon;
    protected TextView downloadText;
    protected TextView resumeText;
    protected TextView uploadText;
    protected ImageView downloadArrow;
    protected ImageView interviewArrow;
    protected TextView headingLabel;
    protected TextView subheadingLabel;
    /**
     * Read from the intent. In showStepState, 0 is the download stage, 1 and 2 the interview
     * stage, and 3 and 4 the upload stage; continueInterview uses it to pick the destination.
     */
    protected int interviewStep;
    /**
     * 0 makes the title white and 1 makes it dark; any other value leaves the layout's title
     * color.
     */
    protected int foregroundColor;
    /**
     * Set true just before another screen is opened, so onPause does not overwrite the -1 that
     * continueInterview stored with a resume code.
     */
    protected boolean leaving;

    /**
     * Copies the stored interview fields into a new Interview. The id defaults to an empty string
     * and the team color to the same hex default that onCreate uses. onCreate's locale step and
     * the video-error dialog both read the result.
     */
    public void loadInterview(SharedPreferences prefs) {
        this.interview = new Interview();
        this.interview.setId(prefs.getString("interview", ""));
        this.interview.setOrganizationColor(prefs.getString("team_color", "049BD3"));
        this.interview.setOrganizationName(prefs.getString("team_name", null));
        this.interview.setTitle(prefs.getString("interview_title", null));
        this.interview.setIntervieweeEmail(prefs.getString("interviewee_email", null));
        this.interview.setLogo(prefs.getString("logo", null));
        this.interview.setLogoIcon(prefs.getString("logo_icon", null));
        this.interview.setInteractionsRel(prefs.getString("interactions-left", null));
        this.interview.setPracticeRel(prefs.getString("practice-interactions", null));
        this.interview.setLanguage(prefs.getString("language", null));
        this.interview.setQuestions(prefs.getInt("questions", 0));
        this.interview.setStarted(prefs.getBoolean("textOnlyQuestions", false));
        this.interview.setFinished(prefs.getBoolean("forms", false));
        this.interview.setEstimatedDuration(prefs.getInt("estimated_duration", 0));

        // -1 means no error was recorded; 0 picks the missing-video message and any other value
        // the general video error.
        int videoError = prefs.getInt("video_error", -1);

        if (videoError != -1) {

            // The key is removed before the dialog is shown, so each recorded error is reported
            // once even if the activity is recreated.
            prefs.edit().remove("video_error").apply();
            String errorMessage;

            if (videoError == 0) {
                errorMessage = getString(R.string.interview_flow_video_not_exists_error_message);
            } else {
                errorMessage = getString(R.string.interview_flow_video_error_message);
            }

            // The dialog's only button resumes the flow through continueInterview, which acts on
            // the current interviewStep.
            this.showErrorDialog(errorMessage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    continueInterview();
                }
            });

        }

        // Documents are read through DocumentPrefs from the same preference file and attached
        // last.
        DocumentPrefs docPrefs = new DocumentPrefs(prefs);
        this.interview.setDocuments(docPrefs.getDocuments());
    }

    /**
     * The dialog can't be dismissed with back or an outside tap, so the passed listener, under the
     * try-again label, is the only way out.
     */
    public void showErrorDialog(String msg, DialogInterface.OnClickListener ocl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.interview_flow_video_error_title));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.activity_error_uploading_try_again, ocl);

        AlertDialog alert = builder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    /**
     * Marks one stage as completed. It swaps that stage's icon and the following arrow to the
     * completed drawables, colors its label blue and bolds it, sets both headings and picks the
     * continue-button text. Any step outside 0–4 returns before the button text is set, leaving
     * the screen as laid out.
     */
    public void showStepState(int step) {
        int txtResId;
        switch (step) {
            case 0: {
                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_download_completed));
                downloadArrow.setImageDrawable(getResources().getDrawable(R.drawable.icn_arrow_completed));
                headingLabel.setText(getString(R.string.interview_flow_downloadLabel1));
                subheadingLabel.setText(getString(R.string.interview_flow_downloadLabel2));
                downloadText.setTextColor(getResources().getColor(R.color.blue));
                downloadText.setTypeface(downloadText.getTypeface(), Typeface.BOLD);
                txtResId = R.string.interview_flow_btnContinue_Download;
                break;
            }
            case 1:
            case 2: {
                interviewIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_interview_completed));
                interviewArrow.setImageDrawable(getResources().getDrawable(R.drawable.icn_arrow_completed));
                headingLabel.setText(getString(R.string.interview_flow_resumeLabel1));
                subheadingLabel.setText(getString(R.string.interview_flow_resumeLabel2));
                resumeText.setTextColor(getResources().getColor(R.color.blue));
                resumeText.setTypeface(resumeText.getTypeface(), Typeface.BOLD);
                txtResId = R.string.interview_flow_btnContinue_Resume;
                break;
            }
            case 4:
            case 3: {
                uploadIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_upload_completed));
                // The upload stage updates interviewArrow, the arrow before it; downloadArrow is
                // not touched here.
                interviewArrow.setImageDrawable(getResources().getDrawable(R.drawable.icn_arrow_completed));
                headingLabel.setText(getString(R.string.interview_flow_uploadLabel1));
                subheadingLabel.setText(getString(R.string.interview_flow_uploadLabel2));
                uploadText.setTextColor(getResources().getColor(R.color.blue));
                uploadText.setTypeface(uploadText.getTypeface(), Typeface.BOLD);
                txtResId = R.string.interview_flow_btnContinue_Upload;
                break;
            }
            default:
                return;
        }
        continueButton.setText(getString(txtResId));
    }

    /**
     * Stores -1 as the step first, then picks the next screen. Steps 0, 1, 3 and 4 start a fixed
     * activity with the interview as extra. Step 2 hands off to a helper chosen by the next
     * question and returns early. Any other step returns without navigating, leaving -1 stored.
     */
    public void continueInterview() {
        SharedPreferences.Editor editor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
        editor.putInt("interview_step", -1);
        editor.apply();

        Intent intent = null;
        if (interviewStep != 0) {
            if (interviewStep != 1) {
                if (interviewStep != 2) {
                    if (interviewStep != 3) {
                        if (interviewStep == 4) {
                            leaving = true;
                            intent = new Intent(this, MultipleDocsActivity.class);
                        } else {
                            return;
                        }
                    } else {
                        leaving = true;
                        intent = new Intent(this, UploadInterviewActivity.class);
                    }
                } else {
                    leaving = true;
                    // For step 2 the next question for this interview id decides the screen. With
                    // none left it goes to upload; otherwise the question type selects transition,
                    // question summary, promo video or survey. A type matching none of these opens
                    // nothing.
                    InterviewQuestion interviewQuestion = loadQuestion(interview.getId());
                    if (interviewQuestion == null) {
                        openUploadInterview(interview);
                        return;
                    }

                    if (interviewQuestion.getType().equals("transition")) {
                        openTransition(interview);
                        return;
                    }

                    if (interviewQuestion.getType().equals("question")) {
                        openQuestionSummary(interview, interviewQuestion);
                        return;
                    }

                    if (interviewQuestion.getType().equals("promotional_video")) {
                        // A promo whose video path yields no YouTube id (blank after trimming)
                        // opens the self-hosted promo; a path with an extractable id opens the
                        // YouTube-based one.
                        String videoId = AppUtils.extractYoutubeId(interviewQuestion.getVideoPath());
                        if (videoId.trim().length() == 0) {
                            openSelfHostedPromo(interview);
                            return;
                        } else {
                            openPromoVideo(interview);
                            return;
                        }
                    }

                    if (interviewQuestion.getType().equals("survey")) {
                        openSurvey(interview);
                    }
                    return;
                }
            } else {
                leaving = true;
                intent = new Intent(this, WelcomeActivity.class);
            }
        } else {
            leaving = true;
            intent = new Intent(this, DownloadInterviewActivity.class);
        }

        // Reached only with intent set, since every branch that leaves it null returns earlier.
        intent.putExtra("interview", interview);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs only while isSupportOpen() is true; otherwise the press is
        // dropped.
        if (isSupportOpen())
            super.onBackPressed();
    }

    public void onClick(View view) {
        // Only the continue button's id triggers continueInterview; other views are ignored.
        if (view.getId() == R.id.interview_flow_btnContinue)
            continueInterview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interview_flow);

        downloadIcon = findViewById(R.id.interview_flow_download_icon);
        interviewIcon = findViewById(R.id.interview_flow_interview_icon);
        uploadIcon = findViewById(R.id.interview_flow_upload_icon);
        downloadArrow = findViewById(R.id.interview_flow_next_icon);
        interviewArrow = findViewById(R.id.interview_flow_next_icon2);
        supportIcon = findViewById(R.id.actionbar_support);
        headingLabel = findViewById(R.id.interview_flow_label1);
        subheadingLabel = findViewById(R.id.interview_flow_label2);
        downloadText = findViewById(R.id.interview_flow_textView1);
        resumeText = findViewById(R.id.interview_flow_textView3);
        uploadText = findViewById(R.id.interview_flow_textView5);
        rootLayout = findViewById(R.id.root_layout);
        titleText = findViewById(R.id.interview_flow_txtTitle);
        youWillTitleLayout = findViewById(R.id.you_will_TitleLayout);
        mainContainer = findViewById(R.id.interview_flow_main_container);
        fragmentContainer = findViewById(R.id.interview_flow_fragment);
        continueButton = findViewById(R.id.interview_flow_btnContinue);
        // Reset on every creation, so a recreated activity saves its step again in onPause.
        leaving = false;

        SharedPreferences sharedPref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        // The interview is loaded first because the locale comes from its language; a pending
        // video-error dialog is also raised from inside loadInterview.
        this.loadInterview(sharedPref);

        //Set locale
        AppUtils.setLocale(interview.getLanguage(), this);

        // Apply team color and activity elements colors
        teamColor = sharedPref.getString("team_color", "049BD3");
        foregroundColor = sharedPref.getInt("foreground_color", 0);
        // teamColor is stored without the '#', so the default, for example, becomes "#049BD3" for
        // parseColor.
        rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        if (foregroundColor == 0)
            titleText.setTextColor(getResources().getColor(R.color.white));
        else if (foregroundColor == 1)
            titleText.setTextColor(getResources().getColor(R.color.dalmevikDark));

        titleText.setText(getString(R.string.interview_flow_welcome));

        // getExtras() is used without a null check, so this activity must be started with an
        // extras bundle; a missing key reads as 0, the download stage.
        interviewStep = getIntent().getExtras().getInt("interview_step");

        this.showStepState(interviewStep);

        // Set up the support icon and panels
        applyIconColors(supportIcon, null);
        // The action bar height comes from a dimension resource as a float in pixels and is
        // truncated to int for setupPanels.
        setupPanels(youWillTitleLayout, mainContainer, fragmentContainer, (int) getResources().getDimension(R.dimen.actionbar_height));
    }

    /**
     * When the screen is paused without navigating, it saves a resume code for the step. 0 and 3
     * are stored unchanged, 1 becomes 99, 2 becomes 98 and 4 becomes 96; pausing on step 2, for
     * example, saves 98. Any other step applies an empty edit and stores nothing.
     */
    protected void onPause() {
        super.onPause();
        if (!leaving) {
            SharedPreferences.Editor editor = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
            int newStep = interviewStep;
            if (newStep != 0) {
                if (newStep == 1) {
                    newStep = 99;
                } else if (newStep == 2) {
                    newStep = 98;
                } else if (newStep != 3) {
                    if (newStep == 4) {
                        newStep = 96;
                    } else {
                        editor.apply();
                        return;
                    }
                }
            }
            editor.putInt("interview_step", newStep);
            editor.apply();
        }

    }
}
