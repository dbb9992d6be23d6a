/*
 * Base screen that lists templates or memories with native ads mixed into the rows. A subclass's
 * onSetup() picks the type and adapter before the layout is built, then receives category picks
 * through onCategorySelected(). A row of category chips, with "All" first, drives that callback.
 * Ads come from a NativeAdManager whose loads re-fill the ad slots in the adapter's list.
 * Connectivity broadcasts and resume after purchase decide whether ads are loaded or torn down.
 * The adapter is paused and resumed with the activity and plays the most visible row once
 * scrolling stops.
 */
package com.mellarix.collagemaker.others.template_memory;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.BaseActivity;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.others.template_memory.RecyclerAdapter.BaseAdapter;
import com.mellarix.collagemaker.others.template_memory.memory.MemoryCategory;
import com.mellarix.collagemaker.others.template_memory.template.TemplateCategory;
import com.mellarix.collagemaker.util.CheckNetwork;
import com.mellarix.collagemaker.util.SharedPrefsUtil;
import com.mellarix.collagemaker.util.Utility;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.List;

public abstract class TemplateMemoryBaseActivity extends BaseActivity implements View.OnClickListener, NativeAdManager.Listener {

    public static final int TYPE_TEMPLATE = 0;
    public static final int TYPE_MEMORY = 1;
    /**
     * Sentinel id reported for the "All" chip at position 0, since it has no enum category behind
     * it.
     */
    public static final int ALL_CATEGORY_ID = -123;

    public static boolean soundOn = true;

    private final String TAG = getClass().getName();
    private Context context;
    private NativeAdManager nativeAdManager;
    private RecyclerView recycler;
    private BaseAdapter recyclerAdapter;
    private LinearLayoutManager recyclerLayoutManager;
    private TextView noContentFoundTextView;
    private LinearLayout categoryScrollerChild;
    private HorizontalScrollView categoryScroller;
    private ProgressBar contentLoadingBar;
    private int selectedCategoryPosition = 0;
    private int type = 0;
    /**
     * Set only by pauseContent/resumeContent, so onResume does not restart content that was paused
     * on purpose.
     */
    private boolean contentPaused = false;
    private boolean activityPaused = false;
    /**
     * Purchase state captured in onPause, so onResume can tell that a purchase happened while the
     * screen was hidden.
     */
    private boolean appPurchasedWhilePaused;
    private BroadcastReceiver broadcastReceiver;
    public void setType(int type) {
        this.type = type;
    }

