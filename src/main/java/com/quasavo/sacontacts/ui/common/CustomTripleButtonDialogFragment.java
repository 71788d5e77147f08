/*
 * Builds a three-button dialog from a custom layout, taking the title, message and the positive,
 * neutral and negative labels from the fragment arguments. The shape of the button grid is chosen
 * from the screen configuration when the dialog is built. Each button calls its listener method
 * when one is set and then dismisses. A back press or a touch outside closes the dialog without
 * calling any of the three methods.
 */
package com.quasavo.sacontacts.ui.common;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.quasavo.sacontacts.R;

/**
 * CustomTripleButtonDialogFragment: 三个按钮的自定义弹窗。
 * 使用 GridLayout，纵向且窄屏时垂直排列，其余情况水平排列。
 */
public class CustomTripleButtonDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";

    /**
     * Kept only in memory, so after the system recreates the fragment no callbacks fire until a
     * listener is set again.
     */
    private OnButtonClickListener mListener;

    public interface OnButtonClickListener {
        void onPositiveClick();
        void onNegativeClick();
        void onNeutralClick();
    }

    public static CustomTripleButtonDialogFragment newInstance(String title, String message, String positive, String neutral, String negative) {
        CustomTripleButtonDialogFragment fragment = new CustomTripleButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putString(ARG_NEUTRAL, neutral);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // Inflate custom layout
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_custom_triple_button, null);

        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        TextView dialogMessage = view.findViewById(R.id.dialog_message);
        Button btnPositive = view.findViewById(R.id.btn_positive);
        MaterialButton btnNegative = view.findViewById(R.id.btn_negative);
        // Negative and neutral are looked up as MaterialButton while positive is a plain Button;
        // all three get the same 12 to 17 sp autosize range.
        MaterialButton btnNeutral = view.findViewById(R.id.btn_neutral);

        // 启用按钮文本自适应缩放，保证对话框按钮文本能完整显示
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnPositive, 12, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnNegative, 12, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnNeutral, 12, 17, 1, TypedValue.COMPLEX_UNIT_SP);

        // Null values count as missing here too, so a null neutral label shows Other and a null
        // title becomes empty, which hides the title view.
        Bundle args = getArguments();
        String titleStr = args != null ? args.getString(ARG_TITLE, "") : "";
        String msgStr = args != null ? args.getString(ARG_MESSAGE, "") : "";
        String posStr = args != null ? args.getString(ARG_POSITIVE, "OK") : "OK";
        String negStr = args != null ? args.getString(ARG_NEGATIVE, "Cancel") : "Cancel";
        String neuStr = args != null ? args.getString(ARG_NEUTRAL, "Other") : "Other";

        if (titleStr != null && !titleStr.isEmpty()) {
            dialogTitle.setText(titleStr);
            dialogTitle.setVisibility(View.VISIBLE);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }
        dialogMessage.setText(msgStr);
        btnPositive.setText(posStr);
        btnNegative.setText(negStr);
        btnNeutral.setText(neuStr);

        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // 根据当前屏幕配置动态调整列数：
        // - 非横屏且屏幕宽度小于 600dp：垂直堆叠（1 列 x 3 行）
        // - 其他情况：水平排列（3 列 x 1 行）
        GridLayout buttonContainer = view.findViewById(R.id.button_container);
        // Only landscape counts as wide here; an undefined orientation takes the portrait branch.
        int orientation = getResources().getConfiguration().orientation;
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        boolean portrait = orientation != Configuration.ORIENTATION_LANDSCAPE;
        // For example, a phone 411 dp wide held upright stacks the buttons in one column, while
        // the same phone turned sideways, or an 800 dp tablet held upright, lines them up in one
        // row. 600 dp is the exact cut-off, so a width of 600 gets three columns.
        if (portrait && screenWidthDp < 600) {
            // 窄屏纵向：垂直堆叠
            buttonContainer.setColumnCount(1);
            buttonContainer.setRowCount(3);
        } else {
            // 常规与横屏：水平排列
            buttonContainer.setColumnCount(3);
            buttonContainer.setRowCount(1);
        }

        // Set custom listeners for buttons
        btnPositive.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onPositiveClick();
            }
            dismiss();
        });

        btnNegative.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onNegativeClick();
            }
            dismiss();
        });

        // Neutral has its own callback, so callers can tell all three choices apart from a cancel,
        // which fires none of them.
        btnNeutral.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onNeutralClick();
            }
            dismiss();
        });

        return dialog;
    }
}
