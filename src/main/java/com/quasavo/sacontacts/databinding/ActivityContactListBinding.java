/*
 * View binding for the contact list screen. bind finds the fast scroller, the main list, the
 * included search bar, the search result list and the toolbar under a LinearLayout root. It stops
 * at the first one it cannot find. The inflate overloads inflate the layout and pass its root to
 * bind, so callers use the typed fields instead of calling findViewById.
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
import com.quasavo.sacontacts.ui.common.FastScrollRecyclerView;

/**
 * Binds activity_contact_list: the sectioned list, the search result list, the fast scroller and
 * the included search bar.
 */
public final class ActivityContactListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FastScrollRecyclerView fastScroller;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LayoutSearchBarBinding searchBarContainer;

  @NonNull
  public final RecyclerView searchedRecyclerView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityContactListBinding(@NonNull LinearLayout rootView,
      @NonNull FastScrollRecyclerView fastScroller, @NonNull RecyclerView recyclerView,
      @NonNull LayoutSearchBarBinding searchBarContainer,
      @NonNull RecyclerView searchedRecyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.fastScroller = fastScroller;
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
  public static ActivityContactListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent. The root's layout attributes yield no LayoutParams until it is
    // attached somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view manually, so bind always sees the layout root. Passing a
    // null parent with attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_contact_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactListBinding bind(@NonNull View rootView) {
    int id;
    // Checks each id in order. On the first absent view it breaks out with id naming that view,
    // and the lines after the block build the NullPointerException message from its resource name.
    missingId: {
      id = R.id.fast_scroller;
      // findChildViewById is generic, so a view of the wrong class under this id fails with
      // ClassCastException at this assignment, not in the missing-view path.
      FastScrollRecyclerView fastScroller = ViewBindings.findChildViewById(rootView, id);
      if (fastScroller == null) {
        break missingId;
      }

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
      // The field keeps the included layout's own binding, not the raw container view, so callers
      // reach the search bar's children through searchBarContainer.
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

      // The cast requires the layout root to be a LinearLayout.
      return new ActivityContactListBinding((LinearLayout) rootView, fastScroller, recyclerView,
          binding_searchBarContainer, searchedRecyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
