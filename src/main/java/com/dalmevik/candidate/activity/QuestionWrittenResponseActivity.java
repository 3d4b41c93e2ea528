/*
 * Runs the timed written answer to one interview question: it restores any stored draft and
 * remaining time, counts down and keeps a character counter while the candidate types. onCreate
 * and onRestart both go through initQuestion, which first hands over to InterviewFlowActivity when
 * the stored interview_step is 98. onPause stores the draft and time, cancels the timer and turns
 * exitMode into the stored step, so leaving before the answer is finished makes the next start
 * redirect. Continue saves and asks for confirmation; confirming, or the timer running out, marks
 * the question completed and moves on.
 */
package com.dalmevik.candidate.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import com.dalmevik.candidate.R;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.storage.CandidateDatabaseHelper;
import app.storage.CandidateManager;
import app.storage.InteractionDao;
import app.util.BitmapCache;

import java.io.File;
import java.util.Calendar;

public class QuestionWrittenResponseActivity extends InterviewBaseActivity {

    protected String interviewId, questionId;
    protected String teamColor, logoIcon;
    /**
     * exitMode is 0 while the answer is in progress and 1 once finishAnswer or openTimeOver has
     * run; onPause turns it into the stored interview_step.
     */
    protected int interviewStep, exitMode, foregroundColor;
    protected Interview interviewProgress;
    protected InterviewQuestion question;
    protected boolean loaded = false;
    /**
     * Set only when submitAnswer marks the question completed; finishAnswer and openTimeOver skip
     * submitAnswer once it is set.
     */
    protected boolean submitted;
    protected EditText answerEdit;
    protected TextView timeTextView, charactersView, timeView;
    protected RelativeLayout mainView;
    protected CountDownTimer timer;
    protected LinearLayout rootLayout;
    protected TextView titleView;
    protected ImageView iconView;
    protected ExpandableTextView expandableTextView;
    protected Button toggleButton;
    protected AlertDialog submitDialog;
    protected Button continueButton;
    /**
     * Set by the Continue button and cleared only in onFinish, where it makes expiry close the
     * confirmation dialog first.
     */
    protected boolean continuePressed;
    protected ScrollView scrollView;
    private long tickInterval = 1000;

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_written_response);
        rootLayout = findViewById(R.id.root_layout);
        titleView = findViewById(R.id.question_written_response_title);
        iconView = findViewById(R.id.question_written_response_icon);
        expandableTextView = findViewById(R.id.expandableTextView);
        toggleButton = findViewById(R.id.button_toggle);
        timeView = findViewById(R.id.question_written_response_time);
        timeTextView = findViewById(R.id.question_written_response_time_text);
        charactersView = findViewById(R.id.question_written_response_characters);
        answerEdit = findViewById(R.id.question_written_response_answer);
        scrollView = findViewById(R.id.question_written_response_scroll);
        continueButton = findViewById(R.id.question_written_response_continue);
        mainView = findViewById(R.id.question_written_response_main_view);
        // The draft and remaining time are stored before the dialog appears, so cancelling the
        // dialog still leaves them current.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuePressed = true;
                saveAnswer();
                showSubmitDialog();
            }
        });
        expandableTextView.setAnimationDuration(750L);
        expandableTextView.setInterpolator(new OvershootInterpolator());
        expandableTextView.setExpandInterpolator(new OvershootInterpolator());
        expandableTextView.setCollapseInterpolator(new OvershootInterpolator());
        initQuestion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InteractionDao interaction = new InteractionDao();
        CandidateDatabaseHelper sqlHelper = new CandidateDatabaseHelper(this);
        // The draft and remaining seconds are persisted before the timer is cancelled, so an
        // interrupted answer comes back with its text. parseTimeLimit gives -1 here for unlimited
        // questions. No question is loaded when initQuestion redirected, so nothing is saved then.
        if (question != null)
            interaction.updateRemainTimeAndAnswer(parseTimeLimit(timeView.getText().toString()), answerEdit.getText().toString(), interviewId, questionId, sqlHelper);
        sqlHelper.close();

        // Cleared so onResume re-reads the stored step, unless initQuestion runs first from
        // onRestart and sets it again.
        loaded = false;
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Cancelled and dropped so no tick or finish fires while paused; initQuestion builds a new
        // timer if the screen is set up again.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        // A finished answer stores -1; any other exit stores 98, which initQuestion and onResume
        // answer by opening InterviewFlowActivity at step 2 and finishing this screen.
        // first_time_reloaded is cleared alongside it.
        if (exitMode == 1) {
            editor.putInt("interview_step", -1);
        } else {
            editor.putInt("interview_step", 98);
            editor.putBoolean("first_time_reloaded", false);
        }
        editor.apply();
    }

    /**
     * The remaining seconds are read back from the on-screen time, so with the display at "0:00"
     * the stored time is 0.
     */
    private void saveAnswer() {
        InteractionDao interaction = new InteractionDao();
        CandidateDatabaseHelper sqlHelper = new CandidateDatabaseHelper(this);
        interaction.updateRemainTimeAndAnswer(parseTimeLimit(timeView.getText().toString()), answerEdit.getText().toString(), interviewId, questionId, sqlHelper);
        try {
            sqlHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        initQuestion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loaded is false after every pause unless initQuestion has run since (a redirect from it
        // sets it too, having already opened the flow), so a resume re-reads the stored step.
        if (!loaded) {
            interviewStep = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getInt(
                    "interview_step", -1);
            redirectToInterviewFlow();
        }
    }

    /**
     * exitMode 1 keeps onPause from storing step 98. The timer field is nulled inside the check,
     * so a second call, as onFinish can make, submits nothing new and opens no second time-over
     * screen.
     */
    private void openTimeOver() {
        exitMode = 1;
        if (!submitted) {
            submitAnswer();
        }
        if (timer != null) {
            saveAnswer();
            timer.cancel();
            timer = null;
            Intent intent = new Intent(this, QuestionWrittenTimeOverActivity.class);
            intent.putExtra("CurrentQuestion", interviewProgress.getQuestionsCompleted());
            intent.putExtra("TotalQuestions", interviewProgress.getQuestions());
            this.startActivity(intent);
        }
    }

    /**
     * A new dialog is built on each call and kept in submitDialog so the negative button and
     * onFinish can cancel it. An answer that is empty after trimming, such as "   ", gets the
     * empty-answer message; both positive buttons call finishAnswer.
     */
    public void showSubmitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String posBtnText;
        if(answerEdit.getText().toString().trim().equals("")){
            builder.setMessage(getResources().getString(R.string.activity_written_response_dialog_empty_answer));
            posBtnText = getResources().getString(R.string.activity_written_response_dialog_yes);
            builder.setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finishAnswer();
                }
            });
        } else {
            builder.setMessage(getResources().getString(R.string.activity_written_response_dialog_text));
            posBtnText = getResources().getString(R.string.activity_written_response_dialog_submit);
            builder.setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finishAnswer();
                }
            });
        }
        builder.setTitle(getResources().getString(R.string.activity_written_response_dialog_title));
        // Cancelling only closes the dialog; the timer keeps running.
        builder.setNegativeButton(getResources().getString(R.string.activity_written_response_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                submitDialog.cancel();
            }
        });
        submitDialog = builder.create();
        submitDialog.show();
    }

    /**
     * Acts only while the completion status is 0: it marks the interaction completed, sets the
     * status to 1 and raises both counts of interviewProgress by one before saving it. A question
     * already at 1 changes nothing and leaves submitted false.
     */
    protected void submitAnswer() {
        if (question.getCompletionStatus() == 0) {
            CandidateManager cm = CandidateManager.getInstance();
            CandidateDatabaseHelper sqlHelper = new CandidateDatabaseHelper(this);
            cm.markInteractionCompleted(interviewId, questionId, sqlHelper);
            question.setCompletionStatus(1);
            interviewProgress.setQuestionsCompleted(interviewProgress.getQuestionsCompleted() + 1);
            interviewProgress.setInteractionsCompleted(interviewProgress.getInteractionsCompleted() + 1);
            cm.saveInterview(interviewProgress, sqlHelper);
            submitted = true;
            try {
                sqlHelper.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Preferences are read and exitMode reset to 0 before anything else; when
     * redirectToInterviewFlow fires, the method returns before any question is loaded.
     */
    public void initQuestion() {
        SharedPreferences prefs = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        interviewId = prefs.getString("interview", "");
        teamColor = prefs.getString("team_color", "");
        logoIcon = prefs.getString("logo_icon", "");
        interviewStep = prefs.getInt("interview_step", -1);
        foregroundColor = prefs.getInt("foreground_color", 0);
        exitMode = 0;

        if (redirectToInterviewFlow()) {
            return;
        }

        loaded = true;
        question = loadQuestion(interviewId);
        questionId = question.getId();
        interviewProgress = loadInterview(interviewId);
        Bundle extras = getIntent().getExtras();
        String currentQuestion = String.valueOf(extras.getInt("CurrentQuestion"));
        String totalQuestion = String.valueOf(extras.getInt("TotalQuestions"));

        if (!teamColor.isEmpty()) {
            // The stored colour has no leading "#", so it is added for Color.parseColor.
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }

        if (foregroundColor==0) {
            titleView.setTextColor(getResources().getColor(R.color.white));
        } else if (foregroundColor==1) {
            titleView.setTextColor(getResources().getColor(R.color.dalmevikDark));
        }

        String title = getString(R.string.question_recruiter_txtTitle1) + " " + currentQuestion;
        title += " " + getString(R.string.question_recruiter_txtTitle2) + " " + totalQuestion;
        titleView.setText(title);

        expandableTextView.setText(question.getRawTitle());
        // Posted so the line count is read after layout; the toggle shows once the question takes
        // at least the answerSize resource's number of lines.
        expandableTextView.post(new Runnable() {
            @Override
            public void run() {
                if (expandableTextView.getLineCount() >= getResources().getInteger(R.integer.answerSize)) {
                    toggleButton.setVisibility(View.VISIBLE);
                } else {
                    toggleButton.setVisibility(View.GONE);
                }
            }
        });

        // Flips between collapsed and expanded and sets the button text and end icon for the state
        // it moves to.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableTextView.isExpanded()) {
                    expandableTextView.collapse();
                    toggleButton.setText(getResources().getString(R.string.activity_written_response_show_more));
                    toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_more, 0);
                } else {
                    expandableTextView.expand();
                    toggleButton.setText(getResources().getString(R.string.activity_written_response_show_less));
                    toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_less, 0);
                }
            }
        });

        // A limit of -1 means unlimited: no timer is created and parseTimeLimit gives -1 as the
        // remaining time.
        if (question.getMaxAnswerTime() != -1) {
            Calendar cal = Calendar.getInstance();
            long currentTime = cal.getTimeInMillis();
            long elapsedTime = (currentTime - question.getTimestamp())/1000;
            // The remaining time resumes only when the recorded start lies within the limit. For
            // example, with a 300 s limit started 120 s ago, the timer runs 180000 ms. Every other
            // case starts the timer at getRemainingTime() seconds. That includes a zero timestamp,
            // a clock earlier than the stored start and a limit already spent.
            if(elapsedTime > 0 && elapsedTime < question.getMaxAnswerTime()){
                timer = new ResponseCountDownTimer((question.getMaxAnswerTime() - elapsedTime)*1000, tickInterval);
                timer.start();
            } else {
                timer = new ResponseCountDownTimer(question.getRemainingTime()*1000, tickInterval);
                timer.start();
            }
        } else {
            timeView.setText("  " + getResources().getString(R.string.activity_written_summary_unlimited));
            timeTextView.setTextColor(getResources().getColor(R.color.btn_gray));
            timeView.setTextColor(getResources().getColor(R.color.btn_gray));
        }

        if(question.getAnswerText()!=null) {
            answerEdit.setText(question.getAnswerText());
            answerEdit.setSelection(question.getAnswerText().length());
        }

        // With a limit, the LengthFilter replaces the field's filters and the counter shows
        // characters left, e.g. a limit of 500 with a 120-character draft shows "  380"; without
        // one it shows characters typed.
        if(question.getMaxTextAnswerSize() != -1) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(question.getMaxTextAnswerSize());
            answerEdit.setFilters(filterArray);
            if(question.getAnswerText() == null || question.getAnswerText().isEmpty()) {
                charactersView.setText("  " + String.valueOf(question.getMaxTextAnswerSize()));
            } else {
                charactersView.setText("  " + String.valueOf(question.getMaxTextAnswerSize() - answerEdit.getText().length()));
            }
        } else {
            if(question.getAnswerText() == null || question.getAnswerText().isEmpty()){
                charactersView.setText("  0");
            } else {
                charactersView.setText("  " + String.valueOf(answerEdit.getText().length()));
            }
        }

        // Lis√≥n para ver cuando se muestra el teclado (mover el layout hasta el fondo).
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard height is the root height minus the bottom of the visible frame and
                // counts as shown above 15% of the screen: 2000 px tall with the frame ending at
                // 1100 gives 900 > 300, and the scroll is posted so it runs after layout.
                Rect r = new Rect();
                mainView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        });
        attachKeyboardDismiss(this, mainView);

        answerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(question.getMaxTextAnswerSize() != -1) {
                    charactersView.setText("  " + String.valueOf(question.getMaxTextAnswerSize() - s.length()));
                } else{
                    charactersView.setText("  " + String.valueOf(s.length()));
                }
            }
        });

        // A logo is shown only when the stored path names an existing file; any exception is
        // logged and the screen carries on.
        try {
            File fileImage = new File(logoIcon);
            if (fileImage.exists()) {
                Bitmap logo = BitmapCache.getInstance().loadBitmap(fileImage.toString());
                iconView.setImageBitmap(logo);
            }
        } catch (Exception e) {
            Log.e("Candidate", e.getMessage());
        }
    }

    /**
     * exitMode 1 stops onPause storing step 98. The cancel sits in a try because timer is null for
     * unlimited questions and after openTimeOver.
     */
    public void finishAnswer(){
        exitMode = 1;
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        if (!submitted) {
            submitAnswer();
        }
        // The question loadQuestion now returns picks the next screen: none opens the upload,
        // "transition" the transition screen, "question" that question's summary; any other type
        // opens nothing.
        InterviewQuestion nextQuestion = loadQuestion(interviewId);
        if (nextQuestion == null) {
            openUploadInterview(interviewProgress);
        } else {
            if (nextQuestion.getType().equals("transition")) {
                openTransition(interviewProgress);
            } else if (nextQuestion.getType().equals("question")) {
                openQuestionSummary(interviewProgress, nextQuestion);
            }
        }
    }

    // Converts the displayed "m:ss" remaining time to seconds; -1 when the answer time is unlimited.
    public int parseTimeLimit(String string) {
        // Example: "  2:05" trims to "2:05" and gives 2*60+5 = 125. For a timed question, text
        // that does not split into exactly two parts gives 0.
        String timeText = string.trim();
        if(question.getMaxAnswerTime() != -1) {
            String[] timeParts = timeText.split(":");
            if (timeParts.length == 2) {
                int seconds = 60 * (Integer.parseInt(timeParts[0]));
                seconds += Integer.parseInt(timeParts[1]);
                return seconds;
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Returns true after opening the flow and finishing this screen, so callers stop; any other
     * step returns false and changes nothing.
     */
    public boolean redirectToInterviewFlow() {
        if (interviewStep == 98) {
            Intent newIntent = new Intent(this, InterviewFlowActivity.class);
            newIntent.putExtra("interview_step", 2);
            this.startActivity(newIntent);
            // Marked loaded so the resume that follows does not redirect a second time.
            loaded = true;
            finish();
            return true;
        }
        return false;
    }

    public class ResponseCountDownTimer extends CountDownTimer {

        public ResponseCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            timeView.setText("  0:00");
            // A confirmation dialog opened by Continue is cancelled before the time-over screen
            // opens.
            if (continuePressed) {
                submitDialog.cancel();
                continuePressed = false;
                openTimeOver();
            }
            // If both checks hold, the second openTimeOver finds timer null and opens nothing
            // more.
            if(hasWindowFocus()) {
                openTimeOver();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 185000 ms left gives 185 s, shown as "  3:05".
            long seconds = (millisUntilFinished / 1000);
            String text = String.format("%d:%02d", seconds % 3600 / 60, seconds % 60);
            timeView.setText("  "+text);
        }
    }
}
