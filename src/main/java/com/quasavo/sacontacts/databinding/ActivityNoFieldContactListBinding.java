/*
 * Binds the activity_no_field_contact_list layout. inflate builds the tree and calls bind, which
 * finds the search bar container, the RecyclerView and the Toolbar beneath the root, and throws an
 * exception naming the first absent id. The search bar container is passed on to
 * LayoutSearchBarBinding.bind. The searchBarContainer field holds the nested binding that call
 * returns, not the raw view.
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

public final class ActivityNoFieldContactListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LayoutSearchBarBinding searchBarContainer;

  @NonNull
  public final RecyclerView searchedRecyclerView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityNoFieldContactListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LayoutSearchBarBinding searchBarContainer,
      @NonNull RecyclerView searchedRecyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.searchBarContainer = searchBarContainer;
    this.searchedRecyclerView = searchedRecyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNoFieldContactListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNoFieldContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here even when attachToParent is true. This keeps root as the layout's own top
    // view for bind.
    View root = inflater.inflate(R.layout.activity_no_field_contact_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNoFieldContactListBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name below.
    int id;
    missingId: {
      id = R.id.search_bar_container;
      // Looked up as a plain View because the field keeps a nested binding rather than the
      // container itself. The null check runs before the nested bind, so an absent container is
      // reported under this id.
      View searchBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchBarContainer == null) {
        break missingId;
      }
      LayoutSearchBarBinding binding_searchBarContainer = LayoutSearchBarBinding.bind(searchBarContainer);

      id = R.id.searched_recycler_view;
      RecyclerView searchedRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (searchedRecyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Requires the root to be a ConstraintLayout. A root of another class fails this cast only
      // after all lookups succeed.
      return new ActivityNoFieldContactListBinding((ConstraintLayout) rootView,
          binding_searchBarContainer, searchedRecyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
