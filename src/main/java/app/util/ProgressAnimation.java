/*
 * Animates a progress bar by setting its value on each animation frame, moving linearly from the
 * start value to the end value.
 */
package app.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {

    private ProgressBar progressBar;
    private float startProgress, endProgress;

    public ProgressAnimation(ProgressBar progressBar, float startProgress, float endProgress) {
        this.progressBar = progressBar;
        this.startProgress = startProgress;
        this.endProgress = endProgress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // Example: start 20, end 80 and interpolated time 0.5 give 50; the int cast truncates, so
        // 33.9 shows as 33.
        float progress = startProgress + (endProgress - startProgress) * interpolatedTime;
        progressBar.setProgress((int)progress);
    }
}
