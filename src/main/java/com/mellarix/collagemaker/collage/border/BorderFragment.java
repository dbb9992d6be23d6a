/*
 * Edit panel that sets the collage border width as a factor from MIN_BORDER_FACTOR to
 * MAX_BORDER_FACTOR on a BothSidedSeekBar. The factor given to the constructor is pushed into the
 * bar in onViewCreated. Each later progress change is read back as a float, shown as a 0 to 100
 * label and passed to the optional listener, while getCurrentBorderFactor reports the last value
 * read.
 */
package com.mellarix.collagemaker.collage.border;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.BaseEditFragment;
import com.mellarix.collagemaker.custom_view.BothSidedSeekBar;

public class BorderFragment extends BaseEditFragment implements SeekBar.OnSeekBarChangeListener {

    public static final float MIN_BORDER_FACTOR = 0f;
    public static final float MAX_BORDER_FACTOR = 0.05f;
    public static final float DEFAULT_BORDER_FACTOR = 0.02f;
    private BothSidedSeekBar seekBar;
    private TextView progressText;
    private float currentBorderFactor;

    /**
     * Optional; when null, changes are still tracked in currentBorderFactor but nobody is told.
     */
    private BorderChangeListener borderChangeListener;
    public interface BorderChangeListener {
        void onBorderChanged(float borderFactor);
    }

    /**
     * Only stored here; the bar that displays it is created later, in onViewCreated.
     */
    public BorderFragment(float initialBorderFactor) {
        this.currentBorderFactor = initialBorderFactor;
    }

    public float getCurrentBorderFactor() {
        return currentBorderFactor;
    }

    public void setBorderChangeListener(BorderChangeListener borderChangeListener) {
        this.borderChangeListener = borderChangeListener;
    }

    @Override
    public View onCreateContentView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collage_fragment_border_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.progressText = findViewById(R.id.text);
        this.seekBar = findViewById(R.id.seek_bar);
        seekBar.setProgressColor(getResources().getColor(R.color.content_color_primary));
        seekBar.setProgressBackgroundColor(getResources().getColor(R.color.non_focused_item_color_primary));
        seekBar.setCenterPoint(0f);
        seekBar.setLeftValue(MIN_BORDER_FACTOR);
        seekBar.setMiddleValue(0f);
        seekBar.setRightValue(MAX_BORDER_FACTOR);
        seekBar.setProgressValue(currentBorderFactor);
        seekBar.setOnSeekBarChangeListener(this);
        // done button
        findViewById(R.id.done_btn).setOnClickListener(v -> this.done());
        // reset button
        findViewById(R.id.reset_btn).setOnClickListener(v -> {
            // Resets only the bar; currentBorderFactor and the listener follow through
            // onProgressChanged if the bar reports this change.
            seekBar.setProgressValue(DEFAULT_BORDER_FACTOR);
        });
        setProgressText();
    }

    private void setProgressText() {
        // Shows the progress rescaled by the bar to 0 to 100, rather than the raw factor.
        progressText.setText(seekBar.getProgressInDifferentRange(0, 100) + "");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores the int progress and the fromUser flag: the float comes from the field bar (the
        // parameter of the same name shadows it), so changes made in code notify the listener too.
        currentBorderFactor = this.seekBar.getProgressValue();
        setProgressText();
        if (borderChangeListener != null) {
            borderChangeListener.onBorderChanged(currentBorderFactor);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
