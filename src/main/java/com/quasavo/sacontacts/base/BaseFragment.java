package com.quasavo.sacontacts.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.ProcessingDialogUtil;
import com.quasavo.sacontacts.utils.ProgressDialogUtil;

/**
 * Fragment counterpart of BaseActivity that binds the same ViewModel LiveData to dialogs shown on
 * the host activity.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Override this method to return your ViewModel instance.
     * This is used by the observeProcessing, observeErrorMessage and observeProgress methods.
     *
     * @return The BaseViewModel instance used by this Fragment
     */
    protected abstract BaseViewModel getViewModel();

    /**
     * Override this method to initialize your ViewModel.
     * This method will be called in onCreate().
     */
    protected abstract void initViewModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViewModel must come before the observers, since they call getViewModel; observing in
        // onCreate ties them to the fragment lifecycle rather than to its view.
        super.onCreate(savedInstanceState);
        // Initialize the ViewModel
        initViewModel();

        // Set up observers
        observeProcessing();
        observeErrorMessage();
        observeProgress();
    }

    /**
     * Observe the processing state from the ViewModel and show/hide the processing dialog.
     * This method will be called in onCreate().
     */
    protected void observeProcessing() {
        // Dialogs are attached to the host activity, not the fragment; a null value is treated as
        // false and hides the dialog.
        getViewModel().getIsProcessing().observe(this, isProcessing -> {
            if (isProcessing != null && isProcessing) {
                ProcessingDialogUtil.showProcessingDialog(
                        getActivity(),
                        getString(R.string.processing)
                );
            } else {
                ProcessingDialogUtil.hideProcessingDialog(getActivity());
            }
        });
    }

    /**
     * Observe error messages from the ViewModel and show error dialog.
     * This method will be called in onCreate().
     */
    protected void observeErrorMessage() {
        getViewModel().getErrorMessage().observe(this, errorMessage -> {
            if (errorMessage != null) {
                // The error dialog is shown on the host activity; a null message is ignored, so
                // setting null clears the error without showing anything.
                DialogUtil.showErrorDialog(getActivity(), errorMessage);
            }
        });
    }

    /**
     * Observe progress updates from the ViewModel and update the progress dialog.
     * This method will be called in onCreate().
     */
    protected void observeProgress() {
        // Observe progress
        getViewModel().getProgress().observe(this, progress -> {
            updateProgressDialog(progress);
        });

        // Observe progress message
        getViewModel().getProgressMessage().observe(this, message -> {
            updateProgressMessage(message);
        });

        // Observe progress cancelable state
        getViewModel().getProgressCancelable().observe(this, cancelable -> {
            // Update progress dialog to reflect new cancelable state
            Integer progress = getViewModel().getProgress().getValue();
            // Cancelable changes only refresh a dialog whose progress is between 0 and 100, so
            // they cannot hide it.
            if (progress != null && progress >= 0 && progress <= 100) {
                updateProgressDialog(progress);
            }
        });

        // Observe progress cancel action
        getViewModel().getProgressCancelAction().observe(this, cancelAction -> {
            // Update progress dialog to reflect new cancel action
            Integer progress = getViewModel().getProgress().getValue();
            // Same range guard as for cancelable, so a new cancel action alone does not hide the
            // dialog.
            if (progress != null && progress >= 0 && progress <= 100) {
                updateProgressDialog(progress);
            }
        });
    }

    /**
     * Create or update the progress dialog based on the current ViewModel state.
     *
     * @param progress The current progress value (0-100)
     */
    private void updateProgressDialog(Integer progress) {
        // A null message falls back to the processing text, and a null cancelable flag means not
        // cancelable.
        String message = getViewModel().getProgressMessage().getValue();
        if (message == null) {
            message = getString(R.string.processing);
        }

        Boolean cancelable = getViewModel().getProgressCancelable().getValue();
        if (cancelable == null) {
            cancelable = false;
        }

        Runnable cancelAction = getViewModel().getProgressCancelAction().getValue();

        // Create a final copy for use in the lambda
        final Boolean finalCancelable = cancelable;

        // Null or progress outside 0 to 100 hides the dialog; only values in range show or update
        // it.
        if (progress == null || progress < 0 || progress > 100) {
            // Hide the dialog if progress is out of range
            ProgressDialogUtil.hideProgressDialog(getActivity());
        } else {
            // Show or update the dialog
            if (!ProgressDialogUtil.isShowing(getActivity())) {
                // Show a new dialog
                ProgressDialogUtil.showProgressDialog(
                        getActivity(),
                        message,
                        progress,
                        cancelable,
                        (finalCancelable && cancelAction != null) ? () -> cancelAction.run() : null
                );
            } else {
                // Update existing dialog
                ProgressDialogUtil.updateProgress(getActivity(), progress);
                // Cancelable and the action are re-sent on every update; the callback is passed
                // only when cancelable is true and an action is set.
                ProgressDialogUtil.updateCancelable(
                        getActivity(),
                        cancelable,
                        (finalCancelable && cancelAction != null) ?
                                () -> cancelAction.run() : null
                );
            }
        }
    }

    /**
     * Update the progress message in the dialog.
     *
     * @param message The new message to display
     */
    private void updateProgressMessage(String message) {
        ProgressDialogUtil.updateProgressMessage(getActivity(), message);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
