/*
 * Binds the group list layout to typed fields: a recycler view, a toolbar and a nested search-bar
 * binding. Inflation uses R.layout.activity_group_list, and bind then checks each child id in
 * turn. It returns the instance only when every lookup succeeds; otherwise it throws a
 * NullPointerException naming the first missing view.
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

public final class ActivityGroupListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * The search bar is held as its own binding object, built from the container view that bind
   * finds.
   */
  @NonNull
  public final LayoutSearchBarBinding searchBarContainer;

  @NonNull
  public final Toolbar toolbar;

  private ActivityGroupListBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull LayoutSearchBarBinding searchBarContainer,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.searchBarContainer = searchBarContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root suitable layout params while
    // keeping it as the returned view; attachment below needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_group_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupListBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block on a null lookup skips construction and leaves id set to the
    // failing view for the message.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search_bar_container;
      View searchBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchBarContainer == null) {
        break missingId;
      }
      // Runs only once the container is known to be non-null; the toolbar is still checked
      // afterwards.
      LayoutSearchBarBinding binding_searchBarContainer = LayoutSearchBarBinding.bind(searchBarContainer);

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Requires the root itself to be a ConstraintLayout, or the cast throws ClassCastException.
      return new ActivityGroupListBinding((ConstraintLayout) rootView, recyclerView,
          binding_searchBarContainer, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
