/*
 * Fans GLSurfaceView renderer callbacks out to a list of RenderSurface objects that all draw into
 * one GL surface in insertion order. It keeps the last size from onSurfaceChanged so surfaces
 * added later, or released ones, are created and sized lazily in the next change or draw callback.
 * The list lock is held across each callback, so add and remove calls from other threads wait for
 * the current pass.
 */
package com.mellarix.videoprocessor.gl.renderer;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {

    private static final String TAG = Renderer.class.getSimpleName();

    private List<RenderSurface> renderSurfaceList = new ArrayList<>();

    private int width;
    private int height;

    public Renderer() {
    }

    public void addRenderSurface(RenderSurface renderSurface) {
        synchronized (renderSurfaceList) {
            renderSurfaceList.add(renderSurface);
        }
    }

    public void removeRenderSurface(RenderSurface renderSurface) {
        synchronized (renderSurfaceList) {
            renderSurfaceList.remove(renderSurface);
        }
    }

    public void clearRenderSurfaceList() {
        synchronized (renderSurfaceList) {
            renderSurfaceList.clear();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized (renderSurfaceList) {
            for (RenderSurface surface : renderSurfaceList) {
                if (!surface.isSurfaceAvailable()) {
                    surface.onSurfaceCreated();
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        synchronized (renderSurfaceList) {
            for (RenderSurface surface : renderSurfaceList) {
                // Surfaces added after the context was created get their GL objects here before
                // being sized.
                if (!surface.isSurfaceAvailable()) {
                    surface.onSurfaceCreated();
                }
                surface.onSurfaceChanged(width, height);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (renderSurfaceList) {
            for (RenderSurface surface : renderSurfaceList) {
                // A surface added or released since the last change callback is created and sized
                // with the remembered width and height before its first draw.
                if (!surface.isSurfaceAvailable()) {
                    surface.onSurfaceCreated();
                    surface.onSurfaceChanged(width, height);
                }
                surface.onDrawFrame();
            }
        }
    }
}
