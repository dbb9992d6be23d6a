/*
 * An emoji layer whose text can be replaced: setEmojiText drops the cached layout so the next draw
 * rebuilds it, and a copy carries the same text.
 */
package com.mellarix.photo.photo_edit.Layer.Emoji;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mellarix.photo.photo_edit.Layer.LayerObject;

public class EmojiLayerObject extends LayerObject {
    private CharSequence emojiText = "";

    public EmojiLayerObject() {
        // Starts smaller than the base class default of 0.3 of the image width.
        width = 0.2f;
    }

    public void setEmojiText(CharSequence emojiText) {
        this.emojiText = emojiText;
        invalidateLayout();
    }

    /**
     * The text may carry spans, so it is laid out rather than drawn as a plain string.
     */
    @Override
    protected StaticLayout makeLayout() {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // Laid out at size 100 with no colour set; the width is rounded up and is at least 1, so
        // the empty default text still builds.
        paint.setTextSize(100);
        int width = (int) Math.ceil(Layout.getDesiredWidth(emojiText, paint));
        return StaticLayout.Builder.obtain(emojiText, 0, emojiText.length(), paint, Math.max(width, 1)).build();
    }

    @Override
    protected LayerObject newCopy() {
        EmojiLayerObject copy = new EmojiLayerObject();
        copy.setEmojiText(emojiText);
        return copy;
    }
}
