/*
 * Exposes the recycler view and toolbar of the main import layout through typed fields. inflate
 * builds the tree from R.layout.activity_import_main and calls bind, which looks up both ids. The
 * instance is created only if both are found; otherwise bind throws with the name of the first
 * missing one.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;

public final class ActivityImportMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityImportMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImportMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImportMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses parent only for layout params; attachment happens below when requested, and then needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_import_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImportMainBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup leaves this block early, skipping the return, and id keeps the value of the
    // view that was missing.
    missingId: {
      // Looks up R.id.recyclerView, a separate resource from R.id.recycler_view, so the layout
      // must use this exact id.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Requires the root passed to bind to be a ConstraintLayout, or the cast throws
      // ClassCastException.
      return new ActivityImportMainBinding((ConstraintLayout) rootView, recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
