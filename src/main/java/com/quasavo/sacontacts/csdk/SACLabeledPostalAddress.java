/*
 * Wraps a native postal address made of a label handle and street, city, state, postal code,
 * country and ISO country code fields, and formats them into a display string laid out by region.
 * The convenience constructor initialises the native object and copies in only the non-null parts;
 * country and ISO code are set separately.
 */
package com.quasavo.sacontacts.csdk;

import java.util.Locale;

public class SACLabeledPostalAddress {

    private long nativeHandle;
    private boolean weakReference = false;

    public void setWeakReference(boolean t)
    {
        weakReference = t;
    }

    public long getInstanceHandle()
    {
        return nativeHandle;
    }

    public SACLabeledPostalAddress(long handle)
    {
        this.nativeHandle = handle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return;

        dispose();
    }

    public SACLabeledPostalAddress(SACLabel label, String street, String city, String state, String postalCode) {
        initialise();

        this.weakReference = false;

        setLabel(label);
        if (street != null) setStreet(street);
        if (city != null) setCity(city);
        if (state != null) setState(state);
        if (postalCode != null) setPostalCode(postalCode);
    }


    protected native long labelHandle();

    public SACLabel label() {
        long h = labelHandle();
        if (h == 0) return null;
        SACLabel o = new SACLabel(h);
        o.setWeakReference(false);
        return o;
    }

    protected native void setLabelHandle(long handle);

    public void setLabel(SACLabel val) {
        if (val == null) return;
        setLabelHandle(val.getInstanceHandle());
    }

    /**
     * Picks a layout from the upper-cased ISO code or, failing that, from the default locale's
     * language. The branches are tested in order, so cc "DE" under a "zh" locale uses the Chinese
     * layout. Null and empty parts are skipped in every layout.
     */
    public String localizedAddress()
    {
        String street = street();
        String city = city();
        String state = state();
        String postalCode = postalCode();
        String country = country();
        String cc = ISOCountryCode();

        Locale locale = Locale.getDefault();

        StringBuilder str = new StringBuilder();

        // Null becomes "" so the equals checks below cannot throw, and upper-casing lets "us"
        // match "US".
        if (cc != null) cc = cc.toUpperCase();
        else cc = "";

        if (cc.equals("CN")
                || locale.getLanguage().equals("zh"))
        {
            // Parts are joined with no separators, largest unit first: country, state, city,
            // street, postal code.
            if (country != null && !country.isEmpty()) str.append(country);
            if (state != null && !state.isEmpty()) str.append(state);
            if (city != null && !city.isEmpty()) str.append(city);
            if (street != null && !street.isEmpty()) str.append(street);
            if (postalCode != null && !postalCode.isEmpty()) str.append(postalCode);

            return str.toString();
        }
        else if (cc.equals("US")
                || cc.equals("CA")
                || locale.getLanguage().equals("en"))
        {
            // Example: "1 Main St", "Springfield", "IL", "62701", "USA" gives "1 Main
            // St\nSpringfield, IL 62701\nUSA". The comma is written only when a city comes before
            // the state.
            if (street != null && !street.isEmpty()) str.append(street).append("\n");
            if (city != null && !city.isEmpty()) str.append(city);
            if (state != null && !state.isEmpty())
            {
                if (city != null && !city.isEmpty()) str.append(", ");
                str.append(state);
            }
            if (postalCode != null && !postalCode.isEmpty()) str.append(" ").append(postalCode);

            // The newline before the country is added only after some text, so an address with
            // just a country has no leading blank line.
            if (str.length() > 0) str.append("\n");
            if (country != null && !country.isEmpty()) str.append(country);

            // trim() drops the trailing newline left when the country is empty, and the leading
            // space when only the postal code was set: " 62701\n" becomes "62701".
            return str.toString().trim();
        }
        else if (cc.equals("DE")
                || locale.getLanguage().equals("de"))
        {
            if (street != null && !street.isEmpty()) str.append(street).append("\n");
            // The postal code comes before the city and the state is never printed, e.g. "10115
            // Berlin".
            if (postalCode != null && !postalCode.isEmpty()) str.append(postalCode).append(" ");
            if (city != null && !city.isEmpty()) str.append(city);

            if (str.length() > 0) str.append("\n");
            if (country != null && !country.isEmpty()) str.append(country);

            return str.toString().trim();
        }

        // All other regions: postal code before city, then ", state". With no city, the state is
        // still preceded by the comma.
        if (street != null && !street.isEmpty()) str.append(street).append("\n");
        if (postalCode != null && !postalCode.isEmpty()) str.append(postalCode).append(" ");
        if (city != null && !city.isEmpty()) str.append(city);
        if (state != null && !state.isEmpty()) str.append(", ").append(state);

        if (str.length() > 0) str.append("\n");
        if (country != null && !country.isEmpty()) str.append(country);

        return str.toString().trim();
    }

    public native String street();
    public native void setStreet(String val);

    public native String city();
    public native void setCity(String val);

    public native String state();
    public native void setState(String val);

    public native String postalCode();
    public native void setPostalCode(String val);

    public native String country();
    public native void setCountry(String val);

    public native String ISOCountryCode();
    public native void setISOCountryCode(String val);


    public native void initialise();
    public native void dispose();
}
