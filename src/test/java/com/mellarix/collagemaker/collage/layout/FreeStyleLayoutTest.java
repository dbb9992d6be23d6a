package com.mellarix.collagemaker.collage.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Size;
import com.mellarix.collagemaker.collage.layout.generator._FreeStyleCollagePortionsGenerator;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Free-style paths: one rectangle per image, inside the canvas, with the image's aspect ratio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeStyleLayoutTest {

    private static RectF bounds(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void onePathPerImageInsideTheCanvasWithItsAspect() {
        List<Size> sizes = Arrays.asList(new Size(400, 300), new Size(300, 600), new Size(500, 500),
                new Size(1000, 200), new Size(200, 900));
        List<Path> paths = LayoutData.getFreeStyleCollagePortionPaths(sizes, 1000, 800);
        assertEquals(sizes.size(), paths.size());
        for (int i = 0; i < sizes.size(); i++) {
            RectF r = bounds(paths.get(i));
            assertTrue(r.toString(), r.left >= 0 && r.top >= 0 && r.right <= 1000 && r.bottom <= 800 && r.width() > 50);
            assertEquals(sizes.get(i).getWidth() / (float) sizes.get(i).getHeight(), r.width() / r.height(), 0.01f);
        }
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
