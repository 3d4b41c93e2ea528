/*
 * Renders a survey whose HTML is stored on the current interaction, in a WebView, with a
 * stylesheet link and a bundled script injected to run on window.onload. The page reports field
 * values through the SurveyJsBridge exposed as Android. clearData resets the collectors, and
 * addData sorts each field name into plain answers, single survey answers or checkbox selections.
 * submitSurvey merges these and stores the JSON as the interaction's title. submitAnswer then
 * marks the interaction completed, raises the interview's completed count and opens the next
 * screen, while onPause stores interview_step 98 until submission.
 */
package com.dalmevik.candidate.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.interview.ui.SurveyDialogFragment;
import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.storage.InteractionDao;
import app.util.BitmapCache;

import com.dalmevik.candidate.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SurveyActivity extends InterviewBaseActivity {

    protected Interview interview;

    protected String logoPath;
    protected int foregroundColor;
    protected String interviewId;
    protected String teamColor;
    protected int surveyState;
    protected InterviewQuestion survey;
    protected WebView webView;
    protected ImageView logoView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected LinearLayout rootLayout;
    protected String surveyId;
    protected CandidateDatabaseHelper storage;
    /**
     * One entry per question with checkboxes, each mapping the question id to an object of checked
     * option names set to true.
     */
    private ArrayList<JSONObject> checkedOptions;
    /**
     * Maps survey question ids to answer values; filled by addData and mergeAnswerPages.
     */
    private JSONObject surveyAnswers;
    /**
     * Top-level form data, with the survey answers placed under the survey key; a new object is
     * created only in clearData.
     */
    private JSONObject answers;

    /**
     * Called from the JavaScript bridge, so it runs off the UI thread; the interaction's title and
     * video path fields carry the submitted data.
     */
    public void submitAnswer(final String videoPath, final String formData) {
        // 2) Set title and video path
        survey.setAnswerVideoPath(videoPath);
        survey.setTitle(formData);

        // 3) Store the updated interaction
        if (storage == null) {
            storage = new CandidateDatabaseHelper(this);
        }
        InteractionDao interactionDao = new InteractionDao();
        // The answers are written to the stored interaction before it is marked completed.
        interactionDao.updateInteraction(survey, interviewId, storage);

        saveProgress();

        // Set before navigating so the following onPause stores -1 instead of 98.
        surveyState = 1;
        // Null ends the interview at upload; only the transition and question types open a screen.
        InterviewQuestion nextInteraction = loadQuestion(interviewId);
        if (nextInteraction == null) {
            openUploadInterview(interview);
        }
        else if (nextInteraction.getType().equals("transition")) {
            openTransition(interview);
        }
        else if (nextInteraction.getType().equals("question")) {
            openQuestionSummary(interview, nextInteraction);
        }
    }

    protected void saveProgress() {
        if (storage == null) {
            storage = new CandidateDatabaseHelper(this);
        }

        CandidateManager cm = CandidateManager.getInstance();
        cm.markInteractionCompleted(interviewId, surveyId, storage);

        // The completed count rises by one per submission, for example from 3 to 4, and the
        // interview is saved with the new count.
        interview.setInteractionsCompleted(interview.getInteractionsCompleted() + 1);
        cm.saveInterview(interview, storage);

        // 4) Close db connection
        storage.close();
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey);

        // Initialize UI Components
        rootLayout          =   findViewById(R.id.root_layout);
        titleView           =   findViewById(R.id.activity_survey_title);
        subtitleView        =   findViewById(R.id.activity_survey_titleLayout2);
        webView             =   findViewById(R.id.activity_survey_webView);
        logoView            =   findViewById(R.id.activity_survey_logo);

        // Load survey content
        loadSurvey();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save some information before closing app
        SharedPreferences preferences = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // 98 is stored on every pause until a submission sets surveyState to 1.
        editor.putInt("interview_step", surveyState == 1 ? -1 : 98);
        editor.apply();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void loadSurvey() {
        surveyState = 0;

        // 1) Initialize SharedPreferences
        SharedPreferences preferences = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);

        interviewId = preferences.getString("interview", "");
        teamColor = preferences.getString("team_color", "");
        preferences.getInt("interview_step", -1);
        logoPath = preferences.getString("logo_icon", "");
        foregroundColor = preferences.getInt("foreground_color", 0);

        // Load interview and data
        interview = loadInterview(interviewId);
        // The pending interaction loaded here is the survey itself; its id is kept for marking it
        // completed.
        survey = loadQuestion(interviewId);
        surveyId = survey.getId();

        // 2) Body layout
        if (!teamColor.isEmpty()) {
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }

        // change text color based on branding color
        if (foregroundColor == 0) {
            titleView.setTextColor(getResources().getColor(R.color.white));
        } else if (foregroundColor == 1) {
            titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }
        if (!teamColor.isEmpty()) {
            subtitleView.setBackgroundColor(Color.parseColor("#" + teamColor));
        }

        // 3) TeamColor
        try {
            // Load Logo Image
            if (!teamColor.isEmpty()) {
                logoView.setBackgroundColor(Color.parseColor("#" + teamColor));
            }
            File logoFile = new File(logoPath);
            if (logoFile.exists()) {
                Bitmap myBitmap = BitmapCache.getInstance().loadBitmap(logoFile.toString());
                logoView.setImageBitmap(myBitmap);
            }
        } catch (Exception ignored) {}

        // 3) Showing survey
        String html = survey.getAnswerVideoFile();
        // The page HTML is read from the interaction's answer-video-file field, and the stylesheet
        // link goes right after the head tag; a page without a literal head tag gets no
        // stylesheet.
        String styledHtml = html.replace("<head>","<head><LINK href=\"styles-forms.css\" type=\"text/css\" rel=\"stylesheet\"/>");

        // If reading the asset fails, script stays null and string concatenation puts the text
        // null inside the onload function.
        String script = null;
        AssetManager am = getAssets();
        try {
            InputStream is = am.open("survey-script.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder sbLines = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sbLines.append(line).append("\n");
            }
            reader.close();

            script = sbLines.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The file's contents become the body of a window.onload function, so they run after the
        // page has loaded; the block is inserted just before the closing body tag.
        script = "<script type='text/javascript'>\n"+ "window.onload = function() {" +
                script+"}\n</script>";

        html = styledHtml.replace("</body>", script+ "</body>");
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposed to the page as the global Android object; only methods marked
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new SurveyJsBridge(getBaseContext(), interviewId), "Android");
        // Using the asset folder as base URL lets the relative styles-forms.css link resolve to
        // the bundled file.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    class SurveyJsBridge {
        public SurveyJsBridge(Context context, String interview) {
            // Starts each bridge with an empty checkbox list.
            checkedOptions = new ArrayList<>();
        }

        /**
         * Each checkedOptions entry holds one key, the question id, so only its first key is
         * copied into surveyAnswers; the merged object is then stored under survey in answers.
         */
        public void mergeAnswerPages(){
            try {
                for(JSONObject item : checkedOptions){
                    Iterator keys = item.keys();
                    String key = (String)keys.next();
                    surveyAnswers.put(key, item.get(key));
                }
                answers.put("survey",surveyAnswers);
            } catch (JSONException ignored) { }
        }

        /**
         * The option text is HTML-escaped and cut at its last closing bracket, so opt] becomes
         * opt. Entries for other questions throw JSONException on get and are skipped; an existing
         * entry for questionId gains the option, and otherwise a new entry is added.
         */
        public void addCheckedOption(String key, String questionId){
            key = TextUtils.htmlEncode(key);
            boolean questionFound = false;
            for(JSONObject item : checkedOptions){
                try {
                    ((JSONObject) item.get(questionId)).put(key.substring(0, key.lastIndexOf("]")), true);
                    questionFound = true;
                } catch (JSONException e) { }
            }
            if(!questionFound) {
                JSONObject newOption = new JSONObject();
                try {
                    newOption.put(key.substring(0, key.lastIndexOf("]")), true);
                    checkedOptions.add(new JSONObject().put(questionId, newOption));
                } catch (JSONException e) {}
            }
        }

        @JavascriptInterface
        public void addData(String key, String value) {
            try {
                if (key.contains("survey")) {
                    if(surveyAnswers==null) {
                        surveyAnswers = new JSONObject();
                    }
                    // survey[q1][opt] splits into at most three parts, survey, q1] and opt],
                    // giving question id q1 and the option text; survey[q1] yields two parts and
                    // stores value directly.
                    String[] keyArray = key.split("\\[", 3);
                    String questionId = keyArray[1].split("]")[0];
                    if (keyArray.length > 2)
                        addCheckedOption(keyArray[2], questionId);
                    else if(questionId!=null)
                        surveyAnswers.put(questionId, value);
                }
                else {
                    // Any name that does not contain survey goes straight into answers.
                    answers.put(key, value);
                }
            } catch (JSONException e) { /* do nothing */ }
        }

        @JavascriptInterface
        public void clearData(){
            answers = new JSONObject();
            surveyAnswers = new JSONObject();
            checkedOptions = new ArrayList<>();
        }

        @JavascriptInterface
        public void submitSurvey(final String videoPath, int isVideoAnswerAvailable) {
            mergeAnswerPages();
            if(isVideoAnswerAvailable > 0){
                SurveyDialogFragment dialog = new SurveyDialogFragment();
                dialog.show(getSupportFragmentManager(), "dialogCustom");
            } else {
                submitAnswer(videoPath, answers.toString());
            }
        }
    }
}
