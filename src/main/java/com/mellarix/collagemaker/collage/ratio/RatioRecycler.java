/*
 * Runs a horizontal list of aspect-ratio choices inside a given RecyclerView and tracks which one
 * is selected. The constructor fills ratioList, attaches an inner adapter, spacing and a layout
 * manager, then posts a scroll to the selection. A tap goes through the ViewHolder's click
 * handler, which informs the RatioSelectionListener and then calls setSelectedPosition, whose full
 * rebind moves the tint to the new row. selectedPosition is shared by the adapter, the holders and
 * outside callers.
 */
package com.mellarix.collagemaker.collage.ratio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.R;
import com.mellarix.slideshowmaker.new_contents.general.ListSpacingRecyclerItemDecoration;
import com.mellarix.collagemaker.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class RatioRecycler {

    private final RatioAdapter adapter;

    private final List<Ratio> ratioList = new ArrayList<>();
    private final Context context;

    /**
     * Index into ratioList; it stays 0, the original-image entry, until a caller or a tap changes
     * it.
     */
    private int selectedPosition = 0;

    private RatioSelectionListener ratioSelectionListener;

    /**
     * Value given to entry 0; it is read only while setupRatioList runs.
     */
    private float originalImageRatio;


    public RatioRecycler(RecyclerView ratioRecyclerView, float originalImageRatio) {
        this.context = ratioRecyclerView.getContext();

        this.originalImageRatio = originalImageRatio;
        adapter = new RatioAdapter();
        // The list is filled before the adapter is attached, so the first layout pass already sees
        // all seven items.
        setupRatioList();

        ratioRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ratioRecyclerView.setAdapter(adapter);
        ListSpacingRecyclerItemDecoration itemDecoration = new ListSpacingRecyclerItemDecoration(Utility.convertDpToPixel(5, context), 0);
        itemDecoration.setIncludeHorizontalEdge(true);
        ratioRecyclerView.addItemDecoration(itemDecoration);

        // Posted rather than run at once, and getSelectedPosition is read only when the runnable
        // runs, so a setSelectedPosition call made right after construction, as RatioFragment
        // makes, decides where the list scrolls.
        ratioRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                ratioRecyclerView.getLayoutManager().scrollToPosition(getSelectedPosition());
            }
        });


    }

    /**
     * Order fixes the positions that callers rely on: index 0 is the original-image ratio, which
     * RatioFragment's search skips, and index 3 holds 16f / 9f, about 1.78.
     */
    private void setupRatioList() {
        ratioList.add(new Ratio(originalImageRatio, R.drawable.ratio_orginal));
        ratioList.add(new Ratio(1f, R.drawable.ratio_1x1));
        ratioList.add(new Ratio(4f / 5f, R.drawable.ratio_4x5));
        ratioList.add(new Ratio(16f / 9f, R.drawable.ratio_16x9));
        ratioList.add(new Ratio(9f / 16f, R.drawable.ratio_9x16));
        ratioList.add(new Ratio(3f / 4f, R.drawable.ratio_3x4));
        ratioList.add(new Ratio(4f / 3f, R.drawable.ratio_4x3));
    }

    public List<Ratio> getRatioList() {
        return ratioList;
    }

    /**
     * Throws IndexOutOfBoundsException if selectedPosition was set outside 0 to 6.
     */
    public Ratio getSelectedRatio() {
        return getRatioList().get(getSelectedPosition());
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setRatioSelectionListener(RatioSelectionListener ratioSelectionListener) {
        this.ratioSelectionListener = ratioSelectionListener;
    }

    /**
     * Rebinds every row so the old one loses its tint and the new one gains it; it does not call
     * the selection listener, so a selection set from code sends no ratio.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        adapter.notifyDataSetChanged();
    }

    public interface RatioSelectionListener {
        void onRatioSelect(int position, int prevPosition);
    }

    private class RatioAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_crop_ratio, parent, false);
            return new ViewHolder(itemView);
        }

        /**
         * The tint is cleared in the else branch because holders are recycled; a holder last bound
         * to the selected row would otherwise keep the highlight.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Ratio ratio = ratioList.get(position);
            holder.imageView.setImageResource(ratio.getImageId());

            if (position == selectedPosition) {
                int tintColor = ContextCompat.getColor(context, R.color.content_color_primary);
                ImageViewCompat.setImageTintList(holder.imageView, ColorStateList.valueOf(tintColor));

            } else
                ImageViewCompat.setImageTintList(holder.imageView, null);
        }

        @Override
        public int getItemCount() {
            return ratioList.size();
        }
    }

    /**
     * Each holder installs one click listener when created and reads its position at click time
     * through getAdapterPosition, so the position stays current after rebinding.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A tap on the already selected item, or during a pending layout change, does
                    // nothing. The listener runs before the update, so prevPosition is still the
                    // old selection.
                    if (selectedPosition != position && position != RecyclerView.NO_POSITION) {
                        if (ratioSelectionListener != null)
                            ratioSelectionListener.onRatioSelect(position, selectedPosition);
                        setSelectedPosition(position);
                    }
                }
            });
        }

    }
}
