/*
 * Asks the user for a single line of text in a dialog that opens with an initial value and closes
 * only through its two buttons. The positive button trims the input and asks the listener to
 * validate it. Only a valid value is reported and closes the dialog, while an invalid one leaves
 * it open for editing. Cancel closes without any callback.
 */
package com.quasavo.sacontacts.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.ClearEditText;

public class EditTextDialogFragment extends DialogFragment {
    public interface OnEditTextDialogListener {
        void onPositiveButtonClicked(String value);

        boolean isEditTextDialogValid(String value);
    }

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_INITIAL_VALUE = "initial_value";
    private static final String ARG_POSITIVE_TITLE = "positive_title";

    /**
     * Kept as a field so that the positive button's click handler can read the current text.
     */
    private ClearEditText mEditText;
    private OnEditTextDialogListener mListener;

    public static EditTextDialogFragment newInstance(String message, String initialValue, String positiveTitle) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_INITIAL_VALUE, initialValue);
        args.putString(ARG_POSITIVE_TITLE, positiveTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnEditTextDialogListener(OnEditTextDialogListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // Inflate custom layout
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_edittext, null);
        mEditText = view.findViewById(R.id.edit_text);

        Bundle args = getArguments();
        String message = args != null ? args.getString(ARG_MESSAGE, "") : "";
        String initialValue = args != null ? args.getString(ARG_INITIAL_VALUE, "") : "";
        // A null or missing positive title falls back to the platform's localized OK string.
        String positiveTitle = args != null ? args.getString(ARG_POSITIVE_TITLE, getString(android.R.string.ok)) : getString(android.R.string.ok);

        mEditText.setText(initialValue);

        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        dialogTitle.setText(message);

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnPositive = view.findViewById(R.id.btn_positive);
        btnPositive.setText(positiveTitle);

        builder.setView(view);
        
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btnCancel.setOnClickListener(v -> dismiss());

        btnPositive.setOnClickListener(v -> {
            // Trimming happens before validation, so input of "  Work " is checked and reported as
            // "Work", and input made only of spaces arrives as an empty string.
            String value = mEditText.getText().toString().trim();
            // Without a listener nothing can validate or receive the value, so the dialog just
            // closes.
            if (mListener == null) {
                dismiss();
                return;
            }
            // A false result keeps the dialog open and calls nothing further.
            if (mListener.isEditTextDialogValid(value)) {
                mListener.onPositiveButtonClicked(value);
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
