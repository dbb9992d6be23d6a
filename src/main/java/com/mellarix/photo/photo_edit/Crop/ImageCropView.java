/*
 * Shows a bitmap and lets the user edit the crop rect, turn and mirror that are later applied to
 * the original file. getImageMatrix is rebuilt from the current view size for each draw and touch;
 * onDraw uses it to place the image, the shade and the handles, while onTouchEvent uses its
 * inverse to turn finger movement into rect edits clamped to the bitmap. The static
 * getUprightImageSize and cropImage work from the file itself, and cropImage uses the same
 * getFitMatrix, so the result is turned, mirrored and centred as in the preview.
 */
package com.mellarix.photo.photo_edit.Crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.mellarix.collagemaker.util.BitmapOperation;

/**
 * Shows the image turned and mirrored as asked, with a crop rectangle that one finger moves
 * (inside it) or resizes (at a corner). The rectangle is kept in the image's own pixels, before
 * the turn and mirror.
 */
public class ImageCropView extends View {
    /**
     * The flags are bits and can be combined; 3 mirrors on both axes.
     */
    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;

    private Bitmap image;
    /**
     * Held in bitmap pixels before the turn and mirror, so it never has to change when rotation or
     * flipState does.
     */
    private final RectF cropRect = new RectF();
    /**
     * In degrees; getFitMatrix only checks whether a value is a multiple of 180 when deciding if
     * the sides swap.
     */
    private int imageRotation;
    private int flipState;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    // the corner being dragged as {x side, y side} of the crop rect (0 left/top, 1 right/bottom), or null to move
    private int[] draggedCorner;
    /**
     * The pointer position from the previous event, used to get per-event movement.
     */
    private float lastX, lastY;

    public ImageCropView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // Translucent black, which dims the image outside the crop rect.
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    public void setCropRect(RectF rect) {
        cropRect.set(rect);
        invalidate();
    }

    public RectF getCropRect() {
        // A copy is returned, so the rect can only be changed through setCropRect.
        return new RectF(cropRect);
    }

    public void setImageRotation(int imageRotation) {
        this.imageRotation = imageRotation;
        invalidate();
    }

    public int getImageRotation() {
        return imageRotation;
    }

    public void setFlipState(int flipState) {
        this.flipState = flipState;
        invalidate();
    }

    public int getFlipState() {
        return flipState;
    }

    /**
     * Image pixels to view pixels, with room around the image for the corner handles.
     */
    private Matrix getImageMatrix() {
        float margin = 16 * density;
        // The box is rebuilt from the current view size, so the image refits after a resize.
        return getFitMatrix(image, imageRotation, flipState, new RectF(margin, margin, getWidth() - margin, getHeight() - margin));
    }

    /**
     * Bitmap pixels to the box: turned by rotation degrees, mirrored by flipState and fitted in
     * the middle of the box.
     */
    private static Matrix getFitMatrix(Bitmap bitmap, int rotation, int flipState, RectF box) {
        boolean sideways = rotation % 180 != 0;
        float w = sideways ? bitmap.getHeight() : bitmap.getWidth();
        float h = sideways ? bitmap.getWidth() : bitmap.getHeight();
        // Example: a 1000 by 500 bitmap turned 90 degrees counts as 500 wide and 1000 tall; in a
        // 300 by 300 box the scale is min(0.6, 0.3) = 0.3, giving 150 by 300.
        float scale = Math.min(box.width() / w, box.height() / h);
        Matrix matrix = new Matrix();
        // Moving the bitmap's centre to the origin first makes the turn and mirror pivot about
        // that centre; because the mirror comes after the turn, it acts on the on-screen axes.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale((flipState & FLIP_HORIZONTAL) != 0 ? -scale : scale, (flipState & FLIP_VERTICAL) != 0 ? -scale : scale);
        matrix.postTranslate(box.centerX(), box.centerY());
        return matrix;
    }

    public RectF getImageRectInView() {
        RectF rect = new RectF(0, 0, image.getWidth(), image.getHeight());
        // mapRect stores the bounding box of the mapped corners, which matches the drawn image
        // exactly for quarter turns.
        getImageMatrix().mapRect(rect);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) return;
        canvas.drawBitmap(image, getImageMatrix(), imagePaint);

