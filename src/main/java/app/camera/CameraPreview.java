/*
 * Builds the preview container once, at construction: a frame holding one SurfaceView, which the
 * owner reaches through getSurfaceView.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Holds the SurfaceView the camera preview is drawn on. The owner registers its SurfaceHolder
 * callback on getSurfaceView() and attaches the camera to the surface itself.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends FrameLayout {

    private final SurfaceView surfaceView;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        surfaceView = new SurfaceView(context);
        // MATCH_PARENT in both directions gives the surface the frame's full size, whatever size
        // the parent lays the frame out at.
        addView(surfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }
}
