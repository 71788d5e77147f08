/*
 * Dialog fragment that shows an optional title, a message and one OK button in a custom layout.
 * newInstance stores the title and message in the fragment arguments, and onCreateDialog reads
 * them back to fill the view. A tap on OK notifies the optional listener and then dismisses the
 * dialog.
 */
package com.quasavo.sacontacts.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quasavo.sacontacts.R;

public class SimpleOkDialogFragment extends DialogFragment {
    
    public interface OnOkClickListener {
        void onOkClick();
    }
    
    /**
     * The listener is kept only in a field, not in the arguments, so a fragment recreated by the
     * system has no listener until one is set again.
     */
    private OnOkClickListener mOkClickListener;
    
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    
    public static SimpleOkDialogFragment newInstance(String title, String message) {
        SimpleOkDialogFragment fragment = new SimpleOkDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }
    
    public void setOnOkClickListener(OnOkClickListener listener) {
        mOkClickListener = listener;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_simple_ok, null);
        
        TextView tvTitle = view.findViewById(R.id.dialog_title);
        TextView tvMessage = view.findViewById(R.id.dialog_message);
        Button btnOk = view.findViewById(R.id.btn_ok);
        
        String title = "";
        String message = "";
        
        if (getArguments() != null) {
            // getString returns the default for a missing or null value, so both strings end up
            // non-null.
            title = getArguments().getString(ARG_TITLE, "");
        }
        
        if (getArguments() != null) {
            message = getArguments().getString(ARG_MESSAGE, "");
        }
        
        // An empty title hides the title view entirely; the message view is always shown, even
        // when the message is empty.
        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        
        tvMessage.setText(message);
        
        builder.setView(view);
        
        AlertDialog dialog = builder.create();
        // A back press or a tap outside closes the dialog without calling the OK listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        
        btnOk.setOnClickListener(v -> {
            if (mOkClickListener != null) {
                mOkClickListener.onOkClick();
            }
            dismiss();
        });
        
        return dialog;
    }
}
