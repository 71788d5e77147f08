/*
 * Supplies static helpers for a native layer: failure codes and their localized messages, a
 * Context lookup, network reachability, RFC 3339 time conversion in whole seconds, locale-aware
 * and case-insensitive string tests, byte decoding with a GBK fallback, search-term highlighting,
 * date string conversion and CJK detection for name ordering. The only shared state is the cached
 * Context, which setContext fills, or which the first getContext call fills from the application's
 * static context. The date helpers parse and format in the default time zone and return an empty
 * string when parsing fails.
 */
package com.quasavo.sacontacts.csdk;

import android.content.Context;
import android.text.format.Time;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.utils.NetUtil;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public  class SANativeForCSDK {
    static public int SACRetCode_Generic_Fail = -100;
    static public int SACRetCode_Sqlite3_Fail  = -101;
    static public int SACRetCode_Unzip_Fail   = - 103;
    static public int SACRetCode_CreateZip_Fail = -102;
    /**
     * Shares -103 with SACRetCode_Unzip_Fail, so a caller comparing codes sees an invalid VCF and
     * an unzip failure as the same number.
     */
    static public int SACRetCode_InvalidVCF_Fail = SACRetCode_Unzip_Fail;
    static public int SACRetCode_NoExcelFileInZip_Fail = -104;
    static public int SACRetCode_InvalidExcel_Fail = -105;

    /**
     * Null until setContext stores a value or getContext fills it from
     * SAContactsApplication.sContext.
     */
    private static Context _context;

    public static void setContext(Context ctx) {
        _context = ctx;
    }

    public native void setJNIEnv();

    public static Context getContext() {
        if ( _context == null ) {
            _context = SAContactsApplication.sContext;
        }

        return _context;
    }

    public static int currentReachabilityStatus() {
        return NetUtil.currentReachabilityStatus(SAContactsApplication.sContext);
    }

    /**
     * Returns seconds since the epoch: toMillis(true) ignores the daylight-saving flag and the
     * division drops the milliseconds, so "1970-01-01T00:00:01.500Z" gives 1. A parse failure is
     * swallowed, and whatever the Time already holds is converted instead.
     */
    public static long timeFromJsonTime(String time3339)
    {
        Time ret = new Time();
        try {
            ret.parse3339(time3339);
        } catch (Exception e) {}

        return ret.toMillis(true)/1000;
    }

    /**
     * Inverse of timeFromJsonTime: takes seconds and multiplies by 1000 for Time.set.
     * format3339(false) writes a full date-time, not a date-only value, in the Time's default
     * zone.
     */
    public static String jsonTimeFromTime(long t)
    {
        Time time = new Time();
        time.set(t*1000);
        return time.format3339(false);
    }

    /**
     * Orders strings with the Chinese-locale Collator rather than by char code, returning
     * negative, zero or positive like Comparator.compare; a Collator is fetched on each call.
     */
    public static int hzStringCompare(String lhs, String rhs) {
        Collator collator1 = Collator.getInstance(Locale.CHINESE);
        return collator1.compare(lhs, rhs);
    }

    public static boolean caseInsensitiveEquals(String lhs, String rhs) {
        return lhs.compareToIgnoreCase(rhs) == 0;
    }

    public static int caseInsensitiveCompare(String lhs, String rhs) {
        return lhs.compareToIgnoreCase(rhs);
    }

    public static String lowerstring(String src) {
        return src.toLowerCase();
    }

    /**
     * Returns 1 or 0 rather than a boolean. For src "Photo.JPG" and suffix ".jpg", substring(5, 9)
     * is ".JPG", which matches ignoring case, so the result is 1. The length check keeps substring
     * from getting a negative start.
     */
    public static int caseInsensitiveEndWith(String src, String suffix) {
        if(src.length() >= suffix.length()) {
            String my_suffix = src.substring(src.length() - suffix.length(), src.length());
            if(my_suffix.compareToIgnoreCase(suffix) == 0 )
                return 1;
        }
        return 0;
    }

    /**
     * Same test at the start: for "Hello" and "HE", substring(0, 2) is "He", so the result is 1; a
     * prefix longer than src gives 0 without calling substring.
     */
    public static int caseInsensitiveStartWith(String src, String prefix) {
        if(src.length() >= prefix.length()) {
            String my_prefix = src.substring(0, prefix.length());
            if(my_prefix.compareToIgnoreCase(prefix) == 0)
                return 1;
        }
        return 0;
    }

    /**
     * Uses String.split, so trailing empty strings are dropped: "a,b,," split on "," gives two
     * elements.
     */
    public static String[] splitStringByRegex(String src, String regex) {
        return src.split(regex);
    }

    /**
     * Prefers UTF-8 only when the bytes are strictly valid UTF-8 and the text also fits GBK;
     * otherwise it decodes the bytes as GBK.
     */
    public static String convertToUTF8String(byte[] src) {
        String result = null;

        try {
            String decoded = new String(src, "UTF-8");
            byte[] tmp = decoded.getBytes("UTF-8");
            // A byte-for-byte round trip proves the input was valid UTF-8, since malformed
            // sequences decode to replacement characters that re-encode to different bytes.
            boolean equl = (tmp.length == src.length);
            for(int i = 0; equl && i < src.length; i++) {
                if(tmp[i] != src[i])
                    equl = false;
            }

            if(equl) {
                // The decoded text must also survive a GBK round trip, because characters GBK
                // cannot encode come back as substitutes; text outside GBK falls through to the
                // GBK decode below.
                tmp = decoded.getBytes("GBK");
                if(tmp == null || decoded.compareTo(new String(tmp, "GBK")) == 0)
                    result = decoded;
            }
        } catch (UnsupportedEncodingException e) {
        }

        if(result == null) {
            try {
                result = new String(src, "GBK");
            } catch (UnsupportedEncodingException e) {
            }
        }

        // Empty only when both charsets are unsupported, so callers never receive null.
        if(result == null)
            result = "";
        return result;
    }

    /**
     * Every code except SACRetCode_Sqlite3_Fail maps to the generic message, including codes not
     * declared above.
     */
    public static String localizedErrorMessage(int errcode) {

        String errmsg = getContext().getString(R.string.error_message_generic_fail);
        if(errcode == SACRetCode_Sqlite3_Fail) {
            errmsg = getContext().getString(R.string.error_message_internal_fail);
        }
        return errmsg;
    }

    /**
     * Returns an index into the lower-cased source, so "Hello World" with "WORLD" gives 6; a null
     * argument or no match gives -1.
     */
    public static int findCaseInsensitive(String src,String target) {
        if(src == null || target == null)
            return -1;

        int index = src.toLowerCase().indexOf(target.toLowerCase());
        return index;
    }

    /**
     * Wraps each case-insensitive match in the two labels. For "Abcab", "ab", "[" and "]" the loop
     * emits "[Ab]", then "c[ab]", then the empty tail, giving "[Ab]c[ab]".
     */
    public static String highlightText(String src, String searchWord, String preLabel, String postLabel)
    {
        StringBuilder result = new StringBuilder();

        int start = 0;
        Boolean hasMatch = false;
        while(true)
        {
            // Both strings are lower-cased on each pass, but the copied text comes from src, so
            // matches keep their original case.
            int index = src.toLowerCase().indexOf(searchWord.toLowerCase(), start);
            if(index == -1)
                break;

            hasMatch = true;

            result.append(src.substring(start, index));
            result.append(preLabel);
            result.append(src.substring(index, index + searchWord.length()));
            result.append(postLabel);

            // Resuming after the whole match leaves overlaps unmarked: "aaa" with "aa" wraps the
            // first "aa" and then appends the trailing "a".
            start = index + searchWord.length();
        }

        // without any match the result stays empty
        if(hasMatch)
        {
            result.append(src.substring(start));
        }

        return result.toString();
    }

    /**
     * A two-digit year with a four-digit pattern switches to the matching yy pattern, which
     * SimpleDateFormat places in a window around the present; under yyyy, "3/4/21" would be read
     * as year 21. The last branch does the same for the CJK year-month-day pattern.
     */
    static public String getYMDFromString(String format, String datestring)
    {
        if(format.equals("MM/dd/yyyy") && datestring.matches("\\d{1,2}/\\d{1,2}/\\d{2}"))
            format = "MM/dd/yy";
        else if(format.equals("dd/MM/yyyy") && datestring.matches("\\d{1,2}/\\d{1,2}/\\d{2}"))
            format = "dd/MM/yy";
        else if(format.equals("MM-dd-yyyy") && datestring.matches("\\d{1,2}-\\d{1,2}-\\d{2}"))
            format = "MM-dd-yy";
        else if(format.equals("yyyy-MM-dd") && datestring.matches("\\d{1,2}-\\d{1,2}-\\d{2}"))
            format = "yy-MM-dd";
        else if(format.equals("dd-MM-yyyy") && datestring.matches("\\d{1,2}-\\d{1,2}-\\d{2}"))
            format = "dd-MM-yy";
        else if(format.equals("yyyy年M月d日") && datestring.matches("\\d{2}年\\d{1,2}月\\d{1,2}日"))
            format = "yy年M月d日";
        // Parsing is lenient by default, so out-of-range fields roll over instead of failing.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(TimeZone.getDefault());
        Date date = null;
        try {
            date = formatter.parse(datestring);
        } catch (ParseException e) {
            return "";
        }

        if(date == null)
            return "";

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.setTimeZone(TimeZone.getDefault());

        int nYear = cal.get(Calendar.YEAR);
        int nMonth = cal.get(Calendar.MONTH) + 1;
        int nDay = cal.get(Calendar.DAY_OF_MONTH);


        // Zero-padded year, month and day: 4 March 2021 becomes "20210304".
        return String.format("%04d%02d%02d", nYear, nMonth, nDay);
    }

    /**
     * Parses with the caller's pattern and keeps only the month and day fields of the result.
     */
    static public String getMDFromString(String format, String datestring)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(TimeZone.getDefault());
        Date date = null;
        try {
            date = formatter.parse(datestring);
        } catch (ParseException e) {
            return "";
        }

        if(date == null)
            return "";

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.setTimeZone(TimeZone.getDefault());

        int nMonth = cal.get(Calendar.MONTH) + 1;
        int nDay = cal.get(Calendar.DAY_OF_MONTH);


        return String.format("%04d%02d", nMonth, nDay);
    }

    /**
     * Builds a canonical "yyyy-MM-dd" string, parses it, then reformats it with the caller's
     * pattern. For 2021, 3, 4 the date is "2021-03-04"; under lenient parsing, month 13 rolls into
     * January of the next year.
     */
    static public String getStringFromYMD(String format, int nYear, int nMonth, int nDay) {
        SimpleDateFormat formatta = new SimpleDateFormat("yyyy-MM-dd");
        formatta.setTimeZone(TimeZone.getDefault());
        String ymd = String.format("%04d-%02d-%02d", nYear, nMonth, nDay);
        Date date = null;
        try {
            date = formatta.parse(ymd);
        } catch (ParseException e) {
            return "";
        }

        SimpleDateFormat formattaNew = new SimpleDateFormat(format);
        formattaNew.setTimeZone(TimeZone.getDefault());
        return formattaNew.format(date);
    }

    /**
     * Same two-step conversion without a year: the "MM-dd" parse leaves the year at the
     * formatter's default, so only the month and day come from the caller.
     */
    static public String getStringFromMD(String format, int nMonth, int nDay) {
        SimpleDateFormat formatta = new SimpleDateFormat("MM-dd");
        formatta.setTimeZone(TimeZone.getDefault());
        String ymd = String.format("%02d-%02d", nMonth, nDay);
        Date date = null;
        try {
            date = formatta.parse(ymd);
        } catch (ParseException e) {
            return "";
        }

        SimpleDateFormat formattaNew = new SimpleDateFormat(format);
        formattaNew.setTimeZone(TimeZone.getDefault());
        return formattaNew.format(date);
    }

    // Names containing CJK characters are shown last name first.
    static public boolean DisplayNameIsLastNameFirst(String firstName, String middleName, String lastName)
    {
        // Null or empty parts count as non-CJK, so one CJK part in any position is enough.
        return SANativeForCSDK.containsCJK( firstName ) ||
                SANativeForCSDK.containsCJK( middleName ) ||
                SANativeForCSDK.containsCJK( lastName );
    }


    /**
     * Tests the Unicode block of a single UTF-16 char against the CJK ideograph, compatibility
     * ideograph, Hiragana, Katakana and Hangul blocks.
     */
    public static boolean isCJKCharacter(char c)
    {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(ub) ||
                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(ub) ||
                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B.equals(ub) ||
                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C.equals(ub) ||
                Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D.equals(ub) ||
                Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(ub) ||
                Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT.equals(ub) ||
                Character.UnicodeBlock.HIRAGANA.equals(ub) ||
                Character.UnicodeBlock.KATAKANA.equals(ub) ||
                Character.UnicodeBlock.HANGUL_SYLLABLES.equals(ub) ||
                Character.UnicodeBlock.HANGUL_JAMO.equals(ub) ||
                Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(ub);
    }
    /**
     * False for null or empty input; otherwise scans the chars and stops at the first one
     * isCJKCharacter accepts.
     */
    public static boolean containsCJK(String str)
    {
        boolean containsCJK = false;
        if ( str != null && !str.isEmpty() ) {
            char[] ca = str.toCharArray();
            for ( char c : ca ) {
                if ( isCJKCharacter( c ) ) {
                    containsCJK = true;
                    break;
                }
            }
        }
        return containsCJK;
    }
}
