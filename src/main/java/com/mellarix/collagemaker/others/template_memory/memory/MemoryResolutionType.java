/*
 * Defines square output resolutions with ids and display names, and maps either a pixel size or a
 * stored id to one of them.
 */
package com.mellarix.collagemaker.others.template_memory.memory;

public enum MemoryResolutionType {
    SD(0, "SD", 480, 480)
    , HD(1, "HD", 720, 720)
    , FHD(2, "FHD", 1080, 1080)
    , FOUR_K(3, "4K", 2160, 2160);

    /**
     * The display name can differ from name(): FOUR_K shows as 4K.
     */
    private final String name;
    private final int width, height;
    private final int id;

    MemoryResolutionType(int id, String name, int width, int height) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Picks the smallest type whose side is at least maxSize, capped at FOUR_K. For example, 480
     * gives SD; 1000 passes the SD and HD checks but not FHD's, so it gives FHD; and 3000 gives
     * FOUR_K.
     */
    public static MemoryResolutionType getTypeForSize(int maxSize) {
        MemoryResolutionType type = MemoryResolutionType.SD;
        if (maxSize > SD.width)
            type = MemoryResolutionType.HD;
        if (maxSize > HD.width)
            type = MemoryResolutionType.FHD;
        if (maxSize > FHD.width)
            type = MemoryResolutionType.FOUR_K;
        return type;
    }

    public static MemoryResolutionType getTypeForId(int typeId) {
        for (int i = 0; i < MemoryResolutionType.values().length; i++) {
            if (MemoryResolutionType.values()[i].id == typeId) {
                return MemoryResolutionType.values()[i];
            }
        }
        // Any unknown id falls back to SD.
        return SD;
    }
}
