/*
 * Animates a ProgressBar by setting its progress on each animation frame to a value interpolated
 * between a start and an end.
 */
package com.oblevex.justinmobile.obscured;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float fromProgress;
    private float toProgress;

    public ProgressBarAnimation(ProgressBar progressBar, float fromProgress, float toProgress) {
        this.progressBar = progressBar;
        this.fromProgress = fromProgress;
        this.toProgress = toProgress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // With a start of 20 and an end of 80, interpolatedTime 0.5 gives 50; the int cast
        // truncates, so 49.9 shows as 49.
        float progress = fromProgress + (toProgress - fromProgress) * interpolatedTime;
        progressBar.setProgress((int) progress);
    }
}
