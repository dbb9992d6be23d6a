/*
 * Mutable record of one collage's settings: pixel size and ratio, item count, chosen layout and
 * its scale, border factor, background type and position, and rewarded layout ids.
 */
package com.mellarix.collagemaker.collage;

import com.mellarix.collagemaker.collage.background.BackgroundData;

import java.util.ArrayList;
import java.util.List;

public class CollageData {
    public int collageWidth;
    public int collageHeight;
    public float collageRatio;
    public int numberOfItems;
    public int layoutPosition = 0;
    public int layoutId = 0;
    public float layoutScale = 1;
    public float borderFactor = 0.02f;
    public BackgroundData.BackgroundType backgroundType = BackgroundData.BackgroundType.GRADIENT;
    public int backgroundPosition = 1;
    public List<Integer> rewardedLayoutIds = new ArrayList<>();
}
