package com.mellarix.photo.photo_edit.Draw;

import java.util.ArrayList;
import java.util.List;

/**
 * The strokes of the draw or magic brush tool, in the order drawn. Points and widths are
 * fractions of the image width and height, so they draw the same at any image size.
 */
public class DrawParams {
    public List<Stroke> strokes = new ArrayList<>();

    /**
     * A stroke is not changed once finished, so lists of strokes may share them.
     */
    public static class Stroke {
        // -1 draws a plain line; 0 and up is the magic brush shape index.
        public final int brush;
        public final int color;
        public final float width;
        // x0, y0, x1, y1, ...
        public final List<Float> points = new ArrayList<>();

        public Stroke(int brush, int color, float width) {
            this.brush = brush;
            this.color = color;
            this.width = width;
        }
    }
}
