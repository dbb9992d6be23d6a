/*
 * Draws and edits a focus area over the image and reports it to a listener. The area is a rect
 * held as fractions of the view size, plus a rotation in degrees. Touches move, scale and turn it,
 * setters replace it, and onDraw scales it back to pixels. The type picks the shape: 1 is an oval,
 * any other non-zero value is two parallel lines, and 0 draws nothing and ignores touches. Only
 * setFocusType and finger moves call the listener; the two setDefault methods only redraw.
 */
package com.mellarix.photo.photo_edit.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The focus area over the image: type 1 radial (an ellipse), type 2 linear (a band), 0 off. One
 * finger moves it; two fingers resize and rotate it. The rect is kept as fractions of the view
 * (which covers the image) and every change is reported through the FocusListener.
 */
public class FocusView extends View {

    public interface FocusListener {
        void onFocus(int type, float rectL, float rectT, float rectR, float rectB, float rotation, FocusView focusView);
    }

    private int type;
    private final RectF normalizedRect = new RectF();
    private float rotation;
    private FocusListener focusListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Where the gesture was last seen: the first finger's position in pixels and, for two fingers,
     * their distance in pixels and the angle in degrees of the line from the first to the second.
     * Each move applies only the change since these values.
     */
    private float lastX, lastY, lastDistance, lastAngle;

    public FocusView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // A 2dp line, so 4px on a density-2 screen.
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setFocusListener(FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    /**
     * A new type starts from its own default area.
     */
    public void setFocusType(int type) {
        // Setting the same type again keeps the area and rotation, but the listener is still
        // called.
        if (type != this.type) {
            this.type = type;
            setDefaultRect();
            rotation = 0;
        }
        notifyFocus();
    }

    /**
     * An empty rect (nothing stored yet) keeps the type's default area.
     */
    public void setDefaultNormalizedFocusRect(RectF rect) {
        if (rect.width() > 0 && rect.height() > 0) {
            // The values are copied, so later changes to the argument do not move the focus.
            normalizedRect.set(rect);
        } else {
            setDefaultRect();
        }
        invalidate();
    }

    public void setDefaultRotation(float rotation) {
        this.rotation = rotation;
        invalidate();
    }

    private void setDefaultRect() {
        if (type == 2) {
            // a band three images wide, so it still crosses the image when turned
            normalizedRect.set(-1f, 0.4f, 2f, 0.6f);
        } else {
            // Radial default: a centred area 0.4 of the view wide and high.
            normalizedRect.set(0.3f, 0.3f, 0.7f, 0.7f);
        }
    }

    private void notifyFocus() {
        invalidate();
        if (focusListener != null) {
            focusListener.onFocus(type, normalizedRect.left, normalizedRect.top, normalizedRect.right, normalizedRect.bottom, rotation, this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no focus the touch is not consumed.
        if (type == 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // a finger more or less: start measuring again from here
            int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            int first = skip == 0 ? 1 : 0;
            lastX = event.getX(first);
            lastY = event.getY(first);
            if (event.getPointerCount() - (skip >= 0 ? 1 : 0) >= 2) {
                // The anchors must be the two fingers that become indices 0 and 1 in the next
                // MOVE. Example: with three fingers down and index 0 lifting, first is 1 and
                // second is 2.
                int second = (skip == 0 || skip == 1) ? 2 : 1;
                lastDistance = distance(event, first, second);
                lastAngle = angle(event, first, second);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX(0);
            float y = event.getY(0);
            // Only the first finger moves the area, and the offset is in fractions: a 50px drag
            // across a 1000px-wide view moves it by 0.05.
            normalizedRect.offset((x - lastX) / getWidth(), (y - lastY) / getHeight());
            lastX = x;
            lastY = y;
            if (event.getPointerCount() >= 2) {
                float distance = distance(event, 0, 1);
                float angle = angle(event, 0, 1);
                // Guards against dividing by zero when the two fingers started at one spot.
                // Example: fingers spreading from 100px to 150px give 1.5, which turns the default
                // radial 0.3–0.7 into 0.2–0.8.
                float scale = lastDistance > 0 ? distance / lastDistance : 1;
                float cx = normalizedRect.centerX();
                float cy = normalizedRect.centerY();
                // the band keeps its length and changes its thickness only
                float halfWidth = normalizedRect.width() / 2 * (type == 2 ? 1 : scale);
                float halfHeight = normalizedRect.height() / 2 * scale;
                // Scaling about the centre makes the area grow or shrink in place.
                normalizedRect.set(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
                // The rotation adds up how far the line between the two fingers has turned since
                // the last move.
                rotation += angle - lastAngle;
                lastDistance = distance;
                lastAngle = angle;
            }
            notifyFocus();
        }
        return true;
    }

    private static float distance(MotionEvent event, int a, int b) {
        return (float) Math.hypot(event.getX(a) - event.getX(b), event.getY(a) - event.getY(b));
    }

    private static float angle(MotionEvent event, int a, int b) {
        return (float) Math.toDegrees(Math.atan2(event.getY(b) - event.getY(a), event.getX(b) - event.getX(a)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (type == 0) return;
        // Converted back to pixels at the view's current size, so the area keeps its place on the
        // view if the view is resized.
        RectF rect = new RectF(normalizedRect.left * getWidth(), normalizedRect.top * getHeight(),
                normalizedRect.right * getWidth(), normalizedRect.bottom * getHeight());
        canvas.save();
        // The shape turns about its own centre, and save/restore keeps the turn out of any later
        // drawing.
        canvas.rotate(rotation, rect.centerX(), rect.centerY());
        if (type == 1) {
            canvas.drawOval(rect, paint);
        } else {
            // The band is shown by its top and bottom edges only; at the default width of -1 to 2
            // they run past both sides of the view.
            canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
            canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
        }
        canvas.restore();
    }
}
