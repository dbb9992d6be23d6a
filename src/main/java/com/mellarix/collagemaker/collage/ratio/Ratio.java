/*
 * Pairs an aspect ratio value with the drawable resource id that the ratio picker shows for it.
 */
package com.mellarix.collagemaker.collage.ratio;

public class Ratio {

    private float ratio;
    private int imageId;

    public Ratio(float ratio, int imageId){
        this.ratio = ratio ;
        this.imageId = imageId;
    }

    public float getRatio() {
        return ratio;
    }

    public int getImageId() {
        return imageId;
    }
}
