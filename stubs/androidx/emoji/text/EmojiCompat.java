// Replacement for androidx EmojiCompat (its artifact is not served): no emoji font is bundled, so
// text is kept as it is and an emoji counts as supported when the system font has a glyph for it.
package androidx.emoji.text;

import android.graphics.Paint;

public class EmojiCompat {
    public static final int LOAD_STATE_SUCCEEDED = 1;

    private static EmojiCompat instance;
    private final Paint paint = new Paint();

    /** Needs no init: there is nothing to load. */
    public static synchronized EmojiCompat get() {
        if (instance == null) instance = new EmojiCompat();
        return instance;
    }

    public int getLoadState() {
        return LOAD_STATE_SUCCEEDED;
    }

    public CharSequence process(CharSequence text) {
        return text;
    }

    public boolean hasEmojiGlyph(CharSequence text) {
        return paint.hasGlyph(text.toString());
    }
}
