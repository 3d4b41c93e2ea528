/*
 * Checks AppConfig.CHECK_PERMISSIONS on every start and, if any is missing, requests
 * AppConfig.PERMISSIONS with request code 10. If the user's answer to that request is not a full
 * grant, it opens PermissionRequestActivity with extras for request 10 and status 1. Subclasses
 * read permissionGranted to learn the current outcome.
 */
package com.dalmevik.candidate.activity;

import android.content.Intent;

import androidx.core.app.ActivityCompat;

import app.util.AppUtils;

import com.dalmevik.candidate.application.AppConfig;

public class PermissionActivity extends InterviewBaseActivity {
    protected boolean permissionGranted = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the answer to the request made in onStart, which uses code 10, is handled here.
        if (requestCode == 10) {
            permissionGranted = AppUtils.allGranted(grantResults);
            if (!permissionGranted) {
                Intent permissionIntent = new Intent(this, PermissionRequestActivity.class);
                permissionIntent.putExtra("permission_request", 10);
                permissionIntent.putExtra("permission_status", 1);
                startActivity(permissionIntent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        permissionGranted = AppUtils.hasPermissions(this, AppConfig.CHECK_PERMISSIONS);
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(this, AppConfig.PERMISSIONS, 10);
        }
    }
}
