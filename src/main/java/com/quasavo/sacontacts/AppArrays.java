/*
 * Maps the codes the app stores to localized labels for pickers and settings rows, and maps theme
 * labels back to stored values. Each list getter builds a fresh array from string resources on
 * every call, and the matching single-item getter indexes into that array, so the order of entries
 * is the contract between stored codes and labels. An out-of-range code does not throw. Label
 * getters built on itemAt return an empty string, the theme, export-target and timestamp getters
 * fall back to the first entry, and getLanguage returns null. The language and date-format lists
 * come from SACLanguageHelper, so their length and order are whatever it returns.
 */
package com.quasavo.sacontacts;

import android.content.Context;

import com.quasavo.sacontacts.csdk.SACDateFormatter;
import com.quasavo.sacontacts.csdk.SACLanguage;
import com.quasavo.sacontacts.csdk.SACLanguageHelper;

/**
 * The option lists shown in pickers and settings rows. Each list is indexed by the value the app
 * stores, so a stored value is also the position in its list.
 */
public class AppArrays {

    // Stored theme values, in the order of getThemeModes.
    private static final String[] THEME_MODE_VALUES = {"default", "light", "night"};

    // SimpleDateFormat patterns appended to export file names; no characters a file name forbids.
    private static final String[] TIMESTAMP_FORMATS = {
            "yyyyMMdd",
            "yyyyMMdd-HHmmss",
            "yyyy-MM-dd",
            "yyyy-MM-dd-HHmmss",
            "MM-dd-yyyy",
            "dd-MM-yyyy",
    };

    /**
     * Bounds-checked lookup shared by several label getters. An index below 0, or at or past the
     * length, yields an empty string instead of an ArrayIndexOutOfBoundsException, so a stale or
     * corrupt stored code cannot crash a caller.
     */
    private static String itemAt(String[] items, int index) {
        if (index < 0 || index >= items.length) {
            return "";
        }
        return items[index];
    }

    // Theme: "default" follows the system, "light", "night".
    public static String[] getThemeModes(Context context) {
        return new String[]{
                context.getString(R.string.theme_default),
                context.getString(R.string.theme_light),
                context.getString(R.string.theme_dark),
        };
    }

