/*
 * Holds a list of portions that are drawn in order over a background, with the whole collage
 * scaled by layoutScale about the view centre. onTouchEvent maps the down point back through that
 * scale to hit-test the portions, selects the hit portion at once and tells the listener. Later
 * moves go to moveScaleRotate as deltas from the focus, span and angle that recordGesture saved. A
 * gesture that never passes the touch slop counts as a click on the portion, or, on empty space,
 * clears the selection. Both onDraw and the hit test read a portion's active path inside a block
 * synchronized on that portion.
 */
package com.mellarix.collagemaker.collage.collage_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage canvas. Draws the background and the portions, outlines the selected portion, and
 * turns touches into selection and the portions' own move, scale and rotate: in a fixed collage
 * these move the image inside its cell, in a free-style collage the whole portion.
 */
public class CollageView extends View {
    public interface CollagePortionSelectionListener {
        void onCollagePortionSelect(CollagePortion collagePortion, int index);

        void onCollagePortionUnSelect();

        void onCollagePortionClicked(CollagePortion collagePortion, int index);
    }

    /**
     * setCollagePortions stores the caller's list itself rather than a copy, so later changes to
     * that list show on the next draw.
     */
    private List<CollagePortion> collagePortions = new ArrayList<>();
    private CollagePortionSelectionListener collagePortionSelectionListener;
    /**
     * This is set on touch down or by setSelection, and cleared by setCollagePortions or by a tap
     * on empty space.
     */
    private CollagePortion selectedCollagePortion;
    // The portion under the current gesture; null when it started on empty space
    private CollagePortion touchedCollagePortion;
    private Drawable collageBackground;
    /**
     * A value of 1 draws at full size and 0.5 draws at half size about the centre; toCollageX and
     * moveScaleRotate divide by it, so it must not be zero.
     */
    private float layoutScale = 1;
    private boolean freeStyleView;
    private final Paint indicatorPaint = new Paint();
    /**
     * This is how many pixels a single finger may drift before the touch counts as a drag rather
     * than a tap.
     */
    private final int touchSlop;
    // Gesture state: the down point in view coordinates, and the last focus, span and angle
    private float downX, downY, lastX, lastY, lastSpan, lastAngle;
    private boolean dragged;
    // Set when a finger is added or lifted, so the next move starts from the new pointers
    private boolean restartGesture;

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp, for example 9 px on a screen of density 3.
        indicatorPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFreeStyleView(boolean freeStyleView) {
        this.freeStyleView = freeStyleView;
    }

    public void setCollagePortionSelectionListener(CollagePortionSelectionListener collagePortionSelectionListener) {
        this.collagePortionSelectionListener = collagePortionSelectionListener;
    }

    public void setSelectedCollagePortionIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setCollageBackground(Drawable collageBackground) {
        this.collageBackground = collageBackground;
        invalidate();
    }

    public void setCollagePortions(List<CollagePortion> collagePortions) {
        this.collagePortions = collagePortions;
        // The old selection may not belong to the new list, so it is dropped without calling the
        // listener.
        selectedCollagePortion = null;
        invalidate();
    }

    public List<CollagePortion> getCollagePortions() {
        return collagePortions;
    }

    public void refreshDrawing() {
        invalidate();
    }

    public void setLayoutScale(float layoutScale) {
        this.layoutScale = layoutScale;
        invalidate();
    }

