/*
 * Builds a table of 44 epoch-millisecond cut-off times that run back from the moment of
 * construction: now, then minutes, hours, days, weeks, 30-day months, 365-day years and decades
 * ago. Each entry reads System.currentTimeMillis separately, so the offsets between entries can
 * differ from the exact ones by a few milliseconds. Each offset is larger than the one before, so
 * values fall as the index rises and the array is in descending order.
 */
package com.mirino.filemanager.utils;

public class TimeLineUtils {
    /**
     * Public and mutable; index 0 holds the construction time and higher indexes hold older
     * cut-offs.
     */
    public long[] timelines;

    public TimeLineUtils() {
        // Size 44 fits the last index assigned below, 43.
        timelines = new long[44];
        timelines[0] = now();
        timelines[1] = getMinutesFromNow(5);
        timelines[2] = getMinutesFromNow(10);
        timelines[3] = getMinutesFromNow(15);
        timelines[4] = getMinutesFromNow(30);
        timelines[5] = getHoursFromNow(1);
        timelines[6] = getHoursFromNow(2);
        timelines[7] = getHoursFromNow(3);
        timelines[8] = getHoursFromNow(4);
        timelines[9] = getHoursFromNow(5);
        timelines[10] = getHoursFromNow(6);
        timelines[11] = getHoursFromNow(12);
        timelines[12] = getDaysAgoFromNow(1);
        timelines[13] = getDaysAgoFromNow(2);
        timelines[14] = getDaysAgoFromNow(3);
        timelines[15] = getDaysAgoFromNow(4);
        timelines[16] = getDaysAgoFromNow(5);
        timelines[17] = getDaysAgoFromNow(6);
        timelines[18] = getWeeksAgoFromNow(1);
        timelines[19] = getWeeksAgoFromNow(2);
        timelines[20] = getWeeksAgoFromNow(3);
        timelines[21] = getMonthsAgoFromNow(1);
        timelines[22] = getMonthsAgoFromNow(2);
        timelines[23] = getMonthsAgoFromNow(3);
        timelines[24] = getMonthsAgoFromNow(4);
        timelines[25] = getMonthsAgoFromNow(5);
        timelines[26] = getMonthsAgoFromNow(6);
        timelines[27] = getMonthsAgoFromNow(7);
        timelines[28] = getMonthsAgoFromNow(8);
        timelines[29] = getMonthsAgoFromNow(9);
        timelines[30] = getMonthsAgoFromNow(10);
        timelines[31] = getMonthsAgoFromNow(11);
        timelines[32] = getYearAgoFromNow(1);
        timelines[33] = getYearAgoFromNow(2);
        timelines[34] = getYearAgoFromNow(3);
        timelines[35] = getYearAgoFromNow(4);
        timelines[36] = getYearAgoFromNow(5);
        timelines[37] = getYearAgoFromNow(6);
        timelines[38] = getYearAgoFromNow(7);
        timelines[39] = getYearAgoFromNow(8);
        timelines[40] = getYearAgoFromNow(9);
        timelines[41] = getDecadeFromNow(1);
        timelines[42] = getDecadeFromNow(2);
        timelines[43] = getDecadeFromNow(3);
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public long getMinutesFromNow(long n) {
        // n is long, so the whole product is computed in long; n = 5 subtracts 300000 ms.
        return System.currentTimeMillis() - (n * 60 * 1000);
    }

    public long getHoursFromNow(long n) {
        return System.currentTimeMillis() - (n * 60 * 60 * 1000);
    }

    public long getDaysAgoFromNow(long n) {
        return System.currentTimeMillis() - (n * 24 * 60 * 60 * 1000);
    }

    public long getWeeksAgoFromNow(long n) {
        return System.currentTimeMillis() - (n * 7 * 24 * 60 * 60 * 1000);
    }
    public long getMonthsAgoFromNow(long n) {
        // A month is a flat 30 days, so n = 11 reaches 330 days back, still newer than the 365-day
        // year at index 32.
        return System.currentTimeMillis() - (n * 30 * 24 * 60 * 60 * 1000);
    }
    public long getYearAgoFromNow(long n) {
        // The long n widens the product, so n = 9 subtracts 283824000000 ms, far beyond int range,
        // without overflow.
        return System.currentTimeMillis() - (n * 365 * 24 * 60 * 60 * 1000);
    }
    public long getDecadeFromNow(long n) {
        // A decade is 3650 days with no leap days, so n = 3 subtracts 946080000000 ms.
        return System.currentTimeMillis() - (n * 10 * 365 * 24 * 60 * 60 * 1000);
    }


}
