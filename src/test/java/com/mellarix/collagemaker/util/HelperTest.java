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

/** A creation's category (memories list, share page) and the trim gap mapping. */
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
            writer.write("3\n");
        }
        assertEquals(MemoryCategory.FB_PROFILE, Helper.getMemoryCategoryFromSavedCreation(withInfo));
    }

    @Test
    public void mapsToNewRangeEvenBeforeTheDurationIsKnown() {
        assertEquals(25, Helper.mapDoubleValueToNewRange(1000, 0, 4000, 0, 100), 1e-9);
        // EditVideoFragment's reset can run while the duration is still 0.
        assertEquals(100, Helper.mapDoubleValueToNewRange(1000, 0, 0, 0, 100), 1e-9);
    }
}
