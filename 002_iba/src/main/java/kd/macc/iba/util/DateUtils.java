/*
 * Formats a date as year-month-day text and turns a null date into an empty string.
 */
package kd.macc.iba.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

}
