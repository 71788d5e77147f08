/*
 * Static bridge to native language settings. It passes the device's first preferred locale, as a
 * BCP 47 tag, to native code to resolve the working language code, and reuses that code for
 * localized column headers. List queries return raw native handles, which are wrapped one by one
 * into Java objects.
 */
package com.quasavo.sacontacts.csdk;

import android.os.LocaleList;

public class SACLanguageHelper {

    public static String preferedLanguageCode()
    {
        return preferedLanguageCode(LocaleList.getDefault().get(0).toLanguageTag());
    }
    protected static native String preferedLanguageCode(String defaultLanguageCode);

    public static SACLanguage[] getPreferedLanguages()
    {
        long[] handles = getPreferedLanguageHandles();
        SACLanguage[] langs = new SACLanguage[handles.length];
        for (int i = 0; i < handles.length; ++i)
        {
            // Each wrapper keeps the default non-weak flag, so its finalize() calls dispose() on
            // its handle.
            SACLanguage lang = new SACLanguage(handles[i]);
            langs[i] = lang;
        }
        return langs;
    }
    public static native long[] getPreferedLanguageHandles();

    public static SACDateFormatter[] getDateFormatters()
    {
        long[] handles = getDateFormatterHandles();
        SACDateFormatter[] formatters = new SACDateFormatter[handles.length];
        for (int i = 0; i < handles.length; ++i)
        {
            SACDateFormatter formatter = new SACDateFormatter(handles[i]);
            formatters[i] = formatter;
        }
        return formatters;
    }
    public static native long[] getDateFormatterHandles();

    protected static native String localizedColumnHeader(String defaultColumnHeader, String languageCode);
    public static String localizedColumnHeader(String defaultColumnHeader)
    {
        return localizedColumnHeader(defaultColumnHeader, preferedLanguageCode());
    }

}
