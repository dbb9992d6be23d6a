/*
 * Touches change the selected layer's fractional centre, width and rotation, and each change ends
 * in invalidate so onDraw repaints from the list. The list belongs to the caller:
 * setLayerObjectList keeps the reference, refresh must follow outside changes, and a delete tap
 * only hands the layer to the listener. The listener is called without a null check, so it is set
 * before touches arrive.
 */
package com.mellarix.photo.photo_edit.Layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the image in the active rect with the layers over it. Touching a layer selects it; one
 * finger drags it, two pinch and rotate it; the handle on its top-right corner deletes it. The
 * part outside the active rect is covered with the inactive colour, as layers are cut there.
 */
public class LayerView extends View {

    public interface Listener {
        // a layer is being touched: the chrome around the image may hide
        void onShow(LayerView layerView);

        // the touch ended
        void onHide(LayerView layerView);

        /**
         * Gets the layer under the tapped handle; the view has already deselected it but leaves
         * the list as it is, so taking it out of the list is left to the listener.
         */
        void onLayerObjectRemove(LayerObject layerObject);
    }

    private Listener listener;
    private int inactiveColor;
    private Bitmap image;
    /**
     * Starts empty so drawing and touches work before a list is set; the view keeps the given
     * reference, not a copy.
     */
    private LayerObjectList layerObjectList = new LayerObjectList();
    private final RectF activeRect = new RectF();

    private LayerObject selected;
    /**
     * List size at the last refresh, compared to tell an added layer from other changes.
     */
    private int refreshedSize;
    /**
     * True from an onShow until its onHide, so onHide follows only a press that hit a layer.
     */
    private boolean showing;
    /**
     * Set when a finger goes down or up mid-gesture, so the next move only records new reference
     * values instead of jumping.
     */
    private boolean gestureRestart;
    private float lastX, lastY, lastDistance, lastAngle;
    private final float handleRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LayerView(Context context) {
        super(context);
        // 12 dp in pixels; density 2 gives a 24 px handle radius.
        handleRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
        invalidate();
    }

    public void setImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    public void setLayerObjectList(LayerObjectList layerObjectList) {
        this.layerObjectList = layerObjectList;
        refresh();
    }

    public void setActiveRect(float left, float top, float right, float bottom) {
        activeRect.set(left, top, right, bottom);
        invalidate();
    }

    /**
     * Redraws after the list changed; a newly added layer becomes the selected one.
     */
    public void refresh() {
        // Example: two layers at the last refresh and one appended gives size 3 > 2, so the third
        // becomes selected; if the selected layer was removed, the topmost one is selected, or
        // null on an empty list.
        if (layerObjectList.size() > refreshedSize || !layerObjectList.contains(selected)) {
            selected = layerObjectList.isEmpty() ? null : layerObjectList.get(layerObjectList.size() - 1);
        }
        refreshedSize = layerObjectList.size();
        invalidate();
    }

    public long getShowHideAnimationDuration() {
        return 200;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) canvas.drawBitmap(image, null, activeRect, null);
        for (int i = 0; i < layerObjectList.size(); i++) {
            layerObjectList.get(i).draw(canvas, activeRect);
        }
        canvas.save();
        canvas.clipOutRect(activeRect);
        // Keeps the colour's RGB but forces alpha to 0xB0 so the outside stays partly visible;
        // drawn after the layers, so any part of a layer past the rect is covered too.
        canvas.drawColor((inactiveColor & 0x00FFFFFF) | 0xB0000000);
        canvas.restore();

        if (selected != null) {
            // Corners come as left-top, right-top, right-bottom, left-bottom, so c[2], c[3] is the
            // top-right corner where the delete handle sits.
            float[] c = selected.getCorners(activeRect);
            Path outline = new Path();
            outline.moveTo(c[0], c[1]);
            for (int i = 2; i < c.length; i += 2) outline.lineTo(c[i], c[i + 1]);
            outline.close();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(handleRadius / 6);
            paint.setColor(Color.WHITE);
            canvas.drawPath(outline, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(c[2], c[3], handleRadius, paint);
            paint.setColor(Color.WHITE);
            float d = handleRadius / 2;
            canvas.drawLine(c[2] - d, c[3] - d, c[2] + d, c[3] + d, paint);
            canvas.drawLine(c[2] - d, c[3] + d, c[2] + d, c[3] - d, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX(), y = event.getY();
                if (selected != null) {
                    float[] c = selected.getCorners(activeRect);
                    // The hit area is 1.5 times the drawn radius, and it is checked before
                    // hit-testing the layers, so the handle wins even where it overlaps another
                    // layer.
                    if (Math.hypot(x - c[2], y - c[3]) <= handleRadius * 1.5f) {
                        LayerObject removed = selected;
                        selected = null;
                        listener.onLayerObjectRemove(removed);
                        return true;
                    }
                }
                selected = null;
                // Searches from the end of the list, which is drawn last and so on top, so the
                // visible layer wins where layers overlap; a miss leaves nothing selected.
                for (int i = layerObjectList.size() - 1; i >= 0; i--) {
                    if (layerObjectList.get(i).contains(x, y, activeRect)) {
                        selected = layerObjectList.get(i);
                        break;
                    }
                }
                if (selected != null) {
                    showing = true;
                    listener.onShow(this);
                }
                gestureRestart = false;
                lastX = x;
                lastY = y;
                // Zero, so the first two-finger move only records distance and angle instead of
                // scaling by a ratio to nothing.
                lastDistance = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                gestureRestart = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) return true;
                // Two fingers give the distance and angle between them; one gives its position.
                float px = event.getX(0), py = event.getY(0);
                float distance = 0, angle = 0;
                boolean pinch = event.getPointerCount() > 1;
                if (pinch) {
                    distance = (float) Math.hypot(event.getX(1) - px, event.getY(1) - py);
                    angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - py, event.getX(1) - px));
                    px = (px + event.getX(1)) / 2;
                    py = (py + event.getY(1)) / 2;
                }
                if (!gestureRestart) {
                    // Pixel moves become fractions of the rect; 50 px on a 500 px wide rect adds
                    // 0.1 to centerX.
                    selected.centerX += (px - lastX) / activeRect.width();
                    selected.centerY += (py - lastY) / activeRect.height();
                    // Example: fingers 200 px apart, then 300 px, multiply width by 1.5; the
                    // change in angle, in degrees, adds to rotation.
                    if (pinch && lastDistance > 0) {
                        selected.width *= distance / lastDistance;
                        selected.rotation += angle - lastAngle;
                    }
                }
                gestureRestart = false;
                lastX = px;
                lastY = py;
                lastDistance = distance;
                lastAngle = angle;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (showing) {
                    showing = false;
                    listener.onHide(this);
                }
                return true;
        }
        return true;
    }
}
