package app.common.base.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Orientation of the front camera's preview and recording, from Camera.CameraInfo.
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

    /**
     * The setDisplayOrientation value that shows the front camera upright on the activity's
     * current display rotation (mirrored, as front cameras are).
     */
    public static int getDisplayOrientation(Activity activity) {
        Camera.CameraInfo info = getFrontCameraInfo();
        if (info == null)
            return 0;

        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The orientation hint for a video recorded with the device upright: the camera sensor's
     * orientation (270 when no camera is found, the usual value of a front camera).
     */
    public static int getRecordingOrientation() {
        Camera.CameraInfo info = getFrontCameraInfo();
        return info == null ? 270 : info.orientation;
    }

    /**
     * The first front-facing camera, else the first camera, else null.
     */
    private static Camera.CameraInfo getFrontCameraInfo() {
        int cameras = Camera.getNumberOfCameras();
        if (cameras == 0)
            return null;

        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return info;
        }
        Camera.getCameraInfo(0, info);
        return info;
    }
}
