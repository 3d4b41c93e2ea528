/*
 * Records the candidate's answer to the current practice question. The camera and recording come
 * from the VideoRecordActivity base, which is configured with a title, a per-question file name
 * and PracticeQuestionFinishedActivity as the next screen. On pause it stores interview_step -1
 * when the base reports the recording finished, and 99 otherwise. isStepDone with 99, and any
 * invalid recording, clear the task and restart the interview flow at step 1.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

import app.util.CrashLogger;

/*
 * This screen: Practice record video question activity
 */

public class PracticeQuestionRecordActivity extends VideoRecordActivity
{
    protected ImageView backIcon;
    protected ImageView supportIcon;

    @Override
    public boolean isStepDone(int step)
    {
        boolean finished = false;

        if (step == 99) {
            Intent intent = new Intent(PracticeQuestionRecordActivity.this, InterviewFlowActivity.class);
            // NEW_TASK together with CLEAR_TASK makes the interview flow the only activity in a
            // fresh task, so back cannot return to the practice screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("interview_step", 1);
            startActivity(intent);
            finished = true;
            // Resets the shared counter so a later practice run starts at question 1.
            AppConfig.currentQuestion = 1;
        }

        return finished;
    }

    public String getVideoFileName()
    {
        String videoName = null;

        switch(AppConfig.currentQuestion)
        {
            // For example, question 2 gives practice_interview_02_.mp4 once the suffix below is
            // appended.
            case 1: videoName = "practice_interview_01_"; break;

            case 2: videoName = "practice_interview_02_"; break;

            default:
                break;
        }

        videoName = new StringBuilder().append(videoName).append(".mp4").toString();

        return videoName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // call the base class
        super.onCreate(savedInstanceState);

        // Initialize layout
        setContentView(R.layout.begin_practice_question_record);

        backIcon = findViewById(R.id.actionbar_back);
        supportIcon = findViewById(R.id.actionbar_support);
        // Back and support are hidden on this screen.
        backIcon.setVisibility(View.INVISIBLE); // Hide the back button
        supportIcon.setVisibility(View.INVISIBLE); // Hide the support button

        // Set the camera layout
        configure(getString(R.string.question_recruiter_txtTitle1) + " " +
                AppConfig.currentQuestion + " " +
                getString(R.string.question_recruiter_txtTitle2) + " 2", getVideoFileName(), 120000L, true, PracticeQuestionFinishedActivity.class);
        View titleRecord = findViewById(R.id.record_textView);
        // Hides the record label from the shared layout.
        titleRecord.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause()
    {
        // call the base class
        super.onPause();
        // update shared properties

        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // 99 is the value isStepDone treats as the cue to send the candidate back to the interview
        // flow.
        editor.putInt("interview_step", isFinished() ? -1 : 99);
        editor.apply();
    }

    @Override
    public void onInvalidRecording()
    {
        CrashLogger.logMessage("insufficient disk space");
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("interview_step", 99);
        // Stores the base's file check result under video_error, alongside step 99.
        editor.putInt("video_error", getFileCheckResult());
        editor.apply();
        // Calls isStepDone directly, so the redirect happens now rather than on a later check.
        isStepDone(99);
    }
}
