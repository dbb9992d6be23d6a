/*
 * Static helpers for GLES 2.0 on the current thread's context. They set up and delete textures and
 * compile shaders. They also link programs, throwing a RuntimeException with the GL info log on
 * failure. Float arrays are turned into direct buffers for vertex attribute pointers.
 */
package com.mellarix.videoprocessor.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {

    /**
     * Sets the filters and clamps both wrap modes on the texture bound to target.
     */
    public static void setupSampler(int target, int magFilter, int minFilter) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void deleteTexture(int texName) {
        GLES20.glDeleteTextures(1, new int[]{texName}, 0);
    }

    public static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A zero status means the compile failed. The shader is deleted before throwing so its
        // name does not leak. The type appears in the message as its integer enum value.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    public static int createProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            // Only the program is deleted here; the attached shaders stay with the caller, who
            // must delete them.
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    public static FloatBuffer toFloatBuffer(float[] data) {
        // Four bytes per float in native byte order, so a 20-float array gives an 80-byte buffer.
        // The memory is direct so GL can read it through glVertexAttribPointer.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after the put, so reads start from the first value.
        buffer.put(data).position(0);
        return buffer;
    }
}
