package com.quasavo.sacontacts.utils;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for file names and for display. A null date gives "".
 */
public class DateUtil {

    /**
     * Formats with a SimpleDateFormat pattern. Locale.US keeps digits ASCII, since the result also
     * goes into file names that are parsed back.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Date and time in the device's own style, e.g. "Mar 7, 2024 2:05 PM".
     */
    public static String getDateTimeString(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /**
     * Today gives the time only, the two days before give "Yesterday" or "Two days ago", older
     * dates give the date.
     */
    public static String getDateTimeRelatively(Date date) {
        if (date == null) {
            return "";
        }
        int days = daysBeforeToday(date);
        if (days == 0) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        } else if (days == 1) {
            return SAContactsApplication.sContext.getString(R.string.yesterday);
        } else if (days == 2) {
            return SAContactsApplication.sContext.getString(R.string.two_days_ago);
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    // Calendar days between the date and today; negative for future dates.
    private static int daysBeforeToday(Date date) {
        Calendar day = startOfDay(date);
        Calendar today = startOfDay(new Date());
        int days = 0;
        // A future date returns -1 at once, so getDateTimeRelatively gives it the full date.
        if (day.after(today)) {
            return -1;
        }
        // Counting stops at 3, which is enough to tell today, yesterday, two days ago and older
        // apart, and keeps the loop short for very old dates.
        while (day.before(today) && days < 3) {
            // Stepping the calendar by days rather than dividing milliseconds lets a 23- or
            // 25-hour daylight-saving day count as one day.
            day.add(Calendar.DAY_OF_MONTH, 1);
            days++;
        }
        return days;
    }

    /**
     * Midnight in the device time zone, so the two dates compare as whole calendar days.
     */
    private static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
