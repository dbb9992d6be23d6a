/*
 * Extends the stock seek bar so the filled part of the track runs from a center point to the
 * thumb, on either side, instead of from the left edge. The overridden tint setters record the
 * progress and background colors for the custom drawing and give the stock track transparent
 * tints. draw() paints the track, the fill and a center dot, then lets the superclass draw the
 * thumb on top. Progress is also mapped piecewise-linearly to a value scale with left, middle and
 * right anchors that split at centerPoint.
 */
package com.mellarix.collagemaker.custom_view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class BothSidedSeekBar extends AppCompatSeekBar {
    private float leftValue = -1;
    private float middleValue = 0;
    private float rightValue = 1;
    private float centerPoint = 0.5f;
    private Paint paint;
    private int progressHeight;
    private int progressBgColor;
    private int progressColor;

    public BothSidedSeekBar(Context context) {
        super(context);
        setup();
    }

    public BothSidedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BothSidedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Runs after the superclass constructor, so these calls go through the overridden tint
     * setters: yellow becomes progressColor, gray becomes progressBgColor, and the stock tints
     * become transparent.
     */
    private void setup() {
        paint = new Paint();
        paint.setAntiAlias(true);

        setProgressTintList(ColorStateList.valueOf(Color.YELLOW));
        setProgressBackgroundTintList(ColorStateList.valueOf(Color.GRAY));

        // Track thickness: 2dp, which is 6px at 480dpi; the center dot radius is 1.4 times this.
        progressHeight = convertDpToPixel(2.0f, getContext());
    }

    public float getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(float leftValue) {
        this.leftValue = leftValue;
        invalidate();
    }

    public float getMiddleValue() {
        return middleValue;
    }

    public void setMiddleValue(float middleValue) {
        this.middleValue = middleValue;
        invalidate();
    }

    public float getRightValue() {
        return rightValue;
    }

    public void setRightValue(float rightValue) {
        this.rightValue = rightValue;
        invalidate();
    }

    public float getCenterPoint() {
        return centerPoint;
    }

    public void setCenterPoint(float centerPoint) {
        this.centerPoint = centerPoint;
        invalidate();
    }

    public float getProgressValue() {
        int progress = getProgress();

        // Example: max 100, centerPoint 0.5 and values -1, 0, 1 give centerProgress 50. Progress 25 maps
        // to -0.5 and progress 75 maps to 0.5.
        float centerProgress = getMax() * centerPoint;

        // A progress exactly at centerProgress takes the first branch and maps to middleValue.
        return progress <= centerProgress
                ? mapValueToNewRange(progress, 0, centerProgress, leftValue, middleValue)
                : mapValueToNewRange(progress, centerProgress, getMax(), middleValue, rightValue);
    }

    /**
     * Inverse of getProgressValue. With max 100, centerPoint 0.5 and anchors -1, 0, 1, a value of
     * -0.5 maps to progress 25 and 0.5 maps to 75.
     */
    public void setProgressValue(float progressValue) {
        float centerProgress = getMax() * centerPoint;
        float progress = progressValue <= middleValue
                ? mapValueToNewRange(progressValue, leftValue, middleValue, 0, centerProgress)
                : mapValueToNewRange(progressValue, middleValue, rightValue, centerProgress, getMax());
        // The cast truncates toward zero, so a mapped 24.9 becomes progress 24.
        setProgress((int) progress);
    }

    /**
     * Plain linear rescale of the raw progress that ignores the anchors. With max 100 and a target
     * range of 0 to 255, progress 50 gives 127.5, which rounds to 128.
     */
    public int getProgressInDifferentRange(int min, int max) {
        return Math.round(mapValueToNewRange(getProgress(), 0, getMax(), min, max));
    }

    /**
     * Only stores the color; draw() reads it on its next pass.
     */
    public void setProgressBackgroundColor(int progressBgColor) {
        this.progressBgColor = progressBgColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    /**
     * Keeps the tint's default color for the custom fill and passes a transparent tint to the
     * superclass, so the stock progress drawable doesn't show under the custom track.
     */
    @Override
    public void setProgressTintList(ColorStateList tint) {
        setProgressColor(tint.getDefaultColor());
        super.setProgressTintList(ColorStateList.valueOf(Color.TRANSPARENT));
    }

    @Override
    public void setProgressBackgroundTintList(ColorStateList tint) {
        setProgressBackgroundColor(tint.getDefaultColor());
        super.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect thumbBounds = getThumb().getBounds();
        float left = getPaddingLeft();
        float top = thumbBounds.centerY() - (float) progressHeight / 2;
        float right = getWidth() - getPaddingRight();
        float bottom = thumbBounds.centerY() + (float) progressHeight / 2;
        paint.setColor(progressBgColor);
        canvas.drawRect(left, top, right, bottom, paint);

        // The center point lies the centerPoint fraction of the way along the track, e.g. 0.5 on a
        // 400px track puts it 200px from the left padding.
        float step = (right - left) * getCenterPoint();
        float centralPointX = left + step;
        float centralPointY = (bottom - top) / 2 + top;

        float from;
        float to;
        // Compares raw progress with the center. When progress is past the center, the fill runs
        // from the center to the thumb; otherwise it runs from the thumb back to the center.
        if (getProgress() > (getMax() * getCenterPoint())) {
            from = centralPointX;
            to = thumbBounds.centerX() + getThumbOffset();
        } else {
            from = thumbBounds.centerX() + getThumbOffset();
            to = centralPointX;
        }
        paint.setColor(progressColor);
        canvas.drawRect(from, top, to, bottom, paint);

        canvas.drawCircle(centralPointX, centralPointY, progressHeight * 1.4f, paint);

        // Called last so the thumb is painted over the custom track and dot.
        super.draw(canvas);
    }

    private static int convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 is the scale from dp to pixels; 2dp at 320dpi gives 4px.
        float density = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
        return Math.round(dp * density);
    }

    /**
     * Linear interpolation without clamping, so inputs outside the input range extrapolate.
     * Mapping 75 from 50..100 onto 0..1 gives slope 0.02 and result 0.5.
     */
    public static float mapValueToNewRange(float value, float inMin, float inMax, float outMin, float outMax) {
        // Avoids dividing by zero when the input range is empty. This happens when centerPoint is
        // 0 and getProgressValue maps over 0..0.
        if (inMax == inMin)
            return value <= inMin ? outMin : outMax;

        float slope = (outMax - outMin) / (inMax - inMin);

        return outMin + (value - inMin) * slope;
    }
}
