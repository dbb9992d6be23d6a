package com.mellarix.videoprocessor.gl.renderer;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An OpenGL ES 2 context with its EGL14 surface: a recordable window surface on a video encoder's
 * input Surface (what is drawn while it is current reaches the encoder on swapBuffers()), or, for
 * FrameGrabberSurface, an offscreen pbuffer.
 */
public class EncoderSurface {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private Surface surface;

    /**
     * @param sharedContext the context to share textures with, or null for none
     */
    public EncoderSurface(Surface surface, EGLContext sharedContext) {
        this.surface = surface;
        EGLConfig config = createContext(EGL_RECORDABLE_ANDROID, 1, sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    /**
     * An offscreen pbuffer of width x height.
     */
    EncoderSurface(int width, int height) {
        EGLConfig config = createContext(EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NO_CONTEXT);
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, config, new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
    }

    private EGLConfig createContext(int surfaceAttribute, int surfaceValue, EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14");
        }
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, surfaceAttribute, surfaceValue, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        return configs[0];
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    /**
     * @param nsecs the time stamp of the next swapped frame, in nanoseconds
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Destroys the surface and context and releases the encoder's Surface. Safe to call twice.
     */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
