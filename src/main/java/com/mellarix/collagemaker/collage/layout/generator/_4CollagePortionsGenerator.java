/*
 * Builds the outline paths for the five four-piece collage layouts chosen by layoutId, using the
 * base generator's width, height and border. Layouts 0 to 2 copy cells from Util.getSlicedPaths,
 * layout 3 draws four triangles, and layout 4 adds rectangles through addRectPath; any other id
 * adds no paths.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Path;

import java.util.List;

public class _4CollagePortionsGenerator extends CollagePortionGenerator {
    @Override
    protected void onGeneratePaths() {
        float halfW = width / 2f;
        float halfH = height / 2f;

        // The three sliced layouts differ only in the first two counts (1 and 4, 4 and 1, 2 and
        // 2); each returned path's geometry is copied into a path taken from newPath.
        if (layoutId == 0) {
            List<Path> paths = Util.getSlicedPaths(1, 4, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 1) {
            List<Path> paths = Util.getSlicedPaths(4, 1, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 2) {
            List<Path> paths = Util.getSlicedPaths(2, 2, width, height, border);
            for (int i = 0; i < paths.size(); i++) {
                Path path = paths.get(i);
                newPath().set(path);
            }
        } else if (layoutId == 3) {
            // Each triangle has its base on one outer edge and its apex moved border/2 from the
            // centre toward that edge, which leaves a gap between neighbours; with width = height
            // = 100 and border = 4 the apexes are (48,50), (50,52), (52,50) and (50,48).
            Path path1 = newPath();
            path1.moveTo(border, border);
            path1.lineTo(border, height - border);
            path1.lineTo(halfW - border / 2f, halfH);
            path1.close();

            Path path2 = newPath();
            path2.moveTo(border + border, height - border);
            path2.lineTo(width - border, height - border);
            path2.lineTo(halfW, halfH + border / 2f);
            path2.close();

            Path path3 = newPath();
            path3.moveTo(width - border, height - border - border);
            path3.lineTo(width - border, border);
            path3.lineTo(halfW + border / 2f, halfH);
            path3.close();

            Path path4 = newPath();
            path4.moveTo(width - border - border, border);
            path4.lineTo(border + border, border);
            path4.lineTo(halfW, halfH - border / 2f);
            path4.close();
        } else if (layoutId == 4) {
            // Read as left, top, right, bottom fractions, these tile the frame with a full-height
            // left half and three equal rows on the right half.
            addRectPath(0, 0, 0.5f, 1f);
            addRectPath(0.5f, 0, 1f, 1f / 3f);
            addRectPath(0.5f, 1f / 3f, 1f, 2f / 3f);
            addRectPath(0.5f, 2f / 3f, 1f, 1f);
        }

    }
}
