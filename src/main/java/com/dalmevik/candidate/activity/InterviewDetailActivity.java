/*
 * Summarizes the saved interview before recording: the question count, the estimated duration and
 * the counts of video and written answers from the local database. When the interview has only
 * text questions, it adds a documents note. loadDetails reads the stored interview id, step and
 * colors, both on create and on restart. flowState records whether the user moved on (1) or stayed
 * (0); onPause turns it into interview_step -1 or 99, and a 99 read by the next loadDetails sends
 * the user straight to InterviewFlowActivity. Starting video capture checks permissions first and
 * requests them with code 10 when they are missing.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.InteractionDao;
import app.storage.InterviewDao;
import app.util.AppUtils;
import app.util.DocumentPrefs;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import java.util.Iterator;
import java.util.List;

public class InterviewDetailActivity extends BaseActivity {
    protected String teamColor;
    protected int interviewStep;
    protected String interviewId;
    protected int foregroundColor;
    /**
     * It is 0 while this screen is in use and 1 once the user heads to video capture or to
     * WillNeedActivity; onPause reads it.
     */
    protected int flowState;

    protected InterviewDao interviewDao;
    protected InteractionDao interactionDao;
    protected CandidateDatabaseHelper databaseHelper;
    protected List<Interview> interviews;
    protected List<InterviewQuestion> interactions;
    protected Iterator<Interview> interviewIterator;
    protected String query;

    protected LinearLayout rootLayout;
    protected ViewGroup toolbarContainer;
    protected ViewGroup mainContainer;
    protected ViewGroup fragmentContainer;
    protected TextView titleView;
    protected TextView questionsView;
    protected TextView durationView;
    protected TextView videoView;
    protected TextView writtenView;
    protected TextView documentsView;
    protected ImageView supportIcon;
    protected ImageView backIcon;

    /**
     * With permissions granted, the capture test opens at once. Otherwise the answer comes back to
     * onRequestPermissionsResult under request code 10, which must match the check there.
     */
    public void startVideoCapture() {
        if (AppUtils.hasPermissions(this, AppConfig.requiredPermissions)) {
            flowState = 1;

            Intent intent = new Intent(this, VideoCaptureTestActivity.class);
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this, AppConfig.requiredPermissions, 10);
        }
    }

    public void loadDetails() {

        // Reset on every load, so after a return through onRestart the user again counts as
        // staying until they move on.
        flowState = 0;

        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        teamColor = prefs.getString("team_color", "");
        interviewId = prefs.getString("interview", "");
        // Defaults to -1 when nothing was saved.
        interviewStep = prefs.getInt("interview_step", -1);
        foregroundColor = prefs.getInt("foreground_color", 0);

        // Checked before any view is filled. A saved step of 99 opens InterviewFlowActivity and
        // finishes this activity, so the rest of the method is skipped.
        if (resumeFlowIfNeeded()) {
            return;
        }

        if (foregroundColor == 0) {
            titleView.setTextColor(getResources().getColor(R.color.white));
        } else if (foregroundColor == 1) {
            titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }

        // team_color must hold hex digits without the '#'; an empty value is skipped, and
        // parseColor throws on a malformed one, which nothing here catches.
        if (!teamColor.isEmpty()) {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }

        // para obtener las preguntas de la entrevista de la base de datos
        databaseHelper = new CandidateDatabaseHelper(this);
        interviewDao = new InterviewDao();

        // Only the first matching interview is used; with no match, the question text stays as the
        // layout sets it.
        query = "idInterview = '" + interviewId + "'";
        interviews = interviewDao.query(query, null, databaseHelper);
        interviewIterator = interviews.iterator();
        if (interviewIterator.hasNext()) {
            Interview interview = interviewIterator.next();
            questionsView.setText(Html.fromHtml(getString(R.string.begin_txtquestions1, interview.getQuestions())));
        }

        interactionDao = new InteractionDao();
        query = " type = 'question'";
        interactions = interactionDao.queryInteractions(interviewId, query, null, databaseHelper);
        Iterator<InterviewQuestion> interactionIterator = interactions.iterator();

        // Divided by 60 with integer division: 150 shows 2 and 45 shows 0. A zero value hides the
        // line with INVISIBLE, which keeps its space, while the answer lines below use GONE.
        int duration = prefs.getInt("estimated_duration", 0);
        if (duration == 0) {
            durationView.setVisibility(View.INVISIBLE);
        } else {
            durationView.setText(Html.fromHtml(getString(R.string.activity_interview_details_duration, (duration / 60))));
        }

        // Each count is the number of matching rows, so three video_answer rows show 3; with no
        // rows, the line is removed.
        interactions = interactionDao.queryInteractions(interviewId, "subtype = 'video_answer'", null, databaseHelper);
        if (interactions.isEmpty()) {
            videoView.setVisibility(View.GONE);
        } else {
            videoView.setText(Html.fromHtml(getString(R.string.activity_interview_details_video, interactions.size())));
        }

        interactions = interactionDao.queryInteractions(interviewId, "subtype = 'text_answer'", null, databaseHelper);
        if (interactions.isEmpty()) {
            writtenView.setVisibility(View.GONE);
        } else {
            writtenView.setText(Html.fromHtml(getString(R.string.activity_interview_details_written, interactions.size())));
        }
        // Closed after the last query; the next call to loadDetails creates a new helper.
        databaseHelper.close();

        // The documents line appears only for text-only interviews, and a null documents text
        // shows the empty variant of the string.
        boolean textOnlyQuestions = prefs.getBoolean("textOnlyQuestions", false);
        if (textOnlyQuestions) {
            DocumentPrefs documentPrefs = new DocumentPrefs(prefs);
            String docs = documentPrefs.getDocumentsText();
            if (docs != null) {
                documentsView.setText(Html.fromHtml(getString(R.string.activity_interview_details_documents, docs)));
            } else {
                documentsView.setText(Html.fromHtml(getString(R.string.activity_interview_details_documents_empty)));
            }
        } else {
            documentsView.setVisibility(View.GONE);
        }
    }

    /**
     * Clicks from any other view id are ignored.
     */
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.actionbar_back) {
            onBackPressed();
            return;
        } else if (viewId == R.id.begin_btnSetupVideo) {
            startVideoCapture();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.interview_details);

        rootLayout = findViewById(R.id.root_layout);
        toolbarContainer = findViewById(R.id.interview_details_toolbar);
        mainContainer = findViewById(R.id.interview_details_main_container);
        fragmentContainer = findViewById(R.id.interview_details_fragment);
        titleView = findViewById(R.id.begin_txtTitle);
        questionsView = findViewById(R.id.begin_questions);
        videoView = findViewById(R.id.begin_video_response);
        writtenView = findViewById(R.id.begin_written_response);
        documentsView = findViewById(R.id.begin_documents);
        durationView = findViewById(R.id.begin_duration);
        supportIcon = findViewById(R.id.actionbar_support);
        backIcon = findViewById(R.id.actionbar_back);

        // The views must be looked up before this call, because loadDetails writes into them.
        loadDetails();

        // These run even when loadDetails has already started InterviewFlowActivity and called
        // finish.
        applyIconColors(supportIcon, backIcon);

        int actionBarHeight = (int) (getResources().getDimension(R.dimen.actionbar_height));
        setupPanels(toolbarContainer, mainContainer, fragmentContainer, actionBarHeight);

        AppUtils.applyTeamColor(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences appPrefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        // Moving on (flowState 1) stores -1, and any other pause stores 99. For example, pressing
        // Home here writes 99; on return, onRestart calls loadDetails, which redirects to
        // InterviewFlowActivity.
        editor.putInt("interview_step",
            flowState == 1
                ? -1
                : 99);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            Intent intent;
            // If the permissions are granted, this follows the same path as startVideoCapture.
            // Otherwise PermissionRequestActivity opens with the request code and a status of 1.
            if (AppUtils.allGranted(grantResults)) {
                flowState = 1;
                intent = new Intent(this, VideoCaptureTestActivity.class);
            } else {
                intent = new Intent(this, PermissionRequestActivity.class);
                intent.putExtra("permission_request", 10);
                intent.putExtra("permission_status", 1);
            }

            startActivity(intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Rereads the preferences, so a step that onPause saved while the user was away takes
        // effect here.
        loadDetails();
    }

    @Override
    public void onBackPressed() {
        // While isSupportOpen returns true, the default back behavior is kept.
        if (isSupportOpen()) {
            super.onBackPressed();
            return;
        }

        Intent intent = new Intent(this, WillNeedActivity.class);
        // Set before startActivity so that the onPause that follows stores -1 rather than 99.
        flowState = 1;
        startActivity(intent);
        finish();
    }

    public boolean resumeFlowIfNeeded() {
        // Only the exact value 99 triggers the jump, and the new activity gets an interview_step
        // extra of 1.
        boolean resumeFlow = interviewStep == 99;
        if (resumeFlow) {
            // retomar el flujo de la entrevista
            Intent intent = new Intent(this, InterviewFlowActivity.class);
            intent.putExtra("interview_step", 1);
            startActivity(intent);
            finish();
        }

        return resumeFlow;
    }
}
