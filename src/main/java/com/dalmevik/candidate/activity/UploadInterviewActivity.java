/*
 * Runs one UploadTask as soon as the screen is created and drives the progress bar from the bytes
 * it writes. The task first gathers the completed interactions and sums their recording sizes. It
 * then sends them in order through one CandidateClient and stops at the first failure. A failure
 * shows a non-cancelable retry dialog that starts a fresh task from the first answer. Success
 * marks the screen finished, cleans the local files and starts the next activity.
 */
package com.dalmevik.candidate.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.net.http.CandidateClient;
import app.net.http.ProgressRequestBody;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.util.AppUtils;
import app.util.CrashLogger;
import app.util.FileUtils;

import com.dalmevik.candidate.R;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends the interview's answers: each answered video question's recording to the upload form its upload link gives (a form
 * POST, or a blob PUT when the interview's storage is Azure), each written answer and the survey's answers. Then the
 * interview's local files are cleaned and the candidate goes on to the documents, when the interview asks for them, or to
 * the feedback. Leaving the screen while it runs stores step 3, so a relaunch comes back here.
 */
public class UploadInterviewActivity extends Activity {

    protected Interview interview;
    protected ProgressBar progressBar;
    protected TextView progressText;
    /**
     * Set only on success and before finish(), so the onPause that finishing triggers no longer
     * stores step 3.
     */
    protected boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_interview);
        // The interview must arrive as a parcelable extra, because the task reads its id straight
        // away.
        interview = getIntent().getParcelableExtra("interview");
        progressBar = findViewById(R.id.upload_progress);
        progressText = findViewById(R.id.upload_percent);
        AppUtils.applyTeamColor(this);
        new UploadTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!finished) {
            getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit()
                    .putInt("interview_step", 3).apply();
        }
    }

    public class UploadTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Byte counters for the progress bar; total covers video recordings only, so text and
         * survey answers do not move it. A retry builds a new task, so both counters start again
         * from zero.
         */
        private long total;
        private long sent;

        @Override
        protected Boolean doInBackground(Void... params) {
            CandidateDatabaseHelper dbHelper = new CandidateDatabaseHelper(UploadInterviewActivity.this);
            String code = interview.getId();
            String path = new FileUtils().getExternalFilesPath(getApplicationContext());
            SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            // Read once per attempt: true sends recordings as blob PUTs, otherwise they go as form
            // uploads.
            boolean azure = prefs.getBoolean("is_azure_preference", false);
            ArrayList<InterviewQuestion> answered = new ArrayList<>();
            for (InterviewQuestion interaction : CandidateManager.getInstance().getInteractions(code, dbHelper)) {
                // completionStatus 1 marks a completed interaction; its answer link was stored at download.
                if (interaction.getCompletionStatus() == 1 && interaction.getAnswerVideoPath() != null) {
                    answered.add(interaction);
                    if ("video_answer".equals(interaction.getSubtype())) {
                        // The recording is found under the external files path, by the file name
                        // taken from its answer link.
                        total += new File(path + FileUtils.getFileName(interaction.getAnswerVideoPath())).length();
                    }
                }
            }
            ProgressRequestBody.ProgressListener progress = new ProgressRequestBody.ProgressListener() {
                @Override
                public void onBytesWritten(long bytesWritten) {
                    sent += bytesWritten;
                    // Percent of the video bytes sent: 1,000,000 of 4,000,000 gives 25.
                    // Math.max(1, total) avoids dividing by zero when there is no video, and
                    // Math.min caps the value at 100.
                    publishProgress((int) Math.min(100, sent * 100 / Math.max(1, total)));
                }
            };
            try {
                CandidateClient client = new CandidateClient();
                for (InterviewQuestion interaction : answered) {
                    String link = interaction.getAnswerVideoPath();
                    if ("video_answer".equals(interaction.getSubtype())) {
                        File recording = new File(path + FileUtils.getFileName(link));
                        // Asks the answer link for the upload details first; getUploadTarget below
                        // reads what fromJson stored.
                        interaction.fromJson(client.getJsonResponse("dalmevik", code, link));
                        if (azure) {
                            client.uploadBlob(progress, recording, interaction.getUploadTarget());
                        } else {
                            client.uploadFileForm(progress, recording, interaction.getUploadTarget());
                        }
                    } else if ("text_answer".equals(interaction.getSubtype())) {
                        JSONObject answer = new JSONObject();
                        answer.put("answer_text", interaction.getAnswerText());
                        // A status of 400 or more abandons the whole attempt, and answers already
                        // sent are sent again by the retry.
                        if (client.putJson("dalmevik", code, link, answer) >= 400) {
                            return false;
                        }
                    } else if ("survey".equals(interaction.getType())) {
                        // A survey row keeps its answers JSON as the title and the form's path as the answer link.
                        if (client.postJsonResource("dalmevik", code, link, new JSONObject(interaction.getTitle())) >= 400) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, from a request or from parsing, is logged and leads to the retry
                // dialog.
                CrashLogger.logException(e);
                return false;
            }
            // Reached only when every answer went through; the two-letter language code of the
            // current locale is passed along.
            CandidateManager.getInstance().cleanUpInterviewFiles(code, path, dbHelper, true,
                    getResources().getConfiguration().locale.getLanguage().substring(0, 2));
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the percentage published by the byte listener.
            progressBar.setProgress(values[0]);
            progressText.setText(getString(R.string.upload_percent, values[0]));
        }

        @Override
        protected void onPostExecute(Boolean sentAll) {
            if (!sentAll) {
                // Not cancelable, so the screen stays until a retry succeeds or the candidate
                // leaves it.
                new AlertDialog.Builder(UploadInterviewActivity.this)
                        .setMessage(R.string.upload_failed)
                        .setCancelable(false)
                        .setPositiveButton(R.string.activity_error_uploading_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new UploadTask().execute();
                            }
                        })
                        .show();
                return;
            }
            finished = true;
            // The textOnlyQuestions flag chooses MultipleDocsActivity over FeedbackActivity, and
            // the interview is passed on to either one.
            boolean documents = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                    .getBoolean("textOnlyQuestions", false);
            Intent next = new Intent(UploadInterviewActivity.this, documents ? MultipleDocsActivity.class : FeedbackActivity.class);
            next.putExtra("interview", interview);
            startActivity(next);
            finish();
        }
    }
}
