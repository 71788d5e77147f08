/*
 * Shows a message in a custom error layout with a single OK button, which is the only way to close
 * it because back press and outside touches are disabled. The text comes from the fragment
 * arguments, so it survives recreation; no callback reports the close.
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

public class ErrorDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // Inflate custom layout
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_error, null);

        TextView textView = view.findViewById(R.id.error_message);
        // With no arguments the text is empty, while arguments that lack the message key make
        // getString return null.
        textView.setText(getArguments() != null ? getArguments().getString(ARG_MESSAGE) : "");

        Button btnOk = view.findViewById(R.id.btn_ok);
        builder.setView(view);
        
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btnOk.setOnClickListener(v -> dismiss());

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
