package com.mellarix.collagemaker.collage.collage_portion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A portion that can move, rotate and scale, but with no borders
 */
public class FixedCollagePortion extends CollagePortion {

    private RectF pathBounds = new RectF();

    public FixedCollagePortion(Path path, Bitmap image) {
        super(path, image);
        // On the first call pathBounds is still empty, so compute only records the bounds and does
        // no scaling.
        compute();
        // Must run after compute because the fit uses pathBounds.
        resetParams();
    }

    @Override
    public void setPath(Path path) {
        super.setPath(path);
        // Rescales the current matrix to the new bounds instead of resetting it.
        compute();
    }

    @Override
    public void setImage(Bitmap image) {
        super.setImage(image);
    }

    /**
     * Happens when a new path is set. Needs to be re-calculated according to the mask.
     */
    private void compute() {
        // help the image fit the area with no gaps. The initial fit would be awful otherwise
        RectF oldBounds = new RectF(pathBounds);
        // this step is stretching, getPath and pathBounds
        getPath().computeBounds(pathBounds, true);
        // if both dimensions are not 0
        if (oldBounds.width() > 0 && oldBounds.height() > 0) {
            // get the scaling size, not just stretch, so without distortion
            float heightScale = pathBounds.height() / oldBounds.height();
            float widthScale = pathBounds.width() / oldBounds.width();
            // fit the area with no borders: the larger ratio covers both sides
            float scale = heightScale > widthScale ? heightScale : widthScale;
            // scale the area to at least fit before other stuff were done
            getMatrix().postScale(scale, scale, pathBounds.centerX(), pathBounds.centerY());
        }
    }

    /**
     * Scale that makes the image cover the path bounds. Example: path 100x100, image 400x200 fits
     * height 100/200, giving 0.5 and a 200x100 image. Needs a non-null image.
     */
    private float getImageCenterCropScale() {
        float pathRatio = pathBounds.width() / pathBounds.height();
        float imageRatio = (float) getImage().getWidth() / (float) getImage().getHeight();

        float targetSide = pathRatio < imageRatio ? pathBounds.height() : pathBounds.width();
        float targetImageSide = pathRatio < imageRatio ? getImage().getHeight() : getImage().getWidth();

        return targetSide / targetImageSide;
    }

    @Override
    public RectF getActiveRect() {
        // Returns the internal rectangle itself, so changing it changes this portion.
        return pathBounds;
    }

    @Override
    public Path getActivePath() {
        return getPath();
    }

    @Override
    public void resetParams() {
        //reset params
        getMatrix().reset();
        //if there is an image, fit to portion and center inside
        float scale = 1;
        float trX = 0, trY = 0;
        if (getImage() != null) {
            scale = getImageCenterCropScale();
            //coords to match the center
            trX = pathBounds.centerX() - getImage().getWidth() * scale / 2;
            trY = pathBounds.centerY() - getImage().getHeight() * scale / 2;
        }
        //layout to center of path in screen view
        setParams(trX, trY, scale, 0);
    }

    @Override
    public synchronized void draw(Canvas canvas, Bitmap image) {
        // can be null if the bitmap has not loaded yet
        if (image == null) return;
        // save the current canvas to be restored later
        canvas.save();
        //clip the path with border
        canvas.clipPath(getPath());
        // get matrix values
        float[] values = getMatrixValues();
        // get matrix translation+ scale help in getting the absolute values of matrix not in bitmap
        float imageCenterX = values[Matrix.MTRANS_X] + (image.getWidth() * values[Matrix.MSCALE_X] / 2f);
        // imageCenterX and imageCenterY give the on-screen center of the scaled bitmap, so rotation
        // turns the image about its own center.
        float imageCenterY = values[Matrix.MTRANS_Y] + (image.getHeight() * values[Matrix.MSCALE_Y] / 2f);
        // rotate canvas
        canvas.rotate(getRotation(), imageCenterX, imageCenterY);
        // apply image
        canvas.drawBitmap(image, getMatrix(), getPaint());
        // restore canvas for other tools to work with
        canvas.restore();
    }
}
