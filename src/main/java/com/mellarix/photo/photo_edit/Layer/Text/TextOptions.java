/*
 * Fills the shared colour and typeface arrays that the text tool reads; both stay null until
 * initialize runs, which needs a Context only for the purple colour resource.
 */
package com.mellarix.photo.photo_edit.Layer.Text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.mellarix.photo.photo_edit.R;

/**
 * The colours and system typefaces the text tool offers.
 */
public class TextOptions {
    public static int[] colors;
    public static Typeface[] typefaces;

    public static void initialize(Context context) {
        // Index 0, white, is the text tool's starting colour.
        colors = new int[]{Color.WHITE, Color.BLACK, context.getResources().getColor(R.color.purple),
                Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};
        typefaces = new Typeface[]{Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE,
                Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC), Typeface.create("cursive", Typeface.NORMAL)};
    }
}
