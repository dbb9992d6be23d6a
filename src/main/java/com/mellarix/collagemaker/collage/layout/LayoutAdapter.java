/*
 * Shows the collage layout thumbnails in a RecyclerView. One cell is marked as selected, and a
 * lock icon appears on any item the owning LayoutFragment reports as locked. The caller supplies
 * the item list and the selected position. Taps come back through ItemClickListener as adapter
 * positions, and the adapter does not change the selection on a tap by itself.
 */
package com.mellarix.collagemaker.collage.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until a list is supplied.
     */
    private List<LayoutItem> layoutItemList = new ArrayList<>();
    /**
     * Defaults to 0, so the first item shows the selection icon until another position is set.
     */
    private int selectedPosition;
    private ItemClickListener itemClickListener;
    private LayoutFragment layoutFragment;

    public LayoutAdapter(LayoutFragment layoutFragment) {
        this.layoutFragment = layoutFragment;
    }

    /**
     * Swaps in the list without notifying the RecyclerView; the cells refresh on the next notify
     * call, such as the one in setSelectedPosition.
     */
    public void setLayoutItemList(List<LayoutItem> layoutItemList) {
        this.layoutItemList = layoutItemList;
    }

    public List<LayoutItem> getLayoutItemList() {
        return layoutItemList;
    }

    public void setSelectedPosition(int selectedPosition){
        this.selectedPosition = selectedPosition;
        // A full refresh rebinds every visible cell, which hides the icon on the old selection and
        // shows it on the new one.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    // allows clicks events to be caught
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.collage_item_layout_list, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each cell
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LayoutItem layoutItem = layoutItemList.get(position);
        holder.imageView.setImageResource(layoutItem.imageId);

        // Both visibilities are set on every bind because holders are reused; otherwise a recycled
        // cell would keep the previous item's icons.
        if (layoutFragment.isLocked(layoutItem)) {
            holder.lockedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockedIcon.setVisibility(View.GONE);
        }

        if (position == selectedPosition) {
            holder.selectionIconView.setVisibility(View.VISIBLE);
        } else {
            holder.selectionIconView.setVisibility(View.GONE);
        }
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return layoutItemList.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView selectionIconView;
        ImageView lockedIcon;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            selectionIconView = itemView.findViewById(R.id.selection_icon);
            lockedIcon = itemView.findViewById(R.id.locked_icon);
            itemView.setOnClickListener(view -> {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) during a pending layout
                // change; such a tap is dropped.
                if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
