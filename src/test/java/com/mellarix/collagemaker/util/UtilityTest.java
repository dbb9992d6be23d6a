package com.mellarix.collagemaker.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The duration text the share page, memories list and trim panel show. */
public class UtilityTest {

    @Test
    public void durationIsMinutesSecondsThenHours() {
        assertEquals("0:00", Utility.stringForDuration(999));
        assertEquals("1:05", Utility.stringForDuration(65_000));
        assertEquals("1:02:05", Utility.stringForDuration(3_725_000));
    }
}
