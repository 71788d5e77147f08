/*
 * Static front for ProgressDialogFragment: each call looks the fragment up by its tag in the
 * Activity's support FragmentManager, then shows, updates, hides or queries it. Every method does
 * nothing, or returns false, when the Activity is not a FragmentActivity or is finishing or
 * destroyed. Exceptions are logged rather than thrown, so callers get no failure signal.
 */
package com.quasavo.sacontacts.utils;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ProgressDialogUtil {

    /**
     * Runs before the dialog dismisses itself from its cancel button.
     */
    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Creates the fragment if none is attached, otherwise updates it in place. On the update path
     * the listener reaches the button only when cancelable is true, while a new instance keeps it
     * as its cancelListener.
     */
    public static void showProgressDialog(Activity activity, String message, int progress, boolean cancelable, OnCancelListener listener) {
        if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                ProgressDialogFragment dialogFragment = (ProgressDialogFragment)
                        fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);

                // A fragment found by tag but not yet added counts as absent, and a new one is
                // shown.
                if (dialogFragment != null && dialogFragment.isAdded()) {
                    // 检查是否已经添加，避免重复添加
                    dialogFragment.updateProgress(progress);
                    dialogFragment.updateMessage(message);
                    dialogFragment.updateCancelable(cancelable, listener);
                } else {
                    dialogFragment = ProgressDialogFragment.newInstance(message, progress, cancelable);
                    dialogFragment.setCancelListener(listener);

                    // 使用 show() 方法显示 DialogFragment
                    dialogFragment.show(fragmentManager, ProgressDialogFragment.TAG);
                }
            } catch (IllegalStateException e) {
                LogUtil.d("ProgressDialogUtil", "显示进度对话框时发生异常: " + e.getMessage());
            } catch (Exception e) {
                LogUtil.d("ProgressDialogUtil", "显示进度对话框时发生未知异常: " + e.getMessage());
            }
        }
    }

    /**
     * Only an attached dialog is updated; with none present the value is dropped, not queued.
     */
    public static void updateProgress(Activity activity, int progress) {
        if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                ProgressDialogFragment dialogFragment = (ProgressDialogFragment)
                        ((FragmentActivity) activity).getSupportFragmentManager()
                                .findFragmentByTag(ProgressDialogFragment.TAG);
                if (dialogFragment != null && dialogFragment.isAdded()) {
                    // 检查是否已经添加，避免重复添加
                    dialogFragment.updateProgress(progress);
                }
            } catch (Exception e) {
                LogUtil.d("ProgressDialogUtil", "更新进度消息时发生异常: " + e.getMessage());
            }
        }
    }

    /**
     * Same lookup as updateProgress; the message is dropped if no dialog is attached.
     */
    public static void updateProgressMessage(Activity activity, String message) {
        if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                ProgressDialogFragment dialogFragment = (ProgressDialogFragment)
                        ((FragmentActivity) activity).getSupportFragmentManager()
                                .findFragmentByTag(ProgressDialogFragment.TAG);
                if (dialogFragment != null && dialogFragment.isAdded()) {
                    // 检查是否已经添加，避免重复添加
                    dialogFragment.updateMessage(message);
                }
            } catch (Exception e) {
                LogUtil.d("ProgressDialogUtil", "更新进度消息时发生异常: " + e.getMessage());
            }
        }
    }

    /**
     * Passes straight through to the fragment, so the rules of its updateCancelable apply.
     */
    public static void updateCancelable(Activity activity, boolean cancelable, OnCancelListener listener) {
        if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                ProgressDialogFragment dialogFragment = (ProgressDialogFragment)
                        ((FragmentActivity) activity).getSupportFragmentManager()
                                .findFragmentByTag(ProgressDialogFragment.TAG);
                if (dialogFragment != null && dialogFragment.isAdded()) {
                    // 检查是否已经添加，避免重复添加
                    dialogFragment.updateCancelable(cancelable, listener);
                }
            } catch (Exception e) {
                LogUtil.d("ProgressDialogUtil", "更新取消状态时发生异常: " + e.getMessage());
            }
        }
    }

    public static void hideProgressDialog(Activity activity) {
        if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                // Runs pending transactions first, so a dialog whose show() commit is still queued
                // is found and dismissed instead of appearing after the hide.
                fragmentManager.executePendingTransactions();
                ProgressDialogFragment dialogFragment = (ProgressDialogFragment)
                        fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
                if (dialogFragment != null) {
                    // The state-loss variant allows hiding after the Activity has saved its state,
                    // where a plain dismiss would throw IllegalStateException.
                    dialogFragment.dismissAllowingStateLoss();
                }
            } catch (IllegalStateException e) {
                LogUtil.d("ProgressDialogUtil", "隐藏进度对话框时发生异常: " + e.getMessage());
            } catch (Exception e) {
                LogUtil.d("ProgressDialogUtil", "隐藏进度对话框时发生未知异常: " + e.getMessage());
            }
        }
    }

    /**
     * True only when the fragment's dialog exists and is on screen; any failed lookup yields
     * false.
     */
    public static boolean isShowing(Activity activity) {
        if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                ProgressDialogFragment dialogFragment = (ProgressDialogFragment)
                        ((FragmentActivity) activity).getSupportFragmentManager()
                                .findFragmentByTag(ProgressDialogFragment.TAG);
                if (dialogFragment != null) {
                    Dialog dialog = dialogFragment.getDialog();
                    return dialog != null && dialog.isShowing();
                }
            } catch (Exception e) {
                // 捕获异常并记录
                LogUtil.d("ProgressDialogUtil", "检查对话框显示状态时发生异常: " + e.getMessage());
            }
        }
        return false;
    }
}
