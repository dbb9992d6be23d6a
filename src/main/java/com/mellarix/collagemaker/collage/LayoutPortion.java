/*
 * One clipped cell of a layout: a Path, its cached bounds, a bitmap and the matrix that places the
 * bitmap. setPath must come before setupDefaultImageParams and the rotate calls, because they read
 * the cached bounds. Gesture calls post-concatenate moves, scales and rotations onto the matrix,
 * and draw clips to the path before painting through it.
 */
package com.mellarix.collagemaker.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class LayoutPortion {
    private Path path;
    private RectF pathBounds;
    private Bitmap image;
    private Matrix imageMatrix;
    private Paint paint;

    public LayoutPortion() {
        path = new Path();
        pathBounds = new RectF();
        imageMatrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    public void setPath(Path path) {
        if (path == null) {
            throw new IllegalArgumentException("Path can't be null.");
        }
        this.path = path;
        // Only setPath refreshes pathBounds; editing the Path object afterwards leaves the bounds
        // stale.
        path.computeBounds(pathBounds, true);
    }

    public Path getPath() {
        return path;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Order matters: translate to (x, y), scale about that same point so the image's top-left
     * corner stays at (x, y), then rotate about the path's centre.
     */
    public void setImageParams(float x, float y, float scale, float rotation) {
        imageMatrix.setTranslate(x, y);
        imageMatrix.postScale(scale, scale, x, y);
        imageMatrix.postRotate(rotation, pathBounds.centerX(), pathBounds.centerY());
    }

    public Matrix getImageMatrix() {
        return imageMatrix;
    }

    public RectF getPathBounds() {
        return pathBounds;
    }

    /**
     * Center-crops the image. For 200x100 bounds and a 100x100 image, pathRatio 2 is not below 1,
     * so scale = 200/100 = 2, and the 200x200 image extends 50 px past the top and bottom, hidden
     * by the clip. With no image the matrix stays identity.
     */
    public void setupDefaultImageParams() {
        imageMatrix.reset();
        if (image != null) {
            float pathRatio = pathBounds.width() / pathBounds.height();
            float imageRatio = (float) image.getWidth() / image.getHeight();
            float scale;
            if (pathRatio < imageRatio) {
                scale = pathBounds.height() / image.getHeight();
            } else {
                scale = pathBounds.width() / image.getWidth();
            }
            float x = pathBounds.centerX() - (image.getWidth() * scale) / 2;
            float y = pathBounds.centerY() - (image.getHeight() * scale) / 2;
            setImageParams(x, y, scale, 0);
        }
    }

    public void moveImagePosition(float diffX, float diffY) {
        imageMatrix.postTranslate(diffX, diffY);
    }

    public void scaleImage(float scale, float focusX, float focusY) {
        imageMatrix.postScale(scale, scale, focusX, focusY);
    }

    public void rotateImage(float rotation) {
        imageMatrix.postRotate(rotation, pathBounds.centerX(), pathBounds.centerY());
    }

    public void draw(Canvas canvas) {
        draw(canvas, image);
    }

    public void draw(Canvas canvas, Bitmap image) {
        // save and restore keep the path clip from leaking into later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(path);
        if (image != null) {
            canvas.drawBitmap(image, imageMatrix, paint);
        }
        canvas.restore();
    }
}
