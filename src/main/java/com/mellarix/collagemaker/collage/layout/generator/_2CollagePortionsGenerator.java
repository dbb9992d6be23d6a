/*
 * Two-portion layouts: 0 places them side by side and 1 stacks them, both through
 * Util.getSlicedPaths; 2 gives two polygons split by a chevron; 3 and 4 give two offset
 * rectangles. Each variant keeps a border at the canvas edges and one border between the two
 * portions.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.List;

public class _2CollagePortionsGenerator extends CollagePortionGenerator {

    @Override
    protected void onGeneratePaths() {
        Matrix m = new Matrix();
        
        if (layoutId == 0) {
            List<Path> paths = Util.getSlicedPaths(1, 2, width, height, border);
            for (int i = 0;i < paths.size();i++) {
                newPath().set(paths.get(i));
            }

        } else if (layoutId == 1) {
            List<Path> paths = Util.getSlicedPaths(2, 1, width, height, border);
            for (int i = 0;i < paths.size();i++) {
                newPath().set(paths.get(i));
            }

        } else if (layoutId == 2) {

            float w = width;
            float h = height;
            float cx = w / 2;
            // The chevron's peak sits at 35% of the height, above where the split meets the sides
            // at half height, so the dividing line rises towards the centre.
            float cy = h * .35f;

            // Top portion: down the left edge to the split, up to the peak, down to the right edge
            // and back along the top, with each split point raised by half a border.
            Path p = newPath();
            p.moveTo(border, border);
            p.lineTo(border, h / 2 - border / 2);
            p.lineTo(cx, cy - border / 2);
            p.lineTo(width - border, h / 2 - border / 2);
            p.lineTo(width - border, border);
            p.close();


            // The bottom portion mirrors the top one, lowered by half a border, so the two shapes
            // stay one border apart.
            p = newPath();
            p.moveTo(border, height - border);
            p.lineTo(border, h / 2 + border / 2);
            p.lineTo(cx, cy + border / 2);
            p.lineTo(width - border, h / 2 + border / 2);
            p.lineTo(width - border, height - border);
            p.close();

        } else if (layoutId == 3) {
            // Staggered rows: the top row starts 20% in from the left and the bottom row stops 20%
            // short of the right; width 100 and border 10 give 30–90 above and 10–70 below.
            float w = .2f * width;

            float l = w + border;
            float t = border;
            float r = width - border;
            float b = height / 2f - border / 2;
            newPath().addRect(l, t, r, b, Path.Direction.CW);

            l = border;
            t = height / 2f + border / 2;
            r = width - w - border;
            b = height - border;
            newPath().addRect(l, t, r, b, Path.Direction.CW);

        } else if (layoutId == 4) {
            // The same stagger turned sideways: the left column starts 20% down and the right
            // column ends 20% above the bottom.
            float h = .2f * height;
            float l = border;
            float t = h + border;
            float r = width / 2f - border / 2;
            float b = height - border;
            newPath().addRect(l, t, r, b, Path.Direction.CW);

            l = width / 2f + border / 2;
            t = border;
            r = width - border;
            b = height - h - border;
            newPath().addRect(l, t, r, b, Path.Direction.CW);

        }
    }
}
