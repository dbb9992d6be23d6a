/*
 * edit passes the fragment's current value to the static editImage, which reads the pixels, writes
 * each sharpened pixel into a second array so that neighbours are always read unsharpened, and
 * returns a new bitmap.
 */
package com.mellarix.photo.photo_edit;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Sharpness from 0 (as it is) to 1, with the video renderer's sharpen kernel: the pixel times
 * 1 + 4s less s times each of its four neighbours.
 */
public class SharpenFragment extends SingleValueEditFragment {

    public SharpenFragment(EditPhotoActivity.Option activityOption) {
        super(activityOption);
    }

    @Override
    protected Bitmap edit(Bitmap bitmap) {
        return editImage(bitmap, parentActivity, value);
    }

    public static Bitmap editImage(Bitmap bitmap, Context context, float value) {
        // Value 0 returns the same bitmap object, not a copy.
        if (value == 0) return bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[in.length];
        bitmap.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int center = in[y * width + x];
                // Neighbours past an edge repeat the edge pixel.
                int left = in[y * width + Math.max(x - 1, 0)];
                int right = in[y * width + Math.min(x + 1, width - 1)];
                int top = in[Math.max(y - 1, 0) * width + x];
                int bottom = in[Math.min(y + 1, height - 1) * width + x];
                // Alpha is kept from the centre pixel; the loop does blue, green and red at shifts
                // 0, 8 and 16.
                int result = center & 0xff000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    // Example: value 0.5, centre 100 and neighbours of 80 each give 100 × 3 − 0.5
                    // × 320 = 140; results are clamped to 0..255.
                    float c = ((center >> shift) & 0xff) * (1 + 4 * value) - value * (((left >> shift) & 0xff)
                            + ((right >> shift) & 0xff) + ((top >> shift) & 0xff) + ((bottom >> shift) & 0xff));
                    result |= Math.max(0, Math.min(255, Math.round(c))) << shift;
                }
                out[y * width + x] = result;
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }
}
