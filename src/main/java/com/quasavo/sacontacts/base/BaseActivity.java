package com.quasavo.sacontacts.base;

import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.ui.common.ContactAppSelector;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.PermissionUtil;
import com.quasavo.sacontacts.utils.ProcessingDialogUtil;
import com.quasavo.sacontacts.utils.ProgressDialogUtil;

/**
 * Base activity that binds the processing, error and progress LiveData of its ViewModel to the
 * shared dialog helpers.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 1000;

    /**
     * Override this method to initialize your ViewModel.
     * This method will be called in onCreate().
     */
    protected abstract void initViewModel();

    /**
     * Override this method to return your ViewModel instance.
     * This is used by the observeProcessing, observeErrorMessage and observeProgress methods.
     *
     * @return The BaseViewModel instance used by this Activity
     */
    protected abstract BaseViewModel getViewModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViewModel must run before the observe calls, because each of them calls
        // getViewModel.
        super.onCreate(savedInstanceState);
        // Initialize the ViewModel first
        initViewModel();

        // Then set up observers
        observeProcessing();
        observeErrorMessage();
        observeProgress();
    }

    /**
     * Observe the processing state from the ViewModel and show/hide the processing dialog.
     * This method will be called in onCreate().
     */
    protected void observeProcessing() {
        // Observed with this activity as owner, so callbacks stop once it is destroyed; a null
        // value is treated as false and hides the dialog.
        getViewModel().getIsProcessing().observe(this, isProcessing -> {
            if (isProcessing != null && isProcessing) {
                ProcessingDialogUtil.showProcessingDialog(
                        this,
                        getString(R.string.processing)
                );
            } else {
                ProcessingDialogUtil.hideProcessingDialog(this);
            }
        });
    }

    /**
     * Observe error messages from the ViewModel and show error dialog.
     * This method will be called in onCreate().
     */
    protected void observeErrorMessage() {
        getViewModel().getErrorMessage().observe(this, errorMessage -> {
            // A new observer receives the latest value, so after recreation the last error message
            // is shown again unless the ViewModel has reset it to null.
            if (errorMessage != null) {
                DialogUtil.showErrorDialog(this, errorMessage);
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
            // Changes to cancelable state only refresh a dialog whose progress is in range, so
            // they never hide it or create one for a null or out-of-range value.
            if (progress != null && progress >= 0 && progress <= 100) {
                updateProgressDialog(progress);
            }
        });

        // Observe progress cancel action
        getViewModel().getProgressCancelAction().observe(this, cancelAction -> {
            // Update progress dialog to reflect new cancel action
            Integer progress = getViewModel().getProgress().getValue();
            // Same range check as for cancelable, so replacing the cancel action alone does not
            // hide the dialog.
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
        // A missing message falls back to the generic processing text, and a missing cancelable
        // flag means not cancelable.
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

        // Valid progress is 0 to 100 inclusive; null or any other value, for example -1, hides the
        // dialog rather than showing it.
        if (progress == null || progress < 0 || progress > 100) {
            // Hide the dialog if progress is out of range
            ProgressDialogUtil.hideProgressDialog(this);
        } else {
            // Show or update the dialog
            if (!ProgressDialogUtil.isShowing(this)) {
                // Show a new dialog
                ProgressDialogUtil.showProgressDialog(
                        this,
                        message,
                        progress,
                        cancelable,
                        (finalCancelable && cancelAction != null) ? () -> cancelAction.run() : null
                );
            } else {
                // Update existing dialog
                ProgressDialogUtil.updateProgress(this, progress);
                // Re-sends cancelable and the action on each update so a changed action replaces
                // the old one; the callback is passed only when cancelable is true and an action
                // exists, otherwise null.
                ProgressDialogUtil.updateCancelable(
                        this,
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
        ProgressDialogUtil.updateProgressMessage(this, message);
    }

    // Common lifecycle methods can be overridden by child activities
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set the title of the activity action bar.
     *
     * @param title The title to set
     */
    public void updateTitle(String title) {
        // The action bar can be absent, for example with a theme that has none, so the title is
        // set only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Request a single permission with an explanation.
     *
     * @param permission         The permission to request
     * @param explanationMessage Explanation message
     * @param listener           Callback for permission result
     */
    public void requestPermission(String permission, String explanationMessage,
                                  PermissionUtil.PermissionRequestListener listener) {
        String[] permissions = new String[]{permission};
        // Every request from this class uses the same request code and no request limit (0); results
        // are matched inside PermissionUtil, not by request code here.
        PermissionUtil.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE,
                explanationMessage,
                0, listener);
    }

    /**
     * Request multiple permissions with an explanation.
     *
     * @param permissions        Array of permissions to request
     * @param explanationMessage Explanation message
     * @param listener           Callback for permission results
     */
    public void requestPermissions(String[] permissions, String explanationMessage,
                                   PermissionUtil.PermissionRequestListener listener) {
        PermissionUtil.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE,
                explanationMessage,
                0, listener);
    }

    /**
     * Request a permission that is asked for at most a given number of times.
     *
     * @param permission         The permission to request
     * @param explanationMessage Explanation message
     * @param maxRequestCount    Denials after which the user is sent to the app settings (0: no limit)
     * @param listener           Callback for permission result
     */
    public void requestPermission(String permission, String explanationMessage,
                                  int maxRequestCount, PermissionUtil.PermissionRequestListener listener) {
        String[] permissions = new String[]{permission};
        PermissionUtil.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE,
                explanationMessage,
                maxRequestCount, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded regardless of request code, so PermissionUtil has to tell
        // apart requests made by other code.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void selectAContactApp(String title, final ContactAppSelector.OnContactAppSelectorListener listener) {
        // A saved package is used directly only while it still resolves; if it is empty or no
        // longer installed, the selector is shown instead.
        String pkg = Prefs.getDefaultContactsPackage();
        if (!pkg.isEmpty()) {
            ResolveInfo ri = ContactAppSelector.getResolveInfoByPackageName(this, pkg);
            if (ri != null) {
                listener.onContactAppSelectorClick(ri);
                return;
            }
        }

        ContactAppSelector contactAppSelector = new ContactAppSelector(this);
        contactAppSelector.showAppSelector(title, new ContactAppSelector.OnContactAppSelectorListener() {
            @Override
            public void onContactAppSelectorClick(ResolveInfo resolveInfo) {
                // The chosen package is remembered, so later calls skip the selector until that
                // app stops resolving.
                Prefs.setDefaultContactsPackage(resolveInfo.activityInfo.applicationInfo.packageName);
                listener.onContactAppSelectorClick(resolveInfo);
            }
        });
    }
}
