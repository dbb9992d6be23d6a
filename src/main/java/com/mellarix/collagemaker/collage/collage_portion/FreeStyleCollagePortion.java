package com.mellarix.collagemaker.collage.collage_portion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A portion drawn as a bordered rectangle that moves with the matrix, turns with its rotation and
 * stretches the bitmap to fill.
 */
public class FreeStyleCollagePortion extends CollagePortion {

    // reusing values to avoid new objects creation at runtime, and to avoid probable GC invocation
    private Path tempPath = new Path();
    private Matrix tempMatrix = new Matrix();
    private RectF tempPathBounds = new RectF();
    private float borderWidth;
    private int borderColor = Color.WHITE;

    public FreeStyleCollagePortion(Path path, Bitmap image, float borderWidth) {
        super(path, image);
        this.borderWidth = borderWidth;
    }

    ///////
    /////// Setters

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    ///////
    /////// Active Area

    /**
     * The area that can receive touch events. A combination of path and border
     */
    @Override
    public RectF getActiveRect() {
        // set the temp path to current values
        tempPath.set(getPath());
        tempMatrix.set(getMatrix());
        // compute and apply transformations
        tempPath.computeBounds(tempPathBounds, true);
        tempMatrix.mapRect(tempPathBounds);

        // The stroke is centered on the edge, so half the border lies outside; a border of 10
        // widens each side by 5.
        tempPathBounds.left -= borderWidth / 2;
        tempPathBounds.top -= borderWidth / 2;
        tempPathBounds.right += borderWidth / 2;
        tempPathBounds.bottom += borderWidth / 2;

        // A new rectangle so callers never hold the reused temp bounds.
        return new RectF(tempPathBounds.left, tempPathBounds.top, tempPathBounds.right, tempPathBounds.bottom);
    }

    /**
     * The real path, after applying transformation. Not the one built with edges
     */
    @Override
    public Path getActivePath() {
        // get the active rectangle area
        RectF touchBounds = getActiveRect();
        // reuse the temp path
        tempPath.reset();
        // add the rectangle with the required border to the path
        tempPath.addRect(touchBounds, Path.Direction.CW);
        // reset the matrix before reuse
        tempMatrix.reset();
        // apply rotation
        tempMatrix.setRotate(getRotation(), touchBounds.centerX(), touchBounds.centerY());
        // transform the path into active path before anyone can see it. Transform changes values of the fist parameter
        tempPath.transform(tempMatrix);
        // return independent Path
        return new Path(tempPath);
    }

    @Override
    public void resetParams() {
        // reset all transformations to get the initial image
        getMatrix().reset();
    }

    @Override
    public synchronized void draw(Canvas canvas, Bitmap bitmap) {
        if (bitmap == null) return;

        // compute and apply image transformations to bounds
        getPath().computeBounds(tempPathBounds, true);
        getMatrix().mapRect(tempPathBounds);

        RectF bounds = tempPathBounds;

        // store canvas state to be independent of rotation ops
        canvas.save();
        // rotate by portion rotation degree
        canvas.rotate(getRotation(), bounds.centerX(), bounds.centerY());
        // apply image
        canvas.drawBitmap(bitmap, null, bounds, getPaint());

        // apply the border
        Paint paint = getPaint();
        // The Paint is shared with the bitmap draw, so its style, color and width are saved and
        // restored around the border.
        Paint.Style lastStyle = paint.getStyle();
        int lastColor = paint.getColor();
        float lastWidth = paint.getStrokeWidth();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);

        // draw the border with bounds
        canvas.drawRect(bounds, paint);

        paint.setStyle(lastStyle);
        paint.setColor(lastColor);
        paint.setStrokeWidth(lastWidth);

        // restore the canvas state after rotation
        canvas.restore();
    }
}
