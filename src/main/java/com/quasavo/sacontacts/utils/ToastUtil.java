/*
 * Shows short or long toasts, either at the default position, at a given gravity and offset, or
 * with an inflated custom layout. The call is skipped silently when the context is null, or is an
 * Activity that is finishing or destroyed.
 */
package com.quasavo.sacontacts.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Only Activity contexts are checked for lifecycle state; any other non-null Context, such as
     * an application context, counts as visible.
     */
    private static boolean isContextVisible(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }
        return true;
    }

    public static void showShortToast(Context context, String str) {
        if (!isContextVisible(context)) {
            return;
        }
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String str) {
        if (!isContextVisible(context)) {
            return;
        }
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

    /**
     * The gravity and offsets go straight to Toast.setGravity, so they follow its Gravity
     * constants.
     */
    public static void showCustomPositionShortToast(Context context, String str, int gravity, int xOffset, int yOffset) {
        if (!isContextVisible(context)) {
            return;
        }
        Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    public static void showCustomPositionLongToast(Context context, String str, int gravity, int xOffset, int yOffset) {
        if (!isContextVisible(context)) {
            return;
        }
        Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    /**
     * Builds the Toast directly instead of through makeText and sets the inflated layout as its
     * whole view, passing no parent to inflate.
     */
    public static void showCustomLayoutShortToast(Context context, int layoutId) {
        if (!isContextVisible(context)) {
            return;
        }
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(View.inflate(context, layoutId, null));
        toast.show();
    }

    /**
     * Same as the short variant but with Toast.LENGTH_LONG.
     */
    public static void showCustomLayoutLongToast(Context context, int layoutId) {
        if (!isContextVisible(context)) {
            return;
        }
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(View.inflate(context, layoutId, null));
        toast.show();
    }

}
