/*
 * View binding for the export result screen. bind finds the OK button, the result text and the
 * toolbar under a LinearLayout root, and the inflate overloads inflate the layout and then bind
 * its root. The first required view that is absent makes bind throw a NullPointerException naming
 * it.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;

/**
 * Binds activity_export_success: the toolbar, the result text and the OK button.
 */
public final class ActivityExportSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final TextView textSuccessDesc;

  @NonNull
  public final Toolbar toolbar;

  private ActivityExportSuccessBinding(@NonNull LinearLayout rootView, @NonNull Button btnOk,
      @NonNull TextView textSuccessDesc, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.textSuccessDesc = textSuccessDesc;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExportSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes yield no LayoutParams until it is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExportSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and then adds the view itself, so bind always gets the layout
    // root. A null parent with attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_export_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExportSuccessBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order with id updated before each one. A null result breaks out with id still
    // naming that view, so an absent text_success_desc, for example, produces a message with its
    // resource name.
    missingId: {
      id = R.id.btn_ok;
      Button btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.text_success_desc;
      TextView textSuccessDesc = ViewBindings.findChildViewById(rootView, id);
      if (textSuccessDesc == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root throws
      // ClassCastException.
      return new ActivityExportSuccessBinding((LinearLayout) rootView, btnOk, textSuccessDesc,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
