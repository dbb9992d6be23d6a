/*
 * Drives a launcher-started Home through Robolectric and checks, in one test, the auto-advancing
 * banner, the product grid and the navigation buttons. After each click the test reads the started
 * intent off the activity's shadow. Each getNextStartedActivity call takes one intent off the
 * queue, so clicks and reads must alternate. Time moves only through advance, which steps the
 * paused main looper so the banner's posted callbacks run near their due times.
 */
package com.mellarix.collagemaker.others;

import static com.mellarix.collagemaker.others.JobSupport.launchHome;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.others.template_memory.MemoryActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the launcher shows Home with its banner, product grid and buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobTest {

    /**
     * Finds the child by id and casts it to TextView. A missing id gives a NullPointerException
     * and a view of another type gives a ClassCastException.
     */
    private static String text(ViewGroup parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper clock on in small steps, as the screen's frames do. */
    private static void advance(long ms) {
        // The total is split into 100 ms steps and rounded up to a multiple of 100: 3500 gives 35
        // steps and 6000 gives 60. A delay posted inside one step therefore runs within that step
        // rather than in one large jump.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void launcherShowsHome() {
        ActivityController<HomeActivity> controller = launchHome();
        HomeActivity home = controller.get();

        // The banner advances every 3 s while Home is resumed, wraps, and a tap opens the page's link.
        ViewPager banner = home.findViewById(R.id.slider_pager);
        // The banner adapter has three pages, so after three ticks the pager is back at page 0.
        assertEquals(3, banner.getAdapter().getCount());
        // The click reaches the page view at child 0, the only page laid out before any advance.
        banner.getChildAt(0).performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(home.getString(R.string.company_website_url), link.getDataString());
        // 3.5 s covers one 3 s tick, so page 0 moves to page 1.
        advance(3500);
        assertEquals(1, banner.getCurrentItem());
        // 6 s more makes 9.5 s in all, which is three ticks: 1 to 2, then 2 wraps to 0.
        advance(6000);
        assertEquals(0, banner.getCurrentItem());
        controller.pause();
        // While paused, the same 6 s would have moved two pages if the timer were still running.
        // The pager staying at 0 shows that pausing stops the timer.
        advance(6000);
        assertEquals(0, banner.getCurrentItem());
        // Home is resumed again so the later clicks land on a resumed activity.
        controller.resume();

        // The product grid shows the company's apps; a tap opens the app's store page.
        RecyclerView grid = home.findViewById(R.id.product_grid_recycler);
        // The grid adapter has five items.
        assertEquals(5, grid.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so row 0
        // must already be bound after setup.
        ViewGroup first = (ViewGroup) grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(home.getString(R.string.product_vimory_name), text(first, R.id.product_name));
        first.performClick();
        // store_web_link is a format string filled with the package name from another string
        // resource.
        assertEquals(home.getString(R.string.store_web_link, home.getString(R.string.vimory_package)),
                shadowOf(home).getNextStartedActivity().getDataString());

        // The three big buttons, Premium and Settings.
        assertEquals("Collage", text(home.findViewById(R.id.collage_button), R.id.text));
        assertEquals("Freestyle", text(home.findViewById(R.id.freestyle_button), R.id.text));
        assertEquals("Memories", text(home.findViewById(R.id.memories_button), R.id.text));
        // Each button click is followed by exactly one read of the started intent, so each
        // assertion sees that button's own intent.
        home.findViewById(R.id.memories_button).performClick();
        assertEquals(MemoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.premium_button).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
