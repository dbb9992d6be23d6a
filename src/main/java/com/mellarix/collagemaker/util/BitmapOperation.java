package com.mellarix.collagemaker.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Size;
import android.util.SizeF;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decode settings live in one BitmapFactory.Options shared by every instance method, so a setting
 * changed by one call carries into the next. One instance should not decode on two threads at
 * once.
 */
public class BitmapOperation {

    private BitmapFactory.Options bitmapFactoryOptions;
    private Context context;

    public BitmapOperation(Context context) {
        this.context = context;
        bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        //no density scaling
        bitmapFactoryOptions.inScaled = false;
        //don't use inSampleSize unless you know what the image dimensions will be
        bitmapFactoryOptions.inSampleSize = 1;
        //because we just want to load the Bitmap, not only the bounds
        bitmapFactoryOptions.inJustDecodeBounds = false;
        bitmapFactoryOptions.inDither = true;

        // inPreferredColorSpace exists only from API 26; older versions decode with their default
        // color space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bitmapFactoryOptions.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }
    }

    public Bitmap getBitmapFromResource(int resId){
        return getBitmapFromResource(resId, -1, -1);
    }
    public Bitmap getBitmapFromResource(int resId, int reqWidth, int reqHeight){
        // A non-positive width or height skips sampling, so the full-size image is decoded.
        if(reqWidth > 0 && reqHeight > 0)
            bitmapFactoryOptions.inSampleSize = getInSampleSize(null, resId, reqWidth, reqHeight);

        Bitmap b = BitmapFactory.decodeResource(context.getResources(), resId, bitmapFactoryOptions);

        // Reset because the options are shared; without it the next decode would also be
        // subsampled.
        bitmapFactoryOptions.inSampleSize = 1;
        return b;
    }
    public Bitmap getBitmapFromAsset(String filePath){
        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(filePath);
            // Uses whatever sample size is currently set, which is 1 between calls. A failed open
            // returns null.
            bitmap = BitmapFactory.decodeStream(istr, null, bitmapFactoryOptions);
        } catch (IOException e) {
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    public Bitmap getBitmapFromPath(String path) {
        return getBitmapFromPath(path, -1, -1);
    }
    public Bitmap getBitmapFromPath(String path, int reqWidth, int reqHeight) {

        return getBitmapFromPath(path, reqWidth, reqHeight, true);
    }
    public Bitmap getBitmapFromPath(String path, int reqWidth, int reqHeight, boolean fixExifOrientation) {
        if(reqWidth > 0 && reqHeight > 0)
            bitmapFactoryOptions.inSampleSize = getInSampleSize(path, null, reqWidth, reqHeight);

        Bitmap b = BitmapFactory.decodeFile(path, bitmapFactoryOptions);
        bitmapFactoryOptions.inSampleSize = 1;

        //correction of rotation
        if(fixExifOrientation) {
            Bitmap rotatedBitmap = getBitmapFixingExifOrientation(path, b);
            // Same reference means no rotation was needed or it failed, and recycling then would
            // destroy the bitmap being returned. A null decode passes through as null.
            if(b != rotatedBitmap) //if we got the bitmap for rotation, recycle the original un-rotated one
                b.recycle();

            b = rotatedBitmap;
        }
        //end of correction of rotation

        return b;
    }

    /**
     * @param bitmap bitmap from which the center-cropped image will be calculated
     * @param targetAspectRatioHtoW height/width of target photo
     * @param longerSideSize size of the longer side of the result; no resizing if not positive
     * @return center crop resized bitmap according to the given target aspect ratio and side size.
     * recycles the intermediate cropped bitmap if a resized one is created.
     */
    public static Bitmap getCenterCroppedBitmap(Bitmap bitmap, float targetAspectRatioHtoW,
                                                int longerSideSize) {
        //applying center-crop according to the aspect ratio
        SizeF originalSize = new SizeF(bitmap.getWidth(), bitmap.getHeight());
        // Largest box of the target shape that fits in the bitmap. Rounding below can push an edge
        // a pixel past the bitmap, hence the clamps.
        SizeF cropSize = getFitCenterSize(originalSize, new SizeF(1, targetAspectRatioHtoW));
        int left = Math.round(originalSize.getWidth()/2f - cropSize.getWidth()/2f);
        int top = Math.round(originalSize.getHeight()/2f - cropSize.getHeight()/2f);
        int right = Math.round(left + cropSize.getWidth());
        int bottom = Math.round(top + cropSize.getHeight());
        left = left >= 0 ? left : 0;
        top = top >= 0 ? top : 0;
        right = right <= bitmap.getWidth() ? right : bitmap.getWidth();
        bottom = bottom <= bitmap.getHeight() ? bottom : bitmap.getHeight();
        // createBitmap may hand back the source itself when the box covers the whole bitmap, which
        // is why the recycle check below also compares with bitmap.
        Bitmap bitmapCenterCropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        //end of applying
        if(longerSideSize > 0) {
            int width, height;
            // The longer side is set to longerSideSize, and a square takes the width branch.
            // Example: 600x900 with 300 gives 200x300.
            if (bitmapCenterCropped.getHeight() > bitmapCenterCropped.getWidth()) {//height version
                height = longerSideSize;
                width = Math.round(height * ((float) bitmapCenterCropped.getWidth() / bitmapCenterCropped.getHeight()));
            } else { //width version
                width = longerSideSize;
                height = Math.round(width * ((float) bitmapCenterCropped.getHeight() / bitmapCenterCropped.getWidth()));
            }
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapCenterCropped, width, height, true);
            //recycling the original (larger) center-crop bitmap if a new resized one is created/
            if (bitmapCenterCropped != resizedBitmap && bitmapCenterCropped != bitmap)
                bitmapCenterCropped.recycle();
            bitmapCenterCropped = resizedBitmap;
        }

        return bitmapCenterCropped;
    }

