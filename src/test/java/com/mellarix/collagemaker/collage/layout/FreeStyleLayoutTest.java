/*
 * Given an old 200x100 rectangle and a new image of 300x600, getPathForPath must return a path
 * whose bounds keep the old centre at (200, 150) and take the new image's width-to-height ratio,
 * 300 / 600 = 0.5.
 */
package com.mellarix.collagemaker.collage.layout;

import static org.junit.Assert.assertEquals;

import android.graphics.Path;
import android.graphics.RectF;
import com.mellarix.collagemaker.collage.layout.generator._FreeStyleCollagePortionsGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A free-style portion's path for a changed image (the first layout of the photos: CollageJobsTest, job 3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeStyleLayoutTest {

    private static RectF bounds(Path path) {
        RectF bounds = new RectF();
        // Passing true asks for the exact bounds of the path's geometry.
        path.computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void changedImageKeepsTheCentreWithTheNewAspect() {
        Path old = new Path();
        old.addRect(100, 100, 300, 200, Path.Direction.CW);
        RectF r = bounds(_FreeStyleCollagePortionsGenerator.getPathForPath(300, 600, old));
        assertEquals(200, r.centerX(), 0.01f);
        assertEquals(150, r.centerY(), 0.01f);
        assertEquals(0.5f, r.width() / r.height(), 0.01f);
    }
}
