/*
 * Turns a background type and position into a Drawable. COLOR positions index a table of 26 opaque
 * colors, GRADIENT positions index a table of 8 multi-stop gradients, and BLUR uses the supplied
 * bitmap. getCount gives the valid position count for each type, so positions run from 0 to
 * count-1. Out-of-range positions give a transparent color or a fallback gradient instead of an
 * exception. getBlurRadius pairs each of the 3 blur positions with a radius.
 */
package com.mellarix.collagemaker.collage.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BackgroundData {
    public enum BackgroundType {
        COLOR, GRADIENT, BLUR
    }

    public static Drawable getDrawable(BackgroundType backgroundType, int position, Bitmap bitmap, Context context) {
        // Leaves the drawable with 0x0 bounds, so the caller must set bounds before drawing;
        // drawCollagePortionsToCanvas does this itself.
        return getDrawable(backgroundType, position, 0, 0, bitmap, context);
    }

    public static Drawable getDrawable(BackgroundType backgroundType, int position, int width, int height, Bitmap bitmap, Context context) {
        Drawable drawable;
        // Any type other than COLOR or GRADIENT, null included, falls to the blur branch, which is
        // the only one that reads bitmap and context.
        if (backgroundType == BackgroundType.COLOR) {
            drawable = getColorDrawable(position);
        } else if (backgroundType == BackgroundType.GRADIENT) {
            drawable = getGradientDrawable(position);
        } else {
            drawable = getBlurredDrawable(position, bitmap, context);
        }
        // The same bounds are applied to all three kinds, so the result is ready to draw into a
        // width by height area at the origin.
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    public static int getCount(BackgroundType backgroundType) {
        // Anything that is not COLOR or GRADIENT, null included, reports the blur count of 3.
        return backgroundType == BackgroundType.COLOR ? getNumberOfColors() : backgroundType == BackgroundType.GRADIENT ? getNumberOfGradients() : getNumberOfBlurs();
    }

    public static int getNumberOfColors() {
        // Must match cases 0 to 25 in getColor; adding a color means raising this count too.
        return 26;
    }

    public static int getColor(int position) {
        // Every entry is opaque; each channel is a fraction from 0 to 1 that colorForFloatValues
        // converts.
        float alpha = 1f;
        float red;
        float green;
        float blue;
        switch (position) {
            case 0:
                red = 0;
                green = 0;
                blue = 0;
                break;
            case 1:
                red = 1f;
                green = 1f;
                blue = 1f;
                break;
            case 2:
                red = 0.898f;
                green = 0.306f;
                blue = 0.275f;
                break;
            case 3:
                red = 0.910f;
                green = 0.310f;
                blue = 0.616f;
                break;
            case 4:
                red = 0.949f;
                green = 0.800f;
                blue = 0.820f;
                break;
            case 5:
                red = 0.855f;
                green = 0.827f;
                blue = 0.929f;
                break;
            case 6:
                red = 0.576f;
                green = 0.741f;
                blue = 0.357f;
                break;
            case 7:
                red = 0.820f;
                green = 0.910f;
                blue = 0.255f;
                break;
            case 8:
                red = 0.361f;
                green = 0.655f;
                blue = 0.576f;
                break;
            case 9:
                red = 0.180f;
                green = 0.733f;
                blue = 0.667f;
                break;
            case 10:
                red = 0.780f;
                green = 0.984f;
                blue = 0.812f;
                break;
            case 11:
                red = 0.141f;
                green = 0.647f;
                blue = 0.906f;
                break;
            case 12:
                red = 0.498f;
                green = 0.827f;
                blue = 0.980f;
                break;
            case 13:
                red = 0.820f;
                green = 0.925f;
                blue = 0.965f;
                break;
            case 14:
                red = 0.902f;
                green = 0.478f;
                blue = 0.333f;
                break;
            case 15:
                red = 0.902f;
                green = 0.592f;
                blue = 0.302f;
                break;
            case 16:
                red = 0.922f;
                green = 0.773f;
                blue = 0.337f;
                break;
            case 17:
                red = 0.961f;
                green = 0.890f;
                blue = 0.404f;
                break;
            case 18:
                red = 0.271f;
                green = 0.518f;
                blue = 0.667f;
                break;
            case 19:
                red = 0.189f;
                green = 0.267f;
                blue = 0.471f;
                break;
            case 20:
                red = 0.329f;
                green = 0.235f;
                blue = 0.580f;
                break;
            case 21:
                red = 0.518f;
                green = 0.168f;
                blue = 0.671f;
                break;
            case 22:
                red = 0.404f;
                green = 0.176f;
                blue = 0.169f;
                break;
            case 23:
                red = 0.310f;
                green = 0.337f;
                blue = 0.392f;
                break;
            case 24:
                red = 0.561f;
                green = 0.576f;
                blue = 0.608f;
                break;
            case 25:
                red = 0.808f;
                green = 0.816f;
                blue = 0.827f;
                break;
            default:
                // Out-of-range positions return color int 0, which is fully transparent, so an
                // invalid index draws nothing instead of failing.
                return 0;
        }
        return colorForFloatValues(alpha, red, green, blue);
    }

    private static int colorForFloatValues(float alpha, float red, float green, float blue) {
        // Each fraction is multiplied by 255 and rounded, so 0.5 gives 127.5 and then 128; the
        // four values are packed in ARGB order.
        return Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    public static ColorDrawable getColorDrawable(int position) {
        return new ColorDrawable(getColor(position));
    }

    public static int getNumberOfGradients() {
        // Must equal the number of non-default cases in getGradientDrawable, positions 0 to 7.
        return 8;
    }

    public static GradientDrawable getGradientDrawable(int position) {
        GradientDrawable.Orientation orientation;
        int[] colors;
        // Each case lists its colors from the start to the end of its orientation; TR_BL, for
        // example, runs from the top-right corner to the bottom-left.
        switch (position) {
            case 0:
                colors = parseColors("#F75C50", "#FFFF00");
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case 1:
                colors = parseColors("#172851", "#0782BC", "#70C4D8");
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case 2:
                colors = parseColors("#A25EA6", "#3F9DD7");
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 3:
                colors = parseColors("#65BC46", "#F3ED70");
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case 4:
                colors = parseColors("#FF6F71", "#0F387D");
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 5:
                colors = parseColors("#FFAC1B", "#E10B90");
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            case 6:
                colors = parseColors("#9FD3E4", "#FF7FE2");
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            case 7:
                colors = parseColors("#FF7F18", "#FF1364", "#580DBF");
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            default:
                // Out-of-range positions reuse the first case's colors but with BL_TR, the
                // opposite direction to that case's TR_BL.
                colors = parseColors("#F75C50", "#FFFF00");
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
        }
        GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
        // Gives the gradient a 100x100 intrinsic size; the bounds set in getDrawable still decide
        // where it is drawn.
        gradientDrawable.setSize(100, 100);
        return gradientDrawable;
    }

    /**
     * Converts each string in order with Color.parseColor, which throws IllegalArgumentException
     * on a malformed string; the result has the same length as the input.
     */
    private static int[] parseColors(String... colors) {
        int[] cols = new int[colors.length];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = Color.parseColor(colors[i]);
        }
        return cols;
    }

    public static int getNumberOfBlurs() {
        // Must match cases 0 to 2 in getBlurRadius.
        return 3;
    }

    public static BitmapDrawable getBlurredDrawable(int position, Bitmap bitmap, Context context) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static Bitmap getBlurredBitmap(Bitmap bitmap, float radius, Context context) {
        RenderScript renderScript = RenderScript.create(context);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation allIn = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation allOut = Allocation.createFromBitmap(renderScript, newBitmap);
        blur.setRadius(radius);
        blur.setInput(allIn);
        blur.forEach(allOut);
        allOut.copyTo(newBitmap);
        blur.destroy();
        allIn.destroy();
        allOut.destroy();
        return newBitmap;
    }

    public static float getBlurRadius(int position) {
        // Radii rise with position; any other position returns 0.
        switch (position) {
            case 0:
                return 10;
            case 1:
                return 15;
            case 2:
                return 20;
            default:
                return 0;
        }
    }
}
