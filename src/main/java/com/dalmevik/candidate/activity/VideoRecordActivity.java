/*
 * Drives a front-camera video recording screen that subclasses finish. configure stores the file
 * name, duration, title, auto-start flag and next screen, then builds the views and opens the
 * camera; the preview surface later calls back into surfaceChanged and surfaceCreated. Recording
 * starts from the record button or, with auto-start, once the surface is ready. RecordTimer counts
 * the duration down, updates the progress bar and clock, and calls stopRecording when it ends.
 * Stopping releases the recorder and camera, checks the output file, and then either opens the
 * next activity or calls onInvalidRecording. The shared flags recording, starting, stopping and
 * finished keep the button and surface callbacks from starting or stopping a recording again.
 */
package com.dalmevik.candidate.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.camera.CameraPreview;
import app.common.base.util.CameraUtils;
import app.util.CrashLogger;
import app.util.FileUtils;

import com.dalmevik.candidate.R;

import java.io.File;
import java.io.IOException;

/**
 * Base activity for creating a video recording
 */
public abstract class VideoRecordActivity extends PermissionActivity implements View.OnClickListener, SurfaceHolder.Callback,
        DialogInterface.OnClickListener {

    protected ImageView backdropImage;
    protected ImageView imageBackdrop;
    /**
     * Read from the interview_step preference, with -1 when the key is absent. It is passed to the
     * subclass's isStepDone to decide whether to set up the screen and whether to auto-start.
     */
    private int interviewStep;
    /**
     * Serves as both the recorder's maximum duration and the countdown length.
     */
    private long durationMillis;
    /**
     * Appended directly to the external files path to form outputPath.
     */
    private String fileName;
    private SharedPreferences preferences;
    private Camera camera;
    private String language;
    private ImageView cropImage;
    private ImageView shapeBlur;
    private LinearLayout blurTopLayout;
    private MediaRecorder mediaRecorder;

    private Button recordButton;
    private TextView toggleText;
    private ToggleButton filterToggle;
    private CameraPreview cameraPreview;
    private FrameLayout videoContainer;
    private SurfaceView surfaceView;

    private LinearLayout progressContainer;
    private TextView titleText;
    private TextView recordingLabel;
    private TextView timerText;
    private ProgressBar progressBar;

    private String title;
    private boolean recording = false;
    private boolean autoStart = false;
    /**
     * Set on the first start attempt and never cleared. As a result, toggleRecording and
     * surfaceChanged attempt at most one start per activity instance, even if that attempt failed.
     */
    private boolean starting = false;
    /**
     * Set after a valid recording hands off, or when the surface is created again during a
     * recording without auto-start, or through setFinished. Once it is true, onPause leaves the
     * timer running.
     */
    private boolean finished = false;
    private boolean paused = false;
    /**
     * Set before a stop triggered by the button, so repeated taps do not stop again. The timer's
     * onFinish calls stopRecording directly and does not check it.
     */
    private boolean stopping = false;
    private String outputPath;
    private Class nextActivity;
    /**
     * Becomes 0 only when the last isFileValid call found no file at the path, and 1 in every
     * other case.
     */
    private int fileCheckResult;
    private RecordTimer recordTimer;
    private SurfaceHolder surfaceHolder;

    /**
     * Opens front camera
     *
     * @return camera object
     */
    private Camera openCamera() {
        // Returns null when any step throws, including a failed open. The exception is logged, and
        // setupCamera shows the failure toast.
        Camera cam = null;
        try {
            int cameraId = findFrontCameraId();
            cam = Camera.open(cameraId);
            // The same display rotation sets both the preview orientation and the rotation
            // parameter.
            int rotation = CameraUtils.getDisplayOrientation(this);
            cam.setDisplayOrientation(rotation);
            Camera.Parameters params = cam.getParameters();
            params.setRotation(rotation);
            cam.setParameters(params);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        return cam;
    }

    private int findFrontCameraId() {
        // Falls back to id 1 when no camera reports front facing. For example, with two cameras
        // that both face back, id 1 is used.
        int cameraId = 1;
        int cameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns false, after releasing the recorder, if prepare throws. The calls before it follow
     * MediaRecorder's required order: camera, then sources, then profile (which sets the output
     * format), then output file, and prepare last.
     */
    private boolean prepareRecorder() {
        CrashLogger.logMessage("prepareMediaRecorder");
        FileUtils fileUtils = new FileUtils();
        try {
            // MediaRecorder can use the camera only while it is unlocked, and releaseRecorder
            // locks it again. A failed unlock is logged and preparation continues.
            camera.unlock();
        } catch (Exception e) {
            CrashLogger.logMessage("Failed unlock camera");
            CrashLogger.logException(e);
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

        int cameraId = findFrontCameraId();
        // Picks 480p, then QVGA, then low quality, whichever the front camera supports first. Only
        // 480p raises the video bit rate: 480p gives 384000 bit/s, while QVGA and low keep 256000.
        int videoBitRate = 256000;
        int profileId = CamcorderProfile.QUALITY_LOW;

        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            profileId = CamcorderProfile.QUALITY_480P;
            videoBitRate = 384000;
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
            profileId = CamcorderProfile.QUALITY_QVGA;
        }

        CamcorderProfile camProfile = CamcorderProfile.get(cameraId, profileId);

        // Audio is set to 128000 bit/s whatever the chosen profile specifies.
        camProfile.audioBitRate = 128000;
        camProfile.videoBitRate = videoBitRate;

        mediaRecorder.setProfile(camProfile);
        try {
            String appStoragePath = fileUtils.getExternalFilesPath(getApplicationContext());
            // The path and file name are joined with no separator, so the file name must carry any
            // separator it needs.
            outputPath = appStoragePath + fileName;
            mediaRecorder.setOutputFile(outputPath);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        // Uses the same length as RecordTimer's countdown, which drives the visible stop and the
        // screen change.
        mediaRecorder.setMaxDuration((int) durationMillis);
        mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());

        // Large tablets use a fixed hint of 270 degrees; every other device takes the hint
        // CameraUtils computes.
        if (getResources().getBoolean(R.bool.is_large_tablet)) {
            mediaRecorder.setOrientationHint(270);
        } else {
            mediaRecorder.setOrientationHint(CameraUtils.getRecordingOrientation());
        }

        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            CrashLogger.logException(e);
            releaseRecorder();
            return false;
        } catch (Exception e) {
            CrashLogger.logException(e);
            releaseRecorder();
            return false;
        }
        return true;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Does nothing when no recorder exists. Otherwise it resets and releases the recorder, then
     * locks the camera back so this activity owns it again before releaseCamera.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;

            if (camera != null) {
                camera.lock();
            }
        }
    }

    /**
     * Apply the team color to the titlebar
     */
    public void applyTeamColor() {
        // Runs only when a team color is stored. foreground_color 0, which is also the default,
        // gives white title text, 1 gives the dark color, and any other value leaves the text
        // color as it is. titleText is looked up here and used later by startRecording.
        RelativeLayout titleLayout = findViewById(R.id.record_layoutTitle);
        titleText = findViewById(R.id.record_txtTitle);
        String teamColor = preferences.getString("team_color", "");
        if (!teamColor.isEmpty()) {
            int foreground = preferences.getInt("foreground_color", 0);
            if (foreground == 0) {
                titleText.setTextColor(getResources().getColor(R.color.white));
            } else if (foreground == 1) {
                titleText.setTextColor(getResources().getColor(R.color.dalmevikDark));
            }
            titleLayout.setBackgroundColor(Color.parseColor("#" + teamColor));
        }
    }

    /**
     * Setup camera and preview surface
     */
    public void setupCamera() {
        // Runs only when no camera is held. On success it adds the preview as the first child of
        // the video container and registers this activity for surface callbacks, which then start
        // the preview.
        if (camera == null) {
            camera = openCamera();
            if (camera == null) {
                Toast.makeText(this, "Failed Getting Camera", Toast.LENGTH_LONG).show();
                return;
            }

            cameraPreview = new CameraPreview(getApplicationContext(), camera);
            videoContainer = findViewById(R.id.record_videoview);
            videoContainer.addView(cameraPreview, 0);

            surfaceView = cameraPreview.getSurfaceView();
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }
    }

    /**
     * Load language from preferences
     */
    public void loadLanguage() {
        language = preferences.getString("language", "");
    }

    /**
     * Setup progress views
     */
    public void setupProgress() {
        progressContainer = findViewById(R.id.record_progress_container);
        // An alpha of 75 out of 255 makes the background drawable about 29% opaque; the child
        // views are not affected.
        setViewAlpha(progressContainer, 75);

        recordingLabel = findViewById(R.id.record_txtRecording);
        recordingLabel.setTextColor(getResources().getColor(R.color.white));
        timerText = findViewById(R.id.record_txtTimer);
        progressBar = findViewById(R.id.record_progressbar);
    }

    /**
     * Setup record button and filter toggle button
     */
    public void setupRecordButton() {
        recordButton = findViewById(R.id.record_btnRecord);
        recordButton.setOnClickListener(this);
        // With auto-start the button keeps the text set in the layout.
        if (!autoStart) {
            recordButton.setText(R.string.setup_video_btnRecord);
        }

        filterToggle = findViewById(R.id.record_toggleButton);
        filterToggle.setOnClickListener(this);
        toggleText = findViewById(R.id.record_toggleText);
    }

    /**
     * Setup blur filters views
     */
    public void setupBlurViews() {
        blurTopLayout = findViewById(R.id.record_shapeBlurTop);
        setViewAlpha(blurTopLayout, 75);
        blurTopLayout.setVisibility(View.INVISIBLE);
        cropImage = findViewById(R.id.record_cropImage);
        cropImage.setVisibility(View.INVISIBLE);
        shapeBlur = findViewById(R.id.record_shapeBlur);
        shapeBlur.setVisibility(View.INVISIBLE);
        setViewAlpha(shapeBlur, 75);
    }

    /**
     * Starts video recording countdown
     */
    public void startCountdown() {
        // The timer is created once and reused. CountDownTimer.start always counts from the full
        // durationMillis.
        if (recordTimer == null) {
            recordTimer = new RecordTimer(durationMillis, 1000);
        }
        recordTimer.start();
   }

    /**
     * Start recording
     */
    public void startRecording() {
        // Set before preparing so that toggle and surface callbacks already treat this as a
        // recording, and a surface change does not start a second one.
        recording = true;
        starting = true;
        // A preparation failure closes the activity. A start failure only shows the error dialog,
        // whose OK button runs onClick(DialogInterface) below.
        if (!prepareRecorder()) {
            Toast.makeText(this, "Fail in prepareMediaRecorder()!\n - Ended -", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
            mediaRecorder.start();
        } catch (Exception e) {
            CrashLogger.logException(e);
            showRecordError(this);
            return;
        }

        progressContainer.setVisibility(View.VISIBLE);
        recordButton.setText(getResources().getString(R.string.setup_video_btnDone));
        titleText.setText(title);

        // The countdown begins only after mediaRecorder.start succeeded, so elapsed time matches
        // actual recording time.
        startCountdown();

        recordingLabel.setTextColor(getResources().getColor(R.color.white));
        timerText.setTextColor(getResources().getColor(R.color.white));

        updateRecordButton();

        cropImage.setVisibility(View.VISIBLE);
        // Blur shape appears only if the filter was switched on before recording, while the crop
        // image is shown in every case.
        if (filterToggle.isChecked()) {
            shapeBlur.setVisibility(View.VISIBLE);
        }
    }

    public void showRecordError(DialogInterface.OnClickListener listener) {
        showDialog(listener, getResources().getString(R.string.video_record_error_title),
                getResources().getString(R.string.video_record_error_message) + "support@company.example\n");
    }

    public void showDialog(DialogInterface.OnClickListener listener, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // Not cancelable, so the only way out is the positive button, which calls the given
        // listener.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.begin_iw_detail_ok, listener);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Window features must be requested before show.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    public void setViewAlpha(View view, int alpha) {
        view.getBackground().setAlpha(alpha);
    }

    /**
     * Must run after the content view is set, because the setup methods look views up by id. It
     * returns false without any setup when isStepDone reports the stored step as done.
     * applyTeamColor must precede startRecording, since it assigns titleText.
     */
    public boolean configure(String textToStart, String fileName, long time, boolean autoRecord, Class nextActivity){
        this.fileName = fileName;
        this.durationMillis = time;
        this.title = textToStart;
        this.autoStart = autoRecord;
        this.nextActivity = nextActivity;

        preferences = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        interviewStep = preferences.getInt("interview_step", -1);
        CrashLogger.logMessage(preferences.getString("interview_title", ""));
        // recording is reset here so a fresh configuration starts from the not-recording state.
        if (!isStepDone(interviewStep)) {
            recording = false;
            loadLanguage();
            applyTeamColor();
            setupProgress();
            setupBlurViews();
            setupRecordButton();
            setupCamera();

            return true;
        }
        return false;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public abstract boolean isStepDone(int actualStep);

    public boolean isFileValid(String path) {
        // A null path or a file of 25 KiB or less fails but leaves the result at 1. For example,
        // 26,623 bytes divides to 25 and fails, while 26,624 bytes divides to 26 and passes.
        fileCheckResult = 1;

        if (path == null) {
            return false;
        } else {
            File vidFile = new File(path);
            if (!vidFile.exists()) {
                fileCheckResult = 0;
                return false;
            } else {
                if ((vidFile.length() / 1024) <= 25) {
                    return false;
                }
            }
        }
        return true;
    }

    public void goToInterviewFlow() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Step 99 is stored before leaving, while the next activity receives step 1 in its extra.
        editor.putInt("interview_step", 99);
        editor.apply();

        Intent nextIntent = new Intent(this, InterviewFlowActivity.class);
        nextIntent.putExtra("interview_step", 1);
        startActivity(nextIntent);
    }

    /**
     * Back presses are ignored, including the action bar back button, which onClick routes here.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CrashLogger.logMessage("onClick - insufficient space isDialog");
        onPause();
        onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.actionbar_back): {
                onBackPressed();
                break;
            }
            case (R.id.actionbar_support): {
                Intent intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                break;
            }
            case (R.id.record_btnRecord): {
                CrashLogger.logMessage("onClick - record");
                toggleRecording();
                break;
            }
            case (R.id.record_toggleButton): {
                CrashLogger.logMessage("onClick - toggle");
                toggleFilter();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CrashLogger.logMessage("OnPause");
        paused = true;
        // The recorder is released before the camera because releaseRecorder locks the camera it
        // used.
        releaseRecorder();
        releaseCamera();
        if (!finished && recordTimer != null) {
            recordTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CrashLogger.logMessage("OnResume");
        if (paused) {
            // Re-reads the stored step after a pause, so later isStepDone checks such as the one
            // in surfaceChanged see the current value.
            preferences = getSharedPreferences("com.dalmevik.candidate.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            interviewStep = preferences.getInt("interview_step", -1);
            if(isStepDone(interviewStep)){
                return;
            }
        }
    }

    public void stopRecording() {
        // stop throws a RuntimeException when no valid data was recorded, for example when stopped
        // right after starting. The exception is logged, cleanup continues, and the file check in
        // openNextScreen decides what follows.
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (RuntimeException e) {
            CrashLogger.logException(e);
        }
        releaseRecorder();
        releaseCamera();
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        openNextScreen();
    }

    public int getFileCheckResult() {
        return fileCheckResult;
    }

    /**
     * During a recording the crop image stays visible with the filter off. Before recording, all
     * three overlays follow the toggle.
     */
    public void toggleFilter() {
        if (filterToggle.isChecked()) {
            toggleText.setText(getString(R.string.setup_video_btnFilter));
            blurTopLayout.setVisibility(View.VISIBLE);
            cropImage.setVisibility(View.VISIBLE);
            shapeBlur.setVisibility(View.VISIBLE);
        } else {
            toggleText.setText(getString(R.string.setup_video_btnFilterOff));
            shapeBlur.setVisibility(View.INVISIBLE);
            if (!recording) {
                cropImage.setVisibility(View.INVISIBLE);
            } else {
                cropImage.setVisibility(View.VISIBLE);
            }
            blurTopLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void toggleRecording() {
        if (recording) {
            // The stop is refused until at least 3 seconds have elapsed on the timer. stopping
            // then stays true, so the button stops a recording only once.
            if (!stopping && canStopRecording()) {
                stopping = true;
                stopRecording();
            }
        } else if (!starting) {
            startRecording();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CrashLogger.logMessage("surface changed");
        if (camera == null) {
            return;
        }
        videoContainer.requestLayout();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRecordingHint(true);
        try {
            camera.setParameters(parameters);
            camera.startPreview();
        }  catch (Exception e) {
            CrashLogger.logException(e);
        }
        if (autoStart && !isStepDone(interviewStep) && !starting) {
            startRecording();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CrashLogger.logMessage("surface created");
        // When the surface is created after a recording began, auto-start screens go to the
        // interview flow and others are only marked finished. Otherwise the camera preview is
        // attached to the new holder.
        if (recording) {
            if (autoStart) {
                goToInterviewFlow();
            } else {
                finished = true;
            }
        } else {
            try {
                if (camera != null){
                    camera.setPreviewDisplay(holder);
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CrashLogger.logMessage("surface destroyed");
        // Only the recorder is released here; the camera stays held until onPause or
        // stopRecording.
        releaseRecorder();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean canStopRecording() {
        // Without a timer no recording time is counted, so stopping is allowed at once.
        if (recordTimer == null) {
            return true;
        }
        return recordTimer.getElapsedSeconds() >= 3;
    }

    public boolean isFilterOn() {
        return filterToggle.isChecked();
    }

    public boolean isRecording() {
        return recording;
    }

    public void openNextScreen() {
        if (isFileValid(outputPath)) {
            finished = true;
            Intent nextIntent = new Intent(this, nextActivity);
            startActivity(nextIntent);
        } else {
            onInvalidRecording();
        }
    }

    public void updateRecordButton() {
        boolean hasSpecialSize = false;
        if (language != null) {
            // German and French use the alternative button background, compared ignoring case, so
            // "DE" also matches. Any other or empty language uses the default background.
            if (language.equalsIgnoreCase("de") || language.equalsIgnoreCase("fr")) {
                hasSpecialSize = true;
                recordButton.setBackgroundResource(R.drawable.rec_button_square_de);
            }
        }

        if (!hasSpecialSize) {
            recordButton.setBackgroundResource(R.drawable.rec_button_square);
        }
    }

    public abstract void onInvalidRecording();

    public class RecordTimer extends CountDownTimer {
        private int progressPercent;
        private double tickCount;
        private long totalMillis;
        private long elapsedSeconds;

        public RecordTimer(long startTime, long interval) {
            super(startTime, interval);
            // The integer division happens before the result is stored in the double. For example,
            // 60000 ms at 1000 ms gives 60.
            tickCount = startTime / interval;
            totalMillis = startTime;
            elapsedSeconds = 0;
        }

        /**
         * Although private, it is readable by the enclosing activity, which uses it in
         * canStopRecording.
         */
        private long getElapsedSeconds() {
            return elapsedSeconds;
        }

        @Override
        public void onFinish() {
            CrashLogger.logMessage("counter finished");
            // Sets the clock to 0:00 explicitly, because the last onTick usually fires with about
            // a second left.
            timerText.setText("0:00");
            stopRecording();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onTick(long millisUntilFinished) {
            long seconds = millisUntilFinished / 1000;
            // Example with 60000 ms total: millisUntilFinished 42500 gives 42 seconds left and 18
            // elapsed. Progress is then 100*42/60 = 70, and the clock reads 0:42.
            elapsedSeconds = (totalMillis / 1000 - seconds);
            progressPercent = (int)(100 * seconds / tickCount);
            progressBar.setProgress(progressPercent);
            timerText.setText(String.format("%d:%02d", seconds % 3600 / 60, seconds % 60));
        }
    }
}
