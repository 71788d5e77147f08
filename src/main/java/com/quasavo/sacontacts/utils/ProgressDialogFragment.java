/*
 * Shows a progress dialog with a message, a linear indicator and an optional cancel button, as a
 * DialogFragment so the FragmentManager owns its lifecycle. The message, progress and cancel flag
 * travel in the arguments Bundle and are applied in onCreateDialog. The update methods then find
 * views inside the live dialog and change them in place, and they do nothing while the fragment is
 * not attached.
 */
package com.quasavo.sacontacts.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.quasavo.sacontacts.R;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * ProgressDialogUtil adds this fragment under this tag and finds it again by it.
     */
    public static final String TAG = "ProgressDialogFragment";

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_PROGRESS = "progress";
    private static final String ARG_CANCELABLE = "cancelable";
    /**
     * Kept only in memory, not in the arguments; when the system recreates the fragment this
     * starts null, and the cancel button then only dismisses.
     */
    private ProgressDialogUtil.OnCancelListener cancelListener;

    /**
     * The fragment is always non-cancelable, so back presses and outside taps never close it; the
     * cancelable flag only decides whether the cancel button is shown.
     */
    public static ProgressDialogFragment newInstance(String message, int progress, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_PROGRESS, progress);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    public void setCancelListener(ProgressDialogUtil.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);

        String message = getArguments().getString(ARG_MESSAGE);
        int progress = getArguments().getInt(ARG_PROGRESS);
        boolean cancelable = getArguments().getBoolean(ARG_CANCELABLE);

        TextView messageTextView = dialogView.findViewById(R.id.progress_message);
        LinearProgressIndicator progressBar = dialogView.findViewById(R.id.progress_bar);
        MaterialButton cancelButton = dialogView.findViewById(R.id.btn_cancel);

        messageTextView.setText(message);

        // Example: a progress of 40 shows a fixed bar at 40 of the indicator's maximum, and -1
        // gives the animated indeterminate bar.
        if (progress >= 0) { // 如果 progress >= 0，就用确定模式
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        } else { // 否则使用不确定模式
            progressBar.setIndeterminate(true);
        }

        // 设置取消按钮
        cancelButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        // The handler is attached even when the button is hidden, so a later updateCancelable that
        // only shows the button relies on it.
        cancelButton.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            try {
                dismiss();
            } catch (IllegalArgumentException e) {
                // 捕获异常并记录
                LogUtil.d(TAG, "关闭对话框时发生异常: " + e.getMessage());
            } catch (Exception e) {
                // 捕获其他未知异常
                LogUtil.d(TAG, "关闭对话框时发生未知异常: " + e.getMessage());
            }
        });

        return builder.create();
    }

    public void updateProgress(int progress) {
        // getDialog can still be null before onCreateDialog has run, hence the second check below.
        if (isAdded() && !isDetached() && !isRemoving()) { // 确保 Fragment 处于有效状态
            Dialog dialog = getDialog();
            if (dialog != null) {
                try {
                    // Any call switches the bar to determinate mode, even if the dialog opened
                    // indeterminate.
                    LinearProgressIndicator progressBar = dialog.findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        // 切换到确定模式
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(progress);
                    }
                } catch (Exception e) {
                    // 捕获异常并记录
                    LogUtil.d(TAG, "更新进度时发生异常: " + e.getMessage());
                }
            }
        }
    }

    public void updateMessage(String message) {
        if (isAdded() && !isDetached() && !isRemoving()) { // 确保 Fragment 处于有效状态
            Dialog dialog = getDialog();
            if (dialog != null) {
                try {
                    TextView messageTextView = dialog.findViewById(R.id.progress_message);
                    if (messageTextView != null) {
                        messageTextView.setText(message);
                    }
                } catch (Exception e) {
                    // 捕获异常并记录
                    LogUtil.d(TAG, "更新消息时发生异常: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Toggles the button's visibility. The click handler is replaced only when cancelable is true
     * and a listener is given, and cancelListener is left unchanged. Hiding the button keeps its
     * old handler.
     */
    public void updateCancelable(boolean cancelable, ProgressDialogUtil.OnCancelListener listener) {
        if (isAdded() && !isDetached() && !isRemoving()) { // 确保 Fragment 处于有效状态
            Dialog dialog = getDialog();
            if (dialog != null) {
                try {
                    MaterialButton cancelButton = dialog.findViewById(R.id.btn_cancel);
                    if (cancelButton != null) {
                        cancelButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
                        if (cancelable && listener != null) {
                            cancelButton.setOnClickListener(v -> {
                                listener.onCancel();
                                try {
                                    dismiss();
                                } catch (IllegalArgumentException e) {
                                    // 捕获异常并记录
                                    LogUtil.d(TAG, "关闭对话框时发生异常: " + e.getMessage());
                                } catch (Exception e) {
                                    // 捕获其他未知异常
                                    LogUtil.d(TAG, "关闭对话框时发生未知异常: " + e.getMessage());
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // 捕获异常并记录
                    LogUtil.d(TAG, "更新取消状态时发生异常: " + e.getMessage());
                }
            }
        }
    }
}
