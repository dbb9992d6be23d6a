/*
 * Checks two things. Without premium, the memories screen keeps a live native ad manager, and both
 * its list ad slot and the collage screen's banner are shown but stay empty. After premium is
 * bought in the Store, no native ads are requested and the collage banner is GONE, yet the collage
 * screen still lays out its tool buttons and draws each photo. memories() must run before
 * collageBanner, because it sets the photo field that the banner check opens. The premium purchase
 * is undone after each test, so tests do not depend on their order.
 */
package com.mellarix.collagemaker.others;

import static com.mellarix.collagemaker.CollageTestSupport.collageView;
import static com.mellarix.collagemaker.CollageTestSupport.placeImage;
import static com.mellarix.collagemaker.CollageTestSupport.screen;
import static com.mellarix.collagemaker.CollageTestSupport.startFromHome;
import static com.mellarix.collagemaker.CollageTestSupport.waitUntil;
import static com.mellarix.collagemaker.others.JobSupport.app;
import static com.mellarix.collagemaker.others.JobSupport.creation;
import static com.mellarix.collagemaker.others.JobSupport.follow;
import static com.mellarix.collagemaker.others.JobSupport.launchHome;
import static com.mellarix.collagemaker.others.JobSupport.openStore;
import static com.mellarix.collagemaker.others.JobSupport.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.PaidBilling;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.CollageActivity;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.others.template_memory.MemoryActivity;
import com.mellarix.collagemaker.others.template_memory.NativeAdManager;
import com.mellarix.collagemaker.others.template_memory.RecyclerAdapter.MemoriesRecyclerAdapter;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Job 19: ads are requested through the stand-in and never shown; premium hides them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsJobTest {

    /** The banner of the collage screen, opened with a photo as Home opens it after the picker. */
    private static View collageBanner(File photo) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(photo));
        // collage_type 0 and the default_uris extra carry the photo the way Home hands it over.
        Intent intent = new Intent(app(), CollageActivity.class).putExtra("collage_type", 0).putParcelableArrayListExtra("default_uris", uris);
        // setup() takes the activity through create, start and resume, so the layout is inflated
        // and the banner's visibility is already decided.
        return Robolectric.buildActivity(CollageActivity.class, intent).setup().get().findViewById(R.id.ad_view);
    }

    /**
     * Set by memories() to an existing creation image, so the banner check has a real photo to
     * open.
     */
    private File photo;

    /** The memories list of five creations: an ad slot follows the fourth. */
    private MemoryActivity memories() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Each creation is one second older than the previous one. When the loop ends, photo
            // points at creation_4's image, the oldest.
            photo = new File(creation("creation_" + i, false, System.currentTimeMillis() - i * 1000L), "image.png");
        }
        HomeActivity home = launchHome().get();
        home.findViewById(R.id.memories_button).performClick();
        MemoryActivity memories = follow(home, MemoryActivity.class);
        RecyclerView list = memories.findViewById(R.id.recycler_view);
        // The list loads without blocking, so the test waits until the adapter holds seven items
        // for the five creations.
        waitUntil(() -> list.getAdapter().getItemCount() == 7);
        // Index 4 has no creation behind it: it is the ad slot that follows the fourth creation.
        assertNull(((MemoriesRecyclerAdapter) list.getAdapter()).getItemList().get(4));
        return memories;
    }

    private static boolean nativeAdsRequested(MemoryActivity memories) {
        // The private field is read by reflection. Ads count as requested while that manager is
        // not destroyed.
        NativeAdManager ads = ReflectionHelpers.getField(memories, "nativeAdManager");
        return !ads.isDestroyed();
    }

    /** The list's ad slot: nothing filled it, so it is an empty, collapsed ad view. */
    private static void assertEmptyAdSlot(MemoryActivity memories) throws Exception {
        RecyclerView list = memories.findViewById(R.id.recycler_view);
        // At the top of the list: a 0-height row scrolled to from above would sit on the list's bottom edge
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(4, 0);
        // After the scroll, the row is bound only once layout runs, so the test waits for its
        // holder.
        waitUntil(() -> list.findViewHolderForAdapterPosition(4) != null);
        View slot = list.findViewHolderForAdapterPosition(4).itemView;
        // The exact class is required, so the row is the plain native ad view with nothing added
        // to it.
        assertEquals(UnifiedNativeAdView.class, slot.getClass());
        assertEquals(0, ((ViewGroup) slot).getChildCount());
        assertEquals(0, slot.getHeight());
    }

    @After
    public void unpaidAgain() {
        // Clears the premium bought in premiumHidesAds, so no other test sees a premium user.
        PaidBilling.reset();
    }

    @Test
    public void adsAreRequestedButNeverShown() throws Exception {
        MemoryActivity memories = memories();
        assertEquals(true, nativeAdsRequested(memories));
        assertEmptyAdSlot(memories);

        View banner = collageBanner(photo);
        // The banner stays VISIBLE with no children: its place is kept, but nothing was loaded
        // into it.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, ((ViewGroup) banner).getChildCount());
    }

    @Test
    public void premiumHidesAds() throws Exception {
        // Premium bought in the Store, from a billing service that sells it.
        setOnline(true);
        PaidBilling.sell(app().getString(R.string.purchase_premium_sku), "€1.49");
        StoreActivity store = openStore();
        store.findViewById(R.id.purchase_btn).performClick();
        // Running the main looper lets the purchase finish before the memories screen is opened.
        shadowOf(Looper.getMainLooper()).idle();
        MemoryActivity memories = memories();
        assertEquals(false, nativeAdsRequested(memories));
        assertEmptyAdSlot(memories);

        assertEquals(View.GONE, collageBanner(photo).getVisibility());

        // With the banner gone, the premium Home's collage still lays out and draws the photos.
        placeImage("red.png", 120, 90, Color.RED);
        placeImage("blue.png", 120, 90, Color.BLUE);
        CollageActivity collage = startFromHome(R.id.collage_button, 0, 1);
        assertEquals(View.GONE, collage.findViewById(R.id.ad_view).getVisibility());
        View tools = collage.findViewById(R.id.tool_buttons);
        // The tool buttons end at the content area's bottom edge, so no space is held below them
        // for the hidden banner.
        assertEquals(tools.getRootView().findViewById(android.R.id.content).getHeight(), tools.getBottom());
        List<CollagePortion> portions = collageView(collage).getCollagePortions();
        Bitmap shown = screen(collageView(collage));
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            // The photos were placed red then blue, so portion i's centre pixel on screen must
            // show colours[i].
            RectF cell = portions.get(i).getActiveRect();
            assertEquals(colours[i], shown.getPixel((int) cell.centerX(), (int) cell.centerY()));
        }
    }
}