    /**
     * Matches the stored value case-insensitively, so "NIGHT" gives 2. A null or unknown value
     * matches nothing, because equalsIgnoreCase(null) is false, and falls back to 0, the "default"
     * entry.
     */
    public static int getThemeModeIndex(Context context, String value) {
        for (int i = 0; i < THEME_MODE_VALUES.length; i++) {
            if (THEME_MODE_VALUES[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The result is always in range: getThemeModeIndex returns 0 to 2, and getThemeModes has three
     * labels in the same order as THEME_MODE_VALUES. Adding a theme means extending both arrays
     * together.
     */
    public static String getThemeMode(Context context, String value) {
        return getThemeModes(context)[getThemeModeIndex(context, value)];
    }

    /**
     * Reverse of getThemeModeIndex. Index 1 gives "light", and any out-of-range index, such as 5
     * or -1, gives "default".
     */
    public static String getThemeModeValue(Context context, int index) {
        if (index < 0 || index >= THEME_MODE_VALUES.length) {
            return THEME_MODE_VALUES[0];
        }
        return THEME_MODE_VALUES[index];
    }

    // Phone contacts copy: 0 show, 1 show and sync, 2 hide.
    public static String[] getShowPhoneContactsCopyStrings(Context context) {
        return new String[]{
                context.getString(R.string.show),
                context.getString(R.string.show_and_sync),
                context.getString(R.string.hide),
        };
    }

    /**
     * A mode of 3 or -1 gives an empty string rather than throwing.
     */
    public static String getShowPhoneContactsCopyString(Context context, int mode) {
        return itemAt(getShowPhoneContactsCopyStrings(context), mode);
    }

    // Backup log status: 0 not started, 1 started, 2 success, 3 failed.
    public static String getBackupStatus(Context context, int status) {
        String[] items = {
                context.getString(R.string.backup_status_not_started),
                context.getString(R.string.backup_status_started),
                context.getString(R.string.backup_status_success),
                context.getString(R.string.backup_status_failed),
        };
        // The status code is the array position; a status of 4 gives an empty string.
        return itemAt(items, status);
    }

    // Backup schedule cloud: 0 Dropbox, 1 Google Drive, 2 Box.
    public static String[] getBackupToStrings(Context context) {
        return new String[]{
                context.getString(R.string.dropbox),
                context.getString(R.string.google_drive),
                context.getString(R.string.cloud_box),
        };
    }

    /**
     * The order here differs from getExportToStrings: Google Drive is 1 and Box is 2 here, but Box
     * is 2 and Google Drive is 3 for export. Backup and export codes are therefore not
     * interchangeable.
     */
    public static String getBackupToString(Context context, int cloud) {
        return itemAt(getBackupToStrings(context), cloud);
    }

    // Export target: 0 another app on the device, 1 Dropbox, 2 Box, 3 Google Drive.
    public static String[] getExportToStrings(Context context) {
        return new String[]{
                context.getString(R.string.other_app),
                context.getString(R.string.dropbox),
                context.getString(R.string.cloud_box),
                context.getString(R.string.google_drive),
        };
    }

    public static String getExportToString(Context context, int index) {
        // Only 1 to 3 pass through. Any other value, including a negative number or 4, becomes 0,
        // the other-app entry, so the array access below cannot go out of bounds.
        if (index < 1 || index > 3) {
            index = 0;
        }
        return getExportToStrings(context)[index];
    }

    // File type: 0 Excel with simple headers, 1 Excel with labeled headers, 2 vCard.
    public static String[] getFileTypeStrings(Context context) {
        return new String[]{
                context.getString(R.string.excel_simple_headers),
                context.getString(R.string.excel_labeled_headers),
                context.getString(R.string.vcf),
        };
    }

    public static String getFileTypeString(Context context, int fileType) {
        return itemAt(getFileTypeStrings(context), fileType);
    }

    public static String[] getTimestampFormats(Context context) {
        // Returns a copy, so a caller that changes an entry does not change the patterns that
        // getTimestampFormat returns.
        return TIMESTAMP_FORMATS.clone();
    }

    public static String getTimestampFormat(Context context, int index) {
        // An out-of-range index uses the first pattern, "yyyyMMdd".
        if (index < 0 || index >= TIMESTAMP_FORMATS.length) {
            index = 0;
        }
        return TIMESTAMP_FORMATS[index];
    }

    // Languages for Excel headers and labels, as the native library lists them.
    public static SACLanguage getLanguage(int index) {
        // Reads the helper's list on every call. Unlike getDateFormatter, an out-of-range index
        // returns null here, so callers must check the result.
        SACLanguage[] languages = SACLanguageHelper.getPreferedLanguages();
        if (index < 0 || index >= languages.length) {
            return null;
        }
        return languages[index];
    }

    /**
     * Returns the position of the first language whose code matches case-insensitively. A null
     * code or no match gives 0, the first listed language.
     */
    public static int getLanguageIndexFromCode(String code) {
        SACLanguage[] languages = SACLanguageHelper.getPreferedLanguages();
        for (int i = 0; i < languages.length; i++) {
            if (code != null && code.equalsIgnoreCase(languages[i].languageCode())) {
                return i;
            }
        }
        return 0;
    }

    public static String[] getLanguageStrings() {
        SACLanguage[] languages = SACLanguageHelper.getPreferedLanguages();
        String[] items = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            // Positions line up with getLanguage indexes only while the helper returns the same
            // order on each call.
            items[i] = languages[i].localizedString();
        }
        return items;
    }

    public static String getLanguageString(int index) {
        SACLanguage language = getLanguage(index);
        // An out-of-range index reaches here as null from getLanguage and becomes an empty string.
        return language != null ? language.localizedString() : "";
    }

    // Date formats for dates written to Excel, as the native library lists them.
    public static SACDateFormatter getDateFormatter(int index) {
        SACDateFormatter[] formatters = SACLanguageHelper.getDateFormatters();
        if (index < 0 || index >= formatters.length) {
            // An out-of-range index falls back to the first formatter. Null is returned only when
            // the helper lists no formatters at all.
            return formatters.length > 0 ? formatters[0] : null;
        }
        return formatters[index];
    }

    public static String[] getDateFormatterStrings() {
        SACDateFormatter[] formatters = SACLanguageHelper.getDateFormatters();
        String[] items = new String[formatters.length];
        for (int i = 0; i < formatters.length; i++) {
            items[i] = formatters[i].localizedString();
        }
        return items;
    }

    public static String getDateFormatterString(int index) {
        // Builds the whole label list just to pick one entry. A bad index gives an empty string
        // through itemAt.
        String[] items = getDateFormatterStrings();
        return itemAt(items, index);
    }
}
