/*
 * View binding for the duplicate contacts screen. bind looks up the duplicate groups list, the
 * included search bar, the search result list and the toolbar under a LinearLayout root, in that
 * order, and stops at the first one absent. The inflate overloads inflate the layout and bind its
 * root.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasavo.sacontacts.R;

/**
 * Binds activity_duplicate_contact_list: the duplicate groups, the search result list and the
 * included search bar.
 */
public final class ActivityDuplicateContactListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LayoutSearchBarBinding searchBarContainer;

  @NonNull
  public final RecyclerView searchedRecyclerView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityDuplicateContactListBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull LayoutSearchBarBinding searchBarContainer,
      @NonNull RecyclerView searchedRecyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.searchBarContainer = searchBarContainer;
    this.searchedRecyclerView = searchedRecyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDuplicateContactListBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no LayoutParams from its layout attributes until it is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDuplicateContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, then adds the view itself, so bind sees the layout root. A null
    // parent with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_duplicate_contact_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDuplicateContactListBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup. When a lookup returns null, breaking out leaves id
    // naming that view, and the lines after the block put its resource name in the
    // NullPointerException message.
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
      // Wraps the included layout in its own binding, so callers reach the search bar's children
      // through searchBarContainer rather than the bare container view.
      LayoutSearchBarBinding binding_searchBarContainer =
          LayoutSearchBarBinding.bind(searchBarContainer);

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

      // The cast requires a LinearLayout root; any other root throws ClassCastException.
      return new ActivityDuplicateContactListBinding((LinearLayout) rootView, recyclerView,
          binding_searchBarContainer, searchedRecyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
