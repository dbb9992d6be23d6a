package com.mellarix.collagemaker.collage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.collage_view.CollageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps of the photo editor and video job tests: files on shared storage, the collage screen, touches, waiting. */
final class MediaJobSteps {
    private MediaJobSteps() {
    }

    /** A PNG on the device's shared storage. */
    static File placePhoto(String name, Bitmap bitmap) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Idles the main looper, letting worker threads post back, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The fixed collage screen as Home starts it with these files, once their images are loaded. */
    static CollageActivity startCollage(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(Uri.fromFile(file));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class)
                .putExtra(CollageActivity.KEY_COLLAGE_TYPE, CollageActivity.COLLAGE_TYPE_FIXED)
                .putParcelableArrayListExtra(CollageActivity.KEY_DEFAULT_URI_ARRAYLIST, uris);
        CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        waitUntil(() -> !collageView(collage).getCollagePortions().isEmpty());
        return collage;
    }

    static CollageView collageView(Activity collage) {
        return collage.findViewById(R.id.collage_view);
    }

    /** Taps the portion, then Edit on the action panel that opens. */
    static void editPortion(CollageActivity collage, int index) {
        CollageView view = collageView(collage);
        RectF cell = view.getCollagePortions().get(index).getActiveRect();
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        touch(collage, MotionEvent.ACTION_DOWN, origin[0] + cell.centerX(), origin[1] + cell.centerY());
        touch(collage, MotionEvent.ACTION_UP, origin[0] + cell.centerX(), origin[1] + cell.centerY());
        waitUntil(() -> collage.findViewById(R.id.edit_btn) != null);
        click(collage.findViewById(R.id.edit_btn));
    }

    /** A finger event at window coordinates, sent through the activity as the screen sends it. */
    static void touch(Activity activity, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag through the activity from one point of the view to another, in the view's coordinates. */
    static void drag(Activity activity, View view, float x0, float y0, float x1, float y1) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        touch(activity, MotionEvent.ACTION_DOWN, origin[0] + x0, origin[1] + y0);
        for (int i = 1; i <= 4; i++)
            touch(activity, MotionEvent.ACTION_MOVE, origin[0] + x0 + (x1 - x0) * i / 4, origin[1] + y0 + (y1 - y0) * i / 4);
        touch(activity, MotionEvent.ACTION_UP, origin[0] + x1, origin[1] + y1);
        waitUntil(() -> true);
    }

    static void click(View view) {
        view.performClick();
        waitUntil(() -> true);
    }

    static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