        RectF imageRect = getImageRectInView();
        RectF rect = new RectF(cropRect);
        // mapRect keeps the mapped rect sorted, so left and top are the on-screen edges even when
        // the image is mirrored.
        getImageMatrix().mapRect(rect);
        // These four bands cover the image above, below, left and right of the crop, which leaves
        // the crop area itself undimmed.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, rect.top, shadePaint);
        canvas.drawRect(imageRect.left, rect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, rect.top, rect.left, rect.bottom, shadePaint);
        canvas.drawRect(rect.right, rect.top, imageRect.right, rect.bottom, shadePaint);
        canvas.drawRect(rect, framePaint);
        float handle = 6 * density;
        // The paint is switched to fill for the handles and set back to stroke, so the next
        // frame's border is drawn as an outline again.
        framePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(rect.left, rect.top, handle, framePaint);
        canvas.drawCircle(rect.right, rect.top, handle, framePaint);
        canvas.drawCircle(rect.left, rect.bottom, handle, framePaint);
        canvas.drawCircle(rect.right, rect.bottom, handle, framePaint);
        framePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches unhandled until an image is set.
        if (image == null) return false;
        Matrix matrix = getImageMatrix();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggedCorner = null;
            // Within a 24 dp radius, the nearest corner wins; a touch farther from every corner
            // leaves draggedCorner null, which moves the whole rect.
            float nearest = 24 * density;
            for (int xSide = 0; xSide < 2; xSide++) {
                for (int ySide = 0; ySide < 2; ySide++) {
                    float[] corner = {xSide == 0 ? cropRect.left : cropRect.right, ySide == 0 ? cropRect.top : cropRect.bottom};
                    // Corners are held in bitmap pixels, so they are mapped to view pixels before
                    // being compared with the touch point.
                    matrix.mapPoints(corner);
                    float distance = (float) Math.hypot(corner[0] - event.getX(), corner[1] - event.getY());
                    if (distance < nearest) {
                        nearest = distance;
                        draggedCorner = new int[]{xSide, ySide};
                    }
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            float[] delta = {event.getX() - lastX, event.getY() - lastY};
            // mapVectors ignores translation, so the finger's movement becomes bitmap-pixel
            // movement along the image's own axes, which follows the turn and mirror; at scale
            // 0.5, a 10 px drag becomes 20.
            inverse.mapVectors(delta);
            if (draggedCorner == null) {
                // Movement is clamped so the rect stays inside the bitmap; with left at 5, a drag
                // of -20 moves it only -5.
                float dx = Math.max(-cropRect.left, Math.min(image.getWidth() - cropRect.right, delta[0]));
                float dy = Math.max(-cropRect.top, Math.min(image.getHeight() - cropRect.bottom, delta[1]));
                cropRect.offset(dx, dy);
            } else {
                // the rect keeps at least the handles' size on screen
                float minSize = 48 * density * inverse.mapRadius(1);
                // The dragged side's edge is clamped between the bitmap border and the opposite
                // edge less minSize, so the edges can never cross.
                if (draggedCorner[0] == 0)
                    cropRect.left = Math.max(0, Math.min(cropRect.right - minSize, cropRect.left + delta[0]));
                else
                    cropRect.right = Math.min(image.getWidth(), Math.max(cropRect.left + minSize, cropRect.right + delta[0]));
                if (draggedCorner[1] == 0)
                    cropRect.top = Math.max(0, Math.min(cropRect.bottom - minSize, cropRect.top + delta[1]));
                else
                    cropRect.bottom = Math.min(image.getHeight(), Math.max(cropRect.top + minSize, cropRect.bottom + delta[1]));
            }
            invalidate();
        }
        // Updated on every event, including ACTION_DOWN, so the first move is measured from where
        // the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * The file's size as it is shown upright, after its EXIF orientation.
     */
    static Size getUprightImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight as stored in the file, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int orientation = BitmapOperation.getExifOrientation(path);
        // These four EXIF orientations swap the axes, so the stored width and height are
        // exchanged.
        boolean sideways = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        return sideways ? new Size(options.outHeight, options.outWidth) : new Size(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the file upright, crops cropRect (in its upright pixels), turns it by rotation degrees,
     * mirrors it by flipState and fits it in the middle of a background of the given height/width
     * ratio whose longer side is maxSize.
     */
    public static Bitmap cropImage(String path, Rect cropRect, int rotation, int flipState, Drawable background, float ratio, int maxSize) {
        Size size = getUprightImageSize(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while the halved crop still reaches maxSize. Example: a 5000 px
        // crop with maxSize 1080 passes at 2 (2500) and at 4 (1250), but not at 8 (625), so it
        // ends at 4.
        while (Math.max(cropRect.width(), cropRect.height()) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapOperation.getBitmapFixingExifOrientation(path, BitmapFactory.decodeFile(path, options));
        // This is the decoded-to-upright scale factor; a 4000 px wide upright file decoded at 1000
        // px gives 0.25.
        float scale = (float) decoded.getWidth() / size.getWidth();
        // The rounded edges are clamped to the decoded bitmap, so the region stays inside it.
        int left = Math.max(0, Math.round(cropRect.left * scale));
        int top = Math.max(0, Math.round(cropRect.top * scale));
        int right = Math.min(decoded.getWidth(), Math.round(cropRect.right * scale));
        int bottom = Math.min(decoded.getHeight(), Math.round(cropRect.bottom * scale));
        // Bitmap.createBitmap may return the source bitmap itself, which is why the recycle step
        // below checks identity.
        Bitmap cropped = Bitmap.createBitmap(decoded, left, top, right - left, bottom - top);

        // Tall or square ratios set height to maxSize and narrow the width: 16/9 with maxSize 1920
        // gives 1080 by 1920, while 3/4 gives 1920 by 1440.
        int width = ratio >= 1 ? Math.round(maxSize / ratio) : maxSize;
        int height = ratio >= 1 ? maxSize : Math.round(maxSize * ratio);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The background covers the whole canvas first, so any part the fitted crop leaves empty
        // shows it.
        background.setBounds(0, 0, width, height);
        background.draw(canvas);

        // The fitted crop fills the canvas along one axis and leaves background bands along the
        // other.
        canvas.drawBitmap(cropped, getFitMatrix(cropped, rotation, flipState, new RectF(0, 0, width, height)),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));

        if (cropped != decoded) cropped.recycle();
        // Only result is kept, so the intermediate bitmaps are recycled to free their pixels right
        // away.
        decoded.recycle();
        return result;
    }
}
