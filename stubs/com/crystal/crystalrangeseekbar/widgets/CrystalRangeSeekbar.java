// Replacement for the Crystal range seek bar, written from its caller (EditVideoFragment): a track
// with two thumbs; dragging the thumb nearest the touch moves it, keeping the gap to the other one.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {
    /** Data type 0: values are reported as Long; any other as Float. */
    private static final int LONG = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int dataType;
    private float minValue, maxValue = 100, minStartValue, maxStartValue = 100;
    private float selectedMin, selectedMax = 100;
    /** The least distance between the thumbs, in percent of the range. */
    private float gap;
    /** The thumb being dragged: 0 none, 1 the minimum, 2 the maximum. */
    private int dragged;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public CrystalRangeSeekbar setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    /** Moves the thumbs to the start values and reports them. */
    public void apply() {
        selectedMin = minStartValue;
        selectedMax = maxStartValue;
        invalidate();
        report();
    }

    public CrystalRangeSeekbar setGap(float gap) {
        this.gap = gap;
        return this;
    }

    /** Reports the current values at once. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        report();
    }

    private void report() {
        if (listener == null) return;
        if (dataType == LONG) listener.valueChanged((long) selectedMin, (long) selectedMax);
        else listener.valueChanged(selectedMin, selectedMax);
    }

    private float xOf(float value) {
        return thumbRadius + (value - minValue) / (maxValue - minValue) * (getWidth() - 2 * thumbRadius);
    }

    private float valueAt(float x) {
        return minValue + (x - thumbRadius) / (getWidth() - 2 * thumbRadius) * (maxValue - minValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (3 * thumbRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(0xFFFF9800);
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint);
        // The thumb being dragged is drawn darker.
        paint.setColor(dragged == 1 ? 0xFFE65100 : 0xFFFF9800);
        canvas.drawCircle(xOf(selectedMin), y, thumbRadius, paint);
        paint.setColor(dragged == 2 ? 0xFFE65100 : 0xFFFF9800);
        canvas.drawCircle(xOf(selectedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = Math.max(minValue, Math.min(maxValue, valueAt(event.getX())));
        float gapValue = gap / 100 * (maxValue - minValue);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = value < (selectedMin + selectedMax) / 2 ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touched thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                if (dragged == 1) selectedMin = Math.min(value, selectedMax - gapValue);
                else selectedMax = Math.max(value, selectedMin + gapValue);
                report();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = 0;
                break;
        }
        invalidate();
        return true;
    }
}
