/*
 * Builds the outline paths for the five five-piece collage layouts chosen by layoutId: layouts 0
 * and 1 copy five strips from Util.getSlicedPaths, and layouts 2 to 4 place rectangles through
 * addRectPath; any other id adds nothing.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Path;

import java.util.List;

public class _5CollagePortionsGenerator extends CollagePortionGenerator {
    @Override
    protected void onGeneratePaths() {
        if (layoutId == 0) {
            List<Path> paths = Util.getSlicedPaths(1, 5, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 1) {
            List<Path> paths = Util.getSlicedPaths(5, 1, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 2) {
            // Read as left, top, right, bottom fractions: a band two thirds high, split at one
            // third, sits over three equal cells.
            addRectPath(0, 0, 1f / 3f, 2f / 3f);
            addRectPath(1f / 3f, 0, 1f, 2f / 3f);
            addRectPath(0, 2f / 3f, 1f / 3f, 1f);
            addRectPath(1f / 3f, 2f / 3f, 2f / 3f, 1f);
            addRectPath(2f / 3f, 2f / 3f, 1f, 1f);
        } else if (layoutId == 3) {
            // A two-thirds-wide left piece sits beside four quarter-height pieces.
            addRectPath(0, 0, 2f / 3f, 1f);
            addRectPath(2f / 3f, 0, 1f, 0.25f);
            addRectPath(2f / 3f, 0.25f, 1f, 0.5f);
            addRectPath(2f / 3f, 0.5f, 1f, 0.75f);
            addRectPath(2f / 3f, 0.75f, 1f, 1f);
        } else if (layoutId == 4) {
            // A full-width piece two thirds high sits over four quarter-width pieces.
            addRectPath(0, 0, 1, 2f / 3f);
            addRectPath(0, 2f / 3f, 0.25f, 1f);
            addRectPath(0.25f, 2f / 3f, 0.5f, 1f);
            addRectPath(0.5f, 2f / 3f, 0.75f, 1f);
            addRectPath(0.75f, 2f / 3f, 1, 1f);
        }
    }
}
