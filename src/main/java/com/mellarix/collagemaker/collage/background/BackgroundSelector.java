/*
 * Builds a background picker inside rootView and keeps two separate states: the type whose
 * thumbnails are shown, and the chosen type and position. A tab click only changes the shown type
 * and recolours the tabs. A thumbnail tap goes through select, which copies the shown type into
 * the selection, rebinds the items so the frame moves, and then notifies the listener. The adapter
 * reads shownType for its count and its drawables, so each change to it is followed by
 * notifyDataSetChanged. The constructor shows the initial type and scrolls to the initial position
 * without calling the listener.
 */
package com.mellarix.collagemaker.collage.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.background.BackgroundData.BackgroundType;

/**
 * Fills the given view with a tab per background type and a row of thumbnails of the shown type.
 * The current choice is framed, and each tap on a thumbnail is reported to the listener.
 */
public class BackgroundSelector {
    public interface BackgroundListener {
        void onBackgroundChanged(BackgroundType backgroundType, int position);
    }

    /**
     * Index i of this array is the type for tabs[i], so the two arrays must stay in the same
     * order.
     */
    private final BackgroundType[] types = {BackgroundType.COLOR, BackgroundType.GRADIENT, BackgroundType.BLUR};
    private final TextView[] tabs;
    private final Context context;
    private final Bitmap bitmap;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * This can differ from selectedType while the user browses another tab; the frame is drawn
     * only where both the type and the position match.
     */
    private BackgroundType shownType;
    private BackgroundType selectedType;
    private int selectedPosition;
    private BackgroundListener backgroundListener;

    public BackgroundSelector(BackgroundType initialType, int initialPosition, View rootView, Bitmap bitmap, FragmentManager fragmentManager) {
        this.selectedType = initialType;
        this.selectedPosition = initialPosition;
        this.bitmap = bitmap;
        context = rootView.getContext();

        // With attachToRoot true the selector layout is added as children of rootView, so rootView
        // must be a ViewGroup or the cast fails.
        LayoutInflater.from(context).inflate(R.layout.collage_background_selector, (ViewGroup) rootView, true);
        tabs = new TextView[]{
                rootView.findViewById(R.id.collage_background_selector_color_tab),
                rootView.findViewById(R.id.collage_background_selector_gradient_tab),
                rootView.findViewById(R.id.collage_background_selector_blur_tab)};
        for (int i = 0; i < tabs.length; i++) {
            // A fresh local on each pass gives each click lambda its own type to capture.
            BackgroundType type = types[i];
            tabs[i].setOnClickListener(v -> showType(type));
        }

        adapter = new ItemAdapter();
        RecyclerView recyclerView = rootView.findViewById(R.id.collage_background_selector_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        // This runs after setAdapter and sets shownType, which the adapter's count and bindings
        // read.
        showType(initialType);
        // This brings the chosen thumbnail into view, which only has an effect when
        // initialPosition lies within the initial type's count.
        recyclerView.scrollToPosition(initialPosition);
    }

    public void setBackgroundListener(BackgroundListener backgroundListener) {
        this.backgroundListener = backgroundListener;
    }

    private void showType(BackgroundType type) {
        shownType = type;
        for (int i = 0; i < tabs.length; i++) {
            // For example, showType(GRADIENT) gives tabs[1] the primary colour and the other two
            // the non-focused colour.
            tabs[i].setTextColor(ContextCompat.getColor(context, types[i] == type ? R.color.content_color_primary : R.color.text_color_non_focused));
        }
        // The whole list is refreshed because both the item count and every drawable depend on
        // shownType.
        adapter.notifyDataSetChanged();
    }

    private void select(int position) {
        // A tap during a pending layout change has no position.
        if (position == RecyclerView.NO_POSITION) return;
        // The selection takes whichever type is shown, so tapping item 2 on the blur tab selects
        // (BLUR, 2).
        selectedType = shownType;
        selectedPosition = position;
        // The full refresh rebinds the old framed item as well as the new one, so the old frame is
        // cleared.
        adapter.notifyDataSetChanged();
        if (backgroundListener != null) {
            backgroundListener.onBackgroundChanged(selectedType, selectedPosition);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.collage_background_selector_item, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            // The position is read when the click happens, not when the holder is bound, because
            // the holder is reused for other positions.
            view.setOnClickListener(v -> select(holder.getAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView image = holder.itemView.findViewById(R.id.collage_background_selector_item_image);
            // The layout's width in pixels is used for both sides, so each thumbnail drawable is
            // built square.
            int size = image.getLayoutParams().width;
            image.setImageDrawable(BackgroundData.getDrawable(shownType, position, size, size, bitmap, context));
            // The item's padding shows its background as a frame around the current choice
            boolean selected = shownType == selectedType && position == selectedPosition;
            holder.itemView.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.content_color_primary) : Color.TRANSPARENT);
        }

        @Override
        public int getItemCount() {
            // The count follows the shown type, not the selected one.
            return BackgroundData.getCount(shownType);
        }
    }
}
