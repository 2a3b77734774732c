/*
 * Checks that the TimeLineUtils cutoffs fall strictly and that cutoffs 21 and 43 lie 30 days and
 * 30 years before cutoff 0.
 */
package com.mirino.filemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeLineUtilsTest {

    @Test
    public void cutoffsFallFromNowWithoutOverflow() {
        long[] t = new TimeLineUtils().timelines;
        for (int i = 1; i < t.length; i++) {
            assertTrue("cutoff " + i + " lies before cutoff " + (i - 1), t[i] < t[i - 1]);
        }
        // Thirty days is 2,592,000,000 ms, past int range, so 30L keeps the products long; the
        // delta allows a second's slack.
        assertEquals(30L * 24 * 60 * 60 * 1000, t[0] - t[21], 1000);
        assertEquals(30L * 365 * 24 * 60 * 60 * 1000, t[0] - t[43], 1000);
    }
}
