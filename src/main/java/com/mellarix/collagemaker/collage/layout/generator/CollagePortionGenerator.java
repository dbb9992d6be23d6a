/*
 * Base for turning a layout id into the clip paths of a collage's photo portions. Callers set
 * layoutId, border, width and height, then call getPaths, which clears the list and lets a
 * subclass refill it through newPath or addRectPath.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public abstract class CollagePortionGenerator {
    public int layoutId;
    public float border;
    public int width;
    public int height;
    private List<Path> pathList = new ArrayList<>();

    public CollagePortionGenerator() {

    }

    public List<Path> getPaths() {
        pathList.clear();

        // A zero or negative size yields an empty list without calling the subclass.
        if (width > 0 && height > 0) {
            onGeneratePaths();
        }

        // The same list instance is returned on every call, so a later call replaces the contents
        // an earlier caller is still holding.
        return pathList;
    }

    protected void addRectPath(float left, float top, float right, float bottom) {
        // Edges given as fractions: outer edges at 0 or 1 get a full border and inner edges half,
        // so portions that share an edge end up one border apart.
        float l = width * left + ((left == 0 ? border : border / 2));
        float t = height * top + ((top == 0 ? border : border / 2));
        float r = width * right - ((right == 1 ? border : border / 2));
        float b = height * bottom - ((bottom == 1 ? border : border / 2));

        newPath().addRect(l, t, r, b, Path.Direction.CW);
    }

    protected Path newPath() {
        Path path = new Path();
        pathList.add(path);

        return path;
    }

    protected abstract void onGeneratePaths();
}
