/*
 * Restores a pending interview from shared preferences, themes the screen with the saved team
 * color and logo, and downloads the interview's content in a background DownloadTask. The task
 * first fetches the team record to set the app language, then the interview, its interactions and
 * practice questions, saving media files under the app's external files directory and each
 * interaction row through the database helper. Progress lives in currentStep: it stays 0 until a
 * download completes and becomes -1 on success, and onPause writes it to preferences, where the
 * next loadState reads it back as savedStep. While currentStep is 0, pausing cancels the task,
 * cleans up the interview's files and closes the helper, and onRestart then reloads state and
 * starts a fresh task. onPostExecute routes to an error screen, a retry or Wi-Fi dialog, or
 * WelcomeActivity.
 */
package com.dalmevik.candidate.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.net.http.CandidateClient;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.storage.InteractionDao;
import app.util.AppUtils;
import app.util.BitmapCache;
import app.util.CrashLogger;
import app.util.FileUtils;
import app.util.LifecycleListener;
import app.util.RetryListener;
import app.util.TicketException;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInterviewActivity extends InterviewBaseActivity {
    /**
     * Opened by loadState only when an interview id is stored, and closed by onPause when a
     * pending download is cancelled; the task reads and writes interactions through it.
     */
    protected CandidateDatabaseHelper downloadStore;
    protected LinearLayout rootLayout;
    protected ImageView logoView;
    protected String interviewId, teamColor, logoPath;
    /**
     * currentStep is 0 while the download is pending and -1 once it has succeeded; savedStep is
     * the value onPause last stored, or -1 when none was stored.
     */
    protected int currentStep, savedStep;
    protected DownloadTask downloadTask;
    /**
     * Taken from the launching intent; onPostExecute passes it to WelcomeActivity and then clears
     * it.
     */
    protected Interview interview;
    /**
     * Not calling super keeps the back key from closing the screen mid-download.
     */
    @Override
    public void onBackPressed(){
        //disabled
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_main);
        rootLayout = findViewById(R.id.root_layout);
        ProgressBar progressBar = findViewById(R.id.progressBar1);
        logoView = findViewById(R.id.download_Logo);
        // All state restoration and the download start happen in loadState, which onRestart also
        // calls.
        loadState();
    }

    public void loadState() {
        SharedPreferences prefs = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        interviewId = prefs.getString("interview", "");
        savedStep = prefs.getInt("interview_step", -1);
        SharedPreferences.Editor editor = prefs.edit();
        // Reset to 0 on every load, including each restart.
        editor.putInt("error_report_status", 0);
        editor.apply();
        // Reset before openFlowIfFirstStep and the download, so a restart begins as a pending
        // download again.
        currentStep = 0;
        // Depends on savedStep from the previous pause, so it must run after the read above.
        openFlowIfFirstStep();
        // If there is started Interviewid in shared preferences
        if(!interviewId.isEmpty()) {
            // May be null when the intent carries no extra; doInBackground then throws on its
            // first use, the generic catch ends the task, and onPostExecute shows the connectivity
            // dialog.
            interview = getIntent().getParcelableExtra("interview");
            logoPath = prefs.getString("logo", null);
            if (logoPath != null) {
                teamColor = prefs.getString("team_color", "");
                int foregroundColor = prefs.getInt("foreground_color", 0);
                if (!teamColor.isEmpty()) {
                    // A stored value such as 1A2B3C becomes the color string #1A2B3C.
                    rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
                }
                try {
                    File imgFile = new File(logoPath);
                    if (imgFile.exists()) {
                        Bitmap logo = BitmapCache.getInstance().loadBitmap(imgFile.toString());
                        logoView.setImageBitmap(logo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A new helper per load pairs with the close in onPause.
            downloadStore = new CandidateDatabaseHelper(this);
            startDownload();
        }
    }//loadState

    @Override
    protected void onPause(){
        super.onPause();
        FileUtils fileUtils = new FileUtils();
        // currentStep 0 means no download has succeeded yet. downloadTask is only set by
        // startDownload, which loadState calls right after creating downloadStore, so this null
        // check also keeps the close below from running on a null helper.
        if(currentStep == 0 && downloadTask != null){
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so none of the
            // result routing runs.
            downloadTask.cancel(true);
            try {
                CandidateManager candidateManager = CandidateManager.getInstance();
                // The last argument is the first two letters of the current locale's language
                // code.
                candidateManager.cleanUpInterviewFiles(interviewId, fileUtils.getExternalFilesPath(this), downloadStore, true, getResources().getConfiguration().locale.getLanguage().substring(0, 2));
            }catch (Exception e){e.printStackTrace();}
            // A restart's loadState opens a new helper.
            downloadStore.close();
        }
        // Stored on every pause, success or not; loadState reads it back as savedStep, so a 0 from
        // an interrupted download makes the next load open InterviewFlowActivity.
        SharedPreferences settings = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("interview_step", currentStep);
        editor.apply();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Restarts the whole load: a new helper and a new task.
        loadState();
    }

    public class DownloadTask extends AsyncTask<String, Interview, String> {
        /**
         * timedOut makes the timeout screen open at most once and suppresses the failure dialog;
         * succeeded is set only when doInBackground finishes without an early return.
         */
        boolean timedOut, succeeded;
        /**
         * Response code of the interview request; stays 0 if that request is never reached.
         */
        int statusCode;
        /**
         * Created in onPreExecute and used by doInBackground for the interview, interactions,
         * survey and practice requests; the team request uses its own client from fetchJson.
         */
        CandidateClient client;
        /**
         * Non-null only when a question lacked its subtype, which makes onPostExecute offer a
         * retry.
         */
        TicketException subtypeError;

        // on a request timeout, switch to the timeout screen
        private RetryListener timeoutListener = new RetryListener(){
            @Override
            public void onRetriesExhausted(){
                // Later requests of this download time out too; the timeout screen opens once.
                if (timedOut) return;
                timedOut = true;
                // Opens the timeout screen with destination 0 and finishes this activity.
                Intent intent = new Intent(DownloadInterviewActivity.this, ActivityTimeout.class);
                intent.putExtra("destination activity", 0);
                startActivity(intent);
                finish();
            }
        };


        /**
         * Returns null instead of throwing, so a failed team request does not stop the download.
         * Each call builds its own client but shares timeoutListener, so a timeout here still
         * opens the timeout screen.
         */
        JSONObject fetchJson(String ns, String resourceId, String url){
            JSONObject json =null;
            CandidateClient client = new CandidateClient();
            client.setListener(timeoutListener);
            try {
                json =  client.getJsonResponse(ns, resourceId, url);
            }catch(Exception e){e.printStackTrace();}
            return json;
        }

        /**
         * If "_embedded", "dalmevik:team" or "language" is missing, the JSON is logged and an
         * Interview with no language set is returned.
         */
        Interview parseInterview(JSONObject json){
            Interview interview = new Interview();
            JSONObject embedded;
            try {
                embedded = json.getJSONObject("_embedded");
                JSONObject team = embedded.getJSONObject("dalmevik:team");
                String language = team.getString("language");
                interview.setLanguage(language);
            }catch(Exception e){
                CrashLogger.logMessage(json.toString());
                CrashLogger.logException(e);
            }
            return interview;
        }

        /**
         * Always returns null; the outcome reaches onPostExecute through statusCode, subtypeError,
         * succeeded and timedOut. Any exception not caught locally ends the download with
         * succeeded false, leaving interactions already inserted in the store.
         */
        @Override
        protected String doInBackground(String... params) {
            AppUtils.cachePreferences(DownloadInterviewActivity.this);
            String baseUrl;

            try{
                String url = "https://interviewing-api." + AppConfig.apiDomain;
                // The team request uses interviewId as resource id and is optional: on a null
                // response or an exception the language stays unchanged and the download goes on.
                JSONObject teamJson = fetchJson("dalmevik", interviewId, url);
                if(teamJson != null){
                    Interview teamInterview = parseInterview(teamJson);
                    SharedPreferences settings = DownloadInterviewActivity.this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The language is saved and applied before the interactions are fetched.
                    editor.putString("language", teamInterview.getLanguage());
                    editor.apply();
                    AppUtils.setLocale(teamInterview.getLanguage(), DownloadInterviewActivity.this);
                }
            }catch(Exception e){Log.e("Candidate", e.getMessage());}


            try {
                baseUrl = "https://interviewing-api."+ AppConfig.apiDomain;
                // This request alone sets statusCode.
                JSONObject jsonInterview = client.getJsonResponse("dalmevik", interview.getId(), baseUrl);
                statusCode = client.getResponseCode();
                // return null on HTTP 422 (Unprocessable Entity)
                if(statusCode == 422)return null;

                // The interview's interactions link is passed as the request URL.
                JSONObject jsonInteractions = client.getJsonResponse("dalmevik", interview.getId(), interview.getInteractionsRel());

                JSONArray interactions = jsonInteractions.getJSONObject("_embedded").getJSONArray("dalmevik:interaction");

                InteractionDao interactionDao = new InteractionDao();
                // Called once, before any insert for this interviewId.
                interactionDao.deleteByInterview(interviewId, downloadStore);


                for (int i = 0; i < interactions.length(); i++) {
                    JSONObject object = interactions.getJSONObject(i);
                    InterviewQuestion one = new InterviewQuestion();
                    one.setId(object.getString("id"));
                    one.setType(object.getString("type"));
                    JSONObject links = object.getJSONObject("_links");
                    // Stays null when the interaction has no videos array; the promotional,
                    // transition and video-answer branches then skip media.
                    JSONArray videoLinks=null;
                    try {
                        videoLinks = links.getJSONArray("dalmevik:interaction:videos");
                    }catch(JSONException e){Log.e("Candidate", e.getMessage());}
                    // Only the promotional-video branch clears this flag.
                    boolean shouldSave = true;
                    if (one.getType().equalsIgnoreCase("promotional_video") && videoLinks!=null) {
                        for (int j = 0; j < videoLinks.length(); j++) {
                            JSONObject linkObject = videoLinks.getJSONObject(j);
                            // A youtube link only records its href; a download link fetches the
                            // file and also overwrites videoPath, so when both appear the later
                            // link wins.
                            switch(linkObject.getString("name")){
                                case("youtube"):
                                    one.setVideoPath(linkObject.getString("href"));
                                    break;
                                case("download"):
                                    try {
                                        boolean downloaded = downloadMedia(linkObject, one);
                                        // A false result ends the whole download, unlike an
                                        // exception, which only keeps this interaction from being
                                        // saved.
                                        if (!downloaded) return null;
                                    } catch (Exception e) {
                                        // a failed download keeps this interaction from being saved
                                        shouldSave = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }else if (one.getType().equalsIgnoreCase("survey")) {
                        // A survey without an alternate link throws and ends the download.
                        JSONObject json = links.getJSONObject("alternate");
                        String href = json.getString("href");
                        one.setAnswerVideoPath(href);
                        // The raw body fetched from the survey link is stored on the interaction
                        // along with the link itself.
                        String file = client.getRawResponse("dalmevik", interviewId, href);
                        one.setAnswerVideoFile(file);
                    } else if (one.getType().equalsIgnoreCase("transition") && videoLinks!=null) {
                        for (int j = 0; j < videoLinks.length(); j++) {
                            JSONObject linkObject = videoLinks.getJSONObject(j);
                            // Links without a name are skipped; the first download link is fetched
                            // and the loop stops.
                            try{
                                linkObject.getString("name");
                            }catch(JSONException e){continue;}
                            if (linkObject.getString("name").equalsIgnoreCase("download")) {
                                boolean downloaded = downloadMedia(linkObject, one);
                                if (!downloaded) return null;
                                break;
                            }
                        }
                    } else if (one.getType().equalsIgnoreCase("question")) {
                        // CHECKS VALIDITY
                        try {
                            one.setSubtype(object.getString("subtype"));
                            if(one.getSubtype() == null){
                                reportInvalidInteraction(interview, object);
                            }
                        }catch(JSONException e){
                            reportInvalidInteraction(interview, object);
                            // Storing the exception in subtypeError before throwing lets onPostExecute
                            // show the retry dialog. The throw itself is caught by the generic
                            // catch below and ends the download with succeeded still false.
                            throw subtypeError=new TicketException("is null", "subtype");

                        }
                        if (one.getSubtype().equalsIgnoreCase("video_answer")) {
                            if (videoLinks != null) {
                                for (int j = 0; j < videoLinks.length(); j++) {
                                    JSONObject linkObject = videoLinks.getJSONObject(j);
                                    try{
                                        linkObject.getString("name");
                                    }catch(JSONException e){continue;}
                                    if (linkObject.getString("name").equalsIgnoreCase("download")) {
                                        boolean downloaded = downloadMedia(linkObject, one);
                                        if (!downloaded) return null;
                                        break;
                                    }
                                }
                            }
                            // Defaults to 0 when the field is absent.
                            one.setCountdownTime(object.optInt("countdown_duration"));
                        } else {
                            // Text questions take their limits and any current answer; a missing
                            // size gives -1.
                            one.setMaxTextAnswerSize(object.optInt("max_text_answer_size", -1));
                            one.setRawTitle(object.optString("raw_title", ""));
                            one.setAnswerText(object.optString("current_answer_text", ""));
                            one.setRemainingTime(object.optInt("remaining_time"));
                        }
                        // The answers array is required for every question; its first upload link
                        // becomes the answer path.
                        JSONArray answerLinks = links.getJSONArray("dalmevik:interaction:answers");
                        for (int j = 0; j < answerLinks.length(); j++) {
                            JSONObject linkObject = answerLinks.getJSONObject(j);
                            if (linkObject.getString("name").equalsIgnoreCase("upload")) {
                                one.setAnswerVideoPath(linkObject.getString("href"));
                                break;
                            }
                        }
                        one.setTitle(object.getString("title"));
                        one.setMaxAnswerTime(object.optInt("maximum_answer_duration", -1));
                        // Replaces the remaining time set for text questions above, so each
                        // question starts with its maximum duration, or -1 when that is absent.
                        one.setRemainingTime(one.getMaxAnswerTime());
                    }
                    if (shouldSave) {
                        // Each saved row is keyed by interviewId.
                        interactionDao.insertInteraction(one, interviewId, downloadStore);
                        Log.e("Candidate", one.toString());
                    }
                }

                // GET PRACTICE QUESTIONS ONE BY ONE
                JSONObject practiceJson;
                try {
                    // A failed practice request is logged and skipped; the interview rows already
                    // inserted then count as a complete download.
                    practiceJson = client.getJsonResponse("dalmevik", interview.getId(), interview.getPracticeRel());
                } catch (Exception e) {
                    Log.e("Candidate", e.getMessage());
                    practiceJson = null;
                }
                if (practiceJson != null) {
                    JSONArray practiceQuestions = practiceJson.getJSONObject("_embedded").getJSONArray("dalmevik:interaction");
                    for (int j = 0; j < practiceQuestions.length(); j++) {
                        JSONObject practiceObject = practiceQuestions.getJSONObject(j);
                        // From here the practice fields are required: a missing videos array,
                        // title or duration throws and fails the whole download.
                        JSONArray practiceLinks = practiceObject.getJSONObject("_links").getJSONArray("dalmevik:interaction:videos");
                        // PREQUEST SETTINGS
                        InterviewQuestion practice = new InterviewQuestion();
                        practice.setType("practice_question");
                        practice.setTitle(practiceObject.getString("title"));
                        practice.setCountdownTime(practiceObject.getInt("countdown_duration"));
                        practice.setMaxAnswerTime(practiceObject.getInt("maximum_answer_duration"));
                        for (int k = 0; k < practiceLinks.length(); k++) {
                            JSONObject linkObject = practiceLinks.getJSONObject(k);
                            if (linkObject.getString("name").equalsIgnoreCase("download")) {
                                // The result is not checked, so a practice row is inserted even if
                                // its file was not saved.
                                downloadMedia(linkObject, practice);
                                break;
                            }
                        }
                        // Practice rows are keyed by the fixed string practice_question rather
                        // than interviewId.
                        interactionDao.insertInteraction(practice, "practice_question", downloadStore);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }succeeded = true;
            return null;
        }//doInBackground

        /**
         * Used only for the missing-subtype retry; its one button runs listener.onStart, and
         * tapping outside does not dismiss it.
         */
        void showConnectivityDialog(Context context, final LifecycleListener listener){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String title = getString(R.string.download_connectivity_title);
            String detail = getString(R.string.download_connectivity_detail);
            builder.setTitle(title);
            builder.setMessage(detail);
            builder.setPositiveButton(R.string.activity_error_uploading_try_again, new
                    DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            if(listener != null){
                                listener.onStart();
                            }
                        }
                    });

            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
        }

        /**
         * Returns false when the media stream cannot be opened or read, or the file cannot be
         * saved. Errors from reading the "href" field propagate to the caller.
         */
        boolean downloadMedia(JSONObject object, InterviewQuestion one) throws Exception {
            one.setUrl(object.getString("href"));
            // The local file name is derived from the URL string; when it comes out null nothing
            // is fetched and true is returned, so the caller carries on.
            String videoPath = FileUtils.getFileNameWithoutQuery(one.getUrl().toString());
            one.setVideoPath(videoPath);
            if(one.getVideoPath() == null)return true;
            try {
                // Any failure opening or saving the stream is logged and reported as false.
                InputStream input = (InputStream) one.getUrl().getContent();
                String filename = one.getVideoPath();
                saveStream(input, filename);
            } catch (IOException e) {
                Log.v("Candidate", e.getMessage());
                return false;
            } catch (Exception e) {
                Log.v("Candidate", e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Writes the stream to a file under the external files directory and closes both streams
         * whatever happens; an IOException is rethrown after logging.
         */
        void saveStream(InputStream input, String filename) throws IOException {
            OutputStream output = null;
            try {
                FileUtils fileUtils = new FileUtils();
                File target = new File(fileUtils.getExternalFilesPath(getApplicationContext()), filename);
                // Resolving the directory plus . through getCanonicalPath yields the directory
                // itself with links and dot segments removed.
                String basePath = new File(fileUtils.getExternalFilesPath(getApplicationContext()), ".").getCanonicalPath();
                // The trailing separator stops a sibling such as files2 from passing a prefix test
                // against files.
                if (!basePath.endsWith(File.separator)) {
                    basePath = basePath + File.separator;
                }
                // A name like ../other.mp4 resolves outside the base directory and is rejected
                // before any file is opened.
                if (!target.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Invalid file name: " + filename);
                }
                output = new FileOutputStream(target);
                int read = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        // Flushed before closing so buffered bytes reach the file.
                        output.flush();
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. startDownload builds a new task each
            // time, so timedOut and statusCode start at their defaults.
            client = new CandidateClient();
            client.setListener(timeoutListener);
            succeeded = false;
            subtypeError = null;
        }
        @Override
        protected void onPostExecute(String result) {
            // The checks run in a fixed order. A 422 goes to the error screen first, then a thrown
            // TicketException offers a retry, then any other failure offers Wi-Fi settings. After
            // a timeout the timeout screen is already open, and only a completed download goes on.
            if(statusCode == 422){
                // This activity stays open under the error screen.
                Intent intent = new Intent(getApplicationContext(), ErrorHandlerActivity.class);
                intent.putExtra("STATUS", 422);
                startActivity(intent);
                return;
            }
            if(subtypeError != null){
                LifecycleListener restartListener = new LifecycleListener(){
                    @Override
                    public void onStart(){
                        // Starts a new task, since an AsyncTask instance runs only once.
                        startDownload();
                    }
                    @Override
                    public void onFinish(){}
                };
                showConnectivityDialog(DownloadInterviewActivity.this, restartListener);
                return;
            }
            // A missing interview or a failed download shows the app's connectivity dialog; when
            // timedOut is set and the download failed, nothing is done here.
            if (!timedOut && (interview == null || !succeeded)) {
                LifecycleListener wifiSettingsListener = new LifecycleListener(){
                    @Override
                    public void onStart(){
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                    @Override
                    public void onFinish(){
                        finish();
                    }
                };
                AppUtils.showConnectivityDialog(DownloadInterviewActivity.this, false, wifiSettingsListener);
                return;
            }else if (succeeded) {
                // Setting -1 stops onPause from cancelling or cleaning up, and stores -1 for the
                // next load.
                currentStep = -1;
                Intent welcome = new Intent(DownloadInterviewActivity.this, WelcomeActivity.class);
                welcome.putExtra("interview", interview);
                // The flags clear the task, removing this screen from the back stack.
                welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(welcome);
                interview = null;
            }
        }
    }//DownloadTask
/**
 * Called by loadState and the retry dialog; each call replaces downloadTask with a new instance.
 */
public void startDownload(){
    downloadTask = new DownloadTask();
    downloadTask.execute();
}
    /**
     * Runs before any download starts. Only a saved step of exactly 0 opens the flow screen,
     * passing that step; this activity keeps running and still starts its download.
     */
    public void openFlowIfFirstStep(){
        if(savedStep == 0){
            Intent intent = new Intent(this, InterviewFlowActivity.class);
            intent.putExtra("interview_step",savedStep);
            startActivity(intent);
        }
    }
}
