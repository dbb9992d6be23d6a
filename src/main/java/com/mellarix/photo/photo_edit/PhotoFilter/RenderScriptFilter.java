/*
 * Each filter copies the bitmap's pixels out with getPixels, rewrites the int array and returns a
 * new ARGB_8888 bitmap, so the input bitmap is left unchanged. The constructor and destroy hold no
 * state, so calls need no order. clamp and getLuminance serve the adjustment steps.
 */
package com.mellarix.photo.photo_edit.PhotoFilter;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The photo editor's pixel filters. The pixels are computed in Java on the calling thread, with the
 * adjustment formulas of the video renderer's shader (videoprocessor/gl/filter/AdjustmentShaders),
 * so a photo and a video frame adjust alike.
 */
public class RenderScriptFilter {

    public RenderScriptFilter(Context context) {
    }

    public void destroy() {
    }

    /**
     * Exposure, contrast, brightness, saturation, temperature, then highlights and shadows, each
     * clamped to 0..1 as the shader does. Neutral values (0, 0, 1, 1, 0, 0, 0) leave a pixel as it is.
     */
    public Bitmap adjustImage(Bitmap bitmap, float exposure, float brightness, float contrast, float saturation,
                              float temperature, float highlights, float shadows) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Example: exposure 1 gives expo 2 and gamma 0.5, so 0.25 becomes 0.5 and then about
        // 0.707; gamma is used only when exposure is above 0.
        float expo = (float) Math.pow(2.0, exposure);
        float gamma = 1f / (1f + exposure);
        float[] rgb = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgb[0] = ((p >> 16) & 0xff) / 255f;
            rgb[1] = ((p >> 8) & 0xff) / 255f;
            rgb[2] = (p & 0xff) / 255f;

            for (int c = 0; c < 3; c++) {
                float v = rgb[c];
                if (exposure != 0) {
                    v = v * expo;
                    // gamma correction to avoid over-exposing
                    if (exposure > 0) v = (float) Math.pow(v, gamma);
                    v = clamp(v);
                }
                // Contrast pivots on 0.5: with contrast 2, 0.25 goes to 0 and 0.5 stays 0.5.
                if (contrast != 1) {
                    v = clamp(v * contrast + (1f - contrast) / 2f);
                }
                if (brightness != 0) {
                    v = clamp(v + brightness);
                }
                rgb[c] = v;
            }
            if (saturation != 1) {
                // Each channel moves away from the luminance by the factor; saturation 0 sets all
                // three channels to the luminance, giving grey.
                float lum = getLuminance(rgb);
                for (int c = 0; c < 3; c++) rgb[c] = clamp(lum + (rgb[c] - lum) * saturation);
            }
            if (temperature != 0) {
                // Positive temperature warms the pixel: 0.1 scales red by 1.1 and blue by 0.9, and
                // green is untouched.
                rgb[0] = clamp(rgb[0] * (1f + temperature));
                rgb[2] = clamp(rgb[2] * (1f - temperature));
            }
            if (highlights != 0 || shadows != 0) {
                float lum = getLuminance(rgb);
                // Each term is 0 at its far end: highlights add up to 0.35 times their value at
                // luminance 1, shadows the same at luminance 0, to all three channels.
                float h = highlights != 0 ? highlights * 0.05f * ((float) Math.pow(8.0, lum) - 1f) : 0;
                float s = shadows != 0 ? shadows * 0.05f * ((float) Math.pow(8.0, 1.0 - lum) - 1f) : 0;
                for (int c = 0; c < 3; c++) rgb[c] = clamp(rgb[c] + h + s);
            }
            // Alpha comes from the source pixel unchanged; the channels are rounded back to
            // 0..255.
            pixels[i] = (p & 0xff000000) | (Math.round(rgb[0] * 255) << 16) | (Math.round(rgb[1] * 255) << 8) | Math.round(rgb[2] * 255);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A box blur of the given radius, run twice across and down, clamped at the edges.
     */
    public Bitmap getBlurredBitmap(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels,
        // so the result ends in pixels.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, height, width, radius, width, 1);
            boxBlur(buffer, pixels, width, height, radius, 1, width);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blurs along lines of `length` pixels a `step` apart; consecutive lines start `lineStep` apart.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int length, int radius, int lineStep, int step) {
        int count = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            // The sums are long; the window starts as the pixels at -radius..radius, with indices
            // below 0 read as the first pixel of the line.
            long a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[start + Math.min(Math.max(k, 0), length - 1) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            // After writing x, the window slides: the pixel at x - radius leaves and the one at x
            // + radius + 1 enters, both clamped to the line, so each output costs the same.
            // Example: radius 1 at x = 0 averages pixel 0 twice and pixel 1 once.
            for (int x = 0; x < length; x++) {
                out[start + x * step] = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                int pOut = in[start + Math.max(x - radius, 0) * step];
                int pIn = in[start + Math.min(x + radius + 1, length - 1) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static float getLuminance(float[] rgb) {
        // Square root of the weighted squared channels; white gives 1 and black 0.
        return (float) Math.sqrt(0.299 * rgb[0] * rgb[0] + 0.587 * rgb[1] * rgb[1] + 0.114 * rgb[2] * rgb[2]);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
