/*
 * Builds a two-button confirmation dialog from a custom layout. newInstance passes the title,
 * message and button labels through the fragment arguments, and onCreateDialog reads them back.
 * Each button calls the matching listener method, if one is set, and then dismisses the fragment.
 * A back press or a touch outside also closes the dialog but calls neither method.
 */
package com.quasavo.sacontacts.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.quasavo.sacontacts.R;

public class CustomButtonDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Held only in this field, not in the arguments, so a fragment that the system recreates has
     * no listener until setOnButtonClickListener is called again; until then its buttons only
     * dismiss.
     */
    private OnButtonClickListener mListener;

    public interface OnButtonClickListener {
        void onPositiveClick();
        void onNegativeClick();
    }

    public static CustomButtonDialogFragment newInstance(String title, String message, String positive, String negative) {
        CustomButtonDialogFragment fragment = new CustomButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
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
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_custom_ok_cancel, null);
        
        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        TextView dialogMessage = view.findViewById(R.id.dialog_message);
        Button btnPositive = view.findViewById(R.id.btn_positive);
        MaterialButton btnNegative = view.findViewById(R.id.btn_negative);
        // 启用按钮文本自适应缩放，保证对话框按钮文本能完整显示
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            btnNegative, 12, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnPositive, 12, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        
        Bundle args = getArguments();
        // Bundle.getString with a default also returns that default when the stored value is null,
        // so calling newInstance with a null positive label shows OK, and a null title yields an
        // empty string.
        String titleStr = args != null ? args.getString(ARG_TITLE, "") : "";
        String msgStr = args != null ? args.getString(ARG_MESSAGE, "") : "";
        String posStr = args != null ? args.getString(ARG_POSITIVE, "OK") : "OK";
        String negStr = args != null ? args.getString(ARG_NEGATIVE, "Cancel") : "Cancel";

        // An empty title hides the view with GONE, so it takes no layout space.
        if (titleStr != null && !titleStr.isEmpty()) {
            dialogTitle.setText(titleStr);
            dialogTitle.setVisibility(View.VISIBLE);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }
        dialogMessage.setText(msgStr);
        btnPositive.setText(posStr);
        btnNegative.setText(negStr);

        builder.setView(view);
        
        AlertDialog dialog = builder.create();
        // Cancelling this way bypasses the button listeners, so callers cannot rely on
        // onNegativeClick to learn that the dialog closed.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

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

        return dialog;
    }
}
