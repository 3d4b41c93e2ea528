/*
 * Shows a short confirmation after an answer and counts down before advancing to the next
 * interview step. onCreate and onRestart both call loadInterview, which reads the shared
 * preferences and redirects to InterviewFlowActivity on step 98. Otherwise loadInterview loads the
 * question and progress if needed, fills the title and message, and starts an 11-second
 * FinishCountdown. The countdown's finish and the continue button both call advance, which saves
 * the answer once and opens the screen that matches the next question. onPause stores the step,
 * and if the candidate left without continuing it still saves the answer.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.candidate.R;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;

public class QuestionFinishedActivity extends InterviewBaseActivity {

   protected TextView titleView;
   protected TextView messageView;
   protected TextView timerView;
   protected String teamColor;
   protected String interviewId;
   protected String questionId;
   protected CountDownTimer finishTimer;
   protected InterviewQuestion question;
   protected Interview progress;
   /**
    * 0 while on this screen and 1 once advance runs; onPause stores -1 for 1 and 98 for 0.
    */
   protected int continueState;
   protected int interviewStep;
   protected LinearLayout rootLayout;
   protected int foregroundColor;

   // Multiplied by 11 for the countdown of each load.
   private long millisPerSecond = 1000;

   // The number of milliseconds for each interval.
   private long tickMillis = 1000;

   // Whether loading redirected to the interview flow.
   private boolean redirected = true;

   // Set once the interview is loaded or loading redirected; cleared on pause and checked on
   // resume.
   protected boolean loaded = false;

   // Protect against multiple calls to saveAnswer from different events.
   protected boolean submitted = false;

   /**
    * Counts the answer only when the question's completionStatus is 0. It marks the interaction,
    * sets the status to 1 so a second call does nothing, and adds one to both the questions and
    * interactions counts before saving.
    */
   protected void saveAnswer() {
      ensureLoaded();

      boolean unanswered = question.getCompletionStatus() == 0;
      if (unanswered) {
         CandidateManager candidateManager = CandidateManager.getInstance();
         CandidateDatabaseHelper databaseHandler = new CandidateDatabaseHelper(this);

         candidateManager.markInteractionCompleted(interviewId, questionId, databaseHandler);
         question.setCompletionStatus(1);
         progress.setQuestionsCompleted(progress.getQuestionsCompleted() + 1);
         progress.setInteractionsCompleted(progress.getInteractionsCompleted() + 1);
         candidateManager.saveInterview(progress, databaseHandler);
         submitted = true;

         try {
            databaseHandler.close();
         } catch (Exception e) {
            // do nothing
         }
      }
   }

   @Override
   public void onBackPressed() {

   }

   public void onClick(View view) {

      switch (view.getId()) {
         case R.id.question_finished_btnContinue:
            advance();
            break;

      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.question_finish);

      this.rootLayout = findViewById(R.id.root_layout);

      this.titleView = findViewById(R.id.question_finished_txtTitle);
      this.messageView = findViewById(R.id.question_finished_txtMessage1);
      this.timerView = findViewById(R.id.question_finished_txtTimer);

      this.loadInterview();
   }

   @Override
   protected void onPause() {
      super.onPause();
      loaded = false;
      SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      if (continueState == 1) {
         editor.putInt("interview_step", -1);
      } else if (continueState == 0) {
         try {
            // Inside a try because finishTimer is null if loading redirected before creating it.
            this.finishTimer.cancel();
         } catch (Exception e) {
            // do nothing
         }

         editor.putInt("interview_step", 98);
         editor.putBoolean("first_time_reloaded", true);
         // The answer is counted even when the candidate leaves before continuing. After a redirect
         // nothing is counted, as the pending question need not be the one this screen was for.
         if (!submitted && !redirected) saveAnswer();
      }

      editor.apply();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Reloading here rereads interview_step. After a pause with continueState 0 it is 98, so the
      // screen redirects before onResume, which then sees loaded set and does nothing.
      loadInterview();
   }

   @Override
   protected void onResume() {
      super.onResume();

      if (!loaded) {
         SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
         interviewStep = pref.getInt("interview_step", -1);
         this.redirectIfFinished();
      }
   }

   /**
    * Loads question and progress only while they are null, so repeated loads keep the same objects
    * and the questionId taken the first time.
    */
   protected void ensureLoaded() {
      if (question == null) {
         question = loadQuestion(interviewId);
         questionId = question.getId();
      }

      if (progress == null) {
         progress = loadInterview(interviewId);
      }
   }

   public void loadInterview() {
      SharedPreferences pref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

      interviewId = pref.getString("interview", "");
      teamColor = pref.getString("team_color", "");
      pref.getString("logo_icon", "");
      interviewStep = pref.getInt("interview_step", -1);

      this.foregroundColor = pref.getInt("foreground_color", 0);
      continueState = 0;

      // Kept for onPause, which skips saving after a redirect; the field starts true, so nothing
      // is saved unless loading got past this check.
      this.redirected = this.redirectIfFinished();
      if (this.redirected) return;

      loaded = true;

      ensureLoaded();

      // Every load gives 11 × 1000 = 11000 ms; the field itself is left unchanged.
      long countdownMillis = millisPerSecond * 11;

      if (!teamColor.isEmpty()) {
         rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
      }
      if (this.foregroundColor == 0) {
         titleView.setTextColor(getResources().getColor(R.color.white));
      }
      else if (this.foregroundColor == 1) {
         titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
      }

      try {
         String title = getString(R.string.question_recruiter_txtTitle1) + " " +
                 ((progress.getQuestionsCompleted()) + 1) + " " +
                 getString(R.string.question_recruiter_txtTitle2) + " " +
                 progress.getQuestions();

         titleView.setText(title);

         // The message uses the same numbers as the title, read here before advance or onPause
         // call saveAnswer and raise questionsCompleted.
         String message = getString(R.string.question_finished_questions1) + " " +
                 ((progress.getQuestionsCompleted()) + 1) + " " +
                 getString(R.string.question_recruiter_txtTitle2) + " " +
                 progress.getQuestions() + " " +
                 getString(R.string.question_finished_questions2);

         messageView.setText(message);

         // The extra millisecond keeps any first tick that reports 11000 ms or more at 0:11 after
         // integer division.
         finishTimer = new FinishCountdown(countdownMillis + 1, tickMillis);
         finishTimer.start();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Cancelling first stops the countdown from calling advance a second time. The question loaded
    * after the save picks the next screen: null opens upload, transition and question open their
    * screens, and any other type opens nothing.
    */
   public void advance() {
      this.continueState = 1;

      try {
         this.finishTimer.cancel();
      } catch (Exception e) {
         // do nothing
      }

      // Try again to save.
      if (!submitted) saveAnswer();

      InterviewQuestion question = loadQuestion(interviewId);

      if (question == null) {
         openUploadInterview(progress);
      } else if (question.getType().equals("transition")) {
         openTransition(progress);
      } else if (question.getType().equals("question")) {
         openQuestionSummary(progress, question);
      }
   }

   public boolean redirectIfFinished() {
      if (this.interviewStep == 98) {
         Intent intent = new Intent(this, InterviewFlowActivity.class);
         intent.putExtra("interview_step", 2);
         startActivity(intent);
         // Marked loaded so the resume that follows does not redirect a second time.
         loaded = true;
         finish();

         return true;
      }

      return false;
   }

   public class FinishCountdown extends CountDownTimer {

      public FinishCountdown(long millisInFuture, long countDownInterval) {
         super(millisInFuture, countDownInterval);
      }

      @Override
      public void onFinish() {
         timerView.setText("0:00");
         advance();
      }

      @Override
      public void onTick(long millisUntilFinished) {
         // Example: 11000 ms left shows 0:11, and 950 ms shows 0:00.
         long seconds = millisUntilFinished / 1000;

         timerView.setText(String.format("%d:%02d", seconds % 3600 / 60, seconds % 60));
      }
   }
}
