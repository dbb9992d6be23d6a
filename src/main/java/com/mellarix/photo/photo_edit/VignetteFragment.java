package com.mellarix.photo.photo_edit;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Vignette from 0 (as it is) to 1, as the video renderer draws it: pixels darken toward black
 * with their distance from the centre, over a range that shrinks as the value grows.
 */
public class VignetteFragment extends SingleValueEditFragment {

    public VignetteFragment(EditPhotoActivity.Option activityOption) {
        super(activityOption);
    }

    @Override
    protected Bitmap edit(Bitmap bitmap) {
        return editImage(bitmap, parentActivity, value);
    }

    public static Bitmap editImage(Bitmap bitmap, Context context, float value) {
        if (value <= 0) return bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // smoothstep from the centre (0) to this distance, in image-size units
        float end = 1f - value * 0.4f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = (x + 0.5f) / width - 0.5f;
                float dy = (y + 0.5f) / height - 0.5f;
                float t = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) / end);
                float keep = 1f - t * t * (3 - 2 * t);
                int p = pixels[y * width + x];
                pixels[y * width + x] = (p & 0xff000000) | Math.round(((p >> 16) & 0xff) * keep) << 16
                        | Math.round(((p >> 8) & 0xff) * keep) << 8 | Math.round((p & 0xff) * keep);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
