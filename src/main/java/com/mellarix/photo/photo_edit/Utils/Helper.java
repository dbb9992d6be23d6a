package com.mellarix.photo.photo_edit.Utils;

import com.mellarix.collagemaker.custom_view.BothSidedSeekBar;

public class Helper {

    public static float mapValueToNewRange(float value, float inMin, float inMax, float outMin, float outMax) {
        return BothSidedSeekBar.mapValueToNewRange(value, inMin, inMax, outMin, outMax);
    }

    /**
     * The value a fraction t of the way from start to end.
     */
    public static float getCurrentValue(float start, float end, float t) {
        return start + t * (end - start);
    }

    /**
     * Maps 0..1 onto 0..1, slow at both ends and fast in the middle.
     */
    public static float getPositionWithAccelerateDecelerateInterpolation(float x) {
        return (float) (Math.cos((x + 1) * Math.PI) / 2.0) + 0.5f;
    }

    public static void setArrayValuesFromAnotherArray(String[] dst, String[] src) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[i];
        }
    }

    public static void setArrayValuesFromAnotherArray(float[] dst, float[] src) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[i];
        }
    }
}
