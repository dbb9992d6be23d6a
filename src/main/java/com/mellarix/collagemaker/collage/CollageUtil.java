/*
 * Static helpers for collage screens: drawing portions onto a canvas over a background, launching
 * the photo and video picker, and loading a size-capped bitmap from an image file or a video
 * frame. Whether a path is an image or a video is decided from the guessed MIME type of its file
 * name. Drawing paints the background first, then applies the scales, then draws the portions in
 * list order.
 */
package com.mellarix.collagemaker.collage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.util.BitmapOperation;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.config.Configurations;

import java.net.URLConnection;
import java.util.List;

public class CollageUtil {
    public static void drawCollagePortionsToCanvas(Canvas canvas, List<CollagePortion> portions, float collageScale, float layoutScale, Drawable background) {
        drawCollagePortionsToCanvas(canvas, portions, null, collageScale, layoutScale, background);
    }

    public static void drawCollagePortionsToCanvas(Canvas canvas, List<CollagePortion> portions, Bitmap[] bitmaps, float collageScale, float layoutScale, Drawable background) {
        // The background is sized to the full canvas and drawn before either scale, so neither
        // scale shrinks it.
        if (background != null) {
            background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            background.draw(canvas);
        }
        // layoutScale scales about the canvas centre, then collageScale about the origin inside
        // that. For example, 0.9 on a 1000 px wide canvas leaves a 50 px margin on each side.
        canvas.scale(layoutScale, layoutScale, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.scale(collageScale, collageScale);
        // Portions draw in list order. A non-null bitmaps array is read by the same index, so it
        // needs at least portions.size() entries. Neither scale is undone, so the canvas keeps the
        // combined scale after return.
        for (int i = 0; i < portions.size(); i++) {
            if (bitmaps != null) {
                portions.get(i).draw(canvas, bitmaps[i]);
            } else {
                portions.get(i).draw(canvas);
            }
        }
    }

    public static void openPhotoVideoChooser(Activity activity, int code, int numberOfChoices) {
        openPhotoVideoChooser(activity, code, numberOfChoices, false);
    }

    public static void openSinglePhotoVideoChooser(Activity activity, int code) {
        // Zero only fills the parameter; single-choice mode never calls setMaxSelection.
        openPhotoVideoChooser(activity, code, 0, true);
    }

    private static void openPhotoVideoChooser(Activity activity, int code, int numberOfChoices, boolean isSingle) {
        Intent intent = new Intent(activity, FileChooserActivity.class);
        // The picker lists only images and videos with these suffixes, skips zero-size files and
        // videos shorter than 30 ms, offers no camera capture, and is told not to check
        // permissions itself.
        Configurations.Builder builder = new Configurations.Builder()
                .setCheckPermission(false)
                .setShowAudios(false)
                .setShowFiles(false)
                .enableImageCapture(false)
                .setIgnoreNoMedia(false)
                .setShowImages(true)
                .setShowVideos(true)
                .setSuffixes("jpeg", "jpg", "png", "3gp", "mp4", "mkv")
                .setSkipZeroSizeFiles(true)
                .setMinimumDurationMsForAudioVideoFile(30);
        if (isSingle) builder.setSingleChoiceMode(true);
        else builder.setMaxSelection(numberOfChoices);
        intent.putExtra(FilePickerActivity.CONFIGS, builder.build());
        activity.startActivityForResult(intent, code);
    }

    /**
     * Returns a bitmap whose longer side is at most maxLength, or null when decoding or the frame
     * grab yields null; any failure is rethrown unwrapped.
     */
    public static Bitmap getImage(Context context, Uri uri, int maxLength) {
        try {
            Bitmap bitmap;
            // Any path without an image MIME type, including an unknown extension, takes the video
            // branch.
            if (isImageFile(uri.getPath())) {
                bitmap = new BitmapOperation(context).getBitmapFromPath(uri.getPath(), maxLength, maxLength);
            } else {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(context, uri);
                    bitmap = mediaMetadataRetriever.getFrameAtTime(CollageConstant.VIDEO_THUMB_TIME_US);
                } finally {
                    // Released in finally, so the retriever is freed even when setDataSource
                    // throws.
                    mediaMetadataRetriever.release();
                }
            }
            // Fits the longer side to maxLength and keeps the aspect ratio: a 4000x3000 frame with
            // maxLength 1000 gets ratio 0.25 and becomes 1000x750. A square takes the height
            // branch with the same result.
            if (bitmap != null && (bitmap.getWidth() > maxLength || bitmap.getHeight() > maxLength)) {
                float ratio;
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    ratio = (float) maxLength / (float) bitmap.getWidth();
                } else {
                    ratio = (float) maxLength / (float) bitmap.getHeight();
                }
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);
                // createScaledBitmap can return the same instance, which must not be recycled
                // because it is returned.
                if (bitmap != newBitmap) bitmap.recycle();
                return newBitmap;
            } else {
                return bitmap;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Decides from the file name's extension only, through URLConnection's name table; no content
     * is read, and an unknown extension gives false.
     */
    public static boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideoFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }

    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
