package com.mellarix.videoprocessor.gl.renderer;

import android.graphics.Color;
import android.graphics.RectF;

/**
 * How RenderSurface draws its input: the crop rect is normalised (0..1) over the frame, the
 * rotation in degrees is added to the stream's own rotation.
 */
public class InputParams {
    public int backgroundColor = Color.BLACK;
    public boolean isFlipHorizontal;
    public boolean isFlipVertical;
    public int rotation;
    public RectF rect = new RectF(0, 0, 1, 1);
    public float horizontalPerspectiveFactor;
    public float verticalPerspectiveFactor;
}