    public Bitmap getCenterCroppedBitmapFromPath(String filePath, float targetAspectRatioHtoW,
                                                 int longerSideSize) {
        // Asking the same size for both sides keeps each decoded side at least
        // longerSideSize where the image allows. EXIF rotation is applied before cropping.
        Bitmap bitmap = getBitmapFromPath(filePath, longerSideSize, longerSideSize);
        Bitmap bitmapCenterCropped = getCenterCroppedBitmap(bitmap, targetAspectRatioHtoW, longerSideSize);
        //recycling the loaded bitmap if a new center-cropped one is created
        if (bitmapCenterCropped != bitmap)
            bitmap.recycle();

        return bitmapCenterCropped;
    }
    /**
     * path is used when non-null; pass null for path to measure a resource.
     */
    public int getInSampleSize(String path, Integer resId, int reqWidth, int reqHeight){
        Size imageSize = getImageSize(path, resId);
        return getInSampleSize(imageSize.getWidth(), imageSize.getHeight(), reqWidth, reqHeight);
    }
    public Size getImageSize(String path) {
        return getImageSize(path, null);
    }
    /**
     * Reads only the header, not the pixels. path wins over resId.
     */
    public Size getImageSize(String path, Integer resId){
        // First decode with inJustDecodeBounds=true to check dimensions
        bitmapFactoryOptions.inJustDecodeBounds = true;

        if(path != null)
            BitmapFactory.decodeFile(path, bitmapFactoryOptions);
        else
            BitmapFactory.decodeResource(context.getResources(), resId, bitmapFactoryOptions);

        // Must be reset before returning, or every later decode on these shared options would
        // return only bounds and a null bitmap.
        bitmapFactoryOptions.inJustDecodeBounds = false;
        return new Size(bitmapFactoryOptions.outWidth, bitmapFactoryOptions.outHeight);
    }
    /**
     * Power-of-two sample size that keeps both decoded sides at or above the request. Images
     * already within the request keep 1.
     */
    private int getInSampleSize(int width, int height, int reqWidth, int reqHeight){
        int inSampleSize = 1;
        // Example: 4000x3000 asked for 500x500 halves to 2000x1500. Sizes 1 and 2 pass the loop, 4
        // fails since 1500/4 = 375 < 500, so 4 is returned and decodes to 1000x750.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     *
     * @param filePath file from which the given bitmap is created
     * @param bitmap to fix the rotation on
     * @return rotated bitmap according to the rotation info in the file.
     */
    public static Bitmap getBitmapFixingExifOrientation(String filePath, Bitmap bitmap) {
        //correction of rotation
        try {
            // getExifOrientation yields 0, ORIENTATION_UNDEFINED, when the file has no readable
            // EXIF, so such bitmaps come back unchanged.
            int exifOrientation = getExifOrientation(filePath);
            if(exifOrientation != ExifInterface.ORIENTATION_NORMAL &&
                    exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                Matrix matrix = getMatrixForExifOrientation(exifOrientation);

                try {
                    // On OutOfMemoryError the unrotated input is returned. Any other failure,
                    // including a null bitmap, also returns the input as given.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //end of correction of rotation
        return bitmap;
    }

    /**
     * Maps an EXIF orientation value to the transform that shows the image upright. Values outside
     * the eight defined ones give an identity matrix.
     */
    public static Matrix getMatrixForExifOrientation(int exifOrientation) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return matrix;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // -90 is the same turn as 270.
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose and transverse are a quarter turn followed by a left-right mirror.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
        }
        return matrix;
    }

    public static int getExifOrientation(String filePath) {
        int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;

        try {
            // Missing or unreadable files fall into the catch and leave ORIENTATION_UNDEFINED.
            exifOrientation = new ExifInterface(filePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch(Exception e) {
        }

        return exifOrientation;
    }

    /**
     * @param larger length of the larger side
     */
    public static Bitmap createResizedBitmap(Bitmap bitmap, int larger) {
        // Example: 4000x3000 with larger 1000 gives 1000x750. The result is upscaled when larger
        // exceeds the current longer side.
        int width, height;
        if(bitmap.getWidth() == bitmap.getHeight()){
            width = height = larger;
        }
        else if(bitmap.getHeight() > bitmap.getWidth()){//height > width
            height = larger;
            width = Math.round(larger * ((float)bitmap.getWidth() / bitmap.getHeight()));
        }
        else{//width > height
            width = larger;
            height = Math.round(larger * ((float)bitmap.getHeight() / bitmap.getWidth()));
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Largest size with smaller's aspect ratio that fits in container. Example: container 1000x800
     * with smaller 1x1 gives 800x800.
     */
    private static SizeF getFitCenterSize(SizeF container, SizeF smaller) {
        float containerRatio = container.getWidth() / container.getHeight();
        float smallerRatio = smaller.getWidth() / smaller.getHeight();
        float width, height;
        if(smallerRatio < containerRatio){//smaller is taller take height
            height = container.getHeight();
            width = smaller.getWidth() * (height / smaller.getHeight());
        }
        else{//smaller is wider take width
            width = container.getWidth();
            height = smaller.getHeight() * (width / smaller.getWidth());
        }

        return new SizeF(width, height);
    }

    public static Bitmap getFlippedBitmap(Bitmap source,String xy){
        Matrix matrix = new Matrix();
        // Combined with this 180 turn, "x" gives a net left-right mirror and "y" a net top-bottom
        // mirror. Any other string gives only the 180 turn. createBitmap shifts the result back
        // into view, so the pivot does not move the output.
        matrix.postRotate(180);


        if(xy.equals("x")) {    //VERTICAL
            matrix.postScale(1, -1, source.getWidth()/2, source.getHeight()/2);

        } else if (xy.equals("y")) { //HORIZONTAL
            matrix.postScale(-1,1,  source.getWidth()/2, source.getHeight()/2);

        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap getMaskedBitmap(Bitmap bitmap, Bitmap mask) {
        return getMaskedBitmap(bitmap, mask, 0);
    }

    /**
     *
     * @param bitmap bitmap to be masked.
     * @param mask bitmap to mask with, stretched over the whole image. The image is kept where the mask is opaque.
     * @param rotation rotation of the mask in degrees around the image center.
     * @return masked {@code bitmap} image.
     */
    public static Bitmap getMaskedBitmap(Bitmap bitmap, Bitmap mask, float rotation) {
        // Output is a new ARGB_8888 bitmap the size of the image. Neither input is recycled.
        Bitmap outImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(outImage);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        // Order matters: DST_IN keeps what is already on the canvas, scaled by the mask's alpha,
        // so the image must be drawn first.
        c.drawBitmap(bitmap, 0, 0, p);
        // save and restore confine the rotation to the mask draw. The rotation pivots on the image
        // centre.
        c.save();
        c.rotate(rotation, c.getWidth()/2f, c.getHeight()/2f);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        c.drawBitmap(mask, new Rect(0,0, mask.getWidth(), mask.getHeight()),
                new RectF(0,0,c.getWidth(), c.getHeight()), p);
        c.restore();

        return outImage;
    }
}
