/*
 * Checks that Helper.getMemoryCategoryFromSavedCreation reads a creation folder's category. A
 * folder with no info file gives FREE_STYLE, and a folder whose file from
 * FileOperation.getCreationInfoTextFile holds "3" gives FB_PROFILE. TemporaryFolder supplies fresh
 * folders for each test.
 */
package com.mellarix.collagemaker.util;

import static org.junit.Assert.assertEquals;

import com.mellarix.collagemaker.others.template_memory.memory.MemoryCategory;
import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A creation's category (memories list, share page). */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void categoryComesFromTheInfoFileElseTheDefault() throws Exception {
        File plain = folder.newFolder("creation_1");
        assertEquals(MemoryCategory.FREE_STYLE, Helper.getMemoryCategoryFromSavedCreation(plain));

        File withInfo = folder.newFolder("creation_2");
        try (FileWriter writer = new FileWriter(FileOperation.getCreationInfoTextFile(withInfo))) {
            // The file's only line is the number the category is read from; a folder lacking the
            // file falls back to FREE_STYLE, as the first assertion shows.
            writer.write("3\n");
        }
        assertEquals(MemoryCategory.FB_PROFILE, Helper.getMemoryCategoryFromSavedCreation(withInfo));
    }
}
