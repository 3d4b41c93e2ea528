package com.dalmevik.candidate.activity;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorHandlerActivity extends AppCompatActivity {
}
