package com.mellarix.photo.andromoji;

import java.util.List;

/**
 * One tab of the emoji panel: its emojis and the text shown on its tab.
 */
public class EmojiCategory {
    public final List<CharSequence> emojis;
    public final CharSequence iconText;

    public EmojiCategory(List<CharSequence> emojis, CharSequence iconText) {
        this.emojis = emojis;
        this.iconText = iconText;
    }
}
