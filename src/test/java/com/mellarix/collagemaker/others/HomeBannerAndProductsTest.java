package com.mellarix.collagemaker.others;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.mellarix.collagemaker.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Home's auto-sliding banner and product grid. */
@RunWith(RobolectricTestRunner.class)
public class HomeBannerAndProductsTest {

    @Test
    public void bannerAdvancesOnlyWhileResumed() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Activity activity = home.get();
        ViewPager pager = activity.findViewById(R.id.slider_pager);
        pager.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.company_website_url), shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
        home.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        home.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void productTapOpensThatAppsStorePage() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.product_grid_recycler);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        assertEquals(5, grid.getChildCount());

        grid.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.store_web_link, activity.getString(R.string.grido_package)), intent.getDataString());
    }
}
