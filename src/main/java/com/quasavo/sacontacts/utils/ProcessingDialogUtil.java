/*
 * Keeps one non-cancelable processing dialog for the whole app in a static field that every
 * Activity shares. Showing a dialog replaces one owned by another Activity, and hiding dismisses
 * whatever dialog is stored.
 */
package com.quasavo.sacontacts.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.sacontacts.R;

public class ProcessingDialogUtil {

    /**
     * Null when no dialog exists; each dismiss path resets it so the next show builds a fresh
     * dialog.
     */
    private static Dialog processingDialog;

    public static void showProcessingDialog(Activity activity, String message) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return; // 避免在无效的 Activity 中显示
        }

        if (processingDialog != null) {
            // A stored dialog tied to another Activity is dismissed and dropped, and the field is
            // cleared even if dismiss throws.
            if (!processingDialog.getContext().equals(activity)) {
                // 如果当前对话框是由其他 Activity 启动的，关闭它
                try {
                    if (processingDialog.isShowing()) {
                        processingDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    // 捕获异常并记录
                    LogUtil.d("ProcessingDialogUtil", "关闭对话框时发生异常: " + e.getMessage());
                } finally {
                    processingDialog = null;
                }
            } else if (processingDialog.isShowing()) {
                // When this Activity already shows a dialog it is kept, so the new message is not
                // applied.
                return; // 如果对话框已经显示，直接返回
            }
        }

        // 创建新的 AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_processing, null);
        builder.setView(dialogView);
        builder.setCancelable(false); // 不可取消

        // 设置消息
        TextView messageTextView = dialogView.findViewById(R.id.processing_message);
        messageTextView.setText(message); // 设置自定义消息

        processingDialog = builder.create();
        // 在主线程中显示对话框
        activity.runOnUiThread(() -> {
            // The show is posted to the UI thread, so the Activity state is checked again here
            // because it may have finished in between.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                processingDialog.show();
            }
        });
    }

    /**
     * The Activity is used only for the null check; the stored dialog is dismissed whichever
     * Activity owns it.
     */
    public static void hideProcessingDialog(Activity activity) {
        if (activity == null) {
            return; // 避免在无效的 Activity 中隐藏
        }

        if (processingDialog != null && processingDialog.isShowing()) {
            try {
                processingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 捕获异常并记录
                LogUtil.d("ProcessingDialogUtil", "隐藏对话框时发生异常: " + e.getMessage());
            } catch (Exception e) {
                // 捕获其他未知异常
                LogUtil.d("ProcessingDialogUtil", "隐藏对话框时发生未知异常: " + e.getMessage());
            } finally {
                processingDialog = null;
            }
        }
    }
}
