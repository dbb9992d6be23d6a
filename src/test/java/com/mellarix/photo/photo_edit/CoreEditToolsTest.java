/*
 * Runs AdjustmentFragment.editImage on a uniform grey 8x8 bitmap (100, 100, 100) with every option
 * at its default except TEMPERATURE, set to 0.2. It checks that the centre pixel comes out warmer:
 * red above 100 and blue below 100. NATIVE graphics mode gives the bitmaps real pixels to read.
 */
package com.mellarix.photo.photo_edit;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The adjustment rule the photo editor's job test leaves alone (it moves only the brightness bar). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreEditToolsTest {

    @Test
    public void warmthRaisesRedAndLowersBlue() {
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(100, 100, 100));
        // One value per Option, indexed by ordinal. setupDefaultValues fills in the defaults
        // first, so temperature is the only value that differs.
        float[] values = new float[AdjustmentFragment.Option.values().length];
        AdjustmentFragment.setupDefaultValues(values);
        values[AdjustmentFragment.Option.TEMPERATURE.ordinal()] = 0.2f;
        int warmer = AdjustmentFragment.editImage(image, RuntimeEnvironment.getApplication(), values).getPixel(4, 4);
        assertTrue(Color.red(warmer) > 100 && Color.blue(warmer) < 100);
    }
}
