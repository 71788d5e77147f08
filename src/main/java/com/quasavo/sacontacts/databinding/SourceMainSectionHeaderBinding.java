/*
 * Wraps the source_main_section_header layout, whose root is itself a TextView, so the binding has
 * no children to search for. bind checks the root for null and casts it, and both fields point at
 * that one view.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.quasavo.sacontacts.R;

public final class SourceMainSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView titleText;

  private SourceMainSectionHeaderBinding(@NonNull TextView rootView,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SourceMainSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SourceMainSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.source_main_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SourceMainSectionHeaderBinding bind(@NonNull View rootView) {
    // An explicit check takes the place of the child lookups used in the other bindings; a null
    // root fails with a message naming rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // titleText is the root view itself, so getRoot and titleText return the same object.
    TextView titleText = (TextView) rootView;

    return new SourceMainSectionHeaderBinding((TextView) rootView, titleText);
  }
}
