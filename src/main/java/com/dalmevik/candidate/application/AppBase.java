/*
 * Keeps process-wide static state on the Application subclass. activityResumed and activityPaused
 * each overwrite one private visibility flag, so whichever was called last decides its value.
 */
package com.dalmevik.candidate.application;

import android.app.Application;

/**
 * The application class. Holds the process-wide flags that screens and the HTTP client read.
 */
public class AppBase extends Application {

    /**
     * When true, CandidateClient retries a timed-out request and reports to its RetryListener once
     * every attempt has timed out; when false it gives up after the first timeout.
     */
    public static boolean retryOnTimeout = true;

    private static boolean activityVisible;

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
