package com.quasavo.sacontacts.utils;

import java.util.Locale;

/**
 * Finds the ISO 3166 code of a country from its name.
 */
public class CountryUtil {

    /**
     * Matches the name, ignoring case and surrounding spaces, against every country's name in
     * English and in the device language; a name that is itself a two-letter code is taken as is.
     * Returns the upper-case two-letter code, or null when nothing matches.
     */
    public static String countryCodeFromName(String countryName) {
        if (countryName == null) {
            return null;
        }
        String name = countryName.trim();
        if (name.isEmpty()) {
            return null;
        }
        Locale defaultLocale = Locale.getDefault();
        for (String code : Locale.getISOCountries()) {
            // Codes from getISOCountries are upper case, so a code typed in lower case still comes
            // back upper case.
            if (code.equalsIgnoreCase(name)) {
                return code;
            }
            // The empty language makes the display name depend on the country alone; it is tried
            // in English first, then in the device language.
            Locale country = new Locale("", code);
            if (name.equalsIgnoreCase(country.getDisplayCountry(Locale.ENGLISH))
                    || name.equalsIgnoreCase(country.getDisplayCountry(defaultLocale))) {
                return code;
            }
        }
        return null;
    }
}
