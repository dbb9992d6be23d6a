package com.mellarix.videoprocessor.gl.renderer;

import android.graphics.SurfaceTexture;
import android.util.Size;

/**
 * A RenderSurface that a video decoder renders into and that draws, on the caller's current GL
 * context, one decoded frame at a time.
 */
public class DecoderSurface extends RenderSurface {
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final Object frameSyncObject = new Object();
    private boolean frameAvailable;

    public DecoderSurface(Size inputResolution, int rotation) {
        super(inputResolution, rotation);
    }

    /**
     * Creates the texture, the Surface and the filters on the current context, drawing at
     * width x height. Must come before getSurface().
     */
    public void setup(int width, int height) {
        onSurfaceCreated();
        onSurfaceChanged(width, height);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameSyncObject) {
            frameAvailable = true;
            frameSyncObject.notifyAll();
        }
        super.onFrameAvailable(surfaceTexture);
    }

    /**
     * Waits until the decoder has rendered a frame that has not been awaited yet; throws when none
     * comes within the timeout.
     */
    public void awaitNewImage() {
        synchronized (frameSyncObject) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    throw new RuntimeException("No frame from the decoder within " + FRAME_TIMEOUT_MS + " ms");
                }
                try {
                    frameSyncObject.wait(remaining);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }
    }

    /**
     * Latches the newest frame and draws it into the current EGL surface.
     */
    public void drawImage() {
        onDrawFrame();
    }
}
