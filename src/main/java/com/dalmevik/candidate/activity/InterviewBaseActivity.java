package com.dalmevik.candidate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.util.AppUtils;
import app.util.CrashLogger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalmevik.candidate.application.AppBase;

import org.json.JSONObject;

import java.io.File;

/**
 * Base for interview screens. It keeps the screen on and hides the title bar, and its open*
 * helpers finish the current activity after starting the next.
 */
public class InterviewBaseActivity extends SupportPanelActivity {

    FirebaseCrashlytics crashlytics;

    /* Tag Crashlytics reports with the interview's user */

    private void setCrashlyticsUser(Interview interview) {
        // crashlytics is assigned only in onCreate, so these reports cannot run before it.
        crashlytics.setCustomKey("email", interview.getIntervieweeEmail());
        crashlytics.setUserId(interview.getId());
    }

    /* Load question from the database given it's id */
    protected InterviewQuestion loadQuestion(String id) {
        CandidateManager interviewManager = CandidateManager.getInstance();
        // A helper is opened for one lookup and closed before the result is returned.
        CandidateDatabaseHelper cdh = new CandidateDatabaseHelper(this);
        InterviewQuestion interviewQuestion = interviewManager.getNextPendingInteraction(id, cdh);
        cdh.close();

        return interviewQuestion;
    }

    /* Dismiss keyboard from views requiring input */

    public void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getSystemService can return null; then nothing is hidden.
        if (inputMethodManager != null) {
            // The decor view's token is used, so this works whichever view has focus.
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView()
                    .getWindowToken(), 0);
        }
    }

    public void attachKeyboardDismiss(final Activity activity, View view) {

        // EditText and Button keep their own touch handling. Any other view's existing
        // OnTouchListener is replaced. Returning false lets the touch continue to normal handling.
        if (!(view instanceof EditText) && !(view instanceof Button)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    return false;
                }
            });
        }

        // If a layout container, iterate over children
        if (view instanceof ViewGroup) {

            // Recursion covers the whole view tree below the given view.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachKeyboardDismiss(activity, innerView);
            }
        }
    }

    /* Finish current activity and start new one with new interview object */

    public void startWithInterview(Intent intent, Interview interview) {
        // A null interview starts the next activity without the extra.
        if (interview != null){
            intent.putExtra("interview", interview);
        }

        startActivity(intent);
        // Finishing after the start means back never returns to this screen.
        finish();
    }

    /* Open self-hosted promo video activity and finish current */

    public void openSelfHostedPromo(Interview interview) {
        Intent selfhostedIntent = new Intent(this, PromoVideoSelfHostedActivity.class);
        startWithInterview(selfhostedIntent, interview);
    }

    /* Open question summary */

    public void openQuestionSummary(Interview interview, InterviewQuestion question) {
        if (question.getSubtype() == null)
            reportMissingSubtype(interview, question);

        // "video_answer" in any case opens the video summary; every other subtype, or none, opens
        // the written summary.
        Intent questionActivity = "video_answer".equalsIgnoreCase(question.getSubtype())?
                new Intent(this, QuestionVideoSummary.class):new Intent(this, QuestionWrittenSummaryActivity.class);
        startWithInterview(questionActivity, interview);
    }

    /* Report invalid interaction when parsing question */

    public void reportInvalidInteraction(Interview interview, JSONObject json) {
        // The report is tagged with the interview's email and id before the payload is logged.
        setCrashlyticsUser(interview);
        crashlytics.log("JSON Interaction: " + json.toString());
        CrashLogger.logException( new Exception("Backend. Missing subtype property"));
    }

    /* Attach base context and set correct locale */

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // A null language skips setLocale.
        String language = AppUtils.getLanguage(newBase);
        if (language != null)
            AppUtils.setLocale(language, newBase);
    }

    /* Load interview from the database given it's id */

    protected Interview loadInterview(String id) {
        CandidateManager interviewManager = CandidateManager.getInstance();
        CandidateDatabaseHelper cdh = new CandidateDatabaseHelper(this);
        Interview interview = interviewManager.getInterview(id, cdh);
        cdh.close();
        return interview;
    }

    /* Open promo activity and finish current */

    public void openPromoVideo(Interview interview) {
        Intent promoIntent = new Intent(this, PromoVideoActivity.class);
        startWithInterview(promoIntent, interview);
    }

    /* Open survey activity and finish current */

    public void openSurvey(Interview interview) {
        Intent surveyIntent = new Intent(this, SurveyActivity.class);
        startWithInterview(surveyIntent, interview);
    }

    /* Open transition activity and finish current */

    public void openTransition(Interview interview) {
        Intent transitionIntent= new Intent(this, Transition.class);
        startWithInterview(transitionIntent, interview);
    }

    /* Open upload interview activity and finish current */

    public void openUploadInterview(Interview interview) {
        Intent uploadIntent = new Intent(this, UploadInterviewActivity.class);
        // Clearing the task means back from the upload screen cannot reach earlier interview
        // screens.
        uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK );

        startWithInterview(uploadIntent, interview);
    }

    /* Report event when subtype is missing from a question  */

    public void reportMissingSubtype(Interview interview, InterviewQuestion question) {
        setCrashlyticsUser(interview);
        crashlytics.log("JSON Interaction: " + question.toString());
        CrashLogger.logException( new Exception("Missing subtype property"));
    }

    /* Get the path of the app's external files directory */

    public String getInterviewDirectory() throws Exception {
        File storageDir = getExternalFilesDir(null);
        // The trailing "/" lets callers append a file name directly.
        return storageDir.getPath() + "/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //Hide title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        AppUtils.applyTeamColor(this);
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every interview screen reports its pause and resume to AppBase in matching pairs.
        AppBase.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppBase.activityResumed();
    }

}