    public void setRecyclerAdapter(BaseAdapter adapter) {
        this.recyclerAdapter = adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Must run before setContentView and the type checks below: the subclass sets type and the
        // adapter here, and the title, the chip list and recycler.setAdapter all read them.
        onSetup();
        setContentView(R.layout.acitivity_template_memory);
        Toolbar myToolbar = findViewById(R.id.tool_bar);
        myToolbar.setTitle(this.type == TYPE_TEMPLATE ? "Templates" : "Memories");
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        nativeAdManager = new NativeAdManager(context);
        nativeAdManager.setListener(this);
        noContentFoundTextView = findViewById(R.id.no_content_found_text);
        contentLoadingBar = findViewById(R.id.content_loading_progressbar);

        categoryScroller = findViewById(R.id.category_scroller);
        categoryScrollerChild = findViewById(R.id.category_scroller_child);
        // "All" is added first, so chip position p > 0 maps to values()[p - 1] in
        // getCurrentCategoryId.
        addCategory(null, "All");
        if (this.type == TYPE_TEMPLATE) {
            for (int i = 0; i < TemplateCategory.values().length; i++)
                addCategory(null, TemplateCategory.values()[i].getName());
        } else {
            if (this.type == TYPE_MEMORY) {
                for (int i = 0; i < MemoryCategory.values().length; i++)
                    addCategory(null, MemoryCategory.values()[i].getName());
            }
        }
        recycler = findViewById(R.id.recycler_view);
        recyclerLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(recyclerLayoutManager);
        recycler.addOnScrollListener(new RecyclerScrollListener());
        recycler.setHasFixedSize(true);
        recycler.setAdapter(recyclerAdapter);

        for (int i = 0; i < categoryScrollerChild.getChildCount(); i++) {
            View child = categoryScrollerChild.getChildAt(i);
            final int position = i;
            // Widths are read in a posted runnable because they are zero until the chip has been
            // laid out. Each chip is then widened to at least 65 dp.
            child.post(new Runnable() {
                @Override
                public void run() {
                    float width = Math.max(65, Utility.convertPixelToDp(child.getWidth(), context));
                    child.getLayoutParams().width = Utility.convertDpToPixel(width, context);
                    child.requestLayout();
                    // After the last chip, the nested posts wait for the strip and the scroller to
                    // lay out. If the strip is narrower, it is centred. Example: scroller 1080 px
                    // and strip 600 px give x = 540 - 300 = 240.
                    if (position == categoryScrollerChild.getChildCount() - 1) {
                        categoryScrollerChild.post(new Runnable() {
                            @Override
                            public void run() {
                                categoryScroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (categoryScrollerChild.getWidth() < categoryScroller.getWidth()) {
                                            float x = categoryScroller.getWidth() / 2f - categoryScrollerChild.getWidth() / 2f;
                                            categoryScrollerChild.setX(x);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
        if (this.type == TYPE_MEMORY) {
            categoryScroller.setVisibility(View.GONE);
        }
        registerBroadcastReceiver();
    }

    @Override
    public void onClick(View view) {
        // The clicked chip's index among its siblings is the category position.
        int position = categoryScrollerChild.indexOfChild(view);
        onSelection(position);
    }

    public void onSelection(int position) {
        // Fades the old highlight out before moving the selection, then tells the subclass the new
        // position and its category id.
        makeCategorySelectedOrUnselected(selectedCategoryPosition, false);
        selectedCategoryPosition = position;
        makeCategorySelectedOrUnselected(selectedCategoryPosition, true);
        onCategorySelected(selectedCategoryPosition, getCurrentCategoryId());
    }

    @Override
    public void onNewAdLoaded() {
        resetAds();
    }

    /**
     * Example: position 2 of a template screen returns TemplateCategory.values()[1].getId().
     * Position 0 returns ALL_CATEGORY_ID.
     */
    protected int getCurrentCategoryId() {
        if (selectedCategoryPosition > 0) {
            if (type == TYPE_TEMPLATE)
                return TemplateCategory.values()[selectedCategoryPosition - 1].getId();
            if (type == TYPE_MEMORY)
                return MemoryCategory.values()[selectedCategoryPosition - 1].getId();
        }
        return ALL_CATEGORY_ID;
    }

    protected void playMostVisible() {
        int firstVisiblePosition = recyclerLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = recyclerLayoutManager.findLastVisibleItemPosition();
        // The layout manager reports -1 when no item is visible, for example while the list is
        // empty, so nothing is played.
        if (firstVisiblePosition < 0 || lastVisiblePosition < 0) return;
        int mostVisiblePosition = HomePageHelper.findMostVisibleRecyclerItemPosition(recycler, firstVisiblePosition, lastVisiblePosition);
        recyclerAdapter.play(mostVisiblePosition, recycler.findViewHolderForAdapterPosition(mostVisiblePosition));
    }

    protected abstract void onCategorySelected(int position, int categoryId);

    protected abstract void onSetup();

    /**
     * Example: an empty template list for a chosen category shows "No <category name> template
     * found!", and for "All" it shows "No template found!". Memory screens use the category's full
     * name instead.
     */
    protected void setNoContentFoundText(int size, int categoryId) {
        if (size > 0) {
            noContentFoundTextView.setVisibility(View.GONE);
        } else {
            String text = "";
            if (type == TYPE_TEMPLATE) {
                if (categoryId != ALL_CATEGORY_ID)
                    text = " " + TemplateCategory.getCategoryForId(categoryId).getName();
                text = "No" + text + " template found!";
            } else {
                if (type == TYPE_MEMORY) {
                    if (categoryId != ALL_CATEGORY_ID)
                        text = " " + MemoryCategory.getCategoryForId(categoryId).getFullName();
                    text = "No" + text + " memory found!";
                }
            }
            noContentFoundTextView.setVisibility(View.VISIBLE);
            noContentFoundTextView.setText(text);
        }
    }

    // Inserts an ad placeholder after every four content items
    protected void addAdsToContentList() {
        RecyclerItemList contentList = recyclerAdapter.getItemList();
        int contentSize = contentList.size();
        int targetSize = contentSize + (int) Math.ceil(contentSize / 4f);
        int offset = 0;
        // Example: 10 items give target 13. Slots go in at 4, 9 and then 12, the last one clamped
        // to the list end. An empty list gets no slots.
        while (contentList.size() < targetSize) {
            offset += 4;
            if (offset > contentList.size()) offset = contentList.size();
            contentList.add(offset, null);
            offset += 1;
        }

        resetAds();
    }

    /**
     * Walks the list and refills every null or ad slot, skipping content. Ads are handed out
     * round-robin: 2 ads over 3 slots give ad0, ad1, ad0. With no ads held, every slot is set back
     * to null.
     */
    public void resetAds() {
        RecyclerItemList contentList = recyclerAdapter.getItemList();
        List<UnifiedNativeAd> nativeAds = nativeAdManager.getNativeAds();
        int nativeAdIndex = 0;
        for (int i = 0; i < contentList.size(); i++) {
            Object obj = contentList.get(i);
            if (obj != null && !(obj instanceof UnifiedNativeAd)) continue;
            UnifiedNativeAd newAd = null;
            if (nativeAds.size() > 0) {
                newAd = nativeAds.get(nativeAdIndex);
                nativeAdIndex++;
                if (nativeAdIndex >= nativeAds.size()) nativeAdIndex = 0;
            }
            contentList.set(i, newAd);
        }
    }

    public TextView getNoContentFoundTextView() {
        return noContentFoundTextView;
    }

    public ProgressBar getContentLoadingBar() {
        return contentLoadingBar;
    }

    /**
     * The background has two layers. The top layer is the selection colour, and its alpha is
     * animated to show or hide the highlight. It starts hidden unless the chip's index equals
     * selectedCategoryPosition, which is 0 during setup, so "All" starts highlighted. A null icon
     * id hides the icon.
     */
    private void addCategory(Integer iconResId, String name) {
        View view = getLayoutInflater().inflate(R.layout.template_memory_categories_scroller_item, categoryScrollerChild, false);
        ImageView icon = view.findViewById(R.id.icon);
        TextView text = view.findViewById(R.id.name_text);
        Drawable[] drawables = new Drawable[2];
        drawables[0] = new ColorDrawable();
        drawables[1] = new ColorDrawable(getResources().getColor(R.color.selected_category_color));
        view.setBackground(new LayerDrawable(drawables));
        view.setOnClickListener(this);
        if (iconResId == null)
            icon.setVisibility(View.GONE);
        else
            icon.setImageResource(iconResId);
        text.setText(name);
        categoryScrollerChild.addView(view);
        if (categoryScrollerChild.indexOfChild(view) != selectedCategoryPosition)
            ((LayerDrawable) view.getBackground()).getDrawable(1).setAlpha(0);
    }

    private void makeCategorySelectedOrUnselected(int position, boolean select) {
        View categoryView = categoryScrollerChild.getChildAt(position);
        LayerDrawable background = (LayerDrawable) categoryView.getBackground();
        Drawable layer = background.getDrawable(1);
        // Animates from the layer's current alpha, so a quick re-selection continues from where
        // the previous fade stopped.
        ObjectAnimator anim = ObjectAnimator.ofInt(layer, "alpha", layer.getAlpha(), select ? 255 : 0);
        anim.setDuration(200);
        anim.start();
        if (select) {
            int scrollerLocation[] = new int[2];
            int itemLocation[] = new int[2];
            categoryScroller.getLocationOnScreen(scrollerLocation);
            categoryView.getLocationOnScreen(itemLocation);

            // Scrolls just enough to keep the chosen chip inside the middle 80% of the scroller.
            // Example: a scroller at x 0 and 1000 px wide gives bounds 100 and 900. A chip at 850
            // with width 120 ends at 970, so dx = 70. A chip at 40 gives dx = -60.
            int scrollerLeftBoundaryX = Math.round(scrollerLocation[0] + categoryScroller.getWidth() * 0.1f);
            int scrollerRightBoundaryX = Math.round(scrollerLocation[0] + categoryScroller.getWidth() - categoryScroller.getWidth() * 0.1f);
            int dx = 0;
            if (itemLocation[0] < scrollerLeftBoundaryX)
                dx = itemLocation[0] - scrollerLeftBoundaryX;
            else {
                if (itemLocation[0] + categoryView.getWidth() > scrollerRightBoundaryX)
                    dx = itemLocation[0] + categoryView.getWidth() - scrollerRightBoundaryX;
            }
            categoryScroller.smoothScrollBy(dx, 0);
        }
    }

    public RecyclerView getRecycler() {
        return recycler;
    }

    public LinearLayoutManager getRecyclerLayoutManager() {
        return recyclerLayoutManager;
    }

    public void setSound() {
        recyclerAdapter.setSound();
    }

    public void pauseContent() {
        recyclerAdapter.pause();
        this.contentPaused = true;
    }

    public void resumeContent() {
        recyclerAdapter.resume();
        this.contentPaused = false;
    }

    public boolean isAppPurchased() {
        return SharedPrefsUtil.isAppPurchased(context);
    }

    public boolean isActivityPaused() {
        return activityPaused;
    }

    public boolean isContentPaused() {
        return contentPaused;
    }

    /**
     * The adapter is paused here regardless of contentPaused. onResume restores it only when
     * content was not paused on purpose.
     */
    @Override
    public void onPause() {
        super.onPause();
        activityPaused = true;
        recyclerAdapter.pause();
        appPurchasedWhilePaused = isAppPurchased();
    }

    @Override
    public void onResume() {
        super.onResume();
        activityPaused = false;
        if (!contentPaused)
            recyclerAdapter.resume();
        // Loads or destroys ads on every resume, so buying the app while away tears the pool down.
        loadOrDestroyNativeAds();
        // Runs after the destroy above has emptied the pool, so resetAds sets every ad slot to
        // null.
        if (!appPurchasedWhilePaused && isAppPurchased())
            resetAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the adapter, removes the receiver, then destroys the ads.
        recyclerAdapter.clear();
        unregisterBroadcastReceiver();
        nativeAdManager.destroy();
    }

    private void registerBroadcastReceiver() {
        // Drops any earlier receiver first, so the same activity never holds two registrations.
        unregisterBroadcastReceiver();
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registering for connectivity delivers the current state as an initial sticky
                // broadcast. Skipping it means only later changes act.
                if (isInitialStickyBroadcast() || isOrderedBroadcast())
                    return;
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Only a regained connection triggers a load, or a teardown when the app is
                    // purchased.
                    if (CheckNetwork.isConnected(context))
                        loadOrDestroyNativeAds();
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            // Any exception from these calls is ignored, and the field is cleared either way, so a
            // second call does nothing.
            try {
                context.unregisterReceiver(broadcastReceiver);
                broadcastReceiver.abortBroadcast();
            } catch (Exception e) {
            }
            broadcastReceiver = null;
        }
    }

    /**
     * A purchased app releases every ad and stops further loads for good. Otherwise the pool is
     * topped up toward five.
     */
    private void loadOrDestroyNativeAds() {
        if (isAppPurchased())
            nativeAdManager.destroy();
        else
            nativeAdManager.loadAd();
    }

    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Plays only once scrolling settles, not on every scroll step.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                playMostVisible();
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }
}
