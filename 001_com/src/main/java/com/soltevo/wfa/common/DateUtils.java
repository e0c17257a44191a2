/*
 * Formats epoch milliseconds or a Date as medium-style date-time text, and parses text in that
 * style back into a Date.
 */
package com.soltevo.wfa.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class DateUtils {
    /**
     * FastDateFormat is thread-safe, so one shared static instance serves every caller.
     */
    private static final FastDateFormat FORMATTER = FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    
    private DateUtils() {}
    
    public static String format(long val) {
        return FORMATTER.format(val);
    }
    
    public static String format(Date val) {
        return FORMATTER.format(val);
    }
    
    public static Date parse(String val) throws ParseException {
        // A new DateFormat is built on each call because java.text.DateFormat is not thread-safe.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).parse(val);
    }
}
