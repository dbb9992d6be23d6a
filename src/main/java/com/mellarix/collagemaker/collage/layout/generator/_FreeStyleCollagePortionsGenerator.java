package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Size;

import java.util.List;

/**
 * Free-style layout: one rectangle per image, with that image's aspect ratio, scattered over a grid
 * of cells. The same sizes always give the same paths.
 */
public class _FreeStyleCollagePortionsGenerator extends CollagePortionGenerator {
    // Part of a cell's size a rectangle may take; the rest is room for the scatter.
    private static final float CELL_FILL = .8f;

    public List<Size> imageSizes;

    @Override
    protected void onGeneratePaths() {
        int count = imageSizes.size();
        int cols = (int) Math.ceil(Math.sqrt(count));
        int rows = (int) Math.ceil(count / (float) cols);
        float cellWidth = width / (float) cols;
        float cellHeight = height / (float) rows;

        for (int i = 0; i < count; i++) {
            Size size = imageSizes.get(i);
            float imageRatio = size.getWidth() / (float) size.getHeight();
            // The largest rectangle of the image's ratio inside the filled part of the cell
            float w = cellWidth * CELL_FILL;
            float h = w / imageRatio;
            if (h > cellHeight * CELL_FILL) {
                h = cellHeight * CELL_FILL;
                w = h * imageRatio;
            }
            // Shifted off the cell centre by a fixed fraction of the free room, different per item
            float cx = (i % cols + .5f) * cellWidth + (cellWidth - w) / 2 * getScatter(i);
            float cy = (i / cols + .5f) * cellHeight + (cellHeight - h) / 2 * getScatter(i + 1);
            newPath().addRect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, Path.Direction.CW);
        }
    }

    // A fraction between -0.6 and 0.6
    private static float getScatter(int index) {
        return ((index * 7) % 5 - 2) * .3f;
    }

    /**
     * Tilt in degrees, alternating left and right, for example -4, 5, -6, 7, -4...
     */
    public static float getRotationForItemIndex(int index) {
        return (index % 2 == 0 ? -1 : 1) * (4 + (index * 5) % 4);
    }

    /**
     * A rectangle of the new image's ratio with the same centre and the same area as the old path.
     */
    public static Path getPathForPath(int imageWidth, int imageHeight, Path oldPath) {
        RectF bounds = new RectF();
        oldPath.computeBounds(bounds, true);
        float imageRatio = imageWidth / (float) imageHeight;
        float area = bounds.width() * bounds.height();
        float w = (float) Math.sqrt(area * imageRatio);
        float h = w / imageRatio;

        Path path = new Path();
        path.addRect(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2, bounds.centerY() + h / 2, Path.Direction.CW);
        return path;
    }
}
