/*
 * Checks TimeFormat.format: 999 ms gives 0:00, 65,400 ms gives 1:05, and minutes go past 59, so
 * 4,500,000 ms gives 75:00.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void formatsMillisecondsAsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65_400));
        assertEquals("75:00", TimeFormat.format(4_500_000));
    }
}
