/*
 * Formats the current moment as a 24-hour date-time string in the device's default time zone.
 */
package com.dordevio.bbm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 当前时间，如 2015-06-01 12:30:00
     */
    public static String getCurrentDateTime() {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.format(new Date());
    }
}
