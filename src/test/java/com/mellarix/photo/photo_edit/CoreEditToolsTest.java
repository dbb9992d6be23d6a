package com.mellarix.photo.photo_edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.mellarix.photo.photo_edit.Perspective.PerspectiveFragment;
import com.mellarix.photo.photo_edit.Perspective.PerspectiveParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreEditToolsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap filled(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Black and white squares two pixels across. */
    private static Bitmap checkerboard(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                bitmap.setPixel(x, y, ((x / 2 + y / 2) % 2 == 0) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    private static float[] adjustment(AdjustmentFragment.Option option, float value) {
        float[] values = new float[AdjustmentFragment.Option.values().length];
        AdjustmentFragment.setupDefaultValues(values);
        values[option.ordinal()] = value;
        return values;
    }

    @Test
    public void adjustBrightnessBrightensAndDefaultsLeaveTheImage() {
        Bitmap image = filled(8, Color.rgb(100, 100, 100));
        Bitmap brighter = AdjustmentFragment.editImage(image, context, adjustment(AdjustmentFragment.Option.BRIGHTNESS, 0.2f));
        assertEquals(151, Color.red(brighter.getPixel(4, 4)));
        Bitmap warmer = AdjustmentFragment.editImage(image, context, adjustment(AdjustmentFragment.Option.TEMPERATURE, 0.2f));
        assertTrue(Color.red(warmer.getPixel(4, 4)) > 100 && Color.blue(warmer.getPixel(4, 4)) < 100);

        float[] defaults = adjustment(AdjustmentFragment.Option.BRIGHTNESS, 0);
        assertSame(image, AdjustmentFragment.editImage(image, context, defaults));
    }

    @Test
    public void sharpenSteepensAnEdgeAndZeroLeavesTheImage() {
        Bitmap image = filled(8, Color.rgb(100, 100, 100));
        for (int y = 0; y < 8; y++)
            for (int x = 4; x < 8; x++)
                image.setPixel(x, y, Color.rgb(150, 150, 150));
        Bitmap sharper = SharpenFragment.editImage(image, context, 1f);
        assertTrue(Color.green(sharper.getPixel(3, 4)) < 100);
        assertTrue(Color.green(sharper.getPixel(4, 4)) > 150);
        assertEquals(100, Color.green(sharper.getPixel(1, 4)));
        assertSame(image, SharpenFragment.editImage(image, context, 0f));
    }

    @Test
    public void vignetteDarkensTheCornersAndZeroLeavesTheImage() {
        Bitmap image = filled(40, Color.WHITE);
        Bitmap vignetted = VignetteFragment.editImage(image, context, 1f);
        assertTrue(Color.red(vignetted.getPixel(0, 0)) < 60);
        assertTrue(Color.red(vignetted.getPixel(20, 20)) > 240);
        assertSame(image, VignetteFragment.editImage(image, context, 0f));
    }

    @Test
    public void radialFocusBlursOutsideTheAreaAndOffLeavesTheImage() {
        Bitmap image = checkerboard(40);
        String[] values = new String[FocusFragment.Value.values().length];
        FocusFragment.setupDefaultValues(values);
        assertSame(image, FocusFragment.editImage(image, context, values));

        values[FocusFragment.Value.TYPE.ordinal()] = "1";
        values[FocusFragment.Value.RECT_L.ordinal()] = "0.25";
        values[FocusFragment.Value.RECT_T.ordinal()] = "0.25";
        values[FocusFragment.Value.RECT_R.ordinal()] = "0.75";
        values[FocusFragment.Value.RECT_B.ordinal()] = "0.75";
        Bitmap focused = FocusFragment.editImage(image, context, values);
        assertNotSame(image, focused);
        assertEquals(image.getPixel(20, 20), focused.getPixel(20, 20));
        int corner = Color.red(focused.getPixel(1, 1));
        assertTrue("blurred corner " + corner, corner > 60 && corner < 200);
    }

    @Test
    public void horizontalPerspectiveStretchesOneSideAndZeroLeavesTheImage() {
        // a black line across a white image, a quarter of the way down
        Bitmap image = filled(40, Color.WHITE);
        for (int x = 0; x < 40; x++) image.setPixel(x, 10, Color.BLACK);
        assertSame(image, PerspectiveFragment.editImage(image, new PerspectiveParams()));

        Bitmap shifted = PerspectiveFragment.editImage(image, new PerspectiveParams(0.4f, 0));
        assertEquals(10, darkestRow(shifted, 0));
        assertTrue(darkestRow(shifted, 39) < 8);
    }

    private static int darkestRow(Bitmap bitmap, int x) {
        int row = 0;
        for (int y = 1; y < bitmap.getHeight(); y++)
            if (Color.red(bitmap.getPixel(x, y)) < Color.red(bitmap.getPixel(x, row))) row = y;
        return row;
    }

    @Test
    public void movingAnAdjustmentBarShowsTheEditedImageInThePreview() throws Exception {
        EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class).setup().get();
        AdjustmentFragment fragment = new AdjustmentFragment(EditPhotoActivity.Option.ADJUSTMENT);
        fragment.setOptionValues(adjustment(AdjustmentFragment.Option.BRIGHTNESS, 0));
        Bitmap image = filled(20, Color.rgb(100, 100, 100));
        fragment.setMainEditableImage(image);
        fragment.setPreviewImage(image);
        fragment.setInactivePreviewImage(image);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // the brightness bar, second in the options list, moved to its end
        ViewGroup list = (ViewGroup) ((ViewGroup) fragment.optionsHolderFL.getChildAt(0)).getChildAt(0);
        SeekBar seekBar = list.getChildAt(AdjustmentFragment.Option.BRIGHTNESS.ordinal()).findViewById(R.id.seek_bar);
        seekBar.setProgress(seekBar.getMax());
        for (int i = 0; i < 500 && fragment.previewImageView.getDrawable() != null
                && ((BitmapDrawable) fragment.previewImageView.getDrawable()).getBitmap() == image; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) fragment.previewImageView.getDrawable()).getBitmap();
        assertTrue(Color.red(shown.getPixel(10, 10)) > 170);
    }
}
