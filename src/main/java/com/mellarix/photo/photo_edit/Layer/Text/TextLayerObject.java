/*
 * A text layer whose content, colour and typeface are fixed at construction; the layout is built
 * when first needed, and a copy shares all three values.
 */
package com.mellarix.photo.photo_edit.Layer.Text;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mellarix.photo.photo_edit.Layer.LayerObject;

public class TextLayerObject extends LayerObject {
    private final CharSequence text;
    private final int color;
    private final Typeface typeface;

    public TextLayerObject(CharSequence text, int color, Typeface typeface) {
        this.text = text;
        this.color = color;
        this.typeface = typeface;
    }

    @Override
    protected StaticLayout makeLayout() {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // The text is laid out at size 100; LayerObject scales the layout to the layer width, so
        // this size only sets the units the scale works from.
        paint.setTextSize(100);
        paint.setColor(color);
        paint.setTypeface(typeface);
        // The layout width is the measured text width, rounded up, and at least 1 so empty text
        // still builds.
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 1))
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
    }

    @Override
    protected LayerObject newCopy() {
        return new TextLayerObject(text, color, typeface);
    }
}
