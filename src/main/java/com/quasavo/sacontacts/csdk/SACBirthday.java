/*
 * Java wrapper around a native birthday of month, day and an optional year. It builds a Date at
 * local midnight and reads or writes contact strings in yyyy-MM-dd form, or --MM-dd when the year
 * is ignored. finalize disposes the native object unless the wrapper is weak, and unlike the
 * sibling wrappers it does not check for a zero handle.
 */
package com.quasavo.sacontacts.csdk;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SACBirthday {
    private long nativeHandle;
    private boolean weakReference = false;


    public SACBirthday(long instanceHandle) {
        nativeHandle = instanceHandle;
    }

    public void setWeakReference(boolean value) {
        weakReference = value;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    @Override
    protected void finalize() {
        if (weakReference)
            return;

        dispose();
    }

    /**
     * Month is 1-based, matching the +1 applied in the Date constructor.
     */
    public SACBirthday(int year, int month, int day) {
        initialise();
        weakReference = false;

        setYear(year);
        setMonth(month);
        setDay(day);
    }

    public SACBirthday(int month, int day) {
        initialise();
        weakReference = false;

        setMonth(month);
        setDay(day);
    }

    /**
     * Calendar months are 0-based, so +1 gives 1 to 12. The year is set only when above 1, so a
     * date in year 1 becomes a year-less birthday. Fields are read in the default time zone.
     */
    public SACBirthday(Date value) {
        initialise();
        weakReference = false;

        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (year > 1)
            setYear(year);
        setMonth(month);
        setDay(day);
    }


    /**
     * Empty gives null. Otherwise the fields are formatted and parsed as local midnight, so 1990,
     * 5, 7 becomes "1990-05-07 00:00:00". On a parse failure the stack trace is printed and null
     * is returned.
     */
    public Date getDate() {
        if (isEmpty())
            return null;

        String strDate;
        // With no year, year 0 marks it as missing, as in convertContactFormatDate.
        if (year() <= 0) {
            strDate = String.format("0000-%02d-%02d 00:00:00", month(), day());
        }
        else {
            strDate = String.format("%04d-%02d-%02d 00:00:00", year(), month(), day());
        }
        SimpleDateFormat dateFormatter;
        if (year() <= 0)
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        else
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getDefault());
        try {
            return dateFormatter.parse(strDate);
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts "yyyy-MM-dd", "MM-dd" and "--MM-dd"; anything else, or null or empty, gives null.
     * Year-less forms are parsed in leap year 1972 so "02-29" is valid, and the year is then set
     * to 0. For example "--02-29" becomes "1972--02-29", matching the "yyyy--MM-dd" pattern.
     */
    public static Date convertContactFormatDate(String strDate) {
        if (TextUtils.isEmpty(strDate))
            return null;

        Date date;
        try {
            if (strDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                date = new SimpleDateFormat("yyyy-MM-dd").parse(strDate);
            }
            else if (strDate.matches("\\d{2}-\\d{2}")) {
                date = new SimpleDateFormat("yyyy-MM-dd").parse("1972-" + strDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.YEAR, 0);
                date = calendar.getTime();
            }
            else if (strDate.matches("--\\d{2}-\\d{2}")) {
                date = new SimpleDateFormat("yyyy--MM-dd").parse("1972" + strDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.YEAR, 0);
                date = calendar.getTime();
            }
            else
                date = null;
        }
        catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }

        return date;
    }

    /**
     * Empty gives "". With the year ignored, month 3 and day 9 give "--03-09"; otherwise the full
     * date, such as "1990-03-09".
     */
    public String getContactFormatDate() {
        if (isEmpty())
            return "";

        return yearIgnored() ? new SimpleDateFormat("--MM-dd").format(getDate())
                             : new SimpleDateFormat("yyyy-MM-dd").format(getDate());
    }

    /**
     * Does not check isEmpty. A year of 0 or below gives "MM-dd", such as "03-09"; otherwise
     * "yyyy-MM-dd".
     */
    public String localizedDate() {
        if (year() <= 0) {
            return String.format("%02d-%02d", month(), day());
        }
        else {
            return String.format("%04d-%02d-%02d", year(), month(), day());
        }
    }

    public native void dispose();
    public native void initialise();

    public native boolean isEmpty();
    public native int year();
    public native void setYear(int value);
    public native int month();
    public native void setMonth(int value);
    public native int day();
    public native void setDay(int value);
    public native boolean yearIgnored();
}
