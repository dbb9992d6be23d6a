/*
 * Enumerates the output categories a memory can be made for, each with a numeric id, a short
 * label, a full label, a photo limit and a duration range. getCategoryForId turns a stored id back
 * into a constant and falls back to FREE_STYLE.
 */
package com.mellarix.collagemaker.others.template_memory.memory;

import android.graphics.PointF;

public enum MemoryCategory {
    FREE_STYLE(0, "", "")
    , FB_POST(1, "Post", "Facebook Post")
    , FB_STORY(2, "Story", "Facebook Story", 15)
    , FB_PROFILE(3, "Profile Video", "Facebook Profile Video", 5)
    , INSTA_FEED(4, "Feed", "Instagram Feed")
    , INSTA_STORY(5, "Story", "Instagram Story", 10)
    , PHOTO(6, "Photo", "Photo", 1);

    private final int id;
    private final String name;
    private final String fullName;
    private final int maxPhoto;

    MemoryCategory(int id, String name, String fullName) {
        // Categories built without a limit get 30 photos.
        this(id, name, fullName, 30);
    }

    MemoryCategory(int id, String name, String fullName, int maxPhoto) {
        this.fullName = fullName;
        this.name = name;
        this.id = id;
        this.maxPhoto = maxPhoto;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public int getMaxPhoto() {
        return maxPhoto;
    }

    public PointF getMinMaxDuration() {
        float maxDuration;
        // x is always the minimum, fixed at 3.2, and y is the maximum. The categories not listed
        // here (FREE_STYLE, FB_POST and PHOTO) get 3600, written as 1 * 60 * 60.
        if (this == FB_STORY) maxDuration = 24.8f;
        else if (this == FB_PROFILE) maxDuration = 6.8f;
        else if (this == INSTA_FEED) maxDuration = 59.8f;
        else if (this == INSTA_STORY) maxDuration = 14.8f;
        else maxDuration = 1 * 60 * 60;
        return new PointF(3.2f, maxDuration);
    }

    public static MemoryCategory getCategoryForId(int typeId) {
        for (int i = 0; i < MemoryCategory.values().length; i++) {
            if (MemoryCategory.values()[i].id == typeId) {
                return MemoryCategory.values()[i];
            }
        }
        // Any unknown id, such as 99, falls back to FREE_STYLE.
        return FREE_STYLE;
    }
}
