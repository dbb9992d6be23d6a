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

/** Home's banner and product grid, on activity_home's own views. */
@RunWith(RobolectricTestRunner.class)
public class HomeBannerAndProductsTest {

    private static Activity home() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_home);
        return activity;
    }

    @Test
    public void bannerAdvancesOnlyBetweenStartAndStop() {
        Activity activity = home();
        ViewPager pager = activity.findViewById(R.id.slider_pager);
        Slider slider = new Slider(pager);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, pager.getCurrentItem());
        pager.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.company_website_url), shadowOf(activity).getNextStartedActivity().getDataString());

        slider.setAutoSlidingEnabled(true);
        slider.startAutoSliding();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0, pager.getCurrentItem());

        slider.setAutoSlidingEnabled(false);
        slider.stopAutoSliding();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void productTapOpensThatAppsStorePage() {
        Activity activity = home();
        RecyclerView grid = activity.findViewById(R.id.product_grid_recycler);
        new ProductList(grid);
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
