/*
 * Sets up the inherited video recorder for the current question's answer and keeps interview
 * progress and the stored step in line with how recording ends. onCreate loads the interview and
 * question and builds the title. It passes the title, the answer file name, the maximum answer
 * time in milliseconds and QuestionFinishedActivity to configure. goToInterviewFlow, isStepDone
 * and onInvalidRecording are overridden to store or act on step 98 and open InterviewFlowActivity.
 * onPause stores -1 or 98 depending on whether recording has finished.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalmevik.candidate.R;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.util.CrashLogger;
import app.util.FileUtils;

/**
 * Records the answer to an interview question.
 */
public class QuestionRecordActivity extends VideoRecordActivity {

   protected InterviewQuestion question;
   protected Interview progress;
   protected String interviewId;
   /**
    * Set by saveAnswer; goToInterviewFlow and onPause check it so the answer is not counted twice.
    */
   protected boolean saved = false;
   protected ImageView backButton;
   protected ImageView supportButton;

   /**
    * Marks the current question answered and increments both counts. This happens only when its
    * completionStatus is 0 and the recording has finished. Sets saved so the save is not repeated.
    */
   public void saveAnswer() {
      // Update progress only if the question is unanswered and the recording is finished.
      boolean unanswered = question.getCompletionStatus() == 0;
      if (unanswered && this.isFinished()) {
         CandidateManager candidateManager = CandidateManager.getInstance();
         CandidateDatabaseHelper databaseHandler = new CandidateDatabaseHelper(this);
         candidateManager.markInteractionCompleted(interviewId, question.getId(), databaseHandler);
         question.setCompletionStatus(1);

         progress.setQuestionsCompleted(this.progress.getQuestionsCompleted() + 1);
         progress.setInteractionsCompleted(progress.getInteractionsCompleted() + 1);
         candidateManager.saveInterview(this.progress, databaseHandler);
         saved = true;

         try {
            databaseHandler.close();
         } catch (Exception e) {
            // Do nothing.
         }
      }
   }

   @Override
   public boolean isStepDone(int step) {
      // Only 98 counts as done: it opens InterviewFlowActivity with interview_step 2 and returns
      // true, without finishing this activity.
      if (step == 98) {
         Intent intent = new Intent(this, InterviewFlowActivity.class);
         intent.putExtra("interview_step", 2);
         startActivity(intent);

         return true;
      }

      return false;
   }

   @Override
   public void goToInterviewFlow() {
      // Stores step 98 and resets first_time_reloaded, saves the answer if it is not yet saved,
      // then opens the interview flow.
      SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      editor.putInt("interview_step", 98);
      editor.putBoolean("first_time_reloaded", true);

      // Try to save.
      if (!saved) saveAnswer();

      editor.apply();

      Intent i = new Intent(this, InterviewFlowActivity.class);
      i.putExtra("interview_step", 2);
      startActivity(i);
   }

   @Override
   public void onBackPressed() {

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.question_record);

      backButton = findViewById(R.id.actionbar_back);
      supportButton = findViewById(R.id.actionbar_support);

      backButton.setVisibility(View.INVISIBLE);
      supportButton.setVisibility(View.INVISIBLE);

      SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
      interviewId = pref.getString("interview", "");
      this.progress = this.loadInterview(interviewId);
      this.question = this.loadQuestion(interviewId);
      // Example: a maxAnswerTime of 90 gives 90000 ms.
      long time = this.question.getMaxAnswerTime() * 1000;
      String title;

      title = getString(R.string.question_recruiter_txtTitle1) + " " + (this.progress.getQuestionsCompleted() + 1) + " " +
              getString(R.string.question_recruiter_txtTitle2) + " " + this.progress.getQuestions();

      // The file name is taken from the question's answer video path, and the finished screen
      // class is passed along with it.
      this.configure(title, FileUtils.getFileName(question.getAnswerVideoPath()),
              time, true, QuestionFinishedActivity.class);

      findViewById(R.id.record_textView).setVisibility(View.INVISIBLE);

   }

   @Override
   public void onPause() {
      super.onPause();
      SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      // A finished recording stores -1 and resets first_time_reloaded. Otherwise 98 is stored, and
      // first_time_reloaded becomes false only while a recording is under way and the answer is
      // not yet saved.
      if (this.isFinished()) {
         editor.putInt("interview_step", -1);
         editor.putBoolean("first_time_reloaded", true);
      } else {
         editor.putInt("interview_step", 98);

         if (this.isRecording() && !this.saved) {
            editor.putBoolean("first_time_reloaded", false);
            saveAnswer();
         }
      }

      editor.apply();
   }

   @Override
   public void onInvalidRecording() {
      // Log the incident.
      CrashLogger.logMessage("insufficient disk space");

      // Persist error and redirect.
      SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      editor.putInt("interview_step", 98);
      // The file check result is stored under video_error together with step 98, so the redirect
      // below reaches the interview flow with the error recorded.
      editor.putInt("video_error", this.getFileCheckResult());
      editor.apply();

      // Redirect; bail.
      isStepDone(98);
   }
}
