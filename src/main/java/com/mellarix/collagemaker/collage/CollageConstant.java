/*
 * Holds the video time, in microseconds, used for thumbnail frames.
 */
package com.mellarix.collagemaker.collage;

public class CollageConstant {
    public static long VIDEO_THUMB_TIME_US = 1_000_000;
}
