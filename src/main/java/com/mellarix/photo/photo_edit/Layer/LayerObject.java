package com.mellarix.photo.photo_edit.Layer;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.StaticLayout;

/**
 * A layer placed relative to the image rect: its centre is a fraction of the rect, its width a
 * fraction of the rect's width, so it draws the same on the preview and on the full image. The
 * content is a text layout, scaled to that width.
 */
public abstract class LayerObject {
    public float centerX = 0.5f;
    public float centerY = 0.5f;
    public float width = 0.3f;
    public float rotation;

    private StaticLayout layout;

    protected abstract StaticLayout makeLayout();

    /**
     * A new layer of the same kind and content with this one's place, size and rotation.
     */
    protected abstract LayerObject newCopy();

    public LayerObject copy() {
        LayerObject copy = newCopy();
        copy.centerX = centerX;
        copy.centerY = centerY;
        copy.width = width;
        copy.rotation = rotation;
        return copy;
    }

    /**
     * Drops the cached layout after the content changed.
     */
    protected void invalidateLayout() {
        layout = null;
    }

    private StaticLayout getLayout() {
        if (layout == null) layout = makeLayout();
        return layout;
    }

    private float getScale(RectF imageRect) {
        return width * imageRect.width() / Math.max(getLayout().getWidth(), 1);
    }

    public void draw(Canvas canvas, RectF imageRect) {
        StaticLayout layout = getLayout();
        float scale = getScale(imageRect);
        canvas.save();
        canvas.translate(imageRect.left + centerX * imageRect.width(), imageRect.top + centerY * imageRect.height());
        canvas.rotate(rotation);
        canvas.scale(scale, scale);
        canvas.translate(-layout.getWidth() / 2f, -layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The layer's corners in canvas coordinates: left-top, right-top, right-bottom, left-bottom.
     */
    public float[] getCorners(RectF imageRect) {
        StaticLayout layout = getLayout();
        float scale = getScale(imageRect);
        float hw = layout.getWidth() * scale / 2, hh = layout.getHeight() * scale / 2;
        float[] corners = {-hw, -hh, hw, -hh, hw, hh, -hw, hh};
        double angle = Math.toRadians(rotation);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float cx = imageRect.left + centerX * imageRect.width(), cy = imageRect.top + centerY * imageRect.height();
        for (int i = 0; i < corners.length; i += 2) {
            float x = corners[i], y = corners[i + 1];
            corners[i] = cx + x * cos - y * sin;
            corners[i + 1] = cy + x * sin + y * cos;
        }
        return corners;
    }

    public boolean contains(float x, float y, RectF imageRect) {
        StaticLayout layout = getLayout();
        float scale = getScale(imageRect);
        double angle = Math.toRadians(-rotation);
        float dx = x - (imageRect.left + centerX * imageRect.width()), dy = y - (imageRect.top + centerY * imageRect.height());
        float lx = (float) (dx * Math.cos(angle) - dy * Math.sin(angle));
        float ly = (float) (dx * Math.sin(angle) + dy * Math.cos(angle));
        return Math.abs(lx) <= layout.getWidth() * scale / 2 && Math.abs(ly) <= layout.getHeight() * scale / 2;
    }
}
