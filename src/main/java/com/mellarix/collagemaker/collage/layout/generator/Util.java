/*
 * Geometry helpers for the portion generators: equal grid slicing, conversion of normalized
 * rectangles into bordered pixel rectangles, and heart and star outlines built in a size-by-size
 * box at the origin, which callers then translate.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class Util {
    public static List<Path> getSlicedPaths(int rows, int cols, int width, int height, float border) {
        List<Path> paths = new ArrayList<>();

        // Cell size leaves a border before, between and after the cells: width 100, cols 2 and
        // border 10 give w = (100 - 30) / 2 = 35, so the columns span 10–45 and 55–90.
        float w = (width - (cols + 1) * border) / (float) cols;
        float h = (height - (rows + 1) * border) / (float) rows;

        // Paths come out column by column, top to bottom within each column.
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                float l = (col + 1) * border + col * w;
                float t = (row + 1) * border + row * h;
                float r = l + w;
                float b = t + h;

                Path path = new Path();
                path.addRect(l, t, r, b, Path.Direction.CW);
                paths.add(path);

            }
        }

        return paths;
    }

    public static List<RectF> getSlicedRectsForNormalizedRects(List<RectF> normalizedRects, int width, int height, float border) {
        List<RectF> rectFList = new ArrayList<>();

        for (int i=0;i < normalizedRects.size();i++) {
            RectF nr = normalizedRects.get(i);

            // Edges exactly at 0 or 1 get a full border and inner edges half, so neighbours meet
            // one border apart: with width 100 and border 10, a right edge at .5 ends at 45 and a
            // left edge at .5 starts at 55.
            float l = nr.left * width + ((nr.left == 0 ? border : border / 2));
            float t = nr.top * height + ((nr.top == 0 ? border : border / 2));
            float r = nr.right * width - ((nr.right == 1 ? border : border / 2));
            float b = nr.bottom * height - ((nr.bottom == 1 ? border : border / 2));

            rectFList.add(new RectF(l, t, r, b));
        }

        return rectFList;
    }


    /**
     * Builds a heart from four cubic curves: from the top dip, round the left lobe to the bottom
     * point at (size / 2, size), up the right lobe and back to the dip; every control point lies
     * inside the size box at the origin.
     */
    public static Path createLovePath(float size) {
        Path path = new Path();

        path.moveTo(size / 2, size / 5);

        path.cubicTo(5 * size / 14, 0, 0, size / 15, size / 28, 2 * size / 5);

        path.cubicTo(size / 14, 2 * size / 3, 3 * size / 7, 5 * size / 6, size / 2, size);

        path.cubicTo(4 * size / 7, 5 * size / 6, 13 * size / 14, 2 * size / 3, 27 * size / 28, 2 * size / 5);

        path.cubicTo(size, size / 15, 9 * size / 14, 0, size / 2, size / 5);

        return path;
    }

    /**
     * Star inside a size × size box at the origin. outerRadius is also the centre offset, and
     * innerRadius is half of it. Example: rays 8 gives tips every 45° with inner vertices at
     * 22.5° between them.
     */
    public static Path createStarPath(float size, int rays) {
        float outerRadius = size / 2;
        float innerRadius = outerRadius / 2;
        float step = (float) Math.toRadians(360.f / rays);
        float halfStep = step / 2;
        Path star = new Path();

        star.setFillType(Path.FillType.EVEN_ODD);

        // Starts at the first outer tip (theta 0), so the loop's first lineTo adds a zero-length
        // segment; each pass then adds one outer tip and the inner vertex halfway to the next tip.
        star.moveTo(size, outerRadius);
        for(double theta = 0; theta < (float) (2 * Math.PI); theta += step)
        {
            star.lineTo((float) (outerRadius*Math.cos(theta)+outerRadius) , (float) (outerRadius*Math.sin(theta)+outerRadius));
            star.lineTo((float) (innerRadius*Math.cos(theta+halfStep)+outerRadius) , (float) (innerRadius*Math.sin(theta+halfStep)+outerRadius));
        }
        star.close();

        return star;
    }
}
