package com.mellarix.collagemaker.util;

import android.graphics.Rect;
import android.view.View;

import com.mellarix.collagemaker.others.template_memory.memory.MemoryCategory;
import com.mellarix.videoprocessor.util.VideoProcessorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Lookups inside a saved creation folder, which holds image.png or video.mp4 and optionally
 * info.txt with the category id, plus small geometry helpers.
 */
public class Helper {

    /**
     * The category id read from the creation's info file, or FREE_STYLE when there is none.
     * Never null.
     */
    public static MemoryCategory getMemoryCategoryFromSavedCreation(File creationDir) {
        int categoryId = MemoryCategory.FREE_STYLE.getId();
        File infoFile = FileOperation.getCreationInfoTextFile(creationDir);
        if (infoFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(infoFile))) {
                categoryId = Integer.parseInt(reader.readLine().trim());
            } catch (Exception e) {
            }
        }
        return MemoryCategory.getCategoryForId(categoryId);
    }

    public static boolean isCreationVideo(File creationDir) {
        return getVideoFileFromCreationDir(creationDir) != null;
    }

    /**
     * Null when the creation has no video.
     */
    public static File getVideoFileFromCreationDir(File creationDir) {
        File file = FileOperation.getCreationVideoFile(creationDir);
        return file.exists() ? file : null;
    }

    /**
     * Null when the creation has no image.
     */
    public static File getPhotoFileFromCreationDir(File creationDir) {
        File file = FileOperation.getCreationImageFile(creationDir);
        return file.exists() ? file : null;
    }

    /**
     * The part of child inside parent, in window coordinates, or null when none of it is.
     */
    public static Rect getVisibleRectOfViewInAnotherView(View child, View parent) {
        int[] childLocation = new int[2];
        int[] parentLocation = new int[2];
        child.getLocationInWindow(childLocation);
        parent.getLocationInWindow(parentLocation);
        Rect rect = new Rect(childLocation[0], childLocation[1], childLocation[0] + child.getWidth(), childLocation[1] + child.getHeight());
        return rect.intersect(parentLocation[0], parentLocation[1], parentLocation[0] + parent.getWidth(), parentLocation[1] + parent.getHeight()) ? rect : null;
    }

    public static double mapDoubleValueToNewRange(double value, double inMin, double inMax, double outMin, double outMax) {
        return VideoProcessorUtil.mapDoubleValueToNewRange(value, inMin, inMax, outMin, outMax);
    }
}
