/*
 * Static helpers for a horizontal category scroller and a recycler list. addScrollerItem inflates
 * a category item into the LinearLayout inside a HorizontalScrollView. It gives the item a
 * two-layer background, and the alpha of the top layer marks selection.
 * makeScrollerItemSelectedOrUnselected animates that same layer and scrolls the item into view, so
 * it only works on items built by addScrollerItem. findMostVisibleRecyclerItemPosition picks, from
 * a range of adapter positions, the one whose measuring view shows the most height inside the
 * RecyclerView.
 */
package com.mellarix.collagemaker.others.template_memory;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.others.template_memory.RecyclerAdapter.BaseAdapter;
import com.mellarix.collagemaker.util.Helper;

public class HomePageHelper {

    /**
     * categoryId is compared with the new item's child index, so items must be added in order;
     * only the item whose index equals it starts selected. Example: with categoryId 2, only the
     * third added item keeps its selected layer opaque.
     */
    public static void addScrollerItem(Context context, View.OnClickListener onClickListener, final HorizontalScrollView scroller, int categoryId, @Nullable Integer iconResource, String name) {
        LinearLayout scrollerContainer = (LinearLayout) scroller.getChildAt(0);
        View item = LayoutInflater.from(context).inflate(R.layout.template_memory_categories_scroller_item, scrollerContainer, false);

        ImageView icon = item.findViewById(R.id.icon);
        TextView nameTextView = item.findViewById(R.id.name_text);

        // add background of two drawable, one for unselected and one for selected, selected one is only visible when the item is selected
        Drawable layers[] = new Drawable[2];
        layers[0] = new ColorDrawable();// unselected background, completely transparent
        layers[1] = new ColorDrawable(context.getResources().getColor(R.color.selected_category_color));// selected background
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        item.setBackground(layerDrawable);

        item.setOnClickListener(onClickListener);

        if (iconResource == null) {
            icon.setVisibility(View.GONE);
            name = "  " + name + "  ";
        } else {
            icon.setImageResource(iconResource);
        }
        nameTextView.setText(name);

        scrollerContainer.addView(item);
        // Checked after addView, because the item has a child index only once it is in the
        // container.
        if (scrollerContainer.indexOfChild(item) != categoryId) {
            layers[1].setAlpha(0);
        }
    }

    /**
     * Expects the item background to be the LayerDrawable set by addScrollerItem; the cast fails
     * on any other background.
     */
    public static void makeScrollerItemSelectedOrUnselected(final HorizontalScrollView scroller, int itemIndex, boolean toSelected) {
        View item = ((LinearLayout) scroller.getChildAt(0)).getChildAt(itemIndex);

        LayerDrawable layerDrawable = ((LayerDrawable) item.getBackground());
        final Drawable selectedBg = layerDrawable.getDrawable(1);

        // Animates from the current alpha, so a call during a running fade continues from the
        // value it has reached.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(
                selectedBg, "alpha",
                selectedBg.getAlpha(), toSelected ? 255 : 0
        );
        objectAnimator.setDuration(200);
        objectAnimator.start();

        if (toSelected) {
            int scrollerLocation[] = new int[2];
            int itemLocation[] = new int[2];
            scroller.getLocationOnScreen(scrollerLocation);
            item.getLocationOnScreen(itemLocation);

            int diff = 0;
            // Keeps the selected item inside the middle 80% of the scroller. Example: scroller at
            // x=0 with width 1000 gives bounds 100..900. An item at 850 with width 120 ends at
            // 970, so diff = 70 and the scroller moves 70 px right. An item at 40 gives diff =
            // -60.
            int leftSide = Math.round(scrollerLocation[0] + scroller.getWidth() * .1f);
            int rightSide = Math.round(scrollerLocation[0] + scroller.getWidth() - scroller.getWidth() * .1f);
            if (itemLocation[0] < leftSide) {
                diff = itemLocation[0] - leftSide;
            } else if (itemLocation[0] + item.getWidth() > rightSide) {
                diff = itemLocation[0] + item.getWidth() - rightSide;
            }
            scroller.smoothScrollBy(diff, 0);
        }

    }

    /**
     * Returns firstVisibleItemPosition when no holder yields a rect. On a tie the earlier position
     * wins, because only a strictly greater height replaces the best.
     */
    public static int findMostVisibleRecyclerItemPosition(RecyclerView recycler, int firstVisibleItemPosition, int lastVisibleItemPosition) {
        int mostVisibleItemPosition = firstVisibleItemPosition;
        int mostVisibleHeight = -1;
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            RecyclerView.ViewHolder viewHolder = recycler.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                Rect rect = null;
                View viewToDetectVisibility = null;
                // Only BaseAdapter holders that are not native-ad holders are measured; any other
                // holder leaves rect null and can never win.
                if (viewHolder instanceof BaseAdapter.ViewHolder && !(viewHolder instanceof BaseAdapter.UnifiedNativeAdViewHolder)) {
                    viewToDetectVisibility = ((BaseAdapter.ViewHolder) viewHolder).getFocusedMeasuringView();
                    rect = Helper.getVisibleRectOfViewInAnotherView(viewToDetectVisibility, recycler);
                }

                if (rect != null && rect.height() > mostVisibleHeight) {
                    mostVisibleHeight = rect.height();
                    mostVisibleItemPosition = i;
                }
            }
        }
        return mostVisibleItemPosition;
    }
}
