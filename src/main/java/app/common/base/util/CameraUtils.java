/*
 * Computes the preview rotation and the recording hint for the camera the recording screen uses.
 * getDisplayOrientation stores the display rotation in the static screenDegrees, and
 * getRecordingOrientation reads it. getRecordingOrientation must therefore follow a
 * getDisplayOrientation call, or it uses 0 or an old rotation. Each call looks the camera up again
 * rather than caching it.
 */
package app.common.base.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Orientation of the front camera's preview and recording, from Camera.CameraInfo and the
 * screen rotation.
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

    /**
     * The screen rotation in degrees seen by the last getDisplayOrientation call; the recording
     * screen calls it when it opens the camera, before every recording.
     */
    private static int screenDegrees = 0;

    /**
     * The setDisplayOrientation value that shows the front camera upright on the activity's
     * current display rotation (mirrored, as front cameras are).
     */
    public static int getDisplayOrientation(Activity activity) {
        // ROTATION_0 and any value not listed here count as 0 degrees.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                screenDegrees = 90;
                break;
            case Surface.ROTATION_180:
                screenDegrees = 180;
                break;
            case Surface.ROTATION_270:
                screenDegrees = 270;
                break;
            default:
                screenDegrees = 0;
                break;
        }

        Camera.CameraInfo info = getFrontCameraInfo();
        if (info == null)
            return 0;

        // Front example: sensor 270 and screen 0 give (360 - 270) % 360 = 90; screen 90 gives (360
        // - 360 % 360) % 360 = 0, where the outer % 360 turns 360 into 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + screenDegrees) % 360) % 360;
        // Reached only for a camera 1 that is not front-facing: sensor 90 and screen 90 give (90 -
        // 90 + 360) % 360 = 0.
        return (info.orientation - screenDegrees + 360) % 360;
    }

    /**
     * The orientation hint that makes the recorded video play upright: the camera sensor's
     * orientation turned by the screen rotation (a front camera of orientation 270 when no
     * camera is found).
     */
    public static int getRecordingOrientation() {
        Camera.CameraInfo info = getFrontCameraInfo();
        // With no camera the sensor is taken as 270, so screen 90 gives (270 + 90) % 360 = 0 and
        // screen 0 gives 270.
        if (info == null || info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return ((info == null ? 270 : info.orientation) + screenDegrees) % 360;
        return (info.orientation - screenDegrees + 360) % 360;
    }

    /**
     * The camera the recording screen opens: the first front-facing camera, else camera 1;
     * null when there is no such camera.
     */
    private static Camera.CameraInfo getFrontCameraInfo() {
        int cameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return info;
        }
        // When no camera faces front, fewer than two cameras yields null; otherwise camera 1 is
        // used, whichever way it faces.
        if (cameras < 2)
            return null;
        Camera.getCameraInfo(1, info);
        return info;
    }
}
