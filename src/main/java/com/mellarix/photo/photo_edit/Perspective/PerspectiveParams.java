/*
 * Carries a horizontal and a vertical perspective factor; the no-argument constructor leaves both
 * 0, which changes nothing.
 */
package com.mellarix.photo.photo_edit.Perspective;

public class PerspectiveParams {
    public float horizontalFactor;
    public float verticalFactor;

    public PerspectiveParams() {
    }

    public PerspectiveParams(float horizontalFactor, float verticalFactor) {
        this.horizontalFactor = horizontalFactor;
        this.verticalFactor = verticalFactor;
    }
}
