/*
 * Runs runtime permission requests from an Activity and keeps a count in Prefs of how often each
 * permission was refused. requestPermissions acts on the first missing permission by showing one
 * of three dialogs, or reports success at once when all are granted. Only the explanation dialog's
 * OK button stores the caller's listener in a static field and starts the system request. The
 * Activity must then pass its permission-result arguments to onRequestPermissionsResult here,
 * which updates the counts, fires the listener once and clears it. Battery-optimisation and
 * app-settings helpers sit alongside.
 */
package com.quasavo.sacontacts.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;

public class PermissionUtil {
    // 权限请求结果回调接口
    public interface PermissionRequestListener {
        /**
         * Each settings-dialog button ends in onPermissionsDenied, even when the user goes on to
         * grant in settings, since nothing here observes that screen.
         */
        void onPermissionsGranted();
        void onPermissionsDenied();
    }

    // 静态监听器，用于在 onRequestPermissionsResult 中传递结果
    private static PermissionRequestListener permissionListener;

    /**
     * Uses the application-wide context, so no Activity is needed; a permission outside the listed
     * cases comes back as its raw string, and a null argument throws NullPointerException from the
     * string switch.
     */
    public static String getReadablePermissionName(String permission) {
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                return SAContactsApplication.sContext.getString(R.string.permission_read_contacts);
            case Manifest.permission.RECORD_AUDIO:
                return SAContactsApplication.sContext.getString(R.string.permission_record_audio);
            case Manifest.permission.CAMERA:
                return SAContactsApplication.sContext.getString(R.string.permission_camera);
            case Manifest.permission.READ_PHONE_STATE:
                return SAContactsApplication.sContext.getString(R.string.permission_read_phone_state);
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return SAContactsApplication.sContext.getString(R.string.permission_write_external_storage);
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return SAContactsApplication.sContext.getString(R.string.permission_read_external_storage);
            case Manifest.permission.WRITE_CONTACTS:
                return SAContactsApplication.sContext.getString(R.string.permission_write_contacts);
            case Manifest.permission.POST_NOTIFICATIONS:
                return SAContactsApplication.sContext.getString(R.string.permission_post_notifications);
            default:
                return permission; // 默认返回原始权限名称
        }
    }

    /**
     * Checks permissions in array order and decides on the first one not granted; later entries
     * are not inspected here but are all sent in the system request. A maxRequestCount of 0 or
     * below turns the limit off. When everything is granted, onPermissionsGranted runs before this
     * method returns and no dialog appears.
     */
    public static void requestPermissions(
        @NonNull Activity activity,
        @NonNull String[] permissions,
        int requestCode,
        @NonNull String message,
        int maxRequestCount,
        @NonNull PermissionRequestListener listener) {

        // 遍历所有权限，检查是否已授予或需要显示解释
        for (String permission : permissions) {
            int requestCount = Prefs.getPermissionRequests(permission);
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Example: a limit of 3 with a stored count of 3 shows the limit dialog, while a
                // count of 2 goes on to the rationale check.
                if (maxRequestCount > 0 && requestCount >= maxRequestCount) {
                    // 超过最大请求次数，提示用户去授权
                    showLimitExceededDialog(activity, permission, listener);
                    return;
                }

                // When no rationale is expected for a permission that is still denied, the code
                // treats it as permanently refused and points to settings. This applies only after
                // at least one recorded denial, so the very first request still shows the prompt.
                if (requestCount > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // 用户勾选了“不再询问”，引导到应用设置页
                    showSettingsRedirectDialog(activity, permission, listener);
                    return;
                }

                // 显示权限解释并请求权限
                showMessageAndRequestPermissions(activity, permissions, requestCode, message, listener);
                return;
            }
        }

        // 如果所有权限已授予，直接调用成功回调
        listener.onPermissionsGranted();
    }

    /**
     * OK sends the whole array in one system request, so one result covers all of it; the listener
     * is stored only after that request is issued.
     */
    private static void showMessageAndRequestPermissions(
        Activity activity,
        String[] permissions,
        int requestCode,
        String message,
        PermissionRequestListener listener) {

        DialogUtil.showCustomButtonDialog(
            activity,
            activity.getString(R.string.title_request_permission),
            message,
            activity.getString(R.string.ok),
            activity.getString(R.string.cancel),
            () -> {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                setPermissionListener(listener); // 设置监听器
            },
            () -> listener.onPermissionsDenied() // 用户取消权限请求
        );
    }

    /**
     * Shown once the refusal count reaches the caller's limit; it opens this app's system details
     * page and reports a denial straight away.
     */
    private static void showLimitExceededDialog(
        Activity activity,
        String permission,
        PermissionRequestListener listener) {

        String message = activity.getString(
            R.string.permission_limit_exceeded_message,
            getReadablePermissionName(permission));

        DialogUtil.showCustomButtonDialog(
            activity,
            activity.getString(R.string.title_request_permission),
            message,
            activity.getString(R.string.go_to_settings),
            activity.getString(R.string.cancel),
            () -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                listener.onPermissionsDenied(); // 视作权限拒绝
            },
            () -> listener.onPermissionsDenied() // 用户取消操作
        );
    }

    /**
     * Same redirect as the limit dialog, with a message for a permission the system no longer
     * prompts for.
     */
    private static void showSettingsRedirectDialog(
        Activity activity,
        String permission,
        PermissionRequestListener listener) {

        String message = activity.getString(
            R.string.enable_permission_in_app_settings_message,
            getReadablePermissionName(permission));

        DialogUtil.showCustomButtonDialog(
            activity,
            activity.getString(R.string.title_request_permission),
            message,
            activity.getString(R.string.go_to_settings),
            activity.getString(R.string.cancel),
            () -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                listener.onPermissionsDenied(); // 视作权限拒绝
            },
            () -> listener.onPermissionsDenied() // 用户取消操作
        );
    }

    /**
     * Does nothing when no listener is stored, for example after the result was already handled.
     * requestCode is not compared, so whichever request is pending receives this result.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequestListener listener = getPermissionListener();
        if (listener != null) {
            // An empty grantResults, which the system delivers for a cancelled request, takes the
            // denied branch, and the loop below then changes no counts.
            if (grantResults.length > 0 && arePermissionsGranted(grantResults)) {
                // 权限被授予，重置权限请求记录
                for (String permission : permissions) {
                    Prefs.setPermissionRequests(permission, 0);
                }
                listener.onPermissionsGranted();
            } else {
                // 权限被拒绝，递增权限请求次数
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    // Granted entries in a partial result reset to 0. Example: [contacts, camera]
                    // with [granted, denied] resets contacts and raises camera from, say, 1 to 2.
                    // The loop stops at the shorter array.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Prefs.setPermissionRequests(permissions[i], 0); // 重置记录
                        continue;
                    }

                    String permission = permissions[i];
                    int requestCount = Prefs.getPermissionRequests(permission);

                    // 递增权限请求次数
                    Prefs.setPermissionRequests(permission, requestCount + 1);
                }
                listener.onPermissionsDenied();
            }
            // 清除监听器，防止复用过期状态
            clearPermissionListener();
        }
    }

    // ====================== 私有工具方法 ======================

    private static void setPermissionListener(PermissionRequestListener listener) {
        permissionListener = listener;
    }

    private static PermissionRequestListener getPermissionListener() {
        return permissionListener;
    }

    private static void clearPermissionListener() {
        permissionListener = null;
    }

    /**
     * Returns true for an empty array, which is why the caller checks the length first.
     */
    private static boolean arePermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when the power service is unavailable.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens the same details page the dialogs use; "package:" plus the name gives the same URI
     * that Uri.fromParts builds there.
     */
    public static void openBackgroundPermissionSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }
}
