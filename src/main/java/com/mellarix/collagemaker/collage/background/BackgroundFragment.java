/*
 * Background editing panel. It builds a BackgroundSelector on the inflated selector view, starting
 * from the type and position passed to the constructor, and relays every change the selector
 * reports to its own BackgroundListener. Done closes the panel as saved, and the inherited back
 * press closes it unsaved. Changes are relayed as they happen, so the listener has already seen
 * them before either close.
 */
package com.mellarix.collagemaker.collage.background;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.BaseEditFragment;
import com.mellarix.collagemaker.collage.background.BackgroundData.BackgroundType;

public class BackgroundFragment extends BaseEditFragment implements BackgroundSelector.BackgroundListener {
    public interface BackgroundListener {
        void onBackgroundChanged(BackgroundType backgroundType, int position);
    }

    private View backgroundSelectorView;
    private BackgroundSelector backgroundSelector;
    private BackgroundListener backgroundListener;
    /**
     * Fixed at construction and used only as the starting selection; later choices reach the
     * listener instead of updating these fields.
     */
    private final BackgroundType backgroundType;
    private final int backgroundPosition;

    public BackgroundFragment(BackgroundType backgroundType, int backgroundPosition) {
        this.backgroundType = backgroundType;
        this.backgroundPosition = backgroundPosition;
    }

    public void setBackgroundListener(BackgroundListener backgroundListener) {
        this.backgroundListener = backgroundListener;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collage_fragment_background_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backgroundSelectorView = findViewById(R.id.background_selector_view);
        // A new 5x5 ARGB_8888 bitmap is passed as the selector's bitmap argument, and the selector
        // gets the child fragment manager.
        backgroundSelector = new BackgroundSelector(
                backgroundType,
                backgroundPosition,
                backgroundSelectorView,
                Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888),
                getChildFragmentManager());
        backgroundSelector.setBackgroundListener(this);

        findViewById(R.id.done_btn).setOnClickListener(v -> {
            done();
        });
    }

    @Override
    public void onBackgroundChanged(BackgroundType backgroundType, int position) {
        // With no listener set, changes are dropped here.
        if (backgroundListener != null) {
            backgroundListener.onBackgroundChanged(backgroundType, position);
        }
    }
}
