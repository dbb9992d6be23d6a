package com.mellarix.videoprocessor.gl.filter;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.mellarix.videoprocessor.util.VideoProcessorUtil;

/**
 * Draws an external (OES) texture into a rect of the frame, through an MVP matrix and with a
 * perspective pull of its edges. Texture coordinates are projective (s*q, t*q, q), so the image
 * follows the non-affine quad without bending along its diagonal.
 */
public class PreviewFilter extends GlFilter {

    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;" +
            "attribute vec4 aPosition;" +
            "attribute vec4 aTextureCoord;" +
            "varying highp vec3 vTextureCoord;" +
            "void main() {" +
            "gl_Position = uMVPMatrix * aPosition;" +
            "vTextureCoord = aTextureCoord.xyz;" +
            "}";

    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;" +
            "varying highp vec3 vTextureCoord;" +
            "uniform lowp samplerExternalOES sTexture;" +
            "void main() {" +
            "gl_FragColor = texture2D(sTexture, vTextureCoord.xy / vTextureCoord.z);" +
            "}";

    private final int textureTarget;
    private float[] mvpMatrix;

    public PreviewFilter(int textureTarget) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        this.textureTarget = textureTarget;
    }

    /**
     * inputRenderRect is in frame pixels, origin top-left; it is placed on the plane where x spans
     * -aspectRatio..aspectRatio and y spans 1..-1, which mvpMatrix projects onto the viewport.
     * cropRect is the normalised part of the texture that fills it.
     */
    public void draw(int texName, RectF inputRenderRect, RectF cropRect, float horizontalPerspectiveFactor,
                     float verticalPerspectiveFactor, float[] mvpMatrix, float aspectRatio) {
        this.mvpMatrix = mvpMatrix;

        // Corners in the order top left, bottom left, bottom right, top right.
        float[] corners = VideoProcessorUtil.determinePerspectivePoints(inputRenderRect, horizontalPerspectiveFactor, verticalPerspectiveFactor);
        for (int i = 0; i < corners.length; i += 2) {
            corners[i] = VideoProcessorUtil.mapFloatValueToNewRange(corners[i], 0, frameWidth, -aspectRatio, aspectRatio);
            corners[i + 1] = VideoProcessorUtil.mapFloatValueToNewRange(corners[i + 1], 0, frameHeight, 1f, -1f);
        }

        // The quad goes top left, top right, bottom right, bottom left. A SurfaceTexture holds its
        // first row at t = 0, so the crop's top maps to t = top: that is the vertical flip its
        // transform matrix would otherwise apply.
        float[] vertices = VideoProcessorUtil.getNonAffineTransformedVerticesData(
                cropRect.left, cropRect.top, cropRect.right, cropRect.bottom,
                corners[0], corners[1], corners[6], corners[7], corners[4], corners[5], corners[2], corners[3]);

        drawVertices(textureTarget, texName, vertices, 2, GLES20.GL_TRIANGLE_FAN);
    }

    @Override
    protected void onDraw() {
        GLES20.glUniformMatrix4fv(getHandle("uMVPMatrix"), 1, false, mvpMatrix, 0);
    }
}
