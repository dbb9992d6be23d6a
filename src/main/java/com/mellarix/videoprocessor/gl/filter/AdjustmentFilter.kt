/*
 * Holds colour and sharpness settings on the CPU side and passes them to the adjustment shaders as
 * uniforms on every draw. Public properties can be changed at any time, and onDraw reads them
 * after super.onDraw(). The defaults (contrast and saturation 1, everything else 0) are the values
 * at which the shader skips each stage. setFrameSize turns the frame size into per-pixel texture
 * steps for sharpening.
 */
package com.mellarix.videoprocessor.gl.filter

import android.opengl.GLES20

class AdjustmentFilter : GlFilter(VERTEX_SHADER, FRAGMENT_SHADER) {

    /**
     * The setter maps 0..1 onto 0..0.4 and moves the fade end inward. For example, 0.5 gives 0.2,
     * so vignetteEnd becomes 0.8 while vignetteStart stays 0.
     */
    var vignette = 0f
        set(value) {
            field = value
            val start = mapValueToNewRange(value, 0f, 1f, 0f, 0.4f)
            vignetteStart = 0f
            vignetteEnd = 1f - start
        }
    private var vignetteStart = 0f
    private val vignetteCenterX = 0.5f
    private val vignetteCenterY = 0.5f
    private var vignetteEnd = 1f


    /**
     * Texel step used until setFrameSize replaces it.
     */
    private var imageWidthFactor =  0.004f
    private var imageHeightFactor = 0.004f

    var sharpness = 0f

    var exposure = 0f
    var contrast = 1f
    var brightness = 0f
    var saturation = 1f
    var temperature = 0f
    var highlight = 0f
    var shadow = 0f

    override fun setFrameSize(width: Int, height: Int) {
        super.setFrameSize(width, height)

        // For example, a width of 1920 gives a step of about 0.00052, one pixel in texture
        // coordinates.
        imageWidthFactor = 1f / width
        imageHeightFactor = 1f / height
    }

    override fun onDraw() {
        super.onDraw()

        GLES20.glUniform1f(getHandle("imageWidthFactor"), imageWidthFactor)
        GLES20.glUniform1f(getHandle("imageHeightFactor"), imageHeightFactor)
        GLES20.glUniform1f(getHandle("sharpness"), sharpness)
        GLES20.glUniform1f(getHandle("exposure"), exposure)
        GLES20.glUniform1f(getHandle("contrast"), contrast)
        GLES20.glUniform1f(getHandle("brightness"), brightness)
        GLES20.glUniform1f(getHandle("saturation"), saturation)
        GLES20.glUniform1f(getHandle("temperature"), temperature)
        GLES20.glUniform1f(getHandle("highlight"), highlight)
        GLES20.glUniform1f(getHandle("shadow"), shadow)

        // The shader checks this flag for exactly 1.0, so any positive vignette turns it on.
        val vignetteAvailable = if (vignette > 0) 1f else 0f
        GLES20.glUniform1f(getHandle("vignetteAvailable"), vignetteAvailable)
        GLES20.glUniform2f(getHandle("vignetteCenter"), vignetteCenterX, vignetteCenterY)
        GLES20.glUniform1f(getHandle("vignetteStart"), vignetteStart)
        GLES20.glUniform1f(getHandle("vignetteEnd"), vignetteEnd)
    }

    /**
     * Maps linearly from one range to another. Equal prevMin and prevMax make the float ratio
     * infinite or NaN rather than throwing.
     */
    fun mapValueToNewRange(
        value: Float,
        prevMin: Float,
        prevMax: Float,
        newMin: Float,
        newMax: Float
    ): Float {
        val ratio = (newMax - newMin) / (prevMax - prevMin)
        return newMin + (value - prevMin) * ratio
    }

}
