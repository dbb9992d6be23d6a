/*
 * Runs on Robolectric: finds the package's launch intent, builds its activity through the
 * lifecycle, lets posted work run, then prints the visible view tree and writes a screenshot named
 * "launch".
 */
package com.mellarix.collagemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the program" on the JVM: resolves the MAIN/LAUNCHER activity from the manifest, as a
 * launcher would, runs it to RESUMED, prints its view tree and saves a screenshot.
 * Not matched by surefire's default includes, so plain `mvn test` skips it; run it with
 * `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Returns null when the manifest declares no MAIN/LAUNCHER activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls;
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(component.getClassName() + " is not compiled yet (see the exclude list in pom.xml)", e);
        }
        // setup() drives the activity through create, start and resume; passing the intent lets it
        // read the launch extras.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Running queued main-looper tasks lets posted layout and UI work finish before the dump.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + component.flattenToShortString() + " (" + app.getPackageName() + ")");
        dump(activity.getWindow().getDecorView(), "  ");
        File png = Screenshot.save(Screenshot.capture(activity), "launch");
        System.out.println("Screenshot: " + png + " (" + Screenshot.distinctColours(png) + " colours)");
    }

    private static void dump(View v, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews, and subclasses such as buttons, get their text printed in quotes.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
