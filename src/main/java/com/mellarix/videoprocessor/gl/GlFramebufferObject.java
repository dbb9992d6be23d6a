/*
 * Wraps one GL framebuffer whose colour attachment 0 is an RGBA texture sized by setup(). Drawing
 * goes into it after enable(), and the result is read through getTexName(). setup() can be called
 * again to resize, because it releases the old names first. Every call needs the GL context
 * current on this thread.
 */
package com.mellarix.videoprocessor.gl;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with one RGBA colour texture. Names are 0 while nothing is allocated.
 */
public class GlFramebufferObject {

    private int width;
    private int height;
    private int framebufferName;
    private int texName;

    /**
     * Frees the previous framebuffer, builds a new one of width x height and leaves framebuffer 0
     * bound.
     */
    public void setup(int width, int height) {
        // Without this, a repeated setup would leak the previous texture and framebuffer.
        release();
        this.width = width;
        this.height = height;

        int[] args = new int[1];
        GLES20.glGenFramebuffers(1, args, 0);
        framebufferName = args[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferName);

        GLES20.glGenTextures(1, args, 0);
        texName = args[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
        GlUtil.setupSampler(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_NEAREST);
        // Null data allocates width x height storage without uploading any pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texName, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void enable() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferName);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTexName() {
        return texName;
    }

    public void release() {
        // Zero marks nothing allocated, so calling release() twice deletes nothing the second
        // time.
        if (texName != 0) {
            GlUtil.deleteTexture(texName);
            texName = 0;
        }
        if (framebufferName != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferName}, 0);
            framebufferName = 0;
        }
    }
}
