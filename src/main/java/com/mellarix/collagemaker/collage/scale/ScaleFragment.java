/*
 * Edit panel whose seek bar sets a scale from MIN_SCALE to MAX_SCALE, starting at the value passed
 * to the constructor. Each change stores the bar's value in currentScale, refreshes the numeric
 * label and reports the new scale to the listener if one is set. A reset button moves the bar back
 * to DEFAULT_SCALE. getCurrentScale returns the latest value.
 */
package com.mellarix.collagemaker.collage.scale;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.BaseEditFragment;
import com.mellarix.collagemaker.custom_view.BothSidedSeekBar;

public class ScaleFragment extends BaseEditFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Allowed scale range and reset value; the default equals the maximum.
     */
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 1f;
    public static final float DEFAULT_SCALE = 1f;

    private BothSidedSeekBar seekBar;
    /**
     * Starts at the constructor value and afterwards follows the seek bar on every change.
     */
    private float currentScale;

    private ScaleChangeListener scaleChangeListener;
    private TextView progressText;

    public ScaleFragment(float currentScale) {
        this.currentScale = currentScale;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public void setScaleChangeListener(ScaleChangeListener scaleChangeListener) {
        this.scaleChangeListener = scaleChangeListener;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collage_fragment_border_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressText = findViewById(R.id.text);

        seekBar = findViewById(R.id.seek_bar);
        seekBar.setProgressColor(getResources().getColor(R.color.content_color_primary));
        seekBar.setProgressBackgroundColor(getResources().getColor(R.color.non_focused_item_color_primary));
        seekBar.setCenterPoint(0.0f);
        // The bar's ends carry the scale limits, and it opens at the current scale.
        seekBar.setLeftValue(MIN_SCALE);
        seekBar.setMiddleValue(0.5f);
        seekBar.setRightValue(MAX_SCALE);
        seekBar.setProgressValue(currentScale);
        seekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.done_btn).setOnClickListener(v -> done());

        // Reset only moves the bar; currentScale and the label change if the bar reports the move
        // through onProgressChanged.
        findViewById(R.id.reset_btn).setOnClickListener(v -> seekBar.setProgressValue(DEFAULT_SCALE));

        setProgressText();
    }

    private void setProgressText() {
        // The label shows the bar position mapped onto 0 to 100, not the scale value itself.
        progressText.setText("" + seekBar.getProgressInDifferentRange(0, 100));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads the scale from the bar field rather than the integer progress argument, so
        // currentScale stays in scale units. The listener is told about every change, whether or
        // not the user made it.
        currentScale = this.seekBar.getProgressValue();

        setProgressText();

        if (scaleChangeListener != null) {
            scaleChangeListener.onScaleChanged(currentScale);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public interface ScaleChangeListener {
        void onScaleChanged(float scale);
    }
}
