package com.mellarix.videoprocessor.gl.filter;

import android.opengl.GLES20;

import com.mellarix.videoprocessor.gl.GlFramebufferObject;
import com.mellarix.videoprocessor.gl.GlUtil;

import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Draws a GL_TEXTURE_2D through a shader program. Without shaders of its own it copies the texture
 * unchanged. Subclasses set their extra uniforms in onDraw(), looking them up with getHandle().
 */
public class GlFilter {

    private static final String DEFAULT_VERTEX_SHADER = "attribute vec4 aPosition;" +
            "attribute vec4 aTextureCoord;" +
            "varying highp vec2 vTextureCoord;" +
            "void main() {" +
            "gl_Position = aPosition;" +
            "vTextureCoord = aTextureCoord.xy;" +
            "}";

    private static final String DEFAULT_FRAGMENT_SHADER = "precision mediump float;" +
            "varying highp vec2 vTextureCoord;" +
            "uniform lowp sampler2D sTexture;" +
            "void main() {" +
            "gl_FragColor = texture2D(sTexture, vTextureCoord);" +
            "}";

    /**
     * Each vertex is five floats: a position and a texture coordinate that share them.
     */
    private static final int FLOATS_PER_VERTEX = 5;

    private final String vertexShaderSource;
    private final String fragmentShaderSource;

    private int program;
    private int vertexShader;
    private int fragmentShader;

    private final HashMap<String, Integer> handleMap = new HashMap<>();

    protected int frameWidth;
    protected int frameHeight;

    public GlFilter() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    public GlFilter(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    /**
     * Builds the program on the current context. Names from an earlier context are dropped, not
     * deleted, since that context is gone.
     */
    public void setup() {
        vertexShader = GlUtil.loadShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);
        fragmentShader = GlUtil.loadShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        handleMap.clear();
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
        }
        program = 0;
        vertexShader = 0;
        fragmentShader = 0;
        handleMap.clear();
    }

    /**
     * vertices: four vertices in triangle-strip order, each x, y, z in clip space then u, v. The
     * result goes into target, or into the bound framebuffer when target is null.
     */
    public void draw(int texName, float[] vertices, GlFramebufferObject target) {
        if (target != null) {
            target.enable();
        }
        drawVertices(GLES20.GL_TEXTURE_2D, texName, vertices, 3, GLES20.GL_TRIANGLE_STRIP);
    }

    /**
     * positionSize of the five floats per vertex go to aPosition, the rest to aTextureCoord.
     */
    protected void drawVertices(int textureTarget, int texName, float[] vertices, int positionSize, int mode) {
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texName);
        GLES20.glUniform1i(getHandle("sTexture"), 0);

        FloatBuffer buffer = GlUtil.toFloatBuffer(vertices);
        int stride = FLOATS_PER_VERTEX * 4;
        int positionHandle = getHandle("aPosition");
        int textureCoordHandle = getHandle("aTextureCoord");

        buffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, positionSize, GLES20.GL_FLOAT, false, stride, buffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        buffer.position(positionSize);
        GLES20.glVertexAttribPointer(textureCoordHandle, FLOATS_PER_VERTEX - positionSize, GLES20.GL_FLOAT, false, stride, buffer);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);

        onDraw();

        GLES20.glDrawArrays(mode, 0, vertices.length / FLOATS_PER_VERTEX);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
        GLES20.glBindTexture(textureTarget, 0);
    }

    /**
     * Runs with the program in use, before the draw call.
     */
    protected void onDraw() {
    }

    /**
     * The location of an attribute, or else of a uniform, looked up once per program.
     */
    protected int getHandle(String name) {
        Integer handle = handleMap.get(name);
        if (handle != null) {
            return handle;
        }

        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1) {
            location = GLES20.glGetUniformLocation(program, name);
        }
        handleMap.put(name, location);
        return location;
    }
}
