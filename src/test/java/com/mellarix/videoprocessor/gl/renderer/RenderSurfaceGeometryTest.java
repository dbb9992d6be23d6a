package com.mellarix.videoprocessor.gl.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.util.Size;

import com.mellarix.videoprocessor.gl.GlFramebufferObject;
import com.mellarix.videoprocessor.gl.filter.GlFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderSurfaceGeometryTest {

    /**
     * GL calls do nothing here, so the filter pass is followed through the vertices it receives.
     */
    private static class RecordingFilter extends GlFilter {
        float[] vertices;
        int texName;

        @Override
        public void draw(int texName, float[] vertices, GlFramebufferObject target) {
            super.draw(texName, vertices, target);
            this.texName = texName;
            this.vertices = vertices;
        }
    }

    @Test
    public void rotatedInputIsLetterboxedInTheViewport() {
        RenderSurface surface = new RenderSurface(new Size(1920, 1080), 90);
        RecordingFilter filter = new RecordingFilter();
        surface.setFilter(filter);
        Renderer renderer = new Renderer();
        renderer.addRenderSurface(surface);

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1000, 500);
        renderer.onDrawFrame(null);

        // Turned upright the 16:9 frame is 281 x 500 in a 1000 x 500 view: full height, centred.
        float x = 0.281f;
        assertArrayEquals(new float[]{
                -x, 1, 0, 0.3595f, 1,
                x, 1, 0, 0.6405f, 1,
                -x, -1, 0, 0.3595f, 0,
                x, -1, 0, 0.6405f, 0,
        }, filter.vertices, 0.0001f);
        // The filter reads the framebuffer the preview was drawn into.
        assertTrue(filter.texName > 0);
    }
}
