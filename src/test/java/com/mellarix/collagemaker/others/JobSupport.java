/*
 * Static helpers shared by the job tests. They launch Home from the package's launch intent and
 * follow a started intent into a new activity. They also write creation folders under the app's
 * external files dir, fake connectivity, and read the message of the latest dialog. follow takes
 * the intent that an earlier click left on the source activity's shadow, so a click must come
 * before it. The helpers assert their own preconditions, so a broken step fails inside the helper.
 */
package com.mellarix.collagemaker.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;
import com.mellarix.collagemaker.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Steps the job tests of Home, Store, Settings, the share page, Memories and ads share. */
final class JobSupport {
    /**
     * Holds only static helpers and is never created.
     */
    private JobSupport() {
    }

    static Application app() {
        // This is the application Robolectric built for the running test.
        return RuntimeEnvironment.getApplication();
    }

    /** Home, started the way the launcher starts the app. */
    static ActivityController<HomeActivity> launchHome() {
        // The launch intent is resolved from the manifest, so this step also checks that Home is
        // the launcher activity. With no launcher entry the intent is null and the next line
        // throws.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the controller holds a
        // resumed Home.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** Home's Premium button → the Store, its price query answered. */
    static StoreActivity openStore() {
        HomeActivity home = launchHome().get();
        home.findViewById(R.id.premium_button).performClick();
        // This follows the intent that the Premium click just started.
        StoreActivity store = follow(home, StoreActivity.class);
        // Drains the main looper so that work the Store posted during setup has run before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /** The activity that {@code from} started last, created and resumed. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes the newest started intent off the queue. If nothing was started it is null and the
        // next line throws a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** A creation folder as the collage screen leaves it: a solid PNG image.png, or a video.mp4. */
    static File creation(String name, boolean video, long lastModified) throws IOException {
        // The folder path is Creations/<name> inside the app-specific external files dir.
        File dir = new File(app().getExternalFilesDir(null), "Creations/" + name);
        // mkdirs returns false when the folder already exists, so each name can be used only once
        // per test.
        assertTrue(dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, video ? "video.mp4" : "image.png"))) {
            if (video) {
                // The video is 1024 zero bytes, not playable media. Tests that need a duration or
                // sound register them on the media shadows.
                out.write(new byte[1024]);
            } else {
                // Makes a 40x30 opaque image of one colour, so any decoded pixel can be compared
                // with 0xFF2080C0.
                Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xFF2080C0);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The time is set after the file is written, because writing into the folder would change
        // its modification time. Tests that sort creations by date rely on this order.
        assertTrue(dir.setLastModified(lastModified));
        return dir;
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi NetworkInfo, and offline sets the active network to
        // null.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The message of the dialog on screen. */
    static String dialogMessage() {
        // getLatestDialog is the last dialog created. It must still be showing, and its text is
        // read from android.R.id.message, the message view of AlertDialog layouts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
