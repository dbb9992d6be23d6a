/*
 * Defines the GLSL source for the adjustment filter. Uniform names here must match the strings
 * AdjustmentFilter passes to getHandle. The vertex stage passes positions through unchanged and
 * prepares the four neighbour coordinates and weights used for sharpening. The fragment stage runs
 * its steps in a fixed order: sharpen, exposure, contrast, brightness, saturation, temperature,
 * shadows and highlights, then vignette. Each step is skipped at its neutral value and clamps to
 * 0..1 after it runs, so later steps always see values in that range.
 */
package com.mellarix.videoprocessor.gl.filter

/**
 * Neighbours lie one texel away along each axis. "Top" adds heightStep and "bottom" subtracts it.
 * centerMultiplier 1+4s and edgeMultiplier s make the kernel weights sum to 1, so flat areas keep
 * their colour and only edges are boosted. For example, sharpness 0.5 gives a centre weight of 3
 * and -0.5 for each neighbour. sharpenAvailable is 1.0 only when sharpness is non-zero.
 */
const val VERTEX_SHADER = "attribute vec4 aPosition;" +
        "attribute vec4 aTextureCoord;" +
        "varying highp vec2 textureCoordinate;" +
        "varying highp vec2 leftTextureCoordinate;" +
        "varying highp vec2 rightTextureCoordinate;" +


        "varying highp vec2 topTextureCoordinate;" +
        "varying highp vec2 bottomTextureCoordinate;" +

        "varying float centerMultiplier;" +
        "varying float edgeMultiplier;" +

        "uniform float imageWidthFactor;" +
        "uniform float imageHeightFactor;" +
        "uniform float sharpness;" +
        "varying float sharpenAvailable;" +

        "void main() {" +
        "gl_Position = aPosition;" +
        "mediump vec2 widthStep = vec2(imageWidthFactor, 0.0);" +
        "mediump vec2 heightStep = vec2(0.0, imageHeightFactor);" +

        "textureCoordinate       = aTextureCoord.xy;" +
        "leftTextureCoordinate   = textureCoordinate - widthStep;" +
        "rightTextureCoordinate  = textureCoordinate + widthStep;" +

        "topTextureCoordinate    = textureCoordinate + heightStep;" +
        "bottomTextureCoordinate = textureCoordinate - heightStep;" +

        "centerMultiplier = 1.0 + 4.0 * sharpness;" +
        "edgeMultiplier = sharpness;" +
        "if(sharpness != 0.0) sharpenAvailable = 1.0; else sharpenAvailable = 0.0;" +
        "}"


/**
 * Exposure scales by 2^exposure, and positive values also apply gamma 1/(1+exposure). For example,
 * exposure 1 turns 0.25 into 0.5 and then about 0.707. Contrast keeps 0.5 fixed, so contrast 2
 * maps 0.75 to 1.0. getLuminance is a square root of weighted squares, and saturation 0 turns each
 * pixel into that grey. Temperature 0.1 multiplies red by 1.1 and blue by 0.9. Highlight and
 * shadow each add up to 0.35 times their value, weighted by 8^luminance or 8^(1-luminance). The
 * vignette fades to black between vignetteStart and vignetteEnd, measured by distance from the
 * centre. Alpha is carried through from the sampled colour.
 */
