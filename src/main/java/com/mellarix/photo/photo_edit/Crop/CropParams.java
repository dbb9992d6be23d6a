package com.mellarix.photo.photo_edit.Crop;

/**
 * A crop as ImageCropView.cropImage makes it: the rect in the upright source image's pixels,
 * the turn in degrees, the mirror (ImageCropView.FLIP_* bits), the background that fills the
 * room the ratio leaves (a BackgroundData type index and the item within it) and the result's
 * height/width ratio.
 */
public class CropParams {
    public int imageCropRectLeft;
    public int imageCropRectTop;
    public int imageCropRectRight;
    public int imageCropRectBottom;
    public int rotation;
    public int flipState;
    public int backgroundTypePosition;
    public int backgroundPosition;
    public float ratio;
}
