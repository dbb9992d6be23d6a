/*
 * Three fixed output heights (480, 720 and 1080 pixels), each giving a "p" label and a pixel size.
 */
package com.mellarix.collagemaker.collage.render;

import android.util.Size;

public enum OutputVideoResolution {
    _480(480),
    _720(720),
    _1080(1080);

    private final int resolution;

    OutputVideoResolution(int resolution) {
        this.resolution = resolution;
    }


    public String getName() {
        return resolution + "p";
    }

    /**
     * Width is height times the ratio, rounded: 720 at ratio 1.5 gives 1080 x 720.
     */
    public Size getResolution(float videoRatio) {
        return new Size(Math.round(resolution * videoRatio), resolution);
    }
}
