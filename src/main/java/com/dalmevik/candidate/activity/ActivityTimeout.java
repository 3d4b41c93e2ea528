/*
 * Adds a single retry button to the shared error layout and routes it by the extra that names
 * where the timeout happened.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalmevik.candidate.R;

/**
 * Shown when the server did not answer in time. Try again reopens the screen that timed out: extra "destination activity"
 * 0 resumes the download through the interview flow, 1 reloads the last link in MainCandidateActivity.
 */
public class ActivityTimeout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_screen);
        ((TextView) findViewById(R.id.error_title)).setText(R.string.timeout_title);
        ((TextView) findViewById(R.id.error_message)).setText(R.string.timeout_message);
        View retry = findViewById(R.id.error_button);
        // Made visible here; the other screens that reuse error_screen never touch this button.
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // A missing extra defaults to 1, so a caller that omits it, or passes any value
                // other than 0, reloads MainCandidateActivity.
                if (getIntent().getIntExtra("destination activity", 1) == 0) {
                    intent = new Intent(ActivityTimeout.this, InterviewFlowActivity.class);
                    intent.putExtra("interview_step", 0);
                } else {
                    intent = new Intent(ActivityTimeout.this, MainCandidateActivity.class);
                    intent.putExtra("from timeout activity", true);
                }
                startActivity(intent);
                // Finishing removes this screen, so back from the reopened screen does not return
                // to the timeout message.
                finish();
            }
        });
    }
}
