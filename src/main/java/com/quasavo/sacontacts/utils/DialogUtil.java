/*
 * Each public method builds one of the dialog fragments, wires its buttons to the caller's
 * Runnables through run, and hands it with a fixed tag to show. show is the single gate: it checks
 * the activity and the fragment manager's saved state before committing, so a call made while the
 * activity is going away, or after its state is saved, shows nothing. The fragment is built and
 * its listener attached before that check, so an ignored call still creates the fragment and then
 * drops it. Both OK variants use the same tag, "simple_ok_dialog".
 */
package com.quasavo.sacontacts.utils;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quasavo.sacontacts.ui.common.CustomButtonDialogFragment;
import com.quasavo.sacontacts.ui.common.CustomTripleButtonDialogFragment;
import com.quasavo.sacontacts.ui.common.ErrorDialogFragment;
import com.quasavo.sacontacts.ui.common.SimpleOkDialogFragment;

/**
 * Shows the app's dialog fragments. Activities that are not FragmentActivity, or that are
 * finishing or destroyed, are ignored. A null action does nothing when its button is tapped.
 */
public class DialogUtil {

    /**
     * Log tag for the message written when a dialog is dropped.
     */
    private static final String TAG = "DialogUtil";

    public static void showCustomButtonDialog(Activity activity, String title, String message,
                                              String positive, String negative,
                                              Runnable onPositive, Runnable onNegative) {
        CustomButtonDialogFragment fragment =
                CustomButtonDialogFragment.newInstance(title, message, positive, negative);
        // Each callback forwards to run, so the caller may pass null for any button it doesn't
        // need.
        fragment.setOnButtonClickListener(new CustomButtonDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                run(onPositive);
            }

            @Override
            public void onNegativeClick() {
                run(onNegative);
            }
        });
        show(activity, fragment, "custom_button_dialog");
    }

    /**
     * button1 is the positive button, button2 the neutral one and button3 the negative one.
     */
    public static void showTripleButtonDialog(Activity activity, String title, String message,
                                              String button1, String button2, String button3,
                                              Runnable onButton1, Runnable onButton2, Runnable onButton3) {
        CustomTripleButtonDialogFragment fragment =
                CustomTripleButtonDialogFragment.newInstance(title, message, button1, button2, button3);
        // The positive callback runs onButton1, the neutral one onButton2 and the negative one
        // onButton3.
        fragment.setOnButtonClickListener(new CustomTripleButtonDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                run(onButton1);
            }

            @Override
            public void onNeutralClick() {
                run(onButton2);
            }

            @Override
            public void onNegativeClick() {
                run(onButton3);
            }
        });
        show(activity, fragment, "triple_button_dialog");
    }

    public static void showSimpleOkDialog(Activity activity, String message) {
        // An empty title is passed and no OK listener is attached.
        show(activity, SimpleOkDialogFragment.newInstance("", message), "simple_ok_dialog");
    }

    public static void showOkDialogWithTitleAndListener(Activity activity, String title, String message,
                                                        Runnable onOk) {
        SimpleOkDialogFragment fragment = SimpleOkDialogFragment.newInstance(title, message);
        fragment.setOnOkClickListener(() -> run(onOk));
        show(activity, fragment, "simple_ok_dialog");
    }

    public static void showErrorDialog(Activity activity, String message) {
        show(activity, ErrorDialogFragment.newInstance(message), "error_dialog");
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    private static void show(Activity activity, DialogFragment fragment, String tag) {
        // Both isFinishing and isDestroyed are checked, because an activity that is finishing has
        // not yet been destroyed.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The instanceof test above is what allows this cast.
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // After onSaveInstanceState a commit would throw, so the dialog is dropped then.
        if (fragmentManager.isStateSaved()) {
            LogUtil.d(TAG, "state already saved, dialog not shown: " + tag);
            return;
        }
        // The tag lets the fragment manager find this dialog again by name.
        fragment.show(fragmentManager, tag);
    }
}
