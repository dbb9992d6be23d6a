/*
 * Single-portion shapes centred in the canvas: for layoutId 0 a heart and for 4 an eight-ray star,
 * both sized from the shorter side and translated into place, for 1 a rectangle inset by 10%, for
 * 2 a circle and for 3 a triangle. border is not used here, and any other layoutId adds no path.
 */
package com.mellarix.collagemaker.collage.layout.generator;

import android.graphics.Matrix;
import android.graphics.Path;

public class _1CollagePortionGenerator extends CollagePortionGenerator {

    @Override
    protected void onGeneratePaths() {
        float size = Math.min(width, height);
        if (layoutId == 0) {
            size = size * .8f;
            float cx = (float) width / 2;
            float cy = (float) height / 2;

            // Moves the origin-based heart so its box is centred: width 200 and height 100 give
            // size 80, l = 60 and t = 10.
            float l = cx - size / 2;
            float t = cy - size / 2;

            Path path = newPath();
            path.set(Util.createLovePath(size));

            Matrix m = new Matrix();
            m.setTranslate(l, t);

            path.transform(m);


        } else if (layoutId == 1) {

            float l = width * .1f;
            float t = height * .1f;
            float r = width - l;
            float b = height - t;

            newPath().addRect(l, t, r, b, Path.Direction.CW);

        } else if (layoutId == 2) {


            float cx = (float) width / 2;
            float cy = (float) height / 2;
            // The radius is 40% of the shorter side, so the circle's diameter is 80% of it.
            newPath().addCircle(cx, cy, .8f * size / 2, Path.Direction.CW);

        } else if (layoutId == 3) {

            // Every inset comes from the shorter side, so even on a wide canvas the triangle keeps
            // equal margins at the top, bottom and sides, with its apex at the horizontal centre.
            float l = size * .1f,
                    t = size * .1f,
                    r = width - l,
                    b = height - t,
                    cx = (float) width / 2;

            Path triangle = newPath();
            triangle.moveTo(cx, t);
            triangle.lineTo(l, b);
            triangle.lineTo(r, b);
            triangle.close();

        } else if (layoutId == 4) {

            // The star's box is 90% of the shorter side and is centred the same way as the heart.
            size = size * .9f;
            float cx = (float) width / 2;
            float cy = (float) height / 2;

            float l = cx - size / 2;
            float t = cy - size / 2;

            Path path = newPath();
            path.set(Util.createStarPath(size, 8));

            Matrix m = new Matrix();
            m.setTranslate(l, t);

            path.transform(m);

        }
    }
}
