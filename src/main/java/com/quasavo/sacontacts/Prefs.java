/*
 * Static getters and setters over one private SharedPreferences file named by PREFS_NAME. Each
 * pair reads and writes one fixed or derived key, and the getter returns a fixed default when the
 * key is absent. Methods without a Context reach the file through SAContactsApplication.sContext,
 * so that field must be set before they are called. Every setter writes with commit, which blocks
 * until the value is on disk, so calls on the main thread wait on disk I/O. Dates are stored as
 * epoch milliseconds, with 0 standing for no value.
 */
package com.quasavo.sacontacts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class Prefs {
    /**
     * Every method opens the file by this name, so changing it leaves all previously stored values
     * unreachable.
     */
    public static final String PREFS_NAME = "sacontacts_prefs";

    /**
     * False until setSuccessUpgradeToPro stores true. MainActivity skips its purchase check once
     * this returns true.
     */
    public static boolean getSuccessUpgradeToPro(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_success_upgrade_to_pro", false);
    }

    public static void setSuccessUpgradeToPro(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_success_upgrade_to_pro", value);
        // commit writes synchronously, so a getter called right after this returns the new value.
        editor.commit();
    }

    /**
     * The key embeds the permission string, giving each permission its own counter. For example,
     * android.permission.READ_CONTACTS is stored under
     * param-request-android.permission.READ_CONTACTS. A permission never recorded returns 0.
     */
    public static int getPermissionRequests(String permission) {
        SharedPreferences prefs = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt("param-request-" + permission, 0);
    }

    /**
     * Stores the given count as is; no incrementing happens here, so a caller must read the old
     * value and add to it.
     */
    public static void setPermissionRequests(String permission, int value) {
        SharedPreferences.Editor editor = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt("param-request-" + permission, value);
        editor.commit();
    }

    /**
     * An empty string means no package has been stored.
     */
    public static String getDefaultContactsPackage() {
        SharedPreferences prefs = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("param-default-contacts-package", "");
    }

    public static void setDefaultContactsPackage(String value) {
        SharedPreferences.Editor editor = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("param-default-contacts-package", value);
        editor.commit();
    }

    /**
     * Returns the literal string default when unset. Stored values are not checked against any set
     * of modes.
     */
    public static String getThemeMode() {
        SharedPreferences prefs = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("param-theme-mode", "default");
    }

    public static void setThemeMode(String value) {
        SharedPreferences.Editor editor = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("param-theme-mode", value);
        editor.commit();
    }

    /**
     * Stored as an int with 0 as the unset default; any int is accepted.
     */
    public static int getPhoneContactsCopyShowMode() {
        SharedPreferences prefs = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt("param-phone-contacts-copy-show-mode", 0);
    }

    public static void setPhoneContactsCopyShowMode(int value) {
        SharedPreferences.Editor editor = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt("param-phone-contacts-copy-show-mode", value);
        editor.commit();
    }

    /**
     * MainActivity stores true in every onCreate. This reads false only before that first store or
     * after a caller stores false.
     */
    public static boolean getNeedSyncPhoneContacts() {
        SharedPreferences prefs = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("param-need-sync-phone-contacts", false);
    }

    /**
     * Uses the application context, so it can be called without an activity, but only once
     * sContext is set.
     */
    public static void setNeedSyncPhoneContacts(boolean value) {
        SharedPreferences.Editor editor = SAContactsApplication.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("param-need-sync-phone-contacts", value);
        editor.commit();
    }

    /**
     * The dropbox-prefixed keys hold access and refresh tokens, an expiry, an account name and two
     * folders. Each string defaults to empty.
     */
    public static String getDropboxAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_dropbox_access_token", "");
    }

    public static void setDropboxAccessToken(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_dropbox_access_token", value);
        editor.commit();
    }

    public static String getDropboxRefreshToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_dropbox_refresh_token", "");
    }

    public static void setDropboxRefreshToken(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_dropbox_refresh_token", value);
        editor.commit();
    }

    /**
     * Returns a Long boxed from getLong, with 0 when nothing is stored.
     */
    public static Long getDropboxExpiresAt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong("pref_key_dropbox_expires_at", 0L);
    }

    /**
     * The Long is unboxed for putLong, so passing null throws a NullPointerException.
     */
    public static void setDropboxExpiresAt(Context context, Long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong("pref_key_dropbox_expires_at", value);
        editor.commit();
    }

    public static String getDropboxAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_dropbox_account_name", "");
    }

    public static void setDropboxAccountName(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_dropbox_account_name", value);
        editor.commit();
    }

    public static String getDropboxDefaultFolder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_dropbox_default_folder", "");
    }

    public static void setDropboxDefaultFolder(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_dropbox_default_folder", value);
        editor.commit();
    }

    public static String getDropboxLastExportFolder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_dropbox_last_export_folder", "");
    }

    public static void setDropboxLastExportFolder(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_dropbox_last_export_folder", value);
        editor.commit();
    }

    /**
     * The googledrive-prefixed keys mirror the account and folder keys of the dropbox group under
     * their own prefix, so the two groups never share values.
     */
    public static String getGoogleDriveAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_googledrive_account_name", "");
    }

    public static void setGoogleDriveAccountName(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_googledrive_account_name", value);
        editor.commit();
    }

    public static String getGoogleDriveDefaultFolder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_googledrive_default_folder", "");
    }

    public static void setGoogleDriveDefaultFolder(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_googledrive_default_folder", value);
        editor.commit();
    }

    public static String getGoogleDriveLastExportFolder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_googledrive_last_export_folder", "");
    }

    public static void setGoogleDriveLastExportFolder(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_googledrive_last_export_folder", value);
        editor.commit();
    }

    /**
     * The box-prefixed keys repeat the same account and folder pattern under a third prefix.
     */
    public static String getBoxAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_box_account_name", "");
    }

    public static void setBoxAccountName(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_box_account_name", value);
        editor.commit();
    }

    public static String getBoxDefaultFolder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_box_default_folder", "");
    }

    public static void setBoxDefaultFolder(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_box_default_folder", value);
        editor.commit();
    }

    public static String getBoxLastExportFolder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_key_box_last_export_folder", "");
    }

    public static void setBoxLastExportFolder(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_box_last_export_folder", value);
        editor.commit();
    }

    /**
     * Returns -1 when no id is stored, keeping the unset case apart from 0.
     */
    public static long getVirtualRawContactId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong("pref_key_virtual_raw_contact_id", -1L);
    }

    public static void setVirtualRawContactId(Context context, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong("pref_key_virtual_raw_contact_id", value);
        editor.commit();
    }

    /**
     * A stored 0 and a missing key both give null, so the epoch instant itself cannot be
     * represented. Any other value is wrapped in a new Date.
     */
    public static Date getLastIntegrityCheck(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long time = prefs.getLong("pref_last_integrity_check", 0L);
        if (time == 0)
            return null;
        return new Date(time);
    }

    /**
     * date must be non-null because getTime is called on it. The stored value is epoch
     * milliseconds.
     */
    public static void setLastIntegrityCheck(Context context, Date date) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong("pref_last_integrity_check", date.getTime());
        editor.commit();
    }

    /**
     * Defaults to false, so a check that never ran reads the same as a failed one.
     */
    public static boolean getLastIntegrityCheckSuccess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_last_integrity_check_success", false);
    }

    public static void setLastIntegrityCheckSuccess(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_last_integrity_check_success", value);
        editor.commit();
    }

    /**
     * Empty when no check has been recorded.
     */
    public static String getLastIntegrityCheckAppVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("pref_last_integrity_check_app_version", "");
    }

    public static void setLastIntegrityCheckAppVersion(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("pref_last_integrity_check_app_version", value);
        editor.commit();
    }

    public static boolean getIsContactListGuideShowed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_is_contact_list_guide_showed", false);
    }

    public static void setIsContactListGuideShowed(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_is_contact_list_guide_showed", value);
        editor.commit();
    }

    /**
     * Keeps one flag per list position by formatting the position into the key. For example,
     * position 2 reads pref_is_no_field_list_2_guide_showed.
     */
    public static boolean getIsNoFieldContactListGuideShowed(Context context, int position) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(String.format("pref_is_no_field_list_%d_guide_showed", position), false);
    }

    /**
     * Must be given the same position as the getter to reach the same key.
     */
    public static void setIsNoFieldContactListGuideShowed(Context context, int position, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(String.format("pref_is_no_field_list_%d_guide_showed", position), value);
        editor.commit();
    }

    /**
     * Returns a boxed Long with 0 when unset. Unlike the Date getters, 0 is returned as is rather
     * than mapped to null.
     */
    public static Long getLastWatchAdsTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong("pref_last_watch_ads_time", 0L);
    }

    /**
     * value must be non-null because it is unboxed for putLong.
     */
    public static void setLastWatchAdsTime(Context context, Long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong("pref_last_watch_ads_time", value);
        editor.commit();
    }

    /**
     * Follows the same rule as getLastIntegrityCheck: a stored 0 or a missing key gives null.
     */
    public static Date getFirstBackupTrialTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long time = prefs.getLong("pref_first_backup_trial_time", 0L);
        if (time == 0)
            return null;
        return new Date(time);
    }

    /**
     * date must be non-null. Storing a Date at the epoch would read back as null.
     */
    public static void setFirstBackupTrialTime(Context context, Date date) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong("pref_first_backup_trial_time", date.getTime());
        editor.commit();
    }

    /**
     * False when unset, so reminders are not suppressed until a caller stores true.
     */
    public static boolean getDontRemindBackupTrial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_dont_remind_backup_trial", false);
    }

    public static void setDontRemindBackupTrial(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_dont_remind_backup_trial", value);
        editor.commit();
    }
}
