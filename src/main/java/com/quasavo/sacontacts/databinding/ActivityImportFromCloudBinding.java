/*
 * Maps the import-from-cloud layout to a recycler view, a path text view and a toolbar, all held
 * under a LinearLayout root. inflate builds the tree from R.layout.activity_import_from_cloud and
 * passes the root to bind. bind looks up the three ids in order and either constructs the binding
 * or throws, naming the first id that was not found.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;

public final class ActivityImportFromCloudBinding implements ViewBinding {
  /**
   * Typed LinearLayout here, unlike the ConstraintLayout roots of the other bindings, because bind
   * casts to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView textPath;

  @NonNull
  public final Toolbar toolbar;

  private ActivityImportFromCloudBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull TextView textPath, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.textPath = textPath;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImportFromCloudBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImportFromCloudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root layout params without attaching it; attachment is
    // done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_import_from_cloud, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImportFromCloudBinding bind(@NonNull View rootView) {
    int id;
    // A null result at any lookup exits this block, bypassing the return and leaving id set for
    // the error message.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.text_path;
      TextView textPath = ViewBindings.findChildViewById(rootView, id);
      if (textPath == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root passed to bind is a LinearLayout.
      return new ActivityImportFromCloudBinding((LinearLayout) rootView, recyclerView, textPath,
          toolbar);
    }
    // Reports the missing view by its resource name rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