    /**
     * Only changes the outline; the listener is not called.
     */
    public void setSelection(CollagePortion collagePortion) {
        selectedCollagePortion = collagePortion;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The geometry of CollageUtil.drawCollagePortionsToCanvas(canvas, portions, 1, layoutScale,
        // background), taken from the view's size: the canvas may be larger than the view.
        canvas.save();
        if (collageBackground != null) {
            // The background takes the view's bounds and is drawn before the scale, so it always
            // fills the view unscaled.
            collageBackground.setBounds(0, 0, getWidth(), getHeight());
            collageBackground.draw(canvas);
        }
        // With layoutScale 0.9 on a view 1000 px wide, a portion point at x 0 is drawn at x 50.
        canvas.scale(layoutScale, layoutScale, getWidth() / 2f, getHeight() / 2f);
        for (int i = 0; i < collagePortions.size(); i++) {
            collagePortions.get(i).draw(canvas);
        }
        CollagePortion selected = selectedCollagePortion;
        if (selected != null) {
            // Holding the portion's lock while its path is stroked keeps the read apart from any
            // code that changes the path under the same lock.
            synchronized (selected) {
                canvas.drawPath(selected.getActivePath(), indicatorPaint);
            }
        }
        // Restoring undoes the scale so that nothing after this draw inherits it.
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragged = false;
                restartGesture = false;
                recordGesture(event);
                // Portion paths are in unscaled collage coordinates, so the down point is mapped
                // back through the layout scale before the hit test.
                touchedCollagePortion = findCollagePortionAt(toCollageX(downX), toCollageY(downY));
                if (touchedCollagePortion != null) {
                    // Selection happens on down, before it is known whether the gesture is a tap
                    // or a drag, so dragging a portion also selects it.
                    selectedCollagePortion = touchedCollagePortion;
                    invalidate();
                    if (collagePortionSelectionListener != null) {
                        collagePortionSelectionListener.onCollagePortionSelect(touchedCollagePortion, collagePortions.indexOf(touchedCollagePortion));
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A change in finger count shifts the focus and span, so comparing against the
                // saved values would jump; the flag makes the next move re-record them instead.
                restartGesture = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture that starts on empty space never moves anything.
                if (touchedCollagePortion == null) break;
                if (restartGesture) {
                    restartGesture = false;
                    // Marking the gesture as dragged keeps the final up from counting as a click
                    // after a multi-finger gesture.
                    dragged = true;
                    recordGesture(event);
                    break;
                }
                // For example, with a touch slop of 24 px, one finger moved 10 px right and 10 px
                // down is about 14.1 px away, still a possible tap, so nothing moves; a second
                // finger skips this check.
                if (!dragged && event.getPointerCount() < 2 && Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop) {
                    break;
                }
                dragged = true;
                moveScaleRotate(event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    if (touchedCollagePortion != null) {
                        if (collagePortionSelectionListener != null) {
                            collagePortionSelectionListener.onCollagePortionClicked(touchedCollagePortion, collagePortions.indexOf(touchedCollagePortion));
                        }
                    } else {
                        // A tap on empty space clears the outline and tells the listener.
                        selectedCollagePortion = null;
                        invalidate();
                        if (collagePortionSelectionListener != null) {
                            collagePortionSelectionListener.onCollagePortionUnSelect();
                        }
                    }
                }
                touchedCollagePortion = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture with neither a click nor an unselect.
                touchedCollagePortion = null;
                break;
        }
        // Consuming every event, including a down on empty space, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    private void moveScaleRotate(MotionEvent event) {
        float x = getFocusX(event);
        float y = getFocusY(event);
        // Distances on screen are layoutScale times those in the collage
        touchedCollagePortion.moveImage((x - lastX) / layoutScale, (y - lastY) / layoutScale);
        if (event.getPointerCount() > 1) {
            float cx = toCollageX(x);
            float cy = toCollageY(y);
            if (freeStyleView) {
                // A free-style portion grows about its own centre, the point it rotates about
                RectF activeRect = touchedCollagePortion.getActiveRect();
                cx = activeRect.centerX();
                cy = activeRect.centerY();
            }
            // The ratio of spans gives the step: fingers going from 200 to 300 px apart scale by
            // 1.5. The pointer-down restart records a two-finger span and angle before the first
            // two-finger move reaches this line.
            touchedCollagePortion.scaleImage(getSpan(event) / lastSpan, cx, cy);
            touchedCollagePortion.rotateImage(getAngle(event) - lastAngle);
        }
        // Saving the gesture state here makes each move a delta from the one before.
        recordGesture(event);
    }

    private void recordGesture(MotionEvent event) {
        lastX = getFocusX(event);
        lastY = getFocusY(event);
        // With a single finger the span and angle keep their last two-finger values.
        if (event.getPointerCount() > 1) {
            lastSpan = getSpan(event);
            lastAngle = getAngle(event);
        }
    }

    // The gesture uses the first two pointers only
    private static float getFocusX(MotionEvent event) {
        return event.getPointerCount() > 1 ? (event.getX(0) + event.getX(1)) / 2 : event.getX();
    }

    private static float getFocusY(MotionEvent event) {
        return event.getPointerCount() > 1 ? (event.getY(0) + event.getY(1)) / 2 : event.getY();
    }

    private static float getSpan(MotionEvent event) {
        // For example, pointers at (0, 0) and (300, 400) give 500.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float getAngle(MotionEvent event) {
        // The angle runs from pointer 0 to pointer 1, with y pointing down, so clockwise turns on
        // screen increase it.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    // A view point mapped back through the layout scale about the centre
    private float toCollageX(float x) {
        // For example, with a width of 1000 and a scale of 0.5, x 300 maps to (300 - 500) / 0.5 +
        // 500 = 100.
        return (x - getWidth() / 2f) / layoutScale + getWidth() / 2f;
    }

    private float toCollageY(float y) {
        return (y - getHeight() / 2f) / layoutScale + getHeight() / 2f;
    }

    // The topmost portion, the last drawn, whose active path holds the point
    private CollagePortion findCollagePortionAt(float x, float y) {
        // Searching from last to first returns the topmost portion when portions overlap.
        for (int i = collagePortions.size() - 1; i >= 0; i--) {
            CollagePortion collagePortion = collagePortions.get(i);
            Region region = new Region();
            synchronized (collagePortion) {
                Path activePath = collagePortion.getActivePath();
                RectF bounds = new RectF();
                activePath.computeBounds(bounds, true);
                // The clip is the path bounds rounded outward, so no part of the path is cut off;
                // Region works in whole pixels, which is why the point is rounded below.
                region.setPath(activePath, new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                        (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
            }
            if (region.contains(Math.round(x), Math.round(y))) {
                return collagePortion;
            }
        }
        return null;
    }
}
