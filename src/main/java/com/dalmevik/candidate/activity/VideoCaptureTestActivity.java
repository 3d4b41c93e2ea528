/*
 * Practice recording screen built on VideoRecordActivity. It configures recording through the base
 * class, which names the file "myvideo" and goes next to PracticeSessionFinishActivity. It then
 * lays a semi-transparent instruction overlay over the camera and changes it as recording and the
 * filter toggle change. Back first closes an open support panel by animating layout weights or the
 * title height; when no panel is open and nothing is recording, it leaves for
 * InterviewDetailActivity. Any pause finishes the screen and stores step 99 unless it was marked
 * finished. A recording the base class rejects also stores 99 and opens InterviewFlowActivity at
 * step 1.
 */
package com.dalmevik.candidate.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.util.AppUtils;
import app.util.CrashLogger;

import com.dalmevik.candidate.R;

public class VideoCaptureTestActivity extends VideoRecordActivity {

    protected TextView overlayText;
    protected ImageView backButton;
    protected ImageView supportButton;

    protected ViewGroup titleContainer;
    protected ViewGroup contentContainer;
    protected ViewGroup fragmentContainer;

    /**
     * Only styles the instruction overlay; onCreate calls it once configure returns true.
     */
    public void openCamera() {
        overlayText = findViewById(R.id.record_textView);
        overlayText.setTextColor(getResources().getColor(R.color.white));
        overlayText.setText(Html.fromHtml(getString(R.string.setup_video_content)));
        overlayText.setBackgroundColor(getResources().getColor(R.color.black));
        overlayText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.test_txtMessage));
        overlayText.setPadding(10,0,10,0);
        // 125 on the 0 to 255 alpha scale is about half opacity, for both the text colour and the
        // background.
        setContentAlpha(overlayText,125);
    }

    public void setContentAlpha (TextView textElement, int alpha) {
        textElement.setTextColor(textElement.getTextColors().withAlpha(alpha));
        // The background is non-null here because openCamera sets a background colour first.
        textElement.getBackground().setAlpha(alpha);
    }

    @Override
    public boolean isStepDone(int intendedStep) {
        // Only 99 is acted on: the flow screen opens at step 1 and true is returned; any other
        // value returns false.
        if (intendedStep == 99) {
            Intent start = new Intent(this, InterviewFlowActivity.class);
            start.putExtra("interview_step", 1);
            startActivity(start);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (isSupportOpen()) {
            setSupportOpen(false);
            // A full-height title bar means a weight-based layout, so the panel and title weights
            // go back to 0.80 and 0.20. Otherwise the title height is animated back to the action
            // bar height. In both cases the support fragment is removed only when the animation
            // ends.
            if (getActionBarHeight() == ViewGroup.LayoutParams.MATCH_PARENT) {
                AppUtils.animateWeight(0.80f, panelAnimator, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        removeSupportFragment();
                    }
                });
                AppUtils.animateWeight(0.20f, titleAnimator, null);
                AppUtils.setWeight(contentContainer,0.80f);
            }
            else {
                AppUtils.animateHeight(getActionBarHeight(), titleAnimator,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                removeSupportFragment();
                            }
                        });
            }
        }
        else if (!isRecording()) {
            Intent intent = new Intent(this, InterviewDetailActivity.class);
            // Marked finished before leaving so that the pause caused by this exit stores -1
            // instead of 99.
            setFinished(true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // The base class handles the press first, so isRecording below reflects its state after
        // that handling.
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.record_btnRecord) {
            if (!isRecording()) {
                if (!isFilterOn()) {
                    // With the filter off, the overlay becomes fully transparent (alpha 0) so the
                    // camera view is unobstructed.
                    setViewAlpha(overlayText,0);
                }
            }
            else {
                overlayText.setText("");
            }
        } else if (id == R.id.record_toggleButton) {
            ToggleButton toggle = (ToggleButton) view;
            if (toggle.isChecked()) {
                // With the filter on, the overlay is raised to alpha 175 and its text is cleared
                // unless recording; turning the filter off restores the instructions.
                setViewAlpha(overlayText,175);
                if (!isRecording()) {
                    overlayText.setText("");
                }
            }
            else {
                if (!isRecording())
                    overlayText.setText(Html.fromHtml(getString(R.string.setup_video_content)));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_capture);
        supportButton = findViewById(R.id.actionbar_support);
        backButton = findViewById(R.id.actionbar_back);

        titleContainer = findViewById(R.id.record_layoutTitle);
        contentContainer = findViewById(R.id.activity_record_content_main_container);
        fragmentContainer = findViewById((R.id.activity_record_content_fragment));

        applyIconColors(supportButton, backButton);
        setupPanels(titleContainer,contentContainer,fragmentContainer,
                (int)getResources().getDimension(R.dimen.actionbar_height));
        // The overlay is set up only when the base class configuration succeeds.
        if (configure(getString(R.string.setup_video_title_recording),
                "myvideo",120000,
                false,PracticeSessionFinishActivity.class)) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = shared.edit();
        int nextStep;
        if (isFinished()) {
            nextStep = -1;
        }
        else {
            // Left without finishing: 99 makes the next step-reading screen send the candidate
            // back into the flow at step 1.
            nextStep = 99;
        }
        sharedEditor.putInt("interview_step", nextStep);
        sharedEditor.apply();
        // Finishing on every pause means a return never resumes this activity instance.
        finish();
    }

    @Override
    public void onInvalidRecording () {
        CrashLogger.logMessage("insufficient disk space");

        SharedPreferences shared = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = shared.edit();
        sharedEditor.putInt("interview_step", 99);
        // The base class's file check result is stored with the step so that a later screen can
        // read which check failed.
        sharedEditor.putInt("video_error", getFileCheckResult());
        sharedEditor.apply();
        // Step 99 makes isStepDone open InterviewFlowActivity at step 1.
        isStepDone(99);
    }
}
