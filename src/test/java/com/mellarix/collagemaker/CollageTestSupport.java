package com.mellarix.collagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.mellarix.collagemaker.collage.CollageActivity;
import com.mellarix.collagemaker.collage.FileChooserActivity;
import com.mellarix.collagemaker.collage.collage_view.CollageView;
import com.mellarix.collagemaker.others.HomeActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the collage job tests: files placed on the device's shared storage, the way from
 * Home through the storage permission and the picker, and waiting for the app's worker threads.
 */
public final class CollageTestSupport {
    private static long placedTime = 2_000_000_000_000L;

    private CollageTestSupport() {
    }

    /**
     * A solid image on shared storage, PNG or JPEG by its name. Each file placed is older than the
     * one before, so the picker (newest first) lists them in the order they were placed.
     */
    public static File placeImage(String name, int width, int height, int color) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        file.setLastModified(placedTime -= 1000);
        return file;
    }

    /**
     * A ten-second 160x90 clip on shared storage. The host cannot decode it, so its pieces are
     * supplied: the retriever's frame at one second and size, the player's length.
     */
    public static File placeClip() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip));
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000, frame);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10000, 0));
        return clip;
    }

    /** Runs the main looper, letting the app's worker threads post back, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // A frame's time passes, so that layout passes and posted frames run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Home → the collage or freestyle button → storage permission → picker, ticking the files at these positions → Done. */
    public static CollageActivity startFromHome(int buttonId, int... ticked) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(buttonId).performClick();

        // The system asks; the user allows; the system reports it back.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertNotNull("storage permission asked", request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        pick(home, ticked);
        Intent collage = shadowOf(home).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        return startCollage(collage);
    }

    /**
     * Runs the picker that the caller started for a result, taps the files at these positions,
     * presses Done unless one tap already returned, and hands the result back to the caller.
     */
    public static void pick(Activity caller, int... ticked) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        FileChooserActivity picker = Robolectric.buildActivity(FileChooserActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int position : ticked) {
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!picker.isFinishing()) {
            findByText(picker.getWindow().getDecorView(), "Done").performClick();
        }
        ShadowActivity shadowPicker = shadowOf(picker);
        shadowOf(caller).receiveResult(started.intent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
    }

    /** The collage screen as Home starts it, with the given files, after its photos are loaded. */
    public static CollageActivity startCollage(int collageType, File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(Uri.fromFile(file));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class)
                .putExtra("collage_type", collageType)
                .putParcelableArrayListExtra("default_uris", uris);
        return startCollage(intent);
    }

    private static CollageActivity startCollage(Intent intent) {
        CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        waitUntil(() -> !collageView(collage).getCollagePortions().isEmpty());
        return collage;
    }

    /** The activity rebuilt from the state it saved, as the system rebuilds a screen it let go of. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rebuilt(T activity) {
        Bundle saved = new Bundle();
        ReflectionHelpers.callInstanceMethod(activity, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
        return Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(saved).get();
    }

    /** A view of the edit panel shown above the tool buttons, or null when no panel shows it. */
    public static <T extends View> T panel(Activity collage, int id) {
        return ((ViewGroup) collage.findViewById(R.id.specific_fragment_container)).findViewById(id);
    }

    public static void click(View view) {
        view.performClick();
        waitUntil(() -> true);
    }

    /** The list item at this position, scrolled into view. */
    public static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static CollageView collageView(Activity collage) {
        return collage.findViewById(R.id.collage_view);
    }

    /** What the collage view shows. */
    public static Bitmap screen(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Colours equal up to JPEG's rounding. */
    public static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12 && Color.alpha(expected) == Color.alpha(actual);
    }

    /** A finger event on the screen, at points given in the view's own coordinates (x0, y0, x1, y1...). */
    public static void touch(Activity activity, View view, int action, float... xy) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = origin[0] + xy[2 * i];
            coords[i].y = origin[1] + xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap: down and up at one point. */
    public static void tap(Activity activity, View view, float x, float y) {
        touch(activity, view, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, view, MotionEvent.ACTION_UP, x, y);
        waitUntil(() -> true);
    }

    public static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
