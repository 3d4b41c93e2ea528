/*
 * Maps an HTTP status from the launching intent to one of three messages, shown under a common
 * title on the shared error layout.
 */
package com.dalmevik.candidate.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalmevik.candidate.R;

/**
 * Says why an interview could not be loaded: extra STATUS is 404 (unknown link), 410 (no longer available) or 422
 * (can no longer be taken).
 */
public class ErrorHandlerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_screen);
        int message;
        // A missing STATUS reads as 404, and every code other than 410 and 422, for example 500,
        // also gets the 404 message.
        switch (getIntent().getIntExtra("STATUS", 404)) {
            case 410:
                message = R.string.error_status_410;
                break;
            case 422:
                message = R.string.error_status_422;
                break;
            default:
                message = R.string.error_status_404;
                break;
        }
        ((TextView) findViewById(R.id.error_title)).setText(R.string.error_title);
        ((TextView) findViewById(R.id.error_message)).setText(message);
    }
}
