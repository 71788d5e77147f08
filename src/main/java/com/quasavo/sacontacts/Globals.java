package com.quasavo.sacontacts;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quasavo.sacontacts.csdk.SACContactManager;
import com.quasavo.sacontacts.data.model.ContactAccount;
import com.quasavo.sacontacts.utils.AdPresentHelper;

/**
 * App-wide state and small helpers. The resource helpers read SAContactsApplication.sContext, so
 * they work only after the application is created.
 */
public class Globals {

    /**
     * No ad implementation exists, so this stays null and every ad path is skipped.
     */
    public static AdPresentHelper adPresentHelper = null;

    // Package of the older paid app; its presence counts as a paid version.
    private static final String PAID_APP_PACKAGE = "com.quasavo.excelcontacts.excelcontactsfull";

    private static final int[] THUMBNAIL_BG_COLORS = {
            R.color.thumbnail_icon_bg_1,
            R.color.thumbnail_icon_bg_2,
            R.color.thumbnail_icon_bg_3,
            R.color.thumbnail_icon_bg_4,
            R.color.thumbnail_icon_bg_5,
            R.color.thumbnail_icon_bg_6,
            R.color.thumbnail_icon_bg_7,
    };

    private static SACContactManager sContactManager;
    private static ContactAccount[] sContactAccounts;

    /**
     * Set by SAContactsApplication.appInit. A process started without MainActivity (a scheduled
     * backup) runs appInit here on first use.
     */
    public static synchronized SACContactManager contactManager() {
        // The getInstance check returns null before the application exists instead of throwing.
        // appInit's setContactManager re-enters this lock on the same thread, which Java allows.
        if (sContactManager == null && SAContactsApplication.getInstance() != null) {
            SAContactsApplication.getInstance().appInit();
        }
        return sContactManager;
    }

    public static synchronized void setContactManager(SACContactManager manager) {
        // Synchronized with contactManager so the null check and the init it triggers see the same
        // value.
        sContactManager = manager;
    }

    public static void setContactAccounts(ContactAccount[] accounts) {
        sContactAccounts = accounts;
    }

    public static String getString(int resId) {
        return SAContactsApplication.sContext.getString(resId);
    }

    public static int getColor(int colorRes) {
        return SAContactsApplication.sContext.getColor(colorRes);
    }

    public static int getDimenSizePx(int dimenRes) {
        return SAContactsApplication.sContext.getResources().getDimensionPixelSize(dimenRes);
    }

    public static int dpToPx(double dp) {
        float density = SAContactsApplication.sContext.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example, 16 dp at density 2.625 gives 42 px.
        return (int) Math.round(dp * density);
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks the framework dimension up by name. A zero id means it is absent, and the height
        // is then 0.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Cycles through the seven thumbnail colours, so index 7 gets the first colour again.
     */
    public static int getThumbnailBgColor(int index) {
        // Negative indexes are folded positive first; for example, -3 gives slot 3 and 9 gives
        // slot 2.
        int i = Math.abs(index) % THUMBNAIL_BG_COLORS.length;
        return getColor(THUMBNAIL_BG_COLORS[i]);
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null, so callers always get a string.
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Only the flag stored after a Play purchase or restore.
     */
    public static boolean isUpgradedToPro(Context context) {
        return Prefs.getSuccessUpgradeToPro(context);
    }

    /**
     * True when the older paid app is installed on the device.
     */
    public static boolean hasPurchasedPro(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the "not installed" answer.
            context.getPackageManager().getPackageInfo(PAID_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isLite(Context context) {
        // Decided by the package name alone, for example any package name ending in "lite".
        return context.getPackageName().endsWith("lite");
    }

    public static String getCacheRootPath() {
        return SAContactsApplication.sContext.getCacheDir().getAbsolutePath();
    }

    public static void setTheme() {
        // Needs the application instance; called before it exists, this throws.
        SAContactsApplication.getInstance().setTheme();
    }
}
