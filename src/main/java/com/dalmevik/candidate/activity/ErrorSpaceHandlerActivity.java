/*
 * Fills the shared error layout with a storage message formatted from two intent extras.
 */
package com.dalmevik.candidate.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalmevik.candidate.R;

/**
 * Says how much free space the interview needs: extras REQUIRED and AVAILABLE, in MB.
 */
public class ErrorSpaceHandlerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_screen);
        long required = getIntent().getLongExtra("REQUIRED", 0);
        // Only the available amount is clamped, so -5 shows as 0; a missing extra reads as 0 for
        // either value.
        long available = Math.max(0, getIntent().getLongExtra("AVAILABLE", 0));
        ((TextView) findViewById(R.id.error_title)).setText(R.string.error_space_title);
        ((TextView) findViewById(R.id.error_message)).setText(getString(R.string.error_space_message, required, available));
    }
}
