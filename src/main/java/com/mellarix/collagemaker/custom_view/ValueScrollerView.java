/*
 * Builds a ruler-style dial for picking a number between -value and +value. A horizontal Scroller
 * holds a wide ValueView of tick lines, while a fixed yellow line marks the center and two
 * gradients fade the edges into the background. onMeasure sizes the ruler so the scroll range
 * covers exactly twice value times pixelsPerOneValue, and the Scroller turns each scroll offset
 * back into currentValue. Listeners hear every value change, and also when scrolling has stopped,
 * which is detected by polling every 100 ms after the finger lifts.
 */
package com.mellarix.collagemaker.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ValueScrollerView extends FrameLayout {
    private String TAG = getClass().getName();
    private ValueView valueView;
    private Scroller scrollView;
    private View currentValueIndicatorView;
    private View leftShadowView, rightShadowView;
    private ValueListener valueListener;
    /**
     * Tick spacing: each unit of value is 12dp of scroll.
     */
    private int pixelsPerOneValue = convertDpToPixel(12.0f);
    /**
     * Half-range of the dial, so by default it spans -45 to 45.
     */
    private float value = 45.0f;
    private float currentValue = 0f;
    private float scrollXForStartingValue;
    private int lineTopBottomPadding;
    /**
     * Both start negative, which no measured size can be, so the first onMeasure always runs the
     * sizing block.
     */
    private int viewWidth = -1103;
    private int viewHeight = -1023;

    public ValueScrollerView(Context context) {
        super(context);
        initialize(context);
    }

    public ValueScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ValueScrollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        scrollView = new Scroller(context);
        valueView = new ValueView(context);
        currentValueIndicatorView = new View(context);
        leftShadowView = new View(context);
        rightShadowView = new View(context);

        scrollView.setBackgroundColor(Color.TRANSPARENT);
        valueView.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout linearLayout = new LinearLayout(context);
        // Wrap-content width lets the width that onMeasure sets on ValueView decide how far the
        // scroller can scroll.
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(valueView);

        scrollView.addView(linearLayout);

        addView(scrollView);
        // Later children draw on top, so the indicator and shadows cover the ruler.
        addView(currentValueIndicatorView);
        addView(leftShadowView);
        addView(rightShadowView);

        // Mirrors the left gradient so the right edge also fades from the background color inward.
        rightShadowView.setRotation(180);

        // A background set from XML is already in place here; black is used only when there is
        // none.
        if (getBackground() == null)
            setBackgroundColor(Color.BLACK);

        setCurrentValueIndicatorColor(Color.YELLOW);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Keeps the edge shadows fading from the same color as the background.
        super.setBackgroundColor(color);

        setShadowColor(color);
    }

    public void setShadowColor(int color) {
        // Runs from the given color to transparent, left to right; the same drawable instance is
        // set on both shadow views.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        drawable.setColors(new int[]{color, 0x00000000});

        leftShadowView.setBackground(drawable);
        rightShadowView.setBackground(drawable);
    }

    public void setValueListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setPixelsPerOneValue(int pixelsPerOneValue) {
        this.pixelsPerOneValue = pixelsPerOneValue;
    }

    public void setValueDividerLineColor(int color) {
        valueView.setColor(color);
    }

    public void setCurrentValueIndicatorColor(int color) {
        currentValueIndicatorView.setBackgroundColor(color);
    }

    public void setCurrentValue(float currentValue) {
        // For an unchanged value, the scroll that follows does not recompute currentValue from
        // pixels, so re-syncing after layout fires no onValueChanged. For a new value, the scroll
        // change recomputes it and may notify the listener.
        if(currentValue == this.currentValue)
            scrollView.valueChangingEnabled = false;

        this.currentValue = currentValue;
        scrollView.scrollTo(getScrollPositionAgainstValue(currentValue), 0);
        scrollView.valueChangingEnabled = true;
    }

    public float getValue() {
        return value;
    }

    public int getPixelsPerOneValue() {
        return pixelsPerOneValue;
    }

    public float getCurrentValue() {
        return currentValue;
    }

    /**
     * With value 45, 24px per unit and a 1000px view, the start offset is 1080, so value 10 gives
     * scroll position 1080 + 240 = 1320.
     */
    public int getScrollPositionAgainstValue(float value) {
        return Math.round(scrollXForStartingValue + (value * pixelsPerOneValue));
    }

    public HorizontalScrollView getScroller(){
        return scrollView;
    }

    public View getValueDividerLineView(){
        return valueView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Sizes are recomputed only when the measured width or height differs from the last pass.
        if(width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;

            // Adds 2 * value * pixelsPerOneValue: 2160px in the example, for a 3160px ruler.
            width += (int) Math.ceil((value * pixelsPerOneValue) * 2);
            // Leaves 40% of the height above and below the ticks. At height 100, minor ticks run
            // from 40 to 60 and major ticks from 32 to 60.
            lineTopBottomPadding = Math.round(height * 0.4f);
            // Equals the scroll offset that centers the ruler, 1580 - 500 = 1080 in the example,
            // and is the offset for value 0.
            scrollXForStartingValue = ((float) width / 2) - ((float) viewWidth / 2);

            int indicatorWidth = convertDpToPixel(2);
            currentValueIndicatorView.getLayoutParams().width = indicatorWidth;
            // The indicator runs from the top down to the bottom of the ticks.
            currentValueIndicatorView.getLayoutParams().height = height - lineTopBottomPadding;
            currentValueIndicatorView.setX(((float) viewWidth / 2) - ((float) indicatorWidth / 2));
            currentValueIndicatorView.setY(0);
            currentValueIndicatorView.requestLayout();

            valueView.getLayoutParams().width = width;
            valueView.requestLayout();
            valueView.invalidate();

            // Each shadow covers a fixed fraction of the width at its own edge.
            leftShadowView.getLayoutParams().width = (int) (viewWidth / 4.46423f);
            leftShadowView.setX(0);
            leftShadowView.requestLayout();

            rightShadowView.getLayoutParams().width = (int) (viewWidth / 4.46423f);
            rightShadowView.setX(viewWidth - rightShadowView.getLayoutParams().width);
            rightShadowView.requestLayout();
        }
    }

    private class ValueView extends View {
        Paint paint;

        ValueView(Context context) {
            super(context);

            paint = new Paint();
            paint.setStrokeWidth(convertDpToPixel(1));
            paint.setColor(Color.WHITE);
        }

        void setColor(int color) {
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float centerX = (float) getWidth() / 2;
            int valueIndex = 0;

            while (true) {
                float offset = valueIndex * pixelsPerOneValue;
                float x1 = centerX + offset;
                float x2 = centerX - offset;

                // The pairs are symmetric about the center, so both sides reach the edges on the
                // same step.
                if (x1 > getWidth() || x2 < 0)
                    break;

                float y1 = lineTopBottomPadding;
                float y2 = getHeight() - lineTopBottomPadding;
                int alpha = 127;

                // Every fifth tick is taller and fully opaque.
                if (valueIndex % 5 == 0) {
                    y1 = lineTopBottomPadding * 0.8f;
                    alpha = 255;
                }

                // Ticks beyond plus or minus value fill the half-view of padding at each end and
                // are drawn faint; with value 45, tick 46 onward uses alpha 38.
                if (offset > value * pixelsPerOneValue) {
                    alpha = 38;
                }

                paint.setAlpha(alpha);
                canvas.drawLine(x1, y1, x1, y2, paint);
                canvas.drawLine(x2, y1, x2, y2, paint);

                valueIndex++;
            }

            super.onDraw(canvas);
        }
    }

    private class Scroller extends HorizontalScrollView {
        Scroller(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);

            scrollEndCheckerHandler = new Handler();
            scrollerTask = new Runnable() {
                @Override
                public void run() {
                    // No movement since the last check means scrolling has ended, and the listener
                    // gets the final value.
                    if(initialScrollPosition - getScrollX() == 0) {
                        if(valueListener != null)
                            valueListener.onValueScrollingStopped(currentValue);
                    }else{
                        startScrollEndChecking();
                    }
                }
            };
        }

        private int initialScrollPosition;
        boolean valueChangingEnabled = true;

        private void startScrollEndChecking() {
            initialScrollPosition = getScrollX();
            scrollEndCheckerHandler.postDelayed(scrollerTask, newCheckDuration);
        }

        private Handler scrollEndCheckerHandler;
        private Runnable scrollerTask;
        private int newCheckDuration = 100;

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                startScrollEndChecking();
            }else if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                // A new touch drops every pending check on this handler, so no stop is reported
                // mid-drag.
                scrollEndCheckerHandler.removeCallbacksAndMessages(null);
            }

            return super.onTouchEvent(ev);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // Re-applies the current value after each layout so the position follows a new
            // scrollXForStartingValue; since the value is unchanged, it is not recomputed.
            setCurrentValue(currentValue);
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
            super.onScrollChanged(x, y, oldx, oldy);

            if (valueChangingEnabled) {
                // Normalizes the offset to -1..1 around the start offset: scrollX 0 gives -1, 1080
                // gives 0 and 2160 gives 1 in the example.
                float current = (getScrollX() - scrollXForStartingValue) / scrollXForStartingValue;

                float previous = currentValue;

                if (current < -1)
                    current = -1;
                else if (current > 1)
                    current = 1;

                // Scales the normalized offset to the range, e.g. 0.5 * 45 = 22.5.
                currentValue = current * value;

                // Notifies only on a real change, passing the new value and the previous one.
                if (currentValue != previous && valueListener != null)
                    valueListener.onValueChanged(currentValue, previous);
            }
        }
    }

    public interface ValueListener {
        void onValueChanged(float currentValue, float oldValue);

        void onValueScrollingStopped(float value);
    }

    private int convertDpToPixel(float dp) {
        float density = getResources().getDisplayMetrics().densityDpi / 160.0f;
        // The cast truncates, so 1dp at 420dpi (density 2.625) gives 2px rather than 3.
        return (int) (dp * density);
    }
}
