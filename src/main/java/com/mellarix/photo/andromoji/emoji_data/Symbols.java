/*
 * Supplies the entries of one emoji category; each call to getData returns the same static array,
 * so writes through it affect every later caller.
 */
package com.mellarix.photo.andromoji.emoji_data;

public class Symbols {
    private static final String[] DATA = {
            "❤️", "💓", "💔", "💕", "💖", "💗", "💘", "💙", "💚", "💛",
            "💜", "💝", "💞", "💟", "⭐", "✨", "⚡", "☀️", "☁️", "❄️",
            "✅", "❌", "❗", "❓", "♻️", "☮️", "☯️", "💯", "💢", "💥",
            "💦", "💨", "💫", "💬", "💤", "🔴", "🔵", "🔶", "🔷",
    };

    public static CharSequence[] getData() {
        return DATA;
    }
}
