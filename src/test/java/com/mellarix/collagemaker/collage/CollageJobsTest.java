package com.mellarix.collagemaker.collage;

import static com.mellarix.collagemaker.CollageTestSupport.collageView;
import static com.mellarix.collagemaker.CollageTestSupport.near;
import static com.mellarix.collagemaker.CollageTestSupport.placeImage;
import static com.mellarix.collagemaker.CollageTestSupport.screen;
import static com.mellarix.collagemaker.CollageTestSupport.startFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.collage.collage_portion.FixedCollagePortion;
import com.mellarix.collagemaker.collage.collage_portion.FreeStyleCollagePortion;
import com.mellarix.collagemaker.collage.layout.generator._FreeStyleCollagePortionsGenerator;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The collage jobs of PROJECT.md, driven from the screens a user reaches them through. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageJobsTest {

    /** Job 2: Collage → permission → picker → three photos laid out, each showing in its own cell. */
    @Test
    public void fixedCollageFromHomeLaysOutTheChosenPhotos() throws Exception {
        int[] colours = {Color.RED, Color.BLUE, Color.GREEN};
        File[] files = {placeImage("red.png", 120, 90, colours[0]), placeImage("blue.jpg", 90, 120, colours[1]), placeImage("green.png", 100, 100, colours[2])};

        CollageActivity collage = startFromHome(R.id.collage_button, 0, 1, 2);

        assertEquals("Collage", ((TextView) collage.findViewById(R.id.tool_bar_title)).getText().toString());
        assertEquals(View.VISIBLE, collage.findViewById(R.id.layout_btn).getVisibility());
        List<CollagePortion> portions = collageView(collage).getCollagePortions();
        assertEquals(3, portions.size());
        Bitmap shown = screen(collageView(collage));
        for (int i = 0; i < 3; i++) {
            CollagePortion portion = portions.get(i);
            assertTrue(portion instanceof FixedCollagePortion);
            assertEquals(files[i].getPath(), portion.getPhotoOrvideoUri().getPath());
            RectF cell = portion.getActiveRect();
            assertTrue(cell.width() > 20 && cell.height() > 20);
            assertTrue(near(colours[i], shown.getPixel((int) cell.centerX(), (int) cell.centerY())));
        }
    }

    /** Job 3: Freestyle → picker → the photos scattered over the view and tilted, each with its own shape. */
    @Test
    public void freeStyleCollageFromHomeScattersAndTiltsThePhotos() throws Exception {
        placeImage("wide.png", 160, 80, Color.RED);
        placeImage("tall.png", 60, 120, Color.BLUE);

        CollageActivity collage = startFromHome(R.id.freestyle_button, 0, 1);

        assertEquals("FreeStyle", ((TextView) collage.findViewById(R.id.tool_bar_title)).getText().toString());
        assertEquals(View.GONE, collage.findViewById(R.id.layout_btn).getVisibility());
        List<CollagePortion> portions = collageView(collage).getCollagePortions();
        assertEquals(2, portions.size());
        float[] ratios = {2f, .5f};
        RectF first = portions.get(0).getActiveRect();
        for (int i = 0; i < 2; i++) {
            CollagePortion portion = portions.get(i);
            assertTrue(portion instanceof FreeStyleCollagePortion);
            assertEquals(_FreeStyleCollagePortionsGenerator.getRotationForItemIndex(i), portion.getRotation(), 0f);
            assertNotEquals(0f, portion.getRotation(), 0f);
            RectF bounds = new RectF();
            portion.getPath().computeBounds(bounds, true);
            assertEquals(ratios[i], bounds.width() / bounds.height(), .02f);
            assertTrue(new RectF(0, 0, collageView(collage).getWidth(), collageView(collage).getHeight()).contains(bounds));
        }
        assertNotEquals(first.centerX(), portions.get(1).getActiveRect().centerX(), 1f);
        Bitmap shown = screen(collageView(collage));
        assertEquals(Color.RED, shown.getPixel((int) first.centerX(), (int) first.centerY()));
    }
}
