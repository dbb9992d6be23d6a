/*
 * Two checks of the crop tool on a 200x100 PNG split into four coloured quadrants.
 * cropImageCropsTurnsMirrorsAndPlacesOnTheBackgroundAtTheRatio runs the static
 * ImageCropView.cropImage, which crops, turns, mirrors and places the result on a background at a
 * given ratio and height. draggingTheCropCornerGivesTheRectInSourcePixels hosts a CropFragment in
 * EditPhotoActivity and drags the crop corner in view coordinates. That fragment shows a bitmap at
 * half the source's size, so the rect it reports must be scaled back up into source pixels.
 */
package com.mellarix.photo.photo_edit.Crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mellarix.photo.photo_edit.EditPhotoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 200x100 PNG: red top-left, blue top-right, green bottom-left, yellow bottom-right. */
    private String writeQuadrantImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 200; x++)
                bitmap.setPixel(x, y, colors[(y / 50) * 2 + x / 100]);
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void cropImageCropsTurnsMirrorsAndPlacesOnTheBackgroundAtTheRatio() throws Exception {
        String path = writeQuadrantImage();
        // the left half (red over green), a quarter turn clockwise (green left, red right), then
        // mirrored left to right (red left, green right), in a frame twice as high as wide
        Bitmap result = ImageCropView.cropImage(path, new Rect(0, 0, 100, 100), 90, ImageCropView.FLIP_HORIZONTAL,
                new ColorDrawable(Color.BLACK), 2f, 60);
        assertEquals(30, result.getWidth());
        assertEquals(60, result.getHeight());
        assertEquals(Color.RED, result.getPixel(5, 30));
        assertEquals(Color.GREEN, result.getPixel(25, 30));
        assertEquals(Color.BLACK, result.getPixel(15, 5));
        assertEquals(Color.BLACK, result.getPixel(15, 55));
    }

    @Test
    public void draggingTheCropCornerGivesTheRectInSourcePixels() throws Exception {
        String path = writeQuadrantImage();
        EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class).setup().get();
        CropFragment fragment = new CropFragment(EditPhotoActivity.Option.CROP);
        // shown at half the source's size
        fragment.setCropImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        fragment.setImagePath(path);
        fragment.setDefaultCropParams(null);
        fragment.setBitmapForBlurBackgroundIcon(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // commitNow attaches the fragment at once, and the idle lets the layout work it posted run
        // before the crop view is read.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ImageCropView cropView = (ImageCropView) ((ViewGroup) fragment.getPreview()).getChildAt(0);
        RectF shown = cropView.getImageRectInView();
        long now = SystemClock.uptimeMillis();
        // The drag goes from the shown image's top-left corner to its centre, leaving the
        // bottom-right quarter. In source pixels that is (100, 50)..(200, 100), and its ratio is
        // height over width, 50 / 100 = 0.5.
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.left, shown.top, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, shown.centerX(), shown.centerY(), 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));

        CropParams params = fragment.getCropParams();
        assertEquals(100, params.imageCropRectLeft);
        assertEquals(50, params.imageCropRectTop);
        assertEquals(200, params.imageCropRectRight);
        assertEquals(100, params.imageCropRectBottom);
        assertEquals(0.5f, params.ratio, 0.001f);
    }
}
