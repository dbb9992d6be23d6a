package com.mellarix.photo.photo_edit.Perspective;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Shows the image with its perspective changed. A horizontal factor stretches the right edge
 * (positive) or the left edge (negative) up and down; a vertical factor widens the bottom edge
 * (positive) or the top edge (negative). The stretched image always covers the image rect, and
 * what falls outside it, which the result leaves out, is shaded in the ineffective colour.
 */
public class PerspectiveView extends View {
    // the factors' largest size (PerspectiveFragment's range); the fitted image leaves room for it
    private static final float MAX_FACTOR = 0.4f;

    private Bitmap image;
    private float horizontalFactor;
    private float verticalFactor;
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint ineffectiveRegionPaint = new Paint();

    public PerspectiveView(Context context) {
        super(context);
    }

    public void setIneffectiveRegionColor(int color) {
        ineffectiveRegionPaint.setColor(color);
        ineffectiveRegionPaint.setAlpha(0xCC);
        invalidate();
    }

    public void setImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    public void setPerspectiveFactors(float horizontalFactor, float verticalFactor) {
        this.horizontalFactor = horizontalFactor;
        this.verticalFactor = verticalFactor;
        invalidate();
    }

    public float getHorizontalPerspectiveFactor() {
        return horizontalFactor;
    }

    public void setHorizontalPerspectiveFactor(float horizontalFactor) {
        this.horizontalFactor = horizontalFactor;
        invalidate();
    }

    public float getVerticalPerspectiveFactor() {
        return verticalFactor;
    }

    public void setVerticalPerspectiveFactor(float verticalFactor) {
        this.verticalFactor = verticalFactor;
        invalidate();
    }

    /**
     * The image's rect in this view: centred, and small enough that the largest stretch still
     * shows.
     */
    public RectF getImageRectInView() {
        if (image == null) return new RectF();
        float scale = Math.min(getWidth() / (image.getWidth() * (1 + MAX_FACTOR)), getHeight() / (image.getHeight() * (1 + MAX_FACTOR)));
        float w = image.getWidth() * scale;
        float h = image.getHeight() * scale;
        return new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) return;
        RectF rect = getImageRectInView();
        canvas.save();
        canvas.translate(rect.left, rect.top);
        canvas.scale(rect.width() / image.getWidth(), rect.height() / image.getHeight());
        canvas.concat(getPerspectiveMatrix(image.getWidth(), image.getHeight(), horizontalFactor, verticalFactor));
        canvas.drawBitmap(image, 0, 0, imagePaint);
        canvas.restore();

        canvas.drawRect(0, 0, getWidth(), rect.top, ineffectiveRegionPaint);
        canvas.drawRect(0, rect.bottom, getWidth(), getHeight(), ineffectiveRegionPaint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, ineffectiveRegionPaint);
        canvas.drawRect(rect.right, rect.top, getWidth(), rect.bottom, ineffectiveRegionPaint);
    }

    /**
     * Maps the image's corners onto the stretched quadrilateral. Example: horizontal 0.2 on a
     * 100 px high image moves the right corners 10 px up and down.
     */
    private static Matrix getPerspectiveMatrix(float w, float h, float horizontalFactor, float verticalFactor) {
        float[] src = {0, 0, w, 0, w, h, 0, h};
        float[] dst = src.clone();
        float dy = Math.abs(horizontalFactor) * h / 2;
        if (horizontalFactor > 0) {
            dst[3] -= dy;
            dst[5] += dy;
        } else if (horizontalFactor < 0) {
            dst[1] -= dy;
            dst[7] += dy;
        }
        float dx = Math.abs(verticalFactor) * w / 2;
        if (verticalFactor > 0) {
            dst[6] -= dx;
            dst[4] += dx;
        } else if (verticalFactor < 0) {
            dst[0] -= dx;
            dst[2] += dx;
        }
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        return matrix;
    }

    /**
     * The image as PerspectiveView shows it inside the image rect, at the image's size; factors
     * 0, 0 return the image itself.
     */
    public static Bitmap getPerspectiveCorrectedImage(Bitmap image, float horizontalFactor, float verticalFactor) {
        if (horizontalFactor == 0 && verticalFactor == 0) return image;
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.concat(getPerspectiveMatrix(image.getWidth(), image.getHeight(), horizontalFactor, verticalFactor));
        canvas.drawBitmap(image, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }
}
