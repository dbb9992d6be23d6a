/*
 * Works out how many source frames to advance for each output frame when resampling to a target
 * frame rate at a given speed, carrying the fractional remainder between calls. Callers call
 * calculateCurrentRequiredFrameSteps once per output frame and then read the public
 * currentRequiredFrameSteps.
 */
package com.mellarix.videoprocessor.composer;

public class TimeFrameAdjuster {
    private final float videoFrameRate;
    private final float finalFrameRate;
    private final float frameStep;

    private float remainingFrameStep;
    public int currentRequiredFrameSteps;

    public TimeFrameAdjuster(float videoFrameRate, float finalFrameRate, float speed) {
        this.videoFrameRate = videoFrameRate;
        this.finalFrameRate = finalFrameRate;

        // For example, video at 30 fps, final at 30 fps and speed 0.5 give a step of 2.
        this.frameStep = (finalFrameRate / videoFrameRate) / speed;
    }

    public float getFinalFrameRate() {
        return finalFrameRate;
    }

    public long getFinalFrameTimeUs() {
        // The result is truncated to whole microseconds; for example, 30 fps gives 33333.
        return (long) (1.0 / finalFrameRate * 1e6);
    }

    /**
     * Carries the fractional part forward. Example: video 60 fps, final 30 fps, speed 1 gives a
     * step of 0.5, so successive calls give 0, 1, 0, 1.
     */
    public void calculateCurrentRequiredFrameSteps() {
        float newFrameStepWithOverflow = frameStep + remainingFrameStep;

        currentRequiredFrameSteps = (int) Math.floor(newFrameStepWithOverflow);

        remainingFrameStep = newFrameStepWithOverflow - currentRequiredFrameSteps;
    }
}
