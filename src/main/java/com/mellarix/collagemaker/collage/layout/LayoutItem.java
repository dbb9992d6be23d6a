/*
 * Immutable entry in the layout list: layoutId is what a selection reports, imageId the icon
 * drawable, and paid feeds the lock check; the two-argument constructor makes the entry free.
 */
package com.mellarix.collagemaker.collage.layout;

public class LayoutItem {
    public final int layoutId;
    public final int imageId;
    public final boolean paid;

    public LayoutItem(int layoutId, int imageId) {
        this(layoutId, imageId, false);
    }

    public LayoutItem(int layoutId, int imageId, boolean paid) {
        this.layoutId = layoutId;
        this.imageId = imageId;
        this.paid = paid;
    }
}
