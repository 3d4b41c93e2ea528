/*
 * Explains why a permission is needed and asks for it. The "permission_request" extra chooses
 * audio and camera (type 10) or storage (type 11). When the "permission_status" extra is 2, the
 * default, onStart asks right away; the settings button asks again. Once the permissions are
 * granted, the screen hands off to the inherited back handling. After a denial the system won't
 * prompt again, it opens the app's settings page instead.
 */
package com.dalmevik.candidate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.util.AppUtils;

import com.dalmevik.candidate.R;
import com.dalmevik.candidate.application.AppConfig;

public class PermissionRequestActivity extends SupportPanelActivity {

    /**
     * 10 or 11, the same values passed as request codes; other values show no message and request
     * nothing.
     */
    private int permissionType;
    /**
     * Only 2 makes onStart request on its own; other values wait for the button.
     */
    private int permissionStatus;
    protected FrameLayout fragmentContainer;
    protected TextView messageText;
    protected Button settingsButton;
    protected LinearLayout mainContainer;
    protected RelativeLayout titleLayout;
    protected LinearLayout rootLayout;
    protected ImageView supportIcon;

    /**
     * If all permissions are already held, no prompt is shown and super.onBackPressed runs
     * directly, bypassing this class's override, which drops back presses while the support panel
     * is closed.
     */
    private void requestAudioCameraPermission() {
        if (AppUtils.hasPermissions(this, AppConfig.AUDIO_CAMERA_PERMISSIONS)) {
            super.onBackPressed();
        } else
            ActivityCompat.requestPermissions(this, AppConfig.AUDIO_CAMERA_PERMISSIONS, 10);
    }

    private void requestStoragePermission() {
        if (AppUtils.hasPermissions(this, AppConfig.STORAGE_PERMISSIONS)) {
            super.onBackPressed();
        } else
            ActivityCompat.requestPermissions(this, AppConfig.STORAGE_PERMISSIONS, 11);
    }

    @Override
    public void onBackPressed() {
        // Back reaches the inherited handling only while the support panel is open; otherwise it
        // is ignored.
        if (isSupportOpen())
            super.onBackPressed();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.permission_request_settings) {
            // Stays disabled until onRequestPermissionsResult re-enables it, so taps cannot stack
            // requests while the system prompt is open.
            settingsButton.setEnabled(false);
            if (permissionType == 10)
                requestAudioCameraPermission();
            else if (permissionType == 11)
                requestStoragePermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_request);

        messageText = findViewById(R.id.permission_request_text);
        TextView title = findViewById(R.id.permission_request_title);
        settingsButton = findViewById(R.id.permission_request_settings);
        supportIcon = findViewById(R.id.actionbar_support);
        titleLayout = findViewById(R.id.begin_TitleLayout);
        fragmentContainer = findViewById(R.id.permission_request_fragment);
        mainContainer = findViewById(R.id.permission_request_main_container);
        rootLayout = findViewById(R.id.root_layout);

        String teamColor;

        permissionType = getIntent().getIntExtra("permission_request", 10);
        permissionStatus = getIntent().getIntExtra("permission_status", 2);

        if (permissionType == 10)
            messageText.setText(Html.fromHtml(getString(R.string.permission_request_record_audio_camera)));
        else if (permissionType == 11)
            messageText.setText(Html.fromHtml(getString(R.string.permission_request_storage)));

        SharedPreferences sharedPref = this.getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        teamColor = sharedPref.getString("team_color", "");

        // Without a stored team color, the layout keeps its own background.
        if (teamColor.length() > 0)
            rootLayout.setBackgroundColor(Color.parseColor("#" + teamColor));

        // Set up the support icon and panels
        applyIconColors(supportIcon, null);
        setupPanels(titleLayout, mainContainer, fragmentContainer, (int) getResources().getDimension(R.dimen.actionbar_height));

        // Apply team color
        AppUtils.applyTeamColor(this);
    }

    /**
     * The branch follows permissionType rather than requestCode. A full grant leaves through
     * super.onBackPressed. A denial where shouldShowRationale is false, as after "don't ask
     * again", opens this app's details page in system settings. A denial that still allows a
     * rationale stays on this screen.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent intent;
        if (permissionType == 10) {
            if (!AppUtils.allGranted(grantResults)) {
                if (!AppUtils.shouldShowRationale(this, AppConfig.AUDIO_CAMERA_PERMISSIONS)) {
                    intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            } else
                super.onBackPressed();
        } else if (permissionType == 11) {
            if (!AppUtils.allGranted(grantResults)) {
                if (!AppUtils.shouldShowRationale(this, AppConfig.STORAGE_PERMISSIONS)) {
                    intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            } else
                super.onBackPressed();
        }

        // Re-enabled in every case, including when the settings page was opened.
        settingsButton.setEnabled(true);
    }

    /**
     * onStart also runs on return from the settings page, so with status 2 a permission granted
     * there is detected and the screen leaves without a prompt.
     */
    protected void onStart() {
        super.onStart();

        if (permissionStatus == 2) {
            if (permissionType == 10)
                requestAudioCameraPermission();
            else if (permissionType == 11)
                requestStoragePermission();
        }
    }
}
