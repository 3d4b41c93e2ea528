/*
 * Static, mutable settings shared across the whole process: the environment endpoints, the
 * practice question counter, the session and redirect state, and the arrays of runtime permissions
 * passed to requests.
 */
package com.dalmevik.candidate.application;

import android.Manifest;

/**
 * Process-wide settings. baseUrl and apiDomain are set from the link's environment
 * (MainCandidateActivity.setEnvironment) and restored from preferences by
 * AppUtils.cachePreferences.
 */
public class AppConfig {

    public static String apiDomain;
    public static String baseUrl;

    // 1-based number of the practice question being shown.
    public static int currentQuestion = 1;
    // 0 until the feedback form has been sent.
    public static int sessionState;
    public static int redirectStatus;

    // Request code 10: camera and microphone.
    public static String[] AUDIO_CAMERA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Holds the same camera and microphone pair as AUDIO_CAMERA_PERMISSIONS. The tests deny and
     * grant this array to drive the request that comes back with code 10.
     */
    public static String[] requiredPermissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    public static String[] CHECK_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    public static String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    // Request code 11: storage.
    public static String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Holds the same storage pair as STORAGE_PERMISSIONS, so either array names the permissions
     * behind request code 11.
     */
    public static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
