/*
 * Shows the ratio picker panel: it inflates its layout, builds a RatioRecycler with defaultRatio
 * as the value of the first entry, and preselects the entry whose value equals the current ratio.
 * Each tap is forwarded to the RatioListener as a float value, and the done button calls done()
 * from the base fragment.
 */
package com.mellarix.collagemaker.collage.ratio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.BaseEditFragment;

public class RatioFragment extends BaseEditFragment implements RatioRecycler.RatioSelectionListener {

    /**
     * ratio is the value to preselect; defaultRatio becomes the value of list entry 0.
     */
    private final float ratio, defaultRatio;
    private RecyclerView ratioRecyclerView;
    private RatioRecycler ratioRecycler;

    private RatioListener ratioListener;

    public void setRatioListener(RatioListener ratioListener) {
        this.ratioListener = ratioListener;
    }

    public interface RatioListener {
        void onRatioSelected(float ratio);
    }

    public RatioFragment(float ratio, float defaultRatio) {
        this.ratio = ratio;
        this.defaultRatio = defaultRatio;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collage_fragment_ratio_layout, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ratioRecyclerView = findViewById(R.id.ratio_recycler);
        ratioRecycler = new RatioRecycler(ratioRecyclerView, defaultRatio);
        ratioRecycler.setRatioSelectionListener(this);

        //select ratio
        int ratioPosition = 0;
        // The search starts at index 1, so entry 0 is chosen only when no preset matches exactly;
        // if defaultRatio and ratio are both 1, index 1 is selected, not 0.
        for (int i = 1; i < ratioRecycler.getRatioList().size(); i++)
            if (ratio == ratioRecycler.getRatioList().get(i).getRatio()) {
                ratioPosition = i;
                break;
            }
        ratioRecycler.setSelectedPosition(ratioPosition);

        findViewById(R.id.done_btn).setOnClickListener(v -> done());
    }

    @Override
    public void onRatioSelect(int position, int prevPosition) {
        if (ratioListener != null)
            ratioListener.onRatioSelected(ratioRecycler.getRatioList().get(position).getRatio());
    }
}
