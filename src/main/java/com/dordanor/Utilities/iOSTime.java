package com.dordanor.Utilities;

import java.util.Date;

public class iOSTime {
    /**
     * Seconds between the Unix epoch (January 1, 1970 00:00:00 UTC) and the
     * Core Foundation reference date (January 1, 2001 00:00:00 UTC).
     */
    public static final long kCFAbsoluteTimeIntervalSince1970 = 978307200;

    /**
     * Converts a timestamp in seconds since 2001 to a date.
     * @param timestamp Seconds since 2001
     * @return The date
     */
    public static Date dateFromTimestamp(long timestamp) {
        // For example, timestamp 0 gives Date(978307200000).
        return new Date((timestamp + kCFAbsoluteTimeIntervalSince1970) * 1000L);
    }

    /**
     * Converts a timestamp in seconds since 2001 to a date.
     * @param timestamp Seconds since 2001
     * @return The date
     */
    public static Date dateFromDouble(double timestamp) {
        // Fractions are kept to the millisecond, and the cast truncates toward zero.
        return new Date((long) ((timestamp + kCFAbsoluteTimeIntervalSince1970) * 1000.0));
    }

    /**
     * Get time stamp of current time.
     * @return The current time, seconds since 2001
     */
    public static double getTimestampDouble() {
        return System.currentTimeMillis() / 1000.0 - kCFAbsoluteTimeIntervalSince1970;
    }

    /**
     * Get long time stamp of current time.
     * @return The current time, seconds since 2001
     */
    public static long getTimestamp() {
        // The cast truncates toward zero, so times before 2001 round up.
        return (long) getTimestampDouble();
    }

    /**
     * @return The current time in milliseconds since 2001
     */
    public static long getTimestampMillis() {
        // The long multiply is needed because 978307200 * 1000 exceeds the int range.
        return System.currentTimeMillis() - (kCFAbsoluteTimeIntervalSince1970 * 1000L);
    }

    /**
     * @return The date in seconds since 2001
     */
    public static double dateToDouble(Date date) {
        // Floating division keeps the milliseconds as a fraction of a second.
        return (double) date.getTime() / 1000.0 - kCFAbsoluteTimeIntervalSince1970;
    }
}
