/*
 * Builds an emoji picker entirely in code and attaches it to a parent view, then reports each
 * tapped emoji to a listener. The setters only store values and return this for chaining, and
 * makeView reads them all, so they must be called before it. makeView needs a non-empty category
 * list, because it finishes by calling selectTab(0). Tapping a tab also calls selectTab, which
 * moves the underline and gives the grid a new adapter bound to that category. destroyView undoes
 * makeView and is only valid after it.
 */
package com.mellarix.photo.andromoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Builds an emoji panel inside a parent view: a tab bar with one tab per category and a slot for
 * an extra view, over a grid of the selected category's emojis.
 */
public class EmojiViewMaker {

    /**
     * index is the tapped item's position in category.emojis, and text is the entry at that
     * position.
     */
    public interface EmojiSelectionListener {
        void onEmojiSelected(EmojiCategory category, int index, CharSequence text);
    }

    /**
     * With 8 columns, a category of 37 emojis takes 5 rows, and the last row holds 5 items.
     */
    private static final int COLUMNS = 8;

    private final Context context;
    private ViewGroup parentView;
    /**
     * Both colours stay 0, which is Color.TRANSPARENT, unless they are set before makeView.
     */
    private int tabbedBarBackgroundColor;
    private int tabIndicatorColor;
    /**
     * selectTab indexes this list directly, so it must hold at least one category before makeView
     * runs.
     */
    private List<EmojiCategory> emojiCategoryList;
    /**
     * Only read when an emoji is tapped, so it must be set before the panel becomes usable.
     */
    private EmojiSelectionListener emojiSelectionListener;

    /**
     * These views are created by makeView and stay null until then.
     */
    private LinearLayout rootView;
    private LinearLayout tabbedBar;
    private LinearLayout tabsLl;
    private LinearLayout tabbedBarExtraView;
    private RecyclerView emojiGrid;

    public EmojiViewMaker(Context context) {
        this.context = context;
    }

    /**
     * The grid is a RecyclerView, so no fragment is added.
     */
    public EmojiViewMaker setFragmentManager(FragmentManager fragmentManager) {
        return this;
    }

    public EmojiViewMaker setParentView(ViewGroup parentView) {
        this.parentView = parentView;
        return this;
    }

    public EmojiViewMaker setTabbedBarBackgroundColor(int color) {
        this.tabbedBarBackgroundColor = color;
        return this;
    }

    public EmojiViewMaker setTabIndicatorColor(int color) {
        this.tabIndicatorColor = color;
        return this;
    }

    public EmojiViewMaker setEmojiCategoryList(List<EmojiCategory> emojiCategoryList) {
        this.emojiCategoryList = emojiCategoryList;
        return this;
    }

    public EmojiViewMaker setEmojiSelectionListener(EmojiSelectionListener listener) {
        this.emojiSelectionListener = listener;
        return this;
    }

    public EmojiViewMaker makeView() {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);

        tabbedBar = new LinearLayout(context);
        tabbedBar.setBackgroundColor(tabbedBarBackgroundColor);
        HorizontalScrollView tabsScroll = new HorizontalScrollView(context);
        // A width of 0 with weight 1 gives the tab scroller all the width left after the extra
        // view, which keeps the extra view at the bar's right end.
        tabbedBar.addView(tabsScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabsLl = new LinearLayout(context);
        tabsScroll.addView(tabsLl);
        for (int i = 0; i < emojiCategoryList.size(); i++) {
            TextView tab = new TextView(context);
            tab.setText(emojiCategoryList.get(i).iconText);
            tab.setTextSize(24);
            tab.setTextColor(Color.BLACK);
            tab.setGravity(Gravity.CENTER);
            // The left padding of 24 is also read by selectTab, which sets the underline width to
            // twice that value, 48 px.
            tab.setPadding(24, 16, 24, 16);
            // The listener needs its own copy of i, because the loop variable keeps changing.
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabsLl.addView(tab);
        }
        // Starts empty; callers fill it through getTabbedBarExtraView.
        tabbedBarExtraView = new LinearLayout(context);
        tabbedBar.addView(tabbedBarExtraView);
        rootView.addView(tabbedBar);

        emojiGrid = new RecyclerView(context);
        emojiGrid.setLayoutManager(new GridLayoutManager(context, COLUMNS));
        // A height of 0 with weight 1 lets the grid take all the height below the tab bar.
        rootView.addView(emojiGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        parentView.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must come after emojiGrid and the tabs exist, because selectTab uses both.
        selectTab(0);
        return this;
    }

    public ViewGroup getTabbedBarExtraView() {
        return tabbedBarExtraView;
    }

    public View getTabbedBar() {
        return tabbedBar;
    }

    public void destroyView() {
        // Clearing the adapter first lets the grid release its item views before the whole panel
        // leaves the parent.
        emojiGrid.setAdapter(null);
        parentView.removeView(rootView);
    }

    /**
     * The selected tab is underlined in the indicator colour, and the grid shows its emojis.
     */
    private void selectTab(int index) {
        // Every tab is visited, so passing null clears the underline from the tab that was
        // selected before.
        for (int i = 0; i < tabsLl.getChildCount(); i++) {
            TextView tab = (TextView) tabsLl.getChildAt(i);
            ColorDrawable indicator = null;
            if (i == index) {
                indicator = new ColorDrawable(tabIndicatorColor);
                // setCompoundDrawables draws a drawable at its own bounds, so bounds must be set
                // first; this one is 48 by 6 px, drawn under the text.
                indicator.setBounds(0, 0, tab.getPaddingLeft() * 2, 6);
            }
            tab.setCompoundDrawables(null, null, null, indicator);
        }
        // Each selection creates a new adapter bound to one category, so the grid never mixes
        // items from two tabs.
        emojiGrid.setAdapter(new EmojiAdapter(emojiCategoryList.get(index)));
    }

    private class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final EmojiCategory category;

        EmojiAdapter(EmojiCategory category) {
            this.category = category;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView textView = new TextView(context);
            textView.setTextSize(28);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, 12, 0, 12);
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // ViewHolder is abstract, so an empty anonymous subclass wraps the TextView.
            return new RecyclerView.ViewHolder(textView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(category.emojis.get(position));
            // The click listener is replaced on every bind, because recycled views keep the
            // listener from their previous item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than captured from this bind, so it
                    // matches the list even if items shifted after binding.
                    int index = holder.getAdapterPosition();
                    emojiSelectionListener.onEmojiSelected(category, index, category.emojis.get(index));
                }
            });
        }

        @Override
        public int getItemCount() {
            return category.emojis.size();
        }
    }
}
