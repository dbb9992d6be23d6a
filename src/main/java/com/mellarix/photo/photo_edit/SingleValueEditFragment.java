/*
 * Keeps one edit value as a float and mirrors it on a seek bar with steps 0 to 100, which it
 * creates and adds to optionsHolderFL when the view is created. Each progress change writes
 * progress/100 back into value and calls startEditing(), so subclasses read value when they edit.
 */
package com.mellarix.photo.photo_edit;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * A tool with one value from 0 (as it is) to 1, set on a seek bar; the image is edited as it moves.
 */
abstract class SingleValueEditFragment extends BaseEditFragment implements SeekBar.OnSeekBarChangeListener {
    protected float value;

    SingleValueEditFragment(EditPhotoActivity.Option activityOption) {
        super(activityOption);
        enableActiveInactivePreviewSystem();
        enableGeneralEditingSystem();
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        // Rounds to the nearest step, so 0.374 shows as 37; the listener is attached only after
        // this, so the initial progress does not start editing.
        seekBar.setProgress(Math.round(value * 100));
        seekBar.setOnSeekBarChangeListener(this);
        optionsHolderFL.addView(seekBar);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, since fromUser is not checked.
        value = progress / 100f;
        startEditing();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
