package com.mellarix.videoprocessor.gl.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import java.nio.ByteBuffer;

/**
 * A DecoderSurface with its own offscreen EGL context and pbuffer, whose drawn frames are read
 * back as Bitmaps. Several of them share one thread, so each is made current before use.
 */
public class FrameGrabberSurface extends DecoderSurface {
    private EncoderSurface pbuffer;

    public FrameGrabberSurface(Size inputResolution, int rotation) {
        super(inputResolution, rotation);
    }

    @Override
    public void setup(int width, int height) {
        pbuffer = new EncoderSurface(width, height);
        pbuffer.makeCurrent();
        super.setup(width, height);
    }

    public void makeCurrent() {
        pbuffer.makeCurrent();
    }

    /**
     * A new ARGB_8888 Bitmap of the last drawn frame. GL gives the rows bottom first, so they are
     * turned upright.
     */
    public Bitmap getFrame() {
        int width = getRendererWidth();
        int height = getRendererHeight();
        int stride = width * 4;
        ByteBuffer pixels = ByteBuffer.allocateDirect(stride * height);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        byte[] upright = new byte[stride * height];
        for (int row = 0; row < height; row++) {
            pixels.position((height - 1 - row) * stride);
            pixels.get(upright, row * stride, stride);
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(ByteBuffer.wrap(upright));
        return frame;
    }

    /**
     * May run on another thread than the drawing one (a failed render is released from the main
     * thread); then making the context current fails and the GL deletes do nothing.
     */
    @Override
    public void release() {
        if (pbuffer != null) {
            pbuffer.makeCurrent();
        }
        super.release();
        if (pbuffer != null) {
            pbuffer.release();
            pbuffer = null;
        }
    }
}
