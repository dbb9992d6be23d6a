/*
 * Three-portion layouts: 0 gives three columns and 1 three rows through Util.getSlicedPaths, 2 and
 * 3 put a full-height half beside two stacked quarters, and 4 puts a full-width top half over two
 * bottom quarters. layoutId values outside 0 to 4 add nothing.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.List;

public class _3CollagePortionsGenerator extends CollagePortionGenerator {

    @Override
    protected void onGeneratePaths() {
        float size = Math.min(width, height);
        Matrix m = new Matrix();
        
        if (layoutId == 0) {
            List<Path> paths = Util.getSlicedPaths(1, 3, width, height, border);
            for (int i = 0;i < paths.size();i++) {
                newPath().set(paths.get(i));
            }

        } else if (layoutId == 1) {
            List<Path> paths = Util.getSlicedPaths(3, 1, width, height, border);
            for (int i = 0;i < paths.size();i++) {
                newPath().set(paths.get(i));
            }

        } else if (layoutId == 2) {

            // addRectPath takes fractions of the canvas and applies the borders itself, so only
            // the split points at .5 appear here.
            addRectPath(0, 0, .5f, 1);
            addRectPath(.5f, 0, 1, .5f);
            addRectPath(.5f, .5f, 1, 1);

        } else if (layoutId == 3) {

            addRectPath(0, 0, .5f, .5f);
            addRectPath(0, .5f, .5f, 1);
            addRectPath(.5f, 0, 1, 1);

        } else if (layoutId == 4) {

            // Written out in pixels but following the same rule as addRectPath: a full border on
            // outer edges and half a border on each side of the centre lines.
            float l = border;
            float t = border;
            float r = width - border;
            float b = height / 2f - border / 2;
            newPath().addRect(l, t, r, b, Path.Direction.CW);

            l = border;
            t = height / 2f + border / 2;
            r = width / 2f - border / 2;
            b = height - border;
            newPath().addRect(l, t, r, b, Path.Direction.CW);

            l = width / 2f + border / 2;
            t = height / 2f + border / 2;
            r = width - border;
            b = height - border;
            newPath().addRect(l, t, r, b, Path.Direction.CW);

        }
    }
}
