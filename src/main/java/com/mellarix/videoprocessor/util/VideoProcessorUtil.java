/*
 * Static helpers for video frame geometry: swapping dimensions for quarter turns, rotating a RectF
 * in place, fitting an aspect ratio inside a canvas, linear range mapping, building perspective
 * texture data for a four-corner quad, skewing a rect's corners, and computing crop scales. None
 * of the methods keeps state, so they can be called in any order.
 */
package com.mellarix.videoprocessor.util;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Size;

public class VideoProcessorUtil {
    public static Size getResolutionForRotation(
            int width, int height, float rotationDegrees) {
        // Exact matches only, so -90 or 450 keep the original order; 1920x1080 at 90 returns
        // 1080x1920.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            return new Size(height, width);
        } else {
            return new Size(width, height);
        }
    }

    public static void mapRectForOrientationRotation(RectF rect, int orientation) {
        // Orientations that are not a quarter turn leave the rect untouched.
        if (isQuarterTurn(orientation)) {
            Matrix matrix = new Matrix();
            // Rotating about the rect's own center and then mapping to axis-aligned bounds swaps
            // width and height in place; a 200x100 rect centered at (100,50) becomes 100x200 with
            // the same center.
            matrix.setRotate(orientation, rect.centerX(), rect.centerY());
            matrix.mapRect(rect);
        }
    }

    public static int[] getAspectFitSize(int canvasWidth, int canvasHeight, int desiredRatioWidth, int desiredRatioHeight) {
        // A desiredRatioHeight of zero makes the ratio infinite.
        float aspectRatio = (float) desiredRatioWidth / desiredRatioHeight;
        return getAspectFitSize(canvasWidth, canvasHeight, aspectRatio);
    }

    public static int[] getAspectFitSize(int canvasWidth, int canvasHeight, float desiredAspectRatio) {
        float aspectRatio = (float) canvasWidth / canvasHeight;

        // Only the side that is too long is shrunk: a 1920x1080 canvas with ratio 4/3 gives width
        // round(1.333*1080)=1440, ratio 2 gives height 1920/2=960, and an equal ratio returns the
        // canvas unchanged.
        if (desiredAspectRatio < aspectRatio) {
            canvasWidth = Math.round(desiredAspectRatio * canvasHeight);
        } else if (desiredAspectRatio > aspectRatio) {
            canvasHeight = Math.round(canvasWidth / desiredAspectRatio);
        }
        return new int[]{canvasWidth, canvasHeight};
    }

    public static boolean isQuarterTurn(int orientation) {
        return orientation == 90 || orientation == 270 || orientation == -90 || orientation == -270;
    }

    public static double mapDoubleValueToNewRange(double value, double oldMin, double oldMax,
                                                  double newMin, double newMax) {
        // Linear interpolation that extrapolates outside the old range; 5 in [0,10] mapped to
        // [100,200] gives 150, and oldMin equal to oldMax divides by zero.
        return newMin + (value - oldMin) * ((newMax - newMin) / (oldMax - oldMin));
    }

    public static float mapFloatValueToNewRange(float value, float oldMin, float oldMax,
                                                float newMin, float newMax) {
        return newMin + (value - oldMin) * ((newMax - newMin) / (oldMax - oldMin));
    }

    /**
     * Finds where diagonals CE and DF cross and gives each corner a projective weight q, so
     * texture coordinates interpolated across the quad keep perspective.
     */
    public static float[] getNonAffineTransformedVerticesData(float ax, float ay, float bx, float by,
                                                              float cx, float cy, float dx, float dy,
                                                              float ex, float ey, float fx, float fy)
    {
        // Diagonals run from (cx, cy) to (ex, ey) and from (dx, dy) to (fx, fy).
        float diagonal1X = ex - cx;
        float diagonal1Y = ey - cy;
        float diagonal2X = fx - dx;
        float diagonal2Y = fy - dy;
        // This 2D cross product of the diagonals is zero when they are parallel, which leaves no
        // crossing point.
        float denominator = diagonal1X * diagonal2Y - diagonal1Y * diagonal2X;

        // Each vertex is stored as x, y, s * q, t * q, q.
        float[] vertices = new float[20];
        boolean concaveAndValid = false;

        if (denominator != 0)
        {
            float offsetY = cy - dy;
            float offsetX = cx - dx;
            // u is the crossing's fraction along D to F, and v below is its fraction along C to E.
            float u = (diagonal1X * offsetY - diagonal1Y * offsetX) / denominator;

            // Requiring u and v strictly inside (0,1) keeps the crossing within both diagonal
            // segments and keeps every q below finite.
            if (u > 0 && u < 1)
            {
                float v = (diagonal2X * offsetY - diagonal2Y * offsetX) / denominator;

                if (v > 0 && v < 1)
                {
                    // Each weight is the whole diagonal over the distance from the crossing to the
                    // opposite corner; for a square u=v=0.5, so every q is 2 and s*q/q restores
                    // the plain coordinates.
                    float qC = 1.0f / (1.0f - v);
                    float qD = 1.0f / (1.0f - u);
                    float qE = 1.0f / v;
                    float qF = 1.0f / u;

                    // Corner C takes texture point (ax, ay), D (bx, ay), E (bx, by) and F (ax,
                    // by).
                    vertices[0] = cx;
                    vertices[1] = cy;
                    vertices[2] = ax * qC;
                    vertices[3] = ay * qC;
                    vertices[4] = qC;

                    vertices[5] = dx;
                    vertices[6] = dy;
                    vertices[7] = bx * qD;
                    vertices[8] = ay * qD;
                    vertices[9] = qD;

                    vertices[10] = ex;
                    vertices[11] = ey;
                    vertices[12] = bx * qE;
                    vertices[13] = by * qE;
                    vertices[14] = qE;

                    vertices[15] = fx;
                    vertices[16] = fy;
                    vertices[17] = ax * qF;
                    vertices[18] = by * qF;
                    vertices[19] = qF;

                    concaveAndValid = true;
                }
            }
        }

        if (!concaveAndValid)
        {
            // Reached for parallel diagonals or a crossing outside either segment.
            throw new RuntimeException("Shape must be concave and vertices must be clockwise.");
        }

        return vertices;
    }

    public static float[] determinePerspectivePoints(RectF rect, float scaleX, float scaleY) {
        // The sign of each scale picks which edge moves, and its magnitude times the rect size
        // sets how far.
        float distanceX = Math.abs(rect.width() * scaleX);
        float distanceY = Math.abs(rect.height() * scaleY);

        float[] xShiftedCorners;

        // Positive scaleX pushes the right edge out by half the distance and stretches it
        // vertically by the full distance each way; zero falls to the other branch with a distance
        // of 0, changing nothing. For a 100x100 rect at the origin with scaleX 0.2, the right
        // corners land at (110,-20) and (110,120).
        if (scaleX > 0) {
             xShiftedCorners = new float[]{
                    // top left
                    rect.left,
                    rect.top,

                    // bottom left
                    rect.left,
                    rect.bottom,

                    // bottom right
                    rect.right + distanceX / 2,
                    rect.bottom + distanceX,

                    // top right
                    rect.right + distanceX / 2,
                    rect.top - distanceX,
            };
        } else {
            xShiftedCorners = new float[]{
                    // top left
                    rect.left - distanceX / 2,
                    rect.top - distanceX,

                    // bottom left
                    rect.left - distanceX / 2,
                    rect.bottom + distanceX,

                    // bottom right
                    rect.right,
                    rect.bottom,

                    // top right
                    rect.right,
                    rect.top,
            };
        }

        float[] corners;

        // This pass starts from the x-shifted corners so both skews combine; positive scaleY
        // widens and raises the top edge, otherwise the bottom edge widens and drops.
        if (scaleY > 0) {
            corners = new float[]{
                    // top left
                    xShiftedCorners[0] - distanceY,
                    xShiftedCorners[1] - distanceY / 2,

                    // bottom left
                    xShiftedCorners[2],
                    xShiftedCorners[3],

                    // bottom right
                    xShiftedCorners[4],
                    xShiftedCorners[5],

                    // top right
                    xShiftedCorners[6] + distanceY,
                    xShiftedCorners[7] - distanceY / 2,
            };
        } else {
            corners = new float[]{
                    // top left
                    xShiftedCorners[0],
                    xShiftedCorners[1],

                    // bottom left
                    xShiftedCorners[2] - distanceY,
                    xShiftedCorners[3] + distanceY / 2,

                    // bottom right
                    xShiftedCorners[4] + distanceY,
                    xShiftedCorners[5] + distanceY / 2,

                    // top right
                    xShiftedCorners[6],
                    xShiftedCorners[7],
            };
        }

        return corners;
    }

    /**
     * Get the horizontal and vertical scale for aspect cropping the source into the target size.
     *
     * @param rotation    The rotation for calculating ratio.
     * @param sourceWidth The width of the source dimensions.
     * @return The array of size 2 which holds the horizontal and vertical scale.
     */
    public static float[] getScaleAspectCrop(int rotation, int sourceWidth, int sourceHeight,
                                             int targetWidth, int targetHeight) {
        // Only one axis is changed below, so the other stays at 1.
        float[] scale = new float[]{1, 1};
        scale[1] = 1;
        scale[0] = 1;

        int rotatedSourceWidth = sourceWidth;
        int rotatedSourceHeight = sourceHeight;
        // Swap width and height when there is a rotation.
        if (rotation == 90 || rotation == 270) {
            rotatedSourceWidth = sourceHeight;
            rotatedSourceHeight = sourceWidth;
        }
        // Rotation is compared exactly, so -90 does not swap.
        float scaledSourceRatio = (float) rotatedSourceWidth / rotatedSourceHeight;

        // A 1920x1080 source into 1000x1000 gives scale[0] 1.778; the same source rotated 90 into
        // 1280x720 has ratio 0.5625 and gives scale[1] 1280/0.5625/720, about 3.16.
        if (scaledSourceRatio > (float) targetWidth / targetHeight) {
            scale[0] = scaledSourceRatio * targetHeight / targetWidth;
        } else {
            scale[1] = targetWidth / scaledSourceRatio / targetHeight;
        }
        return scale;
    }
}
