/*
 * Builds a 400x300 CollageView with the two cells of the two-photo layout, each filled by a solid
 * bitmap, at layout scale 0.5 over a red background, and records each selection callback in order.
 * Touches then check that screen points are mapped back through the scale to pick a cell, and that
 * a drag moves the touched cell's image by the distance in collage units. Drawing is compared
 * pixel for pixel with CollageUtil's drawing of the same portions. JUnit makes a new instance for
 * each test, so setUp and the events list start fresh every time.
 */
package com.mellarix.collagemaker.collage.collage_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import com.mellarix.collagemaker.collage.CollageUtil;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.collage.collage_portion.FixedCollagePortion;
import com.mellarix.collagemaker.collage.layout.LayoutData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A 400x300 fixed collage of two side-by-side cells (border 30, so the left cell is 30..185 x
 * 30..270), drawn at layout scale 0.5 about the centre: on screen the left cell is 115..192.5 x 90..210.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageViewTest {
    private CollageView view;
    private List<CollagePortion> portions;
    /**
     * The listener appends "select i", "click i" or "unselect" here, so a test can assert the
     * exact order of callbacks.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The bitmap is a single colour, so the pixel at any point inside a cell is that colour,
     * whatever part of the image lands there.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Before
    public void setUp() {
        view = new CollageView(RuntimeEnvironment.getApplication(), null);
        // The view is measured and laid out at exactly 400x300 first, so it has the size the
        // geometry in the class comment assumes.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        List<Path> paths = LayoutData.getCollagePortionPathList(2, 0, 400, 300, 0.1f);
        portions = Arrays.asList(new FixedCollagePortion(paths.get(0), solid(Color.BLUE)), new FixedCollagePortion(paths.get(1), solid(Color.GREEN)));
        view.setCollagePortions(portions);
        // At scale 0.5 about the centre, screen x equals 200 + (collage x - 200) * 0.5. For
        // example, collage 30 maps to 115 and collage 185 maps to 192.5.
        view.setLayoutScale(0.5f);
        view.setCollageBackground(new ColorDrawable(Color.RED));
        // As the tests assert, a press inside a cell selects it, a release with no move in between
        // also reports a click, and a tap that misses every cell unselects.
        view.setCollagePortionSelectionListener(new CollageView.CollagePortionSelectionListener() {
            public void onCollagePortionSelect(CollagePortion p, int index) { events.add("select " + index); }
            public void onCollagePortionUnSelect() { events.add("unselect"); }
            public void onCollagePortionClicked(CollagePortion p, int index) { events.add("click " + index); }
        });
    }

    private void touch(int action, float x, float y) {
        // Every event uses down time and event time 0, so no time passes between the steps of a
        // gesture. Recycling returns the event to MotionEvent's pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapOnPortionSelectsAndTapOutsideUnselects() {
        // Screen x 150 maps back to collage 200 + (150 - 200) * 2 = 100, which lies inside the
        // left cell's 30..185. So the press selects index 0 and the release clicks it.
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        // x 60 lies in the left cell only if the layout scale is ignored
        touch(MotionEvent.ACTION_DOWN, 60, 150);
        touch(MotionEvent.ACTION_UP, 60, 150);
        assertEquals(Arrays.asList("select 0", "click 0", "unselect"), events);
    }

    @Test
    public void dragMovesTheTouchedPortionsImage() {
        // This is the image's x translation before the drag, the baseline for the 120 px shift
        // asserted below.
        float startX = portions.get(0).getMatrixValues()[Matrix.MTRANS_X];
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        // There are two moves of 30 px, 60 px in total. Because the finger moved, the release adds
        // no click event, and the list holds only "select 0".
        touch(MotionEvent.ACTION_MOVE, 180, 150);
        touch(MotionEvent.ACTION_MOVE, 210, 150);
        touch(MotionEvent.ACTION_UP, 210, 150);
        assertEquals(Arrays.asList("select 0"), events);
        // 60 px on screen are 120 px in the collage at scale 0.5
        assertEquals(startX + 120, portions.get(0).getMatrixValues()[Matrix.MTRANS_X], 0.01f);
    }

    @Test
    public void drawsAsCollageUtil() {
        Bitmap drawn = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        Bitmap expected = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // sameAs compares size, config and every pixel, so the view must draw the portions and
        // background exactly as CollageUtil does at scale 0.5.
        CollageUtil.drawCollagePortionsToCanvas(new Canvas(expected), portions, 1f, 0.5f, new ColorDrawable(Color.RED));
        assertTrue(drawn.sameAs(expected));
        // Both (5, 5) and (60, 150) lie outside the scaled cells. Screen x 60 maps back to collage
        // -80, so the red background shows there.
        assertEquals(Color.RED, drawn.getPixel(5, 5));
        assertEquals(Color.RED, drawn.getPixel(60, 150));
        // Screen 150 maps to collage 100, in the blue left cell. Screen 250 maps to collage 300,
        // in the green right cell.
        assertEquals(Color.BLUE, drawn.getPixel(150, 150));
        assertEquals(Color.GREEN, drawn.getPixel(250, 150));

        // The selected right cell's left edge, x 215 in the collage, is outlined at x 207.5 on screen
        view.setSelectedCollagePortionIndicatorColor(Color.YELLOW);
        view.setSelection(portions.get(1));
        view.draw(new Canvas(drawn));
        // Pixel column 207 covers 207..208, which holds the outline at 207.5. The cell's inside at
        // 250 stays green.
        assertEquals(Color.YELLOW, drawn.getPixel(207, 150));
        assertEquals(Color.GREEN, drawn.getPixel(250, 150));
    }
}
