/*
 * Wraps the layout_search_bar layout: a LinearLayout root containing a cancel MaterialButton and a
 * ClearEditText. inflate builds the tree and calls bind, which finds the two children by ID and
 * returns a binding. A missing child ends in a NullPointerException naming its ID.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.ClearEditText;

public final class LayoutSearchBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSearchCancel;

  /**
   * The same object as the root returned by getRoot, not a separate child.
   */
  @NonNull
  public final LinearLayout searchBarContainer;

  @NonNull
  public final ClearEditText searchEdit;

  private LayoutSearchBarBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSearchCancel, @NonNull LinearLayout searchBarContainer,
      @NonNull ClearEditText searchEdit) {
    this.rootView = rootView;
    this.btnSearchCancel = btnSearchCancel;
    this.searchBarContainer = searchBarContainer;
    this.searchEdit = searchEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here; the optional addView below does that when requested.
    View root = inflater.inflate(R.layout.layout_search_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSearchBarBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so a break leaves the ID of the first missing child for
    // the message below.
    missingId: {
      id = R.id.btn_search_cancel;
      MaterialButton btnSearchCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchCancel == null) {
        break missingId;
      }

      // The container is the root itself, so it needs no lookup. id is left at btn_search_cancel,
      // whose lookup has already passed.
      LinearLayout searchBarContainer = (LinearLayout) rootView;

      id = R.id.search_edit;
      ClearEditText searchEdit = ViewBindings.findChildViewById(rootView, id);
      if (searchEdit == null) {
        break missingId;
      }

      return new LayoutSearchBarBinding((LinearLayout) rootView, btnSearchCancel,
          searchBarContainer, searchEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
