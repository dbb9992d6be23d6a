package com.mellarix.collagemaker.others.template_memory.RecyclerAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.others.template_memory.RecyclerItemList;
import com.mellarix.collagemaker.util.Utility;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Adapter over a RecyclerItemList of content items (view type 0) and ad slots (null or a
 * UnifiedNativeAd, view type 1). Subclasses create and bind the content items; ad slots are
 * created and bound here, an empty slot as a collapsed row.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<BaseAdapter.ViewHolder> {
    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_NATIVE_AD = 1;

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final RecyclerItemList itemList = new RecyclerItemList();

    public BaseAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public RecyclerItemList getItemList() {
        return itemList;
    }

    /**
     * In pixels.
     */
    public int getItemTitleOrInfoTextSize() {
        return Utility.convertDpToPixel(14, context);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = itemList.get(position);
        return item == null || item instanceof UnifiedNativeAd ? VIEW_TYPE_NATIVE_AD : VIEW_TYPE_CONTENT;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UnifiedNativeAdViewHolder(new UnifiedNativeAdView(context));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder instanceof UnifiedNativeAdViewHolder)
            ((UnifiedNativeAdViewHolder) holder).bind(itemList.getUnifiedNativeAd(position));
    }

    public abstract void play(int position, RecyclerView.ViewHolder holder);

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void clear();

    public abstract void setSound();

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The view whose visible part decides which item plays.
         */
        public View getFocusedMeasuringView() {
            return itemView;
        }
    }

    public static class UnifiedNativeAdViewHolder extends ViewHolder {
        UnifiedNativeAdViewHolder(UnifiedNativeAdView adView) {
            super(adView);
        }

        /**
         * An empty slot collapses to zero height; a loaded ad takes its own height.
         */
        void bind(UnifiedNativeAd ad) {
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ad == null ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
