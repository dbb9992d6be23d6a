/*
 * Builds the outline paths for the five six-piece collage layouts chosen by layoutId: layouts 0 to
 * 3 copy six cells from Util.getSlicedPaths with the count pairs (1,6), (6,1), (3,2) and (2,3),
 * and layout 4 places rectangles through addRectPath; any other id adds nothing.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Path;

import java.util.List;

public class

_6CollagePortionsGenerator extends CollagePortionGenerator {
    @Override
    protected void onGeneratePaths() {
        if (layoutId == 0) {
            List<Path> paths = Util.getSlicedPaths(1, 6, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 1) {
            List<Path> paths = Util.getSlicedPaths(6, 1, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 2) {
            List<Path> paths = Util.getSlicedPaths(3, 2, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 3) {
            List<Path> paths = Util.getSlicedPaths(2, 3, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 4) {
            // On a grid of thirds read as left, top, right, bottom: one piece covers the top-left
            // two-by-two block, three single cells fill the right column and two fill the rest of
            // the bottom row.
            addRectPath(0, 0, 2f / 3f, 2f / 3f);
            addRectPath(2f / 3f, 0, 1f, 1f / 3f);
            addRectPath(2f / 3f, 1f / 3f, 1f, 2f / 3f);
            addRectPath(2f / 3f, 2f / 3f, 1f, 1f);
            addRectPath(0, 2f / 3f, 1f / 3f, 1f);
            addRectPath(1f / 3f, 2f / 3f, 2f / 3f, 1f);
        }
    }

}
