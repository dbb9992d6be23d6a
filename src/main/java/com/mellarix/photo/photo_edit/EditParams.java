/*
 * Holds every editing tool's state in one lazily created shared instance: crop, perspective,
 * filter, adjustment, sharpen, focus, vignette, draw, magic brush and layers. reset rebuilds all
 * of it, and the adjustment and focus arrays are sized and filled by those fragments' enums and
 * setupDefaultValues. Getters hand out the stored objects themselves and setters store references,
 * so any holder that changes a returned object changes the shared state.
 */
package com.mellarix.photo.photo_edit;

import com.mellarix.photo.photo_edit.Crop.CropParams;
import com.mellarix.photo.photo_edit.Draw.DrawParams;
import com.mellarix.photo.photo_edit.Filter.FilterFragment;
import com.mellarix.photo.photo_edit.Layer.LayerObjectList;
import com.mellarix.photo.photo_edit.Perspective.PerspectiveParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditParams {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EditParams editParams;

    //Crop
    private CropParams cropParams;

    //Perspective
    private PerspectiveParams perspectiveParams;

    //Filter
    private HashMap<String, String> filterIntensityHashMap;
    private List<Integer> rewardedFilterIds;
    private String[] filterValues;

    //Adjustment
    private float[] adjustmentValues;

    //Sharpen
    private float sharpenValue;

    //Focus
    private String[] focusValues;

    //Vignette
    private float vignetteValue;

    //Draw
    private DrawParams drawParams;
    private List<Integer> rewardedBrushIds;

    //Magic Brush
    private DrawParams magicBrushParams;
    private List<Integer> rewardedMagicBrushIds;

    //Layer
    private LayerObjectList layerObjectList;

    /**
     * Creation is a plain null check with no locking.
     */
    public static EditParams getInstance() {
        if (editParams == null) {
            editParams = new EditParams();
        }
        return editParams;
    }

    /**
     * Private, so getInstance is the only way to obtain the object; reset gives every field its
     * starting value.
     */
    private EditParams() {
        reset();
    }

    /**
     * Assigns new objects instead of clearing the old ones, so references taken from earlier
     * getter calls keep their old contents and no longer affect this instance.
     */
    public void reset() {
        // Crop is the one piece of state left null, so getCropParams can return null after a
        // reset.
        cropParams = null;

        perspectiveParams = new PerspectiveParams();

        filterIntensityHashMap = new HashMap<>();
        rewardedFilterIds = new ArrayList<>();
        // The assignment inside the argument allocates an array with one slot per
        // FilterFragment.Value, stores it, then fills it with defaults.
        FilterFragment.setupDefaultValues(filterValues = new String[FilterFragment.Value.values().length]);

        // One slot per adjustment Option, filled with each option's default, e.g. 1 for CONTRAST.
        AdjustmentFragment.setupDefaultValues(adjustmentValues = new float[AdjustmentFragment.Option.values().length]);

        sharpenValue = 0;
        // Every focus slot becomes "0"; a TYPE of 0 makes FocusFragment.editImage return the image
        // unchanged.
        FocusFragment.setupDefaultValues(focusValues = new String[FocusFragment.Value.values().length]);

        vignetteValue = 0;
        drawParams = new DrawParams();
        rewardedBrushIds = new ArrayList<>();

        magicBrushParams = new DrawParams();
        rewardedMagicBrushIds = new ArrayList<>();

        layerObjectList = new LayerObjectList();
    }

    public CropParams getCropParams() {
        return cropParams;
    }

    public PerspectiveParams getPerspectiveParams() {
        return perspectiveParams;
    }

    public HashMap<String, String> getFilterIntensityHashMap() {
        return filterIntensityHashMap;
    }

    public List<Integer> getRewardedFilterIds() {
        return rewardedFilterIds;
    }

    public String[] getFilterValues() {
        return filterValues;
    }

    /**
     * Returns the stored array itself, so writes through it change the shared adjustment state.
     */
    public float[] getAdjustmentValues() {
        return adjustmentValues;
    }

    public float getSharpenValue() {
        return sharpenValue;
    }

    public String[] getFocusValues() {
        return focusValues;
    }

    public float getVignetteValue() {
        return vignetteValue;
    }

    public DrawParams getDrawParams() {
        return drawParams;
    }

    public List<Integer> getRewardedBrushIds() {
        return rewardedBrushIds;
    }

    public DrawParams getMagicBrushParams() {
        return magicBrushParams;
    }

    public List<Integer> getRewardedMagicBrushIds() {
        return rewardedMagicBrushIds;
    }

    public LayerObjectList getLayerObjectList() {
        return layerObjectList;
    }

    public void setCropParams(CropParams cropParams) {
        this.cropParams = cropParams;
    }

    public void setPerspectiveParams(PerspectiveParams perspectiveParams) {
        this.perspectiveParams = perspectiveParams;
    }

    public void setFilterIntensityHashMap(HashMap<String, String> filterIntensityHashMap) {
        this.filterIntensityHashMap = filterIntensityHashMap;
    }

    public void setRewardedFilterIds(List<Integer> rewardedFilterIds) {
        this.rewardedFilterIds = rewardedFilterIds;
    }

    public void setFilterValues(String[] filterValues) {
        this.filterValues = filterValues;
    }

    /**
     * Stores the given reference; later changes to the caller's array show up here.
     */
    public void setAdjustmentValues(float[] adjustmentValues) {
        this.adjustmentValues = adjustmentValues;
    }

    public void setSharpenValue(float sharpenValue) {
        this.sharpenValue = sharpenValue;
    }

    public void setFocusValues(String[] focusValues) {
        this.focusValues = focusValues;
    }

    public void setVignetteValue(float vignetteValue) {
        this.vignetteValue = vignetteValue;
    }

    public void setDrawParams(DrawParams drawParams) {
        this.drawParams = drawParams;
    }

    public void setRewardedBrushIds(List<Integer> rewardedBrushIds) {
        this.rewardedBrushIds = rewardedBrushIds;
    }

    public void setMagicBrushParams(DrawParams magicBrushParams) {
        this.magicBrushParams = magicBrushParams;
    }

    public void setRewardedMagicBrushIds(List<Integer> rewardedMagicBrushIds) {
        this.rewardedMagicBrushIds = rewardedMagicBrushIds;
    }

    public void setLayerObjectList(LayerObjectList layerObjectList) {
        this.layerObjectList = layerObjectList;
    }
}
