package com.quasavo.sacontacts;

/**
 * Fixed locations of the app's data.
 */
public class Constants {

    /**
     * The app's private files directory; the database and its file folders live under it.
     */
    public static String getRootPathOnInternal() {
        // Reads sContext, so this works only after the application is created.
        return SAContactsApplication.sContext.getFilesDir().getAbsolutePath();
    }
}
