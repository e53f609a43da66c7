package com.ixlevik.expensemanager.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared formatters reached by implementing the interface; SimpleDateFormat is not thread-safe, so
 * these single instances must not be used from several threads at once.
 */
public interface DateFormats {
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
    SimpleDateFormat displayDateFormat = createDisplayDateFormat();
    static SimpleDateFormat createDisplayDateFormat() {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
        // Only this second pattern is returned, so display dates read like 05-03-2024.
        sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        return sdf;
    }
    boolean initialized = initDecimalFormat();
    static boolean initDecimalFormat() {
        // The DecimalFormat built here is thrown away; the method only ever returns true.
        new DecimalFormat("0.0");
        return true;
    }
}
