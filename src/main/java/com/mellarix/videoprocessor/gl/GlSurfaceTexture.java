/*
 * SurfaceTexture created on a GL texture name, reporting the external OES target for sampling it.
 */
package com.mellarix.videoprocessor.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

public class GlSurfaceTexture extends SurfaceTexture {
    public GlSurfaceTexture(int texName) {
        super(texName);
    }

    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }
}
