/*
 * Abstract base for one cell of a collage: it keeps a non-null clip path, an optional bitmap, a
 * transform matrix and a separate rotation angle in degrees, plus a shared anti-aliased paint and
 * details for cells that hold a video. Gesture methods add onto the matrix and angle, setParams
 * replaces them, and subclasses turn that state into touch areas, a reset layout and the actual
 * drawing. draw(Canvas) just passes the stored bitmap to draw(Canvas, Bitmap).
 */
package com.mellarix.collagemaker.collage.collage_portion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;

public abstract class CollagePortion {

    private static final String TAG = "CollagePortion";
    private Path path;
    private Matrix matrix = new Matrix();
    /**
     * Reused buffer for getMatrixValues, so every call returns the same array, overwritten with
     * the current matrix.
     */
    private float[] matrixValues = new float[9];
    private Paint paint = new Paint();
    /**
     * Kept apart from the matrix; subclasses apply it when drawing.
     */
    private float rotation;
    private Bitmap image;

    //video
    public enum Type {
        IMAGE, VIDEO
    }
    private Type type = Type.IMAGE;
    private Uri photoOrVideoUri;
    private long startTimeMsIfVideo;    //video trimming
    private long endTimeMsIfVideo;      //video trimming
    private boolean mutedIfVideo;       //video trimming

    public CollagePortion(Path path, Bitmap image) {
        // Subclasses compute bounds from this path, so null is rejected here and in setPath.
        if (path == null) throw new IllegalArgumentException("Path can't be null.");
        this.path = path;
        this.image = image;
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    ///////
    /////// Getters

    public Path getPath() {
        return path;
    }

    ///////
    /////// Setters

    /**
     * @param path changes the mask of image
     */
    public void setPath(Path path) {
        if (path == null) throw new IllegalArgumentException("Path can't be null.");
        this.path = path;
    }

    /**
     * Important: the image will not be set in setParams().
     * @param image changes the image
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void moveImage(float distX, float distY) {
        // Post-concatenated, so the shift applies in screen space after any existing scale: moving
        // by (5, 0) moves the image 5 pixels right whatever its zoom.
        matrix.postTranslate(distX, distY);
    }

    public void scaleImage(float scale, float cx, float cy) {
        matrix.postScale(scale, scale, cx, cy);
    }

    public void rotateImage(float rotation) {
        // Adds a delta in degrees without wrapping: 30 then 15 gives 45, and repeated turns can
        // pass 360.
        this.rotation += rotation;
    }

    /**
     * Sets the matrix and rotation
     */
    public void setParams(float translateX, float translateY,
                          float scale, float rotation) {
        this.matrix.setTranslate(translateX, translateY);
        // Scaling pivots on the translation point, so the image's top-left corner stays at
        // (translateX, translateY): with (10, 20) and scale 2, image point (5, 0) maps to (20,
        // 20).
        this.matrix.postScale(scale, scale, translateX, translateY);
        this.rotation = rotation;
    }

    public Bitmap getImage() {
        return image;
    }

    public Paint getPaint() {
        return paint;
    }

    public Matrix getMatrix() {
        // Returns the live matrix, so callers that change it change this portion.
        return matrix;
    }

    public float[] getMatrixValues() {
        matrix.getValues(matrixValues);
        return matrixValues;
    }

    public float getRotation() {
        return rotation;
    }

    ///////
    /////// Active Area

    /**
     * The area that can receive touch events. A combination of path and border
     */
    public abstract RectF getActiveRect();

    /**
     * The real path, after applying transformation. Not the one built with edges
     */
    public abstract Path getActivePath();

    public abstract void resetParams();

    ///////
    /////// Draw Tools

    public synchronized void draw(Canvas canvas) {
        draw(canvas, getImage());
    }

    /**
     * this is where the magic happens
     */
    public abstract void draw(Canvas canvas, Bitmap image);

    ///////////////
    /////////// Video Setters
    ///////////////
    public void setType(Type type) {
        this.type = type;
    }

    public void setPhotoOrVideoUri(Uri photoOrVideoUri) {
        this.photoOrVideoUri = photoOrVideoUri;
    }

    public void setStartTimeMsIfVideo(long startTimeMsIfVideo) {
        this.startTimeMsIfVideo = startTimeMsIfVideo;
    }

    public void setEndTimeMsIfVideo(long endTimeMsIfVideo) {
        this.endTimeMsIfVideo = endTimeMsIfVideo;
    }

    public void setMutedIfVideo(boolean mutedIfVideo) {
        this.mutedIfVideo = mutedIfVideo;
    }

    ///////////////
    /////////// Video Getters
    ///////////////

    public Type getType() {
        return type;
    }

    public Uri getPhotoOrVideoUri() {
        return photoOrVideoUri;
    }

    public long getStartTimeMsIfVideo() {
        return startTimeMsIfVideo;
    }

    public long getEndTimeMsIfVideo() {
        return endTimeMsIfVideo;
    }

    public boolean isMutedIfVideo() {
        return mutedIfVideo;
    }
}
