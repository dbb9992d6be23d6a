/*
 * Plain holder for one saved creation: its folder, category and resolution type ids, whether it is
 * a video, its duration and whether it has audio. MemoryActivity fills it while scanning the
 * creations folder and adds it to the adapter's item list.
 */
package com.mellarix.collagemaker.others.template_memory;

import java.io.File;

public class Memory {
    private File sourceDir;
    /**
     * duration is in milliseconds, read from video metadata, and stays 0 for photos or when the
     * metadata is missing.
     */
    private int categoryId, resolutionTypeId, duration;
    private boolean video;
    private boolean hasSound;


    public void setSourceDir(File sourceDir) {
        this.sourceDir = sourceDir;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setResolutionTypeId(int resolutionTypeId) {
        this.resolutionTypeId = resolutionTypeId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setHasSound(boolean hasSound) {
        this.hasSound = hasSound;
    }

    public File getSourceDir() {
        return sourceDir;
    }

    public boolean isVideo() {
        return video;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getResolutionTypeId() {
        return resolutionTypeId;
    }

    public int getDuration() {
        return duration;
    }

    public boolean hasSound() {
        return hasSound;
    }
}
