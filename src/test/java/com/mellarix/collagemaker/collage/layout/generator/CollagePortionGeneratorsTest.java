/*
 * Each fixed layout is checked for one to six photos and layout ids 0 to 4 on a 1000x800 canvas
 * with border 16. Every layout must give as many paths as photos, each non-empty with positive
 * width and height. Each path must lie within the canvas, allowing half a pixel of slack. A
 * generator whose size fields are never set must give no paths at all.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The fixed collage's five layouts for each photo count: one closed, non-empty path per photo, inside the canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollagePortionGeneratorsTest {

    /**
     * Counts above 5 fall to the six-photo generator. The loop below only passes 1 to 6.
     */
    private static CollagePortionGenerator generatorFor(int count) {
        switch (count) {
            case 1: return new _1CollagePortionGenerator();
            case 2: return new _2CollagePortionsGenerator();
            case 3: return new _3CollagePortionsGenerator();
            case 4: return new _4CollagePortionsGenerator();
            case 5: return new _5CollagePortionsGenerator();
            default: return new _6CollagePortionsGenerator();
        }
    }

    @Test
    public void everyLayoutHasOnePathPerPhotoInsideTheCanvas() {
        for (int count = 1; count <= 6; count++) {
            for (int layoutId = 0; layoutId < 5; layoutId++) {
                // A new generator is made for each combination, so every getPaths call sees only
                // the fields set just below.
                CollagePortionGenerator generator = generatorFor(count);
                generator.layoutId = layoutId;
                generator.width = 1000;
                generator.height = 800;
                generator.border = 16;
                List<Path> paths = generator.getPaths();
                String where = count + " photos, layout " + layoutId;
                assertEquals(where, count, paths.size());
                for (Path path : paths) {
                    RectF bounds = new RectF();
                    path.computeBounds(bounds, true);
                    assertFalse(where, path.isEmpty());
                    assertTrue(where + ": " + bounds, bounds.width() > 0 && bounds.height() > 0);
                    // The half-pixel margin allows bounds that round a little past the canvas
                    // edge.
                    assertTrue(where + ": " + bounds, bounds.left >= -0.5f && bounds.top >= -0.5f
                            && bounds.right <= 1000.5f && bounds.bottom <= 800.5f);
                }
            }
        }
    }

    @Test
    public void zeroSizeGivesNoPaths() {
        // Width, height and border are left at their defaults here. A layout with no area is
        // expected to give an empty list rather than degenerate paths.
        CollagePortionGenerator generator = new _4CollagePortionsGenerator();
        assertTrue(generator.getPaths().isEmpty());
    }
}
