/*
 * Shared formatters for types implementing this interface: yyyy-MM-dd, day, year, and dd-MM-yyyy
 * for display. Each uses Locale.ENGLISH, so output ignores the device language.
 */
package com.ixlevik.expensemanager.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface DateFormats {
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
    SimpleDateFormat displayDateFormat = createDisplayDateFormat();
    static SimpleDateFormat createDisplayDateFormat() {
        // Display dates read like 05-03-2024.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    }
}
