/*
 * Supplies GLSurfaceView with an EGL config of 8 bits for each of red, green, blue and alpha that
 * can render OpenGL ES 2, and throws rather than hand back no config.
 */
package com.mellarix.videoprocessor.player.chooser;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA8888 config that can render OpenGL ES 2.
 */
public class EConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * EGL10 has no constant for this renderable-type bit, so it is declared here for
     * EGL_RENDERABLE_TYPE.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first match is asked for; a failed call or zero matches throws.
        if (!egl.eglChooseConfig(display, attributes, configs, 1, numConfigs) || numConfigs[0] < 1) {
            throw new IllegalArgumentException("No RGBA8888 OpenGL ES 2 config");
        }
        return configs[0];
    }
}
