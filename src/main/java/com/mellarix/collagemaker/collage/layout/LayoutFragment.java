/*
 * Shows the layouts available for a collage of numberOfItems images as a horizontal list and
 * reports the chosen one to a LayoutSelectionListener. onViewCreated fills layoutItemList, binds
 * it to a LayoutAdapter with the starting selection, and begins loading a rewarded ad. A click on
 * a locked item opens a PremiumDialog that either shows the ad or opens StoreActivity. Earning the
 * reward adds that item's id to rewardedIds, which unlocks it, and closing the ad loads the next
 * one. A click on an unlocked item moves the adapter selection and calls the listener.
 */
package com.mellarix.collagemaker.collage.layout;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.BaseEditFragment;
import com.mellarix.collagemaker.others.StoreActivity;
import com.mellarix.photo.photo_edit.Genaral.PremiumDialog;
import com.mellarix.collagemaker.util.SharedPrefsUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class LayoutFragment extends BaseEditFragment implements LayoutAdapter.ItemClickListener {
    /**
     * Chooses which icon set setupLayoutList builds; only the values 1 to 6 produce any items.
     */
    private final int numberOfItems;
    /**
     * Selection used until the adapter exists and handed to it in onViewCreated; after that the
     * live selection is kept only in the adapter.
     */
    private int layoutPosition;
    /**
     * Kept by reference and appended to when a reward is earned, so the object the caller passed
     * in also sees the unlocked id.
     */
    private List<Integer> rewardedIds;
    private RecyclerView recyclerView;
    private LayoutAdapter layoutAdapter;
    private List<LayoutItem> layoutItemList = new ArrayList<>();
    /**
     * Id of the locked item whose dialog was opened last; onUserEarnedReward unlocks this id, so
     * it has to be set before the ad is shown.
     */
    private int currentIdForReward;

    public LayoutFragment(int numberOfItems, int layoutPosition, List<Integer> rewardedIds) {
        this.numberOfItems = numberOfItems;
        this.layoutPosition = layoutPosition;
        this.rewardedIds = rewardedIds;
    }

    /**
     * Returns the adapter's live selection once onViewCreated has created the adapter, and the
     * constructor's position before that.
     */
    public int getLayoutPosition() {
        if (layoutAdapter == null) {
            return layoutPosition;
        }
        return layoutAdapter.getSelectedPosition();
    }

    private LayoutSelectionListener layoutSelectionListener;
    private RewardedAd rewardedAd;
    /**
     * Both overrides only call the base class; whether an ad is ready is checked later through
     * rewardedAd.isLoaded().
     */
    private RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            super.onRewardedAdLoaded();
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
            super.onRewardedAdFailedToLoad(loadAdError);
        }
    };

    private RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // Recording currentIdForReward makes isLocked return false for that layout, and the
            // refresh redraws the list so the item can show its new state.
            rewardedIds.add(currentIdForReward);
            layoutAdapter.notifyDataSetChanged();
        }

        @Override
        public void onRewardedAdClosed() {
            super.onRewardedAdClosed();

            // A new RewardedAd is created after each close so that a later Watch Ad click can find
            // a loaded ad.
            createAndLoadRewardedAd();
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            super.onRewardedAdFailedToShow(adError);
        }

        @Override
        public void onRewardedAdOpened() {
            super.onRewardedAdOpened();
        }
    };

    private PremiumDialog.ButtonClickListener premiumDialogButtonClickListener =
            new PremiumDialog.ButtonClickListener() {
                @Override
                public void onWatchAdClicked() {

                    // The ad is shown only once it has finished loading; a null or still-loading
                    // ad gives a toast instead and leaves the item locked.
                    if (rewardedAd != null && rewardedAd.isLoaded()) {
                        rewardedAd.show(getActivity(), rewardedAdCallback);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.ad_not_available_message), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPurchaseButtonClicked() {
                    try {
                        // Any exception from starting the store activity is caught and dropped, so
                        // the click then has no visible effect.
                        Intent intent = new Intent(getContext(), StoreActivity.class);
                        startActivity(intent);
                    } catch (Exception exception) {
                    }
                }

                @Override
                public void onCancelButtonClicked() {

                }
            };

    public void setLayoutSelectionListener(LayoutSelectionListener layoutSelectionListener) {
        this.layoutSelectionListener = layoutSelectionListener;
    }

    @Nullable
    @Override
    public View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collage_fragment_layout_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        setupLayoutList();

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets this fragment as well as the click listener, and the selection is set
        // before attaching so the first bind already uses it.
        layoutAdapter = new LayoutAdapter(this);
        layoutAdapter.setItemClickListener(this);
        layoutAdapter.setLayoutItemList(layoutItemList);
        layoutAdapter.setSelectedPosition(layoutPosition);
        recyclerView.setAdapter(layoutAdapter);

        // Posted so the scroll runs after the RecyclerView has the adapter and has laid out,
        // keeping a selected icon that starts off screen in view.
        recyclerView.post(() -> recyclerView.scrollToPosition(layoutAdapter.getSelectedPosition()));

        findViewById(R.id.done_btn).setOnClickListener(view -> done());

        // Loading starts here rather than in the constructor because getContext() and getString()
        // need the fragment attached.
        createAndLoadRewardedAd();
    }

    public void createAndLoadRewardedAd() {
        // Replaces any previous RewardedAd reference with a new instance and starts loading it
        // with a default request.
        rewardedAd = new RewardedAd(getContext(), getString(R.string.admob_rewarded_id));
        rewardedAd.loadAd(new AdRequest.Builder().build(), rewardedAdLoadCallback);
    }

    /**
     * A layout is locked only if it is marked paid and neither the app purchase flag nor a reward
     * recorded for its layoutId applies; free items are never locked.
     */
    public boolean isLocked(LayoutItem layoutItem) {
        if (layoutItem.paid) {
            return !SharedPrefsUtil.isAppPurchased(getContext()) &&
                    !rewardedIds.contains(layoutItem.layoutId);
        }
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // position indexes layoutItemList directly; in the lists built here it also equals
        // layoutId, because ids 0 to 4 are added in order.
        LayoutItem item = this.layoutItemList.get(position);

        if (isLocked(item)) {
            // Remembered so the reward callback knows which layout to unlock.
            currentIdForReward = item.layoutId;

            PremiumDialog premiumDialog = new PremiumDialog(getContext());
            premiumDialog.setButtonClickListener(premiumDialogButtonClickListener);
            premiumDialog.setContentDrawable(getContext().getDrawable(item.imageId));
            premiumDialog.create();
            premiumDialog.show();

        } else {
            // The selection moves only for unlocked items, and then the listener, if one is set,
            // receives both the layout id and the list position.
            layoutAdapter.setSelectedPosition(position);
            if (layoutSelectionListener != null) {
                layoutSelectionListener.onLayoutSelect(item.layoutId, position);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is null until onViewCreated has run; the refresh rebinds the items when the
        // fragment comes back, for example from StoreActivity, so any lock state read while
        // binding is current.
        if (layoutAdapter != null) {
            layoutAdapter.notifyDataSetChanged();
        }
    }

    private void setupLayoutList() {
        // Cleared first so a second onViewCreated, as when the view is recreated, does not append
        // a duplicate set.
        this.layoutItemList.clear();
        // Each supported count gets five items with ids 0 to 4 and the matching icons; any other
        // count leaves the list empty, so the adapter has nothing to show.
        switch (this.numberOfItems) {
            case 1:
                layoutItemList.add(new LayoutItem(0, R.drawable.collage_layout_icon_1_1));
                layoutItemList.add(new LayoutItem(1, R.drawable.collage_layout_icon_1_2));
                layoutItemList.add(new LayoutItem(2, R.drawable.collage_layout_icon_1_3));
                layoutItemList.add(new LayoutItem(3, R.drawable.collage_layout_icon_1_4));
                layoutItemList.add(new LayoutItem(4, R.drawable.collage_layout_icon_1_5));
                break;
            case 2:
                layoutItemList.add(new LayoutItem(0, R.drawable.collage_layout_icon_2_1));
                layoutItemList.add(new LayoutItem(1, R.drawable.collage_layout_icon_2_2));
                layoutItemList.add(new LayoutItem(2, R.drawable.collage_layout_icon_2_3));
                layoutItemList.add(new LayoutItem(3, R.drawable.collage_layout_icon_2_4));
                layoutItemList.add(new LayoutItem(4, R.drawable.collage_layout_icon_2_5));
                break;
            case 3:
                layoutItemList.add(new LayoutItem(0, R.drawable.collage_layout_icon_3_1));
                layoutItemList.add(new LayoutItem(1, R.drawable.collage_layout_icon_3_2));
                layoutItemList.add(new LayoutItem(2, R.drawable.collage_layout_icon_3_3));
                layoutItemList.add(new LayoutItem(3, R.drawable.collage_layout_icon_3_4));
                layoutItemList.add(new LayoutItem(4, R.drawable.collage_layout_icon_3_5));
                break;
            case 4:
                layoutItemList.add(new LayoutItem(0, R.drawable.collage_layout_icon_4_1));
                layoutItemList.add(new LayoutItem(1, R.drawable.collage_layout_icon_4_2));
                layoutItemList.add(new LayoutItem(2, R.drawable.collage_layout_icon_4_3));
                layoutItemList.add(new LayoutItem(3, R.drawable.collage_layout_icon_4_4));
                layoutItemList.add(new LayoutItem(4, R.drawable.collage_layout_icon_4_5));
                break;
            case 5:
                layoutItemList.add(new LayoutItem(0, R.drawable.collage_layout_icon_5_1));
                layoutItemList.add(new LayoutItem(1, R.drawable.collage_layout_icon_5_2));
                layoutItemList.add(new LayoutItem(2, R.drawable.collage_layout_icon_5_3));
                layoutItemList.add(new LayoutItem(3, R.drawable.collage_layout_icon_5_4));
                layoutItemList.add(new LayoutItem(4, R.drawable.collage_layout_icon_5_5));
                break;
            case 6:
                layoutItemList.add(new LayoutItem(0, R.drawable.collage_layout_icon_6_1));
                layoutItemList.add(new LayoutItem(1, R.drawable.collage_layout_icon_6_2));
                layoutItemList.add(new LayoutItem(2, R.drawable.collage_layout_icon_6_3));
                layoutItemList.add(new LayoutItem(3, R.drawable.collage_layout_icon_6_4));
                layoutItemList.add(new LayoutItem(4, R.drawable.collage_layout_icon_6_5));
                break;
            default:
                break;
        }
    }

    /**
     * Receives the id and list position of an unlocked layout the user picked.
     */
    public interface LayoutSelectionListener {
        void onLayoutSelect(int layoutId, int position);
    }
}
