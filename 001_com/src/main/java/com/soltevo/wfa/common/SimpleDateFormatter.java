package com.soltevo.wfa.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * <p>
 * A utility class for the format of the simple date.
 * </p>
 */
public class SimpleDateFormatter {
    /**
     * Medium date and medium time in the default locale, fixed when the class loads.
     */
    public static final SimpleDateFormat FORMATTER =
            (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    private SimpleDateFormatter() {

    }

}
