// Replacement for the Crystal range seek bar, written from its caller (EditVideoFragment).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