const val FRAGMENT_SHADER = "\n" +
        "    precision mediump float;\n" +
        "\n" +
        "    uniform lowp sampler2D sTexture;\n" +
        "    \n" +

        "    varying highp vec2 textureCoordinate;\n" +
        "    varying highp vec2 leftTextureCoordinate;\n" +
        "    varying highp vec2 rightTextureCoordinate;\n" +

        "    varying highp vec2 topTextureCoordinate;\n" +
        "    varying highp vec2 bottomTextureCoordinate;\n" +
        "    \n" +

        "    varying float centerMultiplier;\n" +
        "    varying float edgeMultiplier;\n" +
        "    varying float sharpenAvailable;\n" +
        "    \n" +
        "    \n" +
        "    \n" +
        "    uniform highp float exposure;\n" +
        "    uniform highp float contrast;\n" +
        "    uniform highp float brightness;\n" +
        "    uniform highp float saturation;\n" +
        "    uniform highp float temperature;\n" +
        "    uniform highp float highlight;\n" +
        "    uniform highp float shadow;\n" +
        "    \n" +
        "    uniform float vignetteAvailable;\n" +
        "    uniform lowp vec2 vignetteCenter;\n" +
        "    uniform highp float vignetteStart;\n" +
        "    uniform highp float vignetteEnd;\n" +
        "    \n" +
        "    float getLuminance(float r, float g, float b){\n" +
        "        vec3 luminanceWeighting = vec3(0.299, 0.587, 0.114);\n" +
        "        return sqrt( luminanceWeighting.r * pow(r, 2.0) +\n" +
        "            luminanceWeighting.g * pow(g, 2.0) + luminanceWeighting.b * pow(b, 2.0));\n" +
        "    }\n" +
        "    \n" +
        "    void main(){\n" +
        "    \n" +
        "        highp vec4 rgba;\n" +
        "        \n" +
        "        if(sharpenAvailable == 1.0){\n" +
        "            mediump vec3 textureColor = texture2D(sTexture, textureCoordinate).rgb;\n" +
        "            mediump vec3 leftTextureColor = texture2D(sTexture, leftTextureCoordinate).rgb;\n" +
        "            mediump vec3 rightTextureColor = texture2D(sTexture, rightTextureCoordinate).rgb;\n" +
        "            mediump vec3 topTextureColor = texture2D(sTexture, topTextureCoordinate).rgb;\n" +
        "            mediump vec3 bottomTextureColor = texture2D(sTexture, bottomTextureCoordinate).rgb;\n" +
        "        \n" +
        "            //..... Sharpen .....//\n" +
        "            highp vec4 sharpenTextureColor = vec4((textureColor * centerMultiplier -\n" +
        "                (leftTextureColor * edgeMultiplier + \n" +
        "                rightTextureColor * edgeMultiplier + \n" +
        "                topTextureColor * edgeMultiplier + \n" +
        "                bottomTextureColor * edgeMultiplier)),\n" +
        "                texture2D(sTexture, bottomTextureCoordinate).w);\n" +
        "\n" +
        "            rgba = sharpenTextureColor;\n" +
        "        }else{\n" +
        "            rgba = texture2D(sTexture, textureCoordinate);\n" +
        "        }\n" +
        "\n" +
        "        highp vec3 rgb = rgba.rgb;\n" +
        "    \n" +
        "        \n" +
        "        //..... Exposure .....//\n" +
        "        if(exposure != 0.0){\n" +
        "            float expo = pow(2.0, exposure);\n" +
        "            rgb = rgb * expo;\n" +
        "\n" +
        "            //gamma correction to avoid over-exposing\n" +
        "            if(exposure > 0.0){\n" +
        "                float p = 1.0 / (1.0 + exposure);\n" +
        "                rgb = pow(rgb, vec3(p, p, p));\n" +
        "            }\n" +
        "            rgb = clamp(rgb, 0.0, 1.0);\n" +
        "        }\n" +
        "        \n" +
        "        \n" +
        "        //..... Contrast .....//\n" +
        "        if(contrast != 1.0){\n" +
        "            float translate = (1.0 - contrast) / 2.0;\n" +
        "            rgb = (rgb * contrast) + translate;\n" +
        "            rgb = clamp(rgb, 0.0, 1.0);\n" +
        "        }\n" +
        "        \n" +
        "        \n" +
        "        //..... Brightness .....//\n" +
        "        if(brightness != 0.0){\n" +
        "            rgb = rgb + brightness;\n" +
        "            rgb = clamp(rgb, 0.0, 1.0);\n" +
        "        }\n" +
        "        \n" +
        "        \n" +
        "        //..... Saturation .....//\n" +
        "        if(saturation != 1.0){\n" +
        "          float lum = getLuminance(rgb.r, rgb.g, rgb.b);\n" +
        "          rgb = lum + (rgb - lum) * saturation;\n" +
        "          rgb = clamp(rgb, 0.0, 1.0);\n" +
        "        }\n" +
        "        \n" +
        "        \n" +
        "        //..... Temperature .....//\n" +
        "        if(temperature != 0.0){\n" +
        "            rgb.r = rgb.r * (1.0 + temperature);\n" +
        "            rgb.b = rgb.b * (1.0 - temperature);\n" +
        "            rgb = clamp(rgb, 0.0, 1.0);\n" +
        "        }\n" +
        "        \n" +
        "        \n" +
        "        //..... Shadows & Highlights .....//\n" +
        "        if(highlight != 0.0 || shadow != 0.0){\n" +
        "           float luminance = getLuminance(rgb.r, rgb.g, rgb.b);\n" +
        "           float h = 0.0;\n" +
        "           float s = 0.0;\n" +
        "\n" +
        "           if(highlight != 0.0){\n" +
        "                h = highlight * 0.05 * (pow(8.0, luminance) - 1.0);\n" +
        "           }\n" +
        "\n" +
        "           if(shadow != 0.0){\n" +
        "                s = shadow * 0.05 * (pow(8.0, 1.0 - luminance) - 1.0);\n" +
        "           }\n" +
        "\n" +
        "           rgb.rgb = rgb.rgb + h + s;\n" +
        "           rgb.rgb = clamp(rgb.rgb, 0.0, 1.0);\n" +
        "        }\n" +
        "        \n" +
        "        if(vignetteAvailable == 1.0){\n" +
        "            lowp float d = distance(textureCoordinate, vec2(vignetteCenter.x, vignetteCenter.y));\n" +
        "            lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
        "            gl_FragColor = vec4(mix(rgb.x, 0.0, percent), mix(rgb.y, 0.0, percent), mix(rgb.z, 0.0, percent), rgba.w);\n" +
        "        }else{\n" +
        "            gl_FragColor = vec4(rgb, rgba.w);\n" +
        "        }\n" +
        "    }\n"
