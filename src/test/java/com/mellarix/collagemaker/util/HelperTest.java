package com.mellarix.collagemaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellarix.collagemaker.others.template_memory.memory.MemoryCategory;
import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Creation-folder lookups the memories list and share page rest on, and the trim gap mapping. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsVideoOrPhotoAndFallsBackToDefaultCategory() throws Exception {
        File videoCreation = folder.newFolder("creation_1");
        FileOperation.getCreationVideoFile(videoCreation).createNewFile();
        assertTrue(Helper.isCreationVideo(videoCreation));
        assertEquals(FileOperation.getCreationVideoFile(videoCreation), Helper.getVideoFileFromCreationDir(videoCreation));
        assertNull(Helper.getPhotoFileFromCreationDir(videoCreation));
        assertEquals(MemoryCategory.FREE_STYLE, Helper.getMemoryCategoryFromSavedCreation(videoCreation));

        File photoCreation = folder.newFolder("creation_2");
        FileOperation.getCreationImageFile(photoCreation).createNewFile();
        try (FileWriter writer = new FileWriter(FileOperation.getCreationInfoTextFile(photoCreation))) {
            writer.write("3\n");
        }
        assertFalse(Helper.isCreationVideo(photoCreation));
        assertNull(Helper.getVideoFileFromCreationDir(photoCreation));
        assertEquals(FileOperation.getCreationImageFile(photoCreation), Helper.getPhotoFileFromCreationDir(photoCreation));
        assertEquals(MemoryCategory.FB_PROFILE, Helper.getMemoryCategoryFromSavedCreation(photoCreation));
    }

    @Test
    public void mapsToNewRangeEvenBeforeTheDurationIsKnown() {
        assertEquals(25, Helper.mapDoubleValueToNewRange(1000, 0, 4000, 0, 100), 1e-9);
        // EditVideoFragment's reset can run while the duration is still 0.
        assertEquals(100, Helper.mapDoubleValueToNewRange(1000, 0, 0, 0, 100), 1e-9);
    }
}
